// Stand-in for the hosting framework's lock-manager exception: called members only.
package com.soltevo.nvpf.subplugin.tools.lockmanager;

/** Thrown when a client releases a resource it does not hold. */
public class ReleaseLockException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReleaseLockException(String message) {
        super(message);
    }
}
