package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.nvpf.api.modelv2.datastore.VvolDatastoreV2;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.Container into the API model
 * com.soltevo.nvpf.api.modelv2.datastore.VvolDatastoreV2. FlexVols keep the container's order, one
 * entry per source entry. The datastore moref, host morefs and the profiles with sizes are not part
 * of the container and are filled in by the callers.
 */
public class ContainerToVvolDatastoreTransformerV2 implements Transformer {

    private static Logger _logger = Logger.getLogger(ContainerToVvolDatastoreTransformerV2.class);

    @Override
    public Object transform(Object input) {
        Container source = (Container) input;
        VvolDatastoreV2 target = new VvolDatastoreV2();
        _logger.debug("Transforming from vvol Container to api VvolDatastoreV2");

        // The id is carried as its text form.
        target.setId(String.valueOf(source.getId()));
        target.setUuid(source.getUuid());
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        target.setProtocol(source.getProtocol());
        target.setClusterIp(source.getClusterIp());
        // A null vserver list leaves the target's list unset. Otherwise the list is copied, so
        // later changes to the source's list do not reach the target.
        if (source.getVserverNames() != null) {
            target.setVserverNames(new ArrayList<String>(source.getVserverNames()));
        }
        target.setDefaultDatastoreCapabilityProfileId(source.getDefaultDatastoreCapabilityProfileId());
        // The FlexVol list is always set, and it is empty when the container has none.
        List<com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2> flexvols = new ArrayList<com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2>();
        if (source.getFlexvols() != null) {
            for (FlexVol flexVol : source.getFlexvols()) {
                // A null entry stays null, so positions match the source list.
                flexvols.add(flexVol == null ? null : FlexVolsSCPTransformerV2.toFlexVolV2(flexVol));
            }
        }
        target.setFlexvols(flexvols);
        _logger.debug("Transformation completed succssfully.");
        return target;
    }
}
