/*
 * Converts a provider pairing of one volume and its matching profiles into the API shape. The
 * volume goes through the static toFlexVolV2, which ContainerToVvolDatastoreTransformerV2 also
 * calls per volume. Each profile goes through ScpToDatastoreProfileTransformerV2, so capability
 * parsing follows that class.
 */
package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP;

import java.util.ArrayList;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP into the API model
 * com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2: the FlexVol and the capability
 * profiles it matches.
 */
public class FlexVolsSCPTransformerV2 implements Transformer {

    private static Logger _logger = Logger.getLogger(FlexVolsSCPTransformerV2.class);

    /**
     * The return type is narrowed from Object to FlexVolSCPV2, so direct callers need no cast
     * while collection utilities still see a Transformer.
     */
    @Override
    public FlexVolSCPV2 transform(Object input) {
        FlexVolSCP source = (FlexVolSCP) input;
        FlexVolSCPV2 target = new FlexVolSCPV2();
        _logger.debug("Transforming from vvol FlexVolSCP to api FlexVolSCPV2");

        // The null check is needed because toFlexVolV2 reads the source without one. Without a
        // volume, the target's volume stays unset.
        if (source.getFlexVol() != null) {
            target.setFlexVol(toFlexVolV2(source.getFlexVol()));
        }
        // A list is always set, empty when the source has none, so callers can iterate without a
        // null check.
        ArrayList<StorageCapabilityProfileV2> profiles = new ArrayList<StorageCapabilityProfileV2>();
        if (source.getMatchingScpList() != null) {
            ScpToDatastoreProfileTransformerV2 profileTransformer = new ScpToDatastoreProfileTransformerV2();
            for (DatastoreCapabilityProfile profile : source.getMatchingScpList()) {
                // Null profiles are dropped, so the result can be shorter than the source. For
                // example, three entries with one null give two.
                if (profile != null) {
                    profiles.add((StorageCapabilityProfileV2) profileTransformer.transform(profile));
                }
            }
        }
        target.setMatchingScpList(profiles);
        return target;
    }

    /** The API FlexVolV2 of a VP FlexVol; the numeric id becomes text. */
    public static FlexVolV2 toFlexVolV2(FlexVol source) {
        FlexVolV2 target = new FlexVolV2();
        target.setId(String.valueOf(source.getId()));
        target.setUuid(source.getUuid());
        target.setName(source.getName());
        target.setType(source.getType());
        target.setJunctionPath(source.getJunctionPath());
        target.setSize(source.getSize());
        target.setSizeAvailable(source.getSizeAvailable());
        // The source getter is spelled getSpaceGuarentee, and its value goes to setSpaceGuarantee
        // unchanged.
        target.setSpaceGuarantee(source.getSpaceGuarentee());
        target.setAggregateName(source.getAggregateName());
        return target;
    }
}
