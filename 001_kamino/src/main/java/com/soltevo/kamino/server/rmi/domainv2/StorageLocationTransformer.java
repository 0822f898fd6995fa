/*
 * Copies a storage location from the VASA vvol bean model into the API storage-mapping model, one
 * field at a time, as a commons-collections Transformer; VvolInformationTransformer calls it for
 * the nested location of each vvol information object. The class holds no instance state, since
 * its only field is the static logger, so any instance can be reused across calls.
 */
package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * 
 * This is a transformer class from  com.soltevo.vasa.vvol.api0_4.beans.StorageLocation to com.soltevo.nvpf.api.model.storagemapping.StorageLocation 
 * 
 **/

public class StorageLocationTransformer implements Transformer{

	private static Logger _logger = Logger.getLogger(StorageLocationTransformer.class);

	@Override
	public Object transform(Object input) {
		
		// The cast throws ClassCastException for any other input type; a null input passes the
		// cast but then fails with NullPointerException at the first getter below.
		StorageLocation sourceStorageLocation = (StorageLocation)input;
			// A new target is built on every call, so callers never share a result object even
			// though the variable is named as a storage system.
			com.soltevo.nvpf.api.model.storagemapping.StorageLocation targetStorageSystem = new com.soltevo.nvpf.api.model.storagemapping.StorageLocation();
			_logger.debug("Transforming from vvol StorageLocation to api com.soltevo.nvpf.api.model.storagemapping.StorageLocation");
	
			targetStorageSystem.setAggrName(sourceStorageLocation.getAggrName());
			targetStorageSystem.setAggrUuid(sourceStorageLocation.getAggrUuid());
			targetStorageSystem.setClusterIp(sourceStorageLocation.getClusterIp());
			targetStorageSystem.setClusterUuid(sourceStorageLocation.getClusterUuid());
			targetStorageSystem.setDatastore(sourceStorageLocation.getDatastore());
			targetStorageSystem.setDatastoreMoref(sourceStorageLocation.getDatastoreMoref());
			targetStorageSystem.setFilePath(sourceStorageLocation.getFilePath());
			targetStorageSystem.setFlexVolName(sourceStorageLocation.getFlexVolName());
			targetStorageSystem.setFlexvolUuid(sourceStorageLocation.getFlexvolUuid());
			// The SAN flag is read through isSan(), the boolean accessor, and passed through
			// without change.
			targetStorageSystem.setSan(sourceStorageLocation.isSan());
			targetStorageSystem.setVserverName(sourceStorageLocation.getVserverName());
			targetStorageSystem.setVserverUuid(sourceStorageLocation.getVserverUuid());
			_logger.debug("Transformation completed succssfully.");
	
		return targetStorageSystem;
	}

}
