// Stand-in for the hosting framework's vSphere configuration: called members only.
package com.soltevo.nvpf.subplugin.tools.vsphere;

import java.net.URL;

/** The vCenter the plug-in serves: its SDK URL and the login the plug-in uses there. */
public class VSphereConfiguration {
    private final URL serviceURL;
    private final String username;
    private final String password;

    public VSphereConfiguration(URL serviceURL, String username, String password) {
        this.serviceURL = serviceURL;
        this.username = username;
        this.password = password;
    }

    public URL getServiceURL() {
        return serviceURL;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
