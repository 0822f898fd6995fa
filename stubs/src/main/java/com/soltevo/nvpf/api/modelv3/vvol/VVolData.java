// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv3.vvol;

import java.io.Serializable;

public class VVolData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid;
    private String vvolName;
    private VVolData.VvolType type;
    private String datastoreMoRef;
    private String datastoreName;
    private String filePath;
    private String flexVolName;
    private String osType;
    private String protocol;
    private String SVMName;
    private long sizeInMB;
    private String spaceSetting;
    private String vmStorageProfileNames;
    private boolean SAN;
    private java.util.List<KeyValuePair> keyValuePairs;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVvolName() {
        return vvolName;
    }

    public void setVvolName(String vvolName) {
        this.vvolName = vvolName;
    }

    public VVolData.VvolType getType() {
        return type;
    }

    public void setType(VVolData.VvolType type) {
        this.type = type;
    }

    public String getDatastoreMoRef() {
        return datastoreMoRef;
    }

    public void setDatastoreMoRef(String datastoreMoRef) {
        this.datastoreMoRef = datastoreMoRef;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFlexVolName() {
        return flexVolName;
    }

    public void setFlexVolName(String flexVolName) {
        this.flexVolName = flexVolName;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSVMName() {
        return SVMName;
    }

    public void setSVMName(String SVMName) {
        this.SVMName = SVMName;
    }

    public long getSizeInMB() {
        return sizeInMB;
    }

    public void setSizeInMB(long sizeInMB) {
        this.sizeInMB = sizeInMB;
    }

    public String getSpaceSetting() {
        return spaceSetting;
    }

    public void setSpaceSetting(String spaceSetting) {
        this.spaceSetting = spaceSetting;
    }

    public String getVmStorageProfileNames() {
        return vmStorageProfileNames;
    }

    public void setVmStorageProfileNames(String vmStorageProfileNames) {
        this.vmStorageProfileNames = vmStorageProfileNames;
    }

    public boolean isSAN() {
        return SAN;
    }

    public void setSAN(boolean SAN) {
        this.SAN = SAN;
    }

    public java.util.List<KeyValuePair> getKeyValuePairs() {
        return keyValuePairs;
    }

    public void setKeyValuePairs(java.util.List<KeyValuePair> keyValuePairs) {
        this.keyValuePairs = keyValuePairs;
    }

    public enum VvolType {
        DATA, MEMORY, METADATA, OTHER, SWAP
    }
}
