/*
 * Client-side model holding one IP address string under the property key ipAddress, as filled by
 * the server's interface scan.
 */
package com.soltevo.kamino.register.client.model;

import com.extjs.gxt.ui.client.data.BaseModel;

public class IPAddress extends BaseModel {

    private static final long serialVersionUID = -3313895442304769279L;

    public IPAddress() {
    }

    public IPAddress(String ipAddress) {
        set("ipAddress", ipAddress);
    }

    public String getIPAddress() {
        return (String) get("ipAddress");
    }

}
