// Stand-in for the VASA provider client library's bean FlexVol: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class FlexVol implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String uuid;
    private String name;
    private String type;
    private long size;
    private long sizeAvailable;
    private String junctionPath;
    private String spaceGuarentee;
    private String aggregateName;
    private StorageController storageController;
    private String failedReason;
    private String ineligibilityForNfsContainer;
    private String ineligibilityForIscsiContainer;
    private String ineligibilityForFcpContainer;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getSizeAvailable() { return sizeAvailable; }
    public void setSizeAvailable(long sizeAvailable) { this.sizeAvailable = sizeAvailable; }
    public String getJunctionPath() { return junctionPath; }
    public void setJunctionPath(String junctionPath) { this.junctionPath = junctionPath; }
    public String getSpaceGuarentee() { return spaceGuarentee; }
    public void setSpaceGuarentee(String spaceGuarentee) { this.spaceGuarentee = spaceGuarentee; }
    public String getAggregateName() { return aggregateName; }
    public void setAggregateName(String aggregateName) { this.aggregateName = aggregateName; }
    public StorageController getStorageController() { return storageController; }
    public void setStorageController(StorageController storageController) { this.storageController = storageController; }
    public String getFailedReason() { return failedReason; }
    public void setFailedReason(String failedReason) { this.failedReason = failedReason; }
    public String getIneligibilityForNfsContainer() { return ineligibilityForNfsContainer; }
    public void setIneligibilityForNfsContainer(String ineligibilityForNfsContainer) { this.ineligibilityForNfsContainer = ineligibilityForNfsContainer; }
    public String getIneligibilityForIscsiContainer() { return ineligibilityForIscsiContainer; }
    public void setIneligibilityForIscsiContainer(String ineligibilityForIscsiContainer) { this.ineligibilityForIscsiContainer = ineligibilityForIscsiContainer; }
    public String getIneligibilityForFcpContainer() { return ineligibilityForFcpContainer; }
    public void setIneligibilityForFcpContainer(String ineligibilityForFcpContainer) { this.ineligibilityForFcpContainer = ineligibilityForFcpContainer; }

    @Override
    public String toString() {
        return "FlexVol[id=" + id + ", uuid=" + uuid + ", name=" + name + ", type=" + type + ", size=" + size + ", sizeAvailable=" + sizeAvailable + ", junctionPath=" + junctionPath + ", spaceGuarentee=" + spaceGuarentee + ", aggregateName=" + aggregateName + ", storageController=" + storageController + ", failedReason=" + failedReason + ", ineligibilityForNfsContainer=" + ineligibilityForNfsContainer + ", ineligibilityForIscsiContainer=" + ineligibilityForIscsiContainer + ", ineligibilityForFcpContainer=" + ineligibilityForFcpContainer + "]";
    }
}
