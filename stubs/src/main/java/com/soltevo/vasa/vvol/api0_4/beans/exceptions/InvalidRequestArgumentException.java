// Stand-in for the VASA provider client library's InvalidRequestArgumentException: called members only.
package com.soltevo.vasa.vvol.api0_4.beans.exceptions;

/** Raised by the VASA provider when a request argument names nothing it knows or is not allowed. */
public class InvalidRequestArgumentException extends VPServerException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestArgumentException(long errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public long getErrorCode() {
        return getAppErrorCode();
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
