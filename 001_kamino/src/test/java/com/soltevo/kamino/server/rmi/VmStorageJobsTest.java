package com.soltevo.kamino.server.rmi;

import static com.soltevo.kamino.PluginHarness.find;
import static com.soltevo.kamino.PluginHarness.moref;
import static com.soltevo.kamino.PluginHarness.zapi;
import static com.soltevo.kamino.server.duplicator.CloneFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.server.duplicator.CloneFixture;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.storagesystem.QosThroughput;
import com.vmware.vim25.mo.VirtualMachine;

import netapp.manage.NaElement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Space reclaim inside a VM's disk and a QoS cap on its disks, through the RMI service. */
public class VmStorageJobsTest {
    private static KaminoApiService service;
    /** Cluster 200 of the template's NTFS partition: free, but written ("junk"). */
    private static final long FREE = 2048 * 512 + 200 * 4096;
    /** Cluster 4 (the MFT): in use. */
    private static final long USED = 2048 * 512 + 4 * 4096;

    @BeforeClass
    public static void start() throws Exception {
        // The clone fixture is started before the service is fetched, because the tests clone VMs
        // from its template.
        CloneFixture.start();
        service = PluginHarness.service();
    }

    private static String flat(VirtualMachine vm) {
        return "/vol/nfs_ds1/" + vm.getName() + "/" + vm.getName() + "-flat.vmdk";
    }

    /** The free clusters of a VM's NTFS disk are given back (they read as zeros); used ones stay. */
    @Test
    public void reclaimsSpaceOfAVm() throws Exception {
        // The time suffix (at most five digits) keeps VM names apart between runs; the prefix
        // tells the tests apart.
        VirtualMachine vm = CloneFixture.template("r9v" + System.nanoTime() % 100000);
        String mo = moref(vm);
        // The in-use bytes are captured before the reclaim, so the check afterwards proves they
        // were left untouched.
        String used = read(flat(vm), USED, 64);
        // Checks that the service sees the VM first, so a failure here points at lookup rather
        // than at reclaim.
        assertNotNull(service.getVirtualMachineInfo(mo, PluginHarness.session(mo)));
        service.reclaimSpace(mo, PluginHarness.session(mo));
        assertEquals("00000000", read(flat(vm), FREE, 4));
        assertEquals(used, read(flat(vm), USED, 64));
    }

    /** Reclaiming a datastore reclaims in its VMs' disks. */
    @Test
    public void reclaimsSpaceOfADatastore() throws Exception {
        VirtualMachine vm = CloneFixture.template("r9d" + System.nanoTime() % 100000);
        String ds = moref(find("Datastore", CloneFixture.DS));
        assertNotNull(service.getDatastoreReclaimSpaceInfo(ds, PluginHarness.session(ds)));
        service.reclaimSpaceForDatastore(ds, PluginHarness.CTRL1, PluginHarness.session(ds));
        assertEquals("00000000", read(flat(vm), FREE, 4));
    }

    /** A QoS cap on a VM: a policy group on the controller, assigned to the VM's disk files. */
    @Test
    public void capsAVmsDisks() throws Exception {
        VirtualMachine vm = CloneFixture.template("r13v" + System.nanoTime() % 100000);
        String mo = moref(vm);
        QosThroughput cap = new QosThroughput();
        cap.setValue(500);
        cap.setUnitStr("IOPS");
        service.setVMQos(PluginHarness.session(mo), mo, cap);
        String policy = null;
        for (NaElement w : zapi("qos-workload-get-iter").getChildByName("attributes-list").getChildren()) {
            // Every disk file lives under the VM's folder. The last matching workload wins.
            if (w.getChildContent("file").startsWith(vm.getName() + "/")) {
                policy = w.getChildContent("policy-group");
            }
        }
        assertNotNull("disk assigned to a policy", policy);
        boolean capped = false;
        for (NaElement p : zapi("qos-policy-group-get-iter").getChildByName("attributes-list").getChildren()) {
            // startsWith also matches when text follows the number in the controller's answer.
            capped |= policy.equals(p.getChildContent("policy-group")) && p.getChildContent("max-throughput").startsWith("500");
        }
        assertTrue("policy of 500 IOPS", capped);
    }
}
