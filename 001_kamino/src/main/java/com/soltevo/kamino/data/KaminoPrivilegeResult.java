/*
 * Carries whether a privilege check passed, plus an optional error message. The fields are public;
 * getResult and hasPrivilege return the same flag, and the one-argument constructor leaves the
 * message null.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public class KaminoPrivilegeResult implements Serializable {

    private static final long serialVersionUID = 8534365667724685349L;

    public boolean privilegeResult;
    public String errorMessage;

    public KaminoPrivilegeResult() {
        
    }
    public KaminoPrivilegeResult(boolean privilegeResult, String errorMessage) {
        this.privilegeResult = privilegeResult;
        this.errorMessage = errorMessage;
    }

    public KaminoPrivilegeResult(boolean privilegeResult) {
        this.privilegeResult = privilegeResult;
    }
    
    public boolean getResult() {
        return privilegeResult;
    }

    public boolean hasPrivilege() {
        return getResult();
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
