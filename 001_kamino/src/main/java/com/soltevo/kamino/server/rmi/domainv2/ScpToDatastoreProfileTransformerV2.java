package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.kamino.server.rmi.domain.ScpToDatastoreProfileTransformer;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile into the API model
 * com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2. The capabilities
 * are read from the data tuples as in the V1 transformer. The default flag is not part of the VP
 * profile; callers set it against a container's default profile id.
 */
public class ScpToDatastoreProfileTransformerV2 implements Transformer {

    private static Logger _logger = Logger.getLogger(ScpToDatastoreProfileTransformerV2.class);

    @Override
    public Object transform(Object input) {
        DatastoreCapabilityProfile source = (DatastoreCapabilityProfile) input;
        StorageCapabilityProfileV2 target = new StorageCapabilityProfileV2();
        _logger.debug("Transforming from vvol DatastoreCapabilityProfile to api StorageCapabilityProfileV2");

        target.setId(source.getId());
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        // Same reading as V1: a null tuple list leaves the capabilities null, an empty list gives
        // an all-null tuple, and unknown names are ignored.
        target.setCapabilities(ScpToDatastoreProfileTransformer.toCapabilities(source.getDataElements()));
        _logger.debug("Transformation completed succssfully.");
        return target;
    }
}
