/*
 * Converts the API-side VVolData into the VASA bean VVolData, the reverse direction of the
 * storage-location and information transformers. Most fields are copied one-for-one. The type enum
 * is mapped by name, with any value not listed falling back to DATA. Each key-value pair is
 * rebuilt as a bean pair in a new list, and nothing is kept between calls.
 */
package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.nvpf.api.modelv3.vvol.VVolData;
import com.soltevo.vasa.vvol.api0_4.beans.KeyValuePair;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * 
 * This is a transformer class from com.soltevo.nvpf.api.modelv3.vvol.VVolData to 
 * com.soltevo.vasa.vvol.api0_4.beans.VVolData
 * 
 **/

public class VVolDataTransformer implements Transformer{

	private static Logger _logger = Logger.getLogger(VvolDashBoardTransformer.class);
	@Override
	public Object transform(Object obj) {
		
		// A null input passes the cast but fails with NullPointerException at the first getter.
		VVolData vdata = (VVolData) obj;
		com.soltevo.vasa.vvol.api0_4.beans.VVolData vpDataObj = new com.soltevo.vasa.vvol.api0_4.beans.VVolData();
		
		_logger.debug("Transforming from api VVolData to vVol VVolData");
		vpDataObj.setVvolName(vdata.getVvolName());
		vpDataObj.setFilePath(vdata.getFilePath());
		// The value from getSizeInMB is handed to setSize unchanged, with no unit conversion in
		// between.
		vpDataObj.setSize(vdata.getSizeInMB());
		vpDataObj.setUuid(vdata.getUuid());
		vpDataObj.setDatastoreName(vdata.getDatastoreName());
		vpDataObj.setSVMName(vdata.getSVMName());
		vpDataObj.setFlexVolName(vdata.getFlexVolName());
		vpDataObj.setDatastoreMoRef(vdata.getDatastoreMoRef());
		vpDataObj.setOsType(vdata.getOsType());
		vpDataObj.setProtocol(vdata.getProtocol());
		
		vpDataObj.setSAN(vdata.isSAN());
		vpDataObj.setSpaceSetting(vdata.getSpaceSetting());
		vpDataObj.setVmStorageProfileNames(vdata.getVmStorageProfileNames());
		
		// Transform type
		switch(vdata.getType()){
		case MEMORY:
			vpDataObj.setType(com.soltevo.vasa.vvol.api0_4.beans.VVolData.VvolType.MEMORY);
			break;
		case METADATA:
			vpDataObj.setType(com.soltevo.vasa.vvol.api0_4.beans.VVolData.VvolType.METADATA);
			break;
		case OTHER:
			vpDataObj.setType(com.soltevo.vasa.vvol.api0_4.beans.VVolData.VvolType.OTHER);
			break;
		case SWAP:
			vpDataObj.setType(com.soltevo.vasa.vvol.api0_4.beans.VVolData.VvolType.SWAP);
			break;
		// Every type not matched above, including DATA itself, ends up as DATA; a null type makes
		// the switch throw NullPointerException before any case is tried.
		default:
			vpDataObj.setType(com.soltevo.vasa.vvol.api0_4.beans.VVolData.VvolType.DATA);
			break;
		}
		
		// The list is always created and set, so the target gets an empty list rather than null
		// when the source has no pairs; a null source list would throw in the loop below.
		List<KeyValuePair> targetKvps = new LinkedList<>();
		
		for (com.soltevo.nvpf.api.modelv3.vvol.KeyValuePair kvp : vdata.getKeyValuePairs()) {
			// Each pair is rebuilt from its key and value through the bean's two-argument
			// constructor, and the source order is kept.
			KeyValuePair targetKvp = new KeyValuePair(kvp.getKey(), kvp.getValue());
			targetKvps.add(targetKvp);
		}
		vpDataObj.setKeyValuePairs(targetKvps);
		
		_logger.debug("Transformation completed succssfully.");
		
		return vpDataObj;
	}

}
