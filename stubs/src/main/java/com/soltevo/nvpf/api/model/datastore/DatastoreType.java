// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.datastore;

/** Kinds of traditional datastore. */
public enum DatastoreType {
    NFS, VMFS
}
