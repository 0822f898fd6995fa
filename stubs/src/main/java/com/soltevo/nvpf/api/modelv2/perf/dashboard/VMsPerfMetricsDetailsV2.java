// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.perf.dashboard;

import java.io.Serializable;

public class VMsPerfMetricsDetailsV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private long vmsTotalCount;
    private long nextRefreshTime;
    private VMPerfMetricsOrderObjV2 committedCapacityMetrics;
    private VMPerfMetricsOrderObjV2 iopsMetrics;
    private VMPerfMetricsOrderObjV2 latencyMetrics;
    private VMPerfMetricsOrderObjV2 logicalSpaceMetrics;
    private VMPerfMetricsOrderObjV2 throughputMetrics;
    private VMPerfMetricsOrderObjV2 uptimeMetrics;

    public long getVmsTotalCount() {
        return vmsTotalCount;
    }

    public void setVmsTotalCount(long vmsTotalCount) {
        this.vmsTotalCount = vmsTotalCount;
    }

    public long getNextRefreshTime() {
        return nextRefreshTime;
    }

    public void setNextRefreshTime(long nextRefreshTime) {
        this.nextRefreshTime = nextRefreshTime;
    }

    public VMPerfMetricsOrderObjV2 getCommittedCapacityMetrics() {
        return committedCapacityMetrics;
    }

    public void setCommittedCapacityMetrics(VMPerfMetricsOrderObjV2 committedCapacityMetrics) {
        this.committedCapacityMetrics = committedCapacityMetrics;
    }

    public VMPerfMetricsOrderObjV2 getIopsMetrics() {
        return iopsMetrics;
    }

    public void setIopsMetrics(VMPerfMetricsOrderObjV2 iopsMetrics) {
        this.iopsMetrics = iopsMetrics;
    }

    public VMPerfMetricsOrderObjV2 getLatencyMetrics() {
        return latencyMetrics;
    }

    public void setLatencyMetrics(VMPerfMetricsOrderObjV2 latencyMetrics) {
        this.latencyMetrics = latencyMetrics;
    }

    public VMPerfMetricsOrderObjV2 getLogicalSpaceMetrics() {
        return logicalSpaceMetrics;
    }

    public void setLogicalSpaceMetrics(VMPerfMetricsOrderObjV2 logicalSpaceMetrics) {
        this.logicalSpaceMetrics = logicalSpaceMetrics;
    }

    public VMPerfMetricsOrderObjV2 getThroughputMetrics() {
        return throughputMetrics;
    }

    public void setThroughputMetrics(VMPerfMetricsOrderObjV2 throughputMetrics) {
        this.throughputMetrics = throughputMetrics;
    }

    public VMPerfMetricsOrderObjV2 getUptimeMetrics() {
        return uptimeMetrics;
    }

    public void setUptimeMetrics(VMPerfMetricsOrderObjV2 uptimeMetrics) {
        this.uptimeMetrics = uptimeMetrics;
    }
}
