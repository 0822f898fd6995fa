// Stand-in for the VASA provider client library's bean DatastoreCapabilityProfile: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class DatastoreCapabilityProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String description;
    private List<ProfileDataTuple> dataElements;

    /** False for profiles kept from an earlier provider release; those are read-only. */
    private boolean latestVpVersion = true;

    public boolean isLatestVpVersion() { return latestVpVersion; }
    public boolean getIsLatestVpVersion() { return latestVpVersion; }
    public void setLatestVpVersion(boolean latestVpVersion) { this.latestVpVersion = latestVpVersion; }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public List<ProfileDataTuple> getDataElements() { return dataElements; }
    public void setDataElements(List<ProfileDataTuple> dataElements) { this.dataElements = dataElements; }

    @Override
    public String toString() {
        return "DatastoreCapabilityProfile[id=" + id + ", name=" + name + ", description=" + description + ", dataElements=" + dataElements + "]";
    }
}
