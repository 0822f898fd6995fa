// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class ProvisioningDatastoreSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private String datastoreName;
    private String datastoreProtocol;
    private String datastoreType;
    private String policy;
    private String targetMor;
    private String podMoref;
    private String containerName;
    private Long sizeInMB;
    private boolean thinProvision;
    private Integer blockSize;
    private String vmwareTaskMoref;
    private Boolean volAutoGrow;
    private Long volAutoGrowInc;
    private Long volAutoGrowMax;

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public String getDatastoreProtocol() {
        return datastoreProtocol;
    }

    public void setDatastoreProtocol(String datastoreProtocol) {
        this.datastoreProtocol = datastoreProtocol;
    }

    public String getDatastoreType() {
        return datastoreType;
    }

    public void setDatastoreType(String datastoreType) {
        this.datastoreType = datastoreType;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getTargetMor() {
        return targetMor;
    }

    public void setTargetMor(String targetMor) {
        this.targetMor = targetMor;
    }

    public String getPodMoref() {
        return podMoref;
    }

    public void setPodMoref(String podMoref) {
        this.podMoref = podMoref;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public Long getSizeInMB() {
        return sizeInMB;
    }

    public void setSizeInMB(Long sizeInMB) {
        this.sizeInMB = sizeInMB;
    }

    public boolean isThinProvision() {
        return thinProvision;
    }

    public void setThinProvision(boolean thinProvision) {
        this.thinProvision = thinProvision;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public String getVmwareTaskMoref() {
        return vmwareTaskMoref;
    }

    public void setVmwareTaskMoref(String vmwareTaskMoref) {
        this.vmwareTaskMoref = vmwareTaskMoref;
    }

    public Boolean getVolAutoGrow() {
        return volAutoGrow;
    }

    public void setVolAutoGrow(Boolean volAutoGrow) {
        this.volAutoGrow = volAutoGrow;
    }

    public Long getVolAutoGrowInc() {
        return volAutoGrowInc;
    }

    public void setVolAutoGrowInc(Long volAutoGrowInc) {
        this.volAutoGrowInc = volAutoGrowInc;
    }

    public Long getVolAutoGrowMax() {
        return volAutoGrowMax;
    }

    public void setVolAutoGrowMax(Long volAutoGrowMax) {
        this.volAutoGrowMax = volAutoGrowMax;
    }
}
