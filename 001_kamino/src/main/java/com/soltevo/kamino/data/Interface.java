/*
 * Describes a host network interface: its address, network, device name and whether iSCSI is
 * enabled. Identity comes from address and device alone, used by both equals and hashCode, so two
 * entries for the same device and address match even when their network or iSCSI flag differ.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public class Interface implements Serializable {

    private static final long serialVersionUID = 8429115489822834087L;

    private String address;
    private String network;
    private String dev;
    private boolean iScsiEnabled;
    private String displayName;

    public Interface() {
    }

    public Interface(String address, String network, String dev, boolean iScsiEnabled) {
        this.address = address;
        this.network = network;
        this.dev = dev;
        this.displayName = dev + " - " + address;
        this.iScsiEnabled = iScsiEnabled;
    }

    public boolean iScsiEnabled() {
        return iScsiEnabled;
    }

    public void setIscsiEnabled(boolean iScsiEnabled) {
        this.iScsiEnabled = iScsiEnabled;
    }

    public String getAddress() {
        return address;
    }

    public String getNetwork() {
        return network;
    }

    public String getDev() {
        return dev;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        Interface intf = (Interface) object;

        if (!getAddress().equals(intf.getAddress())) {
            return false;
        }

        if (!getDev().equals(intf.getDev())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 101;
        int result = 0;
        // The result is 101 * address hash + device hash, covering the same two fields that equals
        // compares.
        result = PRIME * result + getAddress().hashCode();
        result = PRIME * result + getDev().hashCode();
        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("Interface::::");
        builder.append("Name: " + this.getAddress());
        builder.append(" Dev: " + this.getDev());
        builder.append("\n");
        return builder.toString();
    }
}
