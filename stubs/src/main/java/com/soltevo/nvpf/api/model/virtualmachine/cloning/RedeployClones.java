// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine.cloning;

import java.io.Serializable;

public class RedeployClones implements Serializable {
    private static final long serialVersionUID = 1L;

    private String moref;
    private java.util.List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine> clones;
    private GuestCustomizationSpec guestCustomizationSpec;
    private Integer vMsPerMinute;
    private boolean applyCustSpec;
    private boolean powerOn;
    private boolean useCurrentSettings;
    private boolean useVmName;

    public String getMoref() {
        return moref;
    }

    public void setMoref(String moref) {
        this.moref = moref;
    }

    public java.util.List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine> getClones() {
        return clones;
    }

    public void setClones(java.util.List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine> clones) {
        this.clones = clones;
    }

    public GuestCustomizationSpec getGuestCustomizationSpec() {
        return guestCustomizationSpec;
    }

    public void setGuestCustomizationSpec(GuestCustomizationSpec guestCustomizationSpec) {
        this.guestCustomizationSpec = guestCustomizationSpec;
    }

    public Integer getvMsPerMinute() {
        return vMsPerMinute;
    }

    public void setvMsPerMinute(Integer vMsPerMinute) {
        this.vMsPerMinute = vMsPerMinute;
    }

    public boolean isApplyCustSpec() {
        return applyCustSpec;
    }

    public void setApplyCustSpec(boolean applyCustSpec) {
        this.applyCustSpec = applyCustSpec;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public boolean isUseCurrentSettings() {
        return useCurrentSettings;
    }

    public void setUseCurrentSettings(boolean useCurrentSettings) {
        this.useCurrentSettings = useCurrentSettings;
    }

    public boolean isUseVmName() {
        return useVmName;
    }

    public void setUseVmName(boolean useVmName) {
        this.useVmName = useVmName;
    }
}
