/*
 * Checks VmdkFile against bytes written straight into a per-run directory on ctrl1 through a Filer
 * at 127.0.0.2. It covers descriptor parsing and rewriting for clones, MBR partition type and
 * alignment, NTFS free-space reclamation, and clone file numbering across datastores. start() must
 * run first to resolve ctrl1, build the Filer and create DIR. Each test writes files with its own
 * names under DIR.
 */
package com.soltevo.kamino.server.duplicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.File;
import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.jzapi.FilerUtil;
import com.soltevo.offtap.data.NtapController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import netapp.manage.NaElement;

import org.junit.BeforeClass;
import org.junit.Test;

/** VmdkFile's descriptor and partition rules on disk data written to the controller stand-in. */
public class VmdkFileTest {

    /**
     * Per-run directory, so files left by earlier runs cannot match.
     */
    static final String DIR = "/vol/nfs_ds1/zvmdk" + System.nanoTime() % 1000000;
    /**
     * Source descriptor whose extent names other-flat.vmdk rather than src-flat.vmdk, and whose
     * fixed uuid a clone must not keep.
     */
    static final String DESC = "# Disk DescriptorFile\nversion=1\nCID=fffffffe\nparentCID=ffffffff\ncreateType=\"vmfs\"\n\n"
            + "RW 2097152 VMFS \"other-flat.vmdk\"\n\nddb.adapterType = \"lsilogic\"\n"
            + "ddb.uuid = \"60 00 c2 9a 11 22 33 44 55 66 77 88 99 aa bb cc\"\n";
    static NtapController ctrl1;
    static Filer filer;

    @BeforeClass
    public static void start() throws Exception {
        PluginHarness.start();
        ctrl1 = ControllerManagerInstance.getInstance().getControllerManager().getController(PluginHarness.CTRL1);
        filer = FilerUtil.buildFiler("127.0.0.2", "root", "secret", false);
        FilerUtil.mkdir(filer, DIR);
    }

    static void write(String name, long offset, byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        // Sends the hex-encoded data as a raw file-write-file call to the Filer's server.
        NaElement xi = new NaElement("file-write-file");
        xi.addNewChild("path", DIR + "/" + name);
        xi.addNewChild("offset", Long.toString(offset));
        xi.addNewChild("data", hex.toString());
        FilerUtil.getNaServer(filer).invokeElem(xi);
    }

    /**
     * Returns the bytes as hex text, two lowercase digits per byte, which is how the reclaim
     * assertions compare with "5a".
     */
    static String read(String name, long offset, int length) throws Exception {
        return FilerUtil.fileReadFileBin(filer, new File(DIR + "/" + name), length, offset);
    }

    /**
     * Writes the low n bytes of v, least significant first.
     */
    static void put(byte[] b, int off, long v, int n) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (v >>> (8 * i));
        }
    }

    /** A master boot record with one partition of the given type starting at sector start. */
    static byte[] mbr(int type, long start) {
        // Partition entry 1 at 446: type at +4, start at +8 and a fixed length of 4096 sectors at
        // +12. 0x55AA at 510 is the MBR signature.
        byte[] b = new byte[512];
        b[446 + 4] = (byte) type;
        put(b, 446 + 8, start, 4);
        put(b, 446 + 12, 4096, 4);
        b[510] = 0x55;
        b[511] = (byte) 0xAA;
        return b;
    }

    static VmdkFile disk(String shortName) throws Exception {
        // A disk named shortName reads its data from shortName-flat.vmdk in DIR, as the partition
        // tests write it.
        return new VmdkFile(DIR + "/" + shortName + ".vmdk", ctrl1, null);
    }

    /**
     * The data file is the descriptor's extent; a clone's descriptor (at a given path or at its
     * own) names its own data file and has a new uuid.
     */
    @Test
    public void descriptorReadAndWrittenForClone() throws Exception {
        FilerUtil.fileWriteFile(filer, new File(DIR + "/src.vmdk"), DESC);
        VmdkFile src = disk("src");
        src.loadBlobNameFromFile();
        // The data file path comes from the descriptor's extent, resolved in the descriptor's
        // directory, not from the descriptor's own name.
        assertEquals(DIR + "/other-flat.vmdk", src.getNtapPathToFileBlob());
        src.createVmdkDesc(DIR + "/0001hd0000.vmdk", "0001hd0000.vmdk", ctrl1);
        String clone = FilerUtil.fileReadFile(filer, FilerUtil.getFile(filer, DIR + "/0001hd0000.vmdk"), 0, 0);
        // The clone's descriptor keeps the extent size and CID, names its own data file, and gets
        // a uuid of 16 hex pairs that differs from the source's.
        assertTrue(clone, clone.contains("RW 2097152 VMFS \"0001hd0000-flat.vmdk\"") && clone.contains("CID=fffffffe"));
        assertTrue(clone, clone.matches("(?s).*ddb.uuid = \"([0-9a-f]{2} ){15}[0-9a-f]{2}\".*") && !clone.contains("60 00 c2"));
        VmdkFile target = disk("target");
        // The target takes over the source's descriptor text. The no-argument createVmdkDesc then
        // writes it at target's own path, naming target-flat.vmdk.
        target.setDescFileData(src.getDescFileData(), src.getShortName());
        target.createVmdkDesc();
        String own = FilerUtil.fileReadFile(filer, FilerUtil.getFile(filer, DIR + "/target.vmdk"), 0, 0);
        assertTrue(own, own.contains("RW 2097152 VMFS \"target-flat.vmdk\""));
    }

    /** An MBR with an NTFS partition at sector 2048 is aligned. */
    @Test
    public void ntfsPartitionAligned() throws Exception {
        // Start sector 2048 is 1 MiB in, which must count as aligned.
        write("win-flat.vmdk", 0, mbr(0x07, 2048));
        VmdkFile d = disk("win");
        assertTrue(d.isMbr() && d.hasNtfsPartition() && d.isAligned());
    }

    /** A partition at sector 63 is not aligned; a GPT protective record is no MBR disk. */
    @Test
    public void unalignedAndGpt() throws Exception {
        // Start sector 63 must read as an MBR disk that is not aligned.
        write("old-flat.vmdk", 0, mbr(0x07, 63));
        VmdkFile d = disk("old");
        assertTrue(d.isMbr());
        assertFalse(d.isAligned());
        // Type 0xEE is the GPT protective partition.
        write("gpt-flat.vmdk", 0, mbr(0xEE, 1));
        assertFalse(disk("gpt").isMbr());
    }

    /** Space reclamation punches holes exactly over the clusters the NTFS bitmap marks free. */
    @Test
    public void reclaimSpacePunchesFreeClusters() throws Exception {
        // A partition of 64 clusters of 4 KiB at 1 MiB, filled with 0x5a so untouched bytes can be
        // recognised.
        int cs = 4096, clusters = 64, base = 2048 * 512;
        byte[] p = new byte[clusters * cs];
        Arrays.fill(p, (byte) 0x5a);
        // Boot sector fields: 512-byte sectors, 8 sectors per cluster, 512 total sectors, MFT at
        // cluster 4, 1024-byte records.
        System.arraycopy("NTFS    ".getBytes(), 0, p, 3, 8);
        put(p, 11, 512, 2);
        p[13] = 8;
        put(p, 40, clusters * 8, 8);
        put(p, 48, 4, 8);
        p[64] = (byte) -10;
        int r = 4 * cs + 6 * 1024; // MFT at cluster 4, record 6 is $Bitmap
        Arrays.fill(p, r, r + 1024, (byte) 0);
        System.arraycopy("FILE".getBytes(), 0, p, r, 4);
        // Update sequence at 48 with 3 entries. The same value 0x0101 at 48 and at the end of each
        // 512-byte sector (510 and 1022) lets the fixup check pass.
        put(p, r + 4, 48, 2);
        put(p, r + 6, 3, 2);
        put(p, r + 20, 56, 2);
        put(p, r + 48, 0x0101, 2);
        put(p, r + 510, 0x0101, 2);
        put(p, r + 1022, 0x0101, 2);
        int at = r + 56; // non-resident $DATA: one run of 1 cluster at cluster 10
        put(p, at, 0x80, 4);
        // Attribute of 0x48 bytes with the non-resident flag at +8, the run list at +0x40 and a
        // data size of 8 bytes at +48 (64 clusters at one bit each).
        put(p, at + 4, 0x48, 4);
        p[at + 8] = 1;
        put(p, at + 32, 0x40, 2);
        put(p, at + 48, clusters / 8, 8);
        // Run header 0x11 means one length byte (1) and one offset byte (10): a single cluster at
        // cluster 10. The 0xFFFFFFFF end marker sits at the attribute's end.
        p[at + 0x40] = 0x11;
        p[at + 0x41] = 1;
        p[at + 0x42] = 10;
        put(p, at + 0x48, 0xFFFFFFFFL, 4);
        int bm = 10 * cs;
        Arrays.fill(p, bm, bm + clusters / 8, (byte) 0);
        // Sets bits for clusters 0-19 and 40-47, which include the MFT at 4 and the bitmap at 10.
        // Clusters 20-39 and 48-63 are left free.
        for (int c = 0; c < clusters; c++) {
            if (c < 20 || (c >= 40 && c < 48)) {
                p[bm + c / 8] |= (byte) (1 << (c % 8));
            }
        }
        write("ntfs-flat.vmdk", 0, mbr(0x07, 2048));
        write("ntfs-flat.vmdk", base, p);
        disk("ntfs").reclaimSpace();
        // The last byte of cluster 19 and the first byte of cluster 40 must stay 0x5a. Clusters
        // 20-39 (20 clusters) and 48-63 (16 clusters) must read back as zeros.
        assertEquals("5a", read("ntfs-flat.vmdk", base + 20L * cs - 1, 1));
        assertEquals("00".repeat(20 * cs), read("ntfs-flat.vmdk", base + 20L * cs, 20 * cs));
        assertEquals("5a", read("ntfs-flat.vmdk", base + 40L * cs, 1));
        assertEquals("00".repeat(16 * cs), read("ntfs-flat.vmdk", base + 48L * cs, 16 * cs));
    }

    /** Ten clones over four new datastores: no clone file number repeats within one datastore. */
    @Test
    public void cloneFileNumbersUniquePerDatastore() {
        // A spec for four new datastores named ds1 to ds4.
        DatastoreSpec spec = new DatastoreSpec();
        spec.setDatastoreNames(Arrays.asList("ds1", "ds2", "ds3", "ds4"));
        spec.setNumDatastores(4);
        VmdkFile disk = new VmdkFile(spec);
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < 10; i++) {
            // Each call picks the datastore for the next of 10 clones and moves the file counter
            // on. No datastore and counter pair may repeat.
            String ds = disk.getNextDatastoreName(10);
            assertTrue(ds + " " + disk.getCurrentFileCounter(), names.add(ds + " " + disk.getCurrentFileCounter()));
        }
    }
}
