// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class CreateDataStoreRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String targetMoref;
    private String clusterIp;
    private String vserverName;
    private String protocol;
    private String description;
    private String defaultSCP;
    private String replicationSchedule;
    private String replicationType;
    private java.util.Map<String,String> flexVolSCPMap;
    private boolean newFlexVOlList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetMoref() {
        return targetMoref;
    }

    public void setTargetMoref(String targetMoref) {
        this.targetMoref = targetMoref;
    }

    public String getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public String getVserverName() {
        return vserverName;
    }

    public void setVserverName(String vserverName) {
        this.vserverName = vserverName;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultSCP() {
        return defaultSCP;
    }

    public void setDefaultSCP(String defaultSCP) {
        this.defaultSCP = defaultSCP;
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

    public java.util.Map<String,String> getFlexVolSCPMap() {
        return flexVolSCPMap;
    }

    public void setFlexVolSCPMap(java.util.Map<String,String> flexVolSCPMap) {
        this.flexVolSCPMap = flexVolSCPMap;
    }

    public boolean isNewFlexVOlList() {
        return newFlexVOlList;
    }

    public void setNewFlexVOlList(boolean newFlexVOlList) {
        this.newFlexVOlList = newFlexVOlList;
    }
}
