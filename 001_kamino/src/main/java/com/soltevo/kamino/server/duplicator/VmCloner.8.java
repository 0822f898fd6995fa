package com.soltevo.kamino.server.duplicator;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.LoggerLogLevel;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.nvpf.api.model.common.Generated;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.vmware.vijava.vim25.TaskInfo;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

@Generated(message="")
public class VmCloner{

  private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
  public static String prodName = messages.getString("vmCloner.provisioningAndCloningCapability");
  public static String version = BuildInfo.getBuildVersion();

  public static String VM_CLONER_TASK_ID;
  public static String VM_DEPLOY_TASK_ID;
  public static String VM_NDMP_SUBTASK_ID;
  public static String VM_NDMP2_SUBTASK_ID;
  public static String VM_KILL_SUBTASK_ID;
  public static String VMDK_SUBTASK_ID;


  public static String  IMPORT_FILE_TASK_ID;
  public static String  DATASTORE_ALLOCATE_TASK_ID;
  public static String  DATASTORE_PROP_CHANGE_TASK_ID;
  public static String  VM_SPACE_RECLAMATION_TASK_ID;
  public static String  DISTRIBUTION_TASK_ID;
  public static String  SYNCHRONIZE_TASK_ID;
  public static String  DATASTORE_MOUNT_TASK_ID;
  public static String  FLEXVOL_CREATE_TASK_ID;
  public static String  DATASTORE_EXPAND_TASK_ID;
  public static String  MOUNT_DATASTORE_ON_MULTIPLE_HOSTS_TASK_ID;

  private static final Logger logger;

  private ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();
  private ServiceInstance serviceInst;
  private Set<Task> zapiCopyTasks = new HashSet<>();
  private boolean cloneUsedVCenterCloneForInitialCopy = false;
  private boolean cloneUsedVCenterCloneForOtherCopy = false;
  private boolean cloneUsedNDMP = false;
  private boolean cloneArtificiallySlowed = false;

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
