package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the API model com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec
 * into the plug-in's com.soltevo.kamino.data.spec.GuestCustomizationSpec (name and use-VM-name flag),
 * as applied to a redeployed clone.
 */
public class GuestCustomizationSpecToKaminoGuestCustomizationSpec implements Transformer {

    @Override
    public Object transform(Object input) {
        // Anything but the API spec fails here with ClassCastException. The result is a new
        // object, and the source is left unchanged.
        GuestCustomizationSpec source = (GuestCustomizationSpec) input;
        com.soltevo.kamino.data.spec.GuestCustomizationSpec target = new com.soltevo.kamino.data.spec.GuestCustomizationSpec();
        target.setName(source.getName());
        target.setUseVmName(source.isUseVmName());
        return target;
    }
}
