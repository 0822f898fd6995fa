package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * Enum to help in dealing with various sizes
 * 
 */
public enum Size implements Serializable {

    //@formatter:off
    BYTE(0), 
    KILOBYTE(1), 
    MEGABYTE(2), 
    GIGABYTE(3), 
    TERABYTE(4), 
    PETABYTE(5), 
    EXABYTE(6), 
    ZETTABYTE(7), 
    YOTTABYTE(8), 
    BRONTOBYTE(9), 
    /**
     * Each step is a factor of 1024: GIGABYTE is 1024^3 = 1073741824 bytes.
     */
    GEOPBYTE(10); // NB...You need a new storage array if you are about to use this measurement ;) 
 
    //@formatter:on

    private long base = 1024L;
    private double sizeInBytes;

    Size(int exponent) {
        // Stored as a double, so the larger units are approximate, not exact integers.
        sizeInBytes = (double) Math.pow(base, exponent);
    }

    public double getBytes() {
        return this.sizeInBytes;
    }

    public static double convert(double value, Size from, Size to) {
        // Example: convert(2048, MEGABYTE, GIGABYTE) = 2048 * (1024^2 / 1024^3) = 2.0.
        return value * (from.getBytes() / to.getBytes());
    }

    public static double convert(int value, Size from, Size to) {
        return Size.convert(Integer.valueOf(value).doubleValue(), from, to);
    }
}
