// Stand-in for the VASA provider client library's bean StorageController: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class StorageController implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String uuid;
    private String controllerIp;
    private List<String> protocols;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getControllerIp() { return controllerIp; }
    public void setControllerIp(String controllerIp) { this.controllerIp = controllerIp; }
    public List<String> getProtocols() { return protocols; }
    public void setProtocols(List<String> protocols) { this.protocols = protocols; }

    @Override
    public String toString() {
        return "StorageController[name=" + name + ", uuid=" + uuid + ", controllerIp=" + controllerIp + ", protocols=" + protocols + "]";
    }
}
