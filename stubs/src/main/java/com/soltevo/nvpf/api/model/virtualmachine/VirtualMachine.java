// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine;

import java.io.Serializable;

public class VirtualMachine implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String moref;
    private String uuid;
    private String instanceUuid;
    private String hardwareVersion;
    private int powerState;
    private String displayPowerState;
    private int maxAvailablePorts;
    private int vmMemoryInMb;
    private boolean entirelyFlat;
    private boolean entirelySparse;
    private VirtualMachineFile[] vmFiles;
    private DatastoreVmUsage[] datastoreUsage;
    private com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec guestCustomizationSpec;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMoref() {
        return moref;
    }

    public void setMoref(String moref) {
        this.moref = moref;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getPowerState() {
        return powerState;
    }

    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }

    public String getDisplayPowerState() {
        return displayPowerState;
    }

    public void setDisplayPowerState(String displayPowerState) {
        this.displayPowerState = displayPowerState;
    }

    public int getMaxAvailablePorts() {
        return maxAvailablePorts;
    }

    public void setMaxAvailablePorts(int maxAvailablePorts) {
        this.maxAvailablePorts = maxAvailablePorts;
    }

    public int getVmMemoryInMb() {
        return vmMemoryInMb;
    }

    public void setVmMemoryInMb(int vmMemoryInMb) {
        this.vmMemoryInMb = vmMemoryInMb;
    }

    public boolean isEntirelyFlat() {
        return entirelyFlat;
    }

    public void setEntirelyFlat(boolean entirelyFlat) {
        this.entirelyFlat = entirelyFlat;
    }

    public boolean isEntirelySparse() {
        return entirelySparse;
    }

    public void setEntirelySparse(boolean entirelySparse) {
        this.entirelySparse = entirelySparse;
    }

    public VirtualMachineFile[] getVmFiles() {
        return vmFiles;
    }

    public void setVmFiles(VirtualMachineFile[] vmFiles) {
        this.vmFiles = vmFiles;
    }

    public DatastoreVmUsage[] getDatastoreUsage() {
        return datastoreUsage;
    }

    public void setDatastoreUsage(DatastoreVmUsage[] datastoreUsage) {
        this.datastoreUsage = datastoreUsage;
    }

    public com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec getGuestCustomizationSpec() {
        return guestCustomizationSpec;
    }

    public void setGuestCustomizationSpec(com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec guestCustomizationSpec) {
        this.guestCustomizationSpec = guestCustomizationSpec;
    }
}
