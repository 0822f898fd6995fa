// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.storagesystem;

import java.io.Serializable;

public class VvolFlexVolSCPResultsV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private String controllerIp;
    private java.util.List<com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2> selectedResults;

    public String getControllerIp() {
        return controllerIp;
    }

    public void setControllerIp(String controllerIp) {
        this.controllerIp = controllerIp;
    }

    public java.util.List<com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2> getSelectedResults() {
        return selectedResults;
    }

    public void setSelectedResults(java.util.List<com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2> selectedResults) {
        this.selectedResults = selectedResults;
    }
}
