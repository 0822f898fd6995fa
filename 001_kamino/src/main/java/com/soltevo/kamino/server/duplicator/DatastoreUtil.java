/*
 * Creates, clones, resizes, mounts, unmounts and destroys vSphere datastores backed by a storage
 * controller. It also reports the VMs and space on those datastores. NFS datastores are built on
 * controller volumes and VMFS datastores on LUNs, which are matched to host disks by SCSI serial
 * number. Constructors resolve the hosts behind a managed object reference, take the first one as
 * esxHost, and have init fetch its datastore and storage systems. Host-wide work goes to per-host
 * EsxHostTaskManager workers through the esxCommands queues; createThreads starts them on demand
 * and close stops them only when this instance started them. Progress is reported on vSphere
 * tasks, and failures go through bailOut, which fails those tasks, trashes objects listed in undo,
 * stops workers and throws KaminoException.
 */
package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.Initiator;
import com.soltevo.kamino.data.InitiatorGroup;
import com.soltevo.kamino.data.Lun;
import com.soltevo.kamino.data.StoragePod;
import com.soltevo.kamino.data.VirtualMachine;
import com.soltevo.kamino.data.Volume;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.jzapi.FilerUtil;
import com.soltevo.kamino.server.jzapi.FilerUtil.LoggerLogLevel;
import com.soltevo.kamino.server.util.KaminoUtility;
import com.soltevo.nvpf.api.model.exception.MountTraditionalDatastoreResponse;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.DatastoreCluster;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapVolume;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostDiskPartitionAttributes;
import com.vmware.vim25.HostDiskPartitionInfo;
import com.vmware.vim25.HostDiskPartitionSpec;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVmfsSpec;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ScsiLunDurableName;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreExpandSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Each instance keeps mutable per-operation state (tasks, undo list, IP table, worker queues) in
 * plain fields with no synchronization, and its methods read and reset that state as they run.
 */
public class DatastoreUtil {

    /**
     * The host that init takes its HostDatastoreSystem and HostStorageSystem from; createVMFS, the
     * rescans in cloneVMFSDatastore and block datastore removal all act on this one host.
     */
    private HostSystem esxHost;
    private HostDatastoreSystem hostDatastoreSystem;
    private HostStorageSystem hostStorageSystem;
    private ServiceInstance serviceInst;
    private Datacenter datacenter;
    private String vcUname;
    private String morRef;
    Filer filer;
    /**
     * Holds the controller addresses usable from the hosts' networks, with a count of NFS mounts
     * per address. getIpDatastoreOnFilerInfo or getIpDatastoreOnControllerInfo builds it on first
     * use, and nextBestIp picks mount addresses from it.
     */
    private DatastoreIpHash dsMountIpV4;
    /**
     * Stays null until createThreads runs or a caller-supplied group is passed in. Many methods
     * test it for null to decide whether to start their own workers.
     */
    ThreadGroup esxHostThreads;
    /**
     * Holds one command queue per entry of hosts, in the same order, filled by createThreads or
     * supplied by the cloner constructor; the EsxHostTaskManager helpers post their requests to
     * these queues.
     */
    private ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands;
    /**
     * The stop signal shared by every worker that createThreads starts; close sets it before
     * waiting for the thread group.
     */
    private volatile KaminoSemaphore allStop = new KaminoSemaphore();
    /**
     * Set only by createThreads. Operation methods call close at their end only when it is true,
     * so workers supplied by a caller keep running after the call.
     */
    public volatile boolean iCreatedThreads = false;
    /**
     * Holds host moref values without the type prefix; callers add "HostSystem:" themselves. The
     * first entry picks esxHost, and createThreads starts one worker per entry.
     */
    private List<String> hosts;
    NtapController controller;
    /**
     * Collects the initiators found by the host lookups. splitInitiators copies their names into
     * the iSCSI and FCP sets below.
     */
    private Set<Initiator> initiators = new HashSet<Initiator>();
    /**
     * Passed to EsxHostTaskManager.getHostInfo by getDatastoreHosts; the NtapController
     * constructors can turn it off.
     */
    private boolean skipDatastoreInfo = true;
    private String securityType;
    /**
     * Starts from EsxHostTaskManager's default. It becomes "NFS41" when the constructor or
     * createDatastore is given DatastoreProtocol.NFS41, and the two-argument mountNFSDatastore
     * then passes it on.
     */
    private String nfsType = EsxHostTaskManager.nfsType;
    /**
     * These four sets stay null for a protocol that was not chosen at construction.
     * splitInitiators skips null sets, so initiator names are only collected for the protocol in
     * use.
     */
    private Set<String> vmKernelNics;
    private Set<String> vNets;
    private Set<String> iscsiInitiators;
    private Set<String> fcpInitiators;
    /**
     * Holds the vSphere task of the current destroyDatastore call. It is reset at the start of
     * each call, and destroyDatastore() returns its moref.
     */
    private Task killTask = null;
    public Task createTask = null;
    /**
     * The task opened by createDatastorePropChangeTask for resize and dedupe changes; bailOut sets
     * it to error and the finish methods set it to success.
     */
    private Task datastorePropChangeTask = null;
    private VcConnectionManager vcConnectInfo;
    private UserPreferences userPref;
    private static final Logger logger = Logger.getLogger(DatastoreUtil.class);
    /**
     * Holds the morefs of NFS datastores in the datacenter that are served by this filer. Once it
     * is non-null, getIpDatastoreOnFilerInfo has already built dsMountIpV4 and does not scan
     * again.
     */
    ArrayList<ManagedObjectReference> nfsDatastoreOnFiler;
    /**
     * Holds the LUNs and volumes created by the current operation, which bailOut trashes on
     * failure. Each entry is removed once the datastore or mount built on it is in place, so later
     * failures leave it alone.
     */
    List<Object> undo = new ArrayList<Object>();

    /**
     * Passes UNKNOWN as the protocol, so none of the network or initiator sets are allocated and
     * splitInitiators collects nothing.
     */
    public DatastoreUtil(ServiceInstance serviceInstance, Filer filer, String morRef) throws IllegalStateException,
                                                                                             RemoteException {
        this(serviceInstance, filer, morRef, DatastoreProtocol.UNKNOWN);
    }

    /**
     * Resolves the hosts from morRef, sorts their initiators, picks the first host, finds its
     * datacenter and then runs init. bailOut throws KaminoException when no host can be found.
     */
    public DatastoreUtil(ServiceInstance serviceInstance, Filer filer, String morRef,
                         DatastoreProtocol initProtocol) throws IllegalStateException, RemoteException {
        logger.debug("Enter DatastoreUtil :" + serviceInstance + "," + filer + "," + morRef);
        this.serviceInst = serviceInstance;
        this.filer = filer;
        this.userPref = UserPreferences.getInstance();
        this.vcUname = this.serviceInst.getSessionManager().getCurrentSession().getUserName();
        this.morRef = morRef;
        vcConnectInfo = new VcConnectionManager(serviceInstance);

        vNets = null;
        vmKernelNics = null;
        iscsiInitiators = null;
        fcpInitiators = null;

        // NFS needs the kernel NIC and network sets for exports and address matching. iSCSI needs
        // those sets plus iSCSI initiator names. FCP needs only FCP initiator names.
        if (!initProtocol.equals(DatastoreProtocol.UNKNOWN)) {
            if (initProtocol.equals(DatastoreProtocol.NFS)) {
                vNets = new HashSet<String>();
                vmKernelNics = new HashSet<String>();
            } else if (initProtocol.equals(DatastoreProtocol.ISCSI)) {
                vNets = new HashSet<String>();
                vmKernelNics = new HashSet<String>();
                iscsiInitiators = new HashSet<String>();
            } else if (initProtocol.equals(DatastoreProtocol.FCP)) {
                fcpInitiators = new HashSet<String>();
            }
        }

        hosts = new ArrayList<String>();
        // A datastore moref takes its host from the datastore's mounts. Only the first mounted
        // host is looked up, and getHostInfo adds that host's initiators to this.initiators.
        if (morRef.contains("Datastore")) {
            Datastore datastore =
                    (Datastore) VcInventory.getMo(this.serviceInst, morRef);

            DatastoreHostMount[] dhmInfo = datastore.getHost();
            // bailOut always throws, so the loop below never runs on a null mount list.
            if (dhmInfo == null) {
                bailOut("DatastoreHostMount was empty.  Can not continue.");
            } else {
                for (DatastoreHostMount dhm : datastore.getHost()) {
                    Host host = null;
                    host =
                            EsxHostTaskManager.getHostInfo(serviceInstance,
                                                                MorUtil.createExactManagedObject(serviceInstance.getServerConnection(),
                                                                                                 dhm.getKey()).getMOR(),
                                                                this.initiators, true);
                    hosts.add(host.getMorValue());
                    // only the first mounted host is used
                    break;
                }
            }

        } else {
            try {
                // Any other moref (a host or a container of hosts) goes to getHostsByMor. It
                // receives the allocated sets, or null for protocols not chosen, together with
                // this.initiators.
                hosts =
                        VcInventory.getHostsByMor(morRef, this.vmKernelNics, this.vNets, this.initiators,
                                                  serviceInstance);
            } catch (InvalidProperty e) {
                bailOut("InvalidProperty error while looking for hosts.", e);
            } catch (RuntimeFault e) {
                bailOut("RuntimeFault while looking for hosts.", e);
            } catch (RemoteException e) {
                bailOut("RemoteException while looking for hosts.", e);
            }
        }
        // An empty or null host list ends construction through bailOut's KaminoException before
        // any host field is set.
        if (hosts == null || hosts.size() == 0) {
            bailOut("No HostSystems were capable of creating clones.");
        }
        // Must follow the host lookup, because the lookup is what fills this.initiators.
        splitInitiators();

        // The first host becomes esxHost for every direct host call, and its datacenter bounds the
        // datastore searches done later.
        ManagedEntity me =
            VcInventory.getMe(serviceInstance, "HostSystem" + ":" + hosts.get(0));
        this.esxHost = (HostSystem) me;
        this.datacenter = VcInventory.getHostDatacenter(serviceInstance, this.esxHost);
        logger.debug("datacenter was null so it was looked up using " + esxHost.getName());
        // init needs esxHost to be set, so it runs last.
        init();
    }

    /**
     * Takes the workers, host and datacenter from the caller, so iCreatedThreads stays false and
     * close is left to the caller. The initiator sets are used as given and splitInitiators is not
     * called here.
     */
    public DatastoreUtil(ServiceInstance serviceInstance, Filer filer,
                         UserPreferences userPref, ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
                         ThreadGroup esxHostThreads, Datacenter datacenter, HostSystem esxHost,
                         Set<String> vmKernelNicsIn, Set<String> vNetsIn, Set<String> iscsiInitiatorsIn,
                         Set<String> fcpInitiatorsIn) throws IllegalStateException, RemoteException {
        logger.debug("Enter DatastoreUtil : with threads.  " + serviceInstance + "," + filer);
        this.serviceInst = serviceInstance;
        this.filer = filer;
        this.userPref = userPref;
        this.vcUname = this.serviceInst.getSessionManager().getCurrentSession().getUserName();
        vcConnectInfo = new VcConnectionManager(serviceInstance);

        this.esxHostThreads = esxHostThreads;
        this.esxCommands = esxCommands;
        this.vmKernelNics = vmKernelNicsIn;
        this.vNets = vNetsIn;
        this.iscsiInitiators = iscsiInitiatorsIn;
        this.fcpInitiators = fcpInitiatorsIn;

        this.datacenter = datacenter;
        this.esxHost = esxHost;
        init();
    }

    /**
     * With NFS the name goes into the aggregate slot; with other protocols it goes into the volume
     * slot that holds the new LUN. Auto-grow is off and the new datastore is always mounted.
     */
    public String createDatastore(String datastoreName, long datastoreSizeInMB, String aggrOrVolName,
                                boolean thinProvision, DatastoreProtocol protocol) throws ZapiException {
        String returnMe = null;
        try {
            if (protocol == DatastoreProtocol.NFS) {
                returnMe =
						createDatastore(datastoreName, datastoreSizeInMB, false, 0, 0, aggrOrVolName, null,
								thinProvision, protocol, true);
            } else {
                returnMe =
						createDatastore(datastoreName, datastoreSizeInMB, false, 0, 0, null, aggrOrVolName,
								thinProvision, protocol, true);
            }
        } catch (KaminoException ke) {
            // A KaminoException marked as bailOut-done has already been cleaned up, so it only
            // needs to become a ZapiException. Any other exception goes through bailOut first.
            if (ke.isBailOutDone()) {
                throw new ZapiException("Error in createDatastore.");
            } else {
                bailOut("An unexpected exception has occurred.  create threw KaminoException that still required cleanup.");
            }
        } catch (Exception e) {
            bailOut("An unexpected exception has occurred.", e);
        }
        return returnMe;
    }

	/**
	 * Same dispatch as the previous overload, but it passes the auto-grow increment and maximum
	 * (in MB) on to the volume when the protocol is NFS.
	 */
	public String createDatastore(String datastoreName, long datastoreSizeInMB,
			boolean autoGrow, long growIncrement, long maxGrowSize, String aggrOrVolName, boolean thinProvision,
            DatastoreProtocol protocol) throws ZapiException {
        String returnMe = null;
        try {
            if (protocol == DatastoreProtocol.NFS) {
				returnMe = createDatastore(datastoreName, datastoreSizeInMB, autoGrow, growIncrement, maxGrowSize,
						aggrOrVolName, null, thinProvision, protocol, true);
            } else {
				returnMe = createDatastore(datastoreName, datastoreSizeInMB, autoGrow, growIncrement, maxGrowSize,
						null, aggrOrVolName, thinProvision, protocol, true);
            }
        } catch (KaminoException ke) {
            if (ke.isBailOutDone()) {
                throw new ZapiException("Error in createDatastore.");
            } else {
                bailOut("An unexpected exception has occurred.  create threw KaminoException that still required cleanup.");
            }
        } catch (Exception e) {
            bailOut("An unexpected exception has occurred.", e);
        }
        return returnMe;
    }

	/**
	 * morRef must name the datastore, because it is read back after the resize. The steps are:
	 * start workers if needed, open the property task, grow the volume, refresh host storage and
	 * the datastore, stop own workers, then mark the task successful.
	 */
	public void resizeDatastore(Volume volume, long sizeInMbs) throws ZapiException {
        try {
            if (this.esxHostThreads == null) {
                createThreads();
            }
			// A task that cannot be opened does not stop the resize; the success update below is
			// then skipped because the task is null.
			try {
				createDatastorePropChangeTask();
			} catch (Exception e) {
				logger.error("Exception in createDatastorePropChangeTask.");
			}
			// The controller receives the new size in MB as a decimal string, e.g. 20480 for 20
			// GB.
			FilerUtil.resizeFlexVolume(filer, volume.getName(), String.valueOf(sizeInMbs));
			EsxHostTaskManager.refreshEsxStorage(esxHostThreads, esxCommands);
			Datastore datastore = (Datastore) VcInventory.getMo(serviceInst, morRef);
			try {
				datastore.refreshDatastore();
			} catch (Exception ex) {
				logger.error("Could not refresh the datastore", ex);
			}

            // Workers are stopped before the task is marked successful, so the task only reports
            // success once host-side work has ended.
            if (iCreatedThreads) {
                close();
            }

            if (datastorePropChangeTask != null) {
                try {
                    datastorePropChangeTask.setTaskState(TaskInfoState.success, null, null);
                } catch (Exception e) {
                    logger.error("Could not set the task state to success.", e);
                }
            }

        } catch (Exception e) {
            bailOut("Unexpected exception in resize.");
        }
    }

	/**
	 * Applies dedupe settings to the volume under the same task and worker handling as
	 * resizeDatastore. A failure in setVolSis is only logged, so the task is still marked
	 * successful.
	 */
	public void setSisDatastore(Volume volume,
							boolean dedupeEnabled,
							boolean dedupeOn,
							boolean rescan) throws ZapiException {
		try {
			if (this.esxHostThreads == null) {
				createThreads();
			}
			try {
				createDatastorePropChangeTask();
			} catch (Exception e) {
				logger.error("Exception in createDatastorePropChangeTask.");
			}
			try {
				FilerUtil.setVolSis(filer, volume, dedupeEnabled, dedupeOn, rescan);
			} catch (ZapiException ex) {
				logger.fatal("Could not configure the dedupe settings", ex);
			}

			if (iCreatedThreads) {
				close();
			}

			if (datastorePropChangeTask != null) {
				try {
					datastorePropChangeTask.setTaskState(TaskInfoState.success, null, null);
				} catch (Exception e) {
					logger.error("Could not set the task state to success.", e);
				}
			}

		} catch (Exception e) {
			bailOut("Unexpected exception in resize.");
		}
	}

	/**
	 * Writes a summary of the request to emsLogger, opens a create task on esxHost, and builds
	 * either an NFS datastore or a block datastore. It then stops its own workers and marks the
	 * task successful; the returned name is the new volume (NFS) or the datastore summary name
	 * (block).
	 */
	String createDatastore(String datastoreName, long datastoreSizeInMB, boolean autoGrow, long growIncrement,
            long maxGrowSizeInMB,
            String aggrName, String volumeName, boolean thinProvision, DatastoreProtocol protocol,
            boolean needToMount) throws InvalidProperty, RuntimeFault, RemoteException, ZapiException {
        logger.debug("Enter createDatastore : " + datastoreName);

        // kick out some debug about the version into the log file, and to ems
        AboutInfo about = serviceInst.getAboutInfo();
        StringBuilder messageNoNl = new StringBuilder("Rapid Cloning Utility (RCU) v" + VmCloner.version + " createDatastore:");
        messageNoNl.append(" vcUserId: " + vcUname);
        // getAboutInfo may return null, in which case the server version details are left out of
        // the log line.
        if (about != null) {
            messageNoNl.append(" VMware Version:" + about.getVersion() + " Build: " + about.getBuild() + " API: " + about.getApiVersion());
        }
        messageNoNl.append(" datastoreName: " + datastoreName);
        messageNoNl.append(" datastoreSizeInMB: " + datastoreSizeInMB);
        messageNoNl.append(" autoGrow: " + autoGrow);
        messageNoNl.append(" growIncrement: " + growIncrement);
        messageNoNl.append(" maxGrowSize: " + maxGrowSizeInMB);
        messageNoNl.append(" aggrName: " + aggrName);
        messageNoNl.append(" volumeName: " + volumeName);
        messageNoNl.append(" thinProvision: " + thinProvision);
        messageNoNl.append(" protocol: " + protocol);
        FilerUtil.emsLogger(filer, messageNoNl.toString(), LoggerLogLevel.info, "Rapid Cloning Utility",
                            VmCloner.version);

        // Workers are started here only when none were supplied, and close below stops them again.
        if (this.esxHostThreads == null) {
            createThreads();
        }

        String dsName = null;

        TaskInfo createTaskInfo = null;
        // If the task cannot be created, the operation still runs. createTask stays null and every
        // progress update guarded by it is skipped.
        try {
            createTaskInfo =
                    serviceInst.getTaskManager().createTask(this.esxHost, VmCloner.DATASTORE_ALLOCATE_TASK_ID, vcUname,
                                                            true);
        } catch (Exception e) {
            logger.warn("Unable to create createDatastore task in VC.", e);
        }
        if (createTaskInfo != null) {
            this.createTask =
                    (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(),
                                                            createTaskInfo.getTask());
            if (this.createTask != null) {
                try {
                    this.createTask.setTaskState(TaskInfoState.running, null, null);
                } catch (Exception e) {
                    logger.fatal("Unable to set createDatastore task to running.", e);
                }
            } else {
                logger.warn("Unable to create createDatastore task.");
            }
        } else {
            logger.warn("Unable to create createDatastore task.");
        }

        // The NFS path returns the name of the created volume, which the controller may have
        // chosen. The block path reads the name back from the new datastore's summary.
        if (protocol == DatastoreProtocol.NFS) {
			dsName = createNFSDatastore(datastoreName, datastoreSizeInMB, autoGrow, growIncrement, maxGrowSizeInMB,
					aggrName, getSpaceReserve(thinProvision), needToMount);

        } else {
            Datastore datastoreReturn =
					createBlockDatastore(datastoreName, datastoreSizeInMB, volumeName, thinProvision, protocol);
            dsName = datastoreReturn.getSummary().getName();
        }

        // Workers must be stopped before the method returns; after this, bailOut would not stop
        // them, because close has already run.
        if (this.iCreatedThreads) {
            close();
        }

        if (this.createTask != null) {
            this.createTask.setTaskState(TaskInfoState.success, null, null);
        }

        return dsName;
    }

	/**
	 * Adds headroom to the size, prepares the initiator group, creates and maps a LUN, rescans
	 * until the host sees it, and formats it as VMFS. It then balances paths and reports progress
	 * from 10 to 90 on createTask.
	 */
	Datastore createBlockDatastore(String datastoreName, Long datastoreSizeInMB,
									String volumeName, boolean thinProvision,
									DatastoreProtocol protocol) throws ZapiException, InvalidProperty, RuntimeFault,
                                                                            RemoteException {
        logger.debug("Enter createBlockDatastore");
        // Adds 256 MB to the size the LUN is created with, e.g. a request for 1024 MB gives a 1280
        // MB LUN.
        datastoreSizeInMB += 256; // 256 MB on top of the requested size
        String igroupName = null;

        Datastore datastoreReturn = null;
        if (createTask != null) {
            updateTask(10, createTask);
        }

        // iSCSI needs the IP table because the access list below is limited to its usable iSCSI
        // network devices.
        if (protocol == DatastoreProtocol.ISCSI) {
            if (dsMountIpV4 == null) {
                getIpDatastoreOnFilerInfo();
            }
            if (this.userPref.autoAddIscsiSendTargets()) {
                EsxHostTaskManager.addISCSITarget(esxHostThreads, esxCommands, this.controller, new HashSet<String>(), null,
                                                  this.userPref.getNotMountIscsiNets());
            }
            igroupName = getOrCreateIGroup(this.iscsiInitiators, protocol);
            // The access list is applied only when the preference asks for it and no initiator
            // holds a session on an interface outside the selected devices.
            if (this.userPref.tryToLimitIscsiSendTargets()) {
                if (isSafeToLimitSendTargets(this.iscsiInitiators)) {
                    logger.debug("It is safe!");
                    FilerUtil.applyIscsiAccessList(filer, this.iscsiInitiators,
                                                   this.dsMountIpV4.getUsableISCSINetworkDev());
                } else {
                    logger.info("It was not safe to apply iSCSI Access List.");
                }
            } else {
                logger.info("Skipped applyIscsiAccessList due to tryToLimitIscsiSendTargets preferences set to false.");
            }
        } else {
            igroupName = getOrCreateIGroup(this.fcpInitiators, protocol);
        }

        if (createTask != null) {
            updateTask(20, createTask);
        }

		// The LUN is created in volumeName with OS type "vmware" and the datacenter's current
		// datastores passed alongside the name. Space reservation follows getSpaceReserve: "none"
		// when thin, "volume" otherwise.
		Lun naLun = FilerUtil.createLun(filer,
										datastoreName,
										volumeName,
										"vmware",
										datastoreSizeInMB.toString(),
										datacenter.getDatastores(),
										getSpaceReserve(thinProvision),
										"RCU created this lun at the request of " + vcUname);
		// Recording the LUN in undo makes any bailOut from here on trash it. A null result bails
		// out at once.
		if (naLun != null) {
			undo.add(naLun);
		} else {
			bailOut("Error creating lun. (naLun was null)");
        }
        if (createTask != null) {
            updateTask(30, createTask);
        }
        FilerUtil.mapLun(filer, naLun.getPath(), igroupName);
        // Refreshes the controller manager's copy of the volume and LUN so other code can see the
        // new LUN. A failure here is logged and creation goes on.
        try {
            ControllerManager manager = ControllerManagerInstance.getInstance().getControllerManager();
            manager.updateVolume(controller.getId(), volumeName);
            manager.updateLun(controller.getId(), naLun.getPath());
        } catch (Exception ex) {
            logger.error("unable to load lun " + naLun.getPath() + " for " + controller, ex);
        }

        if (createTask != null) {
            updateTask(40, createTask);
        }
        logger.info("lun " + naLun.getSerialNum() + " has been mapped.");

        // Each pass rescans all hosts for the LUN's serial and looks it up on esxHost's storage
        // system. Once the counter passes 3, bailOut throws, which is the only other way out of
        // the loop.
        ScsiLun esxLun = null;
        int i = 0;
        while (esxLun == null) {
            Set<String> sns = new HashSet<String>();
            sns.add(naLun.getSerialNum());
            if (protocol == DatastoreProtocol.ISCSI) {
                EsxHostTaskManager.rescanEsxStorageIscsi(esxHostThreads, esxCommands, sns);
                esxLun = getScsiLun(naLun.getSerialNum(), hostStorageSystem);
            } else {
                EsxHostTaskManager.rescanEsxStorageFCP(esxHostThreads, esxCommands, sns);
                esxLun = getScsiLun(naLun.getSerialNum(), hostStorageSystem);
            }
            if (++i > 3) {
                bailOut("Unable to find lun we just created.");
            }
        }

        if (createTask != null) {
            updateTask(50, createTask);
        }
        // After formatting on esxHost, every host rescans for VMFS so that the new datastore shows
        // up on all of them.
        datastoreReturn = createVMFS(esxLun, datastoreName);
        EsxHostTaskManager.scanEsxStorageVMFS(esxHostThreads, esxCommands);

        // Once the VMFS exists, the LUN leaves undo, so failures in path balancing or later steps
        // do not trash a LUN that is in use.
        undo.remove(naLun);
        if (protocol == DatastoreProtocol.ISCSI) {
            // For iSCSI, balancing covers the filer's VMFS disks on the same HBA as the new LUN;
            // for FCP it covers only the new serial. In both cases a failure is only logged.
            try {
                EsxHostTaskManager.balanceIscsiPaths(esxHostThreads, esxCommands,
                                                     new HashSet<String>(getDatastoreDiskNamesOnFiler(esxLun.getCanonicalName())));
            } catch (Exception e) {
                logger.error("Unable to balance paths.", e);
            }
        } else {
            try {
                EsxHostTaskManager.balanceFcpPaths(esxHostThreads, esxCommands, controller,
                                                   new HashSet<String>(Arrays.asList(naLun.getSerialNum())), false);
            } catch (Exception e) {
                logger.error("Unable to balance paths.", e);
            }
        }
        if (createTask != null) {
            updateTask(90, createTask);
        }

        return datastoreReturn;
    }

	/**
	 * Sets host NFS limits, refreshes storage, makes sure a controller address is reachable, then
	 * creates and configures the volume. When needToMount is true it also mounts the volume on all
	 * hosts. Progress runs from 1 to 95 on createTask, and the returned name is the one the
	 * controller gave the volume.
	 */
	private String createNFSDatastore(String volName, Long datastoreSizeInMB, boolean autoGrow, Long growincrement,
            Long maxGrowSizeInMB,
            String aggrName, String spaceReserve, boolean needToMount) throws ZapiException {
        logger.debug("Enter createNFSDatastore");
        String newDatastoreName = null;
        logger.debug("About to create flexvol for NFS based datastore.");

        if (createTask != null) {
            updateTask(1, createTask);
        }

        // Host-side settings are applied and refreshed before the volume exists, so the mount at
        // the end can rely on them.
        EsxHostTaskManager.setMaxVolEsx(esxHostThreads, esxCommands);

        if (createTask != null) {
            updateTask(5, createTask);
        }

        EsxHostTaskManager.refreshEsxStorage(esxHostThreads, esxCommands);

        if (createTask != null) {
            updateTask(10, createTask);
        }

        // The first call builds the IP table. An empty table means no kernel network reaches the
        // controller, so creation stops.
        if (dsMountIpV4 == null) {
            getIpDatastoreOnFilerInfo();
        }
        if (dsMountIpV4.isEmpty()) {
            logger.fatal("Unable to continue.  No ip addresses found when cross-referencing kernel ip addresses and addresses on the controller.");
            for (String ip : this.vNets) {
                logger.info("kernel ip address: " + ip);
            }
            bailOut("Unable to find a matching network to NFS mount volume to these hosts.");
        }

        if (createTask != null) {
            updateTask(20, createTask);
        }

        FilerUtil.emsLogger(filer, "About to create flexvol(s) for NFS based datastores.", LoggerLogLevel.info,
                            "Rapid Cloning Utility", VmCloner.version);

		try {
			// The controller may return a name different from volName, and every later call uses
			// the returned name.
			newDatastoreName = FilerUtil.createFlexVolume(filer,
														volName,
														aggrName,
														datastoreSizeInMB.toString(),
														datacenter.getDatastores(),
														spaceReserve);
			if (newDatastoreName != null) {
				// The new volume goes into undo so that a failed configuration step below trashes
				// it through bailOut.
				undo.add(filer.getVolume(newDatastoreName));
				try {
					ControllerManagerInstance.getInstance().getControllerManager().updateVolume(controller.getId(), newDatastoreName);
				} catch (Exception ex) {
					logger.error("unable to load volume " + newDatastoreName + " for " + controller, ex);
				}
			}
			if (createTask != null) {
				updateTask(30, createTask);
			}

			FilerUtil.setVolOptions(filer, newDatastoreName, this.userPref.getVolOptions());
			if (createTask != null) {
				updateTask(35, createTask);
			}

			// Dedupe is switched on only when the preference enables it and the controller's
			// licence list contains the entry checked here.
			if (userPref.isVolSisEnable() && filer.getLicenses().contains("a_sis")) {
				FilerUtil.setVolSis(filer, filer.getVolume(newDatastoreName), true, true, true);
			}

			if (createTask != null) {
				updateTask(40, createTask);
			}

			FilerUtil.setVolSnapReserve(filer, newDatastoreName, this.userPref.getVolSnapReserve());

			// Auto-size is set only when requested; the increment and maximum are passed in MB
			// exactly as given.
			if (autoGrow) {
				FilerUtil.setVolAutoSize(filer,
										newDatastoreName,
										growincrement,
										maxGrowSizeInMB,
										autoGrow);
			}

			if (createTask != null) {
				updateTask(50, createTask);
			}
		} catch (ZapiException e) {
			bailOut("Error creating " + volName, e);
		}
        // The volume leaves undo just before mounting, so from here on a failure no longer trashes
        // it. Without a mount it stays in undo.
        if (needToMount) {
			undo.remove(filer.getVolume(newDatastoreName));
			mountNFSDatastore(esxCommands,
							esxHostThreads,
							newDatastoreName);

			if (createTask != null) {
				updateTask(90, createTask);
			}

			EsxHostTaskManager.refreshEsxStorage(esxHostThreads, esxCommands);

			if (createTask != null) {
				updateTask(95, createTask);
			}
        }

        return newDatastoreName;
    }

    /**
     * Mounts using this instance's NFS type, which is "NFS41" after an NFS41 construction or
     * create, and the default type otherwise.
     */
    public void mountNFSDatastore(ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
									ThreadGroup esxHostThreads,
									String volName) throws ZapiException {
        mountNFSDatastore(esxCommands, esxHostThreads, volName, this.nfsType);
    }

    /**
     * Picks the controller address with the best score, exports the volume to the kernel NICs,
     * sets qtree security to unix, mounts on every host, and then counts the new mount against
     * that address. The null check and createThreads act on the fields, while the mount itself
     * uses the queue and thread arguments.
     */
    public void mountNFSDatastore(ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
									ThreadGroup esxHostThreads,
									String volName, String nfsType) throws ZapiException {
        logger.debug("Enter mountNFSDatastore");
        if (this.esxHostThreads == null) {
            createThreads();
        }

        FilerUtil.emsLogger(filer, "vcUserId " + vcUname + " requested mount of " + volName, LoggerLogLevel.info,
                            "Rapid Cloning Utility", VmCloner.version);

        if (dsMountIpV4 == null) {
            getIpDatastoreOnFilerInfo();
        }
        // nextBestIp relies on the mount counts in the table, and the increment after the mount is
        // what spreads later mounts across addresses.
        String ipAddressToUse = dsMountIpV4.nextBestIp(null, KaminoUtility.getInetFamilyBasedOnvCenterSetupOrController(controller), null);

        FilerUtil.exportVolume(filer, volName, vmKernelNics);
        FilerUtil.setQtreeSecurity(filer, "/vol/" + volName, "unix");

        EsxHostTaskManager.mountNfsVol(esxHostThreads, esxCommands, ipAddressToUse, volName, nfsType);
        dsMountIpV4.incrementNfsMount(ipAddressToUse);

        if (iCreatedThreads) {
            close();
        }
    }

    /**
     * Opens the property-change task on the datacenter if one is known, otherwise on esxHost. When
     * neither is set, no task is opened and datastorePropChangeTask keeps its old value.
     */
    private void createDatastorePropChangeTask() {
        ManagedObject mo = null;
        if (datacenter != null) {
            mo = datacenter;
        } else if (esxHost != null) {
            mo = esxHost;
        }

        if (mo != null) {
            TaskInfo datastorePropChangeTaskInfo = null;
            try {
                datastorePropChangeTaskInfo =
                        serviceInst.getTaskManager().createTask(mo, VmCloner.DATASTORE_PROP_CHANGE_TASK_ID, vcUname,
                                                                false);
            } catch (Exception e) {
                logger.error("Unable to create change datastore task.", e);
            }
            if (datastorePropChangeTaskInfo != null) {
                this.datastorePropChangeTask =
                        (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(),
                                                                datastorePropChangeTaskInfo.getTask());
                // bailOut is raised only when vSphere returned task info that cannot be wrapped as
                // a Task. Missing task info is only logged.
                if (datastorePropChangeTask == null) {
                    bailOut("Unable to create master task.");
                }

            } else {
                logger.error("Unable to create change datastore task.");
            }
            try {
                this.datastorePropChangeTask.setTaskState(TaskInfoState.running, null, null);
            } catch (Exception e) {
                logger.fatal("Unable to set task to running.", e);
            }
        }
    }

	/**
	 * Snapshots the source volume and makes FlexClones of it. When customDatastoreNames is given,
	 * its size sets the clone count and numDatastores is ignored. The clone names are returned;
	 * nothing is mounted here.
	 */
	public ArrayList<String> cloneNFSDatastore(String volName,
												String snapName,
												int numDatastores,
            List<String> customDatastoreNames,
												boolean thinProvision,
            Datastore[] currentDatastores) throws ZapiException {
        logger.debug("Enter cloneNFSDatastore");
        FilerUtil.emsLogger(filer, "vcUserId " + vcUname + " requested clone(s) of " + volName, LoggerLogLevel.info,
                            "Rapid Cloning Utility", VmCloner.version);

        ArrayList<String> returnNames = new ArrayList<String>();
        logger.debug("About to snapshot and clone " + volName);
        String snapshot = null;
        try {
            snapshot = FilerUtil.createSnapshot(filer, volName, snapName);
        } catch (ZapiException e) {
            bailOut("Unable to create snapshot of " + volName + ".", e);
        }
        if (snapshot != null) {
            logger.info("Created snapshot of " + volName + " named " + snapshot);
            try {
                // The custom-name form creates one clone per name. The other form lets FilerUtil
                // name numDatastores clones while avoiding the names of currentDatastores.
                if (customDatastoreNames != null) {
					returnNames = FilerUtil.createVolumeClone(filer,
															volName,
															snapshot,
															getSpaceReserve(thinProvision),
															customDatastoreNames.size(),
															currentDatastores,
															customDatastoreNames);
                } else {
                    returnNames =
							FilerUtil.createVolumeClone(filer, volName, snapshot, getSpaceReserve(thinProvision),
															numDatastores, currentDatastores);
                }
            } catch (ZapiException e) {
                bailOut("Unable to create FlexClones of " + volName + ".", e);
            }
        } else {
            bailOut("Unable to create snapshot.");
        }

        return returnNames;
    }

    /**
     * Clones the datastore's LUN once per requested name inside the same volume and maps each
     * clone. It then has esxHost resignature the copies, finds the resulting datastores by serial
     * and renames them to the chosen names. Progress on dsCloneTask runs from 51 to 95, and the
     * method returns the final datastore names.
     */
    public List<String> cloneVMFSDatastore(Datastore sourceDatastore,
													List
<String>
	customDatastoreNames,
	boolean
	thinProvision,
	Datastore[]
	currentDatastores,
	DatastoreProtocol
	protocol,
	Task
	dsCloneTask
)
	throws
	ZapiException,
	RemoteException
	{
		logger.debug("Enter cloneVMFSDatastore");
		// Volume and LUN lists are loaded once and reused, since the name checks and getLun below
		// read them.
		if(filer.

		getVolumes()

		==null)

		{
			FilerUtil.loadVolumes(filer);
		}
		if(filer.

		getLuns()

		==null)

		{
			FilerUtil.loadLuns(filer);
		}

		VcInventory.updateTask(51,dsCloneTask);

		FilerUtil.emsLogger(filer,"vcUserId "+vcUname+" requested clone(s) of "+sourceDatastore.getSummary().getName(),
		LoggerLogLevel.info,"Rapid Cloning Utility",
		VmCloner.version);

		List<String> returnNames = new ArrayList<String>();
		// Only VMFS datastores are accepted, because the source is located through its VMFS extent
		// disk.
		if(!sourceDatastore.

		getSummary().

		getType()

		.

		equals("VMFS")

		)
		{
			bailOut("cloneVMFSDatastore was called on a non-vmfs datastore.");
		}

		Lun sourceLun = getLun(sourceDatastore, filer, hostStorageSystem);
		if(sourceLun ==null)

		{
			throw new ZapiException(
				"VcInventory.getLun returned null for " + sourceDatastore.getSummary().getName() + " using " + esxHost.getName());
		}
		String igroupName = null;
		if(protocol.equals(DatastoreProtocol.ISCSI)

		)
		{
			igroupName = getOrCreateIGroup(iscsiInitiators, protocol);
		} else
		{
			igroupName = getOrCreateIGroup(fcpInitiators, protocol);
		}

		VcInventory.updateTask(55,dsCloneTask);

		// Existing datastore names are collected so that clone names never reuse one of them.
		ArrayList<String> datastorenames = new ArrayList<String>();
		if(currentDatastores !=null)

		{
			for (Datastore datastore : currentDatastores) {
				datastorenames.add(datastore.getInfo().getName());
			}
		}

		VcInventory.updateTask(59,dsCloneTask);

		Map<String,
			String
		>newLuns = new

				HashMap<String,
				String >();
		Map<String,
			Datastore
		>newDatastores = new

				HashMap<String,
				Datastore >();
		boolean createSnapShot = true;
		int lastProgress = 59;
		int count = 0;
		for(String newLun :customDatastoreNames)

		{
			int dsNum = 0;
			String newLunName = newLun;
			// The name is suffixed until it matches neither a volume nor a datastore, e.g. "ds" in
			// use gives "ds01", and "ds01" in use too gives "ds02".
			while (filer.getVolume(newLunName) != null || datastorenames.contains(newLunName)) {
				dsNum = dsNum + 1;
				newLunName = String.format("%s%02d", newLun, dsNum);
			}

			// Only the first clone asks sisClone for a snapshot; the flag is cleared after that
			// call.
			FilerUtil.sisClone(filer, sourceLun.getPath(), "/vol/" + sourceLun.getVol() + "/" + newLunName, createSnapShot);
			if (createSnapShot) {
				createSnapShot = false;
			}

			// The clone file is looked up first. If it is not already a LUN, one is created from
			// the file with the source's type and space reservation.
			FilerUtil.loadLun(filer, "/vol/" + sourceLun.getVol() + "/" + newLunName);
			Lun justCreated = filer.getLun("/vol/" + sourceLun.getVol() + "/" + newLunName);
			if (justCreated == null) {
				justCreated = FilerUtil.createLunFromFile(filer, "/vol/" + sourceLun.getVol() + "/" + newLunName,
														sourceLun.getType(),
														sourceLun.isSpaceReserved(),
														"RCU created this lun at the request of " + vcUname);
				if (justCreated == null) {
					bailOut("Unable to get lun after cloning.");
				}
			}

			FilerUtil.mapLun(filer, "/vol/" + sourceLun.getVol() + "/" + newLunName, igroupName);
			// Maps serial to target name; foundNewLuns later uses the serial to find each
			// datastore and the name to rename it.
			newLuns.put(justCreated.getSerialNum(),justCreated.

			getName()

			);
			// Each following clone is copied from the clone just made rather than from the
			// original. All of them stay in the source LUN's volume.
			sourceLun = justCreated;

			count++;
			try

			{
				// An IllegalStateException from the progress update means the task was canceled.
				// bailOut turns it into the usual cleanup and throws KaminoException.
				lastProgress =
						VcInventory.updateTask(count, customDatastoreNames.size(), 60, 20, 80, lastProgress,
								dsCloneTask);
			}
			catch(IllegalStateException ise)

			{
				bailOut("Canceled.", ise);
			}
		}


		try

		{
			// With resignaturing on, the rescan mounts the copied VMFS volumes with new UUIDs as
			// separate datastores instead of treating them as the source.
			EsxHostTaskManager.setHostEnableResignature(esxHost, true);
			if (protocol.equals(DatastoreProtocol.ISCSI)) {
				EsxHostTaskManager.hostRescanHBAs(esxHost, hostStorageSystem, newLuns.keySet(), DatastoreProtocol.ISCSI);
			} else if (protocol.equals(DatastoreProtocol.FCP)) {
				EsxHostTaskManager.hostRescanHBAs(esxHost, hostStorageSystem, newLuns.keySet(), DatastoreProtocol.FCP);
			}
		}
		catch(Exception e)

		{
			bailOut("Unable to enable resignature.");
		}

		VcInventory.updateTask(81,dsCloneTask);

		// On a miss, resignaturing and the rescan are repeated once. A second miss bails out, and
		// newDatastores keeps whatever the first attempt found.
		if(!foundNewLuns(newLuns,newDatastores)

		)
		{
			// rescan once more if the new luns were not found
			try {
				EsxHostTaskManager.setHostEnableResignature(esxHost, true);
				if (protocol.equals(DatastoreProtocol.ISCSI)) {
					EsxHostTaskManager.hostRescanHBAs(esxHost, hostStorageSystem, newLuns.keySet(), DatastoreProtocol.ISCSI);
				} else if (protocol.equals(DatastoreProtocol.FCP)) {
					EsxHostTaskManager.hostRescanHBAs(esxHost, hostStorageSystem, newLuns.keySet(), DatastoreProtocol.FCP);
				}
			} catch (Exception e) {
				bailOut("Unable to enable resignature.");
			}

			if (!foundNewLuns(newLuns, newDatastores)) {
				bailOut("Unable to find new luns.");
			}
		}

		VcInventory.updateTask(85,dsCloneTask);

		try

		{
			EsxHostTaskManager.hostScanVMFS(esxHost, hostStorageSystem);
			// Resignaturing is switched off again right after the VMFS scan, so later rescans on
			// the host behave as before.
			EsxHostTaskManager.setHostEnableResignature(esxHost, false);
		}
		catch(Exception e)

		{
			bailOut("Unable to enable resignature.");
		}

		// Datastores found by serial are renamed from the names they got on resignaturing to the
		// target names chosen above.
		for(String name :newDatastores.keySet())

		{
			newDatastores.get(name).renameDatastore(name);
			returnNames.add(name);
		}

		VcInventory.updateTask(86,dsCloneTask);

		if(protocol.equals(DatastoreProtocol.ISCSI)

		)
		{
			EsxHostTaskManager.rescanEsxStorageIscsi(esxHostThreads, esxCommands, newLuns.keySet());
			// Path balancing uses the filer's VMFS disks on the HBA named in the literal here; the
			// FCP branch balances by the new serials and only logs failures.
			EsxHostTaskManager.balanceIscsiPaths(esxHostThreads, esxCommands, new HashSet<String>(getDatastoreDiskNamesOnFiler("vmhba32:")));
		} else if(protocol.equals(DatastoreProtocol.FCP)

		)
		{
			EsxHostTaskManager.rescanEsxStorageFCP(esxHostThreads, esxCommands, newLuns.keySet());
			try {
				EsxHostTaskManager.balanceFcpPaths(esxHostThreads, esxCommands, controller, newLuns.keySet(), false);
			} catch (Exception e) {
				logger.error("Unable to balance paths.", e);
			}
		}

		VcInventory.updateTask(90,dsCloneTask);

		EsxHostTaskManager.scanEsxStorageVMFS(esxHostThreads, esxCommands);

		VcInventory.updateTask(95,dsCloneTask);

		return returnNames;
	}

	/**
	 * Builds one partition from sector 128 to the last block and formats it as VMFS major version
	 * 3 under the given volume name. On RuntimeFault or RemoteException the creation is tried once
	 * more; an InvalidProperty is rethrown at once.
	 */
	public Datastore createVMFS(ScsiLun newLun, String volumeName) throws InvalidProperty, RuntimeFault,
	RemoteException
	{
		logger.debug("Enter createVMFS.");
		EsxHostTaskManager.refreshEsxStorage(esxHostThreads, esxCommands);

		HostScsiDisk hostScsiDisk = (HostScsiDisk) newLun;

		HostDiskPartitionAttributes hspa = new HostDiskPartitionAttributes();
		hspa.setAttributes((byte) 0);
		hspa.setStartSector(128);
		// The end sector is the disk's last block, e.g. a disk of 2097152 blocks ends at sector
		// 2097151.
		hspa.setEndSector(hostScsiDisk.getCapacity().getBlock() - 1);
		hspa.setLogical(false);
		hspa.setType("vmfs");
		hspa.setPartition(1);

		HostScsiDiskPartition hostScsiDiskPartition = new HostScsiDiskPartition();
		hostScsiDiskPartition.setPartition(1);
		hostScsiDiskPartition.setDiskName(newLun.getCanonicalName());

		HostVmfsSpec hostVmfsSpec = new HostVmfsSpec();
		hostVmfsSpec.setExtent(hostScsiDiskPartition);
		hostVmfsSpec.setVolumeName(volumeName);
		hostVmfsSpec.setMajorVersion(3);

		HostDiskPartitionAttributes[] hspas = new HostDiskPartitionAttributes[1];
		hspas[0] = hspa;

		VmfsDatastoreCreateSpec vmfsCreateSpec = new VmfsDatastoreCreateSpec();
		HostDiskPartitionSpec hostDiskPartSpec = new HostDiskPartitionSpec();
		hostDiskPartSpec.setPartition(hspas);
		vmfsCreateSpec.setPartition(hostDiskPartSpec);
		vmfsCreateSpec.setVmfs(hostVmfsSpec);
		vmfsCreateSpec.setDiskUuid(hostScsiDisk.getUuid());

		Datastore newDatastore = null;
		try {
			newDatastore = hostDatastoreSystem.createVmfsDatastore(vmfsCreateSpec);
		} catch (InvalidProperty e) {
			logger.error("Failed to create datastore named " + volumeName, e);
			throw e;
		} catch (RuntimeFault e) {
			try {
				newDatastore = hostDatastoreSystem.createVmfsDatastore(vmfsCreateSpec);
			} catch (Exception e1) {
				logger.error("Failed to create datastore named " + volumeName, e);
				throw e;
			}
		} catch (RemoteException e) {
			try {
				newDatastore = hostDatastoreSystem.createVmfsDatastore(vmfsCreateSpec);
			} catch (Exception e1) {
				logger.error("Failed to create datastore named " + volumeName, e);
				throw e;
			}
		}
		return newDatastore;
	}

	/**
	 * Returns true only when every partition of the disk starts on a sector divisible by 8, e.g.
	 * 128 is aligned and 63 is not. Only the first partition-info entry is checked.
	 */
	public Boolean checkAligned(ScsiLun disk) throws InvalidProperty, RuntimeFault, RemoteException {
		logger.debug("Enter checkAligned.");
		String[] disks = new String[1];
		disks[0] = disk.getDeviceName();

		HostStorageSystem storageSystem = esxHost.getHostStorageSystem();
		HostDiskPartitionInfo[] hdpi = storageSystem.retrieveDiskPartitionInfo(disks);
		HostDiskPartitionAttributes[] hpas = hdpi[0].getSpec().getPartition();
		boolean returnme = true;
		for (HostDiskPartitionAttributes hpa : hpas) {
			if (hpa.getStartSector() % 8 == 0) {
				logger.debug("Partition " + hpa.getPartition() + " of " + disk.getDeviceName() + " is aligned.");
			} else {
				returnme = false;
			}
		}
		return returnme;
	}

	/**
	 * Goes from serial to host disk, from disk to the VMFS mount whose first extent is on it, and
	 * from that volume's UUID to the datacenter datastore with the same UUID. Returns null if any
	 * link is missing.
	 */
	Datastore getDatastoreBySerial(String serial) {
		logger.debug("Enter getDatastoreBySerial with " + serial);

		ScsiLun scsiLun = getScsiLun(serial, hostStorageSystem);

		String diskName = null;
		if (scsiLun != null) {
			diskName = scsiLun.getCanonicalName();
		}

		String vmfsUuid = null;
		String name = null;

		if (diskName != null) {
			for (HostFileSystemMountInfo hfsymi : hostStorageSystem.getFileSystemVolumeInfo().getMountInfo()) {
				if (hfsymi.getVolume().getType().equals("VMFS")) {
					HostVmfsVolume hostHostVmfsVol = (HostVmfsVolume) hfsymi.getVolume();
					if (diskName.equals(hostHostVmfsVol.getExtent()[0].getDiskName())) {
						vmfsUuid = hostHostVmfsVol.getUuid();
						name = hostHostVmfsVol.getName();
						logger.debug(serial + " has been found. DiskName is " + diskName + ". VMFS UUid is " + vmfsUuid
								+ ". Datastore name is " + name);
						break;
					}
				}
			}
			for (Datastore datastore : datacenter.getDatastores()) {
				if (datastore.getSummary().getType().equals("VMFS")) {
					if (vmfsUuid != null
							&& vmfsUuid.equals(((VmfsDatastoreInfo) datastore.getInfo()).getVmfs().getUuid())) {
						logger.debug("getDatastoreBySerial will return " + datastore.getSummary().getName());
						return datastore;
					}
				}
			}
		}
		logger.debug("getDatastoreBySerial will return null.");
		return null;
	}

	/**
	 * Keeps the filer disks whose names contain the HBA prefix of diskName, e.g. "vmhba33:0:1"
	 * gives "vmhba33". A name without that prefix throws IllegalStateException.
	 */
	List<String> getDatastoreDiskNamesOnFiler(String diskName) throws ZapiException {
		// Get HBA from disk name
		Matcher m = Pattern.compile("(^vmhba\\d+):").matcher(diskName);
		String hba = null;
		if (m.find()) {
			hba = m.group(1);
		} else {
			throw new IllegalStateException();
		}

		// Get the filer's disks that are on the same HBA
		List<String> hbaDisks = new ArrayList<String>();
		for (String disk : getDatastoreDiskNamesOnFiler(hostStorageSystem, filer)) {
			if (disk.contains(hba)) {
				logger.debug("getDatastoreDiskNamesOnHbaAndFiler: " + disk + " will be returned.");
				hbaDisks.add(disk);
			} else {
				logger.debug("getDatastoreDiskNamesOnHbaAndFiler: " + disk + " will NOT be returned.");
			}
		}
		return hbaDisks;
	}

	public static ManagedObjectReference getDatastoreMOR(String datastoreName, Datacenter datacenter) {
		return getDatastoreMOR(datastoreName, datacenter, null);
	}

	/**
	 * Looks the name up in the optional cache first, otherwise scans the datacenter by exact name.
	 * A hit is stored in the cache, so repeated lookups with the same map skip the scan.
	 */
	public static ManagedObjectReference getDatastoreMOR(String datastoreName,
														Datacenter datacenter,
														Map<String,
														ManagedObjectReference>datastoreName2MOR) {
		ManagedObjectReference returnme = null;
		if (datastoreName2MOR != null && datastoreName2MOR.containsKey(datastoreName)) {
			return datastoreName2MOR.get(datastoreName);
		} else {
			for (Datastore datastore : datacenter.getDatastores()) {
				if (datastore.getInfo().getName().equals(datastoreName)) {
					returnme = datastore.getMOR();
					break;
				}
			}
		}
		if (returnme != null && datastoreName2MOR != null) {
			datastoreName2MOR.put(datastoreName, returnme);
		}
		return returnme;
	}

	/**
	 * Lists the disk names of single-extent VMFS mounts on the host whose serial matches a LUN
	 * known to the filer. The filer's LUN list must already be loaded, since getLunBySn reads it.
	 */
	public static List<String>getDatastoreDiskNamesOnFiler(HostStorageSystem hostStorageSystem,Filer filer)
	throws ZapiException
	{
		List<String>returnme = new ArrayList<String>();
		for(HostFileSystemMountInfo hfsymi :hostStorageSystem.getFileSystemVolumeInfo().

		getMountInfo()

		)
		{
			if(hfsymi.getVolume().

			getType()

			.

			equals("VMFS")

			) {
				HostVmfsVolume hostHostVmfsVol = (HostVmfsVolume) hfsymi.getVolume();
				if (hostHostVmfsVol.getExtent().length > 1) {
					logger.error("Multi extent VMFS volumes are not supported.");
				} else {
					String diskName = hostHostVmfsVol.getExtent()[0].getDiskName();
					logger.debug("getDatastoreDiskNamesOnFiler: DiskName is " + diskName + ".");

					String serialNumber = null;
					// getLunSerialNumber throws for a disk from another vendor; that disk is
					// skipped.
					try {
						serialNumber = getLunSerialNumber(diskName, hostStorageSystem);
					} catch (IllegalStateException ise) {
						logger.debug(diskName + " not on a NetApp disk.");
					}

					if (serialNumber != null) {
						if (filer.getLunBySn(serialNumber) != null) {
							returnme.add(diskName);
						} else {
							logger.debug(diskName + " not on " + filer.getName());
						}
					}
				}
			}
		}
		logger.debug("getDatastoreDiskNamesOnFiler returning " + returnme.size());
		return returnme;
	}

	/**
	 * Puts each datastore found under its target name and returns true only if every serial led to
	 * a datastore. A null serial counts as not found.
	 */
	boolean foundNewLuns(Map<String,
	String>luns,
	Map<String,
	Datastore >datastores)
	{
		boolean allFound = true;
		for(String sn :luns.keySet())

		{
			if (sn == null) {
				allFound = false;
				continue;
			}
			Datastore ds = getDatastoreBySerial(sn);
			if (ds != null) { // datastore is not null
				datastores.put(luns.get(sn),ds);  // keyed by the name it will be renamed to
			} else {
				allFound = false;
			}
		}

		return allFound;
	}

	/**
	 * Scans the host's SCSI LUNs from the vendor the code checks for a SERIALNUM alternate name
	 * equal to serial. Each data byte becomes one character. Returns the first match, or null when
	 * serial is null or nothing matches.
	 */
	public static ScsiLun getScsiLun(String serial, HostStorageSystem hostStorageSystem)

	{
		logger.debug("Enter getScsiLun.");
		ScsiLun newLun = null;
		if(serial !=null)

		{
			for (ScsiLun hsd : hostStorageSystem.getStorageDeviceInfo().getScsiLun()) {

				if (hsd.getVendor().contains("NETAPP")) {
					for (ScsiLunDurableName sldn : hsd.getAlternateName()) {
						if (sldn.getNamespace().equals("SERIALNUM")) {
							StringBuilder sn = new StringBuilder();
							for (byte val : sldn.getData()) {
								sn.append((char) val);
							}
							if (sn.length() > 0) {
								if (sn.toString().equals(serial)) {
									logger.debug(
											"getScsiLun: lun serial number " + serial + " (" + hsd.getCanonicalName() +
													") has been found.");
									newLun = hsd;
									break;
								}
							}
						}
					}
				}
				if (newLun != null) {
					break;
				}
			}
		}
		return newLun;
	}

	/**
	 * Returns a single-entry map from datastore name to its VMs, with power 0 for powered off and
	 * 1 otherwise. NFS datastores must be owned by the filer and VMFS ones must sit on a filer
	 * LUN, else IllegalStateException is thrown. A datastore that cannot be found or has no info
	 * gives null.
	 */
	public Map<String,
			List<VirtualMachine>>getDestroyableVMs(String datastoreMoref)throws IllegalStateException,
	ZapiException
	{
		if(filer.getVolumes()==null)

		{
			FilerUtil.loadVolumes(filer);
		}

		logger.debug("Entering getDestroyableVMs.");

		Datastore datastore =
				(Datastore) VcInventory.getMo(serviceInst, datastoreMoref);
		if(datastore ==null)

		{
			logger.debug("Oops! Datastore ref is null");
		} else
		{
			DatastoreInfo dsinfo = datastore.getInfo();
			if (dsinfo == null) {
				logger.error("Unable to get datastore info.");
			} else {
				ManagedObjectReference datastoreMOR = datastore.getMOR();
				String dsname = dsinfo.getName();
				logger.debug("Got datastore with name " + dsname);
				if (datastore.getSummary().getType().equals("NFS")) { // then we have a NAS datastore

					NasDatastoreInfo info = (NasDatastoreInfo) dsinfo;
					String dshost = getDSHostIP(info);
					String dsvol = getDSVolumeName(info);
					List<VirtualMachine> returnMe = new ArrayList<VirtualMachine>();
					if (dshost != null && dsvol != null) {
						if (filer.owns(dshost, dsvol)) { // destroyable
							logger.debug("Selected datastore is one of ours: " + dsname);
							// With the cross-mount check on, NFS datastores in every datacenter
							// that mount a volume of the same name from an address this filer owns
							// add their VMs too. A same-named volume on another host only triggers
							// warnings.
							if (this.userPref.isCheckPossibleCrossMount()) { // guard against crossmounts
								logger.debug("Enter checkPossibleCrossMount block...");
								try {
									ManagedEntity[] mes =
											new InventoryNavigator(serviceInst.getRootFolder()).searchManagedEntities(
													"Datacenter");
									Hashtable[] meInfo =
											PropertyCollectorUtil.retrieveProperties(mes, "Datacenter",
													new String[]{"name", "datastore"});
									for (int i = 0; i < meInfo.length; i++) {
										logger.debug("Checking " + meInfo[i].get("name") +
												" for cross mounted datastores.");
										if (meInfo[i].get("datastore") instanceof ManagedObjectReference[]) {
											for (ManagedObjectReference mor : (ManagedObjectReference[]) meInfo[i].get(
													"datastore")) {
												// The datastore itself is skipped by moref, so its
												// VMs are only added once, by the loop after this
												// block.
												if (!datastoreMOR.equals(mor)) {
													Datastore ds = (Datastore) VcInventory.getMo(serviceInst,
															mor.getType() + ":" +
																	mor.get_value());
													if (ds.getSummary().getType().equals("NFS")) {
														NasDatastoreInfo dsInfo = (NasDatastoreInfo) ds.getInfo();
														String checkName = ds.getInfo().getName();
														String checkDshost = getDSHostIP(dsInfo);
														String checkDsvol = getDSVolumeName(dsInfo);
														if (checkDsvol != null && checkDsvol.equals(dsvol)) {
															logger.warn(
																	"We found a volume that has the same name as the one we are being asked to destroy.");
															logger.warn("Asked to destroy   info: " + dshost + ":" +
																	dsvol + " datastore name:" + dsname);
															logger.warn(
																	"Matching datastore info: " + checkDshost + ":" +
																			checkDsvol + " datastore name:" +
																			checkName);
															if (checkDshost != null &&
																	filer.owns(checkDshost, checkDsvol)) {
																logger.error(
																		"We found the same volume mounted twice as two different datastores (crossmount).");
																logger.error("We will add " + ds.getVms().length +
																		" VM(s) to the list as a precaution");
																for (com.vmware.vim25.mo.VirtualMachine vm : ds.getVms()) {
																	int power = 1;
																	if (vm.getRuntime().getPowerState().compareTo(
																			VirtualMachinePowerState.poweredOff) ==
																			0) {
																		power = 0;
																	}
																	returnMe.add(new VirtualMachine(vm.getName(), power));
																}
															}
														}
													}
												}
											}
										}
									}
								} catch (InvalidProperty e) {
									logger.error(
											"Invalid Property error using Inventory Navigator to double check bad mounts.",
											e);
								} catch (RuntimeFault e) {
									logger.error("Runtime Fault using Inventory Navigator to double check bad mounts.",
											e);
								} catch (RemoteException e) {
									logger.error(
											"Remote Exception using Inventory Navigator to double check bad mounts.", e);
								}
								logger.debug("Leave checkPossibleCrossMount block...");
							}
							for (com.vmware.vim25.mo.VirtualMachine vm : datastore.getVms()) {
								int power = 1;
								if (vm.getRuntime().getPowerState().compareTo(VirtualMachinePowerState.poweredOff) ==
										0) {
									power = 0;
								}
								returnMe.add(new VirtualMachine(vm.getName(), power));
							}
							logger.debug("Returning " + returnMe.size() + " vms on " + info.getName());
							Map<String, List<VirtualMachine>> returnMap = new HashMap<String, List<VirtualMachine>>();
							returnMap.put(info.getName(), returnMe);
							return returnMap;
						} else { // not our datastore
							throw new IllegalStateException("Datastore not on this controller.");
						}
					} else { // host or volume could not be determined
						throw new IllegalStateException("Datastore not on this controller.");
					}

				} else if (datastore.getSummary().getType().equals("VMFS")) { // vmfs, check the backing lun

					Lun lun = getLun(datastore, filer, hostStorageSystem);

					if (lun == null) {
						throw new IllegalStateException("Datastore not on this controller.");
					}
					VmfsDatastoreInfo info = (VmfsDatastoreInfo) dsinfo;
					List<VirtualMachine> returnMe = new ArrayList<VirtualMachine>();
					for (com.vmware.vim25.mo.VirtualMachine vm : datastore.getVms()) {
						int power = 1;
						if (vm.getRuntime().getPowerState().compareTo(VirtualMachinePowerState.poweredOff) ==
								0) {
							power = 0;
						}
						returnMe.add(new VirtualMachine(vm.getName(), power));
					}
					Map<String, List<VirtualMachine>> returnMap = new HashMap<String, List<VirtualMachine>>();
					returnMap.put(info.getName(), returnMe);
					logger.debug("Returning " + returnMe.size() + " vms on " + info.getName());
					return returnMap;
				}
			}
		}

		return(null);
	}

	/**
	 * Answers pending VM questions, powers off, unregisters or destroys every VM, and removes the
	 * datastore from its hosts. If no host still has it, the volume (NFS) or LUN (VMFS) is
	 * offlined or trashed. Errors along the way mark killTask as failed but still return true;
	 * only an exception escaping the body returns false.
	 */
	public boolean destroyDatastore(String datastoreMoref)throws ZapiException
	{
		logger.debug("Entering destroyDatastore.");
		if (filer.getVolumes() == null) {
			FilerUtil.loadVolumes(filer);
		}

		Datastore datastore =
				(Datastore) VcInventory.getMo(serviceInst, datastoreMoref);

		String type = null;

		String dsvol = null; // for nas
		Lun lunToTrash = null;
		if(datastore.getSummary().

		getType()

		.

		equals("NFS")

		) // then we have a NAS datastore
		{
			type = "NFS";
			NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
			String dshost = getDSHostIP(info);
			dsvol = getDSVolumeName(info);

			// Ownership is checked before anything is touched, so a datastore on another
			// controller is refused with IllegalStateException.
			if(!filer.

			owns(dshost, dsvol)

			) { // not our datastore
				throw new IllegalStateException("Datastore not on this controller.");
			}
			try {
				FilerUtil.emsLogger(filer, this.vcUname + " requsted the datastore named " + datastore.getSummary().getName() +
						" be destroyed (vol " + dsvol + ").", LoggerLogLevel.info, "Rapid Cloning Utility",
						VmCloner.version);
			} catch (ZapiException e) {
				logger.error("Unable to log to ems.", e);
			}
		} else { // because this is vmfs, try to trash lun
			type = "VMFS";
			lunToTrash = getLun(datastore, filer, hostStorageSystem);

			if (lunToTrash == null) {
				throw new IllegalStateException("Datastore not on this controller.");
			}
			try {
				FilerUtil.emsLogger(filer,this.vcUname+" requsted the datastore named "+datastore.getSummary().

				getName()

				+" be destroyed (lun "+lunToTrash.

				getPath()

				+").",
				LoggerLogLevel.info,
				"Rapid Cloning Utility",VmCloner.version);
			}
			catch(
			ZapiException e)

			{
				logger.error("Unable to log to ems.", e);
			}
		}

		boolean gotError = false;
		try

		{
			TaskInfo killTaskInfo = null;
			this.killTask = null;
			try {
				killTaskInfo =
						serviceInst.getTaskManager().createTask(esxHost, VmCloner.VM_KILL_SUBTASK_ID, vcUname, true);
			} catch (Exception e) {

				logger.warn("Unable to create destroyDatastore task in VC.", e);
			}
			if (killTaskInfo != null) {
				this.killTask =
						(Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(),
								killTaskInfo.getTask());
				if (this.killTask != null) {
					try {
						this.killTask.setTaskState(TaskInfoState.running, null, null);
					} catch (Exception e) {
						logger.fatal("Unable to set destroyDatastore task to running.", e);
					}
				} else {
					logger.warn("Unable to create destroyDatastore task.");
				}
			} else {
				logger.warn("Unable to create destroyDatastore task.");
			}

			int lastProgress = 0;
			int count = 0;

			com.vmware.vim25.mo.VirtualMachine[] vmsToWhack = datastore.getVms();
			logger.debug("Checking for questions in VMs on " + datastore);
			for (com.vmware.vim25.mo.VirtualMachine vm : vmsToWhack) {
				String name = vm.getName();

				// The first pass answers "1" to any pending question so that VMs blocked on a
				// question can proceed; progress counts this pass over the VMs.
				if (vm.getRuntime().getQuestion() != null) {
					VirtualMachineQuestionInfo question = vm.getRuntime().getQuestion();

					logger.info(name + " has a pending question : " + question.getText());
					try {
						vm.answerVM(question.getId(), "1");
					} catch (Exception e) {
						logger.error("Unable to answer question for " + name, e);
						gotError = true;
					}
					logger.debug("Answered 1 to " + name + "'s pending question : " + question.getText());
				}

				count++;
				try {
					lastProgress = VcInventory.updateTask(count, vmsToWhack.length, 20, 1, 20, lastProgress, killTask);
				} catch (IllegalStateException ise) {
					bailOut("Canceled.", ise);
				}
			}

			try {
				// debug log entry
				FilerUtil.emsLogger(filer, "Removing DS " + datastore.getSummary().getName(), LoggerLogLevel.info,
						"Rapid Cloning Utility", VmCloner.version);
			} catch (ZapiException e) {
				logger.error("Unable to log to ems.", e);
			}
			count = 0;

			logger.debug("Removing and destroying " + datastore.getSummary().getName());
			for (com.vmware.vim25.mo.VirtualMachine vm : vmsToWhack) {
				String name = vm.getName();

				Task task = null;
				// Only VMs not already powered off get a power-off task. Any question still
				// pending is answered "0" first, and the power-off is awaited before the VM is
				// removed.
				if (vm.getRuntime().getPowerState().compareTo(VirtualMachinePowerState.poweredOff) != 0) {
					if (vm.getRuntime().getQuestion() != null) {
						VirtualMachineQuestionInfo question = vm.getRuntime().getQuestion();

						logger.info(name + " has a pending question : " + question.getText());
						try {
							vm.answerVM(question.getId(), "0");
						} catch (Exception e) {
							logger.error("Unable to answer question for " + name, e);
							gotError = true;
						}
						logger.debug("Answered 0 to " + name + "'s pending question : " + question.getText());
					}

					logger.info("Submitting powerOffVM for " + name);
					try {
						task = vm.powerOffVM_Task();
					} catch (Exception e) {
						logger.error("Unable to shutdown " + name, e);
						gotError = true;
					}

					if (task != null) {
						try {
							VcInventory.waitOnTask(task);
							if (task.getTaskInfo().getState().equals(TaskInfoState.success)) {
								logger.debug("Shutdown " + name);
							} else {
								logger.error("Shutdown of " + name + " ended with " + task.getTaskInfo().getState());
							}
						} catch (Exception e) {
							logger.error("There was an issue waiting for the task to shutdown " + name, e);
							gotError = true;
						}
					}
				}
				task = null;
				// With the only-unregister preference no task is created, so the wait below is
				// skipped and unregister errors do not set gotError.
				if (this.userPref.isOnlyUnreg()) {
					logger.info("Submitting Unregister for " + name);
					try {
						vm.unregisterVM();
					} catch (Exception e) {
						logger.error("There was an issue trying to Unregister " + name, e);
					}
				} else {
					logger.info("Submitting Destroy for " + name);
					try {
						task = vm.destroy_Task();
					} catch (Exception e) {
						logger.error("There was an issue trying to destroy " + name, e);
						gotError = true;
					}

				}

				if (task != null) {
					try {
						VcInventory.waitOnTask(task);
						if (task.getTaskInfo().getState().equals(TaskInfoState.success)) {
							logger.debug("Destroyed " + name);
						} else {
							logger.error("Destroy of " + name + " ended with " + task.getTaskInfo().getState());
						}
					} catch (Exception e) {
						logger.error("There was an issue waiting for destroy of " + name, e);
						gotError = true;
					}
				}

				count++;
				try {
					lastProgress =
							VcInventory.updateTask(count, vmsToWhack.length, 70, 20, 90, lastProgress, killTask);
				} catch (IllegalStateException ise) {
					bailOut("Canceled.", ise);
				}
			}

			boolean stillMounted = false;
			count = 0;

			String dsName = datastore.getInfo().getName();

			if (type.equals("NFS")) { // nfs only
				FilerUtil.emsLogger(filer, "umounting datastore from ESX hosts.", LoggerLogLevel.info,
						"Rapid Cloning Utility", VmCloner.version);

				DatastoreHostMount[] dhms = datastore.getHost();
				for (DatastoreHostMount dhm : dhms) {
					HostSystem hs =
							(HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),
									dhm.getKey());

					String hostName = hs.getName();
					int times = 0;
					boolean mounted = true;

					logger.info(hostName + " is removing " + dsName);

					// Removal is tried up to three times per host with a 10 s pause after each
					// failure, so one host can take about 30 s before it is counted as still
					// mounted.
					while ((mounted && times < 3)) {
						try {
							hs.getHostDatastoreSystem().removeDatastore(datastore);
							mounted = false;
						} catch (Exception other) {
							logger.error("Unable to umount datastore :" + dsName + " from " + hostName, other);
							try {
								Thread.sleep(10000);
							} catch (InterruptedException ie) {
								logger.debug("Caught InterruptedException.");
							}
						}
						times++;
					}

					if (mounted) {
						logger.error("Datastore " + dsName + "was NOT unmounted from " + hostName + ".");
						stillMounted = true;
						gotError = true;
					}

					count++;
					try {
						lastProgress = VcInventory.updateTask(count, dhms.length, 10, 90, 100, lastProgress, killTask);
					} catch (IllegalStateException ise) {
						bailOut("Canceled.", ise);
					}
				}
			} else {
				// block
				int times = 0;
				boolean mounted = true;

				logger.info(esxHost.getName() + " is removing " + dsName);

				while ((mounted && times < 3)) {
					try {
						esxHost.getHostDatastoreSystem().removeDatastore(datastore);
						mounted = false;
					} catch (Exception other) {
						logger.error("Unable to remove datastore :" + dsName + " from " + esxHost.getName(), other);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ie) {
							logger.debug("Caught InterruptedException.");
						}
					}
					times++;
				}

				if (mounted) {
					logger.error("Datastore " + dsName + "was NOT able to be removed from " + esxHost.getName() + ".");
					stillMounted = true;
					gotError = true;
				}
			}

			// Controller storage is removed only when every host let go of the datastore;
			// otherwise the volume or LUN is left and gotError is set.
			if (!stillMounted) {
				logger.debug("Datastore was unmounted from all servers.");
				if (type.equals("NFS")) { // nas
					FilerUtil.emsLogger(filer, "offline and destroy volume.", LoggerLogLevel.info,
							"Rapid Cloning Utility", VmCloner.version);
					try {
						// The offline-only preference keeps the volume or LUN for later recovery.
						// Otherwise the volume is trashed, and its parent too when the preference
						// asks for that and this is the last clone.
						if (this.userPref.isOnlyOffline()) {
							logger.debug("onlyOffline was true, do we will only offline this volume.");
							FilerUtil.offlineVolume(filer, dsvol);
						} else {
							logger.debug("onlyOffline was FALSE, so we will destroy this volume.");
							FilerUtil.trashVolume(filer, dsvol, this.userPref.isDestroyParentIfLastClone());
						}
					} catch (Exception e) {
						logger.error("There was an issue removing " + dsvol + " from " + filer.getName(), e);
						gotError = true;
					}

				} else { // vmfs
					FilerUtil.emsLogger(filer, "offline and destroy lun.", LoggerLogLevel.info,
							"Rapid Cloning Utility", VmCloner.version);
					try {
						if (this.userPref.isOnlyOffline()) {
							logger.debug("onlyOffline was true, do we will only offline this volume.");
							FilerUtil.offlineLun(filer, lunToTrash.getPath());
						} else {
							logger.debug("onlyOffline was FALSE, so we will destroy this volume.");
							FilerUtil.trashLun(filer, lunToTrash.getPath());
						}
					} catch (Exception e) {
						logger.error("There was an issue removing " + lunToTrash.getPath() + " from " + filer.getName(),
								e);
						gotError = true;
					}
				}
			}

			if (killTask != null) {
				try {

					// The update to 0 only serves to detect cancellation before the task is set to
					// error.
					if (gotError) {
						try {
							VcInventory.updateTask(0, killTask); // throws IllegalStateException
						} catch (IllegalStateException ise) {
							bailOut("Canceled.", ise);
						}
						logger.debug("Setting task to error.  Current state is " +
								killTask.getTaskInfo().getState().toString());
						killTask.setTaskState(TaskInfoState.error, null, null);
						FilerUtil.emsLogger(filer, "Error in destroyDatastore.", LoggerLogLevel.error,
								"Rapid Cloning Utility", VmCloner.version);
					} else {
						logger.debug(
								"Setting task to success.  Current progress is " + killTask.getTaskInfo().getProgress());
						killTask.setTaskState(TaskInfoState.success, null, null);
						FilerUtil.emsLogger(filer, "Finished destroyDatastore.", LoggerLogLevel.info,
								"Rapid Cloning Utility", VmCloner.version);
					}
				} catch (Exception e) {
					// eat it
					logger.error("Unable to update delete task.", e);
				}
			}

			// Reached even when gotError is set; callers learn about those errors only from the
			// task state and the logs.
			return true;
		}
		catch(
		Exception e)

		{
			// The task may be null here, so both steps catch and log their own exceptions.
			try {
				logger.fatal("Exception in destroyDatastore.", e);
				FilerUtil.emsLogger(filer, "Exception in destroyDatastore.", LoggerLogLevel.error,
						"Rapid Cloning Utility", VmCloner.version);
				logger.debug(
						"Setting task to error.  Current state is " + this.killTask.getTaskInfo().getState().toString());
			} catch (Exception e1) {
				// eat it
				logger.debug("Setting task to error.", e1);
			}
			try {
				this.killTask.setTaskState(TaskInfoState.error, null, null);
			} catch (Exception e1) {
				logger.debug("Unable to set destroy task to error (after error).", e1);
			}
			return false;
		}
	}

	/**
	 * On first use, builds the IP table from the controller and the hosts' networks, minus
	 * excluded NFS and iSCSI networks. It adds one mount count per existing NFS datastore of this
	 * filer and returns those datastores' morefs. Later calls return the same list without
	 * rescanning.
	 */
	ArrayList<ManagedObjectReference> getIpDatastoreOnFilerInfo()throws ZapiException
	{
		logger.debug("Enter getIpDatastoreOnFilerInfo");
		if(nfsDatastoreOnFiler ==null)

		{
			dsMountIpV4 = new DatastoreIpHash(controller, this.vNets, this.userPref.getNotMountNfsNets(),
					this.userPref.getNotMountIscsiNets(), new HashSet<String>(), new HashSet<String>());
			if (filer.getVolumes() == null) {
				FilerUtil.loadVolumes(filer);
			}
			nfsDatastoreOnFiler = new ArrayList<ManagedObjectReference>();
			for (Datastore datastore : datacenter.getDatastores()) {
				if (datastore.getSummary().getType().equals("NFS")) {
					NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
					String dshost = getDSHostIP(info);
					String dsvol = getDSVolumeName(info);
					if (dshost != null) {
						if (filer.owns(dshost, dsvol)) {
							// Counting existing mounts per address lets nextBestIp favor less used
							// addresses for new mounts.
							dsMountIpV4.incrementNfsMount(dshost);
							nfsDatastoreOnFiler.add(datastore.getMOR());
						} else {
							logger.info(dsvol + " is mounted on " + dshost + " which is not an interface on " +
									filer.getName());
						}
					}
				}
			}
		}
		return nfsDatastoreOnFiler;

	}

	/**
	 * Returns the first NFS datastore in the datacenter whose volume equals volumeName and whose
	 * host and volume the filer owns; null otherwise.
	 */
	public static Datastore getDatastore(String volumeName, Filer filer, Datacenter datacenter)
	{
		for(Datastore datastore :datacenter.getDatastores())
		{
			if(datastore.getSummary().

			getType()

			.

			equals("NFS")

			)
			{
				NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
				String dshost = getDSHostIP(info);
				String dsvol = getDSVolumeName(info);
				if(dsvol !=null&&dshost !=null)

				{
					if(filer.owns(dshost,dsvol)&&dsvol.

					equals(volumeName)

					)
					{
						return(datastore);
					} else
					{
						logger.debug(
								"getDatastore: " + dsvol + " is mounted on " + dshost + " which is not an interface on " +
										filer.getName());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Lists the volume names of NFS datastores in every datacenter that the filer owns; names
	 * mounted more than once appear once per datastore.
	 */
	public static List<String>getVolumesMountedAsDatastores(ServiceInstance serviceInst,Filer filer)
	throws RemoteException,
	ZapiException
	{
		logger.debug("Enter getVolumesMountedAsDatastores");
		List<String>volumes = new ArrayList<String>();

		if(filer.getVolumes()==null)

		{
			FilerUtil.loadVolumes(filer);
		}

		for(Datastore datastore :getDataStores(serviceInst))

		{
			if(datastore.getSummary().

			getType()

			.

			equals("NFS")

			)
			{
				NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
				String dshost = getDSHostIP(info);
				String dsvol = getDSVolumeName(info);
				if(filer.

				owns(dshost, dsvol)

				) {
					volumes.add(dsvol);
				}
			}
		}

		logger.debug("Leave getVolumesMountedAsDatastores returning "+volumes.size());
		return volumes;
	}

	/**
	 * Fills the datastore bean with controller ownership, type and sizes. For VMFS it returns the
	 * storage system it used, so a caller can pass it back as the hint for the next datastore and
	 * skip the host search.
	 */
	public static HostStorageSystem updateDatastores(ServiceInstance serviceInst,
													com.soltevo.kamino.data.Datastore ds,
													Filer filer,
													String containerMOR,
													HostStorageSystem hostStorageSystemHint)
	throws ZapiException, InvalidProperty, RuntimeFault, RemoteException
	{
		logger.debug("Enter updateDatastores");

		Datastore datastore = (Datastore) VcInventory.getMo(serviceInst, ds.getMor());
		String dshost = null;
		String dsvol = null;

		HostStorageSystem hss = hostStorageSystemHint;

		if(datastore.getInfo()instanceof

		NasDatastoreInfo

		)
		{
			NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
			dshost = getDSHostIP(info);
			dsvol = getDSVolumeName(info);
			if(dshost !=null&&dsvol !=null)

			{
				if(filer.getVolumes()==null)

				{
					FilerUtil.loadVolumes(filer);
				}

				if(filer.

				owns(dshost, dsvol)

				) {
					StringBuilder message = new StringBuilder(dsvol);
					message.append("\n" + dsvol + " is on netapp controller: " + dshost);
					ds.setIsOnController(true);
					ds.setDatastoreType(DatastoreType.NFS);
					ds.setTotalSpace(info.getNas().getCapacity());
					ds.setFreeSpace(info.getFreeSpace());

					Volume vol = filer.getVolume(dsvol);

					// Calculate the freeSharedSpace
					long maxSharedGB = filer.getMaxDenseSharedVolumeGB();
					// Converts the shared-volume limit from GB to bytes, e.g. 100 GB gives
					// 107374182400. The free shared space is that figure minus the volume's shared
					// size.
					long maxShared = maxSharedGB * 1024 * 1024 * 1024;
					message.append("\n" + dsvol + " maxShared = " + maxShared);

					// Calculate the available shared space
					long freeShared = (maxShared - vol.getSharedSize());
					ds.setFreeSharedSpace(freeShared);

					message.append("\n" + dsvol + " getSharedSize  = " + vol.getSharedSize());
					message.append("\n" + dsvol + " freeShared = " + freeShared);

					// Calculate the free space
					Long free = vol.getSizeAvailable();
					message.append("\n" + dsvol + " getSizeAvailable  = " + free);

					logger.debug(message.toString());
				} else {
					ds.setIsOnController(false);
					ds.setFreeSpace(-1L);
				}
			}
		} else if(datastore.getInfo()instanceof

		VmfsDatastoreInfo

		)
		{
			VmfsDatastoreInfo info = (VmfsDatastoreInfo) datastore.getInfo();
			if (filer.getVolumes() == null) {
				FilerUtil.loadVolumes(filer);
			}
			if (filer.getLuns() == null) {
				FilerUtil.loadLuns(filer);
			}
			// Without a hint, containerMOR decides where to search: all hosts of a datacenter, the
			// hosts of a compute resource, or otherwise a single host. The search stops at the
			// first host whose storage shows the LUN.
			if (hss == null) {
				// no hint was given, look up a host storage system
				ManagedObject mo = VcInventory.getMo(serviceInst, containerMOR);
				if (mo instanceof Datacenter) {
					ManagedEntity[] entities = ((Datacenter) mo).getHostFolder().getChildEntity();
					hostSearch:
					for (ManagedEntity entity : entities) {
						if (entity instanceof ComputeResource) {
							HostSystem[] hosts = ((ComputeResource) entity).getHosts();
							for (HostSystem host : hosts) {
								hss = host.getHostStorageSystem();

								Lun lun = getLun(datastore, filer, hss);
								if (lun != null) {
									logger.debug(lun.getPath() + " is on netapp controller: " + dshost);
									ds.setIsOnController(true);
									// The labeled break leaves both loops. If no host sees the
									// LUN, hss is the last host tried and the bean is marked not
									// on controller.
									break hostSearch;
								} else {
									ds.setIsOnController(false);
								}
							}
						}
					}
				} else if (mo instanceof ComputeResource) {
					HostSystem[] hosts = ((ComputeResource) mo).getHosts();
					for (HostSystem host : hosts) {
						hss = host.getHostStorageSystem();

						Lun lun = getLun(datastore, filer, hss);
						if (lun != null) {
							logger.debug(lun.getPath() + " is on netapp controller: " + dshost);
							ds.setIsOnController(true);
							break;
						} else {
							ds.setIsOnController(false);
						}
					}
				} else {
					hss = ((HostSystem) VcInventory.getMo(serviceInst, containerMOR)).getHostStorageSystem();

					Lun lun = getLun(datastore, filer, hss);
					if (lun != null) {
						logger.debug(lun.getPath() + " is on netapp controller: " + dshost);
						ds.setIsOnController(true);
					} else {
						ds.setIsOnController(false);
					}
				}
			} else {
				Lun lun = getLun(datastore, filer, hss);
				if (lun != null) {
					logger.debug(lun.getPath() + " is on netapp controller: " + dshost);
					ds.setIsOnController(true);
				} else {
					ds.setIsOnController(false);
				}
			}
			ds.setDatastoreType(DatastoreType.VMFS);
			ds.setTotalSpace(info.getVmfs().getCapacity());
			ds.setFreeSpace(info.getFreeSpace());
		}

		return hss;
	}

	/**
	 * For iSCSI with no initiators known, the hosts are looked up again and the initiators split
	 * before the search. It returns an igroup whose initiators match the set, or a new
	 * "rcu_generated" vmware igroup holding every initiator.
	 */
	private String getOrCreateIGroup(Set<String>initiators,DatastoreProtocol protocol)
	throws ZapiException
	{
		logger.debug("getOrCreateIGroup");
		if(protocol.

		equals(DatastoreProtocol.ISCSI)

		&& (initiators ==null||initiators.

		isEmpty()

		)){
		logger.

		debug("We didn't find any iSCSI initiators which means we may have just enabled iSCSI.  This will cause a getHostsByMor to be run again.");

		try

		{
			// This lookup passes null network sets and only adds to this.initiators;
			// splitInitiators then copies the new names into the protocol sets.
			VcInventory.getHostsByMor(morRef, null, null, this.initiators, serviceInst);
			splitInitiators();
		}
		catch(
		InvalidProperty e)

		{
			bailOut("InvalidProperty error while looking for hosts.", e);
		}
		catch(
		RuntimeFault e)

		{
			bailOut("RuntimeFault while looking for hosts.", e);
		}
		catch(
		RemoteException e)

		{
			bailOut("RemoteException while looking for hosts.", e);
		}
	}

	String igroupName = null;
		try

	{
		// A controller error while searching is logged and treated as no match, so a new igroup is
		// created.
		igroupName = findMatchingIgroup(initiators, protocol);
	}
	catch(
	ZapiException e)

	{
		logger.error("Error trying to find igroup.", e);
	}

		if(igroupName ==null)

	{
		igroupName = FilerUtil.createIGroup(filer, "rcu_generated", protocol, "vmware").getName();
		if (igroupName == null) {
			bailOut("Error getting igroup to work with.");
		} else {
			for (String initiator : initiators) {
				FilerUtil.addToIGroup(filer, igroupName, initiator);
			}
		}
	}

		return igroupName;
	}

	/**
	 * Logs the build version, refreshes the controller session, and fetches esxHost's datastore
	 * and storage systems. Each of those two fetches is tried once more on RuntimeFault or
	 * RemoteException. An extension task error bails out.
	 */
	private void init()throws InvalidProperty,RuntimeFault,RemoteException
	{
		logger.debug("Enter init");

		if(BuildInfo.getBuildVersion() !=null && BuildInfo.getBuildDate() !=null)

		{
			logger.info("=-=-= DatastoreUtil Version: " + BuildInfo.getBuildVersion() +
					" Date: " + BuildInfo.getBuildDate() + "=-=-=");
		}

		try {
			FilerUtil.setNaServer(filer);
		} catch (Exception e) {
			logger.error("Unable to refresh session.", e);
		}

		try {
			this.hostDatastoreSystem = this.esxHost.getHostDatastoreSystem();

		} catch (InvalidProperty e) {
			logger.error("Failed to get HostDatastoreSystem");
			throw e;
		} catch (RuntimeFault e) {
			try {
				this.hostDatastoreSystem = this.esxHost.getHostDatastoreSystem();
			} catch (Exception e1) {
				logger.error("Failed to get HostDatastoreSystem");
				throw e;
			}
		} catch (RemoteException e) {
			try {
				this.hostDatastoreSystem = this.esxHost.getHostDatastoreSystem();
			} catch (Exception e1) {
				logger.error("Failed to get HostDatastoreSystem");
				throw e;
			}
		}

		try {
			this.hostStorageSystem = this.esxHost.getHostStorageSystem();
		} catch (InvalidProperty e) {
			logger.error("Failed to get hostStorageSystem");
			throw e;
		} catch (RuntimeFault e) {
			try {
				this.hostStorageSystem = this.esxHost.getHostStorageSystem();
			} catch (Exception e1) {
				logger.error("Failed to get hostStorageSystem");
				throw e;
			}
		} catch (RemoteException e) {
			try {
				this.hostStorageSystem = this.esxHost.getHostStorageSystem();
			} catch (Exception e1) {
				logger.error("Failed to get hostStorageSystem");
				throw e;
			}
		}

		try

		{
			VcInventory.updateExtensionTask(serviceInst, VmCloner.version);
		}
		catch (Exception e) {
			bailOut("Extention error. com.soltevo.kamino", e);
		}
	}

	/**
	 * Matches vmware-type igroups without a port set whose initiator count equals the set's size
	 * and whose every initiator is in the set. FCP names lose their colons first to match the form
	 * splitInitiators stores, e.g. "21:00:00:e0" becomes "210000e0". The first match wins.
	 */
	private String findMatchingIgroup(Set<String>initiators,DatastoreProtocol protocol)
	throws ZapiException
	{
		String igroupToUse = null;
		if(filer.getIGroups()==null)

		{
			FilerUtil.loadIGroups(filer);
		}
		for(InitiatorGroup ig :filer.getIGroups().values())

		{
			// only vmware igroups without a portset and with the same number of initiators
			if (ig.getPortSetName() == null && ig.getType().equals("vmware") &&
					ig.getInitiators().size() == initiators.size()) {
				boolean match = true;
				for (String x : ig.getInitiators()) {
					if (protocol.equals(DatastoreProtocol.FCP)) {
						x = x.replaceAll(":", "");
					}
					if (!initiators.contains(x)) {
						match = false;
					}
				}
				if (match) {
					igroupToUse = ig.getName();
					break;
				}
			}
		}
		return igroupToUse;
	}

	/**
	 * Starts one EsxHostTaskManager per host, each with its own queue added in host order and
	 * sharing allStop. Setting iCreatedThreads makes the calling operation's close stop them.
	 */
	public void createThreads()
	{
		logger.debug("Enter createThreads.");
		this.iCreatedThreads = true;
		this.esxHostThreads = new ThreadGroup("esxHostThreads");
		this.esxCommands =
				new ArrayList<LinkedBlockingQueue<CommandRequest>>();
		for(String thisHost :hosts)

		{
			LinkedBlockingQueue<CommandRequest> commandQueue = new LinkedBlockingQueue<CommandRequest>();
			esxCommands.add(commandQueue);
			new EsxHostTaskManager(esxHostThreads, thisHost, commandQueue, this.vcConnectInfo,
								this.allStop).start();
		}
	}

	private void bailOut(String message)

	{
		bailOut(message, null);
	}

	/**
	 * Fails every open task, trashes undo entries (with a rescan of all HBAs after each LUN),
	 * stops this instance's workers, logs, writes to emsLogger and closes the controller session.
	 * It always ends by throwing KaminoException flagged as bailOut-done, which callers check with
	 * isBailOutDone.
	 */
	private void bailOut(String message,Exception e)

	{
		logger.debug("Entering bailOut.");

		if(datastorePropChangeTask !=null)

		{
			try {
				this.datastorePropChangeTask.setTaskState(TaskInfoState.error, null, null);
			} catch (Exception ignoreMe) {
				logger.debug("Unable to cleanup datastorePropChangeTask task.");
			}
		}

		if(killTask !=null)

		{
			try {
				this.killTask.setTaskState(TaskInfoState.error, null, null);
			} catch (Exception ignoreMe) {
				logger.debug("Unable to cleanup kill task.");
			}
		}

		if(createTask !=null)

		{
			try {
				this.createTask.setTaskState(TaskInfoState.error, null, null);
			} catch (Exception ignoreMe) {
				logger.debug("Unable to cleanup createTask task.");
			}
		}

		// undo is not cleared after cleanup, so a second bailOut on the same instance would try
		// the same objects again.
		if(!undo.isEmpty())

		{
			// then something failed while we were trying to create and we have a lun or volume to clean up
			logger.debug("Undo was not empty, we have objects to clean up.");
			for (Object obj : undo) {
				if (obj instanceof Lun) {
					String path = ((Lun) obj).getPath();
					try {
						logger.info("Undo lun create of " + path);
						FilerUtil.emsLogger(filer, vcUname + " requsted " + path +
								", but it the task had an issue so we will clean up the unused lun.",
								LoggerLogLevel.info, "Rapid Cloning Utility", VmCloner.version);
						FilerUtil.trashLun(filer, path);
					} catch (ZapiException e1) {
						logger.error("Unable to undo lun create of " + path, e1);
					}
					EsxHostTaskManager.scanEsxStorageAllHBAs(esxHostThreads, esxCommands);
				} else if (obj instanceof Volume) {
					String volName = ((Volume) obj).getName();
					try {
						logger.info("Undo vol create of " + volName);
						FilerUtil.emsLogger(filer, vcUname + " requsted " + volName +
								", but it the task had an issue so we will clean up the unused volume.",
								LoggerLogLevel.info, "Rapid Cloning Utility", VmCloner.version);
						FilerUtil.trashVolume(filer, volName);
					} catch (ZapiException e1) {
						logger.error("Unable to undo vol create of " + volName, e1);
					}
				}
			}
		}
		if(this.iCreatedThreads)

		{
			close();
		}

		if(e !=null)

		{
			logger.fatal(message, e);
		} else
		{
			logger.fatal(message);
		}

		try {
			FilerUtil.emsLogger(filer, message, LoggerLogLevel.error, "Rapid Cloning Utility", VmCloner.version);
			FilerUtil.closeNaServer(filer);
		} catch (ZapiException e1) {
			logger.error("Unable to write to ems log.");
		}

		throw new KaminoException("BAILOUT_DONE", true);
	}

	/**
	 * Sets the stop signal and waits for the workers only when this instance created them. The
	 * controller session is closed in every case.
	 */
	public void close()

	{
		logger.debug("Enter close.");
		if(iCreatedThreads)

		{
			allStop.setToStop();
			EsxHostTaskManager.gatherThreads(esxHostThreads, allStop);
		} else
		{
			logger.warn("I didn not create any threads, no need to call close.");
		}

		FilerUtil.closeNaServer(filer);

		logger.debug("Leave close.");
	}

	/**
	 * Returns false when session data cannot be read or when any initiator has a session on an
	 * interface outside the usable iSCSI devices. Initiators without sessions do not affect the
	 * result.
	 */
	private boolean isSafeToLimitSendTargets(Set<String>inits)
	{
		logger.debug("Enter isSafeToLimitSendTargets");
		Map<String,
			List<String>>iscsiSessionInfo = null;
		List<String>devsToUse = dsMountIpV4.getUsableISCSINetworkDev();
		try

		{
			iscsiSessionInfo = FilerUtil.getIscsiDevInUse(filer);
		}
		catch(
		ZapiException e)

		{
			logger.error("Unable to get iscsiSessionInfo", e);
		}

		// unsafe if any initiator has a session on an interface outside the selected ones
		if(iscsiSessionInfo !=null)

		{
			for (String init : inits) {
				if (iscsiSessionInfo.containsKey(init)) {
					for (String sessionDev : iscsiSessionInfo.get(init)) {
						if (!devsToUse.contains(sessionDev)) {
							logger.warn("isSafeToLimitSendTargets will return false becuase " + init +
									" has an active session on " + sessionDev +
									" which is not in the list of selected interfaces.");
							return false;
						}
					}
				}
			}
			return true;
		} else
		{
			return false; // we don't have the information we need to make a safe decision
		}
	}

	/**
	 * Cancellation of the task shows up as IllegalStateException and is turned into bailOut
	 * cleanup.
	 */
	public void updateTask(int percentDone,Task myTask)

	{
		try {
			VcInventory.updateTask(percentDone, myTask);
		} catch (IllegalStateException ise) {
			bailOut("Canceled.", ise);
		}
	}

	/**
	 * Maps thin provisioning to space reservation "none" and thick to "volume".
	 */
	private String getSpaceReserve(boolean thinProvision)

	{
		if(thinProvision)

		{
			return "none";
		} else
		{
			return "volume";
		}
	}

	/**
	 * For each named datastore in the datacenter at that inventory path, it powers off and
	 * unregisters the VMs, removes the datastore from every mounted host, and then trashes a
	 * controller volume of the same name. Errors are not caught and end the call.
	 */
	public void deleteClonesAndDatastoreByDatacenterName(String[] datastoreNames,String datacenterName)
	throws Exception
	{
		logger.debug("Entering deleteClonesAndDatastoreByDatacenterName.");

		ArrayList<String> toDelete = new ArrayList<String>();

		Datacenter datacenter =
				(Datacenter) this.serviceInst.getSearchIndex().findByInventoryPath(datacenterName);

		ArrayList<String> ds = new ArrayList<String>();
		for (Datastore datastore : datacenter.getDatastores()) {
			ds.add(datastore.getInfo().getName());
		}

		for (String datastoreToDelete : datastoreNames) {
			if (ds.contains(datastoreToDelete)) {
				for (Datastore datastore : datacenter.getDatastores()) {
					if (datastoreToDelete.equals(datastore.getInfo().getName())) {
						logger.debug("Removing and destroying " + datastoreToDelete);
						for (com.vmware.vim25.mo.VirtualMachine vm : datastore.getVms()) {
							if (vm.getRuntime().getPowerState().compareTo(VirtualMachinePowerState.poweredOff) != 0) {
								Task task = vm.powerOffVM_Task();
								VcInventory.waitOnTask(task);
							}
							vm.unregisterVM();
						}

						DatastoreHostMount[] dhms = datastore.getHost();
						for (DatastoreHostMount dhm : dhms) {
							HostSystem hs =
									(HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),
											dhm.getKey());

							logger.info(hs.getName() + " is removing " + datastore.getInfo().getName());

							hs.getHostDatastoreSystem().removeDatastore(datastore);

							// The name list is rebuilt after each removal so later names are
							// checked against current inventory.
							ds.clear();
							for (Datastore d : datacenter.getDatastores()) {
								ds.add(d.getInfo().getName());
							}
						}
						toDelete.add(datastoreToDelete);
						break;
					}
				}
			}
		}

		FilerUtil.loadVolumes(filer);
		for (String vol : toDelete) {

			FilerUtil.trashVolume(filer, vol);
		}

		logger.debug("Leaving deleteClonesAndDatastoreByDatacenterName.");
	}

	/**
	 * Returns what follows "/vol/" in the remote path with one trailing slash dropped, e.g.
	 * "/vol/vol1/" gives "vol1" and "/vol/vol1/q1" gives "vol1/q1". Paths not under /vol give
	 * null.
	 */
	public static String getDSVolumeName(NasDatastoreInfo info)
	{
		VcInventory.logger.debug("Enter getDSVolumeName");
		String remotePath = null;

		if(info.getNas()!=null&&info.

		getNas().

		getRemotePath()

		!=null)

		{
			remotePath = info.getNas().getRemotePath();
			VcInventory.logger.debug("getDSVolumeName is working with " + remotePath);
			String volRegEx = "^/vol/(.*)$";
			if (remotePath.endsWith("/")) {
				volRegEx = "^/vol/(.*)/$";
			}
			Matcher m = Pattern.compile(volRegEx).matcher(remotePath);
			if (m.find()) {
				VcInventory.logger.debug("returning " + m.group(1));
				return (m.group(1));
			}
		}
		VcInventory.logger.error("Unable to match /vol/... returning null.");
		return null;
	}

	/**
	 * A dotted IPv4 address is returned as is; any other host name is resolved to an address, and
	 * on failure the name itself is returned.
	 */
	public static String getDSHostIP(NasDatastoreInfo info)
	{
		VcInventory.logger.debug("Enter getDSHostIP");
		String dshost = null;
		dshost = info.getNas().getRemoteHost();
		if(!dshost.

		matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")

		)
		{
			try {
				dshost = InetAddress.getByName(dshost).getHostAddress();
			} catch (Exception e) {
				VcInventory.logger.error("Unable to get IP for " + dshost, e);
			}
		}
		VcInventory.logger.debug("returning " + dshost);
		return dshost;
	}

	/**
	 * Returns the SERIALNUM of the disk with that canonical name, or null when diskName is null or
	 * no disk has that name. A disk found from another vendor throws IllegalStateException.
	 */
	public static String getLunSerialNumber(String diskName,HostStorageSystem hostStorageSystem)
	throws IllegalStateException
	{
		VcInventory.logger.debug("Enter getLunSerialNumber.");

		String serial = null;

		if(diskName !=null)

		{
			for (ScsiLun hsd : hostStorageSystem.getStorageDeviceInfo().getScsiLun()) {
				if (hsd.getCanonicalName().equals(diskName)) {
					if (hsd.getVendor().contains("NETAPP")) {
						for (ScsiLunDurableName sldn : hsd.getAlternateName()) {
							if (sldn.getNamespace().equals("SERIALNUM")) {
								StringBuilder sn = new StringBuilder();
								for (byte val : sldn.getData()) {
									sn.append((char) val);
								}
								if (sn.length() > 0) {
									serial = sn.toString();
									VcInventory.logger.debug(
											"getLunSerialNumber: lun serial number " + serial + " (" + diskName +
													") has been found.");
									break;
								}
							}
						}
					} else {
						throw new IllegalStateException(
								"Found matching ScsiLun, however getVendor did not contain NETAPP.");
					}
				}
			}
		}
		return serial;
	}

	public static Lun getLun(Datastore datastore,Filer filer,HostStorageSystem hostStorageSystem)
	throws ZapiException
	{
		return getLun(datastore, filer, hostStorageSystem, null);
	}

	public static Lun getLun(Datastore datastore,Filer filer,ServiceInstance serviceInst)
	throws ZapiException
	{
		return getLun(datastore, filer, null, serviceInst);
	}

	/**
	 * Without a storage system, the first mounted host whose storage system can be fetched is
	 * used, and a ZapiException is thrown if none can. The datastore's VMFS UUID leads to its
	 * extent disk, then to the disk's serial, then to the filer LUN.
	 */
	private static Lun getLun(Datastore datastore,Filer filer,HostStorageSystem hostStorageSystem,ServiceInstance
		serviceInst)
		throws
		ZapiException
	{
		if(filer.getLuns()==null)

		{
			FilerUtil.loadLuns(filer);
		}

		if(hostStorageSystem ==null)

		{
			for(DatastoreHostMount dhm :datastore.

			getHost()

			) {
				try {
					hostStorageSystem =
							((HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),
									dhm.getKey())).getHostStorageSystem();
				} catch (InvalidProperty e) {
					// log it and try the next host
					VcInventory.logger.error("InvalidProperty while trying to get hostStorageSystem", e);
				} catch (RuntimeFault e) {
					// log it and try the next host
					VcInventory.logger.error("RuntimeFault while trying to get hostStorageSystem", e);
				} catch (RemoteException e) {
					// log it and try the next host
					VcInventory.logger.error("RemoteException while trying to get hostStorageSystem", e);
				}
				if (hostStorageSystem != null) {
					break;
				}
			}
			if(hostStorageSystem ==null)

			{
				throw new ZapiException("Unable to get hostStorageSystem");
			}
		}

		String searchUuid = ((VmfsDatastoreInfo) datastore.getInfo()).getVmfs().getUuid();
		String searchDiskName = null;

		for(HostFileSystemMountInfo hfsymi :hostStorageSystem.getFileSystemVolumeInfo().

		getMountInfo()

		)
		{
			if(hfsymi.getVolume().

			getType()

			.

			equals("VMFS")

			) {
				HostVmfsVolume hostHostVmfsVol = (HostVmfsVolume) hfsymi.getVolume();
				if (searchUuid.equals(hostHostVmfsVol.getUuid())) {
					// A multi-extent datastore cannot be mapped to a single LUN, so it throws
					// instead of returning null.
					if (hostHostVmfsVol.getExtent().length > 1) {
						throw new ZapiException("Multi extent VMFS volumes are not supported.");
					}
					searchDiskName = hostHostVmfsVol.getExtent()[0].getDiskName();
					VcInventory.logger.debug(
							"getLun: UUid " + searchUuid + " has been found. DiskName is " + searchDiskName + ".");
					break;
				}
			}
		}

		if(searchDiskName ==null)

		{
			VcInventory.logger.warn("getLun: Unable to find lun info for "+datastore.getSummary().

			getName()

			);
			return null;
		}

		Lun returnMe = filer.getLunBySn(getLunSerialNumber(searchDiskName, hostStorageSystem));
		if(returnMe !=null)

		{
			VcInventory.logger.debug("getLun will return " + returnMe.getName());
		} else {
			VcInventory.logger.warn("getLun will return null.");
		}
		return returnMe;
	}

	public static List<String>getDataStoreNames(ServiceInstance serviceInst)
	throws RemoteException
	{
		logger.debug("Enter getDataStoreNames");
		List<String>returnMe = new ArrayList<String>();

		ManagedEntity[] mes = getDatastoreManagedEntities(serviceInst);
		if(mes !=null)

		{
			for (ManagedEntity me : mes) {
				for (Datastore ds : ((com.vmware.vim25.mo.Datacenter) me).getDatastores()) {
					returnMe.add(ds.getInfo().getName());
				}
			}
			logger.debug("getDataStoreNames will return " + returnMe.size() + " names");
		} else
		{
			logger.debug("getDataStoreNames will return null.");
		}
		logger.debug("Leave getDataStoreNames.");
		return returnMe;
	}

	public static List<Datastore>getDataStores(ServiceInstance serviceInst)
	throws RemoteException
	{
		logger.debug("Enter getDataStores");
		List<Datastore>returnMe = new ArrayList<Datastore>();

		ManagedEntity[] mes = getDatastoreManagedEntities(serviceInst);
		if(mes !=null)

		{
			for (ManagedEntity me : mes) {
				for (Datastore ds : ((com.vmware.vim25.mo.Datacenter) me).getDatastores()) {
					returnMe.add(ds);
				}
			}
			logger.debug("getDataStores will return " + returnMe.size() + " Datastores");
		} else
		{
			logger.debug("getDataStores will return null.");
		}
		logger.debug("Leave getDataStores.");
		return returnMe;
	}

	/**
	 * Finds all datacenters under the root folder. On RuntimeFault or RemoteException the search
	 * is tried once more, and if that fails the original exception is rethrown.
	 */
	static ManagedEntity[] getDatastoreManagedEntities(ServiceInstance serviceInst)
	throws RemoteException
	{
		logger.debug("Enter getDatastoreManagedEntities");
		ManagedEntity[] mes = null;
		try

		{
			mes =
					new InventoryNavigator(serviceInst.getRootFolder()).
							searchManagedEntities(new String[][]{{"Datacenter", "name"}}, true);
		}
		catch(
		InvalidProperty e)

		{
			logger.error("InvalidProperty thrown by InventoryNavigator.", e);
			throw e;
		}
		catch(
		RuntimeFault e)

		{
			logger.error("RuntimeFault thrown by InventoryNavigator.", e);
			// we should try again
			try {
				mes = new InventoryNavigator(serviceInst.getRootFolder()).
						searchManagedEntities(new String[][]{{"Datacenter", "name"}}, true);
			} catch (Exception e1) {
				logger.fatal("Exception thrown by InventoryNavigator on second try. (throwing original RuntimeFault)",
						e1);
				throw e;
			}
		}
		catch(
		RemoteException e)

		{
			logger.error("RemoteException thrown by InventoryNavigator.", e);
			// we should try again
			try {
				mes = new InventoryNavigator(serviceInst.getRootFolder()).
						searchManagedEntities(new String[][]{{"Datacenter", "name"}}, true);
			} catch (Exception e1) {
				logger
						.fatal("Exception thrown by InventoryNavigator on second try. (throwing original RemoteException)",
								e1);
				throw e;
			}
		}
		if(mes !=null)

		{
			logger.debug("Leave getDatastoreManagedEntities returning " + mes.length);
		} else
		{
			logger.debug("Leave getDatastoreManagedEntities returning null.");
		}
		return mes;
	}

    /** What getDSVolumeQtreeName returns from a datastore's remote path. */
    public enum StorageObject {
        VOLUME, QTREE, PATH
    }

    /** Datastore beans built during one listing pass (see initStorageDeviceInfoCache); null when off. */
    private static Map<String, com.soltevo.kamino.data.Datastore> storageDeviceInfoCache = null;

    public DatastoreUtil(VcConnectionManager vcConnection, NtapController controller, String morRef)
            throws IllegalStateException, RemoteException {
        this(vcConnection, controller, morRef, DatastoreProtocol.UNKNOWN, true, null);
    }

    public DatastoreUtil(VcConnectionManager vcConnection, NtapController controller, String morRef,
                         boolean skipDatastoreInfo) throws IllegalStateException, RemoteException {
        this(vcConnection, controller, morRef, DatastoreProtocol.UNKNOWN, skipDatastoreInfo, null);
    }

    public DatastoreUtil(VcConnectionManager vcConnection, NtapController controller, String morRef,
                         DatastoreProtocol initProtocol, boolean skipDatastoreInfo) throws IllegalStateException,
                                                                                             RemoteException {
        this(vcConnection, controller, morRef, initProtocol, skipDatastoreInfo, null);
    }

    /**
     * Converts the controller with toFiler, treats NFS41 as NFS for allocating the sets, and then
     * records the real NFS type, the controller and the connection manager, replacing the one the
     * base constructor made.
     */
    public DatastoreUtil(VcConnectionManager vcConnection, NtapController controller, String morRef,
                         DatastoreProtocol initProtocol, boolean skipDatastoreInfo, String securityType)
            throws IllegalStateException, RemoteException {
        this(vcConnection.getServiceInstance(), toFiler(controller), morRef,
             initProtocol == null ? DatastoreProtocol.UNKNOWN
                     : initProtocol == DatastoreProtocol.NFS41 ? DatastoreProtocol.NFS : initProtocol);
        if (initProtocol == DatastoreProtocol.NFS41) {
            this.nfsType = "NFS41";
        }
        this.controller = controller;
        this.vcConnectInfo = vcConnection;
        this.skipDatastoreInfo = skipDatastoreInfo;
        this.securityType = securityType;
    }

    /** Works on every host of the list; the first one is used for the host storage calls. */
    public DatastoreUtil(VcConnectionManager vcConnection, NtapController controller, List<Host> hostList,
                         DatastoreProtocol initProtocol) throws IllegalStateException, RemoteException {
        this(vcConnection, controller, "HostSystem:" + hostList.get(0).getMorValue(), initProtocol, true, null);
        for (Host host : hostList.subList(1, hostList.size())) {
            hosts.addAll(VcInventory.getHostsByMor("HostSystem:" + host.getMorValue(), this.vmKernelNics, this.vNets,
                                                   this.initiators, serviceInst));
        }
        splitInitiators();
    }

    public DatastoreUtil(VcConnectionManager vcConnection, NtapConnectionInfo connectionInfo, String morRef)
            throws IllegalStateException, RemoteException {
        this(vcConnection, connectionInfo, morRef, DatastoreProtocol.UNKNOWN);
    }

    public DatastoreUtil(VcConnectionManager vcConnection, NtapConnectionInfo connectionInfo, String morRef,
                         DatastoreProtocol initProtocol) throws IllegalStateException, RemoteException {
        // The controller is found by connect address or added to the controller manager; see
        // getController.
        this(vcConnection, getController(connectionInfo), morRef, initProtocol, true, null);
    }

    /** Built by the cloner, which owns the worker threads and has already looked the hosts up. */
    public DatastoreUtil(ServiceInstance serviceInstance, NtapController controller,
                         ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands, ThreadGroup esxHostThreads,
                         Datacenter datacenter, HostSystem esxHost, Set<String> vmKernelNicsIn, Set<String> vNetsIn,
                         Set<Initiator> initiatorsIn, List<Host> allHosts, String containerMoref)
            throws IllegalStateException, RemoteException {
        this(serviceInstance, toFiler(controller), UserPreferences.getInstance(), esxCommands, esxHostThreads,
             datacenter, esxHost, vmKernelNicsIn, vNetsIn, new HashSet<String>(), new HashSet<String>());
        this.controller = controller;
        this.morRef = containerMoref;
        if (initiatorsIn != null) {
            this.initiators = initiatorsIn;
        }
        splitInitiators();
        hosts = new ArrayList<String>();
        for (Host host : allHosts) {
            hosts.add(host.getMorValue());
        }
    }

    /**
     * Reuses a known controller with the same connect address. Otherwise it adds a connection, and
     * a failure there becomes a KaminoException not marked as bailOut-done.
     */
    private static NtapController getController(NtapConnectionInfo connectionInfo) {
        ControllerManager cm = ControllerManagerInstance.getInstance().getControllerManager();
        NtapController found = cm.getControllerbyIp(connectionInfo.getConnectIpAddress());
        if (found == null) {
            try {
                found = cm.addConnection(connectionInfo);
            } catch (Exception e) {
                throw new KaminoException("Unable to connect to " + connectionInfo.getConnectIpAddress(), false, e);
            }
        }
        return found;
    }

    /** The controller as the FilerUtil calls take it; volumes, luns and igroups load on first use. */
    static Filer toFiler(NtapController c) {
        Map<String, com.soltevo.kamino.data.Interface> ipInterfaces =
                new HashMap<String, com.soltevo.kamino.data.Interface>();
        List<com.soltevo.kamino.data.Interface> interfaces = new ArrayList<com.soltevo.kamino.data.Interface>();
        for (Map.Entry<String, NtapInterface> entry : c.getInterfaces().entrySet()) {
            NtapInterface intf = entry.getValue();
            com.soltevo.kamino.data.Interface kIntf =
                    new com.soltevo.kamino.data.Interface(entry.getKey(), intf.getNetwork(), intf.getInterfaceName(),
                                                          intf.isIscsiEnabled());
            ipInterfaces.put(entry.getKey(), kIntf);
            interfaces.add(kIntf);
        }
        ipInterfaces.put(c.getConnectIpAddress(),
                         new com.soltevo.kamino.data.Interface(c.getConnectIpAddress(), null, null, false));
        Filer filer = new Filer(c.getName(), c.getConnectIpAddress(), c.getConnectUserName(), c.getConnectPassword(),
                         c.isConnectSSL(), c.getVersion(), c.getId(), c.getModel(), c.getId(), ipInterfaces,
                         interfaces, new ArrayList<String>(c.getLicenses()), new HashMap<String, Integer>(),
                         new HashMap<String, Integer>(), true, c.isFcpEnabled());
        filer.setUsableVolumes(new ArrayList<Volume>());
        return filer;
    }

    /** Sorts the initiators the host lookup found into the iSCSI and FCP name sets in use. */
    private void splitInitiators() {
        for (Initiator initiator : initiators) {
            if (initiator.getProtocol() == DatastoreProtocol.ISCSI && iscsiInitiators != null) {
                iscsiInitiators.add(initiator.getName());
            } else if (initiator.getProtocol() == DatastoreProtocol.FCP && fcpInitiators != null) {
                fcpInitiators.add(initiator.getName().replaceAll(":", ""));
            }
        }
    }

    /**
     * A missing datastore bails out, so callers never get null.
     */
    private Datastore getMyDatastore() {
        Datastore datastore = (Datastore) VcInventory.getMo(serviceInst, morRef);
        if (datastore == null) {
            bailOut("Unable to find datastore " + morRef);
        }
        return datastore;
    }

    // ---- names and paths

    /** The remote path of an NFS datastore without the leading /vol/ and trailing /, e.g. vol1/qtree1. */
    public static String getDSVolAndQtree(NtapController controller, NasDatastoreInfo info) {
        if (info.getNas() == null || info.getNas().getRemotePath() == null) {
            return null;
        }
        String path = info.getNas().getRemotePath();
        if (path.startsWith("/vol/")) {
            path = path.substring(5);
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.length() == 0 ? null : path;
    }

    public static String getDSVolumeName(NtapController controller, NasDatastoreInfo info) {
        return getDSVolumeQtreeName(controller, info, StorageObject.VOLUME);
    }

    public static String getDSQtreeName(NtapController controller, NasDatastoreInfo info) {
        return getDSVolumeQtreeName(controller, info, StorageObject.QTREE);
    }

    /** VOLUME gives the volume, QTREE the qtree (null if none) and PATH volume[/qtree] (the path under /vol). */
    public static String getDSVolumeQtreeName(NtapController controller, NasDatastoreInfo info,
                                              StorageObject storageObject) {
        String volAndQtree = getDSVolAndQtree(controller, info);
        if (volAndQtree == null) {
            return null;
        }
        // The split keeps at most two parts, e.g. "vol1/q1/sub" gives volume "vol1" and qtree
        // "q1/sub".
        String[] parts = volAndQtree.split("/", 2);
        if (storageObject == StorageObject.VOLUME) {
            return parts[0];
        } else if (storageObject == StorageObject.QTREE) {
            return parts.length > 1 ? parts[1] : null;
        }
        return volAndQtree;
    }

    /** The path of a file inside its datastore: "[ds1] vm1/vm1.vmdk" gives "vm1/vm1.vmdk". */
    public static String getDiskPath(String diskFile) {
        Matcher m = Pattern.compile("^\\[[^\\]]*\\]\\s*(.*)$").matcher(diskFile);
        if (m.find()) {
            return m.group(1);
        }
        return diskFile;
    }

    /**
     * NFS datastores whose NAS type is "NFS41" report NFS41, VMFS major version 6 or above reports
     * VMFS6, and anything neither NAS nor VMFS is INVALID.
     */
    public static DatastoreType getDatastoreType(DatastoreInfo info) {
        if (info instanceof NasDatastoreInfo) {
            NasDatastoreInfo nasInfo = (NasDatastoreInfo) info;
            if (nasInfo.getNas() != null && "NFS41".equals(nasInfo.getNas().getType())) {
                return DatastoreType.NFS41;
            }
            return DatastoreType.NFS;
        } else if (info instanceof VmfsDatastoreInfo) {
            VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) info;
            if (vmfsInfo.getVmfs() != null && vmfsInfo.getVmfs().getMajorVersion() >= 6) {
                return DatastoreType.VMFS6;
            }
            return DatastoreType.VMFS;
        }
        return DatastoreType.INVALID;
    }

    public static String getVolCloneSpaceReserve(NtapController controller, boolean thinProvision) {
        return thinProvision ? "none" : "volume";
    }

    // ---- vCenter lookups

    public static List<Datastore> getDatastores(ServiceInstance serviceInst, Datacenter datacenter)
            throws RemoteException {
        if (datacenter == null) {
            return getDataStores(serviceInst);
        }
        List<Datastore> returnMe = new ArrayList<Datastore>();
        for (Datastore ds : datacenter.getDatastores()) {
            returnMe.add(ds);
        }
        return returnMe;
    }

    public static List<String> getDatastoreNames(ServiceInstance serviceInst, Datacenter datacenter)
            throws RemoteException {
        List<String> returnMe = new ArrayList<String>();
        for (Datastore ds : getDatastores(serviceInst, datacenter)) {
            returnMe.add(ds.getInfo().getName());
        }
        return returnMe;
    }

    public static List<String> getHostMorValues(ServiceInstance serviceInst, ManagedObjectReference datastoreMor) {
        List<String> returnMe = new ArrayList<String>();
        Datastore datastore = (Datastore) VcInventory.getMo(serviceInst, datastoreMor);
        if (datastore != null && datastore.getHost() != null) {
            for (DatastoreHostMount dhm : datastore.getHost()) {
                returnMe.add(dhm.getKey().getVal());
            }
        }
        return returnMe;
    }

    /**
     * Uses the first mounted host; a datastore with no mounts, or that cannot be found, gives
     * null.
     */
    public static HostSystem getHostFromDatastore(ServiceInstance serviceInst, String datastoreMoref) {
        Datastore datastore = (Datastore) VcInventory.getMo(serviceInst, datastoreMoref);
        if (datastore == null || datastore.getHost() == null || datastore.getHost().length == 0) {
            return null;
        }
        return (HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),
                                                             datastore.getHost()[0].getKey());
    }

    public List<Host> getDatastoreHosts(ServiceInstance serviceInstance, String datastoreMoref) {
        List<Host> returnMe = new ArrayList<Host>();
        Datastore datastore = (Datastore) VcInventory.getMo(serviceInstance, datastoreMoref);
        if (datastore != null && datastore.getHost() != null) {
            for (DatastoreHostMount dhm : datastore.getHost()) {
                returnMe.add(EsxHostTaskManager.getHostInfo(serviceInstance, dhm.getKey(), null, skipDatastoreInfo));
            }
        }
        return returnMe;
    }

    /**
     * The copy overwrites an existing destination, waits for the task, and returns true only when
     * it ends in success. Any exception gives false.
     */
    public static boolean copyFile(String source, String destination, Datacenter datacenter, FileManager fileMgr) {
        logger.debug("copyFile " + source + " to " + destination);
        try {
            Task task = fileMgr.copyDatastoreFile_Task(source, datacenter, destination, datacenter, true);
            VcInventory.waitOnTask(task);
            return task.getTaskInfo().getState().equals(TaskInfoState.success);
        } catch (Exception e) {
            logger.error("Unable to copy " + source + " to " + destination, e);
            return false;
        }
    }

    public static List<StoragePod> getStoragePods(ServiceInstance serviceInst) throws RemoteException {
        List<StoragePod> returnMe = new ArrayList<StoragePod>();
        ManagedEntity[] pods = new InventoryNavigator(serviceInst.getRootFolder()).searchManagedEntities("StoragePod");
        if (pods != null) {
            for (ManagedEntity me : pods) {
                returnMe.add(new StoragePod(me.getName(), "StoragePod:" + me.getMOR().getVal(),
                                            getStoragePodType((com.vmware.vim25.mo.StoragePod) me)));
            }
        }
        return returnMe;
    }

    /** The type of the pod's first datastore; FREE for a pod without datastores. */
    private static DatastoreType getStoragePodType(com.vmware.vim25.mo.StoragePod pod) throws RemoteException {
        ManagedEntity[] children = pod.getChildEntity();
        if (children != null) {
            for (ManagedEntity child : children) {
                if (child instanceof Datastore) {
                    return getDatastoreType(((Datastore) child).getInfo());
                }
            }
        }
        return DatastoreType.FREE;
    }

    /** The storage pods of the target's datacenter holding datastores of the given type (or none yet). */
    public static List<DatastoreCluster> getDatastoreClustersList(ServiceInstance serviceInst, String targetMoref,
                                                                  String datastoreType) throws RemoteException {
        List<DatastoreCluster> returnMe = new ArrayList<DatastoreCluster>();
        ManagedEntity target = VcInventory.getMe(serviceInst, targetMoref);
        while (target != null && !(target instanceof Datacenter)) {
            target = target.getParent();
        }
        ManagedEntity root = target != null ? target : serviceInst.getRootFolder();
        ManagedEntity[] pods = new InventoryNavigator(root).searchManagedEntities("StoragePod");
        if (pods != null) {
            for (ManagedEntity me : pods) {
                DatastoreType type = getStoragePodType((com.vmware.vim25.mo.StoragePod) me);
                if (datastoreType == null || type == DatastoreType.FREE
                        || type.name().startsWith(datastoreType.toUpperCase())) {
                    DatastoreCluster cluster = new DatastoreCluster();
                    cluster.setName(me.getName());
                    cluster.setMoref("StoragePod:" + me.getMOR().getVal());
                    returnMe.add(cluster);
                }
            }
        }
        return returnMe;
    }

    /**
     * Switches on a shared, concurrent cache used by buildDatastore until
     * flushStorageDeviceInfoCache sets it back to null.
     */
    public static void initStorageDeviceInfoCache() {
        storageDeviceInfoCache = new java.util.concurrent.ConcurrentHashMap<String, com.soltevo.kamino.data.Datastore>();
    }

    public static void flushStorageDeviceInfoCache() {
        storageDeviceInfoCache = null;
    }

    public static com.soltevo.kamino.data.Datastore buildDatastore(ServiceInstance serviceInst, String dsMoref) {
        return buildDatastore(serviceInst, dsMoref, null);
    }

    public static com.soltevo.kamino.data.Datastore buildDatastore(ServiceInstance serviceInst,
                                                                   ManagedObjectReference mor,
                                                                   Map<String, com.soltevo.kamino.data.Datastore> cache) {
        return buildDatastore(serviceInst, mor.getType() + ":" + mor.getVal(), cache);
    }

    /**
     * Builds the data bean of a datastore given by moref ("Datastore:datastore-1") or by a file path on it
     * ("[ds1] vm1/vm1.vmx"). Beans are reused from the cache when given, and from the storage device info
     * cache while it is alive.
     */
    public static com.soltevo.kamino.data.Datastore buildDatastore(ServiceInstance serviceInst, String dsRef,
                                                                   Map<String, com.soltevo.kamino.data.Datastore> cache) {
        // The static cache is read once into a local so that a flush during the build cannot leave
        // a null reference between the check and the put.
        Map<String, com.soltevo.kamino.data.Datastore> shared = storageDeviceInfoCache;
        if (cache != null && cache.containsKey(dsRef)) {
            return cache.get(dsRef);
        }
        if (shared != null && shared.containsKey(dsRef)) {
            return shared.get(dsRef);
        }
        Datastore datastore = null;
        // Keys are the refs exactly as passed, so the moref and a file path of the same datastore
        // are cached separately. The path form matches the bracketed name against datastores in
        // all datacenters.
        Matcher m = Pattern.compile("^\\[([^\\]]*)\\]").matcher(dsRef);
        if (m.find()) {
            try {
                for (Datastore ds : getDataStores(serviceInst)) {
                    if (ds.getName().equals(m.group(1))) {
                        datastore = ds;
                        break;
                    }
                }
            } catch (RemoteException e) {
                logger.error("Unable to look up datastore " + m.group(1), e);
            }
        } else {
            datastore = (Datastore) VcInventory.getMo(serviceInst, dsRef);
        }
        if (datastore == null) {
            return null;
        }
        DatastoreInfo info = datastore.getInfo();
        com.soltevo.kamino.data.Datastore returnMe =
                new com.soltevo.kamino.data.Datastore(info.getName(), VcInventory.getMoRef(datastore.getMOR()),
                                                      info.getUrl(), getDatastoreType(info));
        returnMe.setFreeSpace(info.getFreeSpace());
        returnMe.setTotalSpace(datastore.getSummary().getCapacity());
        returnMe.setHostCount(datastore.getHost() == null ? 0 : datastore.getHost().length);
        if (info instanceof VmfsDatastoreInfo && ((VmfsDatastoreInfo) info).getVmfs() != null) {
            HostVmfsVolume vmfs = ((VmfsDatastoreInfo) info).getVmfs();
            returnMe.setVmfsBlockSize(vmfs.getBlockSizeMb());
            returnMe.setVmfsMajorVersion(vmfs.getMajorVersion());
            returnMe.setVmfsVersion(vmfs.getVersion());
            returnMe.setVmfsMaxBlocks(vmfs.getMaxBlocks());
        }
        if (cache != null) {
            cache.put(dsRef, returnMe);
        }
        if (shared != null) {
            shared.put(dsRef, returnMe);
        }
        return returnMe;
    }

    /**
     * The bean of buildDatastore with what the controller side adds: the known controller holding the
     * datastore, its volume (NFS) or its LUN's volume (VMFS), and its protocol.
     */
    public static com.soltevo.kamino.data.Datastore buildDatastoreOnController(ServiceInstance serviceInst,
                                                                               String dsMoref) {
        com.soltevo.kamino.data.Datastore returnMe = buildDatastore(serviceInst, dsMoref);
        if (returnMe == null) {
            return null;
        }
        try {
            Datastore datastore = (Datastore) VcInventory.getMo(serviceInst, dsMoref);
            DatastoreInfo info = datastore.getInfo();
            NtapController owner = getControllerForDatastore(serviceInst, datastore, null);
            if (owner != null) {
                returnMe.setFilerId(owner.getId());
                if (info instanceof NasDatastoreInfo) {
                    returnMe.setContainerName(getDSVolumeName(owner, (NasDatastoreInfo) info));
                    returnMe.setProtocol(DatastoreProtocol.getDatastoreProtocol(((NasDatastoreInfo) info).getNas().getType()));
                } else {
                    returnMe.setContainerName(getLun(datastore, owner, serviceInst).getVolumeName());
                    returnMe.setProtocol(getBlockProtocol(serviceInst, datastore));
                }
            }
        } catch (Exception e) {
            logger.debug("No controller details for datastore " + dsMoref + ": " + e.getMessage());
        }
        return returnMe;
    }

    /** ISCSI or FCP: the kind of adapter through which the datastore's first host reaches its VMFS disk. */
    private static DatastoreProtocol getBlockProtocol(ServiceInstance serviceInst, Datastore datastore)
            throws RemoteException {
        HostStorageDeviceInfo dev = ((HostSystem) MorUtil.createExactManagedEntity(serviceInst.getServerConnection(),
                datastore.getHost()[0].getKey())).getConfig().getStorageDevice();
        String disk = ((VmfsDatastoreInfo) datastore.getInfo()).getVmfs().getExtent()[0].getDiskName();
        String lunKey = null;
        for (ScsiLun scsiLun : dev.getScsiLun()) {
            if (disk.equals(scsiLun.getCanonicalName())) {
                lunKey = scsiLun.getKey();
            }
        }
        for (HostMultipathInfoLogicalUnit unit : dev.getMultipathInfo().getLun()) {
            if (unit.getLun().equals(lunKey)) {
                for (HostHostBusAdapter hba : dev.getHostBusAdapter()) {
                    if (hba.getKey().equals(unit.getPath()[0].getAdapter())) {
                        return hba instanceof HostFibreChannelHba ? DatastoreProtocol.FCP
                                : hba instanceof HostInternetScsiHba ? DatastoreProtocol.ISCSI : null;
                    }
                }
            }
        }
        return null;
    }

    public static com.soltevo.kamino.data.Datastore getDatastoreVmfsInfo(ServiceInstance serviceInst,
                                                                         String datastoreMoref) {
        return buildDatastore(serviceInst, datastoreMoref);
    }

    // ---- controller lookups

    public static Datastore getDatastoreMountedAsVolume(String volumeName, NtapController controller,
                                                        Datacenter datacenter) {
        for (Datastore datastore : datacenter.getDatastores()) {
            if (datastore.getInfo() instanceof NasDatastoreInfo) {
                NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
                String dsvol = getDSVolumeName(controller, info);
                if (volumeName.equals(dsvol) && controller.owns(getDSHostIP(info), dsvol)) {
                    return datastore;
                }
            }
        }
        return null;
    }

    public static List<String> getVolumesMountedAsDatastores(ServiceInstance serviceInst, NtapController controller)
            throws RemoteException {
        List<String> volumes = new ArrayList<String>();
        for (Datastore datastore : getDataStores(serviceInst)) {
            if (datastore.getInfo() instanceof NasDatastoreInfo) {
                NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
                String dsvol = getDSVolumeName(controller, info);
                if (controller.owns(getDSHostIP(info), dsvol)) {
                    volumes.add(dsvol);
                }
            }
        }
        return volumes;
    }

    /** The known controller holding an NFS datastore's volume, or the VMFS datastore's lun; null if none. */
    public static NtapController getControllerForDatastore(ServiceInstance serviceInst, Datastore datastore,
                                                           Collection<NtapController> controllers) {
        if (controllers == null) {
            controllers = ControllerManagerInstance.getInstance().getControllerManager().getControllers();
        }
        for (NtapController controller : controllers) {
            try {
                if (datastore.getInfo() instanceof NasDatastoreInfo) {
                    NasDatastoreInfo info = (NasDatastoreInfo) datastore.getInfo();
                    if (controller.owns(getDSHostIP(info), getDSVolumeName(controller, info))) {
                        return controller;
                    }
                } else if (getLun(datastore, controller, serviceInst) != null) {
                    return controller;
                }
            } catch (Exception e) {
                logger.debug("getControllerForDatastore: " + controller.getName() + " " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Builds a temporary filer for the lookup, closes its session, and returns the controller's
     * own LUN object stored under the same path.
     */
    public static NtapLun getLun(Datastore datastore, NtapController controller, ServiceInstance serviceInst)
            throws ZapiException {
        Filer filer = toFiler(controller);
        Lun lun = getLun(datastore, filer, serviceInst);
        FilerUtil.closeNaServer(filer);
        return lun == null ? null : controller.getLuns().get(lun.getPath());
    }

    public static List<String> getDatastoreDiskNamesOnController(HostStorageSystem hostStorageSystem,
                                                                 NtapController controller) throws ZapiException {
        Filer filer = toFiler(controller);
        FilerUtil.loadLuns(filer);
        List<String> returnMe = getDatastoreDiskNamesOnFiler(hostStorageSystem, filer);
        FilerUtil.closeNaServer(filer);
        return returnMe;
    }

    /**
     * Same as the Filer form, using a temporary filer whose session is closed afterwards.
     */
    public static HostStorageSystem updateDatastores(ServiceInstance serviceInst, com.soltevo.kamino.data.Datastore ds,
                                                     NtapController controller, String containerMOR,
                                                     HostStorageSystem hostStorageSystemHint)
            throws ZapiException, InvalidProperty, RuntimeFault, RemoteException {
        Filer filer = toFiler(controller);
        HostStorageSystem hss = updateDatastores(serviceInst, ds, filer, containerMOR, hostStorageSystemHint);
        FilerUtil.closeNaServer(filer);
        return hss;
    }

    /**
     * With getNfsMountInfo false, only the address table is built, without NFS mount counts, and
     * an empty list is returned.
     */
    public ArrayList<ManagedObjectReference> getIpDatastoreOnControllerInfo(boolean getNfsMountInfo)
            throws ZapiException {
        if (getNfsMountInfo) {
            return getIpDatastoreOnFilerInfo();
        }
        if (dsMountIpV4 == null) {
            dsMountIpV4 = new DatastoreIpHash(controller, this.vNets, this.userPref.getNotMountNfsNets(),
                                              this.userPref.getNotMountIscsiNets(), new HashSet<String>(),
                                              new HashSet<String>());
        }
        return new ArrayList<ManagedObjectReference>();
    }

    // ---- provisioning

    public String createDatastore(DatastoreSpec dsSpec) throws ZapiException {
        // The first requested datastore name is used, falling back to the gold volume name when
        // the list is null or empty.
        String name = dsSpec.getDatastoreNames() != null && !dsSpec.getDatastoreNames().isEmpty()
                ? dsSpec.getDatastoreNames().get(0) : dsSpec.getGoldVolume();
        return createDatastore(name, dsSpec, dsSpec.getProtocol(), true, dsSpec.isVolAutoGrow());
    }

    /** NFS and NFS41 make a volume in the spec's aggregate (container), block protocols a lun in its volume. */
    public String createDatastore(String datastoreName, DatastoreSpec dsSpec, DatastoreProtocol protocol,
                                  boolean needToMount, boolean autoGrow) throws ZapiException {
        String returnMe = null;
        // NFS41 is created as NFS but leaves nfsType as "NFS41", so the mount at the end uses that
        // type.
        boolean nfs = protocol == DatastoreProtocol.NFS || protocol == DatastoreProtocol.NFS41;
        if (protocol == DatastoreProtocol.NFS41) {
            this.nfsType = "NFS41";
        }
        // A missing grow increment or maximum becomes 0.
        long growInc = dsSpec.getVolAutoGrowInc() == null ? 0 : dsSpec.getVolAutoGrowInc();
        long growMax = dsSpec.getVolAutoGrowMax() == null ? 0 : dsSpec.getVolAutoGrowMax();
        try {
            returnMe = createDatastore(datastoreName, dsSpec.getSizeInMB(), autoGrow, growInc, growMax,
                                       nfs ? dsSpec.getContainerName() : null, nfs ? null : dsSpec.getContainerName(),
                                       dsSpec.isThinProvision(), nfs ? DatastoreProtocol.NFS : protocol, needToMount);
        } catch (KaminoException ke) {
            if (ke.isBailOutDone()) {
                throw new ZapiException("Error in createDatastore.");
            } else {
                bailOut("An unexpected exception has occurred.  create threw KaminoException that still required cleanup.");
            }
        } catch (Exception e) {
            bailOut("An unexpected exception has occurred.", e);
        }
        return returnMe;
    }

    /** Makes the volume a storage container is built on (the spec's gold volume in its aggregate); no mount. */
    public String createFlexVolForStorageContainer(DatastoreSpec dsSpec) throws ZapiException {
        FilerUtil.loadVolumes(filer);
        String volName = FilerUtil.createFlexVolume(filer, dsSpec.getGoldVolume(), dsSpec.getContainerName(),
                                                    String.valueOf(dsSpec.getSizeInMB()), datacenter.getDatastores(),
                                                    getSpaceReserve(dsSpec.isThinProvision()));
        FilerUtil.setVolOptions(filer, volName, this.userPref.getVolOptions());
        FilerUtil.setVolSnapReserve(filer, volName, this.userPref.getVolSnapReserve());
        if (dsSpec.isVolAutoGrow()) {
            FilerUtil.setVolAutoSize(filer, volName, dsSpec.getVolAutoGrowInc(), dsSpec.getVolAutoGrowMax(), true);
        }
        return volName;
    }

    /** Gets the host ready for block datastores: iSCSI send targets and an igroup with its initiators. */
    public String prepareStorageForMounting(DatastoreSpec dsSpec) throws ZapiException {
        if (this.esxHostThreads == null) {
            createThreads();
        }
        Set<String> inits = dsSpec.getProtocol() == DatastoreProtocol.ISCSI ? iscsiInitiators : fcpInitiators;
        if (dsSpec.getProtocol() == DatastoreProtocol.ISCSI && this.userPref.autoAddIscsiSendTargets()) {
            EsxHostTaskManager.addISCSITarget(esxHostThreads, esxCommands, this.controller, new HashSet<String>(), null,
                                              this.userPref.getNotMountIscsiNets());
        }
        if (inits != null) {
            getOrCreateIGroup(inits, dsSpec.getProtocol());
        }
        if (iCreatedThreads) {
            close();
        }
        return inits == null ? "" : String.join(",", inits);
    }

    /**
     * The cloner's form: a lun of the spec's size in the spec's volume (container), formatted as VMFS on the
     * hosts. The QoS values and igroup name of this form are not applied on this path; the igroup is found or
     * made from the hosts' initiators.
     */
    public Datastore createBlockDatastore(String datastoreName, DatastoreSpec dsSpec, DatastoreProtocol protocol,
                                          boolean thinProvision, String maxQos, String minQos, String igroupName,
                                          NtapController onController) throws ZapiException, RemoteException {
        // The LUN is thin only when both the argument and the spec ask for thin provisioning.
        return createBlockDatastore(datastoreName, dsSpec.getSizeInMB(), dsSpec.getContainerName(),
                                    thinProvision && dsSpec.isThinProvision(), protocol);
    }

    /**
     * Collects the datacenter's datastores whose names appear in the list.
     */
    private Datastore[] getDatastoresByName(List<String> datastoreNames) {
        List<Datastore> returnMe = new ArrayList<Datastore>();
        for (Datastore ds : datacenter.getDatastores()) {
            if (datastoreNames.contains(ds.getName())) {
                returnMe.add(ds);
            }
        }
        return returnMe.toArray(new Datastore[returnMe.size()]);
    }

    public ArrayList<String> cloneNFSDatastore(String volName, String snapName, int numDatastores,
                                               List<String> customDatastoreNames, boolean thinProvision,
                                               List<String> currentDatastoreNames) throws ZapiException {
        return cloneNFSDatastore(volName, snapName, numDatastores, customDatastoreNames, thinProvision,
                                 getDatastoresByName(currentDatastoreNames));
    }

    public List<String> cloneVMFSDatastore(Datastore sourceDatastore, List<String> customDatastoreNames,
                                           DatastoreSpec dsSpec, List<String> currentDatastoreNames,
                                           DatastoreProtocol protocol, Task dsCloneTask, String snapName)
            throws ZapiException, RemoteException {
        return cloneVMFSDatastore(sourceDatastore, customDatastoreNames, dsSpec.isThinProvision(),
                                  getDatastoresByName(currentDatastoreNames), protocol, dsCloneTask);
    }

    /**
     * A false result from the destroy becomes a ZapiException. Otherwise the moref of the destroy
     * task is returned, or null when no task could be made.
     */
    public String destroyDatastore() throws ZapiException {
        if (!destroyDatastore(this.morRef)) {
            throw new ZapiException("Error in destroyDatastore.");
        }
        return killTask == null ? null : VcInventory.getMoRef(killTask.getMOR());
    }

    public void destroyDatastore(boolean failOnError) throws ZapiException {
        if (!destroyDatastore(this.morRef) && failOnError) {
            throw new ZapiException("Error in destroyDatastore.");
        }
    }

    /**
     * morRef must name the datastore; NAS datastores are resized on their volume and the rest on
     * their LUN.
     */
    public String resizeDatastore(DatastoreSpec dsSpec) throws ZapiException {
        if (getMyDatastore().getInfo() instanceof NasDatastoreInfo) {
            resizeNfsDatastore(dsSpec);
        } else {
            resizeBlockDatastore(dsSpec);
        }
        return datastorePropChangeTask == null ? null : VcInventory.getMoRef(datastorePropChangeTask.getMOR());
    }

    /**
     * Auto-size is set before the resize, so the volume's grow settings are in place when
     * resizeDatastore runs.
     */
    public void resizeNfsDatastore(DatastoreSpec dsSpec) throws ZapiException {
        String volName = getDSVolumeName(controller, (NasDatastoreInfo) getMyDatastore().getInfo());
        FilerUtil.loadVolume(filer, volName);
        if (dsSpec.isVolAutoGrow()) {
            FilerUtil.setVolAutoSize(filer, volName, dsSpec.getVolAutoGrowInc(), dsSpec.getVolAutoGrowMax(), true);
        }
        resizeDatastore(filer.getVolume(volName), dsSpec.getSizeInMB());
    }

    /** Grows the lun behind the VMFS datastore, then the VMFS over the new space. */
    public void resizeBlockDatastore(DatastoreSpec dsSpec) throws ZapiException {
        Datastore datastore = getMyDatastore();
        try {
            createDatastorePropChangeTask();
            Lun lun = getLun(datastore, filer, hostStorageSystem);
            if (lun == null) {
                throw new IllegalStateException("Datastore not on this controller.");
            }
            FilerUtil.resizeLun(filer, lun.getPath(), String.valueOf(dsSpec.getSizeInMB()));
            hostStorageSystem.rescanAllHba();
            VmfsDatastoreExpandSpec expandSpec = null;
            VmfsDatastoreOption[] options = hostDatastoreSystem.queryVmfsDatastoreExpandOptions(datastore);
            if (options != null && options.length > 0) {
                expandSpec = (VmfsDatastoreExpandSpec) options[0].getSpec();
            }
            if (expandSpec == null) {
                bailOut("No VMFS expand option for " + datastore.getName());
            }
            hostDatastoreSystem.expandVmfsDatastore(datastore, expandSpec);
            refreshDatstoreAfterResize();
            finishDatastorePropertyChangeTask(null, false);
        } catch (KaminoException ke) {
            throw new ZapiException("Error in resizeBlockDatastore.");
        } catch (Exception e) {
            bailOut("Unexpected exception in resize.", e);
        }
    }

    /**
     * Refreshes storage on every host in hosts, then the datastore itself; errors are logged and
     * not rethrown.
     */
    public void refreshDatstoreAfterResize() {
        try {
            for (String host : hosts) {
                HostSystem hs = (HostSystem) VcInventory.getMe(serviceInst, "HostSystem:" + host);
                hs.getHostStorageSystem().refreshStorageSystem();
            }
            getMyDatastore().refreshDatastore();
        } catch (Exception e) {
            logger.error("Could not refresh the datastore", e);
        }
    }

    public String startDatastorePropertyChangeTask() {
        createDatastorePropChangeTask();
        return datastorePropChangeTask == null ? null : VcInventory.getMoRef(datastorePropChangeTask.getMOR());
    }

    /** Ends the given property change task (this util's own one when taskKey is null). */
    public void finishDatastorePropertyChangeTask(String taskKey, boolean isFailure) {
        Task task = taskKey == null ? datastorePropChangeTask : (Task) VcInventory.getMo(serviceInst, taskKey);
        if (task != null) {
            try {
                task.setTaskState(isFailure ? TaskInfoState.error : TaskInfoState.success, null, null);
            } catch (Exception e) {
                logger.error("Could not set the task state.", e);
            }
        }
    }

    /**
     * The property task is cleared after it is finished, so a second call leaves it alone;
     * createTask is marked successful but not cleared.
     */
    public void closePropertyChangeTasks() {
        if (datastorePropChangeTask != null) {
            finishDatastorePropertyChangeTask(null, false);
            datastorePropChangeTask = null;
        }
        if (createTask != null) {
            try {
                createTask.setTaskState(TaskInfoState.success, null, null);
            } catch (Exception e) {
                logger.error("Could not set the task state.", e);
            }
        }
    }

    /**
     * Reloads the volume from the controller first, so the dedupe change acts on current volume
     * data.
     */
    public void setSisDatastore(NtapVolume volume, boolean dedupeEnabled, boolean dedupeOn, boolean rescan)
            throws ZapiException {
        FilerUtil.loadVolume(filer, volume.getName());
        setSisDatastore(filer.getVolume(volume.getName()), dedupeEnabled, dedupeOn, rescan);
    }

    // ---- mounting

    public void mountNFSDatastore(String volName, String datastoreName, DatastoreProtocol protocol)
            throws ZapiException {
        if (this.esxHostThreads == null) {
            createThreads();
        }
        if (dsMountIpV4 == null) {
            getIpDatastoreOnFilerInfo();
        }
        String ipAddressToUse = dsMountIpV4.nextBestIp(null,
                KaminoUtility.getInetFamilyBasedOnvCenterSetupOrController(controller), null);
        FilerUtil.exportVolume(filer, volName, vmKernelNics);
        EsxHostTaskManager.mountNfsVol(esxHostThreads, esxCommands, ipAddressToUse, volName, datastoreName,
                                       protocol == DatastoreProtocol.NFS41 ? "NFS41" : "NFS");
        dsMountIpV4.incrementNfsMount(ipAddressToUse);
        if (iCreatedThreads) {
            close();
        }
    }

    public void mountFGDatastores(String volName, DatastoreProtocol protocol) throws ZapiException {
        mountNFSDatastore(volName, volName, protocol);
    }

    /** Mounts existing datastores on this util's hosts; each failure is reported by datastore name. */
    public MountTraditionalDatastoreResponse mountDatastores(List<com.soltevo.kamino.data.Datastore> datastores,
                                                             Task task) throws ZapiException {
        MountTraditionalDatastoreResponse response = new MountTraditionalDatastoreResponse();
        Map<String, String> failed = new HashMap<String, String>();
        if (this.esxHostThreads == null) {
            createThreads();
        }
        // The FCP set is allocated and filled on first use because constructors built for other
        // protocols leave it null.
        if (fcpInitiators == null) {
            fcpInitiators = new HashSet<String>();
            splitInitiators();
        }
        boolean iscsiTargetsAdded = false;
        int count = 0;
        for (com.soltevo.kamino.data.Datastore ds : datastores) {
            try {
                Datastore datastore = (Datastore) VcInventory.getMo(serviceInst, ds.getMor());
                DatastoreInfo info = datastore.getInfo();
                if (info instanceof NasDatastoreInfo) {
                    NasDatastoreInfo nasInfo = (NasDatastoreInfo) info;
                    FilerUtil.exportVolume(filer, getDSVolumeName(controller, nasInfo), vmKernelNics);
                    EsxHostTaskManager.mountNfsVol(esxHostThreads, esxCommands, nasInfo.getNas().getRemoteHost(),
                                                   getDSVolumeName(controller, nasInfo), info.getName(), true,
                                                   nasInfo.getNas().getRemotePath(), nasInfo.getNas().getType(),
                                                   securityType);
                } else {
                    Lun lun = getLun(datastore, filer, serviceInst);
                    if (lun == null) {
                        throw new IllegalStateException("Datastore not on this controller.");
                    }
                    boolean iscsi = !controller.isFcpEnabled() || fcpInitiators.isEmpty();
                    DatastoreProtocol protocol = iscsi ? DatastoreProtocol.ISCSI : DatastoreProtocol.FCP;
                    FilerUtil.mapLun(filer, lun.getPath(),
                                     getOrCreateIGroup(iscsi ? iscsiInitiators : fcpInitiators, protocol));
                    Set<String> sns = new HashSet<String>();
                    sns.add(lun.getSerialNum());
                    if (iscsi) {
                        // Send targets are added once per call, before the first iSCSI rescan.
                        if (!iscsiTargetsAdded && this.userPref.autoAddIscsiSendTargets()) {
                            EsxHostTaskManager.addISCSITarget(esxHostThreads, esxCommands, this.controller,
                                                              new HashSet<String>(), null,
                                                              this.userPref.getNotMountIscsiNets());
                            iscsiTargetsAdded = true;
                        }
                        EsxHostTaskManager.rescanEsxStorageIscsi(esxHostThreads, esxCommands, sns);
                    } else {
                        EsxHostTaskManager.rescanEsxStorageFCP(esxHostThreads, esxCommands, sns);
                    }
                    EsxHostTaskManager.scanEsxStorageVMFS(esxHostThreads, esxCommands);
                }
            } catch (Exception e) {
                logger.error("Unable to mount " + ds.getName(), e);
                failed.put(ds.getName(), KaminoException.getExceptionMessage(e));
            }
            count++;
            if (task != null) {
                // Progress uses integer division, e.g. with 3 datastores it reports 33, 66 and
                // 100.
                VcInventory.updateTask(count * 100 / datastores.size(), task);
            }
        }
        if (iCreatedThreads) {
            close();
        }
        response.setAtleastOneDatastoreMountFailed(!failed.isEmpty());
        response.setFailedDatastoresWithReason(failed);
        return response;
    }

    /**
     * Unmounts by datastore name through the worker queues on every host.
     */
    public void unMount(Datastore datastore) throws ZapiException {
        if (this.esxHostThreads == null) {
            createThreads();
        }
        EsxHostTaskManager.umountDatastore(esxHostThreads, esxCommands, datastore.getInfo().getName());
        if (iCreatedThreads) {
            close();
        }
    }

    // ---- VMs on the datastore

    public Map<String, List<VirtualMachine>> getDestroyableVMs() throws ZapiException {
        return getDestroyableVMs(this.morRef);
    }

    public Map<String, List<VirtualMachine>> getDatastoreDestroyableVMs() throws ZapiException {
        return getDestroyableVMs(this.morRef);
    }

    /** The powered off VMs of the datastore that have disks with space to reclaim, by name. */
    public Map<String, VirtualMachine> getPunchableVMs() throws Exception {
        Map<String, VirtualMachine> returnMe = new HashMap<String, VirtualMachine>();
        for (com.vmware.vim25.mo.VirtualMachine vm : getMyDatastore().getVms()) {
            if (!VcInventory.getPunchableFileNames(vm, java.util.Collections.singletonList(controller)).isEmpty()) {
                int power = vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff ? 0 : 1;
                returnMe.put(vm.getName(), new VirtualMachine(vm.getName(), power));
            }
        }
        return returnMe;
    }

    /**
     * Punches only the VMs on the datastore for which VcInventory reports punchable files on this
     * controller.
     */
    public void punchVMs() throws Exception {
        for (com.vmware.vim25.mo.VirtualMachine vm : getMyDatastore().getVms()) {
            if (!VcInventory.getPunchableFileNames(vm, java.util.Collections.singletonList(controller)).isEmpty()) {
                VcInventory.punchVM(serviceInst, VcInventory.getMoRef(vm.getMOR()),
                                    java.util.Collections.singletonList(controller));
            }
        }
    }
}
