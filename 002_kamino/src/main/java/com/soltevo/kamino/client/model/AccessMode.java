package com.soltevo.kamino.client.model;

// Java equivalent of the View Access Mode enum
public class AccessMode {

  /**
   * Persistent access mode. Users are essentially bound to their assigned desktop.
   */
  public static final int PERSISTENT = 0;

  /**
   * Non-persistent access mode. Users are dynamically assigned a free VDI any
   * time they log into a pool.
   */
  public static final int NON_PERSISTENT = 1;

}
