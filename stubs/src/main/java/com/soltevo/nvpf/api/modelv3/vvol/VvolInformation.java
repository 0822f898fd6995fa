// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv3.vvol;

import java.io.Serializable;

public class VvolInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String vvolUuid;
    private String vvolType;
    private double sizeInMB;
    private String spaceSetting;
    private String ancestorOf;
    private String ancestorType;
    private String complianceMessage;
    private String errorMessage;
    private boolean effectivelyHosed;
    private String vmStorageProfileNames;
    private boolean vsphereHAVvols;
    private com.soltevo.nvpf.api.model.storagemapping.StorageLocation storageLocation;
    private java.util.List<KeyValuePair> keyValuePairs;

    public String getVvolUuid() {
        return vvolUuid;
    }

    public void setVvolUuid(String vvolUuid) {
        this.vvolUuid = vvolUuid;
    }

    public String getVvolType() {
        return vvolType;
    }

    public void setVvolType(String vvolType) {
        this.vvolType = vvolType;
    }

    public double getSizeInMB() {
        return sizeInMB;
    }

    public void setSizeInMB(double sizeInMB) {
        this.sizeInMB = sizeInMB;
    }

    public String getSpaceSetting() {
        return spaceSetting;
    }

    public void setSpaceSetting(String spaceSetting) {
        this.spaceSetting = spaceSetting;
    }

    public String getAncestorOf() {
        return ancestorOf;
    }

    public void setAncestorOf(String ancestorOf) {
        this.ancestorOf = ancestorOf;
    }

    public String getAncestorType() {
        return ancestorType;
    }

    public void setAncestorType(String ancestorType) {
        this.ancestorType = ancestorType;
    }

    public String getComplianceMessage() {
        return complianceMessage;
    }

    public void setComplianceMessage(String complianceMessage) {
        this.complianceMessage = complianceMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isEffectivelyHosed() {
        return effectivelyHosed;
    }

    public void setEffectivelyHosed(boolean effectivelyHosed) {
        this.effectivelyHosed = effectivelyHosed;
    }

    public String getVmStorageProfileNames() {
        return vmStorageProfileNames;
    }

    public void setVmStorageProfileNames(String vmStorageProfileNames) {
        this.vmStorageProfileNames = vmStorageProfileNames;
    }

    public boolean isVsphereHAVvols() {
        return vsphereHAVvols;
    }

    public void setVsphereHAVvols(boolean vsphereHAVvols) {
        this.vsphereHAVvols = vsphereHAVvols;
    }

    public com.soltevo.nvpf.api.model.storagemapping.StorageLocation getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(com.soltevo.nvpf.api.model.storagemapping.StorageLocation storageLocation) {
        this.storageLocation = storageLocation;
    }

    public java.util.List<KeyValuePair> getKeyValuePairs() {
        return keyValuePairs;
    }

    public void setKeyValuePairs(java.util.List<KeyValuePair> keyValuePairs) {
        this.keyValuePairs = keyValuePairs;
    }
}
