package com.soltevo.kamino.data.spec;

import java.io.Serializable;

/**
 *  Class for Source and Destination files
 */
public class VmFileSpec implements Serializable {

  private static final long serialVersionUID = -2175014242725396834L;

  /**
   * constant to search for vmx file
   */
  public static final String VM_CONFIG = "Configuration File";

  /**
   * Source Path of the migrated file
   */

  private String sourcePath;
  /**
   * Destination datastore to migrate the VM
   */

  private DatastoreSpec destDatastoreSpec;

  public VmFileSpec() {
  }
  /**
   * Constructor with source path and destination datastore specs
   *
   * @param path
   * @param destDatastoreSpec
   */
  public VmFileSpec(String path, DatastoreSpec destDatastoreSpec) {
    // Path is checked for null before vmxCheck runs, because vmxCheck calls matches on it and
    // needs a non-null value.
    this.sourcePath = SpecUtil.notNull(path, "path");
    vmxCheck();
    this.destDatastoreSpec = SpecUtil.notNull(destDatastoreSpec,
            "destDatastoreSpec");
  }

  /**
   * Constructor for a VM
   * @param datastoreSpec
   */
  public VmFileSpec(DatastoreSpec datastoreSpec) {
      // The whole-VM form points straight at the configuration-file marker, with no path check.
      sourcePath = VM_CONFIG;
      this.destDatastoreSpec = SpecUtil.notNull(datastoreSpec, "datastoreSpec");

  }

  /**
   * @return source path
   */
  public String getSourcePath() {
    return this.sourcePath;
  }

  /**
   * @return destination datastore specification for the migration
   */
  public DatastoreSpec getDestDatastoreSpec() {
    return this.destDatastoreSpec;
  }

  /**
   * @param sourcePath to migrate
   */
  public void setSourcePath(final String sourcePath) {
    this.sourcePath = sourcePath;
    // Unlike the constructor, a null path here reaches vmxCheck and throws NullPointerException.
    vmxCheck();
  }

  /**
   * @param destDatastoreSpec to migrate the VM to
   */
  public void setDestDatastoreSpec(final DatastoreSpec destDatastoreSpec) {
    this.destDatastoreSpec = destDatastoreSpec;
  }

  /**
   * A path ending in vmx or vmtx, in all-lower or all-upper case only, is replaced by the
   * VM_CONFIG marker. For example, "a/b.vmx" becomes "Configuration File", while mixed case such
   * as "b.Vmx" is kept.
   */
  private void vmxCheck() {
    if (sourcePath.matches(".*vmx$") || sourcePath.matches(".*VMX$")) {
      sourcePath = VM_CONFIG;
    }
    if (sourcePath.matches(".*vmtx$") || sourcePath.matches(".*VMTX$")) {
      sourcePath = VM_CONFIG;
    }
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder("VmFileSpec: ");
    out.append(" SourcePath: " + getSourcePath());
    out.append("\n DatastoreSpec: " + getDestDatastoreSpec());
    return out.toString();
  }
}
