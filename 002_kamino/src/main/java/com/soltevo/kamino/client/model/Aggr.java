package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.data.BaseModel;

/**
 * Models an aggregate the aggregate name and its free space
 */
public class Aggr extends BaseModel {

  /**
   * Fixed so that serialized forms stay compatible.
   */
  private static final long serialVersionUID = 9114262261736921872L;

 /**
  * Empty constructor for GWT RPC
  */
 public Aggr() {
 }

 /**
  * Instantiates a new aggregate.
  *
  * @param aggrName the aggregate name
  * @param freeSpace the free space
  */
 public Aggr(String aggrName, long freeSpace) {
  set("name", aggrName);
  set("freeSpace", freeSpace);
 }

 /**
  * Gets the aggregate's name.
  *
  * @return the aggregate's name
  */
 public String getName(){
  // Null when the empty RPC constructor was used and the value was never set.
  return (String) get("name");
 }

 /**
  * Gets the aggregate's free space.
  *
  * @return the aggregate's free space
  */
 public long getFreeSpace(){
  // Unboxing throws NullPointerException if "freeSpace" was never set, as after the empty
  // constructor.
  return (Long) get("freeSpace");
 }

}
