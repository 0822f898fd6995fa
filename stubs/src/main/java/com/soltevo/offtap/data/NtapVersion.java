// Stand-in for the controller library's OS version value: called members only.
package com.soltevo.offtap.data;

/** An OS version generation.major.minor, ordered numerically. */
public class NtapVersion implements Comparable<NtapVersion> {
    /** First release where deduplication needs no licence. */
    private static final NtapVersion SN = new NtapVersion(7, 3, 0);

    private final int generation;
    private final int major;
    private final int minor;

    public NtapVersion(int generation, int major, int minor) {
        this.generation = generation;
        this.major = major;
        this.minor = minor;
    }

    /** The version the controller reported at discovery. */
    public static NtapVersion create(NtapController controller) {
        return new NtapVersion(controller.getVersionGenerationNumber(), controller.getVersionMajorNumber(),
                controller.getVersionMinorNumber());
    }

    public boolean atLeastSN() {
        return compareTo(SN) >= 0;
    }

    @Override
    public int compareTo(NtapVersion other) {
        if (generation != other.generation) {
            return Integer.compare(generation, other.generation);
        }
        if (major != other.major) {
            return Integer.compare(major, other.major);
        }
        return Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NtapVersion && compareTo((NtapVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        return (generation * 100 + major) * 100 + minor;
    }

    @Override
    public String toString() {
        return generation + "." + major + "." + minor;
    }
}
