/*
 * Checks the registration service end to end: the web application runs in Jetty on a free local
 * port, GwtRpcClient calls it over HTTP as the compiled client would, and the outcome is checked
 * both in the decoded answer and, through the vSphere API, in the vCenter's extension list.
 * start() skips the whole class when the vCenter address or trust store is not configured, sets
 * install.dir, and reads the policy strong name from the compiled GWT output. The register and
 * unregister tests change shared vCenter state, so each test that needs a registration performs it
 * first rather than relying on test order.
 */
package com.soltevo.kamino.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The registration jobs, called through the servlet over HTTP as the GWT client calls them,
 * with the web application in Jetty and the vCenter stand-in (stubs/vcenter). Settings, as system
 * properties or environment: vcenter.server / VCENTER_SERVER (host:port), vcenter.user,
 * vcenter.password, vcenter.truststore / VCENTER_TRUSTSTORE (PKCS12, password changeit).
 */
public class RegistrationServiceTest {
    /**
     * Extension key the register call must add to vCenter and write into plugin.xml.
     */
    private static final String KEY = "com.soltevo.kamino";
    private static final String SERVICE = "com.soltevo.kamino.register.client.RegistrationService";
    /**
     * Type name that errorOf expects at the start of every failure answer.
     */
    private static final String EXCEPTION = "com.soltevo.kamino.register.client.model.RegistrationException";

    /**
     * Null unless configured, which makes start() skip the class.
     */
    static String server = setting("vcenter.server", null);
    static String user = setting("vcenter.user", "administrator");
    static String password = setting("vcenter.password", "secret");
    static String trustStore = setting("vcenter.truststore", null);

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Server jetty;
    static GwtRpcClient client;
    static String installDir;

    /**
     * System property first, then the environment variable made by upper-casing the name and
     * replacing '.' with '_' (vcenter.server becomes VCENTER_SERVER), then the default.
     */
    static String setting(String name, String def) {
        String v = System.getProperty(name);
        if (v == null) {
            v = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return v != null ? v : def;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Assume marks the class as skipped, not failed, when the settings are missing.
        Assume.assumeTrue("vcenter.server not set: start stubs/vcenter/start.sh", server != null);
        Assume.assumeTrue("vcenter.truststore not set", trustStore != null);
        // Process-wide trust store, used by the TLS connections to vCenter made in this JVM, both
        // by the servlet and by registered().
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // install.dir as the servlet reads it; the Windows path it builds is a plain name here
        installDir = new File(tmp.getRoot(), "install").getPath();
        // On a system that does not treat '\' as a separator this makes one directory whose name
        // holds the backslashes, directly under the temporary root, so mkdir succeeds without
        // parent directories.
        assertTrue(new File(installDir + "\\plugin\\rcu").mkdir());
        System.setProperty("install.dir", installDir);

        // Port 0 lets the system pick a free port, read back once Jetty has started.
        jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // Serves both the source webapp and the GWT compiler output, so web.xml and the compiled
        // module are found under one root.
        app.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "target/gwt-war"}));
        // Loads classes from the test class path first, so the servlet and the test share the same
        // libraries.
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        jetty.start();
        int port = ((NetworkConnector) jetty.getConnectors()[0]).getLocalPort();

        // the strong name of the policy the GWT compiler wrote, which the compiled client sends
        String[] policies = new File("target/gwt-war/register").list((d, n) -> n.endsWith(".gwt.rpc"));
        // Exactly one policy file must exist; its name without .gwt.rpc is the strong name the
        // compiled client sends.
        assertEquals(1, policies.length);
        client = new GwtRpcClient("http://127.0.0.1:" + port + "/register/", "registration",
            policies[0].replace(".gwt.rpc", ""), SERVICE);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (jetty != null) {
            jetty.stop();
        }
    }

    static boolean registered() throws Exception {
        // Opens its own session for each check and logs out in finally, so repeated checks do not
        // leave sessions open.
        ServiceInstance si = new ServiceInstance(new URL("https://" + server + "/sdk"), user, password, false);
        try {
            // Registered means vCenter returns an extension for KEY.
            return si.getExtensionManager().findExtension(KEY) != null;
        } finally {
            si.getServerConnection().logout();
        }
    }

    /** The error type a RegistrationException answer carries, or null on success. */
    static Integer errorOf(GwtRpcClient.Answer a) {
        if (a.ok) {
            return null;
        }
        // A failure answer must be a RegistrationException whose first serialized field is the int
        // error type.
        assertEquals(EXCEPTION, a.readType());
        return a.readInt();
    }

    @Test
    public void listsThisMachinesAddresses() throws Exception {
        GwtRpcClient.Answer a = client.call("getIPAddresses");
        assertTrue(a.ok);
        List<String> got = new ArrayList<String>();
        // The answer is an ArrayList: its size, then for each element an IPAddress made of a
        // boolean and an RpcMap holding one entry, ipAddress, whose value is a String.
        assertEquals("java.util.ArrayList", a.readType());
        int n = a.readInt();
        for (int i = 0; i < n; i++) {
            assertEquals("com.soltevo.kamino.register.client.model.IPAddress", a.readType());
            a.readBoolean(); // allowNestedValues
            assertEquals("com.extjs.gxt.ui.client.data.RpcMap", a.readType());
            assertEquals(1, a.readInt());
            assertEquals("ipAddress", a.readString());
            assertEquals("java.lang.String", a.readType());
            got.add(a.readString());
        }
        // Every token must be consumed, so no unexpected field follows the list.
        assertTrue(a.atEnd());

        // Expected: every non-loopback address of every interface, in enumeration order; the
        // server must report them in this same order.
        List<String> expected = new ArrayList<String>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                if (!ia.getAddress().isLoopbackAddress()) {
                    expected.add(ia.getAddress().getHostAddress());
                }
            }
        }
        assertEquals(expected, got);
    }

    @Test
    public void registerWritesPluginXmlAndRegisters() throws Exception {
        // Arguments: the plugin host address, the vCenter host:port, the user name and the
        // password.
        assertNull(errorOf(client.call("register", "127.0.0.1", server, user, password)));
        // Same install.dir path the servlet builds, so the file is found inside the
        // backslash-named directory.
        File plugin = new File(installDir + "\\plugin\\rcu", "plugin.xml");
        String xml = new String(Files.readAllBytes(plugin.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<key>com.soltevo.kamino</key>"));
        assertTrue(xml.contains("https://127.0.0.1:61921/rcu/Main.html"));
        assertTrue(registered());
    }

    @Test
    public void unregisterRemovesTheExtension() throws Exception {
        // Registers first so this test does not depend on the order in which tests run.
        assertNull(errorOf(client.call("register", "127.0.0.1", server, user, password)));
        assertTrue(registered());
        assertNull(errorOf(client.call("unregister", server, user, password)));
        assertFalse(registered());
        // a second unregister finds nothing to remove
        assertEquals(Integer.valueOf(3), errorOf(client.call("unregister", server, user, password)));
    }

    @Test
    public void unreachableVCenterIsError5() throws Exception {
        // vcenter.invalid is a reserved name that never resolves, so the host cannot be reached
        // and the answer must carry error type 5.
        assertEquals(Integer.valueOf(5), errorOf(client.call("register", "127.0.0.1", "vcenter.invalid:443", user, password)));
    }

    @Test
    public void badPasswordIsError6() throws Exception {
        // A wrong password against the real server must give error type 6.
        assertEquals(Integer.valueOf(6), errorOf(client.call("register", "127.0.0.1", server, user, password + "-wrong")));
    }
}
