// Stand-in for the VASA provider client library's bean VvolInformation: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class VvolInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String vvolUuid;
    private String vvolType;
    private long sizeInMB;
    private String spaceSetting;
    private String vmStorageProfileNames;
    private String complianceMessage;
    private String errorMessage;
    private String ancestorOf;
    private String ancestorType;
    private boolean effectivelyHosed;
    private boolean vsphereHAVvols;
    private List<KeyValuePair> keyValuePairs;
    private StorageLocation storageLocation;

    public String getVvolUuid() { return vvolUuid; }
    public void setVvolUuid(String vvolUuid) { this.vvolUuid = vvolUuid; }
    public String getVvolType() { return vvolType; }
    public void setVvolType(String vvolType) { this.vvolType = vvolType; }
    public long getSizeInMB() { return sizeInMB; }
    public void setSizeInMB(long sizeInMB) { this.sizeInMB = sizeInMB; }
    public String getSpaceSetting() { return spaceSetting; }
    public void setSpaceSetting(String spaceSetting) { this.spaceSetting = spaceSetting; }
    public String getVmStorageProfileNames() { return vmStorageProfileNames; }
    public void setVmStorageProfileNames(String vmStorageProfileNames) { this.vmStorageProfileNames = vmStorageProfileNames; }
    public String getComplianceMessage() { return complianceMessage; }
    public void setComplianceMessage(String complianceMessage) { this.complianceMessage = complianceMessage; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getAncestorOf() { return ancestorOf; }
    public void setAncestorOf(String ancestorOf) { this.ancestorOf = ancestorOf; }
    public String getAncestorType() { return ancestorType; }
    public void setAncestorType(String ancestorType) { this.ancestorType = ancestorType; }
    public boolean isEffectivelyHosed() { return effectivelyHosed; }
    public void setEffectivelyHosed(boolean effectivelyHosed) { this.effectivelyHosed = effectivelyHosed; }
    public boolean isVsphereHAVvols() { return vsphereHAVvols; }
    public void setVsphereHAVvols(boolean vsphereHAVvols) { this.vsphereHAVvols = vsphereHAVvols; }
    public List<KeyValuePair> getKeyValuePairs() { return keyValuePairs; }
    public void setKeyValuePairs(List<KeyValuePair> keyValuePairs) { this.keyValuePairs = keyValuePairs; }
    public StorageLocation getStorageLocation() { return storageLocation; }
    public void setStorageLocation(StorageLocation storageLocation) { this.storageLocation = storageLocation; }

    @Override
    public String toString() {
        return "VvolInformation[vvolUuid=" + vvolUuid + ", vvolType=" + vvolType + ", sizeInMB=" + sizeInMB + ", spaceSetting=" + spaceSetting + ", vmStorageProfileNames=" + vmStorageProfileNames + ", complianceMessage=" + complianceMessage + ", errorMessage=" + errorMessage + ", ancestorOf=" + ancestorOf + ", ancestorType=" + ancestorType + ", effectivelyHosed=" + effectivelyHosed + ", vsphereHAVvols=" + vsphereHAVvols + ", keyValuePairs=" + keyValuePairs + ", storageLocation=" + storageLocation + "]";
    }
}
