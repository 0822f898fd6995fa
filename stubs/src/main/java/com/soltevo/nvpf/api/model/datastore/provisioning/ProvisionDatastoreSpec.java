// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class ProvisionDatastoreSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String datastoreMoref;
    private String description;
    private String defaultStorageCapabilityProfile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatastoreMoref() {
        return datastoreMoref;
    }

    public void setDatastoreMoref(String datastoreMoref) {
        this.datastoreMoref = datastoreMoref;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultStorageCapabilityProfile() {
        return defaultStorageCapabilityProfile;
    }

    public void setDefaultStorageCapabilityProfile(String defaultStorageCapabilityProfile) {
        this.defaultStorageCapabilityProfile = defaultStorageCapabilityProfile;
    }
}
