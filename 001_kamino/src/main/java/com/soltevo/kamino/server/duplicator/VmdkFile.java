/*
 * Models one virtual disk file, or a clone's configuration file, with constructors that each fill
 * a different subset of fields: controller-path disks, vCenter-read disks, VM device disks and
 * destination placeholders. Path helpers derive the controller paths of the descriptor and data
 * file from the datastore path and the controller's volume/qtree, and both reads and descriptor
 * writes use them. loadVmdkDesc fixes the data file name that later paths, writes and hole
 * punching rely on, while the boot sector is read once and cached until setDatastoreFile resets
 * it. The destination bookkeeping is synchronized on the instance, so several threads may share
 * one object.
 */
package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.jzapi.FilerUtil;
import com.soltevo.offtap.data.NtapController;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.ServiceInstance;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import netapp.manage.NaElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * A virtual disk as the cloning engine sees it: where its descriptor and data file live (datastore
 * path and controller path), its descriptor text, the partition checks on its data, and the
 * bookkeeping of the copies made for its destination datastores.
 * <p>
 * Files are read and written through the controller's file calls (FilerUtil) when a controller is
 * known, otherwise through the vCenter datastore file access (/folder/...).
 */
public class VmdkFile {

    private static final Logger logger = Logger.getLogger(VmdkFile.class);

    /** "[datastore] dir/name.vmdk": group 1 datastore, 2 directory, 3 name. */
    public static final Pattern vmdkFilePath = Pattern.compile("\\[(.*)\\] ?(.*)/(.*)\\.vmdk$");
    /**
     * Same three groups as vmdkFilePath, for configuration and template files.
     */
    public static final Pattern vmxFilePath = Pattern.compile("\\[(.*)\\] ?(.*)/(.*)\\.vmx$");
    public static final Pattern vmtxFilePath = Pattern.compile("\\[(.*)\\] ?(.*)/(.*)\\.vmtx$");

    /** Key of the configuration (.vmx) file in the maps of file paths keyed by disk id. */
    public static final Integer CONFIG = -1;

    /**
     * Only UNKNOWN is set by this class itself; the other values arrive through the device
     * constructor, setLocation and setDestDatastoreLocation.
     */
    public enum FileLocation {
        SAME_VOL,
        SAME_CONTROLLER,
        THIS_CONTROLLER,
        OTHER,
        UNKNOWN
    }

    /**
     * NFS is set for controller-path disks and for datastores whose summary type is NFS or NFS41;
     * everything else counts as VMFS, the field's default.
     */
    public enum DatastoreType {
        NFS,
        VMFS
    }

    /**
     * Sector size in bytes, used both for the boot sector read and to turn partition sector
     * numbers into byte offsets.
     */
    private static final int SECTOR = 512;
    /**
     * Alignment unit: partitions must start on it, and holes are punched only over whole blocks of
     * this size.
     */
    private static final int BLOCK = 4096;
    /**
     * Upper bound of one read while collecting a non-resident cluster bitmap, 1 MiB.
     */
    private static final int READ_CHUNK = 1024 * 1024;
    /**
     * Matches an extent line such as RW 41943040 VMFS "vm-flat.vmdk": group 1 is access, size and
     * type with the trailing space, group 2 the quoted file name, group 3 anything after it.
     */
    private static final Pattern EXTENT = Pattern.compile("^((?:RW|RDONLY|NOACCESS)\\s+\\d+\\s+\\S+\\s+)\"([^\"]*)\"(.*)$");

    private String fileName;
    private String ntapPath;
    /**
     * Data file name from the descriptor's extent; while null, the default "name-flat.vmdk" is
     * assumed.
     */
    private String blobName;
    private String controllerKey;
    private String unitNumber;
    private String diskMode;
    private String backing;
    private Long capacityInKB;
    private int diskId;
    private ManagedObjectReference datastore;
    private DatastoreType dsType = DatastoreType.VMFS;
    private FileLocation location = FileLocation.UNKNOWN;
    private NtapController controller;
    private ServiceInstance serviceInst;
    /**
     * Cached result of getVolAndQtree; setDatastore, setController and setDatastoreFile clear it
     * so the next call looks it up again.
     */
    private String volAndQtree;

    // vCenter file access, for disks not reachable through a controller
    private String datacenterPath;
    /**
     * Set only by the vCenter-read constructor; read falls back to vCenter access only when it is
     * non-null.
     */
    private String dsName;
    private String vcPassword;

    /**
     * Descriptor text read from this disk or taken from another disk; while null, writeDesc builds
     * a fresh descriptor from capacityInKB.
     */
    private String descFileData;
    /**
     * Short name of the disk the descriptor text came from, used only in log and toString output.
     */
    private String descShortName;
    /**
     * First sector of the data file, cached by bootSector() so the partition checks read it once.
     */
    private byte[] bootSector;

    private ManagedObjectReference destDatastore;
    private String destDatastoreName;
    private DatastoreProtocol destDatastoreProto;
    private DatastoreSpec destDatastoreSpec;
    private String destVolQtreePathName;
    private int numDestDatastores;
    /**
     * Insertion-ordered, so iteration follows the order in which locations were recorded.
     */
    private final Map<ManagedObjectReference, FileLocation> destLocations = new LinkedHashMap<ManagedObjectReference, FileLocation>();
    /**
     * Copies wanted per datastore; a missing key means 0.
     */
    private final Map<ManagedObjectReference, Integer> destCounts = new HashMap<ManagedObjectReference, Integer>();
    /**
     * Datastores in the order incrDatastore first saw them, each listed once.
     */
    private final List<ManagedObjectReference> destDatastores = new ArrayList<ManagedObjectReference>();
    private final List<ManagedObjectReference> nativeCloneRequired = new ArrayList<ManagedObjectReference>();
    /**
     * Copies already made per datastore, handed out front first by removeReadyDestFile.
     */
    private final Map<ManagedObjectReference, List<VmdkFile>> readyDestFiles = new HashMap<ManagedObjectReference, List<VmdkFile>>();
    /**
     * Number of getNextDatastoreName calls so far, which is the index of the next clone.
     */
    private int namesHandedOut;
    /**
     * Clone number within its datastore, as set by the last getNextDatastoreName call that found
     * names.
     */
    private int currentFileCounter;

    /** The configuration file of a clone, going to the given datastore. */
    public VmdkFile(ManagedObjectReference destDatastore) {
        this.destDatastore = destDatastore;
    }

    /** The configuration file of a clone, going to a datastore still to be made from the spec. */
    public VmdkFile(DatastoreSpec destDatastoreSpec) {
        this.destDatastoreSpec = destDatastoreSpec;
    }

    /** A disk of a clone to make: its device key, where it is and where it goes. */
    public VmdkFile(int diskId, ManagedObjectReference datastore, ManagedObjectReference destDatastore) {
        this.diskId = diskId;
        this.datastore = datastore;
        this.destDatastore = destDatastore;
    }

    /** A descriptor on a controller, by its path there ("/vol/volume[/qtree]/dir/name.vmdk"). */
    public VmdkFile(String ntapPath, NtapController controller, ServiceInstance serviceInst) throws ZapiException {
        // Only paths starting with /vol/ are accepted; getVolAndQtree later takes the third
        // slash-separated piece of this path as the volume.
        if (ntapPath == null || !ntapPath.startsWith("/vol/")) {
            throw new ZapiException("Not a controller path: " + ntapPath);
        }
        this.ntapPath = ntapPath;
        // fileName mirrors the controller path so getShortName and the log lines work for this
        // kind of disk too.
        this.fileName = ntapPath;
        this.controller = controller;
        this.serviceInst = serviceInst;
        // Controller-path disks count as NFS without asking vCenter.
        this.dsType = DatastoreType.NFS;
    }

    /** A disk read through the vCenter datastore file access (VMFS or foreign NFS). */
    public VmdkFile(String fileName, String vmxPath, String datacenterPath, String vmxDatastoreName,
            ServiceInstance serviceInst, String vcPassword) {
        this.fileName = fileName;
        this.datacenterPath = datacenterPath;
        this.serviceInst = serviceInst;
        this.vcPassword = vcPassword;
        Matcher m = vmdkFilePath.matcher(fileName);
        // A bracketed datastore in the disk path wins; a path with no "[ds]" prefix is taken to
        // sit on the configuration file's datastore.
        this.dsName = m.find() ? m.group(1) : vmxDatastoreName;
        logger.debug("VmdkFile " + fileName + " of " + vmxPath + " is read through vCenter (datastore " + dsName + ")");
    }

    /** A disk of a virtual machine, from its device and backing. */
    public VmdkFile(String fileName, FileLocation location, String controllerKey, String unitNumber,
            ManagedObjectReference datastore, String diskMode, NtapController controller, ServiceInstance serviceInst,
            String backing, Long capacityInKB, int diskId) throws ZapiException {
        this.fileName = fileName;
        this.location = location;
        this.controllerKey = controllerKey;
        this.unitNumber = unitNumber;
        this.datastore = datastore;
        this.diskMode = diskMode;
        this.controller = controller;
        this.serviceInst = serviceInst;
        this.backing = backing;
        this.capacityInKB = capacityInKB;
        this.diskId = diskId;
        // Without a datastore or a vCenter connection the type stays VMFS; with both, a datastore
        // that no longer resolves fails construction.
        if (datastore != null && serviceInst != null) {
            Datastore ds = (Datastore) VcInventory.getMo(serviceInst, datastore);
            if (ds == null) {
                throw new ZapiException("Unable to find datastore " + datastore + " of " + fileName);
            }
            String type = ds.getSummary().getType();
            // Both NFS versions count as NFS; any other summary type counts as VMFS.
            dsType = "NFS".equals(type) || "NFS41".equals(type) ? DatastoreType.NFS : DatastoreType.VMFS;
        }
    }

    // ---- identity and place

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The file name without directory and without ".vmdk". */
    public String getShortName() {
        if (fileName == null) {
            return null;
        }
        // Cuts after the later of the last slash and the closing bracket, so "[ds1] vm/vm.vmdk"
        // and "[ds1] vm.vmdk" both give "vm", and the controller path "/vol/v/vm/vm.vmdk" gives
        // "vm" as well.
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.indexOf(']')) + 1).trim();
        return name.replaceAll("\\.vmdk$", "");
    }

    /** Points the disk at another file on another datastore. */
    public void setDatastoreFile(String fileName, ManagedObjectReference datastore) {
        this.fileName = fileName;
        this.datastore = datastore;
        // Clears everything derived from the old file (controller path, data file name, volume
        // cache and boot sector) so the next access recomputes it for the new file.
        this.ntapPath = null;
        this.blobName = null;
        this.volAndQtree = null;
        this.bootSector = null;
    }

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setDatastore(ManagedObjectReference datastore) {
        this.datastore = datastore;
        // The volume and qtree depend on the datastore, so the cache is dropped.
        this.volAndQtree = null;
    }

    public DatastoreType getDsType() {
        return dsType;
    }

    public void setDsType(DatastoreType dsType) {
        this.dsType = dsType;
    }

    public FileLocation getLocation() {
        return location;
    }

    public void setLocation(FileLocation location) {
        this.location = location;
    }

    public NtapController getController() {
        return controller;
    }

    public void setController(NtapController controller) {
        this.controller = controller;
        this.volAndQtree = null;
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public String getDiskMode() {
        return diskMode;
    }

    public String getBacking() {
        return backing;
    }

    public Long getCapacityInKB() {
        return capacityInKB;
    }

    public int getDiskId() {
        return diskId;
    }

    /** "volume" or "volume/qtree" of the disk's datastore on its controller, null if unknown. */
    public String getVolAndQtree() {
        if (volAndQtree == null) {
            // The datastore route wins: it maps the NAS datastore's info to the controller; a
            // non-NAS datastore leaves null, and then the ntapPath route is not tried and the
            // lookup repeats on every call.
            if (datastore != null && serviceInst != null && controller != null) {
                Datastore ds = (Datastore) VcInventory.getMo(serviceInst, datastore);
                DatastoreInfo info = ds == null ? null : ds.getInfo();
                if (info instanceof NasDatastoreInfo) {
                    volAndQtree = DatastoreUtil.getDSVolAndQtree(controller, (NasDatastoreInfo) info);
                }
            } else if (ntapPath != null) {
                // "/vol/vol1/dir/x.vmdk" splits into "", "vol", "vol1", ..., so index 2 gives the
                // volume only, never a qtree.
                volAndQtree = ntapPath.split("/")[2];
            }
        }
        return volAndQtree;
    }

    public String getVol() {
        String vq = getVolAndQtree();
        // Drops a qtree part: "vol1/q1" gives "vol1".
        return vq == null ? null : vq.split("/")[0];
    }

    /** The descriptor's path on the controller. */
    public String getNtapPathToFile() {
        if (ntapPath != null) {
            return ntapPath;
        }
        String vq = getVolAndQtree();
        if (vq == null || fileName == null) {
            return null;
        }
        // Joins the volume/qtree with the path after the datastore bracket: "vol1/q1" and "[ds1]
        // vm/vm.vmdk" give "/vol/vol1/q1/vm/vm.vmdk".
        return "/vol/" + vq + "/" + fileName.substring(fileName.indexOf(']') + 1).trim();
    }

    /** The data file's path on the controller. */
    public String getNtapPathToFileBlob() {
        String desc = getNtapPathToFile();
        // Keeps the descriptor's directory and swaps in the data file name, giving
        // "/vol/vol1/q1/vm/vm-flat.vmdk" for the example above.
        return desc == null ? null : desc.substring(0, desc.lastIndexOf('/') + 1) + getBlobName();
    }

    private String getBlobName() {
        // Until loadVmdkDesc finds an extent, the flat-file naming convention is assumed.
        return blobName != null ? blobName : getShortName() + "-flat.vmdk";
    }

    // ---- descriptor

    /** Reads the descriptor from its file and takes the data file name from its extent. */
    public void loadVmdkDesc() throws ZapiException {
        // Reads at most 64 KiB of the descriptor file, not of the data file.
        byte[] data = read(false, 0, 65536);
        descFileData = new String(data, StandardCharsets.UTF_8);
        // Records this disk as the source of the text, so later writes of the same text log where
        // it came from.
        descShortName = getShortName();
        String extent = extentName(descFileData);
        // When no extent line matches, an earlier blob name, or the default, stays.
        if (extent != null) {
            blobName = extent;
        }
        logger.debug("Loaded descriptor of " + fileName + " (data file " + getBlobName() + ")");
    }

    /** Takes the data file name from the descriptor; keeps "name-flat.vmdk" when it cannot be read. */
    public void loadBlobNameFromFile() {
        // Any failure, including a missing controller path or missing vCenter access, is logged
        // and swallowed, leaving descFileData as it was.
        try {
            loadVmdkDesc();
        } catch (Exception e) {
            logger.warn("Unable to read the descriptor of " + fileName + ", assuming " + getBlobName(), e);
        }
    }

    public String getDescFileData() {
        return descFileData;
    }

    /** The descriptor text, read from the file first when asked and not yet known. */
    public String getDescFileData(boolean load) {
        // Loads only while no text is known, so after a failed load the next call with load true
        // tries again.
        if (load && descFileData == null) {
            loadBlobNameFromFile();
        }
        return descFileData;
    }

    /** Takes the descriptor text of another disk, named shortName, to write for this one. */
    public void setDescFileData(String descFileData, String shortName) {
        // The text is rewritten on write, so only its extent names and uuid change for this disk.
        this.descFileData = descFileData;
        this.descShortName = shortName;
    }

    /** Writes this disk's descriptor at its own place, naming its own data file. */
    public void createVmdkDesc() throws ZapiException {
        // Writes through this disk's own controller and fails when no controller path can be
        // derived.
        writeDesc(getNtapPathToFile(), getBlobName(), controller);
    }

    /** Writes this disk's descriptor at path on the controller, for the disk file fileName ("x.vmdk"). */
    public void createVmdkDesc(String path, String fileName, NtapController controller) throws ZapiException {
        // The data file name comes from the target name: "clone.vmdk" gives "clone-flat.vmdk"; a
        // name without the suffix is used unchanged.
        writeDesc(path, fileName.replaceAll("\\.vmdk$", "-flat.vmdk"), controller);
    }

    private void writeDesc(String path, String blob, NtapController onController) throws ZapiException {
        // Descriptors are written only through a controller; vCenter-read disks cannot be written
        // here.
        if (path == null || onController == null) {
            throw new ZapiException("No controller path for the descriptor of " + fileName);
        }
        // An existing descriptor is kept apart from its extent names and uuid; without one, a new
        // flat descriptor is built from the capacity.
        String desc = descFileData != null ? rewriteDesc(descFileData, blob) : newDesc(blob);
        logger.debug("Writing descriptor " + path + " (from " + (descFileData != null ? descShortName : "scratch")
                + ", data file " + blob + ")");
        FilerUtil.fileWriteFile(filer(onController), new com.soltevo.kamino.data.File(path), desc);
    }

    /** The descriptor text with its extents naming blob and a fresh ddb.uuid. */
    static String rewriteDesc(String data, String blob) {
        StringBuilder out = new StringBuilder();
        // Splits on either line ending and writes every line back with \n, so CRLF descriptors
        // come out with LF.
        for (String line : data.split("\r?\n")) {
            String t = line.trim();
            Matcher m = EXTENT.matcher(t);
            if (m.find()) {
                // Every extent line is pointed at the same blob, keeping access mode, size, type
                // and any trailing text.
                line = m.group(1) + "\"" + blob + "\"" + m.group(3);
            } else if (t.startsWith("ddb.uuid")) {
                // Each rewrite gets a newly generated uuid, so a copy does not carry the source's
                // ddb.uuid.
                line = "ddb.uuid = \"" + newUuid() + "\"";
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /** A new descriptor for a flat disk of this disk's capacity. */
    private String newDesc(String blob) throws ZapiException {
        // Capacity is the only input for a new descriptor, so an unknown or non-positive one
        // fails.
        if (capacityInKB == null || capacityInKB <= 0) {
            throw new ZapiException("No descriptor and no capacity known for " + fileName);
        }
        // KB times 2 gives 512-byte sectors: 20971520 KB (20 GiB) gives 41943040 sectors.
        long sectors = capacityInKB * 2;
        // Cylinders are sectors over 255 heads times 63 sectors, capped at 65535: 41943040 / 16065
        // gives 2610; CID is the random UUID's hash as eight hex digits.
        return "# Disk DescriptorFile\nversion=1\nencoding=\"UTF-8\"\n"
                + String.format("CID=%08x\n", UUID.randomUUID().hashCode())
                + "parentCID=ffffffff\ncreateType=\"vmfs\"\n\n# Extent description\n"
                + "RW " + sectors + " VMFS \"" + blob + "\"\n\n# The Disk Data Base\n#DDB\n\n"
                + "ddb.adapterType = \"lsilogic\"\n"
                + "ddb.geometry.cylinders = \"" + Math.min(sectors / (255 * 63), 65535) + "\"\n"
                + "ddb.geometry.heads = \"255\"\nddb.geometry.sectors = \"63\"\n"
                + "ddb.uuid = \"" + newUuid() + "\"\nddb.virtualHWVersion = \"4\"\n";
    }

    /**
     * Returns the quoted file name of the first extent line, or null when there is none; later
     * extents are ignored.
     */
    static String extentName(String desc) {
        for (String line : desc.split("\r?\n")) {
            Matcher m = EXTENT.matcher(line.trim());
            if (m.find()) {
                return m.group(2);
            }
        }
        return null;
    }

    /** A descriptor uuid: 16 random bytes as "hh hh ... hh". */
    private static String newUuid() {
        UUID u = UUID.randomUUID();
        StringBuilder sb = new StringBuilder();
        // Emits the most significant half first, each from its top byte down, with single spaces
        // between the 16 two-digit hex values.
        for (long half : new long[] { u.getMostSignificantBits(), u.getLeastSignificantBits() }) {
            for (int i = 7; i >= 0; i--) {
                sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", (half >>> (i * 8)) & 0xff));
            }
        }
        return sb.toString();
    }

    // ---- partition checks on the data file

    private byte[] bootSector() throws ZapiException {
        // Reads and caches the first 512 bytes of the data file; a shorter read fails so the fixed
        // offsets used below stay in range.
        if (bootSector == null) {
            byte[] b = read(true, 0, SECTOR);
            if (b.length < SECTOR) {
                throw new ZapiException("Data file of " + fileName + " is shorter than one sector");
            }
            bootSector = b;
        }
        return bootSector;
    }

    private static int partType(byte[] mbr, int i) {
        // Partition table entries are 16 bytes each from offset 446 of the MBR; the type byte sits
        // at entry offset 4.
        return mbr[446 + 16 * i + 4] & 0xff;
    }

    private static long partStart(byte[] mbr, int i) {
        // The starting sector is a 4-byte little-endian value at entry offset 8.
        return le(mbr, 446 + 16 * i + 8, 4);
    }

    /** True when the data starts with a master boot record (not a GPT protective one). */
    public boolean isMbr() throws ZapiException {
        byte[] mbr = bootSector();
        // Without the 0x55 0xAA signature in the last two bytes the sector is not an MBR.
        if ((mbr[510] & 0xff) != 0x55 || (mbr[511] & 0xff) != 0xAA) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // Type 0xEE is the GPT protective entry, so a disk carrying one is treated as not MBR.
            if (partType(mbr, i) == 0xEE) {
                return false;
            }
        }
        return true;
    }

    public boolean hasNtfsPartition() throws ZapiException {
        return ntfsStart() >= 0;
    }

    private long ntfsStart() throws ZapiException {
        // isMbr fills the bootSector cache, so the loop can read the field directly; the first
        // type 0x07 entry wins, and -1 means none.
        if (isMbr()) {
            for (int i = 0; i < 4; i++) {
                if (partType(bootSector, i) == 0x07) {
                    return partStart(bootSector, i);
                }
            }
        }
        return -1;
    }

    /** True when every partition of the MBR starts on a 4 KiB boundary. */
    public boolean isAligned() throws ZapiException {
        byte[] mbr = bootSector();
        for (int i = 0; i < 4; i++) {
            // Empty entries (type 0) are skipped; a start of 63 sectors is 32256 bytes, leaving
            // 3584 over a multiple of 4096, while 2048 sectors is exactly 1 MiB.
            if (partType(mbr, i) != 0 && (partStart(mbr, i) * SECTOR) % BLOCK != 0) {
                logger.debug(fileName + ": partition " + (i + 1) + " starts at sector " + partStart(mbr, i) + ", not aligned");
                return false;
            }
        }
        return true;
    }

    /**
     * Gives back to the controller the space of the clusters the NTFS partition does not use: reads the
     * partition's cluster bitmap ($Bitmap, MFT record 6) and punches holes in the data file for every free
     * range of whole 4 KiB blocks.
     */
    public void reclaimSpace() throws ZapiException {
        // The partition start is in sectors; without an NTFS entry in an MBR this fails before any
        // read of the partition.
        long part = ntfsStart();
        if (part < 0) {
            throw new ZapiException("No NTFS partition on " + fileName);
        }
        long base = part * SECTOR;
        byte[] bs = read(true, base, SECTOR);
        // Bytes 3 to 10 of an NTFS boot sector hold the OEM id "NTFS" padded with four spaces.
        if (!new String(bs, 3, 8, StandardCharsets.US_ASCII).equals("NTFS    ")) {
            throw new ZapiException("No NTFS boot sector at sector " + part + " of " + fileName);
        }
        // Bytes per sector times sectors per cluster: 512 and 8 give 4096.
        long clusterSize = le(bs, 11, 2) * (bs[13] & 0xff);
        // Total sectors at offset 40 divided by sectors per cluster gives the cluster count.
        long clusters = le(bs, 40, 8) / (bs[13] & 0xff);
        // Byte 64 gives the MFT record size: a positive value means that many clusters, a negative
        // n means 2 to the power -n bytes, so 0xF6 (-10) gives 1024.
        int rec = bs[64] > 0 ? (int) (bs[64] * clusterSize) : 1 << -bs[64];
        // The MFT starts at the cluster stored at offset 48; $Bitmap is record 6, so it sits 6
        // record sizes further on.
        byte[] mft = read(true, base + le(bs, 48, 8) * clusterSize + 6L * rec, rec);
        if (!new String(mft, 0, 4, StandardCharsets.US_ASCII).equals("FILE")) {
            throw new ZapiException("Unreadable MFT record of $Bitmap on " + fileName);
        }
        // Applies the update sequence fixup: the last two bytes of each 512-byte sector of the
        // record are replaced by the saved values from the array at offset usa, whose entry count
        // sits at offset 6 and whose first entry is the check value, hence i starts at 1.
        int usa = (int) le(mft, 4, 2);
        for (int i = 1; i < le(mft, 6, 2) && i * SECTOR <= rec; i++) {
            mft[i * SECTOR - 2] = mft[usa + 2 * i];
            mft[i * SECTOR - 1] = mft[usa + 2 * i + 1];
        }
        byte[] bitmap = null;
        // Walks the attributes from the first-attribute offset at 20, stopping at the 0xFFFFFFFF
        // end marker, at the record's end or at a zero length.
        for (int a = (int) le(mft, 20, 2), len; a + 16 < rec && le(mft, a, 4) != 0xFFFFFFFFL; a += len) {
            len = (int) le(mft, a + 4, 4);
            if (len <= 0) {
                break;
            }
            // Only type 0x80, the data attribute, holds the bitmap.
            if (le(mft, a, 4) != 0x80) {
                continue;
            }
            // Flag byte 8 is 0 for resident data, copied from the content offset at 20 for the
            // length at 16; otherwise the run list offset at 32 and the real size at 48 describe
            // clusters to read.
            if (mft[a + 8] == 0) {
                int off = a + (int) le(mft, a + 20, 2);
                bitmap = java.util.Arrays.copyOfRange(mft, off, off + (int) le(mft, a + 16, 4));
            } else {
                bitmap = readRuns(mft, a + (int) le(mft, a + 32, 2), (int) le(mft, a + 48, 8), base, clusterSize);
            }
            break;
        }
        if (bitmap == null) {
            throw new ZapiException("No cluster bitmap found on " + fileName);
        }
        long punched = 0;
        long free = -1;
        // c runs one past the last cluster, and that extra step, like bits beyond the bitmap,
        // counts as used, so a free run reaching the end is still closed.
        for (long c = 0; c <= clusters; c++) {
            // Cluster c is bit c % 8 of byte c / 8, least significant bit first.
            boolean used = c == clusters || c / 8 >= bitmap.length || (bitmap[(int) (c / 8)] & (1 << (c % 8))) != 0;
            if (!used && free < 0) {
                free = c;
            } else if (used && free >= 0) {
                // Rounds the free range's byte start up and its end down to 4 KiB, so only whole
                // blocks are punched: with the partition at sector 63 (base 32256) and 4 KiB
                // clusters, free clusters 10 and 11 give start 73728 and end 77824, one block.
                long start = (base + free * clusterSize + BLOCK - 1) / BLOCK * BLOCK;
                long end = (base + c * clusterSize) / BLOCK * BLOCK;
                if (end > start) {
                    punchHole(start, end - start);
                    punched += end - start;
                }
                free = -1;
            }
        }
        logger.info("Reclaimed " + punched + " bytes of " + getNtapPathToFileBlob());
    }

    /** Reads the content of a non-resident attribute from its run list. */
    private byte[] readRuns(byte[] mft, int p, int size, long base, long clusterSize) throws ZapiException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Run offsets are deltas from the previous run's starting cluster, so lcn accumulates
        // across runs.
        long lcn = 0;
        while (mft[p] != 0 && out.size() < size) {
            // The low nibble of the header is the byte count of the run length, the high nibble
            // the byte count of the offset; a zero header ends the list.
            int lenBytes = mft[p] & 0x0f;
            int offBytes = (mft[p] >> 4) & 0x0f;
            long len = le(mft, p + 1, lenBytes);
            // Shifting left and then arithmetically right sign-extends the offset: a one-byte 0xFF
            // becomes -1, one cluster back.
            long delta = offBytes == 0 ? 0 : le(mft, p + 1 + lenBytes, offBytes) << (64 - 8 * offBytes) >> (64 - 8 * offBytes);
            lcn += delta;
            for (long done = 0; done < len * clusterSize && out.size() < size; ) {
                int n = (int) Math.min(Math.min(READ_CHUNK, len * clusterSize - done), size - out.size());
                // A run with no offset bytes is sparse and reads back as zeros without touching
                // the file; each read is capped at 1 MiB and at the remaining size.
                byte[] chunk = offBytes == 0 ? new byte[n] : read(true, base + lcn * clusterSize + done, n);
                // An empty read would not advance done and the loop would never end, so it fails
                // instead.
                if (chunk.length == 0) {
                    throw new ZapiException("Short read of the cluster bitmap on " + fileName);
                }
                out.write(chunk, 0, chunk.length);
                done += chunk.length;
            }
            p += 1 + lenBytes + offBytes;
        }
        return out.toByteArray();
    }

    /**
     * Asks the controller to free a byte range of the data file; offsets count from the start of
     * the data file, not of the partition, which is why reclaimSpace adds base.
     */
    private void punchHole(long offset, long length) throws ZapiException {
        NaElement xi = new NaElement("file-punch-hole");
        xi.addNewChild("path", getNtapPathToFileBlob());
        xi.addNewChild("offset", Long.toString(offset));
        xi.addNewChild("length", Long.toString(length));
        try {
            FilerUtil.getNaServer(filer(controller)).invokeElem(xi);
        } catch (Exception e) {
            throw new ZapiException("Punching a hole at " + offset + " in " + getNtapPathToFileBlob() + " failed", e);
        }
    }

    /**
     * Reads len bytes little-endian from the last one down: bytes 00 02 give 512; up to 8 bytes
     * fit a long.
     */
    private static long le(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    // ---- file access

    /** The controller as the file calls of FilerUtil take it. */
    private static Filer filer(NtapController c) {
        // Builds a new Filer from the controller's connection settings on every call; nothing is
        // cached.
        return new Filer(c.getName(), c.getConnectIpAddress(), c.getConnectUserName(), c.getConnectPassword(),
                c.isConnectSSL(), c.getVersion(), c.getId(), null, c.getId(), null, new ArrayList<com.soltevo.kamino.data.Interface>(),
                null, null, null, true, false);
    }

    /** Reads bytes of the descriptor or of the data file, through the controller or the vCenter. */
    private byte[] read(boolean blob, long offset, int length) throws ZapiException {
        // A controller takes precedence over vCenter access even when dsName is also set.
        if (controller != null) {
            String path = blob ? getNtapPathToFileBlob() : getNtapPathToFile();
            if (path == null) {
                throw new ZapiException("No controller path for " + fileName);
            }
            // The controller returns hex text, two characters per byte, so "55aa" becomes 0x55,
            // 0xAA; a null reply gives an empty array.
            String hex = FilerUtil.fileReadFileBin(filer(controller), new com.soltevo.kamino.data.File(path), length, offset);
            byte[] out = new byte[hex == null ? 0 : hex.length() / 2];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return out;
        }
        if (serviceInst != null && dsName != null) {
            // The descriptor is fetched as the short name plus .vmdk, the data file by its blob
            // name, both in the disk's directory.
            return readVc(blob ? getBlobName() : getShortName() + ".vmdk", offset, length);
        }
        throw new ZapiException("No controller and no vCenter access for " + fileName);
    }

    /** GET https://vcenter/folder/dir/file?dcPath=..&dsName=.. with a byte range. */
    private byte[] readVc(String name, long offset, int length) throws ZapiException {
        // Relative path inside the datastore: "[ds1] vm/vm.vmdk" with name "vm-flat.vmdk" gives
        // "vm/vm-flat.vmdk".
        String rel = fileName.substring(fileName.indexOf(']') + 1).trim();
        rel = rel.substring(0, rel.lastIndexOf('/') + 1) + name;
        URL vc = serviceInst.getServerConnection().getUrl();
        try {
            URI uri = new URIBuilder().setScheme("https").setHost(vc.getHost()).setPort(vc.getPort())
                    .setPath("/folder/" + rel).addParameter("dcPath", datacenterPath).addParameter("dsName", dsName).build();
            HttpGet get = new HttpGet(uri);
            // The range end is inclusive: offset 0 and length 512 ask for bytes=0-511.
            get.setHeader("Range", "bytes=" + offset + "-" + (offset + length - 1));
            // Reuses the SDK session cookie; Basic credentials are added only when a vCenter
            // password was given.
            get.setHeader("Cookie", serviceInst.getServerConnection().getSessionStr());
            if (vcPassword != null) {
                String pair = serviceInst.getServerConnection().getUsername() + ":" + vcPassword;
                get.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            }
            // A new HTTP client is built for each read and closed together with the response
            // stream.
            try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build()) {
                HttpResponse response = client.execute(get);
                int status = response.getStatusLine().getStatusCode();
                if (status != 200 && status != 206) {
                    throw new ZapiException("GET " + uri + " failed: " + status);
                }
                try (InputStream in = response.getEntity().getContent()) {
                    // 200 means the server ignored the range and sent the whole file, so the
                    // stream is advanced to offset first; a 206 reply already starts there.
                    if (status == 200) {
                        in.skipNBytes(offset);
                    }
                    // May return fewer than length bytes at the end of the file.
                    return in.readNBytes(length);
                }
            }
        } catch (ZapiException e) {
            // A ZapiException passes through unchanged; any other failure is wrapped with the
            // relative path.
            throw e;
        } catch (Exception e) {
            throw new ZapiException("Unable to read " + rel + " through vCenter", e);
        }
    }

    /** Moves the data file of from over the data file of to, through the vCenter file manager. */
    public static void moveFileBlobVcfm(Datacenter datacenter, FileManager fileMgr, VmdkFile from, VmdkFile to, boolean removeFirst) {
        // Both paths are datastore paths, and the same datacenter serves as source and target.
        VcInventory.moveFileVcfm(fileMgr, from.getDatastorePathToFileBlob(), datacenter, to.getDatastorePathToFileBlob(), datacenter, removeFirst);
    }

    private String getDatastorePathToFileBlob() {
        if (fileName == null || !fileName.startsWith("[")) {
            throw new IllegalStateException("No datastore path for " + fileName);
        }
        // "[ds1] vm/vm.vmdk" gives "[ds1] vm/vm-flat.vmdk"; a controller path or a missing name
        // fails.
        return fileName.substring(0, Math.max(fileName.lastIndexOf('/'), fileName.indexOf(']')) + 1) + getBlobName();
    }

    // ---- copies to destination datastores

    public ManagedObjectReference getDestDatastore() {
        return destDatastore;
    }

    public void setDestDatastore(ManagedObjectReference destDatastore) {
        this.destDatastore = destDatastore;
    }

    public String getDestDatastoreName() {
        return destDatastoreName;
    }

    public void setDestDatastoreName(String destDatastoreName) {
        this.destDatastoreName = destDatastoreName;
    }

    public DatastoreProtocol getDestDatastoreProto() {
        return destDatastoreProto;
    }

    public void setDestDatastoreProto(DatastoreProtocol destDatastoreProto) {
        this.destDatastoreProto = destDatastoreProto;
    }

    public DatastoreSpec getDestDatastoreSpec() {
        return destDatastoreSpec;
    }

    public void setDestDatastoreSpec(DatastoreSpec destDatastoreSpec) {
        this.destDatastoreSpec = destDatastoreSpec;
    }

    public String getDestVolQtreePathName() {
        return destVolQtreePathName;
    }

    public void setDestVolQtreePathName(String destVolQtreePathName) {
        this.destVolQtreePathName = destVolQtreePathName;
    }

    public int getNumDestDatastores() {
        return numDestDatastores;
    }

    public void setNumDestDatastores(int numDestDatastores) {
        this.numDestDatastores = numDestDatastores;
    }

    /**
     * These methods synchronize on the instance, so several threads can update one disk; the
     * getters hand out the live collections, not copies.
     */
    public synchronized void setDestDatastoreLocation(ManagedObjectReference ds, FileLocation location) {
        destLocations.put(ds, location);
    }

    public synchronized FileLocation getDestLocation(ManagedObjectReference ds) {
        return destLocations.get(ds);
    }

    public synchronized Map<ManagedObjectReference, FileLocation> getDestLocations() {
        return destLocations;
    }

    /** Counts one more copy wanted on ds. */
    public synchronized void incrDatastore(ManagedObjectReference ds) {
        // Counts every call but lists ds only on its first: three calls for A give count 3 and one
        // list entry.
        destCounts.put(ds, getDestCount(ds) + 1);
        if (!destDatastores.contains(ds)) {
            destDatastores.add(ds);
        }
    }

    public synchronized int getDestCount(ManagedObjectReference ds) {
        Integer n = destCounts.get(ds);
        return n == null ? 0 : n;
    }

    public synchronized List<ManagedObjectReference> getDestDatastores() {
        return destDatastores;
    }

    public synchronized void addNativeCloneRequired(ManagedObjectReference ds) {
        // Keeps each datastore once, in first-call order.
        if (!nativeCloneRequired.contains(ds)) {
            nativeCloneRequired.add(ds);
        }
    }

    public synchronized List<ManagedObjectReference> getNativeCloneRequired() {
        return nativeCloneRequired;
    }

    public synchronized List<VmdkFile> getReadyDestFiles(ManagedObjectReference ds) {
        List<VmdkFile> files = readyDestFiles.get(ds);
        // The empty list for an unknown datastore is not stored, so adding to it has no effect on
        // this disk.
        return files == null ? new ArrayList<VmdkFile>() : files;
    }

    public synchronized void setReadyDestFiles(ManagedObjectReference ds, List<VmdkFile> files) {
        // Stores a copy, so later changes to the caller's list do not reach this disk.
        readyDestFiles.put(ds, new ArrayList<VmdkFile>(files));
    }

    public synchronized void addReadyDestFiles(ManagedObjectReference ds, VmdkFile file) {
        List<VmdkFile> files = readyDestFiles.get(ds);
        if (files == null) {
            files = new ArrayList<VmdkFile>();
            readyDestFiles.put(ds, files);
        }
        files.add(file);
    }

    /** Takes one ready copy on ds, null when none is left. */
    public synchronized VmdkFile removeReadyDestFile(ManagedObjectReference ds) {
        List<VmdkFile> files = readyDestFiles.get(ds);
        // Takes from the front, so copies come back in the order they were added.
        return files == null || files.isEmpty() ? null : files.remove(0);
    }

    /**
     * The datastore of the next clone: the clones are spread in equal runs over the datastore names of the
     * destination spec; null when the spec names none.
     */
    public synchronized String getNextDatastoreName(int totalClones) {
        // With names A and B, no numDatastores and 6 clones, per is 3: calls 0 to 2 get A and
        // calls 3 to 5 get B.
        String name = datastoreNameFor(namesHandedOut, totalClones);
        if (name != null) {
            int per = perDatastore(totalClones);
            // Within-datastore number: each full round of per times names.size() clones adds per,
            // plus the position in the current run; with 7 clones, call 6 wraps back to A with
            // counter 6/6*3 + 0 = 3.
            currentFileCounter = namesHandedOut / (per * destDatastoreSpec.getDatastoreNames().size()) * per + namesHandedOut % per;
        }
        namesHandedOut++;
        // no new datastores named: the clones go to the existing destination datastore
        return name != null ? name : destDatastoreName;
    }

    /** The datastore of the last clone handed out (of the first when none was). */
    public synchronized String getCurrentDatastoreNameNoUpdate(int totalClones) {
        // Unlike getNextDatastoreName, returns null when the spec names no datastores, without
        // falling back to destDatastoreName.
        return datastoreNameFor(Math.max(namesHandedOut - 1, 0), totalClones);
    }

    /** The number of the last clone handed out within its datastore. */
    public synchronized int getCurrentFileCounter() {
        return currentFileCounter;
    }

    private int perDatastore(int totalClones) {
        // The divisor is numDatastores when set, else the number of names; a result below 1 is
        // raised to 1, so 2 clones over 4 datastores go one per datastore.
        int n = destDatastoreSpec.getNumDatastores() > 0 ? destDatastoreSpec.getNumDatastores() : destDatastoreSpec.getDatastoreNames().size();
        return Math.max(1, totalClones / n);
    }

    private String datastoreNameFor(int clone, int totalClones) {
        List<String> names = destDatastoreSpec == null ? null : destDatastoreSpec.getDatastoreNames();
        if (names == null || names.isEmpty()) {
            return null;
        }
        // The modulo wraps the run index around the names, so clones beyond per times names.size()
        // start over at the first name.
        return names.get((clone / perDatastore(totalClones)) % names.size());
    }

    @Override
    public String toString() {
        // The blob name is shown only when fileName is set, which avoids "null-flat.vmdk"; ready
        // copies appear only as a count of datastores.
        return "VmdkFile[fileName=" + fileName + ", ntapPath=" + ntapPath + ", volAndQtree=" + volAndQtree + ", blob=" + (fileName == null ? null : getBlobName())
                + ", diskId=" + diskId + ", controllerKey=" + controllerKey + ", unitNumber=" + unitNumber
                + ", datastore=" + datastore + ", dsType=" + dsType + ", location=" + location
                + ", controller=" + (controller == null ? null : controller.getName()) + ", capacityInKB=" + capacityInKB
                + ", destDatastore=" + destDatastore + ", destDatastoreName=" + destDatastoreName
                + ", destProto=" + destDatastoreProto + ", destVolQtree=" + destVolQtreePathName
                + ", numDestDatastores=" + numDestDatastores + ", destLocations=" + destLocations
                + ", readyDestFiles=" + readyDestFiles.size() + ", descFrom=" + descShortName + "]";
    }
}
