package com.soltevo.kamino.data;

import java.util.HashSet;
import java.util.Set;

/**
 * DistributionSourceInfo represents a source volume for a datastore and the set of
 * targets it is distributed to.  Refer to DistributionTargetInfo for the targets.
 */
public class DistributionSourceInfo extends DistributionInfo implements Comparable<DistributionSourceInfo>
{
    private static final long serialVersionUID = 4457253896598573108L;
    
    // The set of targets belonging to this source
    private Set<DistributionTargetInfo> targets;
    
    // The datastore of this source
    private Datastore ds;
    
    /**
     * Default constructor
     */
    public DistributionSourceInfo() {
        // Starts with an empty set, so getTargets is never null for an object built this way.
        targets = new HashSet<DistributionTargetInfo>();
    }
    
    public DistributionSourceInfo(VMWareSession vmwareSession, ProvisioningController controller, Datastore ds, String datastoreVolumeName) {
        super(vmwareSession, controller, datastoreVolumeName);
        this.targets = new HashSet<DistributionTargetInfo>();
        this.ds = ds;
    }

    /**
     * Returns the set of targets associated with this source
     * @return set of targets
     */
    public Set<DistributionTargetInfo> getTargets()
    {
        return this.targets;
    }
    
    public void setTargets(Set<DistributionTargetInfo> targets)
    {
        this.targets = targets;
    }
    
    /**
     * Returns whether or not this is a source or target
     * @return source is true, false otherwise
     */
    public boolean isSource()
    {
        return true;
    }
    
    /**
     * Returns the datastore that was selected for the source
     * @return the selected datastore
     */
    public Datastore getDatastore()
    {
        return this.ds;
    }
    
    /**
     * Returns the name of the datastore that was selected for the source
     * @return name that was selected for the source
     */
    public String getDatastoreName()
    {
        // Throws NullPointerException when no datastore is set, as after the default constructor;
        // compareTo depends on this too.
        return this.ds.getName();
    }
    
    /**
     * Orders sources by datastore name, which can disagree with equals, since equals compares
     * location instead.
     */
    public int compareTo(DistributionSourceInfo other)
    {
        return this.getDatastoreName().compareTo(other.getDatastoreName());
    }
    
    /**
     * Equality goes by location only and hashCode is not overridden here, so equal sources may
     * still sit apart in a hash set.
     */
    public boolean equals(Object obj) {
        boolean eq = false;
        
        if(this == obj)
            eq = true;
        else if(obj instanceof DistributionSourceInfo) {
            DistributionSourceInfo other = (DistributionSourceInfo)obj;
            eq = this.getLocation().equals(other.getLocation());
        }
        
        return eq;
    }
    
    public String toString() {
        return "DistributionSourceInfo [id=" + this.getId() + ", location=" + this.getLocation() + ", datastore=" + this.ds + ", vmwareSession=" + this.vmwareSession + "]";
    }
}
