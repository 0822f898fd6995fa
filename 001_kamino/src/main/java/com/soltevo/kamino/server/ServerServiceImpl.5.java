package com.soltevo.kamino.server;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.LDAPException;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VmCloner;
import com.soltevo.kamino.server.view.ViewServerInfo;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.lockmanager.AcquireLockException;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSphereConfiguration;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.utils.StringUtils;
import com.vmware.vijava.vim25.TaskInfo;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import org.apache.log4j.Logger;

public class ServerServiceImpl extends HttpServlet {
	private static Logger logger = Logger.getLogger(ServerServiceImpl.class);

	private static ResourceBundle messages = ResourceBundle
			.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

	private final SharedSubPluginContext spContext;

	public void destroyDataStore(VMWareSession session, ProvisioningController controller)
			throws ZapiException {
		// A second destroy while one is running returns quietly without throwing, so the caller
		// cannot tell that nothing was done.
		if (isDestroying() == true) {
			logger.error("deleteTradDatastore: A destroy operation is already in progress... don't try another");
			return;
		}

		logger.debug("deleteTradDatastore: Enter destroyDataStore.");

		logger.debug("building DatastoreUtil with controller: "
				+ controller.getName());
		ServiceInstance si = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(si);
		// The flag is set before the lock is taken, and the finally block clears it on every path,
		// including a failed lock acquisition.
		setDestroying(true);

		// Setup the locks
		Set<String> morefs = Sets.newHashSet(session.getMoref());
		Datastore datastore = (Datastore) VcInventory.getMo(si,
				session.getMoref());
		// If the datastore cannot be resolved, only its own moref is locked.
		if (datastore != null) {
			for (VirtualMachine vm : datastore.getVms()) {
				morefs.add(vm.getMOR().getType() + ":" + vm.getMOR().getVal());
			}
		}
		ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.DESTROY,
				session, morefs);
		// Only a failed lock acquisition reaches the caller, as a ZapiException. Every other
		// failure is logged and the method returns normally.
		try {
			lock.acquire();
			DatastoreUtil du = new DatastoreUtil(vcConnection, controller.getModel(),
					session.getMoref(), DatastoreProtocol.UNKNOWN, true);
			logger.debug("deleteTradDatastore: finished building DatastoreUtil");
			du.destroyDatastore();
		} catch (AcquireLockException ex) {
			throw new ZapiException(28);
		} catch (ZapiException ex) {
			logger.error("Unable to build the volumes on the filer",
					ex);
		} catch (IllegalStateException e) {
			logger.error("IllegalStateException creating DatastoreUtil", e);
		} catch (RemoteException e) {
			logger.error("RemoteException creating DatastoreUtil",
					e);
		} catch (Exception ex) {
			logger.error("destroyDataStore failed with Exception.", ex);
		} finally {
			setDestroying(false);
			lock.release();
			vcConnection.cleanUp();
		}

		logger.debug("Exit destroyDataStore.");
	}

	public void createClones(VMWareSession session, String uuid, CloneSpec cloneSpec)
			throws ZapiException {
		// Without a connection broker, the post-clone step gets null and no broker details are
		// logged.
		createClones(session, uuid, cloneSpec, null);
	}
	public void createClones(VMWareSession session, String uuid, CloneSpec cloneSpec,
							 ConnectionBrokerSpec connectionBrokerSpec)
			throws ZapiException {
		// Clone and redeploy share this flag, so only one of them can run at a time. A rejected
		// call returns without an error.
		if (isCloning() == true) {
			logger.error("A clone operation is already in progress... don't try another");
			return;
		}

		setCloning(true);

		logger.debug("Enter createClones.");

		logger.debug("Contents of cloneSpec");
		// Only the first clone is logged. getClones() must not be empty, or the iterator throws
		// here.
		VmSpec vmSpec = cloneSpec.getClones().values().iterator().next();
		logger.debug("  VmSpec: " + vmSpec);

		for (VmFileSpec vmFile : cloneSpec.getFiles()) {
			logger.debug("  VmFileSpec");
			logger.debug("      Source path: " + vmFile.getSourcePath());

			DatastoreSpec dsSpec = vmFile.getDestDatastoreSpec();
			logger.debug("      Datastore spec");
			logger.debug("          MOR: " + dsSpec.getMor());
			logger.debug("          Number of datastores: "
					+ dsSpec.getNumDatastores());
			logger.debug("          Gold volume name: "
					+ dsSpec.getGoldVolume());
			logger.debug("          Aggr/volume name:"
					+ dsSpec.getContainerName());
			logger.debug("          Protocol:" + dsSpec.getProtocol());
			logger.debug("          datastore names:"
					+ dsSpec.getDatastoreNames());
			logger.debug("          Size in MB:" + dsSpec.getSizeInMB());
			logger.debug("          Thin provision:"
					+ dsSpec.isThinProvision());
			logger.debug("          Auto grow:" + dsSpec.isVolAutoGrow());
			logger.debug("          Volume grow increment:"
					+ dsSpec.getVolAutoGrowInc());
			logger.debug("          Volume max size:"
					+ dsSpec.getVolAutoGrowMax());
			logger.debug("          Storage Pod:" + dsSpec.getPodMoref());

			ControllerSpec controllerSpec = dsSpec.getController();
			logger.debug("          Controller spec");
			logger.debug("              IP: " + controllerSpec.getIpAddress());
			logger.debug("              Username: "
					+ controllerSpec.getUsername());
			logger.debug("              SSL: " + controllerSpec.isSsl());
		}

		if(connectionBrokerSpec != null) {
			logger.debug("  Connection broker spec");
			logger.debug("      Type: " + connectionBrokerSpec.getType());
			logger.debug("      Host: " + connectionBrokerSpec.getHost());
			logger.debug("      Domain: " + connectionBrokerSpec.getDomain());
			logger.debug("      Username: " +
					connectionBrokerSpec.getUsername());
			logger.debug("      Pool type: " +
					connectionBrokerSpec.getPoolType());
			logger.debug("      Access mode: " +
					connectionBrokerSpec.getAccessMode());

			if(connectionBrokerSpec.getImportMap() != null) {
				for(String pool : connectionBrokerSpec.getImportMap().keySet()) {
					logger.debug("      Pool name: " + pool);
					logger.debug("        VMs to add to pool: " +
							Joiner.on("|")
									.join((Object[]) connectionBrokerSpec.getImportMap()
											.get(pool)));
				}
			}
		}

		logger.debug("Building the list of VMs to add to the clone details file");
		ArrayList<String> vmsForImport = Lists.newArrayList();
		// The clone names, which are the keys of the clone map, are the VMs handed to the
		// post-clone operations.
		for(String cloneName : cloneSpec.getClones().keySet()) {
			vmsForImport.add(cloneName);
		}

		logger.debug("The following VMs will be added to the details file: " + Joiner.on(" | ").join(vmsForImport));

		// Setup the locks
		Set<String> morefs = Sets.newHashSet(cloneSpec.getTemplateMoref());

		if (cloneSpec.getSnapshotMoref() != null) {
			morefs.add(cloneSpec.getSnapshotMoref());
		}

		for (VmFileSpec fileSpec : cloneSpec.getFiles()) {
			if (fileSpec.getDestDatastoreSpec().getMor() != null) {
				morefs.add(fileSpec.getDestDatastoreSpec().getMor());
			}
		}
		ServiceInstance si = getServiceInstance(session);

		// save the VDDK username and password
		VSphereConfiguration config = spContext.getVSphereConfiguration();

		logger.debug("Saving the VDDK username to " + config.getUsername());

		String vddkUsername = config.getUsername();
		String vddkPassword = config.getPassword();
		// A failed template lookup is only logged. The lock then omits the template's datastores,
		// but cloning still goes ahead.
		try {
			VirtualMachine vm = (VirtualMachine) VcInventory.getMo(si,
					cloneSpec.getTemplateMoref());
			if (vm != null) {
				for (Datastore datastore : vm.getDatastores()) {
					morefs.add(datastore.getMOR().getType() + ":"
							+ datastore.getMOR().getVal());
				}
			}
		} catch (Exception ex) {
			logger.error("Unable to get the VirtualMachine from "
							+ cloneSpec.getTemplateMoref());
		}
		VcConnectionManager vcConnection = new VcConnectionManager(si,
				vddkUsername, vddkPassword);
		ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.CLONE,
				session, morefs);

		try {
			lock.acquire();
			VmCloner cloner = new VmCloner(vcConnection);

			cloner.createClones(cloneSpec);

			// Everything must have worked so record the baseline and run the
			// post clone operations
			Set<String> baselines = getBaselineIds();
			baselines.add(uuid);
			saveBaselineIds(baselines);


			// The final true argument is passed unchanged to postCloneOperations.
			postCloneOperations(si, cloneSpec.getContainerMoref(),
					vmsForImport, connectionBrokerSpec, true);

		} catch (AcquireLockException ex) {
			throw new ZapiException(28);
		} catch (ZapiException e) {
			logger.error(
					"There has been a exception. "+e.getMessage(),e);
		} finally {
			setCloning(false);
			lock.release();
		}

		logger.debug("Exit createClones.");
	}

	/**
	 * Creates a traditional datastore and reports its progress on the given
	 * vCenter task.
	 *
	 * @param session
	 * @param id
	 * @param vfilerContext
	 * @param datastoreSpec
	 * @param vmwareCreateDSTaskMoref
	 * @return the moref of the created datastore
	 * @throws ApiException
	 */
	public String createDatastore(VMWareSession session, String id,
								  String vfilerContext, DatastoreSpec datastoreSpec, String vmwareCreateDSTaskMoref)
			throws ApiException {
		String dsMoref = null;
		// A call made while provisioning is already running returns null instead of a moref.
		if (isProvisioning() == true) {
			logger.error("A provisioning operation is already in progress... don't try another");
			return dsMoref;
		}

		setProvisioning(true);
		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		NtapController controller = cmi.getController(id).getModel();

		logger.debug("Enter createDatastore");

		logger.debug("controller ID: " + id);
		logger.debug("controller IP: " + controller.getConnectIpAddress());
		logger.debug("controller name: " + controller.getName());
		logger.debug("vfilerContext: " + vfilerContext);
		logger.debug("datastoreName: " + datastoreSpec.getDatastoreNames().get(0));
		logger.debug("datastoreSizeInMBs: " + datastoreSpec.getSizeInMB());
		logger.debug("autoGrow: " + datastoreSpec.isVolAutoGrow());
		logger.debug("maxGrowSize: " + datastoreSpec.getVolAutoGrowMax());
		logger.debug("aggrOrVolName: " + datastoreSpec.getContainerName());
		logger.debug("thinProvision: " + datastoreSpec.isThinProvision());
		logger.debug("wrapper: " + datastoreSpec.isWrapperVol());
		logger.debug("protocol: " + datastoreSpec.getProtocol());
		logger.debug("Datastore type: " + datastoreSpec.getDatastoreType());
		logger.debug("storagePod: " + datastoreSpec.getPodMoref());
		logger.debug("policy: " + datastoreSpec.getPolicy());
		logger.debug("policyDeduplication: " + datastoreSpec.getPolicyDeduplication());
		logger.debug("maxThroughput: " + datastoreSpec.getMaxQosPolicyValue());
		logger.debug("minThroughput: " + datastoreSpec.getMinQosPolicyValue());
		logger.debug("kerberosAuthType: " + datastoreSpec.getKerberosAuthType());
		logger.debug("isStorageService: " + datastoreSpec.isStorageService());

		ServiceInstance serviceInst = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);

		try {
			logger.info("TradDSProv: create DatastoreUtil with controllerName: " + controller.getName());
			DatastoreUtil du = new DatastoreUtil(vcConnection, controller,
					session.getMoref(), datastoreSpec.getProtocol(), true,
					datastoreSpec.getKerberosAuthType());
			logger.info("TradDSProv building DatastoreUtil completed");

			// The given task moref is looked for among vCenter's recent tasks only. Matching
			// ignores case, and the task's progress is set to 1 when it is found.
			Task[] tasks = serviceInst.getTaskManager().getRecentTasks();
			boolean taskFound = false;
			for (Task task : tasks) {
				if (task.getMOR().get_value().equalsIgnoreCase(vmwareCreateDSTaskMoref)) {
					taskFound = true;
					du.createTask = task;
					du.updateTask(1, du.createTask); //Default Progress.
				}
			}

			// A missing task aborts before anything is created. The catch below rewraps it as a
			// CreateDataStoreException error.
			if (!taskFound) {
				throw new ApiException("Task with moref:" + vmwareCreateDSTaskMoref + " not found.");
			}

			dsMoref = du.createDatastore(datastoreSpec);

			logger.info("TradDSProv: Created datastore with dsName: " + dsMoref);
		} catch (Exception ex) {
			logger.error("TradDSProv: Unable to create new datastore. "
					+ ex.getLocalizedMessage(), ex);
			throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(), ex.getLocalizedMessage());
		} finally {
			logger.debug("TradDSProv: Cleaing up");
			// The provisioning flag is cleared and the connection released whether creation
			// succeeded or failed.
			setProvisioning(false);
			vcConnection.cleanUp();
		}

		logger.info("TradDSProv: Exit createDatastores()");
		return dsMoref;
	}

	/**
	 * Method to update vmware task. Errors are swallowed.
	 *
	 * @param session
	 * @param taskMoref
	 * @param progressPercentage
	 * @param failureMessage
	 */
	public void updateVmwareTask(VMWareSession session, String taskMoref,
			int progressPercentage, String failureMessage) {
		logger.info("TaskUpdate: moref:" + taskMoref + " percentage:" + progressPercentage + " failureMsg:" + failureMessage);
		ServiceInstance serviceInst = null;

		try {
			boolean taskFound = false;
			serviceInst = getServiceInstance(session);
			Task[] taskList = serviceInst.getTaskManager().getRecentTasks();
			logger.info("TaskUpdate: task list size:" + taskList.length);
			for (Task task : taskList) {
				logger.info("TaskUpdate: task moref:" + task.getMOR().get_value());

				if (task.getMOR().get_value().equalsIgnoreCase(taskMoref)) {
					taskFound = true;
					// A progress update happens only when there is no failure message and the
					// percentage is above 0. A percentage of 0 or below, or any failure message,
					// fails the task instead.
					if (StringUtils.isEmpty(failureMessage)
							&& progressPercentage > 0) {
						logger.debug("TaskUpdate: updated progress to: " + progressPercentage);
						task.updateProgress(progressPercentage);

						// Reaching exactly 100 also marks the task complete. Values above 100 are
						// passed on without completing the task.
						if (progressPercentage == 100) {
							VcInventory.completeTask(task);
						}
					} else {
						logger.error("TaskUpdate: fail task with error:" + failureMessage);
						VcInventory.failTask(task, failureMessage);
					}
				}
			}
			// This exception is caught just below, so a missing task is only logged. As
			// documented, no error ever reaches the caller.
			if (!taskFound) {
				logger.error("Task with moref:" + taskMoref + " not found.");
				throw new ApiException("Task with moref:" + taskMoref + " not found.");
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Method to create task.
	 *
	 * @param session
	 * @return the created task, or null if it could not be created
	 * @throws ApiException
	 */
	public Task createDatastoreCreateTask(VMWareSession session)
			throws ApiException {
		Task createTask = null;

		try {
			ServiceInstance serviceInst = getServiceInstance(session);
			ManagedEntity me = VcInventory.getMe(serviceInst, session.getMoref());
        	Datacenter datacenter = VcInventory.getDatacenter(me);


			TaskInfo createTaskInfo = null;

			String vcUname = serviceInst.getSessionManager().getCurrentSession()
					.getUserName();
			logger.info("TradDSProv: create VC task for DS create");
			// The task is created on the datacenter that contains the session's entity, under the
			// current vCenter user name.
			createTaskInfo = serviceInst
					.getTaskManager()
					.createTask(datacenter, VmCloner.DATASTORE_ALLOCATE_TASK_ID,
							vcUname, true);
			logger.info("TradDSProv: crate VC task completed");
			// If vCenter returns no task info, or the managed object cannot be built, the method
			// returns null and does not throw.
			if (createTaskInfo != null) {
				// create a task object by passing server connection
				createTask = (Task) MorUtil.createExactManagedObject(
						serviceInst.getServerConnection(),
						createTaskInfo.getTask());
				if (createTask != null) {
					// The new task is put into the running state so that later progress updates
					// apply to an active task.
					createTask.setTaskState(TaskInfoState.running, null, null);
				} else {
					logger.warn("TradDSProv:Unable to create createDatastore task.");
				}
			} else {
				logger.warn("TradDSProv:Unable to create createDatastore task.");
			}
		} catch (Exception e) {
			logger.error(
					"TradDSProv:Unable to create createDatastore task in VC.", e);
			throw new ApiException(e.getLocalizedMessage());
		}

		return createTask;
	}

	/**
	 * This method redeploys a set of clones.
	 *
	 * @param session
	 * @param cloneSpec
	 *            - Specification of cloned vms
	 */
	public void redeployClones(VMWareSession session, CloneSpec cloneSpec)
			throws ZapiException {
		if (isCloning() == true) {
			logger.error("A clone operation is already in progress... don't try another");
			return;
		}

		setCloning(true);
		logger.debug("Enter redeployClones.");

		// Setup the locks
		Set<String> morefs = Sets.newHashSet(cloneSpec.getTemplateMoref());
		if (cloneSpec.getSnapshotMoref() != null) {
			morefs.add(cloneSpec.getSnapshotMoref());
		}
		for (VmSpec vmSpec : cloneSpec.getClones().values()) {
			morefs.add(vmSpec.getVmMoref());
		}

		ServiceInstance si = getServiceInstance(session);
		try {
			VirtualMachine vm = (VirtualMachine) VcInventory.getMo(si,
					cloneSpec.getTemplateMoref());
			if (vm != null) {
				for (Datastore datastore : vm.getDatastores()) {
					morefs.add(datastore.getMOR().getType() + ":"
							+ datastore.getMOR().getVal());
				}
			}
		} catch (Exception ex) {
			logger.error("Unable to get the VirtualMachine from "
							+ cloneSpec.getTemplateMoref());
		}

		// A clone whose lookup fails is skipped with a log entry. Its datastores are then missing
		// from the lock set.
		for (VmSpec vmSpec : cloneSpec.getClones().values()) {
			try {
				VirtualMachine vm = (VirtualMachine) VcInventory.getMo(si,
						vmSpec.getVmMoref());
				if (vm != null) {
					for (Datastore datastore : vm.getDatastores()) {
						morefs.add(datastore.getMOR().getType() + ":"
								+ datastore.getMOR().getVal());
					}
				}
			} catch (Exception e) {
				logger.error("Unable to get VirtualMachine from " + vmSpec.getVmMoref());
			}
		}

		VcConnectionManager vcConnection = new VcConnectionManager(si);
		ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.CLONE,
				session, morefs);
		try {
			lock.acquire();
			VmCloner cloner = new VmCloner(vcConnection);
			cloner.redeployVMs(cloneSpec);
		} catch (AcquireLockException ex) {
			throw new ZapiException(28);
		} catch (ZapiException e) {
			logger.error(
					"There has been a exception. "+e.getMessage(),e);
		} finally {
			setCloning(false);
			lock.release();
			vcConnection.cleanUp();
		}

		logger.debug("Exit redeployClones.");
	}

	/**
	 * This method returns the set of baseline ids that have been saved before.
	 * Baselines are saved with the serialized collection baselines.ser
	 *
	 * @return A set of baseline ids
	 */
	public Set<String> getBaselineIds() {
		logger.debug("Enter getBaselineIds.");
		// If baselines.ser does not exist yet, an empty set is returned. Any other read failure is
		// logged and also yields an empty set.
		Set<String> baselineMorefs = new HashSet<String>();
		try {
			baselineMorefs = (Set<String>) readSerializedObject("baselines.ser");
		} catch (FileNotFoundException ex) {
			logger.debug("WARNING: getBaselineIds ignoring FileNotFoundException.");
		} catch (Exception ex) {
			logger.error("getBaselineIds failed.", ex);
		}

		logger.debug("Exit getBaselineIds.");
		return baselineMorefs;
	}

	/**
	 * This method persists a set of baseline ids to a serialized file.
	 *
	 * @param baselineIds
	 *            - Set of baseline ids
	 */
	private void saveBaselineIds(Set<String> baselineIds) {
		logger.debug("Enter saveBaselineIds.");

		try {
			writeSerializedObject("baselines.ser", baselineIds);
			logger.debug("Exit saveBaselineIds.");
		} catch (IOException ex) {
			logger.error("saveBaselineIds failed with IOException.",
					ex);
		}
	}

	/**
	 * Returns the VirtualMachine objects for the saved baseline ids, or an
	 * empty set if they cannot be retrieved.
	 *
	 * @param session
	 *            - Wrapper for a VMWare connection
	 * @return A set of VirtualMachine objects for the saved baselines
	 */
	public Set<com.soltevo.kamino.data.VirtualMachine> getBaselines(VMWareSession session) {
		try {
			ServiceInstance si = getServiceInstance(session);
			List<String> uuids = Lists.newArrayList(getBaselineIds());
			// Any failure, including an unreachable vCenter, yields an empty set instead of an
			// exception.
			return Sets.newHashSet(VcInventory.getVmInfo(si, uuids));
		} catch (Exception ex) {
			logger.debug("Failed to build the list of baselines", ex);
			return Sets.newHashSet();
		}
	}

	/**
	 * This method safely removes a baseline from the baseline details file
	 * without ever deleting the actual baseline.
	 *
	 * @param uuid
	 *            - Id of baseline to be removed from the details file.
	 */
	public void removeBaseline(String uuid) {
		logger.debug(String.format("Enter removeBaseline: %s", uuid));

		Set<String> baselines = getBaselineIds();
		// The file is rewritten only when the id is present. Removing an unknown id changes
		// nothing.
		if (baselines.contains(uuid)) {
			baselines.remove(uuid);
			saveBaselineIds(baselines);
		} else {
			logger.warn("Selected baseline is not in the baselines file");
		}

		logger.debug("Exit removeBaseline");
	}

	/**
	 * This method returns a list of the VMs found for a particular baseline.
	 *
	 * @param session
	 *            - Wrapper for a VMWare connection
	 * @param uuid
	 *            - The id of the baseline to gather the list of VMs
	 * @return A set of VirtualMachines of the baseline
	 */
	public Set<com.soltevo.kamino.data.VirtualMachine> getVirtualMachinesFromBaseline(
			VMWareSession session, String uuid) {
		try {
			ServiceInstance si = getServiceInstance(session);
			// A TreeSet orders the VMs, so the element type must be comparable. Any failure
			// returns an empty set.
			return Sets.newTreeSet(VcInventory.getVmInfo(si, uuid));
		} catch (Exception ex) {
			logger.debug("Failed to build the list of VMs from baseline", ex);
			return Sets.newTreeSet();
		}
	}

	public void validateViewServerCredentials(String host, String domain,
											  String username, String password) throws LDAPException,
			ZapiException {
		// Null fields are treated as empty so that the single check below rejects both null and
		// empty values with the same message.
		host = host == null ? "" : host;
		domain = domain == null ? "" : domain;
		username = username == null ? "" : username;
		password = password == null ? "" : password;
		if (host.isEmpty() || domain.isEmpty() || username.isEmpty()
				|| password.isEmpty()) {
			throw new ZapiException(
					messages.getString("serverServiceImpl.missingRequiredFields"));
		}
		logger.debug("Attempting to validate to view server using host: " + host
				+ "; domain: " + domain + "; username: " + username);

		int ldapCode = ViewServerInfo.validateCredentials(host, domain, username,
				password);

		// In the event of an LDAP error code, throw it (0 means success)
		logger.debug("ldap return code: " + ldapCode);
		// Any nonzero code is passed through unchanged inside the LDAPException.
		if (ldapCode != 0) {
			logger.debug("validateViewServerCredentials throwing LDAPException");
			throw new LDAPException(ldapCode);
		}

		logger.debug("Exiting validateViewServerCredentials successfully");
	}

}
