// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine;

import java.io.Serializable;

public class DatastoreVmUsage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String datastoreMoref;
    private long committedBytes;
    private long uncommittedBytes;
    private long unsharedBytes;

    public String getDatastoreMoref() {
        return datastoreMoref;
    }

    public void setDatastoreMoref(String datastoreMoref) {
        this.datastoreMoref = datastoreMoref;
    }

    public long getCommittedBytes() {
        return committedBytes;
    }

    public void setCommittedBytes(long committedBytes) {
        this.committedBytes = committedBytes;
    }

    public long getUncommittedBytes() {
        return uncommittedBytes;
    }

    public void setUncommittedBytes(long uncommittedBytes) {
        this.uncommittedBytes = uncommittedBytes;
    }

    public long getUnsharedBytes() {
        return unsharedBytes;
    }

    public void setUnsharedBytes(long unsharedBytes) {
        this.unsharedBytes = unsharedBytes;
    }

    public DatastoreVmUsage() {
    }

    public DatastoreVmUsage(String datastoreMoref, long committedBytes, long uncommittedBytes, long unsharedBytes) {
        this.datastoreMoref = datastoreMoref;
        this.committedBytes = committedBytes;
        this.uncommittedBytes = uncommittedBytes;
        this.unsharedBytes = unsharedBytes;
    }
}
