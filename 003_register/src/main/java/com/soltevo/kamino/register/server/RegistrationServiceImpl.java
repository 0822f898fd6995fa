/*
 * Serves the registration RPC calls on the server side: it lists the host's non-loopback
 * addresses, and adds or removes a client-script extension, stored under a fixed key, on the
 * server at a given address. Registering runs three steps in order: a reachability check, writing
 * plugin.xml with URLs built from pluginHost, and the extension call itself, which reads the
 * pluginUrl field that the second step sets. Unregistering skips the first two steps and removes
 * the extension by key alone. Every failure reaches the caller as a RegistrationException whose
 * code tells the cause.
 */
package com.soltevo.kamino.register.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.soltevo.kamino.register.client.RegistrationService;
import com.soltevo.kamino.register.client.model.IPAddress;
import com.soltevo.kamino.register.client.model.RegistrationException;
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
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

public class RegistrationServiceImpl extends RemoteServiceServlet implements
        RegistrationService {

    private static final long serialVersionUID = -2287319451315383655L;

    /**
     * Set only by buildPluginUrl after generatePlugin has written plugin.xml, and read by the
     * private register when it builds the extension; being a servlet instance field, it keeps the
     * value from the latest such call.
     */
    private String pluginUrl;
    private Logger logger = Logger.getLogger(RegistrationServiceImpl.class);

    public RegistrationServiceImpl() {
        super();

        logger.info("Connected to RegistrationServiceImpl");
    }

    public List<IPAddress> getIPAddresses() {
        List<IPAddress> list = new ArrayList<IPAddress>();
        try {
            for (final Enumeration<NetworkInterface> e = NetworkInterface
                    .getNetworkInterfaces(); e.hasMoreElements();) {
                final NetworkInterface ni = e.nextElement();
                for (final InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (!ia.getAddress().isLoopbackAddress()) {
                        list.add(new IPAddress(ia.getAddress().getHostAddress()));
                    }
                }
            }
        } catch (SocketException e) {
            logger.debug("getIPAddresses threw exception", e);
        }
        return list;
    }

    /**
     * The order matters: an unreachable server is rejected before plugin.xml is touched, and
     * generatePlugin must run before the private register because it sets pluginUrl, which the
     * extension's client and server info carry.
     */
    public void register(String pluginHost, String vCenterAddress,
            String login, String password) throws RegistrationException {
        checkIp(vCenterAddress);
        generatePlugin(pluginHost);
        register(vCenterAddress, login, password, true);
    }

    /**
     * Resolves the name or literal address and waits up to 3000 ms for a reachability reply. An
     * unreachable host and any failure to resolve both end as UNKNOWN_VCSERVER, since the catch
     * below also takes the exception thrown inside the try and replaces it with one carrying the
     * same code.
     */
    void checkIp(String vCenterAddress) throws RegistrationException {
        int timeoutInterval = 3000; // milliseconds to wait for a ping response
        try {
            InetAddress ipAddress = InetAddress.getByName(vCenterAddress);
            if (!ipAddress.isReachable(timeoutInterval)) {
                logger.fatal("Failed to reach " + vCenterAddress);
                throw new RegistrationException(
                        RegistrationException.UNKNOWN_VCSERVER);
            } else {
                logger.debug("ping check passed for " + vCenterAddress);
            }

        } catch (Exception e) {
            throw new RegistrationException(
                    RegistrationException.UNKNOWN_VCSERVER);
        }

    }

    /**
     * Removes the extension by key only, with no reachability check and no plugin.xml, so it does
     * not depend on pluginUrl having been set in this servlet.
     */
    public void unregister(String vCenterAddress, String login, String password)
            throws RegistrationException {
        register(vCenterAddress, login, password, false);
    }

    private void generatePlugin(String pluginHost) throws RegistrationException {

        logger.debug("entering generatePlugin");

        String tomcatDir = System.getProperty("catalina.base");

        String pluginDir = tomcatDir + "\\plugin\\kamino";

        try {

            File file = new File(pluginDir, "plugin.xml");

            logger.debug("plugin file path: " + file.getPath());

            if (file.exists())
                file.delete();
            else
                file.createNewFile();

            // Opening the writer creates the file or truncates it, so the file holds only the
            // lines written below.
            PrintWriter pw = new PrintWriter(file);

            pw.println("<?xml version=\"1.0\" ?>");
            pw
                    .println("<scriptConfiguration version=\"1.0.0\" processingMode=\"0\">");
            pw.println("    <key>NetApp Rapid Cloning Utility</key>");
            pw.println("    <description>Rapid Cloning Utility</description>");
            pw.println("    <view parent=\"Inventory.Global\">");
            pw.println("        <url>https://" + pluginHost
                    + ":61921/kamino/Main.html</url>");
            pw.println("        <title locale=\"en\">NetApp</title>");
            pw.println("        <icon>https://" + pluginHost
                    + ":61921/kamino/netapp_logo.png</icon>");
            pw.println("    </view>");
            pw.println("    <command parent=\"Inventory.VirtualMachine\">");
            pw
                    .println("        <title locale=\"en\">Create NetApp Rapid Clones...</title>");
            pw
                    .println("        <url display=\"window\">https://"
                            + pluginHost + ":61921/kamino/Main.html</url>");
            pw.println("    </command>");
            pw.println("    <command parent=\"Inventory.Template\">");
            pw
                    .println("        <title locale=\"en\">Create NetApp Rapid Clones...</title>");
            pw
                    .println("        <url display=\"window\">https://"
                            + pluginHost + ":61921/kamino/Main.html</url>");
            pw.println("    </command>");
            pw.println("    <command parent=\"Inventory.Datastore\">");
            pw.println("        <title locale=\"en\">Destroy</title>");
            pw
                    .println("        <url display=\"window\">https://"
                            + pluginHost + ":61921/kamino/Main.html</url>");
            pw.println("    </command>");
            pw.println("</scriptConfiguration>");
            pw.flush();
            pw.close();

            // Reached only when the file was opened without an IOException, so pluginUrl changes
            // only after the writer has been closed.
            buildPluginUrl(pluginHost);
        } catch (IOException e) {

            logger.error("generatePlugin threw exception.", e);

            throw new RegistrationException(
                    RegistrationException.PLUGIN_FILE_ERROR);
        }

    }

    private void buildPluginUrl(String pluginHost) {

        pluginUrl = "https://" + pluginHost + ":61921/kamino/plugin.xml";

    }

    private void createKeyStore(String pluginHost)
            throws RegistrationException {

        logger.debug("entering createKeyStore");

        final String tomcatDir = System.getProperty("catalina.base");
        String keytoolPath = "\"" + tomcatDir + "\\jre\\bin\\keytool.exe\"";
        final String keystorePath = tomcatDir + "\\conf\\keyStore";
        final String command = keytoolPath
                + " -genkeypair -alias NetAppRCU -keyalg RSA -keysize 1024 -dname \"CN="
                + pluginHost
                + ", OU=Department, O=Company, L=Somewhere, S=Somestate, C=US, EMAILADDRESS=root@localhost\" -validity 9999 -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD  -keystore "
                + "\"" + keystorePath + "\"";

        try {
            new File(keystorePath).delete();
            File batFile = new File(tomcatDir, "newKeyStore.bat");
            PrintWriter ps = new PrintWriter(batFile);
            ps.println("@echo off");
            ps.println(command);

            ps.println("net stop rcuService >nul");
            ps.println("net start rcuService >nul");
            ps.flush();
            ps.close();

            String command2 = "\"" + tomcatDir + "\\newKeyStore.bat\"";
            Runtime.getRuntime().exec("cmd /c " + command2);

        } catch (Exception e) {
            logger.debug("createKeyStore threw exception.", e);
            throw new RegistrationException(
                    RegistrationException.KEY_GENERATION_ERROR);
        }
    }

    private void register(String vCenterAddress, String login, String password,
            boolean bRegister) throws RegistrationException {

        logger.debug("entering register");

        // Both adding and removing look the extension up by this key, so it must stay the same
        // across calls.
        String key = "com.soltevo.kamino";
        String label = "NetApp Rapid Cloning Utility";
        String company = "NetApp, Inc.";
        String version = "2.0";
        String email = "root@localhost";

        Description description = new Description();
        description.setLabel("RCU, a VC Plugin from NetApp.");
        description.setSummary(label);

        ExtensionClientInfo extClientInfo = new ExtensionClientInfo();
        extClientInfo.setCompany(company);
        extClientInfo.setDescription(description);
        extClientInfo.setVersion(version);
        extClientInfo.setType("com.vmware.vim.viClientScripts");
        extClientInfo.setUrl(pluginUrl);

        ExtensionServerInfo extensionServerInfo = new ExtensionServerInfo();
        extensionServerInfo.setCompany(company);
        extensionServerInfo.setDescription(description);
        extensionServerInfo.setType("com.vmware.vim.viClientScripts");
        extensionServerInfo.setAdminEmail(new String[] { email });
        extensionServerInfo.setUrl(pluginUrl);

        Extension extension = new Extension();
        extension.setDescription(description);
        extension.setKey(key);
        extension.setVersion(version);
        extension.setSubjectName("VC Extensibility");
        extension.setServer(new ExtensionServerInfo[] { extensionServerInfo });
        extension.setClient(new ExtensionClientInfo[] { extClientInfo });
        extension.setLastHeartbeatTime(Calendar.getInstance());

        try {

            String url = "https://" + vCenterAddress + "/sdk";
            ServiceInstance si = new ServiceInstance(new URL(url), login,
                    password, true);
            logger.debug("Getting the ExtensionManager");
            logger.debug("Register = " + bRegister);
            ExtensionManager extensionManager = si.getExtensionManager();
            // Any failure while removing becomes ALREADY_UNREGISTERED_ERROR here; the outer
            // catch(Exception) then rethrows it unchanged.
            try {
                if (!bRegister) {
                    logger
                            .debug("Unregistering extension with key value: "
                                    + key);
                    extensionManager.unregisterExtension(key);
                    logger.debug("Unregistration completed successfully");
                }
            } catch (Exception e) {

                logger.error("unregisterExtension threw exception.", e);
                throw new RegistrationException(
                        RegistrationException.ALREADY_UNREGISTERED_ERROR);
            }

            // An extension already stored under the same key is removed first, so registering
            // again replaces it with the newly built one.
            if (bRegister) {

                Extension e = null;
                e = extensionManager.findExtension(key);

                if (e != null)
                    extensionManager.unregisterExtension(key);

                logger.debug("Registering extension with pluginURL: "
                        + pluginUrl);
                extensionManager.registerExtension(extension);
                logger.debug("Registration completed successfully");
            }
        } catch (InvalidLogin e) {
            logger.debug("Invalid login when registering plugin", e);
            throw new RegistrationException(
                    RegistrationException.INVALID_LOGIN);
        } catch (InvalidArgument e) {
            // An InvalidArgument is reported as ALREADY_REGISTERED_ERROR, as are AxisFaults that
            // match neither case below and any other exception that is not already a
            // RegistrationException.
            logger.debug("Invalid argument when registering plugin", e);
            throw new RegistrationException(
                    RegistrationException.ALREADY_REGISTERED_ERROR);
        } catch (AxisFault e) {
            logger.debug("AxisFault when registering plugin", e);

            if (e.detail == null)
                logger.debug("Houston we have a problem.  AxisFault detail is null");

            // The AxisFault detail picks the code: an UnknownHostException gives UNKNOWN_VCSERVER,
            // an IOException whose message contains the null-url text gives PLUGIN_URL_ERROR, and
            // every other fault, including one whose detail is null, falls through to
            // ALREADY_REGISTERED_ERROR.
            if (e.detail instanceof UnknownHostException) {
                throw new RegistrationException(
                        RegistrationException.UNKNOWN_VCSERVER);

            } else if (e.detail instanceof IOException) {

                if (e.detail.getMessage().indexOf(
                        "Non nillable element 'url' is null.") != -1)

                    throw new RegistrationException(
                            RegistrationException.PLUGIN_URL_ERROR);
            }
            throw new RegistrationException(
                    RegistrationException.ALREADY_REGISTERED_ERROR);
        } catch (Exception e) {
            // RegistrationExceptions raised inside the try, such as the one from the inner
            // unregister catch, are rethrown as they are so their code survives; anything else
            // becomes ALREADY_REGISTERED_ERROR.
            if (e instanceof RegistrationException) {
                throw (RegistrationException) e;
            } else {
                logger.debug("register extension threw exception.", e);
                throw new RegistrationException(
                        RegistrationException.ALREADY_REGISTERED_ERROR);
            }
        }
    }
}
