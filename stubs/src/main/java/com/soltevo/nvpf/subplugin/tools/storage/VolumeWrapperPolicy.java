// Stand-in for the hosting framework's volume-wrapper policy: called members only.
package com.soltevo.nvpf.subplugin.tools.storage;

/** How LUNs of a controller are wrapped in volumes. */
public class VolumeWrapperPolicy {
    private boolean createVolumeWrapper;
    private boolean deleteVolumeIfLastLun;
    private boolean reserveVolumeSpace;
    private boolean thinProvisionVolumeClones;
    private int volumeWrapperBuffer;

    public boolean isCreateVolumeWrapper() {
        return createVolumeWrapper;
    }

    public void setCreateVolumeWrapper(boolean createVolumeWrapper) {
        this.createVolumeWrapper = createVolumeWrapper;
    }

    public boolean isDeleteVolumeIfLastLun() {
        return deleteVolumeIfLastLun;
    }

    public void setDeleteVolumeIfLastLun(boolean deleteVolumeIfLastLun) {
        this.deleteVolumeIfLastLun = deleteVolumeIfLastLun;
    }

    public boolean isReserveVolumeSpace() {
        return reserveVolumeSpace;
    }

    public void setReserveVolumeSpace(boolean reserveVolumeSpace) {
        this.reserveVolumeSpace = reserveVolumeSpace;
    }

    public boolean isThinProvisionVolumeClones() {
        return thinProvisionVolumeClones;
    }

    public void setThinProvisionVolumeClones(boolean thinProvisionVolumeClones) {
        this.thinProvisionVolumeClones = thinProvisionVolumeClones;
    }

    public int getVolumeWrapperBuffer() {
        return volumeWrapperBuffer;
    }

    public void setVolumeWrapperBuffer(int volumeWrapperBuffer) {
        this.volumeWrapperBuffer = volumeWrapperBuffer;
    }

    @Override
    public String toString() {
        return "VolumeWrapperPolicy[create=" + createVolumeWrapper + ", deleteIfLastLun=" + deleteVolumeIfLastLun
                + ", reserveSpace=" + reserveVolumeSpace + ", thinClones=" + thinProvisionVolumeClones + ", buffer="
                + volumeWrapperBuffer + "]";
    }
}
