/*
 * Parses a command-line verb and its positional arguments, checks that the server answers a
 * reachability probe and accepts the given login, then stops for test or hands off to
 * VCRegistration to register, unregister or check the server version. Every outcome ends in
 * System.exit, with 0 for success and an RCEnum code for the first failure met, so the exit status
 * is the result a calling script reads. Steps run in a fixed order: argument checks, probe, login
 * test, then the chosen action.
 */
package com.soltevo.kamino.util;

import com.vmware.vim25.InvalidLogin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;

public class Main {
	private static Logger logger = Logger.getLogger(Main.class);

	private final static String TEST_USE = "Usage: test vcServer username [password]";
	private final static String REG_USE = "Usage: register installDir webServer vcServer username [password]";
	private final static String UNREG_USE = "Usage: unregister vcServer username [password]";
	private final static String VERSION_USE = "Usage: version vcServer username [password]";
	
	public static void main(String[] args) {

		try {

			// Every verb needs at least three arguments, so fewer prints all four usage lines and
			// exits with ArgsIssue before any argument is indexed.
			if (args.length < 3) {
				logger.fatal(TEST_USE);
				logger.fatal(REG_USE);
				logger.fatal(UNREG_USE);
				logger.fatal(VERSION_USE);
				System.exit(RCEnum.ArgsIssue);
			}

			// An unknown verb gets the same usage output and exit code as too few arguments.
			if (!args[0].equals("test") && !args[0].equals("register")
					&& !args[0].equals("unregister") 
					&& !args[0].equals("version")) {
				logger.fatal(TEST_USE);
				logger.fatal(REG_USE);
				logger.fatal(UNREG_USE);
				logger.fatal(VERSION_USE);
				System.exit(RCEnum.ArgsIssue);
			}
			
			String vcServer = null;
			String username = null;
			String password = null;
			String installDir = null;
			String webServer = null;

			// Verbs other than register take vcServer and username at positions 1 and 2; the
			// password is optional and stays null when omitted.
			if (args[0].equals("test") || args[0].equals("unregister") 
					|| args[0].equals("version")) {
				vcServer = args[1];
				username = args[2];
				if (args.length > 3) {
					password = args[3] != null ? args[3] : "";
				}
			} else {
				// For register the server and username shift two places right, after installDir
				// and webServer, and the optional password moves to position 5.
				installDir = args[1];
				webServer = args[2];
				vcServer = args[3];
				username = args[4];
				if (args.length > 5) {
					password = args[5] != null ? args[5] : "";
				}
			}

			// Exits with PingFailed if the host cannot be resolved or does not answer within three
			// seconds, so no login is tried against an unreachable server.
			checkIp(vcServer);
			// The login test runs for every verb, so register, unregister and version proceed only
			// once the credentials work; each exception type maps to its own exit code.
			try {
				VCRegistration.testConnect(vcServer, username, password);
			} catch (InvalidLogin invalidLogin) {
				logger.fatal(
						"Login failed due to a bad username or password.",
						invalidLogin);
				System.exit(RCEnum.InvalidLogin);
			} catch (RemoteException rxc) {
				logger.fatal("RemoteException", rxc);
				System.exit(RCEnum.RemoteException);
			} catch (MalformedURLException mfc) {
				logger.fatal("MalformedURLException", mfc);
				System.exit(RCEnum.MalformedURLException);
			} catch (ServiceException sxc) {
				logger.fatal("ServiceException", sxc);
				System.exit(RCEnum.ServiceException);
			} catch (Exception e) {
				logger.fatal("Exception", e);
				System.exit(RCEnum.OtherException);
			}
			
			// For test a successful login is the whole job.
			if (args[0].equals("test")) {
				logger.info("Test passed.");
				System.exit(0);
			}

			
			VCRegistration vcReg = new VCRegistration();

			if (args[0].equals("register")) {
				// The web server address is probed too, since it is written into the plugin
				// descriptor URLs and the key pair's CN.
				checkIp(webServer);
				try {
					vcReg.register(installDir, webServer, vcServer, username, password);
				} catch (IOException exc) {
					logger.fatal("IOException", exc);
					System.exit(RCEnum.IOException);
				} catch (ServiceException sxc) {
					logger.fatal("ServiceException", sxc);
					System.exit(RCEnum.ServiceException);
				}
				System.exit(0);
			} else if (args[0].equals("unregister")) {
				logger.info("performing unregister");
				try {
					vcReg.unregister(vcServer, username, password);
				} catch (IOException exc) {
					logger.fatal("IOException", exc);
					System.exit(RCEnum.IOException);
				} catch (ServiceException sxc) {
					logger.fatal("ServiceException", sxc);
					System.exit(RCEnum.ServiceException);
				}
				System.exit(0);	
			} else if (args[0].equals("version")) {
				logger.info("performing version");
				try {
					vcReg.checkVersion(vcServer, username, password);
				} catch (IOException exc) {
					logger.fatal("IOException", exc);
					System.exit(RCEnum.IOException);
				} catch (ServiceException sxc) {
					logger.fatal("ServiceException", sxc);
					System.exit(RCEnum.ServiceException);
				}
				System.exit(0);
			}
		} catch (Exception e) {
			// Catches anything not handled above, including runtime errors from argument handling,
			// and exits with OtherException.
			logger.fatal("Exception", e);
			System.exit(RCEnum.OtherException);
		}
	}

	/**
	 * Resolves the name, then calls InetAddress.isReachable with a 3000 ms limit; a failed lookup
	 * and a timeout both end the process with PingFailed rather than returning to the caller.
	 */
	static void checkIp(String ipAddress) {
		try {
			InetAddress addr = InetAddress.getByName(ipAddress);
			if (addr.isReachable(3000)) {
				logger.debug("ping check passed.");
			} else {
				logger.fatal("Failed to reach " + ipAddress);
				System.exit(RCEnum.PingFailed);
			}
		} catch (Exception e) {
			logger.fatal("Failed to reach " + ipAddress, e);
			System.exit(RCEnum.PingFailed);
		}
	}
}
