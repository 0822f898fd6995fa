// Controller stand-in: a storage controller's XML API servlet on loopback addresses (HTTP and HTTPS),
// answering from in-memory state seeded from a settings file.
package com.soltevo.stubs.zapi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.soltevo.stubs.zapi.StandInSettings.Endpoint;
import com.soltevo.stubs.zapi.StandInSystem.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import netapp.manage.NaElement;

/**
 * Start: {@code java -cp <stubs classes + log4j> com.soltevo.stubs.zapi.ControllerStandIn [settings.properties]}
 * (default: the zapi/controllers.properties resource). HTTPS uses a self-made certificate for all
 * configured addresses; clients trust it with
 * {@code -Djavax.net.ssl.trustStore=<dir>/standin-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit}
 * where dir is the system property zapi.tls.dir (default java.io.tmpdir/zapi-standin).
 * More API names are added with {@link #HANDLERS}: one handler per name; classes named in the
 * system property zapi.handlers (comma list) have their static register(Map) method called.
 * Calls to a whole controller are limited to one vfiler or vserver by a {@code vserver} child
 * of the request or a {@code vfiler} attribute of the envelope.
 */
public class ControllerStandIn {

    private static final Logger logger = Logger.getLogger(ControllerStandIn.class);

    public static final String API_PATH = "/servlets/netapp.servlets.admin.XMLrequest_filer";
    public static final String STORE_PASSWORD = "changeit";

    /** Handlers by API name. */
    public static final Map<String, ApiHandler> HANDLERS = new ConcurrentHashMap<>();

    static {
        SevenModeApis.register(HANDLERS);
        ClusterApis.register(HANDLERS);
        for (String name : System.getProperty("zapi.handlers", "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            try {
                Class.forName(name.trim()).getMethod("register", Map.class).invoke(null, HANDLERS);
            } catch (ClassNotFoundException e) {
                // optional handler class not there
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot register handlers of " + name, e);
            }
        }
    }

    /** Endpoints by controller id, as read from the settings. */
    public final Map<String, Endpoint> endpoints;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private ControllerStandIn(Map<String, Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public static void main(String[] args) throws Exception {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        ControllerStandIn standIn = start(args.length > 0 ? args[0] : System.getProperty("zapi.settings"));
        for (Endpoint ep : standIn.endpoints.values()) {
            logger.info("Controller " + ep.id + " (" + ep.system.type + (ep.scope != null ? ", vserver " + ep.scope
                    : "") + ") on " + ep.address + " http " + ep.httpPort + " https " + ep.httpsPort);
        }
        logger.info("HTTPS clients: -Djavax.net.ssl.trustStore=" + new File(tlsDir(), "standin-truststore.p12")
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    /** Reads the settings (a file path, or null for the bundled sample) and starts listening. */
    public static ControllerStandIn start(String settingsPath) throws Exception {
        Properties props = new Properties();
        try (InputStream in = settingsPath != null ? new FileInputStream(settingsPath)
                : ControllerStandIn.class.getResourceAsStream("/zapi/controllers.properties")) {
            props.load(Objects.requireNonNull(in, "No settings found"));
        }
        ControllerStandIn standIn = new ControllerStandIn(StandInSettings.load(props));
        for (Endpoint ep : standIn.endpoints.values()) {
            synchronized (ep.system) {
                FileMirror.out(ep.system);
            }
        }
        standIn.listen();
        return standIn;
    }

    public StandInSystem system(String id) {
        return endpoints.get(id).system;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        pool.shutdownNow();
    }

    private void listen() throws Exception {
        SSLContext ssl = null;
        for (Endpoint ep : endpoints.values()) {
            if (!InetAddress.getByName(ep.address).isLoopbackAddress()) {
                throw new IllegalArgumentException(ep.id + ": only loopback addresses are allowed: " + ep.address);
            }
            if (ep.httpPort > 0) {
                bind(HttpServer.create(new InetSocketAddress(ep.address, ep.httpPort), 50), ep);
            }
            if (ep.httpsPort > 0) {
                if (ssl == null) {
                    ssl = sslContext();
                }
                HttpsServer https = HttpsServer.create(new InetSocketAddress(ep.address, ep.httpsPort), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                bind(https, ep);
            }
        }
    }

    private void bind(HttpServer server, Endpoint ep) {
        server.createContext(API_PATH, exchange -> serve(exchange, ep));
        server.createContext(KERBEROS_PATH, exchange -> kerberosInterfaces(exchange, ep));
        server.setExecutor(pool);
        server.start();
        servers.add(server);
    }

    static File tlsDir() {
        return new File(System.getProperty("zapi.tls.dir", System.getProperty("java.io.tmpdir") + "/zapi-standin"));
    }

    /**
     * Makes (once per set of addresses) a key pair with keytool, and a trust store holding its
     * certificate; sets the trust store for this JVM when none is set, so in-process clients trust it.
     */
    private SSLContext sslContext() throws Exception {
        File dir = tlsDir();
        File keyStore = new File(dir, "standin-keystore.p12");
        File trustStore = new File(dir, "standin-truststore.p12");
        File names = new File(dir, "standin-addresses.txt");
        // One certificate for all of 127.0.0.1-254 (and any other configured address), made once, so
        // that stand-ins with different settings can share the trust store.
        TreeSet<String> addresses = new TreeSet<>();
        for (int i = 1; i < 255; i++) {
            addresses.add("127.0.0." + i);
        }
        for (Endpoint ep : endpoints.values()) {
            addresses.add(ep.address);
        }
        TreeSet<String> have = new TreeSet<>();
        if (names.exists()) {
            have.addAll(java.util.Arrays.asList(new String(Files.readAllBytes(names.toPath()), StandardCharsets.UTF_8)
                    .trim().split(",")));
        }
        if (!keyStore.exists() || !trustStore.exists() || !have.containsAll(addresses)) {
            addresses.addAll(have);
            addresses.remove("");
            String san = "dns:localhost,ip:" + String.join(",ip:", addresses);
            dir.mkdirs();
            keyStore.delete();
            trustStore.delete();
            File cert = new File(dir, "standin-cert.pem");
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity",
                    "3650", "-dname", "CN=controller-standin", "-ext", "SAN=" + san, "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            run(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.getPath(),
                    "-storepass", STORE_PASSWORD, "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype",
                    "PKCS12", "-keystore", trustStore.getPath(), "-storepass", STORE_PASSWORD);
            Files.write(names.toPath(), String.join(",", addresses).getBytes(StandardCharsets.UTF_8));
        }
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private void serve(HttpExchange exchange, Endpoint ep) throws IOException {
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
                return;
            }
            User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"), ep);
            if (user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Administrator\"");
                reply(exchange, 401, "");
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            Element api = firstElement(root);
            String results;
            if (!"netapp".equals(root.getTagName()) || api == null) {
                results = failed(ZapiFault.EINVALIDINPUT, "Request has no API element");
            } else {
                NaElement in = toElement(api);
                String tunnel = in.getChildContent("vserver") != null ? in.getChildContent("vserver")
                        : root.getAttribute("vfiler");
                results = invoke(ep, user, tunnel, api.getTagName(), in);
            }
            // The reply envelope always carries version 1.3, whatever version the request asked
            // for, whereas a real controller answers with the API version it runs.
            reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><netapp version=\"1.3\" xmlns=\""
                    + "urn:zapi:filer:admin\">" + results + "</netapp>");
        } catch (Exception e) {
            logger.error("Bad request to " + ep.id, e);
            reply(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    static final String KERBEROS_PATH = "/api/protocols/nfs/kerberos/interfaces";

    /** REST GET of the NFS interfaces with Kerberos enabled (JSON records of svm and interface ip). */
    private void kerberosInterfaces(HttpExchange exchange, Endpoint ep) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        if (authenticate(exchange.getRequestHeaders().getFirst("Authorization"), ep) == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Administrator\"");
            reply(exchange, 401, "");
            return;
        }
        StringBuilder records = new StringBuilder();
        int n = 0;
        synchronized (ep.system) {
            for (StandInSystem.Iface i : ep.system.interfaces.values()) {
                if (!i.kerberos || (ep.scope != null && !ep.scope.equals(i.vserver))) {
                    continue;
                }
                StandInSystem.Vserver v = ep.system.vservers.get(i.vserver);
                records.append(n++ == 0 ? "" : ",").append("{\"svm\":{\"name\":\"").append(i.vserver)
                        .append("\",\"uuid\":\"").append(v == null ? "" : v.uuid).append("\"},\"interface\":{\"name\":\"")
                        .append(i.name).append("\",\"ip\":{\"address\":\"").append(i.address).append("\"}},\"enabled\":true}");
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        reply(exchange, 200, "{\"records\":[" + records + "],\"num_records\":" + n + "}");
    }

    private String invoke(Endpoint ep, User user, String tunnel, String api, NaElement in) {
        StandInSystem sys = ep.system;
        String scope = ep.scope;
        try {
            if (tunnel != null && !tunnel.isEmpty() && !tunnel.equals(scope)
                    && !(scope == null && (tunnel.equals(sys.name) || "vfiler0".equals(tunnel)))) {
                if (scope != null || !sys.vservers.containsKey(tunnel)) {
                    throw new ZapiFault(ZapiFault.ENOSUCHOBJECT, "No vserver or vfiler named " + tunnel);
                }
                scope = tunnel;
            }
            ApiHandler handler = HANDLERS.get(api);
            if (handler == null) {
                throw new ZapiFault(ZapiFault.EAPINOTFOUND, "Unable to find API: " + api);
            }
            if (!allowed(user, "api-" + api)) {
                throw new ZapiFault(ZapiFault.EAPIPRIVILEGE, "Insufficient privileges: user '" + user.name
                        + "' does not have capability api-" + api);
            }
            ApiCall call = new ApiCall(sys, scope, user.name, api, in);
            synchronized (sys) {
                FileMirror.in(sys);
                try {
                    handler.handle(call);
                } finally {
                    FileMirror.out(sys);
                }
            }
            logger.debug(ep.id + " " + api + " passed");
            StringBuilder sb = new StringBuilder("<results status=\"passed\">");
            for (NaElement child : call.out.getChildren()) {
                sb.append(child);
            }
            return sb.append("</results>").toString();
        } catch (ZapiFault fault) {
            logger.debug(ep.id + " " + api + " failed: " + fault.getErrno() + " " + fault.getMessage());
            return failed(fault.getErrno(), fault.getMessage());
        } catch (RuntimeException e) {
            logger.warn(ep.id + " " + api + " failed", e);
            return failed(ZapiFault.EAPIERROR, e.toString());
        }
    }

    private static User authenticate(String header, Endpoint ep) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String token = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = token.indexOf(':');
        String name = colon < 0 ? token : token.substring(0, colon);
        String password = colon < 0 ? "" : token.substring(colon + 1);
        for (User user : ep.system.users) {
            if (user.name.equals(name) && Objects.equals(user.vserver, ep.scope) && user.password.equals(password)
                    && allowed(user, "login-http-admin")) {
                return user;
            }
        }
        return null;
    }

    /** Whether one of the user's capabilities ("*", "api-*", "api-volume-*", exact names) covers this one. */
    static boolean allowed(User user, String capability) {
        for (String cap : user.capabilities) {
            if (cap.equals(capability) || (cap.endsWith("*") && capability.startsWith(cap.substring(0, cap.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private static String failed(int errno, String reason) {
        String text = reason == null ? "" : reason.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        return "<results status=\"failed\" errno=\"" + errno + "\" reason=\"" + text + "\"/>";
    }

    private static Element firstElement(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    /** A request element as an NaElement tree (elements without child elements become text values). */
    static NaElement toElement(Element dom) {
        NaElement elem = new NaElement(dom.getTagName());
        for (Node node = dom.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) node;
                if (firstElement(child) != null) {
                    elem.addChildElem(toElement(child));
                } else {
                    elem.addNewChild(child.getTagName(), child.getTextContent());
                }
            }
        }
        return elem;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
