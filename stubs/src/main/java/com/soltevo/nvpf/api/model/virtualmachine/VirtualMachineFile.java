// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine;

import java.io.Serializable;

public class VirtualMachineFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private long size;
    private com.soltevo.nvpf.api.model.datastore.Datastore datastore;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public com.soltevo.nvpf.api.model.datastore.Datastore getDatastore() {
        return datastore;
    }

    public void setDatastore(com.soltevo.nvpf.api.model.datastore.Datastore datastore) {
        this.datastore = datastore;
    }
}
