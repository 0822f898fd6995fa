package com.soltevo.kamino.server.duplicator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.SpecUtil;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.nvpf.api.model.common.Generated;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.vmware.vijava.vim25.InvalidProperty;
import com.vmware.vijava.vim25.ManagedObjectReference;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.RuntimeFault;
import com.vmware.vijava.vim25.VirtualMachinePowerState;
import com.vmware.vijava.vim25.mo.CustomFieldsManager;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.FileManager;
import com.vmware.vijava.vim25.mo.HostSystem;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Generated(message = "")
public class VmCloner {
  private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
  public static String version = BuildInfo.getBuildVersion();
  public static String VM_DEPLOY_TASK_ID;
  public static String CUST_DEPLOY;

  private final ExecutorService exePool;
  private static final Logger logger;
  private ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();

  Map<String, Integer> custFields;
  private VcConnectionManager vcConnectionMgr;
  private ServiceInstance serviceInst;
    private Datacenter datacenter;
    private CustomFieldsManager custFieldMgr;
    private FileManager fileMgr;
    private String vcUname;
    private VirtualMachine tempClone;
    private Map<String, Integer> hostCloneUse;
    private String repoName;
 private String containerMoref;
    VmCloneSource templateInfo;
    private Task masterTask;

    private ArrayBlockingQueue<String> taskIdQueue;
  boolean esx35Found = false;
  int lastReDeployProgress = 0;
  private Map<String, NtapController> redeployDirs;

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
      final Map<VirtualMachine, String> customizeSecondTry = Maps.newHashMap();
      final Map<String, CustSpecCache> cachedCustSpecByName = Maps.newHashMap();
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
                                  HostSystem host = (HostSystem) MorUtil.createExactManagedEntity(vcConnectionMgr.getServiceInstance().getServerConnection(), target2.getSummary().getRuntime().getHost());
                                  Task powerOn = target2.powerOnVM_Task(host);
                                  if (powerOn == null) { //If powerOnVM_Task returns no task, fall back to powerOnMultiVM_Task.
                                      powerOn = datacenter.powerOnMultiVM_Task(new VirtualMachine[]{target2});
                                  }

                                  logger.info("Power on of " + target2.getName() + " VM : " + powerOn.getTaskInfo().getState().toString());
                                  if (cloneSpec.getBootsPerMinute() > 0) {
                                      logger.info("Sleeping thread after booting "
                                          + target2.getName() + " due to throttling.");
                                      Thread.sleep(60000 / cloneSpec.getBootsPerMinute());
                                      bootSemaphore.release();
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
              finalizeService.take();
          }
          catch (InterruptedException ex) {
              logger.debug("Interrupt while finalizing the redeploy operation", ex);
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

}
