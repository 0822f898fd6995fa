// Controller stand-in: the API names the plug-in's own controller classes send (system, volume, LUN,
// igroup, export, file, clone, snapshot, dedupe and CLI calls).
package com.soltevo.stubs.zapi;

import static com.soltevo.stubs.zapi.ApiCall.el;
import static com.soltevo.stubs.zapi.StandInOps.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.soltevo.stubs.zapi.StandInSystem.Aggregate;
import com.soltevo.stubs.zapi.StandInSystem.CloneOp;
import com.soltevo.stubs.zapi.StandInSystem.FcpAdapter;
import com.soltevo.stubs.zapi.StandInSystem.FileEntry;
import com.soltevo.stubs.zapi.StandInSystem.IGroup;
import com.soltevo.stubs.zapi.StandInSystem.Iface;
import com.soltevo.stubs.zapi.StandInSystem.IscsiSession;
import com.soltevo.stubs.zapi.StandInSystem.Lun;
import com.soltevo.stubs.zapi.StandInSystem.LunMap;
import com.soltevo.stubs.zapi.StandInSystem.Qtree;
import com.soltevo.stubs.zapi.StandInSystem.SnapMirror;
import com.soltevo.stubs.zapi.StandInSystem.Snapshot;
import com.soltevo.stubs.zapi.StandInSystem.User;
import com.soltevo.stubs.zapi.StandInSystem.Volume;

import netapp.manage.NaElement;

public final class SevenModeApis {

    /** Services listed by license-list-info; those not licensed in the settings show is-licensed false. */
    static final List<String> KNOWN_SERVICES = Arrays.asList("a_sis", "cifs", "cluster", "fcp", "flex_clone",
            "iscsi", "multistore", "nfs", "snapmirror", "snaprestore", "snapvault_primary");

    private SevenModeApis() {
    }

    public static void register(Map<String, ApiHandler> m) {
        m.put("system-get-version", SevenModeApis::systemGetVersion);
        m.put("system-get-info", SevenModeApis::systemGetInfo);
        m.put("license-list-info", SevenModeApis::licenseListInfo);
        m.put("useradmin-user-list", SevenModeApis::useradminUserList);
        m.put("cf-status", SevenModeApis::cfStatus);
        m.put("ems-autosupport-log", SevenModeApis::emsAutosupportLog);
        m.put("system-cli", SevenModeApis::systemCli);
        m.put("iscsi-service-status", c -> c.add("is-available", c.sys.licences.contains("iscsi") && c.sys.iscsiRunning));
        m.put("fcp-service-status", c -> c.add("is-available", c.sys.licences.contains("fcp") && c.sys.fcpRunning));
        m.put("iscsi-portal-list-info", SevenModeApis::iscsiPortalListInfo);
        m.put("iscsi-session-list-info", SevenModeApis::iscsiSessionListInfo);
        m.put("fcp-port-name-list-info", SevenModeApis::fcpPortNameListInfo);
        m.put("fcp-adapter-initiators-list-info", SevenModeApis::fcpAdapterInitiatorsListInfo);
        m.put("aggr-list-info", SevenModeApis::aggrListInfo);
        m.put("volume-list-info", SevenModeApis::volumeListInfo);
        m.put("volume-create", SevenModeApis::volumeCreate);
        m.put("volume-size", SevenModeApis::volumeSize);
        m.put("volume-set-option", SevenModeApis::volumeSetOption);
        m.put("volume-offline", c -> setVolumeState(c, "offline"));
        m.put("volume-online", c -> setVolumeState(c, "online"));
        m.put("volume-restrict", c -> setVolumeState(c, "restricted"));
        m.put("volume-destroy", c -> destroyVolume(c, volume(c, c.need("name"))));
        m.put("volume-clone-create", SevenModeApis::volumeCloneCreate);
        m.put("volume-autosize-get", SevenModeApis::volumeAutosizeGet);
        m.put("volume-autosize-set", SevenModeApis::volumeAutosizeSet);
        m.put("snapshot-list-info", SevenModeApis::snapshotListInfo);
        m.put("snapshot-create", c -> createSnapshot(c, onlineVolume(c, c.need("volume")), c.need("snapshot")));
        m.put("snapshot-delete", SevenModeApis::snapshotDelete);
        m.put("snapshot-set-reserve", SevenModeApis::snapshotSetReserve);
        m.put("snapmirror-get-volume-status", SevenModeApis::snapmirrorGetVolumeStatus);
        m.put("sis-enable", c -> sis(c, "enable"));
        m.put("sis-disable", c -> sis(c, "disable"));
        m.put("sis-start", c -> sis(c, "start"));
        m.put("sis-stop", c -> sis(c, "stop"));
        m.put("lun-list-info", SevenModeApis::lunListInfo);
        m.put("lun-create-by-size", SevenModeApis::lunCreateBySize);
        m.put("lun-create-from-file", SevenModeApis::lunCreateFromFile);
        m.put("lun-set-comment", c -> lun(c, c.need("path")).comment = c.arg("comment", ""));
        m.put("lun-offline", c -> lun(c, c.need("path")).online = false);
        m.put("lun-online", c -> lun(c, c.need("path")).online = true);
        m.put("lun-destroy", SevenModeApis::lunDestroy);
        m.put("lun-resize", SevenModeApis::lunResize);
        m.put("lun-map", SevenModeApis::lunMap);
        m.put("lun-unmap", SevenModeApis::lunUnmap);
        m.put("lun-map-list-info", SevenModeApis::lunMapListInfo);
        m.put("lun-initiator-list-map-info", SevenModeApis::lunInitiatorListMapInfo);
        m.put("igroup-list-info", SevenModeApis::igroupListInfo);
        m.put("igroup-create", SevenModeApis::igroupCreate);
        m.put("igroup-add", SevenModeApis::igroupAdd);
        m.put("igroup-remove", SevenModeApis::igroupRemove);
        m.put("igroup-destroy", SevenModeApis::igroupDestroy);
        m.put("nfs-exportfs-list-rules-2", SevenModeApis::exportsList);
        m.put("nfs-exportfs-append-rules-2", c -> exportsSave(c, "rules", false));
        m.put("nfs-exportfs-modify-rule-2", c -> exportsSave(c, "rule", true));
        m.put("nfs-exportfs-delete-rules", SevenModeApis::exportsDelete);
        m.put("nfs-exportfs-load-exports", c -> c.sys.exportsLoaded = true);
        m.put("file-get-file-info", SevenModeApis::fileGetFileInfo);
        m.put("file-create-directory", SevenModeApis::fileCreateDirectory);
        m.put("file-delete-directory", SevenModeApis::fileDeleteDirectory);
        m.put("file-read-file", SevenModeApis::fileReadFile);
        m.put("file-write-file", SevenModeApis::fileWriteFile);
        m.put("file-delete-file", SevenModeApis::fileDeleteFile);
        m.put("file-punch-hole", SevenModeApis::filePunchHole);
        m.put("clone-start", SevenModeApis::cloneStart);
        m.put("clone-list-status", SevenModeApis::cloneListStatus);
        m.put("clone-stop", SevenModeApis::cloneStop);
        m.put("clone-clear", c -> c.sys.cloneOps.remove(cloneOp(c).id));
    }

    // ---- system -------------------------------------------------------------------------------

    static void systemGetVersion(ApiCall c) {
        c.add("version", c.sys.version);
        c.add("is-clustered", !"filer".equals(c.sys.type));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(c.sys.version);
        if (m.find()) {
            NaElement tuple = new NaElement("version-tuple");
            tuple.addChildElem(el("system-version-tuple", "generation", m.group(1), "major", m.group(2),
                    "minor", m.group(3) == null ? "0" : m.group(3)));
            c.out.addChildElem(tuple);
        }
    }

    static void systemGetInfo(ApiCall c) {
        StandInSystem s = c.sys;
        c.out.addChildElem(el("system-info", "system-name", c.vserver != null ? c.vserver : s.name,
                "system-id", s.systemId, "system-model", s.model, "system-serial-number", s.serial,
                "vendor-id", s.vendor, "partner-system-name", s.partner, "cpu-processor-type", "x86_64"));
    }

    static void licenseListInfo(ApiCall c) {
        NaElement list = c.list("licenses");
        Set<String> services = new TreeSet<>(KNOWN_SERVICES);
        services.addAll(c.sys.licences);
        for (String service : services) {
            boolean licensed = c.sys.licences.contains(service);
            // The license code is built here from the letters SI and the hash of the service name,
            // so it is the same on every run, whereas a real controller reports the code that was
            // installed for each licensed service.
            list.addChildElem(el("license-info", "service", service, "is-licensed", licensed,
                    "license-code", licensed ? "SI" + Math.abs(service.hashCode()) : ""));
        }
    }

    static void useradminUserList(ApiCall c) throws ZapiFault {
        String name = c.arg("user-name");
        NaElement list = c.list("useradmin-users");
        for (User user : c.sys.users) {
            if (!java.util.Objects.equals(user.vserver, c.vserver) || (name != null && !name.equals(user.name))) {
                continue;
            }
            NaElement caps = new NaElement("allowed-capabilities");
            for (String cap : user.capabilities) {
                caps.addChildElem(el("useradmin-capability-info", "name", cap));
            }
            NaElement info = el("useradmin-user-info", "name", user.name);
            if (c.flag("verbose", false)) {
                info.addChildElem(caps);
            }
            list.addChildElem(info);
        }
        if (name != null && list.getChildren().isEmpty()) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "User " + name + " does not exist");
        }
    }

    static void cfStatus(ApiCall c) {
        c.add("is-enabled", c.sys.cfEnabled);
        c.add("state", c.sys.cfEnabled ? c.sys.cfState : "ERROR");
        if (c.sys.partner != null) {
            c.add("partner", c.sys.partner);
        }
    }

    static void emsAutosupportLog(ApiCall c) throws ZapiFault {
        String line = c.arg("event-source", "") + " [" + c.need("log-level") + "] " + c.need("event-description")
                + (c.arg("node") != null ? " (node " + c.arg("node") + ")" : "");
        c.sys.emsLog.add(line);
    }

    // ---- network and SAN services ---------------------------------------------------------------

    static void iscsiPortalListInfo(ApiCall c) {
        NaElement list = c.list("iscsi-portal-list-entries");
        int tpgroup = 1000;
        for (Iface iface : c.sys.interfaces.values()) {
            if (iface.iscsi && iface.up && c.sees(iface.vserver)) {
                list.addChildElem(el("iscsi-portal-list-entry-info", "interface-name", iface.name,
                        "ip-address", iface.address, "ip-port", 3260, "tpgroup-name", iface.name,
                        "tpgroup-tag", tpgroup++));
            }
        }
    }

    static void iscsiSessionListInfo(ApiCall c) {
        NaElement list = c.list("iscsi-session-list-entries");
        for (IscsiSession s : c.sys.iscsiSessions) {
            Iface iface = c.sys.interfaces.get(s.iface);
            NaElement conns = new NaElement("iscsi-session-connection-list-entries");
            conns.addChildElem(el("iscsi-session-connection-list-entry-info", "connection-id", 1,
                    "interface-name", s.iface, "local-ip-address", iface == null ? null : iface.address,
                    "remote-ip-address", s.remoteAddress));
            list.addChildElem(el("iscsi-session-list-entry-info", "initiator-nodename", s.initiator,
                    "isid", s.isid, "tsih", s.tsih, "", conns));
        }
    }

    static void fcpPortNameListInfo(ApiCall c) {
        NaElement list = c.list("fcp-port-names");
        for (FcpAdapter a : c.sys.fcpAdapters.values()) {
            list.addChildElem(el("fcp-port-name-info", "fcp-adapter", a.name, "port-name", a.portName,
                    "is-used", true));
        }
    }

    static void fcpAdapterInitiatorsListInfo(ApiCall c) {
        NaElement list = c.list("fcp-adapters");
        for (FcpAdapter a : c.sys.fcpAdapters.values()) {
            NaElement inits = new NaElement("fcp-connected-initiators");
            int id = 1;
            for (String wwpn : a.connectedInitiators) {
                inits.addChildElem(el("fcp-connected-initiator-info", "node-name", wwpn, "port-name", wwpn,
                        "portal-id", id++));
            }
            list.addChildElem(el("fcp-adapter-initiators-info", "adapter", a.name, "", inits));
        }
    }

    // ---- aggregates and volumes -----------------------------------------------------------------

    static void aggrListInfo(ApiCall c) throws ZapiFault {
        String only = c.arg("aggregate");
        NaElement list = c.list("aggregates");
        for (Aggregate aggr : c.sys.aggregates.values()) {
            if (only != null && !only.equals(aggr.name)) {
                continue;
            }
            try {
                aggregate(c, aggr.name);
            } catch (ZapiFault notVisible) {
                continue;
            }
            NaElement vols = new NaElement("volumes");
            for (Volume vol : c.sys.volumes.values()) {
                if (aggr.name.equals(vol.aggregate) && c.sees(vol.vserver)) {
                    vols.addChildElem(el("contained-volume-info", "name", vol.name));
                }
            }
            long used = aggregateUsed(c.sys, aggr);
            // only a cluster names itself as owner; a vserver reached alone knows no cluster
            list.addChildElem(el("aggr-info", "name", aggr.name, "uuid", aggr.uuid, "type", aggr.type,
                    "state", aggr.state, "block-type", "64_bit", "home-name", aggr.node,
                    "owning-cluster", "cluster".equals(c.sys.type) ? c.sys.name : null, "size-total", aggr.sizeTotal, "size-used", used,
                    "size-available", aggregateAvailable(c.sys, aggr),
                    "size-percentage-used", aggr.sizeTotal == 0 ? 0 : used * 100 / aggr.sizeTotal,
                    "volume-count", vols.getChildren().size(), "", vols));
        }
        if (only != null && list.getChildren().isEmpty()) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No aggregate named " + only + " exists");
        }
    }

    static void volumeListInfo(ApiCall c) throws ZapiFault {
        String only = c.arg("volume");
        NaElement list = c.list("volumes");
        List<Volume> vols = new ArrayList<>();
        if (only != null) {
            vols.add(volume(c, only));
        } else {
            for (Volume vol : c.sys.volumes.values()) {
                if (c.sees(vol.vserver)) {
                    vols.add(vol);
                }
            }
        }
        for (Volume vol : vols) {
            list.addChildElem(volumeInfo(c.sys, vol));
        }
    }

    static NaElement volumeInfo(StandInSystem sys, Volume vol) {
        long total = volumeTotal(vol);
        long used = volumeUsed(sys, vol);
        long shared = 0;
        for (FileEntry f : volumeFiles(sys, vol.name).values()) {
            shared += Math.max(0, f.size - f.ownBytes);
        }
        NaElement info = el("volume-info", "name", vol.name, "uuid", vol.uuid, "type", vol.type,
                "state", vol.state, "block-type", "64_bit", "space-reserve", vol.spaceReserve,
                "space-reserve-enabled", !"none".equals(vol.spaceReserve),
                "snapshot-percent-reserved", vol.snapReserve,
                "snapshot-blocks-reserved", vol.size * vol.snapReserve / 100 / 1024,
                "size-total", total, "size-used", used, "size-available", Math.max(0, total - used),
                "percentage-used", total == 0 ? 0 : used * 100 / total, "files-used",
                volumeFiles(sys, vol.name).size(), "is-inconsistent", false, "is-snaplock", false,
                "containing-aggregate", vol.aggregate, "owning-vfiler", vol.vserver, "style", "flexvol",
                "security-style", vol.securityStyle, "is-vserver-root", ClusterApis.isRoot(sys, vol));
        NaElement qtrees = new NaElement("qtrees");
        for (Qtree q : sys.qtrees.values()) {
            if (q.volume.equals(vol.name)) {
                qtrees.addChildElem(el("qtree-info", "name", q.name, "security-style", q.securityStyle));
            }
        }
        info.addChildElem(qtrees);
        if (!vol.cloneChildren.isEmpty()) {
            NaElement children = new NaElement("clone-children");
            for (String child : vol.cloneChildren) {
                children.addChildElem(el("clone-child-info", "clone-child-name", child));
            }
            info.addChildElem(children);
        }
        if (vol.parentVolume != null) {
            NaElement parent = new NaElement("clone-parent");
            parent.addChildElem(el("clone-parent-info", "parent-volume-name", vol.parentVolume,
                    "parent-snapshot-name", vol.parentSnapshot));
            info.addChildElem(parent);
        }
        if (vol.sisEnabled || vol.sisEnd != null) {
            NaElement sis = new NaElement("sis");
            sis.addChildElem(el("sis-info", "state", vol.sisEnabled ? "enabled" : "disabled",
                    "status", vol.sisStatus, "type", "regular", "size-shared", shared, "size-saved", shared,
                    "percentage-saved", used + shared == 0 ? 0 : shared * 100 / (used + shared),
                    "last-operation-begin", vol.sisBegin, "last-operation-end", vol.sisEnd));
            info.addChildElem(sis);
        }
        return info;
    }

    /** A FlexVol is at least 20 MB. */
    static final long MIN_VOLUME_SIZE = 20L << 20;

    static void volumeCreate(ApiCall c) throws ZapiFault {
        String reserve = c.arg("space-reserve", "volume").toLowerCase(java.util.Locale.ROOT);
        String style = c.arg("volume-security-style", "unix").toLowerCase(java.util.Locale.ROOT);
        if (!Arrays.asList("none", "file", "volume").contains(reserve)
                || !Arrays.asList("unix", "ntfs", "mixed").contains(style)) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid space-reserve or security style");
        }
        long size = parseSize(c.need("size"));
        if (size < MIN_VOLUME_SIZE) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid volume size: the minimum is 20MB");
        }
        createVolume(c, c.need("volume"), c.need("containing-aggr-name"), size, reserve).securityStyle = style;
    }

    static void volumeSize(ApiCall c) throws ZapiFault {
        Volume vol = onlineVolume(c, c.need("volume"));
        String newSize = c.arg("new-size");
        if (newSize != null) {
            long change = parseSize(newSize);
            long size = newSize.startsWith("+") || newSize.startsWith("-") ? vol.size + change : change;
            if (size <= 0 || size < volumeUsed(c.sys, vol)) {
                throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid new size " + newSize);
            }
            if ("volume".equals(vol.spaceReserve) && size - vol.size
                    > aggregateAvailable(c.sys, c.sys.aggregates.get(vol.aggregate))) {
                throw new ZapiFault(ZapiFault.ENOSPC, "Not enough space in aggregate " + vol.aggregate);
            }
            vol.size = size;
        }
        c.add("volume-size", (vol.size >> 20) + "m");
        c.add("is-fixed-size-flex-volume", false);
    }

    static void volumeSetOption(ApiCall c) throws ZapiFault {
        Volume vol = volume(c, c.need("volume"));
        String name = c.need("option-name");
        String value = c.need("option-value");
        if ("guarantee".equals(name)) {
            if (!Arrays.asList("none", "file", "volume").contains(value)) {
                throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid guarantee " + value);
            }
            vol.spaceReserve = value;
        }
        vol.options.put(name, value);
    }

    static void setVolumeState(ApiCall c, String state) throws ZapiFault {
        Volume vol = volume(c, c.need("name"));
        if ("offline".equals(state) && vol.name.equals(c.sys.options.get("root.volume"))) {
            throw new ZapiFault(ZapiFault.EINVAL, "Cannot take the root volume offline");
        }
        vol.state = state;
    }

    static void volumeCloneCreate(ApiCall c) throws ZapiFault {
        Volume parent = onlineVolume(c, c.need("parent-volume"));
        String name = c.need("volume");
        String snapName = c.arg("parent-snapshot");
        Snapshot snap;
        if (snapName == null) {
            snap = createSnapshot(c, parent, "clone_" + name + ".0");
        } else {
            snap = parent.snapshots.get(snapName);
            if (snap == null) {
                throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No snapshot " + snapName + " in " + parent.name);
            }
        }
        cloneVolume(c, parent, snap, name, c.arg("space-reserve", parent.spaceReserve));
    }

    static void volumeAutosizeGet(ApiCall c) throws ZapiFault {
        Volume vol = onlineVolume(c, c.need("volume"));
        c.add("is-enabled", vol.autosizeEnabled);
        c.add("increment-size", vol.autosizeIncrement / 1024);
        c.add("maximum-size", vol.autosizeMax / 1024);
    }

    static void volumeAutosizeSet(ApiCall c) throws ZapiFault {
        Volume vol = onlineVolume(c, c.need("volume"));
        vol.autosizeEnabled = c.flag("is-enabled", vol.autosizeEnabled);
        if (c.arg("increment-size") != null) {
            vol.autosizeIncrement = parseSize(c.arg("increment-size"));
        } else if (vol.autosizeIncrement == 0) {
            vol.autosizeIncrement = Math.max(vol.size / 20, 1L << 20);
        }
        if (c.arg("maximum-size") != null) {
            vol.autosizeMax = parseSize(c.arg("maximum-size"));
        } else if (vol.autosizeMax == 0) {
            vol.autosizeMax = vol.size * 6 / 5;
        }
    }

    static void snapshotListInfo(ApiCall c) throws ZapiFault {
        Volume vol = onlineVolume(c, c.need("volume"));
        NaElement list = c.list("snapshots");
        long cumulative = 0;
        for (Snapshot snap : vol.snapshots.values()) {
            long held = snapshotHeld(c.sys, vol, snap) / 1024;
            cumulative += held;
            list.addChildElem(el("snapshot-info", "name", snap.name, "access-time", snap.created,
                    "total", held, "cumulative-total", cumulative, "busy", !snap.busyFor.isEmpty(),
                    "dependency", snap.busyFor.isEmpty() ? "" : "busy,vclone"));
        }
    }

    static void snapshotDelete(ApiCall c) throws ZapiFault {
        Volume vol = onlineVolume(c, c.need("volume"));
        Snapshot snap = vol.snapshots.get(c.need("snapshot"));
        if (snap == null) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No snapshot " + c.need("snapshot") + " in " + vol.name);
        }
        if (!snap.busyFor.isEmpty()) {
            throw new ZapiFault(ZapiFault.EBUSY, "Snapshot " + snap.name + " is busy (clones " + snap.busyFor + ")");
        }
        vol.snapshots.remove(snap.name);
    }

    static void snapshotSetReserve(ApiCall c) throws ZapiFault {
        Volume vol = volume(c, c.need("volume"));
        int percent = Integer.parseInt(c.need("percentage"));
        if (percent < 0 || percent > 100) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid percentage " + percent);
        }
        vol.snapReserve = percent;
    }

    static void snapmirrorGetVolumeStatus(ApiCall c) throws ZapiFault {
        Volume vol = volume(c, c.need("volume"));
        boolean source = false;
        boolean dest = false;
        boolean transferring = false;
        boolean broken = false;
        for (SnapMirror sm : c.sys.snapMirrors) {
            if (sm.source.endsWith(":" + vol.name) || sm.source.equals(vol.name)) {
                source = true;
            }
            if (sm.destination.endsWith(":" + vol.name) || sm.destination.equals(vol.name)) {
                dest = true;
                transferring |= "transferring".equals(sm.status);
                broken |= "broken-off".equals(sm.state);
            }
        }
        c.add("is-source", source);
        c.add("is-destination", dest);
        c.add("is-transfer-in-progress", transferring);
        c.add("is-transfer-broken", broken);
    }

    static void sis(ApiCall c, String action) throws ZapiFault {
        String path = c.need("path");
        Volume vol = onlineVolume(c, volumeOf(normalize(path)) == null ? path : volumeOf(normalize(path)));
        if (!"enable".equals(action) && !vol.sisEnabled) {
            throw new ZapiFault(ZapiFault.EINVAL, "Deduplication is not enabled on " + path);
        }
        switch (action) {
        case "enable":
            vol.sisEnabled = true;
            break;
        case "disable":
            if ("active".equals(vol.sisStatus)) {
                throw new ZapiFault(ZapiFault.EBUSY, "Deduplication is running on " + path);
            }
            vol.sisEnabled = false;
            break;
        case "start":
            if ("active".equals(vol.sisStatus)) {
                throw new ZapiFault(ZapiFault.EBUSY, "Deduplication is already running on " + path);
            }
            // No deduplication runs here: start only marks the volume active, and it stays active
            // until sis-stop is called, whereas on a real controller the run finishes by itself
            // and the status goes back to idle.
            vol.sisStatus = "active";
            vol.sisBegin = new java.util.Date().toString();
            break;
        default:
            if (!"active".equals(vol.sisStatus)) {
                throw new ZapiFault(ZapiFault.EINVAL, "Deduplication is not running on " + path);
            }
            vol.sisStatus = "idle";
            vol.sisEnd = new java.util.Date().toString();
        }
    }

    // ---- LUNs and igroups -----------------------------------------------------------------------

    static void lunListInfo(ApiCall c) throws ZapiFault {
        String only = c.arg("path");
        String volName = c.arg("volume-name");
        NaElement list = c.list("luns");
        List<Lun> luns = new ArrayList<>();
        if (only != null) {
            luns.add(lun(c, only));
        } else {
            for (Lun lun : c.sys.luns.values()) {
                Volume vol = c.sys.volumes.get(volumeOf(lun.path));
                if (c.sees(vol.vserver) && (volName == null || volName.equals(vol.name))) {
                    luns.add(lun);
                }
            }
        }
        for (Lun lun : luns) {
            FileEntry f = c.sys.files.get(lun.path);
            list.addChildElem(el("lun-info", "path", lun.path, "uuid", lun.uuid, "serial-number", lun.serial,
                    "size", f.size, "size-used", Math.min(f.size, f.data.length), "online", lun.online,
                    "mapped", !mapsOf(c.sys, lun.path).isEmpty(), "read-only", false,
                    "is-space-reservation-enabled", lun.spaceReserved, "multiprotocol-type", lun.osType,
                    "share-state", "none", "comment", lun.comment, "max-resize-size", f.size * 10, "qos-policy-group", lun.qosPolicy));
        }
    }

    static void lunCreateBySize(ApiCall c) throws ZapiFault {
        String path = normalize(c.need("path"));
        long size = parseSize(c.need("size"));
        boolean reserved = c.flag("space-reservation-enabled", true);
        Volume vol = volumeOfPath(c, path);
        if (size <= 0) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid LUN size " + size);
        }
        if (reserved && size > volumeAvailable(c.sys, vol)) {
            throw new ZapiFault(ZapiFault.ENOSPC, "Not enough space in volume " + vol.name);
        }
        FileEntry f = create(c, path, false);
        f.size = size;
        f.ownBytes = reserved ? size : 0;
        Lun lun = newLun(c, path);
        lun.osType = c.arg("ostype", c.arg("type", "vmware"));
        lun.spaceReserved = reserved;
        c.add("actual-size", size);
    }

    static void lunCreateFromFile(ApiCall c) throws ZapiFault {
        String path = normalize(c.need("path"));
        FileEntry f = file(c, path);
        if (f.directory || c.sys.luns.containsKey(path)) {
            throw new ZapiFault(ZapiFault.EEXIST, path + " is a directory or already a LUN");
        }
        Lun lun = newLun(c, path);
        lun.osType = c.arg("ostype", c.arg("type", "vmware"));
        lun.spaceReserved = c.flag("space-reservation-enabled", true);
        c.add("actual-size", f.size);
    }

    static void lunDestroy(ApiCall c) throws ZapiFault {
        Lun lun = lun(c, c.need("path"));
        boolean mapped = !mapsOf(c.sys, lun.path).isEmpty();
        if ((mapped || lun.online) && !c.flag("force", false)) {
            throw new ZapiFault(ZapiFault.EBUSY, "LUN " + lun.path + " is " + (mapped ? "mapped" : "online"));
        }
        c.sys.lunMaps.removeIf(m -> m.path.equals(lun.path));
        c.sys.luns.remove(lun.path);
        c.sys.files.remove(lun.path);
    }

    static void lunResize(ApiCall c) throws ZapiFault {
        Lun lun = lun(c, c.need("path"));
        FileEntry f = c.sys.files.get(lun.path);
        long size = parseSize(c.need("size"));
        if (size <= 0 || (size < f.size && !c.flag("force", false))) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Shrinking LUN " + lun.path + " needs force, size " + size);
        }
        Volume vol = volumeOfPath(c, lun.path);
        if (lun.spaceReserved && size - f.size > volumeAvailable(c.sys, vol)) {
            throw new ZapiFault(ZapiFault.ENOSPC, "Not enough space in volume " + vol.name);
        }
        f.size = size;
        if (f.data.length > size) {
            f.data = Arrays.copyOf(f.data, (int) size);
        }
        f.ownBytes = lun.spaceReserved ? size : Math.min(f.ownBytes, size);
        c.add("actual-size", size);
    }

    static IGroup igroup(ApiCall c, String name) throws ZapiFault {
        IGroup group = c.sys.igroups.get(name);
        if (group == null || !c.sees(group.vserver)) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "Initiator group " + name + " does not exist");
        }
        return group;
    }

    static void lunMap(ApiCall c) throws ZapiFault {
        Lun lun = lun(c, c.need("path"));
        IGroup group = igroup(c, c.need("initiator-group"));
        Set<Integer> used = new TreeSet<>();
        for (LunMap map : c.sys.lunMaps) {
            if (map.igroup.equals(group.name)) {
                if (map.path.equals(lun.path)) {
                    throw new ZapiFault(ZapiFault.EEXIST, "LUN " + lun.path + " is already mapped to " + group.name);
                }
                used.add(map.lunId);
            }
        }
        int id = 0;
        if (c.arg("lun-id") != null) {
            id = Integer.parseInt(c.arg("lun-id"));
            if (used.contains(id) || id < 0 || id > 4095) {
                throw new ZapiFault(ZapiFault.EEXIST, "LUN id " + id + " is in use or invalid for " + group.name);
            }
        } else {
            while (used.contains(id)) {
                id++;
            }
        }
        LunMap map = new LunMap();
        map.path = lun.path;
        map.igroup = group.name;
        map.lunId = id;
        c.sys.lunMaps.add(map);
        c.add("lun-id-assigned", id);
    }

    static void lunUnmap(ApiCall c) throws ZapiFault {
        Lun lun = lun(c, c.need("path"));
        String group = c.need("initiator-group");
        if (!c.sys.lunMaps.removeIf(m -> m.path.equals(lun.path) && m.igroup.equals(group))) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "LUN " + lun.path + " is not mapped to " + group);
        }
    }

    static NaElement igroupInfo(IGroup g, Integer lunId) {
        NaElement inits = new NaElement("initiators");
        for (String init : g.initiators) {
            inits.addChildElem(el("initiator-info", "initiator-name", init));
        }
        return el("initiator-group-info", "initiator-group-name", g.name, "initiator-group-type", g.type,
                "initiator-group-os-type", g.osType, "initiator-group-uuid", g.uuid,
                "initiator-group-alua-enabled", g.alua, "initiator-group-portset-name", g.portset,
                "initiator-group-throttle-borrow", false, "initiator-group-use-partner", true,
                "initiator-group-vsa-enabled", false, "lun-id", lunId, "vserver", g.vserver, "", inits);
    }

    static void lunMapListInfo(ApiCall c) throws ZapiFault {
        Lun lun = lun(c, c.need("path"));
        NaElement list = c.list("initiator-groups");
        for (LunMap map : mapsOf(c.sys, lun.path)) {
            list.addChildElem(igroupInfo(c.sys.igroups.get(map.igroup), map.lunId));
        }
    }

    static void lunInitiatorListMapInfo(ApiCall c) throws ZapiFault {
        String initiator = c.need("initiator");
        NaElement list = c.list("lun-maps");
        for (LunMap map : c.sys.lunMaps) {
            IGroup g = c.sys.igroups.get(map.igroup);
            if (c.sees(g.vserver) && g.initiators.stream().anyMatch(initiator::equalsIgnoreCase)) {
                list.addChildElem(el("lun-map-info", "initiator-group", g.name, "lun-id", map.lunId,
                        "path", map.path));
            }
        }
    }

    static void igroupListInfo(ApiCall c) throws ZapiFault {
        String only = c.arg("initiator-group-name");
        NaElement list = c.list("initiator-groups");
        if (only != null) {
            list.addChildElem(igroupInfo(igroup(c, only), null));
            return;
        }
        for (IGroup g : c.sys.igroups.values()) {
            if (c.sees(g.vserver)) {
                list.addChildElem(igroupInfo(g, null));
            }
        }
    }

    static void igroupCreate(ApiCall c) throws ZapiFault {
        String name = c.need("initiator-group-name");
        if (c.sys.igroups.containsKey(name)) {
            throw new ZapiFault(ZapiFault.EEXIST, "Initiator group " + name + " already exists");
        }
        String type = c.need("initiator-group-type");
        if (!Arrays.asList("iscsi", "fcp", "mixed").contains(type)) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid initiator group type " + type);
        }
        IGroup g = new IGroup();
        g.name = name;
        g.type = type;
        g.osType = c.arg("os-type", "default");
        g.vserver = c.owner();
        c.sys.igroups.put(name, g);
    }

    static void igroupAdd(ApiCall c) throws ZapiFault {
        IGroup g = igroup(c, c.need("initiator-group-name"));
        String init = c.need("initiator");
        if (g.initiators.stream().anyMatch(init::equalsIgnoreCase)) {
            throw new ZapiFault(ZapiFault.EEXIST, "Initiator " + init + " is already in " + g.name);
        }
        g.initiators.add(init);
    }

    static void igroupRemove(ApiCall c) throws ZapiFault {
        IGroup g = igroup(c, c.need("initiator-group-name"));
        String init = c.need("initiator");
        if (!g.initiators.removeIf(init::equalsIgnoreCase)) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "Initiator " + init + " is not in " + g.name);
        }
    }

    static void igroupDestroy(ApiCall c) throws ZapiFault {
        IGroup g = igroup(c, c.need("initiator-group-name"));
        boolean mapped = c.sys.lunMaps.stream().anyMatch(m -> m.igroup.equals(g.name));
        if (mapped && !c.flag("force", false)) {
            throw new ZapiFault(ZapiFault.EBUSY, "Initiator group " + g.name + " has mapped LUNs");
        }
        c.sys.lunMaps.removeIf(m -> m.igroup.equals(g.name));
        c.sys.igroups.remove(g.name);
    }

    // ---- NFS exports ----------------------------------------------------------------------------

    static void exportsList(ApiCall c) {
        String only = c.arg("pathname");
        NaElement list = c.list("rules");
        for (Map.Entry<String, NaElement> e : c.sys.exportRules.entrySet()) {
            Volume vol = c.sys.volumes.get(volumeOf(e.getKey()));
            if ((only == null || only.equals(e.getKey())) && (vol == null || c.sees(vol.vserver))) {
                list.addChildElem(e.getValue());
            }
        }
    }

    /** Appends (or, for modify, replaces) one rule per path name; a path keeps one rule. */
    static void exportsSave(ApiCall c, String listName, boolean mustExist) throws ZapiFault {
        NaElement list = c.in.getChildByName(listName);
        if (list == null || list.getChildren().isEmpty()) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Missing input: " + listName);
        }
        for (NaElement rule : list.getChildren()) {
            String path = rule.getChildContent("pathname");
            if (path == null) {
                throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Rule without pathname");
            }
            path = normalize(path);
            file(c, path);
            if (mustExist && !c.sys.exportRules.containsKey(path)) {
                throw new ZapiFault(ZapiFault.ENOENT, "No export rule for " + path);
            }
            c.sys.exportRules.put(path, rule);
        }
        c.sys.exportsLoaded = false;
    }

    static void exportsDelete(ApiCall c) throws ZapiFault {
        NaElement paths = c.in.getChildByName("pathnames");
        if (paths == null) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Missing input: pathnames");
        }
        for (NaElement p : paths.getChildren()) {
            String path = p.getChildContent("name");
            if (path == null || c.sys.exportRules.remove(normalize(path)) == null) {
                throw new ZapiFault(ZapiFault.ENOENT, "No export rule for " + path);
            }
        }
    }

    // ---- files ----------------------------------------------------------------------------------

    static void fileGetFileInfo(ApiCall c) throws ZapiFault {
        String path = normalize(c.need("path"));
        FileEntry f = file(c, path);
        f.accessed = now();
        c.out.addChildElem(el("file-info", "name", path.equals("/vol/" + volumeOf(path)) ? volumeOf(path)
                : baseName(path), "type", f.directory ? "directory" : c.sys.luns.containsKey(path) ? "lun" : "file",
                "file-size", f.directory ? 4096 : f.size, "bytes-used", f.ownBytes, "creation-timestamp", f.created,
                "modified-timestamp", f.modified, "accessed-timestamp", f.accessed, "changed-timestamp",
                f.modified, "owner-id", 0, "group-id", 0, "perm", Integer.toOctalString(f.perm),
                "hard-links-count", 1, "inode-number", f.inode));
    }

    static void fileCreateDirectory(ApiCall c) throws ZapiFault {
        FileEntry dir = create(c, c.need("path"), true);
        if (c.arg("perm") != null) {
            dir.perm = Integer.parseInt(c.arg("perm"), 8);
        }
    }

    static void fileDeleteDirectory(ApiCall c) throws ZapiFault {
        String path = normalize(c.need("path"));
        FileEntry dir = file(c, path);
        if (!dir.directory || path.equals("/vol/" + volumeOf(path))) {
            throw new ZapiFault(ZapiFault.EINVAL, path + " is not a removable directory");
        }
        if (!under(c.sys, path).isEmpty()) {
            throw new ZapiFault(ZapiFault.ENOTEMPTY, "Directory not empty: " + path);
        }
        c.sys.files.remove(path);
    }

    static void fileReadFile(ApiCall c) throws ZapiFault {
        FileEntry f = file(c, c.need("path"));
        if (f.directory) {
            throw new ZapiFault(ZapiFault.EINVAL, "Is a directory");
        }
        long offset = Long.parseLong(c.need("offset"));
        int length = Integer.parseInt(c.need("length"));
        if (offset < 0 || length < 0 || length > 1048576) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid offset or length");
        }
        int count = (int) Math.max(0, Math.min(length, f.size - offset));
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            long at = offset + i;
            bytes[i] = at < f.data.length ? f.data[(int) at] : 0;
        }
        f.accessed = now();
        c.add("length", count);
        c.add("data", hex(bytes));
    }

    static void fileWriteFile(ApiCall c) throws ZapiFault {
        String path = normalize(c.need("path"));
        byte[] bytes = unhex(c.arg("data", ""));
        FileEntry f = c.sys.files.get(path);
        if (f == null) {
            f = create(c, path, false);
        } else {
            file(c, path);
            if (f.directory) {
                throw new ZapiFault(ZapiFault.EINVAL, "Is a directory");
            }
        }
        if (c.flag("overwrite", false)) {
            f.data = new byte[0];
            f.size = 0;
        }
        long offset = Long.parseLong(c.arg("offset", "0"));
        if (offset < 0) {
            offset = f.size;
        }
        long end = offset + bytes.length;
        // File content is held in one Java byte array, so a write that would end past
        // Integer.MAX_VALUE bytes is refused here, while a real controller's file can grow well
        // beyond that size.
        if (end > Integer.MAX_VALUE) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Offset too large for the stand-in");
        }
        byte[] data = Arrays.copyOf(f.data, (int) Math.max(f.data.length, end));
        System.arraycopy(bytes, 0, data, (int) offset, bytes.length);
        f.data = data;
        f.size = Math.max(f.size, end);
        f.ownBytes = Math.max(f.ownBytes, data.length);
        f.modified = now();
        c.add("length", bytes.length);
    }

    static void fileDeleteFile(ApiCall c) throws ZapiFault {
        String path = normalize(c.need("path"));
        FileEntry f = file(c, path);
        if (f.directory) {
            throw new ZapiFault(ZapiFault.EINVAL, "Is a directory: " + path);
        }
        if (c.sys.luns.containsKey(path)) {
            throw new ZapiFault(ZapiFault.EBUSY, path + " is a LUN");
        }
        c.sys.files.remove(path);
    }

    /** Frees a range of a file: it reads back as zeros and no longer takes space of its own. */
    static void filePunchHole(ApiCall c) throws ZapiFault {
        FileEntry f = file(c, c.need("path"));
        long offset = Long.parseLong(c.need("offset"));
        long length = Long.parseLong(c.need("length"));
        if (f.directory || offset < 0 || length < 0 || offset + length > f.size) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid range " + offset + "+" + length);
        }
        if (offset < f.data.length) {
            byte[] data = f.data.clone();
            Arrays.fill(data, (int) offset, (int) Math.min(data.length, offset + length), (byte) 0);
            f.data = data;
        }
        f.ownBytes = Math.max(0, f.ownBytes - length);
        f.modified = now();
    }

    // ---- single-file clones ---------------------------------------------------------------------

    static void cloneStart(ApiCall c) throws ZapiFault {
        String src = normalize(c.need("source-path"));
        String dst = normalize(c.need("destination-path"));
        FileEntry source = file(c, src);
        if (source.directory) {
            throw new ZapiFault(ZapiFault.EINVAL, src + " is a directory");
        }
        Volume vol = volumeOfPath(c, src);
        if (!vol.name.equals(volumeOf(dst))) {
            throw new ZapiFault(ZapiFault.EINVAL, "Source and destination must be in the same volume");
        }
        // The clone is finished before this call returns, and it shares the source's content
        // array, whereas a real controller copies in the background and the caller polls
        // clone-list-status until it completes. Later writes and punched holes copy the array
        // first, so the shared array is never changed in place.
        FileEntry clone = create(c, dst, false);
        clone.size = source.size;
        clone.data = source.data;
        clone.perm = source.perm;
        Lun lun = c.sys.luns.get(src);
        if (lun != null) {
            copyLun(c, lun, dst);
        }
        CloneOp op = new CloneOp();
        op.id = c.sys.nextNumber();
        op.volumeUuid = vol.uuid;
        op.source = src;
        op.destination = dst;
        c.sys.cloneOps.put(op.id, op);
        NaElement id = new NaElement("clone-id");
        id.addChildElem(el("clone-id-info", "clone-op-id", op.id, "volume-uuid", op.volumeUuid));
        c.out.addChildElem(id);
    }

    static CloneOp cloneOp(ApiCall c) throws ZapiFault {
        NaElement id = c.in.getChildByName("clone-id");
        NaElement info = id == null ? null : id.getChildByName("clone-id-info");
        if (info == null || info.getChildContent("clone-op-id") == null) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Missing input: clone-id");
        }
        CloneOp op = c.sys.cloneOps.get(Integer.parseInt(info.getChildContent("clone-op-id").trim()));
        if (op == null) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No such clone operation");
        }
        return op;
    }

    static void cloneListStatus(ApiCall c) throws ZapiFault {
        List<CloneOp> ops = new ArrayList<>();
        if (c.in.getChildByName("clone-id") != null) {
            ops.add(cloneOp(c));
        } else {
            ops.addAll(c.sys.cloneOps.values());
        }
        NaElement status = c.list("status");
        for (CloneOp op : ops) {
            FileEntry f = c.sys.files.get(op.destination);
            long blocks = f == null ? 0 : (f.size + 4095) / 4096;
            status.addChildElem(el("ops-info", "clone-op-id", op.id, "volume-uuid", op.volumeUuid,
                    "source-file", op.source, "destination-file", op.destination, "clone-state", op.state,
                    "percent-done", "completed".equals(op.state) ? 100 : 0, "blocks-copied", op.blocksCopied,
                    "total-blocks", blocks, "error", ""));
        }
    }

    static void cloneStop(ApiCall c) throws ZapiFault {
        CloneOp op = cloneOp(c);
        if (!"running".equals(op.state)) {
            throw new ZapiFault(ZapiFault.EINVAL, "Clone operation " + op.id + " is " + op.state + ", not running");
        }
        op.state = "stopped";
    }

    // ---- command line ---------------------------------------------------------------------------

    static void systemCli(ApiCall c) throws ZapiFault {
        List<String> args = c.argList("args");
        StringBuilder out = new StringBuilder();
        boolean ok;
        try {
            ok = !args.isEmpty() && cli(c, args, out);
            if (args.isEmpty()) {
                out.append("No command given\n");
            }
        } catch (ZapiFault fault) {
            out.append(args.get(0)).append(": ").append(fault.getMessage()).append('\n');
            ok = false;
        }
        c.add("cli-output", out.toString());
        c.add("cli-result-value", ok ? 1 : 0);
    }

    private static boolean cli(ApiCall c, List<String> a, StringBuilder out) throws ZapiFault {
        switch (a.get(0)) {
        case "ifconfig":
            for (Iface i : c.sys.interfaces.values()) {
                if (c.sees(i.vserver) && (a.size() < 2 || a.get(1).equals("-a") || a.get(1).equals(i.name))) {
                    ifconfig(out, i.name, i.up, i.address, i.netmask, i.mac);
                }
            }
            if (a.size() < 2 || a.get(1).equals("-a") || a.get(1).equals("lo")) {
                ifconfig(out, "lo", true, "127.0.0.1", "255.0.0.0", null);
            }
            return true;
        case "qtree":
            return qtreeCli(c, a, out);
        case "mv":
            if (a.size() != 3) {
                out.append("usage: mv <from> <to>\n");
                return false;
            }
            move(c, a.get(1), a.get(2));
            return true;
        case "ndmpd":
            if (a.size() > 1 && ("on".equals(a.get(1)) || "off".equals(a.get(1)))) {
                c.sys.ndmpOn = "on".equals(a.get(1));
            }
            out.append("ndmpd ").append(c.sys.ndmpOn ? "ON" : "OFF").append(".\n");
            return true;
        case "ndmpcopy":
            return ndmpcopy(c, a, out);
        case "iscsi":
            return iscsiCli(c, a, out);
        case "version":
            out.append(c.sys.version).append('\n');
            return true;
        case "hostname":
            out.append(c.sys.name).append('\n');
            return true;
        default:
            out.append(a.get(0)).append(" not found.  Type '?' for a list of commands\n");
            return false;
        }
    }

    private static void ifconfig(StringBuilder out, String name, boolean up, String address, String netmask,
            String mac) {
        String[] parts = address.split("\\.");
        String[] mask = netmask.split("\\.");
        StringBuilder hexMask = new StringBuilder("0x");
        StringBuilder broadcast = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int m = Integer.parseInt(mask[i]);
            hexMask.append(String.format("%02x", m));
            broadcast.append(i > 0 ? "." : "").append((Integer.parseInt(parts[i]) & m) | (~m & 0xff));
        }
        // The flag word, the MTU of 1500 and the media text are fixed strings here, while a real
        // controller prints each interface's own flags, MTU and link settings.
        out.append(name).append(": flags=0x2d48867<").append(up ? "UP," : "")
                .append("BROADCAST,RUNNING,MULTICAST,TCPCKSUM> mtu 1500\n");
        out.append("\tinet ").append(address).append(" netmask ").append(hexMask).append(" broadcast ")
                .append(broadcast).append('\n');
        if (mac != null) {
            out.append("\tether ").append(mac).append(" (auto-10g_twinax-fd-up) flowcontrol full\n");
        }
    }

    private static boolean qtreeCli(ApiCall c, List<String> a, StringBuilder out) throws ZapiFault {
        if (a.size() < 3 || !"security".equals(a.get(1))) {
            out.append("usage: qtree security <path> [ unix | ntfs | mixed ]\n");
            return false;
        }
        String path = normalize(a.get(2));
        Volume vol = volumeOfPath(c, path);
        boolean isVolume = path.equals("/vol/" + vol.name);
        Qtree qtree = c.sys.qtrees.get(path);
        if (!isVolume && qtree == null) {
            throw new ZapiFault(ZapiFault.ENOENT, path + " is not a volume or qtree");
        }
        if (a.size() < 4) {
            out.append(path).append(" ").append(isVolume ? vol.securityStyle : qtree.securityStyle).append('\n');
            return true;
        }
        String style = a.get(3);
        if (!Arrays.asList("unix", "ntfs", "mixed").contains(style)) {
            out.append("qtree: invalid security style ").append(style).append('\n');
            return false;
        }
        if (isVolume) {
            vol.securityStyle = style;
        } else {
            qtree.securityStyle = style;
        }
        return true;
    }

    /** ndmpcopy <source file> <destination directory>: a full copy plus the restore symbol table. */
    private static boolean ndmpcopy(ApiCall c, List<String> a, StringBuilder out) throws ZapiFault {
        if (!c.sys.ndmpOn) {
            out.append("Ndmpcopy: ndmpd is not enabled\n");
            return false;
        }
        if (a.size() != 3) {
            out.append("usage: ndmpcopy <source> <destination>\n");
            return false;
        }
        String src = normalize(a.get(1));
        String dstDir = normalize(a.get(2));
        // Only the single entry named as the source is copied here, not a tree below it, whereas
        // ndmpcopy on a real controller copies whole directories or volumes. The symbol table
        // holds one line naming the source.
        FileEntry source = file(c, src);
        mkdirs(c, dstDir);
        String dst = dstDir + "/" + baseName(src);
        FileEntry copy = c.sys.files.containsKey(dst) ? file(c, dst) : create(c, dst, false);
        copy.size = source.size;
        copy.data = source.data;
        copy.ownBytes = source.size;
        String table = dstDir + "/restore_symboltable";
        FileEntry symbols = c.sys.files.containsKey(table) ? file(c, table) : create(c, table, false);
        symbols.data = ("ndmpcopy " + src + "\n").getBytes();
        symbols.size = symbols.ownBytes = symbols.data.length;
        out.append("Ndmpcopy: Starting copy [ 1 ] ...\nNdmpcopy: Done\n");
        return true;
    }

    /** iscsi interface accesslist add|remove [-f] <initiator> <interfaces...> | show */
    private static boolean iscsiCli(ApiCall c, List<String> a, StringBuilder out) throws ZapiFault {
        if (a.size() < 4 || !"interface".equals(a.get(1)) || !"accesslist".equals(a.get(2))) {
            out.append("usage: iscsi interface accesslist { add | remove | show } ...\n");
            return false;
        }
        if ("show".equals(a.get(3))) {
            for (Map.Entry<String, List<String>> e : c.sys.iscsiAccessLists.entrySet()) {
                out.append("Initiator Name: ").append(e.getKey()).append("\n    Interfaces: ")
                        .append(String.join(", ", e.getValue())).append('\n');
            }
            return true;
        }
        List<String> rest = new ArrayList<>(a.subList(4, a.size()));
        rest.remove("-f");
        rest.remove("-a");
        if (rest.isEmpty()) {
            out.append("iscsi: initiator name required\n");
            return false;
        }
        String init = rest.remove(0);
        for (String dev : rest) {
            if (!c.sys.interfaces.containsKey(dev)) {
                throw new ZapiFault(ZapiFault.ENOENT, "No interface " + dev);
            }
        }
        Set<String> list = new LinkedHashSet<>(c.sys.iscsiAccessLists.getOrDefault(init, new ArrayList<>()));
        if ("add".equals(a.get(3))) {
            list.addAll(rest);
        } else if ("remove".equals(a.get(3))) {
            list.removeAll(rest);
        } else {
            out.append("iscsi: unknown accesslist command ").append(a.get(3)).append('\n');
            return false;
        }
        c.sys.iscsiAccessLists.put(init, new ArrayList<>(list));
        return true;
    }
}
