package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.datastore.VvolDatastore;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.Container (a vVol datastore's storage
 * container) into the API model com.soltevo.nvpf.api.model.datastore.VvolDatastore. The FlexVols
 * keep the container's order, one entry per source entry, because callers copy values across by
 * index. The datastore moref and host morefs come from vCenter and are set by the callers.
 */
public class ContainerToVvolDatastoreTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(ContainerToVvolDatastoreTransformer.class);

    @Override
    public Object transform(Object input) {
        Container source = (Container) input;
        VvolDatastore target = new VvolDatastore();
        _logger.debug("Transforming from vvol Container to api VvolDatastore");

        // The id becomes text, e.g. 42 becomes "42".
        target.setId(String.valueOf(source.getId()));
        target.setUuid(source.getUuid());
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        target.setProtocol(source.getProtocol());
        target.setClusterIp(source.getClusterIp());
        if (source.getVserverNames() != null) {
            // A copy, so later changes to either list do not reach the other. A null list leaves
            // the target's list unset.
            target.setVserverNames(new ArrayList<String>(source.getVserverNames()));
        }
        target.setDefaultDatastoreCapabilityProfileId(source.getDefaultDatastoreCapabilityProfileId());
        List<com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol> flexvols = new ArrayList<com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol>();
        if (source.getFlexvols() != null) {
            for (FlexVol flexVol : source.getFlexvols()) {
                // Null entries stay null so each FlexVol keeps its source index, which callers
                // rely on when copying values across.
                flexvols.add(flexVol == null ? null : FlexVolsSCPTransformer.toFlexVol(flexVol));
            }
        }
        // Always set: an empty list, not null, when the container has no FlexVols.
        target.setFlexvols(flexvols);
        _logger.debug("Transformation completed succssfully.");
        return target;
    }
}
