// Stand-in for the hosting framework's service interface of the plug-in: the methods RMIServiceImpl implements.
package com.soltevo.nvpf.api.model;

import com.soltevo.nvpf.api.model.cb.ConnectionBroker;
import com.soltevo.nvpf.api.model.container.ContainerFlexVol;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.FlexVolSCPNames;
import com.soltevo.nvpf.api.model.datastore.ResizeDatastoreInfo;
import com.soltevo.nvpf.api.model.datastore.VvolDatastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.Container;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCategory;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCPResults;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionDatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetAggregatesForSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionableTargetsList;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningDatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.datastore.provisioning.SCPClusters;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.nvpf.api.model.datastore.provisioning.TargetVolume;
import com.soltevo.nvpf.api.model.exception.MountTraditionalDatastoreResponse;
import com.soltevo.nvpf.api.model.host.EsxHost;
import com.soltevo.nvpf.api.model.perf.vvol.ApiSCredential;
import com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetric;
import com.soltevo.nvpf.api.model.setting.ThresholdSetting;
import com.soltevo.nvpf.api.model.storagesystem.Aggregate;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.nvpf.api.model.storagesystem.DedupeData;
import com.soltevo.nvpf.api.model.storagesystem.DedupeItem;
import com.soltevo.nvpf.api.model.storagesystem.FlexVolData;
import com.soltevo.nvpf.api.model.storagesystem.QosThroughput;
import com.soltevo.nvpf.api.model.storagesystem.StorageControllerData;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine;
import com.soltevo.nvpf.api.model.virtualmachine.VirtualMachineFile;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningLimits;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningModel;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.RedeployClones;
import com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin;
import com.soltevo.nvpf.api.modelv2.datastore.VvolDatastoreV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.DatastoreCluster;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.ExistingFlexvolSCP;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPResultsV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.SCPClustersV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.TargetVolumeV2;
import com.soltevo.nvpf.api.modelv2.perf.dashboard.VMsPerfMetricsDetailsV2;
import com.soltevo.nvpf.api.modelv2.perf.vvol.PerformanceMetricV2;
import com.soltevo.nvpf.api.modelv2.storagemapping.StorageLocationStorageProfileV2;
import com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus;
import com.soltevo.nvpf.api.modelv2.storagesystem.VvolFlexVolSCPResultsV2;
import com.soltevo.nvpf.api.modelv3.vvol.VvolInformation;
import com.soltevo.nvpf.api.modelv3.vvol.VvolSearchSpec;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the host calls on the plug-in (exported over RMI under this name). Plain interface: the
 * exporter wraps it, so the methods need not throw RemoteException.
 */
public interface KaminoApiService {
    void confirmCredentials(Controller controller, NvpfVSphereSession session) throws ApiException;

    Controller getControllerProvisioningDetails(String controllerId, boolean refreshControllerSettingsOnServer, NvpfVSphereSession session) throws ApiException;

    DedupeItem getStroageCapacityDetail(String controllerId, NvpfVSphereSession session) throws ApiException;

    void updateDedupeOnDataStore(String moref, DedupeData dedupeData, NvpfVSphereSession session) throws ApiException;

    void updateProvisioningOptions(Controller controllerProvisioningSettings, NvpfVSphereSession session) throws ApiException;

    void updateProvisioningResources(Controller controllerProvisioningResources, NvpfVSphereSession session) throws ApiException;

    Boolean checkDatastoreNameExists(String datastoreName, String moref, NvpfVSphereSession session) throws ApiException;

    List<ProvisioningTargetController> getProvisionableControllers(String datastoreType, String protocol, boolean isFlexGroupCreateWorkflow) throws ApiException;

    List<ProvisioningTargetController> getProvisionableControllersForPolicy(String datastoreType, String protocol, String policy) throws ApiException;

    Map<String, List<ProvisioningMessage>> getLicensingErrors(NvpfVSphereSession session, String moref) throws ApiException;

    ProvisioningTargetControllerDetail getProvisioningTargetControllerDetail(String controllerId, String parentControllerId, String moref, String datastoreType, String protocol, Boolean thinProvisioned, NvpfVSphereSession vcSession) throws ApiException;

    ProvisioningTargetControllerDetail getProvisioningTargetControllerDetailForPolicy(String controllerId, String parentControllerId, String moref, String datastoreType, String protocol, String policy, Boolean thinProvisioned, NvpfVSphereSession vcSession) throws ApiException;

    String createDatastore(String controllerId, ProvisioningDatastoreSpec pds, NvpfVSphereSession session) throws ApiException;

    String getFirstHostOfDatastore(NvpfVSphereSession session, String datastoreMoref) throws ApiException;

    Datastore getDatastoreDestroyInfo(String moref, NvpfVSphereSession session, String controllerId) throws ApiException;

    List<Datastore> getMountableDatastores(String moref, NvpfVSphereSession session) throws ApiException;

    MountTraditionalDatastoreResponse mountDatastores(String moref, List<Datastore> datastoresList, NvpfVSphereSession session) throws ApiException;

    String createDatastoreCreateTask(String moref, NvpfVSphereSession session) throws ApiException;

    void updateVmwareTask(String taskMoref, NvpfVSphereSession session, int progressPercentage, String failureMessage) throws ApiException;

    void destroyDatastore(String moref,String controllerId,NvpfVSphereSession session) throws ApiException;

    ResizeDatastoreInfo getDatastoreResizeInfo(String moref,NvpfVSphereSession session) throws ApiException;

    Datastore getDatastoreReclaimSpaceInfo(String moref,NvpfVSphereSession session) throws ApiException;

    void reclaimSpaceForDatastore(String moref,String controllerId,NvpfVSphereSession session) throws ApiException;

    void resizeDatastoreForVMFS(String moref,String controllerId,double newSizeInMB,NvpfVSphereSession session) throws ApiException;

    void resizeDatastoreForNFS(String moref,String controllerId,double newSizeInMB,String containerName,NvpfVSphereSession session) throws ApiException;

    void refreshDatstoreAfterResize(String controllerId,NvpfVSphereSession session,String datastoreMoRef) throws ApiException;

    String startDatastorePropertyChangeTask(String controllerId,NvpfVSphereSession session, String datastoreMoRef);

    void finishDatastorePropertyChangeTask(String controllerId,NvpfVSphereSession session, String datastoreMoRef, String task, boolean isFailure);

    VirtualMachine getVirtualMachineInfo(String moref,NvpfVSphereSession session) throws ApiException;

    VirtualMachine getVirtualMachineByMoref(String moref,NvpfVSphereSession session) throws ApiException;

    List<VirtualMachine> getVirtualMachineListByMoref(List<String> morefList,NvpfVSphereSession session) throws ApiException;

    void reclaimSpace(String moref,NvpfVSphereSession session) throws ApiException;

    Boolean isProvisioning(NvpfVSphereSession session);

    List<ConnectionBroker> getConnectionBrokers() throws ApiException;

    CloningLimits getCloningLimits(NvpfVSphereSession session,CloningLimits inputCloningLimits);

    Boolean removeConnectionBrokers(List<ConnectionBroker> connectionBrokersToRemove);

    CloningModel getCloningModel(NvpfVSphereSession session,String moref) throws ApiException;

    Map<String, List<ProvisioningMessage>> getLicensingErrors(NvpfVSphereSession session, InventoryItem destination) throws ApiException;

    boolean doesHardwareVersionUpgradeApply(VirtualMachine source, InventoryItem destination);

    InventoryItem getDestinationHostDetail(NvpfVSphereSession session,String moref) throws ApiException;

    String getDestinationName(NvpfVSphereSession session,String moref) throws ApiException;

    Boolean updateConnectionBroker(ConnectionBroker connectionBroker) throws ApiException;

    InventoryItem getVmFolderTreeModel(NvpfVSphereSession session,String moref) throws ApiException;

    List<ProvisioningTargetController> getControllersForVMCloning(NvpfVSphereSession session,String moref) throws ApiException;

    List<Datastore> getDatastoresForVMCloning(NvpfVSphereSession session,String moref, String controllerId, InventoryItem rootInventoryItem,InventoryItem selectedInventoryItem) throws ApiException;

    void createClones(NvpfVSphereSession session,String moref, CloningModel cloningModel) throws ApiException;

    boolean checkDatastoreSpace(NvpfVSphereSession session,String moref, CloningModel cloningModel) throws ApiException;

    List<String> getExistingViewPoolNames(NvpfVSphereSession session,String moref,String viewServerNameOrIp, String domain,String username, String password, boolean manualPoolsOnly) throws ApiException;

    List<VirtualMachineFile> getVirtualMachineFilesForVMCloning(NvpfVSphereSession session,String moref, String controllerID, InventoryItem rootInventoryItem,InventoryItem selectedInventoryItem) throws ApiException;

    List<VirtualMachine> getVirtualMachinesFromBaseline(NvpfVSphereSession session,String moref, String baseSnapshotInstanceUuid,String baseSnapshotUuid) throws ApiException;

    void redeployClones(NvpfVSphereSession session, RedeployClones redeployClones) throws ApiException;

    Set<VirtualMachine> getVirtualMachines(NvpfVSphereSession session) throws ApiException;

    CloningLimits getCloningLimitsForNFSDatastoreConfiguration(InventoryItem inventoryItem, String controllerID, String moref, NvpfVSphereSession session) throws ApiException;

    Boolean validateDatastoreNameAgainstVolumeAndLunNames(String datastoreName, String controllerID, String datastoreType, String volumeName, String moref, NvpfVSphereSession session) throws ApiException;

    void setVMQos(NvpfVSphereSession session, String moref, QosThroughput qosSetting)throws ApiException;

    List<String> getPolicies() throws ApiException;

    Boolean isPolicyBasedProvisioningSupported() throws ApiException;

    boolean deleteStorageCapabilityProfile(String profileName) throws ApiException;

    String[] getListOfImpactedDatastores(String profileName) throws ApiException;

    String[] getListOfImpactedVolumes(String profileName) throws ApiException;

    List<StorageCapabilityProfileV2> storageCapabilityProfileListV2()throws ApiException;

    List<StorageCapabilityProfile> storageCapabilityProfileList() throws ApiException;

    StorageCapabilityProfile createStorageCapabilityProfile(StorageCapabilityProfile profile) throws ApiException;

    Void updateDatastoreCapabilityProfile(StorageCapabilityProfile newProfile) throws ApiException;

    StorageCapabilityProfile cloneStorageCapabilityProfile(String baseProfileName, StorageCapabilityProfile profileToClone) throws ApiException;

    StorageCapabilityProfile getProfileById(Long profileId) throws ApiException;

    StorageCapabilityProfile getProfileByName(String profileName) throws ApiException;

    ProvisionableTargetAggregatesForSCP[] getProvisionableTargetAggregatesForSCP(String cluster, String vserverName, String[] scps) throws ApiException;

    ProvisionableTargetsList getProvisionableTargetList(VCenterInfo vcIdentifier) throws ApiException;

    List<DatastoreCluster> getDatastoreClustersList(NvpfVSphereSession session, String targetMoref, String datastoreType) throws ApiException;

    FlexVolSCPResults getFlexVolsSCPList(String vServerName, String controllerIp, String protocol) throws ApiException;

    FlexVolSCPResults getFlexVolsSCPListV3(String vServerName, String controllerIp, String protocol, String snapmirrorSchedule) throws ApiException;

    List<VvolDatastore> getVvolDatastoresList(VCenterInfo vcIdentifier) throws ApiException;

    List<VvolDatastoreV2> getVvolDatastoresV2List(VCenterInfo vcIdentifier) throws ApiException;

    List<VvolDatastore> getVvolDatastoreByName(String datastoreName, VCenterInfo vcIdentifier) throws ApiException;

    List<VvolDatastoreV2> getVvolDatastoreByMoref(String datastoreMoref, VCenterInfo vcIdentifier) throws ApiException;

    List<VvolInformation> getVvolInformationList(List<String> vvolUuids) throws ApiException;

    List<String> getVvolUuidList(List<VvolSearchSpec> searchSpecs) throws ApiException;

    List<StorageControllerData> vserverList(String vserverId) throws ApiException;

    List<FlexVolData> getFlexVolumesForVserver(String vserverName, String clusterIP) throws ApiException;

    FlexVolSCP createFlexVolForStorageContainer(String vServerName, String clusterIp, String targetMoref, TargetVolume targetVolume, VCenterInfo vcIdentifier) throws ApiException;

    List<SCPClusters> getClusterList(String[] scps, String protocol) throws ApiException;

    Container addContainer(String controllerIp, String svmName, String defaultScp, Container container, NvpfVSphereSession session) throws ApiException;

    void clusterRediscoveryForContainer(String controllerIp, String svnName) throws ApiException;

    List<Container> getContainer(String name) throws ApiException;

    void validateFlexVolforJunctionPathOrPE(String svmName, String controllerIP, String protocol, String iGroupName, String flexVolName) throws ApiException;

    String getFlexVol(String svmName, String controllerIP, String flexVolName) throws ApiException;

    Long GetFlexVolFromDB(String svmName, String controllerIP, String flexVolName) throws ApiException;

    void rediscoverFlexVol(Long volumeId) throws ApiException;

    List<Aggregate> getAllAggregatesForCluster(String clusterIp) throws ApiException;

    void containerDelete(String containerName) throws ApiException;

    int addStorageToContainerForVcf(ContainerFlexVol flexVol, String containerName, String svmName, String controllerIp, String defaultScp) throws ApiException;

    boolean validateContainerforPEs(String containerName) throws ApiException;

    String createIgroupForContainer(String controllerIp, String vserverName, String protocol, List<String> initiators) throws ApiException;

    void createFlexVolDatastore(String controllerIp, String vServerName, String protocol, ContainerFlexVol flexVol, String iGroupName, String defaultScp, String spaceReserve, String tieringPolicy, String compression, String deDup, Boolean encryption, NvpfVSphereSession session) throws ApiException;

    void createSanPE(String controllerIp, String vServerName, ContainerFlexVol flexVol, String iGroupName) throws ApiException;

    List<SCPClustersV2> getClusterListV2(String[] scps, String protocol) throws ApiException;

    List<SCPClustersV2> getClusterListV3(String[] scps, String protocol, String replicationType) throws ApiException;

    boolean unmountDatastore(String hostMoref, String vvolDatastoreMoref, String vcGuid) throws ApiException;

    boolean unmountDatastoreOnAllHosts(String vvolDatastoreMoref, String vcGuid) throws ApiException;

    void datastoreAddStorage(String vServerName, String clusterIp, String datastoreName, List<FlexVolSCPNames> flexVolSCPNames, VCenterInfo vcIdentifier) throws ApiException;

    Controller addController(Controller storageSystem, NvpfVSphereSession session) throws ApiException;

    void datastoreAddStorageV2(String vServerName, String clusterIp, String vvolDsMoref, List<TargetVolumeV2> targetVolumeV2, List<ExistingFlexvolSCP> existingFlexvolSCP, VCenterInfo vcIdentifier) throws ApiException;

    void removeDatastoreStorage(String datastoreName, List<String> flexVolNames, VCenterInfo vcIdentifier) throws ApiException;

    List<String> mountDatastoreOnHost(String vvolDatastoreName,String hostMoref, String containerId,String vcGuid) throws ApiException;

    void deleteVvolDatastore(String datastoreMoref, String vcGuid) throws ApiException;

    // vVol calls the framework makes beyond the list above
    StorageCapabilityProfileV2 createStorageCapabilityProfileV2(StorageCapabilityProfileV2 profile) throws ApiException;

    List<com.soltevo.nvpf.api.model.storagemapping.StorageMapping> getListOfStorageMappings(RequestQuery requestQuery) throws ApiException;

    String checkVvolDatastoreProfileCompliance(ProvisionDatastoreSpec datastoreSpec, String sessionId) throws ApiException;

    String createDatastore(com.soltevo.nvpf.api.model.datastore.provisioning.CreateDataStoreRequest datastoreSpec, VCenterInfo vcIdentifier) throws ApiException;

    String createVVOLDatastore(com.soltevo.nvpf.api.model.datastore.provisioning.CreateDataStoreRequest datastoreSpec, VCenterInfo vcIdentifier) throws ApiException;

    com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2[] getRemovableStorageByMoref(String datastoreMoref, String vcGuid) throws ApiException;

    void removeDatastoreStorageByDatastoreMoref(String vVolDatastoreMoref, List<String> flexVolList, VCenterInfo vcIdentifier) throws ApiException;

    List<String> mountDatastoreOnHosts(String datastoreMoref, List<String> hostMorefs, String vcGuid) throws ApiException;

    com.soltevo.nvpf.api.model.replicationgroups.ReplicationGroupResponse createReplicationGroupsForDatastore(String datastoreName, VCenterInfo vcIdentifier) throws ApiException, InvalidArgumentException;

    void importVVol(com.soltevo.nvpf.api.modelv3.vvol.VMVVolData vmVVolData, VCenterInfo vcIdentifier) throws ApiException;

    PerformanceMetric vvolPerformanceMetricDetailsV2(VCenterInfo vCenterInfo) throws ApiException;

    void removeclusterFromVP(String clusterToBeRemoved) throws ApiException;

    void deleteTradDatastore(String datastoreMoref, NvpfVSphereSession session, boolean forceDelete, String controllerId) throws ApiException;

    List<DiscoveryStatus> clusterRediscovery() throws ApiException;

    List<DiscoveryStatus> clusterRediscovery(String vserverName, String clusterIP) throws ApiException;

    void enableSyslog(String hostName, String port, String pattern, String level, String appenderName) throws ApiException;

    void disableSyslog(String appenderName) throws ApiException;

    PerformanceMetric VVolPerformanceMetricDetails() throws ApiException;

    ApiSCredential getApisCredential(String sessionId) throws ApiException;

    void registerAPIS(String hostName, int port, String username, String password) throws ApiException;

    void unRegisterAPIS() throws ApiException;

    List<EsxHost> getVvolDsUnmountedHosts(String datastoreMoref, String vcGuid) throws ApiException;

    Map<String,Boolean> setThreshold(ThresholdSetting thresholdReq) throws ApiException;

    ThresholdSetting getThreshold(Boolean vol, Boolean aggr) throws ApiException;

    FlexVolSCPResultsV2 getFlexVolsSCPListV2(String vServerName, String controllerIp, String protocol) throws ApiException;

    VvolFlexVolSCPResultsV2 getStorageDetailsToAddByMoref(String vvolDsMoref, VCenterInfo vcIdentifier) throws ApiException;

    boolean modifyDatastore(ProvisionDatastoreSpec datastoreSpec, String vcGuid) throws ApiException;

    StorageCapabilityProfileV2 updateDatastoreCapabilityProfileV2(StorageCapabilityProfileV2 newProfile) throws ApiException;

    StorageCapabilityProfileV2 cloneStorageCapabilityProfileV2(StorageCapabilityProfileV2 profileToClone) throws ApiException;

    StorageCapabilityProfileV2 getProfileByIdV2(Long profileId) throws ApiException;

    StorageCapabilityProfileV2 getProfileByNameV2(String profileName) throws ApiException;

    Boolean checkDatastoreMorefExists(String datastoreMoref, String moref, NvpfVSphereSession session) throws ApiException;

    DatastoreCategory getDatastoreType(String datastoreMoref, NvpfVSphereSession session) throws ApiException;

    List<FlexVolSCP> createFlexVolForStorageContainerV2(String vServerName, String clusterIp, String targetMoref, List<TargetVolumeV2> targetVolumes, String protocol, VCenterInfo vcIdentifier) throws ApiException;

    List<EsxHost> getVvolDsHosts(String destinationMoref, String vcGuid, String protocol) throws ApiException;

    Datastore getDestroyDatastoreInfo(String moref, NvpfVSphereSession session, String controllerId) throws ApiException;

    List<DiscoveryStatus> complianceCheck(VCenterInfo vcIdentifier) throws ApiException;

    void associateMatchingSCPToDatastore(String datastoreMoref, String matchingSCP) throws ApiException;

    List<StorageLocationStorageProfileV2> autoGenerateProfile(String datastoreMoref) throws ApiException;

    ClusterAdmin getClusterAdmin( VCenterInfo vcIdentifier, String controllerIP) throws ApiException;

    List<Controller> getAllClusterAdminDetails(NvpfVSphereSession session) throws ApiException;

    VMsPerfMetricsDetailsV2 getVvolVMsReportMetrics( VCenterInfo vCenterInfo, boolean live) throws ApiException;

    PerformanceMetricV2 getVvolDatastoreReportMetrics(VCenterInfo vCenterInfo, boolean live) throws ApiException;

    ResizeDatastoreInfo getSpecificDatastoreResizeInfo(String moref, NvpfVSphereSession session) throws ApiException;

    List<String> getMountedDatastoresMorefOnHost(String moref, NvpfVSphereSession session) throws ApiException;

    Set<String> getScheduleName(String vServerName, String controllerIp) throws ApiException;

    void validateFlexVolSnapMirroredAndSchedule(String clusterIP, String vServerName, Set<String> flexVolNames, String schedule) throws ApiException;

    float getAutoGrowPercentage() throws ApiException;

    String getAutoGrowMode() throws ApiException;

    List<Controller> getAllStorageControllers(NvpfVSphereSession session) throws ApiException;

    List<ProvisioningTargetController> getKerberosEnabledProvisionableControllers( List<ProvisioningTargetController> storageSystems, String kerberosAuthType) throws ApiException;

    List<EsxHost> getKerberosEnabledProvisionableHosts(String destinationMoref, NvpfVSphereSession vcSession, String protocol, String kerberosAuthType) throws ApiException;

    List<Datastore> getDatastoresDetails(List<String> datastoreMorefs, NvpfVSphereSession session) throws ApiException;
}
