/*
 * Builds a snapshot of one aggregate from an NaElement reply. Name, uuid, type and state are
 * copied as text, and the three sizes are read as longs that default to 0 when missing. The names
 * of contained volumes are gathered into a list. The getters return these values as read, and the
 * list is the object's own.
 */
package com.soltevo.kamino.server.jzapi;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaElement;

public class Aggregate {
	private final String name;
	private final String uuid;
	private final String type;
	private final String state;
	private final long sizeUsed;
	private final long sizeTotal;
	private final long sizeAvailable;
	
	private List<String> volumes = new ArrayList<String>();
	
	Aggregate(NaElement naVolume) {
		name = naVolume.getChildContent("name");
		uuid = naVolume.getChildContent("uuid");
		type = naVolume.getChildContent("type");
		state = naVolume.getChildContent("state");
		sizeUsed =  naVolume.getChildLongValue("size-used", 0L);	
		sizeTotal = naVolume.getChildLongValue("size-total", 0L);
		sizeAvailable = naVolume.getChildLongValue("size-available", 0L);
		
		// Both the volumes element and its contained-volume-info child must exist; otherwise the
		// list stays empty.
		if (naVolume.getChildByName("volumes") != null && naVolume.getChildByName("volumes").getChildByName("contained-volume-info") != null){
			for (NaElement elem : (List<NaElement>) naVolume.getChildByName("volumes").getChildByName("contained-volume-info").getChildren()) {
				// Children without a name are skipped, so the list holds no null entries.
				if (elem.getChildContent("name") != null){
					volumes.add(elem.getChildContent("name"));
				}
			}	
		}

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

	public long getSizeUsed() {
		return sizeUsed;
	}

	public long getSizeTotal() {
		return sizeTotal;
	}

	public long getSizeAvailable() {
		return sizeAvailable;
	}
	
	/**
	 * Bytes are divided by 1048576 and truncated, so 5,767,168 bytes (5.5 MB) gives 5.
	 */
	public int getSizeAvailableMB() {
		return (int)(getSizeAvailable() / 1024 / 1024);
	}
	public List<String> getVolumes() {
		return volumes;
	}

}
