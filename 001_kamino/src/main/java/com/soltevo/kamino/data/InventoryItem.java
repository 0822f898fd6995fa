/*
 * Base node of a tree of inventory objects, each identified by a name and a MOR string and tagged
 * with one of the integer type constants. Items link both ways: add appends a child and sets its
 * parent, so the tree can be walked up or down. Equality and hashing use only name and MOR, so two
 * nodes with the same pair match regardless of type, children or parent. toString prints one level
 * of children and, for host-typed items, the Host protocol flags and datastores.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InventoryItem implements Serializable {

    private static final long serialVersionUID = 926158919032466351L;

    /* Inventory item types */
    public static final int ROOT = 0;
    public static final int FOLDER = 1;
    public static final int DATA_CENTER = 2;
    public static final int CLUSTER = 3;
    public static final int HOST_SYSTEM = 4;
    public static final int RESOURCE_POOL = 5;
    public static final int VIRTUAL_APP = 6;
    public static final int VCENTER_SERVER = 7;
    public static final int VM_FOLDER = 8;
    public static final int VIRTUAL_MACHINE = 9;
    public static final int TEMPLATE = 10;
    public static final int SNAPSHOT = 11;

    /* Name of the InventoryItem */
    private String name;

    /* MOR associated with this InventoryItem */
    private String mor;

    /* Type of InventoryItem: Refer above constants */
    private int type;

    /* The date when the item was created. */
    private Date creationDate;

    /* The child InventoryItems */
    private List<InventoryItem> children;

    /* The parent InventoryItem */
    private InventoryItem parent;

    /**
     * Every constructor chains here, so children starts as an empty list unless the four-argument
     * form replaces it.
     */
    public InventoryItem() {
        this.children = new ArrayList<InventoryItem>();
    }

    public InventoryItem(String name, String mor) {
        this();
        this.name = name;
        this.mor = mor;
    }

    public InventoryItem(String name, String mor, int type) {
        this(name, mor);
        this.type = type;
    }

    /**
     * Stores the given list itself as children and does not set the parent of its entries; only
     * add does that.
     */
    public InventoryItem(String name, String mor, int type, List<InventoryItem> children) {
        this(name, mor, type);
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getMOR() {
        return mor;
    }

    public int getType() {
        return type;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public List<InventoryItem> getChildren() {
        return children;
    }

    /**
     * Adds each child in order through add(InventoryItem), so every one gets this item as its
     * parent.
     */
    public void add(List<InventoryItem> children) {
        for (InventoryItem child : children) {
            add(child);
        }
    }

    /**
     * Adding a child that already has a parent moves the back-link but leaves the child in the old
     * parent's children list.
     */
    public void add(InventoryItem child) {
        this.children.add(child);
        child.setParent(this);
    }

    public int getChildCount() {
        return children.size();
    }

    public InventoryItem getParent() {
        return parent;
    }

    /**
     * Sets only the back-link; the parent's children list is not changed.
     */
    public void setParent(InventoryItem parent) {
        this.parent = parent;
    }

    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        // Compares name and MOR only; type, creation date and tree links are ignored.
        InventoryItem ii = (InventoryItem) object;

        if (!getName().equals(ii.getName())) {
            return false;
        }

        if (!getMOR().equals(ii.getMOR())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes name, then MOR, to match equals: the result is 101 * name.hashCode() +
        // mor.hashCode().
        final int PRIME = 101;
        int result = 0;
        result = PRIME * result + getName().hashCode();
        result = PRIME * result + getMOR().hashCode();
        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("InventoryItem:::: ");

        builder.append("Name: " + this.getName());
        builder.append(" Type: " + this.getType());

        // Only direct children are listed, by name and type number, not their descendants.
        for (InventoryItem ii : this.getChildren()) {
            builder.append("\n \\- Child : " + ii.getName() + " " + ii.getType());
        }

        // Items of type HOST_SYSTEM are cast to Host; the Host constructor sets this type, so host
        // nodes print their protocol flags and each datastore.
        if (this.getType() == HOST_SYSTEM) {
            Host host = (Host) this;
            builder.append(" (Protocol Support: NFS=" + host.isNfsSupported());
            builder.append(", iSCSI=" + host.isIscsiSupported());
            builder.append(", FCP=" + host.isFcpSupported());

            for (Datastore ds : host.getDatastores()) {
                builder.append("\n \\- Datastore : " + ds);
            }
        }

        builder.append("\n");

        return builder.toString();
    }
}
