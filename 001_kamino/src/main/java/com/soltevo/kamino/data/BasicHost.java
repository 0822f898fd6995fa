package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * The Class BasicHost.
 */
public class BasicHost implements Serializable {
    
    /** The healthy. */
    private boolean healthy;
    
    /** The nfs supported. */
    private boolean nfsSupported;
    
    /** The iscsi supported. */
    private boolean iscsiSupported;
    
    /** The fcp supported. */
    private boolean fcpSupported;
    
    /** The max nfs datastores. */
    private int maxNfsDatastores;
    
    /** The max vmfs datastores. */
    private int maxVmfsDatastores;
    
    /** The nfs datastores. */
    private int nfsDatastores;
    
    /** The vmfs datastores. */
    private int vmfsDatastores;
    
    /** The moref. */
    private String moref;
    
    /** The Un healthy Host Reason. */
    private String unHealthyHostReason;

    /**
     * Checks if is healthy.
     *
     * @return true, if is healthy
     */
    public boolean isHealthy() {
        // Only as current as whatever last called setHealthy; nothing here recomputes it.
        return healthy;
    }

    /**
     * Sets the healthy.
     *
     * @param healthy the new healthy
     */
    public void setHealthy(boolean healthy) {
        this.healthy = healthy;
    }

    /**
     * Checks if is nfs supported.
     *
     * @return true, if is nfs supported
     */
    public boolean isNfsSupported() {
        return nfsSupported;
    }

    /**
     * Sets the nfs supported.
     *
     * @param nfsSupported the new nfs supported
     */
    public void setNfsSupported(boolean nfsSupported) {
        this.nfsSupported = nfsSupported;
    }

    /**
     * Checks if is iscsi supported.
     *
     * @return true, if is iscsi supported
     */
    public boolean isIscsiSupported() {
        return iscsiSupported;
    }

    /**
     * Sets the iscsi supported.
     *
     * @param iscsiSupported the new iscsi supported
     */
    public void setIscsiSupported(boolean iscsiSupported) {
        this.iscsiSupported = iscsiSupported;
    }

    /**
     * Checks if is fcp supported.
     *
     * @return true, if is fcp supported
     */
    public boolean isFcpSupported() {
        return fcpSupported;
    }

    /**
     * Sets the fcp supported.
     *
     * @param fcpSupported the new fcp supported
     */
    public void setFcpSupported(boolean fcpSupported) {
        this.fcpSupported = fcpSupported;
    }

    /**
     * Gets the max nfs datastores.
     *
     * @return the max nfs datastores
     */
    public int getMaxNfsDatastores() {
        return maxNfsDatastores;
    }

    /**
     * Sets the max nfs datastores.
     *
     * @param maxNfsDatastores the new max nfs datastores
     */
    public void setMaxNfsDatastores(int maxNfsDatastores) {
        this.maxNfsDatastores = maxNfsDatastores;
    }

    /**
     * Gets the max vmfs datastores.
     *
     * @return the max vmfs datastores
     */
    public int getMaxVmfsDatastores() {
        return maxVmfsDatastores;
    }

    /**
     * Sets the max vmfs datastores.
     *
     * @param maxVmfsDatastores the new max vmfs datastores
     */
    public void setMaxVmfsDatastores(int maxVmfsDatastores) {
        this.maxVmfsDatastores = maxVmfsDatastores;
    }

    /**
     * Gets the nfs datastores.
     *
     * @return the nfs datastores
     */
    public int getNfsDatastores() {
        return nfsDatastores;
    }

    /**
     * Sets the nfs datastores.
     *
     * @param nfsDatastores the new nfs datastores
     */
    public void setNfsDatastores(int nfsDatastores) {
        this.nfsDatastores = nfsDatastores;
    }

    /**
     * Gets the vmfs datastores.
     *
     * @return the vmfs datastores
     */
    public int getVmfsDatastores() {
        return vmfsDatastores;
    }

    /**
     * Sets the vmfs datastores.
     *
     * @param vmfsDatastores the new vmfs datastores
     */
    public void setVmfsDatastores(int vmfsDatastores) {
        this.vmfsDatastores = vmfsDatastores;
    }

    /**
     * Gets the moref.
     *
     * @return the moref
     */
    public String getMoref() {
        return moref;
    }

    /**
     * Sets the moref.
     *
     * @param moref the new moref
     */
    public void setMoref(String moref) {
        // Also the value toString returns, so this text is what a host shows as in logs and string
        // joins.
        this.moref = moref;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns the moref alone, which is null when no moref has been set.
        return moref;
    }

    /**
     * Returns the reason why a host is not healthy.
     * 
     * @return the reason why the host is not healthy
     */
	public String getUnHealthyHostReason() {
		// Kept separate from the healthy flag; nothing here clears it when healthy is set back to
		// true.
		return unHealthyHostReason;
	}

	/**
	 * Sets the reason why a host is not healthy.
	 * 
	 * @param unHealthyHostReason the reason why the host is not healthy
	 */
	public void setUnHealthyHostReason(String unHealthyHostReason) {
		this.unHealthyHostReason = unHealthyHostReason;
	}
}
