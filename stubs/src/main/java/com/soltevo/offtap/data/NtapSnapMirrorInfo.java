// Stand-in for the controller library's SnapMirror status bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;

/** Status of one SnapMirror relationship; locations are "controller:volume". */
public class NtapSnapMirrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sourceLocation;
    private String destinationLocation;
    private String status;
    private String state;
    private long lagTime;

    public String getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(String sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public String getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(String destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    /** Transfer status, e.g. "idle" or "transferring". */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Mirror state, e.g. "snapmirrored", "broken-off", "uninitialized". */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** Seconds since the last transfer. */
    public long getLagTime() {
        return lagTime;
    }

    public void setLagTime(long lagTime) {
        this.lagTime = lagTime;
    }

    @Override
    public String toString() {
        return sourceLocation + " -> " + destinationLocation + " (" + state + ", " + status + ")";
    }
}
