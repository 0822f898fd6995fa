/*
 * Turns an API profile back into the provider's profile shape. The tuple list is built by the V1
 * class's static helper, so changing how capabilities become tuples there changes the V2 result
 * too. Each call builds a new target.
 */
package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.kamino.server.rmi.domain.DatastoreProfileToSCPTransformer;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the API model com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2
 * into the VP's com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile: id, name, description
 * and one "Equals" data tuple per set capability, as in the V1 transformer.
 */
public class DatastoreProfileToSCPTransformerV2 implements Transformer {

    private static Logger _logger = Logger.getLogger(DatastoreProfileToSCPTransformerV2.class);

    @Override
    public Object transform(Object input) {
        StorageCapabilityProfileV2 source = (StorageCapabilityProfileV2) input;
        DatastoreCapabilityProfile target = new DatastoreCapabilityProfile();
        _logger.debug("Transforming from api StorageCapabilityProfileV2 to vvol DatastoreCapabilityProfile");

        // When the profile has no id, setId is not called, and the new target keeps the id it
        // starts with instead of being given null.
        if (source.getId() != null) {
            target.setId(source.getId());
        }
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        // The whole capability object is handed over unchecked, and the helper alone decides which
        // fields become tuples.
        target.setDataElements(DatastoreProfileToSCPTransformer.toDataElements(source.getCapabilities()));
        _logger.debug("Transformation completed succssfully.");
        return target;
    }
}
