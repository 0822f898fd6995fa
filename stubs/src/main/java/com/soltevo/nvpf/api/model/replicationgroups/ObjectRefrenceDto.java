// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.replicationgroups;

import java.io.Serializable;

public class ObjectRefrenceDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid;
    private String name;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
