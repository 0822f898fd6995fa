/*
 * Defines string keys that server code hands to a client in place of exception text, for the
 * client to look up as messages. As constants on an interface, they can be read directly or
 * inherited by implementing it.
 */
package com.soltevo.kamino.server.rmi.util;

/**
 * Message keys shared by the ServerServiceException classes.
 */
public interface ServerServiceExceptionMessage {
    /**
     * Same text that ServerServiceExceptionUtil returns for a ZapiException of type 8, so both
     * paths give the client one key.
     */
    public static final String NOT_NETAPP_DATASTORE                      = "notNetAppDatastoreError" ;
    public static final String DESTROY_OPERATION_ALREADY_IN_PROGRESS     = "destroyOperationAlreadyInProgress";
    public static final String VOLUME_CONTAINS_ETC_DIRECTORY             = "volumeContainsEtcDirectory";
    public static final String ERROR_VM_HAS_SNAPSHOT                     = "errorVmHasSnapshot";
    public static final String TOOLS_NOT_INSTALLED                       = "toolsNotInstalled";
    public static final String ERROR_NO_NTFS_PARTITION                   = "errorNoNtfsPartition";

	/* VsC Specific Data */

	/* Connection Broker Errors */
    public static final String VALIDATE_VMWARE_VIEW_CREDENTIAL	         = "vsc.connectionBrokers.addConnectionBroker.couldNotValidateVMWareViewCredentials";
    /**
     * Shares the vsc.connectionBrokers.addConnectionBroker prefix that
     * getMessageForException(LDAPException) uses for its LDAP keys.
     */
    public static final String ERROR_CONNECTION_BROKER_ALREADY_EXISTS    = "vsc.connectionBrokers.addConnectionBroker.connectionBrokerExistenceCheckError";

    /* Cloning Error */
    public static final String CLONE_OPERATION_IN_PROGRESS               = "vsc.cloning.cloneOperationInProgress";
    public static final String RAPID_CLONE_PRIVILEGE_ERROR               = "vsc.cloning.rapidClonePrivilegeError";
    public static final String PROVISION_PRIVILEGE_ERROR                 = "vsc.cloning.provisionPrivilegeError";
    public static final String NO_VDISK                                  = "vsc.cloning.noVDiskError";
    public static final String IS_RDM                                    = "vsc.cloning.isRDMError";
    public static final String CONNECTED_STATE                           = "vsc.cloning.connectedStateError";
    /**
     * Unlike its neighbours, this key has no vsc.cloning prefix, so it does not belong to that
     * group of keys.
     */
    public static final String NOT_ENOUGHSPACE_FOR_DATASTORE             = "notEnoughSpaceForClonesError";
    public static final String NO_CHILDREN_FOR_BASELINE                  = "vsc.cloning.noChildrenForBaseLineError";
    /**
     * Holds the same key as PROVISION_PRIVILEGE_ERROR, so the client shows one message for either
     * constant.
     */
    public static final String NO_PRIVILEDGE                             = "vsc.cloning.provisionPrivilegeError";
    /**
     * Follows neither naming pattern above; the key is all lowercase and dotted.
     */
    public static final String MOREF_NOT_FOUND_ERROR                     = "no.matching.datastore.moref.found.error";

}
