// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore;

import java.io.Serializable;

public class VvolDatastore implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String uuid;
    private String name;
    private String description;
    private String protocol;
    private String clusterIp;
    private java.util.List<String> vserverNames;
    private Long defaultDatastoreCapabilityProfileId;
    private String datastoreMoref;
    private java.util.List<String> hostMorefs;
    private java.util.List<com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol> flexvols;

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

    public String getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public java.util.List<String> getVserverNames() {
        return vserverNames;
    }

    public void setVserverNames(java.util.List<String> vserverNames) {
        this.vserverNames = vserverNames;
    }

    public Long getDefaultDatastoreCapabilityProfileId() {
        return defaultDatastoreCapabilityProfileId;
    }

    public void setDefaultDatastoreCapabilityProfileId(Long defaultDatastoreCapabilityProfileId) {
        this.defaultDatastoreCapabilityProfileId = defaultDatastoreCapabilityProfileId;
    }

    public String getDatastoreMoref() {
        return datastoreMoref;
    }

    public void setDatastoreMoref(String datastoreMoref) {
        this.datastoreMoref = datastoreMoref;
    }

    public java.util.List<String> getHostMorefs() {
        return hostMorefs;
    }

    public void setHostMorefs(java.util.List<String> hostMorefs) {
        this.hostMorefs = hostMorefs;
    }

    public java.util.List<com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol> getFlexvols() {
        return flexvols;
    }

    public void setFlexvols(java.util.List<com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol> flexvols) {
        this.flexvols = flexvols;
    }
}
