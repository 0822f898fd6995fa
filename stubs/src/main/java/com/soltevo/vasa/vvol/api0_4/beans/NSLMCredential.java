// Stand-in for the VASA provider client library's bean NSLMCredential: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class NSLMCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    private String hostName;
    private int port;
    private String username;
    private Boolean isServiceEndpointRegistered;

    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public Boolean getIsServiceEndpointRegistered() { return isServiceEndpointRegistered; }
    public void setIsServiceEndpointRegistered(Boolean v) { this.isServiceEndpointRegistered = v; }

    @Override
    public String toString() {
        return "NSLMCredential[hostName=" + hostName + ", port=" + port + ", username=" + username + ", isServiceEndpointRegistered=" + isServiceEndpointRegistered + "]";
    }
}
