// Stand-in for the VASA provider client library's bean FlexVolumeReplicationGroupMapper: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class FlexVolumeReplicationGroupMapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String flexvolName;
    private String flexvolUuid;
    private String replicationGroupName;
    private String replicationGroupUuid;
    private String replicationGroupState;

    public String getFlexvolName() { return flexvolName; }
    public void setFlexvolName(String flexvolName) { this.flexvolName = flexvolName; }
    public String getFlexvolUuid() { return flexvolUuid; }
    public void setFlexvolUuid(String flexvolUuid) { this.flexvolUuid = flexvolUuid; }
    public String getReplicationGroupName() { return replicationGroupName; }
    public void setReplicationGroupName(String replicationGroupName) { this.replicationGroupName = replicationGroupName; }
    public String getReplicationGroupUuid() { return replicationGroupUuid; }
    public void setReplicationGroupUuid(String replicationGroupUuid) { this.replicationGroupUuid = replicationGroupUuid; }
    public String getReplicationGroupState() { return replicationGroupState; }
    public void setReplicationGroupState(String replicationGroupState) { this.replicationGroupState = replicationGroupState; }

    @Override
    public String toString() {
        return "FlexVolumeReplicationGroupMapper[flexvolName=" + flexvolName + ", flexvolUuid=" + flexvolUuid + ", replicationGroupName=" + replicationGroupName + ", replicationGroupUuid=" + replicationGroupUuid + ", replicationGroupState=" + replicationGroupState + "]";
    }
}
