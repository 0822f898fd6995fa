// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model;

/** The checked exception of every KaminoApiService call: an error code and a message. */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final long errorCode;

    public ApiException(String message) {
        this(0L, message);
    }

    public ApiException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
