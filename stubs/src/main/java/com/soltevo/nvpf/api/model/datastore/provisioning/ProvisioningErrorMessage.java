// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

/** A reason provisioning cannot go ahead. */
public class ProvisioningErrorMessage extends ProvisioningMessage {
    private static final long serialVersionUID = 1L;

    public ProvisioningErrorMessage(ProvisioningErrorEnum error) {
        this(error, null);
    }

    public ProvisioningErrorMessage(ProvisioningErrorEnum error, String[] args) {
        super(error.name(), error.getMessage(), args);
    }
}
