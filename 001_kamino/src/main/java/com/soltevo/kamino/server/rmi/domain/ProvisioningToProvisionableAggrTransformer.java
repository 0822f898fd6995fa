/*
 * Copies a storage-side aggregate field by field into the API model that describes an aggregate
 * usable for provisioning. Each call builds a new target object, and the source is left unchanged.
 */
package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetAggregate;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetAggregate;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetAggregate (an aggregate
 * usable for a capability profile) into the API model ProvisionableTargetAggregate; sizes in bytes.
 */
public class ProvisioningToProvisionableAggrTransformer implements Transformer {

    @Override
    public Object transform(Object input) {
        // The cast throws ClassCastException for any other input type. A null input passes the
        // cast but fails at the first getter.
        ProvisioningTargetAggregate source = (ProvisioningTargetAggregate) input;
        ProvisionableTargetAggregate target = new ProvisionableTargetAggregate();
        target.setName(source.getName());
        target.setUuid(source.getUuid());
        target.setClusterIp(source.getClusterIp());
        target.setVserverName(source.getVserverName());
        // Both sizes are copied without conversion, so total and available stay in the source's
        // units.
        target.setSizeTotal(source.getSizeTotal());
        target.setSizeAvailable(source.getSizeAvailable());
        return target;
    }
}
