// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class TopVMEntities implements Serializable {
    private static final long serialVersionUID = 1L;

    private long count;
    private java.util.List<VirtualMachineInfo> asc;
    private java.util.List<VirtualMachineInfo> desc;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public java.util.List<VirtualMachineInfo> getAsc() {
        return asc;
    }

    public void setAsc(java.util.List<VirtualMachineInfo> asc) {
        this.asc = asc;
    }

    public java.util.List<VirtualMachineInfo> getDesc() {
        return desc;
    }

    public void setDesc(java.util.List<VirtualMachineInfo> desc) {
        this.desc = desc;
    }
}
