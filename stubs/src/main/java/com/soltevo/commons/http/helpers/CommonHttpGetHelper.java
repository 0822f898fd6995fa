// Stand-in for the maker's common HTTP helpers library: called members only.
package com.soltevo.commons.http.helpers;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Makes HTTP GET calls with a cluster's credentials (basic authentication, sent with the
 * request) and returns the response body. TLS trust comes from the JVM's system properties
 * (javax.net.ssl.trustStore).
 */
public class CommonHttpGetHelper {

    private static Logger logger = Logger.getLogger(CommonHttpGetHelper.class);

    private final ClusterCredentials credentials;

    public CommonHttpGetHelper() {
        this(null);
    }

    private CommonHttpGetHelper(ClusterCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Returns a new helper that sends the given credentials.
     */
    public CommonHttpGetHelper getHttpHelperNewInstance(ClusterCredentials credentials) {
        return new CommonHttpGetHelper(credentials);
    }

    /**
     * GETs the URL and returns the body as a string; a status outside 2xx is thrown as
     * HttpResponseException.
     */
    public String invokeAndGetStringReponse(String url)
            throws ClientProtocolException, IOException, URISyntaxException {
        HttpGet get = new HttpGet(new URI(url));
        get.setHeader(HttpHeaders.ACCEPT, "application/json");
        if (credentials != null) {
            get.setHeader(HttpHeaders.AUTHORIZATION, basicAuth(credentials.getUserName(), credentials.getPassword()));
        }
        try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build()) {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            logger.debug("GET " + url + " answered " + status);
            if (status < 200 || status >= 300) {
                throw new HttpResponseException(status, "GET " + url + " failed: "
                        + response.getStatusLine().getReasonPhrase() + " " + body);
            }
            return body;
        }
    }

    static String basicAuth(String user, String password) {
        String pair = (user == null ? "" : user) + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
