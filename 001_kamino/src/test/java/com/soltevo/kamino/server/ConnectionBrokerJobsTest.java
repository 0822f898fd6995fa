/*
 * Tests connection-broker management and clone import through the service and web API, against a
 * file store under `VIEW_STANDIN_DIR` that plays the broker server. `start` writes the store once:
 * a login line, a vCenter-id-to-address line and three pools that differ in vCenter id, type and
 * access. The tests then read the store or the plug-in's data directory to see what was saved or
 * written. `broker` and `request` build the inputs, and `listed` checks the saved brokers by type,
 * host and, optionally, connection name.
 */
package com.soltevo.kamino.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.AccessMode;
import com.soltevo.kamino.data.ConnectionBrokerType;
import com.soltevo.kamino.data.PoolType;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.server.spec.RequestSpec;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.cb.ConnectionBroker;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Connection brokers and View / XenDesktop import, against the View stand-in's store. */
public class ConnectionBrokerJobsTest {
    /**
     * Address of the broker server; it also names the store's subdirectory.
     */
    private static final String VIEW = "127.0.0.21";
    /**
     * The two VMs imported by both import tests, in the order their lines are expected.
     */
    private static final List<String> CLONES = Arrays.asList("DC0_H0_VM0", "DC0_H0_VM1");
    private static Path store;

    @BeforeClass
    public static void start() throws Exception {
        PluginHarness.start();
        // `System.getenv` returns null when the variable is unset, and `Path.of` then throws
        // `NullPointerException`, so the variable must be set before the tests run.
        store = Path.of(System.getenv("VIEW_STANDIN_DIR"), VIEW);
        Files.createDirectories(store.resolve("pools"));
        Files.writeString(store.resolve("logins"), "admin@CORP s3cret pass\n");
        Files.writeString(store.resolve("vcenters"), "vc-guid-1 127.0.0.1\n");
        // Each pool line gives a vCenter id, a pool type and an access mode. Only `r12Manual` is
        // both manual and on `vc-guid-1`, which `managesConnectionBrokers` relies on.
        Files.writeString(store.resolve("pools/r12Manual"), "vc-guid-1 manual dedicated\n");
        Files.writeString(store.resolve("pools/r12Automated"), "vc-guid-1 automated floating\n");
        Files.writeString(store.resolve("pools/r12OtherVc"), "vc-guid-9 manual floating\n");
        // Removing any earlier `w9Pool` lets the import test create it as a new pool and check its
        // exact line count.
        Files.deleteIfExists(store.resolve("pools/w9Pool"));
    }

    /**
     * Every broker built here points at `VIEW` with domain `CORP` and user `admin`. The password
     * and connection name may be null; the View brokers leave the name null, and the XenDesktop
     * one has no password.
     */
    private static ConnectionBroker broker(String type, String password, String connectionName) {
        ConnectionBroker cb = new ConnectionBroker();
        cb.setConnectionBrokerType(type);
        cb.setHost(VIEW);
        cb.setDomain("CORP");
        cb.setUsername("admin");
        cb.setPassword(password);
        cb.setConnectionName(connectionName);
        return cb;
    }

    /**
     * A null `connectionName` matches any name, so View brokers are found by type and host alone.
     */
    private static boolean listed(KaminoApiService service, String type, String connectionName) throws Exception {
        for (ConnectionBroker cb : service.getConnectionBrokers()) {
            if (type.equals(cb.getConnectionBrokerType()) && VIEW.equals(cb.getHost())
                    && (connectionName == null || connectionName.equals(cb.getConnectionName()))) {
                return true;
            }
        }
        return false;
    }

    /** Add a View broker (login checked), add and remove a XenDesktop one, update, list pools. */
    @Test
    public void managesConnectionBrokers() throws Exception {
        KaminoApiService service = PluginHarness.service();
        assertFalse(service.updateConnectionBroker(broker("VMWARE_VIEW_5_2", "s3cret pass", null)));
        assertTrue(listed(service, "VMWARE_VIEW_5_2", null));
        byte[] saved = Files.readAllBytes(new File(PluginHarness.dataDir(), "connectionBrokers.ser").toPath());
        // The file bytes are decoded as ISO-8859-1, which maps each byte to one character. The
        // check therefore finds the password if it is stored verbatim anywhere in the file.
        assertFalse(new String(saved, StandardCharsets.ISO_8859_1).contains("s3cret pass"));

        // an already saved broker is reported as such
        assertTrue(service.updateConnectionBroker(broker("VMWARE_VIEW_5_0", "s3cret pass", null)));
        // The XenDesktop broker is added without a password and identified by its connection name.
        ConnectionBroker xen = broker("XEN_DESKTOP_5_0", null, "r12-xen");
        assertFalse(service.updateConnectionBroker(xen));
        assertTrue(listed(service, "XEN_DESKTOP_5_0", "r12-xen"));
        assertTrue(service.removeConnectionBrokers(Arrays.asList(xen)));
        assertFalse(listed(service, "XEN_DESKTOP_5_0", "r12-xen"));
        assertTrue(listed(service, "VMWARE_VIEW_5_2", null));

        List<String> pools = service.getExistingViewPoolNames(PluginHarness.session(null), null, VIEW, "CORP", "admin", "s3cret pass", true);
        // Of the three pools written in `start`, only the manual one on `vc-guid-1` is expected.
        // The automated pool and the pool on another vCenter id are left out.
        assertEquals(Arrays.asList("r12Manual"), pools);
        // Removal matches the saved broker even though the broker passed in carries no password.
        assertTrue(service.removeConnectionBrokers(Arrays.asList(broker("VMWARE_VIEW_5_2", null, null))));
        assertFalse(listed(service, "VMWARE_VIEW_5_2", null));
    }

    /** The View server refuses the login; the broker is not saved. */
    @Test
    public void refusesABadBrokerLogin() throws Exception {
        KaminoApiService service = PluginHarness.service();
        ConnectionBroker cb = broker("VMWARE_VIEW_5_1", "wrong", null);
        // A separate host is used so the broker server there has its own login file, which holds a
        // different password.
        cb.setHost("127.0.0.22");
        Files.createDirectories(store.resolveSibling("127.0.0.22"));
        Files.writeString(store.resolveSibling("127.0.0.22").resolve("logins"), "admin@CORP right\n");
        try {
            service.updateConnectionBroker(cb);
            fail("login accepted");
        } catch (ApiException e) {
            // The error is reported as a message key, not as readable text.
            assertEquals("vsc.connectionBrokers.addConnectionBroker.ldapInvalidCredentials", e.getMessage());
        }
        // No broker with the refused host may have been saved.
        for (ConnectionBroker saved : service.getConnectionBrokers()) {
            assertFalse("127.0.0.22".equals(saved.getHost()));
        }
    }

    /**
     * Builds the request for an import: it logs in to vCenter only to look up DC0's moref value
     * and logs out again. The value is then set as the clone spec's container in `Type:value`
     * form, for example `Datacenter:<value>`.
     */
    private static RequestSpec request(ConnectionBrokerSpec cbs) throws Exception {
        ServiceInstance si = new ServiceInstance(new URL(PluginHarness.VCENTER_URL), PluginHarness.VCENTER_USER, PluginHarness.VCENTER_PASSWORD, true);
        String dc = new InventoryNavigator(si.getRootFolder()).searchManagedEntity("Datacenter", "DC0").getMOR().getVal();
        si.getServerConnection().logout();
        CloneSpec cloneSpec = new CloneSpec();
        cloneSpec.setContainerMoref("Datacenter:" + dc);
        cloneSpec.setConnBroker(cbs);
        RequestSpec request = PluginHarness.request();
        request.setCloneSpec(cloneSpec);
        return request;
    }

    /** Import the clones into a new View pool; the stand-in's pool then holds them. */
    @Test
    public void importsClonesIntoAViewPool() throws Exception {
        Map<String, String[]> importMap = new HashMap<>();
        // The pool name maps to the clones to import into it.
        importMap.put("w9Pool", CLONES.toArray(new String[0]));
        ConnectionBrokerSpec cbs = new ConnectionBrokerSpec(ConnectionBrokerType.VMWARE_VIEW_5_2, VIEW, "CORP", "admin", "s3cret pass",
                AccessMode.FLOATING, PoolType.NEW, importMap);
        PluginHarness.api().performViewImport(request(cbs), cbs, CLONES);

        // The pool file holds one header line and then one tab-separated line per desktop, so two
        // clones give three lines.
        List<String> lines = Files.readAllLines(store.resolve("pools/w9Pool"));
        // A new manual pool on `vc-guid-1` with the floating access mode given in the spec.
        assertEquals("vc-guid-1 manual floating", lines.get(0));
        assertEquals(3, lines.size());
        for (int i = 0; i < 2; i++) {
            String[] desktop = lines.get(i + 1).split("\t");
            assertEquals(CLONES.get(i), desktop[0]);
            // Fields 2 and 3 must be the domain and the datacenter; field 1 is not checked.
            assertArrayEquals(new String[] {"CORP", "DC0"}, Arrays.copyOfRange(desktop, 2, 4));
        }
    }

    /** A XenDesktop 5 import file lists the clones by their hypervisor path. */
    @Test
    public void writesAXenImportFile() throws Exception {
        // A XenDesktop spec carries only the domain and the connection name, with no host or
        // credentials.
        ConnectionBrokerSpec cbs = new ConnectionBrokerSpec(ConnectionBrokerType.XEN_DESKTOP_5_0, "CORP", "w9-conn");
        PluginHarness.api().createXenImportFile(request(cbs), cbs, CLONES);

        String text = "";
        // Every export file with the prefix is concatenated. `listFiles` returns null if the
        // exports directory is missing, and the loop then throws.
        for (File f : new File(PluginHarness.dataDir(), "exports").listFiles((d, n) -> n.startsWith("xenDesktop_5_0_"))) {
            text += Files.readString(f.toPath());
        }
        assertTrue(text, text.startsWith("[VirtualMachinePath],[ADComputerAccount],[AssignedUsers]"));
        for (String clone : CLONES) {
            // `(?s)` lets `.` match line breaks, and each `\\\\` in the Java string matches one
            // backslash. For `DC0_H0_VM0` the pattern expects a line like
            // `XDHyp:\connections\w9-conn\<path>\DC0_H0_VM0.vm,CORP\DC0_H0_VM0,`.
            assertTrue(text, text.matches("(?s).*XDHyp:\\\\connections\\\\w9-conn\\\\[^,]*\\\\" + clone + "\\.vm,CORP\\\\" + clone + ",.*"));
        }
    }
}
