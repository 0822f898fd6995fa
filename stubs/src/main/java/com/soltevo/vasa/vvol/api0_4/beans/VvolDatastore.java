// Stand-in for the VASA provider client library's bean VvolDatastore: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class VvolDatastore implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clusterIp;
    private String clusterName;
    private String vserverName;
    private String protocol;
    private List<String> scpNames;

    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public String getClusterName() { return clusterName; }
    public void setClusterName(String clusterName) { this.clusterName = clusterName; }
    public String getVserverName() { return vserverName; }
    public void setVserverName(String vserverName) { this.vserverName = vserverName; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public List<String> getScpNames() { return scpNames; }
    public void setScpNames(List<String> scpNames) { this.scpNames = scpNames; }

    @Override
    public String toString() {
        return "VvolDatastore[clusterIp=" + clusterIp + ", clusterName=" + clusterName + ", vserverName=" + vserverName + ", protocol=" + protocol + ", scpNames=" + scpNames + "]";
    }
}
