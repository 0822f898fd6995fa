// Stand-in for the VASA provider client library's bean DiscoveryReport: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class DiscoveryReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clusterIp;
    private String clusterName;
    private String vserverName;
    private String status;
    private String message;
    private long timeStamp;

    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public String getClusterName() { return clusterName; }
    public void setClusterName(String clusterName) { this.clusterName = clusterName; }
    public String getVserverName() { return vserverName; }
    public void setVserverName(String vserverName) { this.vserverName = vserverName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

    @Override
    public String toString() {
        return "DiscoveryReport[clusterIp=" + clusterIp + ", clusterName=" + clusterName + ", vserverName=" + vserverName + ", status=" + status + ", message=" + message + ", timeStamp=" + timeStamp + "]";
    }
}
