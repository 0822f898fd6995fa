/*
 * Runs one worker thread per ESX host that reuses a VC session, resolves its host, datacenter and
 * storage system, then drains a queue of storage commands and, when given a task queue, builds
 * clones whose disks are attached by moving flat vmdk files. Static helpers broadcast a command to
 * every host queue, interrupt the thread group and poll each worker's getStatus until all are
 * WAITING or one is STOPPED. Static discovery gathers host adapters, networks and datastores on an
 * eight-thread pool sharing a datastore cache. ThreadIssue marks a failing worker STOPPED and
 * throws to end it.
 */
package com.soltevo.kamino.server.duplicator;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.soltevo.alignment.virtualDisk.VirtualDiskInfo;
import com.soltevo.kamino.data.Datastore;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.Initiator;
import com.soltevo.kamino.data.Interface;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.jzapi.IPAddressUtil;
import com.soltevo.kamino.server.jzapi.InterfaceUtil;
import com.soltevo.kamino.server.util.KaminoUtility;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCategory;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFcpAdapter;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapInterface;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.Description;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.FolderFileQuery;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostFirewallInfo;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaSendTarget;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostMultipathInfoFixedLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostFirewallSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaException;

import org.apache.log4j.Logger;

/**
 * Worker thread bound to one ESX host: the thread name given to the constructor must be the
 * HostSystem managed object value, because run builds the host reference from
 * currentThread().getName(). Callers start it and then reach it only through its queues, the
 * shared stop flag and getStatus.
 */
public class EsxHostTaskManager extends Thread {
    /**
     * Status values polled by waitForThreads: STOPPED ends the worker loops and is treated as an
     * error by the waiters, WAITING means idle, and RUNNING means a command or task is in
     * progress.
     */
    static final int STOPPED = 0;
    static final int WAITING = 1;
    static final int RUNNING = 2;
    /**
     * Written by this thread and read by others through getStatus, hence volatile; once STOPPED is
     * set, every later write of WAITING or RUNNING is guarded by a check, so the value stays
     * STOPPED.
     */
    private volatile int status = EsxHostTaskManager.RUNNING;
    /**
     * Stop flag shared with the scheduler; every worker loop runs only while its getStatus is
     * false, and gatherThreads raises it with setToStop.
     */
    private volatile KaminoSemaphore mainThreadStop;
    /**
     * Source of the VC URL and session reused to open this thread's own ServiceInstance, and of
     * the credentials passed to VirtualDiskInfo when tools versions are set.
     */
    private VcConnectionManager vcConnectInfo;
    /**
     * Resolved in run from the thread name; every command and clone task of this worker acts on
     * this host.
     */
    private HostSystem esxHost;
    private String esxName;
    private String esxVersion;
    /**
     * First dotted component of esxVersion as an int, for example 6 for a version string starting
     * with 6.; getProductVersion falls back to 3 when it cannot parse.
     */
    private int esxMajorVersion;
    /**
     * First Datacenter found walking up from the host; it scopes the datastore lookup and VM name
     * search in createVmClone and is the path context for file copies and moves.
     */
    private Datacenter datacenter;
    /**
     * Direct parent of the host, handed to VcInventory.getResourcePool when the resource pool is
     * first resolved.
     */
    private ManagedEntity esxHostParent;
    private ServiceInstance workerServiceInst;
    private FileManager fileMgr;
    /**
     * May stay null if fetching it in run failed; REF_STORAGE, hostScanVMFS and getScsiLuns fetch
     * it again when null, while SCAN_ALL_HBA and the balancing commands use it as it is.
     */
    private HostStorageSystem hostStorageSystem;
    /**
     * Resource pool for new clones, resolved from the first task's container and reused for every
     * later task of this worker.
     */
    private ManagedObjectReference pool;
    /**
     * The thread group shared by the workers; reconfigAndMove synchronizes on it when any disk's
     * destination is not plain NFS, so those reconfigurations run one at a time across the group.
     */
    private ThreadGroup threadGroup;
    /**
     * Per-host command queue fed by the static broadcast helpers; getStatus reports RUNNING while
     * it holds anything.
     */
    private LinkedBlockingQueue<CommandRequest> commands;
    /**
     * Receives the reference of each finished clone, or an ERROR-typed reference naming this
     * thread when ThreadIssue fires; null for command-only workers.
     */
    private ArrayBlockingQueue<ManagedObjectReference> finished;
    /**
     * Clone and reconfigure requests; null selects the command-only loop, and requests that cannot
     * proceed are put back with add.
     */
    private LinkedBlockingQueue<TaskRequest> tasks;
    private static final Logger logger =
        Logger.getLogger(EsxHostTaskManager.class);
    //Track template for reuse when cloning.
    private VirtualMachine template = null;
    /**
     * Clone target container, built once from the first task's container reference like the
     * template; containerType keeps the type half of that reference.
     */
    private ManagedEntity container = null;
    private String containerType = null;
    long RcuGroupId = 0;
    /**
     * Matches a trailing .vmdk so replaceAll can turn a descriptor path into its -flat.vmdk data
     * file path.
     */
    private Pattern vmdkSufix;
    /**
     * Case-insensitive parse of a source disk path: group 1 the datastore name inside brackets,
     * group 2 the directory, group 3 the file name before the last hd, group 4 the rest before
     * .vmdk. For [ds1] base/basehd1.vmdk the groups are ds1, base, base and 1; a path without hd
     * does not match and stops the thread.
     */
    private Pattern vmdkFullPathName;
    /**
     * Cleared when a SCAN_ISCSI or SCAN_FCP rescan misses a LUN or an NFS mount never succeeds,
     * and set again only by a scan that finds every LUN; while false, tasksAndCommands does not
     * call handleTasks.
     */
    private boolean capableOfCreatingClones = true;
    /**
     * Name of the first task's template, kept for log lines and the annotation written in
     * reconfigAndMove.
     */
    private String templateName;
    public static String nfsType = "NFS";
    /**
     * Datastore type names compared case-insensitively with the summary type in
     * populateDSCategory; NFS41 is also matched exactly against the nfsType argument of an
     * NFS_MOUNT command.
     */
    private static final String NFS = "NFS";
    private static final String NFS41 = "NFS41";
    private static final String VMFS = "VMFS";
    private static final String VVOL = "VVOL";
    /**
     * Cache of Datastore objects keyed by managed object value; getQualifiedHosts clears it and
     * the concurrent getHostInfo calls fill it, so a datastore met on an earlier host is reused
     * rather than rebuilt.
     */
    private static ConcurrentHashMap<String, Datastore> datastoreMap =
        new ConcurrentHashMap<String, Datastore>();
    /**
     * Localized texts appended to a host's error string by getHostInfo.
     */
    private static ResourceBundle messages =
        ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
    /**
     * Serializes populateDSCategory across the discovery pool threads.
     */
    private static final Object DATASTORE_CATEGORY_LOCK = new Object();

    /**
     * Command-only worker: tasks and finished stay null, so run enters justCommands and
     * ThreadIssue has no queue to post its ERROR reference to.
     */
    EsxHostTaskManager(ThreadGroup tg, String host,
        LinkedBlockingQueue<CommandRequest> commands,
        VcConnectionManager vcConnectInfo, KaminoSemaphore schedError) {
        // The thread name is the host's managed object value; run turns it into the HostSystem
        // reference and log lines use it as a prefix.
        super(tg, host);
        logger.debug("Enter EsxHostTaskManager (commands)");
        this.commands = commands;
        this.vcConnectInfo = vcConnectInfo;
        this.mainThreadStop = schedError;
        this.threadGroup = tg;
    }

    /**
     * Worker that also builds clones: a non-null tasks queue makes run enter tasksAndCommands, and
     * finished receives the results.
     */
    EsxHostTaskManager(ThreadGroup tg, String host,
        LinkedBlockingQueue<CommandRequest> commands,
        ArrayBlockingQueue<ManagedObjectReference> finished,
        LinkedBlockingQueue<TaskRequest> tasks,
        VcConnectionManager vcConnectionMgr, KaminoSemaphore scheduler_error,
        long RcuGroupId) {
        super(tg, host);
        logger.debug("Enter EsxHostTaskManager (commands and tasks)");
        this.commands = commands;
        this.finished = finished;
        this.tasks = tasks;
        this.vcConnectInfo = vcConnectionMgr;
        this.RcuGroupId = RcuGroupId;
        this.mainThreadStop = scheduler_error;
        this.threadGroup = tg;
    }

    /**
     * getStatus should be the only way other processes can access status.
     */
    int getStatus() {
        // Queued commands override the stored value, so a worker with pending commands reads as
        // RUNNING even when its field says WAITING or STOPPED; waitForThreads therefore keeps
        // waiting until each queue is drained.
        if (commands.isEmpty() == true)
            return this.status;
        else
            return EsxHostTaskManager.RUNNING;
    }

    /**
     * Sets up the connection state in a fixed order: patterns, ServiceInstance, host, version,
     * datacenter, file manager, storage system; any step that calls ThreadIssue throws and ends
     * the thread before a loop is entered.
     */
    public void run() {
        logger.debug("Enter run.");
        this.status = EsxHostTaskManager.RUNNING;
        vmdkSufix = Pattern.compile("\\.vmdk$");
        vmdkFullPathName =
                Pattern.compile("(?i)\\[(.*)\\] ?(.*)/(.*)hd(.*)\\.vmdk$");

        try {
            logger.info("Connecting: " + vcConnectInfo.getUrl());
            // Opens a separate ServiceInstance from the manager's URL and session string, so this
            // thread has its own connection to the same logged-in session.
            this.workerServiceInst =
                    new ServiceInstance(vcConnectInfo.getUrl(),
                        vcConnectInfo.getSession(), false);
        } catch (Exception e) {
            // ThreadIssue always throws, so a connection failure ends run here.
            ThreadIssue("Error connecting: " + vcConnectInfo.getUrl() + ".", e);
        }
        if (this.workerServiceInst != null) {
            logger.info("Connected to VC: " + vcConnectInfo.getUrl() +
                ".  Version: " +
                this.workerServiceInst.getAboutInfo().getVersion() +
                " Build: " + this.workerServiceInst.getAboutInfo().getBuild() +
                " API: " + this.workerServiceInst.getAboutInfo().getApiVersion());
            // The HostSystem reference is built from the thread name alone;
            // createExactManagedEntity picks the object class from the reference type, which the
            // cast below relies on.
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setType("HostSystem");
            mor.set_value(currentThread().getName());
            ManagedEntity me =
                MorUtil.createExactManagedEntity(workerServiceInst.getServerConnection(),
                    mor);
            this.esxHost = (HostSystem)me;
            try {
                this.esxVersion =
                        this.esxHost.getConfig().getProduct().getVersion();
                this.esxName = this.esxHost.getName();

            } catch (Exception e) {
                // The catch repeats the same two reads once; if they fail again the exception is
                // not caught and run ends.
                logger.error("Host information error.", e);
                this.esxVersion =
                        this.esxHost.getConfig().getProduct().getVersion();
                this.esxName = this.esxHost.getName();
            }
            // ThreadIssue throws, so a host without name or version never reaches the command
            // loops.
            if (this.esxVersion == null || this.esxName == null)
                ThreadIssue("Unable to get name and version.");
            // The major version drives the NFS.MaxVolumes target in SET_MAX_VOL; the balancing
            // commands still test esxVersion itself with startsWith for 3.5.
            this.esxMajorVersion = getProductVersion(esxVersion);
            logger.info("This thread will use " + esxName + " version " +
                esxVersion);
            // Walks up parents until a Datacenter is found; the host's immediate parent is kept
            // separately for the resource pool lookup.
            esxHostParent = esxHost.getParent();
            ManagedEntity parent = esxHostParent;
            while (parent != null) {
                if (parent.getMOR().getType().equals("Datacenter")) {
                    this.datacenter = (Datacenter)parent;
                    break;
                }
                parent = parent.getParent();
            }
            logger.info("Datacenter has been set to " +
                datacenter.getName());
            // The VC file manager used by DatastoreUtil.copyFile for nvram files and by
            // moveFileVcfm in vcfmMvFile.
            this.fileMgr = workerServiceInst.getFileManager();
            logger.debug("VCFM created.");
            // A failure here is only logged, leaving hostStorageSystem null for the commands that
            // fetch it again.
            try {
                this.hostStorageSystem = esxHost.getHostStorageSystem();
                logger.debug("host storage system ready.");
            } catch (Exception e) {
                logger.error("Unable to connect to host storage system.", e);
            }

        } else
            ThreadIssue("Error connecting: workerServiceInst was null.");

        if (esxHost == null)
            ThreadIssue("Error connecting: ESX Host was null.");

        logger.debug("Run is ready, status returned " + getStatus() +
            " and Main Thread status is " + this.mainThreadStop.getStatus());

        // A null task queue means this worker only serves commands.
        if (this.tasks == null)
            justCommands();
        else
            tasksAndCommands();

        logger.info(currentThread().getName() + " has stopped.");
    }


    /**
     * Used to wait for the command queue to have work.
     */
    private void justCommands() {
        // Polls the queue every 500 ms; the broadcast helpers interrupt the group so a sleeping
        // worker wakes early and handles new commands at once.
        logger.debug("Enter justCommands, get status returned " + getStatus() +
            " and Main Thread status is " + this.mainThreadStop.getStatus());
        // Runs until this worker is STOPPED or the shared stop flag is raised; getStatus reads
        // RUNNING while commands are queued.
        while (getStatus() != EsxHostTaskManager.STOPPED &&
            this.mainThreadStop.getStatus() == false) {
            // WAITING is written only when the queue is empty and never over STOPPED, which is the
            // state waitForThreads waits to see.
            if (commands.isEmpty()) {
                if (this.status != EsxHostTaskManager.STOPPED)
                    this.status = EsxHostTaskManager.WAITING;
                Thread.yield();
                try {
                    // An interrupt from a broadcast helper ends the sleep early; it is only logged
                    // and the loop re-checks the queue.
                    Thread.sleep(500);
                } catch (InterruptedException ie) {

                    logger.debug("Caught Interrupt Exception while sleeping in justCommands().  Status for this thread is " +
                        getStatus() + " The main thread stop status is " +
                        this.mainThreadStop.getStatus());
                }

            } else {
                try {
                    // Any exception from a command becomes ThreadIssue, which stops this worker by
                    // throwing out of the loop.
                    handleCommands();
                } catch (Exception e) {
                    ThreadIssue("handleCommands encountered an exception - " +
                        e.getMessage(), e);
                }
            }
            Thread.yield();
        }
        logger.info(currentThread().getName() + " is leaving justCommands.");
    }

    /**
     * Alternates between tasks and commands: handleTasks blocks on the task queue, then queued
     * commands run. A broadcast helper's interrupt breaks that blocking take, so commands are not
     * held up behind an empty task queue.
     */
    private void tasksAndCommands() {
        logger.debug("Enter tasksAndCommands, get status returned " +
            getStatus() + " and Main Thread status is " +
            this.mainThreadStop.getStatus());
        // Same exit conditions as justCommands: this worker STOPPED or the shared stop flag
        // raised.
        while (getStatus() != EsxHostTaskManager.STOPPED &&
            this.mainThreadStop.getStatus() == false) {

            // While the host is marked unable to clone, tasks are left alone and the worker sleeps
            // 10 seconds per round but still drains commands, since a later successful SCAN_ISCSI
            // or SCAN_FCP is what marks it capable again.
            if (capableOfCreatingClones == true) {
                try {
                    handleTasks();
                } catch (Exception e) {
                    ThreadIssue("handleTask encountered an exception.", e);
                }
            } else {
                Thread.yield();
                logger.error("This host is not capable of creating clones at this time.  Sleeping for 10 seconds.");
                try {
                    Thread.sleep(1000 * 10);
                } catch (InterruptedException e) {
                    logger.debug("Woke from sleep.");
                }
            }

            // Commands are handled after each task attempt, so a long clone delays them.
            if (commands.isEmpty() != true) {
                try {
                    handleCommands();
                } catch (Exception e) {
                    ThreadIssue("handleCommands encountered an exception - " +
                        e.getMessage(), e);
                }
            }
            Thread.yield();
        }
        logger.info(currentThread().getName() + " is leaving tasksAndCommands.");

    }

    /**
     * Blocks while the host reports unhealthy, re-checking every 30 seconds, until it is healthy,
     * this worker is STOPPED or the shared stop flag is raised; an interrupt ends the wait at
     * once.
     */
    private void waitOnHealth() {
        logger.debug("Enter waitOnHealth");
        Thread.yield();
        try {
            while (getStatus() != EsxHostTaskManager.STOPPED &&
                this.mainThreadStop.getStatus() == false &&
                VcInventory.hostHealthy(esxHost, true) == false) {
                Thread.yield();
                logger.error("Host is not healthy... sleeping for 30 seconds to see if things improve.");
                Thread.sleep(1000 * 30);

            }
        } catch (InterruptedException ie) {
            logger.warn("Caught InterruptedException while in waitOnHealth loop.");
        }
        logger.debug("Leave waitOnHealth");
    }

    /**
     * This is the main thread processing activity within this class. Once pulled
     * from the queue, the command type is handled. Isolated to give a cleaner view
     * of the command flow.
     */
    private void handleCommands() throws Exception {

        // Processes commands until the queue is empty; each status write checks for STOPPED first,
        // so a stopped worker stays stopped.
        logger.debug("Enter handleCommands.");
        // dequeue work
        CommandRequest commandInfo = null;
        while (commands.isEmpty() == false) {
            // An unhealthy host delays each command by one 10 second sleep, after which the
            // command is taken and run anyway.
            if (!VcInventory.hostHealthy(esxHost)) {
                logger.error("Host is not healthy... sleeping for 10 seconds to see if things improve.");
                try {
                    Thread.sleep(1000 * 10);
                } catch (InterruptedException ie) {
                    logger.debug("Caught InterruptedException.");

                }

            }
            // Reset so an interrupted take leaves null and the loop simply tries again.
            commandInfo = null;
            try {
                commandInfo = commands.take();
            } catch (InterruptedException ie) {
                logger.debug("Caught InterruptedException while trying take from command queue.");
            }
            if (commandInfo != null) {
                // RUNNING while the command executes, back to WAITING at the end of this branch.
                if (this.status != EsxHostTaskManager.STOPPED)
                    this.status = EsxHostTaskManager.RUNNING;

                logger.debug("handleCommands: " + commandInfo);

                // Command names are matched exactly; an unknown name runs no branch and only
                // toggles status.
                if (commandInfo.getCommand().equals("REF_STORAGE")) {
                    // Fetches the storage system again if run could not get it.
                    if (hostStorageSystem == null) {
                        try {
                            hostStorageSystem = esxHost.getHostStorageSystem();
                        } catch (Exception e) {
                            logger.error("Unable to connect to host storage system.",
                                e);
                        }
                    }
                    // A remote failure of the refresh is logged, not rethrown, so the worker keeps
                    // running.
                    try {
                        hostStorageSystem.refreshStorageSystem();
                    } catch (RemoteException e) {
                        logger.error("refresh : " +
                            VcInventory.getRemoteException(e) + " " +
                            e.getLocalizedMessage() + " " + e.getCause(), e);
                    }
                    logger.info("Called refreshStorageSystem()");

                } else if (commandInfo.getCommand().equals("SET_MAX_VOL")) {

                    // Raises NFS.MaxVolumes to a limit chosen by major version: 32 for 3 and
                    // below, 64 for 4, 256 for 5 and later. It is only raised, never lowered, and
                    // nothing changes if the option is missing; for example major 6 with a current
                    // value of 128 gives 128 < 256, so 256 is written.
                    boolean changeMe = false;
                    int maxVol = 32;
                    if (this.esxMajorVersion > 3)
                        maxVol = 64;
                    if (this.esxMajorVersion > 4)
                        maxVol = 256;
                    for (OptionValue option : esxHost.getConfig().getOption()) {
                        if (option.getKey().equals("NFS.MaxVolumes")) {
                            logger.info(option.getKey() + " is set to " +
                                option.getValue());
                            // The current value is read through its string form, so it must be
                            // numeric text or parseInt throws and the command fails the worker.
                            if (Integer.parseInt(option.getValue().toString()) <
                                maxVol)
                                changeMe = true;
                            break;
                        }
                    }

                    if (changeMe) {
                        OptionValue option = new OptionValue();
                        option.setKey("NFS.MaxVolumes");
                        // Targets of 64 and above are sent as a long, the 32 target as an int; the
                        // numeric value is the same either way.
                        if (maxVol >= 64) {
                            long maxVolL = (long)maxVol;
                            option.setValue(maxVolL);
                        } else
                            option.setValue(maxVol);
                        OptionValue[] configChange = new OptionValue[] { option };
                        esxHost.getOptionManager().updateOptions(configChange);
                    }

                } else if (commandInfo.getCommand().equals("UMOUNT_DATASTORE")) {
                    // Removes only the first datastore whose summary name equals the requested
                    // name, trying up to five times with 10 seconds between failures; a name not
                    // mounted on this host does nothing.
                    if (commandInfo.getDatastoreName() != null) {
                        for (com.vmware.vim25.mo.Datastore datastore : esxHost.getDatastores()) {
                            if (datastore.getSummary().getName().equals(commandInfo.getDatastoreName())) {
                                logger.info(esxName + " is removing " +
                                    datastore.getInfo().getName());
                                boolean mounted = true;
                                for (int times = 0; mounted && times < 5;
                                     times++) {
                                    try {
                                        esxHost.getHostDatastoreSystem().removeDatastore(datastore);
                                        mounted = false;
                                    } catch (Exception other) {
                                        logger.error("Unable to umount datastore :" +
                                            datastore.getInfo().getName(),
                                            other);
                                        try {
                                            Thread.sleep(1000 * 10);
                                        } catch (InterruptedException ie) {
                                            logger.debug("Caught InterruptedException.");
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else if (commandInfo.getCommand().equals("SCAN_ISCSI")) {
                    // Rescans the iSCSI adapters and looks for every serial number; the result
                    // alone decides whether this worker may keep building clones.
                    if (!hostRescanHBAs(esxHost, hostStorageSystem,
                        commandInfo.getSerialNumbers(),
                        DatastoreProtocol.ISCSI)) {
						logger.error("Marking this host as unable to create clones. Not all luns were found.");
                        capableOfCreatingClones = false;
					} else {
						logger.info("Marking this host as able to create clones. All luns were found.");
						capableOfCreatingClones = true;
					}
                } else if (commandInfo.getCommand().equals("SCAN_FCP")) {
                    if (!hostRescanHBAs(esxHost, hostStorageSystem,
                        commandInfo.getSerialNumbers(), DatastoreProtocol.FCP)) {
						logger.error("Marking this host as unable to create clones. Not all luns were found.");
                        capableOfCreatingClones = false;
					} else {
						logger.info("Marking this host as able to create clones. All luns were found.");
						capableOfCreatingClones = true;
					}
                } else if (commandInfo.getCommand().equals("SCAN_ALL_HBA")) {
                    // Uses the field directly, with no refetch when run left it null.
                    hostStorageSystem.rescanAllHba();

                } else if (commandInfo.getCommand().equals("SCAN_VMFS")) {
                    // hostScanVMFS fetches a null storage system again and retries a failed rescan
                    // once.
                    hostScanVMFS(esxHost, hostStorageSystem);

                } else if (commandInfo.getCommand().equals("BALANCE_ISCSI_PATHS")) {
                    // Hosts reporting 3.5 get fixed-path balancing by vmhba target; every other
                    // version gets round robin on the listed LUNs.
                    if (esxVersion.startsWith("3.5"))
                        hostBalanceIscsiPaths(hostStorageSystem,
                            commandInfo.getSerialNumbers());
                    else
                        setRoundRobinPath(hostStorageSystem,
                            commandInfo.getSerialNumbers());
                } else if (commandInfo.getCommand().equals("BALANCE_FCP_PATHS")) {
                    // 3.5 hosts always get fixed-path balancing with the 3.5 path naming; later
                    // hosts get round robin only when the request asks for it, and otherwise
                    // fixed-path balancing with full path names as targets.
                    if (esxVersion.startsWith("3.5"))
                        hostBalanceFcpPaths(hostStorageSystem,
                            commandInfo.getController(),
                            esxVersion.startsWith("3.5"));
                    else if (commandInfo.useRoundRobin())
                        setRoundRobinPath(hostStorageSystem,
                            commandInfo.getSerialNumbers());
                    else
                        hostBalanceFcpPaths(hostStorageSystem,
                            commandInfo.getController(),
                            esxVersion.startsWith("3.5"));

                } else if (commandInfo.getCommand().equals("ENABLE_ISCSI")) {
                    // Unlike the other commands, a failure here is caught and logged, so it
                    // neither stops the worker nor changes its clone capability.
                    try {
                        hostAddISCSITarget(esxHost, commandInfo.getController(),
                            commandInfo.getSerialNumbers(),
                            commandInfo.getHomeNodeName(),
                            commandInfo.getNotMountNetworks());
                    } catch (Exception e) {
                        logger.error(esxName +
                            " caught exception while enabling iscsi.",
                            e);
                    }

                } else if (commandInfo.getCommand().equals("NFS_MOUNT")) {
                    // Requests lacking a datastore name or server address are skipped without a
                    // log line.
                    if (commandInfo.getDatastoreName() != null &&
                        commandInfo.getIpAddress() != null) {
                        HostNasVolumeSpec nfsspec = new HostNasVolumeSpec();
                        nfsspec.setRemoteHost(commandInfo.getIpAddress());


                        // The argument map built by mountNfsVol supplies access mode, local and
                        // remote paths, NFS type and an optional security type.
                        Map<String, String> args = commandInfo.getArgs();
                        // Access defaults to readWrite and the local datastore name defaults to
                        // the request's datastore name when the map omits them.
                        String access =
                            args.containsKey("accessMode") ? args.get("accessMode") :
                            "readWrite";
                        nfsspec.setAccessMode(access);
                        String remotePath = args.get("remotePath");
                        nfsspec.setRemotePath(remotePath);
                        String localPath =
                            args.containsKey("localPath") ? args.get("localPath") :
                            commandInfo.getDatastoreName();
                        nfsspec.setLocalPath(localPath);
                        // The map must hold nfsType, since the comparison below calls equals on
                        // it.
                        String nfsType = args.get("nfsType");

                        // Only an NFS41 type sets the spec's type, the remote host name list and
                        // the optional security type; any other value leaves the type unset on the
                        // spec.
                        if (nfsType.equals(NFS41)) {
                            nfsspec.setType(nfsType);
                            nfsspec.setRemoteHostNames(new String[] {
                                commandInfo.getIpAddress() });
                            if (args.get("securityType") != null) {
                                logger.debug("handle request- securityType : " +
                                    args.get("securityType"));

                                nfsspec.setSecurityType(args.get("securityType"));
                            }
                        }
                        // Up to five mount attempts with 5 second pauses; a returned datastore, a
                        // duplicate name or an already existing datastore all count as mounted.
                        boolean notMounted = true;

                        com.vmware.vim25.mo.Datastore newDatastore = null;

                        for (int times = 0; notMounted && times < 5; times++) {

                            try {
                                newDatastore =
                                        esxHost.getHostDatastoreSystem().createNasDatastore(nfsspec);

                                if (newDatastore != null) {
                                    logger.debug(newDatastore.getSummary().getName() +
                                        " has been mounted.");
                                    notMounted = false;
                                }
                            } catch (HostConfigFault e) {
                                String message = null;

                                // The maximum-volumes fault sets times to 99 so the loop ends
                                // after this pass without further attempts; the 5 second sleep
                                // still happens.
                                if (e != null) {
                                    message = e.getMessage();
                                    if (message != null &&
                                        message.contains("NFS has reached the maximum number of supported volumes"))
                                        times = 99;
                                }
                                logger.error("Error " +
                                    "mounting filesystem due to HostConfigFault.",
                                    e);
                                try {
                                    Thread.sleep(1000 * 5);
                                } catch (InterruptedException ie) {
                                    logger.debug("Caught InterruptedException.");
                                }
                            } catch (DuplicateName e) {
                                logger.warn(commandInfo.getDatastoreName() +
                                    " is a Duplicate Name!", e);

                                // A duplicate name counts as success, so the host keeps its clone
                                // capability.
                                notMounted = false;
                            } catch (AlreadyExists e) {
                                logger.warn(commandInfo.getDatastoreName() +
                                    " seems to already exist!", e);
                                notMounted = false;
                            } catch (Exception e) {
                                logger.error("Error mounting filesystem.", e);
                                try {
                                    Thread.sleep(1000 * 5);
                                } catch (InterruptedException ie) {
                                    logger.debug("Caught InterruptedException.");
                                }
                            }

                        }
                        // Logged whether or not the mount worked.
                        logger.info("Called createNasDatastore() for " +
                            commandInfo.getDatastoreName());
                        // After the attempts run out the worker stops taking clone tasks until a
                        // later scan succeeds.
                        if (notMounted == true) {
                            logger.error("Marking this host as unable to create clones. Datastore was not found.");
                            capableOfCreatingClones = false;
                        }
                    }
                }

                // Back to WAITING after each command so waitForThreads can see this worker go idle
                // once the queue is empty.
                if (this.status != EsxHostTaskManager.STOPPED)
                    this.status = EsxHostTaskManager.WAITING;
            }
        }
        logger.debug("Leave handleCommands");
    }

    /**
     * Same as handleCommands, but executes on the template queue.
     */
    private void handleTasks() throws Exception {
        // Takes one task, blocking until one arrives or the thread is interrupted; an interrupt
        // leaves taskInfo null and the method returns so the caller can handle commands.
        logger.debug("Enter handleTasks.");
        TaskRequest taskInfo = null;
        // A STOPPED worker does not take a task, so it never removes work it will not do.
        if (this.status != EsxHostTaskManager.STOPPED) {
            this.status = EsxHostTaskManager.WAITING;
            try {
                taskInfo = tasks.take();
            } catch (InterruptedException e) {

                logger.debug("Received an interrupt while status was " +
                    this.status + ".");
            }
            // RUNNING is written even when the take was interrupted; the next call sets WAITING
            // again before blocking.
            if (this.status != EsxHostTaskManager.STOPPED)
                this.status = EsxHostTaskManager.RUNNING;
        }
        if (taskInfo != null) {

            logger.debug(currentThread().getName() +
                "in handleTasks() found " + taskInfo.getAction() +
                " request for " + taskInfo.getCloneName());

            // Clones are attempted only on a healthy host still marked capable; otherwise the task
            // goes back to the queue and this worker sits out the 30 second requeue sleep and then
            // waitOnHealth.
            if ((VcInventory.hostHealthy(esxHost, true) == true) &&
                capableOfCreatingClones == true) {
                // Both actions go through createVmClone, which treats ReconfigVM as reconfiguring
                // the template itself.
                if (taskInfo.getAction().equals("CloneVM") ||
                    taskInfo.getAction().equals("ReconfigVM")) {
                    try {
                        createVmClone(taskInfo);
                    } catch (ServerException se) {
                        // A ServerException means createVmClone already put the task back; it is
                        // swallowed here, and the loop ends only if that path also set STOPPED.
                        logger.debug("Caught a ServerException.", se);
                    }
                }
            } else {
                returnTaskToQueue(taskInfo);
                Thread.yield();
                waitOnHealth();
            }
        }
    }

    /**
     * Puts the request back at the tail of the task queue, then sleeps 30 seconds; an interrupt
     * cuts the sleep short.
     */
    private void returnTaskToQueue(TaskRequest taskInfo) {
        logger.warn(esxName +
            " is not able to create clones at this time.  Returning work to queue.");
        tasks.add(taskInfo);

        logger.warn(esxName + " thread will now sleep for 30 seconds.");
        try {
            Thread.sleep(1000 * 30);
        } catch (InterruptedException ie) {
            logger.debug("Caught InterruptedException.");
        }
    }

    /**
     * VM Creation Logic
     * @param taskInfo the clone or reconfigure request
     * @throws ServerException when the work has been returned to the queue
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void createVmClone(TaskRequest taskInfo) throws ServerException,
        Exception {
        // Builds one clone: resolves the cached template, container and pool, submits the clone
        // task or reuses the template for ReconfigVM, then builds device specs for each source
        // disk, reconfigures the VM and moves flat files. Work that cannot proceed is put back and
        // a ServerException thrown; other failures go through ThreadIssue.
        logger.debug("Enter createVmClone with " + taskInfo.getAction());

        //Get Services
        if (this.template == null) {
            // References arrive as Type:value strings split on the colon; for example
            // VirtualMachine:vm-42 gives type VirtualMachine and value vm-42. Without a template
            // reference the template stays null.
            if (taskInfo.getTemplateMoref() != null) {
                String[] morRef = taskInfo.getTemplateMoref().split(":");
                ManagedObjectReference mor = new ManagedObjectReference();
                mor.setType(morRef[0]);
                mor.set_value(morRef[1]);
                // Cached on the first task only; later tasks reuse this object.
                this.template =
                        (VirtualMachine)MorUtil.createExactManagedEntity(workerServiceInst.getServerConnection(),
                            mor);
            } else
                logger.trace("This should only happen when cloning 1 VM");
        }

        // templateName is also set once, from the first task that carries a template.
        if (templateName == null)
            if (taskInfo.getTemplate() != null)
                templateName = taskInfo.getTemplate().getName();

        if (this.container == null) {
            // The container reference must be present on the first task, since it is split without
            // a null check.
            String[] morRef = taskInfo.getContainerMoref().split(":");
            ManagedObjectReference mor = new ManagedObjectReference();
            containerType = morRef[0];
            mor.setType(containerType);
            mor.set_value(morRef[1]);
            this.container =
                    MorUtil.createExactManagedEntity(workerServiceInst.getServerConnection(),
                        mor);
        }


        // The resource pool is resolved once from the container reference and the host's parent
        // and then reused.
        if (this.pool == null)
            this.pool =
                    VcInventory.getResourcePool(this.workerServiceInst, taskInfo.getContainerMoref(),
                        this.esxHostParent).getMOR();

        if (taskInfo.getTemplateMoref() != null)
            logger.debug(currentThread().getName() + " " + taskInfo.getAction() +
                " " + taskInfo.getCloneName() + " based on " + this.templateName +
                " in " + container.getName());
        else
            logger.debug(currentThread().getName() + " " + taskInfo.getAction() +
                " " + taskInfo.getCloneName() + " in " + container.getName());

        // The clone goes to the requested datastore, on this worker's host and pool, powered off
        // and not marked as a template.
        VirtualMachineRelocateSpec vmRelocateSpec =
            new VirtualMachineRelocateSpec();
        vmRelocateSpec.setDatastore(taskInfo.getDatastoreMOR());
        vmRelocateSpec.setHost(esxHost.getMOR());
        vmRelocateSpec.setPool(this.pool);
        VirtualMachineCloneSpec vmCloneSpec = new VirtualMachineCloneSpec();
        vmCloneSpec.setLocation(vmRelocateSpec);
        vmCloneSpec.setPowerOn(false);
        vmCloneSpec.setTemplate(false);

        VirtualMachine newClone = null;

        Task task = null;

        // CloneVM submits a clone; any other action reaching here reuses the template VM as the
        // object to reconfigure.
        if (taskInfo.getAction().equals("CloneVM")) {
            try {
                // cloneVM returns null after four failed submissions; this worker then waits for
                // host health and relies on the name lookup below.
                task =
                        EsxHostTaskManager.cloneVM(this.template, taskInfo.getCloneName(),
                            vmCloneSpec, taskInfo.getTemplate());
                if (task != null) {
                    // Blocks until the VC task ends, then reads its outcome.
                    VcInventory.waitOnTask(task);
                    TaskInfo ti = task.getTaskInfo();
                    if (ti != null) {
                        if (ti.getState().equals(TaskInfoState.success)) {
                            try {
                                // On success the task result is the new VM's reference; if
                                // wrapping it fails the clone is looked up by name below.
                                newClone =
                                        (VirtualMachine)MorUtil.createExactManagedObject(workerServiceInst.getServerConnection(),
                                            (ManagedObjectReference)task.getTaskInfo().getResult());
                            } catch (Exception e) {
                                logger.error("Error getting MOR of new VM from task.",
                                    e);
                            }
                            if (newClone != null)
                                logger.info("Created " + newClone.getName() +
                                    ".");
                        } else {
                            // logReason returns the failure text, which decides between stopping
                            // the worker and falling through to the name lookup.
                            String reason =
                                VcInventory.logReason(ti, logger, "CloneVM");
                            // This particular fault text puts the task back, waits for health,
                            // marks the worker STOPPED and throws; handleTasks swallows the
                            // exception and the loop ends because status is STOPPED.
                            if (reason.contains("A specified parameter was not correct.")) {
                                logger.fatal("This host has received a clone configuration error.  It is highly likely that all clone requests will fail from this host, so this host will now stop.");
                                returnTaskToQueue(taskInfo);
                                Thread.yield();
                                waitOnHealth();
                                this.status = EsxHostTaskManager.STOPPED;
                                throw new ServerException("Work has been returned to queue.");
                            }
                        }
                    }

                } else
                    waitOnHealth();
            } catch (ServerException se) {
                // Rethrown ahead of the general catch so a requeued task is not also reported
                // through ThreadIssue.
                throw se;
            } catch (Exception e) {
                // Any other failure of the clone step stops the worker; ThreadIssue throws, so the
                // code below does not run.
                ThreadIssue("Failed to create " + taskInfo.getCloneName() +
                    " because of exception. " + e.getMessage(), e);
            }
        } else {
            logger.debug("Setting newclone to template to reconfig.");
            newClone = this.template;
        }

        // Falls back to a search by name, covering a failed task whose VM still appeared or a
        // result that could not be wrapped.
        if (newClone == null)
            newClone = this.getVm(taskInfo.getCloneName());

        // No VM to configure: the task goes back to the queue and the caller gets a
        // ServerException.
        if (newClone == null) {
            logger.warn("Work has been returned to queue.");
            returnTaskToQueue(taskInfo);
            Thread.yield();
            waitOnHealth();
            throw new ServerException("Work has been returned to queue.");
        }

        // Copies into TreeMaps keyed by index; vdisks must hold an entry for each index 0 to n-1
        // in the same order as getDiskPaths, because the loop below looks disks up by its running
        // counter.
        TreeMap<Integer, VirtualSCSIController> vControllers =
            new TreeMap<Integer, VirtualSCSIController>(taskInfo.getVcontrollers());

        TreeMap<Integer, VmdkFile> vdisks =
            new TreeMap<Integer, VmdkFile>(taskInfo.getVmdkFiles());

        // Collects every device change for a single reconfigure call: SCSI controller adds, disk
        // adds and network card edits.
        List<VirtualDeviceConfigSpec> changeConfigSpecs = Lists.newArrayList();

        // Controller key of the last disk that triggered a controller add; a controller is added
        // again only when a disk's controller key differs from it. For disks on controllers A, A,
        // B, controller A is added once and B once.
        String lastController = null;

        // Disk index into vdisks and destNames; it also becomes the temporary device key of the
        // added VirtualDisk.
        Integer iKey = 0;

        Integer vcKey = 0;

        // The clone's new disk file names start from the VM name.
        String vmName = newClone.getName();
        String newCloneDir = vmName;
        // Read once; supplies the vmx path for the directory choice and the existing network cards
        // for MAC edits.
        VirtualMachineConfigInfo newCloneConfig = newClone.getConfig();

        String datastoreName = null;

        boolean anyVMFS = false;

        // Index to destination descriptor path, such as [ds1]web01/web01.vmdk, with no space after
        // the bracket.
        Map<Integer, String> destNames = new HashMap<Integer, String>();
        // Count of disks already placed on each datastore, used to give each further disk a _N
        // suffix.
        Map<String, Integer> datastoreDescIKey =
            new HashMap<String, Integer>();
        Map<String, Integer> datastoreFlatIKey =
            new HashMap<String, Integer>();

        // All datastores of the datacenter by name, so each source disk's datastore can be found
        // from its path.
        Map<String, com.vmware.vim25.mo.Datastore> datastores =
                new HashMap<String, com.vmware.vim25.mo.Datastore>();
        // Directory chosen on each datastore, so all disks of this clone that sit on the same
        // datastore share one folder.
        Map<String, String> datastoreDirs =
            new HashMap<String, String>();

        for (com.vmware.vim25.mo.Datastore datastore : this.datacenter.getDatastores()) {
            datastores.put(datastore.getInfo().getName(), datastore);
        }
        for (String currentDesc : taskInfo.getDiskPaths()) {

            // Parses the source descriptor path with the hd-based pattern; groups 2 to 4 are
            // reused below to locate the source flat file.
            Matcher m = vmdkFullPathName.matcher(currentDesc);
            if (m.find() == false)
                ThreadIssue("Unable to determine vmdk path based on " +
                    currentDesc);

            // Group 1 is the datastore name, which must be a datastore of this datacenter, since
            // ds is used without a null check.
            datastoreName = m.group(1);

            com.vmware.vim25.mo.Datastore ds =
                    (com.vmware.vim25.mo.Datastore)datastores.get(datastoreName);

            List<String> dirNames = null;
            // The directory is chosen once per datastore and remembered in datastoreDirs.
            if (datastoreDirs.containsKey(datastoreName) == false) {

                // On the clone's own datastore the directory is the one holding the clone's vmx,
                // which the clone task created.
                if (ds.getMOR().equals(taskInfo.getDatastoreMOR())) {
                    String vmxFullPath = newCloneConfig.getFiles().getVmPathName();
                    // just get the directory name of the vmx file
                    Pattern vmx =
                        Pattern.compile("\\[(.*)\\] ?(.*)/.*\\.vmx$");
                    Matcher vmxPath =
                        vmx.matcher(vmxFullPath);
                    // For [ds1] web01_1/web01.vmx group 2 is web01_1; if the vmx path does not
                    // match, the VM name is kept and a warning logged.
                    if (vmxPath.find())
                        newCloneDir = vmxPath.group(2);
                    else
                        logger.warn("Unable to get datastore name and dir from " +
                            vmxFullPath);

                } else {
                    // On other datastores the root folders are searched for names containing the
                    // VM name, to pick a folder name not yet used.
                    try {
                        dirNames = findMatchingDirNames(ds, newCloneDir);
                    } catch (RemoteException e) {
                        ThreadIssue("Unable to get directory names for " +
                            newCloneDir + " " +
                            VcInventory.getRemoteException(e), e);
                    }
                    // Suffix choice: no matching folders keeps the bare name; otherwise the first
                    // free _N is used. With web01 and web01_1 present, _1 is taken, so web01_2
                    // results; with only web01old present the exact name is absent, so web01_1 is
                    // used.
                    if (dirNames.isEmpty() == false) {
                        Integer nextNum = 1;
                        if (dirNames.contains(newCloneDir)) {
                            while (dirNames.contains(newCloneDir + "_" +
                                nextNum)) {
                                Integer previousNum = nextNum;
                                nextNum = nextNum + 1;
                            }
                        }
                        newCloneDir = newCloneDir + "_" + nextNum;
                    }
                }
                // Cached so later disks on this datastore reuse the folder.
                datastoreDirs.put(datastoreName, newCloneDir);
            } else
                newCloneDir = datastoreDirs.get(datastoreName);
            // When the request carries an nvram file it is copied into the folder chosen for each
            // disk's datastore; the copy runs once per disk.
            if (taskInfo.getNvramFile() != null)
                DatastoreUtil.copyFile(taskInfo.getNvramFile(),
                    "[" + datastoreName + "]" + newCloneDir + "/" + vmName +
                    ".nvram", this.datacenter, this.fileMgr);

            String fileName = null;
            Integer iFileKey = 0;
            // The first disk on a datastore is named vmName.vmdk, the next vmName_1.vmdk, then
            // vmName_2.vmdk: the counter reads 0 for the first disk, then 1, then 2.
            if (datastoreDescIKey.keySet().contains(datastoreName)) {
                iFileKey = datastoreDescIKey.get(datastoreName);
                datastoreDescIKey.put(datastoreName, iFileKey + 1);
            } else
                datastoreDescIKey.put(datastoreName, 1);

            if (iFileKey == 0)
                fileName = vmName + ".vmdk";
            else
                fileName = vmName + "_" + iFileKey.toString() + ".vmdk";

            destNames.put(iKey, "[" + datastoreName + "]" + newCloneDir + "/" +
                fileName);
            boolean foundController = false;
            String controllerKey = null;
            // For the first disk, or while no controller has been added yet, every SCSI controller
            // is scanned for a key equal to this disk's controller key.
            if (lastController == null) {
                if (vControllers.isEmpty() == false) {
                    for (VirtualSCSIController controller : vControllers.values()) {
                        controllerKey =
                                Integer.toString(controller.getKey());
                        logger.trace("Controller logic: looking for " +
                            vdisks.get(iKey).getControllerKey() + " found " +
                            controllerKey);
                        // Keys are compared as strings, the controller's int key being turned into
                        // text to match VmdkFile's string controller key.
                        if (controllerKey.equals(vdisks.get(iKey).getControllerKey())) {
                            foundController = true;
                            break;
                        }
                    }
                } else
                    logger.debug("No SCSI controllers found.");
                // A match adds that controller to the new VM; no match means the disk is taken to
                // hang off a non-SCSI controller and nothing is added.
                if (foundController) {
                    // controllerMapKey turns the device key back into the TreeMap key under which
                    // the controller is stored; it is non-null here because a match was just
                    // found.
                    vcKey =
                            addController(controllerMapKey(vControllers, controllerKey), vControllers, changeConfigSpecs);
                    lastController = vdisks.get(iKey).getControllerKey();
                } else
                    logger.debug("Unable to find match for controller key " +
                        vdisks.get(iKey).getControllerKey() +
                        " in vControllers, the disk must be attached via IDE.");
            } else if (vdisks.get(iKey).getControllerKey() != null &&
                lastController.equals(vdisks.get(iKey).getControllerKey()) ==
                false) {

                // Same search as above, run only when this disk names a controller different from
                // the last one added.
                if (vControllers.isEmpty() == false) {
                    for (VirtualSCSIController controller : vControllers.values()) {
                        controllerKey =
                                Integer.toString(controller.getKey());
                        logger.trace("Controller logic: looking for " +
                            vdisks.get(iKey).getControllerKey() + " found " +
                            controllerKey);
                        if (controllerKey.equals(vdisks.get(iKey).getControllerKey())) {
                            foundController = true;
                            break;
                        }
                    }
                } else
                    logger.debug("No SCSI controllers found.");
                if (foundController) {
                    vcKey =
                            addController(controllerMapKey(vControllers, controllerKey), vControllers, changeConfigSpecs);
                    lastController = vdisks.get(iKey).getControllerKey();
                } else
                    logger.debug("Unable to find match for controller key " +
                        vdisks.get(iKey).getControllerKey() +
                        " in vControllers, the disk must be attached via IDE.");
            }

            // The backing keeps the source disk mode, points at the destination descriptor, and is
            // thin unless the template says thick.
            String diskMode = vdisks.get(iKey).getDiskMode();
            VirtualDiskFlatVer2BackingInfo vdfv2bi =
                new VirtualDiskFlatVer2BackingInfo();
            vdfv2bi.setDiskMode(diskMode);
            vdfv2bi.setFileName(destNames.get(iKey));
            vdfv2bi.setThinProvisioned(true);
            if (taskInfo.getTemplate() != null)
                if (taskInfo.getTemplate().isThick())
                    vdfv2bi.setThinProvisioned(false);

            // The spec gets a file operation only on the VC path below; without one the disk
            // attaches to a descriptor already in place.
            VirtualDeviceConfigSpec vdcs = new VirtualDeviceConfigSpec();
            // Disks bound for NFS or NFS41 whose storage controller can move files are handled on
            // the controller: a folder is made, a new descriptor written, and the source flat file
            // moved next to it, all inside the source datastore's volume.
            if ((vdisks.get(iKey).getDestDatastoreProto().equals(DatastoreProtocol.NFS) ||
                vdisks.get(iKey).getDestDatastoreProto().equals(DatastoreProtocol.NFS41)) &&
                vdisks.get(iKey).getController().supportsFileMove()) {
                logger.debug("backing details- path: " + destNames.get(iKey) +
                    " mode: " + diskMode);

                // ds is the source disk's datastore, which must be NAS here for the cast to hold.
                NasDatastoreInfo info =
                    (NasDatastoreInfo)ds.getInfo();
                String destFlat = null;
                NtapController controller =
                    vdisks.get(iKey).getController();

                // Volume and qtree of that datastore on the controller, giving paths of the form
                // /vol/<volAndQtree>/...
                String volAndQtreeName =
                    DatastoreUtil.getDSVolAndQtree(controller, info);

                // Source flat path rebuilt from the pattern groups: for volume vol1 and [ds1]
                // base/basehd1.vmdk it is /vol/vol1/base/basehd1-flat.vmdk.
                String sourceFlat = "/vol/" + volAndQtreeName + "/" +
                    m.group(2) + "/" + m.group(3) + "hd" + m.group(4) +
                    "-flat.vmdk";
                // Each controller operation locks the shared controller object, so workers do not
                // run them on the same controller at once; the three steps use separate locks, so
                // other workers can interleave between them.
                synchronized (controller) {

                    // mkdir failures, such as for a folder already made for an earlier disk of
                    // this clone, are only traced.
                    try {
                        ControllerManagerInstance.getInstance().getControllerManager().mkdir(controller.getId(),
                            "/vol/" + volAndQtreeName + "/" + newCloneDir);
                    } catch (Exception e) {
                        logger.trace("Ignore exception from mkdir.", e);
                    }
                }
                synchronized (controller) {
                    String path =
                        "/vol/" + volAndQtreeName + "/" + newCloneDir +
                        "/" + fileName;
                    logger.debug("Creating VMDK Descriptor file: " + path);
                    // Writes a descriptor named fileName at the new path; its flat file is moved
                    // in below.
                    vdisks.get(iKey).createVmdkDesc(path, fileName,
                        controller);
                }
                // For web01_1.vmdk the flat file is web01_1-flat.vmdk in the same folder.
                destFlat =
                        "/vol/" + volAndQtreeName + "/" + newCloneDir + "/" +
                        fileName.replaceAll("\\.vmdk$", "-flat.vmdk");
                synchronized (controller) {
                    // if controller is a vfiler use the physical controller for the move
                    String controllerId = controller.getId();
                    // A vfiler with a known physical filer has the move run through the physical
                    // filer's id instead of its own.
                    if (controller instanceof NtapFiler) {
                        NtapFiler filer = (NtapFiler)controller;
                        if (filer.isVfiler() &&
                            filer.getPhysicalFiler() != null) {
                            controllerId =
                                    filer.getPhysicalFiler().getId();
                        }
                    }

                    // retry logic
                    int tooManyTries = 9;
                    // The loop leaves only by a successful move or by an exception from
                    // retryAfterNaException, which receives the limit 9, the failures so far and
                    // 8.
                    int tries = 0;
                    while (true) {
                        try {

                            ControllerManagerInstance.getInstance().getControllerManager().moveFile(controllerId,
                                sourceFlat, destFlat);
                            break;
                        } catch (NaException nae) {
                            ControllerManagerInstance.retryAfterNaException(tooManyTries,
                                tries, nae, 8);
                            logger.debug("createVmClone: failed to move file " +
                                sourceFlat + " to " + destFlat +
                                ".  Retry after sleeping. " +
                                nae.getMessage());
                            tries++;
                        }
                    }
                }

            } else {
                logger.debug(new StringBuilder().append("backing details- path: [").append(datastoreName).append("]").append(" mode: ").append(diskMode).toString());
                // Any destination other than plain NFS, including NFS41 without controller moves,
                // sets anyVMFS and so later serializes reconfigAndMove across the group; plain NFS
                // without moves takes this same path but does not set it.
                if (!vdisks.get(iKey).getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
                    anyVMFS = true;
                    logger.debug(datastoreName +
                        " has set anyVMFS to true.");
                } else
                    logger.debug("Controller reported it can not handle mv, so we will treat this as a vmfs datastore.");

                // Only the datastore is named, with a create operation, so the VC creates a new
                // disk there; vcfmMvFile later moves the source flat file over that disk's flat
                // file.
                vdfv2bi.setFileName("[" + datastoreName + "]");
                vdcs.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
            }
            // The new disk takes the source disk's controller key, unit number and capacity; its
            // key is the running index.
            VirtualDisk vd = new VirtualDisk();
            vd.setControllerKey(Integer.valueOf(vdisks.get(iKey).getControllerKey()));
            vd.setUnitNumber(Integer.valueOf(vdisks.get(iKey).getUnitNumber()));
            vd.setCapacityInKB(vdisks.get(iKey).getCapacityInKB());
            vd.setBacking(vdfv2bi);
            vd.setKey(iKey);
            vdcs.setDevice(vd);
            vdcs.setOperation(VirtualDeviceConfigSpecOperation.add);
            changeConfigSpecs.add(vdcs);

            Integer keyCopy = iKey;

            iKey++;
        }

        // MAC addresses are keyed by network card label; cards whose label is listed are edited
        // with the new address, others are left alone.
        Map<String, String> macAddress = taskInfo.getVmSpec().getMacAddress();
        if (macAddress != null) {
            for (VirtualDevice vd :
                 newCloneConfig.getHardware().getDevice()) {
                if (vd instanceof VirtualEthernetCard) {
                    VirtualEthernetCard vec = (VirtualEthernetCard)vd;
                    if (macAddress.containsKey(vec.getDeviceInfo().getLabel())) {
                        logger.debug(vmName + " will have " +
                            vec.getDeviceInfo().getLabel() + " use " +
                            macAddress.get(vec.getDeviceInfo().getLabel()));
                        VirtualDeviceConfigSpec vdcs =
                            new VirtualDeviceConfigSpec();
                        // The card object read from the clone's config is changed in place and
                        // sent back as an edit spec.
                        vec.setMacAddress(macAddress.get(vec.getDeviceInfo().getLabel()));
                        vdcs.setDevice(vec);
                        vdcs.setOperation(VirtualDeviceConfigSpecOperation.edit);
                        changeConfigSpecs.add(vdcs);
                    }
                }
            }
        }
        // Thread safety for Datastore Move actions
        if (anyVMFS) {
            // Serializing on the thread group means only one worker of the group runs this
            // reconfigure and VC file move at a time.
            synchronized (this.threadGroup) {
                reconfigAndMove(taskInfo, changeConfigSpecs, newClone, vmName,
                    datastoreFlatIKey, vdisks, destNames);
            }
        } else
            reconfigAndMove(taskInfo, changeConfigSpecs, newClone, vmName,
                datastoreFlatIKey, vdisks, destNames);
        // The clone's reference on finished tells the consumer this request is complete.
        if (newClone != null)
            finished.add(newClone.getMOR());
        else
            ThreadIssue("While trying to add " + taskInfo.getCloneName() +
                " to the finished queue, we found null.");
    }

    /**
     * Submits a clone task, trying up to four times and returning null if all fail. A failed
     * submit sleeps 1 second, and every null result sleeps 5 seconds, the last one included. With
     * templateInfo the clone goes to its destination folder, otherwise to the source VM's parent,
     * which must be a Folder.
     */
    static Task cloneVM(VirtualMachine sourceVm, String cloneName,
        VirtualMachineCloneSpec vmCloneSpec,
        VmCloneSource templateInfo) {
        logger.debug("Enter cloneVM with " + cloneName);

        Task task = null;

        int tries = 0;
        boolean keepGoing = true;
        while (task == null && keepGoing) {

            try {
                logger.debug("Submitting clone task for :" + cloneName);
                if (templateInfo != null)
                    task =
                            sourceVm.cloneVM_Task(templateInfo.getDestVmFolderMoref(),
                                cloneName, vmCloneSpec);
                else
                    task =
                            sourceVm.cloneVM_Task((Folder)sourceVm.getParent(),
                                cloneName, vmCloneSpec);
            } catch (Exception e) {
                logger.error("Submitting clone VM task: ", e);
                try {
                    Thread.sleep(1000);
                } catch (Exception e2) {
                    logger.debug("Woke from sleep", e2);
                }
            }

            if (++tries > 3)
                keepGoing = false;

            if (task == null) {
                logger.debug("Slowing down this thread (sleep 5 seconds).  Trying to submit clone VM task for " +
                    cloneName + ".");
                try {
                    Thread.sleep(5000);
                } catch (Exception e2) {
                    logger.debug("Woke from sleep", e2);
                }
            }
        }

        return task;
    }

    /**
     * Adds the controller stored under vcKey to the new VM's device changes and returns the same
     * key.
     */
    private Integer addController(Integer vcKey,
        TreeMap<Integer, VirtualSCSIController> vControllers,
        List<VirtualDeviceConfigSpec> changeConfigSpecs) {
        {
            VirtualDeviceConfigSpec vdcs = new VirtualDeviceConfigSpec();
            vdcs.setDevice(vControllers.get(vcKey));
            vdcs.setOperation(VirtualDeviceConfigSpecOperation.add);
            changeConfigSpecs.add(vdcs);
            return vcKey;
        }
    }

    /**
     * Reverse lookup from a controller's device key, as text, to the TreeMap key it is stored
     * under; returns null when no controller has that key.
     */
    private Integer controllerMapKey(
        TreeMap<Integer, VirtualSCSIController> vControllers,
        String controllerKey) {
        for (Map.Entry<Integer, VirtualSCSIController> entry : vControllers.entrySet()) {
            if (Integer.toString(entry.getValue().getKey()).equals(controllerKey))
                return entry.getKey();
        }
        return null;
    }

    /**
     * Finds a VM in the datacenter by exact name, searching up to 10 times with 600 ms pauses;
     * returns the first match or null if it never appears.
     */
    private VirtualMachine getVm(String name) {
        logger.debug("Enter getVm: " + name);
        ManagedEntity vms[] = new ManagedEntity[0];
        VirtualMachine newClone = null;
        int tries = 0;
        //Have to wait on task to instantiate VM.
        while (newClone == null && tries < 10) {
            try {
                // A failed search keeps the previous result array, empty on the first round, and
                // the round counts as a miss.
                vms =
                        (new InventoryNavigator(this.datacenter)).searchManagedEntities("VirtualMachine");
            } catch (Exception e) {
                logger.error(" Failed to get " + name +
                    " from inventory. (Unable to find the VM we just created using searchManagedEntities).",
                    e);
            }

            try {
                for (ManagedEntity vm : vms) {
                    if (vm.getName().equals(name)) {
                        newClone = (VirtualMachine)vm;
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("Get VM failed while looking for " + name +
                    " in " + vms.length + " possible names.", e);
            }
            if (newClone == null) {
                if (++tries > 10) {
                    logger.error("Failed to get " + name +
                        " from inventory. (Unable to find the VM we just created).  getVm will return null.");
                } else
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        logger.debug("Interrupt Exception caught durning sleep in getVm while looking for " +
                            name, e);
                    }
            }
        }
        logger.debug("Leave getVm: " + name);
        return newClone;
    }

    /**
     * Shorthand without a cause; it throws like the two-argument form.
     */
    private void ThreadIssue(String message) {
        ThreadIssue(message, null);
    }

    /**
     * Stops the worker: marks STOPPED, logs fatally, posts an ERROR-typed reference carrying the
     * thread name to finished when present, and always throws IllegalStateException, so no
     * statement after a call to it runs.
     */
    private void ThreadIssue(String message, Exception e) {
        this.status = EsxHostTaskManager.STOPPED;
        if (e == null)
            logger.fatal(currentThread().getName() + " " + message + ".");
        else
            logger.fatal(currentThread().getName() + " caught " +
                e.getMessage() + " " + message + ".", e);
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("ERROR");
        mor.set_value(currentThread().getName());
        if (this.finished != null)
            this.finished.add(mor);

        if (e == null)
            throw new IllegalStateException();
        else
            throw new IllegalStateException(e);
    }

    /**
     * Collects hosts under any inventory entity by recursing: folders through their children,
     * datacenters through the host folder, clusters and compute resources through their hosts,
     * resource pools and vApps through their parents. Other types add nothing, and the list may
     * hold the same host twice.
     */
    static void getHostSystems(ManagedEntity parent,
        List<HostSystem> hostSystems) throws InvalidProperty, RuntimeFault,
        RemoteException {
        logger.debug("Entering getHosts.");

        if (parent.getMOR().getType().equals("Folder")) {
            Folder folder = (Folder)parent;
            for (ManagedEntity child : folder.getChildEntity()) {
                getHostSystems(child, hostSystems);
            }
        } else if (parent.getMOR().getType().equals("Datacenter")) {
            Datacenter dc = (Datacenter)parent;
            for (ManagedEntity child : dc.getHostFolder().getChildEntity()) {
                getHostSystems(child, hostSystems);
            }
        } else if (parent.getMOR().getType().equals("ClusterComputeResource")) {
            ClusterComputeResource ccr = (ClusterComputeResource)parent;
            for (HostSystem hs : ccr.getHosts()) {
                hostSystems.add(hs);
            }
        } else if (parent.getMOR().getType().equals("ComputeResource")) {
            ComputeResource cr = (ComputeResource)parent;
            for (HostSystem hs : cr.getHosts()) {
                hostSystems.add(hs);
            }
        } else if (parent.getMOR().getType().equals("HostSystem")) {
            hostSystems.add((HostSystem)parent);
        } else if (parent.getMOR().getType().equals("ResourcePool")) {
            ResourcePool rp = (ResourcePool)parent;
            getHostSystems(rp.getParent(), hostSystems);
        } else if (parent.getMOR().getType().equals("VirtualApp")) {
            ResourcePool rp = (ResourcePool)parent;
            getHostSystems(rp.getParent(), hostSystems);
        }
    }

    /**
     * Removes duplicates by managed object value; a folder listing a host and also its cluster
     * yields that host once.
     */
    static public Set<HostSystem> getHostSystems(ManagedEntity me) throws InvalidProperty,
        RuntimeFault, RemoteException {
        List<HostSystem> hostSystems = new ArrayList<HostSystem>();
        getHostSystems(me, hostSystems);

        // Make sure the list only has 1 of each HostSystem
        Map<String, HostSystem> morefHosts = new HashMap<String, HostSystem>();
        for (HostSystem host : hostSystems) {
            morefHosts.put(host.getMOR().getVal(), host);
        }
        return new HashSet<HostSystem>(morefHosts.values());
    }


    /**
     * Gathers host information for all hosts found below the given parent.
     *
     * @param parentServiceInst
     * @param parent
     * @param skipDatastoreInfo
     * @return List of hosts
     * @throws RuntimeFault
     * @throws RemoteException
     * @throws InvalidProperty
     */

    static public List<Host> getQualifiedHosts(ServiceInstance parentServiceInst,
        ManagedEntity parent,
        boolean skipDatastoreInfo) throws InvalidProperty,
        RuntimeFault, RemoteException {

        // Discovery without network or initiator collection: the sets are null, so only the Host
        // objects are produced.
        return getQualifiedHosts(parentServiceInst, parent, null, null, null,
            skipDatastoreInfo);

    }

    /**
     * Builds a Host for every host under parent on an eight-thread pool, each task with its own
     * ServiceInstance on the caller's session. Results are consumed in completion order; healthy
     * hosts add their VMkernel IPs to set and narrow nets to the VMkernel networks every healthy
     * host shares, while initiators gathers initiators from the host adapters.
     */
    static public List<Host> getQualifiedHosts(final ServiceInstance parentServiceInst,
        ManagedEntity parent,
        Set<String> set,
        Set<String> nets,
        Set<Initiator> initiators,
        final boolean skipDatastoreInfo) throws InvalidProperty,
        RuntimeFault, RemoteException {

        logger.debug("Entered getQualifiedHosts");

        List<Host> returnMe = new ArrayList<Host>();
        List<HostSystem> hostSystems = new ArrayList<HostSystem>();

        getHostSystems(parent, hostSystems);
        // The cache is reset before any task starts, so datastores are reread on every call.
        datastoreMap.clear();
        // The pool is shut down in the finally block on every path, and again on failure in the
        // catch.
        ExecutorService pool =
            Executors.newFixedThreadPool(8, new Utils2.KaminoThreadFactory("GetQualifiedHostsPool"));

        try {
            CompletionService<Host> completionService =
                new ExecutorCompletionService<Host>(pool);

            // Each host gets its own task; results may arrive in any order.
            for (final HostSystem hostSystem : hostSystems) {
                completionService.submit(new Callable<Host>() {
                        public Host call() {

                            ServiceInstance threadServiceInst = null;
                            Host host = null;

                            try {
                                try {
                                    // A failed connection is only logged; getHostInfo then fails
                                    // on the null instance and the task returns null, dropping
                                    // that host.
                                    threadServiceInst =
                                            new ServiceInstance(parentServiceInst.getServerConnection().getUrl(),
                                                parentServiceInst.getServerConnection().getSessionStr(),
                                                false);
                                    logger.debug("thread view of VC server time:" +
                                        threadServiceInst.getServerClock().getTime().toString());
                                } catch (Exception e) {
                                    logger.error("Unable to create ServiceInstance connection.",
                                        e);
                                }

                                host =
                                        getHostInfo(threadServiceInst, hostSystem.getMOR(),
                                            initiators, skipDatastoreInfo);
                            } catch (Exception e) {
                                logger.error("Unable to get hostsystem info for: " +
                                    hostSystem + ".", e);
                            }

                            // Null tells the consumer loop to skip this host.
                            return host;

                        }
                    });
            }

            // Exactly one result is taken per submitted host, so the loop ends once all tasks have
            // finished.
            int qualified = 0, n = hostSystems.size();
            for (int t = 0; t < n; t++) {
                Future<Host> f = completionService.take();
                // A task failure surfaces from get; the outer catch turns it into a
                // RemoteException.
                Host host = f.get();
                if (host != null) {

                    if (host.isHealthy()) {
                        logger.debug("Gathering network info for " +
                            host.getName());
                        // Networks seen on this host, used to prune nets; the first healthy host
                        // instead seeds nets directly.
                        HashSet<String> kernelNets = new HashSet<String>();
                        for (String vmkVnet : host.getVmkVnets()) {

                            // Intersection by pruning: with the first host on networks N1 and N2
                            // and a later host only on N1, nets ends as N1. A later host with no
                            // VMkernel networks prunes nothing.
                            if (qualified == 0) {
                                if (nets != null)
                                    nets.add(vmkVnet);
                            } else
                                // We need to build a list of all vmkernels that are disqualified
                                // from our set. Once we've processed all the hosts, we can remove
                                // vmkernels that are missing from any host retreived.

                                kernelNets.add(vmkVnet);
                        }
                        // VMkernel IPs are unioned over all healthy hosts.
                        if (set != null)
                            set.addAll(host.getVmkVnics());
                        List<String> removeMe = new ArrayList<String>();
                        if (!kernelNets.isEmpty() && nets != null) {
                            for (String net : nets) {
                                if (kernelNets.contains(net) == false) {

                                    logger.warn(host.getName() +
                                        " did not have an interface on " + net +
                                        " which caused this network " +
                                        "to be disqualified for mounting or iSCSI access.");
                                    removeMe.add(net);
                                }
                            }
                            for (String remove : removeMe) {
                                nets.remove(remove);
                            }
                        }
                        // qualified counts healthy hosts; only the first one seeds nets.
                        qualified++;
                    } else
                        logger.warn("Host was not healthy : " + host);
                    // Unhealthy hosts are still returned, carrying their error text.
                    returnMe.add(host);
                }

            }
            logger.debug(qualified + " hosts have qualified.");
        } catch (Exception e) {
            // Stops the pool tasks before rethrowing.
            pool.shutdownNow();
            // A RemoteException is rethrown as it is; anything else becomes a new RemoteException
            // without the cause.
            if (e instanceof java.rmi.RemoteException) {
                logger.fatal("Unable to get hostsystem info. " +
                    VcInventory.getRemoteException((java.rmi.RemoteException)e),
                    e);
                throw ((java.rmi.RemoteException)e);
            } else
                throw new java.rmi.RemoteException("Unable to get hostsystem info.");
        } finally {
            logger.debug("Shutdown GetQualifiedHostsPool");
            pool.shutdownNow();
        }
        logger.debug("Leave getQualifiedHosts, returning " + returnMe.size() +
            "hosts.");
        return returnMe;
    }

    /**
     * Returns information about a host. Need to pass in a ServiceInstance in case
     * we are running in multiple threads.
     *
     * @return A Host object.
     */
    static Host getHostInfo(ServiceInstance workerServiceInst, ManagedObjectReference hsMOR,
        Set<Initiator> initiators,
        boolean skipDatastoreInfo) {
        logger.debug("Entering getHostInfo: ");
        // Wraps the reference for this thread's own connection, then reads the needed properties
        // in one call.
        HostSystem hs =
            (HostSystem)MorUtil.createExactManagedObject(workerServiceInst.getServerConnection(),
                hsMOR);
        String hostName = hs.getName();
        logger.debug("getHostInfo will check: " + hostName);
        // The host id has the Type:value form, for example HostSystem:host-10.
        Host newHost =
            new Host(hostName, hs.getMOR().getType() + ":" + hs.getMOR().get_value());
        // Kerberos starts off and is turned on only if the host lists a domain.
        newHost.setKerberosEnabled(false);
        // Error texts are appended from the message bundle, and the whole string is stored on the
        // host after each append.
        String error = new String();
        Hashtable props = null;

        try {
            // One round trip for name, adapters, VMkernel NICs, version, clone-from-snapshot
            // capability, datastores, domain list and the NFS 4.1 capabilities.
            props =
                    hs.getPropertiesByPaths(new String[] { "name", "config.storageDevice.hostBusAdapter",
                    "config.network.vnic", "config.product.version",
                    "capability" +
                    ".cloneFromSnapshotSupported", "datastore", "config.domainList", "capability.nfs41Krb5iSupported",
                    "capability.nfs41Supported" });
        } catch (RemoteException e) {
            logger.error("RemoteException: Unable to get information for " +
                hostName + " " + VcInventory.getRemoteException(e), e);

        }
        // A failed property read leaves a Host with only name and id, returned at the end.
        if (props != null) {
            String name = (String)props.get("name");
            String version = (String)props.get("config.product.version");
            HostHostBusAdapter hhbas[] = null;

            // Checked with instanceof, so a missing or differently typed value leaves hhbas null.
            if (props.get("config.storageDevice.hostBusAdapter") instanceof HostHostBusAdapter[])
                hhbas =
                        (HostHostBusAdapter[])(HostHostBusAdapter[])props.get("config.storageDevice.hostBusAdapter");
            // Boolean.TRUE.equals treats a missing capability as unsupported; the NFS 4.1 and
            // Kerberos messages are added whether or not the host is healthy.
            boolean nfs41Supported =
                Boolean.TRUE.equals(props.get("capability.nfs41Supported"));
            logger.debug("nfs41Supported " + nfs41Supported);
            if (!nfs41Supported) {
                error =
                        error + messages.getString("esxHostTaskManager.hostNotCompatibleNFS41");
            }
            newHost.setErrors(error);

            boolean nfs41Krb5iSupported =
                Boolean.TRUE.equals(props.get("capability.nfs41Krb5iSupported"));
            logger.debug("nfs41Krb5iSupported " + nfs41Krb5iSupported);
            if (!nfs41Krb5iSupported) {
                error =
                        error + messages.getString("esxHostTaskManager.hostNotCompatibleKRB5I");
                newHost.setErrors(error);
            }
            HostVirtualNic hvns[] = null;
            if (props.get("config.network.vnic") instanceof HostVirtualNic[])
                hvns =
                        (HostVirtualNic[])(HostVirtualNic[])props.get("config.network.vnic");
            // The parsed version drives the VMFS6 test below.
            newHost.setVersion(Host.HostVersion.parseVersion(version));
            // Healthy hosts get adapters, networks and datastores collected; others only get the
            // not-healthy message.
            if (VcInventory.hostHealthy(hs, newHost)) {
                boolean iscsi = false;
                boolean fcp = false;
                boolean supportVMFS6 = false;
                // Passes when the major equals VERSION_65's and the minor is at least its minor,
                // or when the major is higher; the trailing minor >= 0 test holds for any
                // non-negative minor.
                if (newHost.getVersion().getMajor() >=
                    Host.HostVersion.VERSION_65.getMajor() &&
                    ((newHost.getVersion().getMajor() ==
                      Host.HostVersion.VERSION_65.getMajor() &&
                      newHost.getVersion().getMinor() >=
                      Host.HostVersion.VERSION_65.getMinor()) ||
                     (newHost.getVersion().getMajor() >
                      Host.HostVersion.VERSION_65.getMajor() &&
                      newHost.getVersion().getMinor() >= 0))) {
                    supportVMFS6 = true;
                }


                Object domains = props.get("config.domainList");

                // A non-empty domain list turns Kerberos on; a missing list adds the not-in-domain
                // message, while an empty array leaves Kerberos off without that message.
                if (domains != null && domains instanceof String[]) {
                    String[] domainList = (String[])(String[])domains;
                    if (domainList.length > 0) {
                        newHost.setKerberosEnabled(true);
                        logger.debug("config.domainList " + domainList.toString());
                    }
                } else {
                    newHost.setKerberosEnabled(false);
                    error =
                            error + messages.getString("esxHostTaskManager.hostNotAddedInDomain");
                    newHost.setErrors(error);

                }
                if (hhbas != null) {
                    for (HostHostBusAdapter hhba : hhbas) {
                        if (hhba instanceof HostInternetScsiHba) {
                            HostInternetScsiHba iscsiHba =
                                (HostInternetScsiHba)hhba;
                            String dev = iscsiHba.getDevice();
                            String status = iscsiHba.getStatus();

                            // Any iSCSI device other than vmhba32 is only warned about as a
                            // possible hardware adapter; it is still processed.
                            if (dev.equals("vmhba32") == false)
                                logger.warn(name +
                                    ": Hardware iSCSI adapters are not supported.  Device " +
                                    dev + " may be a hardware adapter.");
                            // Any configured send target marks the host as iSCSI-capable.
                            if (iscsiHba.getConfiguredSendTarget() != null) {
                                if (iscsiHba.getConfiguredSendTarget().length >
                                    0)
                                    iscsi = true;

                                for (HostInternetScsiHbaSendTarget sendTarget :
                                     iscsiHba.getConfiguredSendTarget()) {
                                    if (sendTarget.getAddress() != null)
                                        logger.info(name +
                                            " is configured with the following iscsiSendTarget on " +
                                            dev + " " +
                                            sendTarget.getAddress());
                                }
                            }

                            // Only online adapters with a name add an iSCSI initiator.
                            if (status.equals("online")) {
                                if (iscsiHba.getIScsiName() != null) {
                                    logger.debug(name + ": Device " + dev +
                                        " has an initiator of " +
                                        iscsiHba.getIScsiName());
                                    if (initiators != null) {

                                        // initiators is shared by all pool threads of one
                                        // discovery call, so each add locks it.
                                        synchronized (initiators) {
                                            logger.debug("Adding initiator with iqn : " +
                                                iscsiHba.getIScsiName() +
                                                " and protocol " +
                                                DatastoreProtocol.ISCSI);

                                            initiators.add(new Initiator(iscsiHba.getIScsiName(),
                                                    DatastoreProtocol.ISCSI,
                                                    true));
                                        }
                                    }
                                } else
                                    logger.debug(name + ": Device " + dev +
                                        " had no initiator set.");
                            } else
                                logger.warn(iscsiHba.getDevice() +
                                    " had a status of " + status +
                                    ", ignoring the adapter");
                        } else if (hhba instanceof HostFibreChannelHba) {
                            // Any Fibre Channel adapter marks the host FCP-capable, whatever its
                            // status.
                            HostFibreChannelHba fcHba =
                                (HostFibreChannelHba)hhba;
                            fcp = true;
                            String status = fcHba.getStatus();
                            if (!status.equals("online"))
                                logger.warn(fcHba.getDevice() +
                                    " had a status of " + status);
                            // The hex form must have 16 digits for the substrings, so the WWN
                            // needs non-zero top four bits; digits abcdef0123456789 become
                            // ab:cd:ef:01:23:45:67:89.
                            if (fcHba.getPortWorldWideName() > 0) {
                                String wwpn =
                                    Long.toHexString(fcHba.getPortWorldWideName());
                                // format the string to be wwn like xx:xx  where each x is a nibble
                                wwpn =
                                        String.format("%s:%s:%s:%s:%s:%s:%s:%s", wwpn.substring(0,
                                            2), wwpn.substring(2, 4),
                                    wwpn.substring(4, 6), wwpn.substring(6, 8),
                                    wwpn.substring(8, 10),
                                    wwpn.substring(10, 12),
                                    wwpn.substring(12, 14),
                                    wwpn.substring(14, 16));
                                logger.debug(name + ": Device " + fcHba.getDevice() +
                                    " using " + fcHba.getDriver() +
                                    " has an initiator of " + wwpn + " (" +
                                    fcHba.getModel() + ").");
                                if (initiators != null) {
                                    synchronized (initiators) {
                                        // Initiators from hosts whose version starts with 3 get
                                        // false as the third constructor argument, all others
                                        // true.
                                        if (version.startsWith("3"))
                                            initiators.add(new Initiator(wwpn,
                                                    DatastoreProtocol.FCP,
                                                    false));
                                        else
                                            initiators.add(new Initiator(wwpn,
                                                    DatastoreProtocol.FCP,
                                                    true));
                                    }
                                }
                            } else
                                logger.debug(name + ": Device " + fcHba.getDevice() +
                                    " using " + fcHba.getDriver() +
                                    " had no initiator set.");
                        }
                    }
                }
                boolean nfs = false;
                List<String> vmkVnets = new ArrayList<String>();
                Set<String> vmKVnics = new HashSet<String>();
                HostVirtualNic[] nics = hvns;
                List<Interface> interfaces = new ArrayList<Interface>();
                // Any VMkernel NIC marks the host NFS- and iSCSI-capable; since iscsi is now true,
                // every Interface below is built with true.
                if (nics != null && nics.length > 0) {
                    // If we have at least 1 vmkernel, we're going to use it.
                    nfs = true;
                    iscsi = true;
                    for (HostVirtualNic nic : nics) {
                        // IPv4 interfaces are added only when getIpNetwork can derive a network
                        // from the address and mask.
                        String ip = nic.getSpec().getIp().getIpAddress();
                        String net =
                            VcInventory.getIpNetwork(ip, nic.getSpec().getIp().getSubnetMask());
                        if (net != null) {
                            Interface intf =
                                new Interface(ip, net, nic.getDevice(),
                                    iscsi);
                            interfaces.add(intf);
                        }
                        
                        if (nic.getSpec().getIp().getIpV6Config() != null && 
                            nic.getSpec().getIp().getIpV6Config().getIpV6Address() != null) {

                            for (HostIpConfigIpV6Address ipV6Address :
                                 nic.getSpec().getIp().getIpV6Config().getIpV6Address()) {
                                // Link-local fe80 addresses are skipped.
                                if (!ipV6Address.getIpAddress().startsWith("fe80")) {
                                    logger.debug(String.format("Processing an IPv6 address (%s)",
                                        ipV6Address.getIpAddress()));
                                    try {
                                        Inet6Address inet6 =
                                            (Inet6Address)InetAddress.getByName(ipV6Address.getIpAddress());
                                        // Java prints all eight groups of an IPv6 address without
                                        // :: compression, so splitting on colons yields eight hex
                                        // groups to parse.
                                        int[] ipArray = new int[8];
                                        String[] values =
                                            inet6.getHostAddress().split(":");
                                        for (int i = 0; i < 8; i++) {
                                            ipArray[i] =
                                                    Integer.parseInt(values[i], 16);
                                        }
                                        // The prefix length becomes an eight-group mask that
                                        // getIpV6Network applies to the address groups.
                                        int[] maskArray =
                                            IPAddressUtil.buildIpV6Netmask(ipV6Address.getPrefixLength());
                                        String network =
                                            IPAddressUtil.getIpV6Network(ipArray,
                                                maskArray);
                                        if (network != null) {
                                            logger.debug(String.format("Adding IPv6 interface with IP (%s) and network (%s) from device (%s)",
                                                inet6.getHostAddress(),
                                                network,
                                                nic.getDevice()));
                                            Interface intf =
                                                new Interface(inet6.getHostAddress(),
                                                    network, nic.getDevice(),
                                                    iscsi);
                                            interfaces.add(intf);
                                        }
                                    } catch (UnknownHostException ex) {
                                        logger.error("Exception getting the IPv6 address",
                                            ex);
                                    } catch (ClassCastException ex) {
                                        logger.error("Not really an IPv6 address",
                                            ex);
                                    }
                                }
                            }
                        }
                    }
                    // Recomputes both IPv4 and IPv6 networks into the host's VMkernel IP set and
                    // network list; the list may repeat a network shared by two NICs.
                    loadIpAndNets(vmKVnics, vmkVnets, nics);
                    logger.debug("Found the following VMkernel IPs: " +
                        Joiner.on("|").join(vmKVnics));
                    logger.debug("Found the following VMkernel networks: " +
                        Joiner.on("|").join(vmkVnets));
                }
                newHost.setInterfaces(interfaces);
                newHost.setSupportedProtocols(nfs, iscsi, fcp);
                newHost.setVmfs6Supported(supportVMFS6);
                newHost.setVmkVnics(vmKVnics);
                newHost.setVmkVnets(vmkVnets);
                // The set handed over is the one shared by all hosts of this discovery call.
                if (initiators != null)
                    newHost.setInitiators(initiators);
                // The capability is copied only when the host returned a Boolean for it.
                if (props.get("capability.cloneFromSnapshotSupported") instanceof Boolean)
                    newHost.setCloneFromSnapshotSupported((Boolean)props.get("capability" +
                            ".cloneFromSnapshotSupported"));
                // The caller can skip datastore collection entirely.
                if (!skipDatastoreInfo) {
                    if (props.get("datastore") instanceof ManagedObjectReference[]) {
                        ManagedObjectReference[] mors =
                            (ManagedObjectReference[])(ManagedObjectReference[])props.get("datastore");
                        for (ManagedObjectReference mor : mors) {
                            logger.trace(" Processing datastore " + mor.getVal());
                            // Cache hit: the Datastore built for an earlier host is reused.
                            if (datastoreMap.containsKey(mor.getVal())) {
                                // If we've worked on him before, let's grab his
                                // original entry.
                                newHost.getDatastores().add(datastoreMap.get(mor.getVal()));
                            } else {
                                com.vmware.vim25.mo.Datastore datastore =
                                        (com.vmware.vim25.mo.Datastore)MorUtil.createExactManagedEntity(workerServiceInst.getServerConnection(),
                                            mor);
                                if (datastore == null)
                                    logger.error("Unable to create datastore from MOR " +
                                        mor.getVal() +
                                        " createExactManagedEntity returned null.");
                                else {
                                    DatastoreSummary summary =
                                        datastore.getSummary();
                                    String dsName = null;
                                    String dsType = null;

                                    try {
                                        dsName = summary.getName();
                                        dsType = summary.getType();
                                        logger.debug("Processing datastore " +
                                            dsName + " (" + mor.getVal() +
                                            ") of type " + dsType);
                                    } catch (Exception e) {
                                        logger.error("Unable to create datastore from MOR " +
                                            mor.getVal(), e);
                                    }
                                    // PMEM datastores are left out of the host's list and the
                                    // cache.
                                    if (dsType.equalsIgnoreCase("PMEM")) {
                                        logger.warn("Ignoring datastore " +
                                            dsName + " of type " + dsType);
                                        continue;
                                    } else if (dsName != null) {
                                        boolean readOnly = false;
                                        // Read-only if any host mount of the datastore is
                                        // read-only.
                                        if (datastore.getHost() instanceof DatastoreHostMount[]) {
                                            for (DatastoreHostMount dhm :
                                                 datastore.getHost()) {
                                                if (dhm.getMountInfo().getAccessMode().equals("readOnly")) {
                                                    logger.debug(dsName + " is " +
                                                        dhm.getMountInfo().getAccessMode());
                                                    readOnly = true;
                                                    break;
                                                }
                                            }
                                        }

                                        DatastoreInfo dsInfo =
                                            datastore.getInfo();

                                        // DatastoreUtil derives the type from the datastore's
                                        // info.
                                        DatastoreType type =
                                            DatastoreUtil.getDatastoreType(dsInfo);

                                        Datastore dsToAdd =
                                            new Datastore(dsName,
                                                VcInventory.getMoRef(mor), null,
                                                type, readOnly);
                                        dsToAdd.setAccessible(summary.isAccessible());
                                        // Sets the category under the shared lock.
                                        populateDSCategory(datastore,
                                            dsToAdd);
                                        logger.debug("populateDSCategory::dsToAdd category " +
                                            dsToAdd.getDatastoreCategory());

                                        newHost.getDatastores().add(dsToAdd);
                                        // Put only after the object is complete, so later hosts
                                        // reuse a filled entry.
                                        datastoreMap.put(mor.getVal(), dsToAdd);
                                    }
                                }
                            }
                        }
                    }
                }

                logger.info(hostName +
                    " qualified for use (so far). Thread name will be " +
                    hs.getMOR().get_value());
                logger.debug(hostName + " : " + newHost);
                logger.debug("Exiting getHostInfo.");
                return newHost;
            } else {
                logger.debug("Host is not healthy : " + hostName);
                error =
                        error + messages.getString("esxHostTaskManager.hostNotHealthy");
                newHost.setErrors(error);

                logger.warn(hostName +
                    " was disqualified for use (was in MaintenanceMode, poweredOFF, or diconnected)");
                logger.debug(hostName + " : " + newHost);
                logger.debug("Exiting getHostInfo.");
                return newHost;
            }
        } else {
            logger.error(hostName +
                " was disqualified because it could not be checked.");
            logger.debug(hostName + " : " + newHost);
            logger.debug("Exiting getHostInfo.");
            return newHost;
        }
    }

    /**
     * Maps the VC datastore type to a category: NFS, NFS41 and VMFS are TRAD, VVOL is VVOL, and
     * any other type leaves the category unset.
     */
    private static void populateDSCategory(
        com.vmware.vim25.mo.Datastore datastore,
        Datastore dsToAdd) {
        synchronized (DATASTORE_CATEGORY_LOCK) {
            String dsType = datastore.getSummary().getType();
            logger.debug("populateDSCategory:: Fetch DS category from VMware : " +
                dsType);
            if (dsType.equalsIgnoreCase(NFS) ||
                dsType.equalsIgnoreCase(NFS41) ||
                dsType.equalsIgnoreCase(VMFS)) {
                dsToAdd.setDatastoreCategory(DatastoreCategory.TRAD);
                logger.debug("Setting datastore category to TRAD for DS: " +
                    dsToAdd.getName());
            } else if (dsType.equalsIgnoreCase(VVOL)) {
                dsToAdd.setDatastoreCategory(DatastoreCategory.VVOL);
                logger.debug("Setting datastore category to VVOl for DS: " +
                    dsToAdd.getName());
            } else
                logger.debug("populateDSCategory:: Incorrect datastore category for DS: " +
                    dsToAdd.getName());
        }
    }


    /**
     * Broadcast pattern shared by the helpers below: one request per host queue, an interrupt to
     * the whole group to break sleeps and blocking task takes, then waitForThreads until every
     * worker is idle or one stops.
     */
    static void refreshEsxStorage(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands) {
        logger.debug("Entering refreshEsxStorage.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("REF_STORAGE"));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }

    /**
     * Queues a refresh on each host without interrupting or waiting; workers pick it up on their
     * next poll.
     */
    static void refreshEsxStorageForResize(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands) {
        logger.debug("Entering refreshEsxStorage.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("REF_STORAGE"));
    }

    /**
     * Every host rescans iSCSI adapters and checks for all serial numbers; hosts that miss one
     * stop taking clone tasks.
     */
    static void rescanEsxStorageIscsi(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        Set<String> serialNumbers) {
        logger.debug("Entering rescanEsxStorageIscsi.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("SCAN_ISCSI", serialNumbers));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }

    /**
     * Every host rescans for VMFS volumes.
     */
    static void scanEsxStorageVMFS(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands) {
        logger.debug("Entering scanEsxStorageVMFS.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("SCAN_VMFS"));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }


    /**
     * Every host rescans all adapters.
     */
    static void scanEsxStorageAllHBAs(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands) {
        logger.debug("Entering scanEsxStorageAllHBAs.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("SCAN_ALL_HBA"));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }

    /**
     * Interrupts so workers act promptly, but returns without waiting for them.
     */
    static void setMaxVolEsx(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands) {
        logger.debug("TradDSProv: Entering setMaxVolEsx.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("SET_MAX_VOL"));
        // Don't wait for threads.... 
        esxBasedThreads.interrupt();
    }

    /**
     * Mounts with the volume name as datastore name, read-write, the default /vol/ export path and
     * no security type.
     */
    static void mountNfsVol(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        String ip, String vol, String nfsVersion) {
        mountNfsVol(esxBasedThreads, esxCommands, ip, vol, vol, nfsVersion);
    }

    /**
     * Read-write mount with the default export path and no security type.
     */
    static void mountNfsVol(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        String ip, String vol, String datastoreName, String nfsVersion) {
        mountNfsVol(esxBasedThreads, esxCommands, ip, vol, datastoreName, true,
            null, nfsVersion, null);
    }

    /**
     * Builds one NFS_MOUNT request per host queue, each with its own argument map, then waits for
     * every worker.
     */
    static void mountNfsVol(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        String ip, String vol, String datastoreName, boolean readWrite,
        String exportPath, String nfsVerion, String authType) {
        logger.debug("TradDSProv: Entering mountNfsVol: Mount of " + vol +
            " on " + ip + " requested using exportPath " + exportPath +
            ". Write Permission: " + String.valueOf(readWrite) + " authType: " +
            authType);


        // One mount command per host command queue.
        for (int i = 0; i < esxCommands.size(); i++) {

            CommandRequest cmd = new CommandRequest("NFS_MOUNT", vol, ip);

            Map<String, String> args = Maps.newHashMap();

            args.put("accessMode", readWrite ? "readWrite" : "readOnly");
            args.put("localPath", datastoreName);
            // Without an explicit export path the volume is exported as /vol/ followed by its
            // name.
            args.put("remotePath",
                exportPath != null ? exportPath : "/vol/" + vol);
            // Passed through as the nfsType argument; only NFS41 changes the mount spec.
            args.put("nfsType", nfsVerion);

            // KRB5 and KRB5I, in any case, select SEC_KRB5 and SEC_KRB5I; any other value sets no
            // security type.
            if (authType != null && authType.equalsIgnoreCase("KRB5"))
                args.put("securityType", "SEC_KRB5");
            else if (authType != null &&
                authType.equalsIgnoreCase("KRB5I"))
                args.put("securityType", "SEC_KRB5I");
            cmd.setArgs(args);
            esxCommands.get(i).add(cmd);
        }

        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }

    /**
     * Every host rescans Fibre Channel adapters and checks for all serial numbers.
     */
    static void rescanEsxStorageFCP(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        Set<String> serialNumbers) {
        logger.debug("Entering rescanEsxStorageFCP.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("SCAN_FCP", serialNumbers));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }

    /**
     * Every host balances the listed iSCSI LUNs as its version allows.
     */
    static void balanceIscsiPaths(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        Set<String> devs) {
        logger.debug("Entering balanceIscsiPaths.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("BALANCE_ISCSI_PATHS", devs));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }

    /**
     * Asks the controller manager to update the controller's adapters first, logging any failure,
     * then every host balances its paths to that controller.
     */
    static void balanceFcpPaths(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        NtapController controller, Set<String> sns,
        boolean useRoundRobin) throws ZapiException {
        logger.debug("Entering balanceFcpPaths.");
        try {
            ControllerManagerInstance.getInstance().getControllerManager().updateAdapters(controller.getId());
        } catch (Exception ex) {
            logger.error("Failed to update adapters", ex);
        }
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("BALANCE_FCP_PATHS", controller, sns,
                    useRoundRobin));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }

    /**
     * Every host removes the named datastore if it has it.
     */
    static void umountDatastore(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        String datastoreName) {
        logger.debug("Entering umountDatastore: Umount of " + datastoreName +
            " requested.");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("UMOUNT_DATASTORE", datastoreName));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
    }

    /**
     * Every host enables software iSCSI and adds a discovery address on the controller when it has
     * none yet.
     */
    static void addISCSITarget(ThreadGroup esxBasedThreads,
        ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands,
        NtapController controller, Set<String> iscsiMountNets, String homeNodeName, 
		Set<String> controllerIscsiNetworks) {
        logger.debug("TradDSProv: Entering addISCSITarget with " +
            controller.getName() + ".");
        for (int i = 0; i < esxCommands.size(); i++)
            esxCommands.get(i)
                .add(new CommandRequest("ENABLE_ISCSI", controller,
                    iscsiMountNets, homeNodeName,
                    controllerIscsiNetworks));
        esxBasedThreads.interrupt();
        waitForThreads(esxBasedThreads);
        logger.debug("TradDSProv: Finished addISCSITarget()");
    }

    /**
     * Polls the group until a full pass finds every live worker WAITING, or any live worker
     * STOPPED; dead threads are skipped. Each thread visited costs a 100 ms sleep per pass, and
     * every thread in the group must be an EsxHostTaskManager for the cast.
     */
    static void waitForThreads(ThreadGroup groupToWait4) {

        logger.debug("Entering waitForThreads.");

        // Sized from the count at entry; enumerate fills at most that many threads on each pass.
        Thread workerThreads[] = new Thread[groupToWait4.activeCount()];
        boolean keepWaiting = true;
        boolean error = false;
        while (keepWaiting && !error) {
            keepWaiting = false;
            // enumerate is called again on each loop test, refreshing the array.
            for (int i = 0;
                 i < groupToWait4.enumerate(workerThreads); i++) {
                EsxHostTaskManager worker = (EsxHostTaskManager)workerThreads[i];
                if (worker.isAlive()) {
                    // Because getStatus reads RUNNING while commands are queued, a worker counts
                    // as done only once its queue is empty and its status is WAITING.
                    if (worker.getStatus() != EsxHostTaskManager.WAITING)
                        keepWaiting = true;
                    // A stopped worker ends the wait at once, even if other workers are still
                    // busy.
                    if (worker.getStatus() == EsxHostTaskManager.STOPPED)
                        error = true;
                }

                Thread.yield();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.debug("Interrupt caught and ignored.");

                }
            }
        }

    }

    /**
     * Raises the shared stop flag and interrupts the group twice around a 5 second pause; if
     * threads remain active it interrupts twice more around another 5 seconds. It never joins the
     * threads, so some may still be alive on return.
     */
    static void gatherThreads(ThreadGroup groupToHalt,
        KaminoSemaphore flagToRaise) {
        logger.debug("Entering gatherThreads");
        // Raised first so each worker loop sees the flag as soon as the interrupt wakes it.
        flagToRaise.setToStop();


        if (groupToHalt != null) {
            groupToHalt.interrupt();

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {

                try {
                    logger.debug("gatherThreads caught an Interrupted Exception");
                } catch (Exception e1) {
                    System.out.println("gatherThreads caught an Interrupted Exception but could not log it!");
                }
            }
            groupToHalt.interrupt();
            Integer stillActive = groupToHalt.activeCount();
            if (stillActive > 0) {

                logger.warn("Found " + stillActive + " threads still active.");
                groupToHalt.interrupt();

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {

                    logger.debug("gatherThreads caught an Interrupted Exception");
                }
                groupToHalt.interrupt();
            }
            logger.debug("Leave gatherThreads with " +
                groupToHalt.activeCount() + " active threads.");
        } else
            logger.warn("No threads to gather...");
    }

    /**
     * Rescans VMFS volumes, fetching the storage system if needed; a failed rescan is retried
     * once, and a second failure rethrows the first exception.
     */
    static void hostScanVMFS(HostSystem esxHost,
        HostStorageSystem hostStorageSystem) throws RemoteException {
        if (hostStorageSystem == null) {
            try {
                hostStorageSystem = esxHost.getHostStorageSystem();
            } catch (Exception e) {
                logger.error("Unable to connect to host storage system.", e);
            }
        }

        try {
            hostStorageSystem.rescanVmfs();
        } catch (RemoteException e) {

            logger.error("Remote :" + VcInventory.getRemoteException(e) + " " +
                e.getLocalizedMessage() + " " + e.getCause(), e);

            try {
                hostStorageSystem.rescanVmfs();
            } catch (Exception ignore) {
                throw e;
            }
        }
    }

    /**
     * Enables software iSCSI on the host and adds a controller address to the
     * send targets when none of the controller addresses is configured yet.
     *
     * @param esxHost
     * @param controller
     * @param possibleTargetMountingIps
     * @param homeNodeName
     * @param notMountNetworks
     * @throws RemoteException
     */
    static void hostAddISCSITarget(HostSystem esxHost,
        NtapController controller,
        Set<String> possibleTargetMountingIps,
        String homeNodeName,
        Set<String> notMountNetworks) throws RemoteException {
        logger.debug("Enter hostAddISCSITarget");
        // The preferred address family, compared as IPv4 or IPv6 text, decides which existing send
        // target counts and which candidate addresses are kept.
        String preferInetFamily =
            KaminoUtility.getInetFamilyBasedOnvCenterSetupOrController(controller);
        logger.debug("Prefered inet family for ISCSI: " + preferInetFamily);
        HostConfigInfo hostConfig = null;
        HostStorageDeviceInfo devices = null;
        HostNetworkInfo hostNetInfo = null;

        HostStorageSystem hostStorageSystem = null;

        // Without a storage system the method does nothing.
        try {
            hostStorageSystem = esxHost.getHostStorageSystem();
        } catch (Exception e) {
            logger.error("Unable to connect to host storage system.", e);
        }

        String hostName = esxHost.getName();

        if (hostStorageSystem != null) {
            hostConfig = esxHost.getConfig();
            boolean enabledISCSI = false;
            // Software iSCSI is switched on when off; the config is read again below so the new
            // adapter is seen.
            if (hostConfig.getStorageDevice().isSoftwareInternetScsiEnabled() ==
                false) {
                logger.info("Attempting to enable iSCSI on " + hostName);
                hostStorageSystem.updateSoftwareInternetScsiEnabled(true);
                enabledISCSI = true;
            }

            // The swISCSIClient firewall ruleset is enabled if it is off; a failure there is
            // logged and the target setup goes on.
            HostFirewallInfo firewall = hostConfig.getFirewall();
            if (firewall != null) {
                HostFirewallRuleset[] firewallRules = firewall.getRuleset();
                if (firewallRules != null &&
                    firewallRules instanceof HostFirewallRuleset[]) {
                    for (HostFirewallRuleset rule : firewallRules) {
                        if (rule.key.equals("swISCSIClient")) {
                            if (rule.isEnabled())
                                logger.debug("iSCSI firewall rule - " +
                                    rule.label + " is enabled.");
                            else {
                                logger.info("iSCSI firewall rule - " +
                                    rule.label + " was disabled.");
                                try {
                                    HostFirewallSystem hfs = esxHost.getHostFirewallSystem();
                                    hfs.enableRuleset("swISCSIClient");
                                    logger.info("iSCSI firewall rule - " +
                                        rule.label + " is now enabled.");

                                } catch (Exception e) {
                                    logger.error("Unable to set iSCSI firewall rule to enable.", e);
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Re-read only when iSCSI was just enabled.
            if (enabledISCSI)
                hostConfig = esxHost.getConfig();
            devices = hostConfig.getStorageDevice();
            hostNetInfo = hostConfig.getNetwork();

            // Changes to build up a fully qualified host name...

            HostDnsConfig dns = hostNetInfo.getDnsConfig();
            // DNS host and domain names feed the initiator name and alias.
            String domain = dns.getDomainName();
            String host = dns.getHostName();
            // Every iSCSI adapter is configured in turn, until a matching send target ends the
            // method.
            for (HostHostBusAdapter hhba : devices.getHostBusAdapter()) {
                if (hhba instanceof HostInternetScsiHba) {
                    HostInternetScsiHba iscsiHba = (HostInternetScsiHba)hhba;
                    String dev = iscsiHba.getDevice();
                    if (iscsiHba.getIScsiName() != null)
                        logger.debug(hostName + ": Device " + dev +
                            " has an initiator name of " +
                            iscsiHba.getIScsiName());
                    else {
                        logger.debug(hostName + ": Device " + dev +
                            " had no initiator alias set.");
                        // A missing initiator name is set to the iqn prefix, the host name and the
                        // first group of a random UUID, falling back to the VC host name when DNS
                        // has none.
                        if (host == null) {
                            host = hostName;
                        }
                        String uuid[] =
                            UUID.randomUUID().toString().split("-");
                        System.out.println(uuid[0]);
                        UUID.randomUUID();
                        hostStorageSystem.updateInternetScsiName(dev,
                            "iqn.1998-01.com.vmware:" + host + "-" +
                            uuid[0]);
                    }
                    // A missing alias becomes host.domain.
                    if (iscsiHba.getIScsiAlias() != null)
                        logger.debug(hostName + ": Device " + dev +
                            " has an initiator alias of " +
                            iscsiHba.getIScsiAlias());
                    else {
                        logger.debug(hostName + ": Device " + dev +
                            " had no initiator alias set.");
                        hostStorageSystem.updateInternetScsiAlias(dev, host +
                            "." +
                            domain);
                    }


                    // If any configured send target equals a controller interface address and is
                    // of the preferred family, the method returns at once; later adapters are then
                    // left as they are.
                    if (iscsiHba.getConfiguredSendTarget() != null) {
                        for (HostInternetScsiHbaSendTarget sendTarget :
                             iscsiHba.getConfiguredSendTarget()) {

                            if (sendTarget.getAddress() != null) {

                                for (NtapInterface nic : controller.getInterfaces()
                                    .values()) {
                                    String alreadyAddedTargetInetFamily =
                                        KaminoUtility.getIpFamily(sendTarget.getAddress());

                                    logger.debug(" NtapInterface: Already added target inet family: " +
                                        alreadyAddedTargetInetFamily);

                                    // skip adding the address if it is already added for the preferred family
                                    if (sendTarget.getAddress().equals(nic.getIpAddress()) &&
                                        preferInetFamily.equalsIgnoreCase(alreadyAddedTargetInetFamily)) {
                                        logger.info(nic.getIpAddress() +
                                            " is already in send targets array on " +
                                            hostName);


                                        // Nothing more to do here, everything is OK.
                                        // Even if only one of the targets is on the same interface,
                                        // return without adding the remaining interfaces.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // From here no suitable send target exists, so one address is picked and
                    // added.
                    logger.info("Send targets are not added for prefered inet family, adding send targets for inet family:" +
                        preferInetFamily);

                    logger.info("There was no address in send targets on " +
                        hostName + " from " + controller.getName() + " (" +
                        controller.getConnectIpAddress() + ")");
                    // VMkernel and service console networks, as network addresses derived from
                    // each NIC.
                    List<String> vmkVnets = Lists.newArrayList();
                    loadNets(vmkVnets, hostNetInfo.getVnic());
                    List<String> scVnets = Lists.newArrayList();
                    loadNets(scVnets, hostNetInfo.getConsoleVnic());
                    List<String> nets = Lists.newArrayList();

                    // On 3.5 hosts only networks carrying both a service console and a VMkernel
                    // NIC count; other hosts use VMkernel networks. If the intersection is empty
                    // the VMkernel networks are used.
                    if (esxHost.getConfig()
                        .getProduct()
                        .getVersion()
                        .startsWith("3.5")) {
                        if (scVnets != null) {
                            for (String net : scVnets) {
                                if (vmkVnets.contains(net))
                                    nets.add(net);
                            }
                        }
                    } else
                        nets = vmkVnets;
                    if (nets.isEmpty()) {
                        logger.debug("There were no matching Service Console/VMKernel networks, so we will check the controller against the VMKernel networks only.");
                        nets = vmkVnets;
                    }
                    // Candidate controller addresses. For a data vserver only data-role interfaces
                    // serving iscsi count, further limited to the given home node when one is
                    // named; other controllers offer every interface.
                    List<String> possibleAddresses = Lists.newArrayList();
                    Map<String, NtapInterface> controllernets =
                        controller.getNetworkInfo();
                    // Addresses on a matching network are always candidates; addresses off those
                    // networks are candidates only when possibleTargetMountingIps is non-empty.
                    for (String ip : controllernets.keySet()) {
                        NtapInterface intf = controllernets.get(ip);
                        if (nets.contains(intf.getNetwork())) {
                            logger.debug("Controller address " + ip +
                                " matches VMkernel/Service Console network of " +
                                intf.getNetwork() + ".");
                            if (controller instanceof NtapDataVServer) {
                                if ("data".equals(intf.getRole()) &&
                                    intf.getProtocols().contains("iscsi")) {
                                    if (homeNodeName != null) {
                                        if (homeNodeName.equals(intf.getHomeNodeName()))
                                            possibleAddresses.add(ip);
                                    } else
                                        possibleAddresses.add(ip);
                                }
                            } else
                                possibleAddresses.add(ip);
                        } else {
                            logger.debug("Controller address " + ip +
                                " does NOT match VMkernel/Service Console networks.");
                            if (possibleTargetMountingIps.isEmpty() == false) {
                                if (controller instanceof NtapDataVServer) {
                                    if ("data".equals(intf.getRole()) &&
                                        intf.getProtocols().contains("iscsi")) {
                                        if (homeNodeName != null) {
                                            if (homeNodeName.equals(intf.getHomeNodeName()))
                                                possibleAddresses.add(ip);
                                        } else
                                            possibleAddresses.add(ip);

                                    }
                                } else
                                    possibleAddresses.add(ip);
                            }
                        }
                    }
                    // When notMountNetworks is non-empty, only candidates whose network is in that
                    // set are kept; the rest are removed.
                    if (notMountNetworks.isEmpty() == false) {
                        List<String> addressesToRemove = new ArrayList<String>();
                        for (String possibleAddress : possibleAddresses) {
                            NtapInterface intf =
                                controllernets.get(possibleAddress);
                            if (notMountNetworks.contains(intf.getNetwork()) ==
                                false) {
                                logger.info("Controller address " +
                                    possibleAddress +
                                    " matches DoNotUse iSCSI network of " +
                                    intf.getNetwork() + ".");
                                addressesToRemove.add(possibleAddress);
                            }
                        }
                        possibleAddresses.removeAll(addressesToRemove);
                    }
                    String address = null;
                    List<String> possibleV6Addresses =
                        Lists.newArrayList();
                    List<String> possibleV4Addresses =
                        Lists.newArrayList();

                    // Candidates are split by family; the preferred family is kept when it has any
                    // address, otherwise the other family is kept. For a preferred IPv4 with only
                    // IPv6 candidates, the IPv6 ones remain.
                    for (String ipAddress : possibleAddresses) {
                        if (KaminoUtility.getIpFamily(ipAddress).equalsIgnoreCase("IPv6")) {
                            possibleV6Addresses.add(ipAddress);
                        } else {
                            possibleV4Addresses.add(ipAddress);
                        }
                    }
                    logger.info("possibleV6Addresses : " +
                        possibleV6Addresses);
                    logger.info("possibleV4Addresses : " +
                        possibleV4Addresses);
                    // Two cases, IPv4 is preferred family but not available through possible addresses,
                    // so we will just use IPv6 family instead.

                    // Next the IPv6 is preffered family but no IPv6 present in possible addresses, thus trying to use IPv4
                    if ((preferInetFamily.equalsIgnoreCase("IPv4") &&
                         !possibleV4Addresses.isEmpty())) {
                        possibleAddresses.retainAll(possibleV4Addresses);
                    } else if ((preferInetFamily.equalsIgnoreCase("IPv6") &&
                                !possibleV6Addresses.isEmpty())) {
                        possibleAddresses.retainAll(possibleV6Addresses);
                    } else if ((preferInetFamily.equalsIgnoreCase("IPv4") &&
                                possibleV4Addresses.isEmpty())) {
                        possibleAddresses.retainAll(possibleV6Addresses);
                    } else if ((preferInetFamily.equalsIgnoreCase("IPv6") &&
                                possibleV6Addresses.isEmpty())) {
                        possibleAddresses.retainAll(possibleV4Addresses);
                    }

                    logger.info("possibleAddresses : " + possibleAddresses);


                    // The first remaining candidate that InterfaceUtil recognises as an iSCSI
                    // portal device is used.
                    for (String possibleAddress : possibleAddresses) {

                        if (InterfaceUtil.getiSCSINetworkDev(controller,
                            possibleAddress) !=
                            null) {
                            address = possibleAddress;
                            logger.warn("Controller address " + address +
                                " will be used for dynamic iSCSI target " +
                                "discovery.  If luns are " +
                                "not discovered it may be necessary to configure a Service Console on this network, or use a different " +
                                "IP address in the configuration of 'Dynamic Discovery' for this iSCSI Initiator.");
                            break;
                        } else
                            logger.debug("Controller address " +
                                possibleAddress + " was " +
                                "disqualified because " + "it is not an iscsi portal.");
                    }
                    // No portal found: with mounting addresses given this is an error, otherwise
                    // the controller's connect address is used.
                    if (address == null) {
                        if (possibleTargetMountingIps.isEmpty() == false) {
                            logger.error("Can not create iSCSI datastore - The controller and the ESX vmKernel(s) do not share a common network.");
                            throw new RemoteException("No controller address available for dynamic iSCSI target discovery.");
                        } else {
                            address = controller.getConnectIpAddress();
                            logger.warn("Controller address " + address +
                                " will be used for dynamic iSCSI target " +
                                "discovery because no " +
                                "matching network was found.  This may work, but is not considered a best practice.  It may be " +
                                "necessary to manually configure 'Dynamic Discovery' for this iSCSI Initiator.");
                        }
                    }
                    HostInternetScsiHbaSendTarget hichst =
                        new HostInternetScsiHbaSendTarget();
                    hichst.setAddress(address);
                    // A single dynamic-discovery target on port 3260 is added to this adapter.
                    hichst.setPort(3260);
                    HostInternetScsiHbaSendTarget[] targets =
                        new HostInternetScsiHbaSendTarget[1];
                    targets[0] = hichst;
                    logger.info("Adding " + address +
                        " to the 'Dynamic Discovery' configuration of " + dev +
                        " on " +
                        hostName + ".");
                    hostStorageSystem.addInternetScsiSendTargets(dev, targets);
                }
            }
        }
    }

    /**
     * Networks only, without IPs.
     */
    private static void loadNets(List<String> vmNets, HostVirtualNic[] nics) {
        loadIpAndNets(null, vmNets, nics);
    }

    /**
     * Appends the IPv4 network of each NIC when getIpNetwork gives one, plus the network of every
     * non-link-local IPv6 address; IPs go into vmIps alongside their networks when a set is given.
     * Parse failures for an IPv6 address are logged and skipped.
     */
    private static void loadIpAndNets(Set<String> vmIps, List<String> vmNets,
        HostVirtualNic[] nics) {
        if (nics != null) {
            for (HostVirtualNic nic : nics) {
                String ip = nic.getSpec().getIp().getIpAddress();
                String net =
                    VcInventory.getIpNetwork(ip, nic.getSpec().getIp().getSubnetMask());

                if (net != null) {
                    vmNets.add(net);
                    if (vmIps != null)
                        vmIps.add(ip);
                }
                if(nic.getSpec().getIp().getIpV6Config()!=null && nic.getSpec().getIp().getIpV6Config().getIpV6Address()!=null){
                    for (HostIpConfigIpV6Address ipV6Address :
                     nic.getSpec().getIp().getIpV6Config().getIpV6Address()) {
                    if (!ipV6Address.getIpAddress().startsWith("fe80")) {
                        try {
                            Inet6Address inet6 =
                                (Inet6Address)InetAddress.getByName(ipV6Address.getIpAddress());
                            int[] ipArray = new int[8];
                            String[] values =
                                inet6.getHostAddress().split(":");
                            for (int i = 0; i < 8; i++) {
                                ipArray[i] = Integer.parseInt(values[i], 16);
                            }
                            int[] maskArray =
                                IPAddressUtil.buildIpV6Netmask(ipV6Address.getPrefixLength());
                            String network =
                                IPAddressUtil.getIpV6Network(ipArray,
                                    maskArray);
                            if (network != null) {
                                vmNets.add(network);
                                if (vmIps != null)
                                    vmIps.add(inet6.getHostAddress());
                            }
                        } catch (UnknownHostException ex) {
                            logger.error("Exception getting the IPv6 address",
                                ex);
                    
                        } catch (ClassCastException ex) {
                            logger.error("Not really an IPv6 address", ex);
                        }

                    }
                }
                }
            }
        }
    }

    /**
     * True only when every serial number maps to a LUN after rescanning; lunBySn only holds found
     * serials, so equal sizes means none was missed. sns must not be null here.
     */
    static boolean hostRescanHBAs(HostSystem esxHost,
        HostStorageSystem hostStorageSystem,
        Set<String> sns,
        DatastoreProtocol protocol) throws RemoteException {
        logger.debug("Enter hostRescanHBAs");
        Map<String, ScsiLun> lunBySn =
            getScsiLuns(esxHost, hostStorageSystem, sns, true, protocol);
        if (sns.size() == lunBySn.size())
            return true;
        else
            return false;

    }

    /**
     * Finds the LUN for each serial number over up to three rounds. With scanFirst each round
     * rescans then looks; without it a round that misses something rescans afterwards, so the
     * third round's rescan is never looked at. Found LUNs stay in the map across rounds, and a
     * null sns returns an empty map after one round.
     */
    static Map<String, ScsiLun> getScsiLuns(HostSystem esxHost,
        HostStorageSystem hostStorageSystem,
        Set<String> sns,
        boolean scanFirst,
        DatastoreProtocol protocol) throws RemoteException {
        logger.debug("Enter getScsiLuns scanFirst = " + scanFirst);
        Map<String, ScsiLun> lunBySn = new HashMap<String, ScsiLun>();
        if (hostStorageSystem == null) {
            try {
                hostStorageSystem = esxHost.getHostStorageSystem();
            } catch (Exception e) {
                logger.error("Unable to connect to host storage system.", e);
            }
        }
        boolean allFound = false;
        int tries = 0;
        while (allFound == false && tries < 3) {
            if (scanFirst)
                hostScanHBAs(esxHost, hostStorageSystem, protocol);

            allFound = true;
            tries++;
            if (sns != null) {
                ScsiLun slun = null;
                for (String sn : sns) {

                    logger.debug("Looking for lun " + sn +
                        " (based on new HostStorageSystem info) after rescan.");
                    // Lookups use a freshly fetched storage system rather than the passed one.
                    slun =
                            DatastoreUtil.getScsiLun(sn, esxHost.getHostStorageSystem());

                    if (slun != null)
                        lunBySn.put(sn, slun);
                    else {
                        logger.debug("Unable to find " + sn +
                            " after rescan on this host.");
                        allFound = false;
                    }
                }
            }

            if (allFound == false && scanFirst == false)
                hostScanHBAs(esxHost, hostStorageSystem, protocol);
        }
        return lunBySn;
    }

    /**
     * Rescans every adapter of the requested protocol; other adapters are skipped. HostConfigFault
     * and NotFound are rethrown at once, while other runtime or remote faults get one retry and
     * then rethrow the first exception; the narrower faults are caught first.
     */
    private static void hostScanHBAs(HostSystem esxHost,
        HostStorageSystem hostStorageSystem,
        DatastoreProtocol protocol) throws RemoteException {
        if (hostStorageSystem == null) {
            try {
                hostStorageSystem = esxHost.getHostStorageSystem();
            } catch (java.rmi.RemoteException e) {
                logger.error("Unable to connect to host storage system. " +
                    VcInventory.getRemoteException(e), e);
            } catch (Exception e) {
                logger.error("Unable to connect to host storage system.", e);
            }
        }

        for (HostHostBusAdapter hhba :
             hostStorageSystem.getStorageDeviceInfo()
             .getHostBusAdapter()) {
            String dev = null;
            if (protocol.equals(DatastoreProtocol.ISCSI) &&
                hhba instanceof HostInternetScsiHba) {
                HostInternetScsiHba iscsiHba = (HostInternetScsiHba)hhba;
                dev = iscsiHba.getDevice();
                // Software iSCSI devices are expected to start with vmhba3; others are warned
                // about but still rescanned.
                if (dev.startsWith("vmhba3") == false)
                    logger.warn("hostScanHBAs - " + esxHost.getName() +
                        ": Device was expected to be vmhba30 or higher.  Hardware iSCSI adapters are not supported.  Found: " +
                        dev);
            } else if (protocol.equals(DatastoreProtocol.FCP) &&
                hhba instanceof HostFibreChannelHba) {
                HostFibreChannelHba fcHba = (HostFibreChannelHba)hhba;
                dev = fcHba.getDevice();
                logger.info("hostScanHBAs - " + esxHost.getName() +
                    " rescan: Device " + fcHba.getDevice() +
                    " which has an initiator of " +
                    fcHba.getPortWorldWideName() + " (" + fcHba.getModel() +
                    ").");
            } else
                logger.trace("HostHostBusAdapter was not FCP or ISCSI : " +
                    hhba.getDriver());
            if (dev != null) {
                try {
                    hostStorageSystem.rescanHba(dev);
                } catch (HostConfigFault e) {
                    logger.fatal("Unable to rescan HBA " + dev, e);
                    throw e;
                } catch (NotFound e) {
                    logger.fatal("Unable to rescan HBA " + dev, e);
                    throw e;
                } catch (RuntimeFault e) {
                    try {
                        hostStorageSystem.rescanHba(dev);
                        // try one more time if it fails again throw exception
                    } catch (Exception ignore) {
                        throw e;
                    }
                } catch (RemoteException e) {
                    try {
                        hostStorageSystem.rescanHba(dev);
                        // try one more time if it fails again throw exception
                    } catch (Exception ignore) {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Sets LVM.EnableResignature to 1 or 0 only when the option exists with a different value; a
     * failed update is retried once and the first exception rethrown if the retry also fails.
     */
    static void setHostEnableResignature(HostSystem esxHost,
        boolean enable) throws RemoteException {
        logger.debug("Enter setHostToReSig with " + enable);
        boolean changeMe = false;

        Integer enableReSig;
        if (enable) {
            enableReSig = 1;
        } else {
            enableReSig = 0;
        }

        for (OptionValue option : esxHost.getConfig().getOption()) {
            if (option.getKey().equals("LVM.EnableResignature")) {
                logger.info(option.getKey() + " is set to " +
                    option.getValue());
                // The current value is compared with an Integer via equals, so a value of another
                // numeric type counts as different and is rewritten.
                if (option.getValue().equals(enableReSig) == false)
                    changeMe = true;
                break;
            }
        }

        if (changeMe) {
            OptionValue option = new OptionValue();
            option.setKey("LVM.EnableResignature");
            option.setValue(enableReSig);

            OptionValue[] configChange = new OptionValue[] { option };
            logger.info("Changing " + option.getKey() + " to " + enableReSig);

            try {
                esxHost.getOptionManager().updateOptions(configChange);
            } catch (RuntimeFault e) {
                try {
                    esxHost.getOptionManager().updateOptions(configChange);
                    // try one more time if it fails again throw exception
                } catch (Exception ignore) {
                    logger.error("Unable to set host VMFS volume resignaturing option.",
                        e);
                    throw e;
                }
            } catch (RemoteException e) {
                try {
                    esxHost.getOptionManager().updateOptions(configChange);
                    // try one more time if it fails again throw exception
                } catch (Exception ignore) {
                    logger.error("Unable to set host VMFS volume resignaturing option. " +
                        VcInventory.getRemoteException(e), e);
                    throw e;

                }
            }
        }
    }

    /**
     * Trims a 3.5-style path name to its adapter and target: vmhba1:0:3 gives vmhba1:0. Names
     * without that shape give null after logging.
     */
    private static String getVmhbaTargetName(String pathName) {
        Pattern justTarget = null;
        Matcher justTargetMatcher = null;

        justTarget = Pattern.compile("(^vmhba\\d+:\\d+):(\\d+)");
        justTargetMatcher = justTarget.matcher(pathName);
        if (justTargetMatcher.find())
            return justTargetMatcher.group(1);
        else {
            logger.error("Unable to parse " + pathName + " for " +
                "target.  Expected (^vmhba\\d+:\\d+):\\d+.");
            return null;
        }
    }

    /**
     * Sends all collected device changes in one reconfigure task, with resubmission rules, then
     * moves flat files with vcfmMvFile.
     */
    private void reconfigAndMove(TaskRequest taskInfo,
        List<VirtualDeviceConfigSpec> changeConfigSpecs,
        VirtualMachine newClone, String vmName,
        Map<String, Integer> datastoreFlatIKey,
        TreeMap<Integer, VmdkFile> vdisks,
        Map<Integer, String> destNames) {

        logger.debug("Enter reconfigAndMove : " + vmName);
        logger.trace(taskInfo);
        VirtualDeviceConfigSpec[] deviceChange =
            new VirtualDeviceConfigSpec[changeConfigSpecs.size()];
        deviceChange = changeConfigSpecs.toArray(deviceChange);

        // Each device label and summary is rebuilt by encoding with the default charset and
        // decoding as UTF-8, which leaves the text unchanged when the default charset is UTF-8.
        for (VirtualDeviceConfigSpec spec : deviceChange) {

            if (spec.getDevice().getDeviceInfo() != null) {
                Description info = spec.getDevice().getDeviceInfo();
                String label = info.getLabel();
                String summary = info.getSummary();
                info.setLabel(new String(label.getBytes(),
                    Charset.forName("UTF-8")));
                info.setSummary(new String(summary.getBytes(),
                    Charset.forName("UTF-8")));
            }
        }
        VirtualMachineConfigSpec vmcs = new VirtualMachineConfigSpec();
        // The annotation names the template only when one was recorded.
        if (templateName != null) {
            vmcs.setAnnotation("The Provisioning Capability created this vm based on " +
                templateName);
        }
        vmcs.setDeviceChange(deviceChange);
        Task task = null;
        try {
            // Submits the reconfigure up to 11 times: a remote failure sleeps 1 second, and every
            // null task waits for host health before the next try.
            int tries = 0;
            boolean keepGoing = true;
            while (task == null && keepGoing) {
                try {
                    logger.info("Reconfiguring " + taskInfo.getCloneName() +
                        ".");
                    task = newClone.reconfigVM_Task(vmcs);
                } catch (RemoteException e) {
                    logger.error("Error submitting reconfig VM task: " +
                        VcInventory.getRemoteException(e), e);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e2) {
                        logger.debug("Woke from sleep", e2);
                    }
                }
                if (++tries > 10)
                    keepGoing = false;
                if (task == null)
                    waitOnHealth();
            }
        } catch (Exception e) {
            // Any non-remote failure while submitting stops the worker.
            ThreadIssue("Reconfigure task failed for " +
                taskInfo.getCloneName() + " failed.", e);
        }

        VcInventory.waitOnTask(task);
        // When the task needs a retry, the worker waits for health, sleeps 60 seconds and submits
        // once more; an ERROR state then stops the worker, and a further retry request leads to a
        // third and last attempt.
        if (VcInventory.isRetryNeeded(task)) {
            waitOnHealth();
            logger.debug("Slowing down this thread (sleep 60 seconds).  Trying to submit reconfig task for " +
                taskInfo.getCloneName() + ".");
            try {
                Thread.sleep(60000);
            } catch (Exception e2) {
                logger.debug("Woke from sleep", e2);
            }

            if (task == null) {
                logger.error("The VC returned a null task.  Slowing down this thread (sleep 120 seconds).");
                try {
                    Thread.sleep(120000);
                } catch (Exception e2) {
                    logger.debug("Woke from sleep", e2);
                }

            }
            try {
                task = newClone.reconfigVM_Task(vmcs);
                VcInventory.waitOnTask(task);

            } catch (RemoteException e) {
                logger.error("Exception in reconfig " +
                    taskInfo.getCloneName() +
                    " durning second try. " +
                    VcInventory.getRemoteException(e), e);
                try {
                    Thread.sleep(60000);
                } catch (Exception e2) {
                    logger.debug("Woke from sleep", e2);
                }
            }
            // False by default, so a state that cannot be read is treated as no error after a 60
            // second pause.
            boolean errorOnConfig = false;
            try {
                errorOnConfig =
                        task.getTaskInfo().getState().equals(TaskInfoState.error);
            } catch (Exception e) {
                logger.error("Exception in reconfig " +
                    taskInfo.getCloneName() + " durning second try.", e);
                try {
                    Thread.sleep(60000);
                } catch (Exception e2) {
                    logger.debug("Woke from sleep", e2);
                }
            }

            if (errorOnConfig) {
                ThreadIssue("Unable to reconfig " +
                    taskInfo.getCloneName() +
                    " durning second try.  Task Info State was ERROR!");
            }

            if (VcInventory.isRetryNeeded(task)) {
                waitOnHealth();

                if (task == null) {
                    logger.error("The VC returned a null task.  Slowing down this thread (sleep 120 seconds).");
                    try {
                        Thread.sleep(120000);
                    } catch (Exception e2) {
                        logger.debug("Woke from sleep", e2);
                    }

                }
                try {
                    task = newClone.reconfigVM_Task(vmcs);
                    VcInventory.waitOnTask(task);
                } catch (RemoteException e) {
                    // A remote failure on the third attempt stops the worker.
                    ThreadIssue("Exception in reconfig " +
                        taskInfo.getCloneName() +
                        " during third try. " +
                        VcInventory.getRemoteException(e), e);
                }
                try {
                    errorOnConfig =
                            task.getTaskInfo().getState().equals(TaskInfoState.error);
                } catch (Exception e) {
                    logger.error("Exception in reconfig " +
                        taskInfo.getCloneName() + " during third try.", e);
                    try {
                        Thread.sleep(60000);
                    } catch (Exception e2) {
                        logger.debug("Woke from sleep", e2);
                    }
                }

                if (errorOnConfig) {
                    ThreadIssue("Unable to reconfig " +
                        taskInfo.getCloneName() +
                        " during third try.  Task Info State was ERROR!");

                }
            }
        }
        // Runs after the reconfigure because vcfmMvFile reads the destination disk paths from the
        // reconfigured clone.
        vcfmMvFile(taskInfo, newClone, vdisks);
        logger.debug("Leave reconfigAndMove : " + vmName);

    }

    /**
     * For each source disk, in the same order as createVmClone, finishes disks the controller did
     * not move: the source flat file is moved over the new disk's flat file through the VC file
     * manager. Non-NFS disks then get the tools version written when one is known; NFS and NFS41
     * disks get their descriptor rewritten on the controller.
     */
    private void vcfmMvFile(TaskRequest taskInfo, VirtualMachine newClone,
        TreeMap<Integer, VmdkFile> vdisks) {

        logger.debug("vcfmMvFile : ");

        // New disk descriptor paths keyed by disk id, read from the reconfigured clone.
        Map<Integer, String> newFileNames =
            VcInventory.getFilePaths(workerServiceInst, newClone);
        // Index matching the vdisks keys, advanced once per source disk.
        int iKey = 0;
        for (String currentDesc : taskInfo.getDiskPaths()) {
            Matcher m = vmdkFullPathName.matcher(currentDesc);
            if (m.find() == false)
                ThreadIssue("Unable to determine vmdk path based on " +
                    currentDesc);
            String dsName = m.group(1);
            int dsCount = 0;
            for (String path : taskInfo.getDiskPaths()) {
                m = vmdkFullPathName.matcher(path);
                if (m.find() == false)
                    ThreadIssue("Unable to determine vmdk path based on " +
                        currentDesc);
                if (dsName.equals(m.group(1)))
                    dsCount++;
            }
            VmdkFile vmdkFile = vdisks.get(iKey);
            // Disks already moved on the controller in createVmClone need nothing more.
            if ((vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS) ||
                vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS41)) &&
                vmdkFile.getController().supportsFileMove()) {
            } else {

                // Source flat path: [ds1] base/basehd1.vmdk becomes [ds1] base/basehd1-flat.vmdk.
                String currentFlat =
                    vmdkSufix.matcher(currentDesc).replaceAll("-flat.vmdk");

                // The destination descriptor is found by disk id; its flat path is derived the
                // same way.
                String destDesc = newFileNames.get(vmdkFile.getDiskId());
                logger.debug(currentFlat + " is ikey " + iKey + " diskID(" +
                    vmdkFile.getDiskId() + ") " + "which is " + destDesc);
                String destFlat =
                    vmdkSufix.matcher(destDesc).replaceAll("-flat.vmdk");
                // An IllegalStateException from the move stops the worker.
                try {
                    VcInventory.moveFileVcfm(this.fileMgr, currentFlat, this.datacenter,
                        destFlat, this.datacenter, true);
                } catch (IllegalStateException e) {
                    ThreadIssue("Exception reported while trying to mv " + currentFlat +
                        " to " + destFlat);
                }

                if (vmdkFile.getDestDatastoreProto() != DatastoreProtocol.NFS &&
                    vmdkFile.getDestDatastoreProto() != DatastoreProtocol.NFS41) {
                    try {
                        // The template's tools version wins over the request's; zero or less skips
                        // the update.
                        int toolsVersion = 0;
                        if (taskInfo.getTemplate() != null)
                            toolsVersion =
                                    taskInfo.getTemplate().getToolsVersion();
                        else
                            toolsVersion = taskInfo.getToolsVersion();

                        if (toolsVersion > 0) {
                            // The VirtualDiskInfo session uses the VC host name and the
                            // credentials from getVddkUsername and getVddkPassword.
                            String host =
                                this.workerServiceInst.getServerConnection().getUrl().getHost();
                            String username =
                                this.vcConnectInfo.getVddkUsername();
                            String password =
                                    this.vcConnectInfo.getVddkPassword();
                            logger.debug("Building a VirtualDiskInfo object with host " +
                                host + " and username " + username);
                            VirtualDiskInfo info =
                                new VirtualDiskInfo(host, username, password);
                            // From the new clone get the VMX file and build the spec path
                            String vmxPath =
                                newClone.getConfig().getFiles().getVmPathName();
                            // The spec path is dir/name.vmx?dcPath=...&dsName=..., where dsName is
                            // the source disk's datastore name. A .vmtx path is handled the same
                            // way, and anything else throws and is logged below.
                            Matcher vmx =
                                VmdkFile.vmxFilePath.matcher(vmxPath);
                            String vmxSpec = "";
                            if (vmx.find()) {
                                String vmxDirectory = vmx.group(2);
                                String vmxName = vmx.group(3);
                                vmxSpec =
                                        String.format("%s/%s.vmx?dcPath=%s&dsName=%s", vmxDirectory,
                                            vmxName,
                                            VcInventory.getDatacenterPath(this.datacenter),
                                            dsName);
                            } else {
                                Matcher vmtxMatcher =
                                    VmdkFile.vmtxFilePath.matcher(vmxPath);
                                // VMWARE Template Support
                                if (vmtxMatcher.find()) {
                                    String vmxDirectory = vmtxMatcher.group(2);
                                    String vmxName = vmtxMatcher.group(3);
                                    vmxSpec =
                                            String.format("%s/%s.vmx?dcPath=%s&dsName=%s", vmxDirectory,
                                                vmxName,
                                                VcInventory.getDatacenterPath(this.datacenter),
                                                dsName);
                                }
                            }
                            if ("".equals(vmxSpec)) {
                                throw new IllegalArgumentException(String.format("VmdkFile - Invalid Specification Path: %s",
                                    vmxSpec));
                            }
                            logger.debug(String.format("Setting the tools version (%d) on vmxSpec (%s)",
                                toolsVersion, vmxSpec));
                            info.setToolsVersion(vmxSpec, destDesc,
                                toolsVersion);
                            // Reloads the clone so its cached view reflects the disk change.
                            newClone.reload();
                        }
                    } catch (NoClassDefFoundError error) {
                        // Missing or unloadable native libraries are logged; the clone is still
                        // reported finished.
                        logger.error("Failed to initialize VirtualDiskInfo libraries",
                            error);
                    } catch (UnsatisfiedLinkError error) {
                        logger.error("Failed to load the VirtualDiskInfo libraries",
                            error);
                    } catch (Exception ex) {
                        logger.error("Failed to set the tools version on the VMDK file",
                            ex);
                    }
                } else {
                    // Reached for NFS or NFS41 destinations whose controller cannot move files;
                    // the descriptor is rewritten in place on the destination datastore's volume.
                    NtapController controller = vmdkFile.getController();
                    com.vmware.vim25.mo.Datastore ds =
                            (com.vmware.vim25.mo.Datastore)VcInventory.getMo(this.workerServiceInst,
                                vmdkFile.getDestDatastore());
                    String volAndQtreeName =
                        DatastoreUtil.getDSVolAndQtree(controller,
                            (NasDatastoreInfo)ds.getInfo());
                    // For [ds2] web01/web01_1.vmdk the directory is web01 and the file
                    // web01_1.vmdk, giving /vol/<volAndQtree>/web01/web01_1.vmdk.
                    Pattern vmdkDiskPathName =
                        Pattern.compile("\\[(.*)\\] ?(.*)/(.*)\\.vmdk$");
                    Matcher matcher = vmdkDiskPathName.matcher(destDesc);
                    if (matcher.find()) {
                        String directory = matcher.group(2);
                        String fileName =
                            String.format("%s.vmdk", matcher.group(3));
                        try {
                            synchronized (controller) {
                                String path =
                                    String.format("/vol/%s/%s/%s", volAndQtreeName,
                                        directory, fileName);
                                logger.debug("Creating VMDK Descriptor file: " +
                                    path);
                                vmdkFile.createVmdkDesc(path, fileName,
                                    controller);
                                newClone.reload();
                            }
                        } catch (Exception ex) {
                            logger.error("Failed to update the descriptor file",
                                ex);
                        }
                    } else
                        logger.warn("Could not find the disk path to update the VMDK descriptor");
                }
            }
            iKey++;
        }
    }


    /**
     * Balances fixed paths of LUNs on one controller across host paths reaching that controller's
     * FCP ports. LUNs whose fixed preferred path already reaches the controller are tallied per
     * target; the rest are switched to the least used live target, and the tallies are then evened
     * out.
     */
    static void hostBalanceFcpPaths(HostStorageSystem hostStorageSystem,
        NtapController controller,
        boolean is_3_5_host) throws RemoteException,
        ZapiException {
        // Disk names of the controller's datastores on this host, used to decide which LUNs belong
        // to the controller.
        List<String> disks =
            DatastoreUtil.getDatastoreDiskNamesOnController(hostStorageSystem,
                controller);

        List<String> wwpns = new ArrayList<String>();

        for (NtapFcpAdapter fcpAdapter :
             controller.getFcpAdapters()) {
            String wwpn = fcpAdapter.getPort();
            // Ports are stored without colons so they can be compared with Long.toHexString of a
            // path's WWN; case and leading zeros must match that form for a hit.
            wwpns.add(wwpn.replaceAll(":", ""));
        }

        // Target to LUNs whose fixed preferred path is on that target and reaches this controller.
        Map<String, List<HostMultipathInfoLogicalUnit>> targetPreferredPaths =
            new HashMap<String, List<HostMultipathInfoLogicalUnit>>();

        List<HostMultipathInfoLogicalUnit> needFixing =
            new ArrayList<HostMultipathInfoLogicalUnit>();

        for (HostMultipathInfoLogicalUnit mpioLun :
             hostStorageSystem.getStorageDeviceInfo().getMultipathInfo()
             .getLun()) {
            boolean validPath = false;

            // Later hosts own a LUN when any path name contains a controller disk name; 3.5 hosts
            // when the LUN id is itself in the list.
            if (!is_3_5_host) {
                HostMultipathInfoPath path[] = mpioLun.getPath();

                pathScan:

                for (HostMultipathInfoPath path1 : path) {
                    for (String diskName : disks) {
                        if (path1.getName().contains(diskName)) {
                            validPath = true;
                            break pathScan;
                        }
                    }
                }
            } else
                validPath = disks.contains(mpioLun.getId());

            if (validPath) {
                HostMultipathInfoLogicalUnitPolicy currentPolicy =
                    mpioLun.getPolicy();
                // Only Fixed policies have a preferred path to check; any other policy puts the
                // LUN on the fix list.
                if (currentPolicy instanceof HostMultipathInfoFixedLogicalUnitPolicy) {
                    String ppath =
                        ((HostMultipathInfoFixedLogicalUnitPolicy)currentPolicy).getPrefer();
                    logger.debug("lun " + mpioLun.getId() +
                        " is using a Fixed policy.  The preferred path is " +
                        ppath + ".");

                    // any path that goes to a port of this controller is approved...
                    // Find which paths are local
                    boolean foundCorrectPathSet = false;
                    for (HostMultipathInfoPath path :
                         mpioLun.getPath()) {
                        String target = null;
                        String wwpn = "NONE";
                        HostFibreChannelTargetTransport hfctt = null;
                        // 3.5 hosts group paths by vmhba target; later hosts use the whole path
                        // name, so each path is its own target.
                        if (is_3_5_host)
                            target = getVmhbaTargetName(path.getName());
                        else
                            target = path.getName();

                        if (path.getTransport() instanceof HostFibreChannelTargetTransport) {
                            hfctt =
                                    (HostFibreChannelTargetTransport)path.getTransport();
                            wwpn =
                                    Long.toHexString(hfctt.getPortWorldWideName());
                        } else {
                            logger.info("path " + path.getName() +
                                " is not a FCP path.");

                        }
                        if (target != null) {
                            // A path counts only if its target port WWN is one of this
                            // controller's ports; paths that are not Fibre Channel keep the NONE
                            // placeholder and never match.
                            if (wwpns.contains(wwpn)) {
                                if (targetPreferredPaths.containsKey(target) ==
                                    false)
                                    targetPreferredPaths.put(target,
                                        new ArrayList<HostMultipathInfoLogicalUnit>());
                                logger.debug("path " + target + " is wwpn " +
                                    wwpn + " which is on this controller (" +
                                    controller.getName() + ").");

                                // The LUN is tallied under a target only for the path that is its
                                // preferred one.
                                if (ppath.equals(path.getName())) {
                                    // Build a map of where the paths to this controller are attached
                                    targetPreferredPaths.get(target)
                                        .add(mpioLun);
                                    foundCorrectPathSet = true;
                                    logger.debug("lun " + mpioLun.getId() +
                                        " is using the preferred path " +
                                        ppath + " (target " + target +
                                        " wwpn " + wwpn + ") which is " +
                                        "on this controller (" + controller.getName() +
                                        ").");

                                }
                            }
                        } else
                            logger.error("path " + path.getName() +
                                " was null.  Perhaps getVmhbaTargetName failed?");
                    }
                    // A fixed LUN whose preferred path does not reach this controller gets moved.
                    if (foundCorrectPathSet == false) {
                        // Luns to fix...
                        needFixing.add(mpioLun);
                        logger.debug("lun " + mpioLun.getId() +
                            " is using the preferred path " + ppath +
                            " which requires changing.");
                    }

                } else {
                    // Luns using something other than Fixed
                    needFixing.add(mpioLun);
                    logger.debug("lun " + mpioLun.getId() + " is NOT using the " +
                        "fixed path and requires changing.");
                }
            } else
                logger.debug("Skipping " + mpioLun.getId() +
                    " because it is not " + "on this controller (" +
                    controller.getName() + ").");

        }

        // Change those Luns not using a preferred path to this controller, or not using fixed.
        for (HostMultipathInfoLogicalUnit fixMe : needFixing) {

            // find which target has the fewest number of luns whose preferred path
            // is local.
            int minPathCount = 0;
            String whereToAdd = null;
            Map<String, List<HostMultipathInfoLogicalUnit>> paths =
                new HashMap<String, List<HostMultipathInfoLogicalUnit>>();
            for (HostMultipathInfoPath path :
                 fixMe.getPath()) {

                String target = null;
                if (is_3_5_host) {
                    target = getVmhbaTargetName(path.getName());
                } else {
                    target = path.getName();
                }

                // Only targets already known to reach the controller are considered, and disabled
                // or dead paths are skipped.
                if (targetPreferredPaths.containsKey(target)) {
                    if (path.getPathState().equals("disabled") ||
                        path.getPathState().equals("dead"))
                        logger.warn("Skipping possible path (" + path.getName() +
                            ") because it is " +
                            path.getPathState() + ".");
                    else
                        paths.put(target,
                            targetPreferredPaths.get(target));
                }
            }
            // The least loaded target wins; on a tie the first one met in HashMap order is kept.
            // With counts T1 3 and T2 1, T2 is chosen.
            for (String target : paths.keySet()) {
                if (whereToAdd == null) {
                    minPathCount = paths.get(target).size();
                    whereToAdd = target;
                } else if (paths.get(target).size() < minPathCount) {
                    minPathCount = paths.get(target).size();
                    whereToAdd = target;
                }
            }
            // No live target means the LUN stays as it is.
            if (whereToAdd != null) {
                setFcpFixedPath(targetPreferredPaths, hostStorageSystem,
                    whereToAdd, fixMe);
            } else
                logger.info("Unable to set fixed path for " + fixMe.getId());

        }
        // Balance the locally accessible fixed paths.
        balanceFcpFixedPaths(targetPreferredPaths, hostStorageSystem);

    }

    /**
     * Balances the listed iSCSI LUNs: only LUNs with the same path count as the first listed one
     * are handled, fixed ones are tallied per vmhba target, and others are switched to fixed on
     * the least used target before the tallies are evened out.
     */
    static void hostBalanceIscsiPaths(HostStorageSystem hostStorageSystem,
        Set<String> serialNumbers) throws RemoteException {

        int paths = -1;
        Map<String, List<HostMultipathInfoLogicalUnit>> targetPreferredPaths =
            new HashMap<String, List<HostMultipathInfoLogicalUnit>>();

        List<HostMultipathInfoLogicalUnit> changeToFixed =
            new ArrayList<HostMultipathInfoLogicalUnit>();

        // Serial numbers not found on the host are dropped.
        List<String> luns = new ArrayList<String>();
        for (String serial : serialNumbers) {
            ScsiLun esxLun =
                DatastoreUtil.getScsiLun(serial, hostStorageSystem);
            if (esxLun != null)
                luns.add(esxLun.getCanonicalName());
        }


        for (HostMultipathInfoLogicalUnit mpioLun :
             hostStorageSystem.getStorageDeviceInfo().getMultipathInfo()
             .getLun()) {
            if (luns.contains(mpioLun.getId()) == true) {
                // The first LUN in range sets the expected path count; for example if it has 2
                // paths, a LUN with 4 is skipped.
                if (paths == -1)
                    paths = mpioLun.getPath().length;
                if (mpioLun.getPath().length != paths) {
                    logger.warn("Ignoring " + mpioLun.getId() +
                        " because it has " +
                        mpioLun.getPath().length +
                        " paths and the previous lun(s) had " + paths +
                        ".  Paths must be symmetrical.");

                } else {
                    HostMultipathInfoLogicalUnitPolicy currentPolicy =
                        mpioLun.getPolicy();
                    if (currentPolicy instanceof HostMultipathInfoFixedLogicalUnitPolicy) {
                        String ppath =
                            ((HostMultipathInfoFixedLogicalUnitPolicy)currentPolicy).getPrefer();
                        logger.debug(mpioLun.getId() +
                            " is using a Fixed policy.  The preferred path is " +
                            ppath + ".");

                        HostMultipathInfoPath[] pathA = mpioLun.getPath();
                        int length = pathA.length;
                        for (int i = 0; i < length; i++) {
                            HostMultipathInfoPath path = pathA[i];
                            // Targets come from the 3.5 path format; a name of another shape gives
                            // null and the path is ignored.
                            String target = getVmhbaTargetName(path.getName());
                            if (target != null) {
                                if (targetPreferredPaths.containsKey(target) ==
                                    false)
                                    targetPreferredPaths.put(target,
                                        new ArrayList<HostMultipathInfoLogicalUnit>());
                                // Only the preferred path adds the LUN to its target's tally.
                                if (path.getName().equals(ppath))
                                    targetPreferredPaths.get(target)
                                        .add(mpioLun);

                            }
                        }

                    } else {
                        changeToFixed.add(mpioLun);
                    }
                }
            } else
                logger.debug("Skipping " + mpioLun.getId() +
                    " because it is out of range.");
        }

        for (HostMultipathInfoLogicalUnit fixMe : changeToFixed) {
            // find which ISCSI target has the fewest number of luns whose preferred path
            // is local.
            int minPathCount = 0;
            String whereToAdd = null;

            // The target with the fewest tallied LUNs is chosen, first met on ties. With no
            // targets whereToAdd stays null and setIscsiFixedPath makes no change, since the LUN's
            // path count then differs from zero targets or there is no path to match.
            for (String target : targetPreferredPaths.keySet()) {
                if (whereToAdd == null) {
                    minPathCount = targetPreferredPaths.get(target).size();
                    whereToAdd = target;
                } else if (targetPreferredPaths.get(target).size() <
                    minPathCount) {
                    minPathCount = targetPreferredPaths.get(target).size();
                    whereToAdd = target;
                }
            }

            setIscsiFixedPath(targetPreferredPaths, hostStorageSystem,
                whereToAdd, fixMe);
        }
        // Balance the locally accessible fixed paths.
        balanceIscsiFixedPaths(targetPreferredPaths, hostStorageSystem);
    }

    /**
     * Moves one LUN at a time from the most loaded target to the least loaded while there is more
     * than one target, more than one LUN in total, and the counts differ by more than one; it
     * recurses after each successful move. Counts 4 and 1 become 3 and 2, then stop.
     */
    private static void balanceIscsiFixedPaths(Map<String, List<HostMultipathInfoLogicalUnit>> targetPaths,
        HostStorageSystem hostStorageSystem) throws HostConfigFault,
        NotFound,
        RuntimeFault,
        RemoteException {

        int totalTargets = 0;
        int maxPathCount = 0;
        String maxPath = null;
        int minPathCount = 0;
        String minPath = null;
        int targets = targetPaths.keySet().size();
        boolean changeMade = false;

        for (String target : targetPaths.keySet()) {
            totalTargets += targetPaths.get(target).size();
            if (maxPath == null) {
                maxPathCount = targetPaths.get(target).size();
                maxPath = target;
            } else if (targetPaths.get(target).size() > maxPathCount) {
                maxPathCount = targetPaths.get(target).size();
                maxPath = target;
            }
            if (minPath == null) {
                minPathCount = targetPaths.get(target).size();
                minPath = target;
            } else if (targetPaths.get(target).size() < minPathCount) {
                minPathCount = targetPaths.get(target).size();
                minPath = target;
            }
        }
        // Some controller are using 1 path.. Let's not abort.
        if (targets > 1 && totalTargets > 1 &&
            maxPathCount - minPathCount > 1) {
            // The first LUN of the busiest target is removed before the move is tried; if the move
            // fails it stays off the tallies and balancing ends.
            HostMultipathInfoLogicalUnit moveMe =
                targetPaths.get(maxPath).remove(0);
            changeMade =
                    setIscsiFixedPath(targetPaths, hostStorageSystem, minPath, moveMe);
        }
        if (changeMade) {
            balanceIscsiFixedPaths(targetPaths, hostStorageSystem);
        }
    }


    /**
     * Sets the LUN to fixed with the first path whose name contains the target and records it
     * under that target; returns false when the LUN's path count differs from the number of known
     * targets or no path matches.
     */
    private static boolean setIscsiFixedPath(
        Map<String, List<HostMultipathInfoLogicalUnit>> targetPaths,
        HostStorageSystem hostStorageSystem,
        String moveToPath, HostMultipathInfoLogicalUnit mpioLun) throws HostConfigFault,
                                                                        NotFound,
                                                                        RuntimeFault,
                                                                        RemoteException {
        if (mpioLun.getPath().length == targetPaths.keySet().size()) {
            for (HostMultipathInfoPath path :
                 mpioLun.getPath()) {
                if (path.getName().contains(moveToPath)) {
                    HostMultipathInfoLogicalUnitPolicy currentP =
                        mpioLun.getPolicy();
                    HostMultipathInfoFixedLogicalUnitPolicy fixed =
                        new HostMultipathInfoFixedLogicalUnitPolicy();
                    fixed.setPrefer(path.getName());
                    fixed.setPolicy("fixed");
                    if (currentP instanceof HostMultipathInfoFixedLogicalUnitPolicy)
                        logger.info("Current policy is " +
                            currentP.getPolicy() + " for " +
                            mpioLun.getId() + " (" +
                            ((HostMultipathInfoFixedLogicalUnitPolicy)currentP).getPrefer() +
                            " preferred). Changing to fixed with " +
                            path.getName() + " preferred.");
                    else
                        logger.info("Current policy is " +
                            currentP.getPolicy() + " for " +
                            mpioLun.getId() + ". Changing to fixed with " +
                            path.getName() + " preferred.");
                    hostStorageSystem.setMultipathLunPolicy(mpioLun.getId(),
                        fixed);
                    targetPaths.get(moveToPath).add(mpioLun);
                    return true;
                }
            }
        } else
            logger.warn("Unable to balance paths for " + mpioLun.getId() +
                " because it only has one path.");
        return false;
    }

    /**
     * Switches every listed LUN found on the host to round robin; serial numbers not found are
     * skipped.
     */
    private static void setRoundRobinPath(HostStorageSystem hostStorageSystem,
        Set<String> serialNumbers) throws HostConfigFault,
        NotFound,
        RuntimeFault,
        RemoteException {
        HostMultipathInfoLogicalUnitPolicy policy =
            new HostMultipathInfoLogicalUnitPolicy();
        policy.setPolicy("rr");
        logger.info("setRoundRobinPath: serialNumber size():" +
            serialNumbers.size());
        for (String serial : serialNumbers) {
            ScsiLun esxLun =
                DatastoreUtil.getScsiLun(serial, hostStorageSystem);
            if (esxLun != null) {
                hostStorageSystem.setMultipathLunPolicy(esxLun.getCanonicalName(),
                    policy);
            }
        }
        logger.info("finished for serial " + serialNumbers.toString());
    }


    /**
     * Same balancing as the iSCSI variant, but a failed move puts the LUN back at the end of the
     * busiest list and tries the next, stopping once the first failed LUN comes around again. For
     * a busiest list L1, L2 where only L2 can move: L1 fails and goes to the end, then L2 moves.
     */
    private static void balanceFcpFixedPaths(
        Map<String, List<HostMultipathInfoLogicalUnit>> targetPaths,
        HostStorageSystem hostStorageSystem) throws HostConfigFault,
                                                    NotFound,
                                                    RuntimeFault,
                                                    RemoteException {

        int totalTargets = 0;
        int maxPathCount = 0;
        String maxPath = null;
        int minPathCount = 0;
        String minPath = null;
        int targets = targetPaths.keySet().size();
        boolean changeMade = false;

        for (String target : targetPaths.keySet()) {
            totalTargets += targetPaths.get(target).size();
            if (maxPath == null) {
                maxPathCount = targetPaths.get(target).size();
                maxPath = target;
            } else if (targetPaths.get(target).size() > maxPathCount) {
                maxPathCount = targetPaths.get(target).size();
                maxPath = target;
            }
            if (minPath == null) {
                minPathCount = targetPaths.get(target).size();
                minPath = target;
            } else if (targetPaths.get(target).size() < minPathCount) {
                minPathCount = targetPaths.get(target).size();
                minPath = target;
            }
        }
        // Some controller are using 1 path.. Let's not abort.
        if (targets > 1 && totalTargets > 1 &&
            maxPathCount - minPathCount > 1) {

            boolean keepTrying = true;

            //Init the lun we will use to handle mpio luns that must be left unchanged.
            HostMultipathInfoLogicalUnit firstTry = null;

            // Ends on the first successful move or when a LUN already tried fails again; firstTry
            // is compared by key.
            while (changeMade == false && keepTrying) {
                HostMultipathInfoLogicalUnit moveMe =
                    targetPaths.get(maxPath).remove(0);
                changeMade =
                        setFcpFixedPath(targetPaths, hostStorageSystem, minPath,
                            moveMe);
                if (changeMade == false) {
                    if (firstTry == null)
                        firstTry = moveMe;
                    else if (moveMe.getKey().equals(firstTry.getKey()))
                        keepTrying = false;
                    targetPaths.get(maxPath).add(moveMe);

                }
            }
        }
        if (changeMade) {
            balanceFcpFixedPaths(targetPaths, hostStorageSystem);
        }
    }

    /**
     * Lists entries at the datastore root whose path contains dirName, for example web01, web01_1
     * and oldweb01 for web01; the contains test is case-sensitive. Returns an empty list unless
     * waitOnTask reports success.
     */
    List<String> findMatchingDirNames(com.vmware.vim25.mo.Datastore datastore,
        String dirName) throws RemoteException {
        List<String> dirs = new ArrayList<String>();
        // No file details are requested; only paths are used.
        FileQueryFlags fqf = new FileQueryFlags();
        fqf.setFileOwner(false);
        fqf.setFileSize(false);
        fqf.setFileType(false);
        fqf.setModification(false);

        HostDatastoreBrowserSearchSpec hdbss =
            new HostDatastoreBrowserSearchSpec();
        hdbss.setDetails(fqf);
        hdbss.setSearchCaseInsensitive(true);
        hdbss.setSortFoldersFirst(false);
        hdbss.setQuery(new FolderFileQuery[] { });

        HostDatastoreBrowser hdb = datastore.getBrowser();

        // The search path is the bracketed datastore name alone, so only entries at the datastore
        // root are listed.
        Task task =
            hdb.searchDatastore_Task("[" + datastore.getInfo().getName() + "]",
                hdbss);
        String taskStatus = VcInventory.waitOnTask(task);
        if (taskStatus == "success") {
            HostDatastoreBrowserSearchResults searchResult =
                (HostDatastoreBrowserSearchResults)task.getTaskInfo()
                .getResult();
            for (FileInfo file : searchResult.getFile()) {
                String dir = file.getPath();
                if (null != dir) {
                    if (dir.contains(dirName)) {
                        logger.debug("findMatchingDirNames search returned:" +
                            dir);
                        dirs.add(dir);
                    }
                }
            }
        }
        return dirs;
    }

    /**
     * Returns the leading dotted number, 6 for 6.7.0; anything unparsable gives 3.
     */
    private int getProductVersion(String version) {
        int returnMe = 3;

        String[] digits = version.split("\\.");
        try {
            returnMe = Integer.parseInt(digits[0]);
        } catch (Exception e) {
            logger.error("getProductVersion: hit exception " + e.getMessage());
        }
        return returnMe;
    }

    /**
     * Tries each path whose name contains the target, setting it as the fixed preferred path; the
     * first successful change is recorded under that target and returns true, while failures are
     * logged and the next matching path is tried.
     */
    private static boolean setFcpFixedPath(
        Map<String, List<HostMultipathInfoLogicalUnit>> targetPaths,
        HostStorageSystem hostStorageSystem,
        String moveToPath, HostMultipathInfoLogicalUnit mpioLun) throws HostConfigFault,
                                                                        NotFound,
                                                                        RuntimeFault,
                                                                        RemoteException {
        for (HostMultipathInfoPath path :
             mpioLun.getPath()) {
            if (path.getName() != null) {
                if (path.getName().contains(moveToPath)) {
                    HostMultipathInfoLogicalUnitPolicy currentP =
                        mpioLun.getPolicy();
                    HostMultipathInfoFixedLogicalUnitPolicy fixed =
                        new HostMultipathInfoFixedLogicalUnitPolicy();
                    fixed.setPrefer(path.getName());
                    fixed.setPolicy("fixed");
                    if (currentP instanceof HostMultipathInfoFixedLogicalUnitPolicy)
                        logger.info("Current policy is " +
                            currentP.getPolicy() + " for " +
                            mpioLun.getId() + " (" +
                            ((HostMultipathInfoFixedLogicalUnitPolicy)currentP).getPrefer() +
                            " preferred). Changing to fixed with " +
                            path.getName() + " preferred.");
                    else
                        logger.info("Current policy is " +
                            currentP.getPolicy() + " for " +
                            mpioLun.getId() + ". Changing to fixed with " +
                            path.getName() + " preferred.");
                    try {
                        hostStorageSystem.setMultipathLunPolicy(mpioLun.getId(),
                            fixed);
                        targetPaths.get(moveToPath).add(mpioLun);
                        return true;
                    } catch (Exception e) {
                        logger.error("Set Multipath Lun Policy to fixed failed.",
                            e);
                    }
                }
            }
        }
        return false;

    }

}
