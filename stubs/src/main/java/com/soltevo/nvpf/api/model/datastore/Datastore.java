// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore;

import java.io.Serializable;

public class Datastore implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String mor;
    private String controllerId;
    private String containerName;
    private java.util.List<String> datastoreNames;
    private String datastoreType;
    private String protocol;
    private int numberOfDatastores;
    private long freeSpace;
    private long freeSharedSpace;
    private long totalSpace;
    private int growIncrement;
    private int maxGrowSize;
    private com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetStoragePod provisioningTargetStoragePod;
    private com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine[] virtualMachines;
    private Integer vmfsBlockSizeMB;
    private boolean autoGrow;
    private boolean mappedToQtreeWithQuota;
    private boolean thinProvision;
    private boolean wrapperVol;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMor() {
        return mor;
    }

    public void setMor(String mor) {
        this.mor = mor;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public java.util.List<String> getDatastoreNames() {
        return datastoreNames;
    }

    public void setDatastoreNames(java.util.List<String> datastoreNames) {
        this.datastoreNames = datastoreNames;
    }

    public String getDatastoreType() {
        return datastoreType;
    }

    public void setDatastoreType(String datastoreType) {
        this.datastoreType = datastoreType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getNumberOfDatastores() {
        return numberOfDatastores;
    }

    public void setNumberOfDatastores(int numberOfDatastores) {
        this.numberOfDatastores = numberOfDatastores;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public long getFreeSharedSpace() {
        return freeSharedSpace;
    }

    public void setFreeSharedSpace(long freeSharedSpace) {
        this.freeSharedSpace = freeSharedSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public int getGrowIncrement() {
        return growIncrement;
    }

    public void setGrowIncrement(int growIncrement) {
        this.growIncrement = growIncrement;
    }

    public int getMaxGrowSize() {
        return maxGrowSize;
    }

    public void setMaxGrowSize(int maxGrowSize) {
        this.maxGrowSize = maxGrowSize;
    }

    public com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetStoragePod getProvisioningTargetStoragePod() {
        return provisioningTargetStoragePod;
    }

    public void setProvisioningTargetStoragePod(com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetStoragePod provisioningTargetStoragePod) {
        this.provisioningTargetStoragePod = provisioningTargetStoragePod;
    }

    public com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine[] getVirtualMachines() {
        return virtualMachines;
    }

    public void setVirtualMachines(com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine[] virtualMachines) {
        this.virtualMachines = virtualMachines;
    }

    public Integer getVmfsBlockSizeMB() {
        return vmfsBlockSizeMB;
    }

    public void setVmfsBlockSizeMB(Integer vmfsBlockSizeMB) {
        this.vmfsBlockSizeMB = vmfsBlockSizeMB;
    }

    public boolean isAutoGrow() {
        return autoGrow;
    }

    public void setAutoGrow(boolean autoGrow) {
        this.autoGrow = autoGrow;
    }

    public boolean isMappedToQtreeWithQuota() {
        return mappedToQtreeWithQuota;
    }

    public void setMappedToQtreeWithQuota(boolean mappedToQtreeWithQuota) {
        this.mappedToQtreeWithQuota = mappedToQtreeWithQuota;
    }

    public boolean isThinProvision() {
        return thinProvision;
    }

    public void setThinProvision(boolean thinProvision) {
        this.thinProvision = thinProvision;
    }

    public boolean isWrapperVol() {
        return wrapperVol;
    }

    public void setWrapperVol(boolean wrapperVol) {
        this.wrapperVol = wrapperVol;
    }
}
