/*
 * Carries one datastore's moref together with three byte counts: committed, uncommitted and
 * unshared. It is a serializable value, built either through the full constructor or through the
 * no-argument constructor followed by setters.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public class DatastoreVmUsage implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored or sent instances readable while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1281289940162474877L;

    private String datastoreMoref;

    private long committedBytes;

    private long uncommittedBytes;

    private long unsharedBytes;

    /**
     * @param datastoreMoref
     *            the datastoreMoref to set
     */
    public void setDatastoreMoref(final String datastoreMoref) {
        this.datastoreMoref = datastoreMoref;
    }

    /**
     * Leaves the moref null and all three counts at zero until the setters run.
     */
    public DatastoreVmUsage() {
    }

    /**
     * Sets all four fields at once and stores the counts as given, with no range checks, so zero
     * or negative values pass through unchanged.
     */
    public DatastoreVmUsage(final String datastoreMoref, final long committed, final long uncommitted,
            final long unshared) {
        this.datastoreMoref = datastoreMoref;
        committedBytes = committed;
        uncommittedBytes = uncommitted;
        unsharedBytes = unshared;
    }

    /**
     * @return the datastoreMoref
     */
    public String getDatastoreMoref() {
        return datastoreMoref;
    }

    /**
     * @return the committedBytes
     */
    public long getCommittedBytes() {
        return committedBytes;
    }

    /**
     * @param committedBytes
     *            the committedBytes to set
     */
    public void setCommittedBytes(final long committedBytes) {
        this.committedBytes = committedBytes;
    }

    /**
     * @return the uncommittedBytes
     */
    public long getUncommittedBytes() {
        return uncommittedBytes;
    }

    /**
     * @param uncommittedBytes
     *            the uncommittedBytes to set
     */
    public void setUncommittedBytes(final long uncommittedBytes) {
        this.uncommittedBytes = uncommittedBytes;
    }

    /**
     * @return the unsharedBytes
     */
    public long getUnsharedBytes() {
        return unsharedBytes;
    }

    /**
     * @param unsharedBytes
     *            the unsharedBytes to set
     */
    public void setUnsharedBytes(final long unsharedBytes) {
        this.unsharedBytes = unsharedBytes;
    }

}
