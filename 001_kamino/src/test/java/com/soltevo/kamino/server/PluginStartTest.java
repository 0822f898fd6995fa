/*
 * Tests the plug-in's start-up and its servlets. Discovery is checked in hosted mode and under a
 * framework whose storage configuration drives it. The tests also check that controller adds,
 * updates and deletes there are followed, along with the supportability page, the upload servlet,
 * the descriptor and the web service. Changes go through `change`, which registers `WATCH`, clears
 * `REPORTED`, applies the change and blocks until the listener reports the expected id. That lets
 * the assertions that follow see the result. `zapi` calls ctrl1 directly to create and remove test
 * data outside the plug-in.
 */
package com.soltevo.kamino.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.nvpf.subplugin.tools.storage.ControllerConfiguration;
import com.soltevo.nvpf.subplugin.tools.storage.StorageConfiguration;
import com.soltevo.nvpf.subplugin.tools.storage.StorageConfigurationListener;
import com.soltevo.nvpf.subplugin.tools.storage.UsageControls;
import com.soltevo.vscv.storagesystem.ControllerManagerHolder;
import com.soltevo.vscv.storagesystem.SubpluginDataHolder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The plug-in's start (hosted mode, discovery, following the storage configuration) and its servlets. */
public class PluginStartTest {
    private static final String CTRL1 = PluginHarness.CTRL1;
    private static final String VS1 = PluginHarness.VS1;
    /**
     * Singleton shared with the plug-in, so the tests read the same discovered state it holds.
     */
    private static final ControllerManagerInstance CMI = ControllerManagerInstance.getInstance();
    /** Ids the framework's storage configuration reported, in order (its listeners are told one after another). */
    private static final BlockingQueue<String> REPORTED = new LinkedBlockingQueue<String>();
    /**
     * Every callback only records ids; `allControllers` records the marker `all`, since it
     * receives configurations, not ids.
     */
    private static final StorageConfigurationListener WATCH = new StorageConfigurationListener() {
        public void controllersAdded(Set<String> ids) {
            REPORTED.addAll(ids);
        }

        public void controllersDeleted(Set<String> ids) {
            REPORTED.addAll(ids);
        }

        public void controllersUpdated(Set<String> ids) {
            REPORTED.addAll(ids);
        }

        public void allControllers(Collection<ControllerConfiguration> all) {
            REPORTED.add("all");
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        PluginHarness.start();
    }

    /** Hosted mode discovers the settings' controllers from the stand-in, each as its kind. */
    @Test
    public void discoversTheSettingsControllers() {
        // Keyed by controller id, matching `CTRL1` and `VS1`.
        Map<String, ProvisioningController> found = CMI.getDiscoveredControllers();
        assertTrue(found.keySet().toString(), found.containsKey(CTRL1) && found.containsKey(VS1));
        ProvisioningController ctrl1 = found.get(CTRL1);
        assertEquals("ctrl1", ctrl1.getName());
        // ctrl1 is a whole controller, while vs1 is a vserver added directly; the two kinds are
        // checked separately.
        assertTrue("whole controller", ctrl1.isFiler());
        assertTrue(ctrl1.getModel().getAggregates().keySet().containsAll(Arrays.asList("aggr0", "aggr1")));
        assertTrue("user privileges of the settings", ctrl1.isCreateClonesAllowed());
        assertTrue("data vserver added directly", found.get(VS1).isDirectConnectVServer());
        assertEquals("vs1", found.get(VS1).getName());
    }

    /** Start under a framework (its context given as an attribute): discovery waits for the framework's list. */
    @Test
    public void underAFrameworkDiscoversWhenTold() throws Exception {
        ServletContext context = PluginHarness.bean(ServletContext.class);
        assertTrue(context.getAttribute("nvpf.subplugin.context") != null);
        // The context carries the framework attribute, so a new start waits and the controller
        // manager stays empty until the framework sends its full list.
        new SharedPluginContextListener().contextInitialized(new ServletContextEvent(context));
        assertTrue(CMI.getControllerManager().getControllers().isEmpty());
        // `notifyAllControllers` answers with the `all` marker, after which ctrl1 and vs1 are
        // discovered.
        change(() -> storage().notifyAllControllers(), "all");
        assertEquals("ctrl1", CMI.getControllerManager().getController(CTRL1).getName());
        assertTrue(CMI.getDiscoveredControllers().containsKey(VS1));
    }

    /** A controller updated in the storage configuration is rediscovered, with its new usage controls. */
    @Test
    public void followsAControllerUpdate() throws Exception {
        // The suffix is `nanoTime % 1000000`, giving a volume name unlikely to exist on ctrl1.
        String vol = "l2vol_" + System.nanoTime() % 1000000;
        // The volume is made directly on ctrl1, so only a rediscovery triggered by the update can
        // show it in the model.
        zapi("volume-create", "volume", vol, "containing-aggr-name", "aggr1", "size", "1g");
        UsageControls usage = new UsageControls();
        usage.getUsableAggregateNames().add("aggr1");
        try {
            // Waits for ctrl1's id before the assertions read the rediscovered model.
            change(() -> storage().updateController(CTRL1, usage), CTRL1);
            ProvisioningController ctrl1 = CMI.getController(CTRL1);
            assertTrue(ctrl1.getModel().getVolumes().containsKey(vol));
            assertEquals(Collections.singleton("aggr1"), ctrl1.getUsableAggregateNames());
            String settings = Files.readString(new File(PluginHarness.dataDir(), "hosted-mode.properties").toPath());
            // The usage controls are also persisted to the hosted-mode settings file under ctrl1's
            // name.
            assertTrue(settings, settings.contains("controller.ctrl1.usage.aggregates=aggr1"));
        } finally {
            // The volume is taken offline before it is destroyed, and ctrl1's usage controls are
            // reset to empty after.
            zapi("volume-offline", "name", vol);
            zapi("volume-destroy", "name", vol);
            change(() -> storage().updateController(CTRL1, new UsageControls()), CTRL1);
        }
        // The reset update triggers another rediscovery, so the destroyed volume must have left
        // the model.
        assertFalse(CMI.getController(CTRL1).getModel().getVolumes().containsKey(vol));
    }

    /**
     * Controller updates and their error paths: a controller deleted is dropped; one that refuses the login or cannot be
     * reached is left out while the others stay; added back, it is discovered again.
     */
    @Test
    public void followsControllersDeletedAndAdded() throws Exception {
        // The original configuration is kept so the `finally` block can add vs1 back unchanged.
        ControllerConfiguration vs1 = storage().getController(VS1);
        change(() -> storage().deleteController(VS1), VS1);
        try {
            assertFalse(CMI.getDiscoveredControllers().containsKey(VS1));
            assertNull(CMI.getControllerManager().getController(VS1));
            // vs1 is added back with a wrong password; the next line adds an address whose
            // controller cannot be reached.
            change(() -> storage().addController(config(VS1, vs1.getAddress(), vs1.getUsername(), "wrong")), VS1);
            change(() -> storage().addController(config("127.0.0.9", "127.0.0.9", "root", "secret")), "127.0.0.9");
            Map<String, ProvisioningController> found = CMI.getDiscoveredControllers();
            assertFalse(found.keySet().toString(), found.containsKey(VS1) || found.containsKey("127.0.0.9"));
            assertTrue(found.containsKey(CTRL1));
            String log = Files.readString(new File(PluginHarness.dataDir(), "kamino.log").toPath());
            // Each failure is logged as `user@address:port failed`, built from the configuration
            // that was tried.
            assertTrue("reported in the log",
                    log.contains("vsadmin@127.0.0.3:80 failed") && log.contains("root@127.0.0.9:80 failed"));
            // The unreachable entry is removed here, while vs1 is restored in `finally` even if an
            // assertion fails.
            change(() -> storage().deleteController("127.0.0.9"), "127.0.0.9");
        } finally {
            change(() -> storage().addController(vs1), VS1);
        }
        // After it is added back with its own credentials, vs1 is discovered again as a direct
        // vserver.
        assertTrue(CMI.getDiscoveredControllers().get(VS1).isDirectConnectVServer());
    }

    /** The supportability page and the controller manager, as the framework takes them from the context. */
    @Test
    public void handsOutSupportabilityAndTheControllerManager() {
        String page = PluginHarness.bean(SubpluginDataHolder.class).getSupportabilityInformation();
        // Each controller appears as one table row: id, kind, then name.
        assertTrue(page, page.contains("<TD>" + CTRL1 + "</TD><TD>UNKNOWN</TD><TD>ctrl1</TD>"));
        assertTrue(page, page.contains("<TD>" + VS1 + "</TD><TD>DIRECT_VSERVER</TD><TD>vs1</TD>"));
        // Every usable aggregate of ctrl1 must be listed on the page.
        for (String aggr : CMI.getController(CTRL1).getUsableAggregateNames()) {
            assertTrue(page, page.contains("<LI>" + aggr + "</LI>"));
        }
        ControllerManagerHolder holder = PluginHarness.bean(ControllerManagerHolder.class);
        assertEquals("ctrl1", holder.getControllerManager().getController(CTRL1).getName());
    }

    /** A file uploaded over HTTP lands in the temp directory under its own name. */
    @Test
    public void uploadsAFile() throws Exception {
        // Time-based names keep the uploaded file and the multipart boundary from matching earlier
        // runs or the file content.
        String name = "upload-" + System.nanoTime() + ".csv";
        String boundary = "kaminoBoundary" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(PluginHarness.baseUrl() + "/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // A single `file` part with its own file name and CSV content, closed by the boundary
        // followed by `--`.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: text/csv\r\n\r\nvm1,clone1\r\n--" + boundary + "--\r\n";
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // `getResponseCode` sends the request and waits for the reply, after the body stream was
        // closed.
        assertEquals(200, c.getResponseCode());
        File uploaded = new File(System.getProperty("java.io.tmpdir"), name);
        assertEquals("vm1,clone1", Files.readString(uploaded.toPath()));
        // The servlet records the last uploaded file in a static, which must be this file.
        assertEquals(uploaded, Upload.getLastUpload());
        // Removes the file from the temp directory so later runs start without it.
        uploaded.delete();
    }

    /** The web service is published: it answers its API version. */
    @Test
    public void publishesTheWebService() {
        assertTrue(PluginHarness.api().getAPIVersion().length() > 0);
    }

    /** The descriptor servlet serves the plug-in's descriptor. */
    @Test
    public void servesTheDescriptor() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PluginHarness.baseUrl() + "/descriptor.xml").openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only checks that some markup came back, not its content.
            assertTrue(xml, xml.contains("<"));
        }
    }

    private static StorageConfiguration storage() {
        // Reached through the shared sub-plugin context, so it is only available when the plug-in
        // runs under a framework.
        return CMI.getSharedSubPluginContext().getStorageConfiguration();
    }

    /** Makes a change in the framework's storage configuration and waits until its listeners were told. */
    private static void change(Runnable change, String id) throws InterruptedException {
        // The listener is registered before the change so no callback is missed. `REPORTED` is
        // cleared so ids from earlier changes cannot satisfy the poll.
        storage().addListener(WATCH);
        REPORTED.clear();
        change.run();
        // `poll` returns null after 120 seconds, which fails the assertion; only the first id
        // reported is compared.
        assertEquals(id, REPORTED.poll(120, TimeUnit.SECONDS));
    }

    /**
     * Every configuration built here uses port 80.
     */
    private static ControllerConfiguration config(String id, String address, String user, String password) {
        ControllerConfiguration c = new ControllerConfiguration();
        c.setId(id);
        c.setAddress(address);
        c.setPort(80);
        c.setUsername(user);
        c.setPassword(password);
        return c;
    }

    /** Calls ctrl1 of the controller stand-in directly (name, value, ...). */
    private static void zapi(String api, String... args) throws Exception {
        // Connects to ctrl1 with its own settings and credentials, independently of the plug-in.
        NaServer s = new NaServer("127.0.0.2");
        s.setTransportType(2);
        s.setPort(443);
        s.setStyle(1);
        s.setAdminUser("root", "secret");
        NaElement e = new NaElement(api);
        // Arguments go in name-value pairs. For example, `zapi("volume-offline", "name", vol)`
        // adds one child, `name=vol`, and an odd count throws on `args[i + 1]`.
        for (int i = 0; i < args.length; i += 2) {
            e.addNewChild(args[i], args[i + 1]);
        }
        s.invokeElem(e);
    }
}
