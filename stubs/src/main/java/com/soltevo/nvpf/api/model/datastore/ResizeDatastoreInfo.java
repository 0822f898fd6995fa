// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore;

import java.io.Serializable;

public class ResizeDatastoreInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String controllerId;
    private String hostmoref;
    private String protocol;
    private double datastoreCurrentSize;
    private double minToResize;
    private double maxToResize;
    private com.soltevo.nvpf.api.model.storagesystem.Lun lun;
    private com.soltevo.nvpf.api.model.storagesystem.Volume volume;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    public String getHostmoref() {
        return hostmoref;
    }

    public void setHostmoref(String hostmoref) {
        this.hostmoref = hostmoref;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public double getDatastoreCurrentSize() {
        return datastoreCurrentSize;
    }

    public void setDatastoreCurrentSize(double datastoreCurrentSize) {
        this.datastoreCurrentSize = datastoreCurrentSize;
    }

    public double getMinToResize() {
        return minToResize;
    }

    public void setMinToResize(double minToResize) {
        this.minToResize = minToResize;
    }

    public double getMaxToResize() {
        return maxToResize;
    }

    public void setMaxToResize(double maxToResize) {
        this.maxToResize = maxToResize;
    }

    public com.soltevo.nvpf.api.model.storagesystem.Lun getLun() {
        return lun;
    }

    public void setLun(com.soltevo.nvpf.api.model.storagesystem.Lun lun) {
        this.lun = lun;
    }

    public com.soltevo.nvpf.api.model.storagesystem.Volume getVolume() {
        return volume;
    }

    public void setVolume(com.soltevo.nvpf.api.model.storagesystem.Volume volume) {
        this.volume = volume;
    }
}
