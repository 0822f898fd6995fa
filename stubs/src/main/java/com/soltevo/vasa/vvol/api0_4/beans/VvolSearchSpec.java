// Stand-in for the VASA provider client library's bean VvolSearchSpec: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class VvolSearchSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clusterIp;
    private String vServerName;
    private String containerName;
    private String flexvolName;
    private String vmName;
    private String type;
    private String metadataKey;
    private String metadataValue;
    private boolean boundOnly;
    private boolean unboundOnly;
    private boolean includeHosed;
    private boolean optimizedOnly;
    private boolean nonOptimizedOnly;

    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public String getvServerName() { return vServerName; }
    public void setvServerName(String vServerName) { this.vServerName = vServerName; }
    public String getContainerName() { return containerName; }
    public void setContainerName(String containerName) { this.containerName = containerName; }
    public String getFlexvolName() { return flexvolName; }
    public void setFlexvolName(String flexvolName) { this.flexvolName = flexvolName; }
    public String getVmName() { return vmName; }
    public void setVmName(String vmName) { this.vmName = vmName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMetadataKey() { return metadataKey; }
    public void setMetadataKey(String metadataKey) { this.metadataKey = metadataKey; }
    public String getMetadataValue() { return metadataValue; }
    public void setMetadataValue(String metadataValue) { this.metadataValue = metadataValue; }
    public boolean isBoundOnly() { return boundOnly; }
    public void setBoundOnly(boolean boundOnly) { this.boundOnly = boundOnly; }
    public boolean isUnboundOnly() { return unboundOnly; }
    public void setUnboundOnly(boolean unboundOnly) { this.unboundOnly = unboundOnly; }
    public boolean isIncludeHosed() { return includeHosed; }
    public void setIncludeHosed(boolean includeHosed) { this.includeHosed = includeHosed; }
    public boolean isOptimizedOnly() { return optimizedOnly; }
    public void setOptimizedOnly(boolean optimizedOnly) { this.optimizedOnly = optimizedOnly; }
    public boolean isNonOptimizedOnly() { return nonOptimizedOnly; }
    public void setNonOptimizedOnly(boolean nonOptimizedOnly) { this.nonOptimizedOnly = nonOptimizedOnly; }

    @Override
    public String toString() {
        return "VvolSearchSpec[clusterIp=" + clusterIp + ", vServerName=" + vServerName + ", containerName=" + containerName + ", flexvolName=" + flexvolName + ", vmName=" + vmName + ", type=" + type + ", metadataKey=" + metadataKey + ", metadataValue=" + metadataValue + ", boundOnly=" + boundOnly + ", unboundOnly=" + unboundOnly + ", includeHosed=" + includeHosed + ", optimizedOnly=" + optimizedOnly + ", nonOptimizedOnly=" + nonOptimizedOnly + "]";
    }
}
