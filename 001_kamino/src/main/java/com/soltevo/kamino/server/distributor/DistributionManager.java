/*
 * Sets up and tears down SnapMirror replication of a datastore volume from a source filer to
 * target filers, and fans out vCenter synchronization for a source's targets.
 * initializeDistribution builds a restricted target volume, starts SnapMirror, waits for the
 * destination to go idle and then sets its schedule; on any failure it calls terminateDistribution
 * and destroys the volume it created. synchronize wraps the source and its targets in one
 * DistributionTaskGroup, runs it on a short-lived pool and turns collected per-task exceptions
 * into a single ZapiException. All callers share one lazily created instance and one static cache
 * of vCenter connections keyed by session.
 */
package com.soltevo.kamino.server.distributor;

import com.soltevo.kamino.data.DistributionInfo;
import com.soltevo.kamino.data.DistributionSourceInfo;
import com.soltevo.kamino.data.DistributionTargetInfo;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.Size;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.jzapi.SnapMirrorUtil;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.NtapVolumeSpec;
import com.soltevo.offtap.SecurityStyle;
import com.soltevo.offtap.SpaceReserve;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapVolume;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskManager;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DistributionManager {

    /**
     * Snapshot name handed to every DistributionTaskGroup that synchronize builds.
     */
    public static final String TEMPLATE_SNAPNAME = "template_distribution_snapshot";

    private static final Logger logger = Logger.getLogger(DistributionManager.class);
    private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
    /**
     * Static, so a connection opened for a session is reused by every later synchronize call;
     * lookups depend on VMWareSession's equals and hashCode.
     */
    private static Map<VMWareSession, VcConnectionManager> vcConnections = new HashMap<>();

    private static DistributionManager instance;

    /**
     * Lazy singleton; the method lock keeps concurrent first calls from building two instances.
     */
    public static synchronized DistributionManager getInstance() throws ZapiException {
        if (instance == null) {
            instance = new DistributionManager();
        }
        return instance;
    }

    /**
     * Registers a new vCenter task on the given managed object, recording the connection's user as
     * initiator and marking it cancelable, and wraps the returned reference in a Task bound to the
     * same server connection.
     */
    public static Task createTask(ManagedObject mo, String taskID) throws ZapiException {
        logger.trace("createTask: enter" + taskID);
        Task task = null;
        ServiceInstance si = mo.getServerConnection().getServiceInstance();
        TaskManager taskMgr = si.getTaskManager();
        try {
            TaskInfo ti = taskMgr.createTask(mo, taskID, si.getServerConnection().getUsername(), true);
            task = new Task(si.getServerConnection(), ti.getTask());
            logger.debug("vCenter task " + taskID + " created successfully");
        } catch (Exception e) {
            logger.error("Could not create task " + taskID + ": " + e.getMessage(), e);
            // Any failure from the task manager is logged with its cause and replaced by a
            // localized message that names only the task ID.
            throw new ZapiException(MessageFormat.format(messages.getString("distributionManager.couldNotCreateTask"), taskID));
        } finally {
            logger.trace("createTask: exit" + taskID);
        }

        return task;
    }

    public void terminateDistribution(
            DistributionSourceInfo source,
            DistributionTargetInfo target) throws ZapiException {

        String sourceLocation = source.getLocation();
        String targetLocation = target.getLocation();
        NtapController sourceController = source.getController().getModel();
        NtapController targetController = target.getController().getModel();
        ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();
        String prefix = "terminateDistribution(" + sourceLocation + ", " + targetLocation + "): ";

        logger.debug(prefix + "enter");
        try {
            // Release the SM relationship from the source.
            if (!controllerManager.isSnapMirrorTerminated(targetController.getId(), target.getSnapMirrorVolumeName())) {
                logger.debug(prefix + "releasing SnapMirror...");
                // The release is issued against the source controller, whereas the schedule
                // deletion and the break below go to the target controller.
                controllerManager.releaseSnapMirror(sourceController.getId(), sourceLocation, targetLocation);

                // Delete the SM schedule.
                logger.debug(prefix + "deleting SnapMirror schedule...");
                controllerManager.deleteSnapMirrorSchedule(targetController.getId(), targetLocation);

                // Break the SM relationship.
                logger.debug(prefix + "breaking SnapMirror relationship...");
                controllerManager.breakSnapMirrorRelation(targetController.getId(), targetLocation);
            }
        } catch (Exception ex) {
            String msg = sourceLocation + "," + targetLocation;
            logger.error("Error terminating SnapMirror relationship between " + sourceLocation + " and " + targetLocation, ex);
            // The thrown message is just "source,target"; the underlying cause is kept only in the
            // log.
            throw new ZapiException(msg);
        }

        logger.debug("terminateDistribution: exit");
    }

    public void initializeDistribution(
            DistributionSourceInfo source,
            DistributionTargetInfo target) throws ZapiException {

        String prefix = "initializeDistribution(" + source.getLocation() + ", " + target.getLocation() + "): ";
        logger.debug(prefix + "enter");
        ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();
        ProvisioningController provController = target.getController();
        // The target model must be an NtapFiler; this cast sits outside the try, so a mismatch
        // escapes without rollback.
        NtapFiler ntapFiler = ((NtapFiler) provController.getModel());
        String sourceLocation = source.getLocation(), targetLocation = target.getLocation();

        try {
            // Sizes the new target volume from the total size of the source's datastore volume,
            // looked up by name on the source controller.
            long bytes = ((NtapVolume) (source.getController().getModel()).getVolumes().get(source.getDatastoreVolumeName())).getSizeTotal();

            /**
             * Create the volume that's used for the SM relationship...
             */
            logger.debug(prefix + "creating flex vol " + ntapFiler.getName() + ":" + target.getSnapMirrorVolumeName());
            // Thin-provisioned (no space reserve), UNIX security style, size in megabytes
            // truncated to int.
            NtapVolumeSpec ntapVolumeSpec = new NtapVolumeSpec.Builder(
                    target.getSnapMirrorVolumeName(),
                    target.getAggrName(),
                    (int) Size.convert(bytes, Size.BYTE, Size.MEGABYTE))
                .spaceReserve(SpaceReserve.none)
                .securityStyle(SecurityStyle.unix)
                .build();
            controllerManager.createVolume(ntapFiler.getId(), ntapVolumeSpec);

            logger.debug(prefix + "restricting volume " + ntapFiler.getName() + ":" + target.getSnapMirrorVolumeName());
            // The destination has to be restricted before SnapMirror initialize can write into it.
            controllerManager.restrictVolume(ntapFiler.getId(), target.getSnapMirrorVolumeName());

            // Initialize SnapMirror from the source into the restricted target volume.
            logger.debug(prefix + "initializing snapmirror");
            controllerManager.initializeSnapMirror(ntapFiler.getId(), targetLocation, sourceLocation);

            try {
                logger.debug(prefix + "allowing SM destination to settle");
                // Fixed five-second pause before polling; an interrupt is only logged and the
                // method carries on.
                Thread.sleep(5000); // allow the SM destination to settle...
            } catch (InterruptedException ie) {
                logger.warn(prefix + "sleep interrupted.");
            }

            // Wait until the SM destination is "idle" before setting a
            // schedule.
            long timeout = UserPreferences.getInstance().getSnapMirrorIdleCheckTimeout();
            // The preference is in minutes, so a setting of 30 gives TimeUnit.MINUTES.toMillis(30)
            // = 1,800,000 ms as the idle wait limit.
            SnapMirrorUtil.waitUntilIdle(ntapFiler, targetLocation, 1000, TimeUnit.MINUTES.toMillis(timeout));

            // Update the SM schedule
            logger.debug(prefix + "setting snapmirror schedule");
            controllerManager.setSnapMirrorSchedule(ntapFiler.getId(), targetLocation, sourceLocation, target.getSchedule());
        } catch (Exception ex) {
            logger.error(prefix + "could not initialize distribution - " + ex.getMessage(), ex);

            logger.error(prefix + "rolling changes back...");
            // Rollback is best effort: errors here are logged and swallowed so the caller still
            // gets the generic failure below.
            try {
                // Terminate the distribution.
                terminateDistribution(source, target);

                // If the target volume exists on the filer, destroy it.
                if (ntapFiler.owns(target.getSnapMirrorVolumeName())) {
                    String volName = target.getSnapMirrorVolumeName();

                    logger.debug(prefix + "Destroying " + ntapFiler + ":" + volName);
                    // The volume is taken offline first because ONTAP destroys only offline
                    // volumes.
                    controllerManager.offlineVolume(ntapFiler.getId(), volName);
                    controllerManager.destroyVolume(ntapFiler.getId(), volName);
                }
            } catch (Exception ze) {
                logger.error(prefix + ze.getMessage(), ze);
            }

            // The original cause is in the log only; the caller sees a fixed localized message.
            throw new ZapiException(messages.getString("distributionManager.couldNotInitializeDistribution"));
        }

        logger.debug("initializeDistribution(" + source.getDatastoreName() + " -> " + target.getLocation() + ": exit");
    }

    /**
     * Builds the work for one source and blocks until it finishes, throwing if any task reported
     * an exception.
     */
    public void synchronize(final ServiceInstance serviceInstance,
                            DistributionSourceInfo source,
                            final Set<DistributionTargetInfo> targets) throws ZapiException {
        final String prefix = "synchronize(" + serviceInstance + ", " + source + ", " + targets + "): ";

        //-----------------------------------------------------------------------------------------------------------
        //  One task group per source, with a vCenter connection per target
        //-----------------------------------------------------------------------------------------------------------
        logger.debug(prefix + "enter - " + targets.size() + " items");
        // The pool is shut down once the groups have been submitted, so its threads end with each call.
        ExecutorService execService = Executors.newFixedThreadPool(10, new Utils2.KaminoThreadFactory("DistributionSynchronizePool"));
        // Hands back futures in the order their tasks finish, not the order they were submitted.
        ExecutorCompletionService<Map<DistributionTask, Exception>> completionService = new ExecutorCompletionService<>(execService);

        Map<String, DistributionTaskGroup> sourceTasks = new HashMap<>();
        try {
            for (DistributionTargetInfo target : targets) {
                // Every lookup uses the same source ID, so this map never holds more than one
                // group; the group is created on the first target.
                if (!sourceTasks.containsKey(source.getId())) {
                    DistributionTaskGroup group = new DistributionTaskGroup(source, serviceInstance, TEMPLATE_SNAPNAME);
                    sourceTasks.put(source.getId(), group);
                }
                try {
                    logger.debug(prefix + "Getting VcConnection for the target: " + target);
                    // A target whose vCenter connection fails is logged and skipped; the group
                    // still runs for the rest.
                    sourceTasks.get(source.getId()).addDestination(target, getVCConnection(target));
                } catch (Exception e) {
                    logger.error(prefix + "Could not obtain connection to vCenter for: " + target);
                }
            }
            // Submit the distribution tasks to the queue and wait for them to complete
            for (DistributionTaskGroup group : sourceTasks.values()) {
                // Each group is a callable returning a map from each of its tasks to the exception
                // it raised, or null on success.
                completionService.submit(group);
            }
        } catch (Exception e) {
            logger.error(prefix + "Could not connect to vCenter: ", e);
        }
        // shutdown only stops new submissions; already submitted groups keep running and are
        // collected below.
        execService.shutdown();

        // Find any errors - the task will return an exception or null on the status
        Set<Exception> taskExceptions = new HashSet<>();
        int i = 0;
        // Takes exactly one future per group put in the map, blocking in completion order.
        while (i < sourceTasks.size()) {
            try {
                Future<Map<DistributionTask, Exception>> future = completionService.take();
                // Each group returns a map of task to exception; null values mark success, so
                // the null entry is removed after collecting.
                taskExceptions.addAll(future.get().values());
                // A HashSet keeps one null entry, so removing it once clears every success marker.
                taskExceptions.remove(null);
                i++;
            } catch (Exception ie) {
                logger.error(ie.getMessage(), ie);
                // An interrupt or a group that threw as a whole aborts collection right away,
                // wrapped in a ZapiException.
                throw new ZapiException(ie);
            }
        }

        StringBuilder sb = new StringBuilder();
        if (!taskExceptions.isEmpty()) {
            // Exceptions are collected in a set, so the same exception object is reported once;
            // messages are joined one per line.
            for (Exception ex : taskExceptions) {
                sb.append(ex.getMessage()).append("\n");
                logger.error(prefix + ex.getMessage());
            }

            throw new ZapiException(sb.toString());
        }

        logger.debug("synchronize: exit - " + targets.size() + " items");
    }

    /**
     * Changes the schedule of an existing relationship, waiting for the destination to be idle
     * both before and after the change.
     */
    public void updateSnapMirrorSchedule(
            DistributionSourceInfo source,
            DistributionTargetInfo target) throws ZapiException {

        NtapFiler ntapFiler = ((NtapFiler) target.getController().getModel());
        String id = ntapFiler.getId(), sourceLocation = source.getLocation(), targetLocation = target.getLocation();
        try {
            // Wait until the SM destination is "idle" before setting a schedule.
            SnapMirrorUtil.waitUntilIdle(ntapFiler, targetLocation, 1000);

            ControllerManagerInstance.getInstance().getControllerManager().setSnapMirrorSchedule(id, targetLocation, sourceLocation, target.getSchedule());

            // Wait until the SM destination is "idle" after setting a schedule.
            SnapMirrorUtil.waitUntilIdle(ntapFiler, targetLocation, 1000);
        } catch (Exception ex) {
            String msg = "Error updating SnapMirror schedule for " + source + " and " + target;
            logger.error(msg, ex);
            // Unlike initializeDistribution, the cause is wrapped rather than replaced by a fixed
            // message.
            throw new ZapiException(ex);
        }
    }

    /**
     * Returns the cached connection for the info's session, first building one from its service
     * URL and credentials if none exists; a failed constructor leaves nothing cached.
     */
    private VcConnectionManager getVCConnection(DistributionInfo info) throws RemoteException, MalformedURLException, ZapiException {
        logger.debug("getVCConnection: enter - " + info.getVMWareSession());
        VMWareSession session = info.getVMWareSession();
        if (!vcConnections.containsKey(session)) {
            vcConnections.put(session, new VcConnectionManager(session.getServiceURL(), session.getVCUser(), session.getVCPass()));
        }
        logger.debug("getVCConnection: exit - " + session);
        return vcConnections.get(session);
    }
}
