// Stand-in for the VASA provider client library's bean ProvisioningTargetVolume: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class ProvisioningTargetVolume implements Serializable {

    private static final long serialVersionUID = 1L;

    private String volumeName;
    private String aggregateName;
    private long size;
    private String profileName;

    public String getVolumeName() { return volumeName; }
    public void setVolumeName(String volumeName) { this.volumeName = volumeName; }
    public String getAggregateName() { return aggregateName; }
    public void setAggregateName(String aggregateName) { this.aggregateName = aggregateName; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getProfileName() { return profileName; }
    public void setProfileName(String profileName) { this.profileName = profileName; }

    @Override
    public String toString() {
        return "ProvisioningTargetVolume[volumeName=" + volumeName + ", aggregateName=" + aggregateName + ", size=" + size + ", profileName=" + profileName + "]";
    }
}
