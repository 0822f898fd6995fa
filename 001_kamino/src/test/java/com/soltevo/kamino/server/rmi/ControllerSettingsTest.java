/*
 * Drives the controller settings of KaminoApiService the way the framework calls them. Each
 * changing test reads the provisioning details of ctrl1 or vs1, changes the usable resources or
 * the volume-wrapper options, and reads them back. A finally block then writes the first values
 * back, so later tests see the controller as it was. The capacity test takes its expected
 * aggregate, volume and LUN sizes from the controller's own inventory calls, so the plug-in's tree
 * is checked against what the controller itself reports. The harness, the service and one session
 * are set up once and shared by every test.
 */
package com.soltevo.kamino.server.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.nvpf.api.model.storagesystem.DedupeItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** A controller's provisioning settings, credential check and capacity tree, as the framework calls them. */
public class ControllerSettingsTest {
    /**
     * Set once in start and shared by every test.
     */
    private static KaminoApiService service;
    private static NvpfVSphereSession session;

    /**
     * The harness is started before its service and session are read, and the same pair serves
     * every test.
     */
    @BeforeClass
    public static void start() throws Exception {
        PluginHarness.start();
        service = PluginHarness.service();
        // The session is asked for with null, as controller settings name no managed object.
        session = PluginHarness.session(null);
    }

    /** The sizes the controller stand-in answers for an inventory API, by object name. */
    private static Map<String, long[]> standIn(String api, String list, String nameTag) throws Exception {
        // Asks the controller directly with its admin login, not through the plug-in, so the
        // expected figures do not come from the code under test.
        NaServer s = new NaServer("127.0.0.2");
        s.setAdminUser("root", "secret");
        Map<String, long[]> sizes = new HashMap<String, long[]>();
        // Each child of the named list element is one inventory object; the cast is needed because
        // the children are iterated as Object here.
        for (Object o : s.invokeElem(new NaElement(api)).getChildByName(list).getChildren()) {
            NaElement e = (NaElement) o;
            String name = e.getChildContent(nameTag);
            // The key drops everything up to the last slash, so a LUN path /vol/san_vol1/lun0 keys
            // as lun0, while aggr1 has no slash (lastIndexOf gives -1, substring starts at 0) and
            // stays whole. The value is {total, used}: size-total, else size, else 0, and
            // size-used, else 0.
            sizes.put(name.substring(name.lastIndexOf('/') + 1),
                    new long[] {e.getChildLongValue("size-total", e.getChildLongValue("size", 0)), e.getChildLongValue("size-used", 0)});
        }
        return sizes;
    }

    /**
     * A HashSet compares with equals against any Set the service returns, whatever its order.
     */
    private static Set<String> set(String... names) {
        return new HashSet<String>(java.util.Arrays.asList(names));
    }

    /** Usable aggregates, volumes and interfaces of ctrl1 changed (a volume that holds no datastore), then read back; the others are only offered as available. */
    @Test
    public void changesUsableResources() throws Exception {
        // Before any change, every aggregate the controller lists is expected to be usable.
        Controller c = service.getControllerProvisioningDetails(PluginHarness.CTRL1, true, session);
        assertEquals(standIn("aggr-list-info", "aggregates", "name").keySet(), c.getUsableAggregateNames());
        c.setUsableAggregateNames(set("aggr1"));
        c.setUsableVolumeNames(set("san_vol1"));
        c.setUsableInterfaceNames(set("e0a - 127.0.0.2"));
        // Only the chosen names are saved as usable; whatever is left out should come back as
        // available.
        service.updateProvisioningResources(c, session);
        try {
            Controller back = service.getControllerProvisioningDetails(PluginHarness.CTRL1, true, session);
            assertEquals(set("aggr1"), back.getUsableAggregateNames());
            // aggr0 was left out of the usable set, so it moves to the available set; interface
            // e0b does the same below.
            assertEquals(set("aggr0"), back.getAvailableAggregateNames());
            assertEquals(set("san_vol1"), back.getUsableVolumeNames());
            assertEquals(set("e0a - 127.0.0.2"), back.getUsableInterfaceNames());
            assertEquals(set("e0b - 127.0.1.2"), back.getAvailableInterfaceNames());
        } finally {
            // Null lists, saved again, undo the restriction; the check after the finally shows
            // both aggregates usable once more.
            c.setUsableAggregateNames(null);
            c.setUsableVolumeNames(null);
            c.setUsableInterfaceNames(null);
            service.updateProvisioningResources(c, session);
        }
        // The details are read here with false, and both aggregates are still usable, so the reset
        // holds for this form of the read too.
        assertEquals(set("aggr0", "aggr1"), service.getControllerProvisioningDetails(PluginHarness.CTRL1, false, session).getUsableAggregateNames());
    }

    /** The volume-wrapper policy of the data vserver vs1 changed, then read back. */
    @Test
    public void changesVolumeWrapperPolicy() throws Exception {
        // vs1's wrapper flag and buffer are kept so that they can be flipped here and restored in
        // the finally.
        Controller c = service.getControllerProvisioningDetails(PluginHarness.VS1, false, session);
        boolean wrap = c.getCreateVolumeWrapper();
        int buffer = c.getVolumeWrapperBuffer();
        c.setCreateVolumeWrapper(!wrap);
        // Adding 7 gives a buffer that cannot equal the first read, so the read-back proves the
        // write.
        c.setVolumeWrapperBuffer(buffer + 7);
        service.updateProvisioningOptions(c, session);
        try {
            Controller back = service.getControllerProvisioningDetails(PluginHarness.VS1, false, session);
            assertEquals(!wrap, back.getCreateVolumeWrapper());
            assertEquals(buffer + 7, back.getVolumeWrapperBuffer());
            // Saving the options must leave vs1's usable aggregates at aggr_n1.
            assertEquals(set("aggr_n1"), back.getUsableAggregateNames());
        } finally {
            c.setCreateVolumeWrapper(wrap);
            c.setVolumeWrapperBuffer(buffer);
            service.updateProvisioningOptions(c, session);
        }
    }

    /**
     * Builds a Controller that carries only an id and a login, all that confirmCredentials is
     * given here.
     */
    private static Controller login(String id, String user, String password) {
        Controller c = new Controller();
        c.setId(id);
        c.setUsername(user);
        c.setPassword(password);
        return c;
    }

    /** The credentials of both controllers are confirmed; a wrong password is refused. */
    @Test
    public void confirmsCredentials() throws Exception {
        // A right login on each controller must return without throwing; each controller has its
        // own user.
        service.confirmCredentials(login(PluginHarness.CTRL1, "root", "secret"), session);
        service.confirmCredentials(login(PluginHarness.VS1, "vsadmin", "vs-secret"), session);
        try {
            service.confirmCredentials(login(PluginHarness.CTRL1, "root", "wrong"), session);
            fail("wrong password taken");
        } catch (ApiException expected) {
            // Only a non-empty message is required, so the wording of the refusal may change
            // without breaking the test.
            assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
        }
    }

    /** An unknown controller id has no details nor capacity, and its resources cannot be changed. */
    @Test
    public void unknownControllerId() throws Exception {
        // Both reads answer null for an id that no controller has; the update, in contrast, must
        // throw ApiException.
        assertNull(service.getControllerProvisioningDetails("no-such-controller", false, session));
        assertNull(service.getStroageCapacityDetail("no-such-controller", session));
        Controller c = new Controller();
        c.setId("no-such-controller");
        try {
            service.updateProvisioningResources(c, session);
            fail("unknown controller changed");
        } catch (ApiException expected) {
            // the service answers the message key of the failure
        }
    }

    /** The aggregates of ctrl1, their volumes and LUNs, with the sizes the controller stand-in holds. */
    @Test
    public void capacityTree() throws Exception {
        // The root's children are aggregates, theirs are volumes, and the volumes' children are
        // LUNs; each total must equal the controller's figure exactly (delta 0).
        DedupeItem root = service.getStroageCapacityDetail(PluginHarness.CTRL1, session);
        Map<String, long[]> aggrs = standIn("aggr-list-info", "aggregates", "name");
        Map<String, long[]> vols = standIn("volume-list-info", "volumes", "name");
        Map<String, long[]> luns = standIn("lun-list-info", "luns", "path");
        Set<String> seen = new HashSet<String>();
        for (DedupeItem aggr : root.getChildren()) {
            // If the tree holds an aggregate the controller did not list, get returns null and the
            // test fails on it.
            assertEquals(aggrs.get(aggr.getName())[0], aggr.getTotal(), 0);
            assertEquals(aggrs.get(aggr.getName())[1], aggr.getUsed(), 0);
            seen.add(aggr.getName());
            for (DedupeItem vol : aggr.getChildren()) {
                assertEquals(vols.get(vol.getName())[0], vol.getTotal(), 0);
                seen.add(vol.getName());
                // A volume without LUNs may have null children, so an empty list is iterated in
                // that case.
                for (DedupeItem lun : vol.getChildren() == null ? new java.util.ArrayList<DedupeItem>() : vol.getChildren()) {
                    assertEquals(luns.get(lun.getName())[0], lun.getTotal(), 0);
                    seen.add(lun.getName());
                }
            }
        }
        // Only a known minimum must appear; objects made by other tests are allowed, and the
        // failure message lists every name seen.
        assertTrue(seen.toString(), seen.containsAll(set("aggr0", "aggr1", "vol0", "nfs_ds1", "san_vol1", "lun0")));
    }
}
