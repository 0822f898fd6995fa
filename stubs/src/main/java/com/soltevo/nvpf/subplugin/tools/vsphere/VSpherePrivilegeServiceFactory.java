// Stand-in for the hosting framework's privilege service factory: called members only.
package com.soltevo.nvpf.subplugin.tools.vsphere;

/** Hands out the privilege validator and the formatter of its failures. */
public class VSpherePrivilegeServiceFactory {
    private final VSpherePrivilegeValidator validator = new VSpherePrivilegeValidator();
    private final FailedPrivilegeFormatter formatter = new FailedPrivilegeFormatter();

    public VSpherePrivilegeValidator getVSpherePrivilegeValidator() {
        return validator;
    }

    public FailedPrivilegeFormatter getFailedPrivilegeMessageFormatter() {
        return formatter;
    }
}
