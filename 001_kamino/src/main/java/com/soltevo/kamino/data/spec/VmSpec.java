package com.soltevo.kamino.data.spec;

import java.io.Serializable;
import java.util.Map;

/**
 * Class which has the VM Specifications.
 */
public class VmSpec implements Serializable {

    /**
     * Fixed stream identifier for Java serialization; changing it breaks reading earlier
     * serialized forms.
     */
    private static final long serialVersionUID = 4790733382249548588L;

    /**
     * MacAddress which is mapped for the newly created VM in the mac file having 
     * the manual mac address, VM name and its current name mapping entries.
     */
    private Map<String, String> macAddress;

    /**
     * Spec to create the Guest customization
     */
    private GuestCustomizationSpec guestCust;

    /**
     * Flag to indicate to power on the VM or not after cloning
     */
    private boolean powerOn = false;

    /**
     * VM moref of the cloned or mapped VM
     */
    private String vmMoref;

    /**
     * On Boot Domain name.
     */
    private DomainSpec domain;

    public VmSpec() {
    }

    /**
     * Constructor for the Vm spec
     *
     * @param powerOn
     */
    public VmSpec(boolean powerOn) {
        // Explicit nulls here match the defaults; only powerOn is chosen by the caller.
        this.macAddress = null;
        this.guestCust = null;
        this.powerOn = powerOn;
    }

    /**
     * Constructor for the Vm spec which contains the macaddress for on boot.
     *
     * @param powerOn
     */
    public VmSpec(boolean powerOn, GuestCustomizationSpec guestCust, Map<String, String> macAddressMap ) {
        // The map is stored by reference, so later changes the caller makes to it are seen by this
        // spec.
        this.macAddress = macAddressMap;
        this.guestCust = guestCust;
        this.powerOn = powerOn;
    }

    /**
     * @return the guest Cust Spec
     */
    public GuestCustomizationSpec getCustSpec() {
        return guestCust;
    }

    /**
     * @return the isPowerOn flag
     */
    public boolean isPowerOn() {
        return powerOn;
    }

    /**
     * @return the macAddress Map
     */
	public Map<String, String> getMacAddress() {
        return macAddress;
    }

    /**
     * set macAddress Map
     * @param macAddress
     */
	public void setMacAddress(final Map<String, String> macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * @param guestCust to set
     */
    public void setCustSpec(final GuestCustomizationSpec guestCust) {
        this.guestCust = guestCust;
    }

    /**
     * @param powerOn Flag to indicate the virtual machine should be started on not.
     */
    public void setPowerOn(final boolean powerOn) {
        this.powerOn = powerOn;
    }

    /**
     * @return Virtual Machine moref.
     */
    public String getVmMoref() {
        return vmMoref;
    }

    /**
     * @param vmMoref Set the Virtual Machine moref to be mapped in the GUI.
     */
    public void setVmMoref(final String vmMoref) {
        this.vmMoref = vmMoref;
    }

	public DomainSpec getDomain() {
		return domain;
	}

	public void setDomain(DomainSpec domain) {
		this.domain = domain;
	}


    /**
     * Only the number of MAC entries is printed, not the addresses; the line is omitted when the
     * map is null. The domain and vmMoref are not printed.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("VmSpec: ");
        out.append("\n custSpecName: " + getCustSpec());
        out.append("\n isPowerOn: " + isPowerOn());
        if (this.macAddress != null) {
            out.append("\n macAddresses: " + this.macAddress.size());
        }
        return out.toString();
    }
}
