// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine.cloning;

import java.io.Serializable;

public class CloningModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine virtualMachine;
    private com.soltevo.nvpf.api.model.datastore.Datastore datastore;
    private InventoryItem destination;
    private InventoryItem destVmFolder;
    private boolean specifyDestVmFolder;
    private String[] newCloneNames;
    private int numberOfClones;
    private String controllerID;
    private String diskFormat;
    private String custSpecification;
    private Long memorySizeInMB;
    private Integer virtualProcessors;
    private Integer bootsPerMinute;
    private boolean powerOn;
    private boolean advancedCloning;
    private boolean upgradeHardwareVersion;
    private boolean useVFilerContext;
    private String vFilerContext;
    private String connectionBrokerType;
    private com.soltevo.nvpf.api.model.cb.ConnectionBroker viewServer;
    private boolean newDesktopPool;
    private String existingDesktopPoolName;
    private boolean dedicated;
    private java.util.List<DesktopPool> desktopPools;
    private boolean aligned;
    private String alignmentWarningMessage;
    private boolean userPrivilegedToProvision;
    private String[] vmdkFileNames;

    public com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public com.soltevo.nvpf.api.model.datastore.Datastore getDatastore() {
        return datastore;
    }

    public void setDatastore(com.soltevo.nvpf.api.model.datastore.Datastore datastore) {
        this.datastore = datastore;
    }

    public InventoryItem getDestination() {
        return destination;
    }

    public void setDestination(InventoryItem destination) {
        this.destination = destination;
    }

    public InventoryItem getDestVmFolder() {
        return destVmFolder;
    }

    public void setDestVmFolder(InventoryItem destVmFolder) {
        this.destVmFolder = destVmFolder;
    }

    public boolean isSpecifyDestVmFolder() {
        return specifyDestVmFolder;
    }

    public void setSpecifyDestVmFolder(boolean specifyDestVmFolder) {
        this.specifyDestVmFolder = specifyDestVmFolder;
    }

    public String[] getNewCloneNames() {
        return newCloneNames;
    }

    public void setNewCloneNames(String[] newCloneNames) {
        this.newCloneNames = newCloneNames;
    }

    public int getNumberOfClones() {
        return numberOfClones;
    }

    public void setNumberOfClones(int numberOfClones) {
        this.numberOfClones = numberOfClones;
    }

    public String getControllerID() {
        return controllerID;
    }

    public void setControllerID(String controllerID) {
        this.controllerID = controllerID;
    }

    public String getDiskFormat() {
        return diskFormat;
    }

    public void setDiskFormat(String diskFormat) {
        this.diskFormat = diskFormat;
    }

    public String getCustSpecification() {
        return custSpecification;
    }

    public void setCustSpecification(String custSpecification) {
        this.custSpecification = custSpecification;
    }

    public Long getMemorySizeInMB() {
        return memorySizeInMB;
    }

    public void setMemorySizeInMB(Long memorySizeInMB) {
        this.memorySizeInMB = memorySizeInMB;
    }

    public Integer getVirtualProcessors() {
        return virtualProcessors;
    }

    public void setVirtualProcessors(Integer virtualProcessors) {
        this.virtualProcessors = virtualProcessors;
    }

    public Integer getBootsPerMinute() {
        return bootsPerMinute;
    }

    public void setBootsPerMinute(Integer bootsPerMinute) {
        this.bootsPerMinute = bootsPerMinute;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public boolean isAdvancedCloning() {
        return advancedCloning;
    }

    public void setAdvancedCloning(boolean advancedCloning) {
        this.advancedCloning = advancedCloning;
    }

    public boolean isUpgradeHardwareVersion() {
        return upgradeHardwareVersion;
    }

    public void setUpgradeHardwareVersion(boolean upgradeHardwareVersion) {
        this.upgradeHardwareVersion = upgradeHardwareVersion;
    }

    public boolean isUseVFilerContext() {
        return useVFilerContext;
    }

    public void setUseVFilerContext(boolean useVFilerContext) {
        this.useVFilerContext = useVFilerContext;
    }

    public String getvFilerContext() {
        return vFilerContext;
    }

    public void setvFilerContext(String vFilerContext) {
        this.vFilerContext = vFilerContext;
    }

    public String getConnectionBrokerType() {
        return connectionBrokerType;
    }

    public void setConnectionBrokerType(String connectionBrokerType) {
        this.connectionBrokerType = connectionBrokerType;
    }

    public com.soltevo.nvpf.api.model.cb.ConnectionBroker getViewServer() {
        return viewServer;
    }

    public void setViewServer(com.soltevo.nvpf.api.model.cb.ConnectionBroker viewServer) {
        this.viewServer = viewServer;
    }

    public boolean isNewDesktopPool() {
        return newDesktopPool;
    }

    public void setNewDesktopPool(boolean newDesktopPool) {
        this.newDesktopPool = newDesktopPool;
    }

    public String getExistingDesktopPoolName() {
        return existingDesktopPoolName;
    }

    public void setExistingDesktopPoolName(String existingDesktopPoolName) {
        this.existingDesktopPoolName = existingDesktopPoolName;
    }

    public boolean isDedicated() {
        return dedicated;
    }

    public void setDedicated(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public java.util.List<DesktopPool> getDesktopPools() {
        return desktopPools;
    }

    public void setDesktopPools(java.util.List<DesktopPool> desktopPools) {
        this.desktopPools = desktopPools;
    }

    public boolean isAligned() {
        return aligned;
    }

    public void setAligned(boolean aligned) {
        this.aligned = aligned;
    }

    public String getAlignmentWarningMessage() {
        return alignmentWarningMessage;
    }

    public void setAlignmentWarningMessage(String alignmentWarningMessage) {
        this.alignmentWarningMessage = alignmentWarningMessage;
    }

    public boolean isUserPrivilegedToProvision() {
        return userPrivilegedToProvision;
    }

    public void setUserPrivilegedToProvision(boolean userPrivilegedToProvision) {
        this.userPrivilegedToProvision = userPrivilegedToProvision;
    }

    public String[] getVmdkFileNames() {
        return vmdkFileNames;
    }

    public void setVmdkFileNames(String[] vmdkFileNames) {
        this.vmdkFileNames = vmdkFileNames;
    }
}
