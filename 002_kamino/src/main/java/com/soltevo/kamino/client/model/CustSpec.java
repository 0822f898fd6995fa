package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.data.BaseModel;

/**
 * Models a VMware customization specification.
 */
public class CustSpec extends BaseModel {

  /**
   * Fixed so that serialized forms stay compatible.
   */
  private static final long serialVersionUID = 2047832738338032836L;

  /**
   * Default constructor for GWT RPC.
   */
  public CustSpec() {
  }

  /**
   * Instantiates a new customization spec.
   *
   * @param name the name
   */
  public CustSpec(String name) {
    set("name", name);
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    // Null when the empty RPC constructor was used and the value was never set.
    return (String) get("name");
  }
}
