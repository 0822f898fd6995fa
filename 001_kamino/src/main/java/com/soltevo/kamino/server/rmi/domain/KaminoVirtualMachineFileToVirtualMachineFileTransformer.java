package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.VirtualMachineFile;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the plug-in's com.soltevo.kamino.data.VirtualMachineFile into the API model
 * com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile: file name, size in bytes and the
 * datastore the file lives on (through KaminoDatastoreToDatastoreTransformer).
 */
public class KaminoVirtualMachineFileToVirtualMachineFileTransformer implements Transformer {

    @Override
    public Object transform(Object input) {
        VirtualMachineFile source = (VirtualMachineFile) input;
        com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile target = new com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile();
        target.setName(source.getName());
        // Size in bytes, unchanged.
        target.setSize(source.getSize());
        // A null datastore leaves the file's datastore unset. Each file gets its datastore mapped
        // separately, so files on one datastore do not share a target object.
        if (source.getDatastore() != null) {
            target.setDatastore((com.soltevo.nvpf.api.model.datastore.Datastore) new KaminoDatastoreToDatastoreTransformer()
                    .transform(source.getDatastore()));
        }
        return target;
    }
}
