// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class PerformanceMetricInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String moref;
    private String name;
    private String type;
    private String subtype;
    private String metric;
    private String unit;
    private java.math.BigDecimal value;

    public String getMoref() {
        return moref;
    }

    public void setMoref(String moref) {
        this.moref = moref;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public java.math.BigDecimal getValue() {
        return value;
    }

    public void setValue(java.math.BigDecimal value) {
        this.value = value;
    }
}
