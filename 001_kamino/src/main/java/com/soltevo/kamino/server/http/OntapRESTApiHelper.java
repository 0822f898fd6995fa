/*
 * Builds REST request URLs and credential objects for a storage cluster from a provisioning
 * controller. The constructor checks and copies the controller's address, user name and password
 * into final fields. getClusterCredentials wraps the name and password, and
 * getKerberosInterfaceUrl joins the base URL with the query constants.
 */
package com.soltevo.kamino.server.http;

import com.soltevo.commons.http.helpers.ClusterCredentials;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;

import org.apache.log4j.Logger;

public class OntapRESTApiHelper {
    
    private static Logger logger = Logger.getLogger(OntapRESTApiHelper.class);
    
    public static final String FragmentIdentifier_Gen_delims_QuestionMark = "?";

    public static final String FragmentIdentifier_Sub_delims_Slash = "/";

    public static final String EQUALS_SYMBOL = "=";

    public static final String FragmentIdentifier_Sub_delims_Amp = "&";

    public static final String PROTOCOL = "https://";

    public static final String Enable_True = "enabled=true";

    public static final String FIELDS = "fields";

    public static final String IP_ADDRESS = "interface.ip.address";

    public static final String ReturnRecords = "return_records=true";

    public static final String ONTAP_KERBEROS_INTERFACE = "/api/protocols/nfs/kerberos/interfaces";

    public final String clusterIp;

    private final String userName;

    private final String password;

    public OntapRESTApiHelper(ProvisioningTargetController controller) throws ApiException {

        // All four checks must pass. If any value is null, the error is logged and ApiException is
        // thrown, so no instance ever holds null connection fields.
        if ((controller != null) && (controller.getIpAddress() != null) && (controller.getPassword() != null) && (controller.getUsername() != null)) {
            clusterIp = controller.getIpAddress();
            userName = controller.getUsername();
            password = controller.getPassword();
        } else {
            logger.error("Controller Object or " + " other required " + "attributes are Null");
            throw new ApiException("Found an invalid controller");
        }

    }

    public ClusterCredentials getClusterCredentials() {

        // Each call builds a new credentials object from the stored name and password.
        ClusterCredentials clusterCredentials = new ClusterCredentials(this.userName, this.password);
        return clusterCredentials;
    }

    private String getBaseURL() {
        // No trailing slash is added here, because path constants such as ONTAP_KERBEROS_INTERFACE
        // begin with "/".
        String baseURL = PROTOCOL + clusterIp;
        return baseURL;
    }

    /**
     * Builds the URL that lists the enabled Kerberos interfaces with their IP addresses.
     */
    public String getKerberosInterfaceUrl() {
        String getKerberosIntUrl = getBaseURL() + ONTAP_KERBEROS_INTERFACE + FragmentIdentifier_Gen_delims_QuestionMark
                + Enable_True + FragmentIdentifier_Sub_delims_Amp + FIELDS + EQUALS_SYMBOL
                + IP_ADDRESS + FragmentIdentifier_Sub_delims_Amp + ReturnRecords;
        return getKerberosIntUrl;
    }

}
