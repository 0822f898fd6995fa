// Stand-in for the controller library's aggregate bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One aggregate as the controller reports it; sizes are in bytes. */
public class NtapAggregate implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String uuid;
    private String state;
    private String type;
    private String blockType;
    private String homeNodeName;
    private String owningCluster;
    private boolean striped;
    private long sizeTotal;
    private long sizeUsed;
    private long sizeAvailable;
    private List<String> volumeNames = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBlockType() {
        return blockType;
    }

    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    public String getHomeNodeName() {
        return homeNodeName;
    }

    public void setHomeNodeName(String homeNodeName) {
        this.homeNodeName = homeNodeName;
    }

    public String getOwningCluster() {
        return owningCluster;
    }

    public void setOwningCluster(String owningCluster) {
        this.owningCluster = owningCluster;
    }

    public boolean isStriped() {
        return striped;
    }

    public void setStriped(boolean striped) {
        this.striped = striped;
    }

    public double getTotalSpace() {
        return sizeTotal;
    }

    public void setTotalSpace(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public double getUsedSpace() {
        return sizeUsed;
    }

    public void setUsedSpace(long sizeUsed) {
        this.sizeUsed = sizeUsed;
    }

    public double getFreeSpace() {
        return sizeAvailable;
    }

    public Long getSizeAvailable() {
        return sizeAvailable;
    }

    public void setSizeAvailable(long sizeAvailable) {
        this.sizeAvailable = sizeAvailable;
    }

    public int getFreeSpaceInMBs() {
        return (int) (sizeAvailable / (1024L * 1024L));
    }

    public List<String> getVolumeNames() {
        return volumeNames;
    }

    @Override
    public String toString() {
        return "NtapAggregate [" + name + ", state=" + state + ", free=" + sizeAvailable + "/" + sizeTotal + "]";
    }
}
