// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine.cloning;

import java.io.Serializable;

public class InventoryItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String mor;
    private int type;
    private java.util.Date creationDate;
    private java.util.List<InventoryItem> children;
    private InventoryItem parent;
    /** Of a host: its processor count, version name and datastores. */
    private Integer processors;
    private String hostVersion;
    private java.util.List<com.soltevo.nvpf.api.model.datastore.Datastore> datastores;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMor() {
        return mor;
    }

    public void setMor(String mor) {
        this.mor = mor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public java.util.Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(java.util.Date creationDate) {
        this.creationDate = creationDate;
    }

    public java.util.List<InventoryItem> getChildren() {
        return children;
    }

    public void setChildren(java.util.List<InventoryItem> children) {
        this.children = children;
    }

    public InventoryItem getParent() {
        return parent;
    }

    public void setParent(InventoryItem parent) {
        this.parent = parent;
    }

    public Integer getProcessors() {
        return processors;
    }

    public void setProcessors(Integer processors) {
        this.processors = processors;
    }

    public String getHostVersion() {
        return hostVersion;
    }

    public void setHostVersion(String hostVersion) {
        this.hostVersion = hostVersion;
    }

    public java.util.List<com.soltevo.nvpf.api.model.datastore.Datastore> getDatastores() {
        return datastores;
    }

    public void setDatastores(java.util.List<com.soltevo.nvpf.api.model.datastore.Datastore> datastores) {
        this.datastores = datastores;
    }
}
