// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class VirtualMachineInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String moref;
    private String name;
    private String uuid;
    private String type;
    private String hostMoref;
    private String hostName;
    private String powerState;
    private double committedCapacity;
    private double latency;
    private long uptimeSeconds;

    public String getMoref() {
        return moref;
    }

    public void setMoref(String moref) {
        this.moref = moref;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHostMoref() {
        return hostMoref;
    }

    public void setHostMoref(String hostMoref) {
        this.hostMoref = hostMoref;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public double getCommittedCapacity() {
        return committedCapacity;
    }

    public void setCommittedCapacity(double committedCapacity) {
        this.committedCapacity = committedCapacity;
    }

    public double getLatency() {
        return latency;
    }

    public void setLatency(double latency) {
        this.latency = latency;
    }

    public long getUptimeSeconds() {
        return uptimeSeconds;
    }

    public void setUptimeSeconds(long uptimeSeconds) {
        this.uptimeSeconds = uptimeSeconds;
    }
}
