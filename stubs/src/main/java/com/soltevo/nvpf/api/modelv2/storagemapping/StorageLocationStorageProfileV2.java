// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.storagemapping;

import java.io.Serializable;

public class StorageLocationStorageProfileV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private com.soltevo.nvpf.api.model.storagemapping.StorageLocation storageLocation;
    private com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2 capabilityProfile;

    public com.soltevo.nvpf.api.model.storagemapping.StorageLocation getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(com.soltevo.nvpf.api.model.storagemapping.StorageLocation storageLocation) {
        this.storageLocation = storageLocation;
    }

    public com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2 getCapabilityProfile() {
        return capabilityProfile;
    }

    public void setCapabilityProfile(com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2 capabilityProfile) {
        this.capabilityProfile = capabilityProfile;
    }
}
