/*
 * Copies a plug-in guest customization's name and use-VM-name flag into a new API spec.
 * KaminoVirtualMachineToVirtualMachineTransformer calls it for a VM's spec, and
 * GuestCustomizationSpecToKaminoGuestCustomizationSpec maps the same two fields back.
 */
package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the plug-in's com.soltevo.kamino.data.GuestCustomization into the API model
 * com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec (name and use-VM-name flag).
 */
public class KaminoGuestCustomizationToGuestCustomizationSpecTransformer implements Transformer {

    @Override
    public Object transform(Object input) {
        GuestCustomization source = (GuestCustomization) input;
        GuestCustomizationSpec target = new GuestCustomizationSpec();
        target.setName(source.getName());
        target.setUseVmName(source.isUseVmName());
        return target;
    }
}
