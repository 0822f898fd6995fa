/*
 * Models one node of the VMware inventory tree sent over GWT RPC: a name, a managed object
 * reference string and an integer type from the constants below, with children kept by the GXT
 * tree base class. Host extends it to carry datastores, and toString reads that subtype for
 * HOST_SYSTEM nodes.
 */
package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.data.BaseTreeModel;

import java.util.List;

public class InventoryItem extends BaseTreeModel<InventoryItem> {

  private static final long serialVersionUID = -1353314879194281633L;

  public static final int ROOT = 0;
  public static final int FOLDER = 1;
  public static final int DATA_CENTER = 2;
  public static final int CLUSTER = 3;
  public static final int HOST_SYSTEM = 4;
  public static final int RESOURCE_POOL = 5;

  public InventoryItem() {
  }

  public InventoryItem(String name, String mor) {
    set("name", name);
    set("mor", mor);
  }

  public InventoryItem(String name, String mor, int type) {
    this(name, mor);
    set("type", type);
  }

  public InventoryItem(String name, String mor, int type, List<InventoryItem> children) {
    this(name, mor, type);
    add(children);
  }

  public void add(List<InventoryItem> children) {
    for (InventoryItem child : children) {
      this.add(child);
    }
  }

  public String getName() {
    return (String) get("name");
  }

  public String getMOR() {
    return (String) get("mor");
  }

  /**
   * Unboxes the stored type, so a node built with the name/mor constructor, which sets no type,
   * throws NullPointerException here and in toString.
   */
  public int getType() {
    return (Integer) get("type");
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("InventoryItem:::: ");
    builder.append("Name: " + getName());
    builder.append(" Type: " + getType());
    for (InventoryItem item : (List<InventoryItem>) (List) getChildren()) {
      builder.append("\n \\- Child : " + item.getName() + " " + item.getType());
    }

    // The cast rests on the type value, so any HOST_SYSTEM node must be a Host instance.
    if (getType() == InventoryItem.HOST_SYSTEM) {
      for (DataStore store : ((Host) this).getDataStores()) {
        builder.append("\n \\- Datastore : " + store);
      }
    }

    builder.append("\n");
    return builder.toString();
  }

}
