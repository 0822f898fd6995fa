// Stand-in for the controller library's volume bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One volume as the controller reports it; sizes are in bytes except the snapshot total (KB). */
public class NtapVolume implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String uuid;
    private String containingAggregate;
    private String aggregateUUID;
    private String state;
    private String type;
    private String flexGroupStyle = "";
    private String flexGroupUuid;
    private long sizeTotal;
    private long sizeUsed;
    private long sizeAvailable;
    private double snapshotPercentReserved;
    private long snapshotSpaceReserved;
    private long totalSnapshotSpaceKB;
    private boolean thinProvisioned;
    private boolean sisEnabled;
    private boolean sisActive;
    private double sisPercentSaved;
    private long sisSizeSaved;
    private boolean vserverRoot;
    private List<String> qtrees = new ArrayList<String>();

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

    public String getContainingAggregate() {
        return containingAggregate;
    }

    public void setContainingAggregate(String containingAggregate) {
        this.containingAggregate = containingAggregate;
    }

    public String getAggregateUUID() {
        return aggregateUUID;
    }

    public void setAggregateUUID(String aggregateUUID) {
        this.aggregateUUID = aggregateUUID;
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

    public String getFlexGroupStyle() {
        return flexGroupStyle;
    }

    public void setFlexGroupStyle(String flexGroupStyle) {
        this.flexGroupStyle = flexGroupStyle == null ? "" : flexGroupStyle;
    }

    public String getFlexGroupUuid() {
        return flexGroupUuid;
    }

    public void setFlexGroupUuid(String flexGroupUuid) {
        this.flexGroupUuid = flexGroupUuid;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public void setSizeTotal(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public double getSizeUsed() {
        return sizeUsed;
    }

    public void setSizeUsed(long sizeUsed) {
        this.sizeUsed = sizeUsed;
    }

    public Long getSizeAvailable() {
        return sizeAvailable;
    }

    public void setSizeAvailable(long sizeAvailable) {
        this.sizeAvailable = sizeAvailable;
    }

    public double getFreeSpace() {
        return sizeAvailable;
    }

    public double getFreeSpaceInMBs() {
        return sizeAvailable / (1024.0 * 1024.0);
    }

    public double getSnapshotPercentReserved() {
        return snapshotPercentReserved;
    }

    public void setSnapshotPercentReserved(double snapshotPercentReserved) {
        this.snapshotPercentReserved = snapshotPercentReserved;
    }

    public double getSnapshotSpaceReserved() {
        return snapshotSpaceReserved;
    }

    public void setSnapshotSpaceReserved(long snapshotSpaceReserved) {
        this.snapshotSpaceReserved = snapshotSpaceReserved;
    }

    /** Space used by the volume's snapshots, in kilobytes. */
    public long getTotalSnapshotSpace() {
        return totalSnapshotSpaceKB;
    }

    public void setTotalSnapshotSpace(long totalSnapshotSpaceKB) {
        this.totalSnapshotSpaceKB = totalSnapshotSpaceKB;
    }

    public boolean isThinProvisioned() {
        return thinProvisioned;
    }

    public void setThinProvisioned(boolean thinProvisioned) {
        this.thinProvisioned = thinProvisioned;
    }

    public boolean isSisEnabled() {
        return sisEnabled;
    }

    public void setSisEnabled(boolean sisEnabled) {
        this.sisEnabled = sisEnabled;
    }

    public boolean isSisActive() {
        return sisActive;
    }

    public void setSisActive(boolean sisActive) {
        this.sisActive = sisActive;
    }

    public double getSisPercentSaved() {
        return sisPercentSaved;
    }

    public void setSisPercentSaved(double sisPercentSaved) {
        this.sisPercentSaved = sisPercentSaved;
    }

    public long getSisSizeSaved() {
        return sisSizeSaved;
    }

    public void setSisSizeSaved(long sisSizeSaved) {
        this.sisSizeSaved = sisSizeSaved;
    }

    public boolean isVserverRoot() {
        return vserverRoot;
    }

    public void setVserverRoot(boolean vserverRoot) {
        this.vserverRoot = vserverRoot;
    }

    public List<String> getQtrees() {
        return qtrees;
    }

    @Override
    public String toString() {
        return "NtapVolume [" + name + ", aggr=" + containingAggregate + ", state=" + state + "]";
    }
}
