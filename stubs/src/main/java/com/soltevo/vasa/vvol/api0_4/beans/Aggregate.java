// Stand-in for the VASA provider client library's bean Aggregate: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class Aggregate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String uuid;
    private String clusterIp;
    private long sizeTotal;
    private long sizeAvailable;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public long getSizeTotal() { return sizeTotal; }
    public void setSizeTotal(long sizeTotal) { this.sizeTotal = sizeTotal; }
    public long getSizeAvailable() { return sizeAvailable; }
    public void setSizeAvailable(long sizeAvailable) { this.sizeAvailable = sizeAvailable; }

    @Override
    public String toString() {
        return "Aggregate[name=" + name + ", uuid=" + uuid + ", clusterIp=" + clusterIp + ", sizeTotal=" + sizeTotal + ", sizeAvailable=" + sizeAvailable + "]";
    }
}
