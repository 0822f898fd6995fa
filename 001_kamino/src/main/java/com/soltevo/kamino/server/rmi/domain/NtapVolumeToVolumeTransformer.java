package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.storagesystem.Volume;
import com.soltevo.offtap.data.NtapVolume;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the controller library's com.soltevo.offtap.data.NtapVolume into the API model
 * com.soltevo.nvpf.api.model.storagesystem.Volume: name, containing aggregate, total, used and
 * available size in bytes, and the thin-provisioned flag.
 */
public class NtapVolumeToVolumeTransformer implements Transformer {

    @Override
    public Object transform(Object input) {
        NtapVolume source = (NtapVolume) input;
        Volume target = new Volume();
        target.setName(source.getName());
        target.setContainingAggregate(source.getContainingAggregate());
        target.setSizeTotal(source.getSizeTotal());
        // The cast narrows the used size to whole bytes, dropping any fraction.
        target.setSizeUsed((long) source.getSizeUsed());
        // A null available size leaves the target's value at its default instead of failing on
        // longValue().
        if (source.getSizeAvailable() != null) {
            target.setSizeAvailable(source.getSizeAvailable().longValue());
        }
        target.setThinProvisioned(source.isThinProvisioned());
        return target;
    }
}
