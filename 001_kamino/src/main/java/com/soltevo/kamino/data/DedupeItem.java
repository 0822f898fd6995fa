/*
 * Builds a tree of storage items for dedupe reporting: each node has a name, an int level type,
 * size figures and a list of children. The constructors chain from name and type up to all seven
 * values. Afterwards only saved and percentSaved have setters, and children are appended through
 * add.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DedupeItem implements Serializable {
    private static final long serialVersionUID = 8853718564702818903L;

    /**
     * Codes for the type field, from ROOT 0 to LUN 3; the constructors accept any int without
     * checking it against these.
     */
    public static final int ROOT = 0;
    public static final int AGGR = 1;
    public static final int VOLUME = 2;
    public static final int LUN = 3;

    private String name;
    private int type;

    /**
     * The sizes are doubles in whatever unit the caller passes, and nothing here converts them.
     */
    private double total;
    private double used;
    private double available;
    private double saved;
    private double percentSaved;

    /**
     * Starts empty, so add and getChildren never see null, even after the no-argument constructor.
     */
    private List<DedupeItem> children = new ArrayList<DedupeItem>();

    public DedupeItem() {
    }

    public DedupeItem(final String name, final int type) {
        this.name = name;
        this.type = type;
    }

    public DedupeItem(final String name, final int type, final double total, final double used,
            final double available) {
        this(name, type);
        this.total = total;
        this.used = used;
        this.available = available;
    }

    public DedupeItem(final String name, final int type, final double total, final double used,
            final double available, final double saved, final double percentSaved) {
        this(name, type, total, used, available);
        this.saved = saved;
        this.percentSaved = percentSaved;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public double getTotal() {
        return total;
    }

    public double getUsed() {
        return used;
    }

    public double getAvailable() {
        return available;
    }

    public void setSaved(final double saved) {
        this.saved = saved;
    }

    public double getSaved() {
        return saved;
    }

    public void setPercentSaved(final double percentSaved) {
        this.percentSaved = percentSaved;
    }

    public double getPercentSaved() {
        return percentSaved;
    }

    /**
     * Returns the field itself, so any change a caller makes alters this node's children.
     */
    public List<DedupeItem> getChildren() {
        return children;
    }

    /**
     * Appends each given child in order through add(DedupeItem); a null list throws, and duplicate
     * children are kept.
     */
    public void add(final List<DedupeItem> children) {
        for (final DedupeItem child : children) {
            add(child);
        }
    }

    public void add(final DedupeItem child) {
        children.add(child);
    }
}
