/*
 * Keeps a single process-wide registry of provisioning controllers. It builds that registry from
 * the shared subplugin context's storage configuration and from the controller manager's models.
 * Storage configuration events (add, delete, update and the start-up listing) gather
 * ControllerConfiguration objects and pass them to getDiscoveredControllers. That method opens
 * connections in parallel, wraps each NtapController in a ProvisioningController, copies usage
 * controls, volume wrapper policy and privileges onto it, and hangs pass-through vfilers under
 * their physical parents. The provisioningControllers map and the controllersDiscovered flag are
 * the shared state; clearing the flag makes the next discovery run its full pass instead of only
 * refreshing settings. updateController refreshes one controller from the device, optionally
 * limited to chosen resources, and retries some failures with growing sleeps.
 */
package com.soltevo.kamino.server;

import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.ProvisioningPrivilege;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.nvpf.subplugin.tools.HostedModeSharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.SubPluginResourceManager;
import com.soltevo.nvpf.subplugin.tools.storage.ControllerConfiguration;
import com.soltevo.nvpf.subplugin.tools.storage.StorageConfigurationListener;
import com.soltevo.nvpf.subplugin.tools.storage.UsageControls;
import com.soltevo.nvpf.subplugin.tools.storage.VolumeWrapperPolicy;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.MCCManager;
import com.soltevo.offtap.OfftapFactory;
import com.soltevo.offtap.OfftapPreferences;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaException;
import netapp.manage.NaProtocolException;

import org.apache.log4j.Logger;

/**
 * Singleton wrapper for the offtap provided controller manager instance. The reason behind this
 * singleton was to allow for easy access to the controller manager instance when storage
 * configuration listen events are received.
 */
public class ControllerManagerInstance implements StorageConfigurationListener {
    private static Logger logger = Logger.getLogger(ControllerManagerInstance.class);
    /**
     * Used only to build the localized error message thrown by getControllerConfiguration when
     * neither a controller nor its parent has a configuration.
     */
    private static ResourceBundle messages =
            ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

    /**
     * Created lazily by getControllerManager. delete, updateController, getController,
     * getAsupEnableControllers and getMCCManager read this field directly, so they depend on
     * getControllerManager having run first; installContext and discovery both call it.
     */
    private ControllerManager controllerManager;
    /**
     * Set to true only at the end of a full discovery pass. While it is true,
     * getDiscoveredControllers only reapplies usage controls and volume wrapper policies to known
     * controllers. add, allControllers and installContext reset it to false to force a new full
     * pass.
     */
    private boolean controllersDiscovered = false;
    /**
     * Set by installContext. getSharedSubPluginContext creates a hosted mode context when this is
     * still null.
     */
    private SharedSubPluginContext sharedSubPluginContext;
    /**
     * Holds top-level controllers keyed by controller ID. Pass-through vfilers and the data
     * vservers of admin vservers are not keys here; they live in their parent's getVControllers
     * map, so lookups by ID fall back to getParentController.
     */
    private final Map<String, ProvisioningController> provisioningControllers =
        new HashMap<String, ProvisioningController>();
    /**
     * Holds the ID of every ProvisioningPrivilege, filled once by the constructor.
     * setUserPrivileges grants the whole set to direct-connect vservers regardless of the
     * configured privileges.
     */
    private final Set<String> all_privileges = new HashSet<String>();
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static ControllerManagerInstance instance = new ControllerManagerInstance();

    /**
     * Enum representing individual "resources" that can be updated within a controller.
     */
    public static enum Resources {
        ADAPTERS,
        AGGREGATES,
        EXPORTS,
        IGROUPS,
        ISCSI_CONNECTIONS,
        LICENSES,
        LUNS,
        SERVICES,
        SNAPSHOTS,
        SYSTEM_INFO,
        VOLUMES,
        /**
         * When ALL is in the list, or the list is empty, updateController runs one full controller
         * update instead of the per-resource calls.
         */
        ALL
    };

    /*
     * ZAPI error numbers for which an update is retried.
     */
    public static final Set<Integer> RETRYABLE_ERROR_NUM = Utils.toSet(new Integer[]{16, 15698, 51, 52, 53, 54,
            13002});

    /**
     * Resolved through SubPluginResourceManager. The file is loaded after the built-in defaults
     * are set, so any key it contains overrides the matching default.
     */
    private static final String OFFTAP_PROPS_FILENAME = "offtap.properties";

    /**
     * Private constructor
     */
    private ControllerManagerInstance() {
        // Collects the ID of every privilege value so direct-connect vservers can be granted all
        // of them in one addAll.
        for (ProvisioningPrivilege pp : ProvisioningPrivilege.values()) {
            all_privileges.add(pp.getId());
        }
    }

    /**
     * Singleton getInstance method through which this singleton instance should be retrieved.
     *
     * @return singleton instance
     */
    public static ControllerManagerInstance getInstance() {
        return instance;
    }

    /**
     * Get the controller manager instance, creating it on first use.
     * 
     * @return controller manager instance
     */
    public ControllerManager getControllerManager() {
        if (controllerManager == null) {
            // Built-in defaults: the ZAPI timeout comes from user preferences, retry on
            // recoverable failures and volume maximums are switched on, and MCC polling is set to
            // 0 seconds.
            Properties properties = new Properties();
            UserPreferences userPrefs = UserPreferences.getInstance();
            properties.setProperty("offtap.zapiTimeout", userPrefs.getZapiTimeout());
            logger.debug("zapi Timeout: " + userPrefs.getZapiTimeout());
            properties.setProperty("offtap.wants.retry.on.recoverable.zapi.failure", "true");
            properties.setProperty("offtap.wants.volume.maximums", "true");
            
            // disable MCC status polling
            properties.setProperty("mcc.polling.time.in.seconds", "0");
            
            try {
                File offtapPropsFile =
                        SubPluginResourceManager.getInstance()
                                .getFileResource(OFFTAP_PROPS_FILENAME);
                // A missing properties file is not an error; the manager is then built from the
                // defaults alone.
                if (offtapPropsFile.exists()) {
                    try (FileInputStream propsIn = new FileInputStream(offtapPropsFile)) {
                        // Properties.load replaces any default with the same key. For example, an
                        // offtap.zapiTimeout entry in the file wins over the user preference
                        // value.
                        properties.load(propsIn);
                    }
                }
            } catch (IOException ioe) {
                // The failure is only logged at debug level. The manager is still created from the
                // defaults plus any entries that loaded before the IOException.
                logger.debug("offtap.properties file could not be loaded", ioe);
            }

            // The manager is built once and reused afterwards. installContext clears its
            // controllers rather than replacing it.
            controllerManager = new OfftapFactory(new OfftapPreferences(properties)).getControllerManager();
        }
        return controllerManager;
    }

    /**
     * Get the MCCManager instance for the current controller manager.
     *
     * @return MCCManager instance
     */
    public MCCManager getMCCManager() {
        // Passes the current field as it is, without triggering lazy creation, so
        // getControllerManager must have run before this is called.
        return MCCManager.getInstance(controllerManager);
    }

    /**
     * Notification that the user has added the given controllers. This method causes retrieval
     * to occur for all of the given controllers.
     *
     * @param controllerIds IDs of all of the controllers that were added.
     */
    public synchronized void controllersAdded(Set<String> controllerIds) {
        logger.debug("controllersAdded: Add notification received.");
        // Every exception from add is caught and logged at fatal level. A failing add therefore
        // never propagates back to the storage configuration that raised the event.
        try {
            add(controllerIds);    
        } catch (Exception e) {
            logger.fatal("controllersAdded: The add method failed to add the controllers. " 
                        + controllerIds, e);
        }
    }


  /**
   * Detaches a child from the top-level controller whose getVControllers map holds it. It does
   * nothing when the ID is not a child. Children sit only one level below a top-level entry.
   */
  private void removeChildController(String id) {
    ProvisioningController parentController = getParentController(id);
    if (parentController != null) {
      ProvisioningController childController = parentController.getVControllers().get(id);
      // Removing the child from its parent's map is enough to drop it from the registry, because
      // children are reachable only through their parent.
      parentController.getVControllers().remove(id);
      logger.debug(
          "removeChildController(" + id + "): removed " + childController + " from its parent, " + parentController);
    }
  }

  /**
   * Looks up each ID's configuration, detaches any child with that ID, and then runs a full
   * discovery over only these configurations. IDs whose lookup throws or returns null are logged
   * and left out, so discovery may receive an empty map.
   */
  private void add(Set<String> controllerIds) {
    final String prefix = "add(): ";
    logger.debug(prefix + "enter. " + controllerIds.size() + " controllers added: " + controllerIds);
    Map<String, ControllerConfiguration> controllerConfigs = new HashMap<>();
    ControllerConfiguration config = null;
    for (String id : controllerIds) {
      logger.debug(prefix + "working with " + id);
      // Without this step, discovery's isChildController check would skip the ID as already
      // processed, and a vfiler that the user now adds directly would stay attached under its
      // parent.
      removeChildController(id);
      // Resetting per ID keeps a failed lookup from reusing the previous ID's configuration.
      config = null;
      try {
        config = this.getSharedSubPluginContext().getStorageConfiguration().getController(id);
      } catch (Exception e) {
        logger.error(prefix + "error while getting config.  getController(" + id + ")", e);
      }
      if (config != null) {
        logger.debug(prefix + "adding config for " + id + " "
                     + config.getUsername() + "@" + config.getAddress()
                     + " (" + config.getId() + ") " + config.getType());
        controllerConfigs.put(id, config);
      } else {
        logger.fatal(prefix + "unable to get configuration for " + id);
      }
    }
    
    // Clearing the flag sends getDiscoveredControllers into its full pass. Controllers already in
    // the map are still skipped there, unless a direct-connect filer has since become
    // pass-through.
    controllersDiscovered = false;
    getDiscoveredControllers(controllerConfigs);
    logger.debug(prefix + "exit");
  }


        
    /**
     * Notification that the user has deleted the given controllers. This method removes the
     * given controllers from the known controllers.
     *
     * @param controllerIds IDs of all of the controllers that were deleted.
     */
    public synchronized void controllersDeleted(Set<String> controllerIds) {
        logger.debug("Delete notification received.");
        // Unlike controllersAdded, this does not catch exceptions, so any exception from delete
        // reaches the caller.
        delete(controllerIds);
    }

    /*
     * Helper method to remove controllers from the provisioning controller object, as well as from
     * the data controller object.
     */
    private void delete(Set<String> controllerIds) {
        // A top-level ID is removed from the controller manager and from the map. A child ID is
        // only detached from its parent. Any other ID is logged as a warning.
        final String prefix = "delete(): ";
        logger.debug(prefix + "enter. " + controllerIds.size() + " controllers deleted: " + controllerIds);
        for (String id : controllerIds) {
            if (provisioningControllers.containsKey(id)) {
                ProvisioningController provController = provisioningControllers.get(id);
                // The model is removed from the manager as well, so the next getNtapControllers
                // call does not return it. The controller's children disappear with it, since they
                // are reachable only through its getVControllers map.
                controllerManager.removeController(provController.getModel());
                provisioningControllers.remove(id);
                logger.debug(prefix + "removed " + provController.getName() + " [" + id + "]"
                             + " from provisioning controllers");

            } else {
                // A child is only detached here; nothing is removed from the controller manager
                // for it.
                if (isChildController(id)) {
                    removeChildController(id);
                } else {
                    logger.warn("Controller with ID " + id + " not found.");
                }
            }
        }
        logger.debug(prefix + "exit");
    }

    /**
     * Notification that the user has updated the given controllers. This method causes the
     * controller manager to update all of the resources associated with the controllers reported as
     * updated.
     *
     * @param controllerIds
     */
    public synchronized void controllersUpdated(Set<String> controllerIds) {
        logger.debug("Update notification received.");
        Set<ControllerConfiguration> controllers = new HashSet<ControllerConfiguration>();
        ControllerConfiguration controllerConfig = null;

        // Get all of the controller configurations.
        controllers.addAll(this.getSharedSubPluginContext().getStorageConfiguration()
                .getControllers());

        // Loop through the list of controller ids and find the matching controller configuration.
        Set<String> unknownControllers = new HashSet<String>();
        for (String controllerId : controllerIds) {
            // Reset for each ID, so an ID with no matching configuration passes null. With null,
            // updateController skips the credential, usables, privilege and volume wrapper refresh
            // and only reloads data from the device.
            controllerConfig = null;
            for (ControllerConfiguration config : controllers) {
                if (config.getId().equals(controllerId)) {
                    controllerConfig = config;
                    break;
                }
            }
            try {
                // getController returns null for IDs that are neither top-level nor a child. Such
                // IDs are collected and later sent through add. For known IDs, the call also
                // refreshes the model and settings as a side effect.
                if (getController(controllerId) == null) {
                    logger.debug("This controller (" + controllerId + ") can not be updated as" +
                    		" it is unknown, but it will be added shortly.");
                    unknownControllers.add(controllerId);
                    
                } else {                    
                    // No resources are passed, so this is a full update. Exceptions are caught per
                    // ID, so one failing controller does not stop the others.
                    updateController(controllerId, controllerConfig);
                }
            } catch (Exception ex) {
                logger.error("Could not update controller: " + ex.getMessage());
            }
        }
        if (!unknownControllers.isEmpty()) {
            logger.debug("Adding these controllers: " + unknownControllers);
            // Only the unknown IDs go through discovery; controllers updated above are not
            // rediscovered.
            add(unknownControllers);
        }
        
    }

    /**
     * Notification provided at start-up with a listing of all of the controllers. Discovery is
     * restarted for all controllers in the storage configuration.
     *
     * @param allControllers Collection of ControllerConfiguration objects.
     */
    public synchronized void allControllers(Collection<ControllerConfiguration> allControllers) {
        logger.debug("Kicking off Provisioning discovery for the following controllers...");
        // The passed collection is not used. getDiscoveredControllers() reads the full
        // configuration again from the context after the flag is cleared.
        controllersDiscovered = false;
        getDiscoveredControllers();
    }

    /**
     * Retrieve all of the controllers from the storage configuration.
     *
     * @return A Map containing all of the configured controllers, keyed by ID
     */
    private Map<String, ControllerConfiguration> getControllers() {
        logger.debug("Retrieving controllers from the storage configuration...");
        // Reading the configuration may create a hosted mode context when none has been installed.
        Collection<ControllerConfiguration> controllers =
                this.getSharedSubPluginContext().getStorageConfiguration().getControllers();
        Map<String, ControllerConfiguration> controllerConfigs =
                new HashMap<String, ControllerConfiguration>();
        for (ControllerConfiguration config : controllers) {
            // Keyed by configuration ID, which is also the NtapController ID that discovery
            // matches against. If two configurations share an ID, the last one wins.
            controllerConfigs.put(config.getId(), config);
        }
        return controllerConfigs;
    }

    /**
     * Update the shared subplugin context held by this instance.
     *
     * @param context Shared subplugin context to be associated with this instance.
     */
    public synchronized void installContext(SharedSubPluginContext context) {
        logger.debug("Adding storage configuration listener and setting controllersDiscovered to false.");
        // Registers this object for storage configuration events before storing the context. Later
        // controllersAdded, controllersDeleted and controllersUpdated calls arrive through this
        // registration.
        context.getStorageConfiguration().addListener(this);
        this.sharedSubPluginContext = context;
        controllersDiscovered = false;
        // Creates the controller manager on first use and empties both the manager and the
        // registry. The next discovery therefore starts from nothing.
        this.getControllerManager().clearAllControllers();
        provisioningControllers.clear();
    }

    /**
     * Retrieve the shared subplugin context held by this instance, creating a hosted mode context
     * if none has been installed.
     *
     * @return shared subplugin context held by this instance.
     */
    public synchronized SharedSubPluginContext getSharedSubPluginContext() {
        if (this.sharedSubPluginContext == null) {
            logger.fatal("Context should have already been provided and installed.  Controller information will be loaded now");
            // Any call made before installContext gets a hosted mode context. The fatal log
            // records that this happened.
            this.sharedSubPluginContext = HostedModeSharedSubPluginContext.create();
        }
        return this.sharedSubPluginContext;
    }

    /**
     * Returns true if the subplugin context has not yet been provided.
     *
     * @return true == null, false != null.
     */
    public synchronized boolean isContextNull() {
        if (this.sharedSubPluginContext == null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Forces the map of provisioning controllers to be loaded.
     */
    public synchronized Map<String, ProvisioningController> getDiscoveredControllers() {
        // Always passes the full storage configuration. After discovery this only refreshes
        // usables and volume wrapper policies.
        return getDiscoveredControllers(getControllers());
    }
    
    /**
     * Registers a connection for each configuration using at most 10 threads and waits for every
     * task. It then returns every controller the manager knows, which can include controllers
     * added by earlier calls, not only those in controllerConfigs.
     */
    public Set<NtapController> getNtapControllers(final Map<String, ControllerConfiguration> controllerConfigs) {
        final String prefix = "getNtapControllers(): ";
        logger.trace(prefix + "enter");

        final ControllerManager controllerManager = this.getControllerManager();
        
        // must first make sure that all connections are added before attempting to update controller.
        logger.debug("Shared subplugin configuration returned " + controllerConfigs.size() + " controller configurations");
        logger.debug(controllerConfigs.toString());
            
        // Each task builds connection info from one configuration and registers it with the
        // manager. The task always returns normally, because addConnection failures are caught and
        // logged inside call().
        final class NtapUpdateConnection implements Callable<NtapConnectionInfo> {
            private final ControllerConfiguration config;

            NtapUpdateConnection(ControllerConfiguration config) {
                this.config = config;
            }

            /**
             * The returned info is not used by the caller; the completion service only serves to
             * wait until every task has finished.
             */
            public NtapConnectionInfo call() throws Exception {
                NtapConnectionInfo connectionInfo = new NtapConnectionInfo();
                connectionInfo.setConnectIpAddress(config.getAddress());
                connectionInfo.setConnectPort(config.getPort());
                connectionInfo.setConnectUserName(config.getUsername());
                connectionInfo.setConnectPassword(config.getPassword());
                connectionInfo.setConnectSSL(config.isSsl());

                logger.debug(prefix + "adding connection " + connectionInfo);
                try {
                    // Swallowing the exception here means one unreachable controller does not
                    // abort the others. A controller that fails this way is simply missing from
                    // the manager's controller list afterwards.
                    controllerManager.addConnection(connectionInfo);
                } catch (Exception e) {
                    logger.error(prefix + "adding connection " + connectionInfo + " failed!", e);
                }
                return connectionInfo;
            }
        }

        // A new pool is created on each call and shut down at the end. With 25 configurations, at
        // most 10 connections are attempted at once and the remaining 15 wait in the queue.
        ExecutorService execService = Executors.newFixedThreadPool(10,
                                                                   new Utils2.KaminoThreadFactory(
                                                                           "GetNtapControllersPool"));
        ExecutorCompletionService<NtapConnectionInfo> completionService =
                new ExecutorCompletionService<NtapConnectionInfo>(
                        execService);

        for (ControllerConfiguration config : controllerConfigs.values()) {
            // Exactly one task is submitted per configuration value, which is what lets the loop
            // below take exactly that many results.
            completionService.submit(new NtapUpdateConnection(config));
        }
        // Calling take once per submitted task blocks until all tasks are done, in whatever order
        // they finish. An empty map submits nothing and does not block.
        for (int i = 0; i < controllerConfigs.size(); i++) {
            try {
                completionService.take();
            } catch (Exception ie) {
                logger.error(ie.getMessage(), ie);
            }
        }
        // Every task has already been taken, so shutdown only releases the pool's threads.
        execService.shutdown();

        // Copying into a new set lets discovery remove entries through the iterator without
        // touching the manager's own collection.
        Set<NtapController> controllers = new HashSet<NtapController>(controllerManager.getControllers());
        return controllers;
    }

    /**
     * Retrieves a map of all discovered ProvisioningControllers derived from a set of 
     * ControllerConfiguration objects. The object ID of a ControllerConfiguration corresponds 
     * to the object ID of an NtapController. Each ProvisioningController is associated 
     * to its corresponding NtapController using the NtapController's object ID.<br>
     * Each ProvisioningController is populated with three kinds of controller configuration 
     * information:
     * 1. Usage controls - aggregates, interfaces, volumes
     * 2. User privileges - class of equivalent provisioning privileges
     * 3. Volume wrapper - thin provision an entire volume.
     *
     * When discovery has not yet happened, it discovers every ProvisioningController and stores
     * the data in an internal Map object. Once discovered, calls to this method repopulate each 
     * known ProvisioningController with updated usage controls and volume wrapping policies.
     *
     * @return A map of all discovered ProvisioningController objects.
     */
    public Map<String, ProvisioningController> getDiscoveredControllers(
            final Map<String, ControllerConfiguration> controllerConfigs) {
        final String prefix = "getDiscoveredControllers(): ";
        logger.trace(prefix + "enter");

        // Refresh-only branch: it reapplies usage controls and volume wrapper policy but not
        // privileges, and it never looks at the device.
        if (controllersDiscovered) {
            ProvisioningController controller;
            for (Map.Entry<String, ControllerConfiguration> entry : controllerConfigs.entrySet()) {
                controller = provisioningControllers.get(entry.getKey());
                if (controller != null) {
                    setUsables(controller, entry.getValue().getUsageControls());
                    setVolumeWrapper(controller, entry.getValue().getVolumeWrapperPolicy());
                } else {
                    // IDs that are children, or whose earlier discovery did not produce an entry,
                    // are not refreshed here.
                    logger.warn("Controller: " + entry.getValue() + " has not yet been fully discovered by Kamino.");
                }
            }
            logger.debug(prefix + "Initial controllers already discovered. Exit.");
            return provisioningControllers;
        }

        // Full pass: connections are added first, then the manager's controller models are
        // filtered and turned into ProvisioningController objects in two passes.
        Set<NtapController> controllers = getNtapControllers(controllerConfigs);

        // drop controllers that were already processed, except filers previously processed
        // as direct connect that are now pass-through
        synchronized (controllers) {
            // Filter step: controllers already registered are dropped from this run, so their
            // existing objects, settings and children are kept.
            for (Iterator<NtapController> controllerIterator = controllers.iterator(); controllerIterator.hasNext();) {
                NtapController ntapController = controllerIterator.next();
                if (provisioningControllers.containsKey(ntapController.getId())) {
                    // Example: a filer first discovered as a direct-connect top-level entry now
                    // reports a physical filer. Its old entry is removed and it stays in the set,
                    // so the second pass attaches it under its parent.
                    if (ntapController instanceof NtapFiler
                        && ((NtapFiler) ntapController).getPhysicalFiler() != null) {

                        logger.debug(prefix + "reprocessing " + ntapController
                                     + "since it was previously processed as direct "
                                     + "connect but is now passthrough");
                        provisioningControllers.remove(ntapController.getId());
                    } else {
                        logger.debug(prefix + "skipping over " + ntapController
                                        + " since it was already processed.");
                        controllerIterator.remove();
                    }
                } else if (isChildController(ntapController.getId())) {
                    logger.debug(prefix + "skipping over " + ntapController
                                    + " since it was already processed.");
                    controllerIterator.remove();
                    
                }
            }
        }

        // First pass: builds and registers every top-level controller, so that parents exist
        // before the second pass attaches pass-through vfilers to them.
        for (NtapController ntapController : controllers) {
            logger.debug(prefix + "working on " + ntapController.getName() 
                         + " [" + ntapController.getId() + "]");
            ProvisioningController provisioningController =
                    new ProvisioningController(ntapController);
            String id = ntapController.getId();
            
            // A pass-through vfiler or data vserver becomes top-level only when it has its own
            // configuration. Otherwise it is left for the second pass.
            if (provisioningController.isPassThroughVFiler()
                || provisioningController.isPassThroughDataVServer()) {
                
                // The user added this pass-through controller directly, so it is refreshed on its
                // own ID and treated as a direct-connect controller.
                if (controllerConfigs.containsKey(id)) {
                    try {
                        // this controller is a passthrough controller but the user
                        // has specifically gone ahead and added it directly.  this
                        // is different from the case where the user has only
                        // added the parent of this controller
                        controllerManager.updateController(id);
                        // Replaces the model the object was built with by the manager's current
                        // model after the update.
                        provisioningController.setModel(controllerManager.getController(id));
                        
                    } catch (NaAPIFailedException e) {
                        // The failure is only logged. The controller is still registered below
                        // with the model it was built from.
                        logger.error(prefix + "failed to update " + ntapController.getName()
                                     + " as a direct-connect controller", e);
                    }
                } else { 
                    // handled in the second pass, below its parent
                    logger.debug(prefix + provisioningController.getName() 
                                 + " is a pass-through controller... "
                                 + "will deal with it shortly.");
                    // Skips registration, so the second pass sees this ID as missing from the map.
                    continue;
                }
            }

            // Controllers returned by the manager with no configuration of their own keep the
            // ProvisioningController defaults for usables, wrapper and privileges.
            ControllerConfiguration config = controllerConfigs.get(id);

            if (config != null) {
                setUsables(provisioningController, config.getUsageControls());
                setVolumeWrapper(provisioningController, config.getVolumeWrapperPolicy());
                setUserPrivileges(provisioningController, config.getUserPrivileges());
            }
            // Overwrites nothing here, because the filter step removed every ID already in the map
            // or marked it for reprocessing.
            provisioningControllers.put(id, provisioningController);
        }

        // second pass: remove admin vservers without children, copy parent settings to
        // the children of admin vservers and attach pass-through vfilers to their parents
        for (NtapController ntapController : controllers) {
            // Second pass: an admin vserver with no children is dropped; one with children pushes
            // its usables, volume wrapper and privileges down to each child. Pass-through vfilers
            // skipped in the first pass are attached to their physical parent.
            String id = ntapController.getId();
            if (provisioningControllers.containsKey(id)) {

                ProvisioningController provisioningController = provisioningControllers.get(id);
                // Only admin vservers are adjusted here; other registered controllers need nothing
                // more.
                if (provisioningController.isAdminVServer()) {
                    // An admin vserver with an empty child map is removed from the registry
                    // entirely.
                    if (provisioningController.getVControllers().isEmpty()) {
                        provisioningControllers.remove(id);
                    } else {
                        // copy parent's security preferences
                        for (ProvisioningController vserver : provisioningController
                                .getVControllers().values()) {
                            setUsables(vserver, provisioningController);
                            setVolumeWrapper(vserver, provisioningController);
                            setUserPrivileges(vserver, provisioningController.getPrivileges());
                        }
                    }
                }
            } else {
                // now handle pass-through vfilers
                ProvisioningController provisioningController =
                        new ProvisioningController(ntapController);
                // Only pass-through vfilers are attached. A pass-through data vserver without its
                // own configuration gets no entry in this pass. The object built in the first pass
                // was discarded, so a new one is created above.
                if (provisioningController.isPassThroughVFiler()) {
                    // our assumption is that every pass-through vfiler must have a physical
                    // parent and its settings will be based on its parent's settings
                    NtapFiler ntapFiler = (NtapFiler) ntapController;

                    NtapFiler physicalFiler = ntapFiler.getPhysicalFiler();

                    // A vfiler with no physical filer is logged and left out of the registry.
                    if (physicalFiler == null) {
                        logger.error(prefix + "vFiler without a pFiler exception: " + ntapFiler.getName());
                        continue;
                    }
                    logger.debug(prefix + ntapFiler.getName() + " has " + "physical filer "
                                 + physicalFiler.getName());

                    logger.debug(prefix + "working on " + ntapController.getName() 
                                 + " [" + ntapController.getId() + "]");

                    // The parent is looked up by the physical filer's ID. The child's usables,
                    // wrapper and privileges are copied from the parent's current values rather
                    // than from a configuration.
                    ProvisioningController parentController =
                            provisioningControllers.get(physicalFiler.getId());
                    setUsables(provisioningController, parentController);
                    setVolumeWrapper(provisioningController, parentController);
                    setUserPrivileges(provisioningController, parentController.getPrivileges());
                    // Links both ways: the child sits in the parent's map, which makes
                    // getParentController and isChildController find it, and the child holds a
                    // reference back to its parent.
                    parentController.getVControllers().put(provisioningController.getId(),
                                                      provisioningController);
                    provisioningController.setParentController(parentController);
                }
            }
        }

        // Set only after both passes complete, so an exception during discovery leaves the flag
        // false and the next call runs the full pass again.
        controllersDiscovered = true;
        logger.debug(prefix + "exit");
        return provisioningControllers;
    }

    /**
     * Get list of all controllers having ASUP enabled.
     *
     * @return List<String> list of controllerId.
     */
    public List<String> getAsupEnableControllers() throws NaAPIFailedException,
            NaAuthenticationException, NaProtocolException, IOException {

        // Returns the IDs of top-level filers whose own ASUP flag is on, and of admin vservers
        // with at least one node vserver that has ASUP on. Other top-level controllers, such as
        // direct-connect data vservers, are never listed.
        ArrayList<String> controllerList = new ArrayList<String>();
        // Runs discovery first if it has not happened yet; otherwise it refreshes usables and
        // wrapper policies for the known controllers.
        Map<String, ProvisioningController> discoveredControllers = getDiscoveredControllers();

        for (ProvisioningController contrl : discoveredControllers.values()) {
            NtapController ntapControl = contrl.getModel();
            // check if extended model or filer
            if (contrl.isFiler()) {
                // The isFiler check is what guarantees that this cast succeeds.
                NtapFiler filer = (NtapFiler) ntapControl;
                // Fetches ASUP information into the filer model before the flag is read. An
                // exception here propagates and aborts the whole listing.
                controllerManager.getAsupInfo(filer);
                if (filer.isAsupEnabled()) {
                    controllerList.add(filer.getId());
                }
            } else {
                if (ntapControl instanceof NtapAdminVServer) {
                    controllerManager.getAsupInfo(ntapControl);
                    // Stops at the first node vserver with ASUP enabled; one such node is enough
                    // to list the admin vserver.
                    boolean containsAsup = false;
                    for (NtapNodeVServer node : ((NtapAdminVServer) ntapControl)
                            .getNodeVServers().values()) {
                        if (node.isAsupEnabled()) {
                            containsAsup = true;
                            break;
                        }
                    }
                    if (containsAsup) {
                        controllerList.add(ntapControl.getId());
                    }
                }
            }
        }
        return controllerList;
    }

    /**
     * Replaces the controller's usage controls with a new object copied from the configuration,
     * after pruning interface names the controller does not have. A null configuration leaves the
     * current usables untouched.
     */
    private void setUsables(ProvisioningController controller, UsageControls usageControls) {
        final String prefix = "setUsables(" + controller.getName() + "): ";
        if (usageControls != null) {
            // Pruning runs first, so the copied interface list contains only names present in
            // controller.getInterfaces().
            verifyValidInterfaces(controller, usageControls);
            
            logger.debug(prefix + "setting usables " + usageControls);
            logger.debug(prefix + "old usables information-");
            com.soltevo.kamino.data.UsageControls controllerUsables =
                    controller.getUsables();
            logger.debug(prefix + "    Locked: " + controllerUsables.isLocked());
            logger.debug(prefix + "Aggregates: " + controllerUsables.getUsableAggregateNames());
            logger.debug(prefix + "Interfaces: " + controllerUsables.getUsableInterfaceNames());
            logger.debug(prefix + "   Volumes: " + controllerUsables.getUsableVolumeNames());
            // A new object is filled and then installed, rather than the old one being edited in
            // place.
            controllerUsables = new com.soltevo.kamino.data.UsageControls();
            controllerUsables.setLocked(usageControls.isLocked());
            controllerUsables.getUsableAggregateNames().clear();
            controllerUsables.getUsableAggregateNames().addAll(
                usageControls.getUsableAggregateNames());
            controllerUsables.getUsableInterfaceNames().clear();
            controllerUsables.getUsableInterfaceNames().addAll(
                usageControls.getUsableInterfaceNames());
            controllerUsables.getUsableVolumeNames().clear();
            controllerUsables.getUsableVolumeNames().addAll(
                usageControls.getUsableVolumeNames());
            logger.debug("\n");
            logger.debug(prefix + "new usables information-");
            logger.debug(prefix + "    Locked: " + controllerUsables.isLocked());
            logger.debug(prefix + "Aggregates: " + controllerUsables.getUsableAggregateNames());
            logger.debug(prefix + "Interfaces: " + controllerUsables.getUsableInterfaceNames());
            logger.debug(prefix + "   Volumes: " + controllerUsables.getUsableVolumeNames());
            // Volume names are copied here, unlike in the parent-to-child variant of setUsables,
            // which copies only the locked flag, aggregates and interfaces.
            controller.setUsables(controllerUsables);
        }
    }

    /**
     * Removes from the configuration's own interface list any name that has no entry in the
     * controller's interfaces. When anything was removed, the pruned controls are written back to
     * the storage configuration.
     */
    private void verifyValidInterfaces(ProvisioningController controller,
            UsageControls usageControls) {

        final String prefix =
                "verifyValidInterfaces(controller = " + controller.getName() + ")";

        // Removing through the iterator is what allows entries to be deleted during the scan
        // without a ConcurrentModificationException.
        Iterator<String> intfNameIter = usageControls.getUsableInterfaceNames().iterator();
        boolean interfacesModified = false;

        while (intfNameIter.hasNext()) {
            String name = intfNameIter.next();
            if (controller.getInterfaces().get(name) == null) {
                logger.debug(prefix + " - removed invalid interface " + name);
                // Example: the configuration lists e0a and e0b but the controller only reports
                // e0a. Then e0b is removed and the list becomes [e0a].
                intfNameIter.remove();
                interfacesModified = true;
            }
        }

        // The storage configuration is written only when something changed, so a configuration
        // that is already valid causes no write.
        if (interfacesModified) {
            logger.debug(
                prefix + " - Saving updated interface list = "
                    + usageControls.getUsableInterfaceNames());
            // Saves the pruned usage controls under the controller's own ID.
            this.getSharedSubPluginContext().getStorageConfiguration()
                .updateController(controller.getId(), usageControls);
        }
    }

    /**
     * Always installs a new policy object. It copies the configured policy when there is one;
     * otherwise it takes defaults from user preferences.
     */
    private void setVolumeWrapper(ProvisioningController controller,
            VolumeWrapperPolicy volumeWrapper) {
        String prefix = "setVolumeWrapper(" + controller.getName() + "): ";
        // The old values are read only so they can be logged before they are replaced.
        com.soltevo.kamino.data.VolumeWrapperPolicy vwp = controller.getVolumeWrapper();
        logger.debug(prefix + "old volume wrapper settings-");
        logger.debug(prefix + "    Create vol wrapper: " + vwp.isCreateVolumeWrapper());
        logger.debug(prefix + "Delete vol if last LUN: " + vwp.isDeleteVolumeIfLastLun());
        logger.debug(prefix + "     Reserve vol space: " + vwp.isReserveVolumeSpace());
        logger.debug(prefix + "  Thin prov vol clones: " + vwp.isThinProvisionVolumeClones());
        logger.debug(prefix + "    Vol wrapper buffer: " + vwp.getVolumeWrapperBuffer());

        // A new object is filled and then installed, rather than the old one being edited in
        // place.
        vwp = new com.soltevo.kamino.data.VolumeWrapperPolicy();

        // A null policy means the controller has no configured wrapper settings, so the defaults
        // below apply.
        if (volumeWrapper != null) {
            logger.debug(prefix + "setting volume wrapper policy " + volumeWrapper);
            vwp.setCreateVolumeWrapper(volumeWrapper.isCreateVolumeWrapper());
            vwp.setDeleteVolumeIfLastLun(volumeWrapper.isDeleteVolumeIfLastLun());
            vwp.setReserveVolumeSpace(volumeWrapper.isReserveVolumeSpace());
            vwp.setThinProvisionVolumeClones(volumeWrapper.isThinProvisionVolumeClones());
            vwp.setVolumeWrapperBuffer(volumeWrapper.getVolumeWrapperBuffer());

        } else {
            logger.debug(prefix + "getting defaults from user preferences");
            UserPreferences prefs = UserPreferences.getInstance();

            // With no configured policy, creating a volume wrapper and reserving volume space are
            // always false. The other three values come from user preferences.
            vwp.setCreateVolumeWrapper(false);
            vwp.setDeleteVolumeIfLastLun(prefs.isDestroyVolIfLastLun());
            vwp.setReserveVolumeSpace(false);
            vwp.setThinProvisionVolumeClones(prefs.isUseThinForVolClone());
            vwp.setVolumeWrapperBuffer(prefs.getLunVolBuffer());
        }
        logger.debug(prefix + "new volume wrapper settings-");
        logger.debug(prefix + "    Create vol wrapper: " + vwp.isCreateVolumeWrapper());
        logger.debug(prefix + "Delete vol if last LUN: " + vwp.isDeleteVolumeIfLastLun());
        logger.debug(prefix + "     Reserve vol space: " + vwp.isReserveVolumeSpace());
        logger.debug(prefix + "  Thin prov vol clones: " + vwp.isThinProvisionVolumeClones());
        logger.debug(prefix + "    Vol wrapper buffer: " + vwp.getVolumeWrapperBuffer());
        // The controller keeps this object until the next setVolumeWrapper call replaces it.
        controller.setVolumeWrapper(vwp);
    }

    /**
     * Copies the parent's locked flag, aggregate names and interface names onto the child's
     * existing usables in place. Volume names are not copied. Nothing happens when the parent has
     * no usables or both are already equal.
     */
    public void setUsables(ProvisioningController vController, ProvisioningController parentController) {
        final String prefix = "setUsables(" + vController.getName() + ", "
                              + parentController.getName() + "): ";
        com.soltevo.kamino.data.UsageControls usageControls = parentController.getUsables();
        // The equality check skips the copy when the child already matches the parent, for example
        // on a repeated discovery.
        if (usageControls != null && !usageControls.equals(vController.getUsables())) {
            logger.debug(prefix + "setting vfiler usables using parent's: " + usageControls);
            // Edits the child's existing usables object rather than replacing it.
            vController.getUsables().setLocked(usageControls.isLocked());
            vController.getUsables().setUsableAggregateNames(
                usageControls.getUsableAggregateNames());
            vController.getUsables().setUsableInterfaceNames(
                usageControls.getUsableInterfaceNames());
            logger.debug(prefix + "new vfiler usables: " + vController.getUsables());
        }
    }

    /**
     * Copies all five policy values from the parent onto the child's existing policy object in
     * place. A null parent policy leaves the child unchanged.
     */
    public void setVolumeWrapper(ProvisioningController vController,
            ProvisioningController parentController) {
        final String prefix = "setVolumeWrapper(" + vController.getName() + ", "
                              + parentController.getName() + "): ";
        com.soltevo.kamino.data.VolumeWrapperPolicy volumeWrapper =
                parentController.getVolumeWrapper();

        // Nothing is copied when the parent has no policy.
        if (volumeWrapper != null) {
            logger.debug(prefix + "setting vfiler volume wrapper policy " + volumeWrapper);
            vController.getVolumeWrapper().setCreateVolumeWrapper(
                volumeWrapper.isCreateVolumeWrapper());
            vController.getVolumeWrapper().setDeleteVolumeIfLastLun(
                volumeWrapper.isDeleteVolumeIfLastLun());
            vController.getVolumeWrapper().setReserveVolumeSpace(
                volumeWrapper.isReserveVolumeSpace());
            vController.getVolumeWrapper().setThinProvisionVolumeClones(
                volumeWrapper.isThinProvisionVolumeClones());
            vController.getVolumeWrapper().setVolumeWrapperBuffer(
                volumeWrapper.getVolumeWrapperBuffer());
        }
    }

    /**
     * Returns the ControllerConfiguration for the controller, or for its parent if the
     * controller itself has none.
     */
    private ControllerConfiguration getControllerConfiguration(ProvisioningController pc) {
        // Looks up the controller's own configuration by ID first.
        ControllerConfiguration config =
                getSharedSubPluginContext().getStorageConfiguration().getController(pc.getId());
        logger.debug("Fetching controller configuration for provisioning controller "
                     + pc.getName());
        // Children added only through their parent have no configuration of their own, so they
        // fall back to the parent's configuration.
        if (config == null) {
            logger.debug("Controller configuration not found, trying to find its parent");
            ProvisioningController parent = getParentController(pc.getId());
            // A controller with neither its own configuration nor a parent causes an
            // IllegalArgumentException. This propagates out of getController and updateController.
            if (parent == null) {
                throw new IllegalArgumentException(MessageFormat.format(
                    messages.getString("controllerManagerInstance.errorTryingRetrieveControllerConfiguration"),
                    pc.getName(), pc.getId()));
            }
            logger.debug("Parent found, returning its controller configuration");
            // This can still return null when the parent has no configuration either;
            // getController checks for null.
            config =
                    getSharedSubPluginContext().getStorageConfiguration().getController(
                        parent.getId());
        }
        return config;
    }

    /**
     * Applies privileges in one of three ways: a direct-connect vserver gains every known
     * privilege and keeps any it already has; otherwise a non-null set replaces the current
     * privileges; a null set leaves them unchanged.
     */
    private void setUserPrivileges(ProvisioningController controller, Set<String> privileges) {
        String prefix = "setUserPrivileges(" + controller.getName() + "): ";
        logger.debug(prefix + "old privileges: " + controller.getPrivileges());

        // This branch ignores the privileges argument completely, so configured privileges never
        // narrow a direct-connect vserver's rights.
        if (controller.isDirectConnectVServer()) {
            // make sure directly-added vservers support all kamino storage operations
            logger.debug(prefix + "adding ALL privileges to direct-connect vserver "
                         + controller.getName());
            // Adds every known privilege without clearing the current set first.
            controller.getPrivileges().addAll(all_privileges);

        } else if (privileges != null) {
            logger.debug(prefix + "new privileges: " + privileges);
            // Clearing first makes the result exactly equal to the given set.
            controller.getPrivileges().clear();
            controller.getPrivileges().addAll(privileges);

        } else {
            logger.debug(prefix + "privileges NOT modified");
        }

    }

    /**
     * Public entry point: it passes no configuration, so credentials and settings are not
     * refreshed. An empty resource list gives a full update.
     */
    public synchronized ProvisioningController updateController(final String controllerId,
            final Resources... resource) throws IOException, NaAPIFailedException,
            NaAuthenticationException, NaProtocolException {
        // A null configuration tells the inner method to reload only device data.
        return updateController(controllerId, null, resource);
    }

    /**
     * This is overloaded to allow for internal updates that carry the controller's
     * configuration.
     * 
     * @param controllerId
     * @param config
     * @param resource
     * @throws NaAPIFailedException
     * @throws NaAuthenticationException
     * @throws NaProtocolException
     * @throws IOException
     */
    private ProvisioningController updateController(final String controllerId,
            ControllerConfiguration config, final Resources... resource)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException,
            IOException {
        // Starts the retry count at 0; retryUpdateController increases it on each retry.
        return updateController(controllerId, config, 0, resource);
    }

    /**
     * Resolves the controller (using the parent's ID for a pass-through vfiler), applies the
     * configuration when one is given, then reloads either the requested resources or the whole
     * controller. It finally installs the manager's current model. Failures go to
     * retryUpdateController, which calls this method again with attempt + 1.
     */
    private ProvisioningController updateController(String controllerId,
            ControllerConfiguration config, int attempt, final Resources... resource)
            throws IOException, NaAPIFailedException, NaAuthenticationException,
            NaProtocolException {
        final String prefix = "updateController(" + controllerId + "): ";
        // Kept because controllerId may be replaced by the parent's ID below. Retries pass the
        // original ID, so the pass-through resolution is done again on each attempt.
        final String requestedId = controllerId;
        logger.debug(prefix + "enter");
        
        // A null varargs array becomes an empty list, which leads to a full update.
        final List<Resources> resources =
                Arrays.asList(resource != null ? resource : new Resources[0]);
        // Each resource is removed from this set after its call succeeds, so a retry redoes only
        // what is left. Example: LUNS, VOLUMES and LICENSES are requested, LUNS succeeds and
        // VOLUMES throws a retryable error; the retry then asks for VOLUMES and LICENSES only.
        Set<Resources> unfinishedResources = new HashSet<>(resources);
        
        // getController also refreshes the model and reapplies configured settings. An unknown ID
        // ends the update with an IllegalArgumentException.
        ProvisioningController provController = getController(controllerId);
        if (provController == null) {
            logger.error("Update requested for controller: " + controllerId
                         + ", but this controller does not exist in the data model.");
            throw new IllegalArgumentException("Update requested for unknown controller ("
                                               + controllerId + ")");
        }
        
        // A pass-through vfiler is reloaded through its physical parent's ID, so all device calls
        // below go to the parent.
        if (provController.isPassThroughVFiler()) {
            ProvisioningController parent = getParentController(controllerId);
            if (parent == null) {
                // the parent of this pass-through vfiler is unknown
                throw new NaAPIFailedException(911, 
                                               provController.getName() + " lost its parent.");
            }
            // From here on, controllerId is the parent's ID for a pass-through vfiler;
            // provController is still the vfiler itself.
            controllerId =  parent.getId();
            logger.debug(prefix + provController + " is a pass-through controller, "
                         + "will use its parent's ID: " + controllerId);
        }

        // Only internal updates that carry a configuration rewrite the connection details and
        // reapply usables, privileges and volume wrapper.
        if (config != null) {
            logger.debug(prefix + "updating controller credentials and connection information.");
            logger.debug(prefix + "old connect information-");
            // Changes the connection details on the provisioning controller's current model object
            // in place.
            NtapController controller = provController.getModel();
            logger.debug(prefix + " Address: " + controller.getConnectIpAddress());
            logger.debug(prefix + "    Port: " + controller.getConnectPort());
            logger.debug(prefix + "     SSL: " + controller.isConnectSSL());
            logger.debug(prefix + "Username: " + controller.getConnectUserName());

            // Update the credentials and connection information
            controller.setConnectIpAddress(config.getAddress());
            controller.setConnectPort(config.getPort());
            controller.setConnectSSL(config.isSsl());
            controller.setConnectUserName(config.getUsername());
            controller.setConnectPassword(config.getPassword());
            logger.debug("\n");
            logger.debug(prefix + "new connect information-");
            logger.debug(prefix + " Address: " + controller.getConnectIpAddress());
            logger.debug(prefix + "    Port: " + controller.getConnectPort());
            logger.debug(prefix + "     SSL: " + controller.isConnectSSL());
            logger.debug(prefix + "Username: " + controller.getConnectUserName());

            // Update the usables, user privileges and volume wrapper settings.
            logger.debug(prefix + "updating usables, privileges and volume wrapper settings");
            // Same order as discovery: usables first, which may prune and save interface names,
            // then privileges, then volume wrapper.
            setUsables(provController, config.getUsageControls());
            setUserPrivileges(provController, config.getUserPrivileges());
            setVolumeWrapper(provController, config.getVolumeWrapperPolicy());

            // Children receive only the parent's privileges here; their usables and volume wrapper
            // are not recopied in this step.
            if (!provController.getVControllers().isEmpty()) {
                logger.debug(prefix + "updating child vserver/vfiler settings as well");
                for (ProvisioningController vController : provController.getVControllers().values()) {
                    // children get the parent's privileges
                    setUserPrivileges(vController, provController.getPrivileges());
                }
            }
        } else {
            logger.debug(prefix + "will NOT update usables, " 
                         + "privileges nor volume wrapper settings as the config is null");
        }

        // if the user is only updating a particular resource,
        // update only that resource so the update goes faster.
        if (!resources.isEmpty() && !resources.contains(Resources.ALL)) {
            // Partial update: each requested resource is reloaded only when it applies to the
            // controller type. A resource that does not apply stays in unfinishedResources.
            logger.debug(prefix + provController.getName() + " will only update " + resources);
            // Looks up the model by the possibly redirected ID, so a pass-through vfiler is typed
            // by its parent.
            NtapController ntapController = controllerManager.getController(controllerId);
            // Filers and data vservers are data controllers. Only filers count as 7-Mode here, so
            // an admin vserver can reload only aggregates and licenses.
            boolean isDataController = ntapController instanceof NtapFiler
                    || ntapController instanceof NtapDataVServer;
            boolean is7Mode = ntapController instanceof NtapFiler;
            try {
                // Calls run in this fixed order whatever the order of the requested list. The
                // first failure skips every later call until the retry.
                if (resources.contains(Resources.ADAPTERS) && is7Mode) {
                    controllerManager.updateAdapters(controllerId);
                    unfinishedResources.remove(Resources.ADAPTERS);
                }
                if (resources.contains(Resources.AGGREGATES)) {
                    controllerManager.updateAggregates(controllerId);
                    unfinishedResources.remove(Resources.AGGREGATES);
                }
                if (resources.contains(Resources.EXPORTS) && isDataController) {
                    controllerManager.updateExports(controllerId);
                    unfinishedResources.remove(Resources.EXPORTS);
                }
                if (resources.contains(Resources.IGROUPS) && isDataController) {
                    controllerManager.updateIGroups(controllerId);
                    unfinishedResources.remove(Resources.IGROUPS);
                }
                if (resources.contains(Resources.ISCSI_CONNECTIONS) && is7Mode) {
                    controllerManager.updateISCSIConnections(controllerId);
                    unfinishedResources.remove(Resources.ISCSI_CONNECTIONS);
                }
                if (resources.contains(Resources.LUNS) && isDataController) {
                    controllerManager.updateLuns(controllerId);
                    unfinishedResources.remove(Resources.LUNS);
                }
                if (resources.contains(Resources.SYSTEM_INFO) && isDataController) {
                    controllerManager.updateSystemInfo(controllerId);
                    unfinishedResources.remove(Resources.SYSTEM_INFO);
                }
                if (resources.contains(Resources.SNAPSHOTS) && isDataController) {
                    controllerManager.updateSnapshots(controllerId);
                    unfinishedResources.remove(Resources.SNAPSHOTS);
                }
                if (resources.contains(Resources.VOLUMES) && isDataController) {
                    controllerManager.updateVolumes(controllerId);
                    unfinishedResources.remove(Resources.VOLUMES);
                }
                if (resources.contains(Resources.LICENSES)) {
                    controllerManager.updateLicenses(controllerId);
                    unfinishedResources.remove(Resources.LICENSES);
                }
                if (resources.contains(Resources.SERVICES) && isDataController) {
                    controllerManager.updateServices(controllerId);
                    unfinishedResources.remove(Resources.SERVICES);
                }
            } catch (NaException nae) {
                // Every NaException from the partial path goes to the retry helper. When the
                // helper gives up, the exception propagates and the controller stays registered.
                return retryUpdateController(requestedId, config, attempt, unfinishedResources, nae);
            }
        } else { // Update all of the controller.
            // Full path, taken for an empty list or one containing ALL.
            logger.debug(prefix + provController.getName() + " will be fully updated");
            try {
                // Only NaAPIFailedException is retried on this path; other exceptions from the
                // full update propagate directly.
                controllerManager.updateController(controllerId);
            } catch (NaAPIFailedException nafe) {
                try {
                    // The set passed here is the original list (empty or containing ALL), so each
                    // retry is also a full update.
                    return retryUpdateController(requestedId, config, attempt, unfinishedResources, nafe);
                } catch (NaAPIFailedException nafe2) {
                    
                    logger.info(prefix + "Unable to update controller " 
                            + controllerId + ", removing it from the list "
                            + "of available controllers.", nafe2);
                    // Once retrying fails, the controller is removed from the registry before the
                    // error is rethrown. For a pass-through vfiler this ID is the parent's, so the
                    // parent and all its children are removed.
                    delete(Collections.singleton(controllerId));
                    throw nafe2;
                }
            }

            // Update the vservers of this controller if it is extended-model
            NtapController ntapController = controllerManager.getController(controllerId);
            // The children of an admin vserver are rebuilt from the device's current data
            // vservers. Each new child inherits the parent's usables, volume wrapper and
            // privileges, and is linked both ways.
            if (ntapController instanceof NtapAdminVServer) {
                // Clearing first drops children whose data vserver no longer exists on the device.
                provController.getVControllers().clear();
                for (NtapDataVServer vserver : ((NtapAdminVServer) ntapController).getvServers()) {
                    // The child objects are new, so settings applied directly to previous children
                    // are replaced by the parent's settings.
                    ProvisioningController provVServer = new ProvisioningController(vserver);
                    setUsables(provVServer, provController);
                    setVolumeWrapper(provVServer, provController);
                    setUserPrivileges(provVServer, provController.getPrivileges());
                    provController.getVControllers().put(provVServer.getId(), provVServer);
                    provVServer.setParentController(provController);
                }
            }
        }
        // Uses the provisioning controller's own ID, not the redirected one, so a pass-through
        // vfiler gets its own refreshed model.
        provController.setModel(controllerManager.getController(provController.getId()));
        return provController;
    }

    /**
     * Decides whether the failed update is retried and waits before calling updateController
     * again. It sleeps 10, 20 and 30 seconds before attempts 1, 2 and 3 and rethrows on the next
     * failure, so there are at most four attempts in all.
     */
    ProvisioningController retryUpdateController(String controllerId,
                                                 ControllerConfiguration config, int attempt, 
                                                 Set<Resources> unfinishedResources, NaException nae) 
                                                         throws IOException, NaAPIFailedException, 
                                                                NaAuthenticationException, 
                                                                NaProtocolException {
        logger.debug("retryUpdateController: attempt=" + attempt 
                     + " Called due to Exception:" + nae.getLocalizedMessage());
        // Only API failures with an error number in RETRYABLE_ERROR_NUM, and authentication
        // failures, are retried. Any other exception is rethrown at once.
        boolean needToRetry = false;
        if (nae instanceof NaAPIFailedException) {
            NaAPIFailedException nafe = (NaAPIFailedException) nae;
            // Example: an API failure whose number is not in the set gives up immediately, without
            // sleeping.
            if (RETRYABLE_ERROR_NUM.contains(nafe.getErrno())) {
                needToRetry = true;
            }
        } else if ((Object) nae instanceof NaAuthenticationException) {
            // Authentication failures are always retried, with the same sleep schedule as
            // retryable API errors.
            needToRetry = true;
        } else {
            logger.debug("retryUpdateController: " + nae.getLocalizedMessage()
                    + " is not something we retry for.");
        }
        
        try {
            if (needToRetry) {
                try {
                    // The sleep grows with the attempt count: 0 → 10 s, 1 → 20 s, 2 → 30 s.
                    switch (attempt) {
                        case 0:
                            Thread.sleep(10 * 1000);
                            break;
                        case 1:
                            Thread.sleep(20 * 1000);
                            break;
                        case 2:
                            Thread.sleep(30 * 1000);
                            break;
                        // On the fourth failure (attempt 3) the original exception goes to the
                        // catch blocks below.
                        default:
                            throw nae;
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged, and the retry still goes ahead.
                    logger.warn("retryUpdateController: hit an InterruptedException");
                }
                // The count is raised before the recursive call, so the next failure picks the
                // next delay.
                attempt++;
                
                // Retries with only the unfinished resources and the original requested ID.
                return updateController(controllerId, config, attempt, 
                                        unfinishedResources.toArray(new Resources[0]));
            } else {
                // Exceptions that are not retried are thrown here and pass through the catch
                // blocks below.
                throw nae;
            }
        } catch (NaAPIFailedException e) {
            throw e;
        } catch (NaAuthenticationException e) {
            throw e;
        } catch (NaProtocolException e) {
            throw e;
        } catch (Exception e) {
            // Any exception other than the three rethrown types, including an NaException of
            // another subtype, is logged and wrapped in a new NaAPIFailedException.
            logger.error("retryUpdateController: Unknown exception.", e);
            throw new NaAPIFailedException(1234, "retryUpdateController() failed.");
        }
    }

    /**
     * Helper for retry loops: it either sleeps secondsToSleep seconds and returns true, or throws
     * the given exception. It never returns false.
     */
    public static boolean retryAfterNaException(int tooManyTries, int currentTry,
                                                NaException nae, int secondsToSleep) 
                                                        throws NaException {

        boolean retry = false;

        // With tooManyTries = 3, the tries 0, 1 and 2 may retry and try 3 throws immediately.
        if (currentTry >= tooManyTries) {
            throw nae;
        }

        // API failures are retried only when their error number is in RETRYABLE_ERROR_NUM; any
        // other number is rethrown without sleeping.
        if (nae instanceof NaAPIFailedException) {
            NaAPIFailedException nafe = (NaAPIFailedException) nae;
            if (RETRYABLE_ERROR_NUM.contains(nafe.getErrno())){
                retry = true;
            } else {
                throw nafe;
            }
            try {
                // An interrupted sleep is logged and the method still returns true.
                Thread.sleep(secondsToSleep * 1000);
            } catch (InterruptedException e) {
                logger.debug("retryAfterNaException: InterruptedException", e);
            }
        } else if ((Object) nae instanceof NaAuthenticationException) {
            retry = true;
            try {
                Thread.sleep(secondsToSleep * 1000);
            } catch (InterruptedException e) {
                logger.debug("retryAfterNaException: InterruptedException", e);
            }
        } else {
            throw nae;
        }
        logger.debug("retryAfterNaException: returning true after sleeping for " + secondsToSleep
                     + " because of " + nae.getMessage());
        // Reached only on the retry paths, so the value is always true.
        return retry;
    }

    /**
     * Finds a top-level controller first, then a child of one. For a found controller it installs
     * the manager's current model and reapplies configured usables and volume wrapper, so each
     * call has side effects and costs a configuration lookup.
     */
    public synchronized ProvisioningController getController(String id) {
        logger.debug("getController(" + id + "): starting");
        // A child ID misses here and is resolved through its parent below.
        ProvisioningController controller = provisioningControllers.get(id);
        if (controller == null) {
            // Swaps the parent for the child with the same ID in the parent's map.
            controller = getParentController(id);
            if (controller != null) {
                controller = controller.getVControllers().get(id);
            }
        }
        if (controller != null) {
            // update the existing model object with config from offtap so we can have
            // the most recent status / configuration
            controller.setModel(controllerManager.getController(controller.getId()));
            
            // A child with no configuration of its own uses its parent's configuration. A
            // controller with neither makes this call throw an IllegalArgumentException.
            ControllerConfiguration config = getControllerConfiguration(controller);

            // Each call re-prunes interface names against the refreshed model and rebuilds the
            // volume wrapper policy from the configuration.
            if (config != null) {
                instance.setUsables(controller, config.getUsageControls());
                instance.setVolumeWrapper(controller, config.getVolumeWrapperPolicy());
            }
        }
        logger.debug("getController(" + id + "): returning " + controller);
        return controller;
    }

    /**
     * Find the parent of a given child controller
     * 
     * @param childId ID of the child controller
     * @return parent controller
     */
    public synchronized ProvisioningController getParentController(String childId) {
        // Linear scan over the top-level controllers and their direct children only; grandchildren
        // are never searched. Returns the first parent whose child map holds an entry with the
        // given ID.
        for (ProvisioningController controller : provisioningControllers.values()) {
            for (ProvisioningController child : controller.getVControllers().values()) {
                // childId must not be null, because equals is called on it.
                if (childId.equals(child.getId())) {
                    return controller;
                }
            }
        }
        return null;
    }

    /**
     * Check whether a given controller is a child.
     * 
     * @param controllerId id of the controller to check
     * @return true if the controller with the given id is a child.
     */
    private boolean isChildController(String controllerId) {
        // True only for IDs held in some top-level controller's child map; top-level IDs return
        // false.
        return getParentController(controllerId) != null;
    }
    

}
