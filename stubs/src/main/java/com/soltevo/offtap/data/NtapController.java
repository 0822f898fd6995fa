// Stand-in for the controller library's controller model: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A discovered controller: connection data, OS version and the inventory read from it. Its kinds
 * are NtapFiler (a 7-mode controller or vfiler) and the vservers of a cluster.
 */
public abstract class NtapController implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String model;
    private String version;
    private int versionGeneration;
    private int versionMajor;
    private int versionMinor;

    private String connectIpAddress;
    private int connectPort;
    private String connectUserName;
    private String connectPassword;
    private boolean connectSSL;
    private int serverType;

    private boolean errorEncountered;
    private String errorMessage;

    private boolean nfsEnabled;
    private boolean fcpEnabled;
    private boolean iscsiEnabled;

    /** Aggregates by name. */
    private final Map<String, NtapAggregate> aggregates = new ConcurrentHashMap<String, NtapAggregate>();
    /** Volumes by name. */
    private final Map<String, NtapVolume> volumes = new ConcurrentHashMap<String, NtapVolume>();
    /** LUNs by path. */
    private final Map<String, NtapLun> luns = new ConcurrentHashMap<String, NtapLun>();
    /** Interfaces by IP address. */
    private final Map<String, NtapInterface> interfaces = new ConcurrentHashMap<String, NtapInterface>();
    private final Set<String> licenses = ConcurrentHashMap.newKeySet();
    private final List<NtapFcpAdapter> fcpAdapters = new ArrayList<NtapFcpAdapter>();
    private final List<NtapIGroup> iGroups = new ArrayList<NtapIGroup>();
    private final List<String> exports = new ArrayList<String>();
    private final List<String> iscsiConnections = new ArrayList<String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /** "generation.major.minor", e.g. "9.8.0". */
    public String getVersion() {
        return version;
    }

    public void setVersion(int generation, int major, int minor) {
        this.versionGeneration = generation;
        this.versionMajor = major;
        this.versionMinor = minor;
        this.version = generation + "." + major + "." + minor;
    }

    public int getVersionGenerationNumber() {
        return versionGeneration;
    }

    public int getVersionMajorNumber() {
        return versionMajor;
    }

    public int getVersionMinorNumber() {
        return versionMinor;
    }

    public String getConnectIpAddress() {
        return connectIpAddress;
    }

    public void setConnectIpAddress(String connectIpAddress) {
        this.connectIpAddress = connectIpAddress;
    }

    public int getConnectPort() {
        return connectPort;
    }

    public void setConnectPort(int connectPort) {
        this.connectPort = connectPort;
    }

    public String getConnectUserName() {
        return connectUserName;
    }

    public void setConnectUserName(String connectUserName) {
        this.connectUserName = connectUserName;
    }

    public String getConnectPassword() {
        return connectPassword;
    }

    public void setConnectPassword(String connectPassword) {
        this.connectPassword = connectPassword;
    }

    public boolean isConnectSSL() {
        return connectSSL;
    }

    public void setConnectSSL(boolean connectSSL) {
        this.connectSSL = connectSSL;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public boolean isErrorEncountered() {
        return errorEncountered;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Records the outcome of the last discovery or update: null means it went through. */
    public void setError(String errorMessage) {
        this.errorEncountered = errorMessage != null;
        this.errorMessage = errorMessage;
    }

    public boolean isNfsEnabled() {
        return nfsEnabled;
    }

    public void setNfsEnabled(boolean nfsEnabled) {
        this.nfsEnabled = nfsEnabled;
    }

    public boolean isFcpEnabled() {
        return fcpEnabled;
    }

    public void setFcpEnabled(boolean fcpEnabled) {
        this.fcpEnabled = fcpEnabled;
    }

    public boolean isIscsiEnabled() {
        return iscsiEnabled;
    }

    public void setIscsiEnabled(boolean iscsiEnabled) {
        this.iscsiEnabled = iscsiEnabled;
    }

    public Map<String, NtapAggregate> getAggregates() {
        return aggregates;
    }

    public Map<String, NtapVolume> getVolumes() {
        return volumes;
    }

    public Map<String, NtapLun> getLuns() {
        return luns;
    }

    public Map<String, NtapInterface> getInterfaces() {
        return interfaces;
    }

    /** The interfaces by IP address, as used to match host networks. */
    public Map<String, NtapInterface> getNetworkInfo() {
        return interfaces;
    }

    public Set<String> getLicenses() {
        return licenses;
    }

    public List<NtapFcpAdapter> getFcpAdapters() {
        return fcpAdapters;
    }

    public List<NtapIGroup> getIGroups() {
        return iGroups;
    }

    public List<String> getExports() {
        return exports;
    }

    public List<String> getIscsiConnections() {
        return iscsiConnections;
    }

    /** Only 7-mode controllers copy files with NDMP. */
    public boolean isNdmpCapable() {
        return false;
    }

    /** Only 7-mode controllers move files between volumes. */
    public boolean supportsFileMove() {
        return false;
    }

    /** True if this controller holds a volume of that name. */
    public boolean owns(String volumeName) {
        return volumeName != null && volumes.containsKey(volumeName);
    }

    /** True if host is one of this controller's addresses (or its name) and it holds the volume. */
    public boolean owns(String host, String volumeName) {
        if (host == null || !owns(volumeName)) {
            return false;
        }
        return host.equals(connectIpAddress) || host.equalsIgnoreCase(name) || interfaces.containsKey(host);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        String otherId = ((NtapController) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + name + " (" + id + ") " + connectIpAddress + "]";
    }
}
