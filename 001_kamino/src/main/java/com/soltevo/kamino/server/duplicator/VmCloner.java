package com.soltevo.kamino.server.duplicator;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.nvpf.api.model.common.Generated;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.vmware.vijava.vim25.ManagedObjectReference;
import com.vmware.vijava.vim25.VirtualDevice;
import com.vmware.vijava.vim25.mo.CustomFieldsManager;
import com.vmware.vijava.vim25.mo.CustomizationSpecManager;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.FileManager;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.TaskManager;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <p>
 * A VM Provisioner. Uses VMware APIs to provision multiple VMs based on a collection of input parameters.
 * </p>
 */
@Generated(message = "")
public class VmCloner {

    private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

    public static String prodName = messages.getString("vmCloner.provisioningAndCloningCapability");
    public static String version = BuildInfo.getBuildVersion();
    public static final String eVersion = "0910291127";
    public static final String nvpfExtKey = "com.soltevo.nvpf";
    public static final String kaminoExtKey = "com.soltevo.kamino";

    public static final String VM_CLONER_TASK_NAME = "RapidCloneVirtualMachine";
    public static final String VM_DEPLOY_TASK_NAME = "RedeployVirtualMachines";

    public static final String VM_NDMP_SUBTASK_NAME = "InitialCopyOfImage";
    public static final String VM_NDMP2_SUBTASK_NAME = "ControllerCopy";
    public static final String VM_KILL_SUBTASK_NAME = "DatastoreDeallocation";
    public static final String VMDK_SUBTASK_NAME = "FlexCloneVirtualDisks";
    public static final String IMPORT_FILE_TASK_NAME = "ImportFileCreation";
    public static final String DATASTORE_ALLOCATE_TASK_NAME = "DatastoreAllocation";
    public static final String DATASTORE_PROP_CHANGE_TASK_NAME = "DatastorePropChange";
    public static final String VM_SPACE_RECLAMATION_TASK_NAME = "SpaceReclaimVirtualMachines";
    public static final String DISTRIBUTION_TASK_NAME = "DistributeVirtualMachines";
    public static final String SYNCHRONIZE_TASK_NAME = "SynchronizeDatastore";
    public static final String DATASTORE_MOUNT_TASK_NAME = "MountDatastores";
    public static final String FLEXVOL_CREATE_TASK_NAME = "FlexVolCreate";
    public static final String DATASTORE_EXPAND_TASK_NAME = "DatastoreExpand";
    public static final String MOUNT_DATASTORE_ON_MULTIPLE_HOSTS_TASK_NAME = "MountDatastoreOnMultipleHosts";

    public static String VM_CLONER_TASK_ID;
    public static String VM_DEPLOY_TASK_ID;
    public static String VM_NDMP_SUBTASK_ID;
    public static String VM_NDMP2_SUBTASK_ID;
    public static String VM_KILL_SUBTASK_ID;
    public static String VMDK_SUBTASK_ID;
    public static String IMPORT_FILE_TASK_ID;
    public static String DATASTORE_ALLOCATE_TASK_ID;
    public static String DATASTORE_PROP_CHANGE_TASK_ID;
    public static String VM_SPACE_RECLAMATION_TASK_ID;
    public static String DISTRIBUTION_TASK_ID;
    public static String SYNCHRONIZE_TASK_ID;
    public static String DATASTORE_MOUNT_TASK_ID;
    public static String FLEXVOL_CREATE_TASK_ID;
    public static String DATASTORE_EXPAND_TASK_ID;
    public static String MOUNT_DATASTORE_ON_MULTIPLE_HOSTS_TASK_ID;

    static {
        updateTaskIds(false);
    }

    public static String ALIGNMENT_WARNING_MESSAGE = "AlignmentWarningMessage";

    public static String OLD_CUST_SOURCE = "NetApp.Source";
    public static String OLD_CUST_GROUP = "NetApp.GroupID";
    public static String OLD_CUST_CUST_SPEC = "NetApp.CustSpec";
    public static String OLD_CUST_DEPLOY = "NetApp.Deployed";
    public static String CUST_SOURCE = "PnC.Source";
    public static String CUST_GROUP = "PnC.GroupID";
    public static String CUST_CUST_SPEC = "PnC.CustSpec";
    public static String CUST_DEPLOY = "PnC.Deployed";
    public static String CUST_CUST_VMNAME_TAG = ".:!";

    private static final Pattern vmdkSufix = Pattern.compile("\\.vmdk$");

    public enum ZapiFileCmd {
        NDMP,
        CLONE,
        MV
    };

    int cloneRequests = 0;

    private volatile KaminoSemaphore allStop = new KaminoSemaphore();
    ThreadGroup esxHostThreads;

    private final ExecutorService exePool;
    private static final Logger logger = Logger.getLogger(VmCloner.class);

    private ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();

    Map<String, Integer> custFields;

    private VcConnectionManager vcConnectionMgr;
    private ServiceInstance serviceInst;
    private Datacenter datacenter;
    private CustomizationSpecManager custSpecMgr;
    private CustomFieldsManager custFieldMgr;
    private FileManager fileMgr;
    private TaskManager taskMgr;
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

    private Set<Task> zapiCopyTasks = new HashSet<Task>();
    private Set<Task> cloneTasks = new HashSet<Task>();
    private Task cloneTask = null;
    private ArrayBlockingQueue<String> taskIdQueue;

    boolean esx35Found = false;

    int lastReDeployProgress = 0;

    private Map<String, NtapController> redeployDirs;

    ManagedObjectReference snapshotMOR = null;
    private boolean cloneUsedVCenterCloneForInitialCopy = false;
    private boolean cloneUsedVCenterCloneForOtherCopy = false;
    private boolean cloneUsedNDMP = false;
    private boolean cloneArtificiallySlowed = false;
    private static final String NFS41 = "NFS41";

    private String nfsType = "NFS";

    public static final String DATACENTER = "Datacenter";
    public static final String CLUSTER = "ClusterComputeResource";
    public static final String COMPUTE = "ComputeResource";
    public static final String HOST = "HostSystem";
    public static final String RESOURCE_POOL = "ResourcePool";
    public static final String VIRTUAL_APP = "VirtualApp";

    public static final String VMDK_DESCRIPTOR = "(?i)[^flat-]\\.vmdk$";
    public static final String VMDK_FULLPATH = "(?i)\\[(.*)\\] ?(.*)/(.*)hd(.*)\\.vmdk$";
    public static final String VMDK_DISK_PATH = "\\[(.*)\\] ?(.*)/(.*)\\.vmdk$";
    public static final String MORREF = "(.*):(.*)";

    private LinkedBlockingQueue<TaskRequest> workToDo;
    private ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands;
    private ArrayBlockingQueue<ManagedObjectReference> finishedQueue;

    /**
     * Constuct a VM Provisioner, ready for business.
     *
     * @param vcConnectionMgr
     *            Simple utlility for managing VC connections.
     *
     * @throws IllegalStateException
     *             Declared for callers of the constructor.
     */
    public VmCloner(VcConnectionManager vcConnectionMgr) throws IllegalStateException {
        logger.debug("Enter VmCloner :" + vcConnectionMgr);
        this.vcConnectionMgr = vcConnectionMgr;
        this.serviceInst = vcConnectionMgr.getServiceInstance();
        this.vcConnectionMgr = vcConnectionMgr;

        if (BuildInfo.getBuildVersion() != null && BuildInfo.getBuildDate() != null) {
            logger.info("=-=-= " + "VmCloner Version: " + BuildInfo.getBuildVersion() + " Date: " + BuildInfo.getBuildDate() + "=-=-=");
            version = BuildInfo.getBuildVersion();
        } else {
            logger.info("=-=-= " + "VmCloner Version: " + version + "(" + eVersion + ")" + " =-=-=");
        }

        logger.debug("Create VC Managers.");
        this.custSpecMgr = serviceInst.getCustomizationSpecManager();
        this.fileMgr = serviceInst.getFileManager();
        this.taskMgr = serviceInst.getTaskManager();
        this.custFieldMgr = serviceInst.getCustomFieldsManager();
        this.vNets = Sets.newHashSet();
        this.datastoreName2MOR = Maps.newHashMap();
        this.vcUname = serviceInst.getSessionManager().getCurrentSession().getUserName();

        UserPreferences.getInstance().loadPreferences();

        try {
            VcInventory.updateExtensionTask(serviceInst, version);
        } catch (Exception e) {
            bailOut(messages.getString("vmCloner.extentionError") + kaminoExtKey, e);
        }

        this.custFields = VcInventory.getCustFieldMap(custFieldMgr);

        exePool = Executors.newFixedThreadPool(UserPreferences.getInstance().getCopyThreads(), new Utils2.KaminoThreadFactory(
                "VmClonerPool"));
        hostCloneUse = Maps.newHashMap();

    }

    /**
     * Redeploys a number of VMs based on a clone source and other inputs.
     *
     * @param deploySpec
     *            Config pulled from the NVPI request and package to be used to make the redeploy.
     * @throws com.soltevo.kamino.data.ZapiException
     *             If the redeploy fails.
     */
    public void redeployVMs(CloneSpec deploySpec) throws ZapiException {
        redeployVMs(deploySpec, null);
    }

    /**
     * Redeploys a number of VMs based on a clone source and other inputs. The queue allows communication with the task.
     *
     * @param deploySpec
     *            Config pulled from the NVPI request and package to be used to make the redeploy.
     *
     * @param taskIdQueue
     *            Queue for communication with an asynchronous task.
     *
     * @throws com.soltevo.kamino.data.ZapiException
     *             If the redeploy fails.
     */
    public void redeployVMs(CloneSpec deploySpec, ArrayBlockingQueue<String> taskIdQueue) throws ZapiException {
        try {
            redeploy(deploySpec, taskIdQueue);
        } catch (KaminoException ke) {
            if (ke.isBailOutDone()) {
                throw new ZapiException(ke);
            }
            bailOut(ke.getMessage() + " Note: An unexpected exception has occurred.  Redeploy threw KaminoException that still required cleanup, bailing out of redeployVMs.", ke);
        } catch (Exception e) {
            bailOut(messages.getString("vmCloner.anExceptionHasOccurred"), e);
        } finally {
            vcConnectionMgr.cleanUp();
        }
        logger.info("redeploy finished executing.");
    }

    /**
     * Clones a number of VMs based on a clone source and other inputs.
     *
     * @param cloneSpec
     *            Config pulled from the NVPI request and package to be used to make the clone.
     * @throws com.soltevo.kamino.data.ZapiException
     *             If the cloning fails.
     */
    public void createClones(CloneSpec cloneSpec) throws ZapiException {
        createClones(cloneSpec, null);
    }

    /**
     * Clones a number of VMs based on a clone source and other inputs. The queue allows communication with the task.
     *
     * @param cloneSpec
     *            Config pulled from the NVPI request and kPackage to be used to make the clone.
     * @param taskIdQueue
     *            Queue for communication with an asynchronous task.
     * @throws com.soltevo.kamino.data.ZapiException
     *             If the cloning fails.
     */
    public void createClones(CloneSpec cloneSpec, ArrayBlockingQueue<String> taskIdQueue) throws ZapiException {
        try {
            create(cloneSpec, taskIdQueue);
        } catch (KaminoException ke) {
            if (ke.isBailOutDone()) {
                throw new ZapiException(ke);
            }
            bailOut(ke.getMessage() + " Note: An unexpected exception has occurred.  Create threw KaminoException that still required cleanup, bailing out of createClones.", ke);
        } catch (Exception e) {
            bailOut(messages.getString("vmCloner.unexpectedExceptionOccurred"), e);
        } finally {
            vcConnectionMgr.cleanUp();
        }
        logger.info("createClones finished executing.");
    }

}
