package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * The Lun map info.
 */
public class LunMapInfo implements Serializable 
{

	/**
	 * No no-arg constructor, so every instance needs all three values at creation.
	 */
	private static final long serialVersionUID = 775608323553570106L;
	private String iGroup;
	private int lunID;
	private String path;
	
	/**
	 * Instantiates a new LunMapInfo object.
	 *
	 * @param iGroup the initiator Group name
	 * @param lunID the LUN Id
	 * @param path the path to the LUN
	 */
	public LunMapInfo(String iGroup, int lunID, String path) 
	{
		this.iGroup = iGroup;
		this.lunID = lunID;
		this.path = path;
	}
	
	public String getIGroup() { return iGroup; }
	public int getLunID() { return lunID; }
	public String getPath() { return path; }
	
	/**
	 * Multi-line debug text listing path, LUN ID and group name.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("LunMapInfo:::: ");
		sb.append("\n getPath      : " + getPath());
		sb.append("\n getLunID     : " + getLunID());
		sb.append("\n getIgroup    : " + getIGroup());
		
		return sb.toString();
	}
}
