// Stand-in for the VASA provider client library's bean VMVVolData: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class VMVVolData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String vmName;
    private String VMW_vmID;
    private List<VVolData> vvols;

    public String getVmName() { return vmName; }
    public void setVmName(String vmName) { this.vmName = vmName; }
    public String getVMW_vmID() { return VMW_vmID; }
    public void setVMW_vmID(String VMW_vmID) { this.VMW_vmID = VMW_vmID; }
    public List<VVolData> getVvols() { return vvols; }
    public void setVvols(List<VVolData> vvols) { this.vvols = vvols; }

    @Override
    public String toString() {
        return "VMVVolData[vmName=" + vmName + ", VMW_vmID=" + VMW_vmID + ", vvols=" + vvols + "]";
    }
}
