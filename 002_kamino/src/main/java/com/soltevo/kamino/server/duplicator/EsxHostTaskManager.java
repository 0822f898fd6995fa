package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.server.jzapi.JzApiException;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * code for threads that handle work for the host. (clone, reconfig,
 * mount/umount datastore)
 */
class EsxHostTaskManager extends Thread {

	// status static member variables
	static final int STOPPED = 0;
	static final int WAITING = 1;
	static final int RUNNING = 2;

	// worker specific
	private volatile int status = RUNNING;
	private volatile EsxHostTaskSemaphore mainThreadStop;

	private String[] vcConnectInfo;
	private HostSystem esxHost;
	private ManagedEntity esxHostParent;
	private ServiceInstance workerServiceInst;

	// queues
	private PriorityBlockingQueue<String> commands;
	private ArrayBlockingQueue<ManagedObjectReference> finished;
	private ArrayBlockingQueue<TaskRequest> tasks;

	// logging
	private Logger logger = Logger.getLogger(EsxHostTaskManager.class);

	// inventory objects
	private VirtualMachine template = null;
	private ManagedEntity container = null;
	private String containerType = null;

	// written into the annotation of each created VM
	long RcuGroupId = 0;

	/**
	 * version number of this class
	 */
	public final String version = "1.090319";

	/**
	 * Instantiates a new esx host task manager.
	 * 
	 * @param group
	 *            the group
	 * @param threadName
	 *            the thread name
	 * @param commands
	 *            the commands
	 * @param finished
	 *            the finished
	 * @param tasks
	 *            the tasks
	 * @param vcConnectInfo
	 *            the vc connect info
	 * @param mainThreadStop
	 *            the main thread stop
	 * @param rcuGroupId
	 *            the rcu group id
	 */
	public EsxHostTaskManager(ThreadGroup group, String threadName,
			PriorityBlockingQueue<String> commands,
			ArrayBlockingQueue<ManagedObjectReference> finished,
			ArrayBlockingQueue<TaskRequest> tasks, String[] vcConnectInfo,
			EsxHostTaskSemaphore mainThreadStop, long rcuGroupId) {
		super(group, threadName);

		logger.debug("Enter EsxHostTaskManager v" + version);

		this.commands = commands;
		this.finished = finished;
		this.tasks = tasks;
		this.vcConnectInfo = vcConnectInfo;
		this.RcuGroupId = rcuGroupId;
		this.mainThreadStop = mainThreadStop;
	}

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public int getStatus() {
		// pending commands mean we are still running.
		if (commands.isEmpty()) {
			// status is returned only when no command is pending; while commands remain the thread
			// reports RUNNING even after halt() or a ThreadIssue has set STOPPED.
			return status;
		} else {
			return RUNNING;
		}
	}

	/**
	 * Run.
	 */
	@Override
	public void run() {
		logger.debug("Enter run.");

		status = RUNNING;

		// connect to vCenter
		try {
			// start a new session for this thread
			logger.info("Connecting: " + vcConnectInfo[0] + " "
					+ vcConnectInfo[1]);

			workerServiceInst = new ServiceInstance(new URL(vcConnectInfo[0]),
					vcConnectInfo[1], false);

		} catch (Exception ex) {
			ThreadIssue("Error connecting: " + vcConnectInfo[0] + " "
					+ vcConnectInfo[1] + ".", ex);
		}

		if (workerServiceInst != null) {
			logger.info("Connected to VC: " + vcConnectInfo[0] + ".  Version: "
					+ workerServiceInst.getAboutInfo().getVersion() + " Build: "
					+ workerServiceInst.getAboutInfo().getBuild() + " API: "
					+ workerServiceInst.getAboutInfo().getApiVersion());

			// build the host MOR from the name of this thread

			ManagedObjectReference hostMor = new ManagedObjectReference();
			hostMor.setType("HostSystem");
			// The thread name must be the managed object id of the host, because the HostSystem
			// reference is built from it directly.
			hostMor.set_value(this.currentThread().getName());

			esxHost = (HostSystem) MorUtil.createExactManagedEntity(
					workerServiceInst.getServerConnection(), hostMor);

			esxHostParent = esxHost.getParent();

			logger.info("This thread will use " + esxHost.getName());

		} else {
			ThreadIssue("Error connecting: workerServiceInst was null.");
		}

		if (esxHost == null) {
			ThreadIssue("Error connecting: ESX Host was null.");
		}

		logger.debug("Get status returned " + this.getStatus()
				+ " and Main Thread status is " + mainThreadStop.getStatus());

		// The loop ends when this worker stops or the shared semaphore reports that the main
		// thread wants everyone to stop.
		while (this.getStatus() != STOPPED && !mainThreadStop.getStatus()) {
			try {
				this.handleTasks();

			} catch (Exception e1) {

				ThreadIssue("handleTask encountered an exception.", e1);

			}

			// if there are commands to process, we will do that
			if (!commands.isEmpty()) {
				try {
					this.handleCommands();
				} catch (Exception e) {
					ThreadIssue("handleCommands encountered an exception - "
							+ e.getMessage(), e);
				}

			}

			this.yield();
		}

		logger.info(this.currentThread().getName() + " has stopped.");

	}

	/**
	 * Halt.
	 */
	public void halt() {
		logger.debug("Enter halt.");
		status = STOPPED;

		this.yield();
		// The interrupt wakes the thread out of tasks.take() or a sleep so it can see the STOPPED
		// status.
		this.interrupt();
	}

	/**
	 * Handle commands.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private void handleCommands() throws Exception {
		logger.debug("Enter handleCommands.");

		while (!commands.isEmpty()) {
			if (!VcInventory.hostHealthy(esxHost)) {
				logger.error("Host is not healthy... sleeping for 10 seconds to see if things improve.");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					logger.debug("Caught InterruptedException.");
				}
			}

			// take from the queue
			String command = commands.take();

			logger.debug("handleCommands: " + command);

			// Commands are comma separated: field 0 is the verb, field 1 the NFS server and field
			// 2 the volume name. split drops trailing empty fields, so a missing field raises
			// ArrayIndexOutOfBoundsException rather than yielding null.
			String[] commandParts = command.split(",");

			if (commandParts[0].equals("REF_STORAGE")) {
				// vCenter Requires that we tell this host to refresh the
				// storage
				// that is associated with it.

				try {
					esxHost.getHostStorageSystem().refreshStorageSystem();
				} catch (RuntimeFault e) {
					logger.error("Runtime :" + e.dumpToString(), e);
				} catch (InvalidProperty e) {
					logger.error("Invalid Property :" + e.dumpToString(), e);
				} catch (RemoteException e) {
					logger.error("Remote :" + e.getLocalizedMessage()
							+ " " + e.getCause(), e);

				}

				logger.info("Called refreshStorageSystem()");

			}

			// check the host's max volume count
			// if it is less than 32, increase it to 32.
			// this value is set per esx host, not vcenter.
			if (commandParts[0].equals("SET_MAX_VOL")) {

				OptionValue[] vals = esxHost.getConfig().getOption();
				boolean settingBad = false;
				for (OptionValue value : vals) {
					if (value.getKey().equals("NFS.MaxVolumes")) {
						logger.info(value.getKey() + " is set to "
								+ value.getValue());
						// The option value is parsed as an int, so a non-numeric value throws
						// NumberFormatException out of handleCommands.
						if (Integer.parseInt(value.getValue().toString()) < 32) {
							settingBad = true;
						}
						break;
					}
				}

				// it we have a value less than 32, then set it 32.
				if (settingBad) {
					OptionValue max = new OptionValue();
					max.setKey("NFS.MaxVolumes");
					max.setValue(32);
					OptionValue[] newValues = { max };
					esxHost.getOptionManager().updateOptions(newValues);
				}
			}

			// if we find a nfs_umount command with our target_nas_vol
			// value, we will unmount it.
			if (commandParts[0].equals("NFS_UMOUNT")) {
				if (commandParts[2] != null) {
					for (Datastore targetDS : esxHost.getDatastores()) {
						if (targetDS.getSummary().getName()
								.equals(commandParts[2])) {

							logger.info(esxHost.getName()
									+ " is removing "
									+ targetDS.getInfo().getName());

							boolean retry = true;
							int retryCount = 0;

							// At most 5 attempts, 10 seconds apart; after the last failure the
							// loop gives up silently and the datastore stays mounted.
							while (retry && retryCount < 5) {
								try {
									esxHost.getHostDatastoreSystem()
											.removeDatastore(targetDS);
									retry = false;
								} catch (Exception e) {
									logger.error(
											"Unable to umount datastore :"
													+ targetDS.getInfo()
															.getName(), e);

									try {
										Thread.sleep(10000);
									} catch (InterruptedException ed) {
										logger.debug("Caught InterruptedException.");
									}

								}

								retryCount++;
							}

							break;
						}
					}
				}
			}

			// if we find a nfs_mount command with our target_nas_vol value,
			// we will mount it.
			if (commandParts[0].equals("NFS_MOUNT")) {
				if (commandParts[1] != null && commandParts[2] != null) {
					// create the nas object
					HostNasVolumeSpec nas = new HostNasVolumeSpec();
					nas.setRemoteHost(commandParts[1]);
					// The remote path is always /vol/<name>, and the local datastore name equals
					// the volume name, which NFS_UMOUNT later matches against.
					nas.setRemotePath("/vol/" + commandParts[2]);
					nas.setAccessMode("readWrite");
					nas.setLocalPath(commandParts[2]);

					// add the nas object to the esx host
					boolean mount = true;
					int mountCount = 0;

					while (mount && mountCount < 5) {
						try {
							esxHost.getHostDatastoreSystem()
									.createNasDatastore(nas);

							mount = false;

						} catch (HostConfigFault e) {
							if (e.getFaultString()
									.contains(
											"NFS has reached the maximum number of supported volumes")) {
								// Hitting the host's NFS volume limit is fatal for this thread,
								// because ThreadIssue throws, rather than retried.
								ThreadIssue("Unable to Mount filesystem, maximum number of volumes reached.");
							} else {

								logger.error(
										"Error mounting filesystem due to HostConfigFault.",
										e);
								// sleep a bit to give this host a chance to
								// settle.
								try {
									Thread.sleep(5000);
								} catch (InterruptedException ed) {
									logger.debug("Caught InterruptedException.");
								}
							}
						} catch (DuplicateName e) {
							logger.warn(commandParts[2]
									+ " is a Duplicate Name!", e);

							// A duplicate name or an existing datastore counts as already mounted
							// and ends the retries without error.
							mount = false;

						} catch (AlreadyExists e) {
							logger.warn(commandParts[2]
									+ " seems to already exist!", e);

							mount = false;

						} catch (Exception e) {
							logger.error("Error mounting filesystem.", e);

							// sleep a bit to give this host a chance to
							// settle.
							try {
								Thread.sleep(5000);
							} catch (InterruptedException ed) {
								logger.debug("Caught InterruptedException.");
							}

						}

						mountCount++;
					}

					if (mount) {
						ThreadIssue("Failed to mount " + commandParts[2]);
					}
				}
				logger.info("Called createNasDatastore() for "
						+ commandParts[2]);
			}

		}
		logger.debug("Leave handleCommands");
	}

	/**
	 * Handle tasks from the tasks queue. We currently only support VM clones.
	 * 
	 * @throws JzApiException
	 *             the jz api exception
	 */
	private void handleTasks() throws JzApiException {
		logger.debug("Enter handleTasks.");

		TaskRequest taskInfo = null;

		if (this.status != STOPPED) {
			// WAITING is only visible while blocked in take(); if halt() sets STOPPED during the
			// wait, the check below keeps it from being overwritten with RUNNING.
			this.status = WAITING;

			try {
				// take() blocks until a task arrives, so pending commands are only processed after
				// a task has been taken or the thread is interrupted, as halt() does.
				taskInfo = tasks.take();

			} catch (InterruptedException e) {

				logger.debug("Received an interrupt while status was "
						+ this.status + ".");
			}

			if (this.status != STOPPED) {
				this.status = RUNNING;
			}

		}

		if (taskInfo != null) {
			logger.debug(this.currentThread().getName() + " found "
					+ taskInfo.getAction() + " request for "
					+ taskInfo.getCloneName());

			if (VcInventory.hostHealthy(esxHost)) {
				if (taskInfo.getAction().equals("CloneVM")) {

					this.createVmClone(taskInfo);

				}

			} else {

				logger.warn(esxHost.getName()
						+ " is not able to create clones at this time.  Returning work to queue.");

				// The unhealthy-host case puts the task back on the shared queue so another host
				// thread can pick it up, then backs off 30 seconds.
				tasks.add(taskInfo);

				// sleep for a while
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					logger.debug("Caught InterruptedException.");
				}

			}

		}
	}

	/**
	 * Creates a VM clone.
	 * 
	 * @param taskInfo
	 *            the task info
	 * @throws JzApiException
	 *             the jz api exception
	 */
	private void createVmClone(TaskRequest taskInfo) throws JzApiException {
		logger.debug("Enter createVmClone.");

		// get/create a template
		// we only ever use one template, if we don't have one we create it, if
		// we do, it will not be null
		if (template == null) {
			// The template and container morefs arrive as "type:value"; they are resolved once
			// from the first task and reused for every later clone on this thread.
			String[] moref = taskInfo.getTemplateMoref().split(":");

			ManagedObjectReference vmMor = new ManagedObjectReference();
			vmMor.setType(moref[0]);
			vmMor.set_value(moref[1]);

			template = (VirtualMachine) MorUtil.createExactManagedEntity(
					workerServiceInst.getServerConnection(), vmMor);

		}

		// get/create a container
		// we only ever use one container, if we don't have one we create it, if
		// we do, it will not be null
		if (container == null) {
			String[] moref = taskInfo.getContainerMoref().split(":");

			ManagedObjectReference conMor = new ManagedObjectReference();
			containerType = moref[0];
			conMor.setType(containerType);
			conMor.set_value(moref[1]);

			container = MorUtil.createExactManagedEntity(
					workerServiceInst.getServerConnection(), conMor);

		}

		logger.debug(this.currentThread().getName() + " cloning "
				+ taskInfo.getCloneName() + " based on " + template.getName()
				+ " in " + container.getName());

		// build the clone info

		// destination datastore to store this clone in.
		VirtualMachineRelocateSpec cloneRelocSpec = new VirtualMachineRelocateSpec();
		cloneRelocSpec.setDatastore(taskInfo.getDatastoreMOR());

		// host on which to create this clones (either the assigned host when in
		// a cluster or when not in a cluster)
		cloneRelocSpec.setHost(esxHost.getMOR());

		// create an assumed location to place the clone within.
		if (containerType.equals("ResourcePool")) {
			cloneRelocSpec
					.setPool(((ResourcePool) container).getMOR());
		} else {
			// For a Folder container the pool comes from the host's parent: the root pool of a
			// standalone ComputeResource, otherwise that of the cluster.
			if (esxHostParent.getMOR().getType().equals("ComputeResource")) {
				cloneRelocSpec.setPool(((ComputeResource) esxHostParent)
						.getResourcePool().getMOR());
			} else {
				cloneRelocSpec.setPool(((ClusterComputeResource) esxHostParent)
						.getResourcePool().getMOR());
			}
		}

		VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
		cloneSpec.setLocation(cloneRelocSpec);
		cloneSpec.setPowerOn(false);
		cloneSpec.setTemplate(false);

		Task CloneTask = null;
		VirtualMachine newClone = null;

		try {

			// cloneVM can return null after its retries; waitOnTask and getTaskInfo on null then
			// throw and reach the ThreadIssue in the catch below.
			CloneTask = cloneVM(taskInfo.getCloneName(), cloneSpec);

			VcInventory.waitOnTask(CloneTask);

			if (CloneTask.getTaskInfo().getState()
					.equals(TaskInfoState.success)) {

				// get the newly created clone object
				try {
					newClone = (VirtualMachine) MorUtil
							.createExactManagedObject(workerServiceInst
									.getServerConnection(), (ManagedObjectReference) CloneTask
									.getTaskInfo().getResult());
				} catch (Exception e) {
					logger.error(
							"Error getting MOR of new VM from task.", e);
				}

				if (newClone != null) {
					logger.info("Created " + newClone.getName() + ".");
				}

			} else {

				Thread.yield();

				if (!VcInventory.hostHealthy(esxHost)) {
					logger.error("Host is not healthy... sleeping for 10 seconds to see if things improve.");
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						logger.debug("Caught InterruptedException.");
					}
				}

				// new clone was not created properly, retry

				try {
					logger.warn("Task ended with "
							+ CloneTask.getTaskInfo().getState()
							+ ".  Submitting a second time after waiting 10 seconds.");
					Thread.sleep(10000);
				} catch (Exception e) {
					logger.warn("woke from sleep...", e);
				}

				// The second clone attempt is not checked for success; a failure shows up as a
				// null result and falls through to the inventory search by name.
				CloneTask = cloneVM(taskInfo.getCloneName(), cloneSpec);

				VcInventory.waitOnTask(CloneTask);

				try {
					logger
							.debug("Slowing down this thread (sleep 5 seconds).  "
									+ "Last action was to create "
									+ taskInfo.getCloneName() + ".");
					Thread.sleep(5000);
				} catch (Exception e) {
					logger.warn("woke from sleep...", e);
				}

				// get the newly created clone object
				try {

					newClone = (VirtualMachine) MorUtil
							.createExactManagedObject(workerServiceInst
									.getServerConnection(), (ManagedObjectReference) CloneTask
									.getTaskInfo().getResult());

				} catch (Exception e) {
					logger
							.error("Error getting MOR of new VM from task.",
									e);
				}

				if (newClone != null) {
					logger.info("Created " + newClone.getName() + ".");
				}

			}

		} catch (Exception e) {
			ThreadIssue("Failed to create " + taskInfo.getCloneName() + ". "
					+ e.getMessage(), e);
		}

		if (newClone == null) {
			// we may have missed it, lets try to find it
			newClone = getVm(taskInfo.getCloneName());
		}

		// if we still don't have it, cancel the life of this thread
		if (newClone == null) {
			ThreadIssue(" Failed to get " + taskInfo.getCloneName()
					+ " from inventory. (getVm returned null)");
		}

		// Get the clone .vmx path to parse the datastore and folderName
		String vmfsPath = newClone.getConfig().getFiles().getVmPathName();
		// parse out the datastore name and folder name (vm name)
		Pattern vmxPattern = Pattern.compile("\\[(.*)\\] ?(.*)/.*\\.vmx$");
		Matcher vmxMatcher = vmxPattern.matcher(vmfsPath);
		String folderName = null;
		String datastoreName = null;

		if (vmxMatcher.find()) {
			datastoreName = vmxMatcher.group(1);
			folderName = vmxMatcher.group(2);
		} else {
			logger.warn("Unable to get datastore name and dir from " + vmfsPath);
		}

		TreeMap<Integer, VirtualSCSIController> vcontrollers = taskInfo.getVcontrollers();

		TreeMap<Integer, VmdkFile> vmdkFiles = taskInfo.getVmdkFiles();

		Pattern vmdkPattern = Pattern.compile("\\.vmdk$");
		// splits "[datastore] folder/<prefix>hd<suffix>.vmdk" into datastore,
		// folder, prefix and suffix
		Pattern clonePattern = Pattern
				.compile("(?i)\\[(.*)\\] ?(.*)/(.*)hd(.*)\\.vmdk$");
		Matcher m = null;

		// Reconfigure cloned vm to attach the disks

		List<Object> deviceChangesList = new ArrayList<Object>();

		// first we build a list of files for disks
		VirtualDeviceConfigSpec diskSpec;

		// device changes
		VirtualDeviceConfigSpec[] diskSpecs;
		VirtualMachineConfigSpec vmConfigSpec;
		String previousControllerKey = null;
		String vmdkName = null;
		String backingFile = null;

		Integer loopVar = 0;
		Integer ckey = 0;

		for (String diskPath : taskInfo.getDiskPaths()) {
			m = clonePattern.matcher(diskPath);

			if (!m.find()) {
				ThreadIssue("Unable to determine vmdk path based on " + diskPath);
			}

			String volume = m.group(1);
			if (datastoreName == null) {
				datastoreName = volume;
				logger.debug("datastoreName was found to be null, using volumeName ("
						+ volume + ")");
			}

			if (folderName == null) {
				folderName = taskInfo.getCloneName();
				logger.debug("newCloneDir was found to be null, using taskInfo.getCloneName() ("
						+ folderName + ")");

			}

			// *******RCU 4 Clones Start**********
			String volname = m.group(1);
			// The first bracket group is used as the volume name under /vol/, so the datastore
			// name must equal the filer volume name.
			String ontapSourcePath = "/vol/" + m.group(1) + "/" + m.group(2)
					+ "/" + m.group(3) + "hd" + m.group(4) + ".vmdk";
			String ontapDestPath = null;
			String ontapSourcePathFlat = "/vol/" + m.group(1) + "/" + m.group(2)
					+ "/" + m.group(3) + "hd" + m.group(4) + "-flat.vmdk";
			String ontapDestPathFlat = null;
			String cloneName = folderName;
			String cloneDir = null;

			// if its the first disk.
			if (loopVar == 0) {
				cloneDir = cloneName;
				vmdkName = cloneDir + ".vmdk";
				ontapDestPathFlat = "/vol/" + volname + "/" + cloneName + "/"
						+ cloneDir + "-flat.vmdk";
			}

			// not the first disk
			else {
				// For clone "vm01" the first disk becomes vm01/vm01.vmdk and later disks
				// vm01/vm01_1.vmdk, vm01/vm01_2.vmdk and so on, each with a matching -flat.vmdk.
				cloneDir = cloneName + "_" + loopVar.toString();
				vmdkName = cloneDir + ".vmdk";
				ontapDestPathFlat = "/vol/" + volname + "/" + cloneName + "/"
						+ cloneName + "_" + loopVar.toString() + "-flat.vmdk";
			}

			ontapDestPath = "/vol/" + volname + "/" + cloneName + "/" + vmdkName;

			// move the descriptor and the flat disk file from the source path
			// to the destination path

			synchronized (taskInfo.getFiler()) {
				taskInfo.getFiler().moveFile(ontapSourcePath, ontapDestPath);

				taskInfo.getFiler().moveFile(ontapSourcePathFlat,
						ontapDestPathFlat);

			}

			// fix the moved vmdk descriptor

			try {
				logger.debug("Requesting fixVmdkDesc " + ontapSourcePath + " "
						+ ontapDestPath + " " + cloneDir + " "
						+ taskInfo.getFiler().getName());

				VmdkFile.fixVmdkDesc(ontapDestPath, ontapDestPath, cloneDir,
						taskInfo.getFiler());

			} catch (JzApiException e) {
				ThreadIssue("Unable to update " + ontapDestPath + ".", e);
			}

			// *******RCU 4 Clones End**********

			if (vmdkFiles.isEmpty()) {
				ThreadIssue("Disk " + loopVar + " missing from the template!");
			}

			// update vmx file (VirtualDeviceConfigSpec preparation)
			// the disk file backing info with disk file path for the disks.

			// backing file
			backingFile = "[" + datastoreName + "]" + folderName + "/"
					+ vmdkName;

			// DiskCntrler

			if (previousControllerKey == null) {

				// setup first controller
				VirtualDeviceConfigSpec controller = new VirtualDeviceConfigSpec();
				// Controllers are taken in ascending key order: the first disk adds the
				// lowest-keyed controller, and each later change of controller key on a disk adds
				// the next higher one.
				ckey = vcontrollers.firstKey();
				controller.setDevice(vcontrollers.get(ckey));
				controller.setOperation(VirtualDeviceConfigSpecOperation.add);
				deviceChangesList.add(controller);

			} else {

				// vmdkFiles is looked up by disk index, so it must hold an entry for every index
				// 0..n-1 in diskPaths order, or get() returns null and the dereference fails.
				if (vmdkFiles.get(loopVar).getControllerKey() != null
						&& !previousControllerKey.equals(vmdkFiles.get(loopVar)
								.getControllerKey())) {

					// iterate controller and then continue
					VirtualDeviceConfigSpec controller = new VirtualDeviceConfigSpec();
					ckey = vcontrollers.higherKey(ckey);
					controller.setDevice(vcontrollers.get(ckey));
					controller.setOperation(VirtualDeviceConfigSpecOperation.add);
					deviceChangesList.add(controller);

				}
			}

			previousControllerKey = vmdkFiles.get(loopVar).getControllerKey();

			// Setting the backing info for the added disk

			VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
			String diskMode = vmdkFiles.get(loopVar).getDiskMode();
			backing.setDiskMode(diskMode);
			backing.setFileName(backingFile);
			backing.setDatastore(taskInfo.getDatastoreMOR());

			logger.debug("backing details- path: " + backingFile + " mode: "
					+ diskMode);

			// Setting the Clone diskSpecs
			VirtualDisk cloneDisk = new VirtualDisk();

			cloneDisk.setControllerKey(new Integer(vmdkFiles.get(loopVar)
					.getControllerKey()));
			cloneDisk.setUnitNumber(new Integer(vmdkFiles.get(loopVar)
					.getUnitNumber()));
			cloneDisk.setBacking(backing);

			// Setting the disk spec
			diskSpec = new VirtualDeviceConfigSpec();
			diskSpec.setDevice(cloneDisk);
			diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
			deviceChangesList.add(diskSpec);

			++loopVar;
		}

		// attach disks
		diskSpecs = (VirtualDeviceConfigSpec[]) deviceChangesList
				.toArray(new VirtualDeviceConfigSpec[deviceChangesList.size()]);
		vmConfigSpec = new VirtualMachineConfigSpec();
		// The group id is prefixed directly to the text, so id 42 gives "42RCU created VM.".
		vmConfigSpec.setAnnotation(RcuGroupId + "RCU created VM.");
		vmConfigSpec.setDeviceChange(diskSpecs);

		Task configureTask = null;

		try {

			// reconfigure vm (This step is interactive with the vCenter)
			int submitRetry = 0;
			boolean keepAttempting = true;

			// Submission is tried up to 11 times, with one second after a failed call plus five
			// seconds before the next try.
			while (configureTask == null && keepAttempting) {
				try {
					logger.info("Reconfiguring " + taskInfo.getCloneName()
							+ ".");
					configureTask = newClone.reconfigVM_Task(vmConfigSpec);
				} catch (Exception e) {
					logger.error(
							"Error submitting reconfig VM task: ",
							e);
					try {
						Thread.sleep(1000);
					} catch (Exception t) {
						logger.debug(
								"Woke from sleep", t);
					}
				}

				submitRetry++;

				if (submitRetry > 10) {
					keepAttempting = false;
				}

				// don't sleep if we don't have to
				if (configureTask == null) {
					logger.debug("Slowing down this thread (sleep 5 seconds).  "
							+ "Trying to submit reconfig task for "
							+ taskInfo.getCloneName() + ".");
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						logger.debug(
								"Woke from sleep", e);
					}
				}
			}

		} catch (Exception e) {
			ThreadIssue(
					"Reconfigure task failed for " + taskInfo.getCloneName()
							+ " failed.", e);
		}

		// configureTask can still be null here; that case is marked for retry below.
		VcInventory.waitOnTask(configureTask);

		boolean retry = false;

		try {
			if (configureTask != null) {
				TaskInfoState state = configureTask.getTaskInfo().getState();
				if (state != null) {
					if (state.equals(TaskInfoState.error)) {
						retry = true;
					}
				} else {

					logger.error("Task from reconfigure did not have any information."
							+ " (result was null)");

					retry = true;

				}
			} else {

				logger.error("Task from reconfigure did not have any information."
						+ " (task was null)");

				retry = true;

			}
		} catch (Exception e) {
			logger.error(
					"Caught an exception checking on reconfigure.", e);

			retry = true;
		}

		// if the reconfiguration ended in error, we will retry it
		if (retry) {

			Thread.yield();

			if (!VcInventory.hostHealthy(esxHost)) {
				logger.error("Host is not healthy... sleeping for 10 seconds to see if things improve.");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					logger.debug("Caught InterruptedException.");
				}
			}

			logger.debug("Slowing down this thread (sleep 10 seconds).  "
					+ "Trying to submit reconfig task for "
					+ taskInfo.getCloneName() + ".");
			try {
				Thread.sleep(10000);
			} catch (Exception e) {
				logger.debug("Woke from sleep", e);
			}

			// retry
			try {
				configureTask = newClone.reconfigVM_Task(vmConfigSpec);
				VcInventory.waitOnTask(configureTask);
				if (configureTask.getTaskInfo().getState()
						.equals(TaskInfoState.error)) {
					ThreadIssue("Unable to reconfig "
							+ taskInfo.getCloneName() + " durning second try.");
				}
			} catch (Exception e) {
				// A failed second reconfigure is only logged, so the clone still goes to the
				// finished queue.
				logger.error("Reconfig on second try failed.");
			}
		}

		// if the new clone is still defined, add it to the finished list
		if (newClone != null) {

			// Only successfully obtained clones are queued, so the finished queue holds clone
			// references plus any ERROR markers.
			finished.add(newClone.getMOR());
		} else {
			ThreadIssue("While trying to add " + taskInfo.getCloneName()
					+ " to the finished queue, we found null.");
		}

	}

	/**
	 * Clone vm.
	 * 
	 * @param cloneName
	 *            the clone name
	 * @param cloneSpec
	 *            the clone spec
	 * @return the task
	 */
	private Task cloneVM(String cloneName, VirtualMachineCloneSpec cloneSpec) {
		// create the clone, pause to retry every 5 seconds.

		logger.debug("Enter cloneVM with " + cloneName);

		int setTry = 0;
		Task CloneTask = null;
		boolean keepAttempting = true;

		// Up to 5 submissions, waiting one second after a failed call and five more before the
		// next; null comes back if all fail.
		while (CloneTask == null && keepAttempting) {
			try {
				logger.debug("Submitting clone task for :" + cloneName);
				// The clone goes into the same folder as the template.
				CloneTask = template.cloneVM_Task((Folder) template.getParent(),
						cloneName, cloneSpec);
			} catch (Exception e) {
				logger.error("Submitting clone VM task: ", e);

				try {
					Thread.sleep(1000);
				} catch (Exception t) {
					logger.debug("Woke from sleep", t);
				}
			}

			setTry++;

			if (setTry > 4) {
				keepAttempting = false;
			}

			// don't sleep if we don't have to
			if (CloneTask == null) {
				logger.debug("Slowing down this thread (sleep 5 seconds).  "
						+ "Trying to submit clone VM task for " + cloneName
						+ ".");
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					logger.debug("Woke from sleep", e);
				}
			}

		}

		return CloneTask;
	}

	/**
	 * Gets the vm by name.
	 * 
	 * @param vmName
	 *            the vm name
	 * @return the vm
	 */
	private VirtualMachine getVm(String vmName) {

		logger.debug("getVm: " + vmName);

		ManagedEntity[] mes = new ManagedEntity[] {};
		VirtualMachine newClone = null;
		ManagedEntity ent = null;
		int loopcount = 0;

		// get the newly created clone object
		while (newClone == null) {
			// get all VM objects
			try {
				mes = new InventoryNavigator(esxHostParent)
						.searchManagedEntities("VirtualMachine");
			} catch (Exception e) {
				logger.error(
						" Failed to get "
								+ vmName
								+ " from inventory. (Unable to find the VM we just created using searchManagedEntities).",
						e);
			}

			try {
				for (int i = 0; i < mes.length; ++i) {
					ent = mes[i];

					if (ent.getName().equals(vmName)) {
						newClone = (VirtualMachine) ent;
						break;
					}
				}
			} catch (Exception e) {
				logger.error("Get VM failed while looking for " + vmName
						+ " in " + mes.length + " possible names.", e);
			}

			if (newClone == null) {
				loopcount++;

				// After 11 failed searches, about 6 seconds in all, ThreadIssue throws, so this
				// method never returns null.
				if (loopcount > 10) {

					ThreadIssue(" Failed to get " + vmName
							+ " from inventory. (Unable to find the VM "
							+ "we just created)");

				} else {

					// sleep for 0.6 secs
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						logger.debug("Interrupt Exception caught durning sleep in getVm while looking for "
								+ vmName, e);
					}
				}
			}
		}
		return newClone;
	}

	/**
	 * Thread issue.
	 * 
	 * @param message
	 *            the message
	 */
	private void ThreadIssue(String message) {
		ThreadIssue(message, null);
	}

	/**
	 * Thread issue.
	 * 
	 * @param message
	 *            the message
	 * @param ex
	 *            the ex
	 */
	private void ThreadIssue(String message, Exception ex) {

		// STOPPED is set before logging and queueing so getStatus() already reports the stop if
		// anything below fails.
		status = STOPPED;

		if (ex == null) {
			logger.fatal(
					this.currentThread().getName() + " " + message + ".");
		} else {
			logger.fatal(this.currentThread().getName() + " caught "
					+ ex.getMessage() + " " + message + ".", ex);
		}

		// alert other threads and stop this one
		ManagedObjectReference errorMor = new ManagedObjectReference();
		errorMor.setType("ERROR");
		errorMor.set_value(this.currentThread().getName());

		// The ERROR entry carries the thread name as its value so whoever drains the finished
		// queue can tell which host thread failed. add() throws IllegalStateException if the
		// bounded queue is full.
		finished.add(errorMor);

		// Every call ends here by throwing, so callers never resume after a ThreadIssue; code that
		// follows a ThreadIssue call runs only when the condition was false. The exception escapes
		// run() unless a surrounding catch swallows it, and the catches in run() call ThreadIssue
		// again, which throws again and ends the thread.
		throw new IllegalStateException();
	}

}
