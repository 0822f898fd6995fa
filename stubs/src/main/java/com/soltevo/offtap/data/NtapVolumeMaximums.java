// Stand-in for the controller library's volume size limits bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;

/** Largest fully provisioned volume a controller allows, in bytes, overall and per aggregate kind. */
public class NtapVolumeMaximums implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long maxDenseVolumeSize;
    private final long maxDenseVolumeSize32Bit;

    public NtapVolumeMaximums(long maxDenseVolumeSize, long maxDenseVolumeSize32Bit) {
        this.maxDenseVolumeSize = maxDenseVolumeSize;
        this.maxDenseVolumeSize32Bit = maxDenseVolumeSize32Bit;
    }

    public double getMaxDenseVolumeSize() {
        return maxDenseVolumeSize;
    }

    /** The limit for a volume on that aggregate: 32-bit aggregates have their own, lower one. */
    public double getMaxDenseVolumeSize(NtapAggregate aggregate) {
        if (aggregate != null && "32_bit".equals(aggregate.getBlockType()) && maxDenseVolumeSize32Bit > 0) {
            return Math.min(maxDenseVolumeSize, maxDenseVolumeSize32Bit);
        }
        return maxDenseVolumeSize;
    }

    @Override
    public String toString() {
        return "NtapVolumeMaximums [" + maxDenseVolumeSize + ", 32-bit " + maxDenseVolumeSize32Bit + "]";
    }
}
