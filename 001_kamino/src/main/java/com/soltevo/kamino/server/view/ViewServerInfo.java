/*
 * Wraps calls into the native "viewServerInfo" library for validating credentials, reading a
 * virtual center GUID, listing pools and importing desktop sources. Each public method joins
 * username and domain into a single "user@domain" logon and passes it to a private native
 * counterpart. Native results come back either as a plain int code or as a ViewServerRet holder. A
 * nonzero code is turned into an LDAPException carrying that code.
 */
package com.soltevo.kamino.server.view;

import com.soltevo.kamino.data.AccessMode;
import com.soltevo.kamino.data.LDAPException;
import com.soltevo.kamino.data.PoolType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ViewServerInfo
{
	private static Logger logger = Logger.getLogger( ViewServerInfo.class );

	static
	{
		try
		{
			// A load failure is only logged, so the class still initializes and any later native
			// call throws UnsatisfiedLinkError instead.
			System.loadLibrary( "viewServerInfo" );
		}
		catch ( UnsatisfiedLinkError err )
		{
			logger.error( "Error loading the View Server library", err );
		}
	}

	public static int validateCredentials( final String host, final String domain, final String username, final String password )
	{
		logger.debug( "Entering validateCredentials with host (" + host + "), domain (" + domain + "), username (" + username + ")." );

		// The logon is built as username '@' domain, for example "jsmith" and "corp" give
		// "jsmith@corp"; the native side receives only this joined form.
		final String ntLogon = username + '@' + domain;
		return validateCredentials( host, ntLogon, password );
	}

	private static native int validateCredentials( final String host, final String ntLogon, final String password );

	public static String getVirtualCenterGUID( final String host, final String domain, final String username, final String password,
				final Set<String> addresses ) throws LDAPException
	{
		logger.debug( "Entering getVirtualCenterGUID with host (" + host + "), domain (" + domain + "), username (" + username + ") and addresses (" + addresses + ")." );

		final String ntLogon = username + '@' + domain;
		// The address set is copied into an array, so the order the native code sees is the set's
		// iteration order.
		final ViewServerRet response = getVirtualCenterGUID( host, ntLogon, password, addresses.toArray( new String[0] ) );
		if ( response != null )
		{
			logger.debug( "ldap return code: " + response.getReturnCode() );
			// The code check runs only when a response exists; a null response gets past it and is
			// handled below.
			if ( response.getReturnCode() != 0 )
			{
				logger.debug( "getVirtualCenterGUID throwing LDAPException" );
				throw new LDAPException( response.getReturnCode() );
			}
		}
		logger.debug( "Exiting getVirtualCenterGUID" );
		// A null response is reported as an IllegalStateException.
		if ( response == null )
		{
			throw new IllegalStateException( "View Server returned no response" );
		}
		return response.getVcdn();
	}

	private static native ViewServerRet getVirtualCenterGUID( final String host, final String ntLogon, final String password, final String[] addresses );

	/**
	 * Synchronized on the class, so concurrent getPools calls are serialized. The other wrapper
	 * methods are not synchronized.
	 */
	public static synchronized List<ViewPool> getPools( final String host, final String domain, final String username, final String password,
				final boolean manualPoolsOnly ) throws LDAPException
	{
		logger.debug( "Entering getPools with host (" + host + "), domain (" + domain + "), username (" + username + "), manualPoolsOnly(" + manualPoolsOnly
					+ ")." );

		final String ntLogon = username + '@' + domain;
		final ViewServerRet response = getPools( host, ntLogon, password, manualPoolsOnly );
		if ( response != null )
		{
			logger.debug( "ldap return code: " + response.getReturnCode() );
			if ( response.getReturnCode() != 0 )
			{
				logger.debug( "getPools throwing LDAPException" );
				throw new LDAPException( response.getReturnCode() );
			}
		}
		logger.debug( "Exiting getPools" );
		// A missing response or missing pool array yields an empty immutable list rather than
		// null, so callers can always iterate the result.
		if ( response == null || response.getPools() == null )
		{
			return Collections.emptyList();
		}
		// Arrays.asList returns a fixed-size view backed by the returned array, so add and remove
		// on the result throw UnsupportedOperationException.
		return Arrays.asList( response.getPools() );
	}

	private static native ViewServerRet getPools( final String host, final String ntLogon, final String password, final boolean manualPoolsOnly );

	public static void performImport( final String host, final String domain, final String username, final String password, final Set<String> addresses,
				final AccessMode accessMode, final PoolType poolType, final List<DesktopSource> vms ) throws LDAPException
	{
		logger.debug( "Entering performImport with host (" + host + "), domain (" + domain + "), username (" + username + "), addresses (" + addresses + "), "
					+ "accessMode (" + accessMode + "), poolType (" + poolType + ")." );
		logger.debug( "Importing the following desktop sources: " + vms );

		final String ntLogon = username + '@' + domain;
		int response;
		logger.debug( "Importing into pool" );
		// Enums are passed by ordinal, so reordering the constants of AccessMode or PoolType
		// changes the integers the native code receives. The desktop sources go across as an array
		// of DesktopSource objects.
		response = importPool( host, ntLogon, password, addresses.toArray( new String[0] ), accessMode.ordinal(), poolType.ordinal(),
					vms.toArray( new DesktopSource[0] ) );
		// Zero means success; any other value is raised as an LDAPException with that code.
		if ( response != 0 )
		{
			logger.debug( "ldap return code: " + response );
			logger.debug( "performImport throwing LDAPException" );
			throw new LDAPException( response );
		}
		logger.debug( "Exiting performImport" );
	}

	private static native int importPool( final String host, final String ntlogon, final String password, final String[] addresses, final int accessMode, final int poolType,
				final DesktopSource[] vms );

}
