/*
 * Judges whether a storage controller can take a datastore provisioning or cloning operation,
 * collecting error and warning messages and a provisionable flag in instance fields and then
 * writing them onto the target controller. The checks depend on the controller's mode, its
 * privileges and its FlexClone licence, and the operation type is matched case-insensitively. A
 * separate helper looks up the largest dense volume a controller allows, in megabytes, and returns
 * zero when that lookup fails.
 */
package com.soltevo.kamino.server.rmi.datastore.service;

import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.ProvisioningPrivilege;
import com.soltevo.kamino.data.Size;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.ServerServiceImpl;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningWarningEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningWarningMessage;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapVolumeMaximums;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class DatastoreProvisioningApiImpl implements DatastoreProvisioningAPI {
    private static final Logger LOGGER = Logger.getLogger(DatastoreProvisioningApiImpl.class);

    protected ServerServiceImpl serverService;

    public DatastoreProvisioningApiImpl(ServerServiceImpl rmiService) {
        this.serverService = rmiService;
    }


    /**
     * Instance state shared by calls on this object; setDatastoreProvisioningData adds messages
     * here and clears the flag below, then passes these same sets and the flag to the target
     * controller.
     */
    Set<ProvisioningMessage> errors = new HashSet<ProvisioningMessage>();
    Set<ProvisioningMessage> warnings = new HashSet<ProvisioningMessage>();
    boolean isProvisionable = true;




    @Override
    public void setDatastoreProvisioningData(ProvisioningController controller,
                                        ProvisioningTargetController provTargetController,
                                       String protocol, String operationType) {

        // operationType must be non-null, because equalsIgnoreCase is called on it here and again
        // below; a data vserver gets a warning for every operation except cloning.
        if(controller.isDataVServer() && !operationType.equalsIgnoreCase("cloning")) {
            warnings.add(new ProvisioningWarningMessage(ProvisioningWarningEnum.CANNOT_DETERMINE_CLUSTRE_TAX_WARNING));
        }

        // Only controllers outside cluster mode reach this check, and their model is cast to
        // NtapFiler, so such a controller's getModel must return one or the cast throws.
        if(!controller.isClusterMode()) {
        	NtapFiler ntapFiler = (NtapFiler) controller.getModel();
            if(!ntapFiler.isClusterUsable()) {
            errors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.CLUSTER_NOT_OK_ERROR));
            isProvisionable = false;
            } 
        }            
        
        // Only "provisioning" and "cloning", in any letter case, trigger privilege checks; any
        // other value skips this whole block and adds no errors from it.
        if(operationType.equalsIgnoreCase("provisioning")) {

            if(!controller.isCreateStorageAllowed()) {
                LOGGER.debug("Not allowing create storage because privileges are " + controller.getPrivileges());
                LOGGER.debug("create storage privilege is defined as " + ProvisioningPrivilege.CREATE_STORAGE.getId());
                errors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.CANNOT_PROVISION_STORAGE_ERROR));
                isProvisionable = false;
            }
        } else if(operationType.equalsIgnoreCase("cloning")) {

            // Both cloning checks run independently, so a controller with neither the licence nor
            // the privilege ends up with two errors.
            if(!controller.isFlexcloneLicensed()) {
                errors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.FLAX_CLONE_NOT_LICENSED_ERROR));
                isProvisionable = false;
            }

            if(!controller.isCreateClonesAllowed()) {
                LOGGER.debug("Not allowing create clones because privileges are " + controller.getPrivileges());
                LOGGER.debug("create clones privilege is defined as " + ProvisioningPrivilege.CREATE_CLONES.getId());
                errors.add(new ProvisioningErrorMessage(ProvisioningErrorEnum.CANNOT_CREATE_CLONE_ERROR));
                isProvisionable = false;
            }
        }

        // Each failed check adds its own error and clears the flag, so the flag is false whenever
        // an error was added during this call.
        LOGGER.debug("setDatastoreProvisioningData() isProvisionable : " + isProvisionable);
        provTargetController.setErrors(errors);
        provTargetController.setWarnings(warnings);
        provTargetController.setProvisionable(isProvisionable);

    }

    @Override
    public void setProvisioningTargetControllerDetail(ProvisioningController controller,
                                                      ProvisioningTargetControllerDetail provisioningTargetControllerDetail,
                                                      Boolean thinProvisioned, VMWareSession vcSession) {
    }




    /**
     * Gets the volume maximums from the shared controller manager and converts the maximum dense
     * volume size from bytes to megabytes.
     */
    public double getMaxDenseVolumeSizeMB(NtapController ntapController) {
        try {
            NtapVolumeMaximums volumeMaximums = ControllerManagerInstance.getInstance().getControllerManager().getVolumeMaximums(ntapController);
            // A direct vserver only triggers a warning in the log, and the lookup result is still
            // used.
            if (ntapController instanceof NtapDataVServer) {
                if (((NtapDataVServer) ntapController).isDirectVServer()) {
                    LOGGER.warn("attempting to load volume maximums for a direct vserver (aggr block type and platform are unknown)");
                }
            }
            double size = Size.convert(volumeMaximums.getMaxDenseVolumeSize(), Size.BYTE, Size.MEGABYTE);
            LOGGER.debug("getMaxDenseVolumeSizeMB() maxSize is " + size);
            return size;
        } catch (Exception e) {
            LOGGER.error("Failed to fetch maxDenseVolumeSizeMB", e);
            return 0.0;
        }
    }


	@Override
	public boolean checkHasLocalNodeAffinity(NtapController controller,
			NtapAggregate aggr, String protocol) {
		return false;
	}
}
