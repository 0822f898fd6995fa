// Stand-in for the controller library's NFS service bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;

/** Which NFS versions a vserver's NFS service has turned on. */
public class NtapNfsInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean nfsv3Enabled;
    private boolean nfsv41Enabled;

    public boolean isNfsv3Enabled() {
        return nfsv3Enabled;
    }

    public void setNfsv3Enabled(boolean nfsv3Enabled) {
        this.nfsv3Enabled = nfsv3Enabled;
    }

    public boolean isNfsv41Enabled() {
        return nfsv41Enabled;
    }

    public void setNfsv41Enabled(boolean nfsv41Enabled) {
        this.nfsv41Enabled = nfsv41Enabled;
    }
}
