// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class ApiSCredential implements Serializable {
    private static final long serialVersionUID = 1L;

    private String hostName;
    private int port;
    private String username;
    private Boolean isServiceEndpointRegistered;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getIsServiceEndpointRegistered() {
        return isServiceEndpointRegistered;
    }

    public void setIsServiceEndpointRegistered(Boolean isServiceEndpointRegistered) {
        this.isServiceEndpointRegistered = isServiceEndpointRegistered;
    }
}
