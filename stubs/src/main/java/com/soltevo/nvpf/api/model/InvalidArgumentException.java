// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model;

/** An ApiException caused by bad input from the caller. */
public class InvalidArgumentException extends ApiException {
    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(long errorCode, String message) {
        super(errorCode, message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
