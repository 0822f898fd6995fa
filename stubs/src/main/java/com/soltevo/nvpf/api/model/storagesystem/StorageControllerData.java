// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.storagesystem;

import java.io.Serializable;

public class StorageControllerData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String controllerIp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getControllerIp() {
        return controllerIp;
    }

    public void setControllerIp(String controllerIp) {
        this.controllerIp = controllerIp;
    }
}
