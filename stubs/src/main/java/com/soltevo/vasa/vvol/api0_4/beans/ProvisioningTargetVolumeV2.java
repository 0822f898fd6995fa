// Stand-in for the VASA provider client library's bean ProvisioningTargetVolumeV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class ProvisioningTargetVolumeV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String volumeName;
    private String aggregateName;
    private long size;
    private String profileName;
    private AutoGrow autoGrow;

    public String getVolumeName() { return volumeName; }
    public void setVolumeName(String volumeName) { this.volumeName = volumeName; }
    public String getAggregateName() { return aggregateName; }
    public void setAggregateName(String aggregateName) { this.aggregateName = aggregateName; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getProfileName() { return profileName; }
    public void setProfileName(String profileName) { this.profileName = profileName; }
    public AutoGrow getAutoGrow() { return autoGrow; }
    public void setAutoGrow(AutoGrow autoGrow) { this.autoGrow = autoGrow; }

    @Override
    public String toString() {
        return "ProvisioningTargetVolumeV2[volumeName=" + volumeName + ", aggregateName=" + aggregateName + ", size=" + size + ", profileName=" + profileName + ", autoGrow=" + autoGrow + "]";
    }
}
