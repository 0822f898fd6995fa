/*
 * Turns one volume-info element from a volume query into a Volume, reading plain fields straight
 * from the element and filling snapshot usage, SnapMirror status and autosize settings through
 * extra requests on a filer connection opened from the Filer's address and credentials. Each extra
 * request runs only for an online volume, and a failure inside one is logged and leaves that group
 * at its defaults, so the build goes on. The connection is closed before the Volume is
 * constructed, and SnapMirror status is applied afterwards through a setter.
 */
package com.soltevo.kamino.server.jzapi;

import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.Volume;
import com.soltevo.kamino.data.ZapiException;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

public class VolumeUtil {

	// Logging object
	private static Logger logger = Logger.getLogger(VolumeUtil.class);
	
	/**
	 * Creates volume object
	 * @param volumeInfo volume-info from query zapi
	 * @param filer filer related to volume
	 * @return volume object
	 * @throws ZapiException zapi exception
	 */
	static Volume buildVolume(NaElement volumeInfo, Filer filer) throws ZapiException {
		
		// The name is also the volume argument of each follow-up request below.
		String name = volumeInfo.getChildContent("name");
		logger.debug("Enter buildVolume: processing " + name);
		
		// One connection serves all three follow-up requests and stays open until after the last
		// of them.
		NaServer naServer = FilerUtil.getNaServer(filer.getIpAddress(), filer.getUsername(), filer.getPassword(), filer.isSsl());
		
		String uuid = volumeInfo.getChildContent("uuid");
		String type = volumeInfo.getChildContent("type");
		String state = volumeInfo.getChildContent("state");
		boolean spaceReserveEnabled = Boolean.parseBoolean(volumeInfo.getChildContent("space-reserve-enabled"));
		String spaceReserve = volumeInfo.getChildContent("space-reserve");
		// Numeric fields fall back to 0 when the child is absent, via the default argument.
		int snapshotPercentReserved = volumeInfo.getChildIntValue("snapshot-percent-reserved", 0);
		long snapshotBlocksReserved = volumeInfo.getChildLongValue("snapshot-blocks-reserved", 0);
		long sizeUsed = volumeInfo.getChildLongValue("size-used", 0);
		long sizeTotal = volumeInfo.getChildLongValue("size-total", 0);
		long sizeAvailable = volumeInfo.getChildLongValue("size-available", 0);
		boolean isSnapLock = Boolean.parseBoolean(volumeInfo.getChildContent("is-snaplock"));
		boolean isInconsistent = Boolean.parseBoolean(volumeInfo.getChildContent("is-inconsistent"));
		String containingAggregate = volumeInfo.getChildContent("containing-aggregate");
		int percentageUsed = volumeInfo.getChildIntValue("percentage-used", 0);
		List<String> cloneChildrenNames = new ArrayList<String>();
		// The list stays empty, not null, when there are no clone children; each child adds its
		// clone-child-name.
		if (volumeInfo.getChildByName("clone-children") != null) {
			for (NaElement clone : volumeInfo.getChildByName("clone-children").getChildren()) {
				cloneChildrenNames.add(clone.getChildContent("clone-child-name"));
			}
		}
		// Clone parent info
		String parentSnapshotName = null;
		String parentVolumeName = null;
		// Both parent names come from the same clone-parent-info and stay null when there is no
		// clone-parent element.
		if (volumeInfo.getChildByName("clone-parent") != null) {
			parentSnapshotName = volumeInfo.getChildByName("clone-parent").getChildByName("clone-parent-info").getChildContent("parent-snapshot-name");
			parentVolumeName = volumeInfo.getChildByName("clone-parent").getChildByName("clone-parent-info").getChildContent("parent-volume-name");
		}
		
		// Total snapshot usage is calculated by adding the usage of each snapshot on the volume
		long totalSnapshotSpace = 0;
		NaElement request;
		// Snapshot space is queried only for online volumes; otherwise it stays 0.
		if (state.equals("online")) {
			try {
				request = new NaElement("snapshot-list-info");
				request.addNewChild("volume", name);
				NaElement snapshotListInfo = naServer.invokeElem(request);
				// Sums each snapshot's total, so snapshots of 100 and 250 give 350; a missing
				// total counts as 0.
				for (NaElement snapshot : snapshotListInfo.getChildByName("snapshots").getChildren()) {
					totalSnapshotSpace += snapshot.getChildLongValue("total", 0);
				}
			} catch (Exception e) {
				// A failure partway through the loop keeps whatever was summed before it.
				logger.error("Unable to get snapshot info", e);
			}
		}

		// Get sis info
		boolean sisEnabled = false;
		String sisType = null;
		String sisStatus = null;
		long sisSizeShared = 0;
		long sisSizeSaved = 0;
		int sisPercentSaved = 0;
		String lastSisBeginDate = null;
		String lastSisEndDate = null;
		if (volumeInfo.getChildByName("sis") != null) {
			
			// The fields are read from sis-info if present, otherwise from sis itself
			NaElement sisInfo = null;
			// Fields are read from the nested sis-info when present, otherwise from the sis
			// element itself.
			sisInfo = volumeInfo.getChildByName("sis").getChildByName("sis-info");
			if (sisInfo == null) {
				sisInfo = volumeInfo.getChildByName("sis");					
			}
			
			if (sisInfo != null) {
				String sisState = sisInfo.getChildContent("state");
				// Only the exact string "enabled" sets the flag, and a missing state gives false
				// because the literal is the receiver.
				sisEnabled = "enabled".equals(sisState);
				lastSisBeginDate = sisInfo.getChildContent("last-operation-begin");
				lastSisEndDate = sisInfo.getChildContent("last-operation-end");
				sisType = sisInfo.getChildContent("type");
				sisStatus = sisInfo.getChildContent("status");
				sisSizeShared = sisInfo.getChildLongValue("size-shared", 0);
				sisSizeSaved = sisInfo.getChildLongValue("size-saved", 0);
				sisPercentSaved = sisInfo.getChildIntValue("percentage-saved", 0);
			}
		}

		// Get SnapMirror info
		boolean snapMirrorSource = false;
		boolean snapMirrorDest = false;
		boolean snapMirrorInProgress = false;
		boolean snapMirrorBroken = false;
		// The request is sent only when the filer's license list contains snapmirror; otherwise
		// all four flags stay false.
		if (state.equals("online") && filer.getLicenses().contains("snapmirror")) {
			try {
				request = new NaElement("snapmirror-get-volume-status");
				request.addNewChild("volume", name);
				NaElement snapMirrorInfo = naServer.invokeElem(request);
				snapMirrorSource = Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-source"));
				snapMirrorDest = Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-destination"));
				snapMirrorInProgress = Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-transfer-in-progress"));
				snapMirrorBroken = Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-transfer-broken"));
			} catch (Exception e) {
				logger.error("Exception while getting SnapMirror Info.", e);
			}
		}
		
		boolean autoSizeEnabled = false;
		long autoSizeIncrement = 0;
		long autoSizeMax = 0;
		//below line of logic will prevent the getting of autosize info when the volume is not online or the volume is traditional.
		//A volume can be traditional or flexible.  A flexible volume can be excluded from having auto-size info because of SnapMirror.
		if (state.equals("online") && !type.equals("trad") && !snapMirrorSource && !snapMirrorDest) {
			try {
				request = new NaElement("volume-autosize-get");
				request.addNewChild("volume", name);
				NaElement autoSizeInfo = naServer.invokeElem(request);
				autoSizeEnabled = Boolean.parseBoolean(autoSizeInfo.getChildContent("is-enabled"));
				autoSizeIncrement = autoSizeInfo.getChildLongValue("increment-size", 0);
				autoSizeMax = autoSizeInfo.getChildLongValue("maximum-size", 0);				
			} catch (Exception e) {
				logger.error("Exception while getting autosize.", e);
			}
		}

		// Everything after this line uses only local values, so the connection is no longer
		// needed.
		naServer.close();
		
		Volume volume = new Volume(name, uuid, type, state, spaceReserveEnabled, spaceReserve, snapshotPercentReserved, snapshotBlocksReserved, sizeUsed, sizeTotal, sizeAvailable, percentageUsed, isInconsistent, containingAggregate, isSnapLock, parentSnapshotName, parentVolumeName, totalSnapshotSpace, cloneChildrenNames, sisEnabled, sisType, sisStatus, sisSizeShared, sisSizeSaved, sisPercentSaved, lastSisBeginDate, lastSisEndDate, autoSizeEnabled, autoSizeIncrement, autoSizeMax);
		// The four SnapMirror flags are not constructor arguments and reach the Volume only
		// through this call.
		volume.setSnapMirrorStatus(snapMirrorSource, snapMirrorDest, snapMirrorInProgress, snapMirrorBroken);

		logger.debug("Leave buildVolume: returning " + name);
		return volume;
	}
}
