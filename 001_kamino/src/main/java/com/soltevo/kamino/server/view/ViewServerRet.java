package com.soltevo.kamino.server.view;

// holder for information returned from various view server calls
class ViewServerRet
{
	/**
	 * A return code of 0 means success; any other value is treated as an error code.
	 */
	private int returnCode;
	private String vcdn;
	private ViewPool[] pools;

	/**
	 * Fields have no setters, so they are set only from outside Java code.
	 */
	public ViewServerRet()
	{
	}

	public int getReturnCode()
	{
		return this.returnCode;
	}

	public String getVcdn()
	{
		return this.vcdn;
	}

	public ViewPool[] getPools()
	{
		return this.pools;
	}
}
