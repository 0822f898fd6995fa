// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class CapabilityProfileDataTuple implements Serializable {
    private static final long serialVersionUID = 1L;

    private String protocol;
    private String platformType;
    private String spaceEfficiency;
    private String tieringPolicy;
    private String adaptiveQoS;
    private Integer maxThroughputIops;
    private Boolean compression;
    private Boolean deduplication;
    private Boolean encryption;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPlatformType() {
        return platformType;
    }

    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    public String getSpaceEfficiency() {
        return spaceEfficiency;
    }

    public void setSpaceEfficiency(String spaceEfficiency) {
        this.spaceEfficiency = spaceEfficiency;
    }

    public String getTieringPolicy() {
        return tieringPolicy;
    }

    public void setTieringPolicy(String tieringPolicy) {
        this.tieringPolicy = tieringPolicy;
    }

    public String getAdaptiveQoS() {
        return adaptiveQoS;
    }

    public void setAdaptiveQoS(String adaptiveQoS) {
        this.adaptiveQoS = adaptiveQoS;
    }

    public Integer getMaxThroughputIops() {
        return maxThroughputIops;
    }

    public void setMaxThroughputIops(Integer maxThroughputIops) {
        this.maxThroughputIops = maxThroughputIops;
    }

    public Boolean isCompression() {
        return compression;
    }

    public void setCompression(Boolean compression) {
        this.compression = compression;
    }

    public Boolean isDeduplication() {
        return deduplication;
    }

    public void setDeduplication(Boolean deduplication) {
        this.deduplication = deduplication;
    }

    public Boolean isEncryption() {
        return encryption;
    }

    public void setEncryption(Boolean encryption) {
        this.encryption = encryption;
    }
}
