/*
 * Tests the web service's look-ups against the vCenter that the harness starts, each checked
 * against what the vim25 client reads directly from that vCenter. The checks cover the vCenter and
 * API versions, morefs by name, a VM's files, a cluster's hosts, VMs linked to a base VM, an
 * address family and a refused login. `start` runs once before any test and fills the shared `api`
 * and `vc` fields. Those fields are then read by every test, and no test changes them.
 */
package com.soltevo.kamino.server;

import static com.soltevo.kamino.PluginHarness.find;
import static com.soltevo.kamino.PluginHarness.moref;
import static com.soltevo.kamino.PluginHarness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.BasicHost;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.spec.RequestSpec;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** vCenter version and look-ups in the vCenter stand-in, API version and address family, through the SOAP client. */
public class ApiLookupTest {
    /**
     * Web service client shared by all tests; set once in `start` and never reassigned.
     */
    private static Api api;
    /**
     * Direct vim25 session to the same vCenter, used to compute expected values independently of
     * `api`.
     */
    private static ServiceInstance vc;

    @BeforeClass
    public static void start() throws Exception {
        // The harness must be started before `api()` and `vcenter()` can hand out the client and
        // the session.
        PluginHarness.start();
        api = PluginHarness.api();
        vc = PluginHarness.vcenter();
    }

    /** The version the vCenter stand-in reports. */
    @Test
    public void vCenterVersion() {
        // The expected value comes from the vCenter's own about-info, so the check holds whatever
        // version the vCenter reports.
        assertEquals(vc.getAboutInfo().getVersion(), api.getVCenterVersion(request()));
    }

    /** Morefs by name, with and without datacenter; the VM's files; the hosts under a cluster. */
    @Test
    public void inventoryLookups() throws Exception {
        RequestSpec r = request();
        VirtualMachine vm = (VirtualMachine) find("VirtualMachine", "DC0_H0_VM0");
        // The moref from `find` and the one from the web service must be the same string for this
        // to pass.
        assertEquals(moref(vm), api.getMoref("VirtualMachine", "DC0_H0_VM0", r));
        assertEquals(moref(find("HostSystem", "DC0_H0")), api.getMorefWithDatacenter("DC0", "HostSystem", "DC0_H0", r));

        // The files are gathered into a set, so their order and any duplicates do not affect the
        // comparison.
        Set<String> files = new HashSet<String>();
        for (VmFileSpec f : api.getVmFiles(moref(vm), r)) {
            files.add(f.getSourcePath());
        }
        // The expected set starts with the config-file entry and then adds one backing file name
        // per virtual disk.
        Set<String> expected = new HashSet<String>(Arrays.asList(VmFileSpec.VM_CONFIG));
        for (VirtualDevice d : vm.getConfig().getHardware().getDevice()) {
            if (d instanceof VirtualDisk) {
                // The cast assumes every disk has flat version-2 backing; any other backing type
                // throws `ClassCastException` and fails the test.
                expected.add(((VirtualDiskFlatVer2BackingInfo) d.getBacking()).getFileName());
            }
        }
        assertEquals(expected, files);

        ClusterComputeResource cluster = (ClusterComputeResource) find("ClusterComputeResource", "DC0_C0");
        Set<String> hosts = new HashSet<String>();
        for (HostSystem h : cluster.getHosts()) {
            hosts.add(moref(h));
        }
        Set<String> found = new HashSet<String>();
        // A cluster moref is passed in, and the result must be exactly the hosts the cluster
        // reports, compared by moref.
        for (BasicHost h : api.getHostsByMoref(r, Arrays.asList(moref(cluster)))) {
            found.add(h.getMoref());
        }
        assertEquals(hosts, found);
    }

    /** The VMs that carry a base VM as their source (as its clones do). */
    @Test
    public void vmsOfABase() throws Exception {
        VirtualMachine base = (VirtualMachine) find("VirtualMachine", "DC0_H0_VM0");
        VirtualMachine clone = (VirtualMachine) find("VirtualMachine", "DC0_H0_VM1");
        CustomFieldsManager fields = vc.getCustomFieldsManager();
        boolean defined = false;
        // `getField()` can return null when no custom fields exist, so an empty array is used in
        // its place to keep the loop safe.
        for (CustomFieldDef d : fields.getField() == null ? new CustomFieldDef[0] : fields.getField()) {
            defined |= "PnC.Source".equals(d.getName());
        }
        // The field definition is added only when it is missing, so repeated runs against the same
        // vCenter do not try to define it twice.
        if (!defined) {
            fields.addCustomFieldDef("PnC.Source", "VirtualMachine", null, null);
        }
        // This links the clone to the base through the base's instance UUID, which `getVms` is
        // expected to follow.
        clone.setCustomValue("PnC.Source", base.getConfig().getInstanceUuid());
        try {
            Set<String> vms = new HashSet<String>();
            for (VmSpec v : api.getVms(moref(base), request())) {
                vms.add(v.getVmMoref());
            }
            // The base must not appear among its own VMs; `vms.toString()` becomes the failure
            // message.
            assertTrue(vms.toString(), vms.contains(moref(clone)) && !vms.contains(moref(base)));
        } finally {
            // Runs in `finally`, so the clone's value is overwritten even when the assertion
            // fails.
            clone.setCustomValue("PnC.Source", "");
        }
    }

    /** An unknown name or datacenter has no moref. */
    @Test
    public void unknownName() {
        RequestSpec r = request();
        assertNull(api.getMoref("VirtualMachine", "no-such-vm", r));
        assertNull(api.getMorefWithDatacenter("no-such-dc", "HostSystem", "DC0_H0", r));
    }

    /** A wrong vCenter password is refused. */
    @Test
    public void refusedLogin() {
        // The request is otherwise the harness default; only the vCenter password is changed.
        RequestSpec r = request();
        r.setVcPassword("wrong");
        try {
            api.getVCenterVersion(r);
            fail("wrong password taken");
        } catch (javax.xml.ws.WebServiceException expected) {
            // The login fault reaches the client as a `WebServiceException`, and the check looks
            // for the fault name in its message.
            assertTrue(expected.getMessage(), expected.getMessage().contains("InvalidLogin"));
        }
        try {
            api.getMoref("VirtualMachine", "DC0_H0_VM0", r);
            fail("wrong password taken");
        } catch (javax.xml.ws.WebServiceException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("InvalidLogin"));
        }
    }

    /** The API version; the address family of ctrl1 (IPv4) and of a controller managed at an IPv6 address. */
    @Test
    public void apiVersionAndInetFamily() throws Exception {
        // The API version is a fixed string, so this must change whenever the service's version
        // changes.
        assertEquals("01_23_2015", api.getAPIVersion());
        assertEquals("IPv4", api.getInetFamilyVersion("127.0.0.2"));
        // ctrl6 of the controller stand-in, managed at the IPv6 form of its loopback address
        ControllerManager cm = ControllerManagerInstance.getInstance().getControllerManager();
        NtapConnectionInfo info = new NtapConnectionInfo("::ffff:7f00:6");
        info.setConnectUserName("root");
        info.setConnectPassword("secret6");
        info.setConnectPort(80);
        // The controller must be registered with the manager before its address can be classified,
        // so it is added here and removed in `finally`.
        NtapController ctrl6 = cm.addConnection(info);
        try {
            assertEquals("IPv6", api.getInetFamilyVersion("::ffff:7f00:6"));
        } finally {
            cm.removeController(ctrl6);
        }
    }
}
