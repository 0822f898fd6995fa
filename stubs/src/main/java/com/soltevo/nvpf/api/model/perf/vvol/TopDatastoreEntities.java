// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class TopDatastoreEntities implements Serializable {
    private static final long serialVersionUID = 1L;

    private TopDataStoreInfo all;
    private TopDataStoreInfo nfs;
    private TopDataStoreInfo vmfs;

    public TopDataStoreInfo getAll() {
        return all;
    }

    public void setAll(TopDataStoreInfo all) {
        this.all = all;
    }

    public TopDataStoreInfo getNfs() {
        return nfs;
    }

    public void setNfs(TopDataStoreInfo nfs) {
        this.nfs = nfs;
    }

    public TopDataStoreInfo getVmfs() {
        return vmfs;
    }

    public void setVmfs(TopDataStoreInfo vmfs) {
        this.vmfs = vmfs;
    }
}
