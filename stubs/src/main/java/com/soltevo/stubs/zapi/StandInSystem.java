// Controller stand-in: the in-memory state of one storage system (a whole controller or a lone data vserver).
package com.soltevo.stubs.zapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import netapp.manage.NaElement;

/**
 * Everything one storage system holds. Objects that belong to a vserver carry its name; a call
 * made to a vserver's own address only sees that vserver's objects. Handlers run while holding
 * the system's lock, so plain collections are used.
 */
public class StandInSystem {

    public String id;
    public String name;
    /** filer (7-mode whole controller), cluster (clustered whole controller) or vserver (data vserver). */
    public String type = "filer";
    /**
     * Unless the settings give a version, every system reports this one fixed release string,
     * whereas a real controller reports the release it runs.
     */
    public String version = "Release 8.1.2: Mon Jan 01 00:00:00 UTC 2024";
    public String systemId;
    public String serial;
    public String model = "R200";
    /**
     * The vendor is always this fixed value, not a real maker's name.
     */
    public String vendor = "stand-in";
    public String partner;
    public boolean cfEnabled;
    public String cfState = "CONNECTED";
    public boolean iscsiRunning = true;
    public boolean fcpRunning = true;

    /** Logins; a user with a vserver only logs in at that vserver's own address. */
    public final List<User> users = new ArrayList<>();
    /** Licensed services. Any other known service is listed as not licensed. */
    public final Set<String> licences = new LinkedHashSet<>();
    public final Map<String, Aggregate> aggregates = new LinkedHashMap<>();
    public final Map<String, Vserver> vservers = new LinkedHashMap<>();
    public final Map<String, Volume> volumes = new LinkedHashMap<>();
    public final Map<String, Qtree> qtrees = new LinkedHashMap<>();
    /** Files and directories by full path (/vol/<volume>/...). */
    public final TreeMap<String, FileEntry> files = new TreeMap<>();
    public final Map<String, Lun> luns = new LinkedHashMap<>();
    public final Map<String, IGroup> igroups = new LinkedHashMap<>();
    public final List<LunMap> lunMaps = new ArrayList<>();
    /** Export rules by path name, kept as the rule element that was sent. */
    public final Map<String, NaElement> exportRules = new LinkedHashMap<>();
    public final Map<String, ExportPolicy> exportPolicies = new LinkedHashMap<>();
    public final Map<String, Iface> interfaces = new LinkedHashMap<>();
    public final Map<String, FcpAdapter> fcpAdapters = new LinkedHashMap<>();
    public final List<IscsiSession> iscsiSessions = new ArrayList<>();
    public final Map<String, List<String>> iscsiAccessLists = new LinkedHashMap<>();
    public final Map<String, QosPolicy> qosPolicies = new LinkedHashMap<>();
    public final List<SnapMirror> snapMirrors = new ArrayList<>();
    public final Map<String, String> options = new TreeMap<>();
    public final Map<Integer, Job> jobs = new LinkedHashMap<>();
    public final Map<Integer, CloneOp> cloneOps = new LinkedHashMap<>();
    public final List<String> emsLog = new ArrayList<>();
    public boolean ndmpOn;
    public boolean exportsLoaded;
    private int nextNumber = 1;

    public int nextNumber() {
        return nextNumber++;
    }

    /** The vserver that owns what a whole-controller call creates (vfiler0, named as the system, on a 7-mode one). */
    public String defaultVserver() {
        return "filer".equals(type) || vservers.isEmpty() ? name : vservers.keySet().iterator().next();
    }

    public static class User {
        public String name;
        public String password = "";
        public String vserver;
        /** "*", "api-*", "api-volume-*", "api-volume-create", "login-*", "cli-*" and so on. */
        public final Set<String> capabilities = new LinkedHashSet<>();
    }

    public static class Vserver {
        public String name;
        /**
         * UUIDs here are drawn at random each time an object is built, so loading the same
         * settings twice gives different UUIDs unless a uuid key fixes them. A real system keeps
         * an object's UUID.
         */
        public String uuid = UUID.randomUUID().toString();
        public String type = "data";
        public String state = "running";
        public String rootVolume;
        public List<String> aggregates = new ArrayList<>();
        public List<String> protocols = new ArrayList<>(Arrays.asList("nfs", "iscsi", "fcp"));
    }

    public static class Aggregate {
        public String name;
        public String uuid = UUID.randomUUID().toString();
        public String state = "online";
        public String type = "aggr";
        public String node;
        public long sizeTotal;
    }

    public static class Volume {
        public String name;
        public String vserver;
        public String uuid = UUID.randomUUID().toString();
        public String aggregate;
        public String type = "flex";
        public String state = "online";
        public String spaceReserve = "volume";
        public long size;
        public int snapReserve;
        public String securityStyle = "unix";
        public String junctionPath;
        public String exportPolicy = "default";
        public String qosPolicy;
        public boolean sisEnabled;
        public String sisStatus = "idle";
        public String sisBegin;
        public String sisEnd;
        public boolean autosizeEnabled;
        public long autosizeIncrement;
        public long autosizeMax;
        public String parentVolume;
        public String parentSnapshot;
        public final List<String> cloneChildren = new ArrayList<>();
        public final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
        public final Map<String, String> options = new TreeMap<>();
    }

    public static class Snapshot {
        public String name;
        public long created;
        /** The volume's files as they were when the snapshot was taken. */
        public final TreeMap<String, FileEntry> files = new TreeMap<>();
        public final List<String> busyFor = new ArrayList<>();
    }

    public static class Qtree {
        public String volume;
        public String name;
        public String securityStyle = "unix";
        public String oplocks = "enabled";
    }

    public static class FileEntry {
        public boolean directory;
        public long size;
        /** Bytes that take space of their own (cloned blocks are shared and count 0). */
        public long ownBytes;
        /** Written content; reading past it gives zeros up to size. */
        public byte[] data = new byte[0];
        public int perm = 0644;
        public long inode;
        public long created;
        public long modified;
        public long accessed;
        public String qosPolicy;

        public FileEntry copy(long now) {
            FileEntry copy = new FileEntry();
            copy.directory = directory;
            copy.size = size;
            copy.data = data;
            copy.perm = perm;
            copy.inode = inode;
            copy.created = now;
            copy.modified = modified;
            copy.accessed = now;
            return copy;
        }
    }

    public static class Lun {
        public String path;
        public String uuid = UUID.randomUUID().toString();
        public String serial;
        public String osType = "vmware";
        public boolean online = true;
        public boolean spaceReserved = true;
        public String comment;
        public String qosPolicy;
    }

    public static class IGroup {
        public String name;
        public String uuid = UUID.randomUUID().toString();
        public String vserver;
        public String type = "iscsi";
        public String osType = "vmware";
        public boolean alua;
        public String portset;
        public final List<String> initiators = new ArrayList<>();
    }

    public static class LunMap {
        public String path;
        public String igroup;
        public int lunId;
    }

    public static class ExportPolicy {
        public String name;
        public String vserver;
        public final List<Map<String, String>> rules = new ArrayList<>();
    }

    public static class Iface {
        public String name;
        public String vserver;
        public String address;
        public String netmask = "255.255.255.0";
        public String mac;
        public String role = "data";
        public boolean iscsi = true;
        public boolean nfs = true;
        public boolean kerberos;
        public boolean up = true;
    }

    public static class FcpAdapter {
        public String name;
        public String portName;
        public String nodeName;
        public final List<String> connectedInitiators = new ArrayList<>();
    }

    public static class IscsiSession {
        public String initiator;
        public String isid;
        public int tsih;
        public String iface;
        public String remoteAddress;
    }

    public static class QosPolicy {
        public String name;
        public String vserver;
        public String maxThroughput = "INF";
    }

    public static class SnapMirror {
        public String source;
        public String destination;
        public String state = "snapmirrored";
        public String status = "idle";
        public String schedule;
        public String type = "data_protection";
        public long lastTransfer;
    }

    public static class Job {
        public int id;
        public String description;
        /**
         * A job starts out finished and successful, so callers never see the queued or running
         * states a real asynchronous job passes through.
         */
        public String state = "success";
        public String progress = "Complete";
    }

    public static class CloneOp {
        public int id;
        public String volumeUuid;
        public String source;
        public String destination;
        /**
         * A clone operation likewise starts out completed, with no copy in progress to poll.
         */
        public String state = "completed";
        public long blocksCopied;
    }
}
