// Stand-in for the controller library's node vserver model: called members only.
package com.soltevo.offtap.data;

/** One node of a cluster. */
public class NtapNodeVServer extends NtapVServer {
    private static final long serialVersionUID = 1L;

    private boolean asupEnabled;

    public boolean isAsupEnabled() {
        return asupEnabled;
    }

    public void setAsupEnabled(boolean asupEnabled) {
        this.asupEnabled = asupEnabled;
    }
}
