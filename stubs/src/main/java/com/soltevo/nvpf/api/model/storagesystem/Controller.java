// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.storagesystem;

import java.io.Serializable;

public class Controller implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String ipAddress;
    private int port;
    private String username;
    private String password;
    private String version;
    private boolean useSSL;
    private boolean updating;
    private int flagSet;
    private Boolean createVolumeWrapper;
    private Boolean deleteVolumeIfLastLun;
    private Boolean spaceReserveNewVolumes;
    private Boolean thinProvisionVolumeClones;
    private int volumeWrapperBuffer;
    private java.util.Set<String> availableAggregateNames;
    private java.util.Set<String> availableInterfaceNames;
    private java.util.Set<String> availableVolumeNames;
    private java.util.Set<String> usableAggregateNames;
    private java.util.Set<String> usableInterfaceNames;
    private java.util.Set<String> usableVolumeNames;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public int getFlagSet() {
        return flagSet;
    }

    public void setFlagSet(int flagSet) {
        this.flagSet = flagSet;
    }

    public Boolean getCreateVolumeWrapper() {
        return createVolumeWrapper;
    }

    public void setCreateVolumeWrapper(Boolean createVolumeWrapper) {
        this.createVolumeWrapper = createVolumeWrapper;
    }

    public Boolean getDeleteVolumeIfLastLun() {
        return deleteVolumeIfLastLun;
    }

    public void setDeleteVolumeIfLastLun(Boolean deleteVolumeIfLastLun) {
        this.deleteVolumeIfLastLun = deleteVolumeIfLastLun;
    }

    public Boolean getSpaceReserveNewVolumes() {
        return spaceReserveNewVolumes;
    }

    public void setSpaceReserveNewVolumes(Boolean spaceReserveNewVolumes) {
        this.spaceReserveNewVolumes = spaceReserveNewVolumes;
    }

    public Boolean getThinProvisionVolumeClones() {
        return thinProvisionVolumeClones;
    }

    public void setThinProvisionVolumeClones(Boolean thinProvisionVolumeClones) {
        this.thinProvisionVolumeClones = thinProvisionVolumeClones;
    }

    public int getVolumeWrapperBuffer() {
        return volumeWrapperBuffer;
    }

    public void setVolumeWrapperBuffer(int volumeWrapperBuffer) {
        this.volumeWrapperBuffer = volumeWrapperBuffer;
    }

    public java.util.Set<String> getAvailableAggregateNames() {
        return availableAggregateNames;
    }

    public void setAvailableAggregateNames(java.util.Set<String> availableAggregateNames) {
        this.availableAggregateNames = availableAggregateNames;
    }

    public java.util.Set<String> getAvailableInterfaceNames() {
        return availableInterfaceNames;
    }

    public void setAvailableInterfaceNames(java.util.Set<String> availableInterfaceNames) {
        this.availableInterfaceNames = availableInterfaceNames;
    }

    public java.util.Set<String> getAvailableVolumeNames() {
        return availableVolumeNames;
    }

    public void setAvailableVolumeNames(java.util.Set<String> availableVolumeNames) {
        this.availableVolumeNames = availableVolumeNames;
    }

    public java.util.Set<String> getUsableAggregateNames() {
        return usableAggregateNames;
    }

    public void setUsableAggregateNames(java.util.Set<String> usableAggregateNames) {
        this.usableAggregateNames = usableAggregateNames;
    }

    public java.util.Set<String> getUsableInterfaceNames() {
        return usableInterfaceNames;
    }

    public void setUsableInterfaceNames(java.util.Set<String> usableInterfaceNames) {
        this.usableInterfaceNames = usableInterfaceNames;
    }

    public java.util.Set<String> getUsableVolumeNames() {
        return usableVolumeNames;
    }

    public void setUsableVolumeNames(java.util.Set<String> usableVolumeNames) {
        this.usableVolumeNames = usableVolumeNames;
    }
}
