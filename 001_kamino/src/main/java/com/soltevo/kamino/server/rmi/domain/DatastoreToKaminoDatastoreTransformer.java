package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.StoragePod;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetStoragePod;

import java.util.ArrayList;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the API model com.soltevo.nvpf.api.model.datastore.Datastore into the plug-in's
 * com.soltevo.kamino.data.Datastore, the reverse of KaminoDatastoreToDatastoreTransformer. The
 * API model carries no url, so the result has none; it is built with the constructor that marks
 * the datastore accessible. The controller id becomes the filer id, which groups datastores per
 * controller when they are mounted.
 */
public class DatastoreToKaminoDatastoreTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(DatastoreToKaminoDatastoreTransformer.class);

    @Override
    public Object transform(Object input) {
        Datastore source = (Datastore) input;
        _logger.debug("Transforming from api Datastore to kamino Datastore");
        // Null url. Type text that matches no DatastoreType gives a null type instead of an
        // exception.
        com.soltevo.kamino.data.Datastore target = new com.soltevo.kamino.data.Datastore(source.getName(), source.getMor(),
                null, toDatastoreType(source.getDatastoreType()));

        // The controller id becomes the filer id. Datastores are grouped by this value per
        // controller when mounted.
        target.setFilerId(source.getControllerId());
        target.setContainerName(source.getContainerName());
        if (source.getDatastoreNames() != null) {
            // A copy, so the two datastores do not share one list. A null list leaves the target's
            // list unset.
            target.setDatastoreNames(new ArrayList<String>(source.getDatastoreNames()));
        }
        target.setProtocol(toDatastoreProtocol(source.getProtocol()));
        target.setNumberOfDatastores(source.getNumberOfDatastores());
        target.setFreeSpace(source.getFreeSpace());
        target.setFreeSharedSpace(source.getFreeSharedSpace());
        target.setTotalSpace(source.getTotalSpace());
        target.setGrowIncrement(source.getGrowIncrement());
        target.setMaxGrowSize(source.getMaxGrowSize());
        // The source value is in MB and is passed on unchanged.
        target.setVmfsBlockSize(source.getVmfsBlockSizeMB());
        target.setAutoGrow(source.isAutoGrow());
        target.setMappedToQtreeWithQuota(source.isMappedToQtreeWithQuota());
        target.setThinProvision(source.isThinProvision());
        target.setWrapperVol(source.isWrapperVol());

        ProvisioningTargetStoragePod pod = source.getProvisioningTargetStoragePod();
        if (pod != null) {
            // The pod's type is resolved the same lenient way, so unknown text gives a pod with a
            // null type.
            target.setStoragePod(new StoragePod(pod.getName(), pod.getMoref(), toDatastoreType(pod.getDatastoreType())));
        }
        _logger.debug("Transformation completed succssfully.");
        return target;
    }

    /** The DatastoreType whose name matches, ignoring case; null for null or unknown text. */
    static DatastoreType toDatastoreType(String type) {
        if (type == null) {
            return null;
        }
        // The input is trimmed and compared ignoring case, so " nfs " finds NFS. This reads back
        // the name() text the reverse transformer writes.
        for (DatastoreType t : DatastoreType.values()) {
            if (t.name().equalsIgnoreCase(type.trim())) {
                return t;
            }
        }
        // Unlike valueOf, unknown text gives null rather than IllegalArgumentException.
        return null;
    }

    /**
     * The DatastoreProtocol whose name matches, ignoring case (so "iSCSI" and "NVMe" are found);
     * otherwise the enum's own text search on the upper-cased value. Null for null text.
     */
    static DatastoreProtocol toDatastoreProtocol(String protocol) {
        if (protocol == null) {
            return null;
        }
        for (DatastoreProtocol p : DatastoreProtocol.values()) {
            if (p.name().equalsIgnoreCase(protocol.trim())) {
                return p;
            }
        }
        // Reached only when no constant name matches. The result then depends on that method's own
        // text search.
        return DatastoreProtocol.getDatastoreProtocol(protocol.toUpperCase());
    }
}
