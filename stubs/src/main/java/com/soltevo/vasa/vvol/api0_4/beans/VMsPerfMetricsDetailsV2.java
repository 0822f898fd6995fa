// Stand-in for the VASA provider client library's bean VMsPerfMetricsDetailsV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class VMsPerfMetricsDetailsV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    public VMPerfMetricsOrderObjV2 committedCapacityMetrics;
    public VMPerfMetricsOrderObjV2 iopsMetrics;
    public VMPerfMetricsOrderObjV2 latencyMetrics;
    public VMPerfMetricsOrderObjV2 logicalSpaceMetrics;
    public VMPerfMetricsOrderObjV2 throughputMetrics;
    public VMPerfMetricsOrderObjV2 uptimeMetrics;
    public long vmsTotalCount;
    private long nextRefreshTime;

    public long getNextRefreshTime() { return nextRefreshTime; }
    public void setNextRefreshTime(long nextRefreshTime) { this.nextRefreshTime = nextRefreshTime; }

    @Override
    public String toString() {
        return "VMsPerfMetricsDetailsV2[committedCapacityMetrics=" + committedCapacityMetrics + ", iopsMetrics=" + iopsMetrics + ", latencyMetrics=" + latencyMetrics + ", logicalSpaceMetrics=" + logicalSpaceMetrics + ", throughputMetrics=" + throughputMetrics + ", uptimeMetrics=" + uptimeMetrics + ", vmsTotalCount=" + vmsTotalCount + ", nextRefreshTime=" + nextRefreshTime + "]";
    }
}
