// Stand-in for the VASA provider client library's bean VirtualMachineInfoV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class VirtualMachineInfoV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String moref;
    private String uuid;
    private String type;
    private String powerState;
    private String hostName;
    private String hostMoref;
    private long committedCapacity;
    private double latency;
    private long uptimeSeconds;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMoref() { return moref; }
    public void setMoref(String moref) { this.moref = moref; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getPowerState() { return powerState; }
    public void setPowerState(String powerState) { this.powerState = powerState; }
    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public String getHostMoref() { return hostMoref; }
    public void setHostMoref(String hostMoref) { this.hostMoref = hostMoref; }
    public long getCommittedCapacity() { return committedCapacity; }
    public void setCommittedCapacity(long committedCapacity) { this.committedCapacity = committedCapacity; }
    public double getLatency() { return latency; }
    public void setLatency(double latency) { this.latency = latency; }
    public long getUptimeSeconds() { return uptimeSeconds; }
    public void setUptimeSeconds(long uptimeSeconds) { this.uptimeSeconds = uptimeSeconds; }

    @Override
    public String toString() {
        return "VirtualMachineInfoV2[name=" + name + ", moref=" + moref + ", uuid=" + uuid + ", type=" + type + ", powerState=" + powerState + ", hostName=" + hostName + ", hostMoref=" + hostMoref + ", committedCapacity=" + committedCapacity + ", latency=" + latency + ", uptimeSeconds=" + uptimeSeconds + "]";
    }
}
