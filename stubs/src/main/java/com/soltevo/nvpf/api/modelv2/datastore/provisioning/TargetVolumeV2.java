// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.datastore.provisioning;

import java.io.Serializable;

public class TargetVolumeV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private String volumeName;
    private String aggregateName;
    private long size;
    private Long profileId;
    private AutoGrow autogrow;

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getAggregateName() {
        return aggregateName;
    }

    public void setAggregateName(String aggregateName) {
        this.aggregateName = aggregateName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public AutoGrow getAutogrow() {
        return autogrow;
    }

    public void setAutogrow(AutoGrow autogrow) {
        this.autogrow = autogrow;
    }
}
