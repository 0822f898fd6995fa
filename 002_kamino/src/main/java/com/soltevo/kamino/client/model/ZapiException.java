/*
 * Sorts a failure message into one of the numeric type codes by case-sensitive substring search,
 * then turns that code into localized text through the KaminoConstants held in the GXT Registry.
 * The message is used only to pick the code and is not handed to Exception, so getMessage stays
 * null.
 */
package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.Registry;
import com.soltevo.kamino.client.i18n.KaminoConstants;

import java.io.Serializable;

public class ZapiException extends Exception implements Serializable {
    private static final long serialVersionUID = -8993458799539015853L;
    
    /**
     * Read once when the class initializes, so "constants" must already be in the Registry when
     * ZapiException is first loaded; otherwise the lookups below dereference null.
     */
    private static KaminoConstants constants = (KaminoConstants)Registry.get("constants");
    
    /**
     * Holds one of the codes below, fixed by the constructor; there is no setter.
     */
    private int zapiExceptionType;
    
    public static final int SSL_ERROR = 0;
    public static final int AUTHENTICATION_ERROR = 1;
    public static final int HOST_NOT_FOUND_ERROR = 2;
    public static final int API_ERROR = 3;
    public static final int PROXY_API_ERROR = 4;
    public static final int PROTOCOL_ERROR = 5;
    public static final int GENERAL_ERROR = 6;
    public static final int CONNECTION_REFUSED = 7;
    public static final int NOT_NETAPP_DATASTORE = 8;
    public static final int INVALID_CONTROLLER_VERSION = 9;
    public static final int TIMEOUT_ERROR = 10;
    public static final int ASIS_NOT_LICENSED_ERROR = 11;
    public static final int FLEXCLONE_NOT_LICENSED_ERROR = 12;
    public static final int NFS_NOT_LICENSED_ERROR = 13;
    public static final int UNKNOWN_CONTROLLER_VERSION = 14;
    public static final int CONNECTION_TIMED_OUT = 15;
    public static final int FILER_ALREADY_ADDED_ERROR = 16;
    public static final int CANNOT_AUTHENTICATE_FILER_ERROR = 17;
    public static final int MULTISTORE_LICENSED_ERROR = 18;

    
    /**
     * Leaves the type at its default 0, which equals SSL_ERROR.
     */
    public ZapiException(){
    }
    
    public ZapiException(final String message) {
	// Tests run top to bottom and the first match wins, so their order settles overlapping
	// messages; a null message throws NullPointerException.
	if (message.indexOf("Unrecognized SSL message") != -1) {
	    zapiExceptionType = SSL_ERROR;
	} else if (message.indexOf("Authorization failed") != -1) {
	    zapiExceptionType = AUTHENTICATION_ERROR;
	} else if (message.indexOf("could not be resolved") != -1 || 
		message.indexOf("Unexpected HTTP response: 404 Not Found") != -1 || 
		message.indexOf("Unexpected HTTP response: 500 Server Error") != -1) {
	    // HTTP 404 and 500 responses are grouped with hosts that could not be resolved.
	    zapiExceptionType = HOST_NOT_FOUND_ERROR;
	} else if (message.indexOf("a_sis not licensed") != -1) {
	    zapiExceptionType = ASIS_NOT_LICENSED_ERROR;
	} else if (message.indexOf("flex_clone not licensed") != -1) {
	    zapiExceptionType = FLEXCLONE_NOT_LICENSED_ERROR;
	} else if (message.indexOf("nfs not licensed") != -1) {
	    zapiExceptionType = NFS_NOT_LICENSED_ERROR;
	} else if (message.indexOf("proxy api") != -1) {
	    // Tested before the plain "api" check, which would also match; "proxy api failed"
	    // therefore gives PROXY_API_ERROR.
	    zapiExceptionType = PROXY_API_ERROR;
	} else if (message.indexOf("api") != -1) {
	    // A broad test that shadows the ones after it: "Connection refused, api down" yields
	    // API_ERROR, not CONNECTION_REFUSED.
	    zapiExceptionType = API_ERROR;
	} else if(message.indexOf("protocol") != -1) {
	    zapiExceptionType = PROTOCOL_ERROR;
	} else if (message.indexOf("Connection refused") != -1) {
	    zapiExceptionType = CONNECTION_REFUSED;
	} else if (message.indexOf("Connection timed out: connect") != -1) {
	    zapiExceptionType = CONNECTION_TIMED_OUT;
	} else if (message.indexOf("Datastore not on this controller.") != -1) {
	    zapiExceptionType = NOT_NETAPP_DATASTORE;
	} else if (message.indexOf("Non-valid controller version") != -1) {
	    zapiExceptionType = INVALID_CONTROLLER_VERSION;
	} else if (message.indexOf("Unknown controller version") != -1) {
	    zapiExceptionType = UNKNOWN_CONTROLLER_VERSION;
	} else if (message.indexOf("timeout") != -1) {
	    // Matches only lower-case "timeout" and only after the earlier tests, so "Timeout" alone
	    // falls through to GENERAL_ERROR.
	    zapiExceptionType = TIMEOUT_ERROR;
	} else if (message.indexOf("Filer already added") != -1) {
	    zapiExceptionType = FILER_ALREADY_ADDED_ERROR;
	} else if (message.indexOf("Cannot authenticate to filer") != -1) {
	    zapiExceptionType = CANNOT_AUTHENTICATE_FILER_ERROR;
	} else if (message.indexOf("multistore license present") != -1) {
	    zapiExceptionType = MULTISTORE_LICENSED_ERROR;
	} else {
	    // Reached when the message contains none of the substrings above.
	    zapiExceptionType = GENERAL_ERROR;
	}
    }
    
    public int getExceptionType() {
	return zapiExceptionType;
    }
    
    public String getUserFriendlyErrorMessage() {
	// Each code returns its own localized text; GENERAL_ERROR and any value outside 0 to 18 use
	// generalError.
	switch (zapiExceptionType) {
	case SSL_ERROR:
	    return constants.sslError();
	case AUTHENTICATION_ERROR:
	    return constants.authenticationError();
	case HOST_NOT_FOUND_ERROR:
	    return constants.hostNotFoundError();
	case API_ERROR:
	    return constants.apiError();
	case PROXY_API_ERROR:
	    return constants.proxyApiError();
	case PROTOCOL_ERROR:
	    return constants.protocolError();
	case CONNECTION_REFUSED:
	    return constants.connectionRefusedError();
	case NOT_NETAPP_DATASTORE:
	    return constants.notNetAppDataStoreError();
	case INVALID_CONTROLLER_VERSION:
	    return constants.invalidControllerVersionError();
	case TIMEOUT_ERROR:
	    return constants.timeoutError();
	case ASIS_NOT_LICENSED_ERROR:
	    return constants.asisNotLicensedError();
	case FLEXCLONE_NOT_LICENSED_ERROR:
	    return constants.flexcloneNotLicensedError();
	case NFS_NOT_LICENSED_ERROR:
		return constants.nfsNotLicensedError();
	case UNKNOWN_CONTROLLER_VERSION:
		return constants.unknownControllerVersionError();
	case CONNECTION_TIMED_OUT:
		return constants.connectionTimedOutError();
	case FILER_ALREADY_ADDED_ERROR:
		return constants.filerAlreadyAddedError();
	case CANNOT_AUTHENTICATE_FILER_ERROR:
		return constants.cannotAuthenticateFilerError();
	case MULTISTORE_LICENSED_ERROR:
		return constants.multistoreLicensedError();
	case GENERAL_ERROR:
	default:
	    return constants.generalError();
	}
    }
}
