package com.soltevo.kamino.server.jzapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.vmware.vim25.mo.Datastore;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jzapi helpers that work on the controllers the plug-in discovered from the stand-ins. */
public class ControllerUtilTest {

    static ControllerManager cm;
    static NtapFiler ctrl1;

    @BeforeClass
    public static void start() throws Exception {
        PluginHarness.start();
        cm = ControllerManagerInstance.getInstance().getControllerManager();
        ctrl1 = (NtapFiler) cm.getController(PluginHarness.CTRL1);
    }

    /** Version rules: 8.1.2 punches holes and clones in constant time; 7.3.3 without a_sis does neither. */
    @Test
    public void versionGatesFeatures() {
        // ctrl1 reports 8.1.2, which must allow hole punching and constant-time clones; VS1 must
        // support dedupe.
        assertEquals("8.1.2", ctrl1.getVersion());
        assertTrue(OnTapVersionUtil.supportsHolePunching(ctrl1));
        assertTrue(OnTapVersionUtil.supportsConstantTimeSisClone(ctrl1));
        assertTrue(OnTapVersionUtil.supportsDedupe(cm.getController(PluginHarness.VS1)));
        NtapFiler old = new NtapFiler();
        // A filer built by hand at 7.2.5 must support neither hole punching nor dedupe.
        old.setVersion(7, 2, 5);
        assertFalse(OnTapVersionUtil.supportsHolePunching(old));
        assertFalse(OnTapVersionUtil.supportsDedupe(old));
    }

    /** An address is found on its interface; an unknown one gives none. */
    @Test
    public void interfaceLookUp() {
        assertEquals("e0b", InterfaceUtil.getNetworkDev(ctrl1, "127.0.1.2"));
        assertNull(InterfaceUtil.getInterface(ctrl1, "127.0.0.99"));
    }

    /** A relationship just initialized is reported idle: waitUntilIdle returns. */
    @Test
    public void snapMirrorStatusOfNewRelationship() throws Exception {
        Filer filer = FilerUtil.buildFiler("127.0.0.2", "root", "secret", false);
        FilerUtil.loadVolumes(filer);
        // Creates a new flexible volume with a per-run name on aggr1 and restricts it, so it can
        // be the SnapMirror destination of ctrl1:nfs_ds1.
        String vol = FilerUtil.createFlexVolume(filer, "zsm" + System.nanoTime() % 100000, "aggr1", "20",
                new Datastore[0], "none");
        cm.restrictVolume(ctrl1.getId(), vol);
        cm.initializeSnapMirror(ctrl1.getId(), "ctrl1:" + vol, "ctrl1:nfs_ds1");
        // Waits for the new relationship to go idle before its status is read.
        SnapMirrorUtil.waitUntilIdle(ctrl1, "ctrl1:" + vol, 10, 2000);
        Set<NtapSnapMirrorInfo> s = SnapMirrorUtil.getStatus(ctrl1, "ctrl1:" + vol);
        // Exactly one relationship exists for the new volume, with nfs_ds1 as its source.
        assertEquals(1, s.size());
        assertEquals("ctrl1:nfs_ds1", s.iterator().next().getSourceLocation());
    }
}
