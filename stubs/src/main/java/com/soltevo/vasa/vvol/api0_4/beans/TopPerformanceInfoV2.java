// Stand-in for the VASA provider client library's bean TopPerformanceInfoV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class TopPerformanceInfoV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PerformanceMetricInfoV2> asc;
    private List<PerformanceMetricInfoV2> desc;
    private int count;

    public List<PerformanceMetricInfoV2> getAsc() { return asc; }
    public void setAsc(List<PerformanceMetricInfoV2> asc) { this.asc = asc; }
    public List<PerformanceMetricInfoV2> getDesc() { return desc; }
    public void setDesc(List<PerformanceMetricInfoV2> desc) { this.desc = desc; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    @Override
    public String toString() {
        return "TopPerformanceInfoV2[asc=" + asc + ", desc=" + desc + ", count=" + count + "]";
    }
}
