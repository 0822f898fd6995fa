// Stand-in for the VASA provider client library's bean VMPerformanceMetricsObjV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class VMPerformanceMetricsObjV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String moref;
    private String uuid;
    private double value;
    private String unit;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMoref() { return moref; }
    public void setMoref(String moref) { this.moref = moref; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }

    @Override
    public String toString() {
        return "VMPerformanceMetricsObjV2[name=" + name + ", moref=" + moref + ", uuid=" + uuid + ", value=" + value + ", unit=" + unit + "]";
    }
}
