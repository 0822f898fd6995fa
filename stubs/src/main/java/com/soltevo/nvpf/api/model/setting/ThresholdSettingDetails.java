// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.setting;

import java.io.Serializable;

public class ThresholdSettingDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long nearlyFullThreshold;
    private Long fullThreshold;

    public Long getNearlyFullThreshold() {
        return nearlyFullThreshold;
    }

    public void setNearlyFullThreshold(Long nearlyFullThreshold) {
        this.nearlyFullThreshold = nearlyFullThreshold;
    }

    public Long getFullThreshold() {
        return fullThreshold;
    }

    public void setFullThreshold(Long fullThreshold) {
        this.fullThreshold = fullThreshold;
    }
}
