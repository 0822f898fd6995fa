/*
 * Adapts ServerServiceImpl datastore operations (destroy, resize, space reclaim and
 * property-change tasks) for the API layer, copying its Result objects into Datastore and
 * ResizeDatastoreInfo models and rethrowing ZapiExceptions as ApiExceptions whose text comes from
 * ServerServiceExceptionUtil. Several public methods look up a ProvisioningController by id in the
 * shared ControllerManagerInstance singleton and then delegate to serverService. The info methods
 * call serverService twice: first to find the controller and volume, then to list virtual
 * machines, which a helper copies into API VirtualMachine objects. Resize info works out minimum
 * and maximum sizes in bytes from LUN, volume, aggregate and VMFS limits, then converts them to
 * GB. Both resize methods refresh controller resources before resizing.
 */
package com.soltevo.kamino.server.rmi.datastore.service;

import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.KaminoPrivilegeResult;
import com.soltevo.kamino.data.ManagedObjectReferenceNotFoundException;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.Result;
import com.soltevo.kamino.data.Size;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.ServerServiceImpl;
import com.soltevo.kamino.server.rmi.domain.NtapLunToLunTransformer;
import com.soltevo.kamino.server.rmi.domain.NtapVolumeToVolumeTransformer;
import com.soltevo.kamino.server.rmi.util.ServerServiceExceptionUtil;
import com.soltevo.kamino.server.util.KaminoUtility;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.ResizeDatastoreInfo;
import com.soltevo.nvpf.api.model.storagesystem.Lun;
import com.soltevo.nvpf.api.model.storagesystem.Volume;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine;
import com.soltevo.nvpf.api.modelv3.storagesystem.VolumeStyle;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationException;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.data.NtapVolumeMaximums;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class DatastoreOperationService {
	
	/**
	 * Shared by all instances; debug lines trace each operation's progress and error lines keep
	 * the stack trace of wrapped exceptions.
	 */
	private static Logger _logger = Logger.getLogger(DatastoreOperationService.class);
	
	/**
	 * Localized messages used for some ApiException texts; other errors are thrown with bare
	 * message keys such as notNetAppDatastoreError.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	
	/**
	 * Supplied by the constructor; every datastore operation in this class is delegated to it.
	 */
	public ServerServiceImpl serverService;
	
	/**
	 * Taken from the singleton when the object is built, so controller lookups by id see the same
	 * controller set as the rest of the server.
	 */
	public ControllerManagerInstance controllerManagerInstance = ControllerManagerInstance.getInstance();
	
	public DatastoreOperationService(ServerServiceImpl serverService) {
		this.serverService = serverService;
	}

	/**
	 * Space VMFS keeps for its own metadata; every size derived for a LUN either adds it (minimum)
	 * or subtracts it (maximum).
	 */
	public static final double VMFS_METADATA_SPACE_BYTES = 256.0 * Size.MEGABYTE.getBytes();
    /**
     * Extra 1 GB headroom treated the same way as the metadata space when sizes are derived.
     */
    public static final double VMFS_SIZE_BUFFER_BYTES = 1.0 * Size.GIGABYTE.getBytes();
    /**
     * Cap used when the datastore's VMFS major version matches host version 3.5: 2 TB less the 256
     * MB metadata space less the 1 GB buffer.
     */
    public static final double MAX_VMFS_DATASTORE_SPACE_BYTES = (2.0 * Size.TERABYTE.getBytes()) - VMFS_METADATA_SPACE_BYTES - VMFS_SIZE_BUFFER_BYTES;
    /**
     * Cap used for every other VMFS major version: 64 TB less the same metadata space and buffer.
     */
    public static final double MAX_VMFS_DATASTORE_SPACE_BYTES_VSPHERE_5_6 = (64.0 * Size.TERABYTE.getBytes()) - VMFS_METADATA_SPACE_BYTES - VMFS_SIZE_BUFFER_BYTES;
    
    /**
     * Compared against getMinToResize, which is already in GB, so no conversion is needed.
     */
    public static final double MIN_SIZE = 1.0; // in GB	
	
	/**
	 * Gathers what a client shows before a delete: the datastore name, the controller id and the
	 * VMs that serverService reports as destroyable.
	 */
	public Datastore getDatastoreDestroyInfo(VMWareSession session, String controllerId) throws ApiException {

		Datastore datastoreDestroyInfo = new Datastore();
		
		try {
			Result result = serverService.getDatastoreDestroyInfo(session, controllerId);
			_logger.debug("Entered in to getDatastoreDestroyInfo()");
			// A null controller means the datastore is not on any configured controller, so the
			// request is rejected before the volume is read.
			if (result.getController() == null) {
				_logger.error("ProvisioningController is null.");
				_logger.error("The selected datastore does not reside on any of the NetApp storage controllers " + 
						"configured in the Provisioning capability. This operation cannot be completed.");
				throw new ApiException("notNetAppDatastoreError");
			}
			
			ProvisioningController controller = result.getController();
			NtapVolume volume = result.getVolume();
			if(volume != null) {
				String volumeName = volume.getName();
				// On a vFiler, the volume named by getEtcVol holds the /etc directory, so it is
				// refused here and never reaches the destroy path.
				if(controller.isVFiler() && volumeName.equals(controller.getEtcVol())) {
					_logger.error("The selected volume contains the /etc directory of the vFiler.  You can not delete it.");
					throw new ApiException("volumeContainsEtcDirectory");
				}
			}
			
			// The controller id is copied before result is overwritten by the VM query below,
			// which also supplies the datastore name.
			datastoreDestroyInfo.setControllerId(result.getController().getId());
	
			result = serverService.getDestroyableVMs(session, result.getController());

			setDatastoreFromResult(datastoreDestroyInfo, result);
			
			_logger.debug("returning datastoreDestroyInfo DatastoreName:" + datastoreDestroyInfo.getName());
			_logger.debug("returning datastoreDestroyInfo VirtualMachines size:" + (datastoreDestroyInfo.getVirtualMachines() == null ? 0 : datastoreDestroyInfo.getVirtualMachines().length));
			
			return datastoreDestroyInfo;
		} catch (ZapiException e) {
			_logger.error("Error while trying to getDatastoreDestroyInfo.", e);
			throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
		}
	}
	
	
	/**
	 * Copies the datastore name and, when present, the VM list into the given Datastore and
	 * returns that same object; a null VM list leaves the VM array unset instead of empty.
	 */
	private Datastore setDatastoreFromResult(Datastore datastoreDestroyInfo, Result result) {
		
		datastoreDestroyInfo.setName(result.getDatastoreName());

		if(result.getVms() != null) {
			VirtualMachine[] virtualMachines = new VirtualMachine[result.getVms().size()];
			int count = 0;
			for (com.soltevo.kamino.data.VirtualMachine vm : result.getVms()) {
				VirtualMachine virtualMachine = new VirtualMachine();
				virtualMachine.setName(vm.getName());
				virtualMachine.setPowerState(vm.getPowerState());
				// Only power state 1 is shown as "on"; every other value, including unknown ones,
				// is shown as "off".
				virtualMachine.setDisplayPowerState(vm.getPowerState() == 1 ? "on" : "off");
				virtualMachines[count] = virtualMachine;
				count++;
			}

			datastoreDestroyInfo.setVirtualMachines(virtualMachines);
		}
		
		return datastoreDestroyInfo;
	}


	/**
	 * deletes TraditionalDatastore
	 */
	public void destroyDatastore(VMWareSession session, String controllerId) throws ApiException {
		
		_logger.debug("deleteTradDatastore: Entered in to destroyDatastore()");

		try {
			
			// Rejects a second delete while serverService reports one already running, before any
			// controller lookup is done.
			if(serverService.isDestroying()) {
				_logger.error("deleteTradDatastore: A destroy operation is already in progress... don't try another");
				throw new ApiException("destroyOperationAlreadyInProgress");
			}

			_logger.debug("deleteTradDatastore: Entered in to getting provisioningcontroller by Id");
			ProvisioningController provisioningcontroller = controllerManagerInstance.getController(controllerId);
			
			if (provisioningcontroller == null) {
				throw new ApiException("Controller not found.");
			}
			
			// Only reached with a non-null controller; a ZapiException from the delete is
			// converted by the catch below.
			serverService.destroyDataStore(session, provisioningcontroller);
		
		} catch (ZapiException e) {
			_logger.error("deleteTradDatastore: Error while trying to destroyDatastore.", e);
			throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
		}

	}
	
	/**
	 * Returns null when serverService has no result; otherwise the sizes come from
	 * buildDatastoreResizeInfo and the controller, protocol and host reference are copied on top.
	 */
	public ResizeDatastoreInfo getDatastoreResizeInfo(VMWareSession session) throws ApiException {

		_logger.debug("Enter in getDatastoreResizeInfo()");
		ResizeDatastoreInfo resizeDatastoreInfo = null;

		try {
			Result result = serverService.getDatastoreResizeInfo(session);
			if (result != null) {
				_logger.debug("calling buildDatastoreResizeInfo() for result object:" + result);
				resizeDatastoreInfo = buildDatastoreResizeInfo(result);
				resizeDatastoreInfo.setControllerId(result.getController().getId());
				resizeDatastoreInfo.setProtocol(result.getProtocol());
				resizeDatastoreInfo.setHostmoref(result.getHostmoref());
			}
		
			return resizeDatastoreInfo;
		
		} catch (ZapiException e) {
			_logger.error("Error while trying to getDatastoreResizeInfo.", e);
			throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
		}
	}
	
	  /**
	   * Lighter than getDatastoreResizeInfo: sets only the protocol, the LUN or volume model and
	   * the controller id, and computes no sizes; a null result yields an empty object rather than
	   * null.
	   */
	  public ResizeDatastoreInfo getSpecificDatastoreResizeInfo(VMWareSession session) throws ApiException {

	        _logger.debug("Enter in getDatastoreResizeInfo()");
	        ResizeDatastoreInfo resizeDatastoreInfo = new ResizeDatastoreInfo();
	        try {
	            Result result = serverService.getSpecificDatastoreResizeInfo(session);
	            if (result != null) {
	                _logger.debug("calling buildDatastoreResizeInfo() for result object:" + result);
	                 // A LUN in the result marks a VMFS datastore; without one the datastore is
	                 // handled as NFS.
	                 if (result.getLun()!= null) {
                       _logger.debug("Datastore type is VMFS"); 
				       resizeDatastoreInfo.setProtocol(DatastoreType.VMFS.toString());
                       Lun lun = (Lun) new NtapLunToLunTransformer().transform(result.getLun());
                       // A LUN without space reservation is reported as thin provisioned.
                       lun.setThinProvisioned(!(result.getLun().isSpaceReserve()));
                       resizeDatastoreInfo.setLun(lun);
                    } else {
                          _logger.debug("Datastore type is NFS");
                          resizeDatastoreInfo.setProtocol(DatastoreType.NFS.toString());
                          Volume volume = (Volume) new NtapVolumeToVolumeTransformer().transform(result.getVolume());
                          _logger.debug(" volume name " + volume.getName());
                          resizeDatastoreInfo.setVolume(volume);
						}
	                resizeDatastoreInfo.setControllerId(result.getController().getId());
	            }
	            
	            return resizeDatastoreInfo;
	        } catch (ZapiException e) {
	            _logger.error("Error while trying to getDatastoreResizeInfo.", e);
	            throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
	        }
	    }

	// Sizes are kept in bytes until they are converted to GB for the result
	@SuppressWarnings("static-access")
	private ResizeDatastoreInfo buildDatastoreResizeInfo(Result result) throws ApiException {
		// Fills name, current size and min/max resize bounds in GB; VMFS bounds come from the LUN
		// and datastore, NFS bounds from the volume, and the volume style decides whether NFS
		// bounds and the 1 GB floor apply.
		_logger.debug("Enter in to buildDatastoreResizeInfo()");
		
		ResizeDatastoreInfo resizeDatastoreInfo = new ResizeDatastoreInfo();
		
		resizeDatastoreInfo.setName(result.getDatastoreName());
		
		// Lun = VMFS
		//
		if(result.getLun() != null) {
			_logger.debug("Datastore type is VMFS");
			Lun lun = (Lun) new NtapLunToLunTransformer().transform(result.getLun());
			lun.setThinProvisioned(!(result.getLun().isSpaceReserve()));
			resizeDatastoreInfo.setLun(lun);
			resizeDatastoreInfo.setDatastoreCurrentSize(convertByteInGB(result.getDatastore().getTotalSpace()));
			
			// The minimum is whichever is larger: the LUN size plus metadata and buffer, or the
			// datastore's total space. For a 100 GB LUN on a 99 GB datastore that is 100 GB + 256
			// MB + 1 GB = 101.25 GB.
			double minSizeInBytes = Math.max(result.getLun().getTotalSize() + VMFS_METADATA_SPACE_BYTES + VMFS_SIZE_BUFFER_BYTES , result.getDatastore().getTotalSpace());
			double minSizeInGB = convertByteInGB(minSizeInBytes);
			double maxSizeInGB = convertByteInGB(getMaxSizeInBytesForLun(result));
			
			// The minimum never exceeds the maximum
			if(minSizeInGB > maxSizeInGB) {
				// When the LUN plus overhead is already above the computed maximum, both bounds
				// become the maximum so the range is never inverted.
				resizeDatastoreInfo.setMinToResize(maxSizeInGB);
			} else {
				resizeDatastoreInfo.setMinToResize(minSizeInGB);
			}
			resizeDatastoreInfo.setMaxToResize(maxSizeInGB);
		} else {
			_logger.debug("Datastore type is NFS");
			// Volume = NFS
			//
			Volume volume = (Volume) new NtapVolumeToVolumeTransformer().transform(result.getVolume());
			// For NFS the current size is total size plus snapshot reserve, scaled by the share
			// not held for snapshots. With 80 GB total, 20 GB reserve and 20 percent reserved: (80
			// + 20) * 0.8 = 80 GB.
			_logger.debug(" volume name " + volume.getName());
			resizeDatastoreInfo.setVolume(volume);
			
			// Current size is the volume size without the snapshot reserve
			double snapshotReservePercentOfTotal = 1 - (result.getVolume().getSnapshotPercentReserved() / 100.0);
			double totalVolumeSize = result.getVolume().getSizeTotal() + result.getVolume().getSnapshotSpaceReserved();
			double  volumeSizeToUseBytes = totalVolumeSize * snapshotReservePercentOfTotal;
			resizeDatastoreInfo.setDatastoreCurrentSize(convertByteInGB(volumeSizeToUseBytes));
			
			// Min/max are not set for a flexgroup datastore
			//
			if(!result.getVolumeStyle().equals(VolumeStyle.FLEXGROUP.getType())) {
				// Same fraction as above, computed again for the minimum.
				double snapshotReservePercentOfSize = 1 - (result.getVolume().getSnapshotPercentReserved() / 100.0);
				// Used space plus snapshot space, which is given in kilobytes and converted to
				// bytes, with 10 percent headroom. With 40 GB used and 10 GB of snapshots: 50 *
				// 1.1 = 55 GB, then * 0.8 for a 20 percent reserve = 44 GB.
				double minSize =  (result.getVolume().getSizeUsed() + Size.convert(result.getVolume().getTotalSnapshotSpace(), Size.KILOBYTE, Size.BYTE)) * 1.1;		
				double minSizeInBytes = minSize * snapshotReservePercentOfSize;
				resizeDatastoreInfo.setMinToResize(convertByteInGB(minSizeInBytes));
				// The maximum depends on the controller's volume limits and can throw ApiException
				// if they cannot be read.
				resizeDatastoreInfo.setMaxToResize(convertByteInGB(getMaxSizeInBytesForVolume(result)));
			}
		}

		// For a flexgroup volume, min and max were never set above, so the 1 GB floor is skipped
		// for it as well.
		if(!result.getVolumeStyle().equals(VolumeStyle.FLEXGROUP.getType())) {
			
			// Enforce the lower bound of the minimum size
			//
			if(resizeDatastoreInfo.getMinToResize() < MIN_SIZE) {
				// A very small or empty volume can give a minimum under 1 GB; it is raised to
				// MIN_SIZE.
				resizeDatastoreInfo.setMinToResize(MIN_SIZE);
			} 
		}
		
		_logger.debug("returning resizeDatastoreInfo:" + resizeDatastoreInfo);		
		
		return resizeDatastoreInfo;
	}
	
	/**
	 * Overloads for long and double so both byte counters and derived byte amounts convert with
	 * the same Size call.
	 */
	private double convertByteInGB(long byteVal) {
		return Size.convert(byteVal, Size.BYTE, Size.GIGABYTE);
	}

	private double convertByteInGB(double byteVal) {
		return Size.convert(byteVal, Size.BYTE, Size.GIGABYTE);
	}

	/**
	 * Largest size in bytes a VMFS datastore on this LUN may grow to, capped by the VMFS limit
	 * chosen from the datastore's VMFS major version.
	 */
	@SuppressWarnings("static-access")
	private double getMaxSizeInBytesForLun(Result result) {
		// calculating the maximum datastore size
        double maxVmfsSizeInBytes = (result.getDatastore().getVmfsMajorVersion() == Host.HostVersion.VERSION_3_5.getMajor()
                ? MAX_VMFS_DATASTORE_SPACE_BYTES : MAX_VMFS_DATASTORE_SPACE_BYTES_VSPHERE_5_6);

        // The controller's wrapper buffer is set in GB and converted to bytes here so it can be
        // subtracted from byte amounts.
        double volumeWrapperBufferInBytes = Size.convert(result.getController().getVolumeWrapper().getVolumeWrapperBuffer(),
                Size.GIGABYTE, Size.BYTE);

        // The datastore's total space serves as the current LUN size in these formulas, not the
        // LUN object's own size.
        double currentLunSizeInBytes = result.getDatastore().getTotalSpace();
		if(result.getLun().isSpaceReserve()) {
			if(result.getController().getVolumeWrapper().isCreateVolumeWrapper()) {
				// Max size = (current lun size) + (free space in aggregate) - (volume wrapper buffer) - (vmfs metadata) - (vmfs buffer)
				double maxVolumeSizeInBytes = result.getAggregate().getFreeSpace();
				// Space-reserved LUN in a wrapper volume grows into the aggregate's free space.
				// With 500 GB current, 1000 GB free and a 10 GB buffer: 500 + 1000 - 10 - 0.25 - 1
				// = 1488.75 GB, then capped by the VMFS limit.
				double maxLunSizeInBytes = (currentLunSizeInBytes + maxVolumeSizeInBytes - (volumeWrapperBufferInBytes)) - VMFS_METADATA_SPACE_BYTES - VMFS_SIZE_BUFFER_BYTES;
				return Math.min(maxLunSizeInBytes, maxVmfsSizeInBytes);
			} else {
				// Max size = (current lun size) + (free space in volume) - (vmfs metadata) - (vmfs buffer)
				double maxLunSizeInBytes = (currentLunSizeInBytes + result.getVolume().getFreeSpace()) - VMFS_METADATA_SPACE_BYTES - VMFS_SIZE_BUFFER_BYTES;
				// Without a wrapper, growth is limited by free space in the LUN's existing volume,
				// less metadata and buffer, then capped by the VMFS limit.
				return Math.min(maxLunSizeInBytes, maxVmfsSizeInBytes);
			}
		// Thin provisioned lun: bounded by the VMFS maximum and the lun's max resize size
		} else {
			// A thin LUN reserves no space, so pool free space is not used; the VMFS limit is the
			// starting point instead.
			double maxVolumeSizeInBytes = maxVmfsSizeInBytes;
			double maxLunSizeInBytes;
			if(result.getController().getVolumeWrapper().isCreateVolumeWrapper()) {
				// With a wrapper, the wrapper buffer is taken off the VMFS limit, since the volume
				// must hold that buffer as well.
				maxLunSizeInBytes = maxVolumeSizeInBytes - volumeWrapperBufferInBytes;
			} else {
				maxLunSizeInBytes = maxVolumeSizeInBytes;
			}
			
			// The result never exceeds the LUN's own maximum resize size reported by the storage
			// system.
			return Math.min(maxLunSizeInBytes, result.getLun().getMaxResizeSize());
		}
	}

	/**
	 * Largest size in bytes an NFS volume may grow to, based on limits for the controller model
	 * and the aggregate's free space.
	 */
	@SuppressWarnings("static-access")
	private double getMaxSizeInBytesForVolume(Result result) throws ApiException {
		NtapVolumeMaximums storageVolMax;		
		try{
			// Any failure reading the model's limits is logged with the controller name and
			// rethrown as an ApiException carrying only the original message.
			storageVolMax =  controllerManagerInstance.getControllerManager().getVolumeMaximums(result.getController().getModel());
		} catch (Exception e) {
			_logger.error("Error while trying to get volume maximums for controller " + result.getController().getName() + ".", e);
			throw new ApiException(e.getMessage());
		}

		_logger.debug("storageVolMax: " + storageVolMax);
		_logger.debug("Controller: " + result.getController());	
		_logger.debug("model: " + result.getController().getModel());
		_logger.debug("Aggregate: " + result.getAggregate());	
		// The dense-volume limit depends on the aggregate, so the same model can give different
		// limits on different aggregates.
		double maxDenseVolumeSizeInBytes = storageVolMax.getMaxDenseVolumeSize(result.getAggregate());	
		
		// Thin volume max size is the maximum dense volume size
		//
		if(result.getVolume().isThinProvisioned()) {
			// A thin volume does not consume aggregate space up front, so only the dense-volume
			// limit applies.
			return maxDenseVolumeSizeInBytes;		
		} else {
			// A thick volume can grow by the aggregate's free space, scaled by the configured
			// aggregate-size factor, then capped by the dense limit. With 100 GB total, 400 GB
			// free and a factor of 0.9: 450 GB.
			double maxVolumeSize = ((result.getVolume().getSizeTotal() + result.getAggregate().getFreeSpace()) * KaminoUtility.getAggregateSizeConfig());
			return Math.min(maxDenseVolumeSizeInBytes, maxVolumeSize);
		}
	}

	/**
	 * Resizes a datastore on the given controller, passing whether the controller creates wrapper
	 * volumes; any exception other than ZapiException is reported as "Controller not found."
	 */
	public void resizeDatastore(VMWareSession session, String controllerId, double newSizeInMB) throws ApiException {

		_logger.debug("Entered in to resizeDatastore()");
		
		try {
			_logger.debug("Entered in to getting provisioningcontroller by Id");
			ProvisioningController provisioningcontroller = controllerManagerInstance.getController(controllerId);
			DatastoreSpec datastoreSpec = new DatastoreSpec();
			datastoreSpec.setWrapperVol(provisioningcontroller.getVolumeWrapper().isCreateVolumeWrapper());
			// The cast truncates toward zero, so 1024.7 MB becomes 1024 MB.
			datastoreSpec.setSizeInMB((long)newSizeInMB);
			
			if (provisioningcontroller != null) {
				 // LUNs and volumes are refreshed first so the resize works on current storage
				 // state.
				 serverService.refreshController(provisioningcontroller, session, ControllerManagerInstance.Resources.LUNS, ControllerManagerInstance.Resources.VOLUMES);
				 serverService.resizeDatastore(session, provisioningcontroller, datastoreSpec);
			}
			
		} catch (ZapiException e) {
			_logger.error("Error while trying to resizeDatastore.", e);
			throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
		} catch (Exception e) {
			_logger.error("Error while trying to resizeDatastore.", e);
			throw new ApiException("Controller not found.");
		}
	}
	
	/**
	 * Variant that passes a container name in the spec, sets no wrapper flag and refreshes only
	 * volumes; it also logs elapsed time for the controller lookup, the refresh and the resize.
	 */
	public void resizeDatastore(VMWareSession session, String controllerId, double newSizeInMB, String containerName) throws ApiException {

		_logger.debug("Entered in to resizeDatastore()");
		Long startTime = System.currentTimeMillis();
		_logger.debug("LH_Debbug_Time: Entered in to resizeDatastore() : Start Time : "+startTime);
		try {
			Long cstartTime = System.currentTimeMillis();
			_logger.debug("Entered in to getting provisioningcontroller by Id");
			_logger.debug("LH_Debbug_Time: provisioningcontroller by Id() : start Time : "+cstartTime);
			ProvisioningController provisioningcontroller = controllerManagerInstance.getController(controllerId);
			Long cendTime = System.currentTimeMillis();
			_logger.debug("LH_Debbug_Time: provisioningcontroller by Id() : end Time : "+cendTime);
			_logger.debug("LH_Debbug_Time: provisioningcontroller by Id() : Total Time : "+(cendTime - cstartTime)+" Milliseconds.");
			DatastoreSpec datastoreSpec = new DatastoreSpec();
			datastoreSpec.setSizeInMB((long)newSizeInMB);
			datastoreSpec.setContainerName(containerName);

			// The spec is built before this check, but nothing is sent to serverService without a
			// controller.
			if (provisioningcontroller == null) {
				throw new ApiException("Controller not found.");
			}

			Long rcstartTime = System.currentTimeMillis();
			_logger.debug("Entering in refreshController");
			_logger.debug("LH_Debbug_Time: refreshController : start Time : "+rcstartTime);
			// Volumes are refreshed before resizing so the resize sees current volume data.
			serverService.refreshController(provisioningcontroller, session, ControllerManagerInstance.Resources.VOLUMES);
			Long rcendTime = System.currentTimeMillis();
			_logger.debug("LH_Debbug_Time: refreshController() : end Time : "+rcendTime);
			_logger.debug("LH_Debbug_Time: refreshController() : Total Time : "+(rcendTime - rcstartTime)+" Milliseconds.");
			Long rDSstartTime = System.currentTimeMillis();
			_logger.debug("Entering in resizeDatastore");
			_logger.debug("LH_Debbug_Time: resizeDatastore : start Time : "+rDSstartTime);
			serverService.resizeDatastore(session, provisioningcontroller, datastoreSpec);
			Long rDScendTime = System.currentTimeMillis();
			_logger.debug("LH_Debbug_Time: resizeDatastore() : end Time : "+rDScendTime);
			_logger.debug("LH_Debbug_Time: resizeDatastore() : Total Time : "+(rDScendTime - rDSstartTime)+" Milliseconds.");
		} catch (ZapiException e) {
			_logger.error("Error while trying to resizeDatastore.", e);
			throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
		}
		// Reached only on success, since each caught ZapiException is rethrown, so the total time
		// is logged for completed resizes only.
		Long endTime = System.currentTimeMillis();
		_logger.debug("LH_Debbug_Time: Exit in to resizeDatastore() : endTime Time : "+endTime);
		_logger.debug("LH_Debbug_Time: Exit in to resizeDatastore() : Total Time : "+(endTime - startTime)+" Milliseconds.");

	}

	/**
	 * Refreshes controller volumes, then asks serverService to refresh the datastore named by the
	 * managed object reference, so the refresh sees the new size.
	 */
	public void refreshDatstoreAfterResize(VMWareSession session, String controllerId, String datastoreMoRef) throws ApiException {

		try {

			ProvisioningController provisioningcontroller = controllerManagerInstance.getController(controllerId);

			if (provisioningcontroller == null) {
				_logger.debug("provisioningcontroller not found.");
				// The missing-controller error uses a localized message from the bundle.
				throw new ApiException(messages.getString("serverServiceAdapter.errorTryingGetProvisionableControllers"));
			}

			serverService.refreshController(provisioningcontroller, session, ControllerManagerInstance.Resources.VOLUMES);
			serverService.refreshDatstoreAfterResize(session, provisioningcontroller, datastoreMoRef);
		} catch (ApiException e) {
			_logger.error("Error while trying to refreshController or refreshDatstoreAfterResize.", e);
			// An ApiException is rethrown as a new one carrying only its localized message; the
			// original is kept in the error log.
			throw new ApiException(e.getLocalizedMessage());
		} catch (ZapiException e) {
			_logger.error("Error while trying to resizeDatastore.", e);
			throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
		}

	}
	
	/**
	 * Returns whatever serverService returns, or null when the controller id is unknown; no
	 * exception is thrown here, so callers must check for null.
	 */
	public String startDatastorePropertyChangeTask(VMWareSession session, String controllerId, String datastoreMoRef) {
		
		ProvisioningController provisioningcontroller = controllerManagerInstance.getController(controllerId);
		
		if (provisioningcontroller != null) {
			return serverService.startDatastorePropertyChangeTask(session, provisioningcontroller, datastoreMoRef);
		} else {
			_logger.error("provisioningcontroller not found.");
		}
		
		return null;
	}
	
	/**
	 * Counterpart of startDatastorePropertyChangeTask: the task key and failure flag pass through
	 * unchanged, and an unknown controller is only logged.
	 */
	public void finishDatastorePropertyChangeTask(VMWareSession session, String controllerId, String datastoreMoRef, String taskKey, boolean isFailure) {
		
		ProvisioningController provisioningcontroller = controllerManagerInstance.getController(controllerId);
		
		if (provisioningcontroller != null) {
			serverService.finishDatastorePropertyChangeTask(session, provisioningcontroller, datastoreMoRef, taskKey, isFailure);
		} else {
			_logger.error("provisioningcontroller not found.");
		}
		
	}
	
	/**
	 * Checks the ReclaimSpace privilege before anything else; a null privilege result counts as
	 * not privileged.
	 */
	public Datastore getDatastoreReclaimSpaceInfo(VMWareSession session) throws ApiException {
		
		Datastore datastoreOperationResult = new Datastore();
		
		try {
			
			KaminoPrivilegeResult kaminoPrivilegeResult = serverService.isUserPrivileged(session, "ReclaimSpace", 
					"Unable to reclaim space on this datastore.");
			
			_logger.debug("kaminoPrivilegeResult.hasPrivilege() " + (kaminoPrivilegeResult != null && kaminoPrivilegeResult.hasPrivilege()));
			
			if (kaminoPrivilegeResult == null || !kaminoPrivilegeResult.hasPrivilege()) {			
				throw new ApiException(messages.getString("datastoreOperationService.vSCPermissionsError"));
			} else {
				
				Result result = serverService.getDatastoreReclaimSpaceInfo(session);
				
				// The first call only locates the controller; its id is stored before result is
				// replaced by the VM query.
				ProvisioningController provisioningController = result.getController();
				
				_logger.debug("getDatastoreReclaimSpaceInfo() provisioningController " + provisioningController);
				
				datastoreOperationResult.setControllerId(result.getController().getId());
				
				// The VMs and the datastore name shown come from this second result, not from the
				// first one.
				result = serverService.getPunchableVMs(session, provisioningController);
				
				_logger.debug("getDatastoreReclaimSpaceInfo() result " + result);
				
				datastoreOperationResult = setDatastoreFromResult(datastoreOperationResult, result);
				
				_logger.debug("getDatastoreReclaimSpaceInfo() datastoreOperationResult " + datastoreOperationResult);
				_logger.debug("getDatastoreReclaimSpaceInfo() datastoreOperationResult.getVirtualMachines().size()= " + (datastoreOperationResult.getVirtualMachines() == null ? 0 : datastoreOperationResult.getVirtualMachines().length));
				
			}
			
			return datastoreOperationResult;
			
		} catch (VSpherePrivilegeValidationException e) {
			
			_logger.error("VSpherePrivilegeValidationException in getDatastoreReclaimSpaceInfo ", e);
			
			// A failed privilege lookup becomes a generic message; the cause is kept only in the
			// log.
			throw new ApiException("Unable to determine the privilege level for the logged in user.  See the log for more details.");
		
		} catch (ZapiException e) {
			
			_logger.error("ZapiException in getDatastoreReclaimSpaceInfo ", e);
			
			throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
			
		} 
		
	}
	
	/**
	 * Same checks as getDatastoreDestroyInfo, but the VM list comes from getDestroyDatastoreVMs
	 * and each VM also carries its managed object reference.
	 */
	public Datastore getDestroyDatastoreInfo(VMWareSession session, String controllerId) throws ApiException {

		Datastore datastoreDestroyInfo = new Datastore();
		
		try {
			Result result = serverService.getDatastoreDestroyInfo(session, controllerId);
			_logger.debug("Entered in to getDatastoreDestroyInfo()");
			if (result.getController() == null) {
				_logger.error("ProvisioningController is null.");
				_logger.error("The selected datastore does not reside on any of the NetApp storage controllers " + 
						"configured in the Provisioning capability. This operation cannot be completed.");
				throw new ApiException("notNetAppDatastoreError");
			}
			
			ProvisioningController controller = result.getController();
			NtapVolume volume = result.getVolume();
			if(volume != null) {
				String volumeName = volume.getName();
				if(controller.isVFiler() && volumeName.equals(controller.getEtcVol())) {
					_logger.error("The selected volume contains the /etc directory of the vFiler.  You can not delete it.");
					throw new ApiException("volumeContainsEtcDirectory");
				}
			}
			
			datastoreDestroyInfo.setControllerId(result.getController().getId());
	
			result = serverService.getDestroyDatastoreVMs(session, result.getController());

			setVMResult(datastoreDestroyInfo, result);
			
			_logger.debug("returning datastoreDestroyInfo DatastoreName:" + datastoreDestroyInfo.getName());
			_logger.debug("returning datastoreDestroyInfo VirtualMachines size:" + (datastoreDestroyInfo.getVirtualMachines() == null ? 0 : datastoreDestroyInfo.getVirtualMachines().length));
			
			return datastoreDestroyInfo;
		}catch(ManagedObjectReferenceNotFoundException moe) {
			_logger.debug("In datastoreDestroyInfo : " + moe.getLocalizedMessage());
			// A datastore reference with no match is reported with its own message key rather than
			// as a generic failure.
			throw new ApiException("no.matching.datastore.moref.found.error");
		}
		catch (ZapiException e) {
			_logger.error("Error while trying to getDatastoreDestroyInfo.", e);
			throw new ApiException(ServerServiceExceptionUtil.getMessageForException(e));
		}
		catch(Exception e) {
			//If exception comes from lib or if it is NullPointerException
			throw new ApiException("notNetAppDatastoreError");
		}
	}
	
	/**
	 * Like setDatastoreFromResult, but also copies each VM's managed object reference; a null VM
	 * list leaves the array unset.
	 */
	private Datastore setVMResult(Datastore datastoreDestroyInfo, Result result) {
		
		datastoreDestroyInfo.setName(result.getDatastoreName());

		if(result.getVms() != null) {
			VirtualMachine[] virtualMachines = new VirtualMachine[result.getVms().size()];
			int count = 0;
			for (com.soltevo.kamino.data.VirtualMachine vm : result.getVms()) {
				VirtualMachine virtualMachine = new VirtualMachine();
				virtualMachine.setName(vm.getName());
				virtualMachine.setPowerState(vm.getPowerState());
				// Here only power state 0 is shown as "off"; every other value is shown as "on".
				virtualMachine.setDisplayPowerState(vm.getPowerState() == 0 ? "off" : "on");
				virtualMachine.setMoref(vm.getMoref());
				virtualMachines[count] = virtualMachine;
				count++;
			}

			datastoreDestroyInfo.setVirtualMachines(virtualMachines);
		}
		
		return datastoreDestroyInfo;
	}

}
