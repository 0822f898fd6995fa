// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.perf.dashboard;

import java.io.Serializable;

public class VMPerfMetricsOrderObjV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public java.util.List<VMPerformanceMetricsObjV2> vmPerformanceMetricsList;

    public java.util.List<VMPerformanceMetricsObjV2> getVmPerformanceMetricsList() {
        return vmPerformanceMetricsList;
    }

    public void setVmPerformanceMetricsList(java.util.List<VMPerformanceMetricsObjV2> vmPerformanceMetricsList) {
        this.vmPerformanceMetricsList = vmPerformanceMetricsList;
    }
}
