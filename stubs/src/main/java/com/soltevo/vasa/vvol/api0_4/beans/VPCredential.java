// Stand-in for the VASA provider client library's bean VPCredential: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class VPCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clientName;
    private String filerIP;
    private String filerUsername;
    private String filerPassword;
    private boolean filerSSL;

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }
    public String getFilerIP() { return filerIP; }
    public void setFilerIP(String filerIP) { this.filerIP = filerIP; }
    public String getFilerUsername() { return filerUsername; }
    public void setFilerUsername(String filerUsername) { this.filerUsername = filerUsername; }
    public String getFilerPassword() { return filerPassword; }
    public void setFilerPassword(String filerPassword) { this.filerPassword = filerPassword; }
    public boolean isFilerSSL() { return filerSSL; }
    public void setFilerSSL(boolean filerSSL) { this.filerSSL = filerSSL; }

    @Override
    public String toString() {
        return "VPCredential[clientName=" + clientName + ", filerIP=" + filerIP + ", filerUsername=" + filerUsername + ", filerSSL=" + filerSSL + "]";
    }
}
