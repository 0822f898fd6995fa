package com.soltevo.kamino.server.jzapi;

import com.google.common.net.InetAddresses;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapInterface;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.cxf.transport.https.httpclient.InetAddressUtils;
import org.apache.log4j.Logger;

/**
 * Interface Util has methods to find if provided host is IpV4 or V6 . This class
 * can be used to resolve hosts to ip address.
 * It also find net work dev name for given ip address
 * 
 *
 */
public class InterfaceUtil {
	
	private static Logger logger = Logger.getLogger(InterfaceUtil.class);
	
	/**
	 * This will return true if the given string is IpV4 address.
	 * @param address address string
	 * @return true if the given string is IpV4 address, else false
	 */
	public static boolean isIPV4(String address) {
		return  InetAddressUtils.isIPv4Address(address);
	}
	
	/**
	 * Returns IP address as string for the provided host. 
	 * It will return same string if the given string is itself an inet address.
	 * It will return the given string unchanged if host cannot be resolved.
	 * @param host host to get IP address for. Can be either Host Name or IP address
	 * @return IP address of given host.
	 */
	public static String toAddress(String host) {
		String ipAddress = host;
		// Literal addresses skip DNS. A name that fails to resolve is returned unchanged after a
		// warning rather than throwing.
		if (!InetAddresses.isInetAddress(host)){
			try {
				InetAddress address = InetAddress.getByName(host);
				ipAddress = address.getHostAddress();
				logger.debug(String.format("Resolving %s to %s", host, ipAddress));
		     } catch (UnknownHostException uhe) {
		    	 logger.warn(uhe.getMessage(), uhe); 
		     }
		}
		
		return ipAddress;
	}
	
	
	/**
	 * Retrieves interface device on the controller from the ntapController object which corresponds
	 * to the IP address address provided.
	 * This method will throw an exception if it cannot find the corresponding 
	 * interface device
	 * 
	 * @param	controller NtapController object for which interface dev name is needed. Cannot be null.
	 * @param ipAddress an IP address whose corresponding device is desired. Cannot be null.
	 * @return network device name for the given IP address.
	 */
	public static String getNetworkDev(NtapController controller, String ipAddress) {
		// Throws NullPointerException when no interface matches the address.
		return getInterface(controller, ipAddress).getInterfaceName();
	}
	
	/**
	 * Return NtapInterface matching the ipAddress for the controller, or null if none matches.
	 */
	public static  NtapInterface getInterface(NtapController controller, String ipAddress) {
		// A null address returns null without touching the controller.
		if(ipAddress != null ) {
			// Fast path: the interface map is keyed by address text, so an exact key hit avoids
			// resolution.
			if(controller.getInterfaces().containsKey(ipAddress)) {
				return controller.getInterfaces().get(ipAddress);
			}

			// Falls back to resolving the host and comparing parsed InetAddress values, so
			// equivalent spellings such as compressed and expanded IPv6 match.
			ipAddress = toAddress(ipAddress);
			InetAddress givenAddress = null;
			try {
				givenAddress = InetAddresses.forString(ipAddress);
			} catch (IllegalArgumentException iae) {
				logger.warn(iae.getMessage(), iae);
				return null;
			}
			for( NtapInterface  inter : controller.getInterfaces().values()) {
				if (inter != null) {
					String interAddress = inter.getIpAddress();


					// Assumes every stored interface address parses; InetAddresses.forString
					// throws IllegalArgumentException otherwise, and that exception is not caught
					// here.
					if ( interAddress != null && givenAddress.equals(InetAddresses.forString(interAddress)) ){
						return inter;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Retrieves the iSCSI interface device on the controller from the ntapController object which corresponds
	 * to the IP address provided. Returns null if that interface is not iSCSI enabled.
	 * 
	 * @param controller NtapController object for which interface dev name is needed. Cannot be null.
	 * @param ipAddress an IP address whose corresponding device is desired. Cannot be null.
	 * @return network iSCSI device name for the given IP address.
	 */
	public static String getiSCSINetworkDev(NtapController controller,
			String ipAddress) {
		
		NtapInterface inter = getInterface(controller, ipAddress);
		
		// getInterface returns null when nothing matches, so that case throws NullPointerException
		// here.
		if (inter.isIscsiEnabled()) {
			return inter.getInterfaceName();
		} 
		
		return null;
	}
}
