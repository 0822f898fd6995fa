// Stand-in for the VASA provider client library's VPServerException: called members only.
package com.soltevo.vasa.vvol.api0_4.beans.exceptions;

/**
 * Error raised by the VASA provider (VP) for a failed call, with the provider's application error
 * code (0 when the provider gave none).
 */
public class VPServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final long appErrorCode;

    public VPServerException(String message) {
        this(0L, message);
    }

    public VPServerException(long appErrorCode, String message) {
        super(message);
        this.appErrorCode = appErrorCode;
    }

    public long getAppErrorCode() {
        return appErrorCode;
    }
}
