// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class FlexVolSCPResults implements Serializable {
    private static final long serialVersionUID = 1L;

    private java.util.List<FlexVolSCP> flexVolScpResults;

    public java.util.List<FlexVolSCP> getFlexVolScpResults() {
        return flexVolScpResults;
    }

    public void setFlexVolScpResults(java.util.List<FlexVolSCP> flexVolScpResults) {
        this.flexVolScpResults = flexVolScpResults;
    }
}
