// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class ProvisioningTargetControllerDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private java.util.List<ProvisioningTargetAggregate> aggregates;
    private java.util.List<ProvisioningTargetVolume> volumes;
    private double defaultDatastoreSize;
    private double defaultIncrementSize;
    private double defaultSize;
    private double maxDatastoreSize;
    private double maxIncrementSize;
    private double maxSize;
    private double maxSizeForVolume;
    private double minSize;
    private double thinProvisionMaxSize;
    private double thinProvisionMaxSizeForVolume;
    private double thinProvisionMinSize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public java.util.List<ProvisioningTargetAggregate> getAggregates() {
        return aggregates;
    }

    public void setAggregates(java.util.List<ProvisioningTargetAggregate> aggregates) {
        this.aggregates = aggregates;
    }

    public java.util.List<ProvisioningTargetVolume> getVolumes() {
        return volumes;
    }

    public void setVolumes(java.util.List<ProvisioningTargetVolume> volumes) {
        this.volumes = volumes;
    }

    public double getDefaultDatastoreSize() {
        return defaultDatastoreSize;
    }

    public void setDefaultDatastoreSize(double defaultDatastoreSize) {
        this.defaultDatastoreSize = defaultDatastoreSize;
    }

    public double getDefaultIncrementSize() {
        return defaultIncrementSize;
    }

    public void setDefaultIncrementSize(double defaultIncrementSize) {
        this.defaultIncrementSize = defaultIncrementSize;
    }

    public double getDefaultSize() {
        return defaultSize;
    }

    public void setDefaultSize(double defaultSize) {
        this.defaultSize = defaultSize;
    }

    public double getMaxDatastoreSize() {
        return maxDatastoreSize;
    }

    public void setMaxDatastoreSize(double maxDatastoreSize) {
        this.maxDatastoreSize = maxDatastoreSize;
    }

    public double getMaxIncrementSize() {
        return maxIncrementSize;
    }

    public void setMaxIncrementSize(double maxIncrementSize) {
        this.maxIncrementSize = maxIncrementSize;
    }

    public double getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(double maxSize) {
        this.maxSize = maxSize;
    }

    public double getMaxSizeForVolume() {
        return maxSizeForVolume;
    }

    public void setMaxSizeForVolume(double maxSizeForVolume) {
        this.maxSizeForVolume = maxSizeForVolume;
    }

    public double getMinSize() {
        return minSize;
    }

    public void setMinSize(double minSize) {
        this.minSize = minSize;
    }

    public double getThinProvisionMaxSize() {
        return thinProvisionMaxSize;
    }

    public void setThinProvisionMaxSize(double thinProvisionMaxSize) {
        this.thinProvisionMaxSize = thinProvisionMaxSize;
    }

    public double getThinProvisionMaxSizeForVolume() {
        return thinProvisionMaxSizeForVolume;
    }

    public void setThinProvisionMaxSizeForVolume(double thinProvisionMaxSizeForVolume) {
        this.thinProvisionMaxSizeForVolume = thinProvisionMaxSizeForVolume;
    }

    public double getThinProvisionMinSize() {
        return thinProvisionMinSize;
    }

    public void setThinProvisionMinSize(double thinProvisionMinSize) {
        this.thinProvisionMinSize = thinProvisionMinSize;
    }
}
