// Controller stand-in: keeps the volumes' files of each system in step with a directory (system property
// zapi.nfs.dir), <dir>/<system name>/vol/<volume>/..., so that an NFS client stand-in (the vCenter
// stand-in's NAS datastores, mounted on such a directory) sees and changes the same files.
package com.soltevo.stubs.zapi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

import com.soltevo.stubs.zapi.StandInSystem.FileEntry;
import com.soltevo.stubs.zapi.StandInSystem.Iface;

/** Run {@link #in} before and {@link #out} after each call, holding the system's lock. */
final class FileMirror {

    private static final Logger logger = Logger.getLogger(FileMirror.class);
    private static final String DIR = System.getProperty("zapi.nfs.dir");
    /** Content read back from the directory up to this offset; past it a file reads as zeros. */
    private static final long MAX_READ = 16 << 20;

    /** What was last put in or taken from the directory, by path. */
    private static final class Synced {
        byte[] data;
        long size;
        boolean directory;
        long diskLength;
        long diskModified;
    }

    private static final Map<StandInSystem, Map<String, Synced>> SYNCED = new IdentityHashMap<>();

    private FileMirror() {
    }

    private static Path base(StandInSystem sys) {
        return new File(DIR, sys.name).toPath();
    }

    /** Takes into the system what others added, changed or removed in the directory. */
    static void in(StandInSystem sys) {
        Map<String, Synced> synced;
        synchronized (SYNCED) {
            synced = SYNCED.get(sys);
        }
        if (DIR == null || synced == null) {
            return;
        }
        Path base = base(sys);
        Map<String, Synced> seen = new HashMap<>();
        try (Stream<Path> walk = Files.walk(base.resolve("vol"))) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                String key = "/" + base.relativize(p).toString().replace(File.separatorChar, '/');
                String[] parts = key.split("/");
                Synced s = synced.get(key);
                if (parts.length < 4 || !sys.volumes.containsKey(parts[2])) {
                    if (s != null) {
                        seen.put(key, s);
                    }
                    continue;
                }
                File f = p.toFile();
                FileEntry e = sys.files.get(key);
                if (e == null && s == null && sys.files.containsKey(StandInOps.parentOf(key))) {
                    e = new FileEntry();
                    e.directory = f.isDirectory();
                    e.perm = e.directory ? 0755 : 0644;
                    e.inode = sys.nextNumber() + 100;
                    e.created = e.accessed = System.currentTimeMillis() / 1000;
                    sys.files.put(key, e);
                    s = new Synced();
                    s.directory = e.directory;
                    s.diskLength = -1;
                }
                if (e == null || s == null) {
                    continue;
                }
                if (!e.directory && (f.length() != s.diskLength || f.lastModified() != s.diskModified)) {
                    e.size = f.length();
                    e.data = head(f);
                    e.ownBytes = e.size;
                    e.modified = f.lastModified() / 1000;
                    s.data = e.data;
                    s.size = e.size;
                }
                s.diskLength = f.length();
                s.diskModified = f.lastModified();
                seen.put(key, s);
            }
        } catch (IOException | RuntimeException ex) {
            logger.warn("Cannot read the files of " + sys.name + " from " + base, ex);
            return;
        }
        for (String key : new ArrayList<>(synced.keySet())) {
            if (!seen.containsKey(key)) {
                sys.files.remove(key);
            }
        }
        synced.clear();
        synced.putAll(seen);
    }

    /** Puts into the directory what the call added, changed or removed. */
    static void out(StandInSystem sys) {
        if (DIR == null) {
            return;
        }
        Map<String, Synced> synced;
        synchronized (SYNCED) {
            synced = SYNCED.get(sys);
            if (synced == null) {
                synced = new HashMap<>();
                SYNCED.put(sys, synced);
            }
        }
        Path base = base(sys);
        try {
            if (synced.isEmpty()) {
                deleteTree(base.toFile());
                Files.createDirectories(base.resolve("vol"));
                for (Iface i : sys.interfaces.values()) {
                    Path link = new File(DIR, i.address).toPath();
                    if (i.address != null && !Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                        Files.createSymbolicLink(link, base.getFileName());
                    }
                }
            }
            for (Map.Entry<String, FileEntry> me : sys.files.subMap("/vol/", "/vol0").entrySet()) {
                FileEntry e = me.getValue();
                Synced s = synced.get(me.getKey());
                if (s != null && s.directory == e.directory && s.data == e.data && s.size == e.size) {
                    continue;
                }
                File f = base.resolve(me.getKey().substring(1)).toFile();
                if (e.directory) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                        raf.setLength(0);
                        raf.write(e.data, 0, (int) Math.min(e.data.length, e.size));
                        raf.setLength(e.size);
                    }
                }
                s = new Synced();
                s.data = e.data;
                s.size = e.size;
                s.directory = e.directory;
                s.diskLength = f.length();
                s.diskModified = f.lastModified();
                synced.put(me.getKey(), s);
            }
            List<String> gone = new ArrayList<>();
            for (String key : synced.keySet()) {
                if (!sys.files.containsKey(key)) {
                    gone.add(key);
                }
            }
            Collections.sort(gone, Collections.reverseOrder());
            for (String key : gone) {
                deleteTree(base.resolve(key.substring(1)).toFile());
                synced.remove(key);
            }
            writeBlockState(sys, base);
        } catch (IOException | RuntimeException ex) {
            logger.warn("Cannot write the files of " + sys.name + " to " + base, ex);
        }
    }

    /**
     * Writes what hosts see of the system beside the files: "volumes" (name, size in bytes) and "luns", one
     * line per LUN map (serial, path, LUN id, vendor, the igroup's initiators joined by commas); the LUN's
     * size is that of its file. A SAN client stand-in (the vCenter stand-in's disks) reads them.
     */
    private static void writeBlockState(StandInSystem sys, Path base) throws IOException {
        StringBuilder vols = new StringBuilder();
        for (StandInSystem.Volume v : sys.volumes.values()) {
            vols.append(v.name).append('\t').append(v.size).append('\n');
        }
        // the vendor id of the SCSI inquiry data: the maker, as the controller's API package names it
        String vendor = netapp.manage.NaElement.class.getPackageName().split("\\.")[0].toUpperCase();
        StringBuilder luns = new StringBuilder();
        for (StandInSystem.LunMap m : sys.lunMaps) {
            StandInSystem.Lun lun = sys.luns.get(m.path);
            StandInSystem.IGroup g = sys.igroups.get(m.igroup);
            if (lun != null && g != null && lun.online) {
                luns.append(lun.serial).append('\t').append(m.path).append('\t').append(m.lunId).append('\t')
                        .append(vendor).append('\t').append(String.join(",", g.initiators)).append('\n');
            }
        }
        Files.writeString(base.resolve("volumes"), vols);
        Files.writeString(base.resolve("luns"), luns);
    }

    /** The file's content up to MAX_READ, without its trailing zeros. */
    private static byte[] head(File f) throws IOException {
        // Only the first 16 MiB are taken in, and later bytes read back as zeros through the API.
        // A real controller keeps every byte of a file.
        byte[] b = new byte[(int) Math.min(f.length(), MAX_READ)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.readFully(b);
        }
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) {
            n--;
        }
        return n == b.length ? b : java.util.Arrays.copyOf(b, n);
    }

    private static void deleteTree(File f) {
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }
}
