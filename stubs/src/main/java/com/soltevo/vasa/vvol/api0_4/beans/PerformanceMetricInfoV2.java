// Stand-in for the VASA provider client library's bean PerformanceMetricInfoV2: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.math.BigDecimal;

public class PerformanceMetricInfoV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String moref;
    private String type;
    private String subtype;
    private String metric;
    private String unit;
    private BigDecimal value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMoref() { return moref; }
    public void setMoref(String moref) { this.moref = moref; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSubtype() { return subtype; }
    public void setSubtype(String subtype) { this.subtype = subtype; }
    public String getMetric() { return metric; }
    public void setMetric(String metric) { this.metric = metric; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public BigDecimal getValue() { return value; }
    public void setValue(BigDecimal value) { this.value = value; }

    @Override
    public String toString() {
        return "PerformanceMetricInfoV2[name=" + name + ", moref=" + moref + ", type=" + type + ", subtype=" + subtype + ", metric=" + metric + ", unit=" + unit + ", value=" + value + "]";
    }
}
