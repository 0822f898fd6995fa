// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class FlexVolSCP implements Serializable {
    private static final long serialVersionUID = 1L;

    private FlexVol flexVol;
    private StorageCapabilityProfile[] matchingScpList;

    public FlexVol getFlexVol() {
        return flexVol;
    }

    public void setFlexVol(FlexVol flexVol) {
        this.flexVol = flexVol;
    }

    public StorageCapabilityProfile[] getMatchingScpList() {
        return matchingScpList;
    }

    public void setMatchingScpList(StorageCapabilityProfile[] matchingScpList) {
        this.matchingScpList = matchingScpList;
    }
}
