/*
 * Converts an API vvol search specification into the VASA bean search specification by copying
 * every filter field one-for-one, with no logging and no defaults filled in. Paired flags such as
 * bound-only and unbound-only, or optimized-only and non-optimized-only, are passed through as
 * given, so any combination reaches the target unchanged.
 */
package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.nvpf.api.modelv3.vvol.VvolSearchSpec;

import org.apache.commons.collections.Transformer;

/**
 * 
 * This is a transformer class from com.soltevo.nvpf.api.modelv3.vvol.VvolSearchSpec to com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec
 * 
 **/

public class VvolSearchSpecTransformer implements Transformer {

	@Override
	public Object transform(Object obj) {

		// A null input passes the cast but fails with NullPointerException at the first getter
		// below.
		VvolSearchSpec inputSpec = (VvolSearchSpec) obj;
		com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec transformedSpec = new com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec();

		transformedSpec.setBoundOnly(inputSpec.isBoundOnly());
		transformedSpec.setClusterIp(inputSpec.getClusterIp());
		transformedSpec.setContainerName(inputSpec.getContainerName());
		transformedSpec.setFlexvolName(inputSpec.getFlexvolName());
		transformedSpec.setIncludeHosed(inputSpec.isIncludeHosed());
		transformedSpec.setMetadataKey(inputSpec.getMetadataKey());
		transformedSpec.setMetadataValue(inputSpec.getMetadataValue());
		transformedSpec.setNonOptimizedOnly(inputSpec.isNonOptimizedOnly());
		transformedSpec.setOptimizedOnly(inputSpec.isOptimizedOnly());
		// The type is handed straight from getType to setType; no enum mapping is done here,
		// unlike VVolDataTransformer's switch.
		transformedSpec.setType(inputSpec.getType());
		transformedSpec.setUnboundOnly(inputSpec.isUnboundOnly());
		transformedSpec.setVmName(inputSpec.getVmName());
		transformedSpec.setvServerName(inputSpec.getvServerName());
		
		return transformedSpec;
	}

}
