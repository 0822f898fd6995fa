// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.exception;

import java.io.Serializable;

public class MountTraditionalDatastoreResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean atleastOneDatastoreMountFailed;
    private java.util.Map<String,String> failedDatastoresWithReason;

    public boolean isAtleastOneDatastoreMountFailed() {
        return atleastOneDatastoreMountFailed;
    }

    public void setAtleastOneDatastoreMountFailed(boolean atleastOneDatastoreMountFailed) {
        this.atleastOneDatastoreMountFailed = atleastOneDatastoreMountFailed;
    }

    public java.util.Map<String,String> getFailedDatastoresWithReason() {
        return failedDatastoresWithReason;
    }

    public void setFailedDatastoresWithReason(java.util.Map<String,String> failedDatastoresWithReason) {
        this.failedDatastoresWithReason = failedDatastoresWithReason;
    }
}
