// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine.cloning;

import java.io.Serializable;

public class GuestCustomizationSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean useVmName;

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
}
