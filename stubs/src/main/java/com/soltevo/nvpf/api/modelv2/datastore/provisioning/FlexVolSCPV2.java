// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.datastore.provisioning;

import java.io.Serializable;

public class FlexVolSCPV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private FlexVolV2 flexVol;
    private java.util.ArrayList<StorageCapabilityProfileV2> matchingScpList;

    public FlexVolV2 getFlexVol() {
        return flexVol;
    }

    public void setFlexVol(FlexVolV2 flexVol) {
        this.flexVol = flexVol;
    }

    public java.util.ArrayList<StorageCapabilityProfileV2> getMatchingScpList() {
        return matchingScpList;
    }

    public void setMatchingScpList(java.util.ArrayList<StorageCapabilityProfileV2> matchingScpList) {
        this.matchingScpList = matchingScpList;
    }
}
