// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.modelv3.storagesystem;

/** Volume styles, with the names the controller reports for them. */
public enum VolumeStyle {
    FLEXVOL("flexvol"), FLEXGROUP("flexgroup");

    private final String type;

    VolumeStyle(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
