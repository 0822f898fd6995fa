// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.replicationgroups;

import java.io.Serializable;

public class ReplicationGroupResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private long recordCount;
    private java.util.List<FlexVolReplicationGroupDto> replicationGroupList;

    public long getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }

    public java.util.List<FlexVolReplicationGroupDto> getReplicationGroupList() {
        return replicationGroupList;
    }

    public void setReplicationGroupList(java.util.List<FlexVolReplicationGroupDto> replicationGroupList) {
        this.replicationGroupList = replicationGroupList;
    }
}
