// Stand-in for the VASA provider client library's bean SnapMirrorScheduleInfo: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class SnapMirrorScheduleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clusterIp;
    private String vserverName;
    private String flexVolName;
    private String scheduleName;

    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public String getVserverName() { return vserverName; }
    public void setVserverName(String vserverName) { this.vserverName = vserverName; }
    public String getFlexVolName() { return flexVolName; }
    public void setFlexVolName(String flexVolName) { this.flexVolName = flexVolName; }
    public String getScheduleName() { return scheduleName; }
    public void setScheduleName(String scheduleName) { this.scheduleName = scheduleName; }

    @Override
    public String toString() {
        return "SnapMirrorScheduleInfo[clusterIp=" + clusterIp + ", vserverName=" + vserverName + ", flexVolName=" + flexVolName + ", scheduleName=" + scheduleName + "]";
    }
}
