/*
 * Turns a ZapiException or an LDAPException into the string key sent to a client, choosing it from
 * the exception's numeric type or error code. Most results are fixed keys. Five Zapi cases append
 * the exception's first message in parentheses, and an unmatched Zapi type falls back to that
 * first message itself.
 */
package com.soltevo.kamino.server.rmi.util;

import com.soltevo.kamino.data.LDAPException;
import com.soltevo.kamino.data.ZapiException;

/**
 * Converts exceptions to string encoded messages to send to a client.
 */
public class ServerServiceExceptionUtil {
    /**
     * Converts the type of a ZapiException to a message string.
     * 
     * @param exception
     *            the exception to convert
     * @return the correct message type for ZapiException.
     */
    public static String getMessageForException(ZapiException exception) {
        // Each listed integer type maps to one key, and the order of the cases has no effect; for
        // example a type of 15 yields "connectionTimedOutError".
        switch (exception.getExceptionType()) {
        case 1:
            return "authenticationError";
        case 3:
            return "apiError";
        case 0:
            return "sslError";
        case 5:
            return "protocolError";
        case 4:
            return "proxyApiError";
        case 2:
            return "hostNotFoundError";
        case 15:
            return "connectionTimedOutError";
        case 7:
            return "connectionRefusedError";
        case 16:
            return "filerAlreadyAddedError";
        case 17:
            return "cannotAuthenticateFilerError";
        case 26:
            return "accessForbiddenError";
        case 27:
            return "loadFilersError";
        case 28:
            return "acquireLockError";
        case 10:
            return "timeoutError";
        case 22:
            return "qtreeDoesNotSupportOperationError";
        case 23:
            return "volumeContainsLunsError";
        case 24:
            return "volumeContainsQtreesError";
        case 11:
            return "asisNotLicensedError";
        case 12:
            return "flexcloneNotLicensedError";
        case 13:
            return "nfsFcpOrIscsiNotLicensedError";
        case 14:
            // The assert runs only with assertions enabled; otherwise a null array throws
            // NullPointerException and an empty one ArrayIndexOutOfBoundsException on the next
            // line.
            assert exception.getZapiExceptionMessages().length > 0;
            // Only the first message is embedded, so a first message "x" gives
            // "unknownControllerVersionError(x)".
            return "unknownControllerVersionError(" + exception.getZapiExceptionMessages()[0] + ")";
        case 9:
            assert exception.getZapiExceptionMessages().length > 0;
            return "invalidControllerVersionError(" + exception.getZapiExceptionMessages()[0] + ")";
        case 20:
            assert exception.getZapiExceptionMessages().length > 0;
            return "permissionsError(" + exception.getZapiExceptionMessages()[0] + ")";
        case 21:
            assert exception.getZapiExceptionMessages().length > 0;
            return "permissionsErrorShort(" + exception.getZapiExceptionMessages()[0] + ")";
        case 25:
            return "clusterNotConfiguredError";
        case 18:
            return "multistoreLicensedError";
        case 19:
            return "vmfsDoesNotSupportOperationError";
        case 8:
            // Same key as NOT_NETAPP_DATASTORE in ServerServiceExceptionMessage.
            return "notNetAppDatastoreError";
        case 30:
            return "cannotGrowVMFSOn35HostError";
        case 29:
            return "cannotUseVFilerOnOntap8Error";
        case 33:
            return "cannotCheckAlignmentWhenPoweredOnError";
        case 34:
            return "featureNotSupportedOnCModeError";
        case 35:
            return "vmContainsVmfsDatastoreError";
        case 32:
            assert exception.getZapiExceptionMessages().length > 0;
            return "unknownHost(" + exception.getZapiExceptionMessages()[0] + ")";
        case 31:
            return "cannotHolePunchOnFiler";
        // Reached for any type without a case; the null check runs before the length check, so a
        // missing array falls through to generalError instead of throwing.
        default:
            // If there is an exception message, return that, so we get extra information.
            if (exception.getZapiExceptionMessages() != null && exception.getZapiExceptionMessages().length > 0) {
                //special case for VM snapshots
                if (exception.getZapiExceptionMessages()[0]
                        .equalsIgnoreCase("Virtual machine has a snapshot.  Space reclamation requires no snapshots exist on the VM")) {
                    // The match ignores case but needs the whole text, including the double space,
                    // to be equal; only then is the message swapped for a key.
                    return "virtualMachineHasASnapShot";
                } else {
                    // The raw first message is returned as it is, so here the client receives text
                    // rather than a key.
                    return exception.getZapiExceptionMessages()[0];
                }

            } else {
                return "generalError";
            }

        }
    }

    /**
     * Converts from a LDAPException to a message string.
     * 
     * @param exception
     *            the exception to convert
     * @return the correct message type for LDAPException.
     */
    public static String getMessageForException(LDAPException exception) {
        // Codes are compared with the Novell LDAP library's constants, so the wrapped exception's
        // error code must use that library's numbering.
        switch (exception.getErrorCode()) {

        case com.novell.ldap.LDAPException.REFERRAL:
            return "vsc.connectionBrokers.addConnectionBroker.ldapReferralError";
        case com.novell.ldap.LDAPException.LDAP_TIMEOUT:
            return "vsc.connectionBrokers.addConnectionBroker.ldapTimeout";
        case com.novell.ldap.LDAPException.INVALID_CREDENTIALS:
            return "vsc.connectionBrokers.addConnectionBroker.ldapInvalidCredentials";
        case com.novell.ldap.LDAPException.SERVER_DOWN:
            return "vsc.connectionBrokers.addConnectionBroker.ldapServerDown";
        case com.novell.ldap.LDAPException.NO_SUCH_OBJECT:
            return "vsc.connectionBrokers.addConnectionBroker.ldapNoSuchObjectError";
        default:
            // Any code not listed above yields the generic ldapOther key.
            return "vsc.connectionBrokers.addConnectionBroker.ldapOther";
        }
    }

}
