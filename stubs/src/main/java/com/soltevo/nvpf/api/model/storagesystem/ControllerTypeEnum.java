// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.storagesystem;

/** How a storage controller is reached. */
public enum ControllerTypeEnum {
    CLUSTER, VSERVER, DIRECT_VSERVER, UNKNOWN
}
