/*
 * Lists the datastore formats, plus FREE and INVALID, that Datastore records.
 */
package com.soltevo.kamino.data;

public enum DatastoreType {
    NFS,
    NFS41,
    VMFS,
    VMFS6,
    FREE,
    INVALID
}
