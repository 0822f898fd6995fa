// Stand-in for the VASA provider client library's bean TopDatastoreEntitiesV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class TopDatastoreEntitiesV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private TopDataStoreInfoV2 all;
    private TopDataStoreInfoV2 nfs;
    private TopDataStoreInfoV2 vmfs;

    public TopDataStoreInfoV2 getAll() { return all; }
    public void setAll(TopDataStoreInfoV2 all) { this.all = all; }
    public TopDataStoreInfoV2 getNfs() { return nfs; }
    public void setNfs(TopDataStoreInfoV2 nfs) { this.nfs = nfs; }
    public TopDataStoreInfoV2 getVmfs() { return vmfs; }
    public void setVmfs(TopDataStoreInfoV2 vmfs) { this.vmfs = vmfs; }

    @Override
    public String toString() {
        return "TopDatastoreEntitiesV2[all=" + all + ", nfs=" + nfs + ", vmfs=" + vmfs + "]";
    }
}
