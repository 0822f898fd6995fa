// Stand-in for the controller SDK's connection (API calls as XML over HTTP/HTTPS): called members only.
package netapp.manage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Posts each request element, wrapped in a {@code <netapp>} envelope, to the controller's API
 * servlet and hands back the {@code <results>} element of the answer. Transport type 1 is HTTP,
 * 2 is HTTPS (the JVM's default trust store decides which certificates are trusted); style 1 is
 * login and password (basic authentication).
 */
public class NaServer {

    static final String API_PATH = "/servlets/netapp.servlets.admin.XMLrequest_filer";
    /**
     * The version sent in the envelope is fixed here, unlike the SDK's NaServer, which takes the
     * major and minor API version as constructor arguments and sends those.
     */
    static final String API_VERSION = "1.3";
    static final String NAMESPACE = "urn:zapi:filer:admin";

    private final String host;
    private int transportType = 1;
    private int port = 80;
    private int style = 1;
    private String user;
    private String password;
    private boolean keepAlive;

    public NaServer(String host) throws UnknownHostException {
        InetAddress.getByName(host);
        this.host = host;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAdminUser(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setKeepAliveEnabled(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void close() {
        // Connections are opened per call; nothing is held between calls.
    }

    public NaElement invokeElem(NaElement request)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><netapp version=\"" + API_VERSION
                + "\" xmlns=\"" + NAMESPACE + "\">" + request + "</netapp>";
        byte[] answer;
        int code;
        try {
            String scheme = transportType == 2 ? "https" : "http";
            String address = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
            HttpURLConnection conn = (HttpURLConnection) new URL(scheme, address, port, API_PATH).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
            if (style == 1 && user != null) {
                String token = user + ":" + (password == null ? "" : password);
                conn.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new NaAuthenticationException("Authorization failed for user " + user + " on " + host);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new NaProtocolException("Server returned HTTP " + code + " " + conn.getResponseMessage(), null);
            }
            try (InputStream in = conn.getInputStream()) {
                answer = in.readAllBytes();
            }
        } catch (NaAuthenticationException | NaProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw new NaProtocolException("Unable to reach " + host + ":" + port + ": " + e.getMessage(), e);
        }
        NaElement results = parseResults(answer);
        if ("failed".equals(results.getAttr("status"))) {
            String errno = results.getAttr("errno");
            int number;
            try {
                number = errno == null ? 0 : Integer.parseInt(errno.trim());
            } catch (NumberFormatException e) {
                number = 0;
            }
            throw new NaAPIFailedException(number, results.getAttr("reason"));
        }
        return results;
    }

    private static NaElement parseResults(byte[] answer) throws NaProtocolException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            throw new NaProtocolException("Unreadable answer: " + e.getMessage(), e);
        }
        NodeList list = root.getElementsByTagName("results");
        if (list.getLength() == 0) {
            throw new NaProtocolException("Answer has no results element", null);
        }
        return toElement((Element) list.item(0));
    }

    /** Converts a DOM element; an element's content is its own text (empty when it only has children). */
    static NaElement toElement(Element dom) {
        NaElement elem = new NaElement(dom.getTagName());
        NamedNodeMap attrs = dom.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            elem.setAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        for (Node node = dom.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                hasChildren = true;
                elem.addChildElem(toElement((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        elem.setContent(hasChildren ? text.toString().trim() : text.toString());
        return elem;
    }
}
