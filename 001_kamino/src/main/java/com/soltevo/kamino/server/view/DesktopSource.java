/*
 * Holds the name, moid, domain, datacenter and pool of one desktop source, set once by the
 * constructor and exposed only through getters. Equality and hashing use the name alone, so two
 * sources with the same name are interchangeable in sets and maps even if their other fields
 * differ.
 */
package com.soltevo.kamino.server.view;

public class DesktopSource
{
	private String name;
	private String moid;
	private String domain;
	private String datacenter;
	private String pool;

	public DesktopSource( final String name, final String moid, final String domain, final String datacenter, final String pool )
	{
		this.name = name;
		this.moid = moid;
		this.domain = domain;
		this.datacenter = datacenter;
		this.pool = pool;
	}

	public String getName()
	{
		return this.name;
	}

	public String getMoid()
	{
		return this.moid;
	}

	public String getDomain()
	{
		return this.domain;
	}

	public String getDatacenter()
	{
		return this.datacenter;
	}

	public String getPool()
	{
		return this.pool;
	}

	@Override
	public int hashCode()
	{
		// Only name feeds the hash, which keeps it consistent with equals; a null name gives 101 *
		// 1 + 0 = 101.
		final int prime = 101;
		int result = 1;
		result = prime * result + ( ( this.name == null ) ? 0 : this.name.hashCode() );
		return result;
	}

	@Override
	public boolean equals( final Object object )
	{
		if ( this == object )
			return true;
		if ( object == null || this.getClass() != object.getClass() )
			return false;
		final DesktopSource desktopSource = (DesktopSource)object;
		// Two instances with null names compare equal whatever their other fields hold.
		if ( this.getName() == null )
			return desktopSource.getName() == null;
		if ( !this.getName().equals( desktopSource.getName() ) )
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "DesktopSource [name=" + this.name + ", moid=" + this.moid + ", domain=" + this.domain + ", datacenter=" + this.datacenter + ", pool=" + this.pool + "]";
	}
}
