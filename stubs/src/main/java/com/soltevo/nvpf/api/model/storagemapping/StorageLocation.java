// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.storagemapping;

import java.io.Serializable;

public class StorageLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clusterIp;
    private String clusterUuid;
    private String vserverName;
    private String vserverUuid;
    private String aggrName;
    private String aggrUuid;
    private String flexVolName;
    private String flexvolUuid;
    private String datastore;
    private String datastoreMoref;
    private String filePath;
    private boolean san;

    public String getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public String getClusterUuid() {
        return clusterUuid;
    }

    public void setClusterUuid(String clusterUuid) {
        this.clusterUuid = clusterUuid;
    }

    public String getVserverName() {
        return vserverName;
    }

    public void setVserverName(String vserverName) {
        this.vserverName = vserverName;
    }

    public String getVserverUuid() {
        return vserverUuid;
    }

    public void setVserverUuid(String vserverUuid) {
        this.vserverUuid = vserverUuid;
    }

    public String getAggrName() {
        return aggrName;
    }

    public void setAggrName(String aggrName) {
        this.aggrName = aggrName;
    }

    public String getAggrUuid() {
        return aggrUuid;
    }

    public void setAggrUuid(String aggrUuid) {
        this.aggrUuid = aggrUuid;
    }

    public String getFlexVolName() {
        return flexVolName;
    }

    public void setFlexVolName(String flexVolName) {
        this.flexVolName = flexVolName;
    }

    public String getFlexvolUuid() {
        return flexvolUuid;
    }

    public void setFlexvolUuid(String flexvolUuid) {
        this.flexvolUuid = flexvolUuid;
    }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;
    }

    public String getDatastoreMoref() {
        return datastoreMoref;
    }

    public void setDatastoreMoref(String datastoreMoref) {
        this.datastoreMoref = datastoreMoref;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isSan() {
        return san;
    }

    public void setSan(boolean san) {
        this.san = san;
    }
}
