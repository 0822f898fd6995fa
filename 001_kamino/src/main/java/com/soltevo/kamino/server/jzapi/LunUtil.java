package com.soltevo.kamino.server.jzapi;

import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.InitiatorGroup;
import com.soltevo.kamino.data.Lun;
import com.soltevo.kamino.data.ZapiException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Builds data objects from ZAPI lun-info elements; each built lun is also given its mapping list
 * from the filer.
 */
public class LunUtil {

	// Logging object
	private static Logger logger = Logger.getLogger(LunUtil.class);
	
	/**
	 * Creates lun object
	 * @param lunInfo lun-info from query zapi
	 * @param filer filer related to lun
	 * @return lun object
	 * @throws ZapiException zapi exception
	 */
	static Lun buildLun(NaElement lunInfo, Filer filer) throws ZapiException {
		
		String path = lunInfo.getChildContent("path");
		logger.debug("Enter buildLun: processing " + path);
		
		// Volume name is extracted from path
		Matcher m = Pattern.compile("^/vol/(.*)/(.*)").matcher(path);
		String vol = "unknown";
		String name = "unknown";
		// A path that does not match keeps both fields as "unknown" and still produces a lun.
		if (m.find()) {
			vol = m.group(1);
			name = m.group(2);
		} else {
			logger.error("Unable to find volume for " + path);
		}
		
		String uuid = lunInfo.getChildContent("uuid");
		String type = lunInfo.getChildContent("multiprotocol-type");
		String shareState = lunInfo.getChildContent("share-state");
		String serialNum = lunInfo.getChildContent("serial-number");
		// Boolean.parseBoolean yields false for a missing or null child, so absent flags read as
		// false.
		boolean online = Boolean.parseBoolean(lunInfo.getChildContent("online"));
		boolean mapped = Boolean.parseBoolean(lunInfo.getChildContent("mapped"));
		boolean readOnly = Boolean.parseBoolean(lunInfo.getChildContent("read-only"));
		boolean spaceReserved = Boolean.parseBoolean(lunInfo.getChildContent("is-space-reservation-enabled"));
		// Missing numeric children default to 0.
		long sizeInBytes = lunInfo.getChildLongValue("size", 0);
		long sizeUsedInBytes = lunInfo.getChildLongValue("size-used", 0);
		int deviceId = lunInfo.getChildIntValue("device-id", 0);
		
		// If path is null, then lun is null
		Lun lun = null;
		// The mapping list starts empty and is filled by updateLunMapList through a new filer
		// connection, closed once it is filled.
		if (path != null) {
			List<InitiatorGroup> mapList = new ArrayList<InitiatorGroup>();
			lun = new Lun(name, path, vol, uuid, serialNum, type, shareState, online, mapped, spaceReserved, readOnly, sizeInBytes, sizeUsedInBytes, deviceId, mapList);
			
			// Update the object's mapping info
			NaServer naServer = FilerUtil.getNaServer(filer.getIpAddress(), filer.getUsername(), filer.getPassword(), filer.isSsl());
			FilerUtil.updateLunMapList(naServer, lun);
			naServer.close();
		}


		logger.debug("Leave buildLun: returning " + path);
		return lun;
	}
}
