/*
 * Drives the vVol jobs of the RMI service against a live VP and clustered controller: storage
 * capability profiles, vVol datastores and their FlexVols, mounts, containers, replication,
 * reports, cluster registration, settings and error answers. start() registers the cluster and
 * creates PROFILE before any test, since volume() and request() look that profile up by name. Most
 * tests build their own objects with unique() names and delete their datastore at the end, so runs
 * against the same VP do not collide. serviceWithVp() builds a second service around fake servlet
 * contexts, so errorPaths can reach a missing or unreachable VP.
 */
package com.soltevo.kamino.server.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.RequestQuery;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.container.ContainerFlexVol;
import com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple;
import com.soltevo.nvpf.api.model.datastore.provisioning.Container;
import com.soltevo.nvpf.api.model.datastore.provisioning.CreateDataStoreRequest;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionDatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.nvpf.api.model.setting.ThresholdSetting;
import com.soltevo.nvpf.api.model.setting.ThresholdSettingDetails;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.nvpf.api.modelv2.datastore.VvolDatastoreV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.TargetVolumeV2;
import com.soltevo.nvpf.api.modelv3.vvol.VMVVolData;
import com.soltevo.nvpf.api.modelv3.vvol.VVolData;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.topology.VscTopology;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** The vVol jobs through the RMI service against the VP stand-in: capability profiles, vVol datastores, flexvols, mounts, containers, replication, reports, the VP's clusters and settings, error answers. */
public class VvolJobsTest {

    /** The clustered controller cl1 (svm1) as the VP stand-in and the controller stand-in both know it. */
    static final String CLUSTER = "127.0.0.4";
    /**
     * Vserver on CLUSTER that every FlexVol, datastore and container request names.
     */
    static final String SVM = "svm1";
    /**
     * Aggregate on which every FlexVol made by these tests is placed.
     */
    static final String AGGR = "n1_aggr1";
    /**
     * Compute resource a datastore is created for; v3 checks that its hosts include a known one.
     */
    static final String TARGET = "clustercomputeresource-27";
    /**
     * Shared profile for the whole class; nanoTime() % 100000 gives a suffix from 0 to 99999, so a
     * rerun rarely meets a profile left behind by an earlier one.
     */
    static final String PROFILE = "vv_gold_" + System.nanoTime() % 100000;

    /**
     * Service from the harness, shared by all tests; errorPaths builds its own instances for VP
     * failures.
     */
    static KaminoApiService rmi;
    /**
     * vCenter identity passed to the vVol calls; its GUID comes from the hashCode of the harness
     * URL, so it is the same on every run with that URL.
     */
    static VCenterInfo vc = new VCenterInfo();

    @BeforeClass
    public static void start() throws Exception {
        // The harness must be up before service() can hand out the RMI service.
        PluginHarness.start();
        rmi = PluginHarness.service();
        vc.setVcGuid("vc-" + PluginHarness.VCENTER_URL.hashCode());
        vc.setVcenterName("127.0.0.1");
        Controller c = new Controller();
        c.setIpAddress(CLUSTER);
        c.setUsername("admin");
        c.setPassword("cl-secret");
        // Registers the cluster with the VP before any test, so FlexVol listings and creations on
        // SVM can find it.
        rmi.addController(c, PluginHarness.session(null));
        // Must come after the controller is added and before any test, because volume() resolves
        // PROFILE's id by name.
        rmi.createStorageCapabilityProfile(profile(PROFILE, "NFS"));
    }

    static StorageCapabilityProfile profile(String name, String protocol) {
        // Builds a profile with one capability tuple: the given protocol, AFF platform and
        // deduplication on; PROFILE uses NFS and v1 uses ISCSI.
        StorageCapabilityProfile p = new StorageCapabilityProfile();
        p.setName(name);
        p.setDescription("test profile");
        CapabilityProfileDataTuple t = new CapabilityProfileDataTuple();
        t.setProtocol(protocol);
        t.setPlatformType("AFF");
        t.setDeduplication(true);
        p.setCapabilities(t);
        return p;
    }

    /**
     * Describes one new FlexVol on AGGR tied to PROFILE; the profile id is fetched again on each
     * call through getProfileByNameV2.
     */
    static TargetVolumeV2 volume(String name) throws Exception {
        TargetVolumeV2 t = new TargetVolumeV2();
        t.setVolumeName(name);
        t.setAggregateName(AGGR);
        // 10 * 1024 = 10240, in the size unit of TargetVolumeV2.
        t.setSize(10L * 1024);
        t.setProfileId(rmi.getProfileByNameV2(PROFILE).getId());
        return t;
    }

    /** A new vVol datastore with a new FlexVol of the given name; answers its moref. */
    static String newDatastore(String name, String vol) throws Exception {
        // The FlexVol is made first by request() when missing, so this one call yields a datastore
        // with exactly one FlexVol.
        return rmi.createVVOLDatastore(request(name, vol), vc);
    }

    /** The request for a vVol datastore on svm1 over the FlexVol (made first unless the VP has it). */
    static CreateDataStoreRequest request(String name, String vol) throws Exception {
        // Creates the FlexVol only when SVM has none of that name; this lets v7 pass the fixed
        // name vv_rep1 and use it as it already stands.
        if (rmi.getFlexVolumesForVserver(SVM, CLUSTER).stream().noneMatch(f -> vol.equals(f.getName()))) {
            rmi.createFlexVolForStorageContainerV2(SVM, CLUSTER, TARGET, List.of(volume(vol)), "NFS", vc);
        }
        CreateDataStoreRequest r = new CreateDataStoreRequest();
        r.setName(name);
        r.setTargetMoref(TARGET);
        r.setClusterIp(CLUSTER);
        r.setVserverName(SVM);
        r.setProtocol("NFS");
        r.setDefaultSCP(PROFILE);
        // Maps the single FlexVol to PROFILE, the same profile set as the datastore default.
        Map<String, String> vols = new HashMap<>();
        vols.put(vol, PROFILE);
        r.setFlexVolSCPMap(vols);
        return r;
    }

    static VvolDatastoreV2 datastore(String moref) throws Exception {
        List<VvolDatastoreV2> l = rmi.getVvolDatastoreByMoref(moref, vc);
        // Null for both a null and an empty answer, so v3 (after delete) and errorPaths (unknown
        // moref) can assert null directly.
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    /** A second service whose topology gives this VP address (none: null), as another servlet context would. */
    static RMIServiceImpl serviceWithVp(String address) {
        // A null address gives a topology with no VP, which errorPaths uses to get the session
        // error.
        VscTopology topology = new VscTopology(address, "vpadmin", "vpadmin123");
        // Proxy answering getVscTopology with the topology and null for every other method.
        Object context = Proxy.newProxyInstance(VvolJobsTest.class.getClassLoader(), new Class<?>[] { SharedSubPluginContext.class },
                (p, m, a) -> "getVscTopology".equals(m.getName()) ? topology : null);
        RMIServiceImpl s = new RMIServiceImpl();
        // Servlet context returning the sub-plugin context for every getAttribute call, whatever
        // the attribute name.
        s.setServletContext((ServletContext) Proxy.newProxyInstance(VvolJobsTest.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, (p, m, a) -> "getAttribute".equals(m.getName()) ? context : null));
        return s;
    }

    static String unique(String base) {
        // Suffix from 0 to 999999, so one name per test run.
        return base + System.nanoTime() % 1000000;
    }

    /** Create, list, edit, clone, impact and delete a storage capability profile (V1 and V2 forms). */
    @Test
    public void v1ProfileLifecycle() throws Exception {
        String name = unique("scp_");
        StorageCapabilityProfile iscsi = profile(name, "ISCSI");
        // Tiering and max IOPS are set at creation so the update below can show what becomes of
        // them.
        iscsi.getCapabilities().setTieringPolicy("snapshot-only");
        iscsi.getCapabilities().setMaxThroughputIops(8000);
        StorageCapabilityProfile created = rmi.createStorageCapabilityProfile(iscsi);
        assertEquals(name, created.getName());
        assertTrue(rmi.storageCapabilityProfileList().stream().anyMatch(p -> name.equals(p.getName())));
        StorageCapabilityProfile edit = new StorageCapabilityProfile();
        edit.setName(name);
        edit.setDescription("edited");
        // The edit tuple carries no protocol; the assertion below expects ISCSI to survive from
        // the created profile.
        CapabilityProfileDataTuple dedup = new CapabilityProfileDataTuple();
        dedup.setDeduplication(false);
        dedup.setTieringPolicy("ANY");
        dedup.setAdaptiveQoS("value");
        edit.setCapabilities(dedup);
        rmi.updateDatastoreCapabilityProfile(edit);
        assertEquals("edited", rmi.getProfileByName(name).getDescription());
        CapabilityProfileDataTuple edited = rmi.getProfileByName(name).getCapabilities();
        // After the update, protocol stays ISCSI, tiering (sent as "ANY") and max IOPS read back
        // null, and adaptive QoS reads back as "value".
        assertEquals(Arrays.asList("ISCSI", null, null, "value"), Arrays.asList(edited.getProtocol(), edited.getTieringPolicy(),
                edited.getMaxThroughputIops(), edited.getAdaptiveQoS()));
        StorageCapabilityProfile clone = new StorageCapabilityProfile();
        clone.setName(name + "_c");
        // The clone is given the edit tuple without a protocol; the next assertion expects the
        // protocol to come from the source profile name.
        clone.setCapabilities(dedup);
        rmi.cloneStorageCapabilityProfile(name, clone);
        assertEquals("ISCSI", rmi.getProfileByNameV2(name + "_c").getCapabilities().getProtocol());
        // A new profile backs no datastore, so the impact list is empty.
        assertEquals(0, rmi.getListOfImpactedDatastores(name).length);
        // The clone is deleted before its source, and each delete must answer true.
        assertTrue(rmi.deleteStorageCapabilityProfile(name + "_c"));
        assertTrue(rmi.deleteStorageCapabilityProfile(name));
        assertFalse(rmi.storageCapabilityProfileListV2().stream().anyMatch(p -> name.equals(p.getName())));
    }

    /** Compliance, auto-generated profile, association and storage mappings of a vVol datastore. */
    @Test
    public void v2ComplianceAndMappings() throws Exception {
        String ds = unique("vvds_v2_");
        String moref = newDatastore(ds, unique("vv_v2_"));
        // With at least one vVol datastore present, the compliance check must answer something.
        assertFalse(rmi.complianceCheck(vc).isEmpty());
        assertFalse(rmi.autoGenerateProfile(moref).isEmpty());
        rmi.associateMatchingSCPToDatastore(moref, PROFILE);
        try {
            // An unknown profile must raise an ApiException whose message names that profile.
            rmi.associateMatchingSCPToDatastore(moref, "no_such_profile");
            fail("unknown profile");
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no_such_profile"));
        }
        RequestQuery q = new RequestQuery();
        q.setDatastoreMoref(moref);
        q.setVcGuid(vc.getVcGuid());
        assertTrue(rmi.getListOfStorageMappings(q).stream().anyMatch(m -> ds.equals(m.getDatastoreName())));
        // Besides the datastore's own row, a row with no FlexVol name must carry PROFILE, the
        // default profile set by request().
        assertTrue(rmi.getListOfStorageMappings(q).stream().anyMatch(m -> m.getFlexVolName() == null && PROFILE.equals(m.getProfileName())));
        rmi.deleteVvolDatastore(moref, vc.getVcGuid());
    }

    /** Create a vVol datastore with a FlexVol, list it, modify it, check its hosts, delete it. */
    @Test
    public void v3DatastoreLifecycle() throws Exception {
        String ds = unique("vvds_v3_");
        String vol = unique("vv_v3_");
        // Same request as newDatastore but through createDatastore, so both creation calls are
        // covered.
        String moref = rmi.createDatastore(request(ds, vol), vc);
        VvolDatastoreV2 d = datastore(moref);
        assertEquals(ds, d.getName());
        // request() maps one FlexVol, so the first FlexVol is the only one.
        assertEquals(vol, d.getFlexvols().get(0).getName());
        assertTrue(rmi.getVvolDatastoresV2List(vc).stream().anyMatch(x -> ds.equals(x.getName())));
        assertEquals(1, rmi.getVvolDatastoreByName(ds, vc).size());
        ProvisionDatastoreSpec spec = new ProvisionDatastoreSpec();
        spec.setName(ds);
        spec.setDatastoreMoref(moref);
        spec.setDescription("modified");
        spec.setDefaultStorageCapabilityProfile(PROFILE);
        // The compliance check runs on the spec before the modify that applies it.
        assertNotNull(rmi.checkVvolDatastoreProfileCompliance(spec, vc.getVcGuid()));
        assertTrue(rmi.modifyDatastore(spec, vc.getVcGuid()));
        assertEquals("modified", datastore(moref).getDescription());
        // host-34 named DC0_C0_H0 must be among the NFS-capable hosts of TARGET.
        assertTrue(rmi.getVvolDsHosts(TARGET, vc.getVcGuid(), "NFS").stream().anyMatch(h -> "host-34".equals(h.getMoref()) && "DC0_C0_H0".equals(h.getName())));
        rmi.deleteVvolDatastore(moref, vc.getVcGuid());
        // After deletion the moref no longer resolves, so datastore() gives null.
        assertEquals(null, datastore(moref));
    }

    /** Add a FlexVol to a vVol datastore and remove it again. */
    @Test
    public void v4AddAndRemoveFlexVol() throws Exception {
        String moref = newDatastore(unique("vvds_v4_"), unique("vv_v4a_"));
        String added = unique("vv_v4b_");
        // Offering clusters for PROFILE over NFS must list svm1, where the FlexVol is added next.
        assertTrue(rmi.getClusterListV2(new String[] { PROFILE }, "NFS").stream().anyMatch(c -> SVM.equals(c.getVserverName())));
        rmi.datastoreAddStorageV2(SVM, CLUSTER, moref, List.of(volume(added)), null, vc);
        // Two FlexVols now: the one from newDatastore and the one just added.
        assertEquals(2, datastore(moref).getFlexvols().size());
        // The added FlexVol must be offered as removable before it is removed by name.
        assertTrue(Arrays.stream(rmi.getRemovableStorageByMoref(moref, vc.getVcGuid()))
                .anyMatch(f -> added.equals(f.getFlexVol().getName())));
        rmi.removeDatastoreStorageByDatastoreMoref(moref, List.of(added), vc);
        assertEquals(1, datastore(moref).getFlexvols().size());
        rmi.deleteVvolDatastore(moref, vc.getVcGuid());
    }

    /** Unmount a vVol datastore from a host and mount it there again. */
    @Test
    public void v5MountAndUnmount() throws Exception {
        String moref = newDatastore(unique("vvds_v5_"), unique("vv_v5_"));
        List<String> hosts = datastore(moref).getHostMorefs();
        // Uses the first mounted host; the datastore must be mounted on at least one host after
        // creation.
        String host = hosts.get(0);
        assertTrue(rmi.unmountDatastore(host, moref, vc.getVcGuid()));
        assertTrue(rmi.getVvolDsUnmountedHosts(moref, vc.getVcGuid()).stream().anyMatch(h -> host.equals(h.getMoref())));
        // The mount answer must be an empty list for the test to pass.
        assertTrue(rmi.mountDatastoreOnHosts(moref, List.of(host), vc.getVcGuid()).isEmpty());
        assertTrue(datastore(moref).getHostMorefs().contains(host));
        // Unmounting from every host leaves an empty host list, which the single-host mount below
        // starts from.
        assertTrue(rmi.unmountDatastoreOnAllHosts(moref, vc.getVcGuid()));
        assertTrue(datastore(moref).getHostMorefs().isEmpty());
        // This mount names the datastore rather than its moref; afterwards that host must be the
        // only one.
        rmi.mountDatastoreOnHost(datastore(moref).getName(), host, null, vc.getVcGuid());
        assertEquals(List.of(host), datastore(moref).getHostMorefs());
        rmi.deleteVvolDatastore(moref, vc.getVcGuid());
    }

    /** Container workflow: igroup, FlexVol, SAN PE, container, more storage, delete. */
    @Test
    public void v6ContainerWorkflow() throws Exception {
        String name = unique("vvc_");
        // Creates an iSCSI igroup holding one initiator and answers its name, used by the FlexVol
        // and the SAN PE.
        String igroup = rmi.createIgroupForContainer(CLUSTER, SVM, "ISCSI", List.of("iqn.1998-01.com.vmware:esx1-01"));
        ContainerFlexVol fv = new ContainerFlexVol();
        fv.setName(unique("vv_v6_"));
        fv.setAggregateName(AGGR);
        // 10 * 1024 * 1024 * 1024 = 10,737,418,240, in the size unit of ContainerFlexVol.
        fv.setSize(10L * 1024 * 1024 * 1024);
        rmi.createFlexVolDatastore(CLUSTER, SVM, "ISCSI", fv, igroup, PROFILE, "none", null, null, null, false, PluginHarness.session(null));
        rmi.createSanPE(CLUSTER, SVM, fv, igroup);
        Container c = new Container();
        c.setName(name);
        c.setProtocol("ISCSI");
        rmi.addContainer(CLUSTER, SVM, PROFILE, c, PluginHarness.session(null));
        ContainerFlexVol more = new ContainerFlexVol();
        // Names the same FlexVol as fv, so the container still holds one FlexVol afterwards.
        more.setName(fv.getName());
        rmi.addStorageToContainerForVcf(more, name, SVM, CLUSTER, PROFILE);
        assertEquals(1, rmi.getContainer(name).get(0).getFlexvols().size());
        assertTrue(rmi.validateContainerforPEs(name));
        rmi.containerDelete(name);
        try {
            rmi.getContainer(name);
            fail("deleted container");
        } catch (ApiException e) {
            // Once deleted, looking the container up must raise an ApiException saying it does not
            // exist.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Container with name " + name + " does not"));
        }
    }

    /** SnapMirror schedule of the seed, its check, and the replication groups of a replicated datastore. */
    @Test
    public void v7Replication() throws Exception {
        // The schedule names offered for SVM must include hourly, which the check below relies on.
        assertTrue(rmi.getScheduleName(SVM, CLUSTER).contains("hourly"));
        // vv_rep1 must already be SnapMirrored on the hourly schedule for this check to pass.
        rmi.validateFlexVolSnapMirroredAndSchedule(CLUSTER, SVM, new HashSet<>(List.of("vv_rep1")), "hourly");
        String ds = unique("vvds_v7_");
        // request() finds vv_rep1 on SVM and does not create it, so the datastore lies on the
        // replicated FlexVol.
        String moref = newDatastore(ds, "vv_rep1");
        assertNotNull(rmi.createReplicationGroupsForDatastore(ds, vc));
        rmi.deleteVvolDatastore(moref, vc.getVcGuid());
    }

    /** Import a VM's vVols, then the reports and metrics count it. */
    @Test
    public void v8ReportsAndImport() throws Exception {
        String ds = unique("vvds_v8_");
        String moref = newDatastore(ds, unique("vv_v8_"));
        VMVVolData vm = new VMVVolData();
        // Unique VM and vVol ids keep each run's import apart from earlier imports.
        vm.setVMW_vmID(unique("vm-"));
        vm.setVmName("vvol-vm");
        VVolData v = new VVolData();
        v.setUuid(unique("rfc4122."));
        v.setVvolName("vvol-vm.vmdk");
        v.setDatastoreMoRef(moref);
        v.setDatastoreName(ds);
        // 1024 MB, the value the committed capacity metric must report for this VM.
        v.setSizeInMB(1024);
        v.setType(VVolData.VvolType.DATA);
        v.setKeyValuePairs(new ArrayList<>());
        vm.setVvols(List.of(v));
        rmi.importVVol(vm, vc);
        assertFalse(rmi.getVvolInformationList(List.of(v.getUuid())).isEmpty());
        assertTrue(rmi.getVvolVMsReportMetrics(vc, false).getCommittedCapacityMetrics().getVmPerformanceMetricsList()
                .stream().anyMatch(m -> vm.getVMW_vmID().equals(m.getMoref()) && m.getValue() == 1024));
        assertNotNull(rmi.getVvolDatastoreReportMetrics(vc, false));
        assertNotNull(rmi.vvolPerformanceMetricDetailsV2(vc));
        // The datastore now holds an imported vVol, so deletion must fail; it stays behind under
        // its unique name.
        try {
            rmi.deleteVvolDatastore(moref, vc.getVcGuid());
            fail("datastore with vVols");
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("vVols were detected"));
        }
    }

    /** Register the cluster with the VP (again), list and rediscover it; it is not removed while it backs a datastore. */
    @Test
    public void v9ClustersOfTheVp() throws Exception {
        Controller c = new Controller();
        c.setIpAddress(CLUSTER);
        c.setUsername("admin");
        c.setPassword("cl-secret");
        // Adding the registered cluster again still succeeds and answers its name.
        assertEquals("cl1", rmi.addController(c, PluginHarness.session(null)).getName());
        assertTrue(rmi.getAllStorageControllers(PluginHarness.session(null)).stream().anyMatch(x -> CLUSTER.equals(x.getIpAddress())));
        // Rediscovery of SVM on the cluster must report SUCCESS in its first entry.
        assertEquals("SUCCESS", rmi.clusterRediscovery(SVM, CLUSTER).get(0).getStatus());
        String moref = newDatastore(unique("vvds_v9_"), unique("vv_v9_"));
        try {
            // Removal must fail while a datastore is backed by the cluster; the catch checks the
            // cluster is still listed.
            rmi.removeclusterFromVP(CLUSTER);
            fail("removed while it backs a datastore");
        } catch (ApiException expected) {
            assertTrue(rmi.getAllStorageControllers(PluginHarness.session(null)).stream().anyMatch(x -> CLUSTER.equals(x.getIpAddress())));
        }
        // Deleted only after the removal attempt, because the datastore is what keeps the cluster.
        rmi.deleteVvolDatastore(moref, vc.getVcGuid());
    }

    /** Thresholds, syslog and the APIS registration kept by the VP. */
    @Test
    public void v10Settings() throws Exception {
        ThresholdSetting t = new ThresholdSetting();
        ThresholdSettingDetails d = new ThresholdSettingDetails();
        // Volume thresholds: 70 nearly full and 85 full, read back below.
        d.setNearlyFullThreshold(70L);
        d.setFullThreshold(85L);
        t.setVolume(d);
        // setThreshold answers a map of booleans, and every entry must be true.
        assertTrue(rmi.setThreshold(t).values().stream().allMatch(b -> b));
        assertEquals(Long.valueOf(85), rmi.getThreshold(true, false).getVolume().getFullThreshold());
        // Disable uses the same name, vvolTest, that enable gave.
        rmi.enableSyslog("127.0.0.1", "514", "%m", "INFO", "vvolTest");
        rmi.disableSyslog("vvolTest");
        rmi.registerAPIS("127.0.0.1", 8443, "apis", "apis-secret");
        // The credential read back under s1 must hold the user name given to registerAPIS.
        assertEquals("apis", rmi.getApisCredential("s1").getUsername());
        rmi.unRegisterAPIS();
    }

    /** Error paths: unknown datastore moref, no VP in the topology, VP not reachable (an unknown profile name: v2). */
    @Test
    public void errorPaths() throws Exception {
        // An unknown moref yields null rather than an exception.
        assertEquals(null, datastore("datastore-424242"));
        try {
            rmi.autoGenerateProfile("datastore-424242");
            fail("unknown moref");
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No Datastore found"));
        }
        try {
            // An unknown profile name gives this exact message.
            rmi.getClusterListV2(new String[] { "no_such_profile" }, "NFS");
            fail("unknown profile");
        } catch (ApiException e) {
            assertEquals("Profile name is not valid: no_such_profile", e.getMessage());
        }
        try {
            // With no VP address the call must fail on the session, before the empty request is
            // used.
            serviceWithVp(null).createVVOLDatastore(new CreateDataStoreRequest(), vc);
            fail("no VP");
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to establish session with VP server"));
        }
        try {
            // The address given here is expected to be unreachable, and it must appear in the
            // message.
            serviceWithVp("127.0.0.1:9").getScheduleName(SVM, CLUSTER);
            fail("VP not reachable");
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not send Message to VP at 127.0.0.1:9"));
        }
    }
}
