// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class ProvisionableTargetsList implements Serializable {
    private static final long serialVersionUID = 1L;

    private java.util.List<ProvisionableTargetAggregate> aggregates;

    public java.util.List<ProvisionableTargetAggregate> getAggregates() {
        return aggregates;
    }

    public void setAggregates(java.util.List<ProvisionableTargetAggregate> aggregates) {
        this.aggregates = aggregates;
    }
}
