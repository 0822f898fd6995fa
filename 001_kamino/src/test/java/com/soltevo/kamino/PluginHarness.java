package com.soltevo.kamino;

import com.soltevo.kamino.server.Api;
import com.soltevo.kamino.server.spec.RequestSpec;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.stubs.framework.FrameworkExample;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The plug-in as its start runs it: the web application (web.xml, Spring context) in Jetty on
 * loopback, hosted mode over a fresh copy of the data folder, the service exported over RMI.
 * Started once for the test JVM; the stand-ins of stubs/ must be up (stubs/standins.sh), and the
 * JVM trusts them (surefire's argLine).
 */
public final class PluginHarness {
    public static final String VCENTER_URL = "https://127.0.0.1:8989/sdk";
    public static final String VCENTER_USER = "administrator";
    public static final String VCENTER_PASSWORD = "secret";
    /** The controllers of the data folder's hosted-mode.properties. */
    public static final String CTRL1 = "0151745371";
    public static final String VS1 = "5f6a1c2e-0b1d-4c3e-9a7f-1d2e3f405162";

    private static Server jetty;
    private static WebAppContext webapp;
    private static File dataDir;
    private static int rmiPort;
    private static ServiceInstance vc;

    private PluginHarness() {
    }

    public static synchronized void start() throws Exception {
        // Synchronized and idempotent: one server per JVM, and later callers return at once.
        if (jetty != null) {
            return;
        }
        // Paths are relative to the module folder. A missing src/main/datadir makes listFiles
        // return null, and start fails. Only top-level entries are copied; Files.copy of a
        // subfolder creates it empty.
        Path data = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "datadir");
        for (File f : new File("src/main/datadir").listFiles()) {
            Files.copy(f.toPath(), data.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        dataDir = data.toFile();
        rmiPort = freePort();
        // Set before jetty.start() so they are already in place when the web application starts.
        System.setProperty("kamino.data.dir", dataDir.getPath());
        System.setProperty("kamino.rmi.port", String.valueOf(rmiPort));
        // RMI stubs carry this host name, so clients reach the exported service on loopback.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");

        // Port 0 lets the system pick the port; baseUrl() reads the real port back.
        jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
        webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the web application use the test classpath's classes. That is
        // what lets bean(type) match the test's Class objects.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        // A web application that fails to deploy does not always make jetty.start() throw; its
        // error is kept on the context instead.
        if (webapp.getUnavailableException() != null) {
            throw new IllegalStateException("plug-in did not start", webapp.getUnavailableException());
        }
        // The server is shared by every test class and is stopped only when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                jetty.stop();
            } catch (Exception e) {
                // the JVM is ending
            }
        }));
    }

    /** http://127.0.0.1:port of the started web application. */
    public static String baseUrl() {
        // The connector made by the Server constructor. Valid only after start().
        return "http://127.0.0.1:" + ((NetworkConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /** A bean of the web application's Spring context, as the framework takes the plug-in's holders. */
    public static <T> T bean(Class<T> type) {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext()).getBean(type);
    }

    public static File dataDir() {
        return dataDir;
    }

    /** The plug-in's service, as the framework reaches it. */
    public static KaminoApiService service() throws Exception {
        // Uses the RMI port picked in start(), so start() must run first.
        return FrameworkExample.lookup(rmiPort);
    }

    /** A SOAP client of the published web service (ApiImpl). */
    public static Api api() {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(Api.class);
        factory.setAddress(baseUrl() + "/services/Api");
        return (Api) factory.create();
    }

    /** A web-service request as the vCenter stand-in's user. */
    public static RequestSpec request() {
        RequestSpec r = new RequestSpec();
        r.setServiceUrl(VCENTER_URL);
        r.setVcUser(VCENTER_USER);
        r.setVcPassword(VCENTER_PASSWORD);
        return r;
    }

    /** A framework session of the vCenter stand-in's user, with the given selected object. */
    public static NvpfVSphereSession session(String moref) throws Exception {
        return FrameworkExample.session(VCENTER_URL, VCENTER_USER, VCENTER_PASSWORD, moref);
    }

    /** The vCenter stand-in as its user sees it: one login for the test JVM. */
    public static synchronized ServiceInstance vcenter() throws Exception {
        if (vc == null) {
            vc = new ServiceInstance(new URL(VCENTER_URL), VCENTER_USER, VCENTER_PASSWORD, false);
        }
        return vc;
    }

    public static ManagedEntity find(String type, String name) throws Exception {
        return new InventoryNavigator(vcenter().getRootFolder()).searchManagedEntity(type, name);
    }

    public static String moref(ManagedEntity me) {
        // The form is "Type:value", for example "Datastore:datastore-12"; ended() parses the same
        // form.
        return me.getMOR().getType() + ":" + me.getMOR().get_value();
    }

    /** One ZAPI call to ctrl1 (127.0.0.2) as root. */
    public static NaElement zapi(String api, String... args) throws Exception {
        NaServer s = new NaServer("127.0.0.2");
        s.setAdminUser("root", "secret");
        NaElement in = new NaElement(api);
        // The arguments are name/value pairs: zapi(api, "a", "1", "b", "2") adds two children. An
        // odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < args.length; i += 2) {
            in.addNewChild(args[i], args[i + 1]);
        }
        return s.invokeElem(in);
    }

    private static int freePort() throws Exception {
        // Binding port 0 on loopback picks a free port. The socket is closed before the number is
        // returned, so the plug-in can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
