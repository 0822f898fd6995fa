// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class PerformanceMetric implements Serializable {
    private static final long serialVersionUID = 1L;

    private String datasourceIp;
    private int datasourcePort;
    private double datastoreFree;
    private double datastoreUsed;
    private String lastUpdated;
    private long timeStamp;
    private long nextRefreshTime;
    private double physicalUsedSpace;
    private double logicalUsedSpace;
    private double percentageSpaceSaved;
    private double totalSpaceSaved;
    private long iops;
    private long readIOPS;
    private long writeIOPS;
    private TopDatastoreEntities datastoreCapacity;
    private TopDatastorePerfMetric datastoreIOPS;
    private TopDatastorePerfMetric datastoreLatency;
    private java.util.List<PerformanceMetricInfo> readIOPSList;
    private java.util.List<PerformanceMetricInfo> writeIOPSList;
    private MetricOfDatastoreAndVm totalIOPSList;
    private MetricOfDatastoreAndVm latencyList;
    private TopPerformanceInfo vmLatency;
    private TopPerformanceInfo vmIOPS;
    private TopPerformanceInfo vmLogicalSize;
    private TopPerformanceInfo vmThroughput;
    private TopVMEntities vmUptime;
    private TopVMEntities vmCommittedCapacity;

    public String getDatasourceIp() {
        return datasourceIp;
    }

    public void setDatasourceIp(String datasourceIp) {
        this.datasourceIp = datasourceIp;
    }

    public int getDatasourcePort() {
        return datasourcePort;
    }

    public void setDatasourcePort(int datasourcePort) {
        this.datasourcePort = datasourcePort;
    }

    public double getDatastoreFree() {
        return datastoreFree;
    }

    public void setDatastoreFree(double datastoreFree) {
        this.datastoreFree = datastoreFree;
    }

    public double getDatastoreUsed() {
        return datastoreUsed;
    }

    public void setDatastoreUsed(double datastoreUsed) {
        this.datastoreUsed = datastoreUsed;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getNextRefreshTime() {
        return nextRefreshTime;
    }

    public void setNextRefreshTime(long nextRefreshTime) {
        this.nextRefreshTime = nextRefreshTime;
    }

    public double getPhysicalUsedSpace() {
        return physicalUsedSpace;
    }

    public void setPhysicalUsedSpace(double physicalUsedSpace) {
        this.physicalUsedSpace = physicalUsedSpace;
    }

    public double getLogicalUsedSpace() {
        return logicalUsedSpace;
    }

    public void setLogicalUsedSpace(double logicalUsedSpace) {
        this.logicalUsedSpace = logicalUsedSpace;
    }

    public double getPercentageSpaceSaved() {
        return percentageSpaceSaved;
    }

    public void setPercentageSpaceSaved(double percentageSpaceSaved) {
        this.percentageSpaceSaved = percentageSpaceSaved;
    }

    public double getTotalSpaceSaved() {
        return totalSpaceSaved;
    }

    public void setTotalSpaceSaved(double totalSpaceSaved) {
        this.totalSpaceSaved = totalSpaceSaved;
    }

    public long getIops() {
        return iops;
    }

    public void setIops(long iops) {
        this.iops = iops;
    }

    public long getReadIOPS() {
        return readIOPS;
    }

    public void setReadIOPS(long readIOPS) {
        this.readIOPS = readIOPS;
    }

    public long getWriteIOPS() {
        return writeIOPS;
    }

    public void setWriteIOPS(long writeIOPS) {
        this.writeIOPS = writeIOPS;
    }

    public TopDatastoreEntities getDatastoreCapacity() {
        return datastoreCapacity;
    }

    public void setDatastoreCapacity(TopDatastoreEntities datastoreCapacity) {
        this.datastoreCapacity = datastoreCapacity;
    }

    public TopDatastorePerfMetric getDatastoreIOPS() {
        return datastoreIOPS;
    }

    public void setDatastoreIOPS(TopDatastorePerfMetric datastoreIOPS) {
        this.datastoreIOPS = datastoreIOPS;
    }

    public TopDatastorePerfMetric getDatastoreLatency() {
        return datastoreLatency;
    }

    public void setDatastoreLatency(TopDatastorePerfMetric datastoreLatency) {
        this.datastoreLatency = datastoreLatency;
    }

    public java.util.List<PerformanceMetricInfo> getReadIOPSList() {
        return readIOPSList;
    }

    public void setReadIOPSList(java.util.List<PerformanceMetricInfo> readIOPSList) {
        this.readIOPSList = readIOPSList;
    }

    public java.util.List<PerformanceMetricInfo> getWriteIOPSList() {
        return writeIOPSList;
    }

    public void setWriteIOPSList(java.util.List<PerformanceMetricInfo> writeIOPSList) {
        this.writeIOPSList = writeIOPSList;
    }

    public MetricOfDatastoreAndVm getTotalIOPSList() {
        return totalIOPSList;
    }

    public void setTotalIOPSList(MetricOfDatastoreAndVm totalIOPSList) {
        this.totalIOPSList = totalIOPSList;
    }

    public MetricOfDatastoreAndVm getLatencyList() {
        return latencyList;
    }

    public void setLatencyList(MetricOfDatastoreAndVm latencyList) {
        this.latencyList = latencyList;
    }

    public TopPerformanceInfo getVmLatency() {
        return vmLatency;
    }

    public void setVmLatency(TopPerformanceInfo vmLatency) {
        this.vmLatency = vmLatency;
    }

    public TopPerformanceInfo getVmIOPS() {
        return vmIOPS;
    }

    public void setVmIOPS(TopPerformanceInfo vmIOPS) {
        this.vmIOPS = vmIOPS;
    }

    public TopPerformanceInfo getVmLogicalSize() {
        return vmLogicalSize;
    }

    public void setVmLogicalSize(TopPerformanceInfo vmLogicalSize) {
        this.vmLogicalSize = vmLogicalSize;
    }

    public TopPerformanceInfo getVmThroughput() {
        return vmThroughput;
    }

    public void setVmThroughput(TopPerformanceInfo vmThroughput) {
        this.vmThroughput = vmThroughput;
    }

    public TopVMEntities getVmUptime() {
        return vmUptime;
    }

    public void setVmUptime(TopVMEntities vmUptime) {
        this.vmUptime = vmUptime;
    }

    public TopVMEntities getVmCommittedCapacity() {
        return vmCommittedCapacity;
    }

    public void setVmCommittedCapacity(TopVMEntities vmCommittedCapacity) {
        this.vmCommittedCapacity = vmCommittedCapacity;
    }
}
