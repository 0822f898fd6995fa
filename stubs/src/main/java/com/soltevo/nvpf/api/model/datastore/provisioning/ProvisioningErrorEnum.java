// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

/** Reasons provisioning on a target cannot go ahead. */
public enum ProvisioningErrorEnum {
    CANNOT_CREATE_CLONE_ERROR("Clones cannot be created on this controller."),
    CANNOT_CREATE_NFS_ON_VFILER_ERROR("NFS datastores cannot be created on this vFiler."),
    CANNOT_PROVISION_STORAGE_ERROR("Storage cannot be provisioned on this controller."),
    CLUSTER_NOT_OK_ERROR("The cluster is not in a usable state."),
    CLUSTER_TAX_PENALTRY_ERROR("The cluster cannot take more load."),
    FCP_NOT_AVAILABLE_ERROR("FCP is not available."),
    FLAX_CLONE_NOT_LICENSED_ERROR("FlexClone is not licensed."),
    HOST_IN_MAINTENANCE_MODE_ERROR("The host is in maintenance mode."),
    HOST_IN_STAND_BY_ERROR("The host is in standby mode."),
    MAX_NFS_DATASTORES_EXCEEDED("The host already mounts the most NFS datastores it can."),
    MAX_VMFS_DATASTORES_EXCEEDED("The host already has the most VMFS datastores it can."),
    NO_QUALIFIED_HOSTS_ERROR("No host qualifies for the datastore."),
    NO_USABLE_ISCSI_INTERFACES_WARNING("No usable iSCSI interface."),
    POLICY_ERROR("The storage policy cannot be met.");

    private final String message;

    ProvisioningErrorEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
