// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.modelv2.datastore.provisioning;

import java.io.Serializable;

public class StorageCapabilityProfileV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    private boolean _default;
    private com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple capabilities;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefault() {
        return _default;
    }

    public void setDefault(boolean _default) {
        this._default = _default;
    }

    public com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple capabilities) {
        this.capabilities = capabilities;
    }
}
