// Stand-in for the hosting framework's controller configuration: called members only.
package com.soltevo.nvpf.subplugin.tools.storage;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One storage controller the user configured: where and how to connect, and the plug-in's usage
 * controls, volume-wrapper policy and user privileges on it (the last two may be null when not
 * configured).
 */
public class ControllerConfiguration {
    private String id;
    private String type;
    private String address;
    private int port;
    private boolean ssl;
    private String username;
    private String password;
    private UsageControls usageControls;
    private VolumeWrapperPolicy volumeWrapperPolicy;
    private final Set<String> userPrivileges = new LinkedHashSet<String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public UsageControls getUsageControls() {
        return usageControls;
    }

    public void setUsageControls(UsageControls usageControls) {
        this.usageControls = usageControls;
    }

    public VolumeWrapperPolicy getVolumeWrapperPolicy() {
        return volumeWrapperPolicy;
    }

    public void setVolumeWrapperPolicy(VolumeWrapperPolicy volumeWrapperPolicy) {
        this.volumeWrapperPolicy = volumeWrapperPolicy;
    }

    /** The privilege ids the user holds on this controller; the set may be changed in place. */
    public Set<String> getUserPrivileges() {
        return userPrivileges;
    }

    @Override
    public String toString() {
        return "ControllerConfiguration[" + id + " " + username + "@" + address + ":" + port + (ssl ? " ssl" : "")
                + "]";
    }
}
