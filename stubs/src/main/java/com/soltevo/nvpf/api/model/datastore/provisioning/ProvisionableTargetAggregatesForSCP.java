// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class ProvisionableTargetAggregatesForSCP implements Serializable {
    private static final long serialVersionUID = 1L;

    private String scpName;
    private java.util.List<ProvisionableTargetAggregate> provisionableTargetAggregates;

    public String getScpName() {
        return scpName;
    }

    public void setScpName(String scpName) {
        this.scpName = scpName;
    }

    public java.util.List<ProvisionableTargetAggregate> getProvisionableTargetAggregates() {
        return provisionableTargetAggregates;
    }

    public void setProvisionableTargetAggregates(java.util.List<ProvisionableTargetAggregate> provisionableTargetAggregates) {
        this.provisionableTargetAggregates = provisionableTargetAggregates;
    }
}
