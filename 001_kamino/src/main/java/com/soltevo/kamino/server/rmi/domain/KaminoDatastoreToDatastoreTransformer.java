/*
 * Copies a plug-in datastore field by field into a new API datastore. Enum values become their
 * constant names and the storage pod becomes a ProvisioningTargetStoragePod.
 * DatastoreToKaminoDatastoreTransformer reverses this by matching those names back, ignoring case.
 * The name list is copied into a new ArrayList, so the API object and the source do not share it.
 */
package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.Datastore;
import com.soltevo.kamino.data.StoragePod;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetStoragePod;

import java.util.ArrayList;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the plug-in's com.soltevo.kamino.data.Datastore into the API model
 * com.soltevo.nvpf.api.model.datastore.Datastore. Type and protocol travel as the enum constant
 * names (NFS, VMFS, ISCSI, ...), the controller id is the datastore's filer id, sizes stay in bytes
 * and the grow values stay in GB.
 */
public class KaminoDatastoreToDatastoreTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(KaminoDatastoreToDatastoreTransformer.class);

    @Override
    public Object transform(Object input) {
        Datastore source = (Datastore) input;
        com.soltevo.nvpf.api.model.datastore.Datastore target = new com.soltevo.nvpf.api.model.datastore.Datastore();
        _logger.debug("Transforming from kamino Datastore to api Datastore");

        target.setName(source.getName());
        target.setMor(source.getMor());
        // The reverse transformer turns the controller id back into the filer id, so the two must
        // stay paired.
        target.setControllerId(source.getFilerId());
        target.setContainerName(source.getContainerName());
        if (source.getDatastoreNames() != null) {
            target.setDatastoreNames(new ArrayList<String>(source.getDatastoreNames()));
        }
        // name() rather than toString gives the exact constant name that the reverse lookup
        // matches; a null enum becomes null text.
        target.setDatastoreType(source.getDatastoreType() != null ? source.getDatastoreType().name() : null);
        target.setProtocol(source.getProtocol() != null ? source.getProtocol().name() : null);
        target.setNumberOfDatastores(source.getNumberOfDatastores());
        target.setFreeSpace(source.getFreeSpace());
        target.setFreeSharedSpace(source.getFreeSharedSpace());
        target.setTotalSpace(source.getTotalSpace());
        // Values pass through unconverted: a 10 GB grow increment arrives as 10. The reverse reads
        // them back with getGrowIncrement and getMaxGrowSize.
        target.setGrowIncrement(source.getGrowIncrementInGBs());
        target.setMaxGrowSize(source.getMaxGrowSizeInGBs());
        target.setVmfsBlockSizeMB(source.getVmfsBlockSizeMb());
        target.setAutoGrow(source.isAutoGrow());
        target.setMappedToQtreeWithQuota(source.isMappedToQtreeWithQuota());
        target.setThinProvision(source.isThinProvision());
        target.setWrapperVol(source.isWrapperVol());

        // The pod is optional; when it is absent the target has no ProvisioningTargetStoragePod at
        // all.
        StoragePod pod = source.getStoragePod();
        if (pod != null) {
            ProvisioningTargetStoragePod targetPod = new ProvisioningTargetStoragePod();
            targetPod.setMoref(pod.getMoref());
            targetPod.setName(pod.getName());
            // The pod's type uses the same name form as the datastore type, so toDatastoreType can
            // read it back.
            targetPod.setDatastoreType(pod.getDatastoreType() != null ? pod.getDatastoreType().name() : null);
            target.setProvisioningTargetStoragePod(targetPod);
        }
        _logger.debug("Transformation completed succssfully.");
        return target;
    }
}
