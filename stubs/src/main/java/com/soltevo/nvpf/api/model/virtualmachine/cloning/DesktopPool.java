// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.virtualmachine.cloning;

import java.io.Serializable;

public class DesktopPool implements Serializable {
    private static final long serialVersionUID = 1L;

    private String poolName;
    private int vmsInPool;

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public int getVmsInPool() {
        return vmsInPool;
    }

    public void setVmsInPool(int vmsInPool) {
        this.vmsInPool = vmsInPool;
    }
}
