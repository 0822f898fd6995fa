package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningDatastoreSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the API model ProvisioningDatastoreSpec (one new traditional datastore) into the
 * plug-in's com.soltevo.kamino.data.spec.DatastoreSpec. The datastore name becomes the single entry
 * of the datastore name list (so one datastore is made), the protocol text becomes a
 * DatastoreProtocol, and the autogrow values are copied as given (the spec hides them while
 * autogrow is off). The controller spec is not set here: the server side builds it from the
 * controller id.
 */
public class ProvisioningDatastoreSpecToDatastoreSpecTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(ProvisioningDatastoreSpecToDatastoreSpecTransformer.class);

    @Override
    public Object transform(Object input) {
        // Any input other than a ProvisioningDatastoreSpec fails the cast with a
        // ClassCastException. A null input passes the cast and then fails on the first getter.
        ProvisioningDatastoreSpec source = (ProvisioningDatastoreSpec) input;
        DatastoreSpec target = new DatastoreSpec();
        _logger.debug("Transforming from api ProvisioningDatastoreSpec to kamino DatastoreSpec");

        List<String> datastoreNames = new ArrayList<String>();
        // A null name leaves the list empty instead of holding a null entry. The target always
        // gets a list.
        if (source.getDatastoreName() != null) {
            datastoreNames.add(source.getDatastoreName());
        }
        target.setDatastoreNames(datastoreNames);
        target.setProtocol(DatastoreToKaminoDatastoreTransformer.toDatastoreProtocol(source.getDatastoreProtocol()));
        target.setDatastoreType(source.getDatastoreType());
        // Without a policy, the fresh DatastoreSpec keeps whatever policy value it starts with.
        if (source.getPolicy() != null) {
            target.setPolicy(source.getPolicy());
        }
        target.setTargetMor(source.getTargetMor());
        target.setPodMoref(source.getPodMoref());
        target.setContainerName(source.getContainerName());
        target.setSizeInMB(source.getSizeInMB());
        target.setThinProvision(source.isThinProvision());
        // no block size chosen is passed as 0, which the adapter clears back to null (unset)
        target.setBlockSize(source.getBlockSize() != null ? source.getBlockSize() : Integer.valueOf(0));
        // A null autogrow flag counts as off, because only Boolean.TRUE switches it on. The
        // increment and maximum are still copied either way.
        target.setVolAutoGrow(Boolean.TRUE.equals(source.getVolAutoGrow()));
        target.setVolAutoGrowInc(source.getVolAutoGrowInc());
        target.setVolAutoGrowMax(source.getVolAutoGrowMax());
        _logger.debug("Transformation completed succssfully.");
        return target;
    }
}
