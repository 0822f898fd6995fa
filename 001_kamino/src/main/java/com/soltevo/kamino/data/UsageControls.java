/*
 * Holds the allow-lists of aggregate, volume and interface names for one controller, plus a lock
 * flag. ProvisioningController intersects its model's aggregate and interface names with these
 * sets only when a set is non-empty, so an empty set means no restriction. The sets are shared by
 * reference: getters return the live set and setters store the caller's set without copying. As a
 * result, changes made through either side show up in equals and hashCode.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class UsageControls implements Serializable {

    private static final long serialVersionUID = 4347752834661971744L;

    /**
     * The sets start out empty rather than null, but the setters accept null, and equals and
     * hashCode allow for that case.
     */
    private Set<String> usableAggregateNames = new HashSet<String>();
    private Set<String> usableVolumeNames = new HashSet<String>();
    private Set<String> usableInterfaceNames = new HashSet<String>();
    private boolean locked = false;

    /**
     * @return the usableAggregateNames
     */
    public Set<String> getUsableAggregateNames() {
        // Returns the live set, so a caller's edits change this object and its hash code. Mutating
        // an instance that is already a key in a hash-based collection leaves it under the wrong
        // hash.
        return usableAggregateNames;
    }

    /**
     * @param usableAggregateNames the usableAggregateNames to set
     */
    public void setUsableAggregateNames(Set<String> usableAggregateNames) {
        this.usableAggregateNames = usableAggregateNames;
    }

    /**
     * @return the usableVolumeNames
     */
    public Set<String> getUsableVolumeNames() {
        return usableVolumeNames;
    }

    /**
     * @param usableVolumeNames the usableVolumeNames to set
     */
    public void setUsableVolumeNames(Set<String> usableVolumeNames) {
        this.usableVolumeNames = usableVolumeNames;
    }

    /**
     * @return the interfaceNames
     */
    public Set<String> getUsableInterfaceNames() {
        return usableInterfaceNames;
    }

    /**
     * @param interfaceNames the interfaceNames to set
     */
    public void setUsableInterfaceNames(Set<String> interfaceNames) {
        this.usableInterfaceNames = interfaceNames;
    }

    /**
     * @return the locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * @param locked the lockable to set
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The locked flag is left out, so two instances that differ only in locked print the same.
        return "UsageControls -- \n" +
            "Interfaces: " + this.usableInterfaceNames + " \n" +
            "Volumes: " + this.usableVolumeNames + " \n" +
            "Aggregates: " + this.usableAggregateNames;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (locked ? 1231 : 1237);
        result = prime * result + ((usableAggregateNames == null) ? 0 : usableAggregateNames.hashCode());
        result = prime * result + ((usableInterfaceNames == null) ? 0 : usableInterfaceNames.hashCode());
        result = prime * result + ((usableVolumeNames == null) ? 0 : usableVolumeNames.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof UsageControls)) {
            return false;
        }
        UsageControls other = (UsageControls) obj;
        // The boolean is compared before the sets because the check is cheap.
        if (locked != other.locked) {
            return false;
        }
        // Two null sets count as equal, while a null set never equals a non-null one, even an
        // empty one.
        if (usableAggregateNames == null) {
            if (other.usableAggregateNames != null) {
                return false;
            }
        } else if (!usableAggregateNames.equals(other.usableAggregateNames)) {
            return false;
        }
        if (usableInterfaceNames == null) {
            if (other.usableInterfaceNames != null) {
                return false;
            }
        } else if (!usableInterfaceNames.equals(other.usableInterfaceNames)) {
            return false;
        }
        if (usableVolumeNames == null) {
            if (other.usableVolumeNames != null) {
                return false;
            }
        } else if (!usableVolumeNames.equals(other.usableVolumeNames)) {
            return false;
        }
        return true;
    }
}
