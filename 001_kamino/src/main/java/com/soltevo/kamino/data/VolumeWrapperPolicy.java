/*
 * Holds the settings that control volume wrapping for clones: whether to create a wrapper, reserve
 * volume space, thin-provision volume clones and delete the volume on the last LUN, plus an
 * integer buffer. Fresh instances start with only thin provisioning on and a buffer of 5. Two
 * policies are equal when all five settings match, so instances can be compared and used as keys.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public class VolumeWrapperPolicy implements Serializable
{
    private static final long serialVersionUID = 6197054937808916886L;
    /**
     * These initializers are the defaults that any new policy carries until setters change them.
     */
    private boolean createVolumeWrapper = false;
    private boolean reserveVolumeSpace = false;
    private boolean thinProvisionVolumeClones = true;
    private boolean deleteVolumeIfLastLun = false;
    /**
     * Kept as a plain int with no bounds check in its setter.
     */
    private int volumeWrapperBuffer = 5;

    public boolean isCreateVolumeWrapper()
    {
        return createVolumeWrapper;
    }

    public void setCreateVolumeWrapper(boolean createVolumeWrapper)
    {
        this.createVolumeWrapper = createVolumeWrapper;
    }

    public boolean isReserveVolumeSpace()
    {
        return reserveVolumeSpace;
    }

    public void setReserveVolumeSpace(boolean reserveVolumeSpace)
    {
        this.reserveVolumeSpace = reserveVolumeSpace;
    }

    public boolean isThinProvisionVolumeClones()
    {
        return thinProvisionVolumeClones;
    }

    public void setThinProvisionVolumeClones(boolean thinProvisionVolumeClones)
    {
        this.thinProvisionVolumeClones = thinProvisionVolumeClones;
    }

    public boolean isDeleteVolumeIfLastLun()
    {
        return deleteVolumeIfLastLun;
    }

    public void setDeleteVolumeIfLastLun(boolean deleteVolumeIfLastLun)
    {
        this.deleteVolumeIfLastLun = deleteVolumeIfLastLun;
    }

    public int getVolumeWrapperBuffer()
    {
        return volumeWrapperBuffer;
    }

    public void setVolumeWrapperBuffer(int volumeWrapperBuffer)
    {
        this.volumeWrapperBuffer = volumeWrapperBuffer;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each boolean contributes 1231 for true and 1237 for false, folded in with the prime 31,
        // in the same order as the comparisons in equals.
        result = prime * result + (createVolumeWrapper ? 1231 : 1237);
        result = prime * result + (deleteVolumeIfLastLun ? 1231 : 1237);
        result = prime * result + (reserveVolumeSpace ? 1231 : 1237);
        result = prime * result + (thinProvisionVolumeClones ? 1231 : 1237);
        result = prime * result + (int)(volumeWrapperBuffer ^ (volumeWrapperBuffer >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than a class comparison, so a subclass instance with the same
        // five values also compares equal.
        if (!(obj instanceof VolumeWrapperPolicy))
            return false;
        VolumeWrapperPolicy other = (VolumeWrapperPolicy)obj;
        if (createVolumeWrapper != other.createVolumeWrapper)
            return false;
        if (deleteVolumeIfLastLun != other.deleteVolumeIfLastLun)
            return false;
        if (reserveVolumeSpace != other.reserveVolumeSpace)
            return false;
        if (thinProvisionVolumeClones != other.thinProvisionVolumeClones)
            return false;
        // Every one of the five fields must match for equality, so adding a field means updating
        // both this method and hashCode.
        if (volumeWrapperBuffer != other.volumeWrapperBuffer)
            return false;
        return true;
    }
}
