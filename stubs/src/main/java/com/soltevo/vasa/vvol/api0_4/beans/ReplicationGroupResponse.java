// Stand-in for the VASA provider client library's bean ReplicationGroupResponse: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class ReplicationGroupResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FlexVolumeReplicationGroupMapper> flexVolumeReplicationGroupMapperList;

    public List<FlexVolumeReplicationGroupMapper> getFlexVolumeReplicationGroupMapperList() { return flexVolumeReplicationGroupMapperList; }
    public void setFlexVolumeReplicationGroupMapperList(List<FlexVolumeReplicationGroupMapper> flexVolumeReplicationGroupMapperList) { this.flexVolumeReplicationGroupMapperList = flexVolumeReplicationGroupMapperList; }

    @Override
    public String toString() {
        return "ReplicationGroupResponse[flexVolumeReplicationGroupMapperList=" + flexVolumeReplicationGroupMapperList + "]";
    }
}
