/*
 * Runs the web service's datastore calls end to end against a controller and checks each result
 * from two sides. The controller side is checked through ZAPI listings (volume(), zapi), and the
 * inventory side through find and moref. Each test builds a DatastoreSpec with spec(), calls the
 * shared api with request(), and then reads back sizes, mappings or dedupe state. Names carry RUN
 * so that repeated runs against the same controller do not clash with leftovers.
 */
package com.soltevo.kamino.server;

import static com.soltevo.kamino.PluginHarness.find;
import static com.soltevo.kamino.PluginHarness.moref;
import static com.soltevo.kamino.PluginHarness.request;
import static com.soltevo.kamino.PluginHarness.zapi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.HostToInititatorMapping;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.vmware.vim25.mo.Datastore;

import java.util.Collections;
import java.util.List;

import netapp.manage.NaElement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Datastores on the 7-mode controller stand-in, through the web service. */
public class DatastoreApiTest {
    private static Api api;
    /**
     * Milliseconds modulo 1,000,000 give at most four base-36 digits, since 36^4 exceeds 999,999,
     * and the values cycle every 1,000 seconds.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000L, 36);

    @BeforeClass
    public static void start() throws Exception {
        // The harness must be started before api() is read; every test uses the api set here.
        PluginHarness.start();
        api = PluginHarness.api();
    }




    static NaElement volume(String name) throws Exception {
        // Takes the first entry of a listing filtered by name, so a missing volume makes get(0)
        // fail instead of yielding null.
        return zapi("volume-list-info", "volume", name).getChildByName("volumes").getChildren().get(0);
    }

    /**
     * Every spec points at controller CTRL1; List.of rejects a null name.
     */
    static DatastoreSpec spec(DatastoreProtocol protocol, String... names) {
        ControllerSpec c = new ControllerSpec();
        c.setControllerId(PluginHarness.CTRL1);
        DatastoreSpec s = new DatastoreSpec();
        s.setController(c);
        s.setProtocol(protocol);
        s.setDatastoreNames(List.of(names));
        return s;
    }

    /** Create an NFS datastore on DC0_H0, grow it, destroy it. */
    @Test
    public void createsResizesAndDestroysADatastore() throws Exception {
        String name = "dsapi_" + RUN + "_w4";
        DatastoreSpec create = spec(DatastoreProtocol.NFS, name);
        create.setTargetMor(moref(find("HostSystem", "DC0_H0")));
        create.setContainerName("aggr1");
        create.setSizeInMB(1024L);
        create.setThinProvision(true);
        assertEquals(name, api.createDatastore(create, request()));
        // size-total is in bytes, so 1024 MB becomes 1024 << 20 = 1,073,741,824.
        assertEquals(String.valueOf(1024L << 20), volume(name).getChildContent("size-total"));
        // The moref is kept from creation because resize and destroy locate the datastore by it,
        // not by name.
        String mor = moref(find("Datastore", name));

        DatastoreSpec resize = spec(DatastoreProtocol.NFS, name);
        resize.setMor(mor);
        resize.setSizeInMB(2048L);
        api.resizeDatastore(resize, request());
        assertEquals(String.valueOf(2048L << 20), volume(name).getChildContent("size-total"));

        DatastoreSpec destroy = spec(DatastoreProtocol.NFS, name);
        destroy.setMor(mor);
        api.destroyDatastore(destroy, request());
        assertNull(find("Datastore", name));
        // Matching ">name<" requires the whole element text to equal the name, so a longer volume
        // name containing it does not count.
        assertTrue(zapi("volume-list-info").toString(), !zapi("volume-list-info").toString().contains(">" + name + "<"));
    }

    /** Create an iSCSI VMFS datastore (a LUN in a volume) on DC0_H0, grow it, destroy it. */
    @Test
    public void createsResizesAndDestroysAVmfsDatastore() throws Exception {
        String name = "dsapi_" + RUN + "_w4v";
        // A VMFS datastore is a LUN inside an existing volume; 8g leaves room for the later 3072
        // MB resize.
        zapi("volume-create", "volume", "apilunvol_" + RUN, "containing-aggr-name", "aggr1", "size", "8g");
        DatastoreSpec create = spec(DatastoreProtocol.ISCSI, name);
        create.setTargetMor(moref(find("HostSystem", "DC0_H0")));
        create.setContainerName("apilunvol_" + RUN);
        create.setSizeInMB(1024L);
        create.setThinProvision(true);
        assertEquals(name, api.createDatastore(create, request()));
        // The LUN path is /vol/<containing volume>/<datastore name>, as the create call is
        // expected to build it.
        String lunPath = "/vol/apilunvol_" + RUN + "/" + name;
        assertTrue(zapi("lun-list-info", "path", lunPath).toString().contains("<mapped>true</mapped>"));
        Datastore d = (Datastore) find("Datastore", name);
        assertEquals("VMFS", d.getSummary().getType());

        DatastoreSpec resize = spec(DatastoreProtocol.ISCSI, name);
        resize.setMor(moref(d));
        resize.setSizeInMB(3072L);
        api.resizeDatastore(resize, request());
        long size = Long.parseLong(zapi("lun-list-info", "path", lunPath).getChildByName("luns").getChildren().get(0)
                .getChildContent("size"));
        // The check allows the LUN to come out at or above 3072 << 20 = 3,221,225,472 bytes, but
        // the datastore capacity must then equal that LUN size exactly.
        assertTrue(String.valueOf(size), size >= 3072L << 20);
        assertEquals(size, ((Datastore) find("Datastore", name)).getSummary().getCapacity());

        DatastoreSpec destroy = spec(DatastoreProtocol.ISCSI, name);
        destroy.setMor(moref(d));
        api.destroyDatastore(destroy, request());
        assertNull(find("Datastore", name));
        assertFalse(zapi("lun-list-info").toString().contains(lunPath));
        // The volume is taken offline first, because volume-destroy on the controller acts on
        // offline volumes.
        zapi("volume-offline", "name", "apilunvol_" + RUN);
        zapi("volume-destroy", "name", "apilunvol_" + RUN);
    }

    /** Dedupe off, then on again, for the volume nfs_ds1. */
    @Test
    public void switchesDedupeOnAFlexVol() throws Exception {
        DatastoreSpec s = spec(DatastoreProtocol.NFS, "nfs_ds1");
        s.setTargetMor(moref(find("HostSystem", "DC0_H0")));
        // With the first flag false, dedupe is switched off, which shows as no sis element on the
        // volume.
        api.updateDedupeOnFlexVol(s, request(), false, false, false);
        assertNull(volume("nfs_ds1").getChildByName("sis"));
        api.updateDedupeOnFlexVol(s, request(), true, false, false);
        assertEquals("enabled", volume("nfs_ds1").getChildByName("sis").getChildren().get(0).getChildContent("state"));
    }

    /** The iSCSI initiator of DC0_H0 go into an igroup of the controller; a host that is not there is reported. */
    @Test
    public void addsHostInitiatorsToAnIgroup() throws Exception {
        DatastoreSpec s = spec(DatastoreProtocol.ISCSI, "unused");
        s.setTargetMor(moref(find("HostSystem", "DC0_H0")));
        // One spec for one host yields one host-to-initiator mapping.
        List<HostToInititatorMapping> m = api.prepareStorageForMounting(Collections.singletonList(s), request());
        assertEquals(1, m.size());
        String initiators = m.get(0).getInitiators();
        assertFalse(initiators, initiators.isEmpty());
        String igroups = zapi("igroup-list-info").toString();
        // Initiators come back as one comma-separated string, and each must appear in the igroup
        // listing.
        for (String i : initiators.split(",")) {
            assertTrue(igroups, igroups.contains(i));
        }
        // A moref for a host absent from the inventory must make the call throw; any
        // RuntimeException passes.
        s.setTargetMor("HostSystem:host-404");
        try {
            api.prepareStorageForMounting(Collections.singletonList(s), request());
            fail("unknown host");
        } catch (RuntimeException expected) {
        }
    }
}
