// Stand-in for the controller library's FC adapter bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;

/** One FC target port; the port is its WWPN. */
public class NtapFcpAdapter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String port;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
