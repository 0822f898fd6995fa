// Stand-in for the VASA provider client library's bean TopDatastorePerfMetricV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class TopDatastorePerfMetricV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private TopPerformanceInfoV2 all;
    private TopPerformanceInfoV2 nfs;
    private TopPerformanceInfoV2 vmfs;

    public TopPerformanceInfoV2 getAll() { return all; }
    public void setAll(TopPerformanceInfoV2 all) { this.all = all; }
    public TopPerformanceInfoV2 getNfs() { return nfs; }
    public void setNfs(TopPerformanceInfoV2 nfs) { this.nfs = nfs; }
    public TopPerformanceInfoV2 getVmfs() { return vmfs; }
    public void setVmfs(TopPerformanceInfoV2 vmfs) { this.vmfs = vmfs; }

    @Override
    public String toString() {
        return "TopDatastorePerfMetricV2[all=" + all + ", nfs=" + nfs + ", vmfs=" + vmfs + "]";
    }
}
