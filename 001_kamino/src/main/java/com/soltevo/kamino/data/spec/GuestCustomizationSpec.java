package com.soltevo.kamino.data.spec;

import java.io.Serializable;

/**
 * Guest Customization Spec class for Customization Spec Parameters
 */
public class GuestCustomizationSpec implements Serializable {

    /**
     * Fixed stream identifier for Java serialization; changing it breaks reading earlier
     * serialized forms.
     */
    private static final long serialVersionUID = 4741598334880885916L;

    /**
     * Name of the Customization Spec
     */
    private String name;

    /**
     * Flag to indicate to use VM name as Hostname
     */
    private boolean useVmName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUseVmName(boolean useVmName) {
        this.useVmName = useVmName;
    }

    public boolean isUseVmName() {
        return useVmName;
    }

    /**
     * Prints the name as-is, so a null name shows as "null".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GuestCustomizationSpec [name=");
        builder.append(name);
        builder.append(", useVmName=");
        builder.append(useVmName);
        builder.append("]");
        return builder.toString();
    }

}
