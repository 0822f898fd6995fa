// Controller stand-in: API names the controller library sends besides the plug-in's own (vservers and
// vfilers, interfaces, services, SnapMirror, QoS, file renames and copies).
package com.soltevo.stubs.zapi;

import static com.soltevo.stubs.zapi.ApiCall.el;
import static com.soltevo.stubs.zapi.StandInOps.*;

import java.util.Map;

import com.soltevo.stubs.zapi.StandInSystem.FileEntry;
import com.soltevo.stubs.zapi.StandInSystem.Iface;
import com.soltevo.stubs.zapi.StandInSystem.Lun;
import com.soltevo.stubs.zapi.StandInSystem.QosPolicy;
import com.soltevo.stubs.zapi.StandInSystem.SnapMirror;
import com.soltevo.stubs.zapi.StandInSystem.Volume;
import com.soltevo.stubs.zapi.StandInSystem.Vserver;

import netapp.manage.NaElement;

public final class ClusterApis {

    private ClusterApis() {
    }

    public static void register(Map<String, ApiHandler> m) {
        m.put("vserver-get-iter", ClusterApis::vserverGetIter);
        m.put("vfiler-list-info", ClusterApis::vfilerListInfo);
        m.put("vfiler-add-storage", ClusterApis::vfilerAddStorage);
        m.put("net-interface-get-iter", ClusterApis::netInterfaceGetIter);
        m.put("nfs-status", c -> c.add("is-enabled", nfsOn(c)));
        m.put("autosupport-config-get-iter", ClusterApis::autosupportConfigGetIter);
        m.put("volume-get-limits", ClusterApis::volumeGetLimits);
        m.put("file-rename-file", c -> move(c, c.need("from-path"), c.need("to-path")));
        m.put("file-set-space-reservation-info", ClusterApis::fileSetSpaceReservation);
        m.put("ndmpcopy-start", ClusterApis::ndmpcopyStart);
        m.put("qos-policy-group-create", ClusterApis::qosPolicyGroupCreate);
        m.put("qos-policy-group-get-iter", ClusterApis::qosPolicyGroupGetIter);
        m.put("qos-workload-get-iter", ClusterApis::qosWorkloadGetIter);
        m.put("file-assign-qos", ClusterApis::fileAssignQos);
        m.put("snapmirror-get-status", ClusterApis::snapmirrorGetStatus);
        m.put("snapmirror-initialize", ClusterApis::snapmirrorInitialize);
        // Here the update counts as finished at once, since lastTransfer is set to now. The real
        // controller only starts the transfer and completes it in the background, so the lag seen
        // afterwards can differ.
        m.put("snapmirror-update", c -> relation(c, true).lastTransfer = now());
        m.put("snapmirror-break", c -> relation(c, true).state = "broken-off");
        m.put("snapmirror-release", ClusterApis::snapmirrorRelease);
        m.put("snapmirror-set-schedule", ClusterApis::snapmirrorSetSchedule);
        m.put("snapmirror-delete-schedule", c -> relation(c, true).schedule = null);
    }

    static void requireClustered(ApiCall c) throws ZapiFault {
        if ("filer".equals(c.sys.type)) {
            throw new ZapiFault(ZapiFault.EAPINOTFOUND, "Unable to find API: " + c.api);
        }
    }

    /**
     * Every matching record goes into one answer here, and no query, max-records or tag in the
     * request is read. The real controller's get-iter calls instead return records a page at a
     * time, up to max-records, along with a next-tag for the following page. The other get-iter
     * handlers in this file behave the same way.
     */
    static void vserverGetIter(ApiCall c) throws ZapiFault {
        requireClustered(c);
        NaElement list = c.list("attributes-list");
        boolean whole = c.vserver == null && "cluster".equals(c.sys.type);
        if (whole) {
            list.addChildElem(el("vserver-info", "vserver-name", c.sys.name, "uuid", c.sys.systemId,
                    "vserver-type", "admin", "state", "running"));
            for (String node : nodes(c.sys)) {
                list.addChildElem(el("vserver-info", "vserver-name", node, "uuid", "node-" + node,
                        "vserver-type", "node", "state", "running"));
            }
        }
        for (Vserver vs : c.sys.vservers.values()) {
            if (c.sees(vs.name)) {
                list.addChildElem(el("vserver-info", "vserver-name", vs.name, "uuid", vs.uuid, "vserver-type",
                        vs.type, "vserver-subtype", "default", "state", vs.state, "root-volume", rootOf(c.sys, vs.name)));
            }
        }
        c.add("num-records", list.getChildren().size());
    }

    private static java.util.Set<String> nodes(StandInSystem sys) {
        java.util.Set<String> nodes = new java.util.TreeSet<>();
        for (StandInSystem.Aggregate a : sys.aggregates.values()) {
            nodes.add(a.node != null ? a.node : sys.name + "-01");
        }
        return nodes;
    }

    static String rootOf(StandInSystem sys, String vserver) {
        for (Volume vol : sys.volumes.values()) {
            if (vol.vserver.equals(vserver) && isRoot(sys, vol)) {
                return vol.name;
            }
        }
        return null;
    }

    static boolean isRoot(StandInSystem sys, Volume vol) {
        return vol.name.equals(sys.options.get("root.volume"))
                || vol.name.equals(sys.options.get("root.volume." + vol.vserver));
    }

    static void vfilerListInfo(ApiCall c) throws ZapiFault {
        if (!"filer".equals(c.sys.type)) {
            throw new ZapiFault(ZapiFault.EAPINOTFOUND, "Unable to find API: " + c.api);
        }
        NaElement list = c.list("vfilers");
        if (c.vserver == null) {
            list.addChildElem(vfilerInfo(c, "vfiler0", c.sys.systemId, c.sys.name));
        }
        for (Vserver vs : c.sys.vservers.values()) {
            if (c.sees(vs.name)) {
                list.addChildElem(vfilerInfo(c, vs.name, vs.uuid, vs.name));
            }
        }
    }

    private static NaElement vfilerInfo(ApiCall c, String name, String uuid, String owner) {
        NaElement storage = new NaElement("vfstores");
        for (Volume vol : c.sys.volumes.values()) {
            if (vol.vserver.equals(owner)) {
                storage.addChildElem(el("vfstore-info", "path", "/vol/" + vol.name, "status", "online"));
            }
        }
        NaElement nets = new NaElement("vfnets");
        for (Iface i : c.sys.interfaces.values()) {
            if (i.vserver.equals(owner)) {
                nets.addChildElem(el("vfnet-info", "interface", i.name, "ipaddress", i.address, "netmask", i.netmask));
            }
        }
        return el("vfiler-info", "name", name, "uuid", uuid, "", storage, "", nets);
    }

    static void vfilerAddStorage(ApiCall c) throws ZapiFault {
        String vfiler = c.need("vfiler");
        if (!c.sys.vservers.containsKey(vfiler)) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No vfiler named " + vfiler);
        }
        String path = normalize(c.need("storage-path"));
        Volume vol = volume(c, volumeOf(path));
        if (!vol.vserver.equals(c.sys.defaultVserver())) {
            throw new ZapiFault(ZapiFault.EBUSY, "Storage " + path + " already belongs to vfiler " + vol.vserver);
        }
        vol.vserver = vfiler;
    }

    static void netInterfaceGetIter(ApiCall c) {
        NaElement list = c.list("attributes-list");
        for (Iface i : c.sys.interfaces.values()) {
            if (!c.sees(i.vserver)) {
                continue;
            }
            NaElement protocols = new NaElement("data-protocols");
            if (i.nfs) {
                protocols.addNewChild("data-protocol", "nfs");
            }
            if (i.iscsi) {
                protocols.addNewChild("data-protocol", "iscsi");
            }
            int length = 0;
            for (String part : i.netmask.split("\\.")) {
                length += Integer.bitCount(Integer.parseInt(part));
            }
            list.addChildElem(el("net-interface-info", "interface-name", i.name, "address", i.address,
                    "netmask", i.netmask, "netmask-length", length, "role", i.role, "vserver", i.vserver,
                    "home-node", nodes(c.sys).iterator().hasNext() ? nodes(c.sys).iterator().next() : c.sys.name,
                    "operational-status", i.up ? "up" : "down", "", protocols));
        }
        c.add("num-records", list.getChildren().size());
    }

    static boolean nfsOn(ApiCall c) {
        return c.sys.licences.contains("nfs") && !"off".equals(c.sys.options.get("nfs.enable"));
    }

    static void autosupportConfigGetIter(ApiCall c) {
        NaElement list = c.list("attributes-list");
        boolean on = !"off".equals(c.sys.options.getOrDefault("autosupport.enable", "on"));
        for (String node : "filer".equals(c.sys.type) ? java.util.Collections.singleton(c.sys.name) : nodes(c.sys)) {
            list.addChildElem(el("autosupport-config-info", "node-name", node, "is-enabled", on));
        }
        c.add("num-records", list.getChildren().size());
    }

    static void volumeGetLimits(ApiCall c) {
        c.add("max-volume-size", parseSize(c.sys.options.getOrDefault("volume.max.size", "100t")));
        c.add("max-volume-size-32bit", parseSize("16t"));
    }

    static void fileSetSpaceReservation(ApiCall c) throws ZapiFault {
        String path = normalize(c.need("path"));
        FileEntry f = file(c, path);
        boolean reserved = c.flag("is-space-reservation-enabled", true);
        Volume vol = volumeOfPath(c, path);
        if (reserved && f.size - f.ownBytes > volumeAvailable(c.sys, vol)) {
            throw new ZapiFault(ZapiFault.ENOSPC, "Not enough space in volume " + vol.name);
        }
        f.ownBytes = reserved ? f.size : Math.min(f.size, f.data.length);
        Lun lun = c.sys.luns.get(path);
        if (lun != null) {
            lun.spaceReserved = reserved;
        }
    }

    /** A full copy of one file (space of its own), made at once. */
    static void ndmpcopyStart(ApiCall c) throws ZapiFault {
        String src = normalize(c.need("source-path"));
        String dst = normalize(c.need("destination-path"));
        FileEntry source = file(c, src);
        if (source.directory) {
            throw new ZapiFault(ZapiFault.EINVAL, src + " is a directory");
        }
        Volume vol = volumeOfPath(c, dst);
        if (source.size > volumeAvailable(c.sys, vol)) {
            throw new ZapiFault(ZapiFault.ENOSPC, "Not enough space in volume " + vol.name);
        }
        mkdirs(c, parentOf(dst));
        FileEntry copy = create(c, dst, false);
        copy.size = source.size;
        copy.data = source.data;
        copy.ownBytes = source.size;
        c.add("bytes-copied", source.size);
    }

    static void qosPolicyGroupCreate(ApiCall c) throws ZapiFault {
        String name = c.need("policy-group");
        if (c.sys.qosPolicies.containsKey(name)) {
            throw new ZapiFault(ZapiFault.EEXIST, "Policy group " + name + " already exists");
        }
        QosPolicy q = new QosPolicy();
        q.name = name;
        q.vserver = c.owner();
        q.maxThroughput = c.arg("max-throughput", q.maxThroughput);
        c.sys.qosPolicies.put(name, q);
    }

    static void qosPolicyGroupGetIter(ApiCall c) throws ZapiFault {
        NaElement list = c.list("attributes-list");
        for (QosPolicy q : c.sys.qosPolicies.values()) {
            list.addChildElem(el("qos-policy-group-info", "policy-group", q.name, "vserver", q.vserver,
                    "max-throughput", q.maxThroughput));
        }
        c.add("num-records", list.getChildren().size());
    }

    /** The files with a policy group, one workload each. */
    static void qosWorkloadGetIter(ApiCall c) throws ZapiFault {
        NaElement list = c.list("attributes-list");
        for (Map.Entry<String, FileEntry> e : c.sys.files.entrySet()) {
            if (e.getValue().qosPolicy != null) {
                String vol = volumeOf(e.getKey());
                list.addChildElem(el("qos-workload-info", "policy-group", e.getValue().qosPolicy, "volume", vol,
                        "file", e.getKey().substring(("/vol/" + vol + "/").length())));
            }
        }
        c.add("num-records", list.getChildren().size());
    }

    static void fileAssignQos(ApiCall c) throws ZapiFault {
        String policy = c.need("qos-policy-group-name");
        if (!c.sys.qosPolicies.containsKey(policy)) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No policy group named " + policy);
        }
        String file = c.need("file");
        String path = file.startsWith("/vol/") ? normalize(file) : normalize("/vol/" + c.need("volume") + "/" + file);
        file(c, path).qosPolicy = policy;
        Lun lun = c.sys.luns.get(path);
        if (lun != null) {
            lun.qosPolicy = policy;
        }
    }

    /** Whether a relationship location ("controller:volume" or "volume") names the given one. */
    static boolean sameLocation(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.contains(":") && b.contains(":")) {
            return a.equals(b);
        }
        return a.substring(a.indexOf(':') + 1).equals(b.substring(b.indexOf(':') + 1));
    }

    static SnapMirror relation(ApiCall c, boolean mustExist) throws ZapiFault {
        String dst = c.need("destination-location");
        for (SnapMirror sm : c.sys.snapMirrors) {
            if (sameLocation(sm.destination, dst)) {
                return sm;
            }
        }
        if (mustExist) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No SnapMirror relationship for " + dst);
        }
        return null;
    }

    static void snapmirrorGetStatus(ApiCall c) {
        boolean available = c.sys.licences.contains("snapmirror");
        c.add("is-available", available);
        String location = c.arg("location");
        NaElement list = c.list("snapmirror-status");
        for (SnapMirror sm : c.sys.snapMirrors) {
            if (location == null || sameLocation(sm.source, location) || sameLocation(sm.destination, location)) {
                list.addChildElem(el("snapmirror-status-info", "source-location", sm.source,
                        "destination-location", sm.destination, "state", sm.state, "status", sm.status,
                        "lag-time", sm.lastTransfer == 0 ? 0 : now() - sm.lastTransfer, "schedule", sm.schedule));
            }
        }
    }

    static void snapmirrorInitialize(ApiCall c) throws ZapiFault {
        if (!c.sys.licences.contains("snapmirror")) {
            throw new ZapiFault(ZapiFault.EAPIERROR, "SnapMirror is not licensed");
        }
        String dst = c.need("destination-location");
        String src = c.need("source-location");
        Volume vol = volume(c, dst.substring(dst.indexOf(':') + 1));
        if (!"restricted".equals(vol.state)) {
            throw new ZapiFault(ZapiFault.EINVAL, "Destination volume " + vol.name + " must be restricted");
        }
        SnapMirror sm = relation(c, false);
        if (sm != null && !"uninitialized".equals(sm.state)) {
            throw new ZapiFault(ZapiFault.EEXIST, "Destination " + dst + " is already initialized");
        }
        if (sm == null) {
            sm = new SnapMirror();
            c.sys.snapMirrors.add(sm);
        }
        sm.source = src;
        sm.destination = dst;
        // Initialization finishes at once here: the relationship becomes snapmirrored and idle,
        // and the destination goes online. The real controller instead runs the baseline transfer
        // in the background and reports it as transferring until it ends.
        sm.state = "snapmirrored";
        sm.status = "idle";
        sm.lastTransfer = now();
        vol.state = "online";
    }

    static void snapmirrorRelease(ApiCall c) throws ZapiFault {
        String src = c.need("source-location");
        String dst = c.need("destination-location");
        c.sys.snapMirrors.removeIf(sm -> sameLocation(sm.source, src) && sameLocation(sm.destination, dst));
    }

    static void snapmirrorSetSchedule(ApiCall c) throws ZapiFault {
        SnapMirror sm = relation(c, false);
        if (sm == null) {
            sm = new SnapMirror();
            sm.destination = c.need("destination-location");
            sm.state = "uninitialized";
            c.sys.snapMirrors.add(sm);
        }
        sm.source = c.arg("source-location", sm.source);
        sm.schedule = c.arg("minutes", "-") + " " + c.arg("hours", "-") + " " + c.arg("days-of-month", "-") + " "
                + c.arg("days-of-week", "-");
    }
}
