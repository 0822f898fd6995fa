/*
 * Copies a plug-in VM into a new API VM. Scalar fields are copied directly and the hardware
 * version goes through toString. Files go through
 * KaminoVirtualMachineFileToVirtualMachineFileTransformer, which also maps each file's datastore.
 * Datastore usage is converted entry by entry, and the customization spec goes through
 * KaminoGuestCustomizationToGuestCustomizationSpecTransformer. Each list becomes an array of the
 * same length and order. A null list leaves its array unset; for files it also leaves the flat and
 * sparse flags unset.
 */
package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.DatastoreVmUsage;
import com.soltevo.kamino.data.VirtualMachine;
import com.soltevo.kamino.data.VirtualMachineFile;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.GuestCustomizationSpec;

import java.util.List;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the plug-in's com.soltevo.kamino.data.VirtualMachine into the API model
 * com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine: identity (name, moref, uuids), hardware
 * version as its vmx text (e.g. "vmx-07"), power state, ports, memory, the flat/sparse summary,
 * files, per-datastore usage and the guest customization spec.
 */
public class KaminoVirtualMachineToVirtualMachineTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(KaminoVirtualMachineToVirtualMachineTransformer.class);

    @Override
    public Object transform(Object input) {
        VirtualMachine source = (VirtualMachine) input;
        com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine target = new com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine();
        _logger.debug("Transforming from kamino VirtualMachine to api VirtualMachine");

        target.setName(source.getName());
        target.setMoref(source.getMoref());
        target.setUuid(source.getUUid());
        target.setInstanceUuid(source.getInstanceUuid());
        // toString, not name(), supplies the text form described above; a missing hardware version
        // stays null.
        target.setHardwareVersion(source.getHardwareVersion() != null ? source.getHardwareVersion().toString() : null);
        target.setPowerState(source.getPowerState());
        target.setDisplayPowerState(source.getDisplayPowerState());
        target.setMaxAvailablePorts(source.getMaxAvailablePorts());
        target.setVmMemoryInMb(source.getVmemInMb());

        List<VirtualMachineFile> files = source.getFiles();
        if (files != null) {
            // the flat/sparse summaries iterate the file list, so they are read only when it is set
            target.setEntirelyFlat(source.isEntirelyFlat());
            target.setEntirelySparse(source.isEntirelySparse());
            KaminoVirtualMachineFileToVirtualMachineFileTransformer fileTransformer = new KaminoVirtualMachineFileToVirtualMachineFileTransformer();
            // The array is sized from the list, so three files give three API files in the same
            // order. Entries are not null-checked, and the file transformer casts and reads each
            // one.
            com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile[] vmFiles = new com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile[files.size()];
            for (int i = 0; i < vmFiles.length; i++) {
                vmFiles[i] = (com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile) fileTransformer.transform(files.get(i));
            }
            target.setVmFiles(vmFiles);
        }

        List<DatastoreVmUsage> usage = source.getDatastoreUsage();
        if (usage != null) {
            com.soltevo.nvpf.api.model.virtualmachine.DatastoreVmUsage[] targetUsage = new com.soltevo.nvpf.api.model.virtualmachine.DatastoreVmUsage[usage.size()];
            for (int i = 0; i < targetUsage.length; i++) {
                // Each usage entry becomes a new API usage built from the datastore moref and the
                // committed, uncommitted and unshared byte counts. A null entry is not handled.
                DatastoreVmUsage u = usage.get(i);
                targetUsage[i] = new com.soltevo.nvpf.api.model.virtualmachine.DatastoreVmUsage(u.getDatastoreMoref(),
                        u.getCommittedBytes(), u.getUncommittedBytes(), u.getUnsharedBytes());
            }
            target.setDatastoreUsage(targetUsage);
        }

        // The spec is optional; without it the target's guest customization spec stays unset.
        if (source.getCustSpec() != null) {
            target.setGuestCustomizationSpec((GuestCustomizationSpec) new KaminoGuestCustomizationToGuestCustomizationSpecTransformer()
                    .transform(source.getCustSpec()));
        }
        _logger.debug("Transformation completed succssfully.");
        return target;
    }
}
