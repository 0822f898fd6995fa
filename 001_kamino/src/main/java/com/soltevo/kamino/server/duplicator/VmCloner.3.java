package com.soltevo.kamino.server.duplicator;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.Initiator;
import com.soltevo.kamino.data.LoggerLogLevel;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.data.spec.SpecUtil;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.nvpf.api.model.common.Generated;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.vmware.vijava.vim25.InvalidProperty;
import com.vmware.vijava.vim25.ManagedObjectReference;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.RuntimeFault;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.VirtualDevice;
import com.vmware.vijava.vim25.VirtualDeviceConfigSpec;
import com.vmware.vijava.vim25.VirtualSCSIController;
import com.vmware.vijava.vim25.mo.CustomFieldsManager;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.FileManager;
import com.vmware.vijava.vim25.mo.Folder;
import com.vmware.vijava.vim25.mo.HostSystem;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ManagedObject;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Generated(message = "")
public class VmCloner {
	private static ResourceBundle messages =
			ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	public static String prodName = messages
			.getString("vmCloner.provisioningAndCloningCapability");
	public static String version = BuildInfo.getBuildVersion();
	public static String VM_CLONER_TASK_ID;
	public static String CUST_SOURCE;
	public static String CUST_GROUP;
	public static String CUST_DEPLOY;
	private LinkedBlockingQueue<TaskRequest> workToDo;
	private ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands;
	private ArrayBlockingQueue<ManagedObjectReference> finishedQueue;

	public static enum ZapiFileCmd {
		NDMP,
		CLONE,
		MV
	}

	int cloneRequests = 0;
	private volatile KaminoSemaphore allStop = new KaminoSemaphore();
	ThreadGroup esxHostThreads;
	private final ExecutorService exePool;
	private static final Logger logger;
	private ControllerManager controllerManager = ControllerManagerInstance.getInstance()
			.getControllerManager();
	Map<String, Integer> custFields;
	private VcConnectionManager vcConnectionMgr;
	private ServiceInstance serviceInst;
	private Datacenter datacenter;
	private CustomFieldsManager custFieldMgr;
	private FileManager fileMgr;
	private String vcUname;
	private VirtualMachine firstClone;
	private VirtualMachine tempClone;
	private Map<String, Integer> hostCloneUse;
	private String repoName;
	private HashSet<String> vNets;
	private String containerMoref;
	private Map<String, ManagedObjectReference> datastoreName2MOR;
	TaskRequest copyTemplateReconfigRequest;
	List<VirtualDevice> nonDiskDevices;
	VmCloneSource templateInfo;
	private ZapiFileCmd nextCpHint = ZapiFileCmd.CLONE;
	private Task masterTask = null;
	private Task cloneTask = null;
	private ArrayBlockingQueue<String> taskIdQueue;
	boolean esx35Found = false;
	ManagedObjectReference snapshotMOR = null;
	private boolean cloneUsedVCenterCloneForInitialCopy = false;
	private boolean cloneUsedVCenterCloneForOtherCopy = false;
	private static final String NFS41 = "NFS41";
	private String nfsType = "NFS";

	private void create(CloneSpec cloneSpec, ArrayBlockingQueue<String> taskIdQueue) {
		Integer numClones = Integer.valueOf(cloneSpec.getClones().keySet().size());
		this.containerMoref = cloneSpec.getContainerMoref();
		this.taskIdQueue = taskIdQueue;

		StringBuilder message = new StringBuilder("Provisioning Capability (create) v"
				+ version + ":");
		message.append("\n vcUserId: " + this.vcUname);
		message.append("\n VMware Version:" + this.serviceInst.getAboutInfo().getVersion()
				+ " Build: "
				+ this.serviceInst.getAboutInfo().getBuild()
				+ " API: "
				+ this.serviceInst.getAboutInfo().getApiVersion());
		logger.debug(message.toString());

		logger.debug("  VmSpec: ");
		logger.debug("         templateMoref  : " + cloneSpec.getTemplateMoref());
		logger.debug("         containerMoref : " + this.containerMoref);
		logger.debug("         snapshotMoref : " + cloneSpec.getSnapshotMoref());
		logger.debug("         destFolderMoref:" + cloneSpec.getDestVmFolderMoref());
		logger.debug("         vmTransform    : " + cloneSpec.getVmTransform());
		logger.debug("         number vm clones: " + numClones.toString());
		logger.debug("         number files per clone: " + cloneSpec.getFiles().size());

		List<String> emsLines = Lists.newArrayList();
		String emsLine = null;
		int vmPer = 0;
		for (VmFileSpec vmFile : cloneSpec.getFiles()) {
			logger.debug("  VmFileSpec");
			logger.debug("      Source path: " + vmFile.getSourcePath());
			DatastoreSpec dsSpec = vmFile.getDestDatastoreSpec();
			logger.debug("      Datastore spec");
			logger.debug("          MOR: " + dsSpec.getMor());
			logger.debug("          Number of datastores: " + dsSpec.getNumDatastores());
			logger.debug("          Gold volume name: " + dsSpec.getGoldVolume());
			if (vmPer == 0 && dsSpec.getNumDatastores() > 0) {
				try {
					vmPer = (numClones.intValue() / dsSpec.getNumDatastores());
				} catch (Exception e) {
					logger.warn("Unable to get number vm per volume.  num clones ="
							+ numClones + " datastores =" + dsSpec.getNumDatastores(), e);
				}
			}
			emsLine = "gold=" + dsSpec.getGoldVolume() + ",aggrOrVol=" + dsSpec.getContainerName() + ",proto=" + dsSpec
					.getProtocol() + ",DsNames=" + dsSpec.getDatastoreNames() + ",vmFile=" + vmFile.getSourcePath();
			logger.debug("          Aggr/volume name:" + dsSpec.getContainerName());
			logger.debug("          Protocol:" + dsSpec.getProtocol());
			logger.debug("          datastore names:" + dsSpec.getDatastoreNames());
			logger.debug("          Size in MB:" + dsSpec.getSizeInMB());
			logger.debug("          Thin provision:" + dsSpec.isThinProvision());
			logger.debug("          Auto grow:" + dsSpec.isVolAutoGrow());
			logger.debug("          Volume grow increment:" + dsSpec.getVolAutoGrowInc());
			logger.debug("          Volume max size:" + dsSpec.getVolAutoGrowMax());
			logger.debug("          Wrapper volume:" + dsSpec.isWrapperVol());
			logger.debug("          Storage Pod moref: " + dsSpec.getPodMoref());
			ControllerSpec controllerSpec = dsSpec.getController();
			logger.debug("          Controller spec");
			logger.debug("              IP: " + controllerSpec.getIpAddress());
			logger.debug("              Username: " + controllerSpec.getUsername());
			logger.debug("              SSL: " + controllerSpec.isSsl());
			if (controllerSpec.getPassthroughContext() != null) {
				logger.debug("              PassthroughContext: "
						+ controllerSpec.getPassthroughContext());
			}
			emsLines.add(emsLine);
		}
		StringBuilder emsSB = new StringBuilder("vms=" + numClones.toString() + ",vmsPerDatastore=" + vmPer);

		Date today = new Date();
		long RcuGroupId = today.getTime();
		String deployTime = DateFormat.getDateTimeInstance().format(today);
		this.repoName = "ntap_rcu" + Long.toString(RcuGroupId);
		String rGUid = UUID.randomUUID().toString();

		String vmTransform = cloneSpec.getVmTransform();

		emsSB.append(",vcVersion=" + this.serviceInst.getAboutInfo().getVersion() + ",rcuGroup=" + this.repoName);
		if (cloneSpec.getConnBroker() != null) {
			ConnectionBrokerSpec cbs = cloneSpec.getConnBroker();
			emsSB.append(",vdi=yes,broker=" + cbs.getType().toString());

			if (cbs.getPoolType() != null) {
				emsSB.append(",poolType=" + cbs.getPoolType().toString());
			}
		}
		emsLines.add(emsSB.toString());
		dumpSpec(cloneSpec);

		this.templateInfo = new VmCloneSource(cloneSpec, this.vcConnectionMgr.getServiceInstance(),
				this.serviceInst);

		if (this.templateInfo == null) {
			bailOut(messages.getString("vmCloner.errorGettingVMOrTemplateWithMORef")
					+ cloneSpec.getTemplateMoref());
		}

		if ("flat".equals(vmTransform)) {
			this.templateInfo.setThick(true);
		}

		if (this.masterTask == null) {
			createMasterTask(VM_CLONER_TASK_ID);
		}

		try {
			VcInventory.updateTask(1, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		if (taskIdQueue != null) {
			ManagedObjectReference cctMor = this.masterTask.getMOR();
			String tosend = cctMor.getType() + ":" + cctMor.get_value();
			logger.info("Sending " + tosend + " to message queue named taskIdQueue");
			taskIdQueue.add(tosend);
		}

		SpecUtil.notNull(cloneSpec.getClones(), "Clones");

		if (cloneSpec.getClones().isEmpty()) {
			logger.error("No clones in list.");
			bailOut(messages.getString("vmCloner.noClonesInList"));
		}

		if (cloneSpec.getClones().keySet().size() == 0) {
			bailOut(messages.getString("vmCloner.vMsNumberGreaterZero"));
		}

		List<String> newVmNames = Lists.newArrayList(cloneSpec.getClones().keySet());

		Set<String> vmKernelNics = Sets.newHashSet();
		Set<Initiator> initiators = Sets.newHashSet();
		emsSB = new StringBuilder("hostInfo");
		List<Host> allHosts = Lists.newArrayList();
		ManagedEntity destination = VcInventory.getMe(this.serviceInst, this.containerMoref);
		try {
			allHosts = EsxHostTaskManager
					.getQualifiedHosts(this.serviceInst, destination, vmKernelNics, this.vNets, initiators, false);
			for (Host host : allHosts) {
				if (host.isHealthy()) {
					emsSB.append(",version=" + host.getVersion());
				}
			}
		} catch (InvalidProperty e) {
			bailOut(messages.getString("vmCloner.invalidPropertyErrorLookingSpec"), e);
		} catch (RuntimeFault e) {
			bailOut(messages.getString("vmCloner.runtimeFaultWhileLookingForSpec"), e);
		} catch (RemoteException e) {
			bailOut(messages.getString("vmCloner.remoteExceptionLookingForSpec"), e);
		}
		emsLines.add(emsSB.toString());

		try {
			VcInventory.updateTask(2, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		this.esxHostThreads = new ThreadGroup("esxHostThreads");
		this.esxCommands = Lists.newArrayList();
		this.finishedQueue = new ArrayBlockingQueue<>(numClones.intValue() + 10);
		this.workToDo = new LinkedBlockingQueue<>();

		HostSystem hostSystem = null;
		List<String> hosts = Lists.newArrayList();
		String useThisHost = null;
		for (Host thisHost : allHosts) {
			if (thisHost.isHealthy()) {
				if (thisHost.getVersion() == Host.HostVersion.VERSION_4) {
					useThisHost = thisHost.getMorValue();
				} else {
					if (thisHost.getVersion() == Host.HostVersion.VERSION_3_5) {
						this.esx35Found = true;
					}
					if (useThisHost == null) {
						useThisHost = thisHost.getMorValue();
					}
				}
				hosts.add(thisHost.getMorValue());
				LinkedBlockingQueue<CommandRequest> commandQueue = new LinkedBlockingQueue<>();
				this.esxCommands.add(commandQueue);
				new EsxHostTaskManager(this.esxHostThreads, thisHost.getMorValue(), commandQueue, this.finishedQueue,
						this.workToDo, this.vcConnectionMgr, this.allStop, RcuGroupId).start();

				if (thisHost.getVersion().supportsVirtualMachineHardware(this.templateInfo.getVersion())) {
					logger.warn(thisHost.getName() + " is not compatible with VM version "
							+ this.templateInfo.getVersion());
					continue;
				}
				this.hostCloneUse.put(thisHost.getMorValue(), Integer.valueOf(0));
			}
		}

		ManagedEntity me = VcInventory.getMe(this.serviceInst, "HostSystem" + ":" + useThisHost);
		hostSystem = (HostSystem) me;
		this.datacenter = VcInventory.getHostDatacenter(this.serviceInst, hostSystem);
		logger.debug("datacenter was looked up using " + hostSystem.getName());

		if (this.esxHostThreads.activeCount() == 0) {
			bailOut("No threads were active.  No HostSystems were capable of creating clones.");
		}

		this.templateInfo.setHost(hosts, hostSystem, this.containerMoref);

		try {
			VcInventory.updateTask(3, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		List<VmFileSpec> files = cloneSpec.getFiles();

		DatastoreSpec defaultDatastoreSpec = null;
		for (VmFileSpec vfs : files) {
			if (vfs.getSourcePath().equals("Configuration File")) {
				defaultDatastoreSpec = vfs.getDestDatastoreSpec();
			}
		}

		List<VirtualDeviceConfigSpec> scsiConfigSpecs = Lists.newArrayList();
		TreeMap<Integer, VirtualSCSIController> vcontrollers = Maps.newTreeMap();
		TreeMap<Integer, VmdkFile> vmdkFiles = Maps.newTreeMap();

		this.nonDiskDevices = loadStorageDevs(this.templateInfo.getDevice(),
				scsiConfigSpecs,
				vcontrollers,
				vmdkFiles, files,
				defaultDatastoreSpec);

		Map<DatastoreSpec, Datastore> datastores = Maps.newHashMap();
		Map<DatastoreSpec, DatastoreSpec> dsSpecs = Maps.newHashMap();

		Map<String, DatastoreUtil> dsUtils = Maps.newHashMap();
		DatastoreUtil dsUtil = null;
		VmdkFile cloneVmxFile = null;

		ArrayListMultimap multimap = ArrayListMultimap.create();

		boolean shouldUseClone = false;
		List<String> newDatastoreNames = Lists.newArrayList();
		for (VmFileSpec vfSpec : files) {
			boolean vcfm = false;
			DatastoreSpec dsSpec = vfSpec.getDestDatastoreSpec();
			Datastore destDatastore = null;
			String newVolName = null;
			String newLunName = null;
			NtapController controller = getNtapController(dsSpec.getController());
			dsUtil = null;

			if (datastores.containsKey(dsSpec)) {
				destDatastore = datastores.get(dsSpec);
				dsSpec = dsSpecs.get(dsSpec);
			} else {
				if (!dsUtils.containsKey(controller.getId())) {
					dsUtil = initDsUtil(controller, multimap, dsUtils, vmKernelNics, initiators, allHosts,
							hostSystem, controller.getId(), dsSpec.getProtocol());
					try {
						this.controllerManager.emsLogger(controller.getId(),
								message.toString().replace("\n", ""),
								LoggerLogLevel.info.zapiEmsLevel(), prodName, version);
						for (String sb : emsLines) {
							this.controllerManager.emsLogger(controller.getId(),
									sb.toString().replace("\n", ""),
									LoggerLogLevel.info.zapiEmsLevel(), prodName, version);
						}
					} catch (Exception e) {
						logger.error("Unable to log message to EMS on controller " + controller.getName(), e);
					}

				} else {
					dsUtil = dsUtils.get(controller.getId());
				}
				if (dsSpec.getMor() != null) {
					destDatastore = (Datastore) VcInventory.getMo(this.serviceInst, dsSpec.getMor());
					if ((!destDatastore.getSummary().getType().equals("NFS"))
							&& (!destDatastore.getSummary().getType().equals("NFS41"))
							) {
						newLunName = messages.getString("vmCloner.noLunNeedsToBeCreated");
						vcfm = true;
					} else {
						NasDatastoreInfo info = (NasDatastoreInfo) destDatastore.getInfo();

						newVolName = DatastoreUtil.getDSVolAndQtree(controller, info);
						vcfm = false;
					}
				} else if (dsSpec.getDatastoreNames().size() > 0) {
					if ((dsSpec.getProtocol().equals(DatastoreProtocol.NFS))
							|| (dsSpec.getProtocol().equals(DatastoreProtocol.NFS41))
							) {
						vcfm = false;
						if (dsSpec.getDatastoreNames().size() == 1) {
							newVolName = (String) dsSpec.getDatastoreNames().remove(0);
							dsSpec.setTemp(newVolName);
						} else if (dsSpec.getGoldVolume() != null) {
							newVolName = dsSpec.getGoldVolume();
						} else {
							bailOut(messages.getString("vmCloner.moreThanOneNFSDatastoreRequested"));
						}
						logger.debug("About to create flexvol for NFS based datastore : "
								+ newVolName);
						try {
							this.controllerManager.emsLogger(controller.getId(),
									this.vcUname + " has requested the creation of " + newVolName
									+ " for use as an NFS based datastore.",
									LoggerLogLevel.info.zapiEmsLevel(), prodName, version);
						} catch (Exception e) {
							logger.error("Unable to log message to EMS on controller " + controller.getName(), e);
						}
						try {
							newVolName = dsUtil.createDatastore(newVolName, dsSpec, dsSpec.getProtocol(),
									false, true);

							newDatastoreNames.add(newVolName);
						} catch (Exception e) {
							bailOut(messages.getString("vmCloner.errorCreating") + newVolName, e);
						}
						if (dsSpec.getNumDatastores() == 1) {
							try {
								if (dsSpec.getProtocol() == DatastoreProtocol.NFS41) {
									this.nfsType = "NFS41";
								}
								dsUtil.mountNFSDatastore(this.esxCommands,
										this.esxHostThreads, newVolName, this.nfsType);
							} catch (ZapiException e) {
								bailOut(messages.getString("vmCloner.errorMounting") + newVolName, e);
							}
							this.datacenter = VcInventory.getHostDatacenter(this.serviceInst, hostSystem);
							destDatastore = DatastoreUtil.getDatastoreMountedAsVolume(newVolName, controller,
									this.datacenter);
							if (destDatastore == null) {
								bailOut("Error: unable to get datastore for "
										+ newVolName
										+ ". DatastoreUtil.getDatastoreMountedAsVolume returned null.");
							} else if (dsSpec.getPodMoref() != null) {
								// Add to datastore cluster
								Folder storagePod = (Folder) VcInventory.getMo(this.serviceInst, dsSpec.getPodMoref());

								ManagedEntity[] entities = new ManagedEntity[] { destDatastore };
								try {
									Task task = storagePod.moveIntoFolder_Task(entities);
									VcInventory.waitOnTask(task);
									if (task.getTaskInfo().getState().equals(TaskInfoState.success)) {
										logger.debug(String.format("Added datastore %s to datastore cluster",
												destDatastore.getName()));
									} else {
										logger.error(String.format("Failed to add datastore to datastore cluster: %s",
												VcInventory.getReason(task.getTaskInfo())));
									}
								} catch (RemoteException ex) {
									logger.error("Unable to add datastore to storage pod", ex);
								}
							}
						} else {
							dsSpec.setGoldVolume(newVolName);
						}
					} else {
						vcfm = true;
						if (dsSpec.isWrapperVol()) {
							if (dsSpec.getDatastoreNames().size() == 1) {
								newLunName = dsSpec.getDatastoreNames().remove(0);
							} else if (dsSpec.getGoldVolume() != null) {
								newLunName = dsSpec.getGoldVolume();
							} else {
								bailOut(messages
										.getString("vmCloner.moreThanOneWrappedVMFSDatastoreRequested"));
							}
						} else {
							newLunName = dsSpec.getDatastoreNames().remove(0);
							logger.debug(newLunName + " was removed from the list for new datastore names.");
						}
						if (newLunName != null) {
							dsSpec.setTemp(newLunName);
							logger.debug(newLunName + " has been added to temp.");
						} else {
							bailOut(messages.getString("vmCloner.createVmfsDatastoreNewLunNameNull"));
						}
						logger.debug("About to create lun for VMFS based datastore.");
						try {
							this.controllerManager.emsLogger(controller.getId(),
									this.vcUname + " has requested the creation of " + newLunName
									+ " for use as a VMFS based datastore.",
									LoggerLogLevel.info.zapiEmsLevel(), prodName, version);
						} catch (Exception e) {
							logger.error("Unable to log message to EMS on controller " + controller.getName(), e);
						}
						try {
							destDatastore = dsUtil.createBlockDatastore(newLunName, dsSpec,
									dsSpec.getProtocol(), true, "VALUE_NOT_SPECIFIED",
									"VALUE_NOT_SPECIFIED", null, controller);
							newDatastoreNames.add(newLunName);
						} catch (Exception e) {
							bailOut(messages.getString("vmCloner.errorCreatingLun") + newLunName, e);
						}
					}
				} else {
					bailOut("No new datastore names were found and mor was null for "
							+ vfSpec.getSourcePath());
				}
				datastores.put(dsSpec, destDatastore);
				dsSpecs.put(dsSpec, dsSpec);
				if (vfSpec.getSourcePath().equals("Configuration File")) {
					if (destDatastore != null) {
						cloneVmxFile = new VmdkFile(destDatastore.getMOR());
						cloneVmxFile.setDestDatastoreName(destDatastore.getSummary().getName());
						cloneVmxFile.setDestDatastoreSpec(dsSpec);
					} else {
						cloneVmxFile = new VmdkFile(dsSpec);
					}
				}
				if ((newVolName != null) || (newLunName != null)) {
					logger.debug("About to create " + this.repoName + ".");
					if (!vcfm) {
						try {
							this.controllerManager.mkdir(controller.getId(), "/vol/" + newVolName
									+ "/" + this.repoName);
						} catch (Exception e) {
							bailOut(messages.getString("vmCloner.errorCreatingDirectory")
									+ "/vol/" + newVolName + "/" + this.repoName, e);
						}
					} else {
						String dsName = ((Datastore) datastores.get(dsSpec)).getSummary().getName();
						logger.info("Datastore named " + dsName
								+ " is VMFS.  Requesting makeDirectory.");
						try {
							this.fileMgr.makeDirectory("[" + dsName + "]" + this.repoName,
									this.datacenter, false);
						} catch (RemoteException e) {
							logger.error(
									"Failed to create [" + dsName + "]" + this.repoName + ". "
									+ VcInventory.getRemoteException(e), e);
							try {
								this.fileMgr.makeDirectory("[" + dsName + "]" + this.repoName,
										this.datacenter, false);
							} catch (RemoteException take2) {
								logger.error(
										"Failed to create [" + dsName + "]" + this.repoName + " after second try. "
										+ VcInventory.getRemoteException(take2));
								try {
									Task mvFile =
											this.fileMgr.moveDatastoreFile_Task("[" + dsName + "]" + this.repoName,
													this.datacenter,
													"[" + dsName + "]" + this.repoName + "_old",
													this.datacenter,
													true);
									VcInventory.waitOnTask(mvFile);
								} catch (RemoteException moveE) {
									logger.error("Failed to move [" + dsName + "]" + this.repoName, moveE);
								}
								try {
									this.fileMgr.makeDirectory("[" + dsName + "]" + this.repoName,
											this.datacenter, false);
								} catch (RemoteException afterMv) {
									logger.error("Failed to create [" + dsName + "]" + this.repoName
											+ " after third try. " + VcInventory.getRemoteException(afterMv));
									try {
										try {
											Task rmDir =
													this.fileMgr.deleteDatastoreFile_Task("[" + dsName + "]"
															+ this.repoName,
															this.datacenter);
											VcInventory.waitOnTask(rmDir);
										} catch (RemoteException e1) {
											logger.error("Failed to clean up [" + dsName + "]"
													+ this.repoName, e1);
										}
										this.fileMgr.makeDirectory("[" + dsName + "]" + this.repoName,
												this.datacenter, false);
									} catch (RemoteException lastStraw) {
										bailOut(messages.getString("vmCloner.errorCreatingDirectory") + dsName + "]"
												+ this.repoName + ". " + VcInventory.getRemoteException(lastStraw),
												lastStraw);
									}
								}
							}
						}
					}
				} else {
					bailOut("Unexpected condition:  new vol/lun name was null.");
				}
			}

			shouldUseClone = false;

			if (this.templateInfo.hasSnapshot()) {
				shouldUseClone = true;
				logger.info(this.templateInfo.getName()
						+ " has a snapshot.  This will cause the initial copy to use native clone.");
			}
			if (("flat".equals(vmTransform)) || ("sparse".equals(vmTransform))) {
				shouldUseClone = true;
				logger.info("A transform to " + vmTransform
						+ " has been requested.  This will cause the initial copy to use native clone.");
			}

			if (this.templateInfo.isPoweredOn()) {
				shouldUseClone = true;
				logger.info(this.templateInfo.getName()
						+ " is powered on.  This will cause the initial copy to use native clone.");
			}
			Datastore sourceDatastore = null;

			logger.trace("vfSpec - " + vfSpec.getSourcePath());
			for (VmdkFile vmdkFile : vmdkFiles.values()) {
				logger.trace("vmdkFile - " + vmdkFile.getFileName());
				if (vmdkFile.getFileName().equals(vfSpec.getSourcePath())) {
					logger.debug("Found a match for vfSpec: " + vfSpec.getSourcePath());
					sourceDatastore = (Datastore) VcInventory.getMo(this.vcConnectionMgr.getServiceInstance(),
							vmdkFile.getDatastore().getType()
							+ ":"
							+ vmdkFile.getDatastore()
							.get_value());

					if (destDatastore != null) {
						if ((destDatastore.getSummary().getType().equals("NFS"))
								|| (destDatastore
								.getSummary().getType().equals("NFS41"))
								) {
							vcfm = false;
						} else {
							vcfm = true;
						}
					}
					vmdkFile.setController(controller);

					if ((shouldUseClone) || (vcfm)
							|| (!multimap.get(controller.getId()).contains(sourceDatastore
							.getMOR()))
							) {
						logger.debug("create: shouldUseClone=" + shouldUseClone
								+ " vcfm=" + vcfm + " nfsDatastoreOnFiler="
								+ multimap.get(controller.getId()).contains(sourceDatastore
										.getMOR()));

						vmdkFile.setLocation(VmdkFile.FileLocation.OTHER);
					} else if (destDatastore == null) {
						vmdkFile.setLocation(VmdkFile.FileLocation.SAME_CONTROLLER);
					} else {
						String sourceVolName = DatastoreUtil.getDSVolumeName(controller,
								(NasDatastoreInfo) sourceDatastore.getInfo());
						String destVolName = DatastoreUtil.getDSVolumeName(controller,
								(NasDatastoreInfo) destDatastore.getInfo());
						if (sourceVolName.equals(destVolName)) {
							vmdkFile.setLocation(VmdkFile.FileLocation.SAME_VOL);
						} else {
							vmdkFile.setLocation(VmdkFile.FileLocation.SAME_CONTROLLER);
						}
					}

					if (datastores.get(dsSpec) == null) {
						destDatastore = mountAndUpdateNFSDatastore(dsSpec, controller, destDatastore, dsUtils);
						datastores.put(dsSpec, destDatastore);
						dsSpecs.put(dsSpec, dsSpec);
					}

					if (destDatastore != null) {
						vmdkFile.setDestDatastore(destDatastore.getMOR());
						vmdkFile.setDestDatastoreName(destDatastore.getSummary().getName());
					}
					vmdkFile.loadBlobNameFromFile();

					vmdkFile.setNumDestDatastores(dsSpec.getNumDatastores());
					if (dsSpec.getProtocol() != null) {
						vmdkFile.setDestDatastoreProto(dsSpec.getProtocol());
					} else {
						if ((!destDatastore.getSummary().getType().equals("NFS"))
								&& (!destDatastore
								.getSummary().getType().equals("NFS41"))
								) {
							vmdkFile.setDestDatastoreProto(DatastoreProtocol.UNKNOWN);
						} else {
							vmdkFile.setDestDatastoreProto(DatastoreProtocol.NFS);
						}
					}
					vmdkFile.setDestDatastoreSpec(dsSpec);

					logger.debug("Updated " + vfSpec.getSourcePath() + " is - " + vmdkFile);

					break;
				}
			}
			if ((sourceDatastore == null)
					&& (!vfSpec.getSourcePath().equals("Configuration File"))
					) {
				bailOut("Unable to get datastore for vmdk file " + vfSpec.getSourcePath());
			}
		}

		if ((cloneVmxFile != null) && (cloneVmxFile.getDestDatastore() == null)) {
			Datastore destDatastore = (Datastore) datastores.get(cloneVmxFile.getDestDatastoreSpec());
			if (destDatastore != null) {
				cloneVmxFile.setDestDatastore(destDatastore.getMOR());
				cloneVmxFile.setDestDatastoreName(destDatastore.getSummary().getName());
			}
		}
		logger.debug("vmx file:" + cloneVmxFile);
		try {
			VcInventory.updateTask(5, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		logger.debug("About to populate " + this.repoName + ".");

		int totalClones = cloneSpec.getClones().size();

		CompletionService<VirtualMachine> cloneCompletion;

		for (VmdkFile vmdkFile : vmdkFiles.values()) {
			if (vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
				if ((vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_VOL))
						&& (vmdkFile.getController().supportsFileMove())) {
					logger.debug("Controller offload OK for " + vmdkFile.getFileName()
							+ "(" + vmdkFile.getLocation() + ")");
				} else if ((vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_CONTROLLER))
						&& (vmdkFile.getController().supportsFileMove()) && (vmdkFile.getController().isNdmpCapable())) {
					logger.debug("Controller offload OK for " + vmdkFile.getFileName()
							+ "(" + vmdkFile.getLocation() + ")");
				} else {
					shouldUseClone = true;
					logger.info("Source for " + vmdkFile.getFileName()
							+ " was not on the same controller as the destination or requires a native clone "
							+ "(" + vmdkFile.getLocation()
							+ ") This will cause the initial copy to use native clone.");
					logger.trace(vmdkFile);
				}
			} else {
				shouldUseClone = true;
				logger.info("Destination for " + vmdkFile.getFileName() + " is not NFS " + "(" + vmdkFile
						.getDestDatastoreProto()
						+ ").  This will cause the initial copy to use native clone.");
				logger.trace(vmdkFile);
			}
		}

		this.snapshotMOR = null;
		if ((!shouldUseClone) && (this.templateInfo.isPoweredOn())) {
			logger.info(this.templateInfo.getName()
					+ " is powered on.  A VM snapshot will be created.");
			try {
				if (cloneSpec.isQuiesceIfPoweredOn() != null) {
					this.snapshotMOR = VcInventory
							.vmSnapshotTake(this.templateInfo.getVirtualMachine(),
									"RapidCloneRequest",
									"This snapshot has been created because a clone of this VM was requested while it was powered on.",
									false, cloneSpec.isQuiesceIfPoweredOn().booleanValue());
				} else {
					this.snapshotMOR = VcInventory
							.vmSnapshotTake(this.templateInfo.getVirtualMachine(),
									"RapidCloneRequest",
									"This snapshot has been created because a clone of this VM was requested while it was powered on.",
									false, UserPreferences.getInstance()
									.isQuiesceIfPoweredOn());
				}
			} catch (RemoteException e) {
				logger.error("create: Unable to create a snapshot of "
						+ this.templateInfo.getName() + " Possible reason: "
						+ e.getLocalizedMessage());
			}
			if (this.snapshotMOR == null) {
				try {
					if (cloneSpec.isUseUnquiescedOK() != null) {
						if (cloneSpec.isUseUnquiescedOK().booleanValue()) {
							this.snapshotMOR = VcInventory
									.vmSnapshotTake(this.templateInfo.getVirtualMachine(),
											"RapidCloneRequest",
											"This snapshot has been created because a clone of this VM was requested while it was powered on.",
											false, false);
						}
					} else if (UserPreferences.getInstance().isUseUnquiescedOK()) {
						this.snapshotMOR = VcInventory
								.vmSnapshotTake(this.templateInfo.getVirtualMachine(),
										"RapidCloneRequest",
										"This snapshot has been created because a clone of this VM was requested while it was powered on.",
										false, false);
					}
				} catch (RemoteException e) {
					logger.error("create: Unable to create a snapshot of "
							+ this.templateInfo.getName() + " Possible reason: "
							+ e.getLocalizedMessage());
				}
				if (this.snapshotMOR == null) {
					shouldUseClone = true;
					logger.info("create: a native clone will be used for "
							+ this.templateInfo.getName() + " because a snapshot could not be taken.");
				}
			}
		}

		cloneCompletion = new ExecutorCompletionService<VirtualMachine>(this.exePool);

		this.tempClone = null;

		Integer vmCount = Integer.valueOf(0);
		if (shouldUseClone) {
			this.tempClone =
					copyInitialUsingClone(cloneCompletion, hostSystem, cloneVmxFile, vmdkFiles.values(), hosts,
							vmTransform, this.repoName + vmCount, totalClones);

			this.cloneUsedVCenterCloneForInitialCopy = true;
		}

		VcInventory.updateTask(15, this.masterTask);

		Map<Integer, String> newFileNames = null;
		if (this.tempClone != null) {
			newFileNames = VcInventory.getFilePaths(this.serviceInst, this.tempClone);
		}

		if (this.tempClone != null) {
			this.firstClone = this.tempClone;
			this.tempClone = null;
		}

		int mostDatastores = 0;

		int lastProgress = 15;

		shouldUseClone = false;

		for (DatastoreSpec dsSpec : datastores.keySet()) {
			if (dsSpec.getNumDatastores() > mostDatastores) {
				mostDatastores = dsSpec.getNumDatastores();
			}
			if (datastores.get(dsSpec) != null && datastores.get(dsSpec).getSummary().getType().equals("VMFS")) {
				shouldUseClone = true;
			}
			if (dsSpec.getProtocol() != null && !dsSpec.getProtocol().equals(DatastoreProtocol.NFS)) {
				shouldUseClone = true;
			}
		}

		for (VmdkFile vmdkFile : vmdkFiles.values()) {
			if ((vmdkFile.getController() instanceof NtapFiler)) {
				NtapFiler filer = (NtapFiler) vmdkFile.getController();
				if ((filer.isVfiler()) && (filer.getPhysicalFiler() == null)) {
					shouldUseClone = true;
				}
			}
		}

		int dskNum = 0;
		int totalFiles = vmdkFiles.size() * cloneSpec.getClones().size();
		if (shouldUseClone) {
			this.cloneUsedVCenterCloneForOtherCopy = true;
			int clonesToCreate = 0;
			if (mostDatastores > 1) {
				clonesToCreate = numClones.intValue() / mostDatastores - 1;
			} else {
				clonesToCreate = numClones.intValue() - 1;
			}

			for (VmdkFile vmdkFile : vmdkFiles.values()) {
				if ((datastores
						.get(vmdkFile.getDestDatastoreSpec()) == null)
						) {
					if (vmdkFile
							.getDestDatastoreSpec().getTemp() != null) {
						vmdkFile.setDestVolQtreePathName(vmdkFile.getDestDatastoreSpec().getTemp());
						logger.debug("A dest volume of " + vmdkFile.getDestVolQtreePathName() + " (from temp) will be used for " + vmdkFile
								.getFileName());
					} else if (vmdkFile.getDestDatastoreSpec()
							.getGoldVolume() != null) {
						vmdkFile.setDestVolQtreePathName(vmdkFile.getDestDatastoreSpec().getGoldVolume());
						logger.debug("A dest volume of " + vmdkFile.getDestVolQtreePathName() + " (from goldvol) will be used for " + vmdkFile
								.getFileName());
					} else {
						bailOut(messages.getString("vmCloner.couldnotFindDestVolumeName")
								+ vmdkFile.getFileName());
					}
				} else if ((((Datastore) datastores.get(vmdkFile
						.getDestDatastoreSpec())).getSummary().getType().equals("NFS"))
						|| (((Datastore) datastores.get(vmdkFile
								.getDestDatastoreSpec())).getSummary().getType().equals("NFS41"))
						) {
					NasDatastoreInfo info = (NasDatastoreInfo) ((Datastore) datastores
							.get(vmdkFile.getDestDatastoreSpec())).getInfo();
					vmdkFile.setDestVolQtreePathName(DatastoreUtil.getDSVolAndQtree(vmdkFile.getController(), info));
					logger.debug("A dest volume of " + vmdkFile.getDestVolQtreePathName() + " will be used for " + vmdkFile.getFileName());
				} else {

					logger.debug("A dest datastore of " + ((Datastore) datastores
							.get(vmdkFile.getDestDatastoreSpec())).getSummary().getName() + " will be used for " + vmdkFile.getFileName());
				}
			}

			for (int x = 1; x <= clonesToCreate; x++) {
				final String thisCloneName = this.repoName + x;
				final HostSystem defaultHost = hostSystem;
				final VmdkFile thisCloneVmxFile = cloneVmxFile;
				final Collection<VmdkFile> theseVmdkFiles = vmdkFiles.values();
				final List<String> thisHosts = hosts;
				final String transform = vmTransform;
				cloneCompletion.submit(new Callable<VirtualMachine>() {
					public VirtualMachine call() {
						VirtualMachine newClone =
								VmCloner.this.createClone(defaultHost, thisHosts, theseVmdkFiles,
										thisCloneVmxFile, totalClones,
										thisCloneName, transform);

						return newClone;
					}

				});

				vmCount = Integer.valueOf(vmCount.intValue() + 1);
			}

			lastProgress = 15;
			for (int x = 1; x <= clonesToCreate; x++) {
				Future<VirtualMachine> f = null;
				try {
					while (f == null) {
						f = cloneCompletion.poll(10L, TimeUnit.SECONDS);
						if (f != null) {
							try {
								lastProgress = VcInventory.updateTask(x, totalFiles, 15, 15, 30, lastProgress, this.masterTask);
							} catch (CancellationException ise) {
								bailOut(messages.getString("vmCloner.canceled"), ise);
							}

							try {
								this.tempClone = (VirtualMachine) f.get();
								if (this.tempClone == null) {
									bailOut(messages.getString("vmCloner.tempCloneWasNullAfterCreate"));
								}

								newFileNames = VcInventory.getFilePaths(this.serviceInst, this.tempClone);

								dskNum = 0;
								String vmNum = String.format("%04dhd", new Object[] { Integer.valueOf(x) });
								for (VmdkFile vmdkFile : vmdkFiles.values()) {
									String shortDestName = vmNum + String.format("%04d", new Object[] {
											Integer.valueOf(dskNum) });
									updateVmdkSourceInfo(vmdkFile, newFileNames);
									moveOrCopyVmdk(vmdkFile, this.repoName, shortDestName, false);
									dskNum++;
								}

								deleteClone(this.tempClone);
								this.tempClone = null;
							} catch (ExecutionException e) {
								bailOut(messages.getString("vmCloner.errorInCreateCloneThread"), e);
							}
						} else {
							try {
								lastProgress = VcInventory.updateTask(x, totalFiles, 15, 15, 30, lastProgress, this.masterTask);
							} catch (CancellationException ise) {
								bailOut(messages.getString("vmCloner.canceled"), ise);
							}
						}
					}
				} catch (InterruptedException e) {
					logger.info("Interrupt while waiting for createClone thread." + " x=" + x);
				}
			}
		}

		if (this.firstClone != null) {
			newFileNames = VcInventory.getFilePaths(this.serviceInst, this.firstClone);
		}

		dskNum = 0;
		VmdkFile done = null;
		for (VmdkFile vmdkFile : vmdkFiles.values()) {
			if (datastores.get(vmdkFile
					.getDestDatastoreSpec()) == null) {
				if (vmdkFile
						.getDestDatastoreSpec().getTemp() != null) {
					vmdkFile.setDestVolQtreePathName(vmdkFile.getDestDatastoreSpec().getTemp());

					logger.debug("A dest volume of " + vmdkFile.getDestVolQtreePathName()
							+ " (from temp) will be used for " + vmdkFile.getFileName());
				} else if (vmdkFile
						.getDestDatastoreSpec()
						.getGoldVolume() != null) {
					vmdkFile.setDestVolQtreePathName(vmdkFile.getDestDatastoreSpec()
							.getGoldVolume());

					logger.debug("A dest volume of "
							+ vmdkFile.getDestVolQtreePathName()
							+ " (from goldvol) will be used for "
							+ vmdkFile.getFileName());
				} else {
					bailOut(messages.getString("vmCloner.couldnotFindDestVolumeName")
							+ vmdkFile.getFileName());
				}
			} else if ((((Datastore) datastores
					.get(vmdkFile
							.getDestDatastoreSpec())).getSummary().getType().equals("NFS"))
					|| (((Datastore) datastores
							.get(vmdkFile
									.getDestDatastoreSpec())).getSummary().getType().equals("NFS41"))
					) {
				NasDatastoreInfo info = (NasDatastoreInfo) ((Datastore) datastores
						.get(vmdkFile.getDestDatastoreSpec())).getInfo();
				vmdkFile.setDestVolQtreePathName(DatastoreUtil.getDSVolAndQtree(vmdkFile
						.getController(), info));
				logger.debug("A dest volume of " + vmdkFile.getDestVolQtreePathName() + " will be used for " + vmdkFile.getFileName());
			} else {

				logger.debug("A dest datastore of " + ((Datastore) datastores
						.get(vmdkFile.getDestDatastoreSpec())).getSummary().getName()
						+ " will be used for " + vmdkFile.getFileName());
			}

			boolean copy = true;
			if (shouldUseClone) {
				copy = false;
			}
			if (newFileNames != null) {
				updateVmdkSourceInfo(vmdkFile, newFileNames);
			}
			String shortDestName = "0000hd" + String.format("%04d", new Object[] { Integer.valueOf(dskNum) });
			done = moveOrCopyVmdk(vmdkFile, this.repoName, shortDestName, copy);

			checkAlignment(vmdkFile, done);
			if ("flat".equals(cloneSpec.getVmTransform())) {
				setFileReservation(vmdkFile, done);
			}
			dskNum++;
		}

		vmCount = Integer.valueOf(vmCount.intValue() + 1);

		VirtualMachine trashFirstClone = null;
		if (this.firstClone != null) {
			trashFirstClone = this.firstClone;
			this.firstClone = null;
		}

		try {
			VcInventory.updateTask(30, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		CompletionService<String> copyCompletion = new ExecutorCompletionService<String>(this.exePool);
		int copiesSubmitted = 0;

		for (Integer diskNum : vmdkFiles.keySet()) {
			VmdkFile vmdkFile = vmdkFiles.get(diskNum);

			int numFilesPerDatastore = numClones.intValue();

			if (vmdkFile.getNumDestDatastores() > 1) {
				numFilesPerDatastore = numClones.intValue() / vmdkFile.getNumDestDatastores();
			}

			int sourceSisCloneCount = 0;

			ZapiFileCmd command = ZapiFileCmd.CLONE;

			int lastCloneProgress = 0;

			if ((numFilesPerDatastore > 1) && (vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS))) {
				createCloneTask();
			}

			boolean usedThreads = false;
			for (int file = vmCount.intValue(); file < numFilesPerDatastore; file++) {
				if (this.nextCpHint.equals(ZapiFileCmd.NDMP)) {
					command = ZapiFileCmd.NDMP;
				} else {
					command = ZapiFileCmd.CLONE;
				}

				String vmNum = String.format("%04dhd", new Object[] { Integer.valueOf(file) });
				String shortDestName = vmNum + String.format("%04d", new Object[] { diskNum });
				if (vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
					String zSourceVMDK = determineSourceFile(vmdkFile, false, sourceSisCloneCount, diskNum.intValue());

					String zDestVMDK = "/vol/" + vmdkFile.getDestVolQtreePathName() + "/" + this.repoName + "/" + shortDestName + ".vmdk";
					try {
						zapiCpVmdk(zSourceVMDK, zDestVMDK, command, vmdkFile
								.getController(), vmdkFile
								.getCapacityInKB().longValue());
						if ("flat".equals(cloneSpec.getVmTransform())) {
							String path = "/vol/" + vmdkFile.getDestVolQtreePathName() + "/" + this.repoName + "/" + shortDestName + "-flat.vmdk";
							this.controllerManager.setFileReservation(vmdkFile.getController().getId(), path, true);
						}
					} catch (Exception e) {
						bailOut(messages.getString("vmCloner.unableToCopy") + zSourceVMDK
								+ " " + zDestVMDK
								+ messages.getString("vmCloner.using")
								+ command.toString(), e);
					}
				} else {
					String vShortSourceName = String.format("%04dhd", new Object[] { Integer.valueOf(0) })
							+ String.format("%04d", new Object[] { diskNum });

					String vSourceFlat = "[" + vmdkFile.getDestDatastoreName() + "]" + this.repoName + "/" + vShortSourceName + "-flat.vmdk";

					String vDestFlat = "[" + vmdkFile.getDestDatastoreName() + "]" + this.repoName + "/" + shortDestName + "-flat.vmdk";

					usedThreads = true;

					copyCompletion.submit(new Callable<String>() {
						public String call() {
							String file = VmCloner.this.copyVMFSFiles(vShortSourceName, vSourceFlat, vDestFlat);

							return file;
						}
					});

					copiesSubmitted++;
				}
				sourceSisCloneCount++;

				if (!usedThreads) {
					try {
						lastProgress = VcInventory.updateTask(file, totalFiles, 20, 20, 40, lastProgress, this.masterTask);

						lastCloneProgress = VcInventory.updateTask(file, numFilesPerDatastore, 100, 1, 100, lastCloneProgress, this.cloneTask);
					} catch (CancellationException ise) {
						bailOut(messages.getString("vmCloner.canceled"), ise);
					}
				}
			}
			if (usedThreads) {
				for (int file = 1; file <= copiesSubmitted; file++) {
					try {
						Future<String> f = copyCompletion.take();
						try {
							logger.info((String) f.get());

							try {
								lastProgress = VcInventory.updateTask(file, totalFiles, 20, 20, 40, lastProgress, this.masterTask);
							} catch (CancellationException ise) {
								bailOut(messages.getString("vmCloner.canceled"), ise);
							}
						} catch (ExecutionException e) {
							bailOut(messages.getString("vmCloner.errorInCopyVMFSFilesThread"), e);
						}
					} catch (InterruptedException e) {
						logger.info("Interrupt while waiting for copyVMFSFiles thread.");
					}
				}
				// All copies of this disk have been collected; the next disk counts its own.
				copiesSubmitted = 0;
			}
			if (this.cloneTask != null) {
				VcInventory.completeTask(this.cloneTask);
			}
		}

		this.exePool.shutdown();

		if (this.snapshotMOR != null) {
			try {
				VcInventory.vmSnapshotRemove(this.templateInfo.getVirtualMachine(),
						this.snapshotMOR, this.serviceInst);
			} catch (RemoteException e) {
				logger.error("create: Unable to remove a snapshot of "
						+ this.templateInfo.getName() + " Possible reason: "
						+ e.getLocalizedMessage());
				try {
					VcInventory.setTaskDescription(this.masterTask,
							"Unable to remove snapshot from " + this.templateInfo.getName());
				} catch (Exception e1) {
					logger.error("create: Unable to update masterTask.  Possible reason: "
							+ e1.getLocalizedMessage());
				}
			}
		}

		for (VmdkFile vmdkFile : vmdkFiles.values()) {
			ControllerSpec controllerSpec = vmdkFile
					.getDestDatastoreSpec().getController();

			dsUtil = (DatastoreUtil) dsUtils.get(getNtapController(controllerSpec).getId());
			if (vmdkFile.getNumDestDatastores() > 1) {
				List<String> createMeList = Lists.newArrayList();
				for (String newDatastore : vmdkFile.getDestDatastoreSpec().getDatastoreNames()) {
					if (!newDatastoreNames.contains(newDatastore)) {
						createMeList.add(newDatastore);
					}
				}
				if (!createMeList.isEmpty()) {
					logger.debug("Datastore clone will create : " + createMeList);

					createCloneTask();

					if ((vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS))
							|| (vmdkFile.getDestDatastoreProto()
							.equals(DatastoreProtocol.NFS41))
							) {
						try {
							List<String> toMount = dsUtil.cloneNFSDatastore(vmdkFile.getDestDatastoreSpec()
									.getGoldVolume(), this.repoName, createMeList.size(), createMeList,
									vmdkFile.getDestDatastoreSpec()
											.isThinProvision(),
									DatastoreUtil.getDatastoreNames(this.serviceInst, this.datacenter));

							if ((vmdkFile.getController() instanceof NtapFiler) && (vmdkFile
									.getDestDatastoreSpec().getController().getPassthroughContext() != null)) {
								for (String volclone : toMount) {
									NtapFiler vfiler = (NtapFiler) vmdkFile.getController();
									this.controllerManager.addToVFiler(vfiler
											.getPhysicalFiler().getId(),
											vmdkFile.getDestDatastoreSpec().getController().getPassthroughContext(),
											volclone);

									this.controllerManager.updateVolume(vfiler.getId(), volclone);
								}
							}

							newDatastoreNames.addAll(toMount);

							VcInventory.updateTask(50, this.cloneTask);
							if (vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS41)) {
								nfsType = "NFS41";
							}

							for (String volclone : toMount) {
								dsUtil.mountNFSDatastore(this.esxCommands, this.esxHostThreads, volclone, nfsType);

								Datastore mountedDatastore =
										DatastoreUtil.getDatastoreMountedAsVolume(volclone, vmdkFile
												.getController(), this.datacenter);

								if (mountedDatastore == null) {
									bailOut("Error: unable to get datastore for "
											+ volclone
											+ ", which we just tried to mount. DatastoreUtil.getDatastoreMountedAsVolume returned null.");
								} else if (vmdkFile
										.getDestDatastoreSpec().getPodMoref() != null) {
									// Add to datastore cluster
									Folder storagePod = (Folder) VcInventory.getMo(this.serviceInst, vmdkFile.getDestDatastoreSpec().getPodMoref());

									ManagedEntity[] entities = new ManagedEntity[] { mountedDatastore };
									try {
										Task task = storagePod.moveIntoFolder_Task(entities);
										VcInventory.waitOnTask(task);
										if (task.getTaskInfo().getState().equals(TaskInfoState.success)) {
											logger.debug(String.format("Added datastore %s to datastore cluster",
													mountedDatastore.getName()));
										} else {
											logger.error(String.format("Failed to add datastore to datastore cluster: %s",
													VcInventory.getReason(task.getTaskInfo())));
										}
									} catch (RemoteException ex) {
										logger.error("Unable to add datastore to storage pod", ex);
									}
								}
							}

							VcInventory.updateTask(99, this.cloneTask);
						} catch (Exception e) {
							bailOut(messages.getString("vmCloner.unableToCreateFlexClonesOf")
									+ vmdkFile.getDestDatastoreSpec().getGoldVolume()
									+ ".", e);
						}
					} else {
						try {
							VcInventory.updateTask(50, this.cloneTask);
							List<String> justCreated = dsUtil.cloneVMFSDatastore((Datastore) datastores
									.get(vmdkFile.getDestDatastoreSpec()), createMeList, vmdkFile
									.getDestDatastoreSpec(),
									DatastoreUtil.getDatastoreNames(this.serviceInst, this.datacenter),
									vmdkFile.getDestDatastoreSpec().getProtocol(), this.cloneTask, this.repoName);

							newDatastoreNames.addAll(justCreated);
						} catch (Exception e) {
							bailOut(messages.getString("vmCloner.unableCreateCloneVMFSDatastore")
									+ ((Datastore) datastores.get(vmdkFile
									.getDestDatastoreSpec())).getSummary().getName()
									+ ".", e);
						}

						VcInventory.updateTask(99, this.cloneTask);
						if (!vmdkFile.getDestDatastoreSpec().isWrapperVol()) {
							vmdkFile.getDestDatastoreSpec().getDatastoreNames().add(vmdkFile.getDestDatastoreSpec().getTemp());
						}
					}
					if (this.cloneTask != null) {
						VcInventory.completeTask(this.cloneTask);
					}
				}
			} else if (vmdkFile.getNumDestDatastores() == 1) {
				if (vmdkFile.getDestDatastoreSpec().getTemp() != null) {
					vmdkFile.getDestDatastoreSpec().getDatastoreNames().add(vmdkFile.getDestDatastoreSpec().getTemp());
				}
			}
		}

		try {
			VcInventory.updateTask(40, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		if (trashFirstClone != null) {
			deleteClone(trashFirstClone);
		}

		List<String> unmounted = Lists.newArrayList();
		List<DatastoreSpec> specsToRemove = Lists.newArrayList();
		for (DatastoreSpec dsSpec : datastores.keySet()) {
			if (dsSpec.getDatastoreNames() != null) {
				if (((!DatastoreProtocol.FCP.equals(dsSpec.getProtocol()))
						&& (!DatastoreProtocol.ISCSI.equals(dsSpec.getProtocol())))
						|| (dsSpec.isWrapperVol())
						) {
					if ((!dsSpec.getDatastoreNames().isEmpty())
							&& (dsSpec.getNumDatastores() > 1) && (dsSpec
							.getGoldVolume() != null) && (datastores.get(dsSpec) != null)
							&& (!unmounted.contains(dsSpec.getGoldVolume()))
							) {
						logger.debug("About to umount " + dsSpec.getGoldVolume());
						NtapController controller = getNtapController(dsSpec.getController());

						dsUtil = (DatastoreUtil) dsUtils.get(controller.getId());
						try {
							dsUtil.unMount((Datastore) datastores.get(dsSpec));
							unmounted.add(dsSpec.getGoldVolume());
						} catch (ZapiException e) {
							logger.error("create: unable to unmount gold datastore "
									+ dsSpec.getGoldVolume());
						}
						if (datastores.containsKey(dsSpec)) {
							specsToRemove.add(dsSpec);
						}
					}
				}
			}
		}
		for (DatastoreSpec dsSpec : specsToRemove) {
			datastores.remove(dsSpec);
		}

		logger.debug("About to add work to the clone queue, so we remove the disk and controllers from the template.");

		VirtualDeviceConfigSpec[] deviceChange = new VirtualDeviceConfigSpec[scsiConfigSpecs.size()];
		deviceChange = (VirtualDeviceConfigSpec[]) scsiConfigSpecs.toArray(deviceChange);

		try {
			VcInventory.updateTask(42, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		logger.debug("About to load filenames to use for clones.");

		TreeMap<String, ManagedObjectReference> datastoreMORs = Maps.newTreeMap();
		for (Datastore datastore : this.datacenter.getDatastores()) {
			datastoreMORs.put(datastore.getInfo().getName(), datastore.getMOR());
		}

		try {
			VcInventory.updateTask(44, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		for (int vm = 0; vm < totalClones; vm++) {
			List<String> disks = Lists.newArrayList();

			ManagedObjectReference cloneVmxDatastoreMOR = null;
			StringBuilder notes = new StringBuilder();
			String configDS = cloneVmxFile.getNextDatastoreName(totalClones);
			if (configDS != null) {
				cloneVmxDatastoreMOR = DatastoreUtil.getDatastoreMOR(configDS, this.datacenter, this.datastoreName2MOR);
				String moref = cloneVmxDatastoreMOR != null ? cloneVmxDatastoreMOR.toString() : "null";

				logger.debug("Config Datastore for clone " + vm + " will be " + moref
						+ " (" + configDS + ")");

				notes.append("\n    ]]" + vm + "[[     ]]vmx[[ -------------------" + configDS);
			} else {
				cloneVmxDatastoreMOR = cloneVmxFile.getDestDatastore();
				String moref = cloneVmxDatastoreMOR != null ? cloneVmxDatastoreMOR.toString() : "null";

				logger.debug("Config Datastore for clone " + vm + " will be " + moref);
			}
			for (Integer diskNum : vmdkFiles.keySet()) {
				String datastoreName = vmdkFiles.get(diskNum).getNextDatastoreName(totalClones);

				int vmCounter = vm;
				if (vmdkFiles.get(diskNum).getDestDatastoreSpec().getNumDatastores() > 1) {
					vmCounter = vmdkFiles.get(diskNum).getCurrentFileCounter();
				}

				String vmNum = String.format("%04dhd", new Object[] { Integer.valueOf(vmCounter) });
				if (cloneVmxDatastoreMOR == null) {
					cloneVmxDatastoreMOR =
							DatastoreUtil.getDatastoreMOR(datastoreName, this.datacenter, this.datastoreName2MOR);
				}

				disks.add("[" + datastoreName + "]" + this.repoName + "/" + vmNum + String.format("%04d", new Object[] { diskNum }) + ".vmdk");
				notes.append("\n    ]]" + vm + "[[     " + "]]vmdk[[ ------------------" + datastoreName);
			}

			logger.trace("calling addToCloneQueue with..." + notes.toString());
			addToCloneQueue(cloneSpec, newVmNames, disks,
					vcontrollers, vmdkFiles, cloneVmxDatastoreMOR);
		}

		try {
			VcInventory.updateTask(48, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		List<VirtualMachine> powerOnList = Lists.newArrayList();
		Map<VirtualMachine, String> customizeSecondTry = Maps.newHashMap();
		Map<String, CustSpecCache> cachedCustSpecByName = Maps.newHashMap();

		try {
			VcInventory.updateTask(50, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		logger.debug("About to process finishedQueue.");
		int returned = 1;

		boolean needToReconfig = true;
		while (returned <= this.cloneRequests) {
			ManagedObjectReference finishedCloneMOR = null;
			logger.info("Processing clone request " + returned + "/" + this.cloneRequests + ".");

			if (this.workToDo.isEmpty()) {
				if (this.allStop.getStatus()) {
					logger.debug("The work queue is empty and allStop is true, so we interrupt any workers.");

					this.esxHostThreads.interrupt();
				} else if (returned == this.cloneRequests) {
					logger.debug(returned - 1 + " clones have been processed out of "
							+ this.cloneRequests + ".  This last request needs a reconfigure.");
					if (needToReconfig) {
						logger.debug("The work queue is now empty, so we'll add the reconfig request and reset firstTime.");

						this.workToDo.add(this.copyTemplateReconfigRequest);

						needToReconfig = false;
						logger.debug("Added reconfig to workToDo");
					}
				} else if (!needToReconfig) {
					logger.debug("The work queue is now empty, so we set signal to allStop.");

					this.allStop.setToStop();
				}
			}

			int workers = this.esxHostThreads.activeCount();
			if (this.finishedQueue.isEmpty()) {
				if (workers > 0) {
					logger.debug("finishedQueue was empty, but " + workers + " are running.");
				} else {
					bailOut(messages.getString("vmCloner.finishedQueueWasEmptyAnd")
							+ workers
							+ messages.getString("vmCloner.areRunning"));
				}
			}
			try {
				while (finishedCloneMOR == null) {
					finishedCloneMOR = (ManagedObjectReference) this.finishedQueue.poll(10L,
							TimeUnit.SECONDS);

					if (finishedCloneMOR == null) {
						try {
							logger.debug("Waiting for work tasks to complete.  Checking to make sure we have not been canceled...");
							VcInventory.updateTask(411, this.masterTask);
						} catch (CancellationException ise) {
							bailOut(messages.getString("vmCloner.canceled"), ise);
						}
					}
				}
			} catch (InterruptedException e) {
				logger.info("Interrupt while waiting for createClone thread.");
			}
			if (finishedCloneMOR != null) {
				if (finishedCloneMOR.getType().equals("ERROR")) {
					bailOut(finishedCloneMOR.get_value()
							+ messages.getString("vmCloner.reportedAnError"));
				} else {
					ManagedEntity vmMe = MorUtil.createExactManagedEntity(this.serviceInst
							.getServerConnection(), finishedCloneMOR);

					VirtualMachine finishedVM = (VirtualMachine) vmMe;
					String newVM = finishedVM.getName();
					logger.info("Checking in " + finishedCloneMOR.getType()
							+ " named " + newVM);

					try {
						this.custFieldMgr.setField(vmMe, ((Integer) this.custFields
								.get(CUST_SOURCE)).intValue(), this.templateInfo.getuUid());

						this.custFieldMgr.setField(vmMe, ((Integer) this.custFields
								.get(CUST_GROUP)).intValue(), rGUid);

						this.custFieldMgr.setField(vmMe, ((Integer) this.custFields
								.get(CUST_DEPLOY)).intValue(), deployTime);
					} catch (RemoteException e) {
						logger.error("Unable to set customer field on "
								+ newVM + ". " + VcInventory.getRemoteException(e));
					}

					if (cloneSpec.getClones().containsKey(newVM)) {
						VmSpec cloneInfo = (VmSpec) cloneSpec.getClones().get(newVM);

						GuestCustomization custSpec = null;
						if (cloneInfo.getCustSpec() != null) {
							custSpec = new GuestCustomization(cloneInfo.getCustSpec());
						}

						if (custSpec != null) {
							logger.info(newVM + " will have " + custSpec.getName()
									+ " applied.");
							logger.debug(newVM + " Tools Version: "
									+ finishedVM.getConfig().getTools()
									.getToolsVersion());

							applyCustomization(finishedVM, custSpec, cachedCustSpecByName, customizeSecondTry);
						} else {
							logger.info("No Customization Spec was requested for "
									+ newVM + ".");
						}

						if (cloneInfo.isPowerOn()) {
							powerOnList.add(finishedVM);
						}
					} else {
						logger.error("Unable to find VmSpec for " + newVM);
					}
				}

				returned++;
				try {
					lastProgress = VcInventory.updateTask(returned, this.cloneRequests, 45, 50, 95, lastProgress, this.masterTask);
				} catch (CancellationException ise) {
					bailOut(messages.getString("vmCloner.canceled"), ise);
				}
			}
		}

		if (!customizeSecondTry.isEmpty()) {
			customizeVMs(customizeSecondTry,
					cachedCustSpecByName);
		}

		if (!powerOnList.isEmpty()) {
			if ((VcInventory.getVmRootVApp(destination) != null) || (cloneSpec.getBootsPerMinute().intValue() > 0)) {
				try {
					for (VirtualMachine target : powerOnList) {
						HostSystem host = (HostSystem) MorUtil
								.createExactManagedEntity(this.vcConnectionMgr.getServiceInstance()
										.getServerConnection(), target.getSummary()
										.getRuntime().getHost());

						Task powerOn = target.powerOnVM_Task(host);
						logger.info("Power on of " + target.getName()
								+ " VM : " + powerOn.getTaskInfo().getState().toString());

						if (cloneSpec.getBootsPerMinute().intValue() > 0) {
							long sleepMillis = 60000 / cloneSpec.getBootsPerMinute().intValue();
							Thread.sleep(sleepMillis);
						} else {
							powerOn.waitForTask();
						}
					}
				} catch (Exception e) {
					logger.error("Power on of " + powerOnList.size() + " VMs.", e);
				}
			} else {
				try {
					Task pomvm =
							this.datacenter.powerOnMultiVM_Task((VirtualMachine[]) powerOnList.toArray(new VirtualMachine[0]));

					logger.info("Power on of " + powerOnList.size() + " VMs : "
							+ pomvm.getTaskInfo().getState().toString());
				} catch (Exception e) {
					logger.error("Power on of " + powerOnList.size() + " VMs.", e);
				}
			}
		}

		try {
			VcInventory.updateTask(100, this.masterTask);
		} catch (CancellationException ise) {
			bailOut(messages.getString("vmCloner.canceled"), ise);
		}

		this.allStop.setToStop();
		this.esxHostThreads.interrupt();

		Set<NtapController> doneControllers = new HashSet<>();
		List<String> doneDatastores = Lists.newArrayList();
		for (VmFileSpec vfSpec : cloneSpec.getFiles()) {
			DatastoreSpec dsSpec = vfSpec.getDestDatastoreSpec();

			NtapController controller = getNtapController(dsSpec.getController());
			if (!doneControllers.contains(controller)) {
				try {
					this.controllerManager.emsLogger(controller.getId(),
							"Finished work, cleaning up temporary directories.",
							LoggerLogLevel.info.zapiEmsLevel(), prodName, version);
				} catch (Exception x) {
					logger.error("Unable to log message to EMS on controller " + controller.getName(), x);
				}
				doneControllers.add(controller);
			}
			if (dsSpec.getDatastoreNames() != null) {
				for (String datastoreName : dsSpec.getDatastoreNames()) {
					if (!doneDatastores.contains(datastoreName)) {
						doneDatastores.add(datastoreName);
						if (this.datastoreName2MOR.containsKey(datastoreName)) {
							logger.info("Cleaning up temporary directories in " + datastoreName);
							ManagedObjectReference dsmor =
									DatastoreUtil.getDatastoreMOR(datastoreName, this.datacenter, this.datastoreName2MOR);

							ManagedObject mo = VcInventory.getMo(this.serviceInst, dsmor.getType()
									+ ":" + dsmor.get_value());

							if (mo != null) {
								cleanUpRepo((Datastore) mo, controller, this.repoName);
							} else {
								logger.error("Unable to get a Managed Object for " + datastoreName);
							}
						} else {
							logger.info("Nothing to clean up in " + datastoreName);
						}
					}
				}
			}
			for (Datastore destDatastore : datastores.values()) {
				if (destDatastore != null) {
					String datastoreName = destDatastore.getSummary().getName();
					if (!doneDatastores.contains(datastoreName)) {
						doneDatastores.add(datastoreName);
						logger.info("Cleaning up temporary directories in " + datastoreName);
						cleanUpRepo(destDatastore, controller, this.repoName);
					}
				}
			}
		}

		try {
			this.masterTask.setTaskState(TaskInfoState.success, null, null);
		} catch (Exception e) {
			logger.fatal("Unable to set task to complete.", e);
		}

		logger.info("Cleaning up threads.");
		EsxHostTaskManager.gatherThreads(this.esxHostThreads, this.allStop);

		for (VmFileSpec file : cloneSpec.getFiles()) {
			NtapController controller = getNtapController(file.getDestDatastoreSpec().getController());
			try {
				this.controllerManager.emsLogger(controller.getId(),
						"Finished executing.", LoggerLogLevel.info.zapiEmsLevel(), prodName, version);
			} catch (Exception x) {
				logger.error("Unable to log message to EMS on controller " + controller.getName(), x);
			}
		}
	}
}
