package com.soltevo.kamino.server;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.ProvisioningPrivilege;
import com.soltevo.kamino.data.Result;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.VirtualMachineFile;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.lockmanager.AcquireLockException;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSphereConfiguration;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.vmware.vijava.vim25.HostVmfsVolume;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.VirtualMachinePowerState;
import com.vmware.vijava.vim25.VmfsDatastoreInfo;
import com.vmware.vijava.vim25.mo.ClusterComputeResource;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.Folder;
import com.vmware.vijava.vim25.mo.HostSystem;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import org.apache.log4j.Logger;

public class ServerServiceImpl extends HttpServlet {
	private static Logger logger = Logger.getLogger(ServerServiceImpl.class);
	private static ControllerManager controllerManager;
	private final SharedSubPluginContext spContext;
	// Guards the selection of distribution controllers
	private static final Object CONTROLLER_SYNC = new Object();


	public Set<ProvisioningController> getDistributionControllers(ProvisioningController source, String aggrType, Long maxAggrSize) throws ZapiException {
		String prefix = "getDistributionFilers(" + source.getName() + ", " + aggrType + ", " + maxAggrSize + "): ";
		logger.debug(prefix + "enter with Source=" + source.getName() + " aggrType = " + aggrType + " maxAggrSize = " + maxAggrSize );
		Set<ProvisioningController> provisioningControllers = new HashSet<ProvisioningController>();
		// With a null aggrType the method returns an empty set rather than throwing.
		if (aggrType == null) {
			logger.warn(prefix + "Unable to look for controllers with aggrType of null.  Perhaps this is a direct connect filer.");
		}
		else {
			// Filtering runs under a class-wide lock, so concurrent callers pick distribution
			// controllers one at a time.
			synchronized (CONTROLLER_SYNC) {

				provisioningControllers = getControllersWithAggregates(aggrType, maxAggrSize);
				
				Iterator<ProvisioningController> pcIterator = provisioningControllers.iterator();

				// Only controllers running the same OnTap version string as the source are kept.
				// The comparison is an exact string match.
				String sourceVersion = source.getModel().getVersion();
				while (pcIterator.hasNext()) {
					ProvisioningController provController = pcIterator.next();
					NtapFiler ntapFiler = (NtapFiler)provController.getModel();
					Set<String> licenses = ntapFiler.getLicenses();
					// Candidates are removed in order: no snapmirror license, no nfs license,
					// version mismatch, and then the remote SnapMirror availability check. The
					// cheap local checks come first, so the remote call is only made for
					// controllers that pass them all.
					if (!licenses.contains("snapmirror")) {
						logger.warn(prefix + "SnapMirror is not licensed on " + ntapFiler.getName() + ", skipping");
						pcIterator.remove();
						continue;
					}

					if (!licenses.contains("nfs")) {
						logger.warn(prefix + "NFS is not licensed on " + ntapFiler.getName() + ", skipping");
						pcIterator.remove();
						continue;
					}

					if (sourceVersion.equals(ntapFiler.getVersion()) == false) {
						logger.warn(prefix + "OnTap version from " + ntapFiler.getName() + ":" + ntapFiler.getVersion() + " does not match " + sourceVersion);
						pcIterator.remove();
						continue;
					}
					try {
						if (! controllerManager.isSnapMirrorAvailable(ntapFiler.getId()) ) {
							logger.debug(prefix + ntapFiler.getName() + "'s SnapMirror is not available.");
							pcIterator.remove();
						}
					}catch (Exception e) {
						logger.error(e.getMessage(), e);
						pcIterator.remove();
					}
				}
			}
		}
		logger.debug(prefix + "exit");
		return provisioningControllers;
	}



	public com.soltevo.kamino.data.VirtualMachine getVirtualMachineReclaimSpaceInfo (VMWareSession session) throws ZapiException {
		logger.debug("Enter getVirtualMachineReclaimSpaceInfo");
		try {
			ServiceInstance si = getServiceInstance(session);
			VirtualMachine vm = (VirtualMachine) VcInventory.getMo(si, session.getMoref());
			com.soltevo.kamino.data.VirtualMachine source = getTemplateInfo(session, session.getMoref(), null);
			List<NtapController> controllers = new ArrayList<NtapController>(
					getRawControllers().values());
			List<String> punchableFileNames = VcInventory.getPunchableFileNames(vm, controllers);
			// A file is marked punchable when its name contains any punchable name as a substring,
			// so one entry can match several files.
			for (VirtualMachineFile file : source.getFiles()) {
				for(String punchableName : punchableFileNames) {
					if( file.getName().contains(punchableName)) {
						file.setPunchable(true);
					}
				}
			}
			logger.debug("Exit getVirtualMachineReclaimSpaceInfo");
			return source;
		} catch (ZapiException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error("getVirtualMachineReclaimSpaceInfo: caught exception.  Message will be added to ZapiException and thrown.", ex);
			throw new ZapiException(ex);
		}
	}

	public Result getDatastoreReclaimSpaceInfo (VMWareSession session) throws ZapiException {
		logger.debug("Enter getDatastoreReclaimSpaceInfo");
		Result result = new Result();
		boolean authenticationError = false;

		ServiceInstance si = getServiceInstance(session);
		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		//find controller which is a match

		Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());
		String dsName = ds.getSummary().getName();

		for (NtapController controller : getRawControllers().values()) {
			ProvisioningController provController = cmi.getController(controller.getId());
			try {
				// Non-NFS datastores throw error 19. It is rethrown below, so the first controller
				// checked aborts the whole search.
				if( ! "NFS".equals(ds.getSummary().getType()) && ! "NFS41".equals(ds.getSummary().getType())) {
					throw new ZapiException(19);
				}
				String volumeName = DatastoreUtil.getDSVolumeName(controller, (NasDatastoreInfo) ds.getInfo());

				// The volume is refreshed before the ownership check, so owns() sees current data
				// for this controller.
				controllerManager.updateVolume(controller.getId(), volumeName);

				if (controller.owns(volumeName)) {
					// Owning the volume is not enough; the session's controller user also needs
					// MODIFY_STORAGE, or error 20 is raised with that username.
					if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
						throw new ZapiException(20, provController.getUsername());
					}
					result.setController(provController);
					break;
				}
			} catch (ZapiException ex) {
				// Types 3, 19 and 20 end the search at once. Any other Zapi failure only skips
				// this controller, but an "Authorization failed" message is remembered.
				if (ex.getExceptionType() == 3
						|| ex.getExceptionType() == 20
						|| ex.getExceptionType() == 19) {
					throw ex;
				} else {
					String exceptMess = ex.getMessage();
					if(exceptMess.contains("Authorization failed")){
						logger.debug(controller.getName() + " cannot be authenticated.  Perhaps the password has changed.");
						authenticationError = true;
					}
					logger.debug("Unable to load volume for datastore (" + dsName + ") on filer (" + controller.getName() + ")");
				}
			} catch (Exception ex) {
				logger.debug("Unable to load volume for datastore (" + dsName + ") on filer (" + controller.getName() + ")");
				logger.debug("Received an exception other than ZapiException", ex);
			}
		}

		// An authorization failure on any controller is reported as error 17 even if another
		// controller would have matched. This check runs before the not-found check.
		if (authenticationError) {
			throw new ZapiException(17);
		}

		// No controller owned the datastore's volume, so it is reported as error 8, meaning not on
		// NetApp storage.
		if (result.getController() == null) {
			logger.debug("The datastore is not on netapp storage");
			logger.debug("Exit getDatastoreReclaimSpaceInfo.");
			throw new ZapiException(8);
		}


		logger.debug("Exit getDatastoreReclaimSpaceInfo");
		return result;
	}

	public Result getPunchableVMs (VMWareSession session, ProvisioningController controller) throws ZapiException {
		logger.debug("Enter getPunchableVMs.");
		Map<String, com.soltevo.kamino.data.VirtualMachine> punchableMap = null;

		ServiceInstance serviceInst = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);
		NtapController ntapController = controller.getModel();
		logger.debug("building DatastoreUtil with controller info: " + ntapController.getName());

		DatastoreUtil du = null;
		try {
			du = new DatastoreUtil(vcConnection, ntapController, session.getMoref());
		} catch (IllegalStateException e) {
			logger.error("IllegalStateException creating DatastoreUtil", e);
		} catch (RemoteException e) {
			logger.error("RemoteException creating DatastoreUtil", e);
		}
		logger.debug("finished building DatastoreUtil" );

		// If DatastoreUtil could not be built, the failure is only logged and the method falls
		// through to error 8.
		if(du != null) {
			try {
				punchableMap = du.getPunchableVMs();
			} catch (IllegalStateException ex) {
				// Datastore is not owned by controller
				logger.debug(ntapController.getName() + " didn't own " + session.getMoref());
			} catch (ZapiException ex) {
					// Authorization failures are reported as error 17 so the caller can tell them
					// apart from other Zapi errors.
					if (ex.getMessage() != null && ex.getMessage().contains("Authorization failed")) {
						throw new ZapiException(17);
					}
					throw ex;
			} catch (Exception ex) {
					throw new ZapiException(ex);
			} finally {
				vcConnection.cleanUp();
			}

			if(punchableMap != null) {
				logger.debug("Exit getPunchableVMs.");
				Result result = new Result();
				result.setVms(Lists.newArrayList(punchableMap.values()));
				return result;
			}
		}

		logger.debug("The datastore is not on netapp storage");
		logger.debug("Exit getPunchableVMs.");
		throw new ZapiException(8);
	}

	public void reclaimSpace (VMWareSession session) throws ZapiException {
		logger.debug("Enter reclaimSpace (VirtualMachine)");
		ServiceInstance si = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(si);
		// The set already holds the session moref, so the add on the next line changes nothing.
		// The lock covers the single VM.
		Set<String> morefs = Sets.newHashSet(session.getMoref());
		morefs.add(session.getMoref());
		// Acquisition happens inside the try, so an AcquireLockException is reported as error 28.
		// The finally block calls release whether or not the lock was actually acquired.
		ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.RECLAIM_SPACE, session, morefs);
		try {
			lock.acquire();
			List<NtapController> controllers = new ArrayList<NtapController>(
					getRawControllers().values());
			VcInventory.punchVM(si, session.getMoref(), controllers);
		} catch(AcquireLockException ex) {
			throw new ZapiException(28);
		} catch (ZapiException ex) {
			logger.error("Unable to reclaim space", ex);
			throw ex;
		} catch (IllegalStateException e) {
			logger.error("IllegalStateException: " + e.getMessage());
		} catch (RemoteException e) {
			logger.error("RemoteException creating DatastoreUtil", e);
		} catch (Exception ex) {
			logger.error("reclaimSpace failed with Exception.", ex);
		} finally {
			lock.release();
			vcConnection.cleanUp();
		}
		logger.debug("Exit reclaimSpace.");
	}

	public void reclaimSpace (VMWareSession session, ProvisioningController provController) throws ZapiException {
		logger.debug("Enter reclaimSpace (Datastore).");
		NtapController ntapController = provController.getModel();
		logger.debug("building DatastoreUtil with controller info: " + ntapController.getName());



		ServiceInstance si = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(si);
		// The lock covers the datastore and every VM on it, so a VM-level reclaim on any of those
		// VMs collides with this one. If the datastore lookup returns null, only the datastore
		// moref is locked.
		Set<String> morefs = Sets.newHashSet(session.getMoref());
		Datastore datastore = (Datastore) VcInventory.getMo(si, session.getMoref());
		if (datastore != null) {
			for(VirtualMachine vm : datastore.getVms()) {
				morefs.add(VcInventory.getMoRef(vm.getMOR()));
			}
		}
		ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.RECLAIM_SPACE, session, morefs);
		try {
			//this shuts down the VMs and then powers them back up
			List<com.soltevo.kamino.data.VirtualMachine> previouslyPoweredOnVMs = VcInventory.shutDownGuestOsAndVm(si, datastore, VirtualMachinePowerState.poweredOff);
			lock.acquire();
			DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, session.getMoref());
			logger.debug("finished building DatastoreUtil" );
			du.punchVMs();
			// This runs only when punchVMs succeeds. Any exception skips it, and the VMs shut down
			// above stay powered off.
			VcInventory.powerVms(si, previouslyPoweredOnVMs, VirtualMachinePowerState.poweredOn);
		} catch(AcquireLockException ex) {
			throw new ZapiException(28);
		} catch (ZapiException ex) {
			logger.error("Unable to reclaim space", ex);
			throw ex;
		} catch (IllegalStateException e) {
			logger.error("IllegalStateException creating DatastoreUtil", e);
		} catch (RemoteException e) {
			logger.error("RemoteException creating DatastoreUtil", e);
		} catch (Exception ex) {
			logger.error("reclaimSpace failed with Exception.", ex);
		} finally {
			lock.release();
			vcConnection.cleanUp();
		}
		logger.debug("Exit reclaimSpace (Datastore).");
	}

	public boolean shouldCheckAlignment () {
		return UserPreferences.getInstance().checkAlignment();
	}
	
	public Map<String, Boolean>checkAlignment (VMWareSession session) throws ZapiException {
		logger.debug("Enter checkAlignment");
		VSphereConfiguration config = spContext.getVSphereConfiguration();
		// connection needs serviceURL and username/passwd
		ServiceInstance si;
		String vcPassword;
		try {
			logger.debug("Building the ServiceInstance with url (" + config.getServiceURL() + ") and username (" + config.getUsername() + ")");
			// This connects with the stored vSphere configuration credentials, not the session's
			// own connection. The same password is also passed on to the alignment check.
			si = new ServiceInstance(config.getServiceURL(), config.getUsername(), config.getPassword(), false);
			vcPassword = config.getPassword();
		} catch (Exception ex) {
			logger.error("Failed to build the ServiceInstance", ex);
			throw new ZapiException(ex);
		}
		
		Map<String, Boolean>returnMe;
		try {
			List<NtapController> controllers = new ArrayList<NtapController>(
					getRawControllers().values());
			returnMe = VcInventory.checkAlignment(si, session.getMoref(), controllers, vcPassword);

		} catch (ZapiException ex) {
			logger.error("Unable to check alignment", ex);
			throw ex;
		} catch (Exception ex) {
			logger.error("Exception creating DatastoreUtil", ex);
			throw new ZapiException(ex);
		}
		logger.debug("Exit checkAlignment");
		return returnMe;
	}

	public List<String> getMountedDatastoresMorefOnHost (VMWareSession session) throws ZapiException {
		logger.info("getMountedDatastoresMorefOnHost - starts.");
		ServiceInstance si = getServiceInstance(session);
		HostSystem hs = (HostSystem) VcInventory.getMe(si, session.getMoref());

		logger.debug("getMountedDatastoresMorefOnHost  - Attempting to find mountable datastores for host: " + hs.getName());
		List<String> dsMorefs = Lists.newArrayList();
		try {
			for(Datastore ds : hs.getDatastores()) {
				dsMorefs.add(VcInventory.getMoRef(ds.getMOR()));
			}
		} catch (RemoteException ex) {
			logger.error("Failed to build the host datastores", ex);
			throw new ZapiException(ex);
		}
		logger.debug("getMountedDatastoresMorefOnHost - finished. Total datastores mounted: " + dsMorefs.size());
		return dsMorefs;
	}

	public List<com.soltevo.kamino.data.Datastore> getMountableDatastores (VMWareSession session) throws ZapiException {
		logger.debug("Enter getMountableDatastores");
		List<com.soltevo.kamino.data.Datastore> datastores = Lists.newArrayList();

		ServiceInstance si = getServiceInstance(session);
		HostSystem hs = (HostSystem) VcInventory.getMe(si, session.getMoref());
		Datacenter datacenter = VcInventory.getDatacenter(hs);
		logger.debug("Datastore's datacenter: " + datacenter.getName());

		logger.debug("Attempting to find mountable datastores for host: " + hs.getName());
		List<String> dsMorefs = Lists.newArrayList();
		try {
			for(Datastore ds : hs.getDatastores()) {
				dsMorefs.add(VcInventory.getMoRef(ds.getMOR()));
			}
		} catch (RemoteException ex) {
			logger.error("Failed to build the host datastores", ex);
			throw new ZapiException(ex);
		}
		String clusterName = null;
		if (hs.getParent() instanceof ClusterComputeResource) {
			clusterName = ((ClusterComputeResource) hs.getParent()).getName();
			
		} 
		try {
			// The cache stays alive for this one listing pass only.
			DatastoreUtil.initStorageDeviceInfoCache();
			Map<String, com.soltevo.kamino.data.Datastore> datastoreMap = Maps.newHashMap();
			List<NtapController> controllers = new ArrayList<NtapController>(
					getRawControllers().values());

			Set<String> exportedIps = new HashSet<String>();
			
			// Only the first character of the version is used. For example, "6.7.0" gives 6 and
			// "10.0" gives 1.
			int esxHostMajorVersion = Integer.parseInt(hs.getConfig().getProduct().getVersion().substring(0, 1));
			for (Datastore ds : DatastoreUtil.getDatastores(si, datacenter)) {
				int myDatastoreVersion = 0;
				String dsMoref = VcInventory.getMoRef(ds.getMOR());

				// Datastores already mounted on this host are never offered again.
				if (dsMorefs.contains(dsMoref)) {
					// If the datastore is already attached to the host, ignore it.
					continue;
				}
				
				com.soltevo.kamino.data.Datastore datastore;
				// If a moref repeats in the datacenter listing, the datastore built the first time
				// is reused. In that case myDatastoreVersion stays 0, so the version check always
				// passes for the repeat.
				if (datastoreMap.containsKey(dsMoref)) {
					datastore = datastoreMap.get(dsMoref);
				} else {

					if (ds.getInfo() instanceof VmfsDatastoreInfo) {
						VmfsDatastoreInfo dsIn = (VmfsDatastoreInfo)ds.getInfo();
						HostVmfsVolume vmfsIn = dsIn.getVmfs();
						// The VMFS major version uses the same first-character rule as the host
						// version. For example, VMFS "5.61" gives 5.
						myDatastoreVersion = Integer.parseInt(vmfsIn.getVersion().substring(0, 1));
					} else {
							//nfs datastores are not versioned, so assume they are reachable by all hosts
							myDatastoreVersion = esxHostMajorVersion;
					}
					
					datastore = DatastoreUtil.buildDatastore(si, dsMoref);
					datastoreMap.put(dsMoref, datastore);
				}
				
				logger.debug(String.format("Checking if datastore named %s is available for mounting", datastore.getName()));
				if (! datastore.isAccessible()) {
					continue;
				}
				
				// The cluster name is set only when one of the datastore's hosts is in the host's
				// cluster. clusterName is null when the host is not in a cluster.
				boolean isInCluster = isDatastoreInCluster(si, ds.getHost(), clusterName);
				if (isInCluster) {
					datastore.setClusterName(clusterName);
				} 
				
				// Example: a host on major version 6 accepts VMFS 5 and 6 datastores but rejects a
				// VMFS 7 datastore.
				if (esxHostMajorVersion >= myDatastoreVersion) {
					// only datastores whose version the host supports
					datastores.add(datastore);
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to build the datastores", ex);
			throw new ZapiException(ex);
		} finally {
			// The storage device cache is flushed even on failure, so the next call starts from a
			// fresh init.
			DatastoreUtil.flushStorageDeviceInfoCache();
		}
		logger.debug("Exit getMountableDatastores");
		return datastores;
	}


	public String mountFGdatastore(VMWareSession session, String filerId,
			String volName, DatastoreProtocol protocol, String podMoref) throws Exception {
		logger.debug("mountFGdatastore: Started.");

		ServiceInstance si = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(si);

		try {			
			Datacenter datacenter = VcInventory.getDatacenter(VcInventory.getMe(
					vcConnection.getServiceInstance(), session.getMoref()));
			Map<String, NtapController> controllers = getRawControllers();
			NtapController controller = controllers.get(filerId);
			DatastoreUtil du = new DatastoreUtil(vcConnection, controller, session.getMoref(), DatastoreProtocol.NFS, true);
			du.mountFGDatastores(volName, protocol);
			// The volume is refreshed after mounting so the controller data includes the newly
			// mounted volume.
			controllerManager.updateVolume(controller.getId(), volName);

			Datastore datastore = null;
			datastore = DatastoreUtil.getDatastoreMountedAsVolume(volName, controller, datacenter);

			logger.debug("mountFGdatastore: Finished.");
			// Adding the datastore to a storage pod is best effort. A failed task or a
			// RemoteException is only logged, and the mount still returns the datastore moref.
			if (podMoref != null) {
				logger.debug("found podMoref as " + podMoref);
				try {
					Folder storagePod = (Folder) VcInventory.getMo(si, podMoref);
					logger.debug("storage pod as " + storagePod);
					ManagedEntity[] entities = new ManagedEntity[1];
					entities[0] = (ManagedEntity) datastore;
					Task task = storagePod.moveIntoFolder_Task(entities);
					VcInventory.waitOnTask(task);
					if (task.getTaskInfo().getState().equals(TaskInfoState.success)) {
						logger.debug(String.format("Added datastore %s to datastore cluster", datastore.getName()));
					} else {
						logger.error(String.format("Failed to add datastore to datastore cluster: %s",VcInventory.getReason(task.getTaskInfo())));
					}
				} catch (RemoteException ex) {
					logger.error("Unable to add datastore to storage pod", ex);
				}
			} 
			// The value returned is the moref value of the datastore found mounted for this
			// volume.
			return datastore.getMOR().get_value();

		} catch (Exception ex) {
			logger.error("mountDatastores failed with Exception.", ex);
			throw ex;
		}

	}

}
