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
import com.vmware.vijava.vim25.mo.ServiceInstance;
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

public class ServerServiceImpl extends HttpServlet
{
	private static final long serialVersionUID = -3098624422553890958L;

	private static Logger logger = Logger.getLogger(ServerServiceImpl.class);
	private static ResourceBundle messages = ResourceBundle
			.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

	// private static final switches for data files
	public static final String CONNECTION_BROKERS_FILE = "connectionBrokers.ser";
	public static final String BASELINES_FILE = "baselines.ser";
	public static final String VCENTERS_FILE = "vcenters.ser";
	public static final String DISTRIBUTIONS_FILE = "distributions.ser";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_ALGORITHM = "AES";
	private static final int KEY_BYTES = 16;
	private static final int IV_BYTES = KEY_BYTES;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	// timeout for a filer validation request in seconds
	private static final long TIMEOUT = 90;

	private static ControllerManager controllerManager;
	private static final Object CONTROLLER_MANAGER_LOCK = new Object();

	private final SharedSubPluginContext spContext;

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
		// Sets the static shared manager, so it replaces the instance for every ServerServiceImpl.
		ServerServiceImpl.controllerManager = controllerManager;
	}

	protected ServerServiceImpl(SharedSubPluginContext context)
	{
		super();
		this.spContext = context;
		initControllerManager();
	}

	public ServerServiceImpl()
	{
		super();

		logger.info("Connected to ServerServiceImpl");
		initControllerManager();
		logger.debug("Clearing all locks...");
		
		// Every ResourceLock is released whenever this public constructor runs.
		ResourceLock.releaseAll();

		SharedSubPluginContext context = 
				ControllerManagerInstance.getInstance().getSharedSubPluginContext();
		this.spContext = context;
	}

	// init the controllerManager instance
	private void initControllerManager()
	{
		// Lazy init under a lock so concurrent constructors create the manager only once.
		synchronized (CONTROLLER_MANAGER_LOCK)
		{
			if (controllerManager == null)
			{
				controllerManager = ControllerManagerInstance.getInstance()
						.getControllerManager();
			}
		}
	}

	private final static Object CONTROLLER_SYNC = new Object();

	private Set<ProvisioningController> getControllersWithAggregates(
			String aggrType, Long maxAggrSize) throws ZapiException
	{
		final String prefix = "getControllersWithAggregates(" + maxAggrSize
				+ "): ";

		logger.debug(prefix + "enter");

		ControllerManager controllerManager = ControllerManagerInstance
				.getInstance().getControllerManager();
		// A TreeSet copy of the discovered controllers, so removals below never touch the shared
		// map; ProvisioningController must be Comparable, or this throws ClassCastException.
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
					logger.debug(prefix + "removing "
							+ ntapController.getName() + " because it is "
							+ (provController.isClusterMode() ? "cluster mode"
									: "a vfiler"));
					controllersIterator.remove();
				}
				// in 7-mode, update the controller.  
				else
				{
					// here we refresh the aggregates so we have updated stats
					// and filter by aggregate type and size
					try
					{
						// A failed refresh is only logged; filtering then runs on whatever model
						// the manager holds for the id.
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
					// Aggregate filtering runs only for a positive required size; with 0 every
					// aggregate of a 7-mode controller is kept whatever its block type. Passing a
					// null maxAggrSize throws NullPointerException when it is unboxed here.
					if (maxAggrSize > 0)
					{
						// The iterator removes from the controller's own aggregate map, so
						// filtered aggregates vanish from the cached model that controllerManager
						// returns, not just from this result.
						Collection<NtapAggregate> aggrs = ntapController
								.getAggregates().values();
						// lock the aggregates while they are filtered
						synchronized (aggrs)
						{
							Iterator<NtapAggregate> aggrIterator = aggrs
									.iterator();
							while (aggrIterator.hasNext())
							{
								NtapAggregate aggr = aggrIterator.next();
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
									// An aggregate passes only with at least maxAggrSize
									// available: with 100 required, 100 available stays and 99 is
									// removed.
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
								controllersIterator.remove();
							}
						}
					}
				}
				//else if volume size is 0, we dont care about aggregates
			}
		}
		logger.debug(prefix + "exit");
		return controllers;
	}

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
		Map<String, ProvisioningController> provisioningControllers = ControllerManagerInstance
				.getInstance().getDiscoveredControllers();
		Map<String, NtapController> map = new HashMap<String, NtapController>();
		for (Map.Entry<String, ProvisioningController> entry : provisioningControllers
				.entrySet())
		{
			ProvisioningController controller = entry.getValue();
			if (controller != null && controller.getId() != null
					&& controller.getModel() != null)
			{
				logger.trace("getRawControllers: putting controllerId="
						+ controller.getId() + " model=" + controller.getModel()
						+ " into map.");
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

	public ProvisioningController refreshController(
			ProvisioningController provController, final VMWareSession session)
			throws ZapiException
	{
		return refreshController(provController, session,
				ControllerManagerInstance.Resources.ALL);
	}

	private ProvisioningController refreshController(
			ProvisioningController provController) throws ZapiException
	{
		return refreshController(provController, null,
				ControllerManagerInstance.Resources.ALL);
	}

	public ProvisioningController refreshController(
			final ProvisioningController pc, final VMWareSession session,
			final ControllerManagerInstance.Resources... resources)
			throws ZapiException
	{
		try
		{
			final ControllerManagerInstance cmi = ControllerManagerInstance
					.getInstance();
			// Throws NullPointerException when the id is not discovered; that is wrapped into a
			// ZapiException by the generic catch.
			final NtapController controller = cmi.getController(pc.getId())
					.getModel();

			//refresh the controller in a background thread
			FutureTask<ProvisioningController> task = new FutureTask<ProvisioningController>(
					new Callable<ProvisioningController>()
					{
						public ProvisioningController call() throws Exception
						{
							final ProvisioningController provController = cmi
									.updateController(controller.getId(),
											resources);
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
							final Set<String> usableVolumeNames = new HashSet<String>();
							usableVolumeNames.addAll(controller.getVolumes()
									.keySet());
							try
							{
								final List<String> datastoreVolumes = DatastoreUtil
										.getVolumesMountedAsDatastores(si,
												controller);
								// Mounted volumes are removed first; any failure aborts the
								// refresh so volumes already in use as datastores are never
								// offered.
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
								// Names come from the volume key set, so the lookup finds an entry
								// unless the map changed in between.
								NtapVolume volume = volumes.get(volName);

								if ("trad".equals(volume.getType())
										|| "restricted"
												.equals(volume.getState())
										|| "offline".equals(volume.getState())
										|| "failed".equals(volume.getState()))
								{
									volumeNamesIterator.remove();
								}
							}

							provController
									.setUsableVolumeNames(usableVolumeNames);
						}
					});
			new Thread(task).start();

			// if all goes well return the controller, if not an exception will
			// be thrown by the task
			return task.get(UserPreferences.getInstance()
					.getControllerValidationTimeout(), TimeUnit.SECONDS);
		}
		catch (TimeoutException ex)
		{
			logger.debug("timeout exception", ex);
			// Error code 10 marks a timeout here and in confirmCredentials.
			throw new ZapiException(10);
		}
		catch (Exception ex)
		{
			logger.debug("exiting with exception", ex);
			// FutureTask wraps task failures in ExecutionException, so a ZapiException from the
			// task is unwrapped and rethrown as is; any other failure is wrapped.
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
	 * The ipAddress is passed on as the controller id to validateCredentials.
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
			// Waits at most TIMEOUT (90) seconds, unlike refreshController, which uses the user
			// preference.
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

		// A fresh UsageControls replaces all earlier usables; lists passed in empty clear them.
		UsageControls usables = new UsageControls();
		for (NtapAggregate aggr : usableAggrs)
		{
			usables.getUsableAggregateNames().add(aggr.getName());
		}
		for (NtapInterface ifs : usableInterfaces)
		{
			// Interfaces are kept by IP address, not by name.
			usables.getUsableInterfaceNames().add(ifs.getIpAddress());
		}
		for (NtapVolume vol : usableVolumes)
		{
			usables.getUsableVolumeNames().add(vol.getName());
		}
		usables.setLocked(locked);
		controller.setUsables(usables);
		// The in-memory controller is updated first, then the shared storage configuration, keyed
		// by the model's id.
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
		// Fields are copied into the shared plugin's own UsageControls type, since the two classes
		// are distinct.
		final StorageConfiguration storageConfig = spContext.getStorageConfiguration();
		com.soltevo.nvpf.subplugin.tools.storage.UsageControls usageControls = 
				new com.soltevo.nvpf.subplugin.tools.storage.UsageControls();
		
		usageControls.getUsableAggregateNames().addAll(usables.getUsableAggregateNames());
		usageControls.getUsableInterfaceNames().addAll(usables.getUsableInterfaceNames());
		usageControls.getUsableVolumeNames().addAll(usables.getUsableVolumeNames());
		usageControls.setLocked(usables.isLocked());
		
		storageConfig.updateController(controllerId, usageControls);
	}
	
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
		// Like the usables, the policy is set on the in-memory controller and then copied to the
		// shared configuration.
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

	private void validateCredentials(final String id, final String username,
			final String password) throws Exception
	{
		logger.debug("Entering validateFilerCredentials");
		ControllerManagerInstance cmi = ControllerManagerInstance.getInstance();
		ProvisioningController provController = cmi.getController(id);
		NtapController ntapController = provController.getModel();

		// Pass-through controllers keep credentials on their parent: the admin vserver for a data
		// vserver, the physical filer for a vfiler. The credentials are compared against that
		// parent.
		if (provController.isPassThroughDataVServer())
		{
			ntapController = ((NtapDataVServer) ntapController)
					.getAdminVServer();
		} else if (provController.isPassThroughVFiler())
		{
			ntapController = ((NtapFiler) ntapController).getPhysicalFiler();
		}

		// Throws NullPointerException if the stored user name or password is null; the caller
		// wraps it as a ZapiException.
		if (!ntapController.getConnectUserName().equals(username)
				|| !ntapController.getConnectPassword().equals(password))
		{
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
			// Both sides are resolved to addresses, so a DNS name and its IP count as the same
			// vCenter.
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
						// Only the freshly read copies are rewritten; the saved file keeps the
						// host as stored.
						existingConnectionBroker.setHost(IPAddressUtil.getInetAddress(existingConnectionBroker.getHost()).getHostAddress());
						break;
					}
					default:
						// do nothing
				}

				if (existingConnectionBroker.equals(connectionBroker))
				{
					saved = true;
					break;
				}
			}
		} catch (UnknownHostException uhe)
		{
			logger.error("isConnectionBrokerSaved: unknown host " + connectionBroker.getHost());
			// Error code 32 reports a host that cannot be resolved.
			throw new ZapiException(32, uhe.getMessage());
		}

		return saved;
	}

	public Boolean saveConnectionBroker(ConnectionBroker connectionBroker)
	{
		final List<ConnectionBroker> connectionBrokers = getConnectionBrokers();

		// Remove then add replaces an equal entry, so the new one overwrites the old and ends up
		// last.
		if (connectionBrokers.contains(connectionBroker))
		{
			connectionBrokers.remove(connectionBroker);
		}

		connectionBrokers.add(connectionBroker);

		return (saveConnectionBrokers(connectionBrokers));
	}

	public Boolean removeConnectionBrokers(
			List<ConnectionBroker> connectionBrokersToRemove)
	{
		final List<ConnectionBroker> existingConnectionBrokers = getConnectionBrokers();

		// removeAll uses equals, so hosts must match exactly; no IP resolution is done here.
		existingConnectionBrokers.removeAll(connectionBrokersToRemove);

		return (saveConnectionBrokers(existingConnectionBrokers));
	}

	private Boolean saveConnectionBrokers(
			List<ConnectionBroker> connectionBrokers)
	{
		logger.trace("saveConnectionBrokers: enter");
		try
		{
			// The whole list is rewritten on each save; an I/O failure leaves the file as it was
			// and returns false.
			writeSerializedObject(CONNECTION_BROKERS_FILE, connectionBrokers);

			return true;
		} catch (IOException ioe)
		{
			logger.error("saveConnectionBrokers failed.", ioe);
			return false;
		}
	}

	public List<ConnectionBroker> getConnectionBrokers()
	{
		logger.trace("getConnectionBrokers: enter");

		List<ConnectionBroker> connectionBrokers = new ArrayList<ConnectionBroker>();

		try
		{
			// A missing file gives an empty list, which the next save creates. Any other read
			// failure also returns empty, so a later save would overwrite the stored brokers.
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

}
