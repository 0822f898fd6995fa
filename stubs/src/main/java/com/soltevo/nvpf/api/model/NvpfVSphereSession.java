// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model;

import java.io.Serializable;

public class NvpfVSphereSession implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serviceURL;
    private String sessionID;
    private String moref;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getMoref() {
        return moref;
    }

    public void setMoref(String moref) {
        this.moref = moref;
    }
}
