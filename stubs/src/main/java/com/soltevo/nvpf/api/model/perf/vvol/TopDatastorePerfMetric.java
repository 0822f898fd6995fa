// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class TopDatastorePerfMetric implements Serializable {
    private static final long serialVersionUID = 1L;

    private TopPerformanceInfo all;
    private TopPerformanceInfo nfs;
    private TopPerformanceInfo vmfs;

    public TopPerformanceInfo getAll() {
        return all;
    }

    public void setAll(TopPerformanceInfo all) {
        this.all = all;
    }

    public TopPerformanceInfo getNfs() {
        return nfs;
    }

    public void setNfs(TopPerformanceInfo nfs) {
        this.nfs = nfs;
    }

    public TopPerformanceInfo getVmfs() {
        return vmfs;
    }

    public void setVmfs(TopPerformanceInfo vmfs) {
        this.vmfs = vmfs;
    }
}
