/*
 * Converts a VASA vvol information bean into the API VvolInformation model. Plain fields are
 * copied directly. Key-value pairs are copied into new API pairs only when the source has some.
 * The nested storage location goes through a new StorageLocationTransformer, so that mapping lives
 * in one place. Each call builds a fresh target, and the class keeps no state between calls.
 */
package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.nvpf.api.model.storagemapping.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.VvolInformation;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * 
 * This is a transformer class from  com.soltevo.vasa.vvol.api0_4.beans.VvolInformation to com.soltevo.nvpf.api.modelv3.vvol.VvolInformation
 * 
 **/

public class VvolInformationTransformer implements Transformer {

	private static Logger _logger = Logger.getLogger(VvolInformationTransformer.class);
	
	@Override
	public Object transform(Object input) {
	
		// The cast throws ClassCastException for other types; a null input fails with
		// NullPointerException at the first getter below.
		VvolInformation vvolInfo = (VvolInformation) input;
		com.soltevo.nvpf.api.modelv3.vvol.VvolInformation targetVvolInfo = new com.soltevo.nvpf.api.modelv3.vvol.VvolInformation();
		
		_logger.debug("Transforming from vvol information to api com.soltevo.nvpf.api.modelv3.vvol.VvolInformation");
		
		targetVvolInfo.setAncestorOf(vvolInfo.getAncestorOf());
		targetVvolInfo.setAncestorType(vvolInfo.getAncestorType());
		targetVvolInfo.setComplianceMessage(vvolInfo.getComplianceMessage());
		targetVvolInfo.setEffectivelyHosed(vvolInfo.isEffectivelyHosed());
		targetVvolInfo.setErrorMessage(vvolInfo.getErrorMessage());
		targetVvolInfo.setVsphereHAVvols(vvolInfo.isVsphereHAVvols());
		targetVvolInfo.setVvolType(vvolInfo.getVvolType());
		targetVvolInfo.setVvolUuid(vvolInfo.getVvolUuid());
		targetVvolInfo.setSizeInMB(vvolInfo.getSizeInMB());
		targetVvolInfo.setSpaceSetting(vvolInfo.getSpaceSetting());
		targetVvolInfo.setVmStorageProfileNames(vvolInfo.getVmStorageProfileNames());
		
		// CollectionUtils.isNotEmpty is false for both null and empty lists, so in those cases
		// setKeyValuePairs is never called and the target keeps whatever its constructor set.
		// VVolDataTransformer, by contrast, always sets a list.
		if (CollectionUtils.isNotEmpty(vvolInfo.getKeyValuePairs())){
			List<com.soltevo.nvpf.api.modelv3.vvol.KeyValuePair> keyValuePairs = new LinkedList<>();
			
			for(com.soltevo.vasa.vvol.api0_4.beans.KeyValuePair kvp : vvolInfo.getKeyValuePairs()){
				// A fresh API pair is created for each source pair and filled through its setters,
				// and the source order is kept in the LinkedList.
				com.soltevo.nvpf.api.modelv3.vvol.KeyValuePair keyValuePair = new com.soltevo.nvpf.api.modelv3.vvol.KeyValuePair();
				keyValuePair.setKey(kvp.getKey());
				keyValuePair.setValue(kvp.getValue());
				keyValuePairs.add(keyValuePair);
			}
			targetVvolInfo.setKeyValuePairs(keyValuePairs);
		}
		
		// The nested transformer has no instance state, so creating one per call costs only the
		// allocation.
		StorageLocationTransformer storageLocationTransformer = new StorageLocationTransformer();
		// The storage location is passed without a null check, so a source without one makes
		// StorageLocationTransformer fail with NullPointerException on its first field read.
		targetVvolInfo.setStorageLocation((StorageLocation) storageLocationTransformer.transform(vvolInfo.getStorageLocation()));
		
		_logger.debug("Transformation completed succssfully.");
		
		return targetVvolInfo;
	}
	

}
