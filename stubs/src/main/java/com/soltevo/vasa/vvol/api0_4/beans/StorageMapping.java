// Stand-in for the VASA provider client library's bean StorageMapping: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class StorageMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clusterIp;
    private String vserverName;
    private String flexVolName;
    private String aggrName;
    private String datastoreName;
    private String datastoreMoref;
    private String datastoreType;
    private String vcGuid;
    private String profileName;

    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public String getVserverName() { return vserverName; }
    public void setVserverName(String vserverName) { this.vserverName = vserverName; }
    public String getFlexVolName() { return flexVolName; }
    public void setFlexVolName(String flexVolName) { this.flexVolName = flexVolName; }
    public String getAggrName() { return aggrName; }
    public void setAggrName(String aggrName) { this.aggrName = aggrName; }
    public String getDatastoreName() { return datastoreName; }
    public void setDatastoreName(String datastoreName) { this.datastoreName = datastoreName; }
    public String getDatastoreMoref() { return datastoreMoref; }
    public void setDatastoreMoref(String datastoreMoref) { this.datastoreMoref = datastoreMoref; }
    public String getDatastoreType() { return datastoreType; }
    public void setDatastoreType(String datastoreType) { this.datastoreType = datastoreType; }
    public String getVcGuid() { return vcGuid; }
    public void setVcGuid(String vcGuid) { this.vcGuid = vcGuid; }
    public String getProfileName() { return profileName; }
    public void setProfileName(String profileName) { this.profileName = profileName; }

    @Override
    public String toString() {
        return "StorageMapping[clusterIp=" + clusterIp + ", vserverName=" + vserverName + ", flexVolName=" + flexVolName + ", aggrName=" + aggrName + ", datastoreName=" + datastoreName + ", datastoreMoref=" + datastoreMoref + ", datastoreType=" + datastoreType + ", vcGuid=" + vcGuid + ", profileName=" + profileName + "]";
    }
}
