// Stand-in for the VASA provider client library's bean TopVMEntitiesV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class TopVMEntitiesV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<VirtualMachineInfoV2> asc;
    private List<VirtualMachineInfoV2> desc;
    private int count;

    public List<VirtualMachineInfoV2> getAsc() { return asc; }
    public void setAsc(List<VirtualMachineInfoV2> asc) { this.asc = asc; }
    public List<VirtualMachineInfoV2> getDesc() { return desc; }
    public void setDesc(List<VirtualMachineInfoV2> desc) { this.desc = desc; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    @Override
    public String toString() {
        return "TopVMEntitiesV2[asc=" + asc + ", desc=" + desc + ", count=" + count + "]";
    }
}
