// Stand-in for the VASA provider client library's bean DatastoreDetails: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;
import java.util.Set;

public class DatastoreDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private String datastoreName;
    private String clusterIp;
    private String svmName;
    private Set<String> flexVols;

    public String getDatastoreName() { return datastoreName; }
    public void setDatastoreName(String datastoreName) { this.datastoreName = datastoreName; }
    public String getClusterIp() { return clusterIp; }
    public void setClusterIp(String clusterIp) { this.clusterIp = clusterIp; }
    public String getSvmName() { return svmName; }
    public void setSvmName(String svmName) { this.svmName = svmName; }
    public Set<String> getFlexVols() { return flexVols; }
    public void setFlexVols(Set<String> flexVols) { this.flexVols = flexVols; }

    @Override
    public String toString() {
        return "DatastoreDetails[datastoreName=" + datastoreName + ", clusterIp=" + clusterIp + ", svmName=" + svmName + ", flexVols=" + flexVols + "]";
    }
}
