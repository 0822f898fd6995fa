// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.storagesystem;

import java.io.Serializable;

public class DedupeData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dedupenabled;
    private String dedupeStart;
    private String scan;

    public String getDedupenabled() {
        return dedupenabled;
    }

    public void setDedupenabled(String dedupenabled) {
        this.dedupenabled = dedupenabled;
    }

    public String getDedupeStart() {
        return dedupeStart;
    }

    public void setDedupeStart(String dedupeStart) {
        this.dedupeStart = dedupeStart;
    }

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }
}
