// Stand-in for the VASA provider client library's bean ProvisionDatastoreSpec: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class ProvisionDatastoreSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String newName;
    private String description;
    private String protocol;
    private String datastoreMoref;
    private String defaultDatastoreCapabilityProfile;
    private String replicationType;
    private String replicationSchedule;
    private String selectedControllerIP;
    private String selectedVserverName;
    private FlexVolSCP[] selectedFlexVol;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNewName() { return newName; }
    public void setNewName(String newName) { this.newName = newName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getDatastoreMoref() { return datastoreMoref; }
    public void setDatastoreMoref(String datastoreMoref) { this.datastoreMoref = datastoreMoref; }
    public String getDefaultDatastoreCapabilityProfile() { return defaultDatastoreCapabilityProfile; }
    public void setDefaultDatastoreCapabilityProfile(String defaultDatastoreCapabilityProfile) { this.defaultDatastoreCapabilityProfile = defaultDatastoreCapabilityProfile; }
    public String getReplicationType() { return replicationType; }
    public void setReplicationType(String replicationType) { this.replicationType = replicationType; }
    public String getReplicationSchedule() { return replicationSchedule; }
    public void setReplicationSchedule(String replicationSchedule) { this.replicationSchedule = replicationSchedule; }
    public String getSelectedControllerIP() { return selectedControllerIP; }
    public void setSelectedControllerIP(String selectedControllerIP) { this.selectedControllerIP = selectedControllerIP; }
    public String getSelectedVserverName() { return selectedVserverName; }
    public void setSelectedVserverName(String selectedVserverName) { this.selectedVserverName = selectedVserverName; }
    public FlexVolSCP[] getSelectedFlexVol() { return selectedFlexVol; }
    public void setSelectedFlexVol(FlexVolSCP[] selectedFlexVol) { this.selectedFlexVol = selectedFlexVol; }

    @Override
    public String toString() {
        return "ProvisionDatastoreSpec[name=" + name + ", newName=" + newName + ", description=" + description + ", protocol=" + protocol + ", datastoreMoref=" + datastoreMoref + ", defaultDatastoreCapabilityProfile=" + defaultDatastoreCapabilityProfile + ", replicationType=" + replicationType + ", replicationSchedule=" + replicationSchedule + ", selectedControllerIP=" + selectedControllerIP + ", selectedVserverName=" + selectedVserverName + ", selectedFlexVol=" + java.util.Arrays.toString(selectedFlexVol) + "]";
    }
}
