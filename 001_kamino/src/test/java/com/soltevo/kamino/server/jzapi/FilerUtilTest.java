package com.soltevo.kamino.server.jzapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.File;
import com.soltevo.kamino.data.Filer;
import com.soltevo.kamino.data.InitiatorGroup;
import com.soltevo.kamino.data.Lun;
import com.soltevo.kamino.data.ZapiException;
import com.vmware.vim25.mo.Datastore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import netapp.manage.NaElement;

import org.junit.BeforeClass;
import org.junit.Test;

/** FilerUtil's rules against the controller stand-in ctrl1 (127.0.0.2). */
public class FilerUtilTest {

    static final String CTRL = "127.0.0.2";
    static final String U = "z" + Long.toString(System.nanoTime() % 1000000, 36);
    static Filer filer;

    @BeforeClass
    public static void connect() throws Exception {
        filer = FilerUtil.buildFiler(CTRL, "root", "secret", false);
        FilerUtil.loadVolumes(filer);
        FilerUtil.loadLuns(filer);
        FilerUtil.loadIGroups(filer);
    }

    static ZapiException refused(String user, String password) {
        try {
            FilerUtil.buildFiler(CTRL, user, password, false);
        } catch (ZapiException e) {
            return e;
        }
        throw new AssertionError("accepted " + user);
    }

    /** Discovery: release parsed to its numbers, ifconfig output parsed to interfaces, licences read. */
    @Test
    public void buildFilerParsesVersionInterfacesAndLicences() {
        assertEquals("8.1.2", filer.getVersion());
        assertEquals("e0a", filer.getNetworkDev(CTRL));
        assertTrue(filer.getLicenses().contains("flex_clone"));
    }

    /** A user without the clone capabilities is refused with the permissions code. */
    @Test
    public void userWithoutCloneRoleIsRefused() {
        assertEquals(ZapiException.PERMISSIONS_ERROR_SHORT, refused("operator", "op-secret").getExceptionType());
    }

    /** A refused login becomes an authentication error. */
    @Test
    public void refusedLoginIsAuthenticationError() {
        assertEquals(ZapiException.AUTHENTICATION_ERROR, refused("root", "wrong").getExceptionType());
    }

    /** A failed API becomes the code's own exception, carrying the controller's reason. */
    @Test
    public void failedApiBecomesZapiException() {
        try {
            FilerUtil.getFile(filer, "/vol/nfs_ds1/" + U + "/none");
            fail();
        } catch (ZapiException e) {
            assertEquals("No such file or directory: /vol/nfs_ds1/" + U + "/none", e.getMessage());
        }
    }

    /** A volume name already taken gets the next two-digit suffix; a volume trashed is gone. */
    @Test
    public void volumeCreateAvoidsNameClash() throws Exception {
        Datastore[] none = new Datastore[0];
        assertEquals(U, FilerUtil.createFlexVolume(filer, U, "aggr1", "20", none, "none"));
        assertEquals(U + "01", FilerUtil.createFlexVolume(filer, U, "aggr1", "20", none, "none"));
        FilerUtil.loadVolumes(filer);
        assertEquals("aggr1", filer.getVolume(U + "01").getContainingAggregate());
        FilerUtil.trashVolume(filer, U + "01");
        FilerUtil.trashVolume(filer, U);
        FilerUtil.loadVolumes(filer);
        assertEquals(null, filer.getVolume(U));
    }

    /** igroup: a taken name gets a four-digit counter; an added initiator is listed. */
    @Test
    public void igroupCreateAndAdd() throws Exception {
        InitiatorGroup g = FilerUtil.createIGroup(filer, U + "g", DatastoreProtocol.ISCSI, "vmware");
        FilerUtil.addToIGroup(filer, g.getName(), "iqn.1998-01.com.vmware:" + U);
        assertEquals(Arrays.asList("iqn.1998-01.com.vmware:" + U), filer.getIGroup(U + "g").getInitiators());
        assertEquals(U + "g0001", FilerUtil.createIGroup(filer, U + "g", DatastoreProtocol.FCP, "vmware").getName());
    }

    /**
     * LUN: a taken path gets a suffix; maps take the next free id, which getNextLunId then skips. The file
     * of a LUN past 2 GB reports its whole size.
     */
    @Test
    public void lunCreateAndMapTakeNextFreeIds() throws Exception {
        String init = "iqn.1998-01.com.vmware:" + U + "l";
        InitiatorGroup g = FilerUtil.createIGroup(filer, U + "l", DatastoreProtocol.ISCSI, "vmware");
        FilerUtil.addToIGroup(filer, g.getName(), init);
        Lun a = FilerUtil.createLun(filer, U, "san_vol1", "vmware", "3072", new Datastore[0], "none");
        Lun b = FilerUtil.createLun(filer, U, "san_vol1", "vmware", "10", new Datastore[0], "none");
        assertEquals("/vol/san_vol1/" + U + "01", b.getPath());
        assertEquals(3072L << 20, a.getSizeInBytes());
        assertEquals(3072L << 20, FilerUtil.getFile(filer, a.getPath()).getFileSize());
        assertEquals(0, FilerUtil.mapLun(filer, a.getPath(), g.getName()));
        assertEquals(1, FilerUtil.mapLun(filer, b.getPath(), g.getName()));
        assertTrue(filer.getLun(b.getPath()).isMapped());
        assertEquals(2, new FilerUtil().getNextLunId(filer, Collections.singletonList(init)));
    }

    static List<NaElement> exportRules() throws Exception {
        return FilerUtil.getNaServer(filer).invokeElem(new NaElement("nfs-exportfs-list-rules-2"))
                .getChildByName("rules").getChildren();
    }

    static String hostsOf(String path) throws Exception {
        StringBuilder s = new StringBuilder();
        for (NaElement r : exportRules()) {
            if (r.getChildContent("pathname").equals(path)) {
                for (NaElement h : r.getChildByName("security-rules").getChildByName("security-rule-info")
                        .getChildByName("read-write").getChildren()) {
                    s.append(h.getChildContent("name")).append(' ');
                }
            }
        }
        return s.toString().trim();
    }

    /** Export: a volume without a rule gets one appended; a volume with one gets it modified. */
    @Test
    public void exportAppendedThenModified() throws Exception {
        String vol = FilerUtil.createFlexVolume(filer, U + "e", "aggr1", "20", new Datastore[0], "none");
        int before = exportRules().size();
        FilerUtil.exportVolume(filer, vol, Set.of("127.0.0.9"));
        assertEquals(before + 1, exportRules().size());
        assertEquals("127.0.0.9", hostsOf("/vol/" + vol));
        FilerUtil.exportVolume(filer, vol, Set.of("127.0.0.10"));
        assertEquals(before + 1, exportRules().size());
        assertEquals("127.0.0.10", hostsOf("/vol/" + vol));
    }

    /** Files: written text reads back; a single-file clone holds the same data. */
    @Test
    public void fileWriteReadAndClone() throws Exception {
        String path = "/vol/nfs_ds1/" + U + ".txt";
        FilerUtil.fileWriteFile(filer, new File(path), "hello " + U);
        File f = FilerUtil.getFile(filer, path);
        assertEquals(6 + U.length(), f.getFileSize());
        assertEquals("hello " + U, FilerUtil.fileReadFile(filer, f, 0, 0));
        FilerUtil.sisClone(filer, path, path + ".clone", false);
        assertEquals("hello " + U, FilerUtil.fileReadFile(filer, FilerUtil.getFile(filer, path + ".clone"), 0, 0));
        FilerUtil.fileDeleteFile(filer, path + ".clone");
        FilerUtil.fileDeleteFile(filer, path);
    }
}
