// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

/** Things the user should know before provisioning on a target. */
public enum ProvisioningWarningEnum {
    CANNOT_DETERMINE_CLUSTRE_TAX_WARNING("The load of the cluster cannot be determined."),
    HOST_TYPE_SUPPORTED_WARNING("The host type may not be supported."),
    NFS3_NOT_AVAILABLE_WARNING("NFS v3 is not available."),
    NFS41_NOT_ENABLED_WARNING("NFS v4.1 is not enabled."),
    NFS_NOT_AVAILABLE_WARNING("NFS is not available."),
    VMFS6_NOT_SUPPORTED_WARNING("VMFS 6 is not supported.");

    private final String message;

    ProvisioningWarningEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
