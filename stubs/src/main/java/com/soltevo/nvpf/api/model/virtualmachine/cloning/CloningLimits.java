// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine.cloning;

import java.io.Serializable;

public class CloningLimits implements Serializable {
    private static final long serialVersionUID = 1L;

    private InventoryItem inventoryItem;
    private String vmHardwareVersion;
    private int vmMaxAvailablePorts;
    private boolean upgradedHardwareVersion;
    private String[] existingDatastoreNames;
    private String[] existingVMNames;
    private String[] existingVolumeNames;
    private GuestCustomizationSpec[] guestCustomizationSpecs;
    private int maxClones;
    private int maxMemory;
    private int maxProcessor;

    public InventoryItem getInventoryItem() {
        return inventoryItem;
    }

    public void setInventoryItem(InventoryItem inventoryItem) {
        this.inventoryItem = inventoryItem;
    }

    public String getVmHardwareVersion() {
        return vmHardwareVersion;
    }

    public void setVmHardwareVersion(String vmHardwareVersion) {
        this.vmHardwareVersion = vmHardwareVersion;
    }

    public int getVmMaxAvailablePorts() {
        return vmMaxAvailablePorts;
    }

    public void setVmMaxAvailablePorts(int vmMaxAvailablePorts) {
        this.vmMaxAvailablePorts = vmMaxAvailablePorts;
    }

    public boolean isUpgradedHardwareVersion() {
        return upgradedHardwareVersion;
    }

    public void setUpgradedHardwareVersion(boolean upgradedHardwareVersion) {
        this.upgradedHardwareVersion = upgradedHardwareVersion;
    }

    public String[] getExistingDatastoreNames() {
        return existingDatastoreNames;
    }

    public void setExistingDatastoreNames(String[] existingDatastoreNames) {
        this.existingDatastoreNames = existingDatastoreNames;
    }

    public String[] getExistingVMNames() {
        return existingVMNames;
    }

    public void setExistingVMNames(String[] existingVMNames) {
        this.existingVMNames = existingVMNames;
    }

    public String[] getExistingVolumeNames() {
        return existingVolumeNames;
    }

    public void setExistingVolumeNames(String[] existingVolumeNames) {
        this.existingVolumeNames = existingVolumeNames;
    }

    public GuestCustomizationSpec[] getGuestCustomizationSpecs() {
        return guestCustomizationSpecs;
    }

    public void setGuestCustomizationSpecs(GuestCustomizationSpec[] guestCustomizationSpecs) {
        this.guestCustomizationSpecs = guestCustomizationSpecs;
    }

    public int getMaxClones() {
        return maxClones;
    }

    public void setMaxClones(int maxClones) {
        this.maxClones = maxClones;
    }

    public int getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(int maxMemory) {
        this.maxMemory = maxMemory;
    }

    public int getMaxProcessor() {
        return maxProcessor;
    }

    public void setMaxProcessor(int maxProcessor) {
        this.maxProcessor = maxProcessor;
    }
}
