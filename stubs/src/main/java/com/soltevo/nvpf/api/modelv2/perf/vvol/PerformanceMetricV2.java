// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.perf.vvol;

import java.io.Serializable;

public class PerformanceMetricV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private String datasourceIp;
    private String lastUpdated;
    private long iops;
    private double latency;
    private long datastoreFree;
    private long datastoreUsed;
    private long totalSpaceSaved;

    public String getDatasourceIp() {
        return datasourceIp;
    }

    public void setDatasourceIp(String datasourceIp) {
        this.datasourceIp = datasourceIp;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getIops() {
        return iops;
    }

    public void setIops(long iops) {
        this.iops = iops;
    }

    public double getLatency() {
        return latency;
    }

    public void setLatency(double latency) {
        this.latency = latency;
    }

    public long getDatastoreFree() {
        return datastoreFree;
    }

    public void setDatastoreFree(long datastoreFree) {
        this.datastoreFree = datastoreFree;
    }

    public long getDatastoreUsed() {
        return datastoreUsed;
    }

    public void setDatastoreUsed(long datastoreUsed) {
        this.datastoreUsed = datastoreUsed;
    }

    public long getTotalSpaceSaved() {
        return totalSpaceSaved;
    }

    public void setTotalSpaceSaved(long totalSpaceSaved) {
        this.totalSpaceSaved = totalSpaceSaved;
    }
}
