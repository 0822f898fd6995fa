// Stand-in for the controller library's LUN bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;

/** One LUN; sizes are in bytes. */
public class NtapLun implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private String volumeName;
    private long totalSize;
    private long usedSize;
    private long maxResizeSize;
    private boolean spaceReserve;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The last element of the path. */
    public String getName() {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public double getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public double getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(long usedSize) {
        this.usedSize = usedSize;
    }

    public long getMaxResizeSize() {
        return maxResizeSize;
    }

    public void setMaxResizeSize(long maxResizeSize) {
        this.maxResizeSize = maxResizeSize;
    }

    public boolean isSpaceReserve() {
        return spaceReserve;
    }

    public void setSpaceReserve(boolean spaceReserve) {
        this.spaceReserve = spaceReserve;
    }

    @Override
    public String toString() {
        return "NtapLun [" + path + ", size=" + totalSize + "]";
    }
}
