/*
 * Carries an LDAP result code from the view server credential check to the client and turns it
 * into a localized message. The constants follow the standard LDAP result codes. Only three of
 * them get their own text, and every other value maps to the generic ldapOther message, including
 * the zero from the no-argument constructor. The messages come from the KaminoConstants instance
 * looked up in the GXT Registry under "constants" when the class initializes, so that entry must
 * be registered before this class is first used.
 */
package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.Registry;
import com.soltevo.kamino.client.i18n.KaminoConstants;

public class LDAPException extends Exception {

  private static final long serialVersionUID = 7268642418551682159L;

  public static final int LDAP_SUCCESS = 0;
	public static final int LDAP_OPERATIONS_ERROR = 1;
	public static final int LDAP_PROTOCOL_ERROR = 2;
	public static final int LDAP_TIMELIMIT_EXCEEDED = 3;
	public static final int LDAP_SIZELIMIT_EXCEEDED = 4;
	public static final int LDAP_COMPARE_FALSE = 5;
	public static final int LDAP_COMPARE_TRUE = 6;
	public static final int LDAP_AUTH_METHOD_NOT_SUPPORTED = 7;
	public static final int LDAP_STRONG_AUTH_REQUIRED = 8;
	/**
	 * LDAP_REFERRAL_V2 and LDAP_PARTIAL_RESULTS share the value 9, so code 9 cannot tell them
	 * apart; either way it gets the generic message.
	 */
	public static final int LDAP_REFERRAL_V2 = 9; /* not used in LDAPv3 */
	public static final int LDAP_PARTIAL_RESULTS = 9; /*
													   * used to indicate
													   * partial results in
													   * LDAPv2
													   */
	public static final int LDAP_REFERRAL = 10; /* LDAPv3 */
	public static final int LDAP_ADMIN_LIMIT_EXCEEDED = 11; /* LDAPv3 */
	public static final int LDAP_UNAVAILABLE_CRIT_EXTENSION = 12; /* LDAPv3 */
	public static final int LDAP_CONFIDENTIALITY_REQUIRED = 13; /* LDAPv3 */
	public static final int LDAP_SASL_BIND_IN_PROGRESS = 14; /* LDAPv3 */

	public static final int LDAP_NO_SUCH_ATTRIBUTE = 16;
	public static final int LDAP_UNDEFINED_TYPE = 17;
	public static final int LDAP_INAPPROPRIATE_MATCHING = 18;
	public static final int LDAP_CONSTRAINT_VIOLATION = 19;
	public static final int LDAP_ATTRIBUTE_OR_VALUE_EXISTS = 20;
	public static final int LDAP_INVALID_SYNTAX = 21;

	public static final int LDAP_NO_SUCH_OBJECT = 32;
	public static final int LDAP_ALIAS_PROBLEM = 33;
	public static final int LDAP_INVALID_DN_SYNTAX = 34;
	public static final int LDAP_IS_LEAF = 35; /* not used in LDAPv3 */
	public static final int LDAP_ALIAS_DEREF_PROBLEM = 36;

	public static final int LDAP_INAPPROPRIATE_AUTH = 48;
	public static final int LDAP_INVALID_CREDENTIALS = 49;
	public static final int LDAP_INSUFFICIENT_RIGHTS = 50;
	public static final int LDAP_BUSY = 51;
	public static final int LDAP_UNAVAILABLE = 52;
	public static final int LDAP_UNWILLING_TO_PERFORM = 53;
	public static final int LDAP_LOOP_DETECT = 54;

	public static final int LDAP_SORT_CONTROL_MISSING = 60;
	public static final int LDAP_OFFSET_RANGE_ERROR = 61;

	public static final int LDAP_NAMING_VIOLATION = 64;
	public static final int LDAP_OBJECT_CLASS_VIOLATION = 65;
	public static final int LDAP_NOT_ALLOWED_ON_NONLEAF = 66;
	public static final int LDAP_NOT_ALLOWED_ON_RDN = 67;
	public static final int LDAP_ALREADY_EXISTS = 68;
	public static final int LDAP_NO_OBJECT_CLASS_MODS = 69;
	public static final int LDAP_RESULTS_TOO_LARGE = 70; /* CLDAP */
	public static final int LDAP_AFFECTS_MULTIPLE_DSAS = 71;

	public static final int LDAP_VIRTUAL_LIST_VIEW_ERROR = 76;

	public static final int LDAP_OTHER = 80;
	public static final int LDAP_SERVER_DOWN = 81;
	public static final int LDAP_LOCAL_ERROR = 82;
	public static final int LDAP_ENCODING_ERROR = 83;
	public static final int LDAP_DECODING_ERROR = 84;
	public static final int LDAP_TIMEOUT = 85;
	public static final int LDAP_AUTH_UNKNOWN = 86;
	public static final int LDAP_FILTER_ERROR = 87;
	public static final int LDAP_USER_CANCELLED = 88;
	public static final int LDAP_PARAM_ERROR = 89;
	public static final int LDAP_NO_MEMORY = 90;
	public static final int LDAP_CONNECT_ERROR = 91;
	public static final int LDAP_NOT_SUPPORTED = 92;
	public static final int LDAP_NO_RESULTS_RETURNED = 94;
	public static final int LDAP_CONTROL_NOT_FOUND = 93;
	public static final int LDAP_MORE_RESULTS_TO_RETURN = 95;
	public static final int LDAP_CLIENT_LOOP = 96;
	public static final int LDAP_REFERRAL_LIMIT_EXCEEDED = 97;

  /**
   * The result code held by this exception. It is the only input to getUserFriendlyErrorMessage
   * and is fixed at construction.
   */
  private int NPECode = 0;

  /**
   * No-argument constructor, which GWT RPC serialization requires. It leaves the code at 0, which
   * maps to the generic message.
   */
  public LDAPException() {

  }

  /**
   * Static and read once when the class loads. If the Registry has no "constants" entry by then,
   * this stays null and every message lookup throws NullPointerException.
   */
  private static KaminoConstants constants = (KaminoConstants) Registry.get("constants");

  public LDAPException(int ldapCode) {
    NPECode = ldapCode;
  }

  /**
   * Example: a code of 49 returns constants.ldapInvalidCredentials(), 81 gives ldapServerDown(),
   * 85 gives ldapTimeout(), and 52 falls to the default, ldapOther().
   */
  public String getUserFriendlyErrorMessage() {
    String errMsg = "";
    switch (NPECode) {
    case LDAP_INVALID_CREDENTIALS:
      errMsg = constants.ldapInvalidCredentials();
      break;
    case LDAP_SERVER_DOWN:
      errMsg = constants.ldapServerDown();
      break;
    case LDAP_TIMEOUT:
      errMsg = constants.ldapTimeout();
      break;
    default:
      errMsg = constants.ldapOther();
    }
    return errMsg;
  }
}
