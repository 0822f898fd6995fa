package com.soltevo.kamino.server.util;

import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.duplicator.UserPreferences;
import com.soltevo.offtap.data.NtapController;

import org.apache.cxf.transport.https.httpclient.InetAddressUtils;
import org.apache.log4j.Logger;

/**
 * The KaminoUtility is utility class to get common attributes of data needed by Kamino,
 * e.g. the inet family based on user preference or controller.
 */
public class KaminoUtility {

	private final static Logger logger = Logger.getLogger(KaminoUtility.class);
	public final static String IPv6_INET_FAMILY = "IPv6";
	public final static String IPv4_INET_FAMILY = "IPv4";
	
	/**
	 * Brackets are stripped so that an IPv6 literal such as [fe80::1] is tested as fe80::1.
	 */
	public static String getIpFamily(String version) {
		// A null version throws NullPointerException here.
		version = version
				.replaceAll("\\[", "");
		version = version
				.replaceAll("\\]", "");
		if (InetAddressUtils.isIPv6Address(version)) {
			return IPv6_INET_FAMILY;
		} else {
			return IPv4_INET_FAMILY;
		}
	}
	
	/**
	 * Compute the controller inet family. A user preferred family of IPv4 or IPv6
	 * is returned as is; otherwise the family is computed from the controller's
	 * connect IP address, or, if the target controller does not have an IP address
	 * (the user has added the storage system using cluster management lifs),
	 * from the parent controller's IP address.
	 * 
	 * @param controller
	 *            controller could be physical or virtual. If it has no connect
	 *            IP address, the parent controller INET family is used.
	 * @return v4 or v6
	 */
	public static String getInetFamilyBasedOnvCenterSetupOrController(
			NtapController controller) {
		logger.debug("Enter getInetFamilyForDatastoreCreation."); 
		UserPreferences userPrefernce = UserPreferences.getInstance();
		String inetFamillyUserPrefered = userPrefernce.getPreferInetFamilyForDatastoreProvisionMount();
		// The preference is matched ignoring case; a null preference throws NullPointerException
		// here.
		if (inetFamillyUserPrefered.equalsIgnoreCase(IPv4_INET_FAMILY)) {
			logger.debug("Reading values from kaminopref, user prefered : "
					+ IPv4_INET_FAMILY);
			return IPv4_INET_FAMILY;
		} else if (inetFamillyUserPrefered.equalsIgnoreCase(IPv6_INET_FAMILY)) {
			logger.debug("Reading values from kaminopref, user prefered : "
					+ IPv6_INET_FAMILY);
			return IPv6_INET_FAMILY;
		}
		// The user preference takes priority, so the controller address is read only when neither
		// IPv4 nor IPv6 is preferred.
		String filerIp = controller.getConnectIpAddress();
		String controllerIp = null;
		logger.debug("Target Controller (SVM) IP Address: " +filerIp);

		if(filerIp == null)
		{ // means user has added filer using Cluster management lifs.
			// This assumes the controller has a parent controller; if getParentController returns
			// null, the call throws NullPointerException.
			controllerIp = ControllerManagerInstance.getInstance().getParentController(
					controller.getId()).getIpAddress();
			logger.debug("User has added storage system using Cluster mgmt lif, Parent Controller IP Address: " +controllerIp);
		}
		return (filerIp == null) ? getIpFamily(controllerIp) : getIpFamily(filerIp);
	}
	
	/**
	 * Returns the fraction of aggregate size to use. For example, a setting of 10 gives
	 * (100-10)/100 = 0.9, and the default is 1.
	 */
	public static float getAggregateSizeConfig() {		
		float aggrSizeRduction = 1;
		UserPreferences userPrefernce = UserPreferences.getInstance();
		String aggrSizeReduce = userPrefernce.getAggrSizeReductionPercentage();
		try {
			if(null == aggrSizeReduce) {
				return aggrSizeRduction;
			}
			else {
				// The value is not range checked, so a setting above 100 gives a negative result
				// and a negative setting gives a result above 1.
				return (100 - Float.parseFloat(aggrSizeReduce))/100;
			}
		}
		catch(Exception ex) {
			// In case of error, default value of 1 is used.
			logger.error("error occured during property read default.aggregate.size.reduction.percentage " + ex.getLocalizedMessage());
			// A value that cannot be parsed is logged and falls back to 1, meaning no reduction.
			return aggrSizeRduction;
		}
	}
	
	

	
}
