// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv3.vvol;

import java.io.Serializable;

public class VMVVolData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String VMW_vmID;
    private String vmName;
    private java.util.List<VVolData> vvols;

    public String getVMW_vmID() {
        return VMW_vmID;
    }

    public void setVMW_vmID(String VMW_vmID) {
        this.VMW_vmID = VMW_vmID;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public java.util.List<VVolData> getVvols() {
        return vvols;
    }

    public void setVvols(java.util.List<VVolData> vvols) {
        this.vvols = vvols;
    }
}
