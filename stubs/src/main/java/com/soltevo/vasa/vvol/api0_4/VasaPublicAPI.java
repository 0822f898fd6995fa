// Stand-in for the VASA provider client library's remote API VasaPublicAPI: called members only.
package com.soltevo.vasa.vvol.api0_4;

import com.soltevo.vasa.vvol.api0_4.beans.Aggregate;
import com.soltevo.vasa.vvol.api0_4.beans.BackingStorageDetail;
import com.soltevo.vasa.vvol.api0_4.beans.ClusterAdmin;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.ContainerFlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreDetails;
import com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport;
import com.soltevo.vasa.vvol.api0_4.beans.EsxHost;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP;
import com.soltevo.vasa.vvol.api0_4.beans.ImpactedDatastoreAndVcenter;
import com.soltevo.vasa.vvol.api0_4.beans.NSLMCredential;
import com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionableTargets;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetAggregateForSCP;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetVolume;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetVolumeV2;
import com.soltevo.vasa.vvol.api0_4.beans.ReplicationGroupResponse;
import com.soltevo.vasa.vvol.api0_4.beans.SnapMirrorScheduleInfo;
import com.soltevo.vasa.vvol.api0_4.beans.StorageController;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationCompliance;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationStorageProfile;
import com.soltevo.vasa.vvol.api0_4.beans.StorageMapping;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VMVVolData;
import com.soltevo.vasa.vvol.api0_4.beans.VMsPerfMetricsDetailsV2;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VvolDatastoreResults;
import com.soltevo.vasa.vvol.api0_4.beans.VvolFlexVolSCPResults;
import com.soltevo.vasa.vvol.api0_4.beans.VvolInformation;
import com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.util.Collection;
import java.util.List;

/**
 * The remote API of the VASA provider (VP). Every call carries the caller's VPCredential; calls on
 * vCenter objects also carry the VCIdentifier of the vCenter meant. Every failure, including a VP that
 * cannot be reached, is a VPServerException.
 * <p>
 * The two generic methods answer with the hosting framework's own model objects (its performance
 * metric, its discovery status), which this library does not compile against.
 */
public interface VasaPublicAPI {

    // storage capability profiles

    List<DatastoreCapabilityProfile> profileList(VPCredential c) throws VPServerException;
    DatastoreCapabilityProfile profileCreate(VPCredential c, DatastoreCapabilityProfile profile) throws VPServerException;
    boolean profileDelete(VPCredential c, String profileName) throws VPServerException;
    DatastoreCapabilityProfile getProfileByName(VPCredential c, String name) throws VPServerException;
    DatastoreCapabilityProfile getProfileById(VPCredential c, Long id) throws VPServerException;
    void profileUpdateContents(VPCredential c, DatastoreCapabilityProfile oldProfile, DatastoreCapabilityProfile newProfile) throws VPServerException;
    void profileUpdateHeaderFields(VPCredential c, DatastoreCapabilityProfile oldProfile, DatastoreCapabilityProfile newProfile) throws VPServerException;
    void profileSet(VPCredential c, StorageLocation location, DatastoreCapabilityProfile profile, boolean force) throws VPServerException;
    List<StorageLocationCompliance> profileListPotentialStorage(VPCredential c, DatastoreCapabilityProfile profile) throws VPServerException;
    List<StorageLocationCompliance> profileListPotentialStorageForSpecificVserver(VPCredential c, String controllerId, DatastoreCapabilityProfile profile) throws VPServerException;
    List<StorageLocationStorageProfile> profileReverseEngineerV2(VPCredential c, StorageLocation location, String baseName, boolean protocol, boolean spaceEfficiency, boolean qos, boolean tiering, String extra) throws VPServerException;
    ImpactedDatastoreAndVcenter[] profileListImpactedDatastores(VPCredential c, String profileName) throws VPServerException;
    String[] profileListImpactedVolumes(VPCredential c, String profileName) throws VPServerException;
    DatastoreCapabilityProfile[] getFilteredDCPForEditDatastore(VPCredential c, String defaultProfileName, String[] flexVolNames) throws VPServerException;
    List<ProvisioningTargetAggregateForSCP> getProvisionableAggregatePerSCP(VPCredential c, String vserverName, String clusterIp, DatastoreCapabilityProfile[] profiles) throws VPServerException;
    ProvisionableTargets getProvisionableTargetList(VPCredential c, VCIdentifier vc) throws VPServerException;
    VvolDatastoreResults getClustersForSCP(VPCredential c, DatastoreCapabilityProfile[] profiles, String protocol, boolean all, String replicationType) throws VPServerException;
    StorageMapping[] getListOfStorageMappingsWithvCenterAndDS(VPCredential c, Object requestQuery, Object options) throws VPServerException;

    // storage clusters, vservers, aggregates and FlexVols

    ClusterAdmin clusterAddBasic(VPCredential c, boolean skipDiscovery) throws VPServerException;
    void clusterDelete(VPCredential c, String clusterIp) throws VPServerException;
    List<ClusterAdmin> clusterList(VPCredential c, String clusterIp, String name, boolean withCredentials) throws VPServerException;
    List<ClusterAdmin> getAllStorageClusters(VPCredential c) throws VPServerException;
    ClusterAdmin getClusterAdmin(VPCredential c, String clusterIp) throws VPServerException;
    List<DiscoveryReport> clusterRediscover(VPCredential c, String clusterIp, String vserverName) throws VPServerException;
    List<DiscoveryReport> rediscoverEverythingV2(VPCredential c) throws VPServerException;
    <T> List<T> requestVscRediscovery(VPCredential c, VCIdentifier vc) throws VPServerException;
    Iterable<StorageController> vservers(VPCredential c, String vserverId, boolean dataOnly) throws VPServerException;
    StorageController[] getVserversByIpName(VPCredential c, String clusterIp, String[] vserverNames) throws VPServerException;
    Collection<Aggregate> getAllAggregatesForCluster(VPCredential c, String clusterIp) throws VPServerException;
    FlexVol[] getFlexVols(VPCredential c, String vserverName, String clusterIp) throws VPServerException;
    VvolFlexVolSCPResults getFlexVolsSCPList(VPCredential c, String vserverName, String clusterIp, String protocol) throws VPServerException;
    FlexVolSCP createFlexVolForStorageContainer(VPCredential c, String vserverName, String clusterIp, String targetMoref, String containerName, ProvisioningTargetVolume volume, VCIdentifier vc) throws VPServerException;
    List<FlexVolSCP> createFlexVolsForStorageContainerWithTask(VPCredential c, String vserverName, String clusterIp, String targetMoref, String protocol, List<ProvisioningTargetVolumeV2> volumes, VCIdentifier vc) throws VPServerException;
    void createFlexVol(VPCredential c, String clusterIp, String vserverName, ContainerFlexVol flexVol, String protocol, String spaceReserve, String tieringPolicy, String compression, String deDup, Boolean encryption) throws VPServerException;
    String createIgroupForVcfFlexVol(VPCredential c, String clusterIp, String vserverName, List<String> initiators, String protocol) throws VPServerException;
    void createSanPEForVcfFlexVol(VPCredential c, String vserverName, String clusterIp, String igroupName, ContainerFlexVol flexVol) throws VPServerException;
    void validateFlexVol(VPCredential c, String vserverName, String clusterIp, String protocol, String igroupName, String flexVolName) throws VPServerException;
    String getContainerFlexVol(VPCredential c, String vserverName, String clusterIp, String flexVolName) throws VPServerException;
    Long getContainerFlexVolFromDB(VPCredential c, String vserverName, String clusterIp, String flexVolName) throws VPServerException;
    void reDiscoverFlexVolInDB(VPCredential c, Long volumeId) throws VPServerException;
    List<SnapMirrorScheduleInfo> getSchedulebyVserverNameandControllerIP(VPCredential c, String vserverName, String clusterIp) throws VPServerException;
    boolean checkMinControllerVersionForReplication(VPCredential c, String vserverName, String clusterIp) throws VPServerException;
    boolean isClusterPeered(VPCredential c, String clusterIp) throws VPServerException;
    boolean isVserverPeered(VPCredential c, String vserverName, String clusterIp) throws VPServerException;
    boolean isvVolReplicationEnabled(VPCredential c) throws VPServerException;

    // containers (vVol datastores)

    List<Container> containerList(VPCredential c, boolean withFlexVols, String name) throws VPServerException;
    List<Container> queryContainersByName(VPCredential c, String[] names) throws VPServerException;
    Container containerCreateWithScp(VPCredential c, String clusterIp, String vserverName, String defaultProfileName, Container container) throws VPServerException;
    int containerAddStorage(VPCredential c, String containerName, StorageLocation location, String extra) throws VPServerException;
    void containerDelete(VPCredential c, String containerName) throws VPServerException;
    boolean validateContainerforPEs(VPCredential c, String containerName) throws VPServerException;
    Container getContainerByName(VPCredential c, String name) throws VPServerException;
    Container getContainerByMoref(VPCredential c, String datastoreMoref, VCIdentifier vc) throws VPServerException;
    String getVvolDatastoreMorefFromName(VPCredential c, String name, VCIdentifier vc) throws VPServerException;
    List<String> getHostMorefs(VPCredential c, String name, VCIdentifier vc) throws VPServerException;
    DatastoreDetails getDatastoreByName(VPCredential c, String name) throws VPServerException;
    boolean doesVvolDatastoreNameExistOnDatacenter(VPCredential c, String name, String datacenterMoref, VCIdentifier vc) throws VPServerException;
    String createDatastore(VPCredential c, String targetMoref, ProvisionDatastoreSpec spec, VCIdentifier vc) throws VPServerException;
    boolean modifyDatastore(VPCredential c, ProvisionDatastoreSpec spec, VCIdentifier vc) throws VPServerException;
    String checkVvolDatastoreProfileCompliance(VPCredential c, ProvisionDatastoreSpec spec) throws VPServerException;
    void deleteDatastore(VPCredential c, String name, VCIdentifier vc) throws VPServerException;
    void datastoreAddStorage(VPCredential c, String name, FlexVolSCP[] flexVols, VCIdentifier vc) throws VPServerException;
    void datastoreAddStorageV2(VPCredential c, String name, FlexVolSCP[] flexVols, VCIdentifier vc) throws VPServerException;
    void removeDatastoreStorage(VPCredential c, String name, FlexVolSCP[] flexVols, VCIdentifier vc) throws VPServerException;
    void removeDatastoreStorageByMoref(VPCredential c, String datastoreMoref, FlexVolSCP[] flexVols, Container container, VCIdentifier vc) throws VPServerException;
    FlexVolSCP[] getRemovableStorageByDatastoreName(VPCredential c, String name) throws VPServerException;
    FlexVolSCP[] getRemovableStorageByMoref(VPCredential c, String datastoreMoref, VCIdentifier vc) throws VPServerException;
    BackingStorageDetail[] getBackingStorageDetailForVvolDatastore(VPCredential c, String datastoreMoref, VCIdentifier vc) throws VPServerException;
    ReplicationGroupResponse createReplicationGroupForDatastore(VPCredential c, String name, String scheduleName) throws VPServerException;

    // ESXi hosts and mounts

    List<EsxHost> getHostsList(VPCredential c, String destinationMoref, VCIdentifier vc, String protocol) throws VPServerException;
    List<EsxHost> badProtocolHosts(VPCredential c, String targetMoref, String protocol, VCIdentifier vc) throws VPServerException;
    boolean checkIFHostSupportsNVMeProtocol(VPCredential c, String targetMoref, VCIdentifier vc) throws VPServerException;
    List<EsxHost> getVvolDsUnmountedHosts(VPCredential c, String datastoreMoref, VCIdentifier vc, VCIdentifier hostVc) throws VPServerException;
    List<String> mountVvolDatastoreByMorefToHosts(VPCredential c, String datastoreMoref, List<String> hostMorefs, VCIdentifier vc) throws VPServerException;
    List<String> mountVvolDatastoreOnHost(VPCredential c, String hostMoref, String name, String containerId, VCIdentifier vc) throws VPServerException;
    boolean unmountVvolDatastoreOnHost(VPCredential c, String hostMoref, String datastoreMoref, VCIdentifier vc) throws VPServerException;
    boolean unmountVvolDatastoreOnAllHosts(VPCredential c, String datastoreMoref, VCIdentifier vc) throws VPServerException;
    boolean unmountVvolDatastoreOnAllHostsAllVcenters(VPCredential c, String name) throws VPServerException;

    // virtual volumes

    void importVVol(VPCredential c, VMVVolData vm, VCIdentifier vc) throws VPServerException;
    List<String> vvolList(VPCredential c, List<VvolSearchSpec> specs) throws VPServerException;
    List<VvolInformation> vvolListInformation(VPCredential c, List<String> uuids) throws VPServerException;

    // reports

    <T> T VVolPerformanceMetricDetails(VPCredential c) throws VPServerException;
    PerformanceMetricV2 vvolPerformanceMetricDetailsV2(VPCredential c) throws VPServerException;
    PerformanceMetricV2 vvolPerformanceMetricReportDetails(VPCredential c, boolean live) throws VPServerException;
    VMsPerfMetricsDetailsV2 getVMsPerfMetricsDetailsV2(VPCredential c, VCIdentifier vc, boolean live) throws VPServerException;

    // provider settings

    int[] getAggregateThresholds(VPCredential c) throws VPServerException;
    void setAggregateThresholds(VPCredential c, int[] nearlyFullAndFull) throws VPServerException;
    int[] getVolumeThresholds(VPCredential c) throws VPServerException;
    void setVolumeThresholds(VPCredential c, int[] nearlyFullAndFull) throws VPServerException;
    void enableSyslog(VPCredential c, String hostName, String port, String pattern, String level, String appenderName) throws VPServerException;
    void disableSyslog(VPCredential c, String appenderName) throws VPServerException;
    void VVolregisterNSLM(VPCredential c, String hostName, int port, String username, String password) throws VPServerException;
    void VVolunRegisterNSLM(VPCredential c) throws VPServerException;
    NSLMCredential getNSLMCredential(VPCredential c) throws VPServerException;
}
