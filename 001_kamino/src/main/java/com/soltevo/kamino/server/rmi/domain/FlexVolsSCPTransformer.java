/*
 * Builds the API form of a VP FlexVol and the capability profiles it matches. transform copies the
 * FlexVol through the static toFlexVol, which ContainerToVvolDatastoreTransformer also calls
 * directly, and converts each matching profile with ScpToDatastoreProfileTransformer. Index
 * positions are kept, so the API array lines up entry for entry with the VP array.
 */
package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP (a FlexVol with the capability
 * profiles it matches) into the API model
 * com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP.
 */
public class FlexVolsSCPTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(FlexVolsSCPTransformer.class);

    @Override
    public Object transform(Object input) {
        FlexVolSCP source = (FlexVolSCP) input;
        com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP target = new com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP();
        _logger.debug("Transforming from vvol FlexVolSCP to api FlexVolSCP");

        // toFlexVol reads its argument without a null check, so a missing FlexVol is skipped here
        // and the target's FlexVol stays unset.
        if (source.getFlexVol() != null) {
            target.setFlexVol(toFlexVol(source.getFlexVol()));
        }
        // A null matching list leaves the target list unset rather than empty, so callers can tell
        // "not given" from "none matched".
        DatastoreCapabilityProfile[] matching = source.getMatchingScpList();
        if (matching != null) {
            StorageCapabilityProfile[] profiles = new StorageCapabilityProfile[matching.length];
            // One transformer instance is built per call and serves every profile in the array.
            ScpToDatastoreProfileTransformer profileTransformer = new ScpToDatastoreProfileTransformer();
            for (int i = 0; i < matching.length; i++) {
                // Null entries stay null at the same index, so [p0, null, p2] becomes [s0, null,
                // s2] and the array length never changes.
                profiles[i] = matching[i] == null ? null : (StorageCapabilityProfile) profileTransformer.transform(matching[i]);
            }
            target.setMatchingScpList(profiles);
        }
        return target;
    }

    /** The API FlexVol of a VP FlexVol; the numeric id becomes text. */
    public static com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol toFlexVol(FlexVol source) {
        com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol target = new com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol();
        target.setId(String.valueOf(source.getId()));
        target.setUuid(source.getUuid());
        target.setName(source.getName());
        target.setType(source.getType());
        target.setJunctionPath(source.getJunctionPath());
        target.setSize(source.getSize());
        target.setSizeAvailable(source.getSizeAvailable());
        target.setSpaceGuarantee(source.getSpaceGuarentee());
        target.setAggregateName(source.getAggregateName());
        return target;
    }
}
