// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.storagesystem;

import java.io.Serializable;

public class QosThroughput implements Serializable {
    private static final long serialVersionUID = 1L;

    private long value;
    private String unitStr;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getUnitStr() {
        return unitStr;
    }

    public void setUnitStr(String unitStr) {
        this.unitStr = unitStr;
    }
}
