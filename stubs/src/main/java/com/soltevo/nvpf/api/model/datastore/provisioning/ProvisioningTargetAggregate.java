// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class ProvisioningTargetAggregate implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private double freeSpaceInMB;
    private java.util.Set<ProvisioningMessage> errors;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getFreeSpaceInMB() {
        return freeSpaceInMB;
    }

    public void setFreeSpaceInMB(double freeSpaceInMB) {
        this.freeSpaceInMB = freeSpaceInMB;
    }

    public java.util.Set<ProvisioningMessage> getErrors() {
        return errors;
    }

    public void setErrors(java.util.Set<ProvisioningMessage> errors) {
        this.errors = errors;
    }

    /** Most free space first. */
    public static final java.util.Comparator<ProvisioningTargetAggregate> freeSpaceComparator =
            (a, b) -> Double.compare(b.getFreeSpaceInMB(), a.getFreeSpaceInMB());

    @Override
    public String toString() {
        return "ProvisioningTargetAggregate[" + name + ", " + type + ", free " + freeSpaceInMB + " MB, errors " + errors + "]";
    }
}
