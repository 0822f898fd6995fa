// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

/** Something the user should know before provisioning. */
public class ProvisioningWarningMessage extends ProvisioningMessage {
    private static final long serialVersionUID = 1L;

    public ProvisioningWarningMessage(ProvisioningWarningEnum warning) {
        this(warning, null);
    }

    public ProvisioningWarningMessage(ProvisioningWarningEnum warning, String[] args) {
        super(warning.name(), warning.getMessage(), args);
    }
}
