// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.exception;

import com.soltevo.nvpf.api.model.ApiException;

/** The VASA provider failed a request. */
public class VPServerException extends ApiException {
    private static final long serialVersionUID = 1L;

    public VPServerException(long errorCode, String message) {
        super(errorCode, message);
    }
}
