// Stand-in for the VASA provider client library's bean StorageLocationCompliance: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class StorageLocationCompliance implements Serializable {

    private static final long serialVersionUID = 1L;

    private StorageLocation storageLocation;
    private boolean compliant;
    private List<String> complianceErrors;

    public StorageLocation getStorageLocation() { return storageLocation; }
    public void setStorageLocation(StorageLocation storageLocation) { this.storageLocation = storageLocation; }
    public boolean isCompliant() { return compliant; }
    public void setCompliant(boolean compliant) { this.compliant = compliant; }
    public List<String> getComplianceErrors() { return complianceErrors; }
    public void setComplianceErrors(List<String> complianceErrors) { this.complianceErrors = complianceErrors; }

    @Override
    public String toString() {
        return "StorageLocationCompliance[storageLocation=" + storageLocation + ", compliant=" + compliant + ", complianceErrors=" + complianceErrors + "]";
    }
}
