package com.soltevo.kamino.server;

import static org.junit.Assert.assertEquals;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.List;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The web service creates FlexVols for a vVol container on the clustered controller's vserver svm1. */
public class FlexVolForContainerTest {

    @BeforeClass
    public static void start() throws Exception {
        PluginHarness.start();
    }

    @Test
    public void createsFlexVolOnTheVserver() throws Exception {
        // The suffix is `nanoTime % 100000`, for example `w6_48213`, which keeps names from
        // earlier runs from colliding.
        String profile = "w6_" + System.nanoTime() % 100000;
        StorageCapabilityProfile p = new StorageCapabilityProfile();
        p.setName(profile);
        CapabilityProfileDataTuple t = new CapabilityProfileDataTuple();
        t.setProtocol("NFS");
        p.setCapabilities(t);
        // The profile must exist before the datastore spec names it as its policy.
        PluginHarness.service().createStorageCapabilityProfile(p);
        Controller cl1 = new Controller();
        cl1.setIpAddress("127.0.0.4");
        cl1.setUsername("admin");
        cl1.setPassword("cl-secret");
        // The cluster controller is added before the request, which then targets the vserver's own
        // address and credentials.
        PluginHarness.service().addController(cl1, PluginHarness.session(null));

        ServiceInstance si = new ServiceInstance(new URL(PluginHarness.VCENTER_URL), PluginHarness.VCENTER_USER,
                PluginHarness.VCENTER_PASSWORD, true);
        ManagedObjectReference mor = new InventoryNavigator(si.getRootFolder())
                .searchManagedEntity("ClusterComputeResource", "DC0_C0").getMOR();
        // The moref is sent as `type:value`, for example `ClusterComputeResource:<value>`.
        String cluster = mor.getType() + ":" + mor.getVal();
        ControllerSpec c = new ControllerSpec();
        c.setControllerId("8c3e5a10-4f2b-4d6e-9b1a-2c3d4e5f6a71");
        c.setIpAddress("127.0.0.5");
        c.setPort(80);
        c.setUsername("vsadmin");
        c.setPassword("svm-secret");
        DatastoreSpec ds = new DatastoreSpec();
        ds.setController(c);
        ds.setProtocol(DatastoreProtocol.NFS);
        ds.setPolicy(profile);
        ds.setTargetMor(cluster);
        // The volume name uses the same time-based suffix, so each run creates a new volume.
        ds.setGoldVolume("w6vol_" + System.nanoTime() % 100000);
        ds.setContainerName("n1_aggr1");
        ds.setSizeInMB(2048L);
        ds.setThinProvision(true);
        // The call takes a list of specs; an empty string result is asserted.
        assertEquals("", PluginHarness.api().createFlexVolForStorageContainer(List.of(ds), PluginHarness.request()));

        NaServer s = new NaServer("127.0.0.5");
        s.setAdminUser("vsadmin", "svm-secret");
        NaElement in = new NaElement("volume-list-info");
        in.addNewChild("volume", ds.getGoldVolume());
        // The first entry of `volumes` is taken, so the query must return the named volume.
        NaElement vol = s.invokeElem(in).getChildByName("volumes").getChildren().get(0);
        assertEquals("n1_aggr1", vol.getChildContent("containing-aggregate"));
        // The size is compared in bytes with a 64 MiB tolerance: 2048 MiB is 2147483648 bytes, and
        // the tolerance is 67108864.
        assertEquals(2048L * 1024 * 1024, Long.parseLong(vol.getChildContent("size-total")), 64L * 1024 * 1024);
        // The profile is deleted at the end; the controller and the volume are left as they are.
        PluginHarness.service().deleteStorageCapabilityProfile(profile);
    }
}
