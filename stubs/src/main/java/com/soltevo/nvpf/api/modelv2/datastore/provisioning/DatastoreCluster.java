// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.datastore.provisioning;

import java.io.Serializable;

public class DatastoreCluster implements Serializable {
    private static final long serialVersionUID = 1L;

    private String moref;
    private String name;

    public String getMoref() {
        return moref;
    }

    public void setMoref(String moref) {
        this.moref = moref;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
