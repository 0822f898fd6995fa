/*
 * Models a host node of the inventory tree, typed HOST_SYSTEM, that keeps its own list of attached
 * datastores and counts all of them or only the NFS ones.
 */
package com.soltevo.kamino.client.model;

import java.util.ArrayList;
import java.util.List;

public class Host extends InventoryItem {

  private static final long serialVersionUID = 6916699733150301525L;

  private List<DataStore> dataStores;

  public Host() {
  }

  public Host(String name, String mor) {
    super(name, mor, InventoryItem.HOST_SYSTEM);
    dataStores = new ArrayList<DataStore>();
  }

  public int getDataStoreCount() {
    return dataStores.size();
  }

  public int getNfsDataStoreCount() {
    int nfsDSCount = 0;
    for (DataStore store : getDataStores()) {
      if (store.isNFS()) {
        ++nfsDSCount;
      }
    }

    return nfsDSCount;
  }

  public List<DataStore> getDataStores() {
    return dataStores;
  }

  public void add(DataStore store) {
    dataStores.add(store);
  }

  /**
   * Removes the first entry with an equal name, since DataStore equality compares names only.
   */
  public void remove(DataStore store) {
    dataStores.remove(store);
  }

}
