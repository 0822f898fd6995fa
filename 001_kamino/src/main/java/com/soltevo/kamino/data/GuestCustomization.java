package com.soltevo.kamino.data;

import com.soltevo.kamino.data.spec.GuestCustomizationSpec;

import java.io.Serializable;

/**
 * A guest customization spec chosen for a VM: the spec name in vCenter and whether the VM name is
 * used as the guest's computer name.
 */
public class GuestCustomization implements Serializable {

    /**
     * Any field added must be handled in both constructors that take values, and in toString.
     */
    private static final long serialVersionUID = 3418722609348411452L;

    private String name;
    private boolean useVmName;

    public GuestCustomization() {
    }

    public GuestCustomization(String name, boolean useVmName) {
        this.name = name;
        this.useVmName = useVmName;
    }

    /**
     * Copies the name and the use-VM-name flag from the spec. A null spec throws
     * NullPointerException.
     */
    public GuestCustomization(GuestCustomizationSpec spec) {
        this(spec.getName(), spec.isUseVmName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUseVmName() {
        return useVmName;
    }

    public void setUseVmName(boolean useVmName) {
        this.useVmName = useVmName;
    }

    @Override
    public String toString() {
        return "GuestCustomization [name=" + name + ", useVmName=" + useVmName + "]";
    }
}
