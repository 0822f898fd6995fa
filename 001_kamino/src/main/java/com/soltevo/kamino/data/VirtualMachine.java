/*
 * Holds what is known about one virtual machine: identity strings, power and connection state,
 * disk and memory sizes in MB, disk flags, and lists of its files, per-datastore usage, snapshots
 * and datastores, plus a block of custom attributes. Every field is mutable through setters, and
 * the list setters and the long constructor store the caller's list itself. The derived methods
 * walk those lists: the sparse and flat checks scan the files while skipping configuration files,
 * and the byte totals sum file sizes or per-datastore committed bytes. The nested HardwareVersion
 * enum converts between its constants and "vmx-NN" strings. Instances are serializable, sort by
 * name alone, and toString prints a multi-line report.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VirtualMachine implements Serializable, Comparable<VirtualMachine>
{
    private static final long                   serialVersionUID    = 8534365667724685343L;

    private String                              name;
    private String                              guestHostname;
    private String                              moref;
    /**
     * Plain int that callers compare against POWER_OFF and POWER_ON; no setter or constructor
     * checks the value, and toString labels 0 as off.
     */
    private int                                 powerState;
    private String                              displayPowerState;
    private int                                 totalVdiskInMb;
    private int                                 vMemInMb;
    private boolean                             isRDM;
    private boolean                             hasINPDisk;
    private boolean                             hasSnapshot;
    /**
     * Meant to carry one of the CON_STATE_* strings below, though nothing here enforces that.
     */
    private String                              connectionState;
    private List<VirtualMachineFile>            files;
    /**
     * Starts as an empty list rather than null, so getCommittedBytes returns 0 before
     * setDatastoreUsage is ever called; the other lists start null.
     */
    private List<DatastoreVmUsage>              datastoreUsage      = new ArrayList<>();
    private List<VirtualMachineSnapShot>        snapshots;
    private List<Datastore>                     datastores;
    private HardwareVersion                     hardwareVersion;
    private int                                 maxAvailablePorts;
    private boolean                             isTemplate;
    private boolean                             isAllNFS;

    // RCU Custom Attributes
    private String                              domain;
    private GuestCustomization                  guestCust;
    private String                              uUid;
    private String                              instanceUuid;
    private String                              gUid;
    private String                              sourceMoref;
    private String                              lastDeployedDate;
    /**
     * Boxed so the value can be left unset; hasGuestToolsRunning returns it as is, and toString
     * then prints "null".
     */
    private Boolean                             guestToolsRunning;

    public static final int                     POWER_OFF           = 0;
    public static final int                     POWER_ON            = 1;

    // Virtual machine connection states.
    public static final String                  CON_STATE_CONNECTED                = "connected";
    public static final String                  CON_STATE_DISCONNECTED             = "disconnected";
    public static final String                  CON_STATE_INACCESSIBLE             = "inaccessible";
    public static final String                  CON_STATE_INVALID                  = "invalid";
    public static final String                  CON_STATE_ORPHANED                 = "orphaned";

    /**
     * Constant names use an underscore, but toString and the lookups below work with the "vmx-NN"
     * form, so the two must stay in step.
     */
    public static enum HardwareVersion
    {
        VMX_04,
        VMX_07,
        VMX_08,
        VMX_09,
        VMX_10,
        VMX_11;

        @Override
        public String toString()
        {
            // Turns VMX_07 into "vmx-07"; fromString compares against this text, so changing it
            // changes which strings are recognised.
            return super.toString().replace("VMX_", "vmx-");
        }

        public static HardwareVersion fromInt(int number)
        {
            // Zero-pads to two digits: fromInt(7) builds "vmx-07" and returns VMX_07, while
            // fromInt(5) builds "vmx-05", matches nothing and returns null, as does fromInt(100)
            // with "vmx-100".
            return fromString("vmx-" + String.format("%02d", number)); // This will convert the number 7 to 07 to match with the enum
        }

        public static HardwareVersion fromString(String vmxString)
        {
            for (HardwareVersion version : values())
            {
                // The comparison ignores case, so "VMX-09" also resolves to VMX_09.
                if (version.toString().equalsIgnoreCase(vmxString))
                {
                    return version;
                }
            }
            // Unknown or null input gives null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }

    /**
     * Leaves files, snapshots and datastores null, so setFiles must be called before
     * isEntirelySparse, isEntirelyFlat or getTotalFileSize.
     */
    public VirtualMachine()
    {
    }

    public VirtualMachine(String name, int powerState)
    {
        this.name = name;
        this.powerState = powerState;
    }

    public VirtualMachine(String name, int totalVdiskInMb, int vMemInMb, int powerState, boolean isRDM, boolean hasINPDisk, String connectionState, List<VirtualMachineFile> files, HardwareVersion hardwareVersion)
    {
        // Reuses the two-argument constructor for name and power state; the snapshot flag,
        // template flag and the custom attributes stay at their defaults.
        this(name, powerState);
        this.totalVdiskInMb = totalVdiskInMb;
        this.vMemInMb = vMemInMb;
        this.isRDM = isRDM;
        this.hasINPDisk = hasINPDisk;
        this.connectionState = connectionState;
        this.files = files;
        this.hardwareVersion = hardwareVersion;
    }

    public String getName()
    {
        return name;
    }

    public HardwareVersion getHardwareVersion()
    {
        return hardwareVersion;
    }

    public int getPowerState()
    {
        return powerState;
    }

    public void setDisplayPowerState(String displayPowerState)
    {
        this.displayPowerState = displayPowerState;
    }

    public String getDisplayPowerState()
    {
        return displayPowerState;
    }

    public String getConnectionState()
    {
        return connectionState;
    }

    // Return in MB
    public int getTotalVdiskInMb()
    {
        return totalVdiskInMb;
    }

    // Return in bytes
    public double getTotalVdiskSpace()
    {
        // Widens to double before multiplying so large sizes cannot overflow int: 2048 MB becomes
        // 2048 × 1048576 = 2147483648 bytes, which is one more than the int maximum.
        return ((double) totalVdiskInMb) * 1024.0d * 1024.0d;
    }

    // Return in MB
    public int getVmemInMb()
    {
        return vMemInMb;
    }

    // Return in bytes
    public double getVmemSpace()
    {
        // Same MB-to-bytes conversion as getTotalVdiskSpace, done in double for the same reason.
        return ((double) vMemInMb) * 1024.0d * 1024.0;
    }

    public boolean isRDM()
    {
        return isRDM;
    }

    public boolean hasINPDisk()
    {
        return hasINPDisk;
    }

    public List<VirtualMachineFile> getFiles()
    {
        return files;
    }

    public void setHasSnapshot(boolean hasSnapshot)
    {
        // This flag is kept separately from the snapshots list; setSnapshots does not update it,
        // so callers set both.
        this.hasSnapshot = hasSnapshot;
    }

    public boolean hasSnapshot()
    {
        return hasSnapshot;
    }

    public void setMaxAvailablePorts(int maxAvailablePorts)
    {
        this.maxAvailablePorts = maxAvailablePorts;
    }

    public int getMaxAvailablePorts()
    {
        return maxAvailablePorts;
    }

    public void setDatastoreUsage(List<DatastoreVmUsage> datastoreUsage)
    {
        this.datastoreUsage = datastoreUsage;
    }

    public List<DatastoreVmUsage> getDatastoreUsage()
    {
        return datastoreUsage;
    }

    public void setSnapshots(List<VirtualMachineSnapShot> snapshots)
    {
        this.snapshots = snapshots;
    }

    public List<VirtualMachineSnapShot> getSnapshots()
    {
        return snapshots;
    }

    public void setName(String modifyName)
    {
        this.name = modifyName;
    }

    public void setMem(Integer newMemory)
    {
        vMemInMb = newMemory;
    }

    public void setvDiskCapacityInMB(int newVdiskCapacity)
    {
        totalVdiskInMb = newVdiskCapacity;
    }

    public void setPower(int newPowerState)
    {
        powerState = newPowerState;
    }

    public void setRDM(boolean rdmMode)
    {
        isRDM = rdmMode;
    }

    public void setInNonPersist(Boolean inNonPersistentMode)
    {
        hasINPDisk = inNonPersistentMode;
    }

    public void setHardwareVersion(HardwareVersion newHardwarePersion)
    {
        hardwareVersion = newHardwarePersion;
    }

    public void setFiles(List<VirtualMachineFile> files)
    {
        this.files = files;
    }

    public void setConnectionState(String connectionState)
    {
        this.connectionState = connectionState;
    }

    public void setTemplate(boolean isTemplate)
    {
        this.isTemplate = isTemplate;
    }

    public boolean isTemplate()
    {
        return isTemplate;
    }

    /**
     * @return true if all files are sparse.
     */
    public boolean isEntirelySparse()
    {
        // Configuration files are skipped, so an empty file list or one holding only .vmx files
        // counts as entirely sparse; the first non-configuration flat file ends the scan with
        // false.
        for (VirtualMachineFile file : getFiles())
        {
            if (!file.isConfigurationFile() && !file.isSparse())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if all files are flat
     */
    public boolean isEntirelyFlat()
    {
        // The mirror of isEntirelySparse, and with the same exemption for configuration files, so
        // a VM with no disk files is reported as both entirely sparse and entirely flat.
        for (VirtualMachineFile file : getFiles())
        {
            if (!file.isConfigurationFile() && file.isSparse())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the amount of committed space that the VM requires.
     */
    public long getCommittedBytes()
    {
        long committedBytes = 0;
        // Sums across every datastore entry; when the list is still the initial empty one, the
        // total is 0.
        for (DatastoreVmUsage usage : getDatastoreUsage())
        {
            committedBytes += usage.getCommittedBytes();
        }

        return committedBytes;
    }

    /**
     * @return the amount of committed space that the VM requires.
     */
    public long getCommittedBytes(List<String> datastoreMorefs)
    {
        long committedBytes = 0;
        for (DatastoreVmUsage usage : getDatastoreUsage())
        {
            // Filters with List.contains, so the moref strings must match exactly. For example,
            // with usage A=100 and B=50 bytes and the list [A], the result is 100. A moref
            // repeated in the argument list is still counted only once per usage entry.
            if (datastoreMorefs.contains(usage.getDatastoreMoref()))
            {
                committedBytes += usage.getCommittedBytes();
            }
        }

        return committedBytes;
    }

    /**
     * @return the total file size of the VMs files.
     */
    public long getTotalFileSize()
    {
        long totalFileSize = 0;
        // Unlike the sparse and flat checks, this counts configuration files too.
        for (VirtualMachineFile file : getFiles())
        {
            totalFileSize += file.getSize();
        }

        return totalFileSize;
    }

    /*
     * RCU Custom Attributes
     */

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getCustSpecName()
    {
        // Guarded so that a VM with no customization set returns null instead of failing.
        return guestCust != null ? guestCust.getName() : null;
    }

    public GuestCustomization getCustSpec()
    {
        return guestCust;
    }

    public void setCustSpec(GuestCustomization custSpecName)
    {
        guestCust = custSpecName;
    }

    public String getGUid()
    {
        return gUid;
    }

    public void setGUid(String guid)
    {
        gUid = guid;
    }

    public String getSourceMoref()
    {
        return sourceMoref;
    }

    public void setSourceMoref(String sourceMoref)
    {
        this.sourceMoref = sourceMoref;
    }

    public void setDatastores(List<Datastore> datastores)
    {
        this.datastores = datastores;
    }

    public List<Datastore> getDatastores()
    {
        return datastores;
    }

    public String getUUid()
    {
        return uUid;
    }

    public void setUUid(String uUid)
    {
        this.uUid = uUid;
    }

    public String getInstanceUuid()
    {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid)
    {
        this.instanceUuid = instanceUuid;
    }

    public String getMoref()
    {
        return moref;
    }

    public void setMoref(String moref)
    {
        this.moref = moref;
    }

    public void setGuestHostname(String guestHostname)
    {
        this.guestHostname = guestHostname;
    }

    public String getGuestHostname()
    {
        return guestHostname;
    }

    public void setAllDatastoresAreNFS(boolean isAllNFS)
    {
        this.isAllNFS = isAllNFS;
    }

    public boolean isAllDatastoresAreNFS()
    {
        return isAllNFS;
    }

    public void setLastDeployedDate(String lastDeployedDate)
    {
        this.lastDeployedDate = lastDeployedDate;
    }

    public String getLastDeployedDate()
    {
        return lastDeployedDate;
    }

    public Boolean hasGuestToolsRunning()
    {
        return guestToolsRunning;
    }

    public void setGuestToolsRunning(Boolean hasGuestToolsRunning)
    {
        this.guestToolsRunning = hasGuestToolsRunning;
    }

    // Dump VM information to string
    @Override
    public String toString()
    {
        // Each getter's value is concatenated directly, so unset fields print as "null" and unset
        // ints as 0.
        StringBuilder builder = new StringBuilder("VmInfo -\n");
        builder.append("Name                                 : " + getName() + "\n");
        builder.append("GuestHostname                        : " + getGuestHostname() + "\n");
        builder.append("Moref                                : " + getMoref() + "\n");
        builder.append("UUID                                 : " + getUUid() + "\n");
        builder.append("Instance UUID                        : " + getInstanceUuid() + "\n");
        builder.append("Are all files on NFS datastores?     : " + isAllDatastoresAreNFS() + "\n");
        builder.append("Total Virtual Disk Space in MB       : " + getTotalVdiskInMb() + "\n");
        builder.append("VM Memory in MB                      : " + getVmemInMb() + "\n");
        builder.append("Power State (0=off)                  : " + getPowerState() + "\n");
        builder.append("Connection State                     : " + getConnectionState() + "\n");
        builder.append("Has a RDM                            : " + isRDM() + "\n");
        builder.append("Has a Snapshot                       : " + hasSnapshot() + "\n");
        builder.append("Has vmdk in Independent NonPersistent: " + hasINPDisk() + "\n");
        builder.append("Has a guest tools running            : " + hasGuestToolsRunning() + "\n");
        builder.append("Hardware Version                     : " + getHardwareVersion() + "\n");
        builder.append("Max Available Ports (max vms)        : " + getMaxAvailablePorts() + "\n");
        builder.append("**RCU Custom Source UUID             : " + getSourceMoref() + "\n");
        builder.append("**RCU Custom Group Unique ID         : " + getGUid() + "\n");
        builder.append("**RCU Custom Domain                  : " + getDomain() + "\n");
        // Prints the GuestCustomization object's own toString, not getCustSpecName.
        builder.append("**RCU Custom Guest Cust Spec         : " + getCustSpec() + "\n");
        builder.append("**RCU Custom Last Deployed Date/Time : " + getLastDeployedDate() + "\n");

        // dump files if they exist
        if (getFiles() != null && !getFiles().isEmpty())
        {
            // This section, like the three that follow, is written only when its list is non-null
            // and non-empty.
            builder.append("Virtual File Info                    \n");
            for (VirtualMachineFile file : getFiles())
            {
                builder.append("      files                          : " + file.getName() + " size : " + file.getSize() + "\n");
            }
        }

        // dump datastore usage if it exist
        if (getDatastoreUsage() != null && !getDatastoreUsage().isEmpty())
        {
            builder.append("Per datastore Usage                  \n");
            for (DatastoreVmUsage dvu : getDatastoreUsage())
            {
                // Shows both the committed and uncommitted bytes for each datastore entry; only
                // the committed bytes feed getCommittedBytes.
                builder.append("      datastore usage                : " + dvu.getDatastoreMoref() + " consumed: "
                               + dvu.getCommittedBytes() + " uncommitted " + dvu.getUncommittedBytes() + "\n");
            }
        }

        // dump any snapshot info
        if (getSnapshots() != null && !getSnapshots().isEmpty())
        {
            builder.append("Snapshots                            \n");
            for (VirtualMachineSnapShot snapshot : getSnapshots())
            {
                builder.append("      snapshot info                  : " + snapshot + "\n");
            }
        }

        // dump any datastore info
        if (getDatastores() != null && !getDatastores().isEmpty())
        {
            builder.append("Datastore Info                       \n");
            for (Datastore ds : getDatastores())
            {
                builder.append("      datastore                      : " + ds.getName() + " type : " + ds.getDatastoreType() + "\n");
            }
        }

        return builder.toString();
    }

    @Override
    public int compareTo(VirtualMachine vm)
    {
        // Orders by name alone, so two VMs with the same name compare as 0 even when their morefs
        // differ.
        return getName().compareTo(vm.getName());
    }
}
