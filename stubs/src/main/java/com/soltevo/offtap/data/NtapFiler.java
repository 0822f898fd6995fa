// Stand-in for the controller library's 7-mode controller model: called members only.
package com.soltevo.offtap.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A 7-mode controller or one of its vfilers. A vfiler found through its physical controller keeps a
 * link to it (pass-through); one connected to directly has none.
 */
public class NtapFiler extends NtapController {
    private static final long serialVersionUID = 1L;

    private boolean vfiler;
    private NtapFiler physicalFiler;
    private String etcVol;
    private boolean asupEnabled;
    private boolean clusterUsable = true;
    /** Vfilers of a physical controller, by id. */
    private final Map<String, NtapFiler> vFilers = new ConcurrentHashMap<String, NtapFiler>();

    public boolean isVfiler() {
        return vfiler;
    }

    public void setVfiler(boolean vfiler) {
        this.vfiler = vfiler;
    }

    public NtapFiler getPhysicalFiler() {
        return physicalFiler;
    }

    public void setPhysicalFiler(NtapFiler physicalFiler) {
        this.physicalFiler = physicalFiler;
    }

    /** Name of the root volume, which holds /etc. */
    public String getEtcVol() {
        return etcVol;
    }

    public void setEtcVol(String etcVol) {
        this.etcVol = etcVol;
    }

    public boolean isAsupEnabled() {
        return asupEnabled;
    }

    public void setAsupEnabled(boolean asupEnabled) {
        this.asupEnabled = asupEnabled;
    }

    /** False while the HA pair is in takeover or in error. */
    public boolean isClusterUsable() {
        return clusterUsable;
    }

    public void setClusterUsable(boolean clusterUsable) {
        this.clusterUsable = clusterUsable;
    }

    public Map<String, NtapFiler> getVFilers() {
        return vFilers;
    }

    @Override
    public boolean isNdmpCapable() {
        return !vfiler;
    }

    @Override
    public boolean supportsFileMove() {
        return true;
    }
}
