package com.soltevo.kamino.server.duplicator;

import static com.soltevo.kamino.PluginHarness.find;
import static com.soltevo.kamino.PluginHarness.moref;
import static com.soltevo.kamino.PluginHarness.zapi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningLimits;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.CloningModel;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.RedeployClones;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rapid clones of a template on ctrl1's NFS datastore, through the plug-in's RMI service. */
public class CloningJobsTest {
    /**
     * Set in start() and shared by every test and static helper.
     */
    private static KaminoApiService service;

    @BeforeClass
    public static void start() throws Exception {
        CloneFixture.start();
        service = PluginHarness.service();
    }

    /**
     * Depth-first, pre-order search by name. A null child list counts as empty, and null is
     * returned when no item in the tree has the name.
     */
    private static InventoryItem item(InventoryItem i, String name) {
        if (name.equals(i.getName())) {
            return i;
        }
        for (InventoryItem c : i.getChildren() == null ? new ArrayList<InventoryItem>() : i.getChildren()) {
            InventoryItem f = item(c, name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The wizard's model for cloning vm into the given names on nfs_ds1 of DC0_H0. */
    static CloningModel wizard(VirtualMachine vm, String... names) throws Exception {
        String mo = moref(vm);
        CloningModel m = service.getCloningModel(PluginHarness.session(mo), mo);
        InventoryItem root = service.getDestinationHostDetail(PluginHarness.session(mo), mo);
        InventoryItem host = item(root, "DC0_H0");
        Datastore ds = null;
        // Keeps the last offered datastore named nfs_ds1. The assertion fails the test when none
        // is offered for DC0_H0.
        for (Datastore d : service.getDatastoresForVMCloning(PluginHarness.session(mo), mo, PluginHarness.CTRL1, root, host)) {
            ds = CloneFixture.DS.equals(d.getName()) ? d : ds;
        }
        assertNotNull("nfs_ds1 offered", ds);
        m.setDestination(host);
        m.setControllerID(PluginHarness.CTRL1);
        m.setDatastore(ds);
        // The clone count follows the names given, so an empty name list yields a model asking for
        // zero clones, as refusesZeroClones relies on.
        m.setNumberOfClones(names.length);
        m.setNewCloneNames(names);
        // Keeps the source's disk format and sets neither a connection broker nor a customization
        // spec.
        m.setDiskFormat("SAME");
        m.setConnectionBrokerType("none");
        m.setCustSpecification("none");
        return m;
    }

    static String diskFile(VirtualMachine vm) {
        // Returns the backing file of the first virtual disk, as a datastore path. The cast holds
        // for the flat disks these tests create; a VM with no disk gives null.
        for (VirtualDevice d : vm.getConfig().getHardware().getDevice()) {
            if (d instanceof VirtualDisk) {
                return ((VirtualDiskFlatVer2BackingInfo) d.getBacking()).getFileName();
            }
        }
        return null;
    }

    /** The last vCenter task on the template. */
    static TaskInfo lastTask(VirtualMachine vm) throws Exception {
        // Scans vCenter's recent tasks for those whose entity moref value is this VM's and keeps
        // the latest by queue time. Because of >=, a later entry in the list wins a tie; null is
        // returned if none match.
        TaskInfo last = null;
        for (Task t : CloneFixture.vc.getTaskManager().getRecentTasks()) {
            TaskInfo ti = t.getTaskInfo();
            if (ti.getEntity() != null && ti.getEntity().get_value().equals(vm.getMOR().get_value())
                    && (last == null || ti.getQueueTime().compareTo(last.getQueueTime()) >= 0)) {
                last = ti;
            }
        }
        return last;
    }

    /** The wizard's look-ups, then three clones: file clones on ctrl1, VMs in the vCenter, baseline and CSV kept. */
    @Test
    public void clonesATemplateOnNfs() throws Exception {
        VirtualMachine vm = CloneFixture.template("r10t" + System.nanoTime() % 100000);
        String n = vm.getName();
        String mo = moref(vm);
        CloningModel m = wizard(vm, n + "a", n + "b", n + "c");
        assertEquals(n, m.getVirtualMachine().getName());
        // The template's partition starts at sector 2048, which the model must report as aligned.
        assertTrue(m.isAligned());
        ProvisioningTargetController vs1 = null;
        for (ProvisioningTargetController c : service.getControllersForVMCloning(PluginHarness.session(mo), mo)) {
            vs1 = PluginHarness.VS1.equals(c.getId()) ? c : vs1;
        }
        // vs1 lacks FCP only: its iSCSI result is its own
        assertFalse(String.valueOf(vs1.getCloningErrors()), String.valueOf(vs1.getCloningErrors().get("iscsierror")).contains("FCP"));
        // Limits are requested for the chosen host and the template's hardware level. With 100
        // available ports the clone limit must come back as exactly 100, and the template's own
        // name must be among the existing VM names.
        CloningLimits in = new CloningLimits();
        in.setInventoryItem(m.getDestination());
        in.setVmHardwareVersion(m.getVirtualMachine().getHardwareVersion());
        in.setVmMaxAvailablePorts(100);
        CloningLimits limits = service.getCloningLimits(PluginHarness.session(mo), in);
        assertTrue(limits.getMaxProcessor() > 0 && limits.getMaxProcessor() < Integer.MAX_VALUE);
        assertEquals(100, limits.getMaxClones());
        assertTrue("existing names are reported", Arrays.asList(limits.getExistingVMNames()).contains(n));
        assertTrue(service.checkDatastoreSpace(PluginHarness.session(mo), mo, m));

        service.createClones(PluginHarness.session(mo), mo, m);

        // The template's flat file on ctrl1, the reference each clone is compared with.
        String flat = "/vol/nfs_ds1/" + n + "/" + n + "-flat.vmdk";
        for (String c : m.getNewCloneNames()) {
            VirtualMachine clone = (VirtualMachine) find("VirtualMachine", c);
            assertNotNull(c, clone);
            // The clone's disk is expected at a datastore path with no space after the bracket;
            // the template's path, checked in the snapshot test, has one.
            assertEquals("[nfs_ds1]" + c + "/" + c + ".vmdk", diskFile(clone));
            String cflat = "/vol/nfs_ds1/" + c + "/" + c + "-flat.vmdk";
            // 512 bytes at 1048576 are the NTFS boot sector at sector 2048, so equal reads show
            // the clone carries the template's data.
            assertEquals(CloneFixture.read(flat, 1048576, 512), CloneFixture.read(cflat, 1048576, 512));
            assertTrue(CloneFixture.read("/vol/nfs_ds1/" + c + "/" + c + ".vmdk", 0, 4096).length() > 0);
        }
        // The cloning task is recorded against the template, so the template's latest task must
        // have succeeded.
        assertEquals(TaskInfoState.success, lastTask(vm).getState());
        assertTrue(new File(PluginHarness.dataDir(), "baselines.ser").isFile());
        boolean listed = false;
        // Passes if any CSV in the exports directory names the second clone in quotes.
        for (File csv : new File(PluginHarness.dataDir(), "exports").listFiles()) {
            listed |= new String(Files.readAllBytes(csv.toPath())).contains("\"" + n + "b\"");
        }
        assertTrue("clones written to the CSV", listed);
    }

    /** No clone names: the cloner refuses, the call fails and so does its vCenter task; nothing is made. */
    @Test
    public void refusesZeroClones() throws Exception {
        VirtualMachine vm = CloneFixture.template("r10z" + System.nanoTime() % 100000);
        // No names given, so the model asks for zero clones.
        CloningModel m = wizard(vm);
        try {
            service.createClones(PluginHarness.session(moref(vm)), moref(vm), m);
            fail("no clones to make");
        } catch (ApiException e) {
            // the cloner's failure reaches the caller
        }
        // Besides the exception, the failure must show on the template's vCenter task.
        assertEquals(TaskInfoState.error, lastTask(vm).getState());
        // A model must still be built afterwards for a seeded VM the template did not come from.
        String vm0 = moref(find("VirtualMachine", "DC0_H0_VM0")); // a seeded VM, at the stand-in's default hardware level
        assertNotNull(service.getCloningModel(PluginHarness.session(vm0), vm0));
    }

    /** Two clones of vm through the plug-in: its task succeeds and both exist; then they are destroyed. */
    private static void clonesTwiceThenDestroysThem(VirtualMachine vm) throws Exception {
        String n = vm.getName();
        // Makes two clones, waits for each clone's destroy task, and leaves only the source VM.
        CloningModel m = wizard(vm, n + "a", n + "b");
        service.createClones(PluginHarness.session(moref(vm)), moref(vm), m);
        assertEquals(TaskInfoState.success, lastTask(vm).getState());
        for (String c : m.getNewCloneNames()) {
            VirtualMachine clone = (VirtualMachine) find("VirtualMachine", c);
            assertNotNull(c, clone);
            clone.destroy_Task().waitForTask();
        }
    }

    /** A powered-on source takes the native (vCenter) clone path for its first copy; the clones are made. */
    @Test
    public void clonesAPoweredOnSourceNatively() throws Exception {
        VirtualMachine vm = CloneFixture.template("r10p" + System.nanoTime() % 100000);
        // Powering on first sends the first copy down the native path; the VM is powered off again
        // at the end.
        Task on = vm.powerOnVM_Task(null);
        on.waitForTask();
        clonesTwiceThenDestroysThem(vm);
        vm.powerOffVM_Task().waitForTask();
    }

    /** A source with a snapshot takes the native clone path too; no temporary clone is left behind. */
    @Test
    public void clonesASourceWithSnapshotsNatively() throws Exception {
        VirtualMachine vm = CloneFixture.template("r10s" + System.nanoTime() % 100000);
        // A snapshot also forces the native path; all snapshots are removed at the end.
        assertEquals(Task.SUCCESS, vm.createSnapshot_Task("s1", null, false, false).waitForTask());
        clonesTwiceThenDestroysThem(vm);
        String n = vm.getName();
        // Any VM in the inventory whose name starts with ntap_rcu counts as a leftover temporary
        // clone.
        for (ManagedEntity e : new InventoryNavigator(CloneFixture.vc.getRootFolder()).searchManagedEntities("VirtualMachine")) {
            assertFalse("temporary clone left: " + e.getName(), e.getName().startsWith("ntap_rcu"));
        }
        // The source's disk still points to its own descriptor after cloning.
        assertEquals("[nfs_ds1] " + n + "/" + n + ".vmdk", diskFile(vm));
        vm.removeAllSnapshots_Task().waitForTask();
    }

    /** The baseline and its clones are listed; a redeploy gives a clone the baseline's disk again. */
    @Test
    public void redeploysClonesFromTheBaseline() throws Exception {
        VirtualMachine vm = CloneFixture.template("r11t" + System.nanoTime() % 100000);
        String n = vm.getName();
        String mo = moref(vm);
        CloningModel m = wizard(vm, n + "a", n + "b");
        service.createClones(PluginHarness.session(mo), mo, m);

        boolean listed = false;
        // The template must appear, by moref, among the listed baselines.
        for (com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine b : service.getVirtualMachines(PluginHarness.session(mo))) {
            listed |= mo.equals(b.getMoref());
        }
        assertTrue("baseline listed", listed);
        // Clones of the baseline are looked up by the template's instance UUID and UUID; both
        // clone names must be among them.
        List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine> clones = service.getVirtualMachinesFromBaseline(
                PluginHarness.session(mo), mo, m.getVirtualMachine().getInstanceUuid(), m.getVirtualMachine().getUuid());
        List<String> names = new ArrayList<String>();
        for (com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine c : clones) {
            names.add(c.getName());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList(n + "a", n + "b")));

        String cflat = "/vol/nfs_ds1/" + n + "a/" + n + "a-flat.vmdk";
        // Overwrites the first four bytes of clone a's boot sector so the redeploy has a change to
        // undo.
        CloneFixture.write(cflat, 1048576, new byte[] { 9, 9, 9, 9 });
        RedeployClones r = new RedeployClones();
        r.setMoref(mo);
        // Redeploys only clone a, keeping its current settings.
        r.setUseCurrentSettings(true);
        List<com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine> one = new ArrayList<>();
        for (com.soltevo.nvpf.api.model.virtualmachine.VirtualMachine c : clones) {
            if ((n + "a").equals(c.getName())) {
                one.add(c);
            }
        }
        r.setClones(one);
        service.redeployClones(PluginHarness.session(mo), r);
        // After the redeploy, clone a's boot sector again equals the template's, and its flat file
        // still exists on ctrl1.
        assertEquals(CloneFixture.read("/vol/nfs_ds1/" + n + "/" + n + "-flat.vmdk", 1048576, 512),
                CloneFixture.read(cflat, 1048576, 512));
        assertNotNull(zapi("file-get-file-info", "path", cflat));
    }
}
