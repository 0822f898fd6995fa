// Stand-in for the controller library's volume creation spec: called members only.
package com.soltevo.offtap;

/** What volume-create needs: name, aggregate, size in MB, space guarantee and security style. */
public class NtapVolumeSpec {
    private final String name;
    private final String aggregate;
    private final int sizeInMB;
    private final SpaceReserve spaceReserve;
    private final SecurityStyle securityStyle;

    private NtapVolumeSpec(Builder builder) {
        this.name = builder.name;
        this.aggregate = builder.aggregate;
        this.sizeInMB = builder.sizeInMB;
        this.spaceReserve = builder.spaceReserve;
        this.securityStyle = builder.securityStyle;
    }

    public String getName() {
        return name;
    }

    public String getAggregate() {
        return aggregate;
    }

    public int getSizeInMB() {
        return sizeInMB;
    }

    public SpaceReserve getSpaceReserve() {
        return spaceReserve;
    }

    public SecurityStyle getSecurityStyle() {
        return securityStyle;
    }

    public static class Builder {
        private final String name;
        private final String aggregate;
        private final int sizeInMB;
        private SpaceReserve spaceReserve = SpaceReserve.volume;
        private SecurityStyle securityStyle = SecurityStyle.unix;

        public Builder(String name, String aggregate, int sizeInMB) {
            this.name = name;
            this.aggregate = aggregate;
            this.sizeInMB = sizeInMB;
        }

        public Builder spaceReserve(SpaceReserve spaceReserve) {
            this.spaceReserve = spaceReserve;
            return this;
        }

        public Builder securityStyle(SecurityStyle securityStyle) {
            this.securityStyle = securityStyle;
            return this;
        }

        public NtapVolumeSpec build() {
            return new NtapVolumeSpec(this);
        }
    }
}
