/*
 * Holds the host sets for read-only, read-write and root access to an NFS export, keeping the very
 * set instances passed in.
 */
package com.soltevo.kamino.server.duplicator;

import java.util.Set;

/**
 * holds IP addresses and/or hostnames of readonly, readwrite
 * and root hosts for nfs exports.
 */
public class ExportAccessRules {

    private Set<String> readOnlyHosts;
    private Set<String> readWriteHosts;
    private Set<String> rootHosts;

    public ExportAccessRules(Set<String> readOnlyHosts, Set<String> readWriteHosts, Set<String> rootHosts) {
        this.readOnlyHosts = readOnlyHosts;
        this.readWriteHosts = readWriteHosts;
        this.rootHosts = rootHosts;
    }

    public Set<String> getReadOnlyHosts() {
        return readOnlyHosts;
    }

    /**
     * A "*" entry stands for every host; a null set, or one without "*", answers false.
     */
    public boolean isReadOnlyForAllHosts() {
        return (readOnlyHosts != null && readOnlyHosts.contains("*"));
    }

    public Set<String> getReadWriteHosts() {
        return readWriteHosts;
    }

    /**
     * Same wildcard rule applied to the read-write hosts.
     */
    public boolean isReadWriteForAllHosts() {
        return (readWriteHosts != null && readWriteHosts.contains("*"));
    }

    public Set<String> getRootHosts() {
        return rootHosts;
    }

    @Override
    public String toString() {
        // Null sets print as "null".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ExportAccessRules [readOnlyHosts=").append(readOnlyHosts).append(", readWriteHosts=").append(readWriteHosts).append(", rootHosts=")
                .append(rootHosts).append("]");
        return stringBuilder.toString();
    }

}
