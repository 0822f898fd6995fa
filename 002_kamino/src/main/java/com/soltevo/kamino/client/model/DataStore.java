package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.data.BaseModel;

/**
 * Models a VMware datastore.
 * This model will encompass both NFS and VMfs data stores and contain information
 * such as the URL, name, and other pertinent information.
 *
 */
public class DataStore extends BaseModel {

  /**
   * Fixed so that serialized forms stay compatible.
   */
  private static final long serialVersionUID = 7814687501513524775L;

  /**
   * Instantiates a new data store.
   */
  public DataStore() {

  }

  /**
   * Instantiates a new dynamic data store.
   *
   * @param name data store name
   * @param url data store url
   * @param isNFS true if an NFS data store
   */
  public DataStore(String name, String mor, String url, boolean isNFS) {
    set("name", name);
    set("mor", mor);
    set("url", url);
    set("isNFS", isNFS);
    set("hostCount", 0);
    // Dynamic data stores don't know things
    set("possibleVms", -1);
    set("isOnController", false);

  }

  /**
   * Instantiates a new cached data store.
   *
   * @param name data store name
   * @param url data store url
   * @param possibleVMs the possible number of VMs
   * @param isOnController true of on NetApp filer
   * @param isNFS true if an NFS data store
   */
  public DataStore(String name, String mor, String url, int possibleVMs, boolean isOnController, boolean isNFS) {
    set("name", name);
    set("mor", mor);
    set("url", url);
    set("isNFS", isNFS);
    set("possibleVms", possibleVMs);
    set("isOnController", isOnController);
  }

  /**
   * Only the dynamic constructor sets hostCount. Set this on a cached instance before calling
   * getHostCount().
   */
  public void setHostCount(int hostCount) {
    set("hostCount", hostCount);
  }

  public int getHostCount() {
    // Throws NullPointerException on a cached instance whose hostCount was never set.
    return (Integer) get("hostCount");
  }

  public void setPossibleVms(int possibleVMs) {
    set("possibleVms", possibleVMs);
  }

  public void setIsOnController(boolean isOnController) {
    set("isOnController", isOnController);
  }

  public String getUrl() {
    return (String) get("url");
  }

  public String getName() {
    return (String) get("name");
  }

  public String getMor() {
    return (String) get("mor");
  }

  public int getPossibleVms() {
    // -1 means unknown, as set by the dynamic constructor.
    return (Integer) get("possibleVms");
  }

  public boolean isOnController() {
    return (Boolean) get("isOnController");
  }

  public boolean isNFS() {
    return (Boolean) get("isNFS");
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The cast throws ClassCastException for any object that is not a DataStore. Two stores are
    // equal when their names match.
    DataStore other = (DataStore) obj;
    if (!getName().equals(other.getName())) {
      return false;
    }
    return true;
  }


  @Override
  public int hashCode() {
    final int prime = 101;
    int result = 0;
    result = prime * result + getName().hashCode();
    return result;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("DataStore:\n");
    sb.append("Name: " + getName() + "\n");
    sb.append("mor: " + getMor() + "\n");
    sb.append("URL: " + getUrl() + "\n");
    sb.append("isNFS: " + isNFS() + "\n");
    sb.append("possibleVms: " + getPossibleVms() + "\n");
    sb.append("isOnController: " + isOnController() + "\n");

    return sb.toString();
  }

}
