package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.server.jzapi.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/*
 * Tracks the controller IP's that are eligible for NFS exports. Please note,
 * when dealing with NFS, we deal only with the controller IP's, and not
 * interface names. Thus, we work exclusively with a HashMap of IP, Integer.
 * 
 * A controller IP is eligible when its network is one of the VMkernel
 * networks and NOT one of the DoNotUseInterfaces.
 * 
 * The Integer counts how many times an IP has been allocated. To keep the
 * controller NIC's evenly loaded, we select the one with the least allocation
 * (a greedy, least-used approach).
 */

class DatastoreIpHash extends HashMap<String, Integer>
{
	private static final long serialVersionUID = 6887069305988791639L;
	private Logger logger = Logger.getLogger(DatastoreIpHash.class); 
	/*
	 * Constructor.
	 * Pass in all the controller details to configure within EACH datastore
	 * block the list of controller IP's that are eligible.
	 */
	public DatastoreIpHash(Controller filer, 
			HashSet<String> vmkernelNetworks, 
			HashSet<String> doNotUseInterfaces)
	{
		logger.debug("Enter DatastoreIpHash.");
		HashMap<String, String> interfaces = filer.getNetworkInterfaces();
		for (String ip : interfaces.keySet())
		{
			// Checked before the VMkernel test so that the exclusion always takes precedence.
			if (doNotUseInterfaces.contains(interfaces.get(ip)))
			{
				logger.info("Controller address " + ip + " matches DoNotUse " +
						"network of " + interfaces.get(ip) + ".");
				continue;
			}
			if (vmkernelNetworks.contains(interfaces.get(ip)))
			{
				logger.info("Controller address " + ip + " matches VMkernel " +
						"network of " + interfaces.get(ip) + ".");
				this.put(ip, 0);
			}
			else
			{
				logger.info("Controller address " + ip + " does NOT match " +
						"VMkernel networks.");
			}
		}
		logger.debug("Leave init.");
	}
	
	/*
	 * Overload of put(key, value). We will now track multiple instances a key
	 * is entered. 
	 */
	public Integer put(String key)
	{
		Integer return_value = null;
		if (super.containsKey(key))
		{
			return_value = super.get(key);
			super.put(key, super.get(key) + 1);
		}
		else
		{
			super.put(key, 1);
		}
		return return_value;
	}
	
	/*
	 * Plain put(key, value), delegates to HashMap.
	 */
	@Override
	public Integer put(String key, Integer value)
	{
		return super.put(key, value);
	}
	
	/*
	 * Return the recommend address based on lowest number of times used.
	 */
	String nextBestIp()
	{
        List<String> keys = new ArrayList<String>(this.keySet());
        List<Integer> values = new ArrayList<Integer>(this.values());
        // Returns the key holding the smallest count, taking the first such key in HashMap
        // iteration order when counts tie. It relies on keySet() and values() iterating in
        // matching order, and it throws on an empty map.
        return keys.get(values.indexOf(new TreeSet<Integer>(values).toArray()[0]));
	}
}
