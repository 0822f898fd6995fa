/*
 * Serves the Api web-service endpoint that drives vCenter and storage-controller work: it starts
 * VM clone and redeploy jobs, creates, resizes and destroys datastores, prepares hosts for
 * mounting, looks up inventory and offloads file copy or clone to a controller. Most requests
 * first open a vCenter connection through getConnection, check the caller's privilege with an
 * AuthorizationEnforcer, build a VmCloner or DatastoreUtil, run the work and then call cleanUp on
 * the connection. Clone and file-offload work runs on separate threads that hand an id back
 * through a queue, so the caller returns as soon as that id exists. File-offload progress lives in
 * the shared static workers map, which cleaner threads empty five minutes after a finished status
 * is read or cleared in bulk.
 */
package com.soltevo.kamino.server;

import com.soltevo.kamino.data.BasicHost;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.HostToInititatorMapping;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.ProvisioningPrivilege;
import com.soltevo.kamino.data.StatusMessage;
import com.soltevo.kamino.data.VirtualMachine;
import com.soltevo.kamino.data.VirtualMachineFile;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.data.spec.SpecUtil;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.EsxHostTaskManager;
import com.soltevo.kamino.server.duplicator.Privilege;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VmCloner;
import com.soltevo.kamino.server.policy.VasaPublicApiWrapper;
import com.soltevo.kamino.server.spec.RequestSpec;
import com.soltevo.kamino.server.util.KaminoUtility;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.ProfileDataTuple;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;

import org.apache.log4j.Logger;

@WebService(endpointInterface = "com.soltevo.kamino.server.Api")
public class ApiImpl implements Api {
	static private Logger logger = Logger.getLogger(ApiImpl.class);
	/**
	 * Localized error texts looked up by key; every key used below must exist in MessagesBundle,
	 * or ResourceBundle.getString throws MissingResourceException instead of the intended error.
	 */
	static private ResourceBundle messages = ResourceBundle
			.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	/**
	 * Status values stored in Status and returned through StatusMessage; an operation counts as
	 * finished as soon as its status is anything other than RUNNING.
	 */
	static final String COMPLETE = "complete";
	static final String FAILED = "failed";
	static final String RUNNING = "running";
	/**
	 * Marker written into DatastoreSpec.temp for volumes built for storage containers;
	 * updateDatastoreSpecWithPolicySettings reads it to skip the profile's QoS limits.
	 */
	static final String FLEXVOL_FOR_VVOL = "FLEXVOL_FOR_VVOL";
	static final String NONE = "none";

	/*
	 * 
	 * Track the workers so that status for each can be queried. Cleaner threads
	 * are spawned to clean each worker thread's output up after a maximum of 5
	 * minutes to simplify garbage collection.
	 */
	static volatile Map<Integer, Status> workers = new ConcurrentHashMap<Integer, Status>();
	/**
	 * Keyed by opId; a cleaner adds itself when its thread starts running and removes itself at
	 * the end, and the status methods look here under synchronized(cleaners) before starting
	 * another cleaner for the same opId.
	 */
	static volatile Map<Integer, cleanerThread> cleaners = new ConcurrentHashMap<Integer, cleanerThread>();

	/**
	 * Runs VmCloner.createClones for the request's CloneSpec on its own thread; the engine puts
	 * task ids on taskIdQueue, which startCloneEngine polls. A ZapiException is rethrown
	 * unchecked, which ends the thread, and startCloneEngine then stops waiting because the thread
	 * is no longer alive.
	 */
	private class cloneEngineThread implements Runnable {

		private final VmCloner cloneEngine;
		private final RequestSpec requestSpec;
		private final ArrayBlockingQueue<String> taskIdQueue;

		cloneEngineThread(VmCloner cloneEngine, RequestSpec requestSpec,
				ArrayBlockingQueue<String> taskIdQueue) {
			this.cloneEngine = cloneEngine;
			this.requestSpec = requestSpec;
			this.taskIdQueue = taskIdQueue;
		}

		@Override
		public void run() {
			// throw ZapiException
			try {
				cloneEngine.createClones(requestSpec.getCloneSpec(),
						taskIdQueue);
			} catch (ZapiException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Same hand-off as cloneEngineThread, but calls redeployVMs so existing targets are updated
	 * instead of new VMs being created.
	 */
	private class redeployEngineThread implements Runnable {

		private final VmCloner cloneEngine;
		private final RequestSpec requestSpec;
		private final ArrayBlockingQueue<String> taskIdQueue;

		redeployEngineThread(VmCloner cloneEngine, RequestSpec requestSpec,
				ArrayBlockingQueue<String> taskIdQueue) {
			this.cloneEngine = cloneEngine;
			this.requestSpec = requestSpec;
			this.taskIdQueue = taskIdQueue;
		}

		@Override
		// throw ZapiException
		public void run() {
			try {
				cloneEngine.redeployVMs(requestSpec.getCloneSpec(),
						taskIdQueue);
			} catch (ZapiException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * 
	 * Once started this thread will wait 5 minutes and then clean up the
	 * worker's status output.
	 * 
	 */
	private class cleanerThread implements Runnable {
		private final int opId;

		cleanerThread(int opId) {
			this.opId = opId;
		}

		/**
		 * Registers itself, sleeps, then drops the finished operation's status so the workers map
		 * does not grow with every completed offload.
		 */
		@Override
		public void run() {
			logger.trace("cleaner for " + opId + " started.");
			cleaners.put(opId, this);
			logger.trace("cleaner for " + opId + " now in cleaners.");
			try {
				// 1000 * 60 * 5 = 300000 ms, five minutes during which getFileOpOffloadStatus can
				// still return the finished status.
				Thread.sleep(1000 * 60 * 5);
			} catch (InterruptedException e) {
				// An interrupt only shortens the wait; the status is still removed below.
				logger.warn("cleaner for " + opId + " woke early.");
			}
			logger.trace("cleaner for " + opId + " woke from sleep.");
			// After removal, getFileOpOffloadStatus returns null for this opId and zapiCopyFile
			// may hand the same id to a new operation.
			if (workers.containsKey(opId)) {
				workers.remove(opId);
			} else {
				logger.error("cleaner for " + opId
						+ " woke from sleep and didn't find opId in workers.");
			}
			logger.trace("cleaner for " + opId + " cleaned worker.");
			// Removing itself last means a later finished status with this opId gets a fresh
			// cleaner rather than being treated as already scheduled.
			cleaners.remove(opId);
			logger.trace("cleaner for " + opId + " cleaned cleaners.");
		}
	}

	/**
	 * Progress record of one file offload shared across threads: the copy callable writes status
	 * and reason, the monitor loop writes progress and the final status, and API callers read all
	 * three, so every accessor synchronizes on the instance.
	 */
	private class Status {
		private final int id;
		private int progress;
		private String status;
		private String reason;

		/**
		 * A new record starts as RUNNING with progress 0 and no reason.
		 */
		Status(int id) {
			this.id = id;
			this.status = ApiImpl.RUNNING;
		}

		synchronized int getId() {
			return id;
		}

		synchronized int getProgress() {
			return progress;
		}

		synchronized void setProgress(int progress) {
			this.progress = progress;
		}

		synchronized String getStatus() {
			return status;
		}

		synchronized void setStatus(String status) {
			this.status = status;
		}

		synchronized void setReason(String reason) {
			this.reason = reason;
		}

		synchronized String getReason() {
			return reason;
		}

		/**
		 * Mixes the enclosing ApiImpl and the id only: with an outer hash of 7 and id 5 the result
		 * is 31 * (31 * 1 + 7) + 5 = 31 * 38 + 5 = 1183.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + id;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Status other = (Status) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (id != other.id)
				return false;
			return true;
		}

		private ApiImpl getOuterType() {
			return ApiImpl.this;
		}

		/**
		 * The reason is left out of this text; callers get it through getReason or StatusMessage.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Status [id=");
			builder.append(getId());
			builder.append(", progress=");
			builder.append(getProgress());
			builder.append(", status=");
			builder.append(getStatus());
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Determine which ControllerManager to use, and return a corresponding
	 * AuthorizationEnforcer
	 * 
	 * @param vcConnection
	 *            a VcConnectionManager instance
	 * @return a corresponding AuthorizationEnforcer
	 * 
	 */
	protected AuthorizationEnforcer getAuthorizationEnforcer(
			VcConnectionManager vcConnection) {

		// If configured we'll use controller manager to authorize...
		// The SharedSubPluginContext is what this is based on...
		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		// The enforcer is built from the sub-plugin context held by the ControllerManagerInstance
		// singleton; without that context the request fails here instead of running without an
		// authorization check.
		SharedSubPluginContext spContext = cmi.getSharedSubPluginContext();
		if (spContext == null) {
			throw new IllegalStateException(
					"ApiImpl: Internal Error - no SharedSubPluginContext was configured!");
		}
		return (new AuthorizationEnforcer(spContext, vcConnection));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.soltevo.kamino.server.Api#getVCenterVersion(com.soltevo.kamino.server.spec.RequestSpec)
	 */
	public String getVCenterVersion(RequestSpec requestSpec) {
		logger.debug("ApiImpl: Enter getVCenterVersion");
		// getConnection uses the request's vcSession if set, otherwise its vcUser and vcPassword,
		// and throws if neither is available.
		VcConnectionManager vcConnection = getConnection(requestSpec);
		String version = vcConnection.getServiceInstance().getAboutInfo()
				.getVersion();
		logger.debug("ApiImpl: vCenter version: " + version);
		return version;
	}

	/**
	 * Clone path of startCloneEngine: justUpdate false, so the RapidClone privilege is checked and
	 * a ContainerMoref is required.
	 */
	public String createClones(RequestSpec requestSpec) {
		logger.debug("ApiImpl: Enter createClones");

		return startCloneEngine(requestSpec, false, null);
	}

	/**
	 * Redeploy path of startCloneEngine: justUpdate true, so the Redeploy privilege is checked and
	 * ContainerMoref is not needed.
	 */
	public String redeployVMs(RequestSpec requestSpec,
			List<ControllerSpec> controllers) {
		logger.debug("ApiImpl: Enter redeployVMs");

		return startCloneEngine(requestSpec, true, controllers);
	}

	/**
	 * Starts the clone or redeploy engine in its own thread and waits until
	 * it reports a task id or dies.
	 * 
	 * @return the task id reported by the engine, or null
	 */
	private String startCloneEngine(RequestSpec requestSpec,
			boolean justUpdate, List<ControllerSpec> controllers) {
		logger.debug("ApiImpl: Enter mainEngine");

		// Try to dump the xml for logging
		try {
			// Marshals the request to formatted XML and drops each line containing a password,
			// vcPassword or vcSession element so those values stay out of the debug log.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			JAXBContext context = JAXBContext.newInstance(RequestSpec.class);
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.marshal(requestSpec, bos);
			String[] dump = bos.toString().split("\n");
			StringBuilder dumpXml = new StringBuilder();
			for (String line : dump) {
				if (!(line.contains("<password>") || line
						.contains("<vcPassword>") || line
						.contains("<vcSession>"))) {
					dumpXml.append(line + "\n");
				}
			}
			logger.debug("ApiImpl: XML dump of request (this will be repeated in VmCloner.class):\n"
					+ dumpXml.toString());
		} catch (Exception e) {
			logger.warn("ApiImpl: Unable to marshal requestSpec into XML.");
			// if can't print xml, carry on...
		}

		// Validation happens before any vCenter connection is made, so a malformed request never
		// opens a session.
		SpecUtil.notNull(requestSpec.getCloneSpec(), "CloneSpec");

		SpecUtil.notNull(requestSpec.getCloneSpec().getClones(), "Clones");

		// An empty clone list is refused here rather than letting the engine start with nothing to
		// do.
		if (requestSpec.getCloneSpec().getClones().isEmpty()) {
			logger.error("No clones in list.");
			throw new IllegalStateException("No clones in list.");
		}

		// ContainerMoref for clone operation.
		// redeploy doesn't use it.
		if (!justUpdate) {
			SpecUtil.notNull(requestSpec.getCloneSpec().getContainerMoref(),
					"ContainerMoref");
		}

		VcConnectionManager vcConnection = null;
		VmCloner cloneEngine = null;
		String badNews = null;

		// Only IllegalStateException is turned into badNews below; any other runtime exception
		// from connecting or authorizing propagates to the caller unchanged.
		try {
			vcConnection = getConnection(requestSpec);

			// The privilege to check is determined based on whether we're doing
			// a "redeploy" into an existing target versus creating a new one!
			Privilege privilege = (justUpdate ? Privilege.Redeploy
					: Privilege.RapidClone);
			// Check authorization for the specified template and the requested
			// operation...
			getAuthorizationEnforcer(vcConnection).enforce(
					requestSpec.getCloneSpec().getTemplateMoref(), privilege);

			cloneEngine = new VmCloner(vcConnection);
		} catch (IllegalStateException e) {
			badNews = "IllegalStateException creating clone engine.";
			logger.error(badNews, e);
		}

		// cloneEngine stays null only when an IllegalStateException was caught above, so badNews
		// then holds its description.
		if (cloneEngine == null) {
			throw new IllegalStateException(badNews
					+ "  Unable to connect to VC server at "
					+ requestSpec.getServiceUrl());
		}

		logger.debug("ApiImpl: The main engine has been initialized.");

		// Capacity 10 limits how many ids the engine can queue without blocking; only one id is
		// taken and returned to the caller.
		ArrayBlockingQueue<String> taskIdQueue = new ArrayBlockingQueue<String>(
				10);
		logger.debug("ApiImpl: The task queue has been initialized.");

		Thread runner = null;
		// Give the engine a starting point
		if (justUpdate) {
			runner = new Thread(new redeployEngineThread(cloneEngine,
					requestSpec, taskIdQueue));
		} else {
			runner = new Thread(new cloneEngineThread(cloneEngine,
					requestSpec, taskIdQueue));
		}
		// The engine runs on a plain thread that keeps working after this method returns the task
		// id.
		runner.start();
		logger.debug("ApiImpl: The request has been submitted to the main engine.");

		// wait till the engine returns a non-null id or dies.
		String taskId = null;
		// Checks once per second: with an engine that queues its id after 2.5 s the loop sees it
		// on the third check at about 3 s; if the thread dies first, for example after a
		// ZapiException, the loop ends with taskId still null.
		while (runner.isAlive() && taskId == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.debug("ApiImpl: Caught Interrupt Exception while waiting for the engine to start.");
			}
			taskId = taskIdQueue.peek();
			logger.trace("ApiImpl: request is state is " + runner.getState()
					+ " and the taskID is " + taskId);
		}
		logger.trace("ApiImpl: taskID is " + taskId + " and the queue size is "
				+ taskIdQueue.size());

		// take the taskId id off the queue
		if (taskIdQueue.size() > 0) {
			logger.trace("ApiImpl: draining queue.");
			try {
				taskId = taskIdQueue.take();
			} catch (InterruptedException e) {
				logger.fatal("Interrupted before a task id could be returned.");
			}
			logger.trace("ApiImpl: queue size is now " + taskIdQueue.size());
		}

		return taskId;
	}

	/**
	 * Copies protocol, QoS, tiering, deduplication, compression, encryption, thin provisioning and
	 * wrapper-volume settings from the named storage capability profile into dsSpec, then checks
	 * that the spec's controller complies with that profile. Nothing changes when
	 * userSpecifiedPolicy rejects the name. Unknown profiles, unsupported protocols, non-compliant
	 * controllers and VASA provider errors all surface as IllegalStateException. createDatastore
	 * calls it once; createFlexVolForStorageContainer calls it concurrently, once per spec.
	 */
	public void updateDatastoreSpecWithPolicySettings(DatastoreSpec dsSpec) {
		try {
			String profileName = dsSpec.getPolicy();

			// userSpecifiedPolicy decides whether the policy name counts; if it does not, the spec
			// is left exactly as the request supplied it.
			if (VasaPublicApiWrapper.userSpecifiedPolicy(profileName)) {
				VasaPublicApiWrapper api = new VasaPublicApiWrapper();
				DatastoreCapabilityProfile profile = api
						.findDatastoreCapabilityProfileByName(profileName);
				// A name that matches no profile is an error rather than being ignored, since the
				// caller asked for that policy.
				if (profile == null) {
					String message = java.text.MessageFormat.format(
							messages.getString("apiImpl.cannotFindPolicy"),
							profileName);
					logger.fatal(message);
					throw new IllegalStateException(message);
				}
				// A protocol named by the profile replaces the request's protocol;
				// "VALUE_NOT_SPECIFIED" (exact match) and "Any" keep the request's value, and the
				// other names match case-insensitively, so "iscsi" becomes ISCSI.
				if (api.profileSpecifiesProtocol(profile)) {
					DatastoreProtocol dsP = dsSpec.getProtocol();
					if (dsP != null) {
						logger.warn("updateDatastoreSpecWithPolicySettings() ignoring XML specified protocol="
								+ dsP.toString());
					}
					String protocol = api.getProfileProtocol(profile);
					logger.debug("ApiImpl#createDatastore: policy protocol = "
							+ protocol);
					if ("VALUE_NOT_SPECIFIED".equals(protocol)) {
						// OK - no protocol specified
					} else if ("NFS".equalsIgnoreCase(protocol)) {
						dsSpec.setProtocol(DatastoreProtocol.NFS);
					} else if ("FCP".equalsIgnoreCase(protocol)) {
						dsSpec.setProtocol(DatastoreProtocol.FCP);
					} else if ("iSCSI".equalsIgnoreCase(protocol)) {
						dsSpec.setProtocol(DatastoreProtocol.ISCSI);
					} else if ("NVMe".equalsIgnoreCase(protocol)) {
						dsSpec.setProtocol(DatastoreProtocol.NVMe);
					} else if ("Any".equalsIgnoreCase(protocol)) {
						// OK - any protocol specified
					} else {
						// Any other protocol string from the profile cannot be mapped to a
						// DatastoreProtocol, so the request stops.
						String message = java.text.MessageFormat
								.format(messages
										.getString("apiImpl.cannotHandlePolicyProtocol"),
										protocol);
						logger.fatal(message);
						throw new IllegalStateException(message);
					}
				}

				// Specs marked FLEXVOL_FOR_VVOL never take QoS limits from the profile; they, and
				// profiles without QoS, get the VALUE_NOT_SPECIFIED marker for both maximum and
				// minimum.
				if (!FLEXVOL_FOR_VVOL.equals(dsSpec.getTemp())
						&& api.profileSpecifiesQoS(profile)) {
					String profileMaxQoS = api
							.getProfileMaxQoS(profile);
					String profileMinQoS = api
							.getProfileMinQoS(profile);

					dsSpec.setMaxQosPolicyValue(profileMaxQoS);
					dsSpec.setMinQosPolicyValue(profileMinQoS);
					logger.debug("ApiImpl#createDatastore: maxThroughput= "
							+ profileMaxQoS + "minThroughput= "
							+ profileMinQoS);
				} else {
					dsSpec.setMaxQosPolicyValue("VALUE_NOT_SPECIFIED");
					dsSpec.setMinQosPolicyValue("VALUE_NOT_SPECIFIED");
				}

				// Without a tiering policy in the profile the spec's tiering policy is cleared to
				// null, even if the request had set one.
				if (api.profileTieringPolicy(profile)) {
					dsSpec.setTieringPolicy(api.getProfileTieringPolicy(profile));
				} else {					
					dsSpec.setTieringPolicy(null);
				}
				logger.debug("ApiImpl#createDatastore: dsSpec.tieringPolicy = "
						+ dsSpec.getTieringPolicy());
				
				// Deduplication is carried as the strings "true" or "false", or
				// VALUE_NOT_SPECIFIED when the profile is silent.
				if (api.profileSpecifiesDeduplication(profile)) {
					String policyDeduplication = api
							.shouldEnableDeduplication(profile) ? "true"
							: "false";
					dsSpec.setPolicyDeduplication(policyDeduplication);
				} else {
					dsSpec.setPolicyDeduplication("VALUE_NOT_SPECIFIED");
				}
				logger.debug("ApiImpl#createDatastore: dsSpec.policyDeduplication = "
						+ dsSpec.getPolicyDeduplication());

				if (api.profileSpecifiesCompression(profile)) {
					String policyCompression = api
							.shouldEnableCompression(profile) ? "true"
							: "false";
					dsSpec.setPolicyCompression(policyCompression);
				} else {
					dsSpec.setPolicyCompression("VALUE_NOT_SPECIFIED");
				}
				logger.debug("ApiImpl#createDatastore: dsSpec.policyCompression = "
						+ dsSpec.getPolicyCompression());

				// Encryption
				if (api.profileSpecifiesEncryption(profile)) {
					String policyEncryption = api
							.shouldEnableEncryption(profile) ? "true" : "false";
					dsSpec.setPolicyEncryption(policyEncryption);
				} else {
					dsSpec.setPolicyEncryption("false");
				}
				logger.debug("ApiImpl#createDatastore: dsSpec.getPolicyEncryption = "
						+ dsSpec.getPolicyEncryption());

				// Scans the profile's data elements for the first spaceEfficiency field: "Thick"
				// in any case turns thin provisioning off and every other value turns it on; a
				// profile without space efficiency leaves the request's thin setting untouched.
				if (api.profileSpecifiesSpaceEfficiency(profile)) {
					// Setting thin provisioned property
					for (ProfileDataTuple profileDataTuple : profile
							.getDataElements()) {
						if (profileDataTuple.getFieldName().equalsIgnoreCase(
								"spaceEfficiency")) {
							if (profileDataTuple.getFieldValue()
									.equalsIgnoreCase("Thick")) {
								dsSpec.setThinProvision(false);
							} else {
								dsSpec.setThinProvision(true);
							}
							break;
						}
					}
				}
				logger.debug("  ApiImpl#createDatastore: dsSpec.isThinProvision = "
						+ dsSpec.isThinProvision());
				// Every spec that goes through a profile is marked as a wrapper volume.
				dsSpec.setWrapperVol(true);
				logger.debug("ApiImpl#createDatastore: dsSpec.isWrapperVol = "
						+ dsSpec.isWrapperVol());

				// Checking controller compliance to profiles
				dsSpec.getController().getPassthroughContext();
				// Compliance is checked by profile name against the spec's controller id, after
				// all other settings have been applied.
				boolean isProvisionable = api
						.isControllerCompliantWithProfile(profileName, dsSpec
								.getController().getControllerId());
				if (isProvisionable == false) {
					String message = java.text.MessageFormat.format(messages
							.getString("apiImpl.controllerNotCompliantWithProfile"), profileName);
					logger.fatal(message);
					throw new IllegalStateException(message);
				}
			}
		} catch (ApiException e1) {
			String message = "ApiImpl#createDatastore: VP Error - "
					+ e1.getMessage();
			logger.fatal(message);
			throw new IllegalStateException(message); 
		} catch (VPServerException e1) {
			String message = "ApiImpl#createDatastore: VP Error - "
					+ e1.getMessage();
			logger.fatal(message);
			throw new IllegalStateException(message); 
		}
	}

	/**
	 * Runs DatastoreUtil.prepareStorageForMounting for every spec in parallel, up to 20 at a time,
	 * all over one shared vCenter connection, and returns a host-to-initiator mapping per spec
	 * keyed by its target moref. Mappings arrive in completion order, not spec order. The first
	 * failed future, checked in submission order, aborts the call with IllegalStateException, and
	 * shutdownNow then interrupts the remaining tasks.
	 */
	@Override
	public List<HostToInititatorMapping> prepareStorageForMounting(
			final List<DatastoreSpec> dsSpecList, RequestSpec requestSpec) {
		logger.debug("ApiImpl:prepareStorageForMounting - entered with "
				+ dsSpecList + " and " + requestSpec);
		final VcConnectionManager vcConnection = getConnection(requestSpec);

		// filled concurrently by the pool threads
		final List<HostToInititatorMapping> hostToInitList = Collections
				.synchronizedList(new ArrayList<HostToInititatorMapping>());
		ExecutorService pool = Executors.newFixedThreadPool(20,
				new Utils2.KaminoThreadFactory("prepareStorageForMountingPool"));
		try {
			CompletionService<Void> completionService = new ExecutorCompletionService<Void>(
					pool);
			List<Future<?>> futures = new ArrayList<Future<?>>();
			for (final DatastoreSpec dsSpec : dsSpecList) {
				Future<?> f = completionService.submit(new Callable<Void>() {
					@Override
					public Void call() throws ZapiException {
						try {
							logger.debug("prepareStorageForMounting for host:"
									+ dsSpec.getTargetMor());
							// createDatastoreUtil checks the Provision privilege per spec, so each
							// host's preparation is authorized separately.
							DatastoreUtil datastoreUtil = createDatastoreUtil(
									dsSpec, vcConnection);
							HostToInititatorMapping hostToInit = new HostToInititatorMapping();
							hostToInit.setHostMoref(dsSpec.getTargetMor());
							hostToInit.setInitiators(datastoreUtil
									.prepareStorageForMounting(dsSpec));
							logger.debug("prepareStorageForMounting: HostMoref:"
									+ hostToInit.getHostMoref()
									+ " Initiator:"
									+ hostToInit.getInitiators());
							hostToInitList.add(hostToInit);
							return null;
						} catch (Exception e) {
							logger.error("prepareStorageForMounting: Exception:"
									+ e.getLocalizedMessage());
							throw e;
						}
					}
				});
				futures.add(f);
			}
			// call get to obtain result which will block until it is completed
			logger.debug("prepareStorageForMounting: Waiting for all thread to complete execution.");
			// get blocks on each future in submission order; a slow first task delays noticing a
			// later failure.
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (InterruptedException | ExecutionException e) {
					logger.trace("prepareStorageForMounting: Exception:"
							+ e.getLocalizedMessage());
					e.printStackTrace();
					throw new IllegalStateException("Unable to prepare storage for mounting, error was "
							+ e.getLocalizedMessage(), e);
				}
			}
		} finally {
			logger.debug("prepareStorageForMounting: Shutdown the prepareStorageForMountingPool");
			// shutdownNow runs on success and failure alike, so no pool threads outlive the call.
			pool.shutdownNow();
		}

		return hostToInitList;
	}

	@Override
	public String getAPIVersion() {
		// The version string is fixed and does not depend on any connected vCenter or controller.
		return "01_23_2015";
	}

	/**
	 * Expands each moref (Type:Object-Id) into the qualified ESX hosts beneath it and copies their
	 * protocol support, health and datastore counts and limits into BasicHost records, querying up
	 * to 30 morefs at a time over one service instance. A failure for one moref is logged and does
	 * not stop the others from contributing hosts, so the result can be partial.
	 */
	@Override
	public List<BasicHost> getHostsByMoref(RequestSpec requestSpec,
			List<String> hostMorefList) {
		logger.info("getHostsByMoref: Started");
		// filled concurrently by the pool threads
		final List<BasicHost> hostList = Collections
				.synchronizedList(new ArrayList<BasicHost>());
		// All morefs are checked before connecting: "Datacenter:datacenter-21" passes, while null
		// or "datacenter-21" without a colon fails the whole call.
		for (String moref : hostMorefList) {
			if (moref == null || !moref.contains(":")) {
				throw new IllegalArgumentException(
						"ApiImpl#getHostsByMoref requires moref in the format Type:Object-Id such as Datacenter:datacenter-21");
			}
		}

		VcConnectionManager vc = getConnection(requestSpec);
		ExecutorService pool = null;
		pool = Executors.newFixedThreadPool(30, new Utils2.KaminoThreadFactory(
				"GetHostsByMorefPool"));
		// One service instance is shared by every task in the pool.
		final ServiceInstance serviceInstance = vc.getServiceInstance();

		try {
			CompletionService<Void> completionService = new ExecutorCompletionService<Void>(
					pool);
			List<Future<?>> futures = new ArrayList<Future<?>>();
			for (final String hostMoref : hostMorefList) {
				Future<?> f = completionService.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							List<Host> hosts = EsxHostTaskManager
									.getQualifiedHosts(serviceInstance, VcInventory
											.getMe(serviceInstance, hostMoref),
											false);
							for (Host curr : hosts) {
								BasicHost toReturn = new BasicHost();
								toReturn.setFcpSupported(curr.isFcpSupported());
								toReturn.setIscsiSupported(curr
										.isIscsiSupported());
								toReturn.setNfsSupported(curr.isNfsSupported());
								toReturn.setHealthy(curr.isHealthy());
								toReturn.setMaxNfsDatastores(curr
										.getMaxNfsDatastores());
								toReturn.setMaxVmfsDatastores(curr
										.getMaxVmfsDatastores());
								toReturn.setNfsDatastores(curr
										.getNfsDatastoreCount());
								toReturn.setVmfsDatastores(curr
										.getVmfsDatastoreCount());
								toReturn.setMoref(curr.getMOR());
								// An unhealthy-host reason is filled in only for unhealthy hosts;
								// healthy ones leave it unset.
								if (!curr.isHealthy()) {
									toReturn.setUnHealthyHostReason(curr
											.getHostUnhealthyReason());
								}
								hostList.add(toReturn);
							}
							return null;
						} catch (Exception e) {
							logger.error("Error occured while fetching hosts for moref:"
									+ hostMoref
									+ " Error:"
									+ e.getLocalizedMessage());
							throw e;
						}
					}
				});
				futures.add(f);
			}
			// Waits for every task; exceptions from individual futures are printed and skipped
			// rather than rethrown.
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (Exception e) {
					logger.trace("getHostsByMorefWaiting for pool to get completed: Query returned ");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to find hosts for "
					+ hostMorefList + " error was " + e);
		} finally {
			logger.info("getHostsByMoref: Shutdown pool GetHostsByMorefPool");
			pool.shutdownNow();
		}
		logger.info("getHostsByMoref: Finished");
		return hostList;
	}

	/**
	 * Helper class to create the right connection and datastore util. This is a
	 * template pattern. The caller will do the thing they want to do
	 * 
	 * 
	 */
	private class DatastoreUtilBuilderCaller {

		/**
		 * Builds a DatastoreUtil for the first spec in the list, through an operations-manager
		 * connection or a controller depending on isActuallyOpsMgr, after checking the Provision
		 * privilege on that spec's datastore moref, then hands the engine and the whole list to
		 * the callback and returns the callback's string. The vCenter connection is cleaned up
		 * whether the callback succeeds or fails, and a ZapiException from it becomes
		 * IllegalStateException with the same message.
		 */
		public String makeItHappen(List<DatastoreSpec> dsSpecList,
				RequestSpec requestSpec, DatastoreUtilBuilderCallerCallback callback) {

			// The list must not be empty; the first spec alone decides protocol, controller and
			// moref for the engine the callback receives.
			final DatastoreSpec dsSpec = dsSpecList.get(0);

			SpecUtil.notNull(dsSpec.getProtocol(), "Protocol");
			final DatastoreProtocol dsP = dsSpec.getProtocol();
			if (dsP == null) {
				throw new IllegalArgumentException(
						"ApiImpl#createDatastore: protocol must be set in DatastoreSpec.  Values are FCP, ISCSI, NFS, NFS41");
			}
			VcConnectionManager vcConnection = null;
			DatastoreUtil datastoreUtil = null;
			String badNews = null;
			SpecUtil.notNull(dsSpec.getController(), "Controller");
			// Operations-manager specs get an engine built from connection info; all others get
			// one built from a resolved controller.
			if (dsSpec.getController().isActuallyOpsMgr()) {
				NtapConnectionInfo opsMgr = getConnectionInfo(dsSpec
						.getController());
				if (opsMgr == null) {
					throw new IllegalStateException(
							"Error: Operations Manager connection null.");

				}
				try {
					vcConnection = getConnection(requestSpec);
					getAuthorizationEnforcer(vcConnection).enforce(
							getDatastoreMoref(dsSpec),
							Privilege.Provision);
					datastoreUtil = getDatastoreEngine(vcConnection, opsMgr,
							dsSpec, dsP);
				} catch (IllegalStateException e) {
					badNews = "IllegalStateException creating datastore engine. "
							+ e.getMessage();
					logger.error(badNews, e);
				} catch (MalformedURLException e) {
					badNews = "MalformedURLException creating datastore engine.";
					logger.error(badNews, e);
				} catch (RemoteException e) {
					logger.fatal(
							"Error : " + VcInventory.getRemoteException(e), e);
				}
			} else {
				NtapController controller = getController(dsSpec.getController());
				if (controller == null) {
					throw new IllegalStateException(
							"Error: Controller connection null.");

				}
				try {
					vcConnection = getConnection(requestSpec);
					getAuthorizationEnforcer(vcConnection).enforce(
							getDatastoreMoref(dsSpec),
							Privilege.Provision);
					datastoreUtil = getDatastoreEngine(vcConnection,
							controller, dsSpec, dsP);
				} catch (IllegalStateException e) {
					badNews = "IllegalStateException creating datastore engine. "
							+ e.getMessage();
					logger.error(badNews, e);
				} catch (MalformedURLException e) {
					badNews = "MalformedURLException creating datastore engine.";
					logger.error(badNews, e);
				} catch (RemoteException e) {
					logger.fatal(
							"Error : " + VcInventory.getRemoteException(e), e);
				}
			}
			// Any failed engine creation ends here, after releasing the connection that was
			// opened.
			if (datastoreUtil == null) {
				if (vcConnection != null) {
					vcConnection.cleanUp();
				}
				throw new IllegalStateException(badNews
						+ "  Unable to connect to VC server at "
						+ requestSpec.getServiceUrl());
			}

			logger.debug("ApiImpl: The datastore engine has been initialized.");

			String newDsName = null;
			try {
				// At this point we override
				// DatastoreUtilBuilderCallerCallback to do something with this
				newDsName = callback.call(datastoreUtil, dsSpecList);
			} catch (ZapiException e) {
				logger.fatal("Error : " + e.getMessage());
				IllegalStateException toReturn = new IllegalStateException(
						e.getMessage(), e);
				throw toReturn;
			} finally {
				if (vcConnection != null) {
					vcConnection.cleanUp();
				}
			}

			return newDsName;
		}

	}

	/**
	 * Work run by makeItHappen once the engine exists; the string it returns is passed straight
	 * back to the API caller.
	 */
	private interface DatastoreUtilBuilderCallerCallback {
		/**
		 * Callback with datastoreUtil and dsSpecList. Return is newDsName
		 * @throws ZapiException
		 */
		public String call(DatastoreUtil datastoreUtil,
				List<DatastoreSpec> dsSpecList) throws ZapiException;
	}
	
	private interface DatastoreUtilBuilderCallerCallbackForHost {
		public List<HostToInititatorMapping> call(DatastoreUtil datastoreUtil,
				List<DatastoreSpec> dsSpecList) throws ZapiException;
	}

	/**
	 * Per-spec setup used by prepareStorageForMounting: it always resolves a controller (never an
	 * operations manager), checks Provision on the spec's datastore moref and reuses the
	 * connection the caller passes in. On failure it calls cleanUp on that passed connection
	 * before throwing IllegalStateException.
	 */
	private DatastoreUtil createDatastoreUtil(final DatastoreSpec dsSpec,
			VcConnectionManager vcConnection) {
		final DatastoreProtocol dsP = dsSpec.getProtocol();
		if (dsP == null) {
			throw new IllegalArgumentException(
					"ApiImpl#createDatastore: protocol must be set in DatastoreSpec.  Values are FCP, ISCSI, NFS, NFS41");
		}

		DatastoreUtil datastoreUtil = null;
		String badNews = null;
		NtapController controller = getController(dsSpec.getController());
		if (controller == null) {
			throw new IllegalStateException(
					"Error: Controller connection null.");
		}
		try {
			getAuthorizationEnforcer(vcConnection).enforce(
					getDatastoreMoref(dsSpec), Privilege.Provision);
			datastoreUtil = getDatastoreEngine(vcConnection, controller,
					dsSpec, dsP);
		} catch (IllegalStateException e) {
			badNews = "IllegalStateException creating datastore engine. "
					+ e.getMessage();
			logger.error(badNews, e);
		} catch (MalformedURLException e) {
			badNews = "MalformedURLException creating datastore engine.";
			logger.error(badNews, e);
		} catch (RemoteException e) {
			logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
		}

		if (datastoreUtil == null) {
			if (vcConnection != null) {
				vcConnection.cleanUp();
			}
			throw new IllegalStateException(badNews
					+ "  Unable to connect to VC server");
		}

		return datastoreUtil;
	}

	/**
	 * Creates one FlexVol per spec for storage containers, in parallel on up to 20 threads, all
	 * sharing the single DatastoreUtil that makeItHappen built from the first spec. Each task
	 * adjusts its spec, applies the policy and creates the volume. The first failure, checked in
	 * submission order, cancels that future and ends the call with IllegalStateException via
	 * makeItHappen; success returns an empty string.
	 */
	public String createFlexVolForStorageContainer(
			final List<DatastoreSpec> dsSpecList, RequestSpec requestSpec) {
		logger.debug("createFlexvolForStorageContainer: entered with "
				+ dsSpecList + " and " + requestSpec);
		DatastoreUtilBuilderCaller runner = new DatastoreUtilBuilderCaller();
		return runner.makeItHappen(dsSpecList, requestSpec,
				new DatastoreUtilBuilderCallerCallback() {
					@Override
					public String call(final DatastoreUtil datastoreUtil,
							List<DatastoreSpec> dsSpecList) throws ZapiException {
						logger.debug("createFlexVolForStorageContainer: createthreads is called once");
						// createThreads is invoked once here, before any task is submitted, on the
						// engine every task shares.
						datastoreUtil.createThreads();
						datastoreUtil.iCreatedThreads = false;
						ExecutorService pool = Executors.newFixedThreadPool(
								20, new Utils2.KaminoThreadFactory(
										"createFlexvolsForVPPool"));
						try {
							CompletionService<Void> completionService = new ExecutorCompletionService<Void>(
									pool);
							List<Future<?>> futures = new ArrayList<Future<?>>();
							for (final DatastoreSpec dsSpec : dsSpecList) {
								Future<?> f = completionService
										.submit(new Callable<Void>() {
											@Override
											public Void call()
													throws ZapiException {
												DatastoreProtocol protocol = dsSpec
														.getProtocol();

												logger.debug("createFlexvolForStorageContainer: creating volume:"
														+ dsSpec.getGoldVolume()
														+ " Protocol:"
														+ protocol.toString());

												// FCP and NVMe specs have the IP check skipped.
												if (protocol == DatastoreProtocol.FCP
														|| protocol == DatastoreProtocol.NVMe) {
													dsSpec.setSkipIpCheckForFCPAndNvme(true);
												}

												// Non-NVMe specs get the FLEXVOL_FOR_VVOL marker,
												// which makes the policy step skip QoS limits; NVMe
												// specs keep the profile's QoS.
												if (protocol != DatastoreProtocol.NVMe) {
													logger.debug("createFlexvolForStorageContainer: ");
													dsSpec.setTemp(FLEXVOL_FOR_VVOL);
												}
												// The marker must be set before the policy is
												// applied, since
												// updateDatastoreSpecWithPolicySettings reads it.
												updateDatastoreSpecWithPolicySettings(dsSpec);
												datastoreUtil
														.createFlexVolForStorageContainer(dsSpec);
												return null;
											}
										});
								futures.add(f);
							}
							// calling get to check execution complete
							logger.debug("createFlexVolForStorageContainer: Waiting for all thread to complete execution.");

							for (Future<?> future : futures) {
								try {
									future.get();
								} catch (InterruptedException
										| ExecutionException e) {
									logger.trace("createFlexVolForStorageContainer: Exception:"
											+ e.getLocalizedMessage());
									e.printStackTrace();
									// Only the failed future is cancelled here; the others are
									// interrupted by shutdownNow in the finally block.
									future.cancel(true);
									throw new ZapiException(e);
								}
							}
						} finally {
							// The shared engine and its property-change tasks are closed on
							// success and failure alike, before makeItHappen releases the vCenter
							// connection.
							datastoreUtil.close();
							datastoreUtil.closePropertyChangeTasks();
							logger.debug("createFlexVolForStorageContainer: Shutdown the createFlexvolsForVPPool");
							pool.shutdownNow();
						}

						return "";
					}
				});
	}

	/**
	 * Changes deduplication on an existing volume, named by the spec's first datastore name,
	 * through setSisDatastore. Before any vCenter work the controller's provisioning account must
	 * hold the MODIFY_STORAGE privilege, otherwise a ZapiException carrying its username is
	 * thrown. The vCenter side then also checks Provision through makeItHappen.
	 */
	@Override
	public void updateDedupeOnFlexVol(DatastoreSpec dsSpec,
			RequestSpec requestSpec, final boolean dedupeEnabled,
			final boolean dedupeOn, final boolean rescan) throws ZapiException {
		SpecUtil.notNull(dsSpec.getController(), "Controller");
		SpecUtil.notNull((String) dsSpec.getDatastoreNames().get(0),
				"Volume Name");
		NtapController controller = getController(dsSpec.getController());

		// The controller's user needs the modify storage privilege
		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		ProvisioningController provController = cmi.getController(controller
				.getId());
		if (!provController.getPrivileges().contains(
				ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
			throw new ZapiException(20, provController.getUsername());
		}

		// The volume is looked up by that first name in the controller's volume map before the
		// engine is built.
		final NtapVolume volume = (NtapVolume) controller.getVolumes().get(
				dsSpec.getDatastoreNames().get(0));
		DatastoreUtilBuilderCaller runner = new DatastoreUtilBuilderCaller();
		runner.makeItHappen(Collections.singletonList(dsSpec), requestSpec,
				new DatastoreUtilBuilderCallerCallback() {
					@Override
					public String call(DatastoreUtil datastoreUtil,
							List<DatastoreSpec> dsSpec) throws ZapiException {
						datastoreUtil.setSisDatastore(volume, dedupeEnabled,
								dedupeOn, rescan);
						return "Success";
					}
				});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.soltevo.kamino.server.Api#createDatastore(com.soltevo.kamino.data
	 * .spec.DatastoreSpec, com.soltevo.kamino.server.spec.RequestSpec)
	 */
	public String createDatastore(DatastoreSpec dsSpec, RequestSpec requestSpec) {
		// Policy settings are merged in first, so makeItHappen already sees the profile's protocol
		// when it checks the spec and builds the engine.
		updateDatastoreSpecWithPolicySettings(dsSpec);

		DatastoreUtilBuilderCaller runner = new DatastoreUtilBuilderCaller();
		return runner.makeItHappen(
				Collections.singletonList(dsSpec),
				requestSpec, new DatastoreUtilBuilderCallerCallback() {
					@Override
					public String call(DatastoreUtil datastoreUtil,
							List<DatastoreSpec> dsSpec) throws ZapiException {
						// The engine's result is returned as the new datastore name.
						return datastoreUtil.createDatastore(dsSpec.get(0));
					}
				});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.soltevo.kamino.server.Api#destroyDatastore(com.soltevo.kamino.data
	 * .spec.DatastoreSpec, com.soltevo.kamino.server.spec.RequestSpec)
	 */
	public String destroyDatastore(DatastoreSpec dsSpec, RequestSpec requestSpec) {
		logger.debug("Make sure controller is not null.");
		SpecUtil.notNull(dsSpec.getController(), "Controller");
		// The mor must name a datastore, such as "Datastore:datastore-12"; a null or other-typed
		// mor is refused before any connection.
		if (dsSpec.getMor() == null) {
			throw new IllegalArgumentException(
					messages.getString("apiImpl.morBeNullInDatastoreSpec"));
		}
		if (!dsSpec.getMor().startsWith("Datastore")) {
			throw new IllegalArgumentException(
					java.text.MessageFormat
							.format(messages
									.getString("apiImpl.morTypeDatastoreInDatastoreSpec"),
									dsSpec.getMor()));
		}
		// Clearing targetMor makes getDatastoreMoref fall back to mor, so authorization and the
		// engine act on the datastore being destroyed.
		dsSpec.setTargetMor(null);

		VcConnectionManager vcConnection = null;
		DatastoreUtil datastoreUtil = null;
		String badNews = null;
		if (dsSpec.getController().isActuallyOpsMgr()) {
			logger.debug("Connect to operations manager.");
			NtapConnectionInfo opsMgr = getConnectionInfo(dsSpec
					.getController());
			if (opsMgr == null) {
				throw new IllegalStateException(
						"Error: Operations Manager connection null.");

			}
			logger.debug("Attempting to destroy datastore: " + dsSpec.getMor()
					+ " on operations manager: "
					+ opsMgr.getConnectIpAddress());
			try {
				vcConnection = getConnection(requestSpec);
				// Destroying needs the Manage privilege on the datastore, not Provision.
				getAuthorizationEnforcer(vcConnection).enforce(
						getDatastoreMoref(dsSpec),
						Privilege.Manage);
				datastoreUtil = getDatastoreEngine(vcConnection, opsMgr, dsSpec);
			} catch (IllegalStateException e) {
				badNews = "IllegalStateException creating datastore engine. "
						+ e.getMessage();
				logger.error(badNews, e);
			} catch (MalformedURLException e) {
				badNews = "MalformedURLException creating datastore engine.";
				logger.error(badNews, e);
			} catch (RemoteException e) {
				logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
			}
		} else {
			logger.debug("Connect to controller.");
			NtapController controller = getController(dsSpec.getController());
			if (controller == null) {
				throw new IllegalStateException(
						"Error: Controller connection null.");

			}
			logger.debug("Attempting to destroy datastore: " + dsSpec.getMor()
					+ " on filer: " + controller.getConnectIpAddress());
			try {
				vcConnection = getConnection(requestSpec);
				getAuthorizationEnforcer(vcConnection).enforce(
						getDatastoreMoref(dsSpec),
						Privilege.Manage);
				datastoreUtil = getDatastoreEngine(vcConnection, controller,
						dsSpec);
			} catch (IllegalStateException e) {
				badNews = "IllegalStateException creating datastore engine. "
						+ e.getMessage();
				logger.error(badNews, e);
			} catch (MalformedURLException e) {
				badNews = "MalformedURLException creating datastore engine.";
				logger.error(badNews, e);
			} catch (RemoteException e) {
				logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
			}
		}
		// Engine creation failed in either branch; the opened connection is released before
		// reporting it.
		if (datastoreUtil == null) {
			if (vcConnection != null) {
				vcConnection.cleanUp();
			}
			throw new IllegalStateException(badNews
					+ "  Unable to connect to VC server at "
					+ requestSpec.getServiceUrl());
		}

		logger.debug("ApiImpl: The datastore engine has been initialized.");

		String task = null;
		try {
			// The connection is released in the finally block whether destroy succeeds or throws.
			task = datastoreUtil.destroyDatastore();
		} catch (ZapiException e) {
			logger.fatal("Error : " + e.getMessage());
			throw new IllegalStateException("Error: " + e.getMessage());
		} finally {
			if (vcConnection != null) {
				vcConnection.cleanUp();
			}
		}
		return task;
	}

	// Begin new API for resizing the selected datastore
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.soltevo.kamino.server.Api#resizeDatastore(com.soltevo.kamino.data.spec
	 * .DatastoreSpec, com.soltevo.kamino.server.spec.RequestSpec)
	 */
	public String resizeDatastore(DatastoreSpec dsSpec, RequestSpec requestSpec) {
		logger.debug("Enter resizeDatastore");

		logger.debug("Make sure controller is not null.");
		SpecUtil.notNull(dsSpec.getController(), "Controller");
		// A size in MB and a mor are required before anything else runs.
		SpecUtil.notNull(dsSpec.getSizeInMB(),"Size In MB");
		SpecUtil.notNull(dsSpec.getMor(), "Mor");
		if (!dsSpec.getMor().startsWith("Datastore")) {
			throw new IllegalArgumentException(
					"resizeDatastore: Mor must be of type Datastore in DatastoreSpec. "
							+ dsSpec.getMor() + " was found.");
		}
		// As in destroyDatastore, clearing targetMor forces the datastore mor to be used for
		// authorization and the engine.
		dsSpec.setTargetMor(null);

		VcConnectionManager vcConnection = null;
		DatastoreUtil datastoreUtil = null;
		String badNews = null;
		if (dsSpec.getController().isActuallyOpsMgr()) {
			logger.debug("Connect to operations manager.");
			NtapConnectionInfo opsMgr = getConnectionInfo(dsSpec
					.getController());
			if (opsMgr == null) {
				throw new IllegalStateException(
						"Error: Operations Manager connection null.");

			}
			logger.debug("Attempting to resize datastore: " + dsSpec.getMor()
					+ " on operations manager: "
					+ opsMgr.getConnectIpAddress());
			try {
				vcConnection = getConnection(requestSpec);
				getAuthorizationEnforcer(vcConnection).enforce(
						getDatastoreMoref(dsSpec),
						Privilege.Manage);
				datastoreUtil = getDatastoreEngine(vcConnection, opsMgr, dsSpec);
			} catch (IllegalStateException e) {
				badNews = "IllegalStateException creating datastore engine. "
						+ e.getMessage();
				logger.error(badNews, e);
			} catch (MalformedURLException e) {
				badNews = "MalformedURLException creating datastore engine.";
				logger.error(badNews, e);
			} catch (RemoteException e) {
				logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
			}
		} else {
			logger.debug("Connect to controller.");
			NtapController controller = getController(dsSpec.getController());
			if (controller == null) {
				throw new IllegalStateException(
						"Error: Controller connection null.");

			}
			logger.debug("Attempting to resize datastore: " + dsSpec.getMor()
					+ " on filer: " + controller.getConnectIpAddress());
			try {
				vcConnection = getConnection(requestSpec);
				getAuthorizationEnforcer(vcConnection).enforce(
						getDatastoreMoref(dsSpec),
						Privilege.Manage);
				datastoreUtil = getDatastoreEngine(vcConnection, controller,
						dsSpec);
			} catch (IllegalStateException e) {
				badNews = "IllegalStateException creating datastore engine. "
						+ e.getMessage();
				logger.error(badNews, e);
			} catch (MalformedURLException e) {
				badNews = "MalformedURLException creating datastore engine.";
				logger.error(badNews, e);
			} catch (RemoteException e) {
				logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
			}
		}
		if (datastoreUtil == null) {
			if (vcConnection != null) {
				vcConnection.cleanUp();
			}
			throw new IllegalStateException(badNews
					+ "  Unable to connect to VC server at "
					+ requestSpec.getServiceUrl());
		}

		logger.debug("ApiImpl: The datastore engine has been initialized.");

		String task = null;
		try {
			// Any failure during the resize, not only ZapiException, is rethrown as
			// IllegalStateException with its message.
			task = datastoreUtil.resizeDatastore(dsSpec);
		} catch (Exception ex) {
			logger.fatal("Unable to resize the selected datastore", ex);
			throw new IllegalStateException("Error: " + ex.getMessage());
		} finally {
			if (vcConnection != null) {
				vcConnection.cleanUp();
			}
		}
		
		logger.debug("Exit resizeDatastore");
		return task;
	}

	// End new API for resizing the selected datastore

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.soltevo.kamino.server.Api#getFileOpOffloadStatus(int)
	 */
	public StatusMessage getFileOpOffloadStatus(int opId) {
		// Returns null for unknown or already cleaned opIds. Reading a finished status (anything
		// but RUNNING) schedules a cleanerThread for that opId, so the status stays readable for
		// about five minutes after the first such read.
		StatusMessage returnme = null;
		if (workers.containsKey(opId)) {
			Status status = workers.get(opId);
			if (!status.getStatus().equals(ApiImpl.RUNNING)) {
				// Locking cleaners keeps the check for an existing cleaner and the start of a new
				// one together with other callers doing the same.
				synchronized (cleaners) {
					if (cleaners.containsKey(opId)) {
						logger.trace("There is already a cleaner for " + opId);
					} else {
						Thread cleaner = null;
						cleaner = new Thread(new cleanerThread(opId));
						cleaner.start();
					}
				}
			}
			returnme = new StatusMessage(opId, status.getProgress(),
					status.getStatus(), status.getReason());
			logger.debug("getFileOffloadStatus for " + opId + " will return "
					+ returnme);
		}
		return returnme;
	}
	
	
	/**
	 * Schedules a cleaner for every finished operation that has none yet; entries disappear only
	 * when each cleaner's five-minute sleep ends, and running operations are left alone.
	 */
	public void clearAllFinishedOpOffloadStatus(){
		// Iterate through opids, if status not equal RUNNING, clear it
		for (int opId : workers.keySet()) {
			Status status = workers.get(opId);
			if (!status.getStatus().equals(ApiImpl.RUNNING)) {
				logger.debug("clearAllFinishedOpOffloadStatus: Operation " + opId + " has stopped.");
				synchronized (cleaners) {
					if (cleaners.containsKey(opId)) {
						logger.debug("clearAllFinishedOpOffloadStatus: There is already a cleaner for "
								+ opId);
					} else {
						Thread cleaner = null;
						cleaner = new Thread(new cleanerThread(opId));
						cleaner.start();
					}
				}
			}else{
				logger.debug("clearAllFinishedOpOffloadStatus: Operation " + opId + " is still running.");
			}
		}
			 
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.soltevo.kamino.server.Api#fileCloneOffload(com.soltevo.kamino.data
	 * .spec.VmFileSpec, com.soltevo.kamino.data.spec.VmFileSpec,
	 * com.soltevo.kamino.server.spec.RequestSpec, java.lang.Boolean)
	 */
	public int fileCloneOffload(VmFileSpec source, VmFileSpec destination,
			RequestSpec requestSpec, Boolean fallBackToCopy) {
		// A null fallBackToCopy means fallback is allowed, so a cross-volume clone is turned into
		// a copy.
		if (fallBackToCopy == null) {
			fallBackToCopy = true;
		}
		return zapiCopyFile(source, destination, requestSpec, false,
				fallBackToCopy);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.soltevo.kamino.server.Api#fileCopyOffload(com.soltevo.kamino.data
	 * .spec.VmFileSpec, com.soltevo.kamino.data.spec.VmFileSpec,
	 * com.soltevo.kamino.server.spec.RequestSpec)
	 */
	public int fileCopyOffload(VmFileSpec source, VmFileSpec destination,
			RequestSpec requestSpec) {
		// Copy mode never needs a fallback, so false is passed.
		return zapiCopyFile(source, destination, requestSpec, true, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.soltevo.kamino.server.Api#getVmFiles(java.lang.String,
	 * com.soltevo.kamino.server.spec.RequestSpec)
	 */
	public List<VmFileSpec> getVmFiles(String vmMorRef, RequestSpec requestSpec) {

		List<VmFileSpec> files = new ArrayList<VmFileSpec>();
		VirtualMachine templateInfo = null;
		// The connection is released in the finally block, before the file list is built from the
		// template info already fetched.
		VcConnectionManager vcm = getConnection(requestSpec);

		try {
			templateInfo = VcInventory.getTemplateInfo(
					vcm.getServiceInstance(), vmMorRef);
		} catch (InvalidProperty e) {
			logger.fatal("Error: InvalidProperty", e);
			throw new IllegalStateException("Error: InvalidProperty");
		} catch (RuntimeFault e) {
			logger.fatal("Error: RuntimeFault", e);
			throw new IllegalStateException("Error: RuntimeFault");
		} catch (RemoteException e) {
			logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
			throw new IllegalStateException("Error : "
					+ VcInventory.getRemoteException(e));
		} finally {
			if (vcm != null) {
				vcm.cleanUp();
			}
		}

		// Each template file becomes a VmFileSpec with its name and a DatastoreSpec holding only
		// the datastore moref.
		for (VirtualMachineFile file : templateInfo.getFiles()) {

			DatastoreSpec dsSpec = new DatastoreSpec();
			dsSpec.setMor(file.getDatastore().getMor());
			files.add(new VmFileSpec(file.getName(), dsSpec));
		}

		return files;
	}

	/**
	 * Reads the base VM's instance UUID and lists the VMs that VcInventory.getVmInfo returns for
	 * it, keeping only their morefs; a null result gives an empty list.
	 */
	public List<VmSpec> getVms(String vmBaseMoref, RequestSpec requestSpec) {

		List<VmSpec> vms = new ArrayList<VmSpec>();
		List<VirtualMachine> vsi = null;
		VcConnectionManager vcm = getConnection(requestSpec);

		try {
			VirtualMachine vi = VcInventory.getTemplateInfo(
					vcm.getServiceInstance(), vmBaseMoref);
			vsi = VcInventory.getVmInfo(vcm.getServiceInstance(),
					vi.getInstanceUuid());
		} catch (RemoteException e) {
			logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
			throw new IllegalStateException("Error : "
					+ VcInventory.getRemoteException(e));
		} finally {
			vcm.cleanUp();
		}

		if (vsi != null) {
			for (VirtualMachine vm : vsi) {
				logger.debug("getVms: " + vm.getName() + " " + vm.getMoref());
				VmSpec vmSpec = new VmSpec();
				vmSpec.setVmMoref(vm.getMoref());
				vms.add(vmSpec);
			}
		}
		return vms;
	}

	/**
	 * Resolves a managed object of the given type and name, within a datacenter when one is named,
	 * to its moref string; getMoref passes a null datacenter.
	 */
	@Override
	public String getMorefWithDatacenter(String datacenterName, String type,
			String name, RequestSpec requestSpec) {
		String moref = null;
		VcConnectionManager vcm = getConnection(requestSpec);
		try {
			moref = VcInventory.getMoRef(vcm.getServiceInstance(), name, type, datacenterName);
		} catch (RemoteException e) {
			logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
			throw new IllegalStateException("Error : "
					+ VcInventory.getRemoteException(e));
		} finally {
			vcm.cleanUp();
		}

		return moref;
	}

	@Override
	public String getMoref(String type, String name, RequestSpec requestSpec) {
		return getMorefWithDatacenter(null, type, name, requestSpec);
	}

	/**
	 * Method that handles requests to copy/clone files.
	 * 
	 * @param source
	 * @param destination
	 * @param requestSpec
	 * @param copy
	 *            if set to true will use ndmpcopy to copy the file. If set to
	 *            false zapi sis clones will be used.
	 * @param fallBackToCopy
	 *            (only matters in the copy false case) if set to true will
	 *            allow fall back to copy.
	 * @return the id of the spawned thread that will represent this request.
	 */
	private int zapiCopyFile(final VmFileSpec source, final VmFileSpec destination,
			RequestSpec requestSpec, boolean copy, boolean fallBackToCopy) {

		// The request is checked before parsing paths or contacting any system.
		if (requestSpec == null) {
			throw new NullPointerException(
					messages.getString("apiImpl.requestSpecCanTBeNull"));
		}

		// The monitor thread puts the new opId here once its status is registered; this method
		// waits on it to return the id.
		final LinkedBlockingQueue<Integer> startedQueue = new LinkedBlockingQueue<Integer>();
		logger.debug("zapiCopyFile: The task queue has been initialized.");

		// Parse out datastore folder from filename
		String sourceFilePath = null;
		// Splits "[datastore] path": for "[ds1] vms/a.vmdk" group 2 is "vms/a.vmdk"; input without
		// brackets is rejected.
		Pattern filepath = Pattern.compile("(?i)\\[(.*)\\] ?(.*)$");
		Matcher m = filepath.matcher(source.getSourcePath());
		if (m.find()) {
			sourceFilePath = m.group(2);
		} else {
			logger.error("cound not find file path in "
					+ source.getSourcePath());
			throw new IllegalStateException(
					"Error: source path error.  Path must be [datastore] dir/file format.  The following was not valid: "
							+ source.getSourcePath());
		}

		String destFilePath = null;
		m = filepath.matcher(destination.getSourcePath());
		if (m.find()) {
			destFilePath = m.group(2);
		} else {
			throw new IllegalStateException(
					"Error: destination path error.  Path must be [datastore] dir/file format.  The following was not valid: "
							+ destination.getSourcePath());
		}

		logger.debug("Connect to controller.");
		// Source and destination controllers are compared by IP string only.
		if (!source
				.getDestDatastoreSpec()
				.getController()
				.getIpAddress()
				.equals(destination.getDestDatastoreSpec().getController()
						.getIpAddress())) {
			throw new IllegalStateException(
					"Error: copyFile only supports source and destination on the same controller.");
		}

		// The source spec's controller is used for both sides, which the IP check above allows.
		NtapController controller = getController(source
				.getDestDatastoreSpec().getController());

		VcConnectionManager vcm = getConnection(requestSpec);
		NasDatastoreInfo sndi = null;
		NasDatastoreInfo dndi = null;
		String sourcePath = null;
		String destPath = null;
		
		try {
			// getDatastore accepts only NFS datastores, so getInfo can be cast to
			// NasDatastoreInfo; the controller path of each datastore's volume or qtree is
			// resolved next.
			Datastore sourceDS = getDatastore(source.getDestDatastoreSpec(), "Source", vcm.getServiceInstance());
			sndi = (NasDatastoreInfo) sourceDS.getInfo();
			sourcePath = DatastoreUtil.getDSVolumeQtreeName(controller, sndi,
					DatastoreUtil.StorageObject.PATH);

			Datastore destDS = getDatastore(destination.getDestDatastoreSpec(), "Destination", vcm.getServiceInstance());
			dndi = (NasDatastoreInfo) destDS.getInfo();
			destPath = DatastoreUtil.getDSVolumeQtreeName(controller, dndi,
					DatastoreUtil.StorageObject.PATH);
			
		} finally {
			// vCenter is not needed after the paths are known, so the connection is released
			// before the copy starts.
			vcm.cleanUp();
		}

		if (DatastoreUtil.getDSVolumeName(controller, sndi) == null) {
			throw new IllegalStateException(
					"Error: Source volume could not be found.");
		}
		if (DatastoreUtil.getDSVolumeName(controller, dndi) == null) {
			throw new IllegalStateException(
					"Error: Destination volume could not be found.");
		}
		// A clone stays inside one volume: with source vol1, destination vol2 and fallBackToCopy
		// true, the request becomes a copy; with fallBackToCopy false it fails.
		if (!copy
				&& !DatastoreUtil.getDSVolumeName(controller, sndi).equals(
						DatastoreUtil.getDSVolumeName(controller, dndi))) {
			if (!fallBackToCopy) {
				throw new IllegalStateException(
						"Error: fileCloneOffload will only work in the same volume (not able to fallback to copy because option is false).");
			}
			logger.info("Cross-volume clone requested, falling back to copy.");
			copy = true;
		}

		final boolean fileCopy = copy;
		// With sourcePath "vol1" and file "vms/a.vmdk" this gives "/vol/vol1/vms/a.vmdk".
		final String fullSourcePath = "/vol/" + sourcePath + "/" + sourceFilePath;
		final String fullDestinationPath = "/vol/" + destPath + "/" + destFilePath;

		// The outer thread monitors the operation for its whole life; this method only waits until
		// it publishes the opId.
		ExecutorService outerPool = Executors.newSingleThreadExecutor();
		CompletionService<Integer> outerCompletionService = new ExecutorCompletionService<Integer>(
				outerPool);
		outerCompletionService.submit(new Callable<Integer>() {
			public Integer call() {
				Integer lastProgress = 0;
				Long bytesCopied = null;
				ExecutorService innerPool = Executors.newSingleThreadExecutor();
				CompletionService<Long> completionService = new ExecutorCompletionService<Long>(
						innerPool);
				final LinkedBlockingQueue<Integer> statusQueue = new LinkedBlockingQueue<Integer>();

				// figure out new opId by taking hash of destination path and
				// walking up until
				// find unused entry in workers map.
				int newId = fullDestinationPath.hashCode();
				if (newId < 0) {
					newId = newId * -1; // make sure positive...
				}
				while (workers.containsKey(newId)) {
					newId++;
				}
				final int opId = newId;
				logger.debug("New opId will be " + opId);

				final Status status = new Status(opId);
				final ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();
				// Runs the actual controller copy or clone on the inner thread while the outer
				// thread tracks progress.
				completionService.submit(new Callable<Long>() {
					public Long call() {
						Long bytes = 0L;
						status.setStatus(RUNNING);
						try {

							if (fileCopy) {
								try {
									bytes = controllerManager.ndmpCopy(
											controller.getId(), fullSourcePath,
											fullDestinationPath, statusQueue);
								} catch (UnsupportedOperationException e) {
									// ndmpcopy is not available on c-mode controllers
									if (controller instanceof NtapVServer) {
										logger.error("Unable to use ndmpcopy (un-implemented in c-mode) to copy " + fullSourcePath + " to " + fullDestinationPath);
										status.setReason("NDMPCopy is not implemented in c-mode. You must call this API method with copy set to false when using a c-mode controller.");
										status.setStatus(FAILED);
										return -123L; // negative value marks failure
									}
								}
							} else {
								// The clone reports progress on statusQueue like the copy.
								bytes = controllerManager.sisClone(
										controller.getId(), fullSourcePath,
										fullDestinationPath, false,
										fallBackToCopy, false, 0.0, statusQueue);
								
								// Setting 1 makes the monitor's greater-than-zero check treat
								// every clone that returns without an exception as a success.
								bytes = 1L;  // progress is reported through the status queue
							}
							status.setProgress(100);
							status.setStatus(COMPLETE);
							return bytes;
						} catch (Exception e) {
							logger.error("Exception (anonymous class) in controller copy of "
									+ fullSourcePath
									+ " to "
									+ fullDestinationPath, e);
							status.setReason("Exception in controller copy/clone - "
									+ e.getMessage());
							status.setStatus(FAILED);
							return -123L; // negative value marks failure
						}
					}
				});
				// The status is registered before the id is published, so a status query made
				// right after the caller gets the id finds it.
				workers.put(opId, status);
				startedQueue.add(opId);

				Future<Long> f = null;
				// Each round waits up to 1 s for completion and, if still running, up to 4 s for a
				// progress value, so progress can lag by about 5 s.
				while (f == null) {
					try {
						f = completionService.poll(1, TimeUnit.SECONDS);
					} catch (InterruptedException e1) {
						logger.debug("Interrupted while waiting on completion service for copy/clone thread.");
					}
					if (f == null) {
						try {
							// poll returns null on timeout, so lastProgress is applied only when a
							// value actually arrived.
							lastProgress = statusQueue.poll(4, TimeUnit.SECONDS);
						} catch (Exception e) {
							logger.debug("Exception while waiting to get message from status queue for copy/clone thread.", e);
						}
						if (lastProgress != null) {
							status.setProgress(lastProgress);
						}
					} else {
						try {
							// Result rules: null is FAILED and throws, a positive count is
							// COMPLETE, and zero or negative, such as -123, is FAILED; the throw
							// only ends the monitor, since the caller already has the id.
							bytesCopied = f.get();
							status.setStatus(COMPLETE);
							if (bytesCopied == null) {
								status.setStatus(FAILED);
								logger.error("Error: copy/clone returned null.");
								throw new RuntimeException("Error: copy/clone returned null.");
							} else if (bytesCopied > 0) {
							    logger.debug("copy/clone reported " + bytesCopied + " (anything > 0 is OK).");
							} else {
								status.setStatus(FAILED);
							}
						} catch (ExecutionException e) {
							status.setStatus(FAILED);
							logger.error(
									"Error: copy/clone returned Execution Exception.",
									e);
							throw new RuntimeException(e);
						} catch (InterruptedException e) {
							status.setStatus(FAILED);
							logger.warn("Interrupted.");
						}
					}
				}
				if (f == null && status.getStatus().equals(RUNNING)) {
					status.setStatus(FAILED);
				}
				// The inner pool gets no new work, so shutdown just lets its thread end.
				innerPool.shutdown();
				return opId;
			}
		});
		// shutdown lets the submitted monitor keep running but stops the pool from taking more
		// work.
		outerPool.shutdown();

		Integer taskId = null;
		Future<Integer> fOpId = null;
		// Ends when the id is published or the monitor task finishes, checking once per second.
		while (fOpId == null && taskId == null) {
			try {
				fOpId = outerCompletionService.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				logger.debug("ApiImpl: Caught Interrupt Exception while waiting for the engine to start.");
			}
			taskId = startedQueue.peek();
			logger.trace("ApiImpl: opId is " + fOpId + " and the taskID is "
					+ taskId);
		}
		logger.trace("ApiImpl: taskID is " + taskId + " and the queue size is "
				+ startedQueue.size());

		// take the taskId id off the queue
		if (startedQueue.size() > 0) {
			logger.trace("ApiImpl: draining queue.");
			try {
				taskId = startedQueue.take();
			} catch (InterruptedException e) {
				logger.fatal("Interrupted before a task id could be returned.");
			}
			logger.trace("ApiImpl: queue size is now " + startedQueue.size());
		}

		return taskId;
	}

	/**
	 * Controller engine without a protocol; the four-argument form picks the DatastoreUtil
	 * constructor by whether a protocol is given.
	 */
	private DatastoreUtil getDatastoreEngine(VcConnectionManager vcConnection,
			NtapController controller, DatastoreSpec dsSpec)
			throws IllegalStateException, MalformedURLException, RemoteException {
		return getDatastoreEngine(vcConnection, controller, dsSpec, null);
	}

	private DatastoreUtil getDatastoreEngine(VcConnectionManager vcConnection,
			NtapController controller, DatastoreSpec dsSpec, DatastoreProtocol dsP)
			throws IllegalStateException, MalformedURLException, RemoteException {
		String moref = getDatastoreMoref(dsSpec);
		
		if (dsP != null) {
			return new DatastoreUtil(vcConnection, controller, moref, dsP,
					true);
		} else {
			return new DatastoreUtil(vcConnection, controller, moref, true);
		}
	}

	/**
	 * Operations-manager counterpart of the controller overloads, picking the constructor the same
	 * way.
	 */
	private DatastoreUtil getDatastoreEngine(VcConnectionManager vcConnection,
			NtapConnectionInfo opsMgr, DatastoreSpec dsSpec)
			throws IllegalStateException, MalformedURLException, RemoteException {
		return getDatastoreEngine(vcConnection, opsMgr, dsSpec, null);
	}

	private DatastoreUtil getDatastoreEngine(VcConnectionManager vcConnection,
			NtapConnectionInfo opsMgr, DatastoreSpec dsSpec, DatastoreProtocol dsP)
			throws IllegalStateException, MalformedURLException, RemoteException {
		String moref = getDatastoreMoref(dsSpec);
		if (dsP != null) {
			return new DatastoreUtil(vcConnection, opsMgr, moref, dsP);
		} else {
			return new DatastoreUtil(vcConnection, opsMgr, moref);
		}
	}

	/**
	 * targetMor wins over mor: a spec with targetMor "HostSystem:host-9" and mor
	 * "Datastore:datastore-3" yields the host moref; destroy and resize clear targetMor so their
	 * datastore mor is used.
	 */
	private String getDatastoreMoref(DatastoreSpec dsSpec) {
		String moref = null;
		if (dsSpec.getTargetMor() != null) {
			moref = dsSpec.getTargetMor();
		} else {
			moref = dsSpec.getMor();
		}
		if (moref == null) {
			throw new IllegalArgumentException(
					messages.getString("apiImpl.bothTargetMorAndMorWereNull"));
		}
		return moref;
	}

	/**
	 * Connects to vCenter with either the session or the user and password
	 * of the request.
	 * 
	 * @param requestSpec
	 * @return a connection manager for the new service instance
	 */
	private VcConnectionManager getConnection(RequestSpec requestSpec) {
		// Every call opens a new ServiceInstance; a vcSession takes priority, and user and
		// password are used only when no session is set.
		ServiceInstance serviceInst = null;

		// GETTING THE SERVICE INSTANCE (WE NEED A VC CONNECTION FIRST AT LEAST)
		SpecUtil.notNull(requestSpec.getServiceUrl(), "ServiceUrl");

		if (requestSpec.getVcSession() != null) {
			// Will use the VC session
			logger.debug("ApiImpl: Using session to connect to : "
					+ requestSpec.getServiceUrl());
			try {
				// The session is passed as a quoted vmware_soap_session cookie value.
				serviceInst = new ServiceInstance(new URL(
						requestSpec.getServiceUrl()), "vmware_soap_session=\""
						+ requestSpec.getVcSession() + "\"", false);
			} catch (RemoteException e) {
				logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
				throw new IllegalArgumentException(java.text.MessageFormat
						.format(messages.getString("apiImpl.error"),
								VcInventory.getRemoteException(e)));
			} catch (MalformedURLException e) {
				logger.fatal("Error: MalformedURLException", e);
				throw new IllegalStateException("Error: MalformedURLException");
			}
		} else if (requestSpec.getVcPassword() != null
				&& requestSpec.getVcUser() != null) {
			// Will use the VC user and password of the request
			logger.debug("ApiImpl: Using user ID to connect to : "
					+ requestSpec.getServiceUrl());
			try {
				serviceInst = new ServiceInstance(new URL(
						requestSpec.getServiceUrl()), requestSpec.getVcUser(),
						requestSpec.getVcPassword(), false);
			} catch (RemoteException e) {
				logger.fatal("Error : " + VcInventory.getRemoteException(e), e);
				throw new IllegalArgumentException(java.text.MessageFormat
						.format(messages.getString("apiImpl.error"),
								VcInventory.getRemoteException(e)));
			} catch (MalformedURLException e) {
				logger.fatal("Error: MalformedURLException", e);
				throw new IllegalStateException("Error: MalformedURLException");
			}
		} else {
			throw new IllegalStateException(
					"VcSession or both VcUser and VcPassword were null.");
		}
		
		logger.debug("getServiceInstance is returning " + serviceInst);
		return (new VcConnectionManager(serviceInst));
	}

	/**
	 * Resolves the request's controller: a known controllerId is looked up directly; otherwise a
	 * connection is added from IP, credentials, SSL and port, and with a passthroughContext the
	 * registered controllers are searched for one whose name matches it or whose id matches
	 * controllerId. An admin vserver is refused, and every failure, including that refusal,
	 * reaches the caller as IllegalStateException with the cause's message.
	 */
	private NtapController getController(ControllerSpec controllerSpec)
			throws IllegalStateException {

		logger.debug("Building controller with IP: "
				+ controllerSpec.getIpAddress()
				+ " and passthrough: "
				+ controllerSpec.getPassthroughContext()
				+ " and id of "
				+ controllerSpec.getControllerId());

		NtapController controller = null;
		try {
			if (StringUtils.isReal(controllerSpec.getControllerId())) {
				NtapController fromAeonflux = ControllerManagerInstance
						.getInstance().getControllerManager()
						.getController(controllerSpec.getControllerId());
				logger.debug("Got back from aeonflux based on controllerId "
						+ fromAeonflux);
				// A null lookup result falls through to connecting by address.
				if (fromAeonflux != null) {
					return fromAeonflux;
				}
			}
			ControllerManager controllerManager = ControllerManagerInstance
					.getInstance().getControllerManager();
			NtapConnectionInfo connectionInfo = new NtapConnectionInfo(
					controllerSpec.getIpAddress());
			connectionInfo.setConnectUserName(controllerSpec.getUsername());
			connectionInfo.setConnectPassword(controllerSpec.getPassword());
			connectionInfo.setConnectSSL(controllerSpec.isSsl());
			connectionInfo.setConnectPort(controllerSpec.getPort());

			logger.debug("Adding connection to aeonflux of "
					+ controllerSpec.getIpAddress()
					+ " and "
					+ controllerSpec.getUsername()
					+ " and "
					+ controllerSpec.getPassthroughContext());

			// If it is already there we will get back an existing controller.
			controller = controllerManager.addConnection(connectionInfo);

			if (controllerSpec.getPassthroughContext() != null) {
				// The first controller in getControllers order that matches by name or by id wins.
				for (NtapController c : controllerManager.getControllers()) {
					logger.debug("Examining " + c.getName() + " versus "
							+ controllerSpec.getPassthroughContext());
					if (controllerSpec.getPassthroughContext().equals(
							c.getName())) {
						controller = c;
						break;
					} else if (StringUtils.isReal(controllerSpec
							.getControllerId())
							&& c.getId().equals(controllerSpec.getControllerId())) {
						controller = c;
						break;
					}
				}
			}

			if (controller instanceof NtapAdminVServer) {
				throw new IllegalStateException(
						"Error: Unable to create directly on admin vserver.  Specify the passthroughContext to continue.");
			}
			logger.debug("Continuing with controller " + controller);
		} catch (Exception ex) {
			logger.error("Error: Unable to create connection to controller.", ex);
			throw new IllegalStateException(
					"Error: Unable to create connection to controller. "
							+ ex.getMessage());
		}
		return controller;
	}

	/**
	 * Registers an operations-manager connection with the controller manager, setting server type
	 * 4 first, and returns the connection info rather than a controller.
	 */
	private NtapConnectionInfo getConnectionInfo(ControllerSpec opsMgrSpec)
			throws IllegalStateException {
		NtapConnectionInfo connectionInfo = null;
		try {
			connectionInfo = new NtapConnectionInfo(opsMgrSpec.getIpAddress());
			connectionInfo.setConnectUserName(opsMgrSpec.getUsername());
			connectionInfo.setConnectPassword(opsMgrSpec.getPassword());
			connectionInfo.setConnectSSL(opsMgrSpec.isSsl());
			connectionInfo.setConnectPort(opsMgrSpec.getPort());
			connectionInfo.setServerType(4);

			ControllerManagerInstance.getInstance().getControllerManager()
					.addConnection(connectionInfo);

		} catch (Exception ex) {
			logger.error("Error: Unable to create connection to operations manager.");
			throw new IllegalStateException(
					"Error: Unable to create connection to operations manager. "
							+ ex.getMessage());
		}
		return connectionInfo;
	}

	/**
	 * Looks up the NFS datastore referenced by the given spec.
	 * 
	 * @param dss
	 * @param desc
	 *            label used in error messages
	 * @param serviceInst
	 * @return the datastore
	 */
	private Datastore getDatastore(DatastoreSpec dss, String desc, ServiceInstance serviceInst) {

		// Requires the spec, its mor, controller, controller IP and username; the mor must contain
		// "Datastore" (such as "Datastore:datastore-5"), resolve to an object and carry
		// NasDatastoreInfo, so only NFS datastores pass.
		Datastore datastore = null;
		SpecUtil.notNull(dss, desc + " DatastoreSpec");
		SpecUtil.notNull(dss.getMor(), desc + " DatastoreSpec Managed Object Reference");
		SpecUtil.notNull(dss.getController(), desc + " DatastoreSpec Controller");
		SpecUtil.notNull(dss.getController().getIpAddress(), desc +" DatastoreSpec Controller IP");
		SpecUtil.notNull(dss.getController().getUsername(), desc + " DatastoreSpec Controller Username");

		if (dss.getMor().contains("Datastore")) {
			datastore = (Datastore) VcInventory.getMo(
					serviceInst, dss.getMor());
			if (datastore == null) {
				throw new IllegalStateException(
						"Error: " + desc + " managed object reference was not valid.");
			} else if (!(datastore.getInfo() instanceof NasDatastoreInfo)) {
				throw new IllegalStateException(
						"Error: " + desc + " datastore was not NFS.");
			}
		} else {
			throw new IllegalStateException(
							"Error: " + desc + " managed object reference was not a datastore.");
		}
		
		return datastore;
	}

	/**
	 * Passes the service instance, broker spec, the CloneSpec's container moref as datacenter and
	 * the VM list to ServerServiceImpl.performImport; requestSpec must carry a CloneSpec for the
	 * datacenter lookup.
	 */
	public void performViewImport(RequestSpec requestSpec,
			ConnectionBrokerSpec connectionBrokerSpec,
			List<String> vmsForImport) {

		VcConnectionManager vcm = getConnection(requestSpec);
		ServiceInstance si = vcm.getServiceInstance();
		ServerServiceImpl ssi = new ServerServiceImpl();
		CloneSpec cloneSpec = requestSpec.getCloneSpec();
		String datacenterMor = cloneSpec.getContainerMoref();
		logger.debug("Connecton broker spec: " + connectionBrokerSpec);
		logger.debug("Datacenter moref: " + datacenterMor);
		logger.debug("VMs for import: " + vmsForImport);
		ssi.performImport(si, connectionBrokerSpec, datacenterMor, vmsForImport);

	}

	public void createXenImportFile(RequestSpec requestSpec,
			ConnectionBrokerSpec connectionBrokerSpec,
			List<String> vmsForImport) {

		// Runs the same import as performViewImport with the same arguments.
		performViewImport(requestSpec, connectionBrokerSpec, vmsForImport);

	}

	/**
	 * Logs an EMS event to the first controller that is set up to log to
	 * AutoSupport, if there is one.
	 */
	public void emsAutoSupportLog(String appVersion, boolean autoSupport,
			String category, String computerName,
			String eventDescriptionMessage, String eventId, String eventSource,
			int logLevel) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
		// Only the first AutoSupport-enabled controller is logged to; a null or empty list logs
		// nothing, and nodeName is passed as null.
		List<String> controllerList = ControllerManagerInstance
				.getInstance().getAsupEnableControllers();
		if (null!= controllerList && controllerList.size() > 0) {
			logger.debug("logging to controller : " +  controllerList.get(0));
			emsAutoSupportLog(controllerList.get(0), appVersion, autoSupport,
					category, computerName, eventDescriptionMessage, eventId,
					eventSource, logLevel, null);
		}
	}

	/**
	 * Forwards all arguments to ControllerManager.emsLogger, whose parameter order differs from
	 * this method's, so any change must keep the mapping aligned.
	 */
	public void emsAutoSupportLog(String targetControllerId, String appVersion,
			Boolean autoSupport, String category, String computerName,
			String eventDescriptionMessage, String eventId, String eventSource,
			int logLevel, String nodeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		ControllerManager cm = ControllerManagerInstance.getInstance().getControllerManager();
		cm.emsLogger( targetControllerId,  eventDescriptionMessage,  logLevel,  eventSource,
                  appVersion,  autoSupport,  nodeName,  computerName,  eventId,  category);

	}

	/**
	 * Looks up the controller by IP in the controller manager and lets KaminoUtility choose the
	 * address family from it.
	 */
	@Override
	public String getInetFamilyVersion(String ip) {
		ControllerManager controllerManager = ControllerManagerInstance
				.getInstance().getControllerManager();
		NtapController ntapController = controllerManager
				.getControllerbyIp(ip);
		return KaminoUtility
				.getInetFamilyBasedOnvCenterSetupOrController(ntapController);
	}

}
