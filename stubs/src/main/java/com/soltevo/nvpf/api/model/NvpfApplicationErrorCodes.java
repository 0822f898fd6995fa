// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model;

/** The error codes of the API; errorCodeLevel() is the number carried by ApiException. */
public enum NvpfApplicationErrorCodes {
    AddStorageFlexVolError(1001),
    AddStorageFlexVolListError(1002),
    AddStorageSCPMisMatch(1003),
    ClusterListSCPMisMatch(1004),
    ClusterListServerError(1005),
    ClusterNotPeered(1006),
    ClusterVersionCheck(1007),
    ComplianceCheckError(1008),
    ControllerNotFoundException(1009),
    CreateDataStoreException(1010),
    CreateDataStoreHostsDontSupportProtocol(1011),
    CreateDataStoreInvalidProtocol(1012),
    CreateDataStoreNoMatchingProfilesFound(1013),
    CreateDataStoreSVMDoesNotSupportProtocol(1014),
    CreateDataStoreVolumesDontExist(1015),
    DatastoreClustersGenericError(1016),
    DatastoreDeleteError(1017),
    DatastoreDestroyInfoError(1018),
    DeleteVvolDatastoreError(1019),
    DeleteVvolDatastoreUnabletoUnmountError(1020),
    FlexVolCreateDuplicateName(1021),
    FlexVolNotFoundError(1022),
    FlexVolServerError(1023),
    GetClusterAdminError(1024),
    GetContainerByDatastoreMorefError(1025),
    GetRemovableStorageByDatastoreMorefError(1026),
    GetScpListByDataStoreMorefError(1027),
    GetVvolBackingStorageDetailError(1028),
    InvalidDestinationMorefFormat(1029),
    InvalidFlexVolTypeError(1030),
    InvalidHostMoref(1031),
    InvalidRequestException(1032),
    InvalidScheduleName(1033),
    MountDatastoreError(1034),
    MountableDatastoreRetrievalError(1035),
    NoVvolDatastoreFoundError(1036),
    ProvisionableTargetsGenericError(1037),
    RemoveStorageFlexVolError(1038),
    RemoveStorageFlexVolMisMatch(1039),
    ReplicationEnabled(1040),
    ReplicationNewFlexVol(1041),
    ResourceNotFoundException(1042),
    SCPCloneProfileInvalidRequest(1043),
    SCPDoesNotExist(1044),
    SCPInvalidEditRequestException(1045),
    SCPPlatformTypeModifyException(1046),
    ScpCreateDescMaxLengthException(1047),
    ScpCreateMaxIopsException(1048),
    ScpCreateMaxIopsQosException(1049),
    SnapMirrorCheck(1050),
    UnMountDatastoreError(1051),
    VPNotEnabled(1052),
    VSCApiException(1053),
    VpServerException(1054),
    VserverNotPeered(1055),
    VvolDatastoreServerError(1056),
    VvolModifyDatastoreError(1057),
    VvolVirtualMachineReportError(1058);

    private final long code;

    NvpfApplicationErrorCodes(long code) {
        this.code = code;
    }

    public long errorCodeLevel() {
        return code;
    }
}
