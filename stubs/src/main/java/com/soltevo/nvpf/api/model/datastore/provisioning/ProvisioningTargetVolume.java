// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class ProvisioningTargetVolume implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private double freeSpaceInMB;
    private double sizeAvailable;
    private double sizeTotal;
    private boolean thinProvisioned;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getFreeSpaceInMB() {
        return freeSpaceInMB;
    }

    public void setFreeSpaceInMB(double freeSpaceInMB) {
        this.freeSpaceInMB = freeSpaceInMB;
    }

    public double getSizeAvailable() {
        return sizeAvailable;
    }

    public void setSizeAvailable(double sizeAvailable) {
        this.sizeAvailable = sizeAvailable;
    }

    public double getSizeTotal() {
        return sizeTotal;
    }

    public void setSizeTotal(double sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public boolean isThinProvisioned() {
        return thinProvisioned;
    }

    public void setThinProvisioned(boolean thinProvisioned) {
        this.thinProvisioned = thinProvisioned;
    }

    /** Most free space first. */
    public static final java.util.Comparator<ProvisioningTargetVolume> freeSpaceComparator =
            (a, b) -> Double.compare(b.getFreeSpaceInMB(), a.getFreeSpaceInMB());
}
