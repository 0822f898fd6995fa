/*
 * Fetches the Kerberos interface list from a storage cluster's REST API and parses the JSON reply
 * into OntapKerberosInterface. Through OntapRESTApiHelper, the controller supplies both the
 * credentials for a fresh HTTP GET helper and the URL to call. The reply string is then read with
 * a shared Jackson ObjectMapper. Any failure during the request or the parsing is rethrown as
 * ApiException.
 */
package com.soltevo.kamino.server.rmi.kerberos;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.commons.http.helpers.CommonHttpGetHelper;
import com.soltevo.kamino.server.http.OntapRESTApiHelper;
import com.soltevo.kamino.server.rmi.kerberos.objects.OntapKerberosInterface;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

/**
 * <code>KerberosOntapHelper</code> class provides methods to interact with
 * ontap.
 *
 */
public class KerberosOntapHelper {

    private static Logger logger = Logger.getLogger(KerberosOntapHelper.class);
    /**
     * The mapper is shared by all calls, which holds up because a Jackson ObjectMapper can be used
     * from many threads once it is configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * This helper serves only as a factory: each call asks it for a new instance bound to that
     * controller's cluster credentials.
     */
    private static CommonHttpGetHelper getHelper = new CommonHttpGetHelper();

    public static OntapKerberosInterface getKerberosInterfaces(ProvisioningTargetController controller) throws ApiException {

        logger.debug("KerberosOntapHelper : getKerberosInterfaces starts");

        // The placeholder is replaced on success and every failure throws, so it is never what the
        // method returns.
        OntapKerberosInterface kerberosInterfaces = new OntapKerberosInterface();

        // This call and the two after it run before the try, so a runtime exception they raise
        // reaches the caller as it is, not as ApiException.
        OntapRESTApiHelper restApiHelper = new OntapRESTApiHelper(controller);
        CommonHttpGetHelper httpGetHelper = getHelper.getHttpHelperNewInstance(restApiHelper.getClusterCredentials());
        String URL = restApiHelper.getKerberosInterfaceUrl();
        logger.debug(" Invoking HTTP 'GET' on " + URL);

        String content = null;
        try {
        content = httpGetHelper.invokeAndGetStringReponse(URL);
         // Serialising a String gives a quoted, escaped JSON string literal, so the whole reply
         // body is logged at info level in that form.
         logger.info(" Response from 'GET' on " + URL +" is: " + mapper.writeValueAsString(content));
         // With a default ObjectMapper, a JSON field the target class does not declare makes the
         // mapping fail, and that failure surfaces as ApiException.
         kerberosInterfaces = mapper.readValue(content, OntapKerberosInterface.class);
        } catch (ClientProtocolException e) {
            throw new ApiException(e.getLocalizedMessage());
        } catch (URISyntaxException e) {
            throw new ApiException(e.getLocalizedMessage());
        } catch (JsonMappingException e) {
            // The catches run from narrower to broader types: JsonMappingException extends
            // JsonProcessingException, which extends IOException, so reordering them would not
            // compile.
            throw new ApiException(e.getLocalizedMessage());
        } catch (JsonProcessingException e) {
            throw new ApiException(e.getLocalizedMessage());
        } catch (IOException e) {
            throw new ApiException(e.getLocalizedMessage());
        } catch (Exception e) {
            // The final catch covers runtime exceptions and adds the method name; the catches
            // above carry only the cause's message.
            throw new ApiException("Unexpected exception at getKerberosInterfaces: " + e.getLocalizedMessage());
        }
        return kerberosInterfaces;
    }
}
