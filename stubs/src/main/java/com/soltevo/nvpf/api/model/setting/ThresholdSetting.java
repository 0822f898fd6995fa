// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.setting;

import java.io.Serializable;

public class ThresholdSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    private ThresholdSettingDetails aggregate;
    private ThresholdSettingDetails volume;

    public ThresholdSettingDetails getAggregate() {
        return aggregate;
    }

    public void setAggregate(ThresholdSettingDetails aggregate) {
        this.aggregate = aggregate;
    }

    public ThresholdSettingDetails getVolume() {
        return volume;
    }

    public void setVolume(ThresholdSettingDetails volume) {
        this.volume = volume;
    }
}
