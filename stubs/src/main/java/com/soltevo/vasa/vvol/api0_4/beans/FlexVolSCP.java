// Stand-in for the VASA provider client library's bean FlexVolSCP: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class FlexVolSCP implements Serializable {

    private static final long serialVersionUID = 1L;

    private FlexVol flexVol;
    private DatastoreCapabilityProfile[] matchingScpList;

    public FlexVol getFlexVol() { return flexVol; }
    public void setFlexVol(FlexVol flexVol) { this.flexVol = flexVol; }
    public DatastoreCapabilityProfile[] getMatchingScpList() { return matchingScpList; }
    public void setMatchingScpList(DatastoreCapabilityProfile[] matchingScpList) { this.matchingScpList = matchingScpList; }

    @Override
    public String toString() {
        return "FlexVolSCP[flexVol=" + flexVol + ", matchingScpList=" + java.util.Arrays.toString(matchingScpList) + "]";
    }
}
