// Stand-in for the VASA provider client library's bean TopDataStoreInfoV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class TopDataStoreInfoV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DataStoreInfoV2> asc;
    private List<DataStoreInfoV2> desc;
    private int count;

    public List<DataStoreInfoV2> getAsc() { return asc; }
    public void setAsc(List<DataStoreInfoV2> asc) { this.asc = asc; }
    public List<DataStoreInfoV2> getDesc() { return desc; }
    public void setDesc(List<DataStoreInfoV2> desc) { this.desc = desc; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    @Override
    public String toString() {
        return "TopDataStoreInfoV2[asc=" + asc + ", desc=" + desc + ", count=" + count + "]";
    }
}
