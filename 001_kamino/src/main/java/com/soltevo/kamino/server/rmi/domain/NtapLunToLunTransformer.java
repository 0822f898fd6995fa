package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.storagesystem.Lun;
import com.soltevo.offtap.data.NtapLun;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the controller library's com.soltevo.offtap.data.NtapLun into the API model
 * com.soltevo.nvpf.api.model.storagesystem.Lun. Sizes stay in bytes; a LUN without space
 * reservation is thin provisioned.
 */
public class NtapLunToLunTransformer implements Transformer {

    @Override
    public Object transform(Object input) {
        NtapLun source = (NtapLun) input;
        Lun target = new Lun();
        target.setPath(source.getPath());
        target.setVolumeName(source.getVolumeName());
        // The cast narrows the size to whole bytes. Any fractional part would be dropped, not
        // rounded.
        target.setTotalSize((long) source.getTotalSize());
        target.setUsedSize((long) source.getUsedSize());
        // The values are inverted: a space-reserved LUN is not thin, and one without reservation
        // is.
        target.setThinProvisioned(!source.isSpaceReserve());
        return target;
    }
}
