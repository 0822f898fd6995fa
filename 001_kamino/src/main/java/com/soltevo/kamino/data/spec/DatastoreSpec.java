package com.soltevo.kamino.data.spec;

import com.soltevo.kamino.data.DatastoreProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the information required to create the datastore
 *
 * A user enters the information for the datastore. The information is defined in
 * this class and validated. This class is the used to create the "actual"
 * datastore requested. Many of the instance variables are only required for certain operations
 *
 * If the field is only used by particular operation, the field is marked as such.
 *
 */
public class DatastoreSpec implements Serializable {

    /**
     * Fixed stream identifier for Java serialization; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 2187964278967226933L;
    /**
     * Datastore name passed from the mapping document.  Only required when mapping.
     */
    private String mor;

    /**
     * The target datastore managed object reference, this is used during cloning operations
     * to clone only VMs from certain datastore
     */
    private String targetMor;

    /**
     * Name of the gold volume used in cloning operations
     */
    private String goldVolume;

    /**
     * The datastore protocol
     *
     */
    private DatastoreProtocol protocol;
    /**
     * Set to the NFS type string only by the two UI constructors; every other constructor leaves
     * it null unless setDatastoreType is called.
     */
    private String datastoreType;

    /**
     * The name of the volume on which to create the datastore
     */
    private String containerName;

    /**
     * The size of the LUN or volume
     */
    private Long sizeInMB;

    /**
     * If the LUN or volume is thin provisioned
     */
    private boolean thinProvision;

    /**
     * If the volume is allowed to auto grow
     */
    private boolean volAutoGrow;

    /**
     * The mode of the NFS volume, could be Mount or UnixPermission
     */
    private String mode;

    /**
     * The volume increment, only considered if volume auto grow is set to true
     */
    private Long volAutoGrowInc;

    /**
     * The volume max size when auto growing
     */
    private Long volAutoGrowMax;

    /**
     * The datastore names that will be created
     */
    private  List<String> datastoreNames;

    /**
     * The number of datastore to provision, only applicable in the AssignSpec
     */
    private int numDatastores;

    /**
     * The storage system controller specification
     */
    private ControllerSpec controller;

    /**
     * temporary value to hold a container's name until it's value can be discovered
     */
    private String temp;


    /**
     * Block size of the LUN.
     */
    private Integer blockSize;

    /**
     * Flag which indicates that the Volume is new type i.e Wrapper Volume
     */
    private boolean wrapperVol;

    /** Flag to indicate user has selected storage service based VM provisioning model */
    private boolean storageService = false;

    /**
     * Holds Pod Moref
     */
    private String podMoref;

    /*
     * Policy to apply
     */
    private String policy = "None";

    /*
     * Deduplication policy to apply
     */
    private String policyDeduplication = "VALUE_NOT_SPECIFIED";

    /*
     * Compression to apply
     */
    private String policyCompression = "VALUE_NOT_SPECIFIED";
    
    /*
   	 * max qosPolicy to apply
   	 */
   	private String maxQosPolicyValue= "VALUE_NOT_SPECIFIED";
    
    
    
   	/*
   	 * Min qosPolicy to apply
   	 */
   	private String minQosPolicyValue="VALUE_NOT_SPECIFIED";
    
    /*
     * Encryption to apply
     */
    private String policyEncryption;

    /*
     * Tiering Policy to apply
     */
    private String tieringPolicy;

    /*
     * LUN Prefix to use
     */
    private Integer lunPrefix;


    /**
     * Defaults to false, so the IP check applies unless a caller turns it off through the setter.
     */
    private boolean skipIpCheckForFCPAndNvme;

    private static final String NFS_DS_TYPE = "NFS";

	/**
	 * Initiator group name
	 */
	private String initiatorGroupName;

	/**
	 * kerberos AuthType for NFS Datastore
	 */
	private String kerberosAuthType;
    
    /**
     * No-argument constructor leaves every field at its default, so numDatastores is 0 and
     * datastoreNames is null until the setters run.
     */
    public DatastoreSpec() {
    }

	/**
     * Constructor for mapping
     *
     * @param mor The datastore mor
     * @param controller The controller managing the datastore
     */
    public DatastoreSpec(String mor, ControllerSpec controller){
        // Mapping builds no datastores: names stay null and numDatastores is 0, so only mor and
        // controller carry meaning.
        goldVolume = null;
        containerName = null;
        sizeInMB = null;
        thinProvision = false;
        volAutoGrow = false;
        volAutoGrowInc = null;
        volAutoGrowMax = null;
        protocol = null;
        datastoreNames = null;

        this.datastoreType=null;
        // mor and controller are required here, and a null for either throws IllegalStateException
        // from SpecUtil.
        this.mor = SpecUtil.notNull(mor, "mor");
        this.controller = SpecUtil.notNull(controller, "controller");
        numDatastores = 0;
    }

    /**
     * Constructor intended for UI
     *
     * @param name            The datastore name
     * @param aggrName        The aggregate name
     * @param volSizeInMB     the size of the volume (required)
     * @param thinProvision   indicator for thin-provisioning
     * @param volAutoGrow     indicator for whether the volume could grow
     * @param volAutoGrowInc  increment size of the volume grows able (nullable)
     * @param volAutoGrowMax  max size that volume could grow to (nullable)
     * @param controller      The storage system (required)
     */
    public DatastoreSpec(String name, String aggrName, Long volSizeInMB,
            boolean thinProvision, boolean volAutoGrow, Long volAutoGrowInc,
            Long volAutoGrowMax, ControllerSpec controller) {
        mor = null;
        goldVolume = null;
        // Aggregate name and size are checked for null, but controller is not, so a null
        // controller is accepted by this constructor.
        containerName = SpecUtil.notNull(aggrName, "aggrName");
        sizeInMB = SpecUtil.notNull(volSizeInMB, "volSizeInMB");
        this.thinProvision = thinProvision;
        this.volAutoGrow = volAutoGrow;
        this.volAutoGrowInc = volAutoGrowInc;
        this.volAutoGrowMax = volAutoGrowMax;
        this.protocol = DatastoreProtocol.NFS;
        this.datastoreType=NFS_DS_TYPE;
        this.controller = controller;

        // A fresh single-element list is built, so numDatastores is always 1 and matches the list
        // size.
        datastoreNames = new ArrayList<String>();
        datastoreNames.add(name);
        numDatastores = 1;

    }

    /**
     * DatastoreSpec constructor intended for UI, containing NFS volume mode
     *
     * @param name            NFS Datastore name
     * @param aggrName        Name of the aggregate where volume will be created
     * @param volSizeInMB     Volume size in MB
     * @param thinProvision   Set as True for thin provisioning
     * @param volAutoGrow     Set as True for volume auto grow mode
     * @param volAutoGrowInc  Volume grow increment size
     * @param volAutoGrowMax  Max volume size for volume auto grow mode
     * @param mode            NFS Volume mode
     * @param controller      Controller Specification
     */
    public DatastoreSpec(String name, String aggrName, Long volSizeInMB,
            boolean thinProvision, boolean volAutoGrow, Long volAutoGrowInc,
            Long volAutoGrowMax, String mode, ControllerSpec controller) {
        mor = null;
        goldVolume = null;
        // Same as the UI constructor above, plus the NFS volume mode; mode may be null.
        containerName = SpecUtil.notNull(aggrName, "aggrName");
        sizeInMB = SpecUtil.notNull(volSizeInMB, "volSizeInMB");
        this.thinProvision = thinProvision;
        this.volAutoGrow = volAutoGrow;
        this.volAutoGrowInc = volAutoGrowInc;
        this.volAutoGrowMax = volAutoGrowMax;
        this.mode = mode;
        this.protocol = DatastoreProtocol.NFS;
        this.datastoreType=NFS_DS_TYPE;
        this.controller = controller;

        datastoreNames = new ArrayList<String>();
        datastoreNames.add(name);
        numDatastores = 1;

    }

    /**
     * Constructor for cloning has an non-zero number of datastores
     *
     * @param goldVolume The volume the VMs are cloned from
     * @param aggrName The aggregate used to store cloned VMs
     * @param volSizeInMB The cloned volume size
     * @param thinProvision If the cloned volume is thin provisioned
     * @param volAutoGrow If the cloned volume is allowed auto grow
     * @param volAutoGrowInc The support increment the cloned volume can grow to
     * @param volAutoGrowMax The maximum size the cloned volume can grow to
     * @param datastoreNames The list of datastore names
     * @param controller The controller managing the datastore
     */
    public DatastoreSpec(String goldVolume, String aggrName, Long volSizeInMB,
            boolean thinProvision, boolean volAutoGrow, Long volAutoGrowInc,
            Long volAutoGrowMax, List<String> datastoreNames,
            ControllerSpec controller){
        // No null checks are made here; datastoreNames must be non-null, because its size is read
        // below and a null list throws NullPointerException.
        this.mor = null;
        this.goldVolume = goldVolume;
        containerName = aggrName;
        sizeInMB = volSizeInMB;
        this.thinProvision = thinProvision;
        this.volAutoGrow = volAutoGrow;
        this.volAutoGrowInc = volAutoGrowInc;
        this.volAutoGrowMax = volAutoGrowMax;
        this.datastoreNames = datastoreNames;
        // Protocol is forced to NFS, but datastoreType is left null, unlike the UI constructors.
        this.protocol = DatastoreProtocol.NFS;
        this.controller = controller;
        // numDatastores is taken once from the list size, so later additions to the shared list
        // are not counted.
        this.numDatastores = datastoreNames.size();
    }

    /**
     * Constructor for cloning with no datastores
     *
     * @param name The name of the datastore to create
     *
     * @param volName of the volume to create the container
     * @param lunSizeInMB Size of the container to create
     * @param thinProvision If the volume should be thin provisioned
     * @param proto the type of datastore
     * @param controller The destination controller to provision the datastore from
     *
     */
    public DatastoreSpec(String name, String volName, Long lunSizeInMB,
            boolean thinProvision, DatastoreProtocol proto,
            ControllerSpec controller){
        // Auto-grow is forced off, so getVolAutoGrowInc and getVolAutoGrowMax return null for
        // specs built this way.
        this.mor = null;
        goldVolume = null;
        volAutoGrow = false;
        volAutoGrowInc = null;
        volAutoGrowMax = null;
        containerName = volName;
        sizeInMB = lunSizeInMB;
        this.thinProvision = thinProvision;
        this.protocol = proto;
        this.controller = controller;

        this.datastoreNames = new ArrayList<String>();
        datastoreNames.add(name);
        numDatastores = 1;
    }

    /**
     * Constructor for cloning with no datastores
     *
     * @param volName of the volume to create the container
     * @param lunSizeInMB Size of the container to create
     * @param thinProvision If the volume should be thin provisioned
     * @param proto the type of datastore
     * @param controller The destination controller to provision the datastore from
     *
     */
    public DatastoreSpec(String volName, Long lunSizeInMB, boolean thinProvision, List<String> datastoreNames, DatastoreProtocol proto,
            ControllerSpec controller){
        // Same as the single-name constructor, but takes a caller-owned list; a null list throws
        // NullPointerException when its size is read below.
        this.mor = null;
        goldVolume = null;
        volAutoGrow = false;
        volAutoGrowInc = null;
        volAutoGrowMax = null;
        containerName = volName;
        sizeInMB = lunSizeInMB;
        this.thinProvision = thinProvision;
        this.datastoreNames = datastoreNames;
        this.protocol = proto;
        this.controller = controller;
        this.numDatastores = datastoreNames.size();
    }

    /**
     * Getter for the mor field (will only be present if from a mapping source)
     *
     * @return MOR of the datastore
     */
    public String getMor() {
        return mor;
    }

    /**
     * Getter for the goldVolume attribute
     *
     * @return gold volume name
     */
    public String getGoldVolume() {
        return goldVolume;
    }


    /**
     * @deprecated use {@link #getProtocol()}
     */
    @Deprecated
    public DatastoreProtocol getProto() {
        return protocol;
    }

    /**
     * Getter for the protocol attribute
     *
     * @return The protocol of the datastore
     */
    public DatastoreProtocol getProtocol() {
        return protocol;
    }

    /**
     * Getter for the containerName attribute
     * @return container name of gold volume
     */
    public String getContainerName() {
        return containerName;
    }



    /**
     * Getter for the sizeInMB field
     *
     * @return the size
     */
    public Long getSizeInMB() {
        return sizeInMB;
    }


    /**
     * Getter for the thinProvision field
     *
     * @return
     *      <code>true</code> is the volume or LUN is thin provisioned
     *
     *      <code>false</code> otherwise
     */
    public boolean isThinProvision() {
        return thinProvision;
    }


    /**
     * Getter for the volAutoGrow field
     *
     * @return
     *      <code>true</code> if the volume should be auto growable
     *
     *      <code>false</code> otherwise
     */
    public boolean isVolAutoGrow() {
        return volAutoGrow;
    }

    /**
     * Getter for Mode attribute
     * @return Mode of NFS Volume
     */
    public String getMode() {
        return mode;
    }

    /**
     * Set the NFS volume Mode
     * @param mode NFS Volume Mode
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Getter for the volAutoGrowInc field
     *
     * @return the amount the volume should grow by
     */
    public Long getVolAutoGrowInc() {
        // The increment is hidden while auto-grow is off, even if a value was stored, so callers
        // never see a stale increment.
        return volAutoGrow ? volAutoGrowInc : null;
    }

    /**
     * Getter for the volAutoGrowMax field
     *
     * @return the max size the volume should grow to
     */
    public Long getVolAutoGrowMax() {
        // Likewise, the max is returned only while auto-grow is on.
        return volAutoGrow ? volAutoGrowMax : null;
    }

    /**
     * Getter for the datastoreNames field
     * @return the names of datastores
     */
    public List<String> getDatastoreNames() {
        return datastoreNames;
    }

    /**
     * @return the controller
     */
    public ControllerSpec getController() {
        return controller;
    }

    /**
     * Setter for the goldVolume field
     *
     * @param goldVolume The new volume name
     */
    public void setGoldVolume(String goldVolume) {
        this.goldVolume = goldVolume;
    }

    /**
     * Getter for the numDatastores field
     *
     * @return the number of datastores
     */
    public int getNumDatastores() {
        return numDatastores;
    }

    /**
     * Getter for the temp attribute
     *
     * @return the temp value
     */
    public String getTemp() {
        return temp;
    }

    /**
     * Setter for the temp attribute
     *
     * @param temp TThe temp value
     */
    public void setTemp(String temp) {
        this.temp = temp;
    }


    /**
     * The fields that feed the hash are a subset of all fields: the names list, block size,
     * policies, targetMor and the flags other than thinProvision and volAutoGrow do not change the
     * hash. equals relies on this hash whenever mor is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((containerName == null) ? 0 : containerName.hashCode());
        result = prime * result + ((controller == null) ? 0 : controller.hashCode());
        result = prime * result + ((goldVolume == null) ? 0 : goldVolume.hashCode());
        result = prime * result + ((mor == null) ? 0 : mor.hashCode());
        result = prime * result + numDatastores;
        result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
        result = prime * result + ((sizeInMB == null) ? 0 : sizeInMB.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (thinProvision ? 1231 : 1237);
        result = prime * result + (volAutoGrow ? 1231 : 1237);
        // Raw stored values are hashed, so an increment kept while auto-grow is off still changes
        // the hash.
        result = prime * result
                + ((volAutoGrowInc == null) ? 0 : volAutoGrowInc.hashCode());
        result = prime * result
                + ((volAutoGrowMax == null) ? 0 : volAutoGrowMax.hashCode());
        result = prime * result
                + ((mode == null) ? 0 : mode.hashCode());
        return result;
    }

    /**
     * Null fields are left out of the output, while primitives are always shown. The controller is
     * rendered through its own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DatastoreSpec [");
        if (protocol != null) {
            builder.append("protocol=");
            builder.append(protocol);
            builder.append(", ");
        }
        if (datastoreNames != null) {
            builder.append("datastoreNames=");
            builder.append(datastoreNames);
            builder.append(", ");
        }
        if (controller != null) {
            builder.append("controller=");
            builder.append(controller);
            builder.append(", ");
        }
        if (containerName != null) {
            builder.append("containerName=");
            builder.append(containerName);
            builder.append(", ");
        }
        if (goldVolume != null) {
            builder.append("goldVolume=");
            builder.append(goldVolume);
            builder.append(", ");
        }
        builder.append("numDatastores=");
        builder.append(numDatastores);
        builder.append(", ");
        if (blockSize != null) {
            builder.append("blockSize=");
            builder.append(blockSize);
            builder.append(", ");
        }

        if (mor != null) {
            builder.append("mor=");
            builder.append(mor);
            builder.append(", ");
        }
        if (sizeInMB != null) {
            builder.append("sizeInMB=");
            builder.append(sizeInMB);
            builder.append(", ");
        }
        builder.append("storageService=");
        builder.append(storageService);
        builder.append(", ");
        if (targetMor != null) {
            builder.append("targetMor=");
            builder.append(targetMor);
            builder.append(", ");
        }
        builder.append("thinProvision=");
        builder.append(thinProvision);
        builder.append(", volAutoGrow=");
        builder.append(volAutoGrow);
        builder.append(", ");
        if (volAutoGrowInc != null) {
            builder.append("volAutoGrowInc=");
            builder.append(volAutoGrowInc);
            builder.append(", ");
        }
        if (volAutoGrowMax != null) {
            builder.append("volAutoGrowMax=");
            builder.append(volAutoGrowMax);
            builder.append(", ");
        }
        if (mode != null) {
            builder.append("mode=");
            builder.append(mode);
            builder.append(", ");
        }
        builder.append("wrapperVol=");
        builder.append(wrapperVol);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Two rules apply. If this spec has a mor, the two are equal only when the mors are equal. If
     * it has no mor, the two are equal when their hash codes match, so distinct specs with a hash
     * collision count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DatastoreSpec)) {
            return false;
        }

        DatastoreSpec dsSpec = (DatastoreSpec) obj;
        // Comparison is not symmetric when only the other spec has a mor: this side compares
        // hashes, while the other side returns false.
        if (mor != null) {
            if (dsSpec.getMor() == null) {
                return false;
            }
            if (mor.equals(dsSpec.getMor())) {
                return true;
            }
        } else {
            if( this.hashCode() == dsSpec.hashCode() ) {
                return true;
            }
        }
        return false;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public void setProtocol(DatastoreProtocol protocol) {
        this.protocol = protocol;
    }

    public void setMor(String mor) {
        this.mor = mor;
    }

    public void setContainerName(String name) {
        this.containerName = name;
    }

    public void setSizeInMB(Long sizeInMB) {
        this.sizeInMB = sizeInMB;
    }

    public void setThinProvision(boolean thinProvision) {
        this.thinProvision = thinProvision;
    }

    public void setVolAutoGrow(boolean volAutoGrow) {
        this.volAutoGrow = volAutoGrow;
    }

    public void setVolAutoGrowInc(Long volAutoGrowInc) {
        this.volAutoGrowInc = volAutoGrowInc;
    }

    public void setVolAutoGrowMax(Long volAutoGrowMax) {
        this.volAutoGrowMax = volAutoGrowMax;
    }

    /**
     * numDatastores follows the list size only when a non-null list is given; passing null keeps
     * the previous count.
     */
    public void setDatastoreNames(List<String> datastoreNames) {
        this.datastoreNames = datastoreNames;
        if( datastoreNames != null ) {
            this.numDatastores = datastoreNames.size();
        }
    }

    /**
     * This sets the count on its own and can leave it out of step with the datastoreNames size.
     */
    public void setNumDatastores(int numDatastores) {
        this.numDatastores = numDatastores;
    }

    public void setController(ControllerSpec controller) {
        this.controller = controller;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setTargetMor(String targetMor) {
        this.targetMor = targetMor;
    }

    public String getTargetMor() {
        return targetMor;
    }

    public void setWrapperVol(boolean wrapperVol) {
        this.wrapperVol = wrapperVol;
    }

    public boolean isWrapperVol() {
        return wrapperVol;
    }

    public void setStorageService(boolean storageService) {
        this.storageService = storageService;
    }

    public boolean isStorageService() {
        return storageService;
    }

    public void setPodMoref(final String podMoref) { this.podMoref = podMoref; }

    public String getPodMoref() {
        return this.podMoref;
    }

    public void setLunPrefix(Integer lunPrefix) {
        this.lunPrefix = lunPrefix;
    }

    public Integer getLunPrefix() {
        return lunPrefix;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(final String policy) {
        this.policy = policy;
    }

    public String getPolicyDeduplication() {
        return policyDeduplication;
    }

    public void setPolicyDeduplication(final String policyDeduplication) {
        this.policyDeduplication = policyDeduplication;
    }

    public String getPolicyCompression() {
        return policyCompression;
    }

    public void setPolicyCompression(final String policyCompression) {
        this.policyCompression = policyCompression;
    }

    public String getPolicyEncryption() {
        return policyEncryption;
    }

    public void setPolicyEncryption(String policyEncryption) {
        this.policyEncryption = policyEncryption;
    }

    public String getTieringPolicy() {
        return tieringPolicy;
    }

    public void setTieringPolicy(String tieringPolicy) {
        this.tieringPolicy = tieringPolicy;
    }

    public String getDatastoreType() {
        return datastoreType;
    }

    public void setDatastoreType(String datastoreType) {
        this.datastoreType = datastoreType;
    }

	public String getMaxQosPolicyValue() {
		return maxQosPolicyValue;
	}

	public void setMaxQosPolicyValue(String maxQosPolicyValue) {
		this.maxQosPolicyValue = maxQosPolicyValue;
	}

	public String getMinQosPolicyValue() {
		return minQosPolicyValue;
	}

	public void setMinQosPolicyValue(String minQosPolicyValue) {
		this.minQosPolicyValue = minQosPolicyValue;
	}
   
    public boolean isSkipIpCheckForFCPAndNvme() {
        return skipIpCheckForFCPAndNvme;
    }

    public void setSkipIpCheckForFCPAndNvme(boolean skipIpCheckForFCPAndNvme) {
        this.skipIpCheckForFCPAndNvme = skipIpCheckForFCPAndNvme;
    }

    public String getInitiatorGroupName() {
        return initiatorGroupName;
    }

    public void setInitiatorGroupName(String initiatorGroupName) {
        this.initiatorGroupName = initiatorGroupName;
    }

	public String getKerberosAuthType() {
		return kerberosAuthType;
	}

	public void setKerberosAuthType(String kerberosAuthType) {
		this.kerberosAuthType = kerberosAuthType;
	}


}
