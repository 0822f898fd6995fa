// Stand-in for the VASA provider client library's bean VvolFlexVolSCPResults: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class VvolFlexVolSCPResults implements Serializable {

    private static final long serialVersionUID = 1L;

    private FlexVolSCP[] selectedResults;
    private FlexVolSCP[] filteredResults;

    public FlexVolSCP[] getSelectedResults() { return selectedResults; }
    public void setSelectedResults(FlexVolSCP[] selectedResults) { this.selectedResults = selectedResults; }
    public FlexVolSCP[] getFilteredResults() { return filteredResults; }
    public void setFilteredResults(FlexVolSCP[] filteredResults) { this.filteredResults = filteredResults; }

    @Override
    public String toString() {
        return "VvolFlexVolSCPResults[selectedResults=" + java.util.Arrays.toString(selectedResults) + ", filteredResults=" + java.util.Arrays.toString(filteredResults) + "]";
    }
}
