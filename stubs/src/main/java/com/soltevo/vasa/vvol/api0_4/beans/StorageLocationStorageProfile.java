// Stand-in for the VASA provider client library's bean StorageLocationStorageProfile: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class StorageLocationStorageProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private StorageLocation storageLocation;
    private DatastoreCapabilityProfile capabilityProfile;

    public StorageLocation getStorageLocation() { return storageLocation; }
    public void setStorageLocation(StorageLocation storageLocation) { this.storageLocation = storageLocation; }
    public DatastoreCapabilityProfile getCapabilityProfile() { return capabilityProfile; }
    public void setCapabilityProfile(DatastoreCapabilityProfile capabilityProfile) { this.capabilityProfile = capabilityProfile; }

    @Override
    public String toString() {
        return "StorageLocationStorageProfile[storageLocation=" + storageLocation + ", capabilityProfile=" + capabilityProfile + "]";
    }
}
