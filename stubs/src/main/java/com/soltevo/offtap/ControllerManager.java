// Stand-in for the controller library's controller manager: called members only.
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFcpAdapter;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapIGroup;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapNfsInfo;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.soltevo.offtap.data.NtapSnapMirrorSchedule;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.data.NtapVolumeMaximums;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Keeps the inventory of the controllers it was given connections to, and runs operations on them
 * through their API. Every controller (top-level or found through one) is kept by id; only top-level
 * controllers hold a connection, and a vfiler or data vserver found through one uses its parent's.
 * Calls about a vfiler or a data vserver carry a {@code vserver} child naming it.
 */
public class ControllerManager {
    private static final Logger logger = Logger.getLogger(ControllerManager.class);

    /** API error numbers after which a call is tried again (busy, timed out, not ready, ...). */
    private static final Set<Integer> RECOVERABLE_ERRNO =
            new HashSet<Integer>(java.util.Arrays.asList(16, 15698, 51, 52, 53, 54, 13002));
    private static final int SERVER_TYPE_OPS_MANAGER = 4;
    private static final int ERRNO_NO_SUCH_OBJECT = 13040;

    private final boolean retryOnRecoverable;
    private final Map<String, NtapController> controllers = new ConcurrentHashMap<String, NtapController>();
    private final Map<String, NaServer> servers = new ConcurrentHashMap<String, NaServer>();

    ControllerManager(OfftapPreferences preferences) {
        this.retryOnRecoverable = preferences.getBoolean("offtap.wants.retry.on.recoverable.zapi.failure", false);
    }

    // ------------------------------------------------------------------ inventory

    /**
     * Logs in to the controller and discovers it with everything it holds. A controller already
     * known at that address is returned as it is, with the new credentials.
     */
    public NtapController addConnection(NtapConnectionInfo info)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaServer server = newServer(info.getConnectIpAddress(), info.getConnectPort(), info.isConnectSSL(),
                info.getConnectUserName(), info.getConnectPassword());
        if (info.getServerType() == SERVER_TYPE_OPS_MANAGER) {
            // A management server holds no storage: only check that it takes the login.
            server.invokeElem(new NaElement("system-get-version"));
            server.close();
            return null;
        }
        for (NtapController known : getTopLevel()) {
            if (info.getConnectIpAddress() != null && info.getConnectIpAddress().equals(known.getConnectIpAddress())) {
                setConnection(known, info.getConnectIpAddress(), info.getConnectPort(), info.isConnectSSL(),
                        info.getConnectUserName(), info.getConnectPassword());
                servers.put(known.getId(), server);
                return known;
            }
        }
        NtapController controller = identify(server);
        controller.setServerType(info.getServerType());
        setConnection(controller, info.getConnectIpAddress(), info.getConnectPort(), info.isConnectSSL(),
                info.getConnectUserName(), info.getConnectPassword());
        NtapController known = controllers.get(controller.getId());
        if (known != null && isChild(known)) {
            // Already found through its parent: the pass-through model stays.
            server.close();
            return known;
        }
        servers.put(controller.getId(), server);
        controllers.put(controller.getId(), controller);
        try {
            refresh(controller);
        } catch (NaAPIFailedException | IOException e) {
            controllers.remove(controller.getId());
            servers.remove(controller.getId());
            throw e;
        }
        logger.debug("addConnection: discovered " + controller);
        return controller;
    }

    public Collection<NtapController> getControllers() {
        return Collections.unmodifiableCollection(controllers.values());
    }

    public NtapController getController(String id) {
        return id == null ? null : controllers.get(id);
    }

    public NtapController getControllerbyIp(String ip) {
        for (NtapController c : getTopLevel()) {
            if (ip != null && ip.equals(c.getConnectIpAddress())) {
                return c;
            }
        }
        for (NtapController c : controllers.values()) {
            if (ip != null && c.getInterfaces().containsKey(ip)) {
                return c;
            }
        }
        return null;
    }

    /** The vfiler or data vserver of that name found through the parent. */
    public NtapController getChildControllerbyName(String name, String parentId) {
        for (NtapController c : controllers.values()) {
            if (parentOf(c) != null && parentOf(c).getId().equals(parentId) && c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** Forgets the controller and everything found through it. */
    public void removeController(NtapController controller) {
        if (controller == null) {
            return;
        }
        for (NtapController c : new ArrayList<NtapController>(controllers.values())) {
            if (parentOf(c) != null && parentOf(c).getId().equals(controller.getId())) {
                controllers.remove(c.getId());
            }
        }
        controllers.remove(controller.getId());
        NaServer server = servers.remove(controller.getId());
        if (server != null) {
            server.close();
        }
    }

    public void clearAllControllers() {
        for (NaServer server : servers.values()) {
            server.close();
        }
        servers.clear();
        controllers.clear();
    }

    // ------------------------------------------------------------------ refreshing the inventory

    /**
     * Discovers the controller again: everything it holds and what is found through it. A failure
     * to log in or to reach it is reported as an API failure (errno 13001).
     */
    public void updateController(String id) throws NaAPIFailedException {
        try {
            NtapController c = require(id);
            if (!isChild(c)) {
                // The connection settings of the model may have been changed since the last call.
                servers.put(id, newServer(c.getConnectIpAddress(), c.getConnectPort(), c.isConnectSSL(),
                        c.getConnectUserName(), c.getConnectPassword()));
            }
            refresh(c);
        } catch (IOException e) {
            throw new NaAPIFailedException(13001, e.getMessage());
        }
    }

    public void updateAggregates(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        readAggregates(require(id), null);
    }

    public void updateAggregate(String id, String aggregateName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        readAggregates(require(id), aggregateName);
    }

    public void updateVolumes(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapController c : dataHolders(require(id))) {
            readVolumes(c, null);
        }
    }

    public void updateVolume(String id, String volumeName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        readVolumes(require(id), volumeName);
    }

    /** Reads the space the snapshots of each volume hold. */
    public void updateSnapshots(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapController c : dataHolders(require(id))) {
            for (NtapVolume v : c.getVolumes().values()) {
                if ("online".equals(v.getState())) {
                    readSnapshots(c, v);
                }
            }
        }
    }

    public void updateLuns(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapController c : dataHolders(require(id))) {
            readLuns(c, null);
        }
    }

    public void updateLun(String id, String path)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        readLuns(require(id), path);
    }

    public void updateLicenses(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        readLicenses(require(id));
    }

    public void updateAdapters(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        readAdapters(require(id));
    }

    public void updateIGroups(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapController c : dataHolders(require(id))) {
            readIGroups(c);
        }
    }

    public void updateExports(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapController c : dataHolders(require(id))) {
            readExports(c);
        }
    }

    public void updateISCSIConnections(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapController c : dataHolders(require(id))) {
            readIscsiSessions(c);
        }
    }

    public void updateServices(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapController c : dataHolders(require(id))) {
            readServices(c);
        }
    }

    public void updateSystemInfo(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NtapController c = require(id);
        readInterfaces(c);
        if (c instanceof NtapFiler && !((NtapFiler) c).isVfiler()) {
            readClusterState((NtapFiler) c);
        }
    }

    /** Reads whether AutoSupport is on: for a 7-mode controller itself, for a cluster per node. */
    public void getAsupInfo(NtapController controller)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NtapController c = require(controller.getId());
        for (NaElement info : records(invoke(c, new NaElement("autosupport-config-get-iter")))) {
            boolean enabled = "true".equals(info.getChildContent("is-enabled"));
            if (c instanceof NtapFiler) {
                ((NtapFiler) c).setAsupEnabled(enabled);
                if (controller != c && controller instanceof NtapFiler) {
                    ((NtapFiler) controller).setAsupEnabled(enabled);
                }
            } else if (c instanceof NtapAdminVServer) {
                NtapNodeVServer node = ((NtapAdminVServer) c).getNodeVServers().get(info.getChildContent("node-name"));
                if (node != null) {
                    node.setAsupEnabled(enabled);
                }
            }
        }
    }

    /** The largest fully provisioned volume the controller allows. */
    public NtapVolumeMaximums getVolumeMaximums(NtapController controller)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement out = invoke(require(controller.getId()), new NaElement("volume-get-limits"));
        return new NtapVolumeMaximums(out.getChildLongValue("max-volume-size", 0L),
                out.getChildLongValue("max-volume-size-32bit", 0L));
    }

    // ------------------------------------------------------------------ file operations

    /**
     * Clones a file in its volume (paths are /vol/volume/...). If the clone fails and falling back
     * is allowed, the file is copied with NDMP instead, where the controller can do so.
     *
     * @return the blocks the controller reports it cloned (or the bytes copied by the fallback)
     */
    public long sisClone(String id, String sourcePath, String destinationPath, boolean snapFirst,
            boolean fallBackToCopy, boolean ignoreStreams, double fallBackThreshold,
            LinkedBlockingQueue<Integer> statusQueue)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NtapController c = require(id);
        NaElement in = new NaElement("clone-start");
        in.addNewChild("source-path", sourcePath);
        in.addNewChild("destination-path", destinationPath);
        in.addNewChild("no-snap", String.valueOf(!snapFirst));
        in.addNewChild("ignore-streams", String.valueOf(ignoreStreams));
        try {
            NaElement cloneId = invoke(c, in).getChildByName("clone-id");
            NaElement status;
            while (true) {
                NaElement poll = new NaElement("clone-list-status");
                if (cloneId != null) {
                    NaElement idCopy = new NaElement("clone-id");
                    NaElement info = new NaElement("clone-id-info");
                    NaElement given = cloneId.getChildByName("clone-id-info");
                    info.addNewChild("clone-op-id", given == null ? null : given.getChildContent("clone-op-id"));
                    info.addNewChild("volume-uuid", given == null ? null : given.getChildContent("volume-uuid"));
                    idCopy.addChildElem(info);
                    poll.addChildElem(idCopy);
                }
                List<NaElement> ops = children(invoke(c, poll), "status");
                status = ops.isEmpty() ? null : ops.get(0);
                if (status == null || !"running".equals(status.getChildContent("clone-state"))) {
                    break;
                }
                progress(statusQueue, status.getChildIntValue("percent-done", 0));
                sleep(1000L);
            }
            if (status != null && "failed".equals(status.getChildContent("clone-state"))) {
                throw new NaAPIFailedException(status.getChildIntValue("error-code", 13001),
                        "Clone of " + sourcePath + " failed: " + status.getChildContent("error"));
            }
            progress(statusQueue, 100);
            return status == null ? 0L : status.getChildLongValue("blocks-copied", 0L);
        } catch (NaAPIFailedException e) {
            if (!fallBackToCopy || !c.isNdmpCapable() || RECOVERABLE_ERRNO.contains(e.getErrno())) {
                throw e;
            }
            logger.warn("sisClone: clone of " + sourcePath + " failed (" + e.getMessage()
                        + "), copying it instead (threshold " + fallBackThreshold + ")");
            return ndmpCopy(id, sourcePath, destinationPath, statusQueue);
        }
    }

    /**
     * Copies a file with NDMP on a 7-mode controller.
     *
     * @return the bytes copied
     */
    public Long ndmpCopy(String id, String sourcePath, String destinationPath,
            LinkedBlockingQueue<Integer> statusQueue)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NtapController c = require(id);
        if (c instanceof NtapVServer) {
            throw new UnsupportedOperationException("NDMP copy is not available on " + c.getName());
        }
        NtapController owner = c instanceof NtapFiler && ((NtapFiler) c).getPhysicalFiler() != null
                ? ((NtapFiler) c).getPhysicalFiler() : c;
        progress(statusQueue, 0);
        NaElement in = new NaElement("ndmpcopy-start");
        in.addNewChild("source-path", sourcePath);
        in.addNewChild("destination-path", destinationPath);
        long bytes = invoke(owner, in).getChildLongValue("bytes-copied", 0L);
        progress(statusQueue, 100);
        return bytes;
    }

    public void moveFile(String id, String fromPath, String toPath)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("file-rename-file");
        in.addNewChild("from-path", fromPath);
        in.addNewChild("to-path", toPath);
        invoke(require(id), in);
    }

    public void mkdir(String id, String path)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("file-create-directory");
        in.addNewChild("path", path);
        in.addNewChild("perm", "0755");
        invoke(require(id), in);
    }

    public void rmdir(String id, String path)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("file-delete-directory");
        in.addNewChild("path", path);
        invoke(require(id), in);
    }

    public void fileDeleteFile(String id, String path)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("file-delete-file");
        in.addNewChild("path", path);
        invoke(require(id), in);
    }

    public void setFileReservation(String id, String path, boolean reserved)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("file-set-space-reservation-info");
        in.addNewChild("path", path);
        in.addNewChild("is-space-reservation-enabled", String.valueOf(reserved));
        invoke(require(id), in);
    }

    // ------------------------------------------------------------------ volume operations

    public void createVolume(String id, NtapVolumeSpec spec)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NtapController c = require(id);
        NaElement in = new NaElement("volume-create");
        in.addNewChild("volume", spec.getName());
        in.addNewChild("containing-aggr-name", spec.getAggregate());
        in.addNewChild("size", spec.getSizeInMB() + "m");
        in.addNewChild("space-reserve", spec.getSpaceReserve().name());
        in.addNewChild("volume-security-style", spec.getSecurityStyle().name());
        invoke(c, in);
        readVolumes(c, spec.getName());
    }

    public void restrictVolume(String id, String volumeName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        volumeCall(require(id), "volume-restrict", volumeName);
    }

    public void offlineVolume(String id, String volumeName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        volumeCall(require(id), "volume-offline", volumeName);
    }

    public void destroyVolume(String id, String volumeName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        volumeCall(require(id), "volume-destroy", volumeName);
    }

    /** Clones a volume from one of its snapshots; the clone's name is added to createdNames. */
    public void createVolumeClone(String id, String parentVolume, String parentSnapshot, String spaceReserve,
            ArrayList<String> createdNames, String cloneName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NtapController c = require(id);
        NaElement in = new NaElement("volume-clone-create");
        in.addNewChild("parent-volume", parentVolume);
        if (parentSnapshot != null) {
            in.addNewChild("parent-snapshot", parentSnapshot);
        }
        in.addNewChild("volume", cloneName);
        if (spaceReserve != null) {
            in.addNewChild("space-reserve", spaceReserve);
        }
        invoke(c, in);
        if (createdNames != null) {
            createdNames.add(cloneName);
        }
        readVolumes(c, cloneName);
    }

    /** @return the name of the snapshot made */
    public String createSnapshot(String id, String volumeName, String snapshotName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("snapshot-create");
        in.addNewChild("volume", volumeName);
        in.addNewChild("snapshot", snapshotName);
        invoke(require(id), in);
        return snapshotName;
    }

    /** Gives a volume of the physical controller to one of its vfilers. */
    public void addToVFiler(String physicalId, String vfilerName, String volumeName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("vfiler-add-storage");
        in.addNewChild("vfiler", vfilerName);
        in.addNewChild("storage-path", "/vol/" + volumeName);
        invoke(require(physicalId), in);
    }

    // ------------------------------------------------------------------ SnapMirror (locations are "controller:volume")

    public void initializeSnapMirror(String destinationId, String destinationLocation, String sourceLocation)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        invoke(require(destinationId), snapMirrorElement("snapmirror-initialize", sourceLocation, destinationLocation));
    }

    public void updateSnapMirror(String destinationId, String destinationLocation, String sourceLocation)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        invoke(require(destinationId), snapMirrorElement("snapmirror-update", sourceLocation, destinationLocation));
    }

    public void releaseSnapMirror(String sourceId, String sourceLocation, String destinationLocation)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        invoke(require(sourceId), snapMirrorElement("snapmirror-release", sourceLocation, destinationLocation));
    }

    public void breakSnapMirrorRelation(String destinationId, String destinationLocation)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        invoke(require(destinationId), snapMirrorElement("snapmirror-break", null, destinationLocation));
    }

    public void setSnapMirrorSchedule(String destinationId, String destinationLocation, String sourceLocation,
            NtapSnapMirrorSchedule schedule)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = snapMirrorElement("snapmirror-set-schedule", sourceLocation, destinationLocation);
        NtapSnapMirrorSchedule s = schedule != null ? schedule : new NtapSnapMirrorSchedule();
        in.addNewChild("minutes", s.getMinutes());
        in.addNewChild("hours", s.getHours());
        in.addNewChild("days-of-month", s.getDaysOfMonth());
        in.addNewChild("days-of-week", s.getDaysOfWeek());
        invoke(require(destinationId), in);
    }

    public void deleteSnapMirrorSchedule(String destinationId, String destinationLocation)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        invoke(require(destinationId), snapMirrorElement("snapmirror-delete-schedule", null, destinationLocation));
    }

    /** The relationships the controller knows for that location (a volume name or "controller:volume"). */
    public Set<NtapSnapMirrorInfo> getSnapMirrorStatus(String id, String location)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("snapmirror-get-status");
        if (location != null) {
            in.addNewChild("location", location);
        }
        Set<NtapSnapMirrorInfo> infos = new HashSet<NtapSnapMirrorInfo>();
        NaElement list = invoke(require(id), in).getChildByName("snapmirror-status");
        if (list != null) {
            for (NaElement e : list.getChildren()) {
                NtapSnapMirrorInfo info = new NtapSnapMirrorInfo();
                info.setSourceLocation(e.getChildContent("source-location"));
                info.setDestinationLocation(e.getChildContent("destination-location"));
                info.setStatus(e.getChildContent("status"));
                info.setState(e.getChildContent("state"));
                info.setLagTime(e.getChildLongValue("lag-time", 0L));
                infos.add(info);
            }
        }
        return infos;
    }

    public boolean isSnapMirrorAvailable(String id)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        return "true".equals(invoke(require(id), new NaElement("snapmirror-get-status")).getChildContent("is-available"));
    }

    /** True if a relationship has that volume of the controller as its destination. */
    public boolean isSnapMirrorDestination(String id, String volumeName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapSnapMirrorInfo info : getSnapMirrorStatus(id, volumeName)) {
            if (sameVolume(info.getDestinationLocation(), volumeName)) {
                return true;
            }
        }
        return false;
    }

    /** True if no relationship mirrors into that volume any more (none, or broken off). */
    public boolean isSnapMirrorTerminated(String id, String volumeName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        for (NtapSnapMirrorInfo info : getSnapMirrorStatus(id, volumeName)) {
            if (sameVolume(info.getDestinationLocation(), volumeName) && !"broken-off".equals(info.getState())) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ QoS, events

    public void createQosPolicyWithMaxThroughput(String id, String policyName, NtapQosThroughput maxThroughput)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("qos-policy-group-create");
        in.addNewChild("policy-group", policyName);
        in.addNewChild("max-throughput", maxThroughput.toString());
        invoke(require(id), in);
    }

    public void assignQosPolicyToFile(String id, String policyName, String volumeName, String fileName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("file-assign-qos");
        in.addNewChild("qos-policy-group-name", policyName);
        in.addNewChild("volume", volumeName);
        in.addNewChild("file", fileName);
        invoke(require(id), in);
    }

    public void emsLogger(String id, String message, int level, String source, String appVersion)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        emsLogger(id, message, level, source, appVersion, Boolean.FALSE, null, null, null, null);
    }

    /** Writes an event to the controller's event log (and, if asked, to AutoSupport). */
    public void emsLogger(String id, String message, int level, String source, String appVersion,
            Boolean autoSupport, String nodeName, String computerName, String eventId, String category)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("ems-autosupport-log");
        in.addNewChild("event-description", message);
        in.addNewChild("log-level", String.valueOf(level));
        in.addNewChild("event-source", source);
        in.addNewChild("app-version", appVersion);
        in.addNewChild("auto-support", String.valueOf(Boolean.TRUE.equals(autoSupport)));
        in.addNewChild("computer-name", computerName != null ? computerName : hostName());
        in.addNewChild("event-id", eventId != null ? eventId : "0");
        in.addNewChild("category", category != null ? category : "");
        if (nodeName != null) {
            in.addNewChild("node", nodeName);
        }
        invoke(require(id), in);
    }

    // ------------------------------------------------------------------ discovery

    /** Finds out what the address is: a 7-mode controller or vfiler, a cluster, or a data vserver. */
    private NtapController identify(NaServer server)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement version = server.invokeElem(new NaElement("system-get-version"));
        NtapController controller;
        if ("true".equals(version.getChildContent("is-clustered"))) {
            NaElement admin = null;
            NaElement data = null;
            for (NaElement v : records(server.invokeElem(new NaElement("vserver-get-iter")))) {
                if ("admin".equals(v.getChildContent("vserver-type")) && admin == null) {
                    admin = v;
                } else if ("data".equals(v.getChildContent("vserver-type")) && data == null) {
                    data = v;
                }
            }
            if (admin != null) {
                controller = new NtapAdminVServer();
                setVServer((NtapVServer) controller, admin);
            } else if (data != null) {
                controller = new NtapDataVServer();
                setVServer((NtapVServer) controller, data);
            } else {
                throw new NaAPIFailedException(13005, "No admin or data vserver is reachable at this address");
            }
        } else {
            NaElement info = child(server.invokeElem(new NaElement("system-get-info")), "system-info");
            if (info == null) {
                throw new NaProtocolException("system-get-info returned no system-info", null);
            }
            NtapFiler filer = new NtapFiler();
            filer.setId(info.getChildContent("system-id"));
            filer.setName(info.getChildContent("system-name"));
            filer.setModel(info.getChildContent("system-model"));
            // A vfiler sees only itself; the physical controller also sees vfiler0.
            List<NaElement> vfilers = children(server.invokeElem(new NaElement("vfiler-list-info")), "vfilers");
            if (vfilers.size() == 1 && !"vfiler0".equals(vfilers.get(0).getChildContent("name"))) {
                filer.setVfiler(true);
                filer.setId(vfilers.get(0).getChildContent("uuid"));
                filer.setName(vfilers.get(0).getChildContent("name"));
            }
            controller = filer;
        }
        setVersion(controller, version);
        return controller;
    }

    /** Takes the version from its tuple, or else from the first "n.n[.n]" in the version text. */
    private static void setVersion(NtapController c, NaElement version) {
        NaElement tuple = child(child(version, "version-tuple"), "system-version-tuple");
        if (tuple != null) {
            c.setVersion(tuple.getChildIntValue("generation", 0), tuple.getChildIntValue("major", 0),
                    tuple.getChildIntValue("minor", 0));
            return;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?")
                .matcher(String.valueOf(version.getChildContent("version")));
        if (m.find()) {
            c.setVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
        }
    }

    /** Reads everything the controller holds, and what is found through it. */
    private void refresh(NtapController c)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        synchronized (c) {
            try {
                readLicenses(c);
                readAggregates(c, null);
                readInterfaces(c);
                if (c instanceof NtapAdminVServer) {
                    readVServers((NtapAdminVServer) c);
                } else {
                    readVolumes(c, null);
                    readLuns(c, null);
                    readIGroups(c);
                    readExports(c);
                    readServices(c);
                    if (c instanceof NtapFiler && !((NtapFiler) c).isVfiler()) {
                        NtapFiler filer = (NtapFiler) c;
                        readAdapters(filer);
                        readIscsiSessions(filer);
                        readClusterState(filer);
                        readVFilers(filer);
                    }
                }
                c.setError(null);
            } catch (NaAPIFailedException | IOException e) {
                c.setError(e.getMessage());
                throw e;
            }
        }
    }

    /** Reads the node and data vservers of a cluster and discovers each data vserver. */
    private void readVServers(NtapAdminVServer admin)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        Set<String> seen = new HashSet<String>();
        admin.getNodeVServers().clear();
        for (NaElement v : records(invoke(admin, new NaElement("vserver-get-iter")))) {
            String type = v.getChildContent("vserver-type");
            if ("node".equals(type)) {
                NtapNodeVServer node = new NtapNodeVServer();
                setVServer(node, v);
                copyParent(node, admin);
                admin.getNodeVServers().put(node.getName(), node);
            } else if ("data".equals(type)) {
                String uuid = v.getChildContent("uuid");
                NtapDataVServer data = admin.getDataVServerMap().get(uuid);
                if (data == null) {
                    data = new NtapDataVServer();
                }
                setVServer(data, v);
                data.setAdminVServer(admin);
                copyParent(data, admin);
                seen.add(uuid);
                admin.getDataVServerMap().put(uuid, data);
                controllers.put(uuid, data);
                try {
                    refresh(data);
                } catch (NaAPIFailedException e) {
                    logger.error("readVServers: discovery of " + data.getName() + " failed", e);
                }
            }
        }
        for (String uuid : new HashSet<String>(admin.getDataVServerMap().keySet())) {
            if (!seen.contains(uuid)) {
                admin.getDataVServerMap().remove(uuid);
                controllers.remove(uuid);
            }
        }
    }

    /** Reads the vfilers of a physical 7-mode controller and discovers each. */
    private void readVFilers(NtapFiler physical)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        Set<String> seen = new HashSet<String>();
        NaElement list = invoke(physical, new NaElement("vfiler-list-info")).getChildByName("vfilers");
        for (NaElement v : list == null ? Collections.<NaElement>emptyList() : list.getChildren()) {
            String name = v.getChildContent("name");
            String uuid = v.getChildContent("uuid");
            if ("vfiler0".equals(name)) {
                continue; // the physical controller itself
            }
            NtapFiler vfiler = physical.getVFilers().get(uuid);
            if (vfiler == null) {
                vfiler = new NtapFiler();
            }
            vfiler.setId(uuid);
            vfiler.setName(name);
            vfiler.setVfiler(true);
            vfiler.setPhysicalFiler(physical);
            copyParent(vfiler, physical);
            seen.add(uuid);
            physical.getVFilers().put(uuid, vfiler);
            controllers.put(uuid, vfiler);
            try {
                refresh(vfiler);
            } catch (NaAPIFailedException e) {
                logger.error("readVFilers: discovery of " + name + " failed", e);
            }
        }
        for (String uuid : new HashSet<String>(physical.getVFilers().keySet())) {
            if (!seen.contains(uuid)) {
                physical.getVFilers().remove(uuid);
                controllers.remove(uuid);
            }
        }
    }

    private void readAggregates(NtapController c, String onlyName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("aggr-list-info");
        if (onlyName != null) {
            in.addNewChild("aggregate", onlyName);
        }
        List<NaElement> found;
        try {
            found = children(invoke(c, in), "aggregates");
        } catch (NaAPIFailedException e) {
            if (onlyName == null || e.getErrno() != ERRNO_NO_SUCH_OBJECT) {
                throw e;
            }
            found = Collections.emptyList(); // the aggregate is gone
        }
        if (onlyName == null) {
            c.getAggregates().clear();
        } else {
            c.getAggregates().remove(onlyName);
        }
        for (NaElement e : found) {
            NtapAggregate a = new NtapAggregate();
            a.setName(e.getChildContent("name"));
            a.setUuid(e.getChildContent("uuid"));
            a.setState(e.getChildContent("state"));
            a.setType(e.getChildContent("type"));
            a.setBlockType(e.getChildContent("block-type"));
            a.setStriped("true".equals(e.getChildContent("is-striped")) || "striped".equals(a.getType()));
            a.setHomeNodeName(e.getChildContent("home-name"));
            a.setOwningCluster(e.getChildContent("owning-cluster"));
            a.setTotalSpace(e.getChildLongValue("size-total", 0L));
            a.setUsedSpace(e.getChildLongValue("size-used", 0L));
            a.setSizeAvailable(e.getChildLongValue("size-available", 0L));
            for (NaElement v : children(e, "volumes")) {
                a.getVolumeNames().add(v.getChildContent("name"));
            }
            c.getAggregates().put(a.getName(), a);
        }
    }

    private void readVolumes(NtapController c, String onlyName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("volume-list-info");
        if (onlyName != null) {
            in.addNewChild("volume", onlyName);
        }
        List<NaElement> found;
        try {
            found = children(invoke(c, in), "volumes");
        } catch (NaAPIFailedException e) {
            if (onlyName == null || e.getErrno() != ERRNO_NO_SUCH_OBJECT) {
                throw e;
            }
            found = Collections.emptyList(); // the volume is gone
        }
        if (onlyName == null) {
            c.getVolumes().clear();
        } else {
            c.getVolumes().remove(onlyName);
        }
        for (NaElement e : found) {
            NtapVolume v = new NtapVolume();
            v.setName(e.getChildContent("name"));
            v.setUuid(e.getChildContent("uuid"));
            v.setContainingAggregate(e.getChildContent("containing-aggregate"));
            NtapAggregate aggr = v.getContainingAggregate() == null ? null
                    : c.getAggregates().get(v.getContainingAggregate());
            v.setAggregateUUID(aggr == null ? null : aggr.getUuid());
            v.setState(e.getChildContent("state"));
            v.setType(e.getChildContent("type"));
            v.setFlexGroupStyle(e.getChildContent("style"));
            v.setFlexGroupUuid(e.getChildContent("flexgroup-uuid"));
            v.setSizeTotal(e.getChildLongValue("size-total", 0L));
            v.setSizeUsed(e.getChildLongValue("size-used", 0L));
            v.setSizeAvailable(e.getChildLongValue("size-available", 0L));
            v.setSnapshotPercentReserved(e.getChildIntValue("snapshot-percent-reserved", 0));
            v.setSnapshotSpaceReserved(e.getChildLongValue("snapshot-blocks-reserved", 0L) * 1024L);
            v.setThinProvisioned("none".equals(e.getChildContent("space-reserve")));
            NaElement sis = child(child(e, "sis"), "sis-info");
            if (sis != null) {
                v.setSisEnabled("enabled".equals(sis.getChildContent("state")));
                v.setSisActive("active".equals(sis.getChildContent("status")));
                v.setSisPercentSaved(sis.getChildIntValue("percentage-saved", 0));
                v.setSisSizeSaved(sis.getChildLongValue("size-saved", 0L));
            }
            v.setVserverRoot("true".equals(e.getChildContent("is-vserver-root")));
            for (NaElement q : children(e, "qtrees")) {
                v.getQtrees().add(q.getChildContent("name"));
            }
            c.getVolumes().put(v.getName(), v);
            if (v.isVserverRoot() && c instanceof NtapFiler) {
                ((NtapFiler) c).setEtcVol(v.getName());
            }
        }
    }

    /** Sums the space (KB) the volume's snapshots hold. */
    private void readSnapshots(NtapController c, NtapVolume v)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("snapshot-list-info");
        in.addNewChild("volume", v.getName());
        long kb = 0;
        for (NaElement snap : children(invoke(c, in), "snapshots")) {
            kb += snap.getChildLongValue("total", 0L);
        }
        v.setTotalSnapshotSpace(kb);
    }

    private void readLuns(NtapController c, String onlyPath)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement("lun-list-info");
        if (onlyPath != null) {
            in.addNewChild("path", onlyPath);
        }
        List<NaElement> found;
        try {
            found = children(invoke(c, in), "luns");
        } catch (NaAPIFailedException e) {
            if (onlyPath == null || e.getErrno() != ERRNO_NO_SUCH_OBJECT) {
                throw e;
            }
            found = Collections.emptyList(); // the LUN is gone
        }
        if (onlyPath == null) {
            c.getLuns().clear();
        } else {
            c.getLuns().remove(onlyPath);
        }
        for (NaElement e : found) {
            NtapLun lun = new NtapLun();
            String path = e.getChildContent("path");
            lun.setPath(path);
            String[] parts = path.split("/");
            lun.setVolumeName(parts.length > 2 ? parts[2] : null);
            long size = e.getChildLongValue("size", 0L);
            lun.setTotalSize(size);
            lun.setUsedSize(e.getChildLongValue("size-used", 0L));
            // A LUN can grow to ten times the size it had when made, unless the controller says otherwise.
            lun.setMaxResizeSize(e.getChildLongValue("max-resize-size", size * 10L));
            lun.setSpaceReserve("true".equals(e.getChildContent("is-space-reservation-enabled")));
            c.getLuns().put(path, lun);
        }
    }

    private void readInterfaces(NtapController c)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        List<NaElement> found = records(invoke(c, new NaElement("net-interface-get-iter")));
        c.getInterfaces().clear();
        for (NaElement e : found) {
            NtapInterface intf = new NtapInterface();
            String address = e.getChildContent("address");
            intf.setInterfaceName(e.getChildContent("interface-name"));
            intf.setIpAddress(address);
            intf.setRole(e.getChildContent("role"));
            intf.setHomeNodeName(e.getChildContent("home-node"));
            String status = e.getChildContent("operational-status");
            intf.setUp(status == null ? null : Boolean.valueOf("up".equals(status)));
            if (IPAddressUtil.isIPv4(address)) {
                intf.setAddressFamily("ipv4");
                intf.setNetwork(IPAddressUtil.getIpV4Network(address, e.getChildContent("netmask")));
            } else {
                intf.setAddressFamily("ipv6");
                intf.setNetwork(IPAddressUtil.getIpV6Network(IPAddressUtil.textToNumericFormatV6(address),
                        IPAddressUtil.buildIpV6Netmask(e.getChildIntValue("netmask-length", 64))));
            }
            for (NaElement p : children(e, "data-protocols")) {
                intf.getProtocols().add(p.getContent().toLowerCase());
            }
            if (address != null) {
                c.getInterfaces().put(address, intf);
            }
        }
        if (parentOf(c) != null && !c.getInterfaces().isEmpty()) {
            // A controller found through another is reached at one of its own addresses.
            c.setConnectIpAddress(c.getInterfaces().keySet().stream().sorted().findFirst().get());
        }
    }

    private void readLicenses(NtapController c)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        List<NaElement> found = children(invoke(c, new NaElement("license-list-info")), "licenses");
        c.getLicenses().clear();
        for (NaElement e : found) {
            if (!"false".equals(e.getChildContent("is-licensed"))) {
                c.getLicenses().add(e.getChildContent("service"));
            }
        }
    }

    private void readAdapters(NtapController c)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        List<NaElement> found = children(invoke(c, new NaElement("fcp-port-name-list-info")), "fcp-port-names");
        synchronized (c.getFcpAdapters()) {
            c.getFcpAdapters().clear();
            for (NaElement e : found) {
                NtapFcpAdapter adapter = new NtapFcpAdapter();
                adapter.setName(e.getChildContent("fcp-adapter"));
                adapter.setPort(e.getChildContent("port-name"));
                c.getFcpAdapters().add(adapter);
            }
        }
    }

    private void readIGroups(NtapController c)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        List<NaElement> found = children(invoke(c, new NaElement("igroup-list-info")), "initiator-groups");
        synchronized (c.getIGroups()) {
            c.getIGroups().clear();
            for (NaElement e : found) {
                NtapIGroup group = new NtapIGroup();
                group.setName(e.getChildContent("initiator-group-name"));
                group.setProtocol(e.getChildContent("initiator-group-type"));
                for (NaElement i : children(e, "initiators")) {
                    group.getInitiators().add(i.getChildContent("initiator-name"));
                }
                c.getIGroups().add(group);
            }
        }
    }

    private void readExports(NtapController c)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        List<NaElement> found = children(invoke(c, new NaElement("nfs-exportfs-list-rules-2")), "rules");
        synchronized (c.getExports()) {
            c.getExports().clear();
            for (NaElement e : found) {
                c.getExports().add(e.getChildContent("pathname"));
            }
        }
    }

    private void readIscsiSessions(NtapController c)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        List<NaElement> found = children(invoke(c, new NaElement("iscsi-session-list-info")),
                "iscsi-session-list-entries");
        synchronized (c.getIscsiConnections()) {
            c.getIscsiConnections().clear();
            for (NaElement e : found) {
                c.getIscsiConnections().add(e.getChildContent("initiator-nodename"));
            }
        }
    }

    /** Which of NFS (and its versions), FC and iSCSI are running. */
    private void readServices(NtapController c)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement nfs = invoke(c, new NaElement("nfs-status"));
        boolean nfsOn = "true".equals(nfs.getChildContent("is-enabled"));
        c.setNfsEnabled(nfsOn);
        if (c instanceof NtapDataVServer) {
            NtapNfsInfo info = new NtapNfsInfo();
            String v3 = nfs.getChildContent("is-nfsv3-enabled");
            info.setNfsv3Enabled(v3 == null ? nfsOn : "true".equals(v3));
            info.setNfsv41Enabled("true".equals(nfs.getChildContent("is-nfsv41-enabled")));
            ((NtapDataVServer) c).setNfsInfo(info);
        }
        c.setFcpEnabled("true".equals(invoke(c, new NaElement("fcp-service-status")).getChildContent("is-available")));
        c.setIscsiEnabled("true".equals(invoke(c, new NaElement("iscsi-service-status")).getChildContent("is-available")));
    }

    /** An HA pair in takeover or in error is not usable for provisioning. */
    private void readClusterState(NtapFiler filer)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement cf = invoke(filer, new NaElement("cf-status"));
        String state = cf.getChildContent("state");
        filer.setClusterUsable(!"true".equals(cf.getChildContent("is-enabled"))
                || !("takeover".equalsIgnoreCase(state) || "error".equalsIgnoreCase(state)));
    }

    // ------------------------------------------------------------------ helpers

    private NaServer newServer(String address, int port, boolean ssl, String user, String password)
            throws IOException {
        NaServer server = new NaServer(address);
        server.setStyle(1);
        server.setTransportType(ssl ? 2 : 1);
        server.setPort(port > 0 ? port : (ssl ? 443 : 80));
        server.setAdminUser(user != null ? user : "root", password != null ? password : "");
        server.setKeepAliveEnabled(true);
        return server;
    }

    /** Sends the call over the connection of the controller's top-level parent, retrying recoverable errors. */
    private NaElement invoke(NtapController c, NaElement in)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NtapController top = c;
        while (parentOf(top) != null) {
            top = parentOf(top);
        }
        NaServer server = servers.get(top.getId());
        if (server == null) {
            throw new NaAPIFailedException(13001, "No connection to " + top.getName());
        }
        if ((c instanceof NtapFiler && ((NtapFiler) c).isVfiler()) || c instanceof NtapDataVServer) {
            in.addNewChild("vserver", c.getName());
        }
        for (int attempt = 1; ; attempt++) {
            try {
                return server.invokeElem(in);
            } catch (NaAPIFailedException e) {
                if (!retryOnRecoverable || attempt >= 3 || !RECOVERABLE_ERRNO.contains(e.getErrno())) {
                    throw e;
                }
                logger.debug("invoke: retrying after " + e.getMessage());
                try {
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private NtapController require(String id) throws NaAPIFailedException {
        NtapController c = getController(id);
        if (c == null) {
            throw new NaAPIFailedException(13040, "Unknown controller " + id);
        }
        return c;
    }

    private static NtapController parentOf(NtapController c) {
        if (c instanceof NtapFiler) {
            return ((NtapFiler) c).getPhysicalFiler();
        }
        if (c instanceof NtapDataVServer) {
            return ((NtapDataVServer) c).getAdminVServer();
        }
        return null;
    }

    private static boolean isChild(NtapController c) {
        return parentOf(c) != null;
    }

    private List<NtapController> getTopLevel() {
        List<NtapController> top = new ArrayList<NtapController>();
        for (NtapController c : controllers.values()) {
            if (!isChild(c)) {
                top.add(c);
            }
        }
        return top;
    }

    /** The controllers holding the data of this one: a cluster's data vservers, otherwise itself. */
    private static Collection<? extends NtapController> dataHolders(NtapController c) {
        if (c instanceof NtapAdminVServer) {
            return ((NtapAdminVServer) c).getvServers();
        }
        return Collections.singletonList(c);
    }

    private static void setConnection(NtapController c, String address, int port, boolean ssl, String user,
            String password) {
        c.setConnectIpAddress(address);
        c.setConnectPort(port);
        c.setConnectSSL(ssl);
        c.setConnectUserName(user);
        c.setConnectPassword(password);
    }

    private static void copyParent(NtapController child, NtapController parent) {
        setConnection(child, parent.getConnectIpAddress(), parent.getConnectPort(), parent.isConnectSSL(),
                parent.getConnectUserName(), parent.getConnectPassword());
        child.setVersion(parent.getVersionGenerationNumber(), parent.getVersionMajorNumber(),
                parent.getVersionMinorNumber());
        child.setModel(parent.getModel());
    }

    private static void setVServer(NtapVServer v, NaElement info) {
        String uuid = info.getChildContent("uuid");
        v.setUuid(uuid);
        v.setId(uuid != null ? uuid : info.getChildContent("vserver-name"));
        v.setName(info.getChildContent("vserver-name"));
        if (v instanceof NtapDataVServer) {
            String subtype = info.getChildContent("vserver-subtype");
            ((NtapDataVServer) v).setMCCSource("sync-source".equals(subtype));
            ((NtapDataVServer) v).setMCCDestination("sync-destination".equals(subtype));
        }
    }

    private static NaElement snapMirrorElement(String api, String sourceLocation, String destinationLocation) {
        NaElement in = new NaElement(api);
        if (sourceLocation != null) {
            in.addNewChild("source-location", sourceLocation);
        }
        in.addNewChild("destination-location", destinationLocation);
        return in;
    }

    private void volumeCall(NtapController c, String api, String volumeName)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
        NaElement in = new NaElement(api);
        in.addNewChild("name", volumeName);
        invoke(c, in);
        readVolumes(c, volumeName);
    }

    private static boolean sameVolume(String location, String volumeName) {
        return location != null && (location.equals(volumeName) || location.endsWith(":" + volumeName));
    }

    private static NaElement child(NaElement e, String name) {
        return e == null ? null : e.getChildByName(name);
    }

    /** The children of the named child, or none. */
    private static List<NaElement> children(NaElement e, String name) {
        NaElement list = child(e, name);
        return list == null ? Collections.<NaElement>emptyList() : list.getChildren();
    }

    /** The records of a *-get-iter answer. */
    private static List<NaElement> records(NaElement out) {
        return children(out, "attributes-list");
    }

    private static void sleep(long millis) throws NaAPIFailedException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NaAPIFailedException(13001, "Interrupted");
        }
    }

    private static void progress(LinkedBlockingQueue<Integer> queue, int percent) {
        if (queue != null) {
            queue.offer(percent);
        }
    }

    private static String hostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }
}
