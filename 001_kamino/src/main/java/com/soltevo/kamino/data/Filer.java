package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Filer class holds all the storage, network and volume details
 * 
 * 
 */
public class Filer implements Serializable, Comparable<Filer> {

	private static final long serialVersionUID = -239443911621386664L;
	private String name;
	private String ipAddress;
	private String username;
	private String password;
	private boolean ssl;
	private boolean clusterOK;
	private boolean fcpAvailable;
	private String version;
	private String id;
	private String model;
	private String serialNumber;
	private List<String> licenses;
	private Map<String, Integer> mdv;
	private Map<String, Integer> mdsv;
	private List<Aggr> usableAggrs;
	private List<Volume> usableVolumes;
	private List<Interface> usableInterfaces;
	private List<Interface> interfaces;
	private List<String> fcpWWPNs;
	private Map<String, Aggr> aggrs;
	private Map<String, Interface> ipInterfaces;
	private Map<String, Volume> volumes;
	private Map<String, Lun> luns;
	private Map<String, InitiatorGroup> igroups;
	private Set<String> availableZapis;
	private Set<String> createClonesRole;
	private Set<String> createStorageRole;
	private Set<String> modifyStorageRole;
	private Set<String> destroyStorageRole;

	private boolean locked;

	public Filer() {
		super();
	}

	/**
	 * Only the usable interface list is built here; aggregates, volumes, LUNs, igroups and role
	 * sets stay null until their setters run, and the lookup methods below throw
	 * IllegalStateException until then.
	 */
	public Filer(String name, String ipAddress, String username,
			String password, boolean ssl, String version,
			String id, String model, String serialNumber,
			Map<String, Interface> ipInterfaces, List<Interface> interfaces,
			List<String> licenses, 	Map<String, Integer> mdv, Map<String, Integer> mdsv, 
			boolean clusterOK, boolean fcpAvailable) {
		super();

		this.name = name;
		this.ipAddress = ipAddress;
		this.username = username;
		this.password = password;
		this.ssl = ssl;
		this.version = version;
		this.id = id;
		this.model = model;
		this.serialNumber = serialNumber;

		this.interfaces = interfaces;
		this.ipInterfaces = ipInterfaces;

		this.licenses = licenses;

		this.mdv = mdv;
		this.mdsv = mdsv;
		
		this.setClusterStatus(clusterOK);

		this.setFcpAvailable(fcpAvailable);
		
		// Add all available interfaces to usable Interfaces.
		this.usableInterfaces = new ArrayList<Interface>();
		// The list is a fresh copy, so later changes to usableInterfaces leave the passed
		// interfaces list untouched; a null interfaces argument throws NullPointerException here.
		for (Interface intf : interfaces) {
			this.usableInterfaces.add(intf);
		}
	}

	public String getName() {
		return name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public String getVersion() {
		return version;
	}

	public String getId() {
		return id;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	
	public void setLicenses(List<String> licenses) {
		this.licenses = licenses;
	}

	public List<String> getLicenses() {
		return licenses;
	}
	
	/**
	 * Returns the network device on which the specified address resides.
	 * This is the network device seen by the storage.
	 * See also getNetworkInfo for the matching VMkernel network.
	 * @param ipAddress an IP address
	 * @return the storage network device or null
	 */
	public String getNetworkDev(String ipAddress) {
		if(ipInterfaces.containsKey(ipAddress)) {
			Interface intfs = ipInterfaces.get(ipAddress);
			return intfs.getDev();
		}
		return null;
	}
	
	/**
	 * Does this Filer have a usable interface that is iSCSI enabled?
	 * @return true if yes, false if no 
	 */
	public boolean hasUsableIscsiInterface() {
		boolean returnMe = false;
		for(Interface inter : usableInterfaces) {
			if (inter.iScsiEnabled()) {
				returnMe = true;
				break;
			}
		}
		return returnMe;
	}
	
	/**
	 * Returns the iSCSI enabled network device (seen by the storage) on which the specified address resides.
	 * @param ipAddress an IP address
	 * @return a network device or null
	 */
	public String getiSCSINetworkDev(String ipAddress) {
		if(ipInterfaces.containsKey(ipAddress)) {
			Interface inter = (Interface) ipInterfaces.get(ipAddress);
			if(inter.iScsiEnabled()) {
				return inter.getDev();
			}
		}
		return null;
	}
	
	/* 
	 * Returns the network information for this filer:  filerIpAddress, VMkernelNetwork 
	 * of each usable interface.  See also: getNetworkDev
	 */
	public Map<String, String> getNetworkInfo() {
		Map<String, String> returnMap = new HashMap<String, String>();
		for (Interface iface : this.getUsableInterfaces()) {
			returnMap.put(iface.getAddress(), iface.getNetwork());
		}
		return returnMap;
	}

	public void setUsableVolumes(List<Volume> usableVolumes) {
		this.usableVolumes = usableVolumes;
	}

	public List<Volume> getUsableVolumes() {
		return usableVolumes;
	}

	public void setUsableAggrs(List<Aggr> usableAggrs) {
		this.usableAggrs = usableAggrs;
	}

	public List<Aggr> getUsableAggrs() {
		return usableAggrs;
	}

	public List<Interface> getAllInterfaces() {
		return interfaces;
	}

	public void setUsableInterfaces(List<Interface> usableInterfaces) {
		this.usableInterfaces = usableInterfaces;
	}

	public List<Interface> getUsableInterfaces() {
		return usableInterfaces;
	}

	public void setAggrs(Map<String, Aggr> aggrs) {
		this.aggrs = aggrs;
	}

	public void setVolumes(Map<String, Volume> volumes) {
		this.volumes = volumes;
	}

	public Map<String, Aggr> getAggrs() {
		return aggrs;
	}

	public Map<String, Volume> getVolumes() {
		return volumes;
	}

	/**
	 * Removes a {@link Volume} from usableVolumes and volumes.
	 * 
	 * @param volName name of the volume to remove
	 * @return the removed {@link Volume} or null
	 */
	public Volume removeVolume(String volName) {
		// A missing name gives null from remove, and the contains check then finds no null entry,
		// so nothing else changes. usableVolumes must already be set.
		Volume volume = volumes.remove(volName);
		if (usableVolumes != null && usableVolumes.contains(volume))
			usableVolumes.remove(volume);

		return volume;
	}

	public Map<String, InitiatorGroup> getIGroups() {
		return igroups;
	}

	public Map<String, Lun> getLuns() {
		return luns;
	}

	public void setIGroups(Map<String, InitiatorGroup> igroups) {
		this.igroups = igroups;
	}

	public void setLuns(Map<String, Lun> luns) {
		this.luns = luns;
	}

	/**
	 * Retrieve a {@link Volume} by name.
	 * 
	 * @param volumeName
	 * @return {@link Volume} if found else null.
	 * @throws IllegalStateException
	 */
	public Volume getVolume(String volumeName) throws IllegalStateException {
		if (volumes == null) {
			throw new IllegalStateException("volumes has not been initialized.");
		}
		if (volumes.containsKey(volumeName)) {
			return volumes.get(volumeName);
		}
		return null;
	}

	/**
	 * Retrieve a {@link InitiatorGroup} by name.
	 * 
	 * @param iGroupName
	 * @return {@link InitiatorGroup} if found else null.
	 */

	public InitiatorGroup getIGroup(String iGroupName)
			throws IllegalStateException {
		if (igroups == null) {
			throw new IllegalStateException("igroups has not been initialized.");
		}
		if (igroups.containsKey(iGroupName))
			return igroups.get(iGroupName);
		else
			return null;
	}

	/**
	 * Retrieve a {@link Lun} by path.
	 * 
	 * @param path
	 * @return {@link Lun} if found else null.
	 * @throws IllegalStateException
	 */
	public Lun getLun(String path) throws IllegalStateException {
		if (luns == null) {
			throw new IllegalStateException("luns has not been initialized.");
		}
		if (luns.containsKey(path)) {
			return luns.get(path);
		}
		return null;
	}
	
	/**
	 * Retrieve a {@link Lun} by serial number
	 * 
	 * @param serialNumber
	 * @return {@link Lun} if found else null
	 * @throws IllegalStateException
	 */
	public Lun getLunBySn(String serialNumber) throws IllegalStateException {
		if (luns == null) {
			throw new IllegalStateException("luns has not been initialized.");
		}
		for (Lun lun : luns.values()) {
			// Throws NullPointerException if a LUN has no serial number; the first match wins if
			// serial numbers repeat.
			if (lun.getSerialNum().equals(serialNumber)) {
				return lun;
			}
		}
		return null;
	}

	/**
	 * Retrieve a {@link Aggr} by name.
	 * 
	 * @param aggrName
	 * @return {@link Aggr} if found else null.
	 * @throws IllegalStateException
	 */
	public Aggr getAggr(String aggrName) throws IllegalStateException {
		if (aggrs == null) {
			throw new IllegalStateException("aggrs has not been initialized.");
		}
		if (aggrs.containsKey(aggrName)) {
			return aggrs.get(aggrName);
		}
		return null;
	}

	/**
	 * Returns megabytes although the map holds gigabytes, e.g. a model missing from mdv gives 1024
	 * GB, returned as 1048576.
	 */
	public long getMaxDenseVolumeSize() {
		// Get the max dense volume size in GB
		long mdvGB = 0;

		if (mdv.containsKey(model)) {
			mdvGB = mdv.get(model);
		} else {
			// Default size of unknown filers = 1024 GB.
			mdvGB = 1024;
		}

		// Convert to MB
		return (mdvGB * 1024);
	}

	/**
	 * Unlike getMaxDenseVolumeSize this stays in GB; models missing from mdsv get 17408 GB.
	 */
	public int getMaxDenseSharedVolumeGB() {
		if (mdsv.containsKey(model)) {
			return mdsv.get(model);
		} else {
			return 17408;
		}
	}

	/**
	 * Checks if filer has the interface and volume.
	 * 
	 * @param ipaddress
	 * @param volumeName
	 * @return true if filer contains both the volume and interface else false.
	 * @throws IllegalStateException
	 */
	public boolean owns(String ipaddress, String volumeName)
			throws IllegalStateException {
		if (volumes == null) {
			throw new IllegalStateException("volumes has not been initialized.");
		}
		// ipInterfaces is not null-checked, unlike volumes; both keys must be present.
		if (ipInterfaces.containsKey(ipaddress)
				&& volumes.containsKey(volumeName)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if filer has the volume.
	 * 
	 * @param volumeName
	 * @return true if filer contains the volume name passed else false.
	 * @throws IllegalStateException
	 */
	public boolean owns(String volumeName) throws IllegalStateException {
		if (volumes == null) {
			throw new IllegalStateException("volumes has not been initialized.");
		}
		if (volumes.containsKey(volumeName)) {
			return true;
		}
		return false;
	}

	public List<String> getFcpWWPNs() {
		return fcpWWPNs;
	}

	public void setFcpWWPNs(List<String> fcpWWPNs) {
		this.fcpWWPNs = fcpWWPNs;
	}

	public void setClusterStatus(boolean clusterOK) {
		this.clusterOK = clusterOK;
	}

	public boolean isClusterOK() {
		return this.clusterOK;
	}

	/**
	 * Set the Set of zapis available to the logged-in user.
	 * 
	 * @param availableZapis
	 */
	public void setAvailableZapis(Set<String> availableZapis) {
		this.availableZapis = availableZapis;
	}

	/**
	 * Set the zapis required to create clones of existing volumes.
	 * 
	 * @param createClonesRole
	 *            Required zapis for creating clones of existing
	 *            volumes.
	 */
	public void setCreateClonesRole(Set<String> createClonesRole) {
		this.createClonesRole = createClonesRole;
	}

	/**
	 * Returns true if logged-in user has the zapis necessary to create clones
	 * of existing volumes.
	 * 
	 */
	public boolean canCreateClones() {

		// "*" alone, or all of "api-*", "login-*" and "cli-*" together, grants every right;
		// otherwise the user needs every zapi in createClonesRole. availableZapis and
		// createClonesRole must be set first or this throws NullPointerException.
		if (this.availableZapis.contains("*"))
			return true;
		else if (this.availableZapis.contains("api-*")
				&& this.availableZapis.contains("login-*")
				&& this.availableZapis.contains("cli-*"))
			return true;
		else
			return this.availableZapis.containsAll(this.createClonesRole);
	}

	/**
	 * Set the zapis required to create new and clone existing volumes.
	 * 
	 * @param createStorageRole
	 *            Required zapis for creating new storage.
	 */
	public void setCreateStorageRole(Set<String> createStorageRole) {
		this.createStorageRole = createStorageRole;
	}

	/**
	 * Rights are cumulative: creating storage also requires the clone right, so the storage role
	 * only adds to the clone role.
	 */
	public boolean canCreateStorage() {

		if (this.availableZapis.contains("*"))
			return true;
		else if (this.availableZapis.contains("api-*")
				&& this.availableZapis.contains("login-*")
				&& this.availableZapis.contains("cli-*"))
			return true;
		else
			return this.canCreateClones()
					&& this.availableZapis.containsAll(this.createStorageRole);
	}

	/**
	 * Set the zapis required for modifying storage.
	 * 
	 * @param modifyStorageRole
	 *            Required zapis for modifying storage.
	 */
	public void setModifyStorageRole(Set<String> modifyStorageRole) {
		this.modifyStorageRole = modifyStorageRole;
	}

	/**
	 * Modify requires create storage, which in turn requires clone, so all three role sets must be
	 * set before calling.
	 */
	public boolean canModifyStorage() {

		if (this.availableZapis.contains("*"))
			return true;
		else if (this.availableZapis.contains("api-*")
				&& this.availableZapis.contains("login-*")
				&& this.availableZapis.contains("cli-*"))
			return true;
		else
			return this.canCreateStorage()
					&& this.availableZapis.containsAll(this.modifyStorageRole);
	}

	/**
	 * Set the zapis required to destroy storage.
	 * 
	 * @param destroyStorageRole
	 *            Required zapis for destroying storage.
	 */
	public void setDestroyStorageRole(Set<String> destroyStorageRole) {
		this.destroyStorageRole = destroyStorageRole;
	}

	/**
	 * Destroy sits at the top of the chain and requires clone, create and modify zapis as well as
	 * its own.
	 */
	public boolean canDestroyStorage() {

		if (this.availableZapis.contains("*"))
			return true;
		else if (this.availableZapis.contains("api-*")
				&& this.availableZapis.contains("login-*")
				&& this.availableZapis.contains("cli-*"))
			return true;
		else
			return this.canModifyStorage()
					&& this.availableZapis
							.containsAll(this.destroyStorageRole);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return this.locked;
	}

	// Override equals
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;

		Filer filer = (Filer) object;
		// If names are not equal, return false.
		if (!(this.getName().equals(filer.getName())))
			return false;
		// If serial numbers are not equal, return false.
		if (!(this.getSerialNumber().equals(filer.getSerialNumber())))
			return false;
		return true;
	}

	// Override hashcode
	public int hashCode() {
		int PRIME = 101;
		int result = 0; // initialize result
		result = PRIME * result + this.getName().hashCode();
		return result;
	}

	@Override
	public int compareTo(Filer o) {
		return this.getName().compareTo(o.getName());
	}

	public void setFcpAvailable(boolean fcpAvailable) {
		this.fcpAvailable = fcpAvailable;
	}

	/**
	 * Returns whether FCP is available for this filer.
	 * @return true or false
	 */
	public boolean isFcpAvailable() {
		return fcpAvailable;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder("Filer: ");
		builder.append(" Name= " + this.getName());
		builder.append(",IP Address= " + this.getIpAddress());
		return builder.toString();
	}
}
