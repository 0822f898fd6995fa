/*
 * Serializable holder for a controller's name, IP address, username, password and SSL flag, filled
 * once by the five-argument constructor and read through package-private getters, with no setters.
 */
package com.soltevo.kamino.server;

import java.io.Serializable;

/**
 *	Object to save the filer information
 */

class FilerInfo implements Serializable 
{
	private static final long serialVersionUID = 8103729408493340278L;
	private String name;
	private String ipAddress; 
	private String username;
	private String password;
	private boolean ssl;
	
	/**
	 * Leaves every field null or false.
	 */
	FilerInfo()
	{
	}
	
	FilerInfo(String controllerName, String controllerIP, String username, String password, boolean ssl)
	{
		this.name = controllerName;
		this.ipAddress = controllerIP;
		this.username = username;
		this.password = password;
		this.ssl = ssl;
	}

	String getName() 
	{
		return name;
	}

	String getIPAddress() 
	{
		return ipAddress;
	}

	String getUsername() 
	{
		return username;
	}

	String getPassword() 
	{
		return password;
	}

	boolean useSSL() 
	{
		return ssl;
	}
}
