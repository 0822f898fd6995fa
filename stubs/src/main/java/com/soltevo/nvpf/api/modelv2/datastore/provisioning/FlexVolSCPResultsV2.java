// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.datastore.provisioning;

import java.io.Serializable;

public class FlexVolSCPResultsV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private java.util.List<FlexVolSCPV2> flexVolScpResults;

    public java.util.List<FlexVolSCPV2> getFlexVolScpResults() {
        return flexVolScpResults;
    }

    public void setFlexVolScpResults(java.util.List<FlexVolSCPV2> flexVolScpResults) {
        this.flexVolScpResults = flexVolScpResults;
    }
}
