// Stand-in for the hosting framework's privilege-check result: called members only.
package com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client;

import java.util.List;

/** Outcome of checking privileges on one object: the privilege ids the user lacks there. */
public class VSpherePrivilegeValidationResult {
    private final String moref;
    private final List<String> missingPrivileges;

    public VSpherePrivilegeValidationResult(String moref, List<String> missingPrivileges) {
        this.moref = moref;
        this.missingPrivileges = missingPrivileges;
    }

    public boolean hasSufficientPrivileges() {
        return missingPrivileges.isEmpty();
    }

    public String getMoref() {
        return moref;
    }

    public List<String> getMissingPrivileges() {
        return missingPrivileges;
    }
}
