package com.soltevo.kamino.server.jzapi;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapVersion;

public class OnTapVersionUtil {
	private static final NtapVersion HOLE_PUNCH_SUPPORT = new NtapVersion(7, 3, 4);
	private static final NtapVersion CONSTANT_TIME_SIS_CLONE = new NtapVersion(8, 1, 0);
	
	
	/** returns false if Onap version is less than 7.3.4 **/
	public static boolean supportsHolePunching(NtapController controller){
		// Version is compared inclusively, so exactly 7.3.4 supports hole punching.
		NtapVersion version = NtapVersion.create(controller);
		
		return version.compareTo(HOLE_PUNCH_SUPPORT) >= 0;
		
	}
	
	/** returns true if 7-mode has a_sis license or its version is at least SN; always true for other controllers **/
	public static boolean supportsDedupe(NtapController controller){
		// Only NtapFiler (7-mode) controllers are gated; a licence or version check is never made
		// for other controller types.
		if (controller instanceof NtapFiler ) {
			if (controller.getLicenses().contains("a_sis") ) {
				return true;
			} else if (NtapVersion.create(controller).atLeastSN()) {
				return true;
			}else {
				return false;
			}
		} else {
			return true;
		}
	}


	/**
	 * Are constant time clones supported on the ontap controller.
	 * @return true if constant time clones are supported, false otherwise.
	 */
	public static boolean supportsConstantTimeSisClone(NtapController controller) {
		NtapVersion version = NtapVersion.create(controller);
		// Inclusive: 8.1.0 and later report support.
		return version.compareTo(CONSTANT_TIME_SIS_CLONE) >= 0;
	}
}
