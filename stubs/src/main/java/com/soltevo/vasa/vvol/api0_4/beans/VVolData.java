// Stand-in for the VASA provider client library's bean VVolData: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class VVolData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String vvolName;
    private String filePath;
    private long size;
    private String uuid;
    private String datastoreName;
    private String SVMName;
    private String flexVolName;
    private String datastoreMoRef;
    private String osType;
    private String protocol;
    private boolean SAN;
    private String spaceSetting;
    private String vmStorageProfileNames;
    private VvolType type;
    private List<KeyValuePair> keyValuePairs;

    /** Kind of a virtual volume as vSphere names it. */
    public enum VvolType { DATA, MEMORY, METADATA, OTHER, SWAP }

    public String getVvolName() { return vvolName; }
    public void setVvolName(String vvolName) { this.vvolName = vvolName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getDatastoreName() { return datastoreName; }
    public void setDatastoreName(String datastoreName) { this.datastoreName = datastoreName; }
    public String getSVMName() { return SVMName; }
    public void setSVMName(String SVMName) { this.SVMName = SVMName; }
    public String getFlexVolName() { return flexVolName; }
    public void setFlexVolName(String flexVolName) { this.flexVolName = flexVolName; }
    public String getDatastoreMoRef() { return datastoreMoRef; }
    public void setDatastoreMoRef(String datastoreMoRef) { this.datastoreMoRef = datastoreMoRef; }
    public String getOsType() { return osType; }
    public void setOsType(String osType) { this.osType = osType; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public boolean isSAN() { return SAN; }
    public void setSAN(boolean SAN) { this.SAN = SAN; }
    public String getSpaceSetting() { return spaceSetting; }
    public void setSpaceSetting(String spaceSetting) { this.spaceSetting = spaceSetting; }
    public String getVmStorageProfileNames() { return vmStorageProfileNames; }
    public void setVmStorageProfileNames(String vmStorageProfileNames) { this.vmStorageProfileNames = vmStorageProfileNames; }
    public VvolType getType() { return type; }
    public void setType(VvolType type) { this.type = type; }
    public List<KeyValuePair> getKeyValuePairs() { return keyValuePairs; }
    public void setKeyValuePairs(List<KeyValuePair> keyValuePairs) { this.keyValuePairs = keyValuePairs; }

    @Override
    public String toString() {
        return "VVolData[vvolName=" + vvolName + ", filePath=" + filePath + ", size=" + size + ", uuid=" + uuid + ", datastoreName=" + datastoreName + ", SVMName=" + SVMName + ", flexVolName=" + flexVolName + ", datastoreMoRef=" + datastoreMoRef + ", osType=" + osType + ", protocol=" + protocol + ", SAN=" + SAN + ", spaceSetting=" + spaceSetting + ", vmStorageProfileNames=" + vmStorageProfileNames + ", type=" + type + ", keyValuePairs=" + keyValuePairs + "]";
    }
}
