// Stand-in for the VASA provider client library's bean PerformanceMetricV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PerformanceMetricV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String datasourceIp;
    private int datasourcePort;
    private long datastoreFree;
    private long datastoreUsed;
    private String lastUpdated;
    private long timeStamp;
    private long nextRefreshTime;
    private long physicalUsedSpace;
    private long logicalUsedSpace;
    private double percentageSpaceSaved;
    private long totalSpaceSaved;
    private TopDatastoreEntitiesV2 datastoreCapacity;
    private TopDatastorePerfMetricV2 datastoreIOPS;
    private TopDatastorePerfMetricV2 datastoreLatency;
    private List<PerformanceMetricInfoV2> readIOPSList;
    private List<PerformanceMetricInfoV2> writeIOPSList;
    private DatastoreMetrics totalIOPSList;
    private DatastoreMetrics latencyList;
    private double iops;
    private double readIOPS;
    private double writeIOPS;
    private TopPerformanceInfoV2 vmLatency;
    private TopPerformanceInfoV2 vmIOPS;
    private TopPerformanceInfoV2 vmLogicalSize;
    private TopPerformanceInfoV2 vmThroughput;
    private TopVMEntitiesV2 vmUptime;
    private TopVMEntitiesV2 vmCommittedCapacity;

    /** Per-datastore metric entries of one kind (the framework's metric info objects). */
    public static class DatastoreMetrics implements Serializable {
        private static final long serialVersionUID = 1L;
        @SuppressWarnings("rawtypes")
        private List datastores = new ArrayList();

        @SuppressWarnings("rawtypes")
        public List getDatastores() { return datastores; }
        @SuppressWarnings("rawtypes")
        public void setDatastores(List datastores) { this.datastores = datastores; }
    }

    public String getDatasourceIp() { return datasourceIp; }
    public void setDatasourceIp(String datasourceIp) { this.datasourceIp = datasourceIp; }
    public int getDatasourcePort() { return datasourcePort; }
    public void setDatasourcePort(int datasourcePort) { this.datasourcePort = datasourcePort; }
    public long getDatastoreFree() { return datastoreFree; }
    public void setDatastoreFree(long datastoreFree) { this.datastoreFree = datastoreFree; }
    public long getDatastoreUsed() { return datastoreUsed; }
    public void setDatastoreUsed(long datastoreUsed) { this.datastoreUsed = datastoreUsed; }
    public String getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(String lastUpdated) { this.lastUpdated = lastUpdated; }
    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public long getNextRefreshTime() { return nextRefreshTime; }
    public void setNextRefreshTime(long nextRefreshTime) { this.nextRefreshTime = nextRefreshTime; }
    public long getPhysicalUsedSpace() { return physicalUsedSpace; }
    public void setPhysicalUsedSpace(long physicalUsedSpace) { this.physicalUsedSpace = physicalUsedSpace; }
    public long getLogicalUsedSpace() { return logicalUsedSpace; }
    public void setLogicalUsedSpace(long logicalUsedSpace) { this.logicalUsedSpace = logicalUsedSpace; }
    public double getPercentageSpaceSaved() { return percentageSpaceSaved; }
    public void setPercentageSpaceSaved(double percentageSpaceSaved) { this.percentageSpaceSaved = percentageSpaceSaved; }
    public long getTotalSpaceSaved() { return totalSpaceSaved; }
    public void setTotalSpaceSaved(long totalSpaceSaved) { this.totalSpaceSaved = totalSpaceSaved; }
    public TopDatastoreEntitiesV2 getDatastoreCapacity() { return datastoreCapacity; }
    public void setDatastoreCapacity(TopDatastoreEntitiesV2 datastoreCapacity) { this.datastoreCapacity = datastoreCapacity; }
    public TopDatastorePerfMetricV2 getDatastoreIOPS() { return datastoreIOPS; }
    public void setDatastoreIOPS(TopDatastorePerfMetricV2 datastoreIOPS) { this.datastoreIOPS = datastoreIOPS; }
    public TopDatastorePerfMetricV2 getDatastoreLatency() { return datastoreLatency; }
    public void setDatastoreLatency(TopDatastorePerfMetricV2 datastoreLatency) { this.datastoreLatency = datastoreLatency; }
    public List<PerformanceMetricInfoV2> getReadIOPSList() { return readIOPSList; }
    public void setReadIOPSList(List<PerformanceMetricInfoV2> readIOPSList) { this.readIOPSList = readIOPSList; }
    public List<PerformanceMetricInfoV2> getWriteIOPSList() { return writeIOPSList; }
    public void setWriteIOPSList(List<PerformanceMetricInfoV2> writeIOPSList) { this.writeIOPSList = writeIOPSList; }
    public DatastoreMetrics getTotalIOPSList() { return totalIOPSList; }
    public void setTotalIOPSList(DatastoreMetrics totalIOPSList) { this.totalIOPSList = totalIOPSList; }
    public DatastoreMetrics getLatencyList() { return latencyList; }
    public void setLatencyList(DatastoreMetrics latencyList) { this.latencyList = latencyList; }
    public double getIops() { return iops; }
    public void setIops(double iops) { this.iops = iops; }
    public double getReadIOPS() { return readIOPS; }
    public void setReadIOPS(double readIOPS) { this.readIOPS = readIOPS; }
    public double getWriteIOPS() { return writeIOPS; }
    public void setWriteIOPS(double writeIOPS) { this.writeIOPS = writeIOPS; }
    public TopPerformanceInfoV2 getVmLatency() { return vmLatency; }
    public void setVmLatency(TopPerformanceInfoV2 vmLatency) { this.vmLatency = vmLatency; }
    public TopPerformanceInfoV2 getVmIOPS() { return vmIOPS; }
    public void setVmIOPS(TopPerformanceInfoV2 vmIOPS) { this.vmIOPS = vmIOPS; }
    public TopPerformanceInfoV2 getVmLogicalSize() { return vmLogicalSize; }
    public void setVmLogicalSize(TopPerformanceInfoV2 vmLogicalSize) { this.vmLogicalSize = vmLogicalSize; }
    public TopPerformanceInfoV2 getVmThroughput() { return vmThroughput; }
    public void setVmThroughput(TopPerformanceInfoV2 vmThroughput) { this.vmThroughput = vmThroughput; }
    public TopVMEntitiesV2 getVmUptime() { return vmUptime; }
    public void setVmUptime(TopVMEntitiesV2 vmUptime) { this.vmUptime = vmUptime; }
    public TopVMEntitiesV2 getVmCommittedCapacity() { return vmCommittedCapacity; }
    public void setVmCommittedCapacity(TopVMEntitiesV2 vmCommittedCapacity) { this.vmCommittedCapacity = vmCommittedCapacity; }

    @Override
    public String toString() {
        return "PerformanceMetricV2[datasourceIp=" + datasourceIp + ", datasourcePort=" + datasourcePort + ", datastoreFree=" + datastoreFree + ", datastoreUsed=" + datastoreUsed + ", lastUpdated=" + lastUpdated + ", timeStamp=" + timeStamp + ", nextRefreshTime=" + nextRefreshTime + ", physicalUsedSpace=" + physicalUsedSpace + ", logicalUsedSpace=" + logicalUsedSpace + ", percentageSpaceSaved=" + percentageSpaceSaved + ", totalSpaceSaved=" + totalSpaceSaved + ", datastoreCapacity=" + datastoreCapacity + ", datastoreIOPS=" + datastoreIOPS + ", datastoreLatency=" + datastoreLatency + ", readIOPSList=" + readIOPSList + ", writeIOPSList=" + writeIOPSList + ", totalIOPSList=" + totalIOPSList + ", latencyList=" + latencyList + ", iops=" + iops + ", readIOPS=" + readIOPS + ", writeIOPS=" + writeIOPS + ", vmLatency=" + vmLatency + ", vmIOPS=" + vmIOPS + ", vmLogicalSize=" + vmLogicalSize + ", vmThroughput=" + vmThroughput + ", vmUptime=" + vmUptime + ", vmCommittedCapacity=" + vmCommittedCapacity + "]";
    }
}
