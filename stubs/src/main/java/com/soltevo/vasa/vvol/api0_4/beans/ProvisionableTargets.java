// Stand-in for the VASA provider client library's bean ProvisionableTargets: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class ProvisionableTargets implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ProvisioningTargetAggregate> aggregates;

    public List<ProvisioningTargetAggregate> getAggregates() { return aggregates; }
    public void setAggregates(List<ProvisioningTargetAggregate> aggregates) { this.aggregates = aggregates; }

    @Override
    public String toString() {
        return "ProvisionableTargets[aggregates=" + aggregates + "]";
    }
}
