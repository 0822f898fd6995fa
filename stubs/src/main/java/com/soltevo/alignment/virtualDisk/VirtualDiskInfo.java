// Stand-in for the maker's disk alignment library: called members only.
package com.soltevo.alignment.virtualDisk;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Sets the tools version of a cloned virtual machine in its .vmx configuration file, read and
 * rewritten through the host's datastore file access:
 * https://host[:port]/folder/path?dcPath=...&amp;dsName=... (GET and PUT, basic authentication).
 * The host may carry a port ("host:port"); otherwise the system property
 * virtualdisk.https.port is used when set, else 443. TLS trust comes from the JVM's system
 * properties (javax.net.ssl.trustStore).
 */
public class VirtualDiskInfo {

    private static Logger logger = Logger.getLogger(VirtualDiskInfo.class);

    /** The .vmx key that holds the tools version. */
    public static final String TOOLS_VERSION_KEY = "toolsVersion";

    private final String host;

    private final String user;

    private final String password;

    public VirtualDiskInfo(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    /**
     * vmxSpec is "dir/name.vmx?dcPath=...&amp;dsName=..." (datastore-relative path and the
     * datastore query); descriptor is the datastore path "[ds] dir/disk.vmdk" of the clone's disk,
     * which the .vmx is expected to reference.
     */
    public void setToolsVersion(String vmxSpec, String descriptor, int version)
            throws IOException, URISyntaxException {
        URI uri = datastoreUri(vmxSpec);
        String vmx = new String(send(new HttpGet(uri)), StandardCharsets.UTF_8);

        String diskName = descriptor == null ? "" : descriptor.substring(descriptor.lastIndexOf('/') + 1);
        diskName = diskName.substring(diskName.indexOf(']') + 1).trim();
        List<String> lines = new ArrayList<>();
        boolean set = false;
        boolean diskFound = false;
        for (String line : vmx.split("\r?\n")) {
            int eq = line.indexOf('=');
            String key = eq < 0 ? "" : line.substring(0, eq).trim();
            String value = eq < 0 ? "" : unquote(line.substring(eq + 1).trim());
            if (key.equalsIgnoreCase(TOOLS_VERSION_KEY)) {
                if (!set) {
                    lines.add(TOOLS_VERSION_KEY + " = \"" + version + "\"");
                }
                set = true;
                continue;
            }
            if (key.toLowerCase().endsWith(".filename") && !diskName.isEmpty()
                    && (value.equals(diskName) || value.endsWith("/" + diskName))) {
                diskFound = true;
            }
            if (!line.isEmpty() || !lines.isEmpty()) {
                lines.add(line);
            }
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        if (!set) {
            lines.add(TOOLS_VERSION_KEY + " = \"" + version + "\"");
        }
        if (!diskFound) {
            logger.warn("The configuration " + uri.getPath() + " does not name the disk " + descriptor);
        }

        HttpPut put = new HttpPut(uri);
        put.setEntity(new ByteArrayEntity((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                ContentType.APPLICATION_OCTET_STREAM));
        send(put);
        logger.debug("Tools version " + version + " written to " + uri.getPath());
    }

    private URI datastoreUri(String spec) throws URISyntaxException {
        int q = spec.indexOf('?');
        String path = q < 0 ? spec : spec.substring(0, q);
        URIBuilder builder = new URIBuilder().setScheme("https").setPath("/folder/" + path);
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            builder.setHost(host.substring(0, colon)).setPort(Integer.parseInt(host.substring(colon + 1)));
        } else {
            builder.setHost(host);
            String port = System.getProperty("virtualdisk.https.port");
            if (port != null && !port.isEmpty()) {
                builder.setPort(Integer.parseInt(port));
            }
        }
        if (q >= 0) {
            builder.setCustomQuery(spec.substring(q + 1));
        }
        return builder.build();
    }

    private byte[] send(HttpRequestBase request) throws IOException {
        String pair = (user == null ? "" : user) + ":" + (password == null ? "" : password);
        request.setHeader(HttpHeaders.AUTHORIZATION,
                "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build()) {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            if (status < 200 || status >= 300) {
                throw new HttpResponseException(status, request.getMethod() + " " + request.getURI() + " failed: "
                        + response.getStatusLine().getReasonPhrase());
            }
            return body;
        }
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
