// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class Container implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String uuid;
    private String name;
    private String description;
    private String protocol;
    private Long defaultDatastoreCapabilityProfileId;
    private java.util.List<com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2> flexvols;
    private java.util.List<String> vserverNames;
    private String clusterIp;
    private String replicationType;
    private String replicationSchedule;
    private com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2[] scpsWithSize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Long getDefaultDatastoreCapabilityProfileId() {
        return defaultDatastoreCapabilityProfileId;
    }

    public void setDefaultDatastoreCapabilityProfileId(Long defaultDatastoreCapabilityProfileId) {
        this.defaultDatastoreCapabilityProfileId = defaultDatastoreCapabilityProfileId;
    }

    public java.util.List<com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2> getFlexvols() {
        return flexvols;
    }

    public void setFlexvols(java.util.List<com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2> flexvols) {
        this.flexvols = flexvols;
    }

    public java.util.List<String> getVserverNames() {
        return vserverNames;
    }

    public void setVserverNames(java.util.List<String> vserverNames) {
        this.vserverNames = vserverNames;
    }

    public String getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public String getReplicationType() {
        return replicationType;
    }

    public void setReplicationType(String replicationType) {
        this.replicationType = replicationType;
    }

    public String getReplicationSchedule() {
        return replicationSchedule;
    }

    public void setReplicationSchedule(String replicationSchedule) {
        this.replicationSchedule = replicationSchedule;
    }

    public com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2[] getScpsWithSize() {
        return scpsWithSize;
    }

    public void setScpsWithSize(com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2[] scpsWithSize) {
        this.scpsWithSize = scpsWithSize;
    }
}
