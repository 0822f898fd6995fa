package com.soltevo.kamino.server.duplicator;
import com.google.common.collect.Multimap;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.Initiator;
import com.soltevo.kamino.data.LoggerLogLevel;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.SpecUtil;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.jzapi.OnTapVersionUtil;
import com.soltevo.kamino.server.spec.RequestSpec;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.nvpf.api.model.common.Generated;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.vmware.vijava.vim25.ManagedObjectNotFound;
import com.vmware.vijava.vim25.ManagedObjectReference;
import com.vmware.vijava.vim25.TaskInfo;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.VirtualDevice;
import com.vmware.vijava.vim25.VirtualSCSIController;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.HostSystem;
import com.vmware.vijava.vim25.mo.InventoryNavigator;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.TaskManager;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import com.vmware.vijava.vim25.mo.util.PropertyCollectorUtil;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;

import org.apache.log4j.Logger;

@Generated(message="")
public class VmCloner {
	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	public static String prodName = messages.getString("vmCloner.provisioningAndCloningCapability");
	public static String version = BuildInfo.getBuildVersion();
	public static String VM_NDMP2_SUBTASK_ID;

	private static final Pattern vmdkSufix;
	private LinkedBlockingQueue<TaskRequest> workToDo;
	private ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands;
    public static enum ZapiFileCmd {NDMP, CLONE, MV};
    int cloneRequests = 0;
    private volatile KaminoSemaphore allStop = new KaminoSemaphore();
    ThreadGroup esxHostThreads;
	private final ExecutorService exePool;
	private final static Logger logger;
	private ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();
	private ServiceInstance serviceInst;
	private Datacenter datacenter;
    private TaskManager taskMgr;
    private String vcUname;
    private String repoName;
    private HashSet<String> vNets;
    private String containerMoref;
    TaskRequest copyTemplateReconfigRequest;
    List<VirtualDevice> nonDiskDevices;
    VmCloneSource templateInfo;
    private ZapiFileCmd nextCpHint = ZapiFileCmd.CLONE;
    private Task masterTask = null;
    private Set<Task> zapiCopyTasks = new HashSet<Task>();
    private Set<Task> cloneTasks = new HashSet<Task>();
    private Task cloneTask = null;
    private ArrayBlockingQueue<String> taskIdQueue;
    boolean esx35Found =  false;
	ManagedObjectReference snapshotMOR = null;
	private boolean cloneUsedNDMP = false;
	/**
	 * true if a sis-clone was artificially slowed down by sleeping after it finished.
	 */
	private boolean cloneArtificiallySlowed = false;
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
				public Long call() {
					Long bytes = -1L;
					try {
						bytes = controllerManager.ndmpCopy(
								controller.getId(),zSourceFlat,zDestFlat,statusQueue);
					}
					catch (Exception e) {
						logger.error("zapiCpVmdk: Exception (anonymous class) in controller copy of "
								+ zSourceFlat + " to " + zDestFlat, e);
					}
						return bytes;
					}
			});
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
}
