// Stand-in for the VASA provider client library's bean VvolDatastoreResults: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class VvolDatastoreResults implements Serializable {

    private static final long serialVersionUID = 1L;

    private VvolDatastore[] selectedResults;
    private VvolDatastore[] filteredResults;

    public VvolDatastore[] getSelectedResults() { return selectedResults; }
    public void setSelectedResults(VvolDatastore[] selectedResults) { this.selectedResults = selectedResults; }
    public VvolDatastore[] getFilteredResults() { return filteredResults; }
    public void setFilteredResults(VvolDatastore[] filteredResults) { this.filteredResults = filteredResults; }

    @Override
    public String toString() {
        return "VvolDatastoreResults[selectedResults=" + java.util.Arrays.toString(selectedResults) + ", filteredResults=" + java.util.Arrays.toString(filteredResults) + "]";
    }
}
