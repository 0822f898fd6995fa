// Controller stand-in: look-ups and state changes shared by the API handlers.
package com.soltevo.stubs.zapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.soltevo.stubs.zapi.StandInSystem.Aggregate;
import com.soltevo.stubs.zapi.StandInSystem.FileEntry;
import com.soltevo.stubs.zapi.StandInSystem.Lun;
import com.soltevo.stubs.zapi.StandInSystem.LunMap;
import com.soltevo.stubs.zapi.StandInSystem.Snapshot;
import com.soltevo.stubs.zapi.StandInSystem.Volume;

public final class StandInOps {

    private StandInOps() {
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** "100m", "2g", "1t", "512k" or plain bytes; a leading + or - is kept as the sign. */
    public static long parseSize(String text) {
        String s = text.trim().toLowerCase(Locale.ROOT);
        long sign = 1;
        if (s.startsWith("+")) {
            s = s.substring(1);
        } else if (s.startsWith("-")) {
            sign = -1;
            s = s.substring(1);
        }
        if (s.endsWith("b") && s.length() > 1 && !Character.isDigit(s.charAt(s.length() - 2))) {
            s = s.substring(0, s.length() - 1);
        }
        long unit = 1;
        char last = s.charAt(s.length() - 1);
        int power = "kmgtp".indexOf(last);
        if (power >= 0) {
            unit = 1L << (10 * (power + 1));
            s = s.substring(0, s.length() - 1);
        }
        return sign * (long) (Double.parseDouble(s) * unit);
    }

    public static Volume volume(ApiCall c, String name) throws ZapiFault {
        Volume vol = c.sys.volumes.get(name);
        if (vol == null || !c.sees(vol.vserver)) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No volume named " + name + " exists");
        }
        return vol;
    }

    public static Volume onlineVolume(ApiCall c, String name) throws ZapiFault {
        Volume vol = volume(c, name);
        if (!"online".equals(vol.state)) {
            throw new ZapiFault(ZapiFault.EOFFLINE, "Volume " + name + " is " + vol.state);
        }
        return vol;
    }

    public static Aggregate aggregate(ApiCall c, String name) throws ZapiFault {
        Aggregate aggr = c.sys.aggregates.get(name);
        StandInSystem.Vserver vs = c.vserver == null ? null : c.sys.vservers.get(c.vserver);
        if (aggr == null || (vs != null && !vs.aggregates.isEmpty() && !vs.aggregates.contains(name))) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No aggregate named " + name + " exists");
        }
        return aggr;
    }

    /** The volume name of a /vol/<volume>/... path, or null. */
    public static String volumeOf(String path) {
        if (path == null || !path.startsWith("/vol/")) {
            return null;
        }
        int end = path.indexOf('/', 5);
        return end < 0 ? path.substring(5) : path.substring(5, end);
    }

    public static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    public static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String normalize(String path) {
        String p = path.replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The online volume a path lies in, checked for visibility. */
    public static Volume volumeOfPath(ApiCall c, String path) throws ZapiFault {
        String name = volumeOf(path);
        if (name == null) {
            throw new ZapiFault(ZapiFault.EINVAL, "Invalid path " + path);
        }
        return onlineVolume(c, name);
    }

    public static FileEntry file(ApiCall c, String path) throws ZapiFault {
        String p = normalize(path);
        volumeOfPath(c, p);
        FileEntry entry = c.sys.files.get(p);
        if (entry == null) {
            throw new ZapiFault(ZapiFault.ENOENT, "No such file or directory: " + p);
        }
        return entry;
    }

    /** Adds a new file or directory; the parent directory must exist and the path must be free. */
    public static FileEntry create(ApiCall c, String path, boolean directory) throws ZapiFault {
        String p = normalize(path);
        volumeOfPath(c, p);
        if (c.sys.files.containsKey(p)) {
            throw new ZapiFault(ZapiFault.EEXIST, "File exists: " + p);
        }
        FileEntry parent = c.sys.files.get(parentOf(p));
        if (parent == null || !parent.directory) {
            throw new ZapiFault(ZapiFault.ENOENT, "No such directory: " + parentOf(p));
        }
        FileEntry entry = new FileEntry();
        entry.directory = directory;
        entry.perm = directory ? 0755 : 0644;
        entry.inode = c.sys.nextNumber() + 100;
        entry.created = entry.modified = entry.accessed = now();
        c.sys.files.put(p, entry);
        return entry;
    }

    /** Everything below a directory path (not the directory itself). */
    public static java.util.SortedMap<String, FileEntry> under(StandInSystem sys, String dir) {
        return sys.files.subMap(dir + "/", dir + "0");
    }

    /** Makes a directory and any missing parents inside an existing volume. */
    public static void mkdirs(ApiCall c, String path) throws ZapiFault {
        String p = normalize(path);
        if (!c.sys.files.containsKey(p)) {
            mkdirs(c, parentOf(p));
            create(c, p, true);
        }
    }

    /** Bytes used in a volume by its own files. */
    public static long volumeUsed(StandInSystem sys, Volume vol) {
        long used = 0;
        for (FileEntry f : under(sys, "/vol/" + vol.name).values()) {
            used += f.ownBytes;
        }
        return used;
    }

    /** Usable size of a volume (its size less the snapshot reserve). */
    public static long volumeTotal(Volume vol) {
        return vol.size - vol.size * vol.snapReserve / 100;
    }

    public static long volumeAvailable(StandInSystem sys, Volume vol) {
        return Math.max(0, volumeTotal(vol) - volumeUsed(sys, vol));
    }

    /** Space an aggregate gives its volumes: the whole size for guaranteed volumes, else what they use. */
    public static long aggregateUsed(StandInSystem sys, Aggregate aggr) {
        long used = 0;
        for (Volume vol : sys.volumes.values()) {
            if (aggr.name.equals(vol.aggregate)) {
                used += "volume".equals(vol.spaceReserve) ? vol.size : volumeUsed(sys, vol);
            }
        }
        return used;
    }

    public static long aggregateAvailable(StandInSystem sys, Aggregate aggr) {
        return Math.max(0, aggr.sizeTotal - aggregateUsed(sys, aggr));
    }

    public static void checkVolumeName(String name) throws ZapiFault {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,202}")) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid volume name " + name);
        }
    }

    public static Volume createVolume(ApiCall c, String name, String aggrName, long size, String spaceReserve)
            throws ZapiFault {
        checkVolumeName(name);
        if (c.sys.volumes.containsKey(name)) {
            throw new ZapiFault(ZapiFault.EEXIST, "Volume " + name + " already exists");
        }
        Aggregate aggr = aggregate(c, aggrName);
        if (size <= 0) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Invalid volume size");
        }
        if ("volume".equals(spaceReserve) && size > aggregateAvailable(c.sys, aggr)) {
            throw new ZapiFault(ZapiFault.ENOSPC, "Not enough space in aggregate " + aggrName);
        }
        Volume vol = new Volume();
        vol.name = name;
        vol.vserver = c.owner();
        vol.aggregate = aggr.name;
        vol.size = size;
        vol.spaceReserve = spaceReserve;
        vol.junctionPath = "/" + name;
        c.sys.volumes.put(name, vol);
        FileEntry root = new FileEntry();
        root.directory = true;
        root.perm = 0755;
        root.inode = 64;
        root.created = root.modified = root.accessed = now();
        c.sys.files.put("/vol/" + name, root);
        return vol;
    }

    /** Files of a volume, keyed by their path inside the volume ("" is the root). */
    public static Map<String, FileEntry> volumeFiles(StandInSystem sys, String volName) {
        Map<String, FileEntry> found = new java.util.TreeMap<>();
        String root = "/vol/" + volName;
        if (sys.files.containsKey(root)) {
            found.put("", sys.files.get(root));
        }
        for (Map.Entry<String, FileEntry> e : under(sys, root).entrySet()) {
            found.put(e.getKey().substring(root.length()), e.getValue());
        }
        return found;
    }

    public static Snapshot createSnapshot(ApiCall c, Volume vol, String name) throws ZapiFault {
        if (vol.snapshots.containsKey(name)) {
            throw new ZapiFault(ZapiFault.EEXIST, "Snapshot " + name + " already exists");
        }
        Snapshot snap = new Snapshot();
        snap.name = name;
        snap.created = now();
        for (Map.Entry<String, FileEntry> e : volumeFiles(c.sys, vol.name).entrySet()) {
            snap.files.put(e.getKey(), e.getValue().copy(e.getValue().created));
        }
        vol.snapshots.put(name, snap);
        return snap;
    }

    /** Space held by a snapshot: data it keeps that the volume no longer shares. */
    public static long snapshotHeld(StandInSystem sys, Volume vol, Snapshot snap) {
        long held = 0;
        for (Map.Entry<String, FileEntry> e : snap.files.entrySet()) {
            FileEntry current = sys.files.get("/vol/" + vol.name + e.getKey());
            if (current == null || current.data != e.getValue().data || current.size != e.getValue().size) {
                held += e.getValue().size;
            }
        }
        return held;
    }

    /** Makes a clone volume from a parent snapshot: same aggregate and size, the snapshot's files shared. */
    public static Volume cloneVolume(ApiCall c, Volume parent, Snapshot snap, String name, String spaceReserve)
            throws ZapiFault {
        Volume clone = createVolume(c, name, parent.aggregate, parent.size, spaceReserve);
        clone.vserver = parent.vserver;
        clone.parentVolume = parent.name;
        clone.parentSnapshot = snap.name;
        clone.snapReserve = parent.snapReserve;
        clone.securityStyle = parent.securityStyle;
        long now = now();
        for (Map.Entry<String, FileEntry> e : snap.files.entrySet()) {
            FileEntry copy = e.getValue().copy(now);
            copy.created = e.getValue().created;
            c.sys.files.put("/vol/" + name + e.getKey(), copy);
        }
        for (Lun lun : new ArrayList<>(c.sys.luns.values())) {
            String rel = lun.path.substring(("/vol/" + volumeOf(lun.path)).length());
            if (parent.name.equals(volumeOf(lun.path)) && snap.files.containsKey(rel)) {
                copyLun(c, lun, "/vol/" + name + rel);
            }
        }
        parent.cloneChildren.add(name);
        snap.busyFor.add(name);
        return clone;
    }

    public static void destroyVolume(ApiCall c, Volume vol) throws ZapiFault {
        if (!"offline".equals(vol.state) && !"restricted".equals(vol.state)) {
            throw new ZapiFault(ZapiFault.EBUSY, "Volume " + vol.name + " must be offline to be destroyed");
        }
        if (!vol.cloneChildren.isEmpty()) {
            throw new ZapiFault(ZapiFault.EBUSY, "Volume " + vol.name + " has clones: " + vol.cloneChildren);
        }
        String prefix = "/vol/" + vol.name;
        c.sys.files.keySet().removeIf(p -> p.equals(prefix) || p.startsWith(prefix + "/"));
        c.sys.luns.keySet().removeIf(p -> p.startsWith(prefix + "/"));
        c.sys.lunMaps.removeIf(m -> m.path.startsWith(prefix + "/"));
        c.sys.exportRules.keySet().removeIf(p -> p.equals(prefix) || p.startsWith(prefix + "/"));
        c.sys.qtrees.values().removeIf(q -> q.volume.equals(vol.name));
        c.sys.volumes.remove(vol.name);
        Volume parent = vol.parentVolume == null ? null : c.sys.volumes.get(vol.parentVolume);
        if (parent != null) {
            parent.cloneChildren.remove(vol.name);
            Snapshot snap = parent.snapshots.get(vol.parentSnapshot);
            if (snap != null) {
                snap.busyFor.remove(vol.name);
            }
        }
    }

    public static Lun lun(ApiCall c, String path) throws ZapiFault {
        Lun lun = c.sys.luns.get(normalize(path));
        if (lun == null || !c.sees(c.sys.volumes.get(volumeOf(lun.path)).vserver)) {
            throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No such LUN exists: " + path);
        }
        return lun;
    }

    public static Lun newLun(ApiCall c, String path) {
        Lun lun = new Lun();
        lun.path = path;
        lun.serial = String.format("SI%010d", c.sys.nextNumber());
        c.sys.luns.put(path, lun);
        return lun;
    }

    /** A new unmapped LUN at dest sharing the source LUN's settings (its file must already be there). */
    public static Lun copyLun(ApiCall c, Lun source, String dest) {
        Lun lun = newLun(c, dest);
        lun.osType = source.osType;
        lun.spaceReserved = source.spaceReserved;
        lun.comment = source.comment;
        return lun;
    }

    public static List<LunMap> mapsOf(StandInSystem sys, String path) {
        List<LunMap> maps = new ArrayList<>();
        for (LunMap map : sys.lunMaps) {
            if (map.path.equals(path)) {
                maps.add(map);
            }
        }
        return maps;
    }

    /** Moves a file or directory (and any LUN on it) within the system. */
    public static void move(ApiCall c, String from, String to) throws ZapiFault {
        String src = normalize(from);
        String dst = normalize(to);
        FileEntry moving = file(c, src);
        volumeOfPath(c, dst);
        FileEntry existing = c.sys.files.get(dst);
        if (existing != null) {
            // like rename(2): a plain file in the way of a plain file is replaced
            if (existing.directory || moving.directory || c.sys.luns.containsKey(dst)) {
                throw new ZapiFault(ZapiFault.EEXIST, "File exists: " + dst);
            }
            c.sys.files.remove(dst);
        }
        FileEntry parent = c.sys.files.get(parentOf(dst));
        if (parent == null || !parent.directory) {
            throw new ZapiFault(ZapiFault.ENOENT, "No such directory: " + parentOf(dst));
        }
        Map<String, FileEntry> moved = new java.util.TreeMap<>();
        for (Iterator<Map.Entry<String, FileEntry>> it = c.sys.files.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, FileEntry> e = it.next();
            if (e.getKey().equals(src) || e.getKey().startsWith(src + "/")) {
                moved.put(dst + e.getKey().substring(src.length()), e.getValue());
                it.remove();
            }
        }
        c.sys.files.putAll(moved);
        for (Lun lun : new ArrayList<>(c.sys.luns.values())) {
            if (lun.path.equals(src) || lun.path.startsWith(src + "/")) {
                c.sys.luns.remove(lun.path);
                String newPath = dst + lun.path.substring(src.length());
                for (LunMap map : mapsOf(c.sys, lun.path)) {
                    map.path = newPath;
                }
                lun.path = newPath;
                c.sys.luns.put(newPath, lun);
            }
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static byte[] unhex(String text) throws ZapiFault {
        if (text.length() % 2 != 0) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Data must be an even number of hex digits");
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
