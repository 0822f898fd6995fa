// Stand-in for the controller library's initiator group bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One initiator group. */
public class NtapIGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String protocol;
    private List<String> initiators = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** "iscsi", "fcp" or "mixed". */
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public List<String> getInitiators() {
        return initiators;
    }
}
