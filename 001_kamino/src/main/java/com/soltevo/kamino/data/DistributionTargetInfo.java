package com.soltevo.kamino.data;

import com.soltevo.offtap.data.NtapSnapMirrorSchedule;

import java.util.HashSet;
import java.util.Set;

/**
 * DistributionTargetInfo represents a destination volume of a distribution source.
 */
public class DistributionTargetInfo extends DistributionInfo implements Comparable<DistributionTargetInfo>
{
    private static final long serialVersionUID = -2224853545542873022L;
    
    /**
     * Appended to the datastore volume name to build the SnapMirror volume name, for example
     * "vol1" gives "vol1_distribution".
     */
    private static final String FLEX_VOL_NAME_SUFFIX = "_distribution";
    
	// The volume schedule information for a SnapMirror relationship
	private NtapSnapMirrorSchedule schedule;
	
	private String destinationMor;
	
	private String aggrName;
	
	/**
	 * Starts out empty rather than null, but setNetworkMapping may still replace it with null.
	 */
	private Set<DistributionNetworkMapping> networkMapping = new HashSet<DistributionNetworkMapping>();
	
    public DistributionTargetInfo() {
    }
    
    public DistributionTargetInfo(VMWareSession vmwareSession, String datastoreName, String datastoreURL, ProvisioningController controller,
            String datastoreVolumeName, NtapSnapMirrorSchedule schedule, String destinationMor)
    {
        super(vmwareSession, controller, datastoreVolumeName);
        this.schedule = schedule;
        this.destinationMor = destinationMor;
    }
    
    public Set<DistributionNetworkMapping> getNetworkMapping()
    {
    	return this.networkMapping;
    }
    
    public void setNetworkMapping(Set<DistributionNetworkMapping> mappings)
    {
    	this.networkMapping = mappings;
    }
    
	public String getSnapMirrorVolumeName() {
		return this.getDatastoreVolumeName()+FLEX_VOL_NAME_SUFFIX;
	}
	/**
	 * @return the destinationMor
	 */
	public String getDestinationMor() {
		return destinationMor;
	}

	/**
	 * @param destinationMor the destinationMor to set
	 */
	public void setDestinationMor(String destinationMor) {
		this.destinationMor = destinationMor;
	}

	/**
	 * Sets the volume schedule information
	 * @param schedule volume schedule information
	 */
	public void setSchedule(NtapSnapMirrorSchedule schedule)
	{
		this.schedule = schedule;
	}
	
	/**
	 * Returns the volume schedule information
	 * @return volume schedule information
	 */
	public NtapSnapMirrorSchedule getSchedule()
	{
		return this.schedule;
	}   
	
	/**
	 * Returns the aggregate name for this target
	 * @return aggregate name
	 */
	public String getAggrName()
	{
	    return this.aggrName;
	}
	
	/**
	 * Sets the aggregate name for this target
	 * @param aggrName aggregate name
	 */
	public void setAggrName(String aggrName)
	{
	    this.aggrName = aggrName;
	}
	
	/**
     * Returns whether or not this is a source or target
     * @return source is true, false otherwise
     */
    public boolean isSource()
    {
        return false;
    }    
    
    /**
     * isSource is always false here, so the host is always the controller name and never its IP
     * address, for example "ctrl1:vol1_distribution".
     */
    public String getLocation() {
    	String host;
        if(this.isSource()) {
            host = this.controller.getIpAddress();
        } else
            host = this.controller.getName();
        
        return host + ":" + this.getSnapMirrorVolumeName();
    }
    
    /**
     * Orders targets by datastore volume name, while equals compares the full location, so the two
     * can disagree.
     */
    public int compareTo(DistributionTargetInfo other)
    {
        return this.getDatastoreVolumeName().compareTo(other.getDatastoreVolumeName());
    }
    
    /**
     * Targets with the same controller name and volume are equal whatever their schedule or
     * network mapping; hashCode is not overridden here.
     */
    public boolean equals(Object obj) {
        boolean eq = false;
        
        if(this == obj)
            eq = true;
        else if(obj instanceof DistributionTargetInfo) {
            DistributionTargetInfo other = (DistributionTargetInfo)obj;
            eq = this.getLocation().equals(other.getLocation());
        }
        
        return eq;
    }
    
    public String toString() {
        return "DistributionTargetInfo [id=" + this.getId() + ", location=" + this.getLocation() + ", vmwareSession=" + this.vmwareSession + "]";
    }
}
