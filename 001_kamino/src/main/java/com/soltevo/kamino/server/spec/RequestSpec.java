/*
 * Carries one request's service URL, vc user, password and session, and a CloneSpec. It is a plain
 * bean that XML or JSON binding fills through its setters and reads through its getters.
 */
package com.soltevo.kamino.server.spec;

import com.soltevo.kamino.data.spec.CloneSpec;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Simple request class for json/xml.
 */
@XmlRootElement
public class RequestSpec {
    /**
     * Every field starts null and no setter checks its input, so a request that omits a key leaves
     * that field null.
     */
    private String serviceUrl;
    private String vcUser;
    private String vcPassword;
    private String vcSession;
    private CloneSpec cloneSpec;

    public String getServiceUrl() {
        return serviceUrl;
    }
    
    public String getVcUser() {
        return vcUser;
    }

    public String getVcPassword() {
        return vcPassword;
    }
    public CloneSpec getCloneSpec() {
        return cloneSpec;
    }

    public String getVcSession() {
        return vcSession;
    }
    
    public void setVcSession(String vcSession) {
        this.vcSession = vcSession;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setVcUser(String vcUser) {
        this.vcUser = vcUser;
    }

    public void setVcPassword(String vcPassword) {
        this.vcPassword = vcPassword;
    }

    public void setCloneSpec(CloneSpec cloneSpec) {
        this.cloneSpec = cloneSpec;
    }
}
