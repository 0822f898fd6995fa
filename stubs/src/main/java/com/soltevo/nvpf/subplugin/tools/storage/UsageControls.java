// Stand-in for the hosting framework's controller usage controls: called members only.
package com.soltevo.nvpf.subplugin.tools.storage;

import java.util.Collection;
import java.util.LinkedHashSet;

/** Which aggregates, interfaces (by address) and volumes of a controller the plug-in may use. */
public class UsageControls {
    private final Collection<String> usableAggregateNames = new LinkedHashSet<String>();
    private final Collection<String> usableInterfaceNames = new LinkedHashSet<String>();
    private final Collection<String> usableVolumeNames = new LinkedHashSet<String>();
    private boolean locked;

    public Collection<String> getUsableAggregateNames() {
        return usableAggregateNames;
    }

    public Collection<String> getUsableInterfaceNames() {
        return usableInterfaceNames;
    }

    public Collection<String> getUsableVolumeNames() {
        return usableVolumeNames;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        return "UsageControls[locked=" + locked + ", aggregates=" + usableAggregateNames + ", interfaces="
                + usableInterfaceNames + ", volumes=" + usableVolumeNames + "]";
    }
}
