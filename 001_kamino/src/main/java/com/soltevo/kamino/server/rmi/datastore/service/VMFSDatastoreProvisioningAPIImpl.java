/*
 * Checks and sizes VMFS datastores placed on LUNs reached over FCP or iSCSI, building on
 * DatastoreProvisioningApiImpl. setDatastoreProvisioningData checks protocol licensing and
 * availability, records errors in the inherited errors list and sets the inherited isProvisionable
 * flag. It then passes control to the superclass unless cloning, and publishes the outcome on the
 * target controller. setProvisioningTargetControllerDetail lists candidate volumes filtered by
 * FlexGroup role and thin provisioning. setMinMaxSizeData then derives size caps from aggregate
 * and volume free space, the dense volume limit, the volume wrapper buffer and fixed VMFS metadata
 * and buffer allowances.
 */
package com.soltevo.kamino.server.rmi.datastore.service;

import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.Size;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.server.ServerServiceImpl;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorEnum;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningErrorMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetAggregate;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetVolume;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapVolume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The VMFS specific Datastore Provisioning API Impl class.
 *
 * @see DatastoreProvisioningApiImpl
 */
public class VMFSDatastoreProvisioningAPIImpl extends DatastoreProvisioningApiImpl {

	/**
	 * Space held back for VMFS metadata (256 MB) and a further 1 GB safety buffer; both are
	 * subtracted from every LUN size limit.
	 */
	public final static double VMFS_METADATA_SPACE_BYTES = 256 * Size.MEGABYTE.getBytes();
	public final static double VMFS_SIZE_BUFFER_BYTES = 1 * Size.GIGABYTE.getBytes();

	/**
	 * Datastore ceilings in bytes: 2 TB or 16 TB, each less the metadata space and the buffer.
	 */
	public final static double MAX_VMFS_DATASTORE_SPACE_BYTES = 2 * Size.TERABYTE.getBytes() -VMFS_METADATA_SPACE_BYTES - VMFS_SIZE_BUFFER_BYTES;
	public final static double MAX_VMFS_DATASTORE_SPACE_BYTES_VSPHERE_5_OR_HIGHER  = 16 * Size.TERABYTE.getBytes() -VMFS_METADATA_SPACE_BYTES - VMFS_SIZE_BUFFER_BYTES;


	private static Logger _logger =  Logger.getLogger(VMFSDatastoreProvisioningAPIImpl.class);

    public VMFSDatastoreProvisioningAPIImpl(ServerServiceImpl serverService) {
        super(serverService);
    }

 	@Override
 	public void setDatastoreProvisioningData(ProvisioningController controller, 
 			ProvisioningTargetController provTargetController, String protocol, String opType) {
 		Set<String> controllerLicenses = controller.getModel().getLicenses();
 		_logger.debug("setDatastoreProvisioningData() method of VMFSDatastoreProvisioningAPIImpl class protocol"+protocol);

		// The license is looked up under the lower-cased protocol, e.g. "FCP" becomes "fcp"; a
		// missing license reports the FCP error for fcp and the iSCSI error for any other
		// protocol.
		if ( ! controller.isDataVServer() && !controllerLicenses.contains(protocol.toLowerCase())){
            _logger.debug("setDatastoreProvisioningData() if (!controller.isDataVServer() && !controllerLicenses.contains(protocol))");

			ProvisioningErrorEnum errorEnum = "fcp".equalsIgnoreCase(protocol) ? ProvisioningErrorEnum.FCP_NOT_AVAILABLE_ERROR :
				ProvisioningErrorEnum.NO_USABLE_ISCSI_INTERFACES_WARNING;
			errors.add(new ProvisioningErrorMessage(
					errorEnum, new String[] { controller.getName() }));
			isProvisionable = false;
		}else if(controller.isAdminVServer()){
			// support VMFS on admin vserver
			isProvisionable = true;
		} else {
            _logger.debug("setDatastoreProvisioningData() To check that protocol is FCP and it is not enabled for FCP then it " +
					"will be set for error");
  		 	if( "fcp".equalsIgnoreCase(protocol) && !controller.getModel().isFcpEnabled()){
                _logger.debug("setDatastoreProvisioningData() If user selects the datastoreType as VMFS, protocol as  " +
						" and controller doesn't suppport NFS, then it must be displayed as error");

	            ProvisioningErrorMessage message = new ProvisioningErrorMessage(
	            		ProvisioningErrorEnum.FCP_NOT_AVAILABLE_ERROR, 
	            		new String[] { controller.getName() });
	            errors.add(message);
				isProvisionable = false;
            } else if( "iscsi".equalsIgnoreCase(protocol) && !controller.isIscsiInterfaceAvailable()){
                _logger.debug("setDatastoreProvisioningData() To check that protocol is ISCSI and it is not enabled for ISCSI " +
						"then it will be set for error");
  		 		ProvisioningErrorMessage message = new ProvisioningErrorMessage(
  		 				ProvisioningErrorEnum.NO_USABLE_ISCSI_INTERFACES_WARNING, 
  		 				new String[] { controller.getName() });
  		 		errors.add(message);
  		 		isProvisionable = false;
  		 	}
		}
 		//don't call super method when cloning
         if(!opType.equalsIgnoreCase( "cloning")){
       	//Relay to superclass
         	super.setDatastoreProvisioningData(controller, provTargetController, protocol,opType);
         }
        _logger.debug("setDatastoreProvisioningData() isProvisionable : " + isProvisionable);
        // Results are written only after the superclass has run, so they include its messages.
        provTargetController.setErrors(errors);
        provTargetController.setWarnings(warnings);
        provTargetController.setProvisionable(isProvisionable);
	}

	@Override
	public void setProvisioningTargetControllerDetail(ProvisioningController controller,
			ProvisioningTargetControllerDetail provisioningTargetControllerDetail, Boolean thinProvisioned,
			VMWareSession vcSession) {
		
		// Null thinProvisioned lists all usable volumes; true or false keeps only thin or only
		// thick ones.
		List<ProvisioningTargetVolume> provisioningTargetVolumes = getProvisioningTargetVolume(controller, thinProvisioned);
		provisioningTargetControllerDetail.setVolumes(provisioningTargetVolumes);

		setMinMaxSizeData(controller, provisioningTargetControllerDetail, vcSession);
		

	}

	/* Computes the min and max datastore sizes for new and existing volumes. */
	private void setMinMaxSizeData(ProvisioningController controller,
			ProvisioningTargetControllerDetail controllerDetail, VMWareSession vcSession) {
		
		_logger.info("Entered into setMinMaxSizeData method ");
		
		// Largest free space of any aggregate, 0.0 when the list is empty, which drives the
		// aggregate-based caps to zero or below.
		double maxAggregateSize =0.0;
        for (ProvisioningTargetAggregate ptr : controllerDetail.getAggregates()) {
        	if(maxAggregateSize< ptr.getFreeSpaceInMB()){
        		maxAggregateSize = ptr.getFreeSpaceInMB();
        	}
        }
		_logger.info("Maximum aggregate size calculated from list of controller's aggregates "+ maxAggregateSize);

		double maxVmfsDatastoreSizeMbs =Size.convert(getMaxVmfsDatastoreSizeInBytes(vcSession), Size.BYTE, Size.MEGABYTE);
		_logger.info("maxVmfsDatastoreSizeMbs "+ maxVmfsDatastoreSizeMbs);

		double vmfsMetaDataSpaceMbs = Size.convert(VMFS_METADATA_SPACE_BYTES, Size.BYTE, Size.MEGABYTE);
		_logger.info("vmfsMetaDataSpaceMbs "+ vmfsMetaDataSpaceMbs);
		double vmfsSizeBufferMbs = VMFS_SIZE_BUFFER_BYTES/1024/1024 ;
		_logger.info("vmfsSizeBufferMbs "+ vmfsSizeBufferMbs);
		double maxDenseVolumeSizeMB = getMaxDenseVolumeSizeMB(controller.getModel());
		_logger.info("maxDenseVolumeSizeMB "+ maxDenseVolumeSizeMB);
		
		// When the volume wrapper reserves space, the new volume cannot exceed the best
		// aggregate's free space; otherwise only the dense volume limit applies.
		double maxVolumeSize = (controller.getVolumeWrapper().isReserveVolumeSpace()) ? Math.min(maxDenseVolumeSizeMB, maxAggregateSize) : maxDenseVolumeSizeMB ;
		_logger.info("maxVolumeSize "+ maxVolumeSize);
		
		//Subtract the volume wrapper buffer, the 256 MB meta data space and the size buffer
		
		double maxLunSize = maxVolumeSize - 
				Size.convert(controller.getVolumeWrapper().getVolumeWrapperBuffer(), Size.GIGABYTE, Size.MEGABYTE)
				-vmfsMetaDataSpaceMbs - vmfsSizeBufferMbs;
		_logger.info("maxLunSize "+ maxLunSize);	
		// The thin cap is the LUN limit, further capped by the VMFS ceiling.
		double thinProvisionMaxSize = Math.min(maxLunSize, maxVmfsDatastoreSizeMbs);
		_logger.info("thinProvisionMaxSize "+ thinProvisionMaxSize);
		
		// The thick calculation always starts from aggregate free space, whether or not space is
		// reserved, so maxLunSize is recomputed from it.
		maxVolumeSize = maxAggregateSize;
		maxLunSize = maxVolumeSize - 
				Size.convert(controller.getVolumeWrapper().getVolumeWrapperBuffer(), Size.GIGABYTE, Size.MEGABYTE)
				-vmfsMetaDataSpaceMbs - vmfsSizeBufferMbs;		
		
		// Thick max size is the smallest of the dense volume limit, the aggregate-derived LUN size
		// and the VMFS ceiling.
		double max = Math.min(maxDenseVolumeSizeMB, maxLunSize);
		double maxSize = Math.min(max, maxVmfsDatastoreSizeMbs);

		double thinProvisionMaxSizeForVolume = maxVmfsDatastoreSizeMbs;
		_logger.info("thinProvisionMaxSizeForVolume "+ thinProvisionMaxSizeForVolume);
		// For an existing volume, the LUN must fit in the largest free space among usable volumes,
		// less metadata and buffer; a thin LUN there is bounded only by the VMFS ceiling.
		double maxSizeForVolume = Math.min(getMaxVolumeSize(controller) - vmfsMetaDataSpaceMbs - vmfsSizeBufferMbs, 
				maxVmfsDatastoreSizeMbs);
		_logger.info("maxSizeForVolume "+ maxSizeForVolume);
        
		controllerDetail.setMaxSize(maxSize);
		controllerDetail.setMaxSizeForVolume(maxSizeForVolume);
		controllerDetail.setThinProvisionMaxSize(thinProvisionMaxSize);
		controllerDetail.setThinProvisionMaxSizeForVolume(thinProvisionMaxSizeForVolume);
		
        // 1024 MB is deliberately hard-coded.
        controllerDetail.setMinSize(1024);
		
	}
	
	/**
	 * Returns the largest free space in MB among the controller's usable volumes, or 0.0 if there
	 * are none.
	 */
	private double getMaxVolumeSize(ProvisioningController controller){
		double maxVolumeSize =0.0;
		Map<String,NtapVolume> ntapVolumeMap = controller.getUsableVolumes();
		NtapVolume vol= null;
		for(Iterator<NtapVolume> it= ntapVolumeMap.values().iterator(); it.hasNext();){
			vol = it.next();
			if(maxVolumeSize < vol.getFreeSpaceInMBs()) {
	            _logger.info("volume.getFreeSpaceInMBs() " + vol.getFreeSpaceInMBs());
				maxVolumeSize = vol.getFreeSpaceInMBs();
			}
		}
		return maxVolumeSize;
	}
	
	/**
	 * Returns the 16 TB ceiling less metadata and buffer space, in bytes; setMinMaxSizeData
	 * converts it to MB.
	 */
	public double getMaxVmfsDatastoreSizeInBytes(VMWareSession vcSession) {
		double max = MAX_VMFS_DATASTORE_SPACE_BYTES_VSPHERE_5_OR_HIGHER;
		
		return max;
	}


 	/**
 	 * The getProvisioningTargetVolume method.
 	 *
 	 * @param controller controller
 	 * @param thinProvisioned  thinProvisioned
 	 * @return List
 	 */
 	private List<ProvisioningTargetVolume> getProvisioningTargetVolume(ProvisioningController controller,
 			Boolean thinProvisioned) {
 		List<ProvisioningTargetVolume> provisioningTargetVolumes = new ArrayList<ProvisioningTargetVolume>(); 
 		Map<String,NtapVolume> ntapVolumeMap = controller.getUsableVolumes();
 		ProvisioningTargetVolume provTargetVolume =null;
 		_logger.debug("getProvisioningTargetAggregate() -ntapVolumeMap.size() ="+ ntapVolumeMap.size());
 		
 		NtapVolume volume = null;
 		for(Iterator<NtapVolume> it = ntapVolumeMap.values().iterator(); it.hasNext();) {
 			volume = it.next();
 			// Skips vserver root volumes and FlexGroup constituents; whole FlexGroups are skipped
 			// unless user preferences report FlexGroup support. Style names are compared ignoring
 			// case.
 			if( !volume.isVserverRoot() && !(volume.getFlexGroupStyle() != null && !volume.getFlexGroupStyle().isEmpty()
 					&& volume.getFlexGroupStyle().equalsIgnoreCase("flexgroup_constituent"))
 					&& !(volume.getFlexGroupStyle() != null && !volume.getFlexGroupStyle().isEmpty()
 					&& volume.getFlexGroupStyle().equalsIgnoreCase("flexgroup") 
 					&& !UserPreferences.getInstance().isFlexGroupSupported())) {
 				if (null == thinProvisioned) {
 					populatePovisionTargetVolume (provisioningTargetVolumes, volume);
 				} else if (thinProvisioned) {
 					if (volume.isThinProvisioned()) {
 						populatePovisionTargetVolume (provisioningTargetVolumes, volume);
 					}
 				} else {
 					if (!volume.isThinProvisioned()) {
 						populatePovisionTargetVolume (provisioningTargetVolumes, volume);
 					}
 				}
 			}
 		}
 		
 		_logger.debug("getProvisioningTargetVolume() -provisioningTargetVolumes.size() ="+ provisioningTargetVolumes.size());
 		// Sorted with ProvisioningTargetVolume.freeSpaceComparator, so callers receive the order
 		// that comparator defines.
 		Collections.sort(provisioningTargetVolumes, ProvisioningTargetVolume.freeSpaceComparator);
 		return provisioningTargetVolumes;
 	}
 	
 	/**
 	 * Copies name, free space, available and total size, and thin flag from the storage volume
 	 * into a new target entry appended to the list.
 	 */
 	private void populatePovisionTargetVolume (List<ProvisioningTargetVolume> provisioningTargetVolumes, NtapVolume volume) {
 		ProvisioningTargetVolume provTargetVolume;
 		provTargetVolume = new ProvisioningTargetVolume();
 		provTargetVolume.setName(volume.getName());
 		provTargetVolume.setFreeSpaceInMB(volume.getFreeSpaceInMBs());
 		provTargetVolume.setSizeAvailable(volume.getSizeAvailable());
 		provTargetVolume.setSizeTotal(volume.getSizeTotal());
 		provTargetVolume.setThinProvisioned(volume.isThinProvisioned());
 		provisioningTargetVolumes.add(provTargetVolume);
 	}
	
	@Override
	public boolean checkHasLocalNodeAffinity(NtapController ntapController, NtapAggregate aggr, String protocol){
		_logger.info("inside checkHasLocalNodeAffinity of VMFSDatastoreProvisioningAPIImpl");
    	boolean hasLocalNodeAffinity = false;
    	_logger.info("checkHasLocalNodeAffinity: protocol is  " + protocol);
    	
    	if(null != aggr) {
    		for (NtapInterface intf : ntapController.getInterfaces().values()) {
    			_logger.debug("Interface details : "+intf.toString());     			
    			  // FCP is matched case-insensitively against the enum's string form; every other
    			  // protocol is treated as iSCSI.
    			  if(protocol.equalsIgnoreCase(DatastoreProtocol.FCP.toString())){ //FCP
    				  _logger.debug("Protocol : FCP");
    				  // Affinity requires an interface that serves the protocol and shares the
    				  // aggregate's home node; the first match ends the loop, and a null aggregate
    				  // yields false.
    				  if(intf.getProtocols().contains("fcp")&& intf.getHomeNodeName().equals(aggr.getHomeNodeName()) ){
    					  _logger.debug("Protocol is fcp and interface home node name and aggregeate home node name are equal.");
    					  hasLocalNodeAffinity = true;              		              
    					  _logger.debug("hasLocalNodeAffinity set to true");
    					  break;
    				  }	                      		  
    			  }
    			  else{ // ISCSI
    				  if(intf.getProtocols().contains("iscsi") && intf.getHomeNodeName().equals(aggr.getHomeNodeName())) {
    					  _logger.debug("Protocol is iscsi and interface home node name and aggregeate home node name are equal.");
    					  hasLocalNodeAffinity = true;
    					  _logger.debug("hasLocalNodeAffinity set to true");
    					  break;
    				  }
    			  }
    		}
    	}
    	return hasLocalNodeAffinity;
    }

}
