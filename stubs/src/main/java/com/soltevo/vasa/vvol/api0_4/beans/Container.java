// Stand-in for the VASA provider client library's bean Container: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class Container implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String uuid;
    private String name;
    private String description;
    private String protocol;
    private Long defaultDatastoreCapabilityProfileId;
    private List<FlexVol> flexvols;
    private List<String> vserverNames;
    private String clusterIp;
    private String replicationType;
    private String replicationSchedule;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public Long getDefaultDatastoreCapabilityProfileId() { return defaultDatastoreCapabilityProfileId; }
    public void setDefaultDatastoreCapabilityProfileId(Long defaultDatastoreCapabilityProfileId) { this.defaultDatastoreCapabilityProfileId = defaultDatastoreCapabilityProfileId; }
    public List<FlexVol> getFlexvols() { return flexvols; }
    public void setFlexvols(List<FlexVol> flexvols) { this.flexvols = flexvols; }
    public List<String> getVserverNames() { return vserverNames; }
    public void setVserverNames(List<String> vserverNames) { this.vserverNames = vserverNames; }
    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public String getReplicationType() { return replicationType; }
    public void setReplicationType(String replicationType) { this.replicationType = replicationType; }
    public String getReplicationSchedule() { return replicationSchedule; }
    public void setReplicationSchedule(String replicationSchedule) { this.replicationSchedule = replicationSchedule; }

    @Override
    public String toString() {
        return "Container[id=" + id + ", uuid=" + uuid + ", name=" + name + ", description=" + description + ", protocol=" + protocol + ", defaultDatastoreCapabilityProfileId=" + defaultDatastoreCapabilityProfileId + ", flexvols=" + flexvols + ", vserverNames=" + vserverNames + ", clusterIp=" + clusterIp + ", replicationType=" + replicationType + ", replicationSchedule=" + replicationSchedule + "]";
    }
}
