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
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualMachine;
import java.util.ArrayList;
import java.util.Collections;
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
import com.google.common.collect.Lists;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.spec.SpecUtil;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.offtap.data.NtapFiler;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.util.MorUtil;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import com.google.common.collect.ArrayListMultimap;
import com.soltevo.kamino.data.Initiator;
import com.soltevo.kamino.data.LoggerLogLevel;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedObject;
import java.util.UUID;
import com.soltevo.kamino.server.jzapi.OnTapVersionUtil;
import com.vmware.vim25.CustomizationFault;
import com.vmware.vim25.CustomizationGuiRunOnce;
import com.vmware.vim25.CustomizationGuiUnattended;
import com.vmware.vim25.CustomizationIdentification;
import com.vmware.vim25.CustomizationLinuxPrep;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSysprep;
import com.vmware.vim25.CustomizationSysprepText;
import com.vmware.vim25.CustomizationUserData;
import com.vmware.vim25.NotFound;
import com.google.common.collect.Multimap;
import com.soltevo.kamino.server.spec.RequestSpec;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Matcher;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.vim25.VirtualMachineRelocateTransformation;
import java.util.TreeSet;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapDataVServer;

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



    private void redeploy(CloneSpec cloneSpec, ArrayBlockingQueue<String> taskIdQueue)
      throws Exception {

      Date today = new Date();
      String deployTime = DateFormat.getDateTimeInstance().format(today);
      repoName = "ntap_rcu" + Long.toString(today.getTime());
      StringBuilder message = new StringBuilder("Provisioning Capability (redeploy) v"
          + version + ":");

      message.append("\n vcUserId: " + vcUname);
      message.append("\n VMware Version:" + serviceInst.getAboutInfo().getVersion()
          + " Build: " + serviceInst.getAboutInfo().getBuild()
          + " API: " + serviceInst.getAboutInfo().getApiVersion());
      logger.debug(message.toString());

      dumpSpec(cloneSpec);

      //Get the latest clone image
      templateInfo = new VmCloneSource(cloneSpec,vcConnectionMgr.getServiceInstance(), serviceInst);


      //Make sure we got a valid managed object
      if (templateInfo == null) {
          bailOut(messages.getString("vmCloner.errorGettingVMOrTemplateWithMORef")
                  + cloneSpec.getTemplateMoref());
      }

      if (masterTask == null) {
          createMasterTask(VM_DEPLOY_TASK_ID);
      }

      /* Add the cctMor to a queue to be used to find the clone (task) */
      if (taskIdQueue != null) {
          ManagedObjectReference cctMor = masterTask.getMOR();
          String tosend = cctMor.getType() + ":" + cctMor.get_value();
          logger.info("Sending " + tosend + " to message queue named taskIdQueue");
          taskIdQueue.add(tosend);
      }

      //Check for null clone list
      SpecUtil.notNull(cloneSpec.getClones(), "Clones");

      //Confirm there are targets 
      if (cloneSpec.getClones().isEmpty()) {
          logger.error("No clones in list.");
          bailOut(messages.getString("vmCloner.noClonesInList"));
      }

      //Update the ControllerManager, just in case
      Collection<NtapController> controllers = controllerManager.getControllers();

      if (controllers.isEmpty()) {
          bailOut(messages.getString("vmCloner.noControllerInfoFound"));
      }
      else {
          for (NtapController controller : controllers) {
              try {
                  controllerManager.updateAggregates(controller.getId());
                  controllerManager.updateVolumes(controller.getId());
              }
              catch (Exception ex) {
                  logger.warn("The filer failed to load the aggrs/volumes properly", ex);
              }
          }
      }
      logger.debug("Finished loading controller info.");
      //Get Source sparse files
      TreeMap<Integer, VmdkFile> sourceVmdks = getVmDisks(templateInfo.getDevice());
      logger.debug("Finished loading source file info.");
      try {
          lastReDeployProgress = VcInventory.updateTask(1, masterTask);
      } catch (CancellationException ise) {
          bailOut(messages.getString("vmCloner.canceled"), ise);
      }

      //Get Target files
      Map<VirtualMachine, Map<Integer, VmdkFile>> targets = new HashMap<VirtualMachine, Map<Integer, VmdkFile>>();
      VirtualMachine target = null;
      for (VmSpec vmSpec : cloneSpec.getClones().values()) {
          target = null;
          try {
              target = (VirtualMachine) VcInventory.getMo(serviceInst,vmSpec.getVmMoref());
          } catch (Exception e) {
              logger.error("Unable to get VirtualMachine from " + vmSpec.getVmMoref());
          }
          if (target != null) {
              try {
                  targets.put(target, getVmDisks(target.getConfig().getHardware().getDevice()));
              } catch (Exception e) {
                  logger.error("Unable to get device info for " + target.getName());
              }
          } else {
              logger.error("Failed to get VirtualMachine from " + vmSpec.getVmMoref());
          }
      }
      int totalVms = targets.keySet().size();
      logger.debug("Finished shutting down target vms.");
      try {
          lastReDeployProgress = VcInventory.updateTask(4, masterTask);
      } catch (CancellationException ise) {
          bailOut(messages.getString("vmCloner.canceled"), ise);
      }

      //Get Source file controllers
      for (VmdkFile sourceFile : sourceVmdks.values()) {
          updateController(sourceFile);
      }
      logger.debug("Finished updating controllers with source file info.");
      try {
          lastReDeployProgress = VcInventory.updateTask(5, masterTask);
      } catch (CancellationException ise) {
          bailOut(messages.getString("vmCloner.canceled"), ise);
      }
      Map<ManagedObjectReference,NtapController> datastoreController = Maps.newHashMap();

      List<VirtualMachine> removeVms = Lists.newArrayList();
      //Find the physical locations of available targets and mark targets on non-NFS datastores for removal
      try {
          lastReDeployProgress = VcInventory.updateTask(6, masterTask);
      } catch (CancellationException ise) {
          bailOut(messages.getString("vmCloner.canceled"), ise);
      }
      redeployDirs = Maps.newHashMap();
      boolean shouldUseClone = false;
      int vmCntr = 0;
      ManagedObjectReference destDatastore = null;
      VmdkFile.FileLocation destFileLocation = null;
      for (VirtualMachine target2 : targets.keySet()) {
          vmCntr++;
          for (VmdkFile targetFile : targets.get(target2).values()) {
              if (!targetFile.getDsType().equals(VmdkFile.DatastoreType.NFS)) {
                  removeVms.add(target2);
                  logger.error(target2.getName() + " had a vmdk on a datastore that was not NFS.");
                  break;
              }

              updateController(targetFile, datastoreController);

              //Set source and destination files
              for (VmdkFile sourceFile : sourceVmdks.values()) {
                  if (sourceFile.getController() == null) {
                      //We failed to get a controller, so we'll use native clone
                      shouldUseClone = true;
                  }
                  else {
                      if (sourceFile.getController() instanceof NtapFiler) {
                          NtapFiler ntapFiler = (NtapFiler)sourceFile.getController();
                          if (ntapFiler.isVfiler()) {
                              //The source file is on a vFiler, so we'll use native clone copies first
                              shouldUseClone = true;
                          }
                      }
                      else if (!sourceFile.getController().isNdmpCapable()) {
                          //The source filer doesn't support ndmpcopy
                          logger.info(new StringBuilder().append("One of the source files (").append(sourceFile.getFileName())
                              .append(") is on a filer that doesn't support ndmpcopy. ")
                              .append("Using native clone for first clone.").toString());
                          shouldUseClone = true;
                      }
                  }
                  if (targetFile.getControllerKey().equals(sourceFile.getControllerKey()) &&
                      targetFile.getUnitNumber().equals(sourceFile.getUnitNumber())) {

                      //we found the target, so if we end up needing to create more destinations, use this one
                      sourceFile.incrDatastore(targetFile.getDatastore());
                      destDatastore = targetFile.getDatastore();

                      //populate the 'destination location' property
                      if (sourceFile.getDsType().equals(VmdkFile.DatastoreType.VMFS)) {
                          shouldUseClone = true;
                          sourceFile.setDestDatastoreLocation(
                              targetFile.getDatastore(), VmdkFile.FileLocation.OTHER);
                          logger.trace(sourceFile.getFileName() + " is on VMFS.  This will cause the initial copies to use native clone.");
                          destFileLocation = VmdkFile.FileLocation.OTHER;
                      } else {
                          if (targetFile.getController() == null) {
                              bailOut("Unable to determine storage location.  See logs for more details", new ZapiException(messages.getString("vmCloner.couldNotDetermineVolumePath")));
                          }
                          if (targetFile.getController().equals(sourceFile.getController())) {
                              if (targetFile.getVol().equals(sourceFile.getVol())) {
                                  sourceFile.setDestDatastoreLocation(
                                      targetFile.getDatastore(), VmdkFile.FileLocation.SAME_VOL);
                                  destFileLocation = VmdkFile.FileLocation.SAME_VOL;
                              } else {
                                  sourceFile.setDestDatastoreLocation(
                                      targetFile.getDatastore(), VmdkFile.FileLocation.SAME_CONTROLLER);
                                  destFileLocation = VmdkFile.FileLocation.SAME_CONTROLLER;
                              }
                          } else {
                              sourceFile.setDsType(VmdkFile.DatastoreType.VMFS);
                              sourceFile.setDestDatastoreLocation(
                                  targetFile.getDatastore(), VmdkFile.FileLocation.OTHER);
                              if (sourceFile.getDsType().equals(VmdkFile.DatastoreType.VMFS)) {
                                  shouldUseClone = true;
                                  logger.trace(sourceFile.getFileName() + " is on a different controller.  This will cause the initial copies to use native clone.");
                              }
                          }
                      }
                  } else {
                      logger.trace("stop");
                  }

              }
          }

          lastReDeployProgress = VcInventory.updateTask(vmCntr, totalVms, 7, 10, 17, lastReDeployProgress, masterTask);
      }
      //Some disks may not have target files
      //Assign clones to the datastore of one of the targets
      for (VmdkFile sourceFile : sourceVmdks.values()) {
          if (sourceFile.getDestLocations().isEmpty()) {
              sourceFile.incrDatastore(destDatastore);
              sourceFile.setDestDatastoreLocation(destDatastore, destFileLocation);
          }
      }

      for (VirtualMachine vm : removeVms) {
          logger.warn("Removing " + vm.getName() + " because it has files on VMFS volume(s).");
          targets.remove(vm);
      }
      logger.debug("Finished removing VMs with parts on VMFS.");
      if (targets.isEmpty()) {
          bailOut(messages.getString("vmCloner.noClonesLeftToRedeploy"));
      }

      if (templateInfo.hasSnapshot()) {
          shouldUseClone = true;
          logger.info(templateInfo.getName() + " has a snapshot.  This will cause the initial copies to use native clone.");
      } else if (templateInfo.isPoweredOn()) {
          shouldUseClone = true;
          logger.info(templateInfo.getName()
              + " is powered on.  This will cause the initial copies to use native clone.");
      }
      String useThisHost = null;
      List<Host> allHosts = Lists.newArrayList();
      List<String> hosts = Lists.newArrayList();
      try {
          datacenter = VcInventory.getDatacenter(templateInfo.getVirtualMachine().getParent());
          if (datacenter == null) {
              ManagedObjectReference hostMor = templateInfo.getVirtualMachine().getSummary().getRuntime().getHost();
              datacenter = VcInventory.getDatacenter(VcInventory.getMe(serviceInst,
                      hostMor.getType() + ":" + hostMor.get_value()));
              if (datacenter == null) {
                  throw new IllegalStateException("Unable to get datacenter");
              }
          }
          containerMoref = datacenter.getMOR().getType() + ":" + datacenter.getMOR().get_value();
          allHosts = EsxHostTaskManager.getQualifiedHosts(serviceInst, datacenter, false);

          for (Host host : allHosts) {
              if (host.isHealthy()) {
                  if (host.getVersion() == Host.HostVersion.VERSION_4) {
                      useThisHost = host.getMorValue();
                  } else {
                      if (host.getVersion() == Host.HostVersion.VERSION_3_5) {
                          esx35Found = true;
                      }
                      if (useThisHost == null) {
                          useThisHost = host.getMorValue();
                      }
                  }
                  hosts.add(host.getMorValue());
                  hostCloneUse.put(host.getMorValue(), 0);
              }
          }
      } catch (InvalidProperty e) {
          bailOut(messages.getString("vmCloner.invalidPropertyErrorLookingSpec"), e);
      } catch (RuntimeFault e) {
          bailOut(messages.getString("vmCloner.remoteExceptionLookingForSpec"), e);
      } catch (RemoteException e) {
          bailOut(messages.getString("vmCloner.remoteExceptionLookingForSpec"), e);
      }

      ManagedEntity me = VcInventory.getMe(serviceInst, "HostSystem" + ":" + useThisHost);
      HostSystem hostSystem;
      hostSystem = (HostSystem) me;
      templateInfo.setHost(hosts, hostSystem,useThisHost);
      logger.debug("Finished getting hosts.");
      try {
          lastReDeployProgress = VcInventory.updateTask(18, masterTask);
      } catch (CancellationException ise) {
          bailOut(messages.getString("vmCloner.canceled"), ise);
      }

      boolean needToClone = false;

      for (VmdkFile sourceFile : sourceVmdks.values()) {
          for (ManagedObjectReference lookAheadMOR : sourceFile.getDestLocations().keySet()) {
              if (null == sourceFile.getDestLocation(lookAheadMOR) || shouldUseClone
                  || (!sourceFile.getDestLocation(lookAheadMOR).equals(VmdkFile.FileLocation.SAME_VOL)
                  && !sourceFile.getDestLocation(lookAheadMOR).equals(VmdkFile.FileLocation.SAME_CONTROLLER))) {

                  sourceFile.addNativeCloneRequired(lookAheadMOR);
                  needToClone = true;
              }
          }
      }

      try {
          lastReDeployProgress = VcInventory.updateTask(19, masterTask);
      } catch (CancellationException ise) {
          bailOut(messages.getString("vmCloner.canceled"), ise);
      }
      CompletionService<VirtualMachine> cloneCompletion = new ExecutorCompletionService<VirtualMachine>(exePool);

      int x = 0;
      while (needToClone) {
          final Collection<VmdkFile> theseVmdkFiles = Lists.newArrayList(); //Passed to the clone thread
          final Map<VmdkFile, ManagedObjectReference> copiedAsPartOfClone = Maps.newHashMap();
          needToClone = false;
          for (VmdkFile sourceFile : sourceVmdks.values()) {
              if (!sourceFile.getNativeCloneRequired().isEmpty()) { //We need a clone from earlier
                  needToClone = true;
                  sourceFile.setDestDatastore((ManagedObjectReference) sourceFile.getNativeCloneRequired().remove(0));
                  if (sourceFile.getDestDatastores().contains(sourceFile.getDestDatastore())) {
                      sourceFile.getDestDatastores().remove(sourceFile.getDestDatastore());
                  }
              } else if (!sourceFile.getDestDatastores().isEmpty()) { //We already copied this to an NFS datastore, so let's use that as the source in the clone.
                  copiedAsPartOfClone.put(sourceFile, sourceFile.getDestDatastores().get(0));
              }
              theseVmdkFiles.add(new VmdkFile(sourceFile.getDiskId(), sourceFile.getDatastore(), sourceFile.getDestDatastore()));
          }

          if (needToClone) {
              if (!copiedAsPartOfClone.isEmpty()) {
                  for (VmdkFile source : copiedAsPartOfClone.keySet()) {
                      source.getDestDatastores().remove(copiedAsPartOfClone.get(source));
                  }
              }
              final String thisCloneName = repoName + x;
              cloneCompletion.submit(new Callable<VirtualMachine>() {
                  @Override
                  public VirtualMachine call() {
                      final VirtualMachine newClone = createClone(hostSystem, hosts, theseVmdkFiles, thisCloneName, "sparse");
                      return newClone;
                  }
              });
              x++;
          }
      }

      try {
          lastReDeployProgress = VcInventory.updateTask(20, masterTask);
      } catch (CancellationException ise) {
          bailOut(messages.getString("vmCloner.canceled"), ise);
      }

      for (int y = 1; y <= x; y++) {
          Future<VirtualMachine> f = null;
          try {
              while (f == null) {
                  f = cloneCompletion.poll(10, TimeUnit.SECONDS);
                  if (f == null) {
                      try {
                          VcInventory.updateTask(411, masterTask);
                      } catch (CancellationException ise) {
                          bailOut(messages.getString("vmCloner.canceled"), ise);
                      }
                  }
                  else {
                      try {
                          try {
                              VcInventory.updateTask(411, masterTask);
                          } catch (CancellationException ise) {
                              bailOut(messages.getString("vmCloner.canceled"), ise);
                          }
                          tempClone = f.get();

                          if (tempClone == null) {
                              bailOut(messages.getString("vmCloner.tempCloneWasNullAfterCreate"));
                          }
                          TreeMap<Integer, VmdkFile> postCloneVmdkFiles = getVmDisks(tempClone.getConfig().getHardware().getDevice());

                          String vmNum = String.format("%04dhd", 0);
                          //Now move the clones
                          int diskNum = 0;
                          for (VmdkFile postCloneVmdkFile : postCloneVmdkFiles.values()) {
                              Datastore targetDatastore = (Datastore) VcInventory.getMo(serviceInst, postCloneVmdkFile.getDatastore());
                              postCloneVmdkFile.setDsType(VmdkFile.DatastoreType.NFS);
                              postCloneVmdkFile.setLocation(VmdkFile.FileLocation.SAME_VOL);
                              postCloneVmdkFile.setDestDatastore(postCloneVmdkFile.getDatastore());
                              postCloneVmdkFile.setDestDatastoreProto(DatastoreProtocol.NFS);
                              postCloneVmdkFile.setDestDatastoreName(targetDatastore.getName());
                              postCloneVmdkFile.setNumDestDatastores(1);
                              postCloneVmdkFile.setController(datastoreController.get(postCloneVmdkFile.getDatastore()));
                              postCloneVmdkFile.setDestVolQtreePathName(postCloneVmdkFile.getVolAndQtree());

                              String shortDestName = vmNum + String.format("%04d", diskNum);

                              VmdkFile firstFile = moveOrCopyVmdk(postCloneVmdkFile, repoName, shortDestName, false);
                              checkAlignment(postCloneVmdkFile, firstFile);

                              //Set the description if it didn't come from above
                              if (sourceVmdks.get(diskNum).getDescFileData() == null) {
                                  sourceVmdks.get(diskNum).setDescFileData(firstFile.getDescFileData(true), firstFile.getShortName());
                              }

                              List<VmdkFile> readyFiles = cloneVmdkFiles(postCloneVmdkFile, true,
                                  sourceVmdks.get(diskNum).getDestCount(postCloneVmdkFile.getDatastore()),
                                  1, diskNum, 30 / x * y, 30, 60);
                              sourceVmdks.get(diskNum).setReadyDestFiles(postCloneVmdkFile.getDatastore(), readyFiles);
                              sourceVmdks.get(diskNum).addReadyDestFiles(postCloneVmdkFile.getDatastore(), firstFile);

                              diskNum++;
                          }

                          deleteClone(tempClone);
                          tempClone = null;
                      } catch (ExecutionException e) {
                          bailOut(messages.getString("vmCloner.errorInCreateCloneThread"), e);
                      }
                  }
              }
          } catch (InterruptedException e) {
              logger.info("Interrupt while waiting for createClone thread. x=" + x);
          }
      }

      String vmNum = String.format("%04dhd", 0);
      List<VmdkFile> readyList = null;
      int diskNum = 0;

      //With all the files created, let's move or copy them to their destinations
      for (VmdkFile sourceFile : sourceVmdks.values()) {
          for (ManagedObjectReference targetDatastoreMOR : sourceFile.getDestLocations().keySet()) {
              readyList = sourceFile.getReadyDestFiles(targetDatastoreMOR); //We might have enough clones already
              if (readyList.isEmpty()) {
                  Datastore targetDatastore = (Datastore) VcInventory.getMo(serviceInst, targetDatastoreMOR);
                  sourceFile.setDsType(VmdkFile.DatastoreType.NFS);
                  sourceFile.setLocation(sourceFile.getDestLocation(targetDatastoreMOR));
                  sourceFile.setDestDatastore(targetDatastoreMOR);
                  sourceFile.setDestDatastoreName(targetDatastore.getName());
                  sourceFile.setDestDatastoreProto(DatastoreProtocol.NFS);
                  sourceFile.setNumDestDatastores(1);
                  sourceFile.setController(datastoreController.get(targetDatastoreMOR));
                  NtapController controller = datastoreController.get(targetDatastoreMOR);
                  NasDatastoreInfo info = (NasDatastoreInfo) (Object) targetDatastore.getInfo();
                  String destVolQtreePathName = DatastoreUtil.getDSVolAndQtree(controller, info);
                  if (destVolQtreePathName == null) {
                      bailOut(messages.getString("vmCloner.cannotBuildPathToVolume"));
                  }
                  sourceFile.setDestVolQtreePathName(destVolQtreePathName);
                  String shortDestName = vmNum + String.format("%04d", diskNum);
                  int startNum = 0;

                  VmdkFile firstFile = moveOrCopyVmdk(sourceFile, repoName, shortDestName, true);

                  checkAlignment(sourceFile, firstFile);

                  startNum++;

                  //Set the description if it didn't come from above
                  if (sourceFile.getDescFileData() == null) {
                      if (firstFile != null) {
                          sourceFile.setDescFileData(firstFile.getDescFileData(true), firstFile.getShortName());
                      } else {
                          //TODO: bailout since we shouldn't reach this line
                          sourceFile.getDescFileData(true);
                      }
                  }

                  List<VmdkFile> readyFiles = cloneVmdkFiles(sourceFile, false,
                      sourceVmdks.get(diskNum).getDestCount(targetDatastoreMOR),
                      startNum, diskNum, 30 / sourceVmdks.keySet().size() * (diskNum + 1), 60, 90);
                  sourceVmdks.get(diskNum).setReadyDestFiles(targetDatastoreMOR, readyFiles);
                  if (firstFile != null) {
                      sourceVmdks.get(diskNum).addReadyDestFiles(targetDatastoreMOR, firstFile);
                  }
              }
          }
          diskNum++;
      }

      ExecutorService wrapUpPool = Executors.newFixedThreadPool(UserPreferences.getInstance().getPowerOffThreads(), new Utils2.KaminoThreadFactory("WrapUpPool"));
      CompletionService<VirtualMachine> finalizeService = new ExecutorCompletionService<VirtualMachine>(wrapUpPool);
      final Map<VirtualMachine, String> customizeSecondTry = Collections.synchronizedMap(Maps.<VirtualMachine, String>newHashMap());
      final Map<String, CustSpecCache> cachedCustSpecByName = Collections.synchronizedMap(Maps.<String, CustSpecCache>newHashMap());
      final Semaphore bootSemaphore = new Semaphore(1);

      for (final VirtualMachine target2 : targets.keySet()) {
              finalizeService.submit(new Callable<VirtualMachine>() {
                  @Override
                  public VirtualMachine call() throws Exception {
                      VcInventory.powerVm(serviceInst.getServerConnection(), target2, target2.getName(), new KaminoCountDownLatch(2), VirtualMachinePowerState.poweredOff);

                      for (Integer destDiskNum : targets.get(target2).keySet()) {
                          VmdkFile sourceVmdk = sourceVmdks.get(destDiskNum);
                          VmdkFile destVmdk = null;
                          for (VmdkFile file : targets.get(target2).values()) {
                              if (file.getDiskId() == sourceVmdk.getDiskId()) {
                                  destVmdk = file;
                                  break;
                              }
                          }
                          if (destVmdk == null) {
                              bailOut(messages.getString("vmCloner.driveOrderError"));
                          }
                          destVmdk.setDescFileData(sourceVmdk.getDescFileData(), sourceVmdk.getShortName());
                          synchronized (destVmdk.getController()) {
                              destVmdk.createVmdkDesc();
                          }
                          if (destVmdk.getController().supportsFileMove()) {
                              synchronized (destVmdk.getController()) {
                                  String sourceFile;
                                  sourceFile = sourceVmdk.removeReadyDestFile(destVmdk.getDatastore()).getNtapPathToFileBlob();
                                  if (sourceFile != null) {
                                      logger.debug("Requesting move of " + sourceFile + " to " + destVmdk.getNtapPathToFileBlob());
                                      String controllerId = destVmdk.getController().getId();
                                      if (destVmdk.getController() instanceof NtapFiler) {
                                          NtapFiler filer = (NtapFiler) destVmdk.getController();
                                          if (filer.isVfiler() && filer.getPhysicalFiler() != null) {
                                              controllerId = filer.getPhysicalFiler().getId();
                                          }
                                      }
                                      controllerManager.moveFile(controllerId, sourceFile, destVmdk.getNtapPathToFileBlob());
                                  } else {
                                      bailOut("sourceFile was null.  Error removing readyDestFile from " + sourceVmdk.getShortName() + ".  VmdkFile Object dump = " + sourceVmdk);
                                  }
                              }
                          } else {
                              VmdkFile readyFile = sourceVmdk.removeReadyDestFile(destVmdk.getDatastore());

                              try {
                                  VmdkFile.moveFileBlobVcfm(datacenter, fileMgr, readyFile, destVmdk, true);
                              } catch (IllegalStateException e) {
                                  bailOut("moveFileBlobVcfm failed.  readyFile Object dump = " + readyFile + messages.getString("vmCloner.nDestVmdkObjectDump") + destVmdk);
                              }
                          }
                      }
                      VmSpec vmSpec = cloneSpec.getClones().get(target2.getName());
                      try {
                          custFieldMgr.setField(target2, custFields.get(CUST_DEPLOY), deployTime);
                      } catch (RuntimeFault e) {
                          try {
                              custFieldMgr.setField(target2, custFields.get(CUST_DEPLOY), deployTime);
                          }
                          catch (Exception e2) {
                              logger.error("Unable to set deployed for " + vmSpec);
                          }
                      } catch (RemoteException e) {
                          try {
                              custFieldMgr.setField(target2, custFields.get(CUST_DEPLOY), deployTime);
                          }
                          catch (Exception e2) {
                              logger.error("Unable to set deployed for " + vmSpec);
                          }
                      }
                      if (vmSpec.getCustSpec() == null && !vmSpec.isPowerOn()) {
                          logger.info("Clone has no customization spec and power on was not requested for " + vmSpec.getVmMoref());
                      } else {
                          GuestCustomization custSpec = null;
                          if (vmSpec.getCustSpec() != null) {
                              custSpec = new GuestCustomization(vmSpec.getCustSpec());
                          }
                          if (target2.getConfig().getTools().getPendingCustomization() == null) {
                              //Begin customization
                              if (custSpec != null) {
                                  logger.info(target2.getName() + " will have " + custSpec.getName() + " attempt to be applied.");
                                  applyCustomization(target2, custSpec, cachedCustSpecByName, customizeSecondTry);
                              } else {
                                  logger.info("No Customization Spec was requested for " + target2.getName() + ".");
                              }

                              if (vmSpec.isPowerOn()) {
                                  if (cloneSpec.getBootsPerMinute() > 0) {
                                      bootSemaphore.acquire();
                                  }
                                  Task powerOn;
                                  try {
                                  HostSystem host = (HostSystem) MorUtil.createExactManagedEntity(vcConnectionMgr.getServiceInstance().getServerConnection(), target2.getSummary().getRuntime().getHost());
                                  powerOn = target2.powerOnVM_Task(host);
                                  if (powerOn == null) { //If powerOnVM_Task returns no task, fall back to powerOnMultiVM_Task.
                                      powerOn = datacenter.powerOnMultiVM_Task(new VirtualMachine[]{target2});
                                  }

                                  logger.info("Power on of " + target2.getName() + " VM : " + powerOn.getTaskInfo().getState().toString());
                                  if (cloneSpec.getBootsPerMinute() > 0) {
                                      logger.info("Sleeping thread after booting "
                                          + target2.getName() + " due to throttling.");
                                      Thread.sleep(60000 / cloneSpec.getBootsPerMinute());
                                  }
                                  } finally {
                                      if (cloneSpec.getBootsPerMinute() > 0) {
                                          bootSemaphore.release();
                                      }
                                  }
                                  powerOn.waitForTask();

                              }
                          } else {
                              logger.warn(target2.getName() + " has a customization pending (" + target2.getConfig().getTools().getPendingCustomization() + ").  Skipping.");
                          }
                      }
                      return target2;
              }
          });
      }

      for (int i = 0; i < targets.size(); i++) {
          try {
              finalizeService.take().get();
          }
          catch (InterruptedException ex) {
              logger.debug("Interrupt while finalizing the redeploy operation", ex);
          }
          catch (ExecutionException ex) {
              wrapUpPool.shutdownNow();
              bailOut(messages.getString("vmCloner.anExceptionHasOccurred"), ex);
          }
      }

      //Now we need to clean up the repo
      try {
          exePool.shutdownNow();
          wrapUpPool.shutdownNow();
      } catch (Exception ignore) {
      }
      try {
          lastReDeployProgress = VcInventory.updateTask(99, masterTask);
      } catch (CancellationException ise) {
          bailOut(messages.getString("vmCloner.canceled"), ise);
      }

        for (String dir : redeployDirs.keySet()) {
            cleanUpRepo(redeployDirs.get(dir), dir);
        }

        try {
            lastReDeployProgress = VcInventory.updateTask(100, masterTask);
        } catch (CancellationException ise) {
            bailOut(messages.getString("vmCloner.canceled"), ise);
        }

        if (masterTask != null) {
            VcInventory.completeTask(masterTask);
        }

    }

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

				if (!thisHost.getVersion().supportsVirtualMachineHardware(this.templateInfo.getVersion())) {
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

    private String determineSourceFile(VmdkFile original, boolean wasMoved, int sourceSisCloneCount, int diskNum) {
        // if the controller supports a constant time SIS clone and cloning from source is
        //  enabled, every clone uses the first file as its source. Otherwise the source is
        //  the file of the given SIS clone count
        boolean alwaysCloneFromSource = OnTapVersionUtil.supportsConstantTimeSisClone(original.getController()) && UserPreferences.getInstance().isCloneFromSource();
        boolean firstCloneUsedSis = original.getLocation().equals(VmdkFile.FileLocation.SAME_VOL);
        String shortSourceName = null;
        if (alwaysCloneFromSource) {
            if (firstCloneUsedSis && !wasMoved) {
                // the file was not moved and already lives on the same volume,
                //  so the original location is the source
                return original.getNtapPathToFile();
            }
            shortSourceName = String.format("%04dhd", 0);
        } else {
            shortSourceName = String.format("%04dhd", sourceSisCloneCount);
        }
        return "/vol/" + original.getDestVolQtreePathName() + "/" + repoName + "/" + shortSourceName + String.format("%04d", diskNum) + ".vmdk";
    }

    private Datastore mountAndUpdateNFSDatastore(DatastoreSpec dsSpec, NtapController controller, Datastore destDatastore, Map<String, DatastoreUtil> dsUtils) {
        //mount the new NFS datastore
        try {
            if (dsSpec.getProtocol() == DatastoreProtocol.NFS41) {
                nfsType = "NFS41";
            }
            dsUtils.get(controller.getId()).mountNFSDatastore(esxCommands, esxHostThreads, dsSpec.getGoldVolume(), nfsType);
        } catch (ZapiException e) {
            bailOut(messages.getString("vmCloner.unableToMount") + dsSpec.getGoldVolume(), e);
        }
        // we don't know what the name of the datastore is now, so we need to look for it
        destDatastore = DatastoreUtil.getDatastoreMountedAsVolume(dsSpec.getGoldVolume(),
                controllerManager.getController(controller.getId()), datacenter);
        if (destDatastore == null) {
            bailOut("Error: unable to get datastore for " + dsSpec.getGoldVolume() + ". DatastoreUtil.getDatastoreMountedAsVolume returned null.");
        }
        return destDatastore;
    }

    private void cleanUpRepo(NtapController controller, String pathToDir) {
        if (pathToDir != null) {
            try {
                controllerManager.rmdir(controller.getId(), pathToDir);
            } catch (Exception e) {
                logger.error("Unable to clean up " + pathToDir, e);
            }
        } else {
            logger.error("Unable to clean up " + pathToDir + " volume was null.");
        }
    }

    private void cleanUpRepo(Datastore destDatastore, NtapController controller, String repoName) {
        // try to delete the repo, but don't bail if we can't
        if (destDatastore.getSummary().getType().equals("NFS") || destDatastore.getSummary().getType().equals("NFS41")) {
            NasDatastoreInfo info = ((NasDatastoreInfo) destDatastore.getInfo());
            String path = DatastoreUtil.getDSVolAndQtree(controller, info);
            cleanUpRepo(controller, "/vol/" + path + "/" + repoName);
        } else {
            Task rmdir = null;
            try {
                rmdir = fileMgr.deleteDatastoreFile_Task("[" + destDatastore.getSummary().getName()
                        + "]" + repoName, datacenter);
            } catch (Exception e) {
                logger.error("Unable to clean up " + destDatastore.getSummary().getName(), e);
            }
            VcInventory.waitOnTask(rmdir);
        }
    }

    private void customizeVMs(Map<VirtualMachine, String> customizeVMs, Map<String, CustSpecCache> cachedCustSpecByName) {
        customizeVMs(customizeVMs, null, cachedCustSpecByName);
    }

    private void customizeVMs(Map<VirtualMachine, String> customizeVMs, Map<VirtualMachine, String> errorVMs, Map<String, CustSpecCache> cachedCustSpecByName) {
        int lastProgress = 75;
        int totalVMs = customizeVMs.size();
        int done = 0;
        for (VirtualMachine finishedVM : customizeVMs.keySet()) {
            customizeVM(customizeVMs.get(finishedVM), finishedVM, errorVMs, cachedCustSpecByName);
            done++;
            try {
                lastProgress = VcInventory.updateTask(done, totalVMs, 5, 95, 100, lastProgress, masterTask);
            } catch (CancellationException ise) {
                bailOut(messages.getString("vmCloner.canceled"), ise);
            }
        }
    }

    private void customizeVM(String custSpecName, VirtualMachine vm, Map<VirtualMachine, String> errorVMs, Map<String, CustSpecCache> cachedCustSpecByName) {
        CustomizationSpec custSpec = null;
        try {
            if (cachedCustSpecByName.containsKey(custSpecName)) {
                custSpec = cachedCustSpecByName.get(custSpecName).getCustSpec();
            } else {
                custSpec = custSpecMgr.getCustomizationSpec(custSpecName).getSpec();
            }
            Task task = vm.customizeVM_Task(custSpec);
            String taskResult = VcInventory.waitOnTask(task);
            if (task != null) {
                if (!task.getTaskInfo().getState().equals(TaskInfoState.success) && errorVMs != null) {
                    logger.debug("Adding this VM to second try...");
                    errorVMs.put(vm, custSpecName);
                }
            } else if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
            logger.info("Customization of " + vm.getName() + " result : " + taskResult);
        } catch (CustomizationFault e) {
            logger.warn("Unable to customize " + vm.getName() + " using " + custSpecName + ".", e);
            if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
        } catch (NotFound e) {
            logger.warn("Unable to customize " + vm.getName() + ": " + custSpecName + " not found.", e);
            if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
        } catch (RuntimeFault e) {
            logger.warn("Unable to customize " + vm.getName() + " using " + custSpecName + " due to RuntimeFault.", e);
            if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
        } catch (RemoteException e) {
            logger.warn("Unable to customize " + vm.getName() + " using " + custSpecName + " due to RemoteException.", e);
            if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
        }
    }

    private void applyCustomization(VirtualMachine finishedVM, GuestCustomization guestCust, Map<String, CustSpecCache> cachedCustSpecByName, Map<VirtualMachine, String> customizeSecondTry) {
        String vmName = finishedVM.getName();
        String custSpecName = guestCust.getName();
        logger.debug("applyCustomization: " + vmName + " will have " + custSpecName + " applied.");
        String domain = null;
        boolean apply = false;
        boolean cache = true;
        boolean usedVmName = false;
        boolean encodeCustSpecUTF8 = UserPreferences.getInstance().encodeCustSpecUTF8();
        if (cachedCustSpecByName.containsKey(custSpecName)) {
            apply = cachedCustSpecByName.get(custSpecName).isValidCustSpec();
        } else {
            try {
                if(encodeCustSpecUTF8) {
                    custSpecName = VcInventory.encodeUTF8(custSpecName);
                }
                if (custSpecMgr.doesCustomizationSpecExist(custSpecName)) {
                    logger.info("Customization Spec named " + custSpecName + " was found");
                    CustomizationSpec custSpec = custSpecMgr.getCustomizationSpec(custSpecName).getSpec();
                    // there are three types of possible identity objects:
                    if (custSpec.getIdentity() instanceof CustomizationSysprepText) {
                        logger.debug(custSpecName + " is a Customization Sysprep Text.");
                        CustomizationSysprepText cst = (CustomizationSysprepText) custSpec.getIdentity();
                        String value = null;
                        if(encodeCustSpecUTF8) {
                            value = VcInventory.encodeUTF8(cst.getValue());
                            logger.debug("Finished UTF-8 encode (text) for " + custSpecName);
                        } else {
                            value = cst.getValue();
                        }
                        if (guestCust.isUseVmName()) {
                            cache = false;
                            usedVmName = true;
                            logger.trace("CustomizationSysprepText:");
                            // split the text on newline and replace the ComputerName line with the VM name
                            StringBuilder sb = new StringBuilder();
                            for (String line : value.split("\\n")) {
                                if (line.contains("ComputerName")) {
                                    if (line.contains("<ComputerName>")) {
                                        sb.append("<ComputerName>" + vmName + "</ComputerName>\n");
                                    } else {
                                        sb.append("ComputerName=" + vmName + "\n");
                                    }
                                    logger.trace("*** changed ComputerName to " + vmName);
                                } else {
                                    sb.append(line + "\n");
                                }
                            }
                            value = sb.toString();
                        }
                        logger.trace("CustomizationSysprepText prepared for " + custSpecName);
                        cst.setValue(value);
                        custSpec.setIdentity(cst);
                    } else if (custSpec.getIdentity() instanceof CustomizationSysprep) {
                        logger.debug(custSpecName + " is a Customization Sysprep.");
                        String value = null;
                        // the CustomizationSysprep object has references to the
                        //  sub-elements similar to the XML layout
                        CustomizationSysprep cs = (CustomizationSysprep) custSpec.getIdentity();
                        CustomizationUserData cud = cs.getUserData();
                        if (cud != null) {
                            if (cud.getFullName() != null && !cud.getFullName().isEmpty()) {
                                value = cud.getFullName();
                                if(encodeCustSpecUTF8) {
                                    cud.setFullName(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    cud.setFullName(value);
                                }
                            }
                            if (cud.getOrgName() != null && !cud.getOrgName().isEmpty()) {
                                value = cud.getOrgName();
                                if(encodeCustSpecUTF8) {
                                    cud.setOrgName(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    cud.setOrgName(value);
                                }
                            }
                            if (cud.getProductId() != null && !cud.getProductId().isEmpty()) {
                                value = cud.getProductId();
                                if(encodeCustSpecUTF8) {
                                    cud.setProductId(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    cud.setProductId(value);
                                }
                            }
                            cs.setUserData(cud);
                            logger.debug("Finished UTF-8 encode of CustomizationUserData for " + custSpecName + " (if requested).");
                        }
                        CustomizationGuiUnattended cgu = cs.getGuiUnattended();
                        if (cgu != null && cgu.getPassword() != null) {
                            value = cgu.getPassword().getValue();
                            if (value != null && !value.isEmpty()) {
                                if(encodeCustSpecUTF8) {
                                    cgu.getPassword().setValue(VcInventory.encodeUTF8(value));
                                    logger.debug("Finished UTF-8 encode of CustomizationGuiUnattended for " + custSpecName);
                                }
                                else {
                                    cgu.getPassword().setValue(value);
                                }
                            }
                            cs.setGuiUnattended(cgu);
                        }
                        CustomizationGuiRunOnce gro = cs.getGuiRunOnce();
                        if (gro != null && gro.getCommandList() != null) {
                            String[] values = gro.getCommandList();
                            if (values.length > 0 && encodeCustSpecUTF8) {
                                for (int i = 0; i < values.length; i++) {
                                    // encode each non-empty command
                                    value = values[i];
                                    if (value != null && !value.isEmpty()) {
                                        value = VcInventory.encodeUTF8(values[i]);
                                    }
                                    values[i] = value;
                                }
                                gro.setCommandList(values);
                                cs.setGuiRunOnce(gro);
                                logger.debug("Finished UTF-8 encode of CustomizationGuiRunOnce for " + custSpecName);
                            }
                        }
                        CustomizationIdentification ci = cs.getIdentification();
                        if (ci != null) {
                            if (ci.getDomainAdmin() != null && !ci.getDomainAdmin().isEmpty()) {
                                value = ci.getDomainAdmin();
                                if(encodeCustSpecUTF8) {
                                    ci.setDomainAdmin(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    ci.setDomainAdmin(value);
                                }
                            }
                            if (ci.getJoinDomain() != null && !ci.getJoinDomain().isEmpty()) {
                                value = ci.getJoinDomain();
                                if(encodeCustSpecUTF8) {
                                    domain = VcInventory.encodeUTF8(value);
                                }
                                else {
                                    domain = value;
                                }
                                ci.setJoinDomain(domain);
                            }
                            if (ci.getJoinWorkgroup() != null && !ci.getJoinWorkgroup().isEmpty()) {
                                value = ci.getJoinWorkgroup();
                                if(encodeCustSpecUTF8) {
                                    ci.setJoinWorkgroup(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    ci.setJoinWorkgroup(value);
                                }
                            }
                            if (ci.getDomainAdminPassword() != null && ci.getDomainAdminPassword().getValue() != null) {
                                value = ci.getDomainAdminPassword().getValue();
                                if (value != null && !value.isEmpty()) {
                                    if(encodeCustSpecUTF8) {
                                        ci.getDomainAdminPassword().setValue(VcInventory.encodeUTF8(value));
                                    }
                                    else {
                                        ci.getDomainAdminPassword().setValue(value);
                                    }
                                }
                            }
                            logger.debug("Finished UTF-8 encode of CustomizationIdentification for "
                                    + custSpecName + " if requested.");
                            cs.setIdentification(ci);
                        }
                        custSpec.setIdentity(cs);
                        logger.info("Finished UTF-8 encode for " + custSpecName + " (if requested).");
                    } else if (custSpec.getIdentity() instanceof CustomizationLinuxPrep) {
                        logger.debug(custSpecName + " is a Customization LinuxPrep.");
                    }
                    cachedCustSpecByName.put(custSpecName, new CustSpecCache(custSpecName, custSpec, true));
                    apply = true;
                } else {
                    logger.error("Customization Spec named " + custSpecName + " was NOT found");
                    cachedCustSpecByName.put(custSpecName, new CustSpecCache(custSpecName, false));
                    apply = false;
                }
            } catch (Exception e) {
                logger.error("Exception while looking for spec named " + custSpecName, e);
            }
        }
        if (apply) {
            customizeVM(custSpecName, finishedVM, customizeSecondTry, cachedCustSpecByName);
            if (!cache) {
                cachedCustSpecByName.remove(custSpecName);
            }
            if (usedVmName) {
                custSpecName = custSpecName + CUST_CUST_VMNAME_TAG;
            }
            try {
                custFieldMgr.setField(finishedVM, custFields.get(CUST_CUST_SPEC), custSpecName);
            } catch (RemoteException e) {
                logger.error("Unable to set customer field on " + vmName + ". " + VcInventory.getRemoteException(e));
            }
        }
    }

    private synchronized void bailOut(String message) {
        bailOut(message, null);
    }

    private synchronized void bailOut(String message, Exception e) {
        bailOut(message, e, null);
    }
    /* This method handles the case where processing must stop, this method cannot be made recoverable
     */
    private synchronized void bailOut(String message, Exception e, String controllerId) {
    	logger.debug("Entering bailOut.");
    	allStop.setToStop();
    	if (taskIdQueue != null) {
        	try {
        		logger.debug("Adding the error message to the taskID queue.");
            	taskIdQueue.add("ERROR:" + message);
        		logger.debug("Added the error message to the taskID queue.");
        	}
        	catch (Exception oops) {
        		logger.warn("Unable to add error message to the taskID queue.", oops);
        	}
    	}
    	else {
    		logger.trace("The taskID queue was null.");
    	}
    	if (e != null) {
    		logger.fatal(message, e);
    	}
    	else {
    		logger.fatal(message);
    	}
		if (snapshotMOR != null) {
			try {
	    		VcInventory.vmSnapshotRemove(templateInfo.getVirtualMachine(),snapshotMOR,serviceInst);
			}
			catch (RemoteException re) {
				logger.error("bailOut: Unable to remove a snapshot of " + 
						templateInfo.getName() + " Possible reason: " + re.getLocalizedMessage());
				try {
					VcInventory.setTaskDescription(masterTask, "Unable to remove snapshot from " + templateInfo.getName());
				}
				catch (Exception e1) {
					logger.error("bailOut: Unable to update masterTask.  Possible reason: " + re.getLocalizedMessage());
				}
			}
		}
		if (!cloneTasks.isEmpty()) {
			for (Task cloneTask : cloneTasks) {
				try {
					cloneTask.cancelTask();
				}
				catch (Exception ignoreMe) {
					logger.fatal("Unable to cleanup cloneTask task.");
				}
			}
			for (Task cloneTask : cloneTasks) {
				try {
					VcInventory.waitOnTask(cloneTask);
				}
				catch (Exception ignoreMe) {
					logger.fatal("Unable to cleanup cloneTask task.");
				}
			}
		}
    	if (null != controllerId) {
    		try {
    			controllerManager.emsLogger(
    					controllerId, message, LoggerLogLevel.error.zapiEmsLevel(), prodName, version);
    		}
    		catch (Exception e1) {
    			logger.error("Unable to write to ems log.", e1);
    		}
    	}
		try {
			ManagedEntity[] mes = new InventoryNavigator(serviceInst.getRootFolder()).searchManagedEntities("VirtualMachine");
	        if(mes.length > 0) {
	            Hashtable meInfo[] = PropertyCollectorUtil.retrieveProperties(mes, "VirtualMachine", new String[] {"name"});
	            String name = null;
	            for(int i=0;i< meInfo.length;i++) {
	            	name = (String)meInfo[i].get("name");
	            	if (name != null && name.contains(repoName)) {
	                	((VirtualMachine) mes[i]).destroy_Task();
	            	}         	    
	            }
	        }
		}
		catch (Exception e2) {
			logger.error("Error while trying to clean up temporaryVMs.",e2);
		}
    	EsxHostTaskManager.gatherThreads(esxHostThreads, allStop);
    	try {
    		exePool.shutdownNow();
    	}
    	catch (Exception ignore) {}

    	if (masterTask != null) {
    		VcInventory.failTask(masterTask, e, message);
    	}
    	if (!zapiCopyTasks.isEmpty()) {
	    	for (Task zapiCopyTask : zapiCopyTasks) {
	    		VcInventory.failTask(zapiCopyTask, e, message);
	    	}
    	}
    	if (cloneTask != null) {
    		VcInventory.failTask(cloneTask, e, message);
    	}    	    	
    	throw new KaminoException(message, true, e);
    }
    /* Write CloneSpec XML to log file for debugging
     */
	
	static void dumpSpec(CloneSpec cloneSpec) {
		SpecUtil.notNull(cloneSpec, "CloneSpec");
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();		
			JAXBContext context = JAXBContext.newInstance(RequestSpec.class);
			Marshaller m = context.createMarshaller();
			//for pretty-print XML in JAXB
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			RequestSpec rSpec = new RequestSpec();
			rSpec.setCloneSpec(cloneSpec);
			m.marshal(rSpec, bos);
			String[] dump = bos.toString().split("\n");
			StringBuilder dumpXml = new StringBuilder();
			for (String line : dump) {
				//Don't log vc passwords
				if (!line.contains("<password>")) {
					dumpXml.append(line + "\n");
				}
			}
			logger.debug("XML dump of request:\n" + dumpXml.toString());
		}
		catch (Exception e) {
			logger.warn("Unable to marshal Spec into XML.");
		}

	}
	/**
	 * Add a TaskRequest to the worker thread queue.
	 * Deplete the list as we add to the queue. The clone name is removed from the list.
	 */
	private void addToCloneQueue(
			CloneSpec cloneSpec,
			List<String> newVmNames, 
			List<String> disks, 
			Map<Integer, VirtualSCSIController> vcontrollers, 
			Map<Integer,VmdkFile> vdisks,
			ManagedObjectReference datastoreMOR) {
		logger.debug("Entering addToCloneQueue.");
		if (newVmNames.isEmpty()) {
			bailOut(messages.getString("vmCloner.ranOutOfNamesBeforeDisks"));
		}
		String cloneName = newVmNames.remove(0);
		StringBuilder notes = new StringBuilder(
				"addToCloneQueue: Submitting request for " + cloneName + " to queue.");
		for (String path : disks) {
			notes.append("\n " + cloneName + " disk: " + path);
		}
		logger.info(notes.toString());
		final String taskName = "CloneVM";
		if (templateInfo.getCopyMoref() == null) {
			String firstVm = cloneName;
			//Let's create a copy of the template VM which we actually reconfigure the disks, CPU, mem to.
			//The original template VM is never reconfigured.
			//Clone copies of this VM just magically end up with the reconfigured disks, CPU, mem.
			templateInfo.createCopyVM(
					firstVm,datastoreMOR,nonDiskDevices, esx35Found,datacenter, containerMoref);
		    copyTemplateReconfigRequest =
		    		new TaskRequest(
		    				"ReconfigVM", firstVm, //TaskRequest.taskName, VM name
		    				disks, vcontrollers, vdisks, //disk, VirtualSCSIController, VmdkFile
		    				null, //templateInfo
		    				containerMoref,
		    				datastoreMOR, 
		    				(VmSpec) cloneSpec.getClones().get(firstVm),
		    				templateInfo.getToolsVersion());
		}
		else {	    
			workToDo.add(
					new TaskRequest(
							taskName, 
							cloneName, //TaskRequest.taskName, VM name
							disks, vcontrollers, vdisks, //disk, VirtualSCSIController, VmdkFile
							templateInfo,
							containerMoref,
							datastoreMOR, 
							(VmSpec) cloneSpec.getClones().get(cloneName)));
		}
		cloneRequests++;
	}
	
	
	/*Run the copy; an ndmpcopy gets its own VC task that is completed or failed with it.
	*/
	private void zapiCpVmdk(
			String sourceDesc, String destDesc, ZapiFileCmd command, final NtapController controller, long sizeInKB)
					throws Exception {
		Task zapiCopyTask = null;
		TaskInfo controllerCopyTaskInfo  = null;
		if (ZapiFileCmd.NDMP.equals(command)) {
			try {
				controllerCopyTaskInfo = 
						taskMgr.createTask(
								templateInfo.getVirtualMachine(), VM_NDMP2_SUBTASK_ID, vcUname, false);
				zapiCopyTask = getNdmpCopyTask(controllerCopyTaskInfo, controller);
			}
			catch (Exception Taske) {
				logger.warn("Unable to create ndmpcopy task in VC.", Taske);
			}
		}
	    try {
	    	zapiCpVmdk(sourceDesc, destDesc, command, controller, zapiCopyTask, false, sizeInKB);
	    	if (zapiCopyTask != null) {
	    		VcInventory.completeTask(zapiCopyTask);
	    		zapiCopyTasks.remove(zapiCopyTask);
	    	}
	    }
	    catch (Exception ze) {
	    	if (zapiCopyTask != null) {
		    	VcInventory.failTask(zapiCopyTask);
	    		zapiCopyTasks.remove(zapiCopyTask);
	    	}
	    	throw ze;
	    }
	}
	
	/**
	 * Handle copy of the VMDK file (specified as mounts) between controllers, on the same Controller, 
	 * and on the same aggregate using the most appropriate method. 
	 * For new file we used sis-clone or ndmpcopy. 
	 * For copy on same volume we just rename.
	 * @param sourceDesc file mount on a controller (ex: /vol/volume/file)
	 * @param destDesc file mount on a controller (ex: /vol/volume/file)
	 * @param command how the file is to be copied or moved.
	 * @param controller where the zapi commands are to be executed from.
	 */
	private void zapiCpVmdk(
			String sourceDesc, 
			String destDesc, 
			ZapiFileCmd command,
			final NtapController controller,
			Task zapiCopyTask,
			boolean snapFirst,
			long sizeInKB)
					throws Exception {
		String messagePrefix = "zapiCpVmdk: ";
		logger.debug(messagePrefix + "Entering zapiCpVmdk: " 
				+ sourceDesc + " " + destDesc + " using: " + command + ".");
	    final Matcher m = vmdkSufix.matcher(sourceDesc);
	    final String zSourceFlat = m.replaceAll("-flat.vmdk");
	    final Matcher q = vmdkSufix.matcher(destDesc);
	    final String zDestFlat = q.replaceAll("-flat.vmdk");
		final LinkedBlockingQueue<Integer> statusQueue = 
				new LinkedBlockingQueue<Integer>();
	    
	    if (command.equals(ZapiFileCmd.NDMP)) {
	    	cloneUsedNDMP = true;
	    	Integer lastProgress = null;
			Long bytesCopied = null;
			ExecutorService pool = Executors.newFixedThreadPool(1,
					new Utils2.KaminoThreadFactory("cloneUsedNDMPPool"));
			CompletionService<Long> completionService = 
					new ExecutorCompletionService<Long>(pool);
			completionService.submit(new Callable<Long>() {
				public Long call() throws Exception {
					Long bytes = -1L;
					try {
						bytes = controllerManager.ndmpCopy(
								controller.getId(),zSourceFlat,zDestFlat,statusQueue);
					}
					catch (Exception e) {
						logger.error("zapiCpVmdk: Exception (anonymous class) in controller copy of "
								+ zSourceFlat + " to " + zDestFlat, e);
						throw e;
					}
						return bytes;
					}
			});
			pool.shutdown();
			Future<Long> f = null;
			while (f == null) {
				try {
					f = completionService.poll(1, TimeUnit.SECONDS);
				}
				catch (InterruptedException e1) {
					logger.debug(messagePrefix + 
							"Interrupted while waiting on completion service for ndmpcopy thread.");
				}
				if (f == null) {
					try {
						lastProgress = statusQueue.poll(4, TimeUnit.SECONDS);
					}
					catch (InterruptedException e) {
						logger.debug(messagePrefix + 
								"Interrupted while waiting to get message from status queue for ndmpcopy thread.");
					}
					if (lastProgress != null && zapiCopyTask != null) {
						VcInventory.updateTask(lastProgress.intValue(), zapiCopyTask);
					}
					else {
						try {
							logger.debug(messagePrefix + 
									"Waiting for ndmpCopy to finish.  Checking to make sure we have not been canceled...");
							VcInventory.updateTask(411,masterTask);
						}
						catch (CancellationException ise) {
							bailOut(messages.getString("vmCloner.canceled"), ise, controller.getId());
						}
					}
				}
				else {
					try {
						try {
							VcInventory.updateTask(411,masterTask);
						}
						catch (CancellationException ise) {
							bailOut(messages.getString("vmCloner.canceled"), ise, controller.getId());
						}
						bytesCopied = f.get();
						if (bytesCopied == null) {
							bailOut(messages.getString("vmCloner.tempCloneWasNullAfterCreate"));
						} 
						else {
							logger.debug(messagePrefix + 
									"ndmp copy reported it copied " + bytesCopied + " bytes.");
						}
					}
					catch (ExecutionException e) {
						bailOut(messages.getString("vmCloner.errorInCreateCloneThread"), e, controller.getId());
					}
					catch (InterruptedException e) {
						logger.warn(messagePrefix + 
								"Interrupted while getting bytes copied from ndmpcopy thread.");
					}
				}
			}
			nextCpHint = ZapiFileCmd.CLONE;
	    }
	    else if (command.equals(ZapiFileCmd.MV)) {
	    	String controllerId;
	    	//If we are using a vfiler, we need to make sure we get the id of the actual controller
	    	if (controller instanceof NtapFiler) {
	    		NtapFiler filer = (NtapFiler)controller;
	    		if (filer.isVfiler() && filer.getPhysicalFiler() != null) {
	    			controllerId = filer.getPhysicalFiler().getId();
	    		}
	    		else {
	    			controllerId = controller.getId();
	    		}
	    	}
	    	else {
	    		controllerId = controller.getId();
	    	}
	    	controllerManager.moveFile(controllerId, zSourceFlat, zDestFlat);
	    }
	    else {
			long copiedBlocks = 0;
			int tooManyTries = 5;
			int tries = 0;
			boolean needToSleep = 
					OnTapVersionUtil.supportsConstantTimeSisClone(controller) && 
					!UserPreferences.getInstance().isCloneFromSource();
	    	while (true) {
				try {
		    		logger.debug("Issuing sis-clone from: " + zSourceFlat + " to: " + zDestFlat);
		    		copiedBlocks = controllerManager.sisClone(
							controller.getId(), zSourceFlat, zDestFlat,
							snapFirst,
							UserPreferences.getInstance().isFallBackToNdmpCopy(),
							false,
							UserPreferences.getInstance().getFallBackThreshold(),statusQueue);
	    			//sis clone is constant time. We want our clones to take longer
					if (needToSleep) {
						if (sizeInKB > 1024 * 1024) {
	    					long sizeInGb = sizeInKB / 1024 / 1024; 
							long sleepSeconds = 
									sizeInGb / UserPreferences.getInstance().getSisCloneGbPerSecond();
							if (sleepSeconds > 0) {
		    					Thread.sleep(sleepSeconds * 1000);
							}
						}
						cloneArtificiallySlowed = true;
					}
				    break;
				}
				catch (NaAPIFailedException nafe) {
					//if we are not out of tries and if there is a chance of a retry working,
					//then sleep and try again.
					if (tooManyTries == tries) {
						throw nafe;
					}
					int sleepSeconds = 30;
					if (16 == nafe.getErrno() || 51 == nafe.getErrno()) {
						sleepSeconds = 5;
					}
					else if (15698 == nafe.getErrno()) {
						sleepSeconds = 30;
					}
					else {
						throw nafe;
					}
					logger.debug("zapiCpVmdk: "
							+ " failed to clone " + zSourceFlat + ".  Sleeping for " + sleepSeconds
							+ ". " + nafe.getMessage());
		    		Thread.sleep(sleepSeconds * 1000);
				}
				catch (NaAuthenticationException e) {
					//if we are not out of tries and if there is a chance of a retry working,
					//then sleep and try again.
					if (tooManyTries == tries) {
						throw e;
					}
					int sleepSeconds = 10;
					logger.debug("zapiCpVmdk: "
							+ " failed to clone " + zSourceFlat + ".  Sleeping for " + sleepSeconds
							+ ". " + e.getMessage());
		    		Thread.sleep(sleepSeconds * 1000);
				}
				++tries;
	    	}
			if (copiedBlocks > 1) {
				nextCpHint = ZapiFileCmd.NDMP;
			} 
	    }
	}

	/**
     * Create a VC task that can be cancelled
     */
    private void createMasterTask(String taskName) {
		TaskInfo taskInfo = null;
		try {
			taskInfo = taskMgr.createTask(templateInfo.getVirtualMachine(), taskName, vcUname, true);
		}
		catch (ManagedObjectNotFound e) {
			try {
				ManagedEntity destination = VcInventory.getMe(serviceInst, containerMoref);
				taskInfo = taskMgr.createTask(VcInventory.getDatacenter(destination), taskName, vcUname, true);
			}
			catch (Exception e1) {
				bailOut(messages.getString("vmCloner.unableToCreateMasterTask"), e1);
			}
		}
		catch (Exception e) {
			bailOut(messages.getString("vmCloner.unableToCreateMasterTask"), e);
		}
		if (taskInfo != null) {
			masterTask = (Task) MorUtil.createExactManagedObject(
					serviceInst.getServerConnection(), taskInfo.getTask());
			if (masterTask == null) {
				bailOut(messages.getString("vmCloner.unableToCreateMasterTask"));
			}
		}
		else {
			bailOut(messages.getString("vmCloner.unableToCreateMasterTask"));			
		}
		try {
			masterTask.setTaskState(TaskInfoState.running, null, null);
		}
		catch (Exception e) {
			logger.fatal("Unable to set task to running.", e);
		}
	}

	/**
	 * Reduce our calls to init() to one place.
	 * The DatastoreUtil object store per controller intelligence on where 
	 * VMDK file destinations are on controllers AND where datastores are on controllers.
	 * This method also captures information on the datastores in use on a controller!
	 * @param controller NetApp filer whose datastores we want to use
	 * @param nfsDatastoreOnController nfs datastores per controller
	 * @param dsUtils map of DatastoreUtil created in this method
	 * @param vmKernelNics already "discovered"
	 * @param hostSystem for ESX host we want to use
	 * @return dsUtil DatastoreUtil created to capture datastore specific info
	 */
	private DatastoreUtil initDsUtil(
						final NtapController controller, 
						Multimap<String,ManagedObjectReference> nfsDatastoreOnController,
						Map<String,DatastoreUtil> dsUtils,
						Set<String> vmKernelNics,
						Set<Initiator> initiators,
						List<Host> allHosts,
						HostSystem hostSystem,
						String key,
						DatastoreProtocol protocol) 
	{
    	DatastoreUtil dsUtil = null;
		try {
	    	dsUtil = new DatastoreUtil(serviceInst, 
					controller, esxCommands, esxHostThreads, 
					datacenter, hostSystem,
					vmKernelNics, vNets, initiators, allHosts,containerMoref);
		} catch (RemoteException e) {
			bailOut(messages.getString("vmCloner.unableToBuildDatastoreUtil"), e, controller.getId());
		}
		dsUtils.put(key, dsUtil);
		try {
			boolean getNfsMountInfo = true;
			if (protocol == DatastoreProtocol.ISCSI || protocol == DatastoreProtocol.FCP) {
				getNfsMountInfo = false;
			}
			nfsDatastoreOnController.putAll(key, dsUtil.getIpDatastoreOnControllerInfo(getNfsMountInfo));
		} catch (ZapiException e) {
			bailOut(messages.getString("vmCloner.unableToLoadIpInfoFor") + controller.getName(), e, controller.getId());
		}
		return dsUtil;
	}

    private void createCloneTask(){
        TaskInfo cloneTaskInfo = null;
        try {
            cloneTaskInfo = taskMgr.createTask(templateInfo.getVirtualMachine(), VMDK_SUBTASK_ID, vcUname, true, masterTask.getTaskInfo().getKey());
        } catch (Exception e) {
            try {
                ManagedEntity destination = VcInventory.getMe(serviceInst, containerMoref);
                cloneTaskInfo = taskMgr.createTask(VcInventory.getDatacenter(destination), VMDK_SUBTASK_ID, vcUname, true, masterTask.getTaskInfo().getKey());
            } catch (Exception e1) {
                logger.warn("Unable to create clone task.", e1);
            }
        }
        if (cloneTaskInfo != null) {
            cloneTask = (Task)MorUtil.createExactManagedObject(serviceInst.getServerConnection(), cloneTaskInfo.getTask());
            if (cloneTask != null ) {
                try {
                    cloneTask.setTaskState(TaskInfoState.running, null, null);
                } catch (Exception e) {
                    logger.fatal("Unable to set clone virtual disk task to running.", e);
                }
            } else {
                logger.warn("Unable to create clone virtual disk task.");
            }
        } else {
            logger.warn("Unable to create clone virtual disk task.");
        }
    }
 

    /**
     * Copy a VMFS file from vSourceFlat to vDestFlat
     */
    private String copyVMFSFiles(final String vShortSourceName, final String vSourceFlat, final String vDestFlat) {
        try {  
            logger.debug("Starting VMFS copy of " + vSourceFlat + " to " + vDestFlat);

            Task cp = null;
            synchronized(serviceInst) {
                cp = fileMgr.copyDatastoreFile_Task(vSourceFlat, datacenter, vDestFlat, datacenter, false);
            }
            VcInventory.waitOnTask(cp);

        } catch (RemoteException e) {
            bailOut(messages.getString("vmCloner.unableToCopy") + vSourceFlat + " " + vDestFlat + messages.getString("vmCloner.becauseOfRemoteException")
                    + VcInventory.getRemoteException(e), e);
        }   
        return "VMFS copy of : " + vSourceFlat + " to " + vDestFlat + " has finished.";
    }

    /**
     * Moves or copies the source VMDK file to the destination VMDK file and returns 
     * the destination VmdkFile.
     * @param vmdkFile
     * @param repoName -- the destination dir
     * @param shortDestName
     * @param copy -- false to move
     * @return
     */
    private VmdkFile moveOrCopyVmdk(final VmdkFile vmdkFile, final String repoName, final String shortDestName, boolean copy) {
        logger.debug("Enter moveOrCopyVmdk with " + shortDestName + " copy=" + copy);
        logger.trace(vmdkFile);
        VmdkFile returnMe = null;
        String vDestFlat = null;
        Task zapiCopyTask = null;
        String zDestDesc = null;   

        // Derive the flat file name from the descriptor file name.
        Matcher m = vmdkSufix.matcher(vmdkFile.getFileName());
        String vSourceFlat = m.replaceAll("-flat.vmdk");
        zDestDesc = "/vol/" + vmdkFile.getDestVolQtreePathName() + "/" + repoName + "/" + shortDestName + ".vmdk";
        ZapiFileCmd command = ZapiFileCmd.NDMP;
        TaskInfo zapiCopyTaskInfo = null;

        /*
         * Only for VmdkFile.FileLocation.SAME_CONTROLLER and VmdkFile.FileLocation.SAME_VOL, 
         * on a controller supporting file moves, can the controller copy, clone or move the file.
         */
        if (!vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_CONTROLLER) && !vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_VOL)
                || !vmdkFile.getController().supportsFileMove()) {
            assert !copy : messages.getString("vmCloner.copyCannotBeTrue");
            /*
             * Do the move now NOT NDMPcopy
             */
            vDestFlat    = "[" + vmdkFile.getDestDatastoreName() + "]" + repoName + "/" + shortDestName + "-flat.vmdk";
            try {
                /*
                 * Do a vmdk move
                 * even if the location is SAME_CONTROLLER, since we have to move the flat file
                 */
                if (vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_CONTROLLER) || vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_VOL) ) {

                    try {
                        /*
                         *  returnMe is set to the destination vmdk file
                         */
                        returnMe = new VmdkFile(zDestDesc, vmdkFile.getController(), serviceInst); 
                    } catch (ZapiException e1) {
                        bailOut(messages.getString("vmCloner.unableToSetVmdkFileFor") + zDestDesc, e1, vmdkFile.getController().getId());
                    }	 
                    synchronized(vmdkFile.getController()) {
                        vmdkFile.loadVmdkDesc();
                    }
                }         
                synchronized(serviceInst) {
                    try {
                        VcInventory.moveFileVcfm(fileMgr, vSourceFlat, datacenter, vDestFlat, datacenter, false);
                    } catch (IllegalStateException e) {
                        bailOut(messages.getString("vmCloner.failedMoveOf") + vSourceFlat + messages.getString("vmCloner.to") + vDestFlat + ".");
                    }	

                    // The flat file has been moved, delete the vmdk file:
                    fileMgr.deleteDatastoreFile_Task(vmdkFile.getFileName(), datacenter);
                }
            } catch (RemoteException e) {
                bailOut(messages.getString("vmCloner.unableToMv") + vSourceFlat + " " + vDestFlat + messages.getString("vmCloner.becauseOfRemoteException")
                        + VcInventory.getRemoteException(e), e, vmdkFile.getController().getId());
            } catch (Exception e) {
                bailOut(messages.getString("vmCloner.unableToMv") + vSourceFlat + " " + vDestFlat + 
                        messages.getString("vmCloner.becauseOfZapiException"), e, vmdkFile.getController().getId());
            }
            /*
             * regardless of the type of controller used within, 
             * if the copy succeeds, returnMe must point to the destination  
             */
            try {
                if (returnMe == null){
                    /*
                     * we have not created returnMe yet
                     */
                    returnMe = new VmdkFile("[" + vmdkFile.getDestDatastoreName() + "]" + repoName + "/" + shortDestName+ ".vmdk", vmdkFile.getLocation(), 
                            vmdkFile.getControllerKey(), vmdkFile.getUnitNumber(),
                            vmdkFile.getDestDatastore(), vmdkFile.getDiskMode(), vmdkFile.getController(), serviceInst, 
                            vmdkFile.getBacking() , vmdkFile.getCapacityInKB(), vmdkFile.getDiskId());	
                } else{
                    /*
                     * since returnMe has been set to the destination vmdk file
                     */
                    returnMe.setDescFileData(vmdkFile.getDescFileData(), shortDestName);
                    returnMe.setDatastore(vmdkFile.getDestDatastore()); 
                    returnMe.setFileName("[" + vmdkFile.getDestDatastoreName() + "]" + repoName + "/" + shortDestName+ ".vmdk");
                }
            } catch (Exception e1) {
                bailOut(messages.getString("vmCloner.unableToSetVmdkFileFor") + shortDestName + ".vmdk", e1, vmdkFile.getController().getId());
            }    

            // done.
            return returnMe;
        }
        /*
         * Do the NDMPcopy, clone or move
         */
        /*
         * Create a task for the ndmpcpy
         */
        if (copy){
            try {
                zapiCopyTaskInfo = taskMgr.createTask(templateInfo.getVirtualMachine(), VM_NDMP_SUBTASK_ID, vcUname, false);
            } catch (Exception e) {
                try {
                    ManagedEntity destination = VcInventory.getMe(serviceInst, containerMoref);
                    zapiCopyTaskInfo = taskMgr.createTask(VcInventory.getDatacenter(destination), VM_NDMP_SUBTASK_ID, vcUname, true);
                } catch (Exception e1) {
                    logger.warn("Unable to create ndmpcopy task.", e1);
                }
            }
            zapiCopyTask = getNdmpCopyTask(zapiCopyTaskInfo, vmdkFile.getController());
            if (vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_VOL)){
                //	 if can clone
                command = ZapiFileCmd.CLONE;
            } else { // can NOT clone + on same controller
                command = ZapiFileCmd.NDMP;
            }
        }
        else {
            command = ZapiFileCmd.MV;
        }
        try {
            synchronized (vmdkFile.getController()) {
                zapiCpVmdk(vmdkFile.getNtapPathToFile(), zDestDesc, command, vmdkFile.getController(), zapiCopyTask, true, vmdkFile.getCapacityInKB());
            }
        } catch (Exception e) {
            if (zapiCopyTaskInfo != null) {
                VcInventory.failTask(zapiCopyTask);
                zapiCopyTasks.remove(zapiCopyTask);
            }
            bailOut("Unable to copy " + vmdkFile.getNtapPathToFile() +  " " + zDestDesc + " using " + command.toString());
        }    
        /*
         * regardless of the type of controller used within, 
         * if the copy succeeds, returnMe must point to the destination
         */
        try {
            returnMe = new VmdkFile(zDestDesc, vmdkFile.getController(), serviceInst);
        } catch (ZapiException e1) {
            bailOut(messages.getString("vmCloner.unableToSetVmdkFileFor") + zDestDesc, e1, vmdkFile.getController().getId());
        }

        try {
            synchronized(vmdkFile.getController()) {
                vmdkFile.loadVmdkDesc();
                returnMe.setDescFileData(vmdkFile.getDescFileData(), vmdkFile.getShortName());
                if (command.equals(ZapiFileCmd.MV)) {
                    controllerManager.fileDeleteFile(vmdkFile.getController().getId(), vmdkFile.getNtapPathToFile());
                }
            }
        } catch (Exception e1) {
            bailOut(messages.getString("vmCloner.unableToSetVmdkFileFor") + zDestDesc, e1, vmdkFile.getController().getId());
        }
        if (zapiCopyTaskInfo != null) {
            try {
                VcInventory.completeTask(zapiCopyTask);
                zapiCopyTasks.remove(zapiCopyTask);
            } catch (Exception e) {
                logger.error("Unable to set task to complete.", e);
                try {
                    synchronized(vmdkFile.getController()) {
                        controllerManager.emsLogger(vmdkFile.getController().getId(), "Unable set ndmpcopy task to complete.", LoggerLogLevel.error.zapiEmsLevel(), prodName, version);
                    }
                } catch (Exception x) {
                    logger.error("Unable to log message to EMS on controller " + vmdkFile.getController().getName() , x);
                }
            }
        }

        return returnMe;
    }

    /**
     * Get the VMDK disks from the given VirtualDevice array.
     * 
     * @param vDevs
     * @return TreeMap of VMDK Files indexed by disk number
     */
    private TreeMap<Integer, VmdkFile> getVmDisks(VirtualDevice[] vDevs){
        TreeMap<Integer, VmdkFile> vmdkFiles = new TreeMap<Integer, VmdkFile>();
        loadStorageDevs(vDevs, null, null, vmdkFiles, null, null);
        return vmdkFiles;
    }

    /**
     * This method will check whether the copied NFS file uses an MBR partition
     * and, if so, post an alignment event when it is not aligned.
     * 
     * @param source
     * @param afterCopyToNfs
     */
    private void checkAlignment(VmdkFile source, VmdkFile afterCopyToNfs) {
        if (afterCopyToNfs != null && source.getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
            try {	    			
                if (afterCopyToNfs.isMbr()) {
                    logger.debug(afterCopyToNfs.getNtapPathToFile() + " is using  MBR partition.");

                    try {
                        synchronized(source.getController()) {
                            if (! afterCopyToNfs.isAligned()) {
                                VcInventory.postAlignmentEvent(serviceInst, templateInfo.getVirtualMachine(), source.getFileName(), masterTask.getTaskInfo());
                            }
                        } 
                    } catch (Exception e) {
                        logger.error(afterCopyToNfs.getNtapPathToFile() + " not checked.", e);
                    }
                }    	
                else {
                    logger.debug(afterCopyToNfs.getNtapPathToFile() + " is NOT using  MBR partition, no alignment check.");
                }
            }    		    	    			
            catch (Exception uoe) {
                logger.debug("Exception checking or posting alignment.", uoe);
            }
        }
    }
    

    /**
     * This method will set a file reservation on the copied NFS file.
     * 
     * @param source
     * @param afterCopyToNfs
     */
    private void setFileReservation(VmdkFile source, VmdkFile afterCopyToNfs) {
        if (afterCopyToNfs != null && source.getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
            String path = afterCopyToNfs.getNtapPathToFileBlob();
            try {
                controllerManager.setFileReservation(source.getController().getId(), path, true);
            } catch (Exception ex) {
                logger.error("Failed to set file reservation", ex);
            }
        }
    }

    /**
     * Loads scsiConfigSpecs, vcontrollers and vmdkfiles with the device of a virtual machine
     * @param vDevs  the list of devices of a virtual machine
     * @param scsiConfigSpecs a return list of all scsi config specs in the list.  Can be null .
     * @param vcontrollers   return list of mapping between bus and controller.  Can be null.
     * @param vmdkFiles   return mapping between disk and vmdk.  Can be null.
     * @param files  list of file specs; a spec with the default datastore spec is added for every disk not in it.  Can be null. 
     * @param defaultDatastoreSpec  datastore spec for the default spec.  Can be null if files is null.
     * @return return the nonDisk devices anyway
     */
    private List<VirtualDevice> loadStorageDevs(VirtualDevice[] vDevs, 
            List<VirtualDeviceConfigSpec> scsiConfigSpecs, TreeMap<Integer, VirtualSCSIController> vcontrollers, Map<Integer, VmdkFile> vmdkFiles, List<VmFileSpec> files, DatastoreSpec defaultDatastoreSpec) {
        Integer disk = 0;
        List<VirtualDevice> nonDiskDevices = Lists.newArrayList();
        for (VirtualDevice vd: vDevs) {
            if (vd instanceof VirtualSCSIController || vd instanceof VirtualDisk) {
                if (scsiConfigSpecs != null) {
                    VirtualDeviceConfigSpec vdcs = new VirtualDeviceConfigSpec();
                    vdcs.setDevice(vd);
                    vdcs.setOperation(VirtualDeviceConfigSpecOperation.remove);
                    scsiConfigSpecs.add(vdcs);
                }
                if (vd instanceof VirtualSCSIController) {
                    if (vcontrollers != null) {
                        VirtualSCSIController vsc = (VirtualSCSIController)vd;
                        vsc.setDevice(new int[0]);
                        vcontrollers.put(vsc.getBusNumber(), vsc);
                    }
                }
                else {
                    VirtualDisk vDisk = (VirtualDisk)vd;
                    String fileName = null;
                    String diskMode = null;
                    Long capacityInKB = 0L;
                    String backing = null;
                    int diskId = vd.getKey();
                    ManagedObjectReference thisDS = null;
                    if (vDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                        logger.debug("disk backing is VirtualDiskFlatVer2");
                        VirtualDiskFlatVer2BackingInfo vDiskFlat2 = (VirtualDiskFlatVer2BackingInfo)vDisk.getBacking();
                        thisDS    = vDiskFlat2.getDatastore();
                        fileName = vDiskFlat2.getFileName();
                        diskMode  = vDiskFlat2.getDiskMode();
                        capacityInKB = vDisk.getCapacityInKB();
                        backing = "VirtualDiskFlatVer2BackingInfo";
                    } 
                    else if (vDisk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                        logger.debug("disk backing is VirtualDiskSparseVer2");
                        VirtualDiskSparseVer2BackingInfo vDiskFlat2s = (VirtualDiskSparseVer2BackingInfo)vDisk.getBacking();
                        thisDS    = vDiskFlat2s.getDatastore();
                        fileName = vDiskFlat2s.getFileName();
                        diskMode  = vDiskFlat2s.getDiskMode();
                        capacityInKB = vDisk.getCapacityInKB();
                        backing = "VirtualDiskSparseVer2BackingInfo";
                    }
                    else if (vDisk.getBacking() instanceof VirtualDiskFlatVer1BackingInfo) { 
                        logger.debug("disk backing is VirtualDiskFlatVer1");
                        VirtualDiskFlatVer1BackingInfo vDiskFlat1 = (VirtualDiskFlatVer1BackingInfo) vDisk.getBacking();
                        if (vDiskFlat1.getSplit()) {
                            bailOut(messages.getString("vmCloner.virtualDiskSparseVer1NotSupported"));
                        } else { 
                            thisDS    = vDiskFlat1.getDatastore();
                            fileName = vDiskFlat1.getFileName();
                            diskMode  = vDiskFlat1.getDiskMode();
                            capacityInKB = vDisk.getCapacityInKB();
                            backing = "VirtualDiskFlatVer1BackingInfo";
                        }
                    } 
                    else if (vDisk.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {                     
                        logger.debug("disk backing is VirtualDiskSparseVer1");
                        VirtualDiskSparseVer1BackingInfo vDiskFlat1s = (VirtualDiskSparseVer1BackingInfo) vDisk.getBacking();
                        if (vDiskFlat1s.getSplit()) {
                            bailOut(messages.getString("vmCloner.virtualDiskSparseVer1NotSupported"));
                        }
                        else {
                            thisDS    = vDiskFlat1s.getDatastore();
                            fileName = vDiskFlat1s.getFileName();
                            diskMode  = vDiskFlat1s.getDiskMode();
                            capacityInKB = vDisk.getCapacityInKB();
                            backing = "VirtualDiskFlatVer1BackingInfo";
                        }
                    }
                    else {
                        bailOut (vDisk.getBacking().getClass().getName() + messages.getString("vmCloner.isAnUnsupportedType"));
                    }
                    if (files != null) {
                        boolean found = false;
                        for (VmFileSpec vfs: files) {
                            if (vfs.getSourcePath().equals(fileName)) {
                                found = true;
                                break;
                            }
                        }
                        if (! found) {
                            files.add(new VmFileSpec(fileName, defaultDatastoreSpec));
                        }
                    }
                    if (vmdkFiles != null) {
                        try {
                            vmdkFiles.put(disk, new VmdkFile(fileName, VmdkFile.FileLocation.UNKNOWN, vDisk.getControllerKey().toString(), vDisk.getUnitNumber().toString(), 
                                    thisDS, diskMode, null, vcConnectionMgr.getServiceInstance(), backing, capacityInKB, diskId));
                        } catch (ZapiException e) {
                            bailOut(messages.getString("vmCloner.unableToCreateVmdkFileFor") + fileName);
                        }
                    }
                    disk++;
                }
            }  else {
                nonDiskDevices.add(vd);
            }
        }
        return nonDiskDevices;
    }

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

  /**
   * Points the vmdk at its new file on the destination datastore and sets the datastore type
   * from the destination protocol.
   */
  private void updateVmdkSourceInfo(VmdkFile vmdkFile, Map<Integer, String> newFileNames) {
    vmdkFile.setDatastoreFile(newFileNames.get(vmdkFile.getDiskId()), vmdkFile.getDestDatastore());
    if (vmdkFile.getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
      vmdkFile.setDsType(VmdkFile.DatastoreType.NFS);
      vmdkFile.setLocation(VmdkFile.FileLocation.SAME_VOL);
    } else {
      vmdkFile.setDsType(VmdkFile.DatastoreType.VMFS);
    }
  }

  /**
   * Creates the vCenter task for an ndmp copy, records it and marks it as running.
   * Returns null if the task could not be created.
   */
  private Task getNdmpCopyTask(TaskInfo zapiCopyTaskInfo, NtapController controller) {
    Task zapiCopyTask = null;
    if (zapiCopyTaskInfo != null) {
      zapiCopyTask = (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(),
          zapiCopyTaskInfo.getTask());
      if (zapiCopyTask != null) {
        try {
          zapiCopyTasks.add(zapiCopyTask);
          zapiCopyTask.setTaskState(TaskInfoState.running, null, null);
        } catch (Exception e) {
          logger.fatal("Unable to set ndmp task to running.", e);
          try {
            synchronized (controller) {
              controllerManager.emsLogger(controller.getId(), "Unable set ndmpcopy task to running.",
                  LoggerLogLevel.error.zapiEmsLevel(), prodName, version);
            }
          } catch (Exception x) {
            logger.error("Unable to log message to EMS on controller " + controller.getName(), x);
          }
        }
      } else {
        logger.warn("Unable to create ndmp task.");
      }
    } else {
      logger.warn("Unable to create ndmp task.");
    }
    return zapiCopyTask;
  }

  /**
   * Update the global variables that track task ids according to the type of task id requested
   * @param api true if a direct api task id, false a nvpf task id.
   */
  public static void updateTaskIds (boolean api) {
    if (api) {
      VM_CLONER_TASK_ID      = String.format("%s.%s", "com.soltevo.kamino", "RapidCloneVirtualMachine");
      VM_DEPLOY_TASK_ID      = String.format("%s.%s", "com.soltevo.kamino", "RedeployVirtualMachines");
      VM_NDMP_SUBTASK_ID     = String.format("%s.%s", "com.soltevo.kamino", "InitialCopyOfImage");
      VM_NDMP2_SUBTASK_ID    = String.format("%s.%s", "com.soltevo.kamino", "ControllerCopy");
      VM_KILL_SUBTASK_ID     = String.format("%s.%s", "com.soltevo.kamino", "DatastoreDeallocation");
      VMDK_SUBTASK_ID        = String.format("%s.%s", "com.soltevo.kamino", "FlexCloneVirtualDisks");

      IMPORT_FILE_TASK_ID    = String.format("%s.%s", "com.soltevo.kamino", "ImportFileCreation");

      DATASTORE_ALLOCATE_TASK_ID = String.format("%s.%s", "com.soltevo.kamino", "DatastoreAllocation");
      DATASTORE_PROP_CHANGE_TASK_ID = String.format("%s.%s", "com.soltevo.kamino", "DatastorePropChange");
      VM_SPACE_RECLAMATION_TASK_ID = String.format("%s.%s", "com.soltevo.kamino", "SpaceReclaimVirtualMachines");
      DISTRIBUTION_TASK_ID   = String.format("%s.%s", "com.soltevo.kamino", "DistributeVirtualMachines");
      SYNCHRONIZE_TASK_ID    = String.format("%s.%s", "com.soltevo.kamino", "SynchronizeDatastore");
      DATASTORE_MOUNT_TASK_ID = String.format("%s.%s", "com.soltevo.kamino", "MountDatastores");

    } else {
      VM_CLONER_TASK_ID      = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "RapidCloneVirtualMachine");
      VM_DEPLOY_TASK_ID      = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "RedeployVirtualMachines");
      VM_NDMP_SUBTASK_ID     = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "InitialCopyOfImage");
      VM_NDMP2_SUBTASK_ID    = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "ControllerCopy");
      VM_KILL_SUBTASK_ID     = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "DatastoreDeallocation");
      VMDK_SUBTASK_ID        = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "FlexCloneVirtualDisks");

      IMPORT_FILE_TASK_ID    = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "ImportFileCreation");

      DATASTORE_ALLOCATE_TASK_ID = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "DatastoreAllocation");
      DATASTORE_PROP_CHANGE_TASK_ID = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "DatastorePropChange");
      VM_SPACE_RECLAMATION_TASK_ID = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "SpaceReclaimVirtualMachines");
      DISTRIBUTION_TASK_ID   = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "DistributeVirtualMachines");
      SYNCHRONIZE_TASK_ID    = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "SynchronizeDatastore");
      DATASTORE_MOUNT_TASK_ID = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "MountDatastores");
      FLEXVOL_CREATE_TASK_ID = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "FlexVolCreate");
      DATASTORE_EXPAND_TASK_ID = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "DatastoreExpand");
      MOUNT_DATASTORE_ON_MULTIPLE_HOSTS_TASK_ID = String.format("%s.%s.%s", "com.soltevo.nvpf", "kamino", "MountDatastoreOnMultipleHosts");
    }
  }

  /**
   * Looks up the controller by the specified IP.  Emits an error and bails out if the IP
   * can not be resolved OR the credentials are incorrect for that controller.
   * @param spec the controller connection spec
   * @return the controller, or the child controller named by the pass-through context
   */
  NtapController getNtapController(ControllerSpec spec){

    NtapController controller = controllerManager.getControllerbyIp(spec.getIpAddress());
    if(controller == null ) /* bailout due to missing controller */
      bailOut(messages.getString("vmCloner.controllerNotFound"));

    if(!spec.getPassword().equals(controller.getConnectPassword()) ||
        !spec.getUsername().equals(controller.getConnectUserName()) ) /* bailout due credential mismatch */
      bailOut(messages.getString("vmCloner.credentialsDontMatch") +  " (ip: " + spec.getIpAddress() + "), bailing out.", null, controller.getId());

    if(null != spec.getPassthroughContext() ) {
      /* A pass-through context was supplied check to make sure it is valid */

      if(controller instanceof NtapAdminVServer) {
        NtapAdminVServer adminVServer = (NtapAdminVServer)controller;
        controller =controllerManager.getChildControllerbyName(spec.getPassthroughContext(), adminVServer.getId());

      } else if(controller instanceof NtapDataVServer) {
        bailOut(spec.getIpAddress() + " refers to a data vserver ("+controller.getName()+  ").  Pass-through context (" +
            spec.getPassthroughContext() +  ") is invalid for direct vserver connections");

      }else if (controller instanceof NtapFiler) {
        NtapFiler filer = (NtapFiler)controller;
        if (filer.getPhysicalFiler() == null){ /* physical filer: resolve the vFiler named by the pass-through context */
          controller = controllerManager.getChildControllerbyName(spec.getPassthroughContext(), filer.getId());
        } else { /* this should be a vfiler context */
          bailOut(spec.getIpAddress() + " refers to a vfiler ("+controller.getName()+  ").  Pass-through context (" +
              spec.getPassthroughContext() +  ") is invalid for direct vfiler connections");
        }
      }
    }
    return controller;
  }

    public boolean isCloneUsedVCenterCloneForInitialCopy() {
    return cloneUsedVCenterCloneForInitialCopy;
  }

    public boolean isCloneUsedVCenterCloneForOtherCopy() {
    return cloneUsedVCenterCloneForOtherCopy;
  }

    public boolean isCloneUsedNDMP() {
    return cloneUsedNDMP;
  }

    public boolean isCloneArtificiallySlowed() {
    return cloneArtificiallySlowed;
  }
}
