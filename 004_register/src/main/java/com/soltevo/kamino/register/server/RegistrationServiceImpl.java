/*
 * RPC servlet that installs or removes a client-script extension on a VC server through the vim25
 * SDK. Registration runs in a fixed order: ping the server host, write plugin.xml under the
 * install directory in one of two XML layouts picked by the server's major version, record the
 * plugin's URL in pluginUrl, then log in and register an Extension pointing at that URL.
 * Unregistration skips the ping and file steps and only removes the extension by its fixed key.
 * Build version and number are read once per servlet instance at construction and stamped into the
 * extension. Every failure reaches the client as a RegistrationException carrying a numeric code
 * chosen by the step that failed.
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
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RegistrationServiceImpl extends RemoteServiceServlet implements
        RegistrationService {
    private static final long serialVersionUID = -2287319451315383655L;

    private Logger logger = Logger.getLogger(RegistrationServiceImpl.class);

    /**
     * Written only by buildPluginUrl, which runs inside generatePlugin, and read by register when
     * it builds the extension; it stays null until one generatePlugin call on this servlet
     * instance completes, and all requests to the instance share it.
     */
    private String pluginUrl;
    /**
     * Filled by the constructor from buildinfo.properties; if the resource is missing or cannot be
     * read both stay null, and the version string built in register then contains the text null.
     */
    private String buildVersion;
    private String buildNumber;

    /**
     * Supplies every display string for the plugin XML and the extension description; getString
     * throws MissingResourceException for an absent key, and no method here catches that.
     */
    private ResourceBundle messages = ResourceBundle
            .getBundle("com.soltevo.kamino.register.server.i18n.MessagesBundle");

    public RegistrationServiceImpl() {
        // retrieve build version
        logger.info("Connected to RegistrationServiceImpl");
        // A missing or unreadable build info file is only logged, so the servlet is still created
        // and registration can proceed without build numbers.
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            // get build info
            InputStream in = cl.getResourceAsStream("buildinfo.properties");
            if (in == null) {
                logger.error("Could not open build info file");
                return;
            }
            Properties properties = new Properties();
            properties.load(in);

            buildVersion = properties.getProperty("buildVersion");
            buildNumber = properties.getProperty("buildNumber");

            in.close();
        } catch (IOException ex) {
            logger.error("Unable to get the RCU build information", ex);
        }
    }

    /**
     * Walks every network interface and each address bound to it, skipping loopback ones, so both
     * IPv4 and IPv6 addresses end up in the list in enumeration order. On SocketException the
     * addresses gathered so far are returned, which may be an empty list.
     */
    @Override
    public List<IPAddress> getIPAddresses() {
        List<IPAddress> ipAddresses = new ArrayList<IPAddress>();
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface
                    .getNetworkInterfaces(); e.hasMoreElements();) {
                NetworkInterface networkInterface = e.nextElement();
                for (InterfaceAddress interfaceAddress : networkInterface
                        .getInterfaceAddresses()) {
                    if (!interfaceAddress.getAddress().isLoopbackAddress()) {
                        ipAddresses.add(new IPAddress(interfaceAddress
                                .getAddress().getHostAddress()));
                    }
                }
            }
        } catch (SocketException ex) {
            logger.debug("getIPAddresses threw exception", ex);
        }
        return ipAddresses;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.soltevo.kamino.register.client.RegistrationService#register(java.
     * lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void register(String webServer, String vcServer, String username,
            String password) throws RegistrationException {
        // Order matters: the ping fails fast before any file is written, and generatePlugin must
        // run before the private register because it sets the pluginUrl that the extension
        // carries.
        checkIp(vcServer);
        generatePlugin(webServer, vcServer, username, password);
        register(vcServer, username, password, true);
    }

    /**
     * Reduces the address to a bare host, resolves it and pings it for up to 3000 ms. Every
     * failure path ends in code 5: the unreachable case throws it directly, and any exception,
     * including a null argument or an unknown host, is caught and turned into code 5.
     */
    void checkIp(String ip) throws RegistrationException {
        try {
            // chop port suffix if present
            if (ip.contains(":")) {
                ip = ip.substring(0, ip.indexOf(":"));
            }

            // check reachability
            if (!InetAddress.getByName(ip).isReachable(3000)) {
                logger.fatal("Failed to reach " + ip);
                throw new RegistrationException(5);
            }
            logger.debug("ping check passed for " + ip);
        } catch (Exception e) {
            // This also catches the RegistrationException thrown just above, so the caller sees
            // code 5 either way.
            throw new RegistrationException(5);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.soltevo.kamino.register.client.RegistrationService#unregister(java
     * .lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void unregister(String vcServer, String username, String password)
            throws RegistrationException {
        // Passing false takes only the removal branch; pluginUrl may still be null here, but the
        // Extension built from it is sent only when registering.
        register(vcServer, username, password, false);
    }

    /**
     * Writes plugin.xml for the given web server, choosing the layout from the VC server's major
     * version, then records the URL the extension will advertise. Write failures become code 2.
     */
    private void generatePlugin(String webServer, String vcServer,
            String username, String password) throws RegistrationException {
        logger.debug("entering generatePlugin");
        // Backslash separators are appended to the install.dir system property, giving e.g.
        // install.dir + \plugin\rcu as the output directory.
        String outputDir = System.getProperty("install.dir")+"\\plugin\\rcu";
        try {
            File outputFile = new File(outputDir, "plugin.xml");
            logger.debug("plugin file path: " + outputFile.getPath());
            // Either branch leaves the PrintWriter below to create a fresh empty file of the same
            // name, so any older content is discarded.
            if (outputFile.exists()) {
                outputFile.delete();
            } else {
                outputFile.createNewFile();
            }

            PrintWriter writer = new PrintWriter(outputFile);
            // getVersion opens its own SDK session and returns 0 on any failure, so an unreachable
            // server or bad login here still produces the older layout rather than an error; for
            // example "4.1.0" gives 4 and the newer layout, "2.5.0" gives 2 and the older one.
            if (getVersion(vcServer, username, password) >= 4) {
                build4_0Plugin(writer, webServer);
            } else {
                build3_5Plugin(writer, webServer);
            }

            writer.flush();
            writer.close();

            // Only reached after the file was written without an IOException, so a failed write
            // leaves pluginUrl at its previous value.
            buildPluginUrl(webServer);
        } catch (IOException ex) {
            logger.error("generatePlugin threw exception.", ex);
            throw new RegistrationException(2);
        }
    }

    private int getVersion(String vcServer, String username, String password) {
        logger.debug("Enter getVersion");
        try {
            // connect and get server info
            String serviceUrl = "https://" + vcServer + "/sdk";
            ServiceInstance si = new ServiceInstance(
                    new URL(serviceUrl), username, password, false);
            String version = si.getAboutInfo().getVersion();
            logger.info("version: " + version);

            // parse version string and take major number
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
     * Emits the newer layout: an application entry on the home view plus, for each inventory type,
     * a toolbar button and a submenu under the controllerType title, all pointing at Main.html on
     * port 61921 of the web server. The caller owns the writer and flushes and closes it
     * afterwards.
     */
    private void build4_0Plugin(PrintWriter writer, String webServer) {
        writer.println("<?xml version=\"1.0\" ?>");
        writer.println("<scriptConfiguration version=\"1.0\">");
        // Same key string that register uses for findExtension, registerExtension and
        // unregisterExtension.
        writer.println("    <key>com.soltevo.kamino</key>");
        writer.println("    <name>" + messages.getString("productName")
                + "</name>");
        writer.println("    <description>" + messages.getString("productName")
                + "</description>");
        writer.println("    <vendor>" + messages.getString("company")
                + "</vendor>");
        // show navigation options based upon which managed object is selected
        writer.println("    <extension parent=\"HomeView.Applications\">");
        writer.println("        <url>https://" + webServer
                + ":61921/rcu/Main.html</url>");
        writer.println("        <title locale=\"en\">"
                + messages.getString("productName") + "</title>");
        writer.println("        <icon>https://" + webServer
                + ":61921/rcu/toolbar_logo_32x32.png</icon>");
        writer.println("        <iconSmaller>https://" + webServer
                + ":61921/rcu/toolbar_logo_16x16.png</iconSmaller>");
        writer.println("    </extension>");
        // Datacenter, Cluster and HostSystem each get the same toolbar and menu pair, opening
        // Main.html with no query so the application shows its default provisioning view.
        writer.println("    <extension parent=\"Toolbars.Datacenter\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("provisionDatastores") + "</title>");
        writer.println("        <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        <iconSmaller>https://" + webServer
                + ":61921/rcu/provision.png</iconSmaller>");
        writer.println("    </extension>");
        writer.println("    <extension parent=\"InventoryMenus.Datacenter\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("controllerType") + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
                + messages.getString("provisionDatastores") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");
        writer.println("    <extension parent=\"Toolbars.Cluster\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("provisionDatastores") + "</title>");
        writer.println("        <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        <iconSmaller>https://" + webServer
                + ":61921/rcu/provision.png</iconSmaller>");
        writer.println("    </extension>");
        writer.println("    <extension parent=\"InventoryMenus.Cluster\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("controllerType") + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
                + messages.getString("provisionDatastores") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");
        writer.println("    <extension parent=\"Toolbars.HostSystem\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("provisionDatastores") + "</title>");
        writer.println("        <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        <iconSmaller>https://" + webServer
                + ":61921/rcu/provision.png</iconSmaller>");
        writer.println("    </extension>");
        writer.println("    <extension parent=\"InventoryMenus.HostSystem\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("controllerType") + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
                + messages.getString("provisionDatastores") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");
        // display the toolbar button for performing clones
        writer.println("    <extension parent=\"Toolbars.VirtualMachine\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("createClones") + "</title>");
        writer.println("        <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("        <iconSmaller>https://" + webServer
                + ":61921/rcu/clone.png</iconSmaller>");
        writer.println("    </extension>");
        // display the menu item for performing clones
        writer.println("    <extension parent=\"InventoryMenus.VirtualMachine\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("controllerType") + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
                + messages.getString("createClones") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");
        // display the toolbar button for performing clones
        writer.println("    <extension parent=\"Toolbars.Template\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("createClones") + "</title>");
        writer.println("        <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("        <iconSmaller>https://" + webServer
                + ":61921/rcu/clone.png</iconSmaller>");
        writer.println("    </extension>");
        // display the menu item for performing clones
        writer.println("    <extension parent=\"InventoryMenus.Template\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("controllerType") + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
                + messages.getString("createClones") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");
        // display the menu items for datastore operations
        writer.println("    <extension parent=\"InventoryMenus.Datastore\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("controllerType") + "</title>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
                + messages.getString("dedupe") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html?dsAction=dedupe</url>");
        writer.println("        </extension>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
                + messages.getString("resize") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html?dsAction=resize</url>");
        writer.println("        </extension>");
        writer.println("        <extension>");
        writer.println("            <title locale=\"en\">"
                + messages.getString("destroy") + "</title>");
        writer.println("            <url display=\"modalwindow\">https://"
                + webServer + ":61921/rcu/Main.html?dsAction=destroy</url>");
        writer.println("        </extension>");
        writer.println("    </extension>");
        writer.println("</scriptConfiguration>");
    }

    /**
     * Emits the older layout: a global view entry and flat command items opening Main.html in a
     * plain window instead of a modal one, using the provisionDatastores2 and createClones2
     * strings. The same action query parameters as the newer layout select clone and datastore
     * operations.
     */
    private void build3_5Plugin(PrintWriter writer, String webServer) {
        writer.println("<?xml version=\"1.0\" ?>");
        writer.println("<scriptConfiguration version=\"1.0.0\" processingMode=\"0\">");
        // Unlike the newer layout, the key element here comes from the fullProductName bundle
        // entry rather than the fixed extension key.
        writer.println("    <key>" + messages.getString("fullProductName") + "</key>");
        writer.println("    <description>" + messages.getString("productName")
                + "</description>");
        // display the navigation pane for invoking the application
        writer.println("    <view parent=\"Inventory.Global\">");
        writer.println("        <url>https://" + webServer
                + ":61921/rcu/Main.html</url>");
        writer.println("        <title locale=\"en\">"
                + messages.getString("controllerType") + "</title>");
        writer.println("        <icon>https://" + webServer
                + ":61921/rcu/toolbar_logo_20x20.png</icon>");
        writer.println("    </view>");
        // display the menu item for performing provisioning
        writer.println("    <command parent=\"Inventory.Datacenter\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("provisionDatastores2") + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
                + ":61921/rcu/Main.html</url>");
        writer.println("    </command>");
        writer.println("    <command parent=\"Inventory.Cluster\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("provisionDatastores2") + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
                + ":61921/rcu/Main.html</url>");
        writer.println("    </command>");
        writer.println("    <command parent=\"Inventory.HostSystem\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("provisionDatastores2") + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
                + ":61921/rcu/Main.html</url>");
        writer.println("    </command>");
        // display the menu item for performing clones
        writer.println("    <command parent=\"Inventory.VirtualMachine\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("createClones2") + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
                + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("    </command>");
        // display the menu item for performing clones
        writer.println("    <command parent=\"Inventory.Template\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("createClones2") + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
                + ":61921/rcu/Main.html?vmAction=clone</url>");
        writer.println("    </command>");
        // Datastore actions are three separate commands on the same parent rather than one
        // submenu.
        writer.println("    <command parent=\"Inventory.Datastore\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("dedupe") + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
                + ":61921/rcu/Main.html?dsAction=dedupe</url>");
        writer.println("    </command>");
        writer.println("    <command parent=\"Inventory.Datastore\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("resize") + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
                + ":61921/rcu/Main.html?dsAction=resize</url>");
        writer.println("    </command>");
        writer.println("    <command parent=\"Inventory.Datastore\">");
        writer.println("        <title locale=\"en\">"
                + messages.getString("destroy") + "</title>");
        writer.println("        <url display=\"window\">https://" + webServer
                + ":61921/rcu/Main.html?dsAction=destroy</url>");
        writer.println("    </command>");
        writer.println("</scriptConfiguration>");
    }

    private void buildPluginUrl(String webServer) {
        pluginUrl = "https://" + webServer + ":61921/rcu/plugin.xml";
    }

    /**
     * Shared by register and unregister: builds the Extension description, logs in to the VC SDK,
     * then either removes the extension or replaces it by the same key. The flag only decides
     * which branch runs after login; login and connection errors are mapped the same way for both.
     */
    private void register(String vcServer, String username, String password,
            boolean register) throws RegistrationException {
        logger.debug("entering register");
        String key = "com.soltevo.kamino";

        String desc = messages.getString("fullProductName");
        String company = messages.getString("company");
        // With buildVersion "2.1" and buildNumber "345" this gives "2.1(Build 345)".
        String version = buildVersion + "(Build " + buildNumber + ")";
        Description description;
        String adminMail = "root@localhost";

        // One Description object is shared by the client info, the server info and the extension
        // itself.
        description = new Description();
        description.setLabel("RCU, a VC Plugin from " + company + ".");
        description.setSummary(desc);

        // Client and server info both carry pluginUrl, so the extension points at whatever URL the
        // last generatePlugin on this instance recorded.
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
        // Stamped with the current local time each time the extension is built.
        plugin.setLastHeartbeatTime(Calendar.getInstance());

        try {
            String serviceUrl = "https://" + vcServer + "/sdk";
            // A failed login here is outside the inner try, so InvalidLogin reaches the outer
            // handler and becomes code 6 for both registration and removal.
            ServiceInstance si = new ServiceInstance(
                    new URL(serviceUrl), username, password, false);
            logger.debug("Getting the ExtensionManager");
            logger.debug("Register = " + register);
            ExtensionManager em = si.getExtensionManager();
            // Any failure while removing becomes code 3; the outer catch-all passes a
            // RegistrationException through unchanged, so code 3 survives.
            try {
                if (!register) {
                    logger.debug("Unregistering extension with key value: "
                            + key);
                    em.unregisterExtension(key);
                    logger.debug("Unregistration completed successfully");
                }
            } catch (Exception ex) {
                logger.error("unregisterExtension threw exception.", ex);
                throw new RegistrationException(3);
            }
            if (register) {
                Extension ex = null;
                // findExtension yields null when nothing is registered under the key, which skips
                // the removal below.
                ex = em.findExtension(key);

                // replace any previous registration under the same key
                if (ex != null) {
                    // Registering over an existing key is avoided by removing the old entry first,
                    // so a repeat registration replaces the earlier one.
                    em.unregisterExtension(key);
                }
                logger.debug("Registering extension with pluginURL: "
                        + pluginUrl);
                em.registerExtension(plugin);
                logger.debug("Registration completed successfully");
            }

        } catch (InvalidLogin ex) {
            logger.debug("Invalid login when registering plugin", ex);
            throw new RegistrationException(6);
        } catch (InvalidArgument ex) {
            logger.debug("Invalid argument when registering plugin", ex);
            throw new RegistrationException(4);
        } catch (RuntimeFault ex) {
            logger.debug("RuntimeFault when registering plugin", ex);
            // With a null detail both instanceof checks below are false, so the fault falls
            // through to code 4.
            if (ex.detail == null)  
                logger.debug("Houston we have a problem.  RuntimeFault detail is null");
            // A host name that cannot be resolved surfaces as this nested detail and is reported
            // with the same code 5 as a failed ping.
            if (ex.detail instanceof UnknownHostException)
                throw new RegistrationException(5);
            // getMessage is only called after the instanceof check passes; a message containing
            // the null 'url' text maps to code 7, which fits the extension being sent while
            // pluginUrl is still unset.
            if (ex.detail instanceof IOException
                    && ex.detail.getMessage().indexOf(
                            "Non nillable element 'url' is null.") != -1)
                throw new RegistrationException(7);
            throw new RegistrationException(4);
        } catch (Exception ex) {
            // Keeps codes already chosen inside the try, such as 3 from the removal branch,
            // instead of replacing them with 4.
            if (ex instanceof RegistrationException)
                throw (RegistrationException) ex;
            logger.debug("register extension threw exception.", ex);
            throw new RegistrationException(4);
        }
    }
}
