// Stand-in for the VASA provider client library's bean ImpactedDatastoreAndVcenter: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class ImpactedDatastoreAndVcenter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String datastoreName;
    private String datastoreMoref;
    private String vcGuid;
    private String vcenterName;

    public String getDatastoreName() { return datastoreName; }
    public void setDatastoreName(String datastoreName) { this.datastoreName = datastoreName; }
    public String getDatastoreMoref() { return datastoreMoref; }
    public void setDatastoreMoref(String datastoreMoref) { this.datastoreMoref = datastoreMoref; }
    public String getVcGuid() { return vcGuid; }
    public void setVcGuid(String vcGuid) { this.vcGuid = vcGuid; }
    public String getVcenterName() { return vcenterName; }
    public void setVcenterName(String vcenterName) { this.vcenterName = vcenterName; }

    @Override
    public String toString() {
        return "ImpactedDatastoreAndVcenter[datastoreName=" + datastoreName + ", datastoreMoref=" + datastoreMoref + ", vcGuid=" + vcGuid + ", vcenterName=" + vcenterName + "]";
    }
}
