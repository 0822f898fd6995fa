/*
 * Checks whether an NFS datastore can be provisioned on a storage controller and fills in its size
 * limits, building on DatastoreProvisioningApiImpl. setDatastoreProvisioningData runs NFS checks
 * on the controller's licenses, vserver type and enabled NFS versions. It appends messages to the
 * inherited errors list and clears the inherited isProvisionable flag, hands off to the superclass
 * unless cloning, then copies errors, warnings and the flag onto the target controller.
 * setProvisioningTargetControllerDetail derives sizes from fixed defaults, the dense volume limit
 * and aggregate free space.
 */
package com.soltevo.kamino.server.rmi.datastore.service;

import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.server.ServerServiceImpl;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetAggregate;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningWarningEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningWarningMessage;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapInterface;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The NFS specific Datastore Provisioning API Impl class.
 *
 * @see DatastoreProvisioningApiImpl
 */
public class NFSDatastoreProvisioningAPIImpl extends DatastoreProvisioningApiImpl {
    /**
     * Default datastore size in MB; the default datastore size set on the detail is twice this,
     * 20480 MB.
     */
    private static final double DEFAULT_DATASTORE_SIZE_MBS = 10240;
    /**
     * Grow increment in MB, also used as the minimum thin and thick datastore size.
     */
    private static final double DEFAULT_GROW_INCREMENT_MBS = 1024;
    
    /**
     * Protocol names, compared case-insensitively against the protocol argument.
     */
    public static final String NFS3 = "NFS3";
	public static final String NFS41 = "NFS41";

    private static Logger _logger =  Logger.getLogger(NFSDatastoreProvisioningAPIImpl.class);

    public NFSDatastoreProvisioningAPIImpl(ServerServiceImpl serverService) {
        super(serverService);
    }

 	@Override
 	public void setDatastoreProvisioningData(ProvisioningController controller, 
 			ProvisioningTargetController provTargetController, String protocol, String opType) {
 		NtapDataVServer vServer= null;
 		Set<String> controllerLicenses = controller.getModel().getLicenses();
 		_logger.debug("setDatastoreProvisioningData() method of setDatastoreProvisioningData class ");
 		// Version checks run only for a provisioning operation (exact, case-sensitive match) on a
 		// data vserver whose licenses include "nfs", because only then is the model cast to
 		// NtapDataVServer.
 		if( opType.equals("provisioning") && controller.isDataVServer() && controllerLicenses.contains("nfs")){
 			vServer = (NtapDataVServer)controller.getModel();
 			if(vServer.isNfsEnabled()){
 				// A protocol other than NFS3 or NFS41 passes this block with no message.
 				if(protocol.equalsIgnoreCase(NFS3) && !vServer.getNfsInfo().isNfsv3Enabled()) {
 					_logger.error("setDatastoreProvisioningData() If user selects the datastoreType as NFS and controller" +
							" doesn't support NFS3 or NFS4.1 ");
 					errors.add(new ProvisioningWarningMessage(
 							ProvisioningWarningEnum.NFS3_NOT_AVAILABLE_WARNING, new String[] { controller.getName() }));
 					isProvisionable = false;
 				} else if(protocol.equalsIgnoreCase(NFS41) && !vServer.getNfsInfo().isNfsv41Enabled()){
 					_logger.error("setDatastoreProvisioningData() If user selects the datastoreType as NFS and " +
							"controller doesn't support NFS3 or NFS4.1 ");
 					errors.add(new ProvisioningWarningMessage(
 							ProvisioningWarningEnum.NFS41_NOT_ENABLED_WARNING, new String[] { controller.getName() }));
 					isProvisionable = false;
 				}
 			}else if((protocol.equalsIgnoreCase(NFS3) || protocol.equalsIgnoreCase(NFS41))
 					&& !vServer.isNfsEnabled()){
 				_logger.error("setDatastoreProvisioningData() If user selects the datastoreType as NFS and controller doesn't " +
						"have NFS enabled ");
 	    		errors.add(new ProvisioningWarningMessage(
 	    				ProvisioningWarningEnum.NFS_NOT_AVAILABLE_WARNING, new String[] { controller.getName() }));
 				isProvisionable = false;
 			}
 		} 
		// Runs for every operation type: a vserver that is not a data vserver and lacks the nfs
		// license gets a warning; otherwise any vserver that is not an admin vserver must have NFS
		// enabled on its model.
		if ( ! controller.isDataVServer() && !controllerLicenses.contains("nfs")){
 			_logger.debug("setDatastoreProvisioningData() If user selects the datastoreType as NFS and controller " +
					"doesn't support NFS ");
 			errors.add(new ProvisioningWarningMessage(
 					ProvisioningWarningEnum.NFS_NOT_AVAILABLE_WARNING, new String[] { controller.getName() }));
 			isProvisionable = false;
 		} else if(!controller.isAdminVServer() && !controller.getModel().isNfsEnabled()){
 			_logger.debug("setDatastoreProvisioningData() If user selects the datastoreType as NFS and controller " +
					"doesn't support NFS ");
 			ProvisioningWarningMessage message = new ProvisioningWarningMessage(
 					ProvisioningWarningEnum.NFS_NOT_AVAILABLE_WARNING, 
 					new String[] { controller.getName() });
 			errors.add(message);
 			isProvisionable = false;
 		}
		// A direct-connect vFiler is an error, not a warning, and is checked regardless of the
		// earlier outcome.
		if(controller.isDirectConnectVFiler()){
 			_logger.debug("setDatastoreProvisioningData() If user selects the datastoreType as NFS and controller " +
					"is direct connect vfiler ");
 			ProvisioningErrorMessage message = 
 					new ProvisioningErrorMessage(ProvisioningErrorEnum.CANNOT_CREATE_NFS_ON_VFILER_ERROR);
 			errors.add(message);
 			isProvisionable = false;
 		}
 		//don't call super method when cloning
         if(!opType.equalsIgnoreCase( "cloning")){
         	//Relay to superclass
         	super.setDatastoreProvisioningData(controller, provTargetController, protocol,opType);
         }
        _logger.debug("setDatastoreProvisioningData() isProvisionable : " + isProvisionable);
        // Errors, warnings and the flag are published only after the superclass has had a chance
        // to add to them.
        provTargetController.setErrors(errors);
        provTargetController.setWarnings(warnings);
        provTargetController.setProvisionable(isProvisionable);
	}



	@Override
	public void setProvisioningTargetControllerDetail(ProvisioningController controller,
			ProvisioningTargetControllerDetail provisioningTargetControllerDetail, Boolean thinProvisioned,
			VMWareSession vcSession) {
		provisioningTargetControllerDetail.setDefaultSize(DEFAULT_DATASTORE_SIZE_MBS);
		provisioningTargetControllerDetail.setDefaultIncrementSize(DEFAULT_GROW_INCREMENT_MBS);
		provisioningTargetControllerDetail.setDefaultDatastoreSize(DEFAULT_DATASTORE_SIZE_MBS * 2);
		
		// This one value caps thin size, max increment and max datastore size, and also bounds the
		// thick max size.
		double maxSize = getMaxDenseVolumeSizeMB(controller.getModel());
		provisioningTargetControllerDetail.setThinProvisionMaxSize(maxSize);
		provisioningTargetControllerDetail.setThinProvisionMinSize(DEFAULT_GROW_INCREMENT_MBS);
		
		double maxAggregateSize =0.0;
        // Takes the largest free space of any listed aggregate; with no aggregates it stays 0.0,
        // so the max size is at most 0.
        for (ProvisioningTargetAggregate ptr : provisioningTargetControllerDetail.getAggregates()) {
        	if(maxAggregateSize< ptr.getFreeSpaceInMB()){
        		maxAggregateSize = ptr.getFreeSpaceInMB();
        	}
        }
		// Example: dense limit 100000 MB and aggregates with 40000 and 70000 MB free give a max
		// size of 70000 MB.
		provisioningTargetControllerDetail.setMaxSize(Math.min(maxSize, maxAggregateSize));
		provisioningTargetControllerDetail.setMinSize(DEFAULT_GROW_INCREMENT_MBS);
		
		provisioningTargetControllerDetail.setMaxIncrementSize(maxSize);
		provisioningTargetControllerDetail.setMaxDatastoreSize(maxSize);
	}
	
	@Override
	public boolean checkHasLocalNodeAffinity(NtapController ntapController, NtapAggregate aggr, String protocol){
		_logger.info("inside checkHasLocalNodeAffinity of NFSDatastoreProvisioningAPIImpl");
		boolean hasLocalNodeAffinity = false;
		if(null != aggr){
			for(NtapInterface intf : ntapController.getInterfaces().values()){
				// Affinity exists when an interface serving nfs has the same home node as the
				// aggregate; the first such interface ends the search, and a null aggregate always
				// yields false.
				if (intf.getProtocols().contains("nfs") && intf.getHomeNodeName().equals(aggr.getHomeNodeName())){
					_logger.debug("Protocol is NFS and interface home node name and aggregeate home node name are equal.");
					hasLocalNodeAffinity = true;
					_logger.debug("hasLocalNodeAffinity value set to true");
					break;
				}
			}
		}
		_logger.info("checkHasLocalNodeAffinity: protocol is  " + protocol);
        return hasLocalNodeAffinity;
	}
}
