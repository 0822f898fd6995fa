package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.storagesystem.StorageControllerData;
import com.soltevo.vasa.vvol.api0_4.beans.StorageController;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.StorageController (a vserver) into the API
 * model StorageControllerData: its name and the controller address.
 */
public class StorageControllerToFlexVolTransformer implements Transformer {

    @Override
    public Object transform(Object input) {
        // Only the name and controller address are carried over. Each call builds a new
        // StorageControllerData.
        StorageController source = (StorageController) input;
        StorageControllerData target = new StorageControllerData();
        target.setName(source.getName());
        target.setControllerIp(source.getControllerIp());
        return target;
    }
}
