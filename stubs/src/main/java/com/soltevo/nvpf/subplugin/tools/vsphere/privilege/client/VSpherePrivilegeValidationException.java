// Stand-in for the hosting framework's privilege-check exception: called members only.
package com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client;

/** The privilege check itself failed (vCenter unreachable, bad session, unknown object...). */
public class VSpherePrivilegeValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public VSpherePrivilegeValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
