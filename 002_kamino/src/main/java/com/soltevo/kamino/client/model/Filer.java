package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.data.BaseModel;

/**
 * The Class Filer. models a filer by its name, IP address, and username and password to authenticate with it
 */
public class Filer extends BaseModel {

  /**
   * Fixed so that serialized forms stay compatible.
   */
  private static final long serialVersionUID = 3052098549120987892L;

  /**
   * Empty ctor for GWT RPC
   */
  public Filer() {
  }

  /**
   * Instantiates a new filer.
   *
   * @param name the filer's name
   * @param ipAddress the filer's IP address
   * @param username the filer's username
   * @param password the filer's password
   * @param useSSL use SSL for this connection
   *
   */
  public Filer(String name, String ipAddress, String username, String password, boolean useSSL) {
    set("name", name);
    set("ipAddress", ipAddress);
    set("username", username);
    set("password", password);
    set("ssl", useSSL);
  }

  /**
   * Gets the filer name.
   *
   * @return the name
   */
  public String getName() {
    return (String) get("name");
  }

  /**
   * Gets the filer's IP address.
   *
   * @return the IP address
   */
  public String getIpAddress() {
    return (String) get("ipAddress");
  }

  /**
   * Gets the filer's username.
   *
   * @return the username
   */
  public String getUsername() {
    return (String) get("username");
  }

  /**
   * Gets the filer's password.
   *
   * @return the password
   */
  public String getPassword() {
    return (String) get("password");
  }

  /**
   * Use SSL for this filer?
   *
   * @return use SSL
   */
  public boolean useSSL() {
    // Unboxing throws NullPointerException if "ssl" was never set.
    return (Boolean) get("ssl");
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Filers are equal by IP address alone. The cast throws for objects of other types.
    Filer other = (Filer) obj;
    if (!getIpAddress().equals(other.getIpAddress())) {
      return false;
    }
    return true;
  }


  @Override
  public int hashCode() {
    final int prime = 101;
    int result = 0;
    result = prime * result + getIpAddress().hashCode();
    return result;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Filer:\n");
    sb.append("IP Address: " + getIpAddress() + "\n");
    sb.append("Name: " + getName() + "\n");
    // The password is left out of this string on purpose.
    sb.append("SSL: " + useSSL() + "\n");

    return sb.toString();
  }
}
