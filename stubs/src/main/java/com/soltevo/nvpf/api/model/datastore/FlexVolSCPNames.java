// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore;

import java.io.Serializable;

public class FlexVolSCPNames implements Serializable {
    private static final long serialVersionUID = 1L;

    private String flexVolName;
    private String scpName;

    public String getFlexVolName() {
        return flexVolName;
    }

    public void setFlexVolName(String flexVolName) {
        this.flexVolName = flexVolName;
    }

    public String getScpName() {
        return scpName;
    }

    public void setScpName(String scpName) {
        this.scpName = scpName;
    }
}
