// Stand-in for the controller library's cluster admin vserver model: called members only.
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cluster itself, reached through its management address; it holds the data and node vservers. */
public class NtapAdminVServer extends NtapVServer {
    private static final long serialVersionUID = 1L;

    /** Data vservers by id. */
    private final Map<String, NtapDataVServer> vServers = new ConcurrentHashMap<String, NtapDataVServer>();
    /** Node vservers by name. */
    private final Map<String, NtapNodeVServer> nodeVServers = new ConcurrentHashMap<String, NtapNodeVServer>();

    /** A copy of the data vservers. */
    public List<NtapDataVServer> getvServers() {
        return new ArrayList<NtapDataVServer>(vServers.values());
    }

    public Map<String, NtapDataVServer> getDataVServerMap() {
        return vServers;
    }

    public Map<String, NtapNodeVServer> getNodeVServers() {
        return nodeVServers;
    }
}
