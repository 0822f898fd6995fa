/*
 * Servlet-hosted service layer that connects the storage controllers held by
 * ControllerManagerInstance to a vCenter session. It looks up datastores, hosts, VMs and inventory
 * trees through a vim25 ServiceInstance, finds which controller owns a datastore, and drives
 * provisioning, resize, destroy, dedupe, space reclaim, mount, clone and QoS work through
 * DatastoreUtil, VmCloner and VcInventory. Session-based methods usually get their connection from
 * getServiceInstance; a few log in afresh with stored credentials instead. Resize, destroy, clone,
 * reclaim and mount take a ResourceLock over the morefs involved and release it in finally. Shared
 * state lives in static controller fields, in busy flags and a cached ServiceInstance held as
 * servlet context attributes, and in AES-encrypted serialized files for connection brokers,
 * baselines, vCenters and distributions.
 */
package com.soltevo.kamino.server;

import com.soltevo.kamino.data.ConnectionBroker;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.UsageControls;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.VolumeWrapperPolicy;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.kamino.server.jzapi.IPAddressUtil;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.storage.StorageConfiguration;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapVolume;
import com.vmware.vim25.mo.ServiceInstance;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import org.apache.log4j.Logger;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soltevo.kamino.data.DedupeItem;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.KaminoPrivilegeResult;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.duplicator.EsxHostTaskManager;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCategory;
import com.soltevo.nvpf.subplugin.tools.lockmanager.AcquireLockException;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSphereConfiguration;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationException;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapLun;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.kamino.data.InventoryItem;
import com.soltevo.kamino.data.StoragePod;
import com.soltevo.kamino.server.duplicator.Privilege;
import com.soltevo.kamino.server.duplicator.VcTreeItem;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.DatastoreCluster;
import com.soltevo.nvpf.subplugin.tools.vsphere.FailedPrivilegeFormatter;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSpherePrivilegeValidator;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationResult;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostStorageSystem;
import com.soltevo.kamino.data.ManagedObjectReferenceNotFoundException;
import com.soltevo.kamino.data.ProvisioningPrivilege;
import com.soltevo.kamino.data.Result;
import com.soltevo.nvpf.api.modelv3.storagesystem.VolumeStyle;
import com.vmware.vim25.mo.HostSystem;
import com.google.common.base.Joiner;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.LDAPException;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.duplicator.VmCloner;
import com.soltevo.kamino.server.view.ViewServerInfo;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.offtap.utils.StringUtils;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Task;
import com.soltevo.kamino.server.view.DesktopSource;
import com.soltevo.kamino.server.view.ViewPool;
import com.soltevo.nvpf.subplugin.tools.SubPluginResourceManager;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;
import java.io.File;
import java.io.PrintWriter;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import org.apache.commons.lang.ArrayUtils;
import com.soltevo.kamino.data.DatastoreType;
import com.soltevo.kamino.data.DistributionSourceInfo;
import com.soltevo.kamino.data.DistributionTargetInfo;
import com.soltevo.kamino.data.ImportVirtualMachineSpecException;
import com.soltevo.kamino.data.ImportVirtualMachineSpecException.ErrorCode;
import com.soltevo.kamino.data.NetworkInfo;
import com.soltevo.kamino.data.spec.GuestCustomizationSpec;
import com.soltevo.kamino.server.distributor.DistributionManager;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.soltevo.offtap.data.NtapSnapMirrorSchedule;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.mo.Network;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.google.common.collect.Maps;
import com.soltevo.kamino.data.VirtualMachineFile;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.VirtualMachinePowerState;
import com.google.common.collect.ArrayListMultimap;
import com.soltevo.kamino.server.duplicator.VmdkFile;
import com.soltevo.kamino.server.rmi.kerberos.KerberosUtil;
import com.soltevo.nvpf.api.model.exception.MountTraditionalDatastoreResponse;
import com.soltevo.nvpf.api.model.host.EsxHost;
import com.soltevo.nvpf.api.model.storagesystem.QosThroughput;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.vmware.vim25.mo.ManagedObject;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.regex.Matcher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import org.apache.commons.lang.SerializationUtils;

/**
 * The servlet base class supplies the ServletContext that holds the busy flags and the cached
 * ServiceInstance; when no container has initialized it, the context passed to setServletContext
 * is used instead.
 */
public class ServerServiceImpl extends HttpServlet
{
	private static final long serialVersionUID = -3098624422553890958L;

	private static Logger logger = Logger.getLogger(ServerServiceImpl.class);
	/**
	 * Localized message texts looked up by key for exceptions and task failures; the bundle is
	 * loaded during class initialization, so a missing bundle stops the class from loading at all.
	 */
	private static ResourceBundle messages = ResourceBundle
			.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

	// private static final switches for data files
	public static final String CONNECTION_BROKERS_FILE = "connectionBrokers.ser";
	/**
	 * File names resolved through SubPluginResourceManager for the encrypted data files. Several
	 * methods below use the same names as string literals, so renaming a file means changing both
	 * the constant and those literals.
	 */
	public static final String BASELINES_FILE = "baselines.ser";
	public static final String VCENTERS_FILE = "vcenters.ser";
	public static final String DISTRIBUTIONS_FILE = "distributions.ser";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_ALGORITHM = "AES";
	private static final int KEY_BYTES = 16;
	private static final int IV_BYTES = KEY_BYTES;
	/**
	 * Charset used to turn the class name into bytes before hashing it into the cipher key;
	 * changing it changes the key and makes every existing data file unreadable.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	// timeout for a filer validation request in seconds
	private static final long TIMEOUT = 90;

	/**
	 * Static, so shared by every instance. initControllerManager sets it only when it is still
	 * null, but the two-argument constructor assigns it unconditionally and so replaces the
	 * manager for all instances.
	 */
	private static ControllerManager controllerManager;
	/**
	 * Monitor for the null check and assignment in initControllerManager, so concurrent
	 * constructors do not each fetch and assign a manager.
	 */
	private static final Object CONTROLLER_MANAGER_LOCK = new Object();

	/**
	 * Source of the storage configuration, the vSphere configuration and the privilege validator
	 * used throughout; fixed at construction.
	 */
	private final SharedSubPluginContext spContext;

	/**
	 * Context injected by setServletContext; getServletContext returns it when the container
	 * context cannot be obtained.
	 */
	@SuppressWarnings("unused")
	private ServletContext servletContext;

	private static final String NFS = "NFS";
	private static final String NFS41 = "NFS41";
	private static final String VMFS = "VMFS";
	private static final String VVOL = "VVOL";

	// protected constructors
	protected ServerServiceImpl(SharedSubPluginContext context,
			ControllerManager controllerManager)
	{
		super();
		this.spContext = context;
		// Assigning the static field here changes the manager seen by every other instance, not
		// only this one.
		ServerServiceImpl.controllerManager = controllerManager;
	}

	/**
	 * Takes the shared context directly but resolves the controller manager from the
	 * ControllerManagerInstance singleton if none is set yet.
	 */
	protected ServerServiceImpl(SharedSubPluginContext context)
	{
		super();
		this.spContext = context;
		initControllerManager();
	}

	/**
	 * Container entry point: resolves the controller manager, calls ResourceLock.releaseAll, then
	 * takes the shared sub-plugin context from the ControllerManagerInstance singleton.
	 */
	public ServerServiceImpl()
	{
		super();

		logger.info("Connected to ServerServiceImpl");
		initControllerManager();
		logger.debug("Clearing all locks...");
		
		// Runs on every construction through this constructor, before spContext is assigned.
		ResourceLock.releaseAll();

		SharedSubPluginContext context = 
				ControllerManagerInstance.getInstance().getSharedSubPluginContext();
		this.spContext = context;
	}

	// init the controllerManager instance
	private void initControllerManager()
	{
		// The null test and the assignment happen under one monitor, so only the first caller to
		// find the field empty fills it.
		synchronized (CONTROLLER_MANAGER_LOCK)
		{
			if (controllerManager == null)
			{
				controllerManager = ControllerManagerInstance.getInstance()
						.getControllerManager();
			}
		}
	}

	/**
	 * Serializes the controller-filtering passes in getControllersWithAggregates,
	 * getDistributionSources and getDistributionControllers. Java monitors are reentrant, so
	 * getDistributionControllers can hold it while calling getControllersWithAggregates.
	 */
	private final static Object CONTROLLER_SYNC = new Object();

	/**
	 * Returns discovered 7-mode physical controllers that have at least one aggregate of block
	 * type aggrType with at least maxAggrSize available; vFilers and cluster-mode controllers are
	 * dropped. With maxAggrSize zero or less, every 7-mode controller is kept once refreshed.
	 * Example: aggr1 with 300 free and aggr2 with 800 free, both of the right type, and
	 * maxAggrSize 500: aggr1 is removed from the working list, aggr2 remains, so the controller
	 * stays.
	 */
	private Set<ProvisioningController> getControllersWithAggregates(
			String aggrType, Long maxAggrSize) throws ZapiException
	{
		final String prefix = "getControllersWithAggregates(" + maxAggrSize
				+ "): ";

		logger.debug(prefix + "enter");

		// Local variable that shadows the static field; the updated model is read from this
		// singleton's manager.
		ControllerManager controllerManager = ControllerManagerInstance
				.getInstance().getControllerManager();
		// TreeSet copy, so removing controllers never touches the discovered-controller map;
		// ordering follows ProvisioningController's natural ordering.
		Set<ProvisioningController> controllers = new TreeSet<ProvisioningController>(
				ControllerManagerInstance.getInstance()
						.getDiscoveredControllers().values());
		Iterator<ProvisioningController> controllersIterator = controllers.iterator();

		// hold the lock so that two threads do not filter the same
		// aggregates at the same time
		synchronized (CONTROLLER_SYNC)
		{
			//iterate through each controller
			while (controllersIterator.hasNext())
			{
				// update each one in this thread
				ProvisioningController provController = controllersIterator
						.next();
				NtapController ntapController = provController.getModel();
				String id = ntapController.getId();
				// if it is a vfiler it doesnt have a local aggregate
				// if it is cmod it doesnt have local aggregates
				// so remove it
				if (provController.isVFiler() || provController.isClusterMode())
				{
					// vFilers and cluster-mode systems are removed before any refresh, so they
					// never cost a controller call.
					logger.debug(prefix + "removing "
							+ ntapController.getName() + " because it is "
							+ (provController.isClusterMode() ? "cluster mode"
									: "a vfiler"));
					// Iterator removal is the only way to drop elements during this loop without
					// ConcurrentModificationException.
					controllersIterator.remove();
				}
				// in 7-mode, update the controller.  
				else
				{
					// here we refresh the aggregates so we have updated stats
					// and filter by aggregate type and size
					try
					{
						// Refreshes aggregates, volumes and licenses before filtering. A failure
						// is only logged, and filtering then runs on whatever model the manager
						// still holds; getDistributionControllers later reads the licenses
						// refreshed here.
						ControllerManagerInstance
								.getInstance()
								.updateController(
										id,
										ControllerManagerInstance.Resources.AGGREGATES,
										ControllerManagerInstance.Resources.VOLUMES,
										ControllerManagerInstance.Resources.LICENSES);
					}
					catch (Exception ex)
					{
						// not much we can do if the ntap doesnt respond
						logger.error(
								"Could not refresh aggregate nor volume information for "
										+ ntapController.getName(), ex);
					}

					// now get the updated controller (instead of getting it above)
					ntapController = controllerManager.getController(id);
					// Only a positive size requirement triggers aggregate filtering; the filtered
					// list decides whether the controller survives and is then discarded.
					if (maxAggrSize > 0)
					{
						// The iterator removes from a copy of the controller's aggregates, so
						// the cached model that controllerManager returns keeps all of them.
						Collection<NtapAggregate> aggrs = new ArrayList<NtapAggregate>(ntapController
								.getAggregates().values());
						Iterator<NtapAggregate> aggrIterator = aggrs
								.iterator();
						while (aggrIterator.hasNext())
						{
							NtapAggregate aggr = aggrIterator.next();
							// The block type must equal the source's type exactly through
							// String.equals, so a difference in case counts as a mismatch.
							if (!aggr.getBlockType().equals(aggrType))
							{
								logger.debug(prefix + "removing "
										+ aggr.getName()
										+ " because it is "
										+ aggr.getBlockType()
										+ " and the source is " + aggrType);
								aggrIterator.remove();
							}
							//same aggregate type, check size
							else
							{
								// An aggregate with exactly maxAggrSize free is kept; only
								// strictly less free space removes it.
								if (aggr.getSizeAvailable() < maxAggrSize)
								{
									logger.debug(prefix
											+ "removing "
											+ aggr.getName()
											+ " because of lack of space."
											+ "  Required: "
											+ maxAggrSize
											+ ", Available: "
											+ aggr.getSizeAvailable());
									aggrIterator.remove();
								}
							}
						}

						// no aggregate is left after filtering, so drop
						// the controller
						if (aggrs.isEmpty())
						{
							logger.debug(prefix
									+ "removing "
									+ ntapController.getName()
									+ " because it has no suitable aggregates.");
							// Removal through the outer iterator affects only the copied set that
							// is returned.
							controllersIterator.remove();
						}
					}
				}
				//else if volume size is 0, we dont care about aggregates
			}
		}
		logger.debug(prefix + "exit");
		return controllers;
	}

	/**
	 * Returns a new HashMap, so callers may add or remove entries without changing the discovered
	 * set; the ProvisioningController values themselves are shared.
	 */
	public Map<String, ProvisioningController> getControllers()
	{
		Map<String, ProvisioningController> controllers = new HashMap<String, ProvisioningController>();
		controllers.putAll(ControllerManagerInstance.getInstance()
				.getDiscoveredControllers());
		return controllers;
	}

	/*
	 * Converts to a map of controller ID, to its external/raw model.
	 * 
	 * @return the map of controller IDs to their models
	 */
	Map<String, NtapController> getRawControllers()
	{
		// Flattens each discovered controller and its virtual controllers into one map keyed by
		// ID, so the datastore-owner scans below can test each vFiler or data vserver directly.
		Map<String, ProvisioningController> provisioningControllers = ControllerManagerInstance
				.getInstance().getDiscoveredControllers();
		Map<String, NtapController> map = new HashMap<String, NtapController>();
		for (Map.Entry<String, ProvisioningController> entry : provisioningControllers
				.entrySet())
		{
			ProvisioningController controller = entry.getValue();
			// Entries lacking an ID or model are skipped together with their virtual controllers;
			// the virtual controllers added below are not checked this way.
			if (controller != null && controller.getId() != null
					&& controller.getModel() != null)
			{
				logger.trace("getRawControllers: putting controllerId="
						+ controller.getId() + " model=" + controller.getModel()
						+ " into map.");
				// The physical controller goes in first, then its virtual controllers; a virtual
				// controller whose ID equals an existing key replaces that entry.
				map.put(controller.getId(), controller.getModel());
				for (ProvisioningController vcontroller : controller
						.getVControllers().values())
				{
					map.put(vcontroller.getId(), vcontroller.getModel());
				}
			} else
			{
				logger.error("getRawControllers: Entry (" + entry
						+ ") returned a ProvisioningController without a model.");
			}
		}
		return map;
	}

	/**
	 * Public refresh of all resources; with a non-null session it also recomputes the usable
	 * volume names after the controller refresh.
	 */
	public ProvisioningController refreshController(
			ProvisioningController provController, final VMWareSession session)
			throws ZapiException
	{
		return refreshController(provController, session,
				ControllerManagerInstance.Resources.ALL);
	}

	/**
	 * Refreshes all resources without a session, so the usable volume names are left as they were.
	 */
	private ProvisioningController refreshController(
			ProvisioningController provController) throws ZapiException
	{
		return refreshController(provController, null,
				ControllerManagerInstance.Resources.ALL);
	}

	/**
	 * Runs the refresh on a new thread and waits up to the configured controller-validation
	 * timeout, in seconds. A timeout becomes ZapiException(10), and the worker thread is not
	 * interrupted, so it may still finish later. Failures inside the task arrive wrapped in
	 * ExecutionException; a ZapiException cause is rethrown as is and anything else is wrapped.
	 */
	public ProvisioningController refreshController(
			final ProvisioningController pc, final VMWareSession session,
			final ControllerManagerInstance.Resources... resources)
			throws ZapiException
	{
		try
		{
			final ControllerManagerInstance cmi = ControllerManagerInstance
					.getInstance();
			final NtapController controller = cmi.getController(pc.getId())
					.getModel();

			//refresh the controller in a background thread
			FutureTask<ProvisioningController> task = new FutureTask<ProvisioningController>(
					new Callable<ProvisioningController>()
					{
						public ProvisioningController call() throws Exception
						{
							// updateController returns the refreshed controller; the
							// session-dependent filter below works on that returned model.
							final ProvisioningController provController = cmi
									.updateController(controller.getId(),
											resources);
							// Without a session the usable-volume filter is skipped and the
							// controller keeps its previous usable list.
							if (session != null)
							{
								ServiceInstance si = getServiceInstance(session);
								updateUsableVolumeNames(provController, si);
							}

							return provController;
						}

						/**
						 * Updates the list of usable Volume names for the Controller by removing any Volume that is already
						 * mounted as a Datastore.
						 */
						private void updateUsableVolumeNames(
								ProvisioningController provController,
								ServiceInstance si) throws ZapiException
						{
							final NtapController controller = provController
									.getModel();
							// Starts from every volume name on the controller; the steps below
							// only remove names. Example: volumes a, b and c; a is mounted as a
							// datastore; the configured usable list is b, c and d; c is offline;
							// the result is just b.
							final Set<String> usableVolumeNames = new HashSet<String>();
							usableVolumeNames.addAll(controller.getVolumes()
									.keySet());
							try
							{
								final List<String> datastoreVolumes = DatastoreUtil
										.getVolumesMountedAsDatastores(si,
												controller);
								usableVolumeNames.removeAll(datastoreVolumes);
							}
							catch (Exception ex)
							{
								logger.error(
										"Error getting volumes mounted as datastores.",
										ex);
								// fail rather than offer volumes that are
								// already used as datastores
								throw new ZapiException(ex);
							}

							// keep only the configured usable volumes, if a
							// list is defined
							if (!provController.getUsables()
									.getUsableVolumeNames().isEmpty())
							{
								// retainAll keeps the intersection, so configured names that no
								// longer exist on the controller drop out rather than being added.
								usableVolumeNames.retainAll(provController
										.getUsables().getUsableVolumeNames());
							}

							// remove traditional volumes and volumes that
							// are restricted, offline or failed
							Map<String, NtapVolume> volumes = controller
									.getVolumes();
							Iterator<String> volumeNamesIterator = usableVolumeNames
									.iterator();
							while (volumeNamesIterator.hasNext())
							{
								String volName = volumeNamesIterator.next();
								NtapVolume volume = volumes.get(volName);

								// The literals are on the left of equals, so a volume with a null
								// type or state is kept rather than causing a
								// NullPointerException.
								if ("trad".equals(volume.getType())
										|| "restricted"
												.equals(volume.getState())
										|| "offline".equals(volume.getState())
										|| "failed".equals(volume.getState()))
								{
									volumeNamesIterator.remove();
								}
							}

							// Replaces the controller's usable set outright; an empty result means
							// no volume is offered.
							provController
									.setUsableVolumeNames(usableVolumeNames);
						}
					});
			// A plain new thread on each call, not a pool; the timed get below is what bounds the
			// caller's wait.
			new Thread(task).start();

			// if all goes well return the controller, if not an exception will
			// be thrown by the task
			return task.get(UserPreferences.getInstance()
					.getControllerValidationTimeout(), TimeUnit.SECONDS);
		}
		catch (TimeoutException ex)
		{
			logger.debug("timeout exception", ex);
			throw new ZapiException(10);
		}
		catch (Exception ex)
		{
			logger.debug("exiting with exception", ex);
			// ExecutionException carries the real failure as its cause; unwrapping it keeps the
			// ZapiException type code intact for callers.
			if (ex.getCause() != null
					&& ex.getCause() instanceof com.soltevo.kamino.data.ZapiException)
			{
				throw (ZapiException) ex.getCause();
			}
			else
			{
				throw new ZapiException(ex);
			}
		}
	}

	/**
	 * Checks username and password against the credentials stored for the controller whose ID is
	 * passed as ipAddress, within the fixed TIMEOUT of 90 seconds. A mismatch surfaces as a
	 * ZapiException wrapping the plain Exception, and a timeout as ZapiException(10).
	 */
	public void confirmCredentials(final String ipAddress, final String username,
			final String password, boolean useSSL) throws ZapiException
	{

		logger.debug("Enter confirmFilerCredentials.");
		logger.debug("Attempting to confirm credentials on filer with IP:"
				+ ipAddress + " username:" + username + " ssl:" + useSSL);

		try
		{
			FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>()
			{
				public Void call() throws Exception
				{
					validateCredentials(ipAddress, username, password);
					logger.debug("Finished confirming filer credentials");
					return null;
				}
			});
			new Thread(task).start();
			// Waits at most TIMEOUT seconds; the worker thread keeps running if the wait ends
			// early.
			task.get(TIMEOUT, TimeUnit.SECONDS);
		}
		catch (TimeoutException ex)
		{
			logger.debug("timeout exception", ex);
			throw new ZapiException(10);
		}
		catch (Exception ex)
		{
			logger.debug("exiting with exception", ex);
			if (ex.getCause() != null
					&& ex.getCause() instanceof com.soltevo.kamino.data.ZapiException)
			{
				throw (ZapiException) ex.getCause();
			}
			else
			{
				throw new ZapiException(ex);
			}
		}

		logger.debug("Exit confirmFilerCredentials.");
	}

	/**
	 * Turns the chosen objects into name lists (aggregate names, interface IP addresses, volume
	 * names), stores them on the controller, then pushes the same lists to the shared storage
	 * configuration under the model's ID. An unknown ID fails with IllegalArgumentException before
	 * anything changes.
	 */
	public void updateControllerUsables(String controllerId,
			List<NtapInterface> usableInterfaces,
			List<NtapVolume> usableVolumes, List<NtapAggregate> usableAggrs,
			boolean locked) throws ZapiException
	{
		logger.debug("Enter updateFilerUsables.");
		logger.debug("Attempting to update usables on filer with ID:"
				+ controllerId);

		ProvisioningController controller = ControllerManagerInstance
				.getInstance().getController(controllerId);

		if (controller == null)
		{
			logger.error("Controller with ID " + controllerId
					+ " was not found");
			throw new IllegalArgumentException(MessageFormat.format(
					messages.getString("serverServiceImpl.controllerDoesNotExist"),
					controllerId));
		}

		UsageControls usables = new UsageControls();
		for (NtapAggregate aggr : usableAggrs)
		{
			usables.getUsableAggregateNames().add(aggr.getName());
		}
		for (NtapInterface ifs : usableInterfaces)
		{
			// Interfaces are recorded by IP address, so any later match against this list must use
			// addresses.
			usables.getUsableInterfaceNames().add(ifs.getIpAddress());
		}
		for (NtapVolume vol : usableVolumes)
		{
			usables.getUsableVolumeNames().add(vol.getName());
		}
		// The locked flag travels with the lists into both the controller and the shared
		// configuration.
		usables.setLocked(locked);
		controller.setUsables(usables);
		updateControllerUsables(controller.getModel().getId(), usables);

		logger.debug("Exit updateControllerUsables.");

	}

	
	
	/**
	 * Passes the usable resources of a controller to the shared storage configuration.
	 * 
	 * @param controllerId the ID of the controller
	 * @param usables the usable resources of the Controller to set
	 */
	public void updateControllerUsables(String controllerId,
			UsageControls usables)
	{
		// Copies the three name lists and the locked flag into the sub-plugin's own UsageControls
		// type and hands it to the storage configuration keyed by controllerId.
		final StorageConfiguration storageConfig = spContext.getStorageConfiguration();
		com.soltevo.nvpf.subplugin.tools.storage.UsageControls usageControls = 
				new com.soltevo.nvpf.subplugin.tools.storage.UsageControls();
		
		usageControls.getUsableAggregateNames().addAll(usables.getUsableAggregateNames());
		usageControls.getUsableInterfaceNames().addAll(usables.getUsableInterfaceNames());
		usageControls.getUsableVolumeNames().addAll(usables.getUsableVolumeNames());
		usageControls.setLocked(usables.isLocked());
		
		storageConfig.updateController(controllerId, usageControls);
	}
	
	/**
	 * Builds a VolumeWrapperPolicy from the five settings, stores it on the controller and mirrors
	 * it into the shared storage configuration; the policy is replaced whole, not merged with the
	 * previous one.
	 */
	public void updateControllerSettings(String id,
			boolean isCreateVolumeWrapper, boolean isSpaceReserveNewVolumes,
			boolean isThinProvisionVolumeClones,
			boolean isDeleteVolumeIfLastLun, int volumeWrapperBuffer)
			throws ZapiException
	{
		final String prefix = "updateControllerSettings(): ";
		logger.debug(prefix + "enter");
		ProvisioningController controller = ControllerManagerInstance
				.getInstance().getController(id);
		logger.debug(prefix + "enter " + controller);

		if (controller == null)
		{
			logger.error("Controller with ID " + id + " was not found");
			throw new IllegalArgumentException(MessageFormat.format(
					messages.getString("serverServiceImpl.controllerDoesNotExist"), id));
		}

		VolumeWrapperPolicy vwp = new VolumeWrapperPolicy();
		vwp.setCreateVolumeWrapper(isCreateVolumeWrapper);
		vwp.setDeleteVolumeIfLastLun(isDeleteVolumeIfLastLun);
		vwp.setReserveVolumeSpace(isSpaceReserveNewVolumes);
		vwp.setThinProvisionVolumeClones(isThinProvisionVolumeClones);
		vwp.setVolumeWrapperBuffer(volumeWrapperBuffer);
		controller.setVolumeWrapper(vwp);
		
		logger.debug(prefix + "updating shared plugin settings for controller " + controller.getName());
		updateControllerSettings(controller.getModel().getId(), vwp);
		
		logger.debug(prefix + "exit");
	}
	
	/**
	 * Passes the volume wrapper policy of a controller to the shared storage configuration.
	 * 
	 * @param controllerId the ID of the controller
	 * @param volumeWrapperPolicy the volume wrapper policy of the Controller to set
	 */
	private void updateControllerSettings(String controllerId,
			VolumeWrapperPolicy volumeWrapperPolicy)
	{
		// Field-by-field copy into the sub-plugin's VolumeWrapperPolicy type; a setting added to
		// one type must be copied here as well.
		final StorageConfiguration storageConfig = spContext.getStorageConfiguration();
		com.soltevo.nvpf.subplugin.tools.storage.VolumeWrapperPolicy volWrapper = 
				new com.soltevo.nvpf.subplugin.tools.storage.VolumeWrapperPolicy();
		
		volWrapper.setCreateVolumeWrapper(volumeWrapperPolicy.isCreateVolumeWrapper());
		volWrapper.setDeleteVolumeIfLastLun(volumeWrapperPolicy.isDeleteVolumeIfLastLun());
		volWrapper.setReserveVolumeSpace(volumeWrapperPolicy.isReserveVolumeSpace());
		volWrapper.setThinProvisionVolumeClones(volumeWrapperPolicy.isThinProvisionVolumeClones());
		volWrapper.setVolumeWrapperBuffer(volumeWrapperPolicy.getVolumeWrapperBuffer());
		
		storageConfig.updateController(controllerId, volWrapper);
	}

	/**
	 * The id argument is the controller ID. For a pass-through data vserver the admin vserver's
	 * stored credentials are compared, for a pass-through vFiler the physical filer's, otherwise
	 * the controller's own.
	 */
	private void validateCredentials(final String id, final String username,
			final String password) throws Exception
	{
		logger.debug("Entering validateFilerCredentials");
		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		ProvisioningController provController = cmi.getController(id);
		NtapController ntapController = provController.getModel();

		if (provController.isPassThroughDataVServer())
		{
			ntapController = ((NtapDataVServer) ntapController)
					.getAdminVServer();
		} else if (provController.isPassThroughVFiler())
		{
			ntapController = ((NtapFiler) ntapController).getPhysicalFiler();
		}

		// Exact, case-sensitive comparison against the stored values only; no call is made to the
		// controller.
		if (!ntapController.getConnectUserName().equals(username)
				|| !ntapController.getConnectPassword().equals(password))
		{
			// confirmCredentials wraps this plain Exception in a ZapiException, carrying the
			// bundle message as its cause.
			throw new Exception(messages.getString("serverServiceImpl.invalidCredentials"));
		}

		logger.debug("Exiting validateFilerCredentials");
	}

	/**
	 * Checks if the host of the given session is the same as the
	 * supplied hostname, using IP addresses for an exact match.
	 * 	 	 
	 * @param session the current session to check
	 * @param hostname the hostname to check
	 * @return true if they are the same vCenter, otherwise, false
	 * @throws Exception on failure
	 */
	public Boolean isSourceVCenter(VMWareSession session, String hostname)
			throws Exception
	{
		final String prefix = "isSourceVCenter(" + session + ", " + hostname
				+ "): ";

		logger.debug(prefix + "enter");
		final ServiceInstance si = getServiceInstance(session);
		boolean sourceVCenter;
		try
		{
			// Comparing resolved InetAddress values lets a DNS name and the IP address of the same
			// vCenter count as equal; an unresolvable name is rethrown as UnknownHostException.
			InetAddress sourceAddress = IPAddressUtil.getInetAddress(si.getServerConnection().getUrl().getHost());
			InetAddress destAddress = IPAddressUtil.getInetAddress(hostname);
			sourceVCenter = sourceAddress.equals(destAddress);
		} catch (UnknownHostException uhe)
		{
			logger.error(prefix
					+ "unable to determin if " + hostname + " is the source vCenter", uhe);
			throw uhe;
		}
		logger.debug(prefix + "exit");
		return sourceVCenter;
	}

	/**
	 * For View broker types the host is replaced in place with its resolved IP address, on both
	 * the argument and each stored broker, so a name and an IP for the same server compare equal.
	 * The caller's broker still holds the IP after the call.
	 */
	public Boolean isConnectionBrokerSaved(ConnectionBroker connectionBroker) throws ZapiException
	{
		boolean saved = false;

		try
		{
			// for view, use the IP address for the host name to enable DNS/IP compare
			switch (connectionBroker.getType())
			{
				case VMWARE_VIEW_4_5:
				case VMWARE_VIEW_4_6:
				case VMWARE_VIEW_5_0:
				case VMWARE_VIEW_5_1:
				case VMWARE_VIEW_5_2:
				{
					connectionBroker.setHost(IPAddressUtil.getInetAddress(connectionBroker.getHost()).getHostAddress());
					break;
				}
				default:
					// do nothing
			}

			// getConnectionBrokers reads the file afresh, so the host rewrites below change only
			// in-memory copies and the file stays as it was.
			for (final ConnectionBroker existingConnectionBroker : getConnectionBrokers())
			{
				// for view, use the IP address for the host name to enable DNS/IP compare
				switch (existingConnectionBroker.getType())
				{
					case VMWARE_VIEW_4_5:
					case VMWARE_VIEW_4_6:
					case VMWARE_VIEW_5_0:
					case VMWARE_VIEW_5_1:
					case VMWARE_VIEW_5_2:
					{
						existingConnectionBroker.setHost(IPAddressUtil.getInetAddress(existingConnectionBroker.getHost()).getHostAddress());
						break;
					}
					default:
						// do nothing
				}

				// Relies on ConnectionBroker.equals; the first match ends the scan.
				if (existingConnectionBroker.equals(connectionBroker))
				{
					saved = true;
					break;
				}
			}
		} catch (UnknownHostException uhe)
		{
			logger.error("isConnectionBrokerSaved: unknown host " + connectionBroker.getHost());
			// Failing to resolve either the argument's host or a stored broker's host becomes
			// ZapiException(32) with the resolver's message; the log line names the argument's
			// host in both cases.
			throw new ZapiException(32, uhe.getMessage());
		}

		return saved;
	}

	/**
	 * Replace-or-append: an equal broker is removed first, so the new one takes its place at the
	 * end of the list, then the whole list is rewritten. Returns false only when the write fails.
	 */
	public Boolean saveConnectionBroker(ConnectionBroker connectionBroker)
	{
		final List<ConnectionBroker> connectionBrokers = getConnectionBrokers();

		if (connectionBrokers.contains(connectionBroker))
		{
			connectionBrokers.remove(connectionBroker);
		}

		connectionBrokers.add(connectionBroker);

		return (saveConnectionBrokers(connectionBrokers));
	}

	/**
	 * removeAll drops every stored broker equal to any given one, then rewrites the file; brokers
	 * that are not stored are ignored.
	 */
	public Boolean removeConnectionBrokers(
			List<ConnectionBroker> connectionBrokersToRemove)
	{
		final List<ConnectionBroker> existingConnectionBrokers = getConnectionBrokers();

		existingConnectionBrokers.removeAll(connectionBrokersToRemove);

		return (saveConnectionBrokers(existingConnectionBrokers));
	}

	/**
	 * Writes the entire list as one encrypted object; returns true on success and false after
	 * logging an IOException.
	 */
	private Boolean saveConnectionBrokers(
			List<ConnectionBroker> connectionBrokers)
	{
		logger.trace("saveConnectionBrokers: enter");
		try
		{
			writeSerializedObject(CONNECTION_BROKERS_FILE, connectionBrokers);

			return true;
		} catch (IOException ioe)
		{
			logger.error("saveConnectionBrokers failed.", ioe);
			return false;
		}
	}

	/**
	 * Always returns a mutable list: a missing file, or any read, decryption or cast failure,
	 * yields an empty list after logging, so a later save rewrites the file with only what the
	 * caller then holds.
	 */
	public List<ConnectionBroker> getConnectionBrokers()
	{
		logger.trace("getConnectionBrokers: enter");

		List<ConnectionBroker> connectionBrokers = new ArrayList<ConnectionBroker>();

		try
		{
			// The cast checks only that the stored object is a Collection; element types are not
			// checked at this point.
			connectionBrokers
					.addAll((Collection<ConnectionBroker>) readSerializedObject(CONNECTION_BROKERS_FILE));
		} catch (FileNotFoundException fnfe)
		{
			logger.error("getConnectionBrokers: "
					+ CONNECTION_BROKERS_FILE
					+ " not found; we will create it.");
		} catch (Exception ex)
		{
			logger.error("getConnectionBrokers failed.", ex);
		}

		return connectionBrokers;
	}



    // Key and IV are derived from MD5 digests seeded with the class name.
    private Cipher createCipher(int mode) {
        logger.debug("Enter createCipher.");
        try {
            // Both arrays are 16 bytes, giving an AES-128 key and a full CBC block IV; Math.min
            // bounds the copy if a digest were shorter.
            byte[] keyBytes = new byte[16];
            byte[] ivBytes = new byte[16];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The digest input is the runtime class name, so a subclass derives a different key
            // and cannot read files written by this class, or the other way round.
            byte[] buffer = md5.digest(getClass().getName().getBytes(UTF8));
            System.arraycopy(buffer, 0, keyBytes, 0, Math.min(buffer.length, 16));
            // The wipe and the second digest must stay in this order: moving either line changes
            // the IV and makes existing files unreadable.
            Arrays.fill(buffer, (byte) 0);
            md5.reset();
            byte[] buffer2 = md5.digest(buffer);
            Arrays.fill(buffer, (byte) 0);
            System.arraycopy(buffer2, 0, ivBytes, 0, Math.min(buffer2.length, 16));
            Arrays.fill(buffer2, (byte) 0);
            // A fresh Cipher on each call, because a CBC cipher carries state and cannot be shared
            // between an open input stream and an output stream.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(ivBytes));
            // SecretKeySpec and IvParameterSpec keep their own copies, so clearing these arrays
            // does not affect the initialized cipher.
            Arrays.fill(keyBytes, (byte) 0);
            Arrays.fill(ivBytes, (byte) 0);

            logger.debug("Exit createCipher.");
            return cipher;
        } catch (InvalidAlgorithmParameterException ex) {
            logger.debug("createCipher failed with InvalidAlgorithmParameterException.", ex);
            throw new AssertionError(ex);
        } catch (InvalidKeyException ex) {
            logger.debug("createCipher failed with InvalidKeyException.", ex);
            throw new AssertionError(ex);
        } catch (NoSuchPaddingException ex) {
            logger.debug("createCipher failed with NoSuchPaddingException.", ex);
            throw new AssertionError(ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.debug("createCipher failed with NoSuchAlgorithmException.", ex);
            throw new AssertionError(ex);
        }
    }

    /**
     * Returns the name of the entity the session moref points at, or null when the connection or
     * lookup fails.
     */
    public String getDestinationName(VMWareSession session) {
        try {
            logger.debug("Entering getDestinationName");
            ServiceInstance si = getServiceInstance(session);
            ManagedEntity entity = VcInventory.getMe(si, session.getMoref());
            logger.debug("Exiting getDestinationName with name: " + entity.getName());
            return entity.getName();
        } catch (Exception e) {
            logger.error("Unable to get the ServerServiceImpl:getDestinationName: ",
                    e);
            return null;
        }
    }

    /**
     * Delegates host qualification to EsxHostTaskManager for the session's entity; an exception
     * during qualification gives an empty list.
     */
    public List<Host> getQualifiedHosts(VMWareSession session, boolean skipDatastoreInfo) {
        logger.debug("Entering getQualifiedHosts");
        ServiceInstance si = getServiceInstance(session);
        ManagedEntity entity = VcInventory.getMe(si, session.getMoref());
        try {
            return EsxHostTaskManager.getQualifiedHosts(si, entity, skipDatastoreInfo);
        } catch (Exception ex) {
            logger.error("Unable to get the qualified hosts", ex);
            return Lists.newArrayList();
        }
    }

    /**
     * Builds a Datastore managed object from a Type:value moref string, always with type Datastore
     * whatever the prefix says. Example: Datastore:datastore-42 gives the value datastore-42. A
     * string without a colon throws ArrayIndexOutOfBoundsException.
     */
    public Datastore getDatastoreFromMoref(VMWareSession session, String datastoreMoref) {
        ServiceInstance si = getServiceInstance(session);
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType("Datastore");
        String[] parts = datastoreMoref.split(":");
        String value = parts[1];
        ref.setVal(value);
        return (Datastore) MorUtil.createExactManagedObject(si.getServerConnection(), ref);
    }

    /**
     * Maps vCenter's summary type to a category, ignoring case: NFS, NFS41 and VMFS become TRAD,
     * VVOL becomes VVOL; any other type, or a datastore that cannot be built, returns null.
     */
    public DatastoreCategory getDatastoreCategory(VMWareSession session, String datastoreMoref) {
        logger.debug("Entering getDatastoreCategory");
        DatastoreCategory dsCategory = null;
        Datastore datastore = getDatastoreFromMoref(session, datastoreMoref);
        if (datastore == null) {
            return dsCategory;
        }
        String dsType = datastore.getSummary().getType();
        logger.debug("populateDSCategory:: Fetch DS category from VMware : " + dsType);
        if (dsType.equalsIgnoreCase("NFS") || dsType.equalsIgnoreCase("NFS41") || dsType.equalsIgnoreCase("VMFS")) {
            dsCategory = DatastoreCategory.TRAD;
            logger.debug("Setting datastore category to TRAD for DS: " + datastore.getName());
        } else if (dsType.equalsIgnoreCase("VVOL")) {
            dsCategory = DatastoreCategory.VVOL;
            logger.debug("Setting datastore category to VVOl for DS: " + datastore.getName());
        } else {
            logger.debug("populateDSCategory:: Incorrect datastore category for DS: " + datastore.getName());
        }
        return dsCategory;
    }

    /**
     * Resizes an NFS or VMFS datastore under a RESIZE lock covering the datastore and every VM on
     * it. Lock contention becomes ZapiException(28), an IllegalArgumentException becomes code 3
     * with a size message, and any other failure is rethrown as a ZapiException. The lock and the
     * vCenter connection are released in finally.
     */
    public void resizeDatastore(VMWareSession session, ProvisioningController controller,
            DatastoreSpec datastoreSpec) throws ZapiException {
        logger.debug("Enter resizeDatastore");
        // The timestamps around lock creation only feed debug logging.
        Long lockstartTime = System.currentTimeMillis();
        logger.debug("Lock Resources");
        logger.debug("LH_Debbug_Time: Lock Resources : start Time : " + lockstartTime);
        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        NtapController ntapController = controller.getModel();

        // Lock keys use the same Type:value moref form for the datastore and its VMs, so another
        // locked operation on any of those VMs conflicts with this resize.
        Set<String> morefs = Sets.newHashSet(session.getMoref());
        Datastore datastore = (Datastore) VcInventory.getMo(si, session.getMoref());
        if (datastore != null) {
            logger.debug("Attempting to resize datastore: " + datastore.getName() + " on filer: " + ntapController.getConnectIpAddress());
            for (VirtualMachine vm : datastore.getVms()) {
                morefs.add(vm.getMOR().getType() + ":" + vm.getMOR().getVal());
            }
        }
        // Creating the lock does not take it; acquire() inside the try does, and may throw
        // AcquireLockException.
        ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.RESIZE, session, morefs);
        Long lockendTime = System.currentTimeMillis();
        logger.debug("LH_Debbug_Time: Lock Resources() : end Time : " + lockendTime);
        logger.debug("LH_Debbug_Time: Lock Resources() : Total Time : " + (lockendTime - lockstartTime) + " Milliseconds.");
        try {
            lock.acquire();
            DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, session.getMoref(), true);
            DatastoreInfo info = datastore.getInfo();
            // The vCenter info type chooses the path: NAS info means an NFS resize, VMFS info a
            // block resize; any other type is rejected with code 3.
            if (info instanceof NasDatastoreInfo) {
                du.resizeNfsDatastore(datastoreSpec);
            } else if (info instanceof VmfsDatastoreInfo) {
                du.resizeBlockDatastore(datastoreSpec);
            } else {
                throw new ZapiException(3, "Invalid datastore type.");
            }
        } catch (AcquireLockException ex) {
            throw new ZapiException(28);
        } catch (IllegalArgumentException ex) {
            throw new ZapiException(3, "Invalid Datastore size");

        } catch (Exception ex) {
            logger.error("Unable to resize the selected datastore", ex);
            throw ex instanceof ZapiException ? (ZapiException) ex : new ZapiException(ex);
        } finally {
            lock.release();
            vcConnection.cleanUp();
        }
        logger.debug("Exit resizeDatastore");
    }

    /**
     * Takes the same lock set as resizeDatastore; only NAS datastores get the post-resize refresh,
     * and a VMFS datastore passes through unchanged. Any failure other than lock contention
     * becomes ZapiException(3) carrying the message.
     */
    public void refreshDatstoreAfterResize(VMWareSession session, ProvisioningController controller, String datastoreMoRef) throws ZapiException {
        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        NtapController ntapController = controller.getModel();

        Set<String> morefs = Sets.newHashSet(datastoreMoRef);
        Datastore datastore = (Datastore) VcInventory.getMo(si, datastoreMoRef);
        if (datastore != null) {
            for (VirtualMachine vm : datastore.getVms()) {
                morefs.add(vm.getMOR().getType() + ":" + vm.getMOR().getVal());
            }
        }
        ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.RESIZE, session, morefs);
        try {
            lock.acquire();
            DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, datastoreMoRef, true);
            DatastoreInfo info = datastore.getInfo();
            if (info instanceof NasDatastoreInfo) {
                du.refreshDatstoreAfterResize();
            }
        } catch (AcquireLockException ex) {
            throw new ZapiException(28);
        } catch (Exception ex) {
            logger.error("Error occured in refreshDatstoreAfterResize " + ex.getLocalizedMessage());
            throw new ZapiException(3,
                    "Error occured in refreshDatstoreAfterResize " + ex.getLocalizedMessage());
        } finally {
            lock.release();
            vcConnection.cleanUp();
        }
    }

    /**
     * Starts a vCenter property-change task for the datastore and returns its moref, or null on
     * any failure; finishDatastorePropertyChangeTask completes it.
     */
    public String startDatastorePropertyChangeTask(VMWareSession session, ProvisioningController controller, String datastoreMoRef) {
        String taskMoref = null;
        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        NtapController ntapController = controller.getModel();
        try {
            DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, datastoreMoRef, true);
            taskMoref = du.startDatastorePropertyChangeTask();
        } catch (Exception ex) {
            logger.error("Error in instantiating DatastoreUtil" + ex.getLocalizedMessage());
            return null;
        } finally {
            vcConnection.cleanUp();
        }
        return taskMoref;
    }

    /**
     * Completes the task started by startDatastorePropertyChangeTask, marking it failed when
     * isFailure is true; errors are only logged.
     */
    public void finishDatastorePropertyChangeTask(VMWareSession session, ProvisioningController controller, String datastoreMoRef, String taskKey, boolean isFailure) {
        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        NtapController ntapController = controller.getModel();
        try {
            DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, datastoreMoRef, true);
            du.finishDatastorePropertyChangeTask(taskKey, isFailure);
        } catch (Exception ex) {
            logger.error("Error in instantiating DatastoreUtil" + ex.getLocalizedMessage());
        } finally {
            vcConnection.cleanUp();
        }
    }

    /**
     * Builds a four-level DedupeItem tree: the controller at level 0, aggregates at 1, volumes at
     * 2 and LUNs at 3. With a null volume every aggregate is listed; otherwise only the given
     * volume under its containing aggregate. Uses the controller model as already loaded and
     * issues no refresh.
     */
    public DedupeItem getDedupeModel(final ProvisioningController provController, final NtapVolume volume) throws ZapiException {
        String messString = "getDedupeModel: ";
        logger.debug("loadStorageSystemById: started getDedupeModel");
        // The root label prefers the connect IP address and falls back to the controller name.
        String name = (provController.getModel().getConnectIpAddress() != null) ? provController
                .getModel().getConnectIpAddress() : provController.getModel()
                .getName();
        DedupeItem dedupItem = new DedupeItem(name, 0);
        NtapController controller = provController.getModel();
        // A model flagged with an error is still used; the warning is the only effect.
        if (controller.isErrorEncountered()) {
            logger.warn(messString
                    + "controller returned after refresh hit an error.  "
                    + controller.getErrorMessage());
        }

        if (volume == null) {
            logger.debug("loadStorageSystemById: getDedupeModel volume is empty started");
            for (NtapAggregate aggr : controller.getAggregates().values()) {
                DedupeItem aggrItem = new DedupeItem(aggr.getName(),
                        1, aggr.getTotalSpace(),
                        aggr.getUsedSpace(), aggr.getFreeSpace());
                dedupItem.add(aggrItem);
                long aggrSavedSpace = 0;
                Collection<NtapVolume> vsList = new ArrayList<>();
                List<NtapVolume> aggrVols = new ArrayList<>();
                // Volumes come from the aggregate's own name list when both that list and the
                // controller's volume map are non-empty; otherwise, for vserver models, volumes
                // are matched to the aggregate by UUID.
                if (aggr.getVolumeNames().size() > 0
                        && controller.getVolumes().size() > 0) {
                    for (String volumeName : aggr.getVolumeNames()) {
                        // A listed name missing from the volume map adds null, which the loop
                        // below skips.
                        aggrVols.add(controller.getVolumes().get(volumeName));
                    }
                } else {
                    if (controller instanceof NtapAdminVServer) {
                        // For an admin vserver only the first data vserver's volumes are searched.
                        vsList = ((NtapDataVServer) ((NtapAdminVServer) controller).getvServers()
                                .get(0)).getVolumes().values();
                    } else if (controller instanceof NtapDataVServer) {
                        vsList = ((NtapDataVServer) controller).getVolumes()
                                .values();
                    }
                    for (NtapVolume vol : vsList) {
                        if (vol.getAggregateUUID() != null
                                && vol.getAggregateUUID().equals(
                                aggr.getUuid())) {
                            aggrVols.add(vol);
                        }
                    }
                }
                for (NtapVolume vol : aggrVols) {
                    logger.info("volume : " + volume);
                    if (vol == null) {
                        continue;
                    }
                    // The aggregate's saved space is the sum of its volumes' deduplication
                    // savings, not a value read from the aggregate.
                    aggrSavedSpace += vol.getSisSizeSaved();
                    DedupeItem volumeItem = new DedupeItem(vol.getName(),
                            2, vol.getSizeTotal(),
                            vol.getSizeUsed(), vol.getFreeSpace(),
                            vol.getSisSizeSaved(), vol.getSisPercentSaved());
                    aggrItem.add(volumeItem);
                    // Each volume scans all LUNs on the controller and matches by volume name, so
                    // the cost grows with volumes times LUNs.
                    for (NtapLun lun : controller.getLuns().values()) {
                        if (lun.getVolumeName().equals(vol.getName())) {
                            // LUN nodes carry total and used size with 0.0 as the remaining value.
                            DedupeItem lunItem = new DedupeItem(lun.getName(),
                                    3, lun.getTotalSize(),
                                    lun.getUsedSize(), 0.0);
                            volumeItem.add(lunItem);
                        }
                    }
                    logger.info("volumeItem : " + volumeItem);
                }
                logger.info("aggrSavedSpace : " + aggrSavedSpace);
                aggrItem.setSaved(aggrSavedSpace);
                double aggrPercentSaved = 0;
                // Saved plus used of zero would divide by zero, so the percentage then stays 0.
                if (aggrItem.getSaved() + aggrItem.getUsed() != 0) {
                    // Share of the space that would be in use without deduplication that was
                    // saved: saved divided by saved plus used, times 100.
                    aggrPercentSaved = (aggrItem.getSaved() / (aggrItem
                            .getSaved() + aggrItem.getUsed())) * 100;
                }
                aggrItem.setPercentSaved(aggrPercentSaved);
                logger.info("aggrPercentSaved" + aggrPercentSaved + " aggrItem : " + aggrItem);
            }
            logger.debug("loadStorageSystemById: getDedupeModel volume is empty flow finished");
        } else {
            logger.debug("vol is not null loadStorageSystemById: getDedupeModel starting volume is not empty flow volume is "
                    + volume);
            String containingAggregate = volume.getContainingAggregate();
            // Looked up by the volume's containing-aggregate name in the controller's aggregate
            // map.
            NtapAggregate aggr = (NtapAggregate) controller.getAggregates().get(containingAggregate);
            // For a pass-through vFiler the lookup is replaced by one on its physical filer.
            if (provController.isPassThroughVFiler()) {
                aggr = (NtapAggregate) ((NtapFiler) controller).getPhysicalFiler().getAggregates().get(containingAggregate);
            }
            DedupeItem aggrItem;
            if (aggr != null) {
                aggrItem = new DedupeItem((aggr).getName(), 1, (aggr).getTotalSpace(),
                        (aggr).getUsedSpace(), (aggr).getFreeSpace());
                dedupItem.add(aggrItem);
                // In the single-volume case the aggregate node's saved value is just this volume's
                // savings.
                aggrItem.setSaved(volume.getSisSizeSaved());
                double aggrPercentSaved = 0;
                if (aggrItem.getSaved() + aggrItem.getUsed() != 0) {
                    aggrPercentSaved = (aggrItem.getSaved() / (aggrItem
                            .getSaved() + aggrItem.getUsed())) * 100;
                }
                aggrItem.setPercentSaved(aggrPercentSaved);
            } else {
                logger.warn(messString + "Unable to get aggregate for " + volume.getName() + " "
                        + "ContainingAggregate is listed as " + volume.getContainingAggregate() + " on " + provController);
                // An aggregate that cannot be found is still represented, with zero sizes, so the
                // volume still has a parent node.
                aggrItem = new DedupeItem(volume.getContainingAggregate(), 1, 0.0, 0.0, 0.0);
                dedupItem.add(aggrItem);
            }
            // The volume node carries its own savings and percentage as reported by the
            // controller, independent of the aggregate arithmetic above.
            DedupeItem volumeItem = new DedupeItem(volume.getName(), 2, volume.getSizeTotal(),
                    volume.getSizeUsed(), volume.getFreeSpace(), volume.getSisSizeSaved(),
                    volume.getSisPercentSaved());
            aggrItem.add(volumeItem);
            for (NtapLun lun : controller.getLuns().values()) {
                if (lun.getVolumeName().equals(volume.getName())) {
                    DedupeItem lunItem = new DedupeItem(lun.getName(), 3, lun.getTotalSize(), lun.getUsedSize(), 0.0);
                    volumeItem.add(lunItem);
                }
            }
            logger.debug("loadStorageSystemById: getDedupeModel finished volume is not empty");
        }
        logger.debug("loadStorageSystemById: finished getDedupeModel dedupItem" + dedupItem);
        return dedupItem;
    }

    /**
     * Applies the deduplication settings to the volume through a DatastoreUtil bound to the
     * session's datastore; failures are rethrown as ZapiException and the vCenter connection is
     * cleaned up in finally.
     */
    public void setDedupeSettings(VMWareSession session, ProvisioningController controller,
            NtapVolume volume, boolean dedupeEnabled, boolean dedupeOn, boolean rescan) throws
            ZapiException {
        logger.debug("Enter setDedupeSettings");
        logger.debug("Attempting to set dedupe settings on volume: "
                + volume.getName() + " on filer: " + controller.getModel() + " to new settings of " + dedupeEnabled + " and " + dedupeOn + " and " + rescan);
        VcConnectionManager vcConnection = new VcConnectionManager(
                getServiceInstance(session));
        try {
            DatastoreUtil du = new DatastoreUtil(vcConnection,
                    controller.getModel(), session.getMoref());
            du.setSisDatastore(volume, dedupeEnabled, dedupeOn, rescan);
        } catch (Exception ex) {
            logger.error("Unable to set dedupe settings on volume", ex);
            throw ex instanceof ZapiException ? (ZapiException) ex : new ZapiException(ex);
        } finally {
            vcConnection.cleanUp();
        }
        logger.debug("Exit setDedupeSettings");
    }

    /**
     * Returns a ServiceInstance for the session, or null after logging when any step fails. Hosted
     * mode without a service URL logs in with the configured user and password; hosted mode with a
     * URL reuses the session ID; otherwise the instance is cached in the servlet context.
     */
    private ServiceInstance getServiceInstance(VMWareSession session) {
        logger.debug("Enter getServiceInstance.");
        try {
            if (session.isHostedMode()) {
                if (session.getServiceURL() == null) {
                    // Every call in this branch opens a new vCenter login with the configured
                    // account; nothing is cached.
                    VSphereConfiguration config = spContext
                            .getVSphereConfiguration();
                    ServiceInstance si = new ServiceInstance(
                            config.getServiceURL(), config.getUsername(),
                            config.getPassword(), false);
                    logger.debug("Exit getServiceInstance.");
                    return si;
                } else {
                    // Reuses the caller's session ID against its service URL, so no password is
                    // needed.
                    ServiceInstance si = new ServiceInstance(new URL(
                            session.getServiceURL()), session.getSessionID(),
                            false);
                    logger.debug("Exit getServiceInstance.");
                    return si;
                }

            } else {
                // Reuse the cached service instance while the session id is unchanged.
                synchronized (getServletContext()) {
                    // One cached instance per context: a call with a different session ID replaces
                    // it, so requests alternating sessions A, B, A build three instances.
                    String sessionStr = (String) getServletContext().getAttribute(
                            "session");
                    ServiceInstance si = (ServiceInstance) getServletContext()
                            .getAttribute("si");
                    // The check and the replacement both happen while holding the context's
                    // monitor, so two requests for a new session cannot each store an instance.
                    if (null == si || !session.getSessionID().equals(sessionStr)) {
                        si = new ServiceInstance(new URL(session.getServiceURL()),
                                session.getSessionID(), false);
                        getServletContext().setAttribute("session",
                                session.getSessionID());
                        getServletContext().setAttribute("si", si);
                    }
                    logger.debug("Exit getServiceInstance.");
                    return si;
                }
            }
        } catch (Exception ex) {
            logger.error("getServiceInstance failed with Exception.", ex);
        }
        // Reached only after an exception; callers receive null.
        logger.debug("Exit getServiceInstance.");
        return null;
    }

    /**
     * Confirms a password by logging in afresh as the current session's user. Returns that user
     * name on success, and null when the current session is unavailable, the login is rejected or
     * the URL is malformed. The test login is logged out after reading the name.
     */
    public String validateVCCreds(String password, VMWareSession session) {
        logger.debug("Enter validateVCCreds");
        String returnMe = null;
        String uname = null;
        ServiceInstance serviceInst;
        ServiceInstance currentSi = getServiceInstance(session);
        if (currentSi != null) {
            // The user name comes from the live session, so the password is checked for whoever is
            // currently logged in.
            uname = currentSi.getSessionManager().getCurrentSession().getUserName();
        }
        if (uname != null) {
            logger.info("Connecting to vCenter server at " + session.getServiceURL() + " as " + uname);
            try {
                // A wrong password makes this constructor throw RemoteException, leaving returnMe
                // null.
                serviceInst = new ServiceInstance(new URL(session.getServiceURL()), uname, password, false);
                returnMe = serviceInst.getSessionManager().getCurrentSession().getUserName();
                serviceInst.getServerConnection().logout();
            } catch (RemoteException e) {
                logger.error("RemoteException (expected if passwd was wrong).", e);
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException.", e);
            }
        }
        if (null == returnMe) {
            logger.error("Returning null.");
        } else {
            logger.info("Returning " + returnMe + ".  Passwd was valid.");
        }
        return returnMe;
    }

    /**
     * In hosted mode the check targets the vCenter root folder, written as Type:value from its
     * MOR; otherwise the session's own moref.
     */
    public KaminoPrivilegeResult isUserPrivileged(VMWareSession session, String privId, String actionDescription) throws
            VSpherePrivilegeValidationException {
        ServiceInstance serviceInstance = getServiceInstance(session);
        String moref;
        if (session.isHostedMode()) {
            ManagedObjectReference mor = serviceInstance.getRootFolder().getMOR();
            moref = mor.getType() + ":" + mor.getVal();
        } else {
            moref = session.getMoref();
        }
        return isUserPrivileged(session, moref, privId, actionDescription);
    }

    /**
     * Checks one privilege, named by a Privilege constant, on moref for the session's user. An
     * unknown privId makes Privilege.valueOf throw IllegalArgumentException. When the privilege is
     * missing, the result carries the formatter's message for actionDescription.
     */
    public KaminoPrivilegeResult isUserPrivileged(VMWareSession session,String moref, String privId, String actionDescription)
            throws VSpherePrivilegeValidationException {
        logger.debug("Enter isUserPrivileged");
        VSpherePrivilegeValidator vSpherePrivilegeValidator = spContext
                .getVSpherePrivilegeServiceFactory()
                .getVSpherePrivilegeValidator();
        // Perform the privilege check:
        //  1. Define the privileges we want to check, using the Privilege enum
        //  This could be iterated through for checking more than one privilege
        //  2. Call getVSpherePrivilegeValidator().hasPrivileges to perform the check
        ServiceInstance serviceInstance = getServiceInstance(session);
        logger.debug("Checking privilege " +  Privilege.valueOf(privId).getId() + " for user " + session.getVCUser() + " for managed object " + session.getMoref());
        // The check uses the session's own ID against the vCenter URL, so it reflects that user's
        // rights rather than the plugin account's.
        VSpherePrivilegeValidationResult validResult = vSpherePrivilegeValidator
                .hasPrivileges(serviceInstance.getServerConnection().getUrl(),
                        session.getSessionID(), moref, new String[] { Privilege.valueOf(privId).getId()
                        });
        KaminoPrivilegeResult data = null;
        if (validResult.hasSufficientPrivileges()) {
        	data = new KaminoPrivilegeResult(true);
            logger.debug("Privilege " +  Privilege.valueOf(privId).getId() + " satisfied for user " + session.getVCUser() + " for managed object " + session.getMoref());
        } else {
            FailedPrivilegeFormatter f = spContext
                    .getVSpherePrivilegeServiceFactory()
                    .getFailedPrivilegeMessageFormatter();
            // The user does not have sufficient privilges to perform the
            // operation
            logger.error(f.formatMessage(actionDescription, validResult));
            data = new KaminoPrivilegeResult(false, f.formatMessage(actionDescription, validResult));
        }

        logger.debug("Exit isUserPrivileged");
        return data;
	}

    /**
     * Fills vm with template details from vCenter through VcInventory.updateTemplateInfo and
     * returns the result, or null on any failure.
     */
    public com.soltevo.kamino.data.VirtualMachine getTemplateInfo(VMWareSession session, String moref, com.soltevo.kamino.data.VirtualMachine vm) {
        logger.debug("Enter getTemplateInfo.");
        try {
            ServiceInstance si = this.getServiceInstance(session);
            com.soltevo.kamino.data.VirtualMachine templateInfo = com.soltevo.kamino.server.duplicator.VcInventory.updateTemplateInfo(si, moref, vm);
            logger.debug("Template total vdisk in MB: " + templateInfo.getTotalVdiskInMb());
            logger.debug("Template vmem in MB: " + templateInfo.getVmemInMb());
            return templateInfo;
        } catch (Exception ex) {
            logger.error("getTemplateInfo failed with Exception.", ex);
            logger.debug("Exit getTemplateInfo.");
            return null;
        }
    }

    /**
     * Returns the storage pods, or an empty list when any step fails.
     */
    public List<StoragePod> getStoragePods(VMWareSession session) {
        logger.debug("Enter getStoragePods");
        List<StoragePod> storagePods = Lists.newArrayList();
        try{
            ServiceInstance si = this.getServiceInstance(session);
            storagePods = DatastoreUtil.getStoragePods(si);
            logger.debug("Returning storage pods: " + storagePods);
        } catch (Exception ex) {
            logger.error("getStoragePods failes with Exception", ex);
        }
        logger.debug("Exit getStoragePods");
        return storagePods;

    }

    /**
     * Failures here are not swallowed: any exception becomes a VPServerException with the
     * datastore-clusters error code and the message.
     */
    public List<DatastoreCluster> getDatastoreClustersList(String targetMoref, String datastoreType, VMWareSession session) throws VPServerException  {
        logger.info("Entered getDatastoreClustersList in ServerServiceImpl");
        List<DatastoreCluster> datastoreClusters = null;
        try {
            ServiceInstance si = this.getServiceInstance(session);
            datastoreClusters=  DatastoreUtil.getDatastoreClustersList(si, targetMoref, datastoreType);            
            return datastoreClusters;
        } catch (Exception ex) {
            logger.info("Caught Exception : getDatastoreClustersList - ServerServiceImpl");
            throw new VPServerException(
                    NvpfApplicationErrorCodes.DatastoreClustersGenericError.errorCodeLevel(), ex.getLocalizedMessage()); 
        }
    }

    /**
     * Returns the guest customization spec entries, or an empty list on failure.
     */
    public List<GuestCustomization> getCustSpecs(VMWareSession session) {
        logger.debug("Enter getCustSpecs.");

        List<GuestCustomization> custSpecs = Lists.newArrayList();

        try {
            ServiceInstance si = this.getServiceInstance(session);
            custSpecs = com.soltevo.kamino.server.duplicator.VcInventory.getCustSpecNames(si.getCustomizationSpecManager());
            logger.debug("Returning custSpecs: " + custSpecs);
        } catch (Exception ex) {
            logger.error("getCustSpecs failed with Exception.", ex);
        }
        logger.debug("Exit getCustSpecs.");
        return custSpecs;
    }

    /**
     * Lists VM names from the root folder down; any failure gives an empty list.
     */
    public List<String> getExistingVMNames(VMWareSession session) {

        logger.debug("Enter getExistingVMNames.");

        List<String> existingVMNames = Lists.newArrayList();

        try {
            ServiceInstance si = this.getServiceInstance(session);
            existingVMNames = com.soltevo.kamino.server.duplicator.VcInventory.getVmNames(si.getRootFolder());
        } catch (Exception ex) {
            logger.error("getExistingVMNames failed with Exception.", ex);
        }
        logger.debug("Exit getExistingVMNames.");

        return existingVMNames;
    }

    /**
     * Refreshes volumes and returns a single-entry map from the controller ID to its volume names.
     * Any failure yields an empty map, which differs from a controller with no volumes, whose
     * entry holds an empty list.
     */
    public Map<String, List<String>> getExistingVolumeNames(String id, String username, String password, boolean useSSL) {

        logger.debug("Enter getExistingVolumeNames.");

        Map<String, List<String>> existingVolumeMap = new HashMap<String, List<String>>();
        List<String> existingVolumeNames = Lists.newArrayList();
        try {
            ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
            NtapController controller = cmi.getController(id).getModel();
            logger.debug("loading volumes from " + controller.getName());
            cmi.updateController(id, ControllerManagerInstance.Resources.VOLUMES);
            existingVolumeNames.addAll(controller.getVolumes().keySet());
            existingVolumeMap.put(id, existingVolumeNames);

        } catch (Exception ex) {
            logger.error("Exception thrown when getting volume names", ex);
        }
        logger.debug("Exiting getExistingVolumeNames");
        return existingVolumeMap;
    }

    /**
     * Refreshes LUNs and volumes, then maps the controller's connect IP address, not its ID, to
     * all its LUN paths; failures give an empty map.
     */
    public Map<String, List<String>> getLunPaths(String id) {
        logger.debug("Entering getLunPaths");

        Map<String, List<String>> existingLunMap = new HashMap<String, List<String>>();
        List<String> lunPaths = Lists.newArrayList();
        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
        try {
            ProvisioningController provController = cmi.getController(id);
            logger.debug("loading luns and volumes from " + provController.getName());
            cmi.updateController(provController.getId(), ControllerManagerInstance.Resources.LUNS, ControllerManagerInstance.Resources.VOLUMES);
            NtapController controller1 = provController.getModel();
            for (NtapLun lun : controller1.getLuns().values()) {
                lunPaths.add(lun.getPath());
            }
            existingLunMap.put(controller1.getConnectIpAddress(), lunPaths);
        } catch (Exception ex) {
            logger.error("Exception thrown when getting existing lun paths", ex);
        }
        logger.debug("Exiting getLunPaths");
        return existingLunMap;
    }

    /**
     * Returns the datastores that every host under the chosen item sees and that
     * DatastoreUtil.updateDatastores accepts for the controller. Example: a cluster of three
     * hosts, with ds1 on all three and ds2 on two, gives hostCount 3; only ds1 is passed on and
     * possibly returned.
     */
    public List<com.soltevo.kamino.data.Datastore> updateDatastores(VMWareSession session, String controllerId, InventoryItem root, InventoryItem chosen) {

        logger.debug("Enter updateDatastores. root:" + root.toString() + " " + "chosen:" + chosen.toString());

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
        NtapController controller = cmi.getController(controllerId).getModel();
        logger.debug("Filer: " + controller.getName());
        List<com.soltevo.kamino.data.Datastore> datastores = Lists.newArrayList();
        List<com.soltevo.kamino.data.Datastore> returnMe = Lists.newArrayList();

        // Resource pools (5) and virtual applications (6) are replaced by their parent.
        if (chosen.getType() == 5 || chosen.getType() == 6) {
            while (chosen.getParent() != null && chosen.getType() == 5 || chosen.getType() == 6) {
                chosen = chosen.getParent();
            }
            logger.debug("Selected item was a resource pool or a virtual application.  The parent will be used instead - " + chosen.toString());
        }
        // Counts the hosts under the item and records on each datastore how many of those hosts
        // see it.
        int hostCount = getDataStores(0, chosen, datastores);
        logger.debug("hostCount is " + Integer.toString(hostCount) + " there are " + datastores.size() + " datastores.");

        ServiceInstance si = this.getServiceInstance(session);
        // The HostStorageSystem returned by each call is passed into the next, so later datastores
        // can reuse it.
        HostStorageSystem hss = null;
        for (com.soltevo.kamino.data.Datastore datastore : datastores) {
            // Find only those that have enough hosts...they must all be
            // able to provision to any host selected.
            if (datastore.getHostCount() == hostCount) {
                try {
                    // Datastores for which DatastoreUtil throws are logged and left out of the
                    // result.
                    hss = com.soltevo.kamino.server.duplicator.DatastoreUtil.updateDatastores(si, datastore, controller, chosen.getMOR(), hss);
                    returnMe.add(datastore);
                    logger.debug("Adding  " + datastore.getName() + " to Possible Datastores.");
                } catch (Exception ex) {
                    logger.error("VcInventory.updateDatastores failed with Exception.", ex);
                }
            }
        }
        logger.debug("Exit updateDatastores. Count is " + returnMe.size());
        return returnMe;
    }

    /**
     * Depth-first walk: a host item (type 4, which getType gives hosts and compute resources) adds
     * one to hostCount and one to each of its datastores; any other item recurses into its
     * children. A host's children are not visited. The first Datastore object seen for an equal
     * datastore is the one stored and counted.
     */
    private int getDataStores(int hostCount, InventoryItem ii, List<com.soltevo.kamino.data.Datastore> datastores) {
        if (ii.getType() == 4) {
            hostCount++;
            Host host = (Host) ii;
            // count how many hosts see each datastore
            for (com.soltevo.kamino.data.Datastore ds : host.getDatastores()) {
                if (datastores.contains(ds)) {
                    //if we have seen it before, find it in the collection and increase the hostcount
                    for (com.soltevo.kamino.data.Datastore datastore : datastores) {
                        if (datastore.equals(ds)) {
                            datastore.setHostCount(datastore.getHostCount() + 1);
                            break;
                        }
                    }
                } else {
                    // Sets the count on the host's own datastore object, replacing any count left
                    // from an earlier walk.
                    ds.setHostCount(1);
                    datastores.add(ds);
                }
            }
        } else {
            if (null != ii.getChildren()) {
                for (InventoryItem child : ii.getChildren()) {
                    hostCount = getDataStores(hostCount, child, datastores);
                }
            }
        }
        return hostCount;
    }

    /**
     * Builds root (type 0), a vCenter node (type 7), the session's datacenter (type 2), then its
     * nested VM folders (type 8). Only folders appear; VMs are left out. A failure returns the
     * root built so far.
     */
    public InventoryItem getVmFolderTreeModel(VMWareSession session) {
        logger.debug("Enter getVmFolderTreeModel");
        InventoryItem root = null;
        ServiceInstance si = this.getServiceInstance(session);
        ManagedEntity entity = VcInventory.getMe(si, session.getMoref());
        Datacenter datacenter = VcInventory.getDatacenter(entity);
        logger.debug("datacenter: " + datacenter);

        try {
            root = new InventoryItem("root", "", 0);

            // Put this under vCenter name
            OptionValue optionValue = (OptionValue)si.getOptionManager().getPropertyByPath("setting[\"VirtualCenter.InstanceName\"]");

            String treeItemName = "Virtual Machine Folders";
            
            // The vCenter instance-name setting, when present, labels the vCenter node; otherwise
            // the fixed label above is used.
            if (optionValue != null) {
                treeItemName = (String)optionValue.getValue();
            }
            InventoryItem vCenter = new InventoryItem(treeItemName,"", 7);
            root.add(vCenter);

            // Datacenter
            String datacenterMor = datacenter.getMOR().getType() + ":" + datacenter.getMOR().get_value();
            InventoryItem datacenterItem = new InventoryItem(datacenter.getName(),datacenterMor,2);
            // Only the session's datacenter is included, resolved from the session moref before
            // the try.
            this.buildFolders(datacenterItem, datacenter.getVmFolder().getChildEntity());
            vCenter.add(datacenterItem);
        } catch (Exception ex) {
            logger.error("getVmFolderTreeModel failed with Exception.", ex);
        }
        logger.debug("Exit getVmFolderTreeModel");
        return root;
    }

    /**
     * Recursively adds each Folder child as a type 8 node; non-folder entities are skipped without
     * visiting their subtrees.
     */
    private void buildFolders(InventoryItem parent, ManagedEntity entities[]) throws Exception {
        for (ManagedEntity entity : entities) {
            if (entity instanceof Folder) {
                String folderMor = entity.getMOR().getType() + ":" + entity.getMOR().get_value();
                InventoryItem ii = new InventoryItem(entity.getName(),folderMor,8);
                parent.add(ii);
                this.buildFolders(ii, ((Folder) entity).getChildEntity());
            }
        }
    }

    /**
     * Logs in with the session's stored vCenter user and password rather than its session ID,
     * builds the full tree without a datacenter filter, and logs that login out in finally.
     * Returns null if building fails.
     */
    public InventoryItem getDestinationTree(VMWareSession session) {
        logger.debug("Enter getDestinationTree");
        InventoryItem root = null;
        ServiceInstance si = null;
        try {
            si = new ServiceInstance(new URL(session.getServiceURL()), session.getVCUser(), session.getVCPass(), false);
            HashMap<String, VcTreeItem> resources = VcInventory.buildMiniTree(si);
            ArrayList<InventoryItem> inventory = Lists.newArrayList();
            HashMap<String, com.soltevo.kamino.data.Datastore> datastoreCache = new HashMap<String, com.soltevo.kamino.data.Datastore>();
            // Only items whose parent is the ROOT marker start a subtree; addToTree descends from
            // there.
            for (String resourceKey : resources.keySet()) {
                VcTreeItem resource = resources.get(resourceKey);
                if (resource.getParentMoref().equals("ROOT")) {
                    addToTree(si, resources, resourceKey, inventory, null, false, datastoreCache);
                }
            }
            root = new InventoryItem("root", "", 0);
            root.add(inventory);
            logger.debug("Added this to destination tree: " + root);
        } catch (Exception ex) {
            logger.error("getDestinationTree failed with Exception.", ex);
        } finally {
            if (si != null) {
                try {
                    si.getServerConnection().logout();
                } catch (Exception ex) {
                    logger.error("getDestinationTree failed to log out.", ex);
                }
            }
        }
        logger.debug("Finished building destination tree.  Returning root.");
        return root;
    }

    /**
     * Like getDestinationTree, but uses the session's ServiceInstance and passes the session's
     * datacenter, so addToTree skips other datacenters. This connection is not logged out here; it
     * may be the instance cached in the servlet context.
     */
    public InventoryItem getTreeModel(VMWareSession session) {
        String messPrefix = "getTreeModel: ";
        logger.debug(messPrefix + "session moref=" + session.getMoref());
        InventoryItem root = null;
        ServiceInstance si = this.getServiceInstance(session);
        ManagedEntity entity = VcInventory.getMe(si, session.getMoref());
        Datacenter datacenter = VcInventory.getDatacenter(entity);
        logger.debug(messPrefix + "datacenter: " + datacenter);

        try {
            HashMap<String, VcTreeItem> resources = VcInventory.buildMiniTree(si);
            // One cache per tree build, so each datastore moref is built once however many hosts
            // mount it.
            HashMap<String, com.soltevo.kamino.data.Datastore> datastoreCache = new HashMap<String, com.soltevo.kamino.data.Datastore>();
            ArrayList<InventoryItem> inventory = Lists.newArrayList();
            for (String resourceKey : resources.keySet()) {
                VcTreeItem resource = resources.get(resourceKey);
                if (resource.getParentMoref().equals("ROOT")) {
                    addToTree(si, resources, resourceKey, inventory, datacenter, false, datastoreCache);
                }
            }
            root = new InventoryItem("root", "", 0);
            root.add(inventory);
            logger.debug(messPrefix + "Added this to tree: " + root);
        } catch (Exception ex) {
            logger.error(messPrefix + "failed with Exception.", ex);
        }
        logger.debug(messPrefix + "Finished building tree.  Returning root.");
        return root;
    }

    /**
     * Adds resourceKey's item, with its qualifying children, to inventory and returns whether its
     * parent should appear. Empty clusters, empty folders, an empty default pool named Resources,
     * and datacenters without a non-empty VM folder or not named like the given datacenter are
     * rejected. A leaf is always added to the list passed in but returns true only for a resource
     * pool, ready host, compute resource or vApp; a parent adds itself, and so its children list,
     * only when some child returned true.
     */
    private boolean addToTree(ServiceInstance si, HashMap<String, VcTreeItem> resources, String resourceKey, List<InventoryItem> inventory,
            Datacenter datacenter, boolean addParent, HashMap<String, com.soltevo.kamino.data.Datastore> datastoreCache) throws RemoteException {
        VcTreeItem resource = resources.get(resourceKey);
        boolean ok = true;


        // Make sure we can handle this resource.
        if (resource != null) {
            if (resource.getType() == null) {
                logger.error("addToTree got a null in getType for resource." + resourceKey);
                ok = false;
            }

            // Skip empty clusters.
            if (resource.getType().equals("ClusterComputeResource") && !resource.hasChildren()) {
                logger.debug("Skipped (empty ClusterComputeResource): " + resource.getName());
                ok = false;
            }

            // Skip datacenters with an empty VM folder or that are not the session's datacenter
            if (resource.getType().equals("Datacenter")) {
                String datacenterName = resource.getName();
                // With no datacenter given, the resource's own name is compared with itself, so
                // the name test always passes.
                if (datacenter != null) {
                    datacenterName = datacenter.getName();
                }
                if (resources.get(resource.getFolderMoref()) != null) {
                    if (!resources.get(resource.getFolderMoref()).hasChildren() || !resource.getName().equals(datacenterName)) {
                        logger.debug("Skipped (empty Datacenter): " + resource.getName());
                        ok = false;
                    }
                } else {
                    // Skip datacenters whose VM folder is missing.
                    logger.debug("Skipped Datacenter w/ empty folder: " + resource.getName());
                    ok = false;
                }
            }

            // Skip empty folders.
            if (resource.getType().equals("Folder") && !resource.hasChildren()) {
                logger.debug("Skipped (empty Folder): " + resource.getName());
                ok = false;
            }

            // Skip empty default resource pools named Resources
            if (resource.getType().equals("ResourcePool") && !resource.hasChildren() && resource.getName().equals("Resources")) {
                logger.debug("Skipped (default ResourcePool): " + resource.getName());
                ok = false;
            }
        } else {
            logger.error("addToTree unable to find resource for " + resourceKey);
            ok = false;
        }

        // First add any node that has both sets of children (in mor and in folder).
        if (ok) {
            // Items with both direct children and VM-folder children merge both sets into one
            // child list.
            if (resource.hasChildren() && resource.hasChildrenInFolder()) {
                List<InventoryItem> children = Lists.newArrayList();
                // Control activeness based on state of compute resources - all hosts in resource pool must be in a good state.
                if (resource.getType().equals("ComputeResource")) {
                    for (String childKey : resource.getChildren()) {
                        if (resources.get(childKey).isReady()) {
                            addParent = true;
                        } else {
                            logger.warn("Skipped ComputeResource : " + resource.getName() + " because of bad state. in "
                                    + resources.get(childKey).getName() + ".");
                            return false;
                        }
                    }
                } else {
                    for (String childKey : resource.getChildren()) {
                        if (addToTree(si, resources, childKey, children, datacenter, false, datastoreCache)) {
                            addParent = true;
                        }
                    }
                }
                // Folder children are processed after the direct children and appended to the same
                // list.
                for (String childKey : resources.get(resource.getFolderMoref()).getChildren()) {
                    if (addToTree(si, resources, childKey, children, datacenter, false, datastoreCache)) {
                        addParent = true;
                    }
                }
                // Callers in this class always pass addParent as false, so it becomes true only
                // through a child or a ready host.
                if (addParent) {
                    this.addToInventory(si, resource, children, inventory, resources, datastoreCache);
                }
            } else {
                // Now if there is anything in mor children.
                if (resource.hasChildren()) {
                    List<InventoryItem> children = Lists.newArrayList();
                    for (String childKey : resource.getChildren()) {
                        if (addToTree(si, resources, childKey, children, datacenter, false, datastoreCache)) {
                            addParent = true;
                        }
                    }
                    if (addParent) {
                        this.addToInventory(si, resource, children, inventory, resources, datastoreCache);
                    }
                } else {
                    // Check for in folder children.
                    if (resource.hasChildrenInFolder()) {
                        List<InventoryItem> children = Lists.newArrayList();
                        if (resources.get(resource.getFolderMoref()) != null) {
                            for (String childKey : resources.get(resource.getFolderMoref()).getChildren()) {
                                if (addToTree(si, resources, childKey, children, datacenter, false, datastoreCache)) {
                                    addParent = true;
                                }
                            }
                        }
                        if (addParent) {
                            this.addToInventory(si, resource, children, inventory, resources, datastoreCache);
                        }
                    } else {
                        this.addToInventory(si, resource, null, inventory, resources, datastoreCache);
                        // Resource pools, ready hosts, compute resources and virtual apps
                        // keep their parent subtree even without children.
                        if (resource.getType().equals("ResourcePool") || resource.getType().equals("HostSystem")
                                || resource.getType().equals("ComputeResource") || resource.getType().equals("VirtualApp")) {
                            if (resource.getType().equals("HostSystem")) {
                                if (resource.isReady()) {
                                    addParent = true;
                                } else {
                                    logger.warn("Skipped ComputeResource : " + resource.getName() + " because of bad state.");
                                }
                            } else {
                                addParent = true;
                            }
                        }
                    }
                }
            }
        }
        return addParent;
    }

    /**
     * Turns one VcTreeItem into an InventoryItem. A HostSystem becomes a Host with protocols,
     * version, processors, health and datastores; a standalone ComputeResource becomes a Host
     * built from its first child host plus the datastores of all child hosts; anything else
     * becomes a plain item typed by getType. Non-empty children are attached before the item is
     * appended to inventory.
     */
    private void addToInventory(ServiceInstance si,
            VcTreeItem resource,
            List<InventoryItem> children,
            List<InventoryItem> inventory,
            HashMap<String, VcTreeItem> resources,
            HashMap<String, com.soltevo.kamino.data.Datastore> datastoreCache) {
        InventoryItem inventoryItem;

        if (resource.getType().equals("HostSystem")) {
            // The Host keeps the tree item's name and moref; protocol support flags come from the
            // tree item, not from a new vCenter query.
            inventoryItem = new Host(resource.getName(),
                    resource.getMoref());

            Host host = (Host) inventoryItem;

            host.setSupportedProtocols(resource.isNfsSupported(),
                    resource.isIscsiSupported(),
                    resource.isFcpSupported());

            host.setVersion(resource.getVersion());
            host.setProcessors(resource.getProcessors());
            host.setHealth(resource.isInMaintenanceMode(),
                    false,
                    resource.getPowerState());

            for (String dsMoref : resource.getDatastores()) {
                VcTreeItem ds = resources.get(dsMoref);
                com.soltevo.kamino.data.Datastore datastore;

                // Datastore objects come from the shared cache, so the same object can sit under
                // several hosts.
                if (datastoreCache != null && datastoreCache.containsKey(dsMoref)) {
                    datastore = datastoreCache.get(dsMoref);
                    logger.debug("addToInventory: cache hit, no need to look up "+dsMoref);
                }
                else {
                    // A cache miss builds the datastore through vCenter and stores it for hosts
                    // visited later.
                    datastore = DatastoreUtil.buildDatastore(si, dsMoref);
                    if (datastoreCache != null) {
                        datastoreCache.put(dsMoref, datastore);
                    }
                }

                // Because cached objects are shared, marking one inaccessible here marks it for
                // every host holding it.
                if (!ds.isAccessible()) {
                    datastore.setAccessible(false);
                }

                host.add(datastore);
            }
        }
        else if (resource.getType().equals("ComputeResource") &&
                !resource.getType().equals("ClusterComputeResource")) {
            inventoryItem = new Host(resource.getName(),
                    resource.getMoref());

            Host host = (Host) inventoryItem;
            // protocol, version and processor details come from the first host only
            VcTreeItem kid = resources.get(resource.getChildren().get(0));

            host.setSupportedProtocols(kid.isNfsSupported(),
                    kid.isIscsiSupported(),
                    kid.isFcpSupported());

            host.setVersion(kid.getVersion());
            host.setProcessors(kid.getProcessors());
            // Health uses the compute resource's own maintenance and power state, not those of the
            // child host.
            host.setHealth(resource.isInMaintenanceMode(),
                    false,
                    resource.getPowerState());

            for (String childKey: resource.getChildren()) {
                for (String dsMoref : resources.get(childKey).getDatastores()) {
                    VcTreeItem ds = resources.get(dsMoref);
                    com.soltevo.kamino.data.Datastore datastore;

                    if (datastoreCache != null && datastoreCache.containsKey(dsMoref)) {
                        datastore = datastoreCache.get(dsMoref);
                        logger.debug("addToInventory: cache hit, no need to look up "+dsMoref);
                    }
                    else {
                        datastore = DatastoreUtil.buildDatastore(si, dsMoref);
                        if (datastoreCache != null) {
                            datastoreCache.put(dsMoref, datastore);
                        }
                    }

                    if (!ds.isAccessible()) {
                        datastore.setAccessible(false);
                    }

                    host.add(datastore);
                }
            }
        }
        else {
            inventoryItem = new InventoryItem(resource.getName(),
                    resource.getMoref(),
                    getType(resource.getType()));
        }

        if (children != null && children.size() > 0) {
            inventoryItem.add(children);
        }
        //add this item
        inventory.add(inventoryItem);
        logger.debug("Added this to tree: " + inventoryItem);
    }

    /**
     * Maps a vSphere type name to the InventoryItem type code used across this class: Datacenter
     * 2, cluster 3, host or compute resource 4, resource pool 5, vApp 6, vCenter 7, anything else
     * 1. Folders (8) and the root (0) get their codes from their builders.
     */
    private int getType(String viType) {
        if ("Datacenter".equals(viType)) {
            return 2;
        }
        else if ("ClusterComputeResource".equals(viType)) {
            return 3;
        }
        else if ("HostSystem".equals(viType)
                || "ComputeResource".equals(viType)) {
            return 4;
        }
        else if ("ResourcePool".equals(viType)) {
            return 5;
        }
        else if ("VirtualApp".equals(viType)) {
            return 6;
        }
        else if ("vCenterServer".equals(viType)) {
            return 7;
        }
        else {
            return 1; //unexpected
        }
    }

    /**
     * Method to get the controller, volume, and lun information
     * for the selected data store to fill the datastore delete wizard
     *
     * @param session the VMWareSession
     * @throws ZapiException
     * @return Result
     */
    public Result getDatastoreDestroyInfo(VMWareSession session, String controllerId) throws ZapiException {
        // Finds the volume or LUN behind the session's datastore on the given controller and
        // checks that it may be destroyed. For NFS: a path below the volume root gives code 22, a
        // volume with qtrees 24, a volume holding a LUN 23, a user without DESTROY_STORAGE 20;
        // these reach the caller. Other failures are logged and the result is returned with only
        // the controller set.
        logger.debug("Enter getDatastoreDestroyInfo.");
        ServiceInstance si = getServiceInstance(session);
        Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());

        try {
            // Reading the info probes the moref: a stale or missing datastore fails here and
            // becomes ManagedObjectReferenceNotFoundException.
            if (null != ds.getInfo()) {
                logger.debug("In getDatastoreDestroyInfo managed Object refrence found!");
            }
        } catch (Exception ex) {
            throw new ManagedObjectReferenceNotFoundException(ex.getLocalizedMessage());
        }

        Result result = new Result();

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
        ProvisioningController provController = cmi.getController(controllerId);
        String name = provController.getName();

        // The controller is set before any check, so the result is still returned when the volume
        // lookup fails and is only logged.
        result.setController(provController);

        if (provController != null) {
            try {
                if (ds.getInfo() instanceof NasDatastoreInfo) {
                    // Refreshes system info and volumes within the controller timeout, so the
                    // checks below see current qtrees and volumes.
                    NtapController localNtapController = refreshController(provController, null, ControllerManagerInstance.Resources.SYSTEM_INFO, ControllerManagerInstance.Resources.VOLUMES).getModel();

                    if (localNtapController == null) {
                        throw new NullPointerException("Unable to create provController from controller named " + name);
                    }

                    // The volume name is derived from the NAS mount information against the
                    // refreshed model.
                    String volumeName = DatastoreUtil.getDSVolumeName(localNtapController, (NasDatastoreInfo) ds.getInfo());
                    if (volumeName.contains("/")) {
                        throw new ZapiException(22);
                    }

                    NtapVolume volume = localNtapController.getVolumes().get(volumeName);

                    if (volume.getQtrees() != null && !volume.getQtrees().isEmpty()){
                        throw new ZapiException(24);
                    }

                    for (NtapLun lun : localNtapController.getLuns().values()) {
                        if (lun.getVolumeName().equals(volumeName)) {
                            throw new ZapiException(23);
                        }
                    }

                    logger.debug("Available privileges for controller " + provController.getName() + ": " + provController.getPrivileges());

                    // The privilege check comes after the storage layout checks, so layout errors
                    // are reported first.
                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.DESTROY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }

                    result.setVolume(localNtapController.getVolumes().get(volumeName));
                }
                else {
                    // For block datastores getLun only has to succeed; its return value is not
                    // kept and no volume is set on the result.
                    NtapController localNtapController = refreshController(provController, null, ControllerManagerInstance.Resources.SYSTEM_INFO, ControllerManagerInstance.Resources.LUNS).getModel();

                    DatastoreUtil.getLun(ds, localNtapController, si);

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.DESTROY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }
                }
            } catch (ZapiException ex) {
                // Only these codes reach the caller; any other ZapiException means the volume or
                // LUN was not found and is logged.
                if ((ex.getExceptionType() == 23)
                        || (ex.getExceptionType() == 24)
                        || (ex.getExceptionType() == 22)
                        || (ex.getExceptionType() == 20)) {
                    //rethrow those the user should be told about
                    throw ex;
                }
                logger.debug("Volume/LUN not found on filer: " + name);
            } catch (Exception ex) {
                logger.debug("Unable to load volume/lun on filer (" + name + ")");
                logger.debug("Received an exception other than ZapiException", ex);
            }
        }

        if (result.getController() != null) {
            logger.debug("Exit getDatastoreDestroyInfo with filer: " + result.getController());
            return result;
        }
        else {
            logger.debug("The datastore is not on netapp storage");
            logger.debug("Exit getDatastoreDestroyInfo.");
            throw new ZapiException(8);
        }
    }

    /**
     * @param session the VMWareSession
     * @throws ZapiException
     * @return Result
     */
    public Result getDatastoreDedupeInfo(VMWareSession session) throws ZapiException {

        // Scans every raw controller, refreshing each, until one owns the volume behind the
        // session's datastore; that owner must grant MODIFY_STORAGE. NFS datastores map through
        // the mount path and VMFS through the LUN. Codes 19, 20 and 22 reach the caller at once;
        // Authorization failed messages set a flag that becomes code 17; no owner gives code 8.
        logger.debug("Enter getDatastoreDedupeInfo");
        Result result = new Result();
        boolean authenticationError = false;
        ServiceInstance si = getServiceInstance(session);
        Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());	// get the right kind of vim25.mo Datastore from moref
        String dsName = ds.getInfo().getName();

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        // Keys include virtual controllers, so a vFiler or data vserver can be matched directly.
        for (NtapController ntapController : getRawControllers().values()) {
            ProvisioningController provController = cmi.getController(ntapController.getId());

            try {
                String volumeName;
                if (ds.getInfo() instanceof NasDatastoreInfo) {

                    // Each controller is refreshed in turn, each bounded by the controller
                    // timeout, so a scan can take up to that timeout per controller.
                    NtapController localNtapController = refreshController(provController, null, ControllerManagerInstance.Resources.SYSTEM_INFO, ControllerManagerInstance.Resources.VOLUMES).getModel();
                    ntapController = localNtapController;

                    volumeName = DatastoreUtil.getDSVolumeName(localNtapController, (NasDatastoreInfo) ds.getInfo());
                    if (volumeName == null) {
                        // A null name means this controller has no volume matching the mount, so
                        // the scan moves on.
                        continue;
                    }

                    if (volumeName.contains("/")) {
                        // Keeps only the volume part of a qtree path: vol1/qt1 becomes vol1.
                        volumeName = volumeName.split("/")[0];
                    }

                    // Refreshes just this volume before owns() is asked.
                    controllerManager.updateVolume(ntapController.getId(), volumeName);
                    if (!ntapController.owns(volumeName)) {
                        continue;
                    }

                    // A user without MODIFY_STORAGE on the owning controller stops the scan with
                    // code 20.
                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }
                }
                else {
                    NtapController localNtapController = refreshController(provController, null, ControllerManagerInstance.Resources.SYSTEM_INFO, ControllerManagerInstance.Resources.LUNS).getModel();
                    ntapController = localNtapController;

                    // Null means the datastore has no LUN on this controller.
                    NtapLun lun = DatastoreUtil.getLun(ds, localNtapController, si);
                    if (lun == null) {
                        continue;
                    }

                    volumeName = lun.getVolumeName();
                    if (volumeName.contains("/")) {
                        volumeName = volumeName.split("/")[0];
                    }

                    controllerManager.updateVolume(ntapController.getId(), volumeName);
                    if (!ntapController.owns(volumeName)) {
                        continue;		// switch over to next loop here.
                    }

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }
                }

                result.setController(provController);
                result.setVolume(ntapController.getVolumes().get(volumeName));
                result.setDatastoreName(dsName);
                // The first owning controller wins; later controllers are not examined.
                break;

            } catch (ZapiException ex) {
                if ((ex.getExceptionType() == 19)
                        || (ex.getExceptionType() == 20)
                        || (ex.getExceptionType() == 22)) {
                    throw ex;
                }
                else if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(ntapController.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }
                logger.debug("Unable to load volume for datastore (" + dsName + ") on filer (" + ntapController + ")");
            } catch (Exception ex) {
                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController + ")");
                logger.debug("Received an exception other than ZapiException", ex);
            }
        }

        // Checked before the no-owner test, so code 17 takes precedence over code 8.
        if (authenticationError) {
            throw new ZapiException(17);
        }

        if (result.getController() == null) {
            logger.debug("The datastore is not on netapp storage");
            logger.debug("Exit getDatastoreDedupeInfo.");
            throw new ZapiException(8);
        }

        logger.debug("Exit getDatastoreDedupeInfo");
        return result;
    }

    /**
     * Gets the Filer Information, Volumes, Aggregate, LUNs for the selected NFS/VMFS Datastore.
     * @param session the VMWareSession
     * @throws ZapiException
     * @return Result
     */
    public Result getDatastoreResizeInfo(VMWareSession session) throws ZapiException {

        // Finds the controller owning the session's datastore from cached models, updating only
        // the aggregate or LUN, and fills in what a resize needs: volume, aggregate or FlexGroup
        // aggregate set, volume style, protocol and host moref. Codes 3, 20, 22 and 30 reach the
        // caller; authorization failures give 17; no owner gives 8.
        logger.debug("Enter getDatastoreResizeInfo");
        Result result = new Result();
        boolean authenticationError = false;
        ServiceInstance si = getServiceInstance(session);
        Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());	// get the right kind of vim25.mo Datastore from moref.
        String dsName = ds.getInfo().getName();

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        // for each filer multi-controller
        for (NtapController ntapController : getRawControllers().values()) {
            ProvisioningController provController = cmi.getController(ntapController.getId());
            try {
                /* ---   Grow NFS DS   --- */
                if (ds.getInfo() instanceof NasDatastoreInfo) {

                    // Maps the mount to a volume name using the cached model, without refreshing
                    // the controller.
                    String volumeName = DatastoreUtil.getDSVolumeName(ntapController, (NasDatastoreInfo) ds.getInfo());
                    if (volumeName == null) {
                        continue;
                    }

                    if (volumeName.contains("/")) {
                        // Unlike the dedupe lookup, a path below the volume root is an error here
                        // rather than being cut to the volume.
                        throw new ZapiException(22);
                    }

                    if (!ntapController.owns(volumeName)) {
                        continue;
                    }

                    NasDatastoreInfo nasDatastoreInfo = (NasDatastoreInfo) ds.getInfo();

                    result.setDatastoreName(dsName);
                    Map<String, NtapVolume> volumes = ntapController.getVolumes();
                    NtapAggregate aggr = new NtapAggregate();
                    String aggrName = new String();
                    // For a FlexGroup the aggregates of all its constituents are collected into a
                    // Set, which removes duplicates. Example: constituents on aggr1, aggr2 and
                    // aggr1 give {aggr1, aggr2}.
                    if (volumes.get(volumeName).getFlexGroupStyle().equalsIgnoreCase("flexgroup")) {
                        String flexGroupUuid = volumes.get(volumeName).getFlexGroupUuid();
                        Set<NtapAggregate> aggrlist = new HashSet<NtapAggregate>();
                        for (Map.Entry<String, NtapVolume> vol : volumes.entrySet()){
                            // Constituents are the volumes styled flexgroup_constituent that carry
                            // this FlexGroup's UUID.
                            if (vol.getValue().getFlexGroupStyle().equalsIgnoreCase("flexgroup_constituent") && vol.getValue().getFlexGroupUuid().equals(flexGroupUuid)
                             ) {
                                aggrName = vol.getValue().getContainingAggregate();
                                // Each constituent's aggregate is refreshed before it is read from
                                // the model.
                                controllerManager.updateAggregate(ntapController.getId(), aggrName);
                                aggrlist.add(ntapController.getAggregates().get(aggrName));
                            }
                        }
                        result.setAggrList(aggrlist);
                        result.setVolumeStyle(VolumeStyle.FLEXGROUP.getType());
                    }
                    else {
                        aggrName = volumes.get(volumeName).getContainingAggregate();
                        controllerManager.updateAggregate(ntapController.getId(), aggrName);
                        aggr = ntapController.getAggregates().get(aggrName);
                        result.setAggregate(aggr);
                        result.setVolumeStyle(VolumeStyle.FLEXVOL.getType());
                    }

                    if (provController.isPassThroughVFiler()) {
                        aggr = ((NtapFiler) ntapController).getPhysicalFiler().getAggregates().get(aggrName);
                    }

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }

                    // The host moref stored on the result is the bare MOR value, without the type
                    // prefix.
                    HostSystem hostSystem = DatastoreUtil.getHostFromDatastore(si, session.getMoref());
                    String hostmoref = null;
                    if (hostSystem != null) {
                        if(hostSystem.getMOR().get_value() != null) {
                            hostmoref = hostSystem.getMOR().get_value();
                        }
                    }
                    logger.info("Checking the host system moref - Hostmoref is :"+hostmoref);
                    result.setHostmoref(hostmoref);

                    // The protocol is copied from the NAS type only when vCenter reports one.
                    if (nasDatastoreInfo.getNas().getType() != null) {
                        result.setProtocol(nasDatastoreInfo.getNas().getType());
                    }

                    result.setController(provController);
                    result.setVolume(ntapController.getVolumes().get(volumeName));
                    result.setDatastoreName(dsName);
                }
                else {
                    /* ---   Grow VMFS DS   --- */
                    logger.info("Checking LUN");
                    NtapLun lun = DatastoreUtil.getLun(ds, ntapController, si);
                    if (lun == null) {
                        continue;
                    }

                    // keep only the volume part of the name
                    String volumeName = lun.getVolumeName();
                    if (volumeName.contains("/")) {
                        volumeName = volumeName.split("/")[0];
                    }

                    if (!ntapController.owns(volumeName)) {
                        continue;
                    }

                    // Refreshes this LUN and re-reads it from the model so its size fields are
                    // current.
                    controllerManager.updateLun(ntapController.getId(), lun.getPath());
                    lun = ntapController.getLuns().get(lun.getPath());
                    result.setDatastoreName(dsName);
                    result.setVolumeStyle(VolumeStyle.FLEXVOL.getType());

                    // Looked up by the cut volume name; this branch always reports FLEXVOL as the
                    // volume style.
                    String aggrName = ntapController.getVolumes().get(volumeName).getContainingAggregate();
                    controllerManager.updateAggregate(ntapController.getId(), aggrName);
                    NtapAggregate aggr = ntapController.getAggregates().get(aggrName);

                    if (provController.isPassThroughVFiler()) {
                        aggr = ((NtapFiler) ntapController).getPhysicalFiler().getAggregates().get(aggrName);
                    }

                    if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
                        throw new ZapiException(20, provController.getUsername());
                    }

                    VmfsDatastoreInfo vmfs = (VmfsDatastoreInfo) ds.getInfo();

                    result.setController(provController);
                    result.setVolume(ntapController.getVolumes().get(volumeName));
                    result.setAggregate(aggr);
                    result.setLun(lun);
                    result.setDatastoreName(dsName);
                    try {
                        result.setDatastore(DatastoreUtil.getDatastoreVmfsInfo(si, session.getMoref()));
                    }
                    catch (Exception ex) {
                        logger.error("Unable to build vmfs info for datastore", ex);
                        // Failing to build VMFS details becomes code 3, one of the codes passed
                        // straight to the caller.
                        throw new ZapiException(3);
                    }

                    HostSystem hostSystem = DatastoreUtil.getHostFromDatastore(si, session.getMoref());
                    String version = null;
                    String hostmoref = null;
                    if (hostSystem != null) {
                        version = hostSystem.getConfig().getProduct().getVersion();
                        if(hostSystem.getMOR().get_value() != null) {
                            hostmoref = hostSystem.getMOR().get_value();
                        }
                    }
                    logger.info("Checking the host system version - version is :"+version);
                    logger.info("Checking the host system moref - Hostmoref is :"+hostmoref);
                    // No host for the datastore, or a host whose version string starts with 3, is
                    // refused with code 30.
                    if (hostSystem == null || version.startsWith("3")){
                        throw new ZapiException(30);
                    }

                    if (vmfs.getVmfs().getType() != null) {
                        result.setProtocol(vmfs.getVmfs().getType());
                    }
                    result.setHostmoref(hostmoref);
                }
                // Reached only after a full match; the first owning controller ends the scan.
                break;

            } catch (ZapiException ex) {
                if ((ex.getExceptionType() == 3)
                        || (ex.getExceptionType() == 20)
                        || (ex.getExceptionType() == 22)
                        || (ex.getExceptionType() == 30)) {
                    //rethrow those the user should be told about
                    throw ex;
                }
                else if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(ntapController.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }
                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController.getName() + ")");
            } catch (Exception ex) {
                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController.getName() + ")");
                logger.debug("Received an exception other than ZapiException", ex);
            }
        }

        if (authenticationError) {
            throw new ZapiException(17);
        }

        if (result.getController() == null) {
            logger.debug("The datastore is not on netapp storage");
            logger.debug("Exit getDatastoreResizeInfo.");
            throw new ZapiException(8);
        }

        logger.debug("Exit getDatastoreResizeInfo");
        return result;
    }

    /**
     * Get a list of destroyable VMs
     *
     * @param session the VMWareSession
     * @throws ZapiException
     * @return Result
     */
    public Result getDestroyableVMs(VMWareSession session, ProvisioningController controller) throws ZapiException {

        // Asks DatastoreUtil which VMs on the session's datastore can be destroyed with this
        // controller. The map it returns goes from datastore name to VMs, and only its first entry
        // is used. Not owning the datastore or failing to build DatastoreUtil gives code 8; an
        // authorization failure with no map gives 17.
        logger.debug("Enter getDestroyableVMs.");

        Map<String, List<com.soltevo.kamino.data.VirtualMachine>> destroyableMap = null;
        boolean authenticationError = false;
        ServiceInstance serviceInst = getServiceInstance(session);
        DatastoreUtil du = null;
        VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);

        logger.debug("building DatastoreUtil with filerInfo: " + controller.getModel().getName());

        try {
            // Construction binds DatastoreUtil to the session's datastore; IllegalStateException
            // or RemoteException leaves du null, which ends in code 8.
            du = new DatastoreUtil(vcConnection, controller.getModel(), session.getMoref());
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException creating DatastoreUtil", e);
        } catch (RemoteException e) {
            logger.error("RemoteException creating DatastoreUtil", e);
        }

        logger.debug("finished building DatastoreUtil");

        if (du != null) {
            try {
                destroyableMap = du.getDestroyableVMs();
            } catch (IllegalStateException ex) {
                logger.debug(controller.getName() + " didn't own " + session.getMoref());
            } catch (ZapiException ex) {
                if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(controller.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }
                logger.debug("ZapiException caught when attempting to get destroyable vms", ex);
            } finally {
                vcConnection.cleanUp();
            }

            if (destroyableMap != null) {
                Result result = new Result();

                result.setDatastoreName(destroyableMap.keySet().iterator().next());
                result.setVms(destroyableMap.values().iterator().next());

                logger.debug("Exit getDestroyableVMs, result = " + result.toString());
                return result;
            }
            else {
                if (authenticationError) {
                    throw new ZapiException(17);
                }
            }
        }
        logger.debug("The datastore is not on netapp storage");
        logger.debug("Exit getDestroyableVMs.");
        throw new ZapiException(8);
    }

    /**
     * Destroys the session's datastore on the controller under a DESTROY lock covering the
     * datastore and its VMs. Only lock contention reaches the caller, as code 28; every other
     * failure is logged and the method returns normally. The destroying flag, the lock and the
     * connection are reset in finally.
     */
    public void destroyDataStore(VMWareSession session, ProvisioningController controller)
			throws ZapiException {
		// The flag lives in the servlet context, so it blocks destroys from any request sharing
		// that context; a blocked call returns without error.
		if (isDestroying() == true) {
			logger.error("deleteTradDatastore: A destroy operation is already in progress... don't try another");
			return;
		}

		logger.debug("deleteTradDatastore: Enter destroyDataStore.");

		logger.debug("building DatastoreUtil with controller: "
				+ controller.getName());
		ServiceInstance si = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(si);
		// Set before the lock is taken; finally clears it even when acquiring fails.
		setDestroying(true);

		// Setup the locks
		Set<String> morefs = Sets.newHashSet(session.getMoref());
		// When the datastore cannot be found, only the session moref is locked.
		Datastore datastore = (Datastore) VcInventory.getMo(si,
				session.getMoref());
		if (datastore != null) {
			for (VirtualMachine vm : datastore.getVms()) {
				morefs.add(vm.getMOR().getType() + ":" + vm.getMOR().getVal());
			}
		}
		ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.DESTROY,
				session, morefs);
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

    /**
     * Overload without a connection broker, so no broker import runs after cloning.
     */
    public void createClones(VMWareSession session, String uuid, CloneSpec cloneSpec)
			throws ZapiException {
		createClones(session, uuid, cloneSpec, null);
	}

    /**
     * Clones from cloneSpec under a CLONE lock, records uuid as a baseline, then writes the
     * generic CSV import file and, with a broker spec, imports the clones into the broker. Returns
     * silently if a clone is already running. Lock contention becomes code 28, a ZapiException is
     * logged and rethrown, and the flag and lock are reset in finally.
     */
    public void createClones(VMWareSession session, String uuid, CloneSpec cloneSpec,
							 ConnectionBrokerSpec connectionBrokerSpec)
			throws ZapiException {
		// The cloning flag is shared with redeployClones through the servlet context, so a clone
		// and a redeploy cannot both start.
		if (isCloning() == true) {
			logger.error("A clone operation is already in progress... don't try another");
			return;
		}

		setCloning(true);

		logger.debug("Enter createClones.");

		logger.debug("Contents of cloneSpec");
		// Only the first clone is logged; an empty list is left to the cloner's own check.
		VmSpec vmSpec = cloneSpec.getClones().isEmpty() ? null : cloneSpec.getClones().values().iterator().next();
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
				// Each pool's VM names are logged joined by a pipe character.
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
		// Clone names are what the post-clone steps later match against VM names in vCenter.
		ArrayList<String> vmsForImport = Lists.newArrayList();
		for(String cloneName : cloneSpec.getClones().keySet()) {
			vmsForImport.add(cloneName);
		}

		logger.debug("The following VMs will be added to the details file: " + Joiner.on(" | ").join(vmsForImport));

		// Setup the locks
		Set<String> morefs = Sets.newHashSet(cloneSpec.getTemplateMoref());

		// The lock covers the template, its snapshot, each destination datastore and, below, each
		// datastore the template uses, so clones of the same template or into the same datastore
		// conflict.
		if (cloneSpec.getSnapshotMoref() != null) {
			morefs.add(cloneSpec.getSnapshotMoref());
		}

		for (VmFileSpec fileSpec : cloneSpec.getFiles()) {
			if (fileSpec.getDestDatastoreSpec().getMor() != null) {
				// File specs without a destination MOR add nothing to the lock set.
				morefs.add(fileSpec.getDestDatastoreSpec().getMor());
			}
		}
		ServiceInstance si = getServiceInstance(session);

		// save the VDDK username and password
		VSphereConfiguration config = spContext.getVSphereConfiguration();

		logger.debug("Saving the VDDK username to " + config.getUsername());

		// The connection manager is built with the configured vSphere account for VDDK transfers,
		// not with the session's credentials.
		String vddkUsername = config.getUsername();
		String vddkPassword = config.getPassword();
		try {
			VirtualMachine vm = (VirtualMachine) VcInventory.getMo(si,
					cloneSpec.getTemplateMoref());
			if (vm != null) {
				// A missing template or a lookup error only shrinks the lock set; cloning still
				// goes ahead.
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
			// Reads the set, adds the ID and rewrites the whole baselines file; a failed read
			// yields an empty set, so the file would then hold only this ID.
			baselines.add(uuid);
			saveBaselineIds(baselines);


			// true requests the generic CSV file; the broker import runs only when
			// connectionBrokerSpec is non-null.
			postCloneOperations(si, cloneSpec.getContainerMoref(),
					vmsForImport, connectionBrokerSpec, true);

		} catch (AcquireLockException ex) {
			throw new ZapiException(28);
		} catch (ZapiException e) {
			logger.error(
					"There has been a exception. "+e.getMessage(),e);
			throw e;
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
		// Creates a traditional datastore through DatastoreUtil and returns its moref, or returns
		// null without error when the provisioning flag is set. Any exception during creation,
		// including a missing vCenter task, becomes ApiException with the CreateDataStoreException
		// code; the flag and the connection are reset in finally.
		String dsMoref = null;
		if (isProvisioning() == true) {
			logger.error("A provisioning operation is already in progress... don't try another");
			return dsMoref;
		}

		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		NtapController controller = cmi.getController(id).getModel();

		logger.debug("Enter createDatastore");

		logger.debug("controller ID: " + id);
		logger.debug("controller IP: " + controller.getConnectIpAddress());
		logger.debug("controller name: " + controller.getName());
		logger.debug("vfilerContext: " + vfilerContext);
		// get(0) requires the spec to hold at least one datastore name.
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

		setProvisioning(true);
		try {
			logger.info("TradDSProv: create DatastoreUtil with controllerName: " + controller.getName());
			// The spec's protocol and Kerberos auth type configure DatastoreUtil for this
			// creation.
			DatastoreUtil du = new DatastoreUtil(vcConnection, controller,
					session.getMoref(), datastoreSpec.getProtocol(), true,
					datastoreSpec.getKerberosAuthType());
			logger.info("TradDSProv building DatastoreUtil completed");

			// The caller's task must still be among vCenter's recent tasks; it is attached to
			// DatastoreUtil and set to progress 1 before creation starts.
			Task[] tasks = serviceInst.getTaskManager().getRecentTasks();
			boolean taskFound = false;
			for (Task task : tasks) {
				// Matches on the MOR value only, ignoring case, so a Type:value string would never
				// match.
				if (task.getMOR().get_value().equalsIgnoreCase(vmwareCreateDSTaskMoref)) {
					taskFound = true;
					du.createTask = task;
					du.updateTask(1, du.createTask); //Default Progress.
				}
			}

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
		// With no failure message, a positive percentage updates progress and 100 also completes
		// the task. A failure message, or a percentage of 0 or below, fails the task. Example:
		// (50, null) sets 50; (100, null) sets 100 and completes; (0, null) fails the task with a
		// null message.
		logger.info("TaskUpdate: moref:" + taskMoref + " percentage:" + progressPercentage + " failureMsg:" + failureMessage);
		ServiceInstance serviceInst = null;

		try {
			boolean taskFound = false;
			serviceInst = getServiceInstance(session);
			Task[] taskList = serviceInst.getTaskManager().getRecentTasks();
			logger.info("TaskUpdate: task list size:" + taskList.length);
			for (Task task : taskList) {
				logger.info("TaskUpdate: task moref:" + task.getMOR().get_value());

				// The loop does not stop at the first match, so each recent task with that value
				// is updated.
				if (task.getMOR().get_value().equalsIgnoreCase(taskMoref)) {
					taskFound = true;
					if (StringUtils.isEmpty(failureMessage)
							&& progressPercentage > 0) {
						logger.debug("TaskUpdate: updated progress to: " + progressPercentage);
						task.updateProgress(progressPercentage);

						if (progressPercentage == 100) {
							// Completion is a separate call made after the progress update.
							VcInventory.completeTask(task);
						}
					} else {
						logger.error("TaskUpdate: fail task with error:" + failureMessage);
						VcInventory.failTask(task, failureMessage);
					}
				}
			}
			if (!taskFound) {
				logger.error("Task with moref:" + taskMoref + " not found.");
				// Thrown inside the try, so the catch below absorbs it like any other failure and
				// the caller sees nothing.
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
		// Creates a vCenter task of type DATASTORE_ALLOCATE_TASK_ID on the session's datacenter
		// for the current user and sets it running. Returns null when vCenter returns no task info
		// or no task object; any exception becomes ApiException. createDatastore and
		// updateVmwareTask find a task by its MOR value.
		Task createTask = null;

		try {
			ServiceInstance serviceInst = getServiceInstance(session);
			// The task is placed on the datacenter containing the session's entity.
			ManagedEntity me = VcInventory.getMe(serviceInst, session.getMoref());
        	Datacenter datacenter = VcInventory.getDatacenter(me);


			TaskInfo createTaskInfo = null;

			String vcUname = serviceInst.getSessionManager().getCurrentSession()
					.getUserName();
			logger.info("TradDSProv: create VC task for DS create");
			createTaskInfo = serviceInst
					.getTaskManager()
					.createTask(datacenter, VmCloner.DATASTORE_ALLOCATE_TASK_ID,
							vcUname, true);
			logger.info("TradDSProv: crate VC task completed");
			if (createTaskInfo != null) {
				// create a task object by passing server connection
				createTask = (Task) MorUtil.createExactManagedObject(
						serviceInst.getServerConnection(),
						createTaskInfo.getTask());
				if (createTask != null) {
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
		// Redeploys the clones in cloneSpec under a CLONE lock that also covers each existing
		// clone VM and its datastores. Returns silently if a clone is running. Only lock
		// contention reaches the caller; a ZapiException from the redeploy is logged and the
		// method returns normally.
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
		// A missing file gives an empty set; any other failure is logged and also gives an empty
		// set.
		logger.debug("Enter getBaselineIds.");
		Set<String> baselineMorefs = new HashSet<String>();
		try {
			// Unchecked cast; the stored object is expected to be a Set of String IDs.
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
		// Overwrites the whole file; write errors are only logged.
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
		// Fetches VM details for all saved baseline IDs in one VcInventory call; any failure gives
		// an empty set.
		try {
			ServiceInstance si = getServiceInstance(session);
			List<String> uuids = Lists.newArrayList(getBaselineIds());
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
		// A TreeSet orders the VMs by their natural ordering; any failure gives an empty set.
		try {
			ServiceInstance si = getServiceInstance(session);
			return Sets.newTreeSet(VcInventory.getVmInfo(si, uuid));
		} catch (Exception ex) {
			logger.debug("Failed to build the list of VMs from baseline", ex);
			return Sets.newTreeSet();
		}
	}

    public void validateViewServerCredentials(String host, String domain,
											  String username, String password) throws LDAPException,
			ZapiException {
		// Nulls become empty strings so one emptiness test covers both; any missing field fails
		// with the missing-fields message before the server is contacted.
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
		if (ldapCode != 0) {
			logger.debug("validateViewServerCredentials throwing LDAPException");
			throw new LDAPException(ldapCode);
		}

		logger.debug("Exiting validateViewServerCredentials successfully");
	}
    
    /**
     * Talks with VMware view to determine the virtual center GUID using the VMware view information provided.
     * 
     * @param session VMware session
     * @param host View Connection Server
     * @param domain View domain
     * @param username View connection server username
     * @param password View connection server password
     * 
     * @return vcdn the virtual center GUID
     * @throws LDAPException if there is a failure talking to VMware view
     * @throws ZapiException if there is a failure of some kind
     */
    public String getVirtualCenterGUID(VMWareSession session, String host, String domain, String username, String password) throws LDAPException, ZapiException {
        
        // Same required-field rule as validateViewServerCredentials, tested with
        // StringUtils.isEmpty.
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(domain) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new ZapiException(messages.getString("serverServiceImpl.missingRequiredFields"));
        }
        
        logger.debug("Getting the virtual center GUID using host: " + host + "; domain: " + domain + "; username: " + username);
        
        ServiceInstance si = getServiceInstance(session);

        // Passes every name and address known for the vCenter host and for this machine's
        // non-loopback interfaces.
        return ViewServerInfo.getVirtualCenterGUID(host, domain, username, password, getAddresses(si));
        
    }
    
    /**
     * Talks with VMware view to determine what names of the existing pools so they can be selected.
     * 
     * @param session VMware session
     * @param host View Connection Server
     * @param domain View domain
     * @param username View connection server username
     * @param password View connection server password
     * @param manualPoolsOnly true to display manual pools only otherwise display other types
     * 
     * @return the names of the existing pools
     * @throws LDAPException if there is a failure talking to VMware view
     * @throws ZapiException if there is a failure of some kind
     */
    public List<String> getExistingViewPoolNames(VMWareSession session, String host, String domain, String username, String password, boolean manualPoolsOnly) throws LDAPException, ZapiException {
        
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(domain) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new ZapiException(messages.getString("serverServiceImpl.missingRequiredFields"));
        }
        
        logger.debug("Attempting to get existing pool names using host: " + host + "; domain: " + domain + "; username: " + username);
        
        List<ViewPool> pools = ViewServerInfo.getPools(host, domain, username, password, manualPoolsOnly);
        
        logger.debug("View server knows of the following pools: " + pools);
        
        // Filter out any pools we don't know about.  Only return pools that match the VC
        String vcdn = null;
        // With a session, only pools whose vcdn equals this vCenter's GUID are returned; with a
        // null session the GUID lookup is skipped and every pool is returned. Example: pools p1 on
        // this vCenter and p2 on another give [p1].
        if (session != null)
            vcdn = getVirtualCenterGUID(session, host, domain, username, password);
        
        List<String> poolNames = Lists.newArrayList();
        for (ViewPool pool : pools) {
            if (session != null && !pool.getVcdn().equals(vcdn))
                continue;
            
            poolNames.add(pool.getName());
        }
        
        logger.debug("Returning only the following pools: " + poolNames);
        
        return poolNames;
    }

    /**
     * Uses the host part of the vCenter connection URL.
     */
    private Set<String> getAddresses(ServiceInstance si) {
        String host = si.getServerConnection().getUrl().getHost();
        
        return getAddresses(host);
    }
    
    /*
     * Returns the host names and ip addresses of the hostOrIpAddress and of the local non-loopback interfaces
     */
    private Set<String> getAddresses(String hostOrIpAddress) {
        // Collects, as strings, the host name and address of each address the name resolves to,
        // plus those of each non-loopback local interface. An error stops collection and the set
        // gathered so far is returned.
        logger.debug("Entering getAddresses");
        Set<String> names = new HashSet<String>();
        try {
            logger.debug("Getting addresses for host: " + hostOrIpAddress);
            
            // getAllByName accepts a host name or a literal address and can return several
            // addresses; getHostName may trigger reverse DNS lookups.
            InetAddress[] addresses = InetAddress.getAllByName(hostOrIpAddress);
            
            for (InetAddress address : addresses) {
                names.add(address.getHostName());
                names.add(address.getHostAddress());
            }
            
            logger.debug("Getting additional network interfaces that may be used");
            
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface networkInterface = e.nextElement();
                
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    // Loopback addresses are left out, so localhost names never enter the set.
                    if (!interfaceAddress.getAddress().isLoopbackAddress()) {
                        names.add(interfaceAddress.getAddress().getHostName());
                        names.add(interfaceAddress.getAddress().getHostAddress());
                    }
                } 
            }
        } catch (Exception ex) {
            logger.error("Error getting the addresses", ex);
        }
        
        logger.debug("Returning addresses: " + names);
        
        return names;
    }

    /**
     * Flags are Boolean servlet context attributes, so they are shared by every instance using
     * that context and outlive a single request.
     */
    private void setDestroying(boolean destroying) {
        logger.debug("Setting the destroying flag to: " + destroying);
        getServletContext().setAttribute("destroying", destroying);
    }

    /**
     * A missing attribute is first set to false, so the cast below never sees null.
     */
    public boolean isDestroying() {
        if (getServletContext().getAttribute("destroying") == null) {
            setDestroying(false);
        }
        
        return (Boolean)getServletContext().getAttribute("destroying");
    }

    private void setCloning(boolean cloning) {
        logger.debug("Setting the cloning flag to: " + cloning);
        getServletContext().setAttribute("cloning", cloning);
    }

    public boolean isCloning() {
        
        if (getServletContext().getAttribute("cloning") == null) {
            setCloning(false);
        }
        
        return (Boolean)getServletContext().getAttribute("cloning");
    }

    private void setProvisioning(boolean provisioning) {
        logger.debug("Setting the provisioning flag to : " + provisioning);
        getServletContext().setAttribute("provisioning", provisioning);
    }

    /**
     * Returns false directly after initializing a missing attribute instead of reading it back.
     */
    public boolean isProvisioning() {
    	logger.info("isProvisioning: Entered");
        if (getServletContext().getAttribute("provisioning") == null) {
            setProvisioning(false);
            logger.info("isProvisioning: Finished");

            return false;
        } else {
        	Boolean isProvInProgress = (Boolean)getServletContext().getAttribute("provisioning");
        	logger.info("isProvisioning: Finished");

        	return isProvInProgress;
        }
    }
    
    //--------------------------------------------------------------------------
    //
    //    Post-clone operations - import files
    //
    //--------------------------------------------------------------------------
    
    /*
     * Runs various post clone operations.
     */
    private void postCloneOperations(ServiceInstance si, String destinationMor, ArrayList<String> vmsForImport, ConnectionBrokerSpec connectionBrokerSpec, boolean createCSVFile) {
        // Resolves the datacenter of the destination entity, writes the generic CSV file when
        // createCSVFile is true, then runs the broker import when a spec is given.
        logger.debug("Entering postCloneOperations");
                
        ManagedEntity destination;
        ManagedEntity datacenter;

        // Look up the destination entity and find its datacenter
        destination = VcInventory.getMe(si, destinationMor);
        datacenter = VcInventory.getDatacenter(destination); 
        logger.debug("datacenter: " + datacenter);
        
        if (createCSVFile) {
            createCSVFile(si, (Datacenter)datacenter, vmsForImport, destination);
        }

        if (connectionBrokerSpec != null) {
            performImport(si, connectionBrokerSpec, datacenter, vmsForImport);
        }
        
        logger.debug("Exiting postCloneOperations");
    }
    
    /**
     * Performs the import tasks
     * @param si virtual center session.
     * @param connectionBrokerSpec connection broker.
     * @param datacenter datacenter that will have this import job.
     * @param vmsForImport a list of vms that will be imported.
     */
    private void performImport(ServiceInstance si, ConnectionBrokerSpec connectionBrokerSpec, ManagedEntity datacenter, List<String> vmsForImport) {
        // Wraps the broker import in a vCenter task on the datacenter: the task is created and set
        // running, View broker types import desktops directly, other types get a XenDesktop import
        // file, and the task ends as success or error. Failing to create the task does not stop
        // the import; no state is reported then.
        logger.trace("performImport: entry");
        
        TaskManager taskManager = si.getTaskManager();
        
        //create a import task in vc.
        Task importFileTask = null;
        // The task is initiated by no named user and marked cancelable by the final argument.
        try {
            // Create a task and set it to running
            TaskInfo importFileTaskInfo = taskManager.createTask(datacenter, VmCloner.IMPORT_FILE_TASK_ID, null, true);
            // If everything is working correctly it should not be null and should contain the task.
            
            if (importFileTaskInfo != null && importFileTaskInfo.getTask() != null) {
                importFileTask = (Task)MorUtil.createExactManagedObject(si.getServerConnection(), importFileTaskInfo.getTask());
                if (importFileTask == null) {
                    logger.error("Unable to create import file task");
                }
            } else {
                logger.error("Unable to create import file task");
            }
            
            if (importFileTask != null) {
                logger.debug("Setting the importFileTask to running");
                importFileTask.setTaskState(TaskInfoState.running, null, null);
            }
        } catch (Exception ex) {
            logger.error("Unable to create import file task in VC." , ex);
        } 

        try {
            // Only exceptions reaching this block mark the task as error; performViewImport passes
            // on only LDAPException and createXenImportFile logs its own failures.
            switch (connectionBrokerSpec.getType()) {
            case VMWARE_VIEW_4_5:
            case VMWARE_VIEW_4_6:
            case VMWARE_VIEW_5_0:
            case VMWARE_VIEW_5_1:
            case VMWARE_VIEW_5_2:
                performViewImport(si, (Datacenter)datacenter, connectionBrokerSpec, vmsForImport);
                break;
            default:
                // Non-View brokers get a XenDesktop file whose format depends on whether a
                // connection name is set.
                createXenImportFile(si, vmsForImport, connectionBrokerSpec.getDomain(), connectionBrokerSpec.getConnectionName());
                break;
            }

            if (importFileTask != null) {
                logger.debug("Setting the importFileTask to success");
                importFileTask.setTaskState(TaskInfoState.success, null, null);
            }
        } catch (Exception ex) {
            logger.debug("Failed to import properly", ex);
            //update the progress back in vSphere
            if (importFileTask != null) {
                try {
                    logger.debug("Setting the importFileTask to error");
                    importFileTask.setTaskState(TaskInfoState.error, null, null);
                } catch(Exception e) {
                    logger.error("Unable to set the task state for the create import file task", e);
                }
            }
        }
        
        logger.trace("performImport: exit");
    }

    /**
     * Performs the import tasks via performImport
     * @param si virtual center session.
     * @param connectionBrokerSpec connection broker.
     * @param datacenterMor managed object reference of an entity whose datacenter will have this import job.
     * @param vmsForImport a list of vms that will be imported.
     */
    public void performImport(ServiceInstance si, ConnectionBrokerSpec connectionBrokerSpec, String datacenterMor, List<String> vmsForImport) {

        // Public entry taking an entity moref: resolves that entity's datacenter and delegates to
        // the private overload.
        ManagedEntity destination;
        ManagedEntity datacenter;

        // Look up the entity and find its datacenter
        destination = VcInventory.getMe(si, datacenterMor);
        datacenter = VcInventory.getDatacenter(destination); 
        logger.debug("datacenter: " + datacenter);

        performImport(si, connectionBrokerSpec, datacenter, vmsForImport);    
    }

    /**
     * Performs the view import.
     */
    private void performViewImport(ServiceInstance si, Datacenter datacenter, ConnectionBrokerSpec connectionBrokerSpec, List<String> vmNames) throws LDAPException {

        // Finds the named VMs among all VMs in vCenter by config.name and builds one DesktopSource
        // for each, with its MOR value, the broker domain, the datacenter name and the pool
        // assigned to that VM. The index i pairs vms[i] with meInfo[i], so property results must
        // come back in input order. Non-LDAP failures are logged and swallowed.
        logger.debug("Entering performViewImport");
        
        try {
            // Searches all VMs in vCenter, not only those under the clone destination.
            ManagedEntity[] vms = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("VirtualMachine");
            Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", 
                    new String[] {"config.name"});
            List<DesktopSource> desktopSources = new ArrayList<DesktopSource>();
            for (int i = 0 ; i < meInfo.length; i ++) {
                String morValue = vms[i].getMOR().get_value();
                logger.debug("meInfo[" + i + "] = " + meInfo[i]);
                String vmName = (String)meInfo[i].get("config.name");
                if (vmName != null) {
                    logger.debug("VM name: " + vmName);
                    if (vmNames.contains(vmName)) {
                    	
                        // The pool comes from the broker spec's mapping for this VM name.
                        String poolName = connectionBrokerSpec.getPoolName(vmName);
                    	desktopSources.add(
                                new DesktopSource(vmName, morValue, connectionBrokerSpec.getDomain(), datacenter.getName(), poolName) );
                    }
                }
            }
            
            ViewServerInfo.performImport(connectionBrokerSpec.getHost(), 
            		connectionBrokerSpec.getDomain(), 
            		connectionBrokerSpec.getUsername(), 
            		connectionBrokerSpec.getPassword(), getAddresses(si), connectionBrokerSpec.getAccessMode(), 
            		connectionBrokerSpec.getPoolType(), desktopSources);
        } catch (Exception ex) {
            logger.error("performViewImport failed with exception", ex);
            if (ex instanceof LDAPException) {
                throw (LDAPException)ex;
            }
        }
        logger.debug("Exiting performViewImport");
    }
    
    /**
     * Gets an import file with the passed in prefix.
     * 
     * @param prefix the file prefix.
     * @return the import file.
     */
    protected File getImportFile(String prefix) {

        // Returns exports/prefix_timestamp.csv under the sub-plugin's resource area, creating the
        // directory when missing. The timestamp has minute resolution, so two files with the same
        // prefix in one minute share a name and the later PrintWriter truncates the earlier file.
        String exportsDirName = "exports/";
        File exportsDir = SubPluginResourceManager.getInstance().getFileResource(exportsDirName);
        
        // Make sure the exports directory exists
        exportsDir.mkdir();
        
        String importFileName = prefix + "_" + getTimeStamp() + ".csv";
        File importFile = SubPluginResourceManager.getInstance().getFileResource(exportsDirName + importFileName);
        
        return importFile;
    }

    /**
     * Writes a XenDesktop import file for the named VMs. With no connection name it uses the 4.0
     * format, rows of name.domain, an empty user, name and UUID; otherwise the 5.0 format, rows of
     * the hypervisor path, domain\name and an empty user column. Failures are logged only.
     */
    private void createXenImportFile(ServiceInstance si, List<String> vmsForImport, String cbDomain, String connectionName) 
    {
        logger.debug("Entering createXenImportFile");

        String path;
        String adAccount;
        String adComputerName;
        String uuid;
        VirtualMachine vm;
        
        try 
        {	
            // Searches all VMs in vCenter; rows are limited by name further down.
            ManagedEntity[] vms = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("VirtualMachine");
        	
            // Without a connection name the XenDesktop 4.0 import file format is written
            if (connectionName == null)
            {
                // Asks only for name and UUID, the fields a 4.0 row needs.
                Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", 
                        new String[] {"config.name", "config.uuid"});

                File importFile = getImportFile("xenDesktop_4_0");        
                PrintWriter writer = new PrintWriter(importFile);
                
                // write header
                writer.println("[ADComputerAccount],[AssignedUser],[VirtualMachine],[HostId]");

                for (int i = 0 ; i < meInfo.length; i ++) 
                {
                    if (meInfo[i] != null) 
                    {
                        String vmName = (String)meInfo[i].get("config.name");

                        // Only VMs whose config.name is in the import list get a row; the
                        // assigned-user column stays empty.
                        if (vmName != null && vmsForImport.contains(vmName)) 
                        {
                            // Example: VM desk01 and domain dom give the row desk01.dom,,desk01,
                            // followed by the UUID.
                            adComputerName = String.format("%s.%s", vmName, cbDomain);
                            uuid = meInfo[i].get("config.uuid").toString();
                            writer.println ( String.format( "%s,,%s,%s", adComputerName, vmName, uuid));
                        }
                    }
                }
                // A blank line ends the 4.0 file; the 5.0 branch writes none.
                writer.println();
                writer.flush();
                writer.close();     	
            }
            else // XenDesktop 5.0 import file format
            {
                // summary.vm is the VM's own MOR, used to resolve the entity passed to buildPath.
                Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", 
                        new String[] {"config.name", "summary.vm"});

                File importFile = getImportFile("xenDesktop_5_0");        
                PrintWriter writer = new PrintWriter(importFile);
                
                // write header
                writer.println("[VirtualMachinePath],[ADComputerAccount],[AssignedUsers]");
                
    	    	for (int i = 0 ; i < vms.length; i ++)
    	    	{
    	    		if (meInfo[i] != null) 
                    {
    	    			String vmName = (String)meInfo[i].get("config.name");
                        
                        if (vmName != null && vmsForImport.contains(vmName)) 
                        {
    	    			    ManagedObjectReference moref = (ManagedObjectReference)meInfo[i].get("summary.vm");
    	    			    vm = (VirtualMachine)VcInventory.getMo(si, moref);
    	    			    // Example: connection c1 and a VM at dc1.datacenter\vm1.vm give
    	    			    // XDHyp:\connections\c1\dc1.datacenter\vm1.vm, then dom\vm1 as the
    	    			    // account.
    	    			    path = String.format( "XDHyp:\\connections\\%s\\%s", connectionName, buildPath(vm, "") );
    	    			
    	    			    adAccount = String.format("%s\\%s", cbDomain, vmName);
    	    			    writer.println (String.format("%s,%s,", path, adAccount));
                        }
                    }
    	    	}
    	    	writer.flush();
    	    	writer.close();
            }

        } catch (Exception ex) {
        	logger.error("createXenImportFile failed with Exception.", ex);
        }
	    logger.debug("Exiting createXenImportFile");
    }
    
    /*
     * Builds the XenDesktop hypervisor path of the entity by walking up its parents,
     * e.g. name.datacenter\name.cluster\name.resourcepool\name.vm
     */
    private String buildPath(ManagedEntity entity, String path) throws RemoteException
    {
        // Walks from the entity up to the root, prefixing one name.kind segment per level.
        // Example: VM vm1 in pool rp1, which sits in the default Resources pool of cluster cl1 in
        // datacenter dc1, gives dc1.datacenter\cl1.cluster\rp1.resourcepool\vm1.vm; the
        // datacenter's host folder and the default pool add no segment. A parentless folder ends
        // the walk.
        if(entity == null) 
        {
            return path;
        }

        else if (entity instanceof VirtualMachine)
        {
            VirtualMachine vm = (VirtualMachine)entity;
            // A VM in a folder is placed by its resource pool rather than its folder; a VM whose
            // parent is not a folder continues from that parent.
            if(vm.getParent() instanceof Folder)
            {
                ResourcePool rp = (vm).getResourcePool();

                // the default "Resources" pool is skipped in the path
                if("Resources".equals(rp.getName()))
                {
                    return buildPath(rp.getParent(), String.format("%s.vm", entity.getName()));	
                } else {
            	    return buildPath(rp, String.format("%s.vm", entity.getName()));	
                }

            } else {
                return buildPath(vm.getParent(), String.format("%s.vm", entity.getName()));	
            }

        }
        else if (entity instanceof ResourcePool) 
        {
            ResourcePool rp = (ResourcePool)entity;

            // A pool directly under the default Resources pool continues from the pool's owner, so
            // Resources itself is never named.
            if(rp.getParent() instanceof ResourcePool && "Resources".equals(rp.getParent().getName()))
           {
            	// skip the default "Resources" pool and continue with the owner
                return buildPath(rp.getOwner(), String.format("%s.resourcepool\\%s", entity.getName(), path));
            } else {
                return buildPath(rp.getParent(), String.format("%s.resourcepool\\%s", entity.getName(), path));
            }
        }
        else if (entity instanceof ClusterComputeResource) 
        {
            return buildPath(entity.getParent(), String.format("%s.cluster\\%s", entity.getName(), path));
            
        } else if (entity instanceof ComputeResource) 
        {
        
        	return buildPath(entity.getParent(), String.format("%s.computeresource\\%s", entity.getName(), path));
        }
        else if (entity instanceof Folder) 
        {
            Folder folder = (Folder)entity;

            // the "host" folder of a datacenter is skipped in the path
            if("host".equals(folder.getName()) && folder.getParent() instanceof Datacenter)
            {

            	return buildPath(folder.getParent(), path);
            	
            } 
            
            else if (folder.getParent() == null)
            {
            	return path;
            }
            else 
            {
                return buildPath(entity.getParent(), String.format("%s.folder\\%s", entity.getName(), path));
            }

        } 
        else if (entity instanceof Datacenter)
        {
            // A datacenter inside folders picks those folders up as .folder segments; only the
            // parentless root folder ends the path.
            return buildPath(entity.getParent(), String.format("%s.datacenter\\%s", entity.getName(), path));         	    

        }
        else 
        {
            // An unrecognized entity type ends the walk and returns the path built so far.
            logger.warn("This is an entity we aren't handling: " + entity.getMOR());
            return path;
        }
    }

    /**
     * Writes the generic import CSV: a header of nine VM columns plus five columns for each of up
     * to maxNic NICs, then one row per VM whose name is in vmsForImport. VMs are gathered under
     * the root folder and under the destination, and all their properties are read in one call. If
     * the file cannot be opened, writer stays null and each row attempt fails and is logged.
     */
    public void createCSVFile(ServiceInstance si, Datacenter datacenter, List<String> vmsForImport, ManagedEntity destination) {
        logger.debug("Entering createCSVFile");
                
        try {
            // The root and destination search results are simply concatenated into one array.
            ManagedEntity[] rootVms = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("VirtualMachine");
            ManagedEntity[] destinationVms = new InventoryNavigator(destination).searchManagedEntities("VirtualMachine");            
            ManagedEntity[] vms = (ManagedEntity[]) ArrayUtils.addAll(rootVms, destinationVms);
            
            // maximum number of NIC column groups in the file
            int maxNic = 10;
            
            // create import file and writer            
            PrintWriter writer = null;
            try {
                File genericImportFile = getImportFile("import_generic");
                writer = new PrintWriter(genericImportFile);
                // write header
                writer.print("VM Name,UUID,VMX Path,Number of CPUs,Memory in MB,Guest Full Name,Guest Alternate Name,Guest ID,Datacenter Name");
                // Header block for i = 1: ,NIC 1,NIC 1 Network Label,NIC 1 Address Type,NIC 1 WOL
                // Enabled,NIC 1 MAC Address.
                for(int i=1; i<=maxNic; i++){
                	writer.print(",NIC " + i + ",NIC " + i + " Network Label,NIC " + i + " Address Type,NIC " + i + " WOL Enabled,NIC " + i + " MAC Address");
                }
                writer.println();
            } catch (Exception eg) {
            	logger.error("open genericImportWriter error", eg);
            } 
            
            // retrieve vm data to variable named meInfo
            String datacenterName = datacenter.getName();
            // One property-collector call for all VMs; meInfo[i] belongs to vms[i], and null
            // entries are skipped.
            Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", 
                    new String[] {"config.name","config.uuid","config.files.vmPathName","config.hardware.numCPU","config.hardware.memoryMB","config.guestFullName","config.alternateGuestName","config.guestId","config.hardware.device"});

            for (int i = 0 ; i < meInfo.length; i ++) {
                logger.debug("meInfo[" + i + "] = " + meInfo[i]);
                if (meInfo[i] != null) {
                    String vmName = (String)meInfo[i].get("config.name");
                    if (vmName != null) {
                        logger.debug("VM name: " + vmName);
                        if (vmsForImport.contains(vmName)) {
                            try {
                                writeGenericVMData(writer, meInfo[i], datacenterName, maxNic);
                            } catch (Exception eg) {
                            	logger.error("writeGenericVMData error", eg);
                            } 
                        }
                    }
                }
            }
            
            // flush & close the import file writer
            try {
                   // writer is null when opening failed, so closing is guarded.
                   if (writer != null) {                        
                        writer.flush();
                        writer.close();
                   }
            } catch (Exception eg) {
                logger.error("close genericImportWriter error", eg);
            }
        } catch (Exception ex) {
        	logger.error("createCSVFile failed with Exception.", ex);
        }
	    logger.debug("Exiting createCSVFile");
    }

    /**
     * Writes a value and a trailing comma, null as empty; with dQuotes the value is wrapped in
     * double quotes and any quotes inside it are written as they are.
     */
    private void writeCSVNoNull(String printme, PrintWriter writer, boolean dQuotes){
    	if(printme==null) printme = "";
    	if(dQuotes)
    		writer.print("\"" + printme + "\",");
    	else
    		writer.print(printme + ",");
    }

    /**
     * Writes one CSV row: nine VM fields, then label, summary, address type, wake-on-LAN and MAC
     * for each Ethernet card, padded with empty columns. Each writeCSVNoNull ends with a comma, so
     * a VM with 2 NICs writes 9 plus 10 commas, then 7 blocks of five and four more: 58 commas, 59
     * fields, matching the header's 9 plus 10 times 5 columns.
     */
    private void writeGenericVMData(PrintWriter writer, Hashtable vmInfo, String datacenterName, int maxNic) {
    	logger.debug("Enter writeGenericVMData with " + vmInfo.get("config.name"));
        // toString() is called on these properties, so each must be present; the alternate guest
        // name is cast instead, so a missing one prints as empty.
        writeCSVNoNull(vmInfo.get("config.name").toString(), writer, true);
        writeCSVNoNull(vmInfo.get("config.uuid").toString(), writer, true);
        writeCSVNoNull(vmInfo.get("config.files.vmPathName").toString(), writer, true);
        writeCSVNoNull(vmInfo.get("config.hardware.numCPU").toString(), writer, false);
        writeCSVNoNull(vmInfo.get("config.hardware.memoryMB").toString(), writer, false);
        writeCSVNoNull(vmInfo.get("config.guestFullName").toString(), writer, true);
        writeCSVNoNull((String)vmInfo.get("config.alternateGuestName"), writer, true);
        writeCSVNoNull(vmInfo.get("config.guestId").toString(), writer, true);
        writeCSVNoNull(datacenterName, writer, true);
        int nic=0;
        // config.hardware.device holds every virtual device; only Ethernet cards produce columns,
        // in device order.
        for (VirtualDevice vd : (VirtualDevice[])vmInfo.get("config.hardware.device"))
        {
        	if (vd instanceof VirtualEthernetCard)
        	{
        		VirtualEthernetCard vec = (VirtualEthernetCard)vd;
        		writeCSVNoNull(vec.getDeviceInfo().getLabel(), writer, true);
        		writeCSVNoNull(vec.getDeviceInfo().getSummary(), writer, true);
        		writeCSVNoNull(vec.getAddressType(), writer, true);
        		// getWakeOnLanEnabled returns a Boolean object, which must be set for toString()
        		// to work.
        		writeCSVNoNull(vec.getWakeOnLanEnabled().toString(), writer, false);
        		if(nic==maxNic){
        			String printme = vec.getMacAddress();
        			if(printme==null) printme = "";
        			writer.print(printme);
        		}else{
        			writeCSVNoNull(vec.getMacAddress(), writer, false);
        		}
        		nic++;
        	}
        }
        // fill remainder
        for(int i=nic; i<maxNic-1; i++){
        	writer.print(",,,,,");
        }
        writer.println(",,,,");
    }

    /**
     * Builds year_month_day_hour_minute from the local clock, padding month, day, hour and minute
     * to two digits. Calendar months start at 0, hence the plus one: month index 2 and hour 7 give
     * 03 and 07.
     */
    private String getTimeStamp(){
    	Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR) );
        String month = String.valueOf(calendar.get(Calendar.MONTH)+1 );
        if (month.length() == 1) month = "0".concat(month); //pad with preceding 0
        String day = String.valueOf(calendar.get(Calendar.DATE));
        if (day.length() == 1) day = "0".concat(day);
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) hour = "0".concat(hour);
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) minute = "0".concat(minute);
        String timestamp = year + "_" + month + "_" + day + "_" + hour + "_" + minute;
        
        return timestamp;       	
    }

    /**
     * Gets the VM specs, which are typically uploaded from the web GUI.
     *
     * @return the VM specs keyed by clone name
     * @throws ImportVirtualMachineSpecException
     */
    public Map<String, VmSpec> getImportedVirtualMachineSpecs()
            throws ImportVirtualMachineSpecException {
        // Parses the last uploaded file; blank lines and lines starting with # are ignored. Each
        // other line needs exactly four comma-separated fields: clone name, guest customization
        // spec name (empty for none), use-VM-name flag, and the flag passed to VmSpec, as in
        // desk01,WinSpec,true,false. Results keep file order. No upload gives
        // GENERAL_UPLOAD_ERROR, a bad line INVALID_FILE_FORMAT, a read error ERROR_READING_FILE.
        logger.trace("getImportedVirtualMachineSpec: enter");
        Map<String, VmSpec> vmspecs = new LinkedHashMap<String, VmSpec>();
        File specFile = Upload.getLastUpload();
        if (specFile == null) {
            throw new ImportVirtualMachineSpecException(
                    ErrorCode.GENERAL_UPLOAD_ERROR);
        }

        // try-with-resources closes the reader on both success and failure.
        try (BufferedReader reader = new BufferedReader(new FileReader(specFile))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // lineNumber counts only data lines, so the logged number skips blanks and
                    // comments.
                    lineNumber++;
                    // String.split drops trailing empty fields, so desk01,,, gives one token and
                    // is rejected, while desk01,,false,false is accepted with no spec.
                    String[] tokens = line.split(",");
                    if (tokens.length != 4) {
                        logger.error("getImportedVirtualMachineSpec: invalid number of tokens on line "
                                + lineNumber);
                        throw new ImportVirtualMachineSpecException(
                                ErrorCode.INVALID_FILE_FORMAT);
                    }

                    String cloneName = tokens[0].trim();
                    if (cloneName.isEmpty()) {
                        logger.error("getImportedVirtualMachineSpec: no clone name on line "
                                + lineNumber);
                        throw new ImportVirtualMachineSpecException(
                                ErrorCode.INVALID_FILE_FORMAT);
                    }

                    String gcspecName = tokens[1].trim();
                    GuestCustomizationSpec gcspec = null;
                    // An empty spec name leaves the VM without guest customization, and the third
                    // field is then ignored.
                    if (!gcspecName.isEmpty()) {
                        gcspec = new GuestCustomizationSpec();
                        gcspec.setName(gcspecName);
                        // Boolean.parseBoolean accepts only true, in any case; any other text,
                        // including typos, means false.
                        gcspec.setUseVmName(Boolean.parseBoolean(tokens[2]
                                .trim()));
                    }

                    VmSpec vmspec = new VmSpec(Boolean.parseBoolean(tokens[3]
                            .trim()));
                    vmspec.setCustSpec(gcspec);
                    // A repeated clone name replaces the earlier spec; LinkedHashMap keeps the
                    // name at its first position.
                    vmspecs.put(cloneName, vmspec);
                }
            }
        } catch (IOException ioe) {
            logger.error(ioe.getMessage(), ioe);
            throw new ImportVirtualMachineSpecException(
                    ErrorCode.ERROR_READING_FILE);
        }
        logger.trace("getImportedVirtualMachineSpec: exit");
        return vmspecs;
    }

    /**
     * Set view of the distribution sources; duplicates collapse under
     * DistributionSourceInfo.equals and hashCode.
     */
    public Set<DistributionSourceInfo> getDistributions() throws ZapiException {
        return new HashSet<DistributionSourceInfo>(
                getDistributionsMap().values());
    }

    private Map<String, DistributionSourceInfo> getDistributionsMap()
            throws ZapiException {
        logger.trace("getDistributions: enter");
        Map<String, DistributionSourceInfo> sources =
                new HashMap<String, DistributionSourceInfo>();
        // set lag
        for (DistributionSourceInfo source : sources.values()) {
            for (DistributionTargetInfo target : source.getTargets()) {
                // Lag starts at -1 and stays there when the lookup fails or no relationship's
                // destination equals the target location; if several match, the last one's lag is
                // kept.
                target.setLag(-1L);
                try {
                    Set<NtapSnapMirrorInfo> infos = controllerManager
                            .getSnapMirrorStatus(target.getController()
                                    .getModel().getId(), target.getLocation());
                    if (!infos.isEmpty()) {
                        for (NtapSnapMirrorInfo info : infos) {
                            if (info.getDestinationLocation().equals(
                                    target.getLocation())) {
                                target.setLag(info.getLagTime());
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Could not get SnapMirror lag for " + target,
                            ex);
                }
            }
        }
        logger.debug("getDistributions: found " + sources.size()
                + " distribution sources");
        logger.trace("getDistributions: exit");
        return sources;
    }

    /**
     * Uses the session's ServiceInstance when its connection has a user session; otherwise logs in
     * with the session's stored vCenter user and password for this call.
     */
    public List<NetworkInfo> getDistributionNetworks(VMWareSession session,
            String mor) throws ZapiException {
        logger.trace("getDistributionNetworks: enter");
        ServiceInstance si = getServiceInstance(session);
        try {
            // A connection without a user session triggers the separate login below.
            if (si.getServerConnection().getUserSession() != null) {
                return getDistributionNetworks(si, mor);
            } else {
                try {
                    VcConnectionManager vcm = new VcConnectionManager(
                            session.getServiceURL(), session.getVCUser(),
                            session.getVCPass());
                    List<NetworkInfo> networks = getDistributionNetworks(
                            vcm.getServiceInstance(), mor);
                    vcm.cleanUp();
                    return networks;
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    throw new ZapiException(ex);
                }
            }
        } finally {
            logger.trace("getDistributionNetworks: exit");
        }
    }

    /**
     * Returns the networks present on every relevant host: for a datastore moref, the hosts
     * mounting it; otherwise the hosts under the entity. The union of all hosts' networks is
     * intersected with each host's set. Example: host A with n1 and n2, host B with n2 and n3,
     * gives [n2]. With no hosts the list is empty.
     */
    private List<NetworkInfo> getDistributionNetworks(ServiceInstance si,
            String mor) throws ZapiException {
        logger.trace("getDistributionNetworks: enter");
        try {
            Set<NetworkInfo> networkBackings = new HashSet<NetworkInfo>();
            Set<HostSystem> allHosts = new HashSet<HostSystem>();
            ManagedEntity me;
            // Any moref containing Datastore is treated as a datastore.
            if (mor.contains("Datastore")) {
                Datastore datastore = (Datastore) VcInventory.getMo(si, mor);
                // Each mount's key is a host MOR, converted to a moref string and expanded to its
                // host systems.
                DatastoreHostMount[] dsHostMounts = datastore.getHost();
                for (DatastoreHostMount dhm : dsHostMounts) {
                    ManagedEntity me1 = VcInventory.getMe(si,
                            VcInventory.getMoRef(dhm.getKey()));
                    allHosts.addAll(EsxHostTaskManager.getHostSystems(me1));
                }
                me = VcInventory.getMe(si, mor);
            } else {
                me = VcInventory.getMe(si, mor);
                allHosts.addAll(EsxHostTaskManager.getHostSystems(me));
            }
            Map<HostSystem, Set<NetworkInfo>> hostNetworks =
                    new HashMap<HostSystem, Set<NetworkInfo>>();
            for (HostSystem host : allHosts) {

                Set<NetworkInfo> networkInfos = new HashSet<NetworkInfo>();
                for (Network network : host.getNetworks()) {
                    NetworkInfo ni = new NetworkInfo();
                    ni.setNetworkName(network.getName());
                    ni.setNetworkMoref(network.getMOR().getType() + ":" +
                            network.getMOR().getVal());
                    networkInfos.add(ni);
                }
                hostNetworks.put(host, networkInfos);
                networkBackings.addAll(networkInfos);
            }
            for (Map.Entry<HostSystem, Set<NetworkInfo>> entry : hostNetworks
                    .entrySet()) {
                networkBackings.retainAll(entry.getValue());
            }
            logger.debug("getDistributionNetworks: found " + networkBackings +
                    " for " + me.getName());
            return new ArrayList<NetworkInfo>(networkBackings);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ZapiException(ex);
        } finally {
            logger.trace("getDistributionNetworks: exit");
        }
    }

    /**
     * Rewrites the whole distributions file from the map; IO errors are only logged.
     */
    private void saveDistributions(Map<String, DistributionSourceInfo> sources) {
        String prefix = "saveDistributions(" + sources + "): ";
        logger.debug(prefix + "enter");
        try {
            writeSerializedObject("distributions.ser", sources);
        } catch (IOException ex) {
            logger.error(prefix + "failed with IOException.", ex);
        } finally {
            logger.debug(prefix + "exit");
        }
    }

    /**
     * Registers target under source, adding the source if new, initializes the SnapMirror
     * relationship through DistributionManager and optionally synchronizes. Nothing happens if the
     * target is already registered. If initialization or synchronization throws, the exception
     * propagates before saving, so the file is unchanged. Returns the source passed in, not the
     * stored copy.
     */
    public DistributionSourceInfo initializeDistribution(VMWareSession session,
            DistributionSourceInfo source, DistributionTargetInfo target,
            Boolean synchronize)
            throws ZapiException {
        String prefix = "initializeDistribution(" + session + ", " + source +
                ", " + target + ", " + synchronize + "): ";
        logger.debug(prefix + "enter");

        // add source and target first
        Map<String, DistributionSourceInfo> sources = getDistributionsMap();
        String key = source.getId();
        // A new source is stored as the caller's object; an existing one is reused, and the target
        // goes onto that stored copy.
        if (!sources.containsKey(key)) {
            sources.put(key, source);
        }
        DistributionSourceInfo savedSource = sources.get(key);

        // initialize target and optionally synchronize
        if (!savedSource.getTargets().contains(target)) {
            savedSource.getTargets().add(target);
            try {
                DistributionManager.getInstance().initializeDistribution(
                        savedSource, target);
                // synchronize is a Boolean unboxed here, so it must not be null.
                if (synchronize) {
                    Set<DistributionTargetInfo> targets =
                            new HashSet<DistributionTargetInfo>();
                    targets.add(target);
                    logger.debug(prefix +
                            "synchronizing as part of initialization...");
                    synchronizeDistributions(session, savedSource, targets);
                } else {
                    logger.debug(prefix +
                            "skipping synchronization per user request.");
                }

            } catch (ZapiException ze) {
                logger.error(prefix + ze.getMessage() +
                        ": removing distribution", ze);
                throw ze;
            }
            sources.put(key, savedSource);
            saveDistributions(sources);
        }
        logger.debug(prefix + "exit");
        return source;
    }

    /**
     * Removes the targets even when terminating them fails; those failures are only logged.
     */
    public void forceRemoveDistributions(DistributionSourceInfo source,
            Set<DistributionTargetInfo> targets) {
        try {
            removeDistributions(source, targets, true);
        } catch (ZapiException ze) {
        }
    }

    /**
     * Stops at the first termination failure with a ZapiException; nothing is saved then, although
     * targets earlier in the loop were already terminated.
     */
    public DistributionSourceInfo removeDistributions(
            DistributionSourceInfo source, Set<DistributionTargetInfo> targets)
            throws ZapiException {
        return removeDistributions(source, targets, false);
    }

    /**
     * Terminates and unregisters each target; with ignore set, a termination failure is logged and
     * the target is still removed. A source left without targets is dropped. An unknown source
     * returns the argument unchanged.
     */
    private DistributionSourceInfo
            removeDistributions(DistributionSourceInfo source,
                    Set<DistributionTargetInfo> targets, boolean ignore)
                    throws ZapiException {
        logger.debug("Enter removeDistribution:");
        Map<String, DistributionSourceInfo> sources = getDistributionsMap();
        String key = source.getId();
        if (!sources.containsKey(key)) {
            logger.warn("Unknown source " + source + ".  Bailing out.");
            return source;
        }
        DistributionSourceInfo savedSource = sources.get(key);
        for (DistributionTargetInfo target : targets) {
            try {
                DistributionManager.getInstance().terminateDistribution(
                        savedSource, target);
            } catch (Exception ex) {
                logger.error("removeDistribution: error removing " + target);
                if (!ignore) {
                    throw new ZapiException(ex);
                }
            }
            // With ignore false the throw above happens first, so this removal runs only for
            // successful terminations or when ignoring errors.
            savedSource.getTargets().remove(target);
        }
        if (savedSource.getTargets().isEmpty()) {
            sources.remove(key);
        } else {
            sources.put(key, savedSource);
        }
        saveDistributions(sources);
        logger.debug("Exit removeDistribution:");
        return savedSource;
    }

    /**
     * Synchronizes the given targets of source through DistributionManager using the session's
     * ServiceInstance.
     */
    public void synchronizeDistributions(VMWareSession session,
            DistributionSourceInfo source, Set<DistributionTargetInfo> targets)
            throws ZapiException {
        logger.debug("Enter synchronizeDistribution: " + targets);
        DistributionManager.getInstance().synchronize(
                getServiceInstance(session), source, targets);
        logger.debug("Exit synchronizeDistribution: " + targets);
    }

    public Set<VMWareSession> getVCenters() throws ZapiException {
        return new HashSet<VMWareSession>(getVCentersMap().values());
    }

    /**
     * Reads the vCenter map keyed by host; a missing file gives an empty map, any other read
     * failure ZapiException(27).
     */
    private Map<String, VMWareSession> getVCentersMap() throws ZapiException {
        logger.debug("Enter loadVCenters.");
        Map<String, VMWareSession> vCenters = null;
        try {
            vCenters = readSerializedObject("vcenters.ser");
        } catch (FileNotFoundException ex) {
            logger.debug("loadVCenters ignoring FileNotFoundException");
        } catch (Exception ex) {
            logger.error("loadVCenters failed", ex);
            throw new ZapiException(27);
        }
        if (vCenters == null) {
            vCenters = new HashMap<String, VMWareSession>();
        }
        logger.debug("Exit loadVCenters.");
        return vCenters;
    }

    /**
     * Logs in with the session's URL, user and password and, on success, returns a new session for
     * that login with the same hosted flag and credentials, rooted at a fixed folder moref; the
     * connection manager is cleaned up before returning. Any failure returns null.
     */
    public VMWareSession testConnection(VMWareSession session) {
        VMWareSession newSession = null;
        try {
            VcConnectionManager vccm = new VcConnectionManager(
                    session.getServiceURL(), session.getVCUser(),
                    session.getVCPass());
            ServiceInstance si = vccm.getServiceInstance();
            newSession = new VMWareSession("Folder:group-d1", si
                    .getServerConnection().getUrl().toExternalForm(), si
                    .getServerConnection().getSessionStr());
            newSession.setHostedMode(session.isHostedMode());
            newSession.setVCUser(session.getVCUser());
            newSession.setVCPass(session.getVCPass());

            vccm.cleanUp();
            logger.debug("Connection to " + session.getHost()
                    + " was successful");
            return newSession;
        } catch (Exception ex) {
            logger.warn("Connection to " + session.getHost()
                    + " failed: " + ex.getMessage());
        }
        return newSession;
    }

    /**
     * Adds or replaces the stored session under its host and rewrites the file.
     */
    public void
            addVCenter(VMWareSession session)
                    throws ZapiException {
        logger.debug("Enter addVCenter: " + session.getHost());
        Map<String, VMWareSession> vcs = getVCentersMap();
        // Keyed by getHost(), so a second session for the same host replaces the first.
        vcs.put(session.getHost(), session);
        saveVCenters(vcs);
    }

    /**
     * Applies schedule to the stored targets that also appear in targets and pushes each to
     * DistributionManager; an unknown source returns quietly. The map, including the new
     * schedules, is saved afterwards.
     */
    public void updateSnapMirrorSchedule(DistributionSourceInfo source,
            Set<DistributionTargetInfo> targets, NtapSnapMirrorSchedule schedule)
            throws ZapiException {
        String prefix = "updateSnapMirrorSchedule(" + source + ", " + targets +
                ", " + schedule + "): ";
        logger.debug(prefix + "enter");
        Map<String, DistributionSourceInfo> sources = getDistributionsMap();
        String key = source.getId();
        if (!sources.containsKey(key)) {
            logger.warn(prefix + "unknown source " + source + ".  Bailing out.");
            return;
        }
        DistributionSourceInfo savedSource = sources.get(key);
        for (DistributionTargetInfo target : savedSource.getTargets()) {
            // Targets are matched with contains, so DistributionTargetInfo equality decides which
            // stored targets change.
            if (targets.contains(target)) {
                target.setSchedule(schedule);
                DistributionManager.getInstance().updateSnapMirrorSchedule(
                        source,
                        target);
            }
        }
        saveDistributions(sources);
        logger.debug(prefix + "exit");
    }

    /**
     * Entries are keyed by getHost(), so this removes only an entry stored under exactly this
     * string; a missing key is ignored, but the file is still rewritten.
     */
    public void removeVCenterWithIPAddress(String ip) throws ZapiException {
        logger.debug("Enter removeVCenterWithIPAddress: " + ip);
        Map<String, VMWareSession> vcs = getVCentersMap();
        vcs.remove(ip);
        saveVCenters(vcs);
        logger.debug("Exit removeVCenterWithIPAddress.");
    }

    private void saveVCenters(Map<String, VMWareSession> vCenters) {
        logger.debug("Enter saveVCenters.");
        try {
            writeSerializedObject("vcenters.ser", vCenters);
            logger.debug("Exit saveVCenters.");
        } catch (IOException ex) {
            logger.error("saveVCenters failed with IOException.", ex);
        }
    }

    /**
     * Finds NFS datastores that can act as SnapMirror sources. Under CONTROLLER_SYNC, controllers
     * are first reduced to 7-mode ones with snapmirror and nfs licenses and available SnapMirror.
     * Then one task per accessible NFS datastore runs on a pool of 10 threads and matches that
     * datastore against each remaining controller.
     */
    public Set<DistributionSourceInfo>
            getDistributionSources(VMWareSession session) throws ZapiException {
        String prefix = "getDistributionSources(" + session.getHost() + "): ";
        logger.debug(prefix + "enter");
        Set<DistributionSourceInfo> sources =
                new TreeSet<DistributionSourceInfo>();
                 ServiceInstance si = getServiceInstance(session);

                 VMWareSession vmwareSession;

        // In hosted mode each source carries a session built from the configured vSphere URL and
        // credentials; otherwise the caller's session is stored as is.
        if (session.isHostedMode()) {
            VSphereConfiguration vsphereConfig =
                    spContext.getVSphereConfiguration();
             vmwareSession = new VMWareSession(session.getMoref(),
                    vsphereConfig.getServiceURL().toString(),
                    session.getSessionID());
            vmwareSession.setVCUser(vsphereConfig.getUsername());
            vmwareSession.setVCPass(vsphereConfig.getPassword());
        } else {
            vmwareSession = session;
        }

         int taskCount = 0;
         // A fixed pool of 10 named threads; each task checks one datastore against all filtered
         // controllers.
         final ExecutorService execService = Executors.newFixedThreadPool(10,
                                                                          new Utils2.KaminoThreadFactory(
                                                                                  "GetDistributionSourcesPool"));
         final ExecutorCompletionService<Set<DistributionSourceInfo>>
                 completionService = new ExecutorCompletionService<Set<DistributionSourceInfo>>(
                 execService);
         // Filtered before any task is submitted, so the tasks only read this set.
         final Set<ProvisioningController> controllers
                 = new HashSet<ProvisioningController>(getControllers().values());
        Iterator<ProvisioningController> iterator = controllers.iterator();
        synchronized (CONTROLLER_SYNC) {
            while (iterator.hasNext()) {
                final ProvisioningController provController = iterator.next();
                String name = provController.getName();
                // Cluster-mode controllers are removed before the cast to NtapFiler below.
                if (provController.isClusterMode()) {
                    iterator.remove();
                    continue;
                }
                NtapFiler ntapFiler = (NtapFiler) provController.getModel();
                Set<String> licenses;
                try {
                    // Licenses are refreshed one controller at a time; a refresh failure removes
                    // that controller.
                    ControllerManagerInstance.getInstance().updateController(
                            ntapFiler.getId(),
                            ControllerManagerInstance.Resources.LICENSES);
                    licenses = ntapFiler.getLicenses();
                } catch (Exception ex) {
                    logger.error("Could not load licenses for " + name);
                    iterator.remove();
                    continue;
                }
                if (!licenses.contains("snapmirror")) {
                    logger.warn(prefix + "SnapMirror is not licensed on " +
                            name + ", skipping");
                    iterator.remove();
                    continue;
                }
                if (!licenses.contains("nfs")) {
                    logger.warn(prefix + "NFS is not licensed on " + name +
                            ", skipping");
                    iterator.remove();
                    continue;
                }
                try {
                    // SnapMirror availability is checked after the licenses; an error during the
                    // check also removes the controller.
                    if (!controllerManager.isSnapMirrorAvailable(ntapFiler
                            .getId())) {
                        logger.debug(prefix + name +
                                "'s SnapMirror is not available.");
                        iterator.remove();
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    iterator.remove();
                }
            }
        }
        try {
            logger.debug(prefix + "getting datastores...");
            // A null datacenter lists datastores from the whole inventory.
            List<Datastore> datastores = DatastoreUtil.getDatastores(si, null);
            logger.debug(prefix + "found " + datastores.size()
                    + " datastores");

            for (final Datastore ds : datastores) {
                logger.debug(prefix + "checking " + ds.getName());
                final DatastoreInfo dsInfo = ds.getInfo();
                // Only NAS datastores that vCenter reports as accessible get a task.
                if (!(dsInfo instanceof NasDatastoreInfo)) {
                    logger.debug(prefix + ds.getName() + " is not NFS, skipping");
                } else if (!ds.getSummary().isAccessible()) {
                    logger.debug(prefix + ds.getName() + " is not accessible, skipping");
                } else {
                    // for each datastore get the ntap filer that owns it
                    Callable<Set<DistributionSourceInfo>> task =
                            new Callable<Set<DistributionSourceInfo>>() {
                                // Checks this datastore against each controller; several
                                // controllers may claim it, each adding its own source.
                                public Set<DistributionSourceInfo> call()
                                        throws Exception {
                                    Set<DistributionSourceInfo> dsis =
                                            new HashSet<DistributionSourceInfo>();
                                    for (ProvisioningController provController :
                                            controllers) {
                                        NtapFiler ntapFiler = (NtapFiler) provController.getModel();
                                        NasDatastoreInfo nasdsInfo =
                                                (NasDatastoreInfo) dsInfo;
                                        String ip = nasdsInfo.getNas().getRemoteHost();
                                        String vol = DatastoreUtil
                                                .getDSVolumeName(ntapFiler,
                                                        nasdsInfo);
                                        // Ownership is decided from the NFS server name or address
                                        // together with the volume name.
                                        boolean dsOnFiler = ntapFiler.owns(ip, vol);
                                        logger.debug(prefix + "Checking if " +
                                                ds.getName() + " is on " +
                                                ntapFiler.getName() + ": " +
                                                dsOnFiler);
                                        if (dsOnFiler) {
                                            // check if it is already a SM destination
                                            if (controllerManager
                                                    .isSnapMirrorDestination(
                                                            ntapFiler.getId(),
                                                            vol)) {
                                                logger.warn(prefix +
                                                        ntapFiler
                                                                .getConnectIpAddress() +
                                                        ":" + vol +
                                                        " is a SM destination; it cannot be used as a SM source.");
                                                // Only this controller's source is skipped; the
                                                // remaining controllers are still checked for the
                                                // same datastore.
                                                continue;
                                            }
                                            // Builds the plugin datastore with name, moref, URL
                                            // and NFS type, and the NAS capacity as total space.
                                            com.soltevo.kamino.data.Datastore kds = new com.soltevo.kamino.data.Datastore(
                                                    nasdsInfo.getName(),
                                                    VcInventory.getMoRef(ds
                                                            .getMOR()),
                                                    nasdsInfo.getUrl(),
                                                    DatastoreType.NFS);
                                            kds.setTotalSpace(nasdsInfo
                                                    .getNas()
                                                    .getCapacity());

                                            InetAddress remoteHost = IPAddressUtil
                                                    .getInetAddress(nasdsInfo
                                                            .getNas()
                                                            .getRemoteHost());
                                            // The source ID joins the NFS server's resolved IP
                                            // address and the remote path with a colon, so an
                                            // export mounted by a name that resolves to that IP
                                            // gets the same ID as one mounted by the IP.
                                            String key = remoteHost
                                                    .getHostAddress()
                                                    + ":"
                                                    + nasdsInfo.getNas()
                                                    .getRemotePath();
                                            DistributionSourceInfo info =
                                                    new DistributionSourceInfo(
                                                            vmwareSession,
                                                            provController,
                                                            kds, vol);
                                            info.setId(key);

                                            dsis.add(info);
                                            logger.debug(prefix
                                                    + "building new distribution source: "
                                                    + info);
                                        }
                                    }
                                    return dsis;
                                }
                            };
                    // taskCount equals the number of submitted tasks, so the loop below takes
                    // exactly that many results.
                    taskCount++;
                    completionService.submit(task);
                }
            }
        } catch (RemoteException re) {
            // A vCenter error while listing datastores aborts the whole call.
            logger.error(prefix + re.getMessage(), re);
            throw new ZapiException(re);
        } finally {
            // already submitted tasks still run to completion
            execService.shutdown();
        }
        // A failing task is logged and skipped; the others' results are still merged, and the
        // TreeSet drops sources that compare equal.
        for (int i = 0; i < taskCount; i++) {
            try {
                sources.addAll(completionService.take().get());
            } catch (Exception e) {
                logger.error(prefix + e.getMessage(), e);
            }
        }
        logger.debug(prefix + sources.size() +
                " NFS datastores are usable as sources");
        logger.debug(prefix + "exit");
        return sources;
    }

    /**
     * Returns candidate SnapMirror destinations for source: 7-mode controllers with a suitable
     * aggregate, snapmirror and nfs licenses, the same ONTAP version string as the source, and
     * available SnapMirror. A null aggrType returns an empty set. The source controller is not
     * excluded.
     */
    public Set<ProvisioningController> getDistributionControllers(ProvisioningController source, String aggrType, Long maxAggrSize) throws ZapiException {
		String prefix = "getDistributionFilers(" + source.getName() + ", " + aggrType + ", " + maxAggrSize + "): ";
		logger.debug(prefix + "enter with Source=" + source.getName() + " aggrType = " + aggrType + " maxAggrSize = " + maxAggrSize );
		Set<ProvisioningController> provisioningControllers = new HashSet<ProvisioningController>();
		if (aggrType == null) {
			logger.warn(prefix + "Unable to look for controllers with aggrType of null.  Perhaps this is a direct connect filer.");
		}
		else {
			synchronized (CONTROLLER_SYNC) {

				provisioningControllers = getControllersWithAggregates(aggrType, maxAggrSize);
				
				Iterator<ProvisioningController> pcIterator = provisioningControllers.iterator();

				String sourceVersion = source.getModel().getVersion();
				while (pcIterator.hasNext()) {
					ProvisioningController provController = pcIterator.next();
					NtapFiler ntapFiler = (NtapFiler)provController.getModel();
					// Uses the licenses refreshed inside getControllersWithAggregates.
					Set<String> licenses = ntapFiler.getLicenses();
					if (!licenses.contains("snapmirror")) {
						logger.warn(prefix + "SnapMirror is not licensed on " + ntapFiler.getName() + ", skipping");
						pcIterator.remove();
						continue;
					}

					if (!licenses.contains("nfs")) {
						logger.warn(prefix + "NFS is not licensed on " + ntapFiler.getName() + ", skipping");
						pcIterator.remove();
						continue;
					}

					// Versions must match as exact strings.
					if (sourceVersion.equals(ntapFiler.getVersion()) == false) {
						logger.warn(prefix + "OnTap version from " + ntapFiler.getName() + ":" + ntapFiler.getVersion() + " does not match " + sourceVersion);
						pcIterator.remove();
						continue;
					}
					try {
						if (! controllerManager.isSnapMirrorAvailable(ntapFiler.getId()) ) {
							logger.debug(prefix + ntapFiler.getName() + "'s SnapMirror is not available.");
							pcIterator.remove();
						}
					}catch (Exception e) {
						logger.error(e.getMessage(), e);
						pcIterator.remove();
					}
				}
			}
		}
		logger.debug(prefix + "exit");
		return provisioningControllers;
	}

    /**
     * Loads the VM's files and marks each whose name contains any name VcInventory reports as
     * punchable for the raw controllers. Example: a punchable name vm1-flat.vmdk marks the file
     * vm1/vm1-flat.vmdk. ZapiException passes through; anything else is wrapped.
     */
    public com.soltevo.kamino.data.VirtualMachine getVirtualMachineReclaimSpaceInfo (VMWareSession session) throws ZapiException {
		logger.debug("Enter getVirtualMachineReclaimSpaceInfo");
		try {
			ServiceInstance si = getServiceInstance(session);
			VirtualMachine vm = (VirtualMachine) VcInventory.getMo(si, session.getMoref());
			com.soltevo.kamino.data.VirtualMachine source = getTemplateInfo(session, session.getMoref(), null);
			List<NtapController> controllers = new ArrayList<NtapController>(
					getRawControllers().values());
			// Punchable names are computed from the vCenter VM and all raw controllers.
			List<String> punchableFileNames = VcInventory.getPunchableFileNames(vm, controllers);
			for (VirtualMachineFile file : source.getFiles()) {
				for(String punchableName : punchableFileNames) {
					if( file.getName().contains(punchableName)) {
						file.setPunchable(true);
					}
				}
			}
			logger.debug("Exit getVirtualMachineReclaimSpaceInfo");
			return source;
		} catch (ZapiException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error("getVirtualMachineReclaimSpaceInfo: caught exception.  Message will be added to ZapiException and thrown.", ex);
			throw new ZapiException(ex);
		}
	}

    /**
     * Finds the controller owning the session's NFS or NFS41 datastore and checks MODIFY_STORAGE.
     * A datastore of another type throws code 19 at the first controller checked, and that reaches
     * the caller, as do codes 3 and 20; authorization failures give 17; no owner gives 8. Only the
     * controller is set on the result.
     */
    public Result getDatastoreReclaimSpaceInfo (VMWareSession session) throws ZapiException {
		logger.debug("Enter getDatastoreReclaimSpaceInfo");
		Result result = new Result();
		boolean authenticationError = false;

		ServiceInstance si = getServiceInstance(session);
		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		//find controller which is a match

		Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());
		String dsName = ds.getSummary().getName();

		for (NtapController controller : getRawControllers().values()) {
			ProvisioningController provController = cmi.getController(controller.getId());
			try {
				if( ! "NFS".equals(ds.getSummary().getType()) && ! "NFS41".equals(ds.getSummary().getType())) {
					throw new ZapiException(19);
				}
				String volumeName = DatastoreUtil.getDSVolumeName(controller, (NasDatastoreInfo) ds.getInfo());

				// Refreshes the volume before ownership is checked.
				controllerManager.updateVolume(controller.getId(), volumeName);

				if (controller.owns(volumeName)) {
					if (!provController.getPrivileges().contains(ProvisioningPrivilege.MODIFY_STORAGE.getId())) {
						throw new ZapiException(20, provController.getUsername());
					}
					result.setController(provController);
					break;
				}
			} catch (ZapiException ex) {
				if (ex.getExceptionType() == 3
						|| ex.getExceptionType() == 20
						|| ex.getExceptionType() == 19) {
					throw ex;
				} else {
					String exceptMess = ex.getMessage();
					if(exceptMess.contains("Authorization failed")){
						logger.debug(controller.getName() + " cannot be authenticated.  Perhaps the password has changed.");
						authenticationError = true;
					}
					logger.debug("Unable to load volume for datastore (" + dsName + ") on filer (" + controller.getName() + ")");
				}
			} catch (Exception ex) {
				logger.debug("Unable to load volume for datastore (" + dsName + ") on filer (" + controller.getName() + ")");
				logger.debug("Received an exception other than ZapiException", ex);
			}
		}

		if (authenticationError) {
			throw new ZapiException(17);
		}

		if (result.getController() == null) {
			logger.debug("The datastore is not on netapp storage");
			logger.debug("Exit getDatastoreReclaimSpaceInfo.");
			throw new ZapiException(8);
		}


		logger.debug("Exit getDatastoreReclaimSpaceInfo");
		return result;
	}

    /**
     * Asks DatastoreUtil for the punchable VMs on the session's datastore for this controller. Not
     * owning the datastore or failing to build DatastoreUtil gives code 8; other exceptions are
     * wrapped in ZapiException.
     */
    public Result getPunchableVMs (VMWareSession session, ProvisioningController controller) throws ZapiException {
		logger.debug("Enter getPunchableVMs.");
		Map<String, com.soltevo.kamino.data.VirtualMachine> punchableMap = null;

		ServiceInstance serviceInst = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);
		NtapController ntapController = controller.getModel();
		logger.debug("building DatastoreUtil with controller info: " + ntapController.getName());

		DatastoreUtil du = null;
		try {
			du = new DatastoreUtil(vcConnection, ntapController, session.getMoref());
		} catch (IllegalStateException e) {
			logger.error("IllegalStateException creating DatastoreUtil", e);
		} catch (RemoteException e) {
			logger.error("RemoteException creating DatastoreUtil", e);
		}
		logger.debug("finished building DatastoreUtil" );

		if(du != null) {
			try {
				punchableMap = du.getPunchableVMs();
			} catch (IllegalStateException ex) {
				// Datastore is not owned by controller
				logger.debug(ntapController.getName() + " didn't own " + session.getMoref());
			} catch (ZapiException ex) {
					// Only an Authorization failed message becomes code 17; other ZapiExceptions
					// pass through unchanged.
					if (ex.getMessage() != null && ex.getMessage().contains("Authorization failed")) {
						throw new ZapiException(17);
					}
					throw ex;
			} catch (Exception ex) {
					throw new ZapiException(ex);
			} finally {
				vcConnection.cleanUp();
			}

			if(punchableMap != null) {
				logger.debug("Exit getPunchableVMs.");
				Result result = new Result();
				result.setVms(Lists.newArrayList(punchableMap.values()));
				return result;
			}
		}

		logger.debug("The datastore is not on netapp storage");
		logger.debug("Exit getPunchableVMs.");
		throw new ZapiException(8);
	}

    /**
     * Reclaims space inside one VM under a RECLAIM_SPACE lock on its moref, using all raw
     * controllers. Only lock contention and ZapiException reach the caller; other failures are
     * logged.
     */
    public void reclaimSpace (VMWareSession session) throws ZapiException {
		logger.debug("Enter reclaimSpace (VirtualMachine)");
		ServiceInstance si = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(si);
		Set<String> morefs = Sets.newHashSet(session.getMoref());
		morefs.add(session.getMoref());
		ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.RECLAIM_SPACE, session, morefs);
		try {
			lock.acquire();
			List<NtapController> controllers = new ArrayList<NtapController>(
					getRawControllers().values());
			VcInventory.punchVM(si, session.getMoref(), controllers);
		} catch(AcquireLockException ex) {
			throw new ZapiException(28);
		} catch (ZapiException ex) {
			logger.error("Unable to reclaim space", ex);
			throw ex;
		} catch (IllegalStateException e) {
			logger.error("IllegalStateException: " + e.getMessage());
		} catch (RemoteException e) {
			logger.error("RemoteException creating DatastoreUtil", e);
		} catch (Exception ex) {
			logger.error("reclaimSpace failed with Exception.", ex);
		} finally {
			lock.release();
			vcConnection.cleanUp();
		}
		logger.debug("Exit reclaimSpace.");
	}

    /**
     * Reclaims space for every VM on the session's datastore: locks the datastore and its VMs,
     * shuts down the powered-on VMs, punches through DatastoreUtil, then powers those VMs back on
     * in finally. Lock contention gives code 28 and ZapiException is rethrown; other failures are
     * logged.
     */
    public void reclaimSpace (VMWareSession session, ProvisioningController provController) throws ZapiException {
		logger.debug("Enter reclaimSpace (Datastore).");
		NtapController ntapController = provController.getModel();
		logger.debug("building DatastoreUtil with controller info: " + ntapController.getName());



		ServiceInstance si = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(si);
		Set<String> morefs = Sets.newHashSet(session.getMoref());
		Datastore datastore = (Datastore) VcInventory.getMo(si, session.getMoref());
		if (datastore != null) {
			for(VirtualMachine vm : datastore.getVms()) {
				morefs.add(VcInventory.getMoRef(vm.getMOR()));
			}
		}
		ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.RECLAIM_SPACE, session, morefs);
		List<com.soltevo.kamino.data.VirtualMachine> previouslyPoweredOnVMs = null;
		try {
			// After the lock, the powered-on VMs are shut down and their list kept; if the
			// shutdown itself throws, the list stays null and finally powers nothing back on.
			lock.acquire();
			//this shuts down the VMs and then powers them back up
			previouslyPoweredOnVMs = VcInventory.shutDownGuestOsAndVm(si, datastore, VirtualMachinePowerState.poweredOff);
			DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, session.getMoref());
			logger.debug("finished building DatastoreUtil" );
			du.punchVMs();
		} catch(AcquireLockException ex) {
			throw new ZapiException(28);
		} catch (ZapiException ex) {
			logger.error("Unable to reclaim space", ex);
			throw ex;
		} catch (IllegalStateException e) {
			logger.error("IllegalStateException creating DatastoreUtil", e);
		} catch (RemoteException e) {
			logger.error("RemoteException creating DatastoreUtil", e);
		} catch (Exception ex) {
			logger.error("reclaimSpace failed with Exception.", ex);
		} finally {
			// The VMs shut down above are powered back on whether or not punching succeeded.
			if (previouslyPoweredOnVMs != null) {
				try {
					// A power-on failure is logged so the lock and the connection are still
					// released.
					VcInventory.powerVms(si, previouslyPoweredOnVMs, VirtualMachinePowerState.poweredOn);
				} catch (Exception ex) {
					logger.error("Unable to power the virtual machines back on", ex);
				}
			}
			lock.release();
			vcConnection.cleanUp();
		}
		logger.debug("Exit reclaimSpace (Datastore).");
	}

    /**
     * Reads the user preference that controls whether alignment is checked.
     */
    public boolean shouldCheckAlignment () {
		return UserPreferences.getInstance().checkAlignment();
	}

    /**
     * Logs in with the configured vSphere account, not the session, and checks alignment for the
     * session's moref against all raw controllers through VcInventory. A login failure and any
     * non-ZapiException are wrapped in ZapiException.
     */
    public Map<String, Boolean>checkAlignment (VMWareSession session) throws ZapiException {
		logger.debug("Enter checkAlignment");
		VSphereConfiguration config = spContext.getVSphereConfiguration();
		// connection needs serviceURL and username/passwd
		ServiceInstance si;
		String vcPassword;
		try {
			logger.debug("Building the ServiceInstance with url (" + config.getServiceURL() + ") and username (" + config.getUsername() + ")");
			// A new login on every call; the configured password is also handed to VcInventory for
			// the alignment work.
			si = new ServiceInstance(config.getServiceURL(), config.getUsername(), config.getPassword(), false);
			vcPassword = config.getPassword();
		} catch (Exception ex) {
			logger.error("Failed to build the ServiceInstance", ex);
			throw new ZapiException(ex);
		}
		
		Map<String, Boolean>returnMe;
		try {
			List<NtapController> controllers = new ArrayList<NtapController>(
					getRawControllers().values());
			returnMe = VcInventory.checkAlignment(si, session.getMoref(), controllers, vcPassword);

		} catch (ZapiException ex) {
			logger.error("Unable to check alignment", ex);
			throw ex;
		} catch (Exception ex) {
			logger.error("Exception creating DatastoreUtil", ex);
			throw new ZapiException(ex);
		}
		logger.debug("Exit checkAlignment");
		return returnMe;
	}

    /**
     * The session moref must name a host; returns its datastores as morefs built by
     * VcInventory.getMoRef, and wraps a RemoteException.
     */
    public List<String> getMountedDatastoresMorefOnHost (VMWareSession session) throws ZapiException {
		logger.info("getMountedDatastoresMorefOnHost - starts.");
		ServiceInstance si = getServiceInstance(session);
		HostSystem hs = (HostSystem) VcInventory.getMe(si, session.getMoref());

		logger.debug("getMountedDatastoresMorefOnHost  - Attempting to find mountable datastores for host: " + hs.getName());
		List<String> dsMorefs = Lists.newArrayList();
		try {
			for(Datastore ds : hs.getDatastores()) {
				dsMorefs.add(VcInventory.getMoRef(ds.getMOR()));
			}
		} catch (RemoteException ex) {
			logger.error("Failed to build the host datastores", ex);
			throw new ZapiException(ex);
		}
		logger.debug("getMountedDatastoresMorefOnHost - finished. Total datastores mounted: " + dsMorefs.size());
		return dsMorefs;
	}

    /**
     * Lists datastores in the host's datacenter that the host does not mount yet, that are
     * accessible, and whose VMFS major version the host supports. Each carries its owning
     * controller ID when one is found and the host's cluster name when it is mounted in that
     * cluster.
     */
    public List<com.soltevo.kamino.data.Datastore> getMountableDatastores (VMWareSession session) throws ZapiException {
		logger.debug("Enter getMountableDatastores");
		List<com.soltevo.kamino.data.Datastore> datastores = Lists.newArrayList();

		ServiceInstance si = getServiceInstance(session);
		HostSystem hs = (HostSystem) VcInventory.getMe(si, session.getMoref());
		Datacenter datacenter = VcInventory.getDatacenter(hs);
		logger.debug("Datastore's datacenter: " + datacenter.getName());

		logger.debug("Attempting to find mountable datastores for host: " + hs.getName());
		List<String> dsMorefs = Lists.newArrayList();
		try {
			for(Datastore ds : hs.getDatastores()) {
				dsMorefs.add(VcInventory.getMoRef(ds.getMOR()));
			}
		} catch (RemoteException ex) {
			logger.error("Failed to build the host datastores", ex);
			throw new ZapiException(ex);
		}
		String clusterName = null;
		if (hs.getParent() instanceof ClusterComputeResource) {
			clusterName = ((ClusterComputeResource) hs.getParent()).getName();
			
		} 
		try {
			// initStorageDeviceInfoCache is paired with flushStorageDeviceInfoCache in finally, so
			// the cache lives only for this scan.
			DatastoreUtil.initStorageDeviceInfoCache();
			Map<String, com.soltevo.kamino.data.Datastore> datastoreMap = Maps.newHashMap();
			List<NtapController> controllers = new ArrayList<NtapController>(
					getRawControllers().values());

			Set<String> exportedIps = new HashSet<String>();
			
			// The major version is the first character only. Example: host 6.7.0 gives 6; a VMFS
			// 5.81 datastore gives 5 and is offered, while a VMFS 6.82 datastore is not offered to
			// a 5.5 host.
			int esxHostMajorVersion = Integer.parseInt(hs.getConfig().getProduct().getVersion().substring(0, 1));
			for (Datastore ds : DatastoreUtil.getDatastores(si, datacenter)) {
				int myDatastoreVersion = 0;
				String dsMoref = VcInventory.getMoRef(ds.getMOR());

				if (dsMorefs.contains(dsMoref)) {
					// If the datastore is already attached to the host, ignore it.
					continue;
				}
				
				com.soltevo.kamino.data.Datastore datastore;
				if (datastoreMap.containsKey(dsMoref)) {
					datastore = datastoreMap.get(dsMoref);
				} else {

					if (ds.getInfo() instanceof VmfsDatastoreInfo) {
						VmfsDatastoreInfo dsIn = (VmfsDatastoreInfo)ds.getInfo();
						HostVmfsVolume vmfsIn = dsIn.getVmfs();
						myDatastoreVersion = Integer.parseInt(vmfsIn.getVersion().substring(0, 1));
					} else {
							//nfs datastores are not versioned, so assume they are reachable by all hosts
							myDatastoreVersion = esxHostMajorVersion;
					}
					
					datastore = DatastoreUtil.buildDatastore(si, dsMoref);
					// Owner lookup against all raw controllers; a datastore on no known controller
					// keeps no filer ID but can still be listed.
					NtapController owner = DatastoreUtil.getControllerForDatastore(si, ds, controllers);
					if (owner != null) {
						datastore.setFilerId(owner.getId());
					}
					datastoreMap.put(dsMoref, datastore);
				}
				
				logger.debug(String.format("Checking if datastore named %s is available for mounting", datastore.getName()));
				// Inaccessible datastores are skipped after being built and cached.
				if (! datastore.isAccessible()) {
					continue;
				}
				
				// The cluster name is set only when some host mounting the datastore belongs to a
				// cluster with the same name.
				boolean isInCluster = isDatastoreInCluster(si, ds.getHost(), clusterName);
				if (isInCluster) {
					datastore.setClusterName(clusterName);
				} 
				
				if (esxHostMajorVersion >= myDatastoreVersion) {
					// only datastores whose version the host supports
					datastores.add(datastore);
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to build the datastores", ex);
			throw new ZapiException(ex);
		} finally {
			DatastoreUtil.flushStorageDeviceInfoCache();
		}
		logger.debug("Exit getMountableDatastores");
		return datastores;
	}

    /**
     * Mounts volName as an NFS datastore through DatastoreUtil, refreshes the volume, finds the
     * resulting datastore in the session's datacenter and, with a podMoref, moves it into that
     * storage pod. Returns the MOR value without its type prefix. A failed pod move is only
     * logged; other exceptions are rethrown.
     */
    public String mountFGdatastore(VMWareSession session, String filerId,
			String volName, DatastoreProtocol protocol, String podMoref) throws Exception {
		logger.debug("mountFGdatastore: Started.");

		ServiceInstance si = getServiceInstance(session);
		VcConnectionManager vcConnection = new VcConnectionManager(si);

		try {			
			Datacenter datacenter = VcInventory.getDatacenter(VcInventory.getMe(
					vcConnection.getServiceInstance(), session.getMoref()));
			Map<String, NtapController> controllers = getRawControllers();
			NtapController controller = controllers.get(filerId);
			// NFS is fixed as the DatastoreUtil protocol; the protocol argument goes to the mount
			// call itself.
			DatastoreUtil du = new DatastoreUtil(vcConnection, controller, session.getMoref(), DatastoreProtocol.NFS, true);
			du.mountFGDatastores(volName, protocol);
			// Refreshes the mounted volume in the controller model before the datastore is looked
			// up.
			controllerManager.updateVolume(controller.getId(), volName);

			Datastore datastore = null;
			datastore = DatastoreUtil.getDatastoreMountedAsVolume(volName, controller, datacenter);

			logger.debug("mountFGdatastore: Finished.");
			if (podMoref != null) {
				logger.debug("found podMoref as " + podMoref);
				try {
					// The pod moref must resolve to a Folder; the datastore is moved into it by a
					// vCenter task.
					Folder storagePod = (Folder) VcInventory.getMo(si, podMoref);
					logger.debug("storage pod as " + storagePod);
					ManagedEntity[] entities = new ManagedEntity[1];
					entities[0] = (ManagedEntity) datastore;
					Task task = storagePod.moveIntoFolder_Task(entities);
					VcInventory.waitOnTask(task);
					// Success is checked after waiting for the task; a failed state only logs the
					// reason.
					if (task.getTaskInfo().getState().equals(TaskInfoState.success)) {
						logger.debug(String.format("Added datastore %s to datastore cluster", datastore.getName()));
					} else {
						logger.error(String.format("Failed to add datastore to datastore cluster: %s",VcInventory.getReason(task.getTaskInfo())));
					}
				} catch (RemoteException ex) {
					logger.error("Unable to add datastore to storage pod", ex);
				}
			} 
			return datastore.getMOR().get_value();

		} catch (Exception ex) {
			logger.error("mountDatastores failed with Exception.", ex);
			throw ex;
		}

	}

    
    
    /**
     * Mounts the datastores on a host.
     *
     * @param session - the session containing the host
     * @param datastores - a set of datastores to be mounted
     * @return MountTraditionalDatastoreResponse
     */
    public MountTraditionalDatastoreResponse mountDatastores(VMWareSession session, Set<com.soltevo.kamino.data.Datastore> datastores)
            throws ZapiException, ApiException {

        // Mounts the datastores on the session's host under a MOUNT lock over the host and every
        // datastore, grouped by controller, all reporting to one vCenter mount task.
        // Per-controller results are merged into one failed flag and one map of reasons. Every
        // error fails the task: lock contention gives ZapiException(28); ZapiException,
        // RemoteException and IllegalStateException become ApiException with the mount error code;
        // other exceptions are rethrown.
        logger.debug("Enter mountDatastores.");

        MountTraditionalDatastoreResponse resMain = new MountTraditionalDatastoreResponse();

        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        // The task is created before the lock is taken, so it exists even when locking fails and
        // is then failed.
        Task createDatastoreMountTask = createDatastoreMountTask(vcConnection, session.getMoref(), /*isFgWorkflow*/false);
        
        // Collect the morefs of the host and all datastores to be locked.
        Set<String> morefs = Sets.newHashSet(new String[]{session.getMoref()});

        Set<String> names = Sets.newHashSet();
        
        String securityType = null;
        for (com.soltevo.kamino.data.Datastore datastore : datastores) {
            logger.debug(datastore.getMor() + ", " + datastore.getName() + ", " + datastore.getSecurityType());
            morefs.add(datastore.getMor());
            names.add(datastore.getName());
            
            // All selected datastores should have the same value for securityType, so I'm really only taking the 
            // first one I come to and ignoring all others.
            if(securityType == null){
                securityType = datastore.getSecurityType();
            }
        }

        logger.debug("Attempting to mount the following datastores: " + Joiner.on(" | ").join(names));

        ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.MOUNT, session, morefs);

        try {
            lock.acquire();

            // Group datastores by controller.
            ArrayListMultimap multimap = ArrayListMultimap.create();
            // Keys are filer IDs; each group is handed to one DatastoreUtil.
            for (com.soltevo.kamino.data.Datastore datastore : datastores)
                multimap.put(datastore.getFilerId(), datastore);

            Map<String, NtapController> controllers = getRawControllers();

            List<MountTraditionalDatastoreResponse> datastoreResponsesError = new ArrayList<MountTraditionalDatastoreResponse>();
            for (Object identifier : multimap.keySet()) {
                NtapController controller = controllers.get((String) identifier);

                // ISCSI is passed as the DatastoreUtil protocol for each group, and the one
                // security type chosen above applies to all controllers.
                DatastoreUtil du = new DatastoreUtil(vcConnection, controller, session.getMoref(), DatastoreProtocol.ISCSI, true, securityType);

                // Each call returns a response with its own failure list; the responses are merged
                // after the loop.
                MountTraditionalDatastoreResponse res = du.mountDatastores(Lists.newArrayList(multimap.get(identifier)), createDatastoreMountTask);
                datastoreResponsesError.add(res);

            }
            boolean oneFailed = false;
            Map<String, String> failedDatastoresWithReason = new HashMap<String, String>();
            for (MountTraditionalDatastoreResponse res : datastoreResponsesError) {
                if (res.isAtleastOneDatastoreMountFailed()) {
                    oneFailed = true;
                    if (res.getFailedDatastoresWithReason() != null) {
                        failedDatastoresWithReason.putAll(res.getFailedDatastoresWithReason());
                    }
                }
            }
            resMain.setAtleastOneDatastoreMountFailed(oneFailed);
            resMain.setFailedDatastoresWithReason(failedDatastoresWithReason);

        } catch (AcquireLockException ex) {
            logger.error("Lock acquire exception ", ex);
            VcInventory.failTask(createDatastoreMountTask, ex, ex.getLocalizedMessage());
            throw new ZapiException(28);
        } catch (ZapiException ex) {
            logger.error("Unable to mount datastores", ex);
            VcInventory.failTask(createDatastoreMountTask, ex, ex.getLocalizedMessage());
            throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), ex.getLocalizedMessage());
        } catch (RemoteException e) {
            logger.error("RemoteException creating DatastoreUtil", e);
            VcInventory.failTask(createDatastoreMountTask, e, e.getLocalizedMessage());
            throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException creating DatastoreUtil", e);
            VcInventory.failTask(createDatastoreMountTask, e, e.getLocalizedMessage());
            throw new ApiException(NvpfApplicationErrorCodes.MountDatastoreError.errorCodeLevel(), e.getLocalizedMessage());
        } catch (Exception ex) {
            logger.error("mountDatastores failed with Exception.", ex);
            VcInventory.failTask(createDatastoreMountTask, ex, ex.getLocalizedMessage());
            throw ex;
        } finally {
            logger.info("Lock releasing..");
            lock.release();
            vcConnection.cleanUp();
        }
        logger.debug("Exit mountDatastores.");
        return resMain;
    }


    /**
     * Creates a DATASTORE_MOUNT_TASK_ID task on a datacenter and sets it running. In the FlexGroup
     * flow the datacenter is that of any entity; otherwise moref must name a host and the host's
     * datacenter is used. Returns null when vCenter creates no task.
     */
    private Task createDatastoreMountTask(VcConnectionManager vcConnection, String moref, boolean isFgWorkflow) throws ZapiException, ApiException {
        ServiceInstance serviceInst = vcConnection.getServiceInstance();
        Task datastoreMountTask = null;
        TaskInfo datastoreMountTaskInfo;
        ManagedEntity me = VcInventory.getMe(serviceInst, moref);
        Datacenter datacenter;
        if (isFgWorkflow) {
            datacenter = VcInventory.getDatacenter(me);
        } else {
            datacenter = VcInventory.getHostDatacenter(serviceInst, (HostSystem) me);
        }
        String vcUname = serviceInst.getSessionManager().getCurrentSession().getUserName();

        ManagedObject mo = null;

        mo = datacenter; // createDatastoreMountTask is for Datacenter only
        if (mo != null) {

            datastoreMountTaskInfo = null;
            try {
                // Created for the current vCenter user and marked not cancelable.
                datastoreMountTaskInfo =
                        serviceInst.getTaskManager().createTask(datacenter, VmCloner.DATASTORE_MOUNT_TASK_ID, vcUname,
                                false);
            } catch (Exception ex) {
                logger.error("Unable to create datastore mount task.", ex);
            }

            try {
                if (datastoreMountTaskInfo != null) {
                    datastoreMountTask =
                            (Task) MorUtil.createExactManagedObject(serviceInst.getServerConnection(), datastoreMountTaskInfo.getTask());
                    if (datastoreMountTask == null) {
                        logger.debug("Exception in datastoreMountTask");
                        VcInventory.failTask(datastoreMountTask,
                                messages.getString("datastoreUtil.unableCreateDatastoreMountTask"));
                    }
                    datastoreMountTask.setTaskState(TaskInfoState.running, null, null);
                } else {
                    logger.debug("Unable to createDatastoreMountTask task.");
                }
            } catch (Exception ex) {
                logger.debug("Unable to createDatastoreMountTask." + ex.getLocalizedMessage());
                VcInventory.failTask(datastoreMountTask,
                        messages.getString("datastoreUtil.unableCreateDatastoreMountTask"));
            }
        }
        return datastoreMountTask;
    }
    
    /**
     * Sets QoS on a virtual machine
     * @param session
     * @throws ApiException
     */
    public void setVMQos(VMWareSession session, QosThroughput qosSetting) throws ApiException {
        // Applies a max-throughput QoS policy to each of the VM's virtual disk files on an NFS
        // datastore owned by a known controller. A policy named OTV_QOS plus the current
        // milliseconds is created the first time a controller appears in this call and reused for
        // its later files. Any failure becomes ApiException with the localized QoS error text.
        com.soltevo.kamino.data.VirtualMachine vm = null;
        
        // Template info for the VM itself supplies its file list and each file's datastore.
        vm = getTemplateInfo( session, session.getMoref(), null );
        
        ServiceInstance serviceInstance = getServiceInstance(session);
        Map<String, String> vserverToPolicyMap = new HashMap<String, String>(); 
        NtapQosThroughput maxThroughput = new NtapQosThroughput(qosSetting.getValue(),
                NtapQosThroughput.Unit.valueOf(qosSetting.getUnitStr()) );
        
        try {
        	
        	logger.info("Setting QoS for VM " + vm.getName());
        	
        	// A file counts as a virtual disk when its name contains .vmdk anywhere, so descriptor
        	// and flat files both qualify.
        	for(VirtualMachineFile vmf: vm.getFiles()) {
        		// Does this file represent a virtual disk?
        		if( vmf.getName().contains(".vmdk") ) {
        			com.soltevo.kamino.data.Datastore ds = vmf.getDatastore();
        			Datastore vimDatastore = (Datastore) VcInventory.getMo(serviceInstance, 
        					ds.getMor());
        			// Is this datastore NFS?   QoS will only work if the datastore is on NFS.
        			if( ds.getDatastoreType().equals(DatastoreType.NFS) ) {
        				NtapController filer = 
        						DatastoreUtil.getControllerForDatastore(serviceInstance, vimDatastore, null);
        				// Is this datastore on a NetApp storage?
        				if( filer != null ) {
        					// Create the policy if we haven't already done so for this filer, and apply
        					// it to the vmdk file.  File paths must be relative to the root of the volume
        					
        					Matcher nameMatcher = VmdkFile.vmdkFilePath.matcher(vmf.getName());
        					
        					String fileName = vmf.getName();
        					// When the pattern matches, the file is addressed as group 2, a slash,
        					// then group 3 plus .vmdk; otherwise the full name is sent unchanged.
        					if (nameMatcher.find()) {
        						fileName = nameMatcher.group(2) + "/" + nameMatcher.group(3) + ".vmdk";
        					} 
        					
        					String policyName = vserverToPolicyMap.get(filer.getId());
        					if( policyName == null) {
        						policyName = "OTV_QOS" + System.currentTimeMillis();
                                controllerManager.createQosPolicyWithMaxThroughput(filer.getId(), policyName, maxThroughput);
        						logger.info("Policy " + policyName + " created for vserver id " + filer.getId() );
        						vserverToPolicyMap.put(filer.getId(), policyName);
        					}
        					
        					
        					/* We need to determine the volume that the datastore resides on
        					 * because we need to know the path to the file relative to the 
        					 * root of the volume.
        					 */ 
        					String volumeName = DatastoreUtil.getDSVolumeName( filer, (NasDatastoreInfo) vimDatastore.getInfo());
        					
        					logger.info("Setting policy " + policyName + " on " + fileName
        							+ " in volume " + volumeName );
        					// The file path must be relative to the volume root, and the volume
        					// name comes from the datastore's NAS mount.
        					controllerManager.assignQosPolicyToFile(filer.getId(),
        							policyName,
        							volumeName,
        							fileName );
        					
        				} else {
        					logger.info("Virtual disk not on NetApp storage, skipping setting QoS: " + vmf.getName());
        				}
        			} else {
        				logger.info("Virtual disk file not on NFS, skipping setting QoS: " +  vmf.getName());
        			}
        		} else {
        			logger.info("File not a virtual disk, skipping setting QoS: " +  vmf.getName());
        		}
        	}
        } catch ( Exception ex ) {
        	logger.error("Error while setting VM QoS: " + ex.getMessage(), ex);
        	throw new ApiException( MessageFormat.format(messages.getString("serverServiceImpl.errorWhileSettingVMQoS"),ex.getMessage()));
        }
        
        return;
    }
    

    /**
     * Return true if the datastore is mounted to at least one host in a cluster
     * named clusterName.
     *
     * @param si
     * @param mounts
     * @param clusterName
     * @return
     */
    private boolean isDatastoreInCluster(ServiceInstance si, DatastoreHostMount[] mounts, String clusterName) {

        // A null cluster name comes from a host outside any cluster, so nothing can match.
        if (clusterName == null) {
            return false;
        }

        if (mounts == null) {
            logger.debug("Enable to check if datastore is in cluster named " + clusterName + ". mounts is null.");
            return false;
        }

        // Assume that if the datastore is mounted to one host in the cluster, it should
        // be mounted to all hosts in the cluster.
        for (DatastoreHostMount mount : mounts) {
            // Builds each mounting host from its MOR and compares its parent cluster's name; the
            // first match returns true.
            HostSystem host = (HostSystem) MorUtil.createExactManagedObject(si.getServerConnection(), mount.getKey());
            if (host.getParent() instanceof ClusterComputeResource) {
                String name = host.getParent().getName();
                if (clusterName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decrypts and deserializes the named resource file with a fresh decrypting cipher. A missing
     * file throws FileNotFoundException, which callers treat as no data. The result is cast
     * unchecked to the caller's type, so a mismatch appears later as ClassCastException at the
     * caller.
     */
    public <T> T readSerializedObject(String filePath) throws IOException, ClassNotFoundException {
    	File filersFile = SubPluginResourceManager.getInstance().getFileResource(filePath);
    	
    	FileInputStream fileInputStream = new FileInputStream(filersFile);
    	CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, createCipher(Cipher.DECRYPT_MODE));
    	
    	return (T)SerializationUtils.deserialize(cipherInputStream);
    }

    /**
     * Encrypts the serialized object into the named file, replacing its contents; the object must
     * be Serializable. The cipher stream has to be closed for its final padded block to reach the
     * file.
     */
    public void writeSerializedObject(String filePath, Object serializeableObject) throws IOException {
    	File outputFile = SubPluginResourceManager.getInstance().getFileResource(filePath);
    	
    	FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, createCipher(Cipher.ENCRYPT_MODE));
        SerializationUtils.serialize((Serializable)serializeableObject, cipherOutputStream);
    }

    /**
     * Used to inject a servlet context into this servlet.  Used when running in Spring
     * not as a servlet.
     * @param servletContext
     */
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Returns the servlet context if running in a servlet container.  If running
     * under Spring, return the servlet context that was injected into us.
     * @return ServletContext
     */
    @Override
    public ServletContext getServletContext() {
        // Any exception from the container lookup is ignored; without a container context the
        // injected one is returned, which is null if none was set.
        ServletContext returnMe = null;
        
        try {
            returnMe = super.getServletContext();
        } catch( Exception e ) {}
        
        if( returnMe == null ) {
            returnMe = servletContext;
        }
        
        return returnMe;
    }


    /**
     * Returns a list of delete-able VMs on a datastore if it is located on NetApp storage
     *
     * @param session - the session containing the host
     * @return Result
     */
    public Result getDestroyDatastoreVMs(VMWareSession session, ProvisioningController controller) throws ZapiException {

        // Same flow as getDestroyableVMs but asks DatastoreUtil for getDatastoreDestroyableVMs;
        // failures map to codes 17 and 8 the same way.
        logger.debug("Enter getDestroyableVMs.");
        Map<String, List<com.soltevo.kamino.data.VirtualMachine>> destroyableMap = null;
        boolean authenticationError = false;

        ServiceInstance serviceInst = getServiceInstance(session);

        DatastoreUtil du = null;

        VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);
        logger.debug("building DatastoreUtil with filerInfo: " + controller.getModel().getName());
        try {
            du = new DatastoreUtil(vcConnection, controller.getModel(), session.getMoref());
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException creating DatastoreUtil", e);
        } catch (RemoteException e) {
            logger.error("RemoteException creating DatastoreUtil", e);
        }
        logger.debug("finished building DatastoreUtil");

        if (du != null) {
            try {
                destroyableMap = du.getDatastoreDestroyableVMs();

            } catch (IllegalStateException ex) {
                // No match
                logger.debug(controller.getName() + " didn't own " + session.getMoref());
            } catch (ZapiException ex) {
                // some filers may not have proper auth credentials set
                if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(controller.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }
                logger.debug("ZapiException caught when attempting to get destroyable vms", ex);
            } finally {
                vcConnection.cleanUp();
            }


            if (destroyableMap != null) {
                Result result = new Result();

                // Only the map's first entry is used.
                result.setDatastoreName(destroyableMap.keySet().iterator().next());
                result.setVms(destroyableMap.values().iterator().next());

                logger.debug("Exit getDestroyableVMs, result = " + result.toString());
                return result;
            } else if (authenticationError) {
                throw new ZapiException(17);
            }
        }

        logger.debug("The datastore is not on netapp storage");
        logger.debug("Exit getDestroyableVMs.");
        throw new ZapiException(8);
    }

    /**
     * Returns Datastore Resizing info about a datastore.
     *
     * @param session - the session containing the host
     * @return Result
     */
    public Result getSpecificDatastoreResizeInfo(VMWareSession session) throws ZapiException {

        // Finds the owning controller for the session's datastore from cached models, without
        // refresh or privilege check, setting controller, volume and, for VMFS, the LUN and
        // datastore name. An NFS path below the volume root gives code 22. Codes 3, 20, 22 and 30
        // reach the caller; authorization failures give 17; no owner gives 8.
        logger.debug("Enter getDatastoreResizeInfo");

        Result result = new Result();
        boolean authenticationError = false;

        ServiceInstance si = getServiceInstance(session);

        Datastore ds = (Datastore) VcInventory.getMo(si, session.getMoref());
        String dsName = ds.getInfo().getName();

        ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();

        for (NtapController ntapController : getRawControllers().values()) {
            // check if the filerInfo is the one
            // connect to it and get the volume info
            // populate the result object

            ProvisioningController provController = cmi.getController(ntapController.getId());

            try {
                if (ds.getInfo() instanceof NasDatastoreInfo) {
                    // Maps the mount to a volume name using the cached model; null means this
                    // controller has no match.
                    String volumeName = DatastoreUtil.getDSVolumeName(ntapController, (NasDatastoreInfo) ds.getInfo());
                    if (volumeName == null) {
                        continue;
                    }
                    //datastores could be sub-folders of the root volume
                    if (volumeName.contains("/")) {
                        throw new ZapiException(22);
                    }

                    if (ntapController.owns(volumeName)) {
                        result.setController(provController);
                        result.setVolume((NtapVolume) ntapController.getVolumes().get(volumeName));
                    } else {
                        continue;
                    }
                } else {
                    logger.info("Checking LUN");
                    NtapLun lun = DatastoreUtil.getLun(ds, ntapController, si);
                    if (lun == null) {
                        continue;
                    } else {
                        String volumeName = lun.getVolumeName();
                        //Volume name could be VOLUME_NAME or VOLUME_NAME/QTREE_NAME
                        if (volumeName.contains("/")) {
                            // Example: vol1/qt1 becomes vol1.
                            volumeName = volumeName.split("/")[0];
                        }
                        if (ntapController.owns(volumeName)) {
                            result.setDatastoreName(dsName);
                            result.setController(provController);
                            result.setVolume((NtapVolume) ntapController.getVolumes().get(volumeName));
                            result.setLun(lun);
                            result.setDatastoreName(dsName);
                        } else {
                            continue;
                        }
                    }
                }
                break; //we have found the filer
            } catch (ZapiException ex) {
                // for these error types, bubble the error up
                if (ex.getExceptionType() == 3
                        || ex.getExceptionType() == 20
                        || ex.getExceptionType() == 22
                        || ex.getExceptionType() == 30) {
                    throw ex;
                }
                if (ex.getMessage().contains("Authorization failed")) {
                    logger.debug(ntapController.getName() + " cannot be authenticated.  Perhaps the password has changed.");
                    authenticationError = true;
                }

                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController.getName() + ")");
            } catch (Exception ex) {
                logger.debug("Unable to load volume/lun for datastore (" + dsName + ") on filer (" + ntapController.getName() + ")");
                logger.debug("Received an exception other than ZapiException", ex);
                continue;
            }
        }

        if (authenticationError) {
            throw new ZapiException(17);
        }

        //At this point (object is null) it means that the we cannot find the datastore on NetApp Storage
        if (result.getController() == null) {
            logger.debug("The datastore is not on netapp storage");
            logger.debug("Exit getDatastoreResizeInfo.");
            throw new ZapiException(8);
        }
        logger.debug("Exit getDatastoreResizeInfo");
        return result;
    }

    /**
     * Returns the hosts for destinationMoref that are enabled for kerberos.
     *
     * @param destinationMoref
     * @param protocol
     * @param kerberosAuthType
     * @param vcSession
     * @return List of hosts.
     */
    public List<EsxHost> getKerberosEnabledProvisionableHosts(String destinationMoref, String protocol, String kerberosAuthType, VMWareSession vcSession) throws ApiException {
        // Delegates to KerberosUtil with a connection manager wrapping the session's
        // ServiceInstance.
        logger.debug("ServerServiceImpl : getKerberosEnabledProvisionableHosts");
        ServiceInstance serviceInst = getServiceInstance(vcSession);
        VcConnectionManager vcConnection = new VcConnectionManager(serviceInst);
        List<EsxHost> kerberosEnabledProvisionableHosts = KerberosUtil.getKerberosEnabledHosts(destinationMoref, protocol, kerberosAuthType, vcConnection);
        return kerberosEnabledProvisionableHosts;
    }

     /**
     * Returns datastores details for given datastore morefs
     * @param datastoreMorefs
     * @param session
     * @return List of datastores.
     */
    public List<com.soltevo.kamino.data.Datastore> getDatastoresDetails(List<String> datastoreMorefs, VMWareSession session) {
        // Builds one entry per moref through DatastoreUtil.buildDatastoreOnController, keeping
        // input order; failures are not caught here.
        logger.debug("ServerServiceImpl : getDatastoresDetails");
        
        List<com.soltevo.kamino.data.Datastore> dsList = new ArrayList<>();

        ServiceInstance si = getServiceInstance(session);
        
        for (String dsMorf : datastoreMorefs) {
            com.soltevo.kamino.data.Datastore datastore = DatastoreUtil.buildDatastoreOnController(si, dsMorf);
            dsList.add(datastore);
        }
        
        logger.debug("ServerServiceImpl : getDatastoresDetails - dsList size " + dsList.size());
        
        return dsList;
     
    }
}
