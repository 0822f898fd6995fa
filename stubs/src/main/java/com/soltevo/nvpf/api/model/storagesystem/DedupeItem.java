// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.storagesystem;

import java.io.Serializable;

public class DedupeItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int type;
    private double total;
    private double used;
    private double available;
    private double saved;
    private double percentSaved;
    private java.util.List<DedupeItem> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getUsed() {
        return used;
    }

    public void setUsed(double used) {
        this.used = used;
    }

    public double getAvailable() {
        return available;
    }

    public void setAvailable(double available) {
        this.available = available;
    }

    public double getSaved() {
        return saved;
    }

    public void setSaved(double saved) {
        this.saved = saved;
    }

    public double getPercentSaved() {
        return percentSaved;
    }

    public void setPercentSaved(double percentSaved) {
        this.percentSaved = percentSaved;
    }

    public java.util.List<DedupeItem> getChildren() {
        return children;
    }

    public void setChildren(java.util.List<DedupeItem> children) {
        this.children = children;
    }

    public void add(DedupeItem child) {
        if (children == null) {
            children = new java.util.ArrayList<DedupeItem>();
        }
        children.add(child);
    }
}
