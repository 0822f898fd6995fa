// Stand-in for the hosting framework's failed-privilege message formatter: called members only.
package com.soltevo.nvpf.subplugin.tools.vsphere;

import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationResult;

/** Words a failed privilege check for the user. */
public class FailedPrivilegeFormatter {

    public String formatMessage(String actionDescription, VSpherePrivilegeValidationResult result) {
        return "Unable to " + actionDescription + ": the user lacks the privilege(s) "
                + String.join(", ", result.getMissingPrivileges()) + " on " + result.getMoref() + ".";
    }
}
