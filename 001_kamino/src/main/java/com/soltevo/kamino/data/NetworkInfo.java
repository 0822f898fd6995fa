/*
 * Holds one vCenter network as a name and a moref string, filled through setters after the
 * implicit no-argument constructor; nothing checks either value, so both may stay null.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * A vCenter network: its name and its moref written as "type:value". Equal by both, so the same
 * network seen on several hosts counts once.
 */
public class NetworkInfo implements Serializable {

    private static final long serialVersionUID = 2664319520093735028L;

    private String networkName;
    private String networkMoref;

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkMoref() {
        return networkMoref;
    }

    public void setNetworkMoref(String networkMoref) {
        this.networkMoref = networkMoref;
    }

    /**
     * Hashes the same two fields that equals compares, each null-safe with null counting as 0, so
     * equal objects always land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((networkMoref == null) ? 0 : networkMoref.hashCode());
        result = prime * result + ((networkName == null) ? 0 : networkName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof NetworkInfo))
            return false;
        NetworkInfo other = (NetworkInfo) obj;
        // Both fields must match, with two nulls counting as equal; the check is instanceof rather
        // than getClass, so a subclass instance can equal a NetworkInfo.
        return (networkMoref == null ? other.networkMoref == null : networkMoref.equals(other.networkMoref))
                && (networkName == null ? other.networkName == null : networkName.equals(other.networkName));
    }

    @Override
    public String toString() {
        return "NetworkInfo [networkName=" + networkName + ", networkMoref=" + networkMoref + "]";
    }
}
