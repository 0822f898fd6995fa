// Stand-in for the VASA provider client library's bean BackingStorageDetail: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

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
    private DatastoreCapabilityProfile[] matchingScpList;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getAggregateName() { return aggregateName; }
    public void setAggregateName(String aggregateName) { this.aggregateName = aggregateName; }
    public String getVserverName() { return vserverName; }
    public void setVserverName(String vserverName) { this.vserverName = vserverName; }
    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getSizeAvailable() { return sizeAvailable; }
    public void setSizeAvailable(long sizeAvailable) { this.sizeAvailable = sizeAvailable; }
    public DatastoreCapabilityProfile[] getMatchingScpList() { return matchingScpList; }
    public void setMatchingScpList(DatastoreCapabilityProfile[] matchingScpList) { this.matchingScpList = matchingScpList; }

    @Override
    public String toString() {
        return "BackingStorageDetail[name=" + name + ", uuid=" + uuid + ", type=" + type + ", aggregateName=" + aggregateName + ", vserverName=" + vserverName + ", clusterIp=" + clusterIp + ", size=" + size + ", sizeAvailable=" + sizeAvailable + ", matchingScpList=" + java.util.Arrays.toString(matchingScpList) + "]";
    }
}
