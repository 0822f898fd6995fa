/*
 * Lun is a serializable snapshot of one LUN's properties, filled in through the full constructor.
 * Only the mapped flag and the initiator-group list have setters, so every other field keeps its
 * constructor value for the object's lifetime. Sizes are stored in bytes, and the MB getters
 * derive whole mebibytes from them on each call. toString turns most of these fields into a
 * multi-line text report.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.List;

public class  Lun implements Serializable {

	/**
	 * Instances serialized under this ID fail to deserialize once it changes, so leave it alone
	 * unless the serialized form must break.
	 */
	private static final long serialVersionUID = 4834189750138298463L;
	private String name;
	private String path;
	private String vol;
	private String uuid;
	private String serialNum;
	private String type;
	private String shareState;
	private boolean online;
	private boolean mapped;
	private boolean spaceReserved;
	private boolean readOnly;
	private long sizeInBytes;
	private long sizeUsedInBytes;
	private int deviceId;
	
	/**
	 * The constructor and setIGroups store the caller's list itself rather than a copy, so later
	 * changes to that list show through getIGroups.
	 */
	private List<InitiatorGroup> mapList;
	
	/**
	 * With this constructor the strings and mapList stay null, the sizes stay 0 and the flags stay
	 * false until the setters run.
	 */
	public Lun() { }


	public Lun(String name, String path, String vol, String uuid, String serialNum, String type, String shareState, boolean online, boolean mapped, 
			boolean spaceReserved, boolean readOnly, long sizeInBytes, long sizeUsedInBytes, int deviceId, List<InitiatorGroup> mapList) {
		super();
		this.name= name;
		this.path = path;
		this.vol = vol;
		this.uuid = uuid;
		this.serialNum = serialNum;
		this.type = type;
		this.shareState = shareState;
		this.online = online;
		this.mapped = mapped;
		this.spaceReserved = spaceReserved;
		this.readOnly = readOnly;
		this.sizeInBytes = sizeInBytes;
		this.sizeUsedInBytes = sizeUsedInBytes;
		this.deviceId = deviceId;
		this.mapList = mapList;
	}


	public List<InitiatorGroup> getIGroups() {
		return mapList;
	}

	public void setIGroups(List<InitiatorGroup> mapList) {
		this.mapList = mapList;
	}


	public String getName() {
		return name;
	}


	public String getPath() {
		return path;
	}


	public String getVol() {
		return vol;
	}


	public String getUuid() {
		return uuid;
	}


	public String getSerialNum() {
		return serialNum;
	}


	public boolean isOnline() {
		return online;
	}


	public long getSizeInBytes() {
		return sizeInBytes;
	}


	public long getSizeUsedInBytes() {
		return sizeUsedInBytes;
	}


	public long getSizeInMB() {
		// Integer division drops any partial mebibyte. For example, 1,572,864 bytes (1.5 MiB)
		// gives 1, and any size under 1,048,576 bytes gives 0.
		return Long.valueOf(sizeInBytes/(1024L*1024L));
	}


	public long getSizeUsedInMB() {
		return Long.valueOf(sizeUsedInBytes/(1024L*1024L)); 
	}


	public String getType() {
		return type;
	}


	public String getShareState() {
		return shareState;
	}


	public boolean isMapped() {
		return mapped;
	}


	public boolean isSpaceReserved() {
		return spaceReserved;
	}


	public boolean isReadOnly() {
		return readOnly;
	}


	/**
	 * @return the deviceId
	 */
	public int getDeviceId() {
		return deviceId;
	}

	public void setMapped(boolean mapped) {
		this.mapped = mapped;
	}


	@Override
	public String toString() {
		// Name, deviceId and the initiator groups are left out of this report. String
		// concatenation prints any null field as "null".
		StringBuilder sb = new StringBuilder("lun:::: ");
		sb.append("\n Path           : " + getPath());
		sb.append("\n Volume         : " + getVol());
		sb.append("\n UUID           : " + getUuid());
		sb.append("\n Type           : " + getType());
		sb.append("\n ShareState     : " + getShareState());
		sb.append("\n Online         : " + isOnline());
		sb.append("\n SizeInBytes    : " + getSizeInBytes());
		sb.append("\n SizeInMB       : " + getSizeInMB());
		sb.append("\n SizeUsedInBytes: " + getSizeUsedInBytes());
		sb.append("\n SizeUsedInMB   : " + getSizeUsedInMB());
		sb.append("\n Mapped         : " + isMapped());
		sb.append("\n SpaceReserved  : " + isSpaceReserved());
		sb.append("\n ReadOnly       : " + isReadOnly());
		sb.append("\n SerialNum      : " + getSerialNum());

		return sb.toString();
	}

}
