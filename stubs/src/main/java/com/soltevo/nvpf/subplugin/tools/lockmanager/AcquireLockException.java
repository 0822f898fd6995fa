// Stand-in for the hosting framework's lock-manager exception: called members only.
package com.soltevo.nvpf.subplugin.tools.lockmanager;

/** Thrown when locks cannot be taken before the timeout runs out. */
public class AcquireLockException extends Exception {
    private static final long serialVersionUID = 1L;

    public AcquireLockException(String message) {
        super(message);
    }
}
