// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model;

import java.io.Serializable;

public class VCenterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String vcGuid;
    private String vcenterName;

    public String getVcGuid() {
        return vcGuid;
    }

    public void setVcGuid(String vcGuid) {
        this.vcGuid = vcGuid;
    }

    public String getVcenterName() {
        return vcenterName;
    }

    public void setVcenterName(String vcenterName) {
        this.vcenterName = vcenterName;
    }
}
