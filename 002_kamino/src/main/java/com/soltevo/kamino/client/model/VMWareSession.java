/*
 * Holds one VMware session's moref, service URL and session id, plus vCenter credentials, as named
 * properties of a GXT BaseModel; each getter casts the value stored under the same key that the
 * constructor or setter wrote.
 */
package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.data.BaseModel;

public class VMWareSession extends BaseModel {

	private static final long serialVersionUID = 9032133444123160625L;

	public VMWareSession() {
    }

    public VMWareSession(String moref, String serviceUrl, String sessionId) {
        set("moref", moref);
        set("serviceUrl", serviceUrl);
        set("sessionId", sessionId);
        // The password key starts out null, while the user key is written only by setVCUser.
        setVCPass(null);
    }

    public String getMoref() {
        return (String) get("moref");
    }

    public String getSessionId() {
        return (String) get("sessionId");
    }

    public String getServiceUrl() {
        return (String) get("serviceUrl");
    }
    
    public void setVCUser(String vcUser) {
        set("vcUser", vcUser);
    }

    public void setVCPass(String vcPass) {
        set("vcPass", vcPass);
    }
    
    public String getVCUser() {
        return (String) get("vcUser");
    }

    public String getVCPass() {
        return (String) get("vcPass");
    }
}
