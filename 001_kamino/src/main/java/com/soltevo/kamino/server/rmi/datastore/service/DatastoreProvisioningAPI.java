/*
 * Declares the operations for deciding whether a storage controller can host a datastore and
 * recording that decision on provisioning target objects, plus the smallest datastore size
 * allowed.
 */
package com.soltevo.kamino.server.rmi.datastore.service;

import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;

public interface DatastoreProvisioningAPI {

    /**
     * Minimum datastore size in megabytes, held as a double.
     */
    public static final double DATASTORE_MIN_SIZE_IN_MB = 1024;


    /**
     * Returns nothing, so any outcome has to be written onto the passed provCont; operationType
     * selects which checks apply.
     */
    public void setDatastoreProvisioningData(ProvisioningController controller,ProvisioningTargetController provCont, String protocol, String operationType);
    public void setProvisioningTargetControllerDetail(ProvisioningController controller,
    												   ProvisioningTargetControllerDetail provTargetControllerDetail,
    												   Boolean
    												   thinProvisioned,
    												   VMWareSession vcSession);
    
	public boolean checkHasLocalNodeAffinity(NtapController controller,NtapAggregate aggr, String protocol);

    
}
