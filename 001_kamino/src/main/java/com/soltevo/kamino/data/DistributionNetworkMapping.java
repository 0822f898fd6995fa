/*
 * Pairs a source network with a destination network as one serializable mapping. equals and
 * hashCode both use the two networks, with null treated as a value of its own, so a hash set keeps
 * one entry per distinct pair.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public class DistributionNetworkMapping implements Serializable {

    private static final long serialVersionUID = -7556241639809004250L;

    private NetworkInfo sourceNetwork;
    private NetworkInfo destinationNetwork;

    public void setSourceNetwork(NetworkInfo network) {
        this.sourceNetwork = network;
    }

    public NetworkInfo getSourceNetwork() {
        return sourceNetwork;
    }

    public void setDestinationNetwork(NetworkInfo network) {
        this.destinationNetwork = network;
    }

    public NetworkInfo getDestinationNetwork() {
        return destinationNetwork;
    }

    @Override
    public int hashCode() {
       final int prime = 31;
       int result = 1;
       // The hash starts from 1 and folds in destination, then source, with null as 0: a mapping
       // with both networks null hashes to 31 * 31 = 961.
       result = prime * result + ((destinationNetwork == null) ? 0 : destinationNetwork.hashCode());
       result = prime * result + ((sourceNetwork == null) ? 0 : sourceNetwork.hashCode());
       return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof rather than a class check lets a subclass instance equal a plain mapping that
        // has the same two networks.
        if (!(obj instanceof DistributionNetworkMapping))
            return false;
        DistributionNetworkMapping other = (DistributionNetworkMapping) obj;
        if (destinationNetwork == null) {
           if (other.destinationNetwork != null)
               return false;
        } else if (!destinationNetwork.equals(other.destinationNetwork))
            return false;
        if (sourceNetwork == null) {
           if (other.sourceNetwork != null)
               return false;
        } else if (!sourceNetwork.equals(other.sourceNetwork))
            return false;
        return true;
    }

    public String toString() {
        return "DistributionNetworkMapping [sourceNetwork=" + sourceNetwork + ", destinationNetwork=" + destinationNetwork + "]";
	}
}
