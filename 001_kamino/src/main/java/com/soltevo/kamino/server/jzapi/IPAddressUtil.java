package com.soltevo.kamino.server.jzapi;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Static helpers for IPv4 subnet matching and a process-wide host-to-address cache; the IPv6
 * helpers only delegate to com.soltevo.offtap.IPAddressUtil.
 */
public class IPAddressUtil {
	private final static Logger logger = Logger.getLogger(IPAddressUtil.class);
	
	/** The resource bundle from which to retrieve messages. */
	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

	/**
	 * IPAddressUtil keeps cache of IP addresses against host names and should
	 * be used to populate host names against IP addresses
	 * 
	 * Note: InetAddresses are thread safe
	 */
	private final static Map<String ,InetAddress> ipAddresses = Collections.synchronizedMap(new HashMap<String ,InetAddress>());
	
	/**
	 * Returns the given IPv6 address as an array of ints
	 * 
	 * @param ipString
	 *            The IPv6 address as a string
	 * @return As described
	 */
	public static int[] textToNumericFormatV6(String ipString) {
		return com.soltevo.offtap.IPAddressUtil.textToNumericFormatV6(ipString);
	}

	/**
	 * Builds an IPv6 netmask of the given prefix length
	 * 
	 * @param prefixLength
	 *            The prefix length for the netmask
	 * @return The netmask as an array of ints
	 */
	public static int[] buildIpV6Netmask(int prefixLength) {
		return com.soltevo.offtap.IPAddressUtil.buildIpV6Netmask(prefixLength);
	}

	/**
	 * Gets the network address from the given IP address and netmask
	 * 
	 * @param ip
	 *            The IP address
	 * @param netmask
	 *            The netmask
	 * @return The network address as an IPv6 address in text format
	 */
	public static String getIpV6Network(int ip[], int netmask[] ) {
		return com.soltevo.offtap.IPAddressUtil.getIpV6Network(ip, netmask);	
	}
	
	/**
	 * get InetAddress from given host and uses IPAddressUtil.ipAddresses as a cache 
	 * 
	 * @param host
	 *            host to search InetAddress for. Can be either Host Name or IP
	 *            address
	 * @return InetAddress
	 * 
	 * @throws UnknownHostException
	 */
	public static InetAddress getInetAddress(String host) throws UnknownHostException {
		InetAddress inetAddr = null;
		
		// Entries are never evicted, so a host keeps its first resolved address for the life of
		// the process. The map is synchronized, but the check and put are not atomic, so a host may be resolved more than once.
		if(ipAddresses.containsKey(host)) {
			inetAddr = ipAddresses.get(host);
		} else {
			inetAddr = com.soltevo.offtap.IPAddressUtil.getInetAddress(host);
			ipAddresses.put(host, inetAddr);
		}
		
		return inetAddr;
	}
	
	/***
	 * Tests if the second ip address is a part of the 1st one
	 * @param addressOrSubnet an IP address or subnet. Subnets are specified in CIDR notation (network id followed by mask length).
	 * @param ipAddress an individual IP address.
	 * @return true if ipAddress is part of addressOrSubnet; false otherwise
	 */
	public static boolean compareIPs (String addressOrSubnet,
			String ipAddress) {
		if (addressOrSubnet.contains("/")) { //this is a subnet
			String bits[] = addressOrSubnet.split("/",2);
			String subnetIp = bits[0];
			int prefixSize = Integer.parseInt(bits[1]);
			if (prefixSize < 0 || prefixSize > 32) {
				throw new IllegalArgumentException(MessageFormat.format(messages.getString("iPAddressUtil.invalidPrefixSizeForIPSubnet"),
						addressOrSubnet));
			}
			//prevent multiple exceptions due to byte parsing the entire string
			if (subnetIp.length() > 15) {
				throw new IllegalArgumentException(MessageFormat.format(messages.getString("iPAddressUtil.invalidIPAddressFormatForIPSubnet"),
						addressOrSubnet));
			}
			String subnetOctets[] = subnetIp.split("\\.",4);
			
			String ipOctets[] = ipAddress.split("\\.",4);
			int subnet = 0;
			int ip = 0;
			for (int i=0;i<4; ++i) {
				subnet = subnet << 8;
				subnet |= Integer.parseInt (subnetOctets[i]);
				ip = ip << 8;
				ip |= Integer.parseInt (ipOctets[i]);			
			}
			// a shift by 32 is a no-op in Java, so a /0 prefix needs an empty mask explicitly
			int mask = prefixSize == 0 ? 0 : 0xFFFFFFFF << (32-prefixSize);
			ip &= mask;
			return (subnet == ip);		
		} else {
			return addressOrSubnet.equals(ipAddress);
		}
	}
}
