// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class FlexVol implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String uuid;
    private String name;
    private String type;
    private String junctionPath;
    private long size;
    private long sizeAvailable;
    private String spaceGuarantee;
    private String aggregateName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJunctionPath() {
        return junctionPath;
    }

    public void setJunctionPath(String junctionPath) {
        this.junctionPath = junctionPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSizeAvailable() {
        return sizeAvailable;
    }

    public void setSizeAvailable(long sizeAvailable) {
        this.sizeAvailable = sizeAvailable;
    }

    public String getSpaceGuarantee() {
        return spaceGuarantee;
    }

    public void setSpaceGuarantee(String spaceGuarantee) {
        this.spaceGuarantee = spaceGuarantee;
    }

    public String getAggregateName() {
        return aggregateName;
    }

    public void setAggregateName(String aggregateName) {
        this.aggregateName = aggregateName;
    }
}
