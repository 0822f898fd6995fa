/*
 * Holds a named storage record with an identifier, type, state, three size counts and a list of
 * volume names, filled once by the full constructor and never changed afterwards. Equality,
 * hashing, ordering and toString all look only at the name, so two records with the same name but
 * different sizes count as equal and sort together.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.List;

public class Aggr implements Serializable, Comparable<Aggr> {
  
  private static final long serialVersionUID = 4042636882351901930L;
  
  private String name;
  private String uuid;
  private String type;
  private String state;
  private long sizeUsed;
  private long sizeTotal;
  private long sizeAvailable;
  private List<String> volumeNames;
  
  /**
   * Leaves every field null or zero, and no setters follow, so equals, hashCode and compareTo on
   * such an instance throw NullPointerException because the name is null.
   */
  public Aggr() {
  }
  
  public Aggr(String name, String uuid, String type, String state,
              long sizeUsed, long sizeTotal, long sizeAvailable,
              List<String> volumeNames) {
    this.name = name;
    this.uuid = uuid;
    this.type = type;
    this.state = state;
    this.sizeUsed = sizeUsed;
    this.sizeTotal = sizeTotal;
    this.sizeAvailable = sizeAvailable;
    // The caller's list is stored as the same reference, so later changes to it show through
    // getVolumeNames.
    this.volumeNames = volumeNames;
  }
  
  public String getName() {
    return name;
  }
  
  public String getUUID() {
    return uuid;
  }
  
  public String getType() {
    return type;
  }
  
  public String getState() {
    return state;
  }
  
  public long getUsedSpace() {
    return sizeUsed;
  }
  
  public long getTotalSpace() {
    return sizeTotal;
  }
  
  public long getFreeSpace() {
    return sizeAvailable;
  }
  
  /**
   * Integer division truncates. For example, 1,572,864 becomes 1, and anything under 1,048,576
   * gives 0.
   */
  public long getFreeSpaceInMBs() {
    return sizeAvailable / 1024 / 1024;
  }
  
  public List<String> getVolumeNames() {
    return volumeNames;
  }
  
  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null) return false;
    // Comparing exact classes means an instance of a subclass is never equal to a plain Aggr.
    if (!getClass().equals(object.getClass())) return false;
    
    Aggr aggr = (Aggr) object;
    if (!getName().equals(aggr.getName())) return false;
    
    return true;
  }
  
  @Override
  public int hashCode() {
    final int PRIME = 101;
    int result = 0;
    // Because result starts at 0, this is just 101 times the name's hash, which keeps it in line
    // with equals.
    result = PRIME * result + getName().hashCode();
    return result;
  }
  
  public int compareTo(Aggr o) {
    return getName().compareTo(o.getName());
  }
  
  public String toString() {
    StringBuilder builder = new StringBuilder("Aggr:\n");
    builder.append("Name: " + getName());
    return builder.toString();
  }

}
