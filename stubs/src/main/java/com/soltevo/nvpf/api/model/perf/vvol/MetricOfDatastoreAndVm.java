// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.perf.vvol;

import java.io.Serializable;

public class MetricOfDatastoreAndVm implements Serializable {
    private static final long serialVersionUID = 1L;

    private java.util.List<PerformanceMetricInfo> datastores;

    public java.util.List<PerformanceMetricInfo> getDatastores() {
        return datastores;
    }

    public void setDatastores(java.util.List<PerformanceMetricInfo> datastores) {
        this.datastores = datastores;
    }
}
