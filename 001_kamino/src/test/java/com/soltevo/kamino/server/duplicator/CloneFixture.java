/*
 * Builds the shared starting state for the cloning tests. start() boots the plug-in harness on
 * every call, and on the first call only it looks up the vCenter and host DC0_H0 and mounts
 * ctrl1's /vol/nfs_ds1 as an NFS datastore when none of that name exists. template() then creates
 * a VM on that datastore. It fills the VM's disk descriptor and flat file byte by byte through
 * ctrl1's file calls, so the plug-in's partition and NTFS readers find a realistic layout.
 * template() uses the static host and vc fields, so start() must run first.
 */
package com.soltevo.kamino.server.duplicator;

import static com.soltevo.kamino.PluginHarness.find;
import static com.soltevo.kamino.PluginHarness.moref;
import static com.soltevo.kamino.PluginHarness.zapi;

import com.soltevo.kamino.PluginHarness;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;



/**
 * What the cloning jobs start from: ctrl1's volume nfs_ds1 mounted as NFS datastore nfs_ds1 on
 * DC0_H0 (the vCenter stand-in's datastore on the controller stand-in's mirrored files) and a
 * template VM with one flat disk on it.
 */
public final class CloneFixture {
    /**
     * Name of the datastore, and also of the ctrl1 volume under /vol/ that backs it.
     */
    public static final String DS = "nfs_ds1";
    /**
     * Null until the first start() completes its lookups; later calls see it set and skip them.
     */
    public static ServiceInstance vc;
    static HostSystem host;

    private CloneFixture() {
    }

    /**
     * Synchronized so that test classes sharing the harness do the vCenter lookups and the mount
     * once.
     */
    public static synchronized void start() throws Exception {
        PluginHarness.start();
        if (vc != null) {
            return;
        }
        vc = PluginHarness.vcenter();
        host = (HostSystem) find("HostSystem", "DC0_H0");
        if (find("Datastore", DS) == null) {
            HostNasVolumeSpec spec = new HostNasVolumeSpec();
            spec.setRemoteHost("127.0.0.2");
            spec.setRemotePath("/vol/" + DS);
            spec.setLocalPath(DS);
            spec.setAccessMode("readWrite");
            spec.setType("NFS");
            host.getHostDatastoreSystem().createNasDatastore(spec);
        }
    }



    /**
     * A powered-off VM on nfs_ds1 with one 4 MiB flat disk holding an MBR with an NTFS partition at
     * sector 2048 (6144 sectors, 4 KiB clusters, $Bitmap resident in MFT record 6): clusters 0-15 and
     * 100-109 used, cluster 200 free but not zero.
     */
    public static VirtualMachine template(String name) throws Exception {
        VirtualMachineConfigSpec cs = new VirtualMachineConfigSpec();
        cs.setName(name);
        cs.setGuestId("otherGuest");
        cs.setVersion("vmx-08");
        cs.setNumCPUs(1);
        cs.setMemoryMB(256L);
        VirtualMachineFileInfo files = new VirtualMachineFileInfo();
        files.setVmPathName("[" + DS + "] " + name + "/" + name + ".vmx");
        cs.setFiles(files);
        VirtualLsiLogicController scsi = new VirtualLsiLogicController();
        // Key 1000 ties the disk below to this controller through setControllerKey.
        scsi.setKey(1000);
        scsi.setBusNumber(0);
        scsi.setSharedBus(VirtualSCSISharing.noSharing);
        VirtualDeviceConfigSpec ctl = new VirtualDeviceConfigSpec();
        ctl.setOperation(VirtualDeviceConfigSpecOperation.add);
        ctl.setDevice(scsi);
        VirtualDisk disk = new VirtualDisk();
        // A negative key marks a device being added; vCenter assigns the real key.
        disk.setKey(-1);
        disk.setControllerKey(1000);
        disk.setUnitNumber(0);
        // 4096 KB is 4 MiB, which matches the 8192-sector extent in the descriptor and the last
        // byte written at 4 MiB - 1.
        disk.setCapacityInKB(4096L);
        VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
        backing.setFileName("[" + DS + "] " + name + "/" + name + ".vmdk");
        backing.setDiskMode("persistent");
        backing.setThinProvisioned(false);
        disk.setBacking(backing);
        VirtualDeviceConfigSpec dsk = new VirtualDeviceConfigSpec();
        dsk.setOperation(VirtualDeviceConfigSpecOperation.add);
        dsk.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
        dsk.setDevice(disk);
        cs.setDeviceChange(new VirtualDeviceConfigSpec[] { ctl, dsk });
        Datacenter dc = (Datacenter) find("Datacenter", "DC0");
        Task t = dc.getVmFolder().createVM_Task(cs,
                ((com.vmware.vim25.mo.ComputeResource) host.getParent()).getResourcePool(), host);
        // waitForTask returns the final state. Anything other than success aborts, with the task's
        // error message.
        if (!Task.SUCCESS.equals(t.waitForTask())) {
            throw new IllegalStateException("template " + name + ": " + t.getTaskInfo().getError().getLocalizedMessage());
        }
        String dir = "/vol/" + DS + "/" + name + "/";
        // Replaces the descriptor vCenter created with a flat-extent one: 8192 sectors of 512
        // bytes, backed by name-flat.vmdk.
        write(dir + name + ".vmdk", 0, ("# Disk DescriptorFile\nversion=1\nencoding=\"UTF-8\"\nCID=fffffffe\n"
                + "parentCID=ffffffff\ncreateType=\"vmfs\"\n\n# Extent description\nRW 8192 VMFS \"" + name
                + "-flat.vmdk\"\n\n# The Disk Data Base\n#DDB\n\nddb.adapterType = \"lsilogic\"\n")
                .getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        String flat = dir + name + "-flat.vmdk";
        // MBR partition entry 1 starts at byte 446. It holds type 0x07 (NTFS) at +4, start sector
        // 2048 at +8 and length 6144 sectors at +12, so the partition ends exactly at sector 8192.
        // 0x55AA at 510 is the boot signature.
        byte[] mbr = new byte[512];
        mbr[446 + 4] = 0x07;
        le(mbr, 446 + 8, 2048, 4);
        le(mbr, 446 + 12, 6144, 4);
        mbr[510] = 0x55;
        mbr[511] = (byte) 0xAA;
        write(flat, 0, mbr);
        // Partition start in bytes: 1 MiB, where the clone tests compare boot sectors.
        long base = 2048 * 512;
        // NTFS boot sector fields: OEM id at 3, 512 bytes per sector at 11, 8 sectors per cluster
        // (4 KiB) at 13, 6144 total sectors at 40, MFT at cluster 4 at 48. The value -10 at 64
        // means MFT records of 2^10 = 1024 bytes.
        byte[] boot = new byte[512];
        System.arraycopy("NTFS    ".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, boot, 3, 8);
        le(boot, 11, 512, 2);
        boot[13] = 8;
        le(boot, 40, 6144, 8);
        le(boot, 48, 4, 8);
        boot[64] = (byte) -10;
        write(flat, base, boot);
        // MFT record for $Bitmap. It has an update sequence at 48 with 3 entries and its first
        // attribute at 56. That attribute is a resident $DATA (0x80) of 120 bytes, whose 96-byte
        // value starts 24 bytes in, at byte 80.
        byte[] rec = new byte[1024];
        System.arraycopy("FILE".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, rec, 0, 4);
        le(rec, 4, 48, 2);
        le(rec, 6, 3, 2);
        le(rec, 20, 56, 2);
        le(rec, 56, 0x80, 4);
        le(rec, 60, 120, 4);
        le(rec, 56 + 16, 96, 4);
        le(rec, 56 + 20, 24, 2);
        // Bitmap bytes 80 and 81 fully set mark clusters 0-15. Byte 92 bits 4-7 mark clusters
        // 100-103, and byte 93 bits 0-5 mark clusters 104-109.
        rec[80] = (byte) 0xff;
        rec[81] = (byte) 0xff;
        rec[80 + 12] = (byte) 0xf0;
        rec[80 + 13] = 0x3f;
        // End-of-attributes marker right after the 120-byte attribute (56 + 120 = 176).
        le(rec, 176, 0xFFFFFFFFL, 4);
        // Record 6 of 1024 bytes, in an MFT at cluster 4 of 4096-byte clusters.
        write(flat, base + 4 * 4096 + 6 * 1024, rec);
        // Cluster 200 is free in the bitmap but holds non-zero bytes, so whether it gets reclaimed
        // can be observed.
        write(flat, base + 200 * 4096, "junk".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // One byte at the last offset makes the flat file the full 4 MiB.
        write(flat, 4 * 1024 * 1024 - 1, new byte[] { 1 });
        return (VirtualMachine) find("VirtualMachine", name);
    }

    /**
     * Writes the low len bytes of v, least significant first; for example 2048 with len 4 gives 00
     * 08 00 00.
     */
    private static void le(byte[] b, int off, long v, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (v >>> (8 * i));
        }
    }

    /** Writes bytes into a file of ctrl1 (as the guest writes its disk over NFS). */
    public static void write(String path, long offset, byte[] data) throws Exception {
        // Each byte becomes two lowercase hex digits (-1 becomes ff), the form in which
        // file-write-file takes its data.
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        zapi("file-write-file", "path", path, "offset", String.valueOf(offset), "data", hex.toString());
    }

    /** Bytes of a file of ctrl1. */
    public static String read(String path, long offset, int length) throws Exception {
        // Returns the reply's data element as text, so callers compare two reads of equal length
        // with each other.
        return zapi("file-read-file", "path", path, "offset", String.valueOf(offset), "length", String.valueOf(length))
                .getChildContent("data");
    }

}
