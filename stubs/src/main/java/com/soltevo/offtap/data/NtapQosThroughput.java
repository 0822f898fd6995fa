// Stand-in for the controller library's QoS throughput bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;

/** A throughput limit: a value and its unit, written the way QoS policy groups take it. */
public class NtapQosThroughput implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Unit {
        IOPS("iops"), KBPS("KB/s"), MBPS("MB/s"), GBPS("GB/s");

        private final String suffix;

        Unit(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    private final double value;
    private final Unit unit;

    public NtapQosThroughput(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    /** E.g. "1000iops" or "100MB/s". */
    @Override
    public String toString() {
        return Math.round(value) + unit.getSuffix();
    }
}
