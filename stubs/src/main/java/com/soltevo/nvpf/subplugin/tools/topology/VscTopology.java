// Stand-in for the hosting framework's topology: called members only.
package com.soltevo.nvpf.subplugin.tools.topology;

/** Where the VASA provider (VP) runs and the login the plug-in uses on it. */
public class VscTopology {
    private final String vpConnectAddress;
    private final String vpUsername;
    private final String vpPassword;

    public VscTopology(String vpConnectAddress, String vpUsername, String vpPassword) {
        this.vpConnectAddress = vpConnectAddress;
        this.vpUsername = vpUsername;
        this.vpPassword = vpPassword;
    }

    public String getVpConnectAddress() {
        return vpConnectAddress;
    }

    public String getVpUsername() {
        return vpUsername;
    }

    public String getVpPassword() {
        return vpPassword;
    }
}
