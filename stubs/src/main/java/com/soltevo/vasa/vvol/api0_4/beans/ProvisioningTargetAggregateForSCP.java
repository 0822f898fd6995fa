// Stand-in for the VASA provider client library's bean ProvisioningTargetAggregateForSCP: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class ProvisioningTargetAggregateForSCP implements Serializable {

    private static final long serialVersionUID = 1L;

    private String scpName;
    private ProvisioningTargetAggregate[] aggrArray;

    public String getScpName() { return scpName; }
    public void setScpName(String scpName) { this.scpName = scpName; }
    public ProvisioningTargetAggregate[] getAggrArray() { return aggrArray; }
    public void setAggrArray(ProvisioningTargetAggregate[] aggrArray) { this.aggrArray = aggrArray; }

    @Override
    public String toString() {
        return "ProvisioningTargetAggregateForSCP[scpName=" + scpName + ", aggrArray=" + java.util.Arrays.toString(aggrArray) + "]";
    }
}
