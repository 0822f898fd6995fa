/*
 * Exercises the plug-in's datastore service from end to end. Each test provisions through the same
 * sequence the wizard uses: open a VMware task, pass its moref in the spec, create, then close the
 * task at 100 percent. The results are checked on both sides: on the controller through raw ZAPI
 * calls (volume, lun) and in the VMware inventory through find. Names carry RUN because the
 * controllers keep what earlier runs made, so each run needs fresh names. Beyond creation, the
 * tests cover resize, mounting on a second host, dedupe, forced delete, the wizard's pre-checks
 * and the filtering of vservers by Kerberos.
 */
package com.soltevo.kamino.server.rmi;

import static com.soltevo.kamino.PluginHarness.find;
import static com.soltevo.kamino.PluginHarness.moref;
import static com.soltevo.kamino.PluginHarness.zapi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.datastore.ResizeDatastoreInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningDatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningMessage;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetControllerDetail;
import com.soltevo.nvpf.api.model.exception.MountTraditionalDatastoreResponse;
import com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum;
import com.soltevo.nvpf.api.model.storagesystem.DedupeData;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import netapp.manage.NaElement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Datastores on the 7-mode controller stand-in, through the plug-in's RMI service. */
public class DatastoreServiceTest {
    /**
     * Set once in start and shared by every test.
     */
    private static KaminoApiService service;
    /**
     * Moref of host DC0_H0, the default target of every create.
     */
    private static String host;
    /** Names of this run: the stand-ins keep what earlier runs made. */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000L, 36);

    /**
     * The harness is started before its service is read and before DC0_H0 is looked up.
     */
    @BeforeClass
    public static void start() throws Exception {
        PluginHarness.start();
        service = PluginHarness.service();
        host = moref(find("HostSystem", "DC0_H0"));
    }




    /**
     * Takes the first entry the volume listing returns. It throws for a volume that is absent, and
     * destroysAnNfsDatastoreWithItsVm relies on that to show a volume is gone.
     */
    static NaElement volume(String name) throws Exception {
        return zapi("volume-list-info", "volume", name).getChildByName("volumes").getChildren().get(0);
    }

    /**
     * Dedupe counts as on only when the volume has a sis element whose first child's state is
     * enabled; a volume with no sis element reads as off.
     */
    static boolean dedupe(String vol) throws Exception {
        NaElement sis = volume(vol).getChildByName("sis");
        return sis != null && "enabled".equals(sis.getChildren().get(0).getChildContent("state"));
    }

    /** Creates a datastore of the given protocol on ctrl1 for DC0_H0, as the wizard does; returns its moref. */
    static String create(String name, String protocol, String container, long sizeMB) throws Exception {
        // The name must come back unchanged; a suffixed name would mean a clash, which this helper
        // does not accept.
        assertEquals(name, provision(name, protocol, container, sizeMB));
        return moref(find("Datastore", name));
    }

    /** The wizard's create; returns the name the plug-in gave the datastore. */
    static String provision(String name, String protocol, String container, long sizeMB) throws Exception {
        // Targets ctrl1 unless a controller is given.
        return provision(PluginHarness.CTRL1, name, protocol, container, sizeMB);
    }

    static String provision(String controller, String name, String protocol, String container, long sizeMB) throws Exception {
        // The task is made first, because the spec carries its moref.
        String task = service.createDatastoreCreateTask(host, PluginHarness.session(host));
        ProvisioningDatastoreSpec pds = new ProvisioningDatastoreSpec();
        pds.setDatastoreName(name);
        pds.setDatastoreProtocol(protocol);
        // NFS gives an NFS datastore, and every other protocol (ISCSI, FCP) gives VMFS.
        pds.setDatastoreType(protocol.equals("NFS") ? "NFS" : "VMFS");
        pds.setTargetMor(host);
        pds.setContainerName(container);
        // The size is in MB; the tests check it on the controller as MB shifted left by 20, so
        // 2048 MB is 2147483648 bytes.
        pds.setSizeInMB(sizeMB);
        pds.setThinProvision(true);
        pds.setVmwareTaskMoref(task);
        // Returns the name the plug-in actually used, which carries a suffix when the asked name
        // was taken.
        String created = service.createDatastore(controller, pds, PluginHarness.session(host));
        // Closes the task at 100 percent once the create has returned.
        service.updateVmwareTask(task, PluginHarness.session(host), 100, null);
        return created;
    }

    /**
     * An NFS datastore: a volume in aggr1, exported, mounted on DC0_H0; a create on an unknown
     * controller before it fails and leaves no provisioning marked as running.
     */
    @Test
    public void createsAnNfsDatastore() throws Exception {
        // A name unique to this run and to this test.
        String name = "dsnfs_" + RUN + "_r4";
        try {
            // The unknown controller is tried first with the same name, so the create that follows
            // also shows that the refused attempt left nothing that blocks it.
            provision("unknown", name, "NFS", "aggr1", 2048);
            fail("unknown controller");
        } catch (ApiException e) {
            // refused before anything is made
        }
        String ds = create(name, "NFS", "aggr1", 2048);
        assertNotNull(ds);
        // 2048 MB is 2048 << 20 = 2147483648 bytes; the volume's size-total is compared as text.
        assertEquals(String.valueOf(2048L << 20), volume(name).getChildContent("size-total"));
        Datastore d = (Datastore) find("Datastore", name);
        assertEquals("NFS", d.getSummary().getType());
        assertEquals(2048L << 20, d.getSummary().getCapacity());
        // So far, only DC0_H0 mounts it.
        assertEquals(1, d.getHost().length);
    }

    /** Growing an NFS datastore grows its volume; a size the controller refuses is reported. */
    @Test
    public void resizesAnNfsDatastore() throws Exception {
        String name = "dsnfs_" + RUN + "_r6";
        String ds = create(name, "NFS", "aggr1", 1024);
        // The resize info must name the controller the datastore lives on.
        ResizeDatastoreInfo info = service.getDatastoreResizeInfo(ds, PluginHarness.session(ds));
        assertEquals(PluginHarness.CTRL1, info.getControllerId());
        // Grows 1024 MB to 3072 MB, which the volume must show as 3072 << 20 bytes.
        service.resizeDatastoreForNFS(ds, PluginHarness.CTRL1, 3072, null, PluginHarness.session(ds));
        assertEquals(String.valueOf(3072L << 20), volume(name).getChildContent("size-total"));
        try {
            // 0 MB must be refused, and the catch checks that the volume kept its 3072 MB.
            service.resizeDatastoreForNFS(ds, PluginHarness.CTRL1, 0, null, PluginHarness.session(ds));
            fail("resized to 0 MB");
        } catch (ApiException e) {
            assertEquals(String.valueOf(3072L << 20), volume(name).getChildContent("size-total"));
        }
        // The datastore's capacity must follow the volume's new size.
        assertEquals(3072L << 20, ((Datastore) find("Datastore", name)).getSummary().getCapacity());
        // A forced delete removes this test's datastore.
        service.deleteTradDatastore(ds, PluginHarness.session(ds), true, PluginHarness.CTRL1);
    }

    /** The details of a datastore name its controller (ctrl1), volume and protocol. */
    static void details(String ds, String volume, String protocol) throws Exception {
        // One moref asked for, so the single detail returned is taken.
        com.soltevo.nvpf.api.model.datastore.Datastore d =
                service.getDatastoresDetails(List.of(ds), PluginHarness.session(ds)).get(0);
        // Comparing lists checks all three fields in one assertion and shows all three on a
        // failure.
        assertEquals(Arrays.asList(PluginHarness.CTRL1, volume, protocol),
                Arrays.asList(d.getControllerId(), d.getContainerName(), d.getProtocol()));
    }

    /** The LUN of ctrl1 whose path ends with name. */
    static NaElement lun(String name) throws Exception {
        // Scans every LUN; null when none ends with /name, which the checks after the delete rely
        // on.
        for (NaElement l : zapi("lun-list-info").getChildByName("luns").getChildren()) {
            if (l.getChildContent("path").endsWith("/" + name)) {
                return l;
            }
        }
        return null;
    }

    /** An iSCSI VMFS datastore: a LUN mapped to the host's igroup, mounted elsewhere, grown, destroyed. */
    @Test
    public void createsMountsResizesAndDestroysAVmfsDatastore() throws Exception {
        String name = "dsvmfs_" + RUN;
        // The LUN needs a volume, so one of 8 GB is made directly on the controller, with room for
        // the 1024 MB LUN to grow to 3072 MB.
        zapi("volume-create", "volume", "lunvol_" + RUN, "containing-aggr-name", "aggr1", "size", "8g");
        String ds = create(name, "ISCSI", "lunvol_" + RUN, 1024);
        NaElement lun = lun(name);
        assertNotNull(zapi("lun-list-info").toString(), lun);
        // The create must have mapped the LUN.
        assertEquals("true", lun.getChildContent("mapped"));
        String iqn = null;
        // Takes the iSCSI name of DC0_H0's iSCSI adapter; if there are several, the last one wins.
        for (HostHostBusAdapter a : ((HostSystem) find("HostSystem", "DC0_H0")).getConfig().getStorageDevice().getHostBusAdapter()) {
            if (a instanceof HostInternetScsiHba) {
                iqn = ((HostInternetScsiHba) a).getIScsiName();
            }
        }
        // The igroup listing must hold the iqn as the whole text of an element, hence the angle
        // brackets around it.
        assertTrue(zapi("igroup-list-info").toString().contains(">" + iqn + "<"));
        Datastore d = (Datastore) find("Datastore", name);
        assertEquals("VMFS", d.getSummary().getType());
        // The datastore's capacity equals the LUN's size in bytes as the controller reports it.
        assertEquals(Long.parseLong(lun.getChildContent("size")), d.getSummary().getCapacity());
        details(ds, "lunvol_" + RUN, "ISCSI");

        String other = moref(find("HostSystem", "DC0_C0_H1"));
        com.soltevo.nvpf.api.model.datastore.Datastore mine = null;
        // Keeps the last entry with this datastore's name; mine stays null if DC0_C0_H1 is not
        // offered it.
        for (com.soltevo.nvpf.api.model.datastore.Datastore m : service.getMountableDatastores(other,
                PluginHarness.session(other))) {
            mine = name.equals(m.getName()) ? m : mine;
        }
        assertNotNull(mine);
        MountTraditionalDatastoreResponse r = service.mountDatastores(other, List.of(mine), PluginHarness.session(other));
        // If any mount failed, the assertion message shows the failure reasons.
        assertFalse(String.valueOf(r.getFailedDatastoresWithReason()), r.isAtleastOneDatastoreMountFailed());
        // Now mounted on both hosts.
        assertEquals(2, ((Datastore) find("Datastore", name)).getHost().length);

        // Grows to 3072 MB; the LUN may end up larger, so only a lower bound of 3072 << 20 bytes
        // is asserted, and the capacity must match whatever size the LUN has.
        service.resizeDatastoreForVMFS(ds, PluginHarness.CTRL1, 3072, PluginHarness.session(ds));
        assertEquals(Long.parseLong(lun(name).getChildContent("size")),
                ((Datastore) find("Datastore", name)).getSummary().getCapacity());
        assertTrue(lun(name).getChildContent("size"), Long.parseLong(lun(name).getChildContent("size")) >= 3072L << 20);

        service.deleteTradDatastore(ds, PluginHarness.session(ds), true, PluginHarness.CTRL1);
        assertNull(find("Datastore", name));
        // The forced delete takes the LUN with the datastore.
        assertNull(lun(name));
        // The volume made by hand is taken offline first, then destroyed.
        zapi("volume-offline", "name", "lunvol_" + RUN);
        zapi("volume-destroy", "name", "lunvol_" + RUN);
    }

    /** Dedupe off, then on, for a datastore's volume. */
    @Test
    public void switchesDedupe() throws Exception {
        String name = "dsnfs_" + RUN + "_r8";
        String ds = create(name, "NFS", "aggr1", 1024);
        DedupeData off = new DedupeData();
        off.setDedupenabled("false");
        // Off and then on, each read from the controller's sis state, so the test holds whatever
        // state a new volume starts with.
        service.updateDedupeOnDataStore(ds, off, PluginHarness.session(ds));
        assertFalse(dedupe(name));
        DedupeData on = new DedupeData();
        on.setDedupenabled("true");
        service.updateDedupeOnDataStore(ds, on, PluginHarness.session(ds));
        assertTrue(dedupe(name));
    }

    /** An existing NFS datastore is mounted on another host. */
    @Test
    public void mountsOnAnotherHost() throws Exception {
        String name = "dsnfs_" + RUN + "_r5";
        String ds = create(name, "NFS", "aggr1", 1024);
        String other = moref(find("HostSystem", "DC0_C0_H1"));
        List<com.soltevo.nvpf.api.model.datastore.Datastore> mountable = service.getMountableDatastores(other,
                PluginHarness.session(other));
        com.soltevo.nvpf.api.model.datastore.Datastore mine = null;
        for (com.soltevo.nvpf.api.model.datastore.Datastore d : mountable) {
            if (name.equals(d.getName())) {
                mine = d;
            }
        }
        assertNotNull(String.valueOf(mountable), mine);
        MountTraditionalDatastoreResponse r = service.mountDatastores(other, List.of(mine), PluginHarness.session(other));
        assertFalse(String.valueOf(r.getFailedDatastoresWithReason()), r.isAtleastOneDatastoreMountFailed());
        assertEquals(2, ((Datastore) find("Datastore", name)).getHost().length);
        // getFirstHostOfDatastore answers the moref value without its type, so the prefix is added
        // before comparing with host.
        assertEquals(host, "HostSystem:" + service.getFirstHostOfDatastore(PluginHarness.session(ds), ds));
        details(ds, name, "NFS");
    }

    /** A datastore holding a VM is destroyed only with force; then the VM, the mount and the volume go. */
    @Test
    public void destroysAnNfsDatastoreWithItsVm() throws Exception {
        String name = "dsnfs_" + RUN + "_r7";
        String ds = create(name, "NFS", "aggr1", 1024);
        HostSystem h = (HostSystem) find("HostSystem", "DC0_H0");
        // A minimal VM spec; the path [name] puts its files on the new datastore.
        VirtualMachineConfigSpec vm = new VirtualMachineConfigSpec();
        vm.setName("vm_" + name);
        vm.setGuestId("otherGuest");
        vm.setMemoryMB(64L);
        vm.setNumCPUs(1);
        VirtualMachineFileInfo files = new VirtualMachineFileInfo();
        files.setVmPathName("[" + name + "]");
        vm.setFiles(files);
        Task t = ((Datacenter) find("Datacenter", "DC0")).getVmFolder().createVM_Task(vm,
                ((ComputeResource) h.getParent()).getResourcePool(), h);
        // The task is waited for, so the VM exists before the delete is tried.
        assertEquals("success", t.waitForTask());
        try {
            // Without force, the delete must throw, and the datastore must still be found
            // afterwards.
            service.deleteTradDatastore(ds, PluginHarness.session(ds), false, PluginHarness.CTRL1);
            fail("destroyed with a VM on it");
        } catch (ApiException expected) {
            assertNotNull(find("Datastore", name));
        }
        // With force, the datastore, the VM on it and its volume must all go.
        service.deleteTradDatastore(ds, PluginHarness.session(ds), true, PluginHarness.CTRL1);
        assertNull(find("Datastore", name));
        assertNull(find("VirtualMachine", "vm_" + name));
        try {
            volume(name);
            fail("volume still there");
        } catch (Exception expected) {
            // gone from the controller
        }
    }

    /**
     * Finds a controller by id in a linear search; null if it is absent.
     */
    static ProvisioningTargetController target(List<ProvisioningTargetController> list, String id) {
        for (ProvisioningTargetController c : list) {
            if (id.equals(c.getId())) {
                return c;
            }
        }
        return null;
    }

    /** The pre-checks of the wizard: targets, target detail, licences, name clash, autogrow. */
    @Test
    public void answersThePreChecks() throws Exception {
        ProvisioningTargetController c = target(service.getProvisionableControllers("NFS", "NFS", false),
                PluginHarness.CTRL1);
        // The message shows ctrl1's errors, or null when ctrl1 is not listed at all.
        assertTrue(String.valueOf(c == null ? null : c.getErrors()), c != null && c.isProvisionable());
        ProvisioningTargetControllerDetail d = service.getProvisioningTargetControllerDetail(PluginHarness.CTRL1, null,
                host, "NFS", "NFS", true, PluginHarness.session(host));
        // aggr1 must be among the aggregates offered.
        assertTrue(d.getAggregates().stream().anyMatch(a -> "aggr1".equals(a.getName())));
        Map<String, List<ProvisioningMessage>> licences = service.getLicensingErrors(PluginHarness.session(host), host);
        // A missing key counts as no NFS licensing errors for the host.
        assertTrue(String.valueOf(licences), licences.getOrDefault("hostWithNFSLicensingErrors", List.of()).isEmpty());
        // LocalDS_0 is a name already in use, while the name tagged with RUN is fresh.
        assertTrue(service.checkDatastoreNameExists("LocalDS_0", host, PluginHarness.session(host)));
        assertFalse(service.checkDatastoreNameExists("free_" + RUN, host, PluginHarness.session(host)));
        assertNotNull(service.getAutoGrowMode());
    }

    /** The data vserver vs1 is not licensed for FCP, so it is no target for an FCP datastore. */
    @Test
    public void refusesAnUnlicensedProtocol() throws Exception {
        ProvisioningTargetController vs1 = target(service.getProvisionableControllers("VMFS", "FCP", false),
                PluginHarness.VS1);
        assertNotNull(vs1);
        // vs1 is listed, yet it is not provisionable and names at least one error.
        assertFalse(vs1.isProvisionable());
        assertFalse(vs1.getErrors().isEmpty());
    }

    /** A datastore name already taken gets a suffix, and autogrow is set on the new volume; a size below the minimum is refused. */
    @Test
    public void suffixesATakenNameAndRefusesATooSmallSize() throws Exception {
        String name = "dsnfs_" + RUN + "_twice";
        create(name, "NFS", "aggr1", 1024);
        // A second create with the same name gets the 01 suffix, and autogrow must be on for that
        // volume.
        assertEquals(name + "01", provision(name, "NFS", "aggr1", 1024));
        assertEquals("true", zapi("volume-autosize-get", "volume", name + "01").getChildContent("is-enabled"));
        try {
            // 1 MB is below the minimum, so the create must be refused.
            create("dsnfs_" + RUN + "_small", "NFS", "aggr1", 1);
            fail("too small");
        } catch (ApiException expected) {
            // refused
        }
    }

    /** Of a cluster's vservers, only those with a Kerberos-enabled NFS interface (vs1) stay. */
    @Test
    public void keepsKerberosEnabledVservers() throws Exception {
        ProvisioningTargetController cluster = new ProvisioningTargetController();
        // A cluster with two vservers, vs1 and one without a Kerberos interface; only the cluster
        // carries a login.
        cluster.setId("cluster-at-vs1");
        cluster.setIpAddress("127.0.0.3");
        cluster.setUsername("vsadmin");
        cluster.setPassword("vs-secret");
        cluster.setControllerType(ControllerTypeEnum.CLUSTER);
        ProvisioningTargetController vs1 = new ProvisioningTargetController();
        vs1.setId(PluginHarness.VS1);
        ProvisioningTargetController other = new ProvisioningTargetController();
        other.setId("no-kerberos");
        cluster.setChildren(new HashSet<>(List.of(vs1, other)));
        // Filtered for KRB5, the one cluster is kept with vs1 as its only child.
        List<ProvisioningTargetController> kept = service.getKerberosEnabledProvisionableControllers(
                new ArrayList<>(List.of(cluster)), "KRB5");
        assertEquals(1, kept.size());
        assertEquals(1, kept.get(0).getChildren().size());
        assertEquals(PluginHarness.VS1, kept.get(0).getChildren().iterator().next().getId());
    }
}
