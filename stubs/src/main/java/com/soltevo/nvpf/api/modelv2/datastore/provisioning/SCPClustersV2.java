// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.datastore.provisioning;

import java.io.Serializable;

public class SCPClustersV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clusterIp;
    private String clusterName;
    private String vserverName;
    private String protocol;
    private java.util.List<String> scpNames;

    public String getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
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

    public java.util.List<String> getScpNames() {
        return scpNames;
    }

    public void setScpNames(java.util.List<String> scpNames) {
        this.scpNames = scpNames;
    }
}
