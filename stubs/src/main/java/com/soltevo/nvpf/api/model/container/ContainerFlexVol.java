// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.container;

import java.io.Serializable;

public class ContainerFlexVol implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String aggregateName;
    private long size;
    private String spaceReserve;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAggregateName() {
        return aggregateName;
    }

    public void setAggregateName(String aggregateName) {
        this.aggregateName = aggregateName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSpaceReserve() {
        return spaceReserve;
    }

    public void setSpaceReserve(String spaceReserve) {
        this.spaceReserve = spaceReserve;
    }
}
