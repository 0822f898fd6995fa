// Stand-in for the controller library's cluster vserver model: called members only.
package com.soltevo.offtap.data;

/** A vserver of a clustered controller: the cluster's admin vserver, a node, or a data vserver. */
public abstract class NtapVServer extends NtapController {
    private static final long serialVersionUID = 1L;

    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVersionGeneration() {
        return String.valueOf(getVersionGenerationNumber());
    }

    public String getVersionMajor() {
        return String.valueOf(getVersionMajorNumber());
    }
}
