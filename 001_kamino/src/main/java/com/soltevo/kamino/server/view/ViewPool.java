package com.soltevo.kamino.server.view;

/**
 * A desktop pool on a View connection server, as returned by the native getPools call: the pool
 * name and the directory name (vcdn) of the vCenter its desktops come from. The native code builds
 * it with the public no-argument constructor or the (String name, String vcdn) constructor, or sets
 * the fields name and vcdn directly.
 */
public class ViewPool
{
	/**
	 * Not final and without setters: native code writes these fields directly, so their names and
	 * types must stay as they are.
	 */
	private String name;
	private String vcdn;

	/**
	 * Native code constructs objects through this constructor, so keep it even if no Java code
	 * calls it.
	 */
	public ViewPool()
	{
	}

	public ViewPool( final String name, final String vcdn )
	{
		this.name = name;
		this.vcdn = vcdn;
	}

	public String getName()
	{
		return this.name;
	}

	public String getVcdn()
	{
		return this.vcdn;
	}

	@Override
	public String toString()
	{
		return "ViewPool [name=" + this.name + ", vcdn=" + this.vcdn + "]";
	}
}
