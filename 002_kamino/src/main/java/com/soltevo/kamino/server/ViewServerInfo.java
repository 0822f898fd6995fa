/*
 * Wraps two native calls from the viewServerInfo library, joining the vCenter username and IP into
 * one user@ip argument that is passed on with the server and password.
 */
package com.soltevo.kamino.server;

import org.apache.log4j.Logger;

public class ViewServerInfo 
{
	private static Logger logger
		= Logger.getLogger(ViewServerInfo.class);

	static 
	{
		try 
		{
			System.loadLibrary("viewServerInfo");
		} 
		catch (UnsatisfiedLinkError e)
		{
			// The load error is only logged, so the class still initializes and a later native
			// call throws UnsatisfiedLinkError.
			logger.error("Error loading the View Server library");
		}
	}

	public static int validateCredentials(String server, String vc_ip,
			String vc_username, String vc_password) 
	{
		return validateCredentials(server, vc_username+"@"+vc_ip, vc_password);
	}

	private static native int validateCredentials(String server,
			String vc_username_ip, String vc_password);

	public static String getVirtualCenterGUID(String server, String vc_ip,
			String vc_username, String vc_password) 
	{
		return getVirtualCenterGUID(server, vc_username+"@"+vc_ip, vc_password);
	}

	private static native String getVirtualCenterGUID(String server,
			String vc_username_ip, String vc_password);

}
