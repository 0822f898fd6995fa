package com.soltevo.kamino.util;

import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

class VCRegistration {

	/**
	 * Set only by buildPluginUrl and null on a fresh instance; it matters only on the registration
	 * path, since unregistering never sends it.
	 */
	private String pluginUrl;

	private static Logger logger = Logger.getLogger(VCRegistration.class);
	
	/**
	 * Lowest accepted server build number; checkVersion exits with OldVersion for anything below
	 * it.
	 */
	private static final int VC_UPDATE_2_BUILD = 119598;

	/**
	 * Collects the host address of every non-loopback address on every network interface, IPv4 and
	 * IPv6 alike; if enumerating interfaces throws SocketException, the list gathered so far is
	 * returned.
	 */
	static List<String> getIPAddresses() {
		List<String> ipList = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (InterfaceAddress interfaceAddress : intf
						.getInterfaceAddresses()) {
					InetAddress inetAddress = interfaceAddress.getAddress();
					if (!inetAddress.isLoopbackAddress()) {
						ipList.add(inetAddress.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			logger.debug("getIPAddresses threw exception", e);
		}
		return ipList;
	}

	static boolean testConnect(String vcServer, String username,
			String password) throws RemoteException, MalformedURLException,
			ServiceException {
		logger.debug("Enter testConnect: " + vcServer + " " + username);
		
		String vsdkUrl = "https://" + vcServer + "/sdk";
		ServiceInstance si = new ServiceInstance(new URL(vsdkUrl), username,
				password, true);

		logger.debug("API Version " + si.getAboutInfo().getApiVersion());
		logger.debug("API build " + si.getAboutInfo().getBuild());

		si.getServerConnection().logout();

		logger.debug("Leaving testConnect");

		return true;
	}
	
	/**
	 * Logs in, reads the build string from the about info, and ends the process instead of
	 * returning when the build cannot be read or is too old.
	 */
	void checkVersion(String vcServer,
			String username, String password) throws Exception {

		logger.debug("Enter checkVersion");
				
		String vsdkUrl = "https://" + vcServer + "/sdk";
		ServiceInstance si = new ServiceInstance(new URL(vsdkUrl), username,
				password, true);

		int vcBuildNumber = 0;
		try {
			String vcBuild = si.getAboutInfo().getBuild();
			// A build string that is not a plain integer, such as one containing letters, throws
			// NumberFormatException and exits with UndeterminedVersion.
			vcBuildNumber = Integer.valueOf(vcBuild);
			logger.info("VC build number: " + vcBuildNumber);
		} catch (NumberFormatException e) {
			logger.debug("Error getting the VC build number", e);
			System.exit(RCEnum.UndeterminedVersion);
		}
		
		// For example build 110271 is below 119598 and exits with OldVersion, while 119598 or
		// higher returns normally and Main then exits with 0.
		if (vcBuildNumber < VC_UPDATE_2_BUILD) {
			System.exit(RCEnum.OldVersion);
		}
	}
	
	/**
	 * Order matters: generatePlugin sets pluginUrl, which the private register sends to the
	 * server, and an exception from either of those steps skips key store creation.
	 */
	void register(String insallerDir, String ipAddressOfInstall,
			String vcServer, String username, String password)
			throws IOException, ServiceException {
		logger.debug("Enter register");
		generatePlugin(insallerDir, ipAddressOfInstall);
		register(vcServer, username, password, true);
		createKeyStore(insallerDir, ipAddressOfInstall);
		logger.debug("Leave register");
	}

	/**
	 * Reuses the private register with shouldRegister false, so only the extension key is used and
	 * pluginUrl need not be set.
	 */
	void unregister(String vcServer, String username, String password)
			throws RemoteException, MalformedURLException, ServiceException {
		logger.debug("Enter unregister");
		register(vcServer, username, password, false);
		logger.debug("Enter unregister");
	}

	private void generatePlugin(String insallerDir, String ipAddressOfInstall)
			throws IOException {
		logger.debug("entering generatePlugin");

		// The descriptor goes to <installDir>\plugin\kamino\plugin.xml; that directory must
		// already exist, or creating or opening the file throws IOException.
		String tomcatPluginDir = insallerDir + "\\plugin\\kamino";
		File pluginFile = new File(tomcatPluginDir, "plugin.xml");
		logger.debug("plugin file path: " + pluginFile.getPath());

		// An existing descriptor is deleted and recreated by the PrintWriter below, so each run
		// writes a fresh file rather than appending.
		if (pluginFile.exists()) {
			pluginFile.delete();
		} else {
			pluginFile.createNewFile();
		}

		PrintWriter out = new PrintWriter(pluginFile);
		out.println("<?xml version=\"1.0\" ?>");
		out
				.println("<scriptConfiguration version=\"1.0.0\" processingMode=\"0\">");
		out.println("    <key>NetApp Rapid Cloning Utility</key>");
		out.println("    <description>Rapid Cloning Utility</description>");
		out.println("    <view parent=\"Inventory.Global\">");
		out
				.println("        <url>https://" + ipAddressOfInstall
						+ ":61921/kamino/Main.html</url>");
		out.println("        <title locale=\"en\">NetApp</title>");
		out.println("        <icon>https://" + ipAddressOfInstall
						+ ":61921/kamino/netapp_logo.png</icon>");
		out.println("    </view>");
		out
				.println("    <command parent=\"Inventory.VirtualMachine\">");
		out
				.println("        <title locale=\"en\">Create NetApp Rapid Clones...</title>");
		out
				.println("        <url display=\"window\">https://"
						+ ipAddressOfInstall + ":61921/kamino/Main.html</url>");
		out.println("    </command>");
		out.println("    <command parent=\"Inventory.Template\">");
		out
				.println("        <title locale=\"en\">Create NetApp Rapid Clones...</title>");
		out
				.println("        <url display=\"window\">https://"
						+ ipAddressOfInstall + ":61921/kamino/Main.html</url>");
		out.println("    </command>");
		out.println("    <command parent=\"Inventory.Datastore\">");
		out.println("        <title locale=\"en\">Destroy</title>");
		out.println("        <url display=\"window\">https://"
						+ ipAddressOfInstall + ":61921/kamino/Main.html</url>");
		out.println("    </command>");
		out.println("</scriptConfiguration>");
		out.flush();
		out.close();

		// pluginUrl is set only after the file is written, so a write failure leaves it unchanged.
		buildPluginUrl(ipAddressOfInstall);
	}

	private void buildPluginUrl(String ipAddressOfInstall) {
		pluginUrl = "https://" + ipAddressOfInstall
				+ ":61921/kamino/plugin.xml";
	}

	/**
	 * Builds a keytool command that makes a 1024-bit RSA key pair whose CN is the install address
	 * and that is valid for 9999 days, writes it into newKeyStore.bat, and launches the batch
	 * through cmd.
	 */
	private void createKeyStore(String insallerDir, String ipAddressOfInstall)
			throws IOException {
		logger.debug("entering createKeyStore");

		// The keytool path is wrapped in quotes so an install directory containing spaces still
		// forms one command token.
		String keyToolFile = "\"" + insallerDir + "\\jre\\bin\\keytool.exe\"";
		String keyStoreFile = insallerDir + "\\conf\\keyStore";

		String keyStoreCmd = keyToolFile
				+ " -genkeypair -alias NetAppRCU -keyalg RSA -keysize 1024 -dname \"CN="
				+ ipAddressOfInstall
				+ ", OU=Department, O=Company, L=Somewhere, S=Somestate, C=US,"
				+ " EMAILADDRESS=root@localhost\" -validity 9999 -storepass KEYSTORE_PASSWORD"
				+ " -keypass KEYSTORE_PASSWORD  -keystore " + "\"" + keyStoreFile + "\"";

		// An existing key store is kept untouched, so neither the batch file nor the service
		// restart happens on later runs.
		File keyStoreExists = new File(keyStoreFile);
		if (keyStoreExists.exists()) {
			logger.debug(keyStoreFile + "exists.  Not creating a new one.");
			return;
		}

		File keyStoreFile2 = new File(insallerDir, "newKeyStore.bat");

		PrintWriter out = new PrintWriter(keyStoreFile2);
		out.println("@echo off");
		out.println(keyStoreCmd);
		// The following lines stop and start the Kamino (RCU) service
		// which is called rcuService.
	    out.println("net stop rcuService >nul");
	    out.println("net start rcuService >nul");		
		out.flush();
		out.close();

		String keyStoreFile3 = "\"" + insallerDir + "\\newKeyStore.bat\"";

		// Runtime.exec starts the batch and returns without waiting, so this method can return
		// before the key pair exists or the service has restarted; the batch's exit status is not
		// checked.
		Runtime.getRuntime().exec("cmd /c " + keyStoreFile3);
	}

	/**
	 * Builds the Extension record, logs in, and then either removes the extension by key or
	 * registers it afresh.
	 */
	private void register(String vcServer, String username, String password,
			boolean shouldRegister) throws RemoteException,
			MalformedURLException, ServiceException {

		logger.debug("entering register");
		
		final String extensionName = "NetApp Rapid Cloning Utility";
		final String company = "NetApp, Inc.";
		final String version = "2.0";
		final String adminEmail = "root@localhost";
		// findExtension and unregisterExtension match on this key, so it must stay the same
		// between register and unregister runs.
		String extensionKey = "com.soltevo.kamino";

		Description pluginDesc = new Description();
		pluginDesc.setLabel("RCU, a VC Plugin from NetApp.");
		pluginDesc.setSummary(extensionName);

		ExtensionClientInfo clientInfo = new ExtensionClientInfo();
		clientInfo.setCompany(company);
		clientInfo.setDescription(pluginDesc);
		clientInfo.setVersion(version);
		// Client and server info carry the same description, type and pluginUrl.
		clientInfo.setType("com.vmware.vim.viClientScripts");
		clientInfo.setUrl(pluginUrl);

		ExtensionServerInfo serverInfo = new ExtensionServerInfo();
		serverInfo.setCompany(company);
		serverInfo.setDescription(pluginDesc);
		serverInfo.setType("com.vmware.vim.viClientScripts");
		serverInfo.setAdminEmail(new String[] { adminEmail });
		serverInfo.setUrl(pluginUrl);

		Extension pluginExtension = new Extension();
		pluginExtension.setDescription(pluginDesc);
		pluginExtension.setKey(extensionKey);
		pluginExtension.setVersion(version);
		pluginExtension.setSubjectName("VC Extensibility");
		pluginExtension.setServer(new ExtensionServerInfo[] { serverInfo });
		pluginExtension.setClient(new ExtensionClientInfo[] { clientInfo });
		// The heartbeat time is stamped with the current local time when the record is built.
		Calendar c1 = Calendar.getInstance();
		pluginExtension.setLastHeartbeatTime(c1);

		ExtensionManager extensionManager = null;
		try {
			String vsdkUrl = "https://" + vcServer + "/sdk";

			ServiceInstance si = new ServiceInstance(new URL(vsdkUrl),
					username, password, true);

			logger.debug("Getting the ExtensionManager");
			logger.debug("Register = " + shouldRegister);

			extensionManager = si.getExtensionManager();

			// Unregistering uses only the key, so the record built above is not sent on this path.
			if (!shouldRegister) {
				logger.debug("Unregistering extension with key value: "
						+ extensionKey);
				extensionManager.unregisterExtension(extensionKey);
				logger.debug("Unregistration completed successfully");
			}

			if (shouldRegister) {

				// Any earlier registration under the same key is removed first, so a repeated
				// register replaces the entry; a null lookup result goes straight to registering.
				Extension registeredExtension = null;
				registeredExtension = extensionManager
						.findExtension(extensionKey);
				if (registeredExtension != null) {
					extensionManager.unregisterExtension(extensionKey);
				}

				logger
						.debug("Registering extension with pluginURL: "
								+ pluginUrl);
				extensionManager.registerExtension(pluginExtension);

				logger.debug("Registration completed successfully");

			}
		} catch (InvalidLogin invalidLogin) {
			// Each fault caught here is logged at debug level and rethrown unchanged, so Main
			// still sees the original exception type.
			logger.debug("Invalid login when registering plugin", invalidLogin);
			throw invalidLogin;
		} catch (InvalidArgument invalidArgs) {
			logger
					.debug("Invalid argument when registering plugin",
							invalidArgs);
			throw invalidArgs;
		} catch (AxisFault axisFault) {
			logger.debug("AxisFault when registering plugin", axisFault);
			// A null detail is only logged; the fault is rethrown in each branch below.
			if (axisFault.detail == null) {
				logger
						.debug("Houston we have a problem.  AxisFault detail is null");
			}
			if (axisFault.detail instanceof UnknownHostException) {
				throw axisFault;
			} else if (axisFault.detail instanceof IOException
					&& axisFault.detail.getMessage().indexOf(
							"Non nillable element 'url' is null.") != -1) {
				throw axisFault;
			}
			throw axisFault;
		}

	} // end register()

}
