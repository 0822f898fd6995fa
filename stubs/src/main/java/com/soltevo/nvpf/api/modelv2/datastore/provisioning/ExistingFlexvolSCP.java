// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.datastore.provisioning;

import java.io.Serializable;

public class ExistingFlexvolSCP implements Serializable {
    private static final long serialVersionUID = 1L;

    private String flexvolName;
    private Long profileId;

    public String getFlexvolName() {
        return flexvolName;
    }

    public void setFlexvolName(String flexvolName) {
        this.flexvolName = flexvolName;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }
}
