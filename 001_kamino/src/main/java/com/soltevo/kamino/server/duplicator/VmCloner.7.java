package com.soltevo.kamino.server.duplicator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.nvpf.api.model.common.Generated;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.vmware.vijava.vim25.DatastoreInfo;
import com.vmware.vijava.vim25.ManagedObjectReference;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.TaskInfo;
import com.vmware.vijava.vim25.VirtualMachineCloneSpec;
import com.vmware.vijava.vim25.VirtualMachineRelocateSpec;
import com.vmware.vijava.vim25.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.vijava.vim25.VirtualMachineRelocateTransformation;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.HostSystem;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Generated(message = "")
public class VmCloner {

	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	
	public enum ZapiFileCmd {
		NDMP, CLONE, MV
	}
	private static final Logger logger;
	private ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();
	private VcConnectionManager vcConnectionMgr;
	private ServiceInstance serviceInst;
	private Datacenter datacenter;
	private VirtualMachine firstClone;
	private VirtualMachine tempClone;
	private Map<String, Integer> hostCloneUse;
	private String repoName;
	private String containerMoref;
	private Map<String, ManagedObjectReference> datastoreName2MOR;
	VmCloneSource templateInfo;
	private ZapiFileCmd nextCpHint = ZapiFileCmd.CLONE;
	private Task masterTask = null;
	private Set<Task> cloneTasks = new HashSet<Task>();
	private Task cloneTask = null;
	int lastReDeployProgress = 0;

	private Map<String, NtapController> redeployDirs;

	/**
	 * Create multiple copies of a VMDK file on the controller.
	 * 
	 * @param vmdkFile - the file to clone
	 * @param wasMoved - has the file already been moved to exist on a volume of our choosing?
	 * @param filesToCreate - attempt this many file copies
	 * @param startingNumber - begin numbering the copies starting from this number
	 *
	 * @return list of vmdk files cloned
	 */
	private List<VmdkFile> cloneVmdkFiles(VmdkFile vmdkFile, boolean wasMoved, int filesToCreate, 
			int startingNumber, int fileNumber, int factor, int min, int max) {
		int sourceSisCloneCount = 0;
		ZapiFileCmd command = ZapiFileCmd.CLONE;
		List<VmdkFile> returnMe = Lists.newArrayList();
		int lastCloneProgress = 0;
		if (filesToCreate > 1) {
			createCloneTask();
		}
		for (int file = startingNumber; file < filesToCreate; file++) {
				if (nextCpHint.equals(ZapiFileCmd.NDMP)) {
					command = ZapiFileCmd.NDMP;
				} else {
					command = ZapiFileCmd.CLONE;
				}
			String vmNum = String.format("%04dhd", file);
			String shortDestName = vmNum + String.format("%04d", fileNumber);
			
			if (vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
				String zSourceVMDK = determineSourceFile(vmdkFile, wasMoved, sourceSisCloneCount, fileNumber);
				// destination path in the repository directory of the destination volume
				String zDestVMDK = "/vol/" + vmdkFile.getDestVolQtreePathName() + "/" + repoName + "/" + shortDestName + ".vmdk";
				try {
					zapiCpVmdk(zSourceVMDK, zDestVMDK, command, vmdkFile.getController(), vmdkFile.getCapacityInKB());
					returnMe.add(new VmdkFile("[" + vmdkFile.getDestDatastoreName() + "]" + repoName + "/" 
								+  shortDestName + ".vmdk", vmdkFile.getLocation(), vmdkFile.getControllerKey(), 
								vmdkFile.getUnitNumber(), vmdkFile.getDestDatastore(), vmdkFile.getDiskMode(), 
								vmdkFile.getController(), serviceInst, vmdkFile.getBacking(), vmdkFile.getCapacityInKB(),
								vmdkFile.getDiskId()));
				} catch (Exception e) {
					bailOut(messages.getString("vmCloner.unableToCopy") + zSourceVMDK + " " + zDestVMDK + messages.getString("vmCloner.using") + command.toString(),
							e, vmdkFile.getController().getId());
				} 
			}

			sourceSisCloneCount++;
			
			//update the clone task percent complete
			lastCloneProgress = VcInventory.updateTask(file, filesToCreate, 100, 1, 100, lastCloneProgress, cloneTask);
		
			//update the master percent complete
			lastReDeployProgress = VcInventory.updateTask(file, filesToCreate, factor, min, max, lastReDeployProgress, masterTask);

		}
		
		if (cloneTask != null) {
			logger.debug("Setting clone task to success.");
			VcInventory.completeTask(cloneTask);
		}
		
		return returnMe;
	}
	
	private VirtualMachine copyInitialUsingClone(CompletionService< VirtualMachine> cloneCompletion,
			final HostSystem defaultHost, final VmdkFile thisCloneVmxFile, final Collection< VmdkFile> vmdkFiles,
			final List< String> thisHosts, final String transform, final String tempCloneName, final int totalClones) {
		
		cloneCompletion.submit(new Callable<VirtualMachine>() {
			@Override
			public VirtualMachine call() {
				VirtualMachine newClone = createClone(defaultHost, thisHosts, vmdkFiles, thisCloneVmxFile, totalClones, tempCloneName, transform);
				return newClone;
			}
		});
		
		try {
			VcInventory.updateTask(10, masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise, thisCloneVmxFile.getController().getId());
		}

		Future< VirtualMachine> f = null;
		try {

			while (f == null) {
				f = cloneCompletion.poll(10, TimeUnit.SECONDS);
				if (f == null) {
					//was our job canceled?
					try {
						logger.debug("Waiting for clone task.  Checking to make sure we have not been canceled...");
						VcInventory.updateTask(411, masterTask);
					} catch (CancellationException ise) {
						bailOut(messages.getString("vmCloner.canceled"), ise);
					}
				} else {
					try {
						try {
							VcInventory.updateTask(15, masterTask);
						} catch (CancellationException ise) {
							bailOut(messages.getString("vmCloner.canceled"), ise);
						}
						tempClone = f.get();
						if (tempClone == null) {
							bailOut(messages.getString("vmCloner.tempCloneWasNullAfterCreate"));
						}
					} catch (ExecutionException e) {
						bailOut(messages.getString("vmCloner.errorInCreateCloneThread"), e);
					}
				}
			}
		} catch (InterruptedException e) {
			logger.info("Interrupt while waiting for createClone thread.");
		}
		
		return tempClone;
	}

	/**
	 * Create a new clone of the template VM.
	 * 
	 * @param hostSystem - default host for the clone
	 * @param hosts - ESX hosts possible for this clone process  
	 * @param vmdkFiles - disks of the clone and their destination datastores
	 * @param cloneName - name of the new clone
	 * @param transform - create a flat or sparse VMDK
	 * 
	 * @return a reference to the new VM
	 */
	private VirtualMachine createClone(HostSystem hostSystem, List<String> hosts, 
			Collection<VmdkFile> vmdkFiles, String cloneName, String transform) {
		return createClone(hostSystem, hosts, vmdkFiles, null, 0, cloneName, transform);
	}

	/**
	 * Create a new clone of the template VM.
	 * 
	 * @param hostSystem - default host for the clone
	 * @param hostVals - ESX hosts possible for this clone process
	 * @param vmdkFiles - disks of the clone and their destination datastores
	 * @param cloneVmxFile - file whose datastore holds the clone configuration, may be null
	 * @param totalClones - number of clones used to pick the configuration datastore
	 * @param cloneName - name of the new clone
	 * @param transform - create a flat or sparse VMDK
	 * 
	 * @return a reference to the new VM
	 */
	private VirtualMachine createClone(HostSystem hostSystem, List<String> hostVals, 
			Collection< VmdkFile> vmdkFiles, VmdkFile cloneVmxFile, int totalClones, String cloneName, String transform) {
		
		try {
			List<String> hosts = Lists.newArrayList();
			hosts.addAll(hostVals);
			
			ManagedObjectReference defaultDatastoreMOR = null;
			VirtualMachine returnMe = null;
			VirtualMachineRelocateSpec vmRelocateSpec = new VirtualMachineRelocateSpec();
			List<VirtualMachineRelocateSpecDiskLocator> vmrsdls = Lists.newArrayList();
			List<String> removeHosts = Lists.newArrayList();
			boolean useLeastUsed = true;

			for (VmdkFile vmdkFile : vmdkFiles) {
				if (defaultDatastoreMOR == null) {
					 defaultDatastoreMOR = vmdkFile.getDestDatastore();
				}

				VirtualMachineRelocateSpecDiskLocator vmrsdl = 
					new VirtualMachineRelocateSpecDiskLocator();
				
				vmrsdl.setDiskId(vmdkFile.getDiskId());
				vmrsdl.setDatastore(vmdkFile.getDestDatastore());
				vmrsdls.add(vmrsdl);

				List<String> dsHosts = DatastoreUtil.getHostMorValues(serviceInst, vmdkFile.getDestDatastore());
				
				if (!dsHosts.isEmpty()) {
					for (String host : hosts) {
						if (!dsHosts.contains(host) && !removeHosts.contains(host)) {
							removeHosts.add(host);
							logger.debug(host + " does not have access to " + vmdkFile.getDestDatastore().get_value() + " (destination Datastore).  This host will be disqualified.");
						}
					}
				} else {
					logger.error("Host list for " + vmdkFile.getDestDatastore().get_value() + " was empty.");
					useLeastUsed = false;
				}
				
				if (vmdkFile.getDatastore() != null) {
					dsHosts = DatastoreUtil.getHostMorValues(serviceInst, vmdkFile.getDatastore());
					
					if (!dsHosts.isEmpty()) {
						for (String host : hosts) {
							if (!dsHosts.contains(host) && !removeHosts.contains(host)) {
								removeHosts.add(host);
								logger.debug(host + " does not have access to " + vmdkFile.getDatastore().get_value() + " (source Datastore).  This host will be disqualified.");
							}
						}
					} else {
						logger.error("Host list for " + vmdkFile.getDatastore().get_value() + " was empty.");
						useLeastUsed = false;
					}
				} else {
					logger.error("vmdkFile.getDatastore() returned null.");
					useLeastUsed = false;
				}
			}
			
			VirtualMachineRelocateSpecDiskLocator[] disks = 
				new VirtualMachineRelocateSpecDiskLocator[vmrsdls.size()];
			
			disks = vmrsdls.toArray(disks);
			
			vmRelocateSpec.setDisk(disks);
			
			//remove any hosts that are not able to handle this work
			for (String host : removeHosts) {
				if (hosts.contains(host)) {
					hosts.remove(host);
				}
			}
			
			if (cloneVmxFile != null) {
				String configDS = cloneVmxFile.getCurrentDatastoreNameNoUpdate(totalClones);
				if (configDS != null) {
					ManagedObjectReference datastoreMOR = DatastoreUtil.getDatastoreMOR(configDS, datacenter, datastoreName2MOR);
					if (datastoreMOR == null) {
						datastoreMOR = cloneVmxFile.getDestDatastore();
						if (datastoreMOR == null) {
							bailOut(messages.getString("vmCloner.unableFindDestinationDatastore") + cloneVmxFile);
						}
					}
					vmRelocateSpec.setDatastore(datastoreMOR);
				} else {
					vmRelocateSpec.setDatastore(cloneVmxFile.getDestDatastore());
				}
			} else {
				vmRelocateSpec.setDatastore(defaultDatastoreMOR);
			}
			
			//choose the host for the clone
			if (!hosts.isEmpty()) {

				//first try the host that owns the source VM
				try {
					ManagedObjectReference mor = templateInfo.getHost().getMOR();
					if (hosts.contains(mor.get_value())) {
						HostSystem sourceHostSystem = (HostSystem)VcInventory.getMo(serviceInst, mor);
						if (VcInventory.hostHealthy(sourceHostSystem) ) {
							logger.debug(sourceHostSystem.getName() + " owns the source VM.  This is our new default.");
							hostSystem = sourceHostSystem;
						}
					}
				} catch (Exception e) {
					logger.warn("The host that owns this VM was not suitable for cloning.  A different host will be used.");
				}
				
					if (useLeastUsed) {
						
						synchronized(hostCloneUse) {
							String morVal = getLeastUsedHost(hosts, hostCloneUse);
							if (morVal != null) {
								int count = hostCloneUse.get(morVal);
								count++;
								hostCloneUse.put(morVal, count);
								
								try {
									HostSystem sourceHostSystem = 
										(HostSystem)VcInventory.getMo(serviceInst, 
											String.format("HostSystem:%s",  morVal));
									
									if ( VcInventory.hostHealthy(sourceHostSystem) ) {
										logger.debug(sourceHostSystem.getName() + " was reported as the least used.");
										hostSystem = sourceHostSystem;
									}
								} catch (Exception e) {
									logger.warn("The host reported as the least used was not suitable for cloning.  A different host will be used.");
								}
							}
						}
					}
			} else {
				logger.error("No hosts could be found with access to all required datastores.  Using host containing default datastore.");
				List<String> dsHosts = DatastoreUtil.getHostMorValues(serviceInst, defaultDatastoreMOR);
				if (!dsHosts.isEmpty()) {
					hostSystem = (HostSystem)VcInventory.getMo(serviceInst, 
							String.format("HostSystem:%s",  dsHosts.get(0)));
				}
			}
			vmRelocateSpec.setHost(hostSystem.getMOR());
			vmRelocateSpec.setPool(VcInventory.getResourcePool(serviceInst, containerMoref, hostSystem.getParent()).getMOR());
			
			if (transform != null) {
				if (transform.equals("flat")) 
					vmRelocateSpec.setTransform(VirtualMachineRelocateTransformation.flat);
				else if (transform.equals("sparse")) 
					vmRelocateSpec.setTransform(VirtualMachineRelocateTransformation.sparse);
				else
					logger.error(new StringBuilder().append("createClone error, transform of ").
							append(transform).append(" is not valid.  transform must be \"").append("flat").
							append("\" or \"").append("sparse").append("\".").toString());
			}
			
			VirtualMachineCloneSpec vmCloneSpec = new VirtualMachineCloneSpec();
			vmCloneSpec.setLocation(vmRelocateSpec);
			vmCloneSpec.setPowerOn(false);
			vmCloneSpec.setTemplate(false);
			
			if (firstClone != null && templateInfo.getVmSnapshot() != null) {
				vmCloneSpec.setSnapshot(templateInfo.getVmSnapshot().getMOR());
			}
			
			Task task = null;
			synchronized(serviceInst) {
				VirtualMachine source = (firstClone != null ? firstClone : templateInfo.getVirtualMachine());
				task = EsxHostTaskManager.cloneVM(source, cloneName, vmCloneSpec, templateInfo);					
			}
			
			if (task != null) { 
				synchronized(cloneTasks) {
					cloneTasks.add(task);
				}
			} 
			String ti = VcInventory.waitOnTask(task);
			if (task != null && cloneTasks.contains(task)) {
				synchronized(cloneTasks) {
					cloneTasks.remove(task);
				}
			}
			
			String reason = null;
			if (!ti.equals("success")) {
				try {
					TaskInfo info = task.getTaskInfo();
					reason = info.getError().getLocalizedMessage();
					logger.error("Create clone (" + info.getDescriptionId() + ") ended with : " 
							+ info.getState().toString() + " because " + reason);
				} catch (Exception e) {
					logger.error("Create clone failed (" + ti + ").");
				}
			}
			
			try {
				returnMe = (VirtualMachine)MorUtil.createExactManagedObject(serviceInst.getServerConnection(), 
						(ManagedObjectReference) task.getTaskInfo().getResult());
			} catch (Exception e) {
				bailOut(messages.getString("vmCloner.unableGetMOROnCreateClone"), e, cloneVmxFile.getController().getId());
			}
			
			if (returnMe == null) {
				VcInventory.setTaskDescription(masterTask, reason);
				throw new RuntimeException(reason);
			}
			
			return returnMe;
		} catch (Exception e) {
			logger.fatal("Inner thread Exception encountered in createClone!", e);
			throw new RuntimeException(e);
		}
	}

	private void deleteClone(VirtualMachine vmToWhack) {
		Task task = null;
		try {
			task = vmToWhack.destroy_Task();
		} catch (Exception e) {
			logger.error("failed to delete temporary clone.", e);
		}
		
		String ti = null;
		
		ti = VcInventory.waitOnTask(task);
		if (!ti.equals("success")) {
			try {
				vmToWhack.destroy_Task();
			} catch (Exception e) {
				logger.error("failed to delete temporary clone on second try.", e);
			}
		}
	}

	private String getLeastUsedHost(List<String> validHosts, Map<String, Integer> hostCounts) {
		List<String> hosts = Lists.newArrayList(hostCounts.keySet());
		List<Integer> counts = Lists.newArrayList(hostCounts.values());
		TreeSet<Integer> sorted = Sets.newTreeSet(counts);
		Object[] sortedArray = sorted.toArray();
		int max = sortedArray.length;
		String canidate = null;
		if (max > 0) {
			for (int y = 0; y < max; y++) {
				// several hosts may share the same count
				for (int i = 0; i < counts.size(); i++) {
					if (!counts.get(i).equals(sortedArray[y])) {
						continue;
					}
					canidate = hosts.get(i);
					logger.trace("getLeastUsedHost y = " + y + " canidate is " + canidate);
					if (validHosts.contains(canidate)) {
						logger.debug("getLeastUsedHost returning (" + y + ") " + canidate);
						return canidate;
					}
				}
			}
		} 
		
		return null;
	}
	
	/**
	 * Find the controller that owns the volume of the file's datastore and attach it to the file.
	 * 
	 * @param file - the VMDK file to update
	 */
	private void updateController(VmdkFile file) {
		updateController(file, null);
	}
	
	/**
	 * Find the controller that owns the volume of the file's datastore and attach it to the file.
	 * 
	 * @param file - the VMDK file to update
	 * @param datastoreController - cache of datastores already mapped to controllers, may be null
	 */
	private void updateController(VmdkFile file, Map<ManagedObjectReference, NtapController> datastoreController) {
		logger.debug("updateController (enter)");
		if ( (datastoreController==null) || (!datastoreController.containsKey(file.getDatastore())) ) {
			Datastore ds = (Datastore)VcInventory.getMo(vcConnectionMgr.getServiceInstance(), file.getDatastore());
			DatastoreInfo dsInfo = ds.getInfo();
			for (NtapController controller : controllerManager.getControllers()) {
				controller = controllerManager.getController(controller.getId());
				if (controller.getVolumes() == null || controller.getVolumes().isEmpty()) {
					try {
						controllerManager.updateVolumes(controller.getId());
					} catch (Exception ex) {
						logger.error("updateController: unable to load volumes for " + controller, ex);
					}
				}
				logger.debug("Checking if controller named " + controller.getName() + " has datastore named " + dsInfo.getName());
				String volName = null;
				if ( dsInfo instanceof NasDatastoreInfo ) { 
					// ask the controller for the volume behind this NAS datastore
					volName = DatastoreUtil.getDSVolumeName(controller, (NasDatastoreInfo)dsInfo);
				} else {
					volName = file.getVol();
				}
				
				if (volName != null) {
					logger.debug("Updating volume named " + volName);
					try {
						controllerManager.updateVolume(controller.getId(), volName);
					} catch (Exception ex) {
						logger.error("updateController: unable to load volume for "+controller, ex);
					}
				}
				if (controller.owns(volName)) {
					file.setController(controller);
					file.setLocation(VmdkFile.FileLocation.THIS_CONTROLLER);
					if ((datastoreController!=null) && (!datastoreController.containsKey(file.getDatastore())))  {
						try {
							this.controllerManager.mkdir(controller.getId(), 
								"/vol/" + file.getVolAndQtree() + "/" + repoName);
							redeployDirs.put("/vol/" + file.getVolAndQtree() + "/" + repoName, controller);
						} catch (Exception e) {
							bailOut(messages.getString("vmCloner.errorCreatingDirectory") + "/vol/" + file.getVolAndQtree() + "/" + repoName, e, controller.getId());
						}
						datastoreController.put(file.getDatastore(), controller); 
					}
					break;
				} else {
					logger.error("Controller named " + controller.getName() + " does not own volume named " + volName);
				
					logger.error("Current volumes on controller: " + controller.getVolumes());
				}
			}
		} else {
			//datastore already mapped to its controller
			file.setController(datastoreController.get(file.getDatastore()));
			file.setLocation(VmdkFile.FileLocation.THIS_CONTROLLER);
		}
		logger.debug("updateController (exit)");
	}
}
