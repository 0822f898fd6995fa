// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

/** Traditional (NFS/VMFS) or vVol datastore. */
public enum DatastoreCategory {
    TRAD, VVOL
}
