// Stand-in for the VASA provider client library's bean VMPerfMetricsOrderObjV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.List;

public class VMPerfMetricsOrderObjV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<VMPerformanceMetricsObjV2> asc;
    public List<VMPerformanceMetricsObjV2> desc;



    @Override
    public String toString() {
        return "VMPerfMetricsOrderObjV2[asc=" + asc + ", desc=" + desc + "]";
    }
}
