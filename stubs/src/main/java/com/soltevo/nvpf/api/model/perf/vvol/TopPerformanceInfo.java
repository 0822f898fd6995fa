// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class TopPerformanceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long count;
    private java.util.List<PerformanceMetricInfo> asc;
    private java.util.List<PerformanceMetricInfo> desc;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public java.util.List<PerformanceMetricInfo> getAsc() {
        return asc;
    }

    public void setAsc(java.util.List<PerformanceMetricInfo> asc) {
        this.asc = asc;
    }

    public java.util.List<PerformanceMetricInfo> getDesc() {
        return desc;
    }

    public void setDesc(java.util.List<PerformanceMetricInfo> desc) {
        this.desc = desc;
    }
}
