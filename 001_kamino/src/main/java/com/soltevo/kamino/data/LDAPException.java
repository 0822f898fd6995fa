/*
 * Exception that carries an integer LDAP result code, with public constants naming the known
 * codes. Callers read the code back through getErrorCode and compare it against these constants.
 * The code is stored as given and never checked against the list, so any int can travel with the
 * exception. An instance built with the no-arg constructor reports 0, the same value as
 * LDAP_SUCCESS.
 */
package com.soltevo.kamino.data;

public class LDAPException extends Exception{
	
	private static final long serialVersionUID = 7268642418551682159L;

	//Essentially the messages that can come back from a LDAP query.
	public static final int LDAP_SUCCESS = 0x00;
	public static final int LDAP_OPERATIONS_ERROR = 0x01;
	public static final int LDAP_PROTOCOL_ERROR = 0x02;
	public static final int LDAP_TIMELIMIT_EXCEEDED = 0x03;
	public static final int LDAP_SIZELIMIT_EXCEEDED = 0x04;
	public static final int LDAP_COMPARE_FALSE = 0x05;
	public static final int LDAP_COMPARE_TRUE = 0x06;
	public static final int LDAP_AUTH_METHOD_NOT_SUPPORTED = 0x07;
	public static final int LDAP_STRONG_AUTH_REQUIRED = 0x08;
	/**
	 * LDAP_REFERRAL_V2 and LDAP_PARTIAL_RESULTS share 0x09, so a code of 9 matches both names, and
	 * a switch cannot list both as case labels because Java rejects duplicate case constants.
	 */
	public static final int LDAP_REFERRAL_V2 = 0x09; // LDAPv2
	public static final int LDAP_PARTIAL_RESULTS = 0x09; // LDAPv2
	public static final int LDAP_REFERRAL = 0x0a;
	public static final int LDAP_ADMIN_LIMIT_EXCEEDED = 0x0b;
	public static final int LDAP_UNAVAILABLE_CRIT_EXTENSION = 0x0c;
	public static final int LDAP_CONFIDENTIALITY_REQUIRED = 0x0d;
	public static final int LDAP_SASL_BIND_IN_PROGRESS = 0x0e;
	public static final int LDAP_NO_SUCH_ATTRIBUTE = 0x10;
	public static final int LDAP_UNDEFINED_TYPE = 0x11;
	public static final int LDAP_INAPPROPRIATE_MATCHING = 0x12;
	public static final int LDAP_CONSTRAINT_VIOLATION = 0x13;
	public static final int LDAP_ATTRIBUTE_OR_VALUE_EXISTS = 0x14;
	public static final int LDAP_INVALID_SYNTAX = 0x15;
	public static final int LDAP_NO_SUCH_OBJECT = 0x20;
	public static final int LDAP_ALIAS_PROBLEM = 0x21;
	public static final int LDAP_INVALID_DN_SYNTAX = 0x22;
	public static final int LDAP_IS_LEAF = 0x23; //x.500 not LDAP
	public static final int LDAP_ALIAS_DEREF_PROBLEM = 0x24;
	public static final int LDAP_INAPPROPRIATE_AUTH = 0x30;
	public static final int LDAP_INVALID_CREDENTIALS = 0x31;
	public static final int LDAP_INSUFFICIENT_RIGHTS = 0x32;
	public static final int LDAP_BUSY = 0x33;
	public static final int LDAP_UNAVAILABLE = 0x34;
	public static final int LDAP_UNWILLING_TO_PERFORM = 0x35;
	public static final int LDAP_LOOP_DETECT = 0x36;
	public static final int LDAP_SORT_CONTROL_MISSING = 0x3C;
	public static final int LDAP_OFFSET_RANGE_ERROR = 0x3D;
	public static final int LDAP_NAMING_VIOLATION = 0x40;
	public static final int LDAP_OBJECT_CLASS_VIOLATION = 0x41;
	public static final int LDAP_NOT_ALLOWED_ON_NONLEAF = 0x42;
	public static final int LDAP_NOT_ALLOWED_ON_RDN = 0x43;
	public static final int LDAP_ALREADY_EXISTS = 0x44;
	public static final int LDAP_NO_OBJECT_CLASS_MODS = 0x45;
	public static final int LDAP_RESULTS_TOO_LARGE = 0x46; //x.500 not LDAP
	public static final int LDAP_AFFECTS_MULTIPLE_DSAS = 0x47; //x.500 not LDAP
	public static final int LDAP_VIRTUAL_LIST_VIEW_ERROR = 0x4c;
	public static final int LDAP_OTHER = 0x50;
	public static final int LDAP_SERVER_DOWN = 0x51;
	public static final int LDAP_LOCAL_ERROR = 0x52;
	public static final int LDAP_ENCODING_ERROR = 0x53;
	public static final int LDAP_DECODING_ERROR = 0x54;
	public static final int LDAP_TIMEOUT = 0x55;
	public static final int LDAP_AUTH_UNKNOWN = 0x56;
	public static final int LDAP_FILTER_ERROR = 0x57;
	public static final int LDAP_USER_CANCELLED =  0x58;
	public static final int LDAP_PARAM_ERROR = 0x59;
	public static final int LDAP_NO_MEMORY = 0x5a;
	public static final int LDAP_CONNECT_ERROR = 0x5b;
	public static final int LDAP_NOT_SUPPORTED = 0x5c;
	public static final int LDAP_NO_RESULTS_RETURNED = 0x5e;
	public static final int LDAP_CONTROL_NOT_FOUND = 0x5d;
	public static final int LDAP_MORE_RESULTS_TO_RETURN = 0x5f;
	public static final int LDAP_CLIENT_LOOP = 0x60;
	public static final int LDAP_REFERRAL_LIMIT_EXCEEDED = 0x61;

	/**
	 * Left at the int default of 0 when the no-arg constructor is used.
	 */
	private int ldapCode;
	
	/**
	 * Builds an exception with no message, no cause, and a code of 0.
	 */
	public LDAPException(){
	}
	
	/**
	 * Only the code is stored; no message is passed to Exception, so getMessage() returns null.
	 */
	public LDAPException(int ldapCode){
		this.ldapCode = ldapCode;
	}
	
	/**
	 * Returns the stored code unchanged, which may be a value that none of the constants name.
	 */
	public int getErrorCode(){
		return ldapCode;
	}

}
