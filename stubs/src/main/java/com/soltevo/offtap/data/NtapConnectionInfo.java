// Stand-in for the controller library's connection settings bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;

/** Address, port, credentials and transport of one controller connection. */
public class NtapConnectionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String connectIpAddress;
    private int connectPort;
    private String connectUserName;
    private String connectPassword;
    private boolean connectSSL;
    private int serverType;

    public NtapConnectionInfo() {
    }

    public NtapConnectionInfo(String connectIpAddress) {
        this.connectIpAddress = connectIpAddress;
    }

    public String getConnectIpAddress() {
        return connectIpAddress;
    }

    public void setConnectIpAddress(String connectIpAddress) {
        this.connectIpAddress = connectIpAddress;
    }

    public int getConnectPort() {
        return connectPort;
    }

    public void setConnectPort(int connectPort) {
        this.connectPort = connectPort;
    }

    public String getConnectUserName() {
        return connectUserName;
    }

    public void setConnectUserName(String connectUserName) {
        this.connectUserName = connectUserName;
    }

    public String getConnectPassword() {
        return connectPassword;
    }

    public void setConnectPassword(String connectPassword) {
        this.connectPassword = connectPassword;
    }

    public boolean isConnectSSL() {
        return connectSSL;
    }

    public void setConnectSSL(boolean connectSSL) {
        this.connectSSL = connectSSL;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    @Override
    public String toString() {
        return connectUserName + "@" + connectIpAddress + ":" + connectPort + (connectSSL ? " (ssl)" : "");
    }
}
