// Stand-in for the VASA provider client library's bean DataStoreInfoV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class DataStoreInfoV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String moref;
    private String type;
    private String subType;
    private long totalCapacity;
    private long usedCapacity;
    private long freeCapacity;
    private double usedPercentage;
    private double freePercentage;
    private Double iops;
    private Double latency;
    private boolean accessible;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMoref() { return moref; }
    public void setMoref(String moref) { this.moref = moref; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSubType() { return subType; }
    public void setSubType(String subType) { this.subType = subType; }
    public long getTotalCapacity() { return totalCapacity; }
    public void setTotalCapacity(long totalCapacity) { this.totalCapacity = totalCapacity; }
    public long getUsedCapacity() { return usedCapacity; }
    public void setUsedCapacity(long usedCapacity) { this.usedCapacity = usedCapacity; }
    public long getFreeCapacity() { return freeCapacity; }
    public void setFreeCapacity(long freeCapacity) { this.freeCapacity = freeCapacity; }
    public double getUsedPercentage() { return usedPercentage; }
    public void setUsedPercentage(double usedPercentage) { this.usedPercentage = usedPercentage; }
    public double getFreePercentage() { return freePercentage; }
    public void setFreePercentage(double freePercentage) { this.freePercentage = freePercentage; }
    public Double getIops() { return iops; }
    public void setIops(Double iops) { this.iops = iops; }
    public Double getLatency() { return latency; }
    public void setLatency(Double latency) { this.latency = latency; }
    public boolean isAccessible() { return accessible; }
    public void setAccessible(boolean accessible) { this.accessible = accessible; }

    @Override
    public String toString() {
        return "DataStoreInfoV2[name=" + name + ", moref=" + moref + ", type=" + type + ", subType=" + subType + ", totalCapacity=" + totalCapacity + ", usedCapacity=" + usedCapacity + ", freeCapacity=" + freeCapacity + ", usedPercentage=" + usedPercentage + ", freePercentage=" + freePercentage + ", iops=" + iops + ", latency=" + latency + ", accessible=" + accessible + "]";
    }
}
