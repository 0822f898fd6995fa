// Stand-in for the VASA provider client library's bean AutoGrow: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class AutoGrow implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;
    private String mode;
    private long maxSize;
    private long growIncrement;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public long getMaxSize() { return maxSize; }
    public void setMaxSize(long maxSize) { this.maxSize = maxSize; }
    public long getGrowIncrement() { return growIncrement; }
    public void setGrowIncrement(long growIncrement) { this.growIncrement = growIncrement; }

    @Override
    public String toString() {
        return "AutoGrow[enabled=" + enabled + ", mode=" + mode + ", maxSize=" + maxSize + ", growIncrement=" + growIncrement + "]";
    }
}
