// Stand-in for the VASA provider client library's bean VCIdentifier: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class VCIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private String vcGuid;
    private String vcenterName;

    public String getVcGuid() { return vcGuid; }
    public void setVcGuid(String vcGuid) { this.vcGuid = vcGuid; }
    public String getVcenterName() { return vcenterName; }
    public void setVcenterName(String vcenterName) { this.vcenterName = vcenterName; }

    @Override
    public String toString() {
        return "VCIdentifier[vcGuid=" + vcGuid + ", vcenterName=" + vcenterName + "]";
    }
}
