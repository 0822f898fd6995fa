// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model;

import java.io.Serializable;

public class RequestQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private String datastoreMoref;
    private String vcGuid;

    public String getDatastoreMoref() {
        return datastoreMoref;
    }

    public void setDatastoreMoref(String datastoreMoref) {
        this.datastoreMoref = datastoreMoref;
    }

    public String getVcGuid() {
        return vcGuid;
    }

    public void setVcGuid(String vcGuid) {
        this.vcGuid = vcGuid;
    }
}
