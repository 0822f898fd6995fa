/*
 * Classifies a failure into a numeric category plus optional detail strings. The int and varargs
 * constructors set the category directly. The message-based constructors derive it from the
 * exception text through lookupZapiExceptionType, which runs once during construction and is never
 * re-run. Callers read the outcome back through getExceptionType and getZapiExceptionMessages.
 */
package com.soltevo.kamino.data;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;

public class ZapiException extends Exception {

	/**
	 * Fixed value; changing it makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -8993458799539015853L;
	/**
	 * Holds one of the constants below. With the no-arg constructor it stays at the int default 0,
	 * which is the same value as SSL_ERROR.
	 */
	private int zapiExceptionType;
	/**
	 * Null unless the varargs constructor or the GENERAL_ERROR fallback in lookupZapiExceptionType
	 * assigns it.
	 */
	private String[] zapiExceptionMessages;

	/**
	 * Category codes 0 through 35 run consecutively; the two DFM codes below lie outside that
	 * range.
	 */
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
	public static final int NFS_FCP_OR_ISCSI_NOT_LICENSED_ERROR = 13;
	public static final int UNKNOWN_CONTROLLER_VERSION = 14;
	public static final int CONNECTION_TIMED_OUT = 15;
	public static final int FILER_ALREADY_ADDED_ERROR = 16;
	public static final int CANNOT_AUTHENTICATE_FILER_ERROR = 17;
	public static final int MULTISTORE_LICENSED_ERROR = 18;
	public static final int VMFS_DOES_NOT_SUPPORT_OPERATION = 19;
	public static final int PERMISSIONS_ERROR = 20;
	public static final int PERMISSIONS_ERROR_SHORT = 21;
	public static final int QTREE_DOES_NOT_SUPPORT_OPERATION = 22;
	public static final int VOLUME_CONTAINS_LUNS = 23;
	public static final int VOLUME_CONTAINS_QTREES = 24;
	public static final int CLUSTER_NOT_CONFIGURED_ERROR = 25;
	public static final int ACCESS_FORBIDDEN_ERROR = 26;
	public static final int LOAD_FILERS_ERROR = 27;
	public static final int ACQUIRE_LOCK_ERROR = 28;
	public static final int VFILER_ON_ONTAP_8_ERROR = 29;
	public static final int CANNOT_GROW_VMFS_ON_3_5_HOST_ERROR = 30;
	public static final int FILER_DOES_NOT_SUPPORT_HOLE_PUNCHING_ERROR = 31;
	public static final int UNKNOWN_HOST = 32;
	public static final int CANNOT_CHECK_ALIGNMENT_WHEN_POWERED_ON_ERROR = 33;
	public static final int NOT_SUPPORTED_ON_C_MODE_ERROR = 34;
	public static final int VM_CONTAINS_VMFS_DATASTORE = 35;
	
	/**
	 * These reuse the error numbers matched inside the DFM messages in lookupZapiExceptionType; a
	 * message with err=10061 also maps to DFM_HOST_CONNECT_ERROR.
	 */
	public static final int DFM_HOST_CONNECT_ERROR = 10060;
	public static final int DFM_CREDENTIALS_ERROR = 21008;

    public ZapiException() {};
    public ZapiException(int zapiExceptionType) {
        this.zapiExceptionType = zapiExceptionType;
    }

    /**
     * Calling with no messages stores an empty array rather than null. An array passed explicitly
     * is kept as the same reference, so later changes by the caller show through.
     */
    public ZapiException(int zapiExceptionType, String ... messages) {
        this.zapiExceptionType = zapiExceptionType;
        this.zapiExceptionMessages = messages;
    }
    
	public ZapiException(Exception ex) {
		// ex must be non-null because its message is read before delegating. A null message ends
		// in GENERAL_ERROR.
		this(ex.getMessage(), ex);
	}
    
    public ZapiException(String message, Exception ex) {
        super(message);

        // Classification reads the message passed to super, not the cause's own text.
        lookupZapiExceptionType();

        // internal serialize to ensure cause is serializable
        try {
        	// Trial serialization whose bytes are discarded. SerializationUtils throws
        	// SerializationException when ex, or anything it references, cannot be serialized.
        	SerializationUtils.serialize(ex);
        	this.initCause(ex);
        } catch (SerializationException se) {
        	// The fallback keeps only the message and stack trace in a plain Throwable. The
        	// original exception class and its own cause drop out of the chain.
        	Throwable t = new Throwable(ex.getMessage());
        	t.setStackTrace(ex.getStackTrace());
        	this.initCause(t);
        }
    }
    
	public ZapiException(String message) {		
		super(message);
		
		// Unlike the (String, Exception) constructor, this one attaches no cause.
		lookupZapiExceptionType();
	}

    /**
     * Checks run top to bottom with case-sensitive contains, and the first match wins. For
     * example, "Unexpected HTTP response: 404 Not Found" yields HOST_NOT_FOUND_ERROR, while
     * "protocol api failure" yields API_ERROR because the "api" check comes before "protocol".
     */
    private void lookupZapiExceptionType() {
        String message = getMessage();
    	if (message == null) {
    		// A null message is treated as empty, matches no check and so ends in GENERAL_ERROR.
    		message = "";
    	}
        
        if(message.contains("Unrecognized SSL message")) {
            zapiExceptionType = SSL_ERROR;
        } else if(message.contains("Authorization failed")) {
            zapiExceptionType = AUTHENTICATION_ERROR;
        } else if (message.contains("Invalid credentials")) {
            // Invalid credentials
            zapiExceptionType = AUTHENTICATION_ERROR;
        } else if (message.contains("Unexpected HTTP response: 403 Access Forbidden")) {
            // 403 Forbidden
        		zapiExceptionType = ACCESS_FORBIDDEN_ERROR;
        } else if(message.contains("could not be resolved") ||
                message.contains("Unexpected HTTP response: 404 Not Found") ||
                message.contains("Unexpected HTTP response: 500 Server Error")) {
            zapiExceptionType = HOST_NOT_FOUND_ERROR;
        } else if(message.contains("api")) {
            zapiExceptionType = API_ERROR;
        } else if(message.contains("proxy api")) {
            zapiExceptionType = PROXY_API_ERROR;
        } else if(message.contains("protocol")) {
            zapiExceptionType = PROTOCOL_ERROR;
        } else if(message.contains("Connection refused") ||
                message.contains("Unexpected HTTP response: 301 Moved Permanently") ||
                message.contains("Unexpected HTTP response: 400 Bad Request") ) {
            zapiExceptionType = CONNECTION_REFUSED;
        } else if(message.contains("Connection timed out: connect")) {
            zapiExceptionType = CONNECTION_TIMED_OUT;
        } else if (message.contains("Datastore not on this controller.")) {
			zapiExceptionType = NOT_NETAPP_DATASTORE;
        } else if(message.contains("connect to host (err=10060)") ||
                  message.contains("connect to host (err=10061)")) {
        		// DFM connection error
            zapiExceptionType = DFM_HOST_CONNECT_ERROR;
        } else if(message.contains("lack of good credentials (errno=21008)")) {
    			//DFM credentials error
            zapiExceptionType = DFM_CREDENTIALS_ERROR;
        } else if(message.contains("Unknown host")){
			//Unknown host
			zapiExceptionType = UNKNOWN_HOST;
		} else {
            // Only this branch sets the messages, so a recognized message leaves
            // getZapiExceptionMessages returning null.
            zapiExceptionMessages = new String[]{"Unknown." };
            zapiExceptionType = GENERAL_ERROR;
        }
    }

    public int getExceptionType() {
        return this.zapiExceptionType;
    }

	public String[] getZapiExceptionMessages() {
		// Returns the stored array itself rather than a copy, and it may be null.
		return zapiExceptionMessages;
	}	
}
