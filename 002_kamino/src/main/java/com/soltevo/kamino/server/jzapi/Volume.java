/*
 * Reads one volume's attributes from an NaElement reply into fields exposed by getters. The
 * attributes cover identity, state, space reserve, snapshot reserve, sizes, flags, containing
 * aggregate, clone links and sis figures. Missing numeric children default to 0. Flags are parsed
 * from text, so a missing value reads as false. The sis fields keep their preset values unless the
 * reply has a sis element.
 */
package com.soltevo.kamino.server.jzapi;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaElement;

public class Volume {
	private final String name;
	private final String uuid;
	private final String type;
	private final String state;
	private final boolean spaceReserveEnabled;
	private final String spaceReserve;
	
	private final int snapshotPercentReserved;
	private final long snapshotBlocksReserved;
	private final long sizeUsed;
	private final long sizeTotal;
	private final long sizeAvailable;
	private final int percentageUsed;
	
	private final boolean isInconsistent;
	private final String containingAggregate;
	
	private final boolean isSnapLock;
	
	/**
	 * These presets survive only when the reply has no sis child; otherwise the constructor
	 * overwrites all six fields.
	 */
	private String sisState = "disabled";
	private String sisType = "regular";
	private String sisStatus = "idle";
	private long sisSizeShared = 0;
	private long sisSizeSaved = 0;
	private int sisPercentSaved = 0;
	
	/**
	 * Both stay null unless the reply contains a clone-parent element.
	 */
	private String parentSnapShotName;
	private String parentVolumeName;
	
	/**
	 * Always non-null; it is empty when the reply has no clone-children element.
	 */
	private List<String> cloneChildren;
	
	public Volume(NaElement naVolume) {
		name = naVolume.getChildContent("name");
		uuid = naVolume.getChildContent("uuid");	
		type = naVolume.getChildContent("type");
		state = naVolume.getChildContent("state");
		// Boolean.parseBoolean yields true only for the text "true" in any letter case, so null or
		// other text gives false.
		spaceReserveEnabled = Boolean.parseBoolean(naVolume.getChildContent("space-reserve-enabled"));
		spaceReserve = naVolume.getChildContent("space-reserve");
		
		snapshotPercentReserved = naVolume.getChildIntValue("snapshot-percent-reserved",0);
		snapshotBlocksReserved = naVolume.getChildLongValue("snapshot-blocks-reserved",0);
	
		sizeUsed =  naVolume.getChildLongValue("size-used", 0);	
		sizeTotal = naVolume.getChildLongValue("size-total", 0);
		sizeAvailable = naVolume.getChildLongValue("size-available", 0);
		isSnapLock = Boolean.parseBoolean(naVolume.getChildContent("is-snaplock"));
		isInconsistent = Boolean.parseBoolean(naVolume.getChildContent("is-inconsistent"));
		containingAggregate = naVolume.getChildContent("containing-aggregate");
		percentageUsed = naVolume.getChildIntValue("percentage-used", 0);
		cloneChildren = new ArrayList<String>();
		if (naVolume.getChildByName("clone-children") != null){
			@SuppressWarnings("unchecked")
			List<NaElement> elems = naVolume.getChildByName("clone-children").getChildren();
			// Each child adds one entry, whatever its clone-child-name lookup returns.
			for (NaElement e : elems){
				cloneChildren.add(e.getChildContent("clone-child-name"));
			}	
		}
		
		if (naVolume.getChildByName("clone-parent") != null){
			// This expects a clone-parent-info child whenever clone-parent is present.
			this.parentSnapShotName=naVolume.getChildByName("clone-parent").getChildByName("clone-parent-info").getChildContent("parent-snapshot-name");
			this.parentVolumeName = naVolume.getChildByName("clone-parent").getChildByName("clone-parent-info").getChildContent("parent-volume-name");
		}
	
		if (naVolume.getChildByName("sis") != null) {
			NaElement naSisResponse = null;
			// The sis figures may sit in a nested sis-info element or directly on sis; the nested
			// form is preferred.
			naSisResponse = naVolume.getChildByName("sis").getChildByName("sis-info");
			if (naSisResponse == null)
				naSisResponse = naVolume.getChildByName("sis");
			if (naSisResponse != null) 
			{
				sisState = naSisResponse.getChildContent("state");
				sisType = naSisResponse.getChildContent("type");
				sisStatus = naSisResponse.getChildContent("status");
				sisSizeShared = naSisResponse.getChildLongValue("size-shared",0);
				sisSizeSaved = naSisResponse.getChildLongValue("size-saved",0);
				sisPercentSaved = naSisResponse.getChildIntValue("percentage-saved",0);
			}
		} 
	}
	public String getParentSnapShotName(){
		return this.parentSnapShotName;
	}
	public String getParentVolumeName(){
		return this.parentVolumeName;
	}
	public List<String> getCloneChildren() {
		return cloneChildren;
	}	

	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	public String getType() {
		return type;
	}

	public String getState() {
		return state;
	}
	
	public Boolean getSpaceReserveEnabled() {
		return spaceReserveEnabled;
	}

	public String getSpaceReserve() {
		return spaceReserve;
	}

	public int getSnapshotPercentReserved() {
		return snapshotPercentReserved;
	}

	public long getSnapshotBlocksReserved() {
		return snapshotBlocksReserved;
	}
	
	public long getSizeUsed() {
		return sizeUsed;
	}
	public long getSizeTotal(){
		return sizeTotal;
	}
	/**
	 * Returns the same field as getSizeAvailable.
	 */
	public long getSizeAvAilable(){
		return sizeAvailable;
	}
	public Boolean getIsSnapLock(){
		return isSnapLock;
	}
	public Boolean getIsInconsistent(){
		return isInconsistent;
	}
	public String getContainingAggregate() {
		return containingAggregate;
	}

	public int getPercentageUsed() {
		return percentageUsed;
	}
	
	public String getSisState() {
		return sisState;
	}
	public long getSizeAvailable(){
		return sizeAvailable;
	}
	/**
	 * Bytes are divided by 1048576 and truncated, so 3,221,225,472 bytes gives 3072.
	 */
	public int getAvailableMB() {
		int mb = 0;
		try
		{
			mb = (int)(getSizeAvailable() / 1024 / 1024);
		}catch (Exception e)
		{
			mb = 0;
		}
		return mb;
	}

	public String getSisType() {
		return sisType;
	}

	public String getSisStatus() {
		return sisStatus;
	}

	public long getSisSizeShared() {
		return sisSizeShared;
	}
	public long getSisSizeSaved() {
		return sisSizeSaved;
	}
	public int getSisPercentSaved() {
		return sisPercentSaved;
	}
	public int getSharedSizeMB()
	{
		// Each term is truncated to whole MB before adding. Saved 1,572,864 bytes (1.5 MB) gives
		// 1, and used 2,621,440 bytes (2.5 MB) gives 2, so the result is 3 rather than 4.
		int sharedSize= (int)(getSisSizeSaved() / 1024 / 1024) + (int)(getSizeUsed() / 1024 / 1024);
		return sharedSize;
	}
}
