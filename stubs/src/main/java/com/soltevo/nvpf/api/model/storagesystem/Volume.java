// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.storagesystem;

import java.io.Serializable;

public class Volume implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String containingAggregate;
    private long sizeTotal;
    private long sizeUsed;
    private long sizeAvailable;
    private boolean thinProvisioned;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContainingAggregate() {
        return containingAggregate;
    }

    public void setContainingAggregate(String containingAggregate) {
        this.containingAggregate = containingAggregate;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public void setSizeTotal(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public long getSizeUsed() {
        return sizeUsed;
    }

    public void setSizeUsed(long sizeUsed) {
        this.sizeUsed = sizeUsed;
    }

    public long getSizeAvailable() {
        return sizeAvailable;
    }

    public void setSizeAvailable(long sizeAvailable) {
        this.sizeAvailable = sizeAvailable;
    }

    public boolean isThinProvisioned() {
        return thinProvisioned;
    }

    public void setThinProvisioned(boolean thinProvisioned) {
        this.thinProvisioned = thinProvisioned;
    }
}
