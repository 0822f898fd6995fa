/*
 * Carries one status report as four plain values set through the full constructor or the setters;
 * the no-argument constructor leaves opId and progress at 0 and status and reason null.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * Status of an offloaded file operation, as returned by the web-service API.
 */
public class StatusMessage implements Serializable {

    private static final long serialVersionUID = 6095324570211884310L;

    private int opId;
    private int progress;
    private String status;
    private String reason;

    public StatusMessage() {
    }

    /**
     * Takes the four values as given, with no range check on progress and no null check on the
     * strings.
     */
    public StatusMessage(int opId, int progress, String status, String reason) {
        this.opId = opId;
        this.progress = progress;
        this.status = status;
        this.reason = reason;
    }

    public int getOpId() {
        return opId;
    }

    public void setOpId(int opId) {
        this.opId = opId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // Shows all four fields, with a null string printed as "null".
        return "StatusMessage [opId=" + opId + ", progress=" + progress + ", status=" + status + ", reason=" + reason + "]";
    }
}
