/*
 * Models an ESX host as an inventory item: its version limits, supported storage protocols, health
 * flags, network details, initiators and attached datastores. HostVersion turns a version string
 * into a constant carrying the highest VM hardware version and the NFS datastore limit, which
 * getMaxNfsDatastores and supportsVirtualMachineHardware read. setHealth and setPowerState feed
 * isHealthy and getHostUnhealthyReason, which turn the flags into a verdict and a
 * HostUnHealthyState message. Datastores are kept in one list that the count methods filter by
 * type.
 */
package com.soltevo.kamino.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Host extends InventoryItem {

    private static final long serialVersionUID = 7059615793230200367L;

    /* ESX Host version */
    public enum HostVersion {
        /**
         * Arguments are major, minor and maintenance numbers, the highest supported VM hardware
         * version, and the maximum NFS datastores; VERSION_65 through VERSION_71 all share
         * hardware version 13.
         */
        VERSION_3_5(3, 5, 0, 4, 32),
        VERSION_4(4, 0, 0, 7, 64),
        VERSION_5(5, 0, 0, 8, 256),
        VERSION_51(5, 1, 0, 9, 256),
        VERSION_55(5, 5, 0, 10, 256),
        VERSION_60(6, 0, 0, 11, 256),
        VERSION_65(6, 5, 0, 13, 256),
        VERSION_67(6, 7, 0, 13, 256),        
        VERSION_70(7, 0, 0, 13, 256),
        VERSION_71(7, 1, 0, 13, 256);

        private int major;
        private int minor;
        private int maintenance;
        private int supportedVmHardwareVersion;
        private int maxNfsDatastores;

        private HostVersion(int major, int minor, int maintenance, int version, int maxNfsDatastores) {
            this.major = major;
            this.minor = minor;
            this.maintenance = maintenance;
            this.supportedVmHardwareVersion = version;
            this.maxNfsDatastores = maxNfsDatastores;
        }

        public int getMajor() {
            return this.major;
        }
        
        public int getHWVersion() {
            return this.supportedVmHardwareVersion;
        }

        public int getMinor() {
            return this.minor;
        }

        public int getMaintenance() {
            return this.maintenance;
        }

        /**
         * This is a less-than-or-equal test, so the host's own hardware version returns true; 14
         * on VERSION_65 (13) returns false.
         */
        public boolean supportsVirtualMachineHardware(int version) {
            return (version <= this.supportedVmHardwareVersion);
        }

        /**
         * Chooses by the first character, then by the character at index 2 for the minor release:
         * "6.7.0" gives VERSION_67, "5.5" gives VERSION_55, and "7.2" falls through to VERSION_70.
         * A null string, or one starting with anything other than 4 to 7, such as "8.0", gives
         * VERSION_3_5.
         */
        public static HostVersion parseVersion(String version) {
            if (version == null) {
                return VERSION_3_5;

            } else if (version.startsWith("7")) { // VERSION_7
                if (version.substring(2, 3).equalsIgnoreCase("1")) {
                    return VERSION_71;
                } else if (version.substring(2, 3).equalsIgnoreCase("0")) {
                    return VERSION_70;
                } else {
                    return VERSION_70;
                }
            } else if (version.startsWith("6")) { // VERSION_6
                if (version.substring(2, 3).equalsIgnoreCase("5")) {
                    return VERSION_65;
                } else if (version.substring(2, 3).equalsIgnoreCase("7")) {
                    return VERSION_67;
                } else {
                    // Any other 6.x minor, such as 6.0, maps to VERSION_60.
                    return VERSION_60;
                }
            } else if (version.startsWith("5")) { // VERSION_5
                if (version.substring(2, 3).equalsIgnoreCase("1")) {
                    return VERSION_51;
                } else if (version.substring(2, 3).equalsIgnoreCase("5")) {
                    return VERSION_55;
                } else {
                    return VERSION_5;
                }
            } else if (version.startsWith("4")) { // VERSION_4
                // Every 4.x string maps to VERSION_4 without reading the minor digit.
                return VERSION_4;

            } else
                return VERSION_3_5;
        }
    };

    /* List of vmfs and NFS datastores */
    private List<Datastore> datastores;

    /* supported protocols */
    private boolean nfsSupported = false;
    private boolean iscsiSupported = false;
    private boolean fcpSupported = false;
    private boolean isVmfs6Supported = false;
    
    private List<String> vmkVnets;
    private Set<String> vmkVnics;

    /* Host state */
    boolean inMantMode = true;
    /**
     * With these defaults (in maintenance mode, disconnected, power unknown), a new Host reports
     * unhealthy until setHealth is called.
     */
    boolean connected = false;
    HostPowerState powerState = HostPowerState.unknown;

    /* host version */
    private HostVersion version;

    private Set<Initiator> initiators;

    private List<Interface> interfaces;

    /**
     * Indicates whether the host supports VM cloning from snapshot.
     */
    private Boolean canCloneFromSnap;

    private Integer processors;

    private String errors;
    
    private boolean kerberosEnabled;

    public Host() {
    }

    /**
     * This constructor creates the datastore list that the count, add, remove and toString methods
     * use; the no-argument constructor does not create it.
     */
    public Host(String name, String mor) {
        super(name, mor, HOST_SYSTEM);
        this.datastores = new ArrayList<Datastore>();
    }

    public int getDatastoreCount() {
        return datastores.size();
    }

    /**
     * The second flag is inverted: connected is stored as the opposite of notConnected.
     */
    public void setHealth(boolean inMantMode, boolean notConnected, HostPowerState powerState) {
        this.inMantMode = inMantMode;

        if (notConnected) {
            connected = false;
        } else {
            connected = true;
        }

        this.powerState = powerState;
    }

    // Returns the part of the MOR after the first ':'
    public String getMorValue()
    {
        String mor = this.getMOR();

        // Returns null when the MOR is null or has no colon; only the first colon splits, so
        // "a:b:c" yields "b:c".
        if (mor == null) {
            return null;
        }

        if (mor.indexOf(":") == -1) {
            return null;
        }

        String morValue = mor.substring(mor.indexOf(":") + 1);
        return morValue;
    }

    /**
     * Counts only datastores typed NFS; a datastore of any other type is counted by neither this
     * method nor getVmfsDatastoreCount.
     */
    public int getNfsDatastoreCount() {
        int x = 0;
        for (Datastore ds : datastores) {
            if (ds.getDatastoreType() == DatastoreType.NFS)
                x++;
        }
        return x;
    }

    public int getVmfsDatastoreCount() {
        int x = 0;
        for (Datastore ds : datastores) {
            if (ds.getDatastoreType() == DatastoreType.VMFS)
                x++;
        }
        return x;
    }

    public List<Datastore> getDatastores() {
        return this.datastores;
    }

    /**
     * Appends to the list directly, so the same datastore added twice is held and counted twice.
     */
    public void add(Datastore datastore) {
        this.datastores.add(datastore);
    }

    /**
     * Removes only the first entry that equals the argument.
     */
    public void remove(Datastore datastore) {
        this.datastores.remove(datastore);
    }

    public void setSupportedProtocols(boolean nfsSupported, boolean iscsiSupported, boolean fcpSupported) {
        this.nfsSupported = nfsSupported;
        this.iscsiSupported = iscsiSupported;
        this.fcpSupported = fcpSupported;
    }

    public boolean isNfsSupported() {
        return nfsSupported;
    }

    public boolean isIscsiSupported() {
        return iscsiSupported;
    }

    public boolean isFcpSupported() {
        return fcpSupported;
    }
    
    public boolean isVmfs6Supported()
    {
    	return isVmfs6Supported;
    }
    
    public void setVmfs6Supported(boolean isVmfs6Supported)
    {
    	this.isVmfs6Supported = isVmfs6Supported;
    }
    
    public void setVmkVnets(List<String> vmkVnets) {
    	this.vmkVnets = vmkVnets;
    }
    
    public List<String> getVmkVnets() {
    	return this.vmkVnets;
    }
    
    public void setVmkVnics(Set<String> vmkVnics) {
    	this.vmkVnics = vmkVnics;
    }
    
    public Set<String> getVmkVnics() {
    	return this.vmkVnics;
    }

    public boolean isInMantMode() {
        return inMantMode;
    }

    public boolean isConnected() {
        return connected;
    }

    public HostPowerState getPowerState() {
        return this.powerState;
    }

    /**
     * Uses the non-strict check, which needs only a connected host outside maintenance mode and
     * ignores the power state.
     */
    public boolean isHealthy() {
        return isHealthy(false);
    }

    /**
     * Strict mode also requires the power state to be on or standby, so off or unknown fails even
     * for a connected host outside maintenance mode.
     */
    public boolean isHealthy(boolean strict) {
        if (strict) {
            if (this.connected && (!this.inMantMode)
                    && (this.powerState.equals(HostPowerState.on) || this.powerState.equals(HostPowerState.standby))) {
                return true;
            }
        } else if (this.connected && (!this.inMantMode)) {
            return true;
        }
        return false;
    }

    public void setVersion(HostVersion version) {
        this.version = version;
    }

    public HostVersion getVersion() {
        return this.version;
    }

    /**
     * Reads the limit of the HostVersion set by setVersion, so setVersion must be called first: 32
     * for VERSION_3_5, 64 for VERSION_4 and 256 for the rest.
     */
    public int getMaxNfsDatastores() {
        return this.version.maxNfsDatastores;
    }

    /**
     * VMFS limits are fixed by version: 512 for VERSION_65, 1024 for VERSION_67, and 256 for every
     * other version, including VERSION_70, VERSION_71 and an unset version.
     */
    public int getMaxVmfsDatastores() {
        if (getVersion() == HostVersion.VERSION_65) {
            return 512;
        } else if (getVersion() == HostVersion.VERSION_67) {
            return 1024;
        }
        return 256;
    }

    public Set<Initiator> getInitiators() {
        return this.initiators;
    }

    public void setInitiators(Set<Initiator> initiators) {
        this.initiators = initiators;
    }

    public void setCloneFromSnapshotSupported(Boolean cloneFromSnap) {
        this.canCloneFromSnap = cloneFromSnap;
    }

    /**
     * Returns the boxed value as stored, so it is null until setCloneFromSnapshotSupported is
     * called.
     */
    public Boolean isCloneFromSnapshotSupported() {
        return this.canCloneFromSnap;
    }

    public void setInterfaces(List<Interface> interfaces) {
        this.interfaces = interfaces;
    }

    /**
     * A null interface list yields a new empty list on each call, so items added to the returned
     * list are not kept.
     */
    public List<Interface> getInterfaces() {
        if (this.interfaces == null) {
            return new ArrayList<Interface>();
        }
        return this.interfaces;
    }

    public void setPowerState(HostPowerState powerState) {
        this.powerState = powerState;
    }

    public Integer getProcessors() {
        return processors;
    }

    public void setProcessors(Integer processors) {
        this.processors = processors;
    }

    /**
     * Checks run in the order power, connection, maintenance: a powered-off host that is also in
     * maintenance reports the power message, and a host passing all three checks gets the
     * unknown-state text. Standby does not count as off here.
     */
    public String getHostUnhealthyReason() {
        if (this.powerState.equals(HostPowerState.off) || this.powerState.equals(HostPowerState.unknown)) {

            return HostUnHealthyState.poweredoff.toString();
        }

        else if (!this.connected) {
            return HostUnHealthyState.disconnected.toString();
        }
        else if (this.inMantMode) {
            return HostUnHealthyState.maintenancemode.toString();
        }

        else {
            return HostUnHealthyState.unknown.toString();
        }

    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }
    
    public boolean isKerberosEnabled() {
		return kerberosEnabled;
	}

	public void setKerberosEnabled(boolean kerberosEnabled) {
		this.kerberosEnabled = kerberosEnabled;
	}

	/**
	 * Datastores appear by name only, each followed by a comma, for example
	 * "datastores=[ds1,ds2,]".
	 */
	public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Host [");
        builder.append("powerState=");
        builder.append(powerState);
        builder.append(", version=");
        builder.append(version);
        builder.append(", processors=");
        builder.append(processors);
        builder.append(", iscsiSupported=");
        builder.append(iscsiSupported);
        builder.append(", nfsSupported=");
        builder.append(nfsSupported);
        builder.append(", fcpSupported=");
        builder.append(fcpSupported);
        builder.append(", vmfs6Supported=");
        builder.append(isVmfs6Supported);
        builder.append(", connected=");
        builder.append(connected);
        builder.append(", inMantMode=");
        builder.append(inMantMode);
        
        builder.append(", canCloneFromSnap=");
        builder.append(this.canCloneFromSnap);
        builder.append(", interfaces=");
        builder.append(interfaces);
        builder.append(", initiators=");
        // the set may be shared with other hosts' threads, which add to it under its lock
        synchronized (initiators == null ? this : initiators) {
            builder.append(initiators);
        }
        builder.append(", vmkVnets=");
        builder.append(this.vmkVnets);
        builder.append(", vmkVnics=");
        builder.append(this.vmkVnics);
        builder.append(", datastores=[");
        for (Datastore ds: datastores) {
        	builder.append(ds.getName()+",");
        }
        builder.append("]");
        builder.append("]");
        builder.append(", kerberosEnabled=");
        builder.append(this.kerberosEnabled);
        builder.append(", errors=");
        builder.append(this.errors);
        return builder.toString();
    }
}
