// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class TopDataStoreInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long count;
    private java.util.List<DataStoreInfo> asc;
    private java.util.List<DataStoreInfo> desc;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public java.util.List<DataStoreInfo> getAsc() {
        return asc;
    }

    public void setAsc(java.util.List<DataStoreInfo> asc) {
        this.asc = asc;
    }

    public java.util.List<DataStoreInfo> getDesc() {
        return desc;
    }

    public void setDesc(java.util.List<DataStoreInfo> desc) {
        this.desc = desc;
    }
}
