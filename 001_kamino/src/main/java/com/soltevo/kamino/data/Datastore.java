package com.soltevo.kamino.data;

import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCategory;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapVolume;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class Datastore.
 */
public class Datastore implements Serializable, Comparable<Datastore> {

    /**
     * Kind of storage controller the datastore lives on, held in the storageType field.
     */
    public static enum ControllerType {
        vServer,
        vFiler,
        physical
    }

    private static final long serialVersionUID = 5493629142501067674L;

    /** The datastore category. */
    private DatastoreCategory datastoreCategory;

    /**
     * Constructs a Datastore with a name and the existing DatastoreType.
     *
     * @param name
     *            the name of the Datastore. Must be the same as the name in vCenter.
     * @param mor
     *            the managed object reference of the Datastore. Must be the same as the mor in vCenter.
     * @param url
     *            the url of the datastore in vCenter.
     * @param type
     *            the datastore type in vCenter
     * @see DatastoreType
     */
    public Datastore(final String name, final String mor, final String url, final DatastoreType type) {
        // This constructor sets accessible to true; the no-arg constructor leaves it false.
        this.name = name;
        this.mor = mor;
        this.url = url;
        datastoreType = type;
        accessible = true; // default to true
    }

    /**
     * Instantiates a new datastore.
     */
    public Datastore() {
    }

    /**
     * Constructs a Datastore with a name and the existing DatastoreType.
     *
     * @param name
     *            the name of the Datastore. Must be the same as the name in vCenter.
     * @param mor
     *            the managed object reference of the Datastore. Must be the same as the mor in vCenter.
     * @param url
     *            the url of the datastore in vCenter.
     * @param type
     *            the datastore type in vCenter
     * @param isReadOnly
     *            whether the datastore is read only.
     * @see DatastoreType
     */
    public Datastore(final String name, final String mor, final String url, final DatastoreType type,
            final boolean isReadOnly) {
        // Chains so that accessible also starts out true here.
        this(name, mor, url, type);
        this.isReadOnly = isReadOnly;
    }

    /** The storage type. */
    private ControllerType storageType;

    /** The name. */
    private String name;

    /** The mor. */
    private String mor;

    /** The url. */
    private String url;

    /** The is on controller. */
    private boolean isOnController;

    /** The host count. */
    private int hostCount;

    /** The vmfs block size mb. */
    private Integer vmfsBlockSizeMb;

    /** The vmfs major version. */
    private int vmfsMajorVersion;

    /** The vmfs max blocks. */
    private int vmfsMaxBlocks;

    /** The vmfs version. */
    private String vmfsVersion;

    /** The datastore type. */
    private DatastoreType datastoreType;

    /** The datastore protocol. */
    private DatastoreProtocol protocol;

    /** The number of datastores for new datastores. */
    private int numberOfDatastores;

    /** The total space in bytes. */
    private long totalSpace;

    /** The free space in bytes. */
    private long freeSpace;

    /** The free shared space in bytes. */
    private long freeSharedSpace;

    /** The datastore container name. */
    private String containerName;

    /** The datastore gold volume name. */
    private String goldVolumeName;

    /** Specify datastore atomic names */
    private boolean isSpecifyDatastoreNames;

    /** Datastore atomic names list */
    private List<String> datastoreNames = new ArrayList<>();

    /** whether the datastore is thin provisioned. */
    private boolean isThinProvision;

    /** whether the datastore is auto grow. */
    private boolean isAutoGrow;

    /** Datastore volume grow increment GBs, int type */
    private int growIncrement;

    /** Datastore volume max grow size GBs, int type */
    private int maxGrowSize;

    /** whether the datastore is read only. */
    private boolean isReadOnly;

    /** Whether the source volume is a wrapper volume. */
    private boolean wrapperVol;

    /** Whether the datastore is accessible in vCenter. */
    private boolean accessible;

    /** Whether the datastore is mapped to a qtree with quota. */
    private boolean isMappedToQtreeWithQuota;

    /** The storage pod. */
    private StoragePod storagePod;

    /** The name of the controller. */
    private String controllerName;

    /** The version of the controller. */
    private String controllerVersion;

    /** The cluster name. */
    private String clusterName;

    /** The host IP address. */
    private String hostIp;

    /** The volume. */
    private NtapVolume volume;

    /** The lun. */
    private NtapLun lun;

    /** The controller's id. */
    private String filerId;

    /** The security type */
    private String securityType;

    /**
     * Gets the controller version.
     *
     * @return the controller version
     */
    public String getControllerVersion() {
        return controllerVersion;
    }

    /**
     * Sets the controller version.
     *
     * @param controllerVersion
     *            the new controller version
     */
    public void setControllerVersion(final String controllerVersion) {
        this.controllerVersion = controllerVersion;
    }

    /**
     * Gets the storage type.
     *
     * @return the storage type
     */
    public ControllerType getStorageType() {
        return storageType;
    }

    /**
     * Sets the storage type.
     *
     * @param storageType
     *            the new storage type
     */
    public void setStorageType(final ControllerType storageType) {
        this.storageType = storageType;
    }

    /**
     * Sets the name.
     *
     * @param name
     *            the new name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the host count.
     *
     * @param hostCount
     *            the new host count
     */
    public void setHostCount(final int hostCount) {
        this.hostCount = hostCount;
    }

    /**
     * Gets the host count.
     *
     * @return the host count
     */
    public int getHostCount() {
        return hostCount;
    }

    /**
     * Sets the checks if is on controller.
     *
     * @param isOnController
     *            the new checks if is on controller
     */
    public void setIsOnController(final boolean isOnController) {
        this.isOnController = isOnController;
    }

    /**
     * Checks if is on controller.
     *
     * @return true, if is on controller
     */
    public boolean isOnController() {
        return isOnController;
    }

    /**
     * Gets the url.
     *
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Gets the mor.
     *
     * @return the mor
     */
    public String getMor() {
        return mor;
    }

    /**
     * Checks if is nfs.
     *
     * @return true, if is nfs
     */
    public boolean isNFS() {
        // Throws if no datastore type is set, and NFS41 counts as not NFS here.
        return datastoreType.equals(DatastoreType.NFS);
    }

    /**
     * Sets the datastore type.
     *
     * @param datastoreType
     *            the new datastore type
     */
    public void setDatastoreType(final DatastoreType datastoreType) {
        this.datastoreType = datastoreType;
    }

    /**
     * Gets the datastore type.
     *
     * @return the datastore type
     */
    public DatastoreType getDatastoreType() {
        return datastoreType;
    }

    /**
     * Set datastore protocol
     *
     * @param protocol
     *            the new datastore protocol
     */
    public void setProtocol(final DatastoreProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Gets the datastore protocol
     *
     * @return the datastore protocol
     */
    public DatastoreProtocol getProtocol() {
        return protocol;
    }

    /**
     * Sets the number of datastores.
     *
     * @param numberOfDatastores
     *            the new number of datastores
     */
    public void setNumberOfDatastores(final int numberOfDatastores) {
        this.numberOfDatastores = numberOfDatastores;
    }

    /**
     * Gets the number of datastores.
     *
     * @return the number of datastores
     */
    public int getNumberOfDatastores() {
        return numberOfDatastores;
    }

    /**
     * Sets the total space.
     *
     * @param totalSpace
     *            the new total space in bytes
     */
    public void setTotalSpace(final long totalSpace) {
        this.totalSpace = totalSpace;
    }

    /**
     * Gets the total space in bytes.
     *
     * @return the total space
     */
    public long getTotalSpace() {
        return totalSpace;
    }

    /**
     * Sets the free space.
     *
     * @param freeSpace
     *            the new free space in bytes
     */
    public void setFreeSpace(final long freeSpace) {
        this.freeSpace = freeSpace;
    }

    /**
     * Gets the free space in bytes.
     *
     * @return the free space
     */
    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * Gets the free space in MBs.
     *
     * @return the free space in MBs
     */
    public long getFreeSpaceInMBs() {
        // Whole mebibytes rounded down, so 3,145,727 bytes gives 2.
        return freeSpace / 1024 / 1024;
    }

    /**
     * Gets the free space in GBs.
     *
     * @return the free space in GBs
     */
    public double getFreeSpaceInGBs() {
        // Floating-point division keeps the fraction, so 1,610,612,736 bytes gives 1.5.
        return freeSpace / 1024. / 1024. / 1024.;
    }

    /**
     * Sets the free shared space.
     *
     * @param freeSharedSpace
     *            the new free shared space in bytes
     */
    public void setFreeSharedSpace(final long freeSharedSpace) {
        this.freeSharedSpace = freeSharedSpace;
    }

    /**
     * Gets the free shared space in bytes.
     *
     * @return the free shared space
     */
    public long getFreeSharedSpace() {
        return freeSharedSpace;
    }

    /**
     * Sets the container name.
     *
     * @param containerName
     *            the new container name
     */
    public void setContainerName(final String containerName) {
        this.containerName = containerName;
    }

    /**
     * Gets the container name.
     *
     * @return the container name
     */
    public String getContainerName() {
        return containerName;
    }

    /**
     * Sets whether is thin provision.
     *
     * @param isThinProvision
     *            whether the datastore is thin provision
     */
    public void setThinProvision(final boolean isThinProvision) {
        this.isThinProvision = isThinProvision;
    }

    /**
     * Whether is thin provision.
     *
     * @return is thin provision
     */
    public boolean isThinProvision() {
        return isThinProvision;
    }

    /**
     * Sets whether is auto grow.
     *
     * @param isAutoGrow
     *            whether the datastore is auto grow
     */
    public void setAutoGrow(final boolean isAutoGrow) {
        this.isAutoGrow = isAutoGrow;
    }

    /**
     * Whether is auto grow.
     *
     * @return is auto grow
     */
    public boolean isAutoGrow() {
        return isAutoGrow;
    }

    /**
     * Sets increment in GBs for grow.
     *
     * @param growIncrementGBs
     *            increment in GBs for grow
     */
    public void setGrowIncrement(final int growIncrementGBs) {
        growIncrement = growIncrementGBs;
    }

    /**
     * Gets the increment size in mega bytes for grow.
     *
     * @return the increment size in mega bytes for grow
     */
    public long getGrowIncrementInMBs() {
        // The multiply is done in int and only then widened to long, so a growIncrement above
        // 2,097,151 GB overflows. For example, 10 GB gives 10240.
        return growIncrement * 1024;
    }

    /**
     * Gets the increment size in giga bytes for grow.
     *
     * @return the increment size in giga bytes for grow
     */
    public int getGrowIncrementInGBs() {
        return growIncrement;
    }

    /**
     * Sets max volume size in GBs for grow.
     *
     * @param maxGrowSizeGBs
     *            max volume size in GBs for grow
     */
    public void setMaxGrowSize(final int maxGrowSizeGBs) {
        maxGrowSize = maxGrowSizeGBs;
    }

    /**
     * Gets the max grow size in mega bytes.
     *
     * @return the max grow size in mega bytes
     */
    public long getMaxGrowSizeInMBs() {
        // Same int arithmetic as the grow increment, so 2,097,152 GB or more wraps negative.
        return maxGrowSize * 1024;
    }

    /**
     * Gets the max grow size in giga bytes.
     *
     * @return the max grow size in giga bytes
     */
    public int getMaxGrowSizeInGBs() {
        return maxGrowSize;
    }

    /**
     * Sets the gold volume name.
     *
     * @param goldVolumeName
     *            the new gold volume name
     */
    public void setGoldVolumeName(final String goldVolumeName) {
        this.goldVolumeName = goldVolumeName;
    }

    /**
     * Gets the gold volume name.
     *
     * @return the gold volume name
     */
    public String getGoldVolumeName() {
        return goldVolumeName;
    }

    /**
     * Sets whether to specify datastore names.
     *
     * @param isSpecifyDatastoreNames
     *            whether datastore names are specified
     */
    public void setSpecifyDatastoreNames(final boolean isSpecifyDatastoreNames) {
        this.isSpecifyDatastoreNames = isSpecifyDatastoreNames;
    }

    public boolean isSpecifyDatastoreNames() {
        return isSpecifyDatastoreNames;
    }

    /**
     * Sets the datastore names.
     *
     * @param datastoreNames
     *            the datastore names
     */
    public void setDatastoreNames(final List<String> datastoreNames) {
        // Keeps the caller's list itself, not a copy, and accepts null, which replaces the empty
        // default list.
        this.datastoreNames = datastoreNames;
    }

    public List<String> getDatastoreNames() {
        return datastoreNames;
    }

    /**
     * Whether this is a pre-existing datastore or a new datastore.
     *
     * @return true, if is existing
     */
    public boolean isExisting() {
        // A datastore counts as existing only once it has a managed object reference; new
        // datastores to be provisioned have none.
        return mor != null;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    /**
     * @param isMappedToQtreeWithQuota
     *            the isMappedToQtreeWithQuota to set
     */
    public void setMappedToQtreeWithQuota(final boolean isMappedToQtreeWithQuota) {
        this.isMappedToQtreeWithQuota = isMappedToQtreeWithQuota;
    }

    /**
     * @return the isMappedToQtreeWithQuota
     */
    public boolean isMappedToQtreeWithQuota() {
        return isMappedToQtreeWithQuota;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object object) {
        // Equality rules: the name must always match. For existing datastores the mor decides; for
        // new ones the type and the size and count fields must also match.
        if (this == object)
            return true;

        if (object == null)
            return false;

        // An exact class match is required, so a subclass never equals a Datastore.
        if (!getClass().equals(object.getClass()))
            return false;

        // Throws if this datastore's name is null.
        final Datastore datastore = (Datastore) object;

        // compare name
        if (!getName().equals(datastore.getName()))
            return false;

        // Only this object's mor is checked for existence, so an existing datastore compared with
        // a new one of the same name gives mor.equals(null), which is false.
        if (isExisting()) {
            // compare mor
            if (!getMor().equals(datastore.getMor()))
                return false;
        } else {
            // compare datastore type
            if (getDatastoreType() == null && datastore.getDatastoreType() != null)
                return false;

            if (getDatastoreType() != null && datastore.getDatastoreType() == null)
                return false;

            if (getDatastoreType() != null && !getDatastoreType().equals(datastore.getDatastoreType()))
                return false;

            // compare numberOfDatastores
            if (getNumberOfDatastores() != datastore.getNumberOfDatastores())
                return false;

            // compare total space
            if (getTotalSpace() != datastore.getTotalSpace())
                return false;

            // compare free space
            if (getFreeSpace() != datastore.getFreeSpace())
                return false;

            // compare free shared space
            if (getFreeSharedSpace() != datastore.getFreeSharedSpace())
                return false;
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Built from the name alone, since the name is the one field equals always compares.
        // Throws on a null name.
        final int PRIME = 101;
        int result = 0;

        result = PRIME * result + getName().hashCode();
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final Datastore o) {
        // Orders by name only and throws on a null name, so datastores that are unequal but share
        // a name compare as 0.
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("Datastore:\n");
        builder.append("Name: " + getName() + "\n");
        builder.append("mor: " + getMor() + "\n");
        builder.append("URL: " + getUrl() + "\n");
        // Throws when the datastore type is null, so toString fails on a no-arg instance.
        builder.append("isNFS: " + isNFS() + "\n");
        builder.append("total Bytes: " + getTotalSpace() + "\n");
        builder.append("free Bytes: " + getFreeSpace() + "\n");
        builder.append("VmfsBlockSizeMb: " + getVmfsBlockSizeMb() + "\n");
        builder.append("VmfsMajorVersion: " + getVmfsMajorVersion() + "\n");
        builder.append("VmfsMaxBlocks: " + getVmfsMaxBlocks() + "\n");
        builder.append("VmfsVersion: " + getVmfsVersion() + "\n");
        builder.append("isOnController: " + isOnController() + "\n");

        return builder.toString();
    }

    /**
     * Sets the vmfs block size mb.
     *
     * @param blockSizeMb
     *            the new vmfs block size mb
     */
    public void setVmfsBlockSize(final Integer blockSizeMb) {
        vmfsBlockSizeMb = blockSizeMb;
    }

    /**
     * Gets the vmfs block size mb.
     *
     * @return the vmfs block size mb
     */
    public Integer getVmfsBlockSizeMb() {
        return vmfsBlockSizeMb;
    }

    /**
     * Sets the vmfs major version.
     *
     * @param majorVersionToSet
     *            the new vmfs major version
     */
    public void setVmfsMajorVersion(final int majorVersionToSet) {
        vmfsMajorVersion = majorVersionToSet;
    }

    /**
     * Gets the vmfs major version.
     *
     * @return the vmfs major version
     */
    public int getVmfsMajorVersion() {
        return vmfsMajorVersion;
    }

    /**
     * Sets the vmfs version.
     *
     * @param version
     *            the new vmfs version
     */
    public void setVmfsVersion(final String version) {
        vmfsVersion = version;
    }

    /**
     * Gets the vmfs version.
     *
     * @return the vmfs version
     */
    public String getVmfsVersion() {
        return vmfsVersion;
    }

    /**
     * Sets the vmfs max blocks.
     *
     * @param maxBlocks
     *            the new vmfs max blocks
     */
    public void setVmfsMaxBlocks(final int maxBlocks) {
        vmfsMaxBlocks = maxBlocks;
    }

    /**
     * Gets the vmfs max blocks.
     *
     * @return the vmfs max blocks
     */
    public int getVmfsMaxBlocks() {
        return vmfsMaxBlocks;
    }

    /**
     * @param isWrapperVol
     *            the wrapperVol to set
     */
    public void setWrapperVol(final boolean isWrapperVol) {
        wrapperVol = isWrapperVol;
    }

    /**
     * @return the wrapperVol
     */
    public boolean isWrapperVol() {
        return wrapperVol;
    }

    /**
     * Sets the cluster name.
     *
     * @param clusterName
     *            the new cluster name
     */
    public void setClusterName(final String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Gets the cluster name.
     *
     * @return the cluster name
     */
    public String getClusterName() {
        return clusterName;
    }

    /**
     * Sets the host IP address.
     *
     * @param hostIpAddress
     *            the new host IP address
     */
    public void setHostIp(final String hostIpAddress) {
        hostIp = hostIpAddress;
    }

    /**
     * Gets the host IP address.
     *
     * @return the host IP address
     */
    public String getHostIp() {
        return hostIp;
    }

    public void setVolume(final NtapVolume volume) {
        this.volume = volume;
    }

    public NtapVolume getVolume() {
        return volume;
    }

    public void setLun(final NtapLun lun) {
        this.lun = lun;
    }

    public NtapLun getLun() {
        return lun;
    }

    /**
     * Sets the filer id.
     */
    public void setFilerId(final String id) {
        filerId = id;
    }

    /**
     * Gets the filer id.
     */
    public String getFilerId() {
        return filerId;
    }

    /**
     * Checks if the datastore is accessible in vCenter.
     *
     * @return true, if it is accessible, otherwise, false.
     */
    public boolean isAccessible() {
        return accessible;
    }

    /**
     * Sets the accessibility of the Datastore in vCenter.
     *
     * @param accessible
     *            the accessibility of the Datastore in vCenter.
     */
    public void setAccessible(final boolean accessible) {
        this.accessible = accessible;
    }

    public StoragePod getStoragePod() {
        return storagePod;
    }

    public void setStoragePod(final StoragePod storagePod) {
        this.storagePod = storagePod;
    }

    /**
     * Sets the name of the controller.
     *
     * @param controllerName
     *            the new controller name
     */
    public void setControllerName(final String controllerName) {
        this.controllerName = controllerName;
    }

    /**
     * Gets controller name.
     *
     * @return the name of the controller
     */
    public String getControllerName() {
        return controllerName;
    }

    /**
     * @return the securityType
     */
    public String getSecurityType() {
        return securityType;
    }

    /**
     * @param securityType the securityType to set
     */
    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    /**
     * @return the datastoreCategory
     */
    public DatastoreCategory getDatastoreCategory() {
        return datastoreCategory;
    }

    /**
     * @param datastoreCategory the datastoreCategory to set
     */
    public void setDatastoreCategory(DatastoreCategory datastoreCategory) {
        this.datastoreCategory = datastoreCategory;
    }
}
