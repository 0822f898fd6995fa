// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.datastore;

import java.io.Serializable;

public class BackingStorageDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String uuid;
    private String type;
    private String aggregateName;
    private String vserverName;
    private String clusterIp;
    private long size;
    private long sizeAvailable;
    private com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2 matchingScp;
    private String replicationSchedule;
    private String replicationType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAggregateName() {
        return aggregateName;
    }

    public void setAggregateName(String aggregateName) {
        this.aggregateName = aggregateName;
    }

    public String getVserverName() {
        return vserverName;
    }

    public void setVserverName(String vserverName) {
        this.vserverName = vserverName;
    }

    public String getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSizeAvailable() {
        return sizeAvailable;
    }

    public void setSizeAvailable(long sizeAvailable) {
        this.sizeAvailable = sizeAvailable;
    }

    public com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2 getMatchingScp() {
        return matchingScp;
    }

    public void setMatchingScp(com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2 matchingScp) {
        this.matchingScp = matchingScp;
    }

    public String getReplicationSchedule() {
        return replicationSchedule;
    }

    public void setReplicationSchedule(String replicationSchedule) {
        this.replicationSchedule = replicationSchedule;
    }

    public String getReplicationType() {
        return replicationType;
    }

    public void setReplicationType(String replicationType) {
        this.replicationType = replicationType;
    }
}
