package com.soltevo.kamino.util;

import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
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
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

//this class doesn't have to be visible outside of this package.
class VCRegistration {
    /**
     * Set only by buildPluginUrl at the end of generatePlugin. An instance used for unregister
     * keeps it null; it is copied into the Extension objects there but those are never sent.
     */
    private String pluginUrl;
    /**
     * getString throws MissingResourceException when a key is absent. That unchecked exception
     * would escape from the plugin builders and from register.
     */
    private ResourceBundle messages =
        ResourceBundle.getBundle("com.soltevo.kamino.i18n.MessagesBundle");
    private static Logger logger = Logger.getLogger(VCRegistration.class);
    /**
     * Filled from buildinfo.properties. It stays null when the file or the property is missing,
     * and string concatenation then makes the registered version read "null(Build null)".
     */
    private String buildVersion;
    private String buildNumber;
    
    /**
     * The lowest vCenter build that checkVersion accepts; any lower build ends the process with
     * 11.
     */
    private static final int VC_UPDATE_2_BUILD = 119598;

    // VCRegistration constructor.
    VCRegistration() {
        // An IOException while loading is only logged. Both build fields are then left null and no
        // exception reaches the caller.
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            // Looked up at the classpath root through this class's own loader; null means the
            // resource was not found.
            InputStream in = cl.getResourceAsStream("buildinfo.properties");

            // ensure in is not null.
            if (in == null) {
                logger.error("Could not open build info file");
                return;
            }
            
            Properties properties = new Properties();
            properties.load(in);
            this.buildVersion = properties.getProperty("buildVersion");
            this.buildNumber = properties.getProperty("buildNumber");
            in.close();
        } catch (IOException ex) {
            logger.error("Unable to get the RCU build information", ex);
        }
    }

    /**
     * @return the IP addresses for this system
     */
    static List<String> getIPAddresses() {
    	// Walks every interface and each address on it, skipping loopback only, so both IPv4 and
    	// IPv6 text forms can appear. If a SocketException is thrown partway, the addresses
    	// gathered so far are returned, which may be an empty list.
    	List<String> ipAddresses = new ArrayList<String>();
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                e.hasMoreElements();) {
                NetworkInterface networkInterface = e.nextElement();
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    if (!interfaceAddress.getAddress().isLoopbackAddress()) {
                        ipAddresses.add(interfaceAddress.getAddress().getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            logger.debug("getIPAddresses threw exception", ex);
        }
        
        return ipAddresses;
    }
    
    /**
     * test connect to VC server
     * @param vcServer vcserver to connect to.
     * @param username username for connection.
     * @param password password for connection.
     * @return true if success login can be RemoteException or MalformedURLException
     */
    static boolean testConnect(String vcServer, String username, String password)
        throws RemoteException, MalformedURLException {
        // Creating the ServiceInstance performs the login, so any failure comes out as an
        // exception from the constructor or the calls after it. The about info is read only for
        // logging, and the session is logged out before returning. No path returns false.
        logger.debug("Enter testConnect: " + vcServer + " " + username);
        String serviceUrl = "https://" + vcServer + "/sdk";
        ServiceInstance si = new ServiceInstance(new URL(serviceUrl), username, password, false);
        logger.debug("API Version " + si.getAboutInfo().getApiVersion());
        logger.debug("API build " + si.getAboutInfo().getBuild());
        si.getServerConnection().logout();
        logger.debug("Leaving testConnect");
        return true;
    }
    
    /**
     * exits with code 11 if the vCenter build number is below VC_UPDATE_2_BUILD,
     * or with code 10 if the build number can't be read.
     * @param vcServer vcserver to connect to.
     * @param username username for connection.
     * @param password password for connection
     */
    void checkVersion(String vcServer, String username, String password) throws Exception {
        logger.debug("Enter checkVersion");
        String serviceUrl = "https://" + vcServer + "/sdk";
        ServiceInstance si = new ServiceInstance(new URL(serviceUrl), username, password, false);
        try {
            // The whole build string is parsed. "100000" gives 100000, which is below 119598, so
            // the process exits with 11; "200000" passes and the method returns normally. A
            // non-numeric or null build raises NumberFormatException, which leads to exit 10.
            int buildNumber = Integer.valueOf(si.getAboutInfo().getBuild());
            logger.info("VC build number: " + buildNumber);
            if (buildNumber < VC_UPDATE_2_BUILD) {
                System.exit(11);
            }
        } catch (NumberFormatException ex) {
            logger.debug("Error getting the VC build number", ex);
            System.exit(10);
        }
    }

    /**
     * @param installDir installation directory of this product.
     * @param webServer server host name.
     * @param vcServer vcserver to connect to.
     * @param username username for connection.
     * @param password password for connection
     * @throws IOException on IO error.
     */
    void register(String installDir, String webServer, String vcServer, String username,
        String password) throws IOException {
        // Order matters: generatePlugin sets pluginUrl, and the private register copies it into
        // the Extension, so running register first would send a null URL. If registration throws,
        // the key store step is skipped.
        logger.debug("Enter register");

        generatePlugin(installDir, webServer, vcServer, username, password);
        register(vcServer, username, password, true);
        createKeyStore(installDir, webServer);
        logger.debug("Leave register");
    }

    /**
     * @param vcServer vcserver to connect to.
     * @param username username for connection.
     * @param password password for connection
     * @throws RemoteException on remote lookup error.
     * @throws MalformedURLException on malformed URL error.
     */
    void unregister(String vcServer, String username, String password) throws RemoteException,
        MalformedURLException {
        logger.debug("Enter unregister");
        // Reuses the private register with false, so only the extension key is sent. plugin.xml,
        // the key store and the batch file are left in place.
        register(vcServer, username, password, false);
        logger.debug("Leave unregister");
    }

    /**
     * @param installDir where to write the plugin to.
     * @param webServer to write into the plugin configuration.
     * @param vcServer vcserver to connect to.
     * @param username username for connection.
     * @param password password for connection
     * @throws IOException on IO error.
     */
    private void generatePlugin(String installDir, String webServer, String vcServer,
        String username, String password) throws IOException {
        logger.debug("entering generatePlugin");
        // Paths are joined with backslashes: installDir "C:\RCU" gives
        // "C:\RCU\plugin\rcu\plugin.xml". Nothing here creates the plugin\rcu folder, so it must
        // already exist, or createNewFile throws IOException and the run ends with 6.
        String outputDir = installDir + "\\plugin\\rcu";
        File outputFile = new File(outputDir, "plugin.xml");
        logger.debug("plugin file path: " + outputFile.getPath());
        // Whichever branch runs, the PrintWriter below then creates or truncates the file, so no
        // old content survives.
        if (outputFile.exists()) {
            outputFile.delete();
        } else {
            outputFile.createNewFile();
        }
        PrintWriter writer = new PrintWriter(outputFile);

        // getVersion never throws and returns 0 on any failure. A version that can't be found
        // therefore falls through to the 3.5 layout.
        int version = getVersion(vcServer, username, password);
        if (version >= 4) {
            build4_0Plugin(writer, webServer);
        } else {
            build3_5Plugin(writer, webServer);
        }

        writer.flush();
        writer.close();
        // Runs after the file is written and closed, so pluginUrl is set before the caller goes on
        // to the private register.
        buildPluginUrl(webServer);
    }

    /**
     * @param vcServer vcserver to connect to.
     * @param username username for connection.
     * @param password password for connection
     * @return the version of the vmware server. 0 if an error.
     */
    private int getVersion(String vcServer, String username, String password) {
        logger.debug("Enter getVersion");
        // Any exception, whether from the login, the about info or a null version string passed to
        // the matcher, ends at the final return of 0.
        try {
            String serviceUrl = "https://" + vcServer + "/sdk";
            ServiceInstance si = new ServiceInstance(new URL(serviceUrl), username, password, false);
            String version = si.getAboutInfo().getVersion();
            logger.info("version: " + version);
            // The major version is the single digit captured from the first "d.d.d" run found:
            // "4.1.0" gives 4 and "2.5.0" gives 2. No match also gives 0.
            Matcher m = Pattern.compile("(\\d)\\.\\d\\.\\d").matcher(version);
            if (m.find()) {
                int versionAsInt = Integer.valueOf(m.group(1));
                logger.info("version as int: " + versionAsInt);
                return versionAsInt;
            } else {
                logger.info("version not found");
            }
        } catch (Exception ex) {
            logger.info("Error getting the VC version", ex);
        }
        return 0;
    }

    /**
     * @param writer output writer for the plugin.
     * @param webServer to write into the plugin configuration.
     */
    private void build4_0Plugin(PrintWriter writer, String webServer) {
        // Writes a scriptConfiguration made of extension elements. The first is a
        // HomeView.Applications entry. Datacenters, clusters, hosts, VMs and templates each get a
        // toolbar entry and an inventory submenu titled with controllerType, and datastores get a
        // submenu with three actions. Every URL uses the same webServer host, port and /rcu/ path;
        // an optional query parameter picks the page action.
        writer.println("<?xml version=\"1.0\" ?>");
        writer.println("<scriptConfiguration version=\"1.0\">");
        // The same key string that the private register finds, unregisters and registers.
        writer.println("    <key>com.soltevo.kamino</key>");
        writer.println("    <name>" + messages.getString("productName") + "</name>");
        writer.println("    <description>" + messages.getString("productName") + "</description>");
        writer.println("    <vendor>" + messages.getString("company") + "</vendor>");

        writer.println("    <extension parent=\"HomeView.Applications\">");
        writer.println("        <url>https://" + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        <title locale=\"en\">" + messages.getString("productName")
            + "</title>");
        writer
            .println("        <icon>https://" + webServer + ":61921/rcu/toolbar_logo_32x32.png</icon>");
        writer.println("        <iconSmaller>https://" + webServer
            + ":61921/rcu/toolbar_logo_16x16.png</iconSmaller>");
        writer.println("    </extension>");

        // Toolbar entries carry a small icon and open in a modal window. Each InventoryMenus entry
        // nests a child extension under a shared controllerType title.
        writer.println("    <extension parent=\"Toolbars.Datacenter\">");
        writer.println("        <title locale=\"en\">" + messages.getString("provisionDatastores")
            + "</title>");
        writer.println("        <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html</url>");
        writer.println("        <iconSmaller>https://" + webServer
            + ":61921/rcu/provision.png</iconSmaller>");
        writer.println("    </extension>");

        writer.println("    <extension parent=\"InventoryMenus.Datacenter\">");
        writer.println("        <title locale=\"en\">" + messages.getString("controllerType")
            + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
            + messages.getString("provisionDatastores") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");

        writer.println("    <extension parent=\"Toolbars.Cluster\">");
        writer.println("        <title locale=\"en\">" + messages.getString("provisionDatastores")
            + "</title>");
        writer.println("        <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html</url>");
        writer.println("        <iconSmaller>https://" + webServer
            + ":61921/rcu/provision.png</iconSmaller>");
        writer.println("    </extension>");

        writer.println("    <extension parent=\"InventoryMenus.Cluster\">");
        writer.println("        <title locale=\"en\">" + messages.getString("controllerType")
            + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
            + messages.getString("provisionDatastores") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://" + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");

        writer.println("    <extension parent=\"Toolbars.HostSystem\">");
        writer.println("        <title locale=\"en\">" + messages.getString("provisionDatastores")
            + "</title>");
        writer.println("        <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html</url>");
        writer.println("        <iconSmaller>https://" + webServer
            + ":61921/rcu/provision.png</iconSmaller>");
        writer.println("    </extension>");

        writer.println("    <extension parent=\"InventoryMenus.HostSystem\">");
        writer.println("        <title locale=\"en\">" + messages.getString("controllerType")
            + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
            + messages.getString("provisionDatastores") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");

        // Virtual machine and template entries add vmAction=clone to the URL and use the clone
        // icon.
        writer.println("    <extension parent=\"Toolbars.VirtualMachine\">");
        writer.println("        <title locale=\"en\">" + messages.getString("createClones")
            + "</title>");
        writer.println("        <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("        <iconSmaller>https://" + webServer
            + ":61921/rcu/clone.png</iconSmaller>");
        writer.println("    </extension>");

        writer.println("    <extension parent=\"InventoryMenus.VirtualMachine\">");
        writer.println("        <title locale=\"en\">" + messages.getString("controllerType")
            + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">" + messages.getString("createClones")
            + "</title>");
        writer.println("            <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");

        writer.println("    <extension parent=\"Toolbars.Template\">");
        writer.println("        <title locale=\"en\">" + messages.getString("createClones")
            + "</title>");
        writer.println("        <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("        <iconSmaller>https://" + webServer
            + ":61921/rcu/clone.png</iconSmaller>");
        writer.println("    </extension>");

        writer.println("    <extension parent=\"InventoryMenus.Template\">");
        writer.println("        <title locale=\"en\">" + messages.getString("controllerType")
            + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">" + messages.getString("createClones")
            + "</title>");
        writer.println("            <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");

        // The three child entries differ only in title and in the dsAction value: dedupe, resize
        // or destroy.
        writer.println("    <extension parent=\"InventoryMenus.Datastore\">");
        writer.println("        <title locale=\"en\">" + messages.getString("controllerType")
            + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">" + messages.getString("dedupe")
            + "</title>");
        writer.println("            <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html?dsAction=dedupe</url>");
        writer.println("        </extension>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">" + messages.getString("resize")
            + "</title>");
        writer.println("            <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html?dsAction=resize</url>");
        writer.println("        </extension>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">" + messages.getString("destroy")
            + "</title>");
        writer.println("            <url display=\"modalwindow\">https://" + webServer
            + ":61921/rcu/Main.html?dsAction=destroy</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");

        writer.println("</scriptConfiguration>");
    }

    /**
     * @param writer output writer for the plugin.
     * @param webServer to write into the plugin configuration.
     */
    private void build3_5Plugin(PrintWriter writer, String webServer) {
        // The older layout uses one global inventory view plus flat command elements that open in
        // a separate window, with the provisionDatastores2 and createClones2 titles. Datastores
        // get three separate commands carrying the same dsAction values as the 4.0 layout.
        writer.println("<?xml version=\"1.0\" ?>");
        writer.println("<scriptConfiguration version=\"1.0.0\" processingMode=\"0\">");
        writer.println("    <key>com.soltevo.kamino</key>");
        writer.println("    <description>" + messages.getString("productName") + "</description>");

        writer.println("    <view parent=\"Inventory.Global\">");
        writer.println("        <url>https://" + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        <title locale=\"en\">" + messages.getString("controllerType")
            + "</title>");
        writer
            .println("        <icon>https://" + webServer + ":61921/rcu/toolbar_logo_20x20.png</icon>");
        writer.println("    </view>");

        writer.println("    <command parent=\"Inventory.Datacenter\">");
        writer.println("        <title locale=\"en\">" + messages.getString("provisionDatastores2")
            + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
            + ":61921/rcu/Main.html</url>");
        writer.println("    </command>");

        writer.println("    <command parent=\"Inventory.Cluster\">");
        writer.println("        <title locale=\"en\">" + messages.getString("provisionDatastores2")
            + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
            + ":61921/rcu/Main.html</url>");
        writer.println("    </command>");

        writer.println("    <command parent=\"Inventory.HostSystem\">");
        writer.println("        <title locale=\"en\">" + messages.getString("provisionDatastores2")
            + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
            + ":61921/rcu/Main.html</url>");
        writer.println("    </command>");

        writer.println("    <command parent=\"Inventory.VirtualMachine\">");
        writer.println("        <title locale=\"en\">" + messages.getString("createClones2")
            + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
            + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("    </command>");

        writer.println("    <command parent=\"Inventory.Template\">");
        writer.println("        <title locale=\"en\">" + messages.getString("createClones2")
            + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
            + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("    </command>");

        writer.println("    <command parent=\"Inventory.Datastore\">");
        writer.println("        <title locale=\"en\">" + messages.getString("dedupe")
            + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
            + ":61921/rcu/Main.html?dsAction=dedupe</url>");
        writer.println("    </command>");

        writer.println("    <command parent=\"Inventory.Datastore\">");
        writer.println("        <title locale=\"en\">" + messages.getString("resize")
            + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
            + ":61921/rcu/Main.html?dsAction=resize</url>");
        writer.println("    </command>");

        writer.println("    <command parent=\"Inventory.Datastore\">");
        writer.println("        <title locale=\"en\">" + messages.getString("destroy")
            + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
            + ":61921/rcu/Main.html?dsAction=destroy</url>");
        writer.println("    </command>");

        writer.println("</scriptConfiguration>");
    }

    /**
     * @param webServer to write into the plugin configuration.
     */
    private void buildPluginUrl(String webServer) {
        // Uses the same host, port and /rcu/ path as the entries inside plugin.xml. The private
        // register puts this URL into both the client and the server info.
        this.pluginUrl = "https://" + webServer + ":61921/rcu/plugin.xml";
    }

    /**
     * @param installDir where to write the key to.
     * @param webServer to write into the key configuration.
     * @throws IOException on IO error.
     */
    private void createKeyStore(String installDir, String webServer) throws IOException {
        logger.debug("entering createKeyStore");
        // Quoted so that spaces in installDir survive: "C:\Program Files\RCU" becomes "C:\Program
        // Files\RCU\jre\bin\keytool.exe" wrapped in double quotes. It points at the JRE under
        // installDir.
        String keyToolPath = "\"" + installDir + "\\jre\\bin\\keytool.exe\"";
        String keyStorePath = installDir + "\\conf\\keyStore";
        // One keytool -genkeypair command that makes a 1024-bit RSA key pair valid for 9999 days.
        // CN is set to webServer, so the certificate names the same host that the plugin URLs use.
        // The key store path is quoted like the tool path.
        String keyCommand =
                keyToolPath
                    + " -genkeypair -alias NetAppRCU -keyalg RSA -keysize 1024 -dname \"CN="
                    + webServer
                    + ", OU=Department, O=Company, L=Somewhere, S=Somestate, C=US,"
                    + " EMAILADDRESS=root@localhost\" -validity 9999 -storepass KEYSTORE_PASSWORD"
                    + " -keypass KEYSTORE_PASSWORD  -keystore " + "\"" + keyStorePath + "\"";

        // the keytool command is run from a generated batch file, which also restarts the service.
        File keyStore = new File(keyStorePath);
        // An existing key store is kept as it is. Running register again therefore keeps the old
        // key even when webServer has changed.
        if (keyStore.exists()) {
            logger.debug(keyStorePath + "exists.  Not creating a new one.");
        } else {
        
            // The batch file sits directly in installDir and is overwritten each time a key store
            // has to be made.
            File newKeyStoreBat = new File(installDir, "newKeyStore.bat");
            PrintWriter writer = new PrintWriter(newKeyStoreBat);
            writer.println("@echo off");
            writer.println(keyCommand);
            writer.println("net stop rcuService >nul");
            writer.println("net start rcuService >nul");
                
            writer.flush();
            writer.close();
            String cliCommand = "\"" + installDir + "\\newKeyStore.bat\"";
            // exec starts cmd and returns without waiting, so key generation and the service
            // restart may still be running when register returns. The batch file's output and exit
            // status are not read here.
            Runtime.getRuntime().exec("cmd /c " + cliCommand);
        }
    }

    /**
     * @param vcServer vcserver to connect to.
     * @param username username for connection.
     * @param password password for connection
     * @param reg register or unregister
     * @throws RemoteException on remote lookup error.
     * @throws MalformedURLException on malformed URL error.
     */
    private void register(String vcServer, String username, String password, boolean reg)
        throws RemoteException, MalformedURLException {

        logger.debug("entering register");
        // This key is written into plugin.xml and is also the only value used to find and
        // unregister the extension.
        String key = "com.soltevo.kamino";
        String desc = messages.getString("fullProductName");
        // For example, buildVersion "2.0" and buildNumber "123" give "2.0(Build 123)".
        String version = buildVersion + "(Build " + buildNumber + ")";
        String company = messages.getString("company");
        String adminMail = "root@localhost";

        // Create parameters for constructor for plugin info
        Description description = new Description();
        description.setLabel("RCU, a VC Plugin from " + company + ".");
        description.setSummary(desc);

        // The client and server info share one Description and the same pluginUrl, and both use
        // the viClientScripts type.
        ExtensionClientInfo eci = new ExtensionClientInfo();
        eci.setCompany(company);
        eci.setDescription(description);
        eci.setVersion(version);
        eci.setType("com.vmware.vim.viClientScripts");
        eci.setUrl(pluginUrl);

        ExtensionServerInfo esi = new ExtensionServerInfo();
        esi.setCompany(company);
        esi.setDescription(description);
        esi.setType("com.vmware.vim.viClientScripts");
        esi.setAdminEmail(new String[] { adminMail });
        esi.setUrl(pluginUrl);

        Extension plugin = new Extension();
        plugin.setDescription(description);
        plugin.setKey(key);
        plugin.setVersion(version);
        plugin.setSubjectName("VC Extensibility");
        plugin.setServer(new ExtensionServerInfo[] { esi });
        plugin.setClient(new ExtensionClientInfo[] { eci });
        // The heartbeat is set to the local time at which this method builds the Extension.
        plugin.setLastHeartbeatTime(Calendar.getInstance());

        try {
            String serviceUrl = "https://" + vcServer + "/sdk";
            // The login happens here, so InvalidLogin and other faults from it reach the handlers
            // below. Each of those handlers logs and then rethrows.
            ServiceInstance si = new ServiceInstance(new URL(serviceUrl), username, password, false);
            logger.debug("Getting the ExtensionManager");
            logger.debug("Register = " + reg);
            ExtensionManager em = si.getExtensionManager();
            // When reg is false, only the key is sent; the Extension built above is dropped.
            if (!reg) {
                // register is
                // false now we unregister
                logger.debug("Unregistering extension with key value: " + key);
                em.unregisterExtension(key);
                logger.debug("Unregistration completed successfully");
            }
            if (reg) {
                // register is true now we register
                // first we check and see if there is a plugin registered
                Extension ex = null;
                // Any existing entry with the same key is removed first, so repeated register runs
                // replace the earlier registration.
                ex = em.findExtension(key);
                if (ex != null) {
                    // if there is one we unregister it
                    em.unregisterExtension(key);
                }
                logger.debug("Registering extension with pluginURL: " + pluginUrl);
                em.registerExtension(plugin);
                logger.debug("Registration completed successfully");
            }
            
        } catch (InvalidLogin ex) {
            logger.debug("Invalid login when registering plugin", ex);
            throw ex;
        } catch (InvalidArgument ex) {
            logger.debug("Invalid argument when registering plugin", ex);
            throw ex;
        } catch (RuntimeFault ex) {
            logger.debug("RuntimeFault when registering plugin", ex);
            // Every branch of this handler ends by rethrowing the same fault; the detail checks
            // only choose which log lines appear. Callers always receive the original
            // RuntimeFault, a RemoteException, which Main turns into exit 6.
            if (ex.detail == null) {
                logger.debug("Houston we have a problem.  RuntimeFault detail is null");
            }
            if (ex.detail instanceof UnknownHostException) {
                // Can't resolve hostname
                throw ex;
            }
            if (ex.detail instanceof IOException) {
                if (ex.detail.getMessage().indexOf("Non nillable element 'url' is null.") != -1) {
                    throw ex;
                }
            }
            throw ex;
        }
    }
}
