package com.soltevo.kamino.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.ProvisioningController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The plug-in's start (hosted mode, discovery) and its servlets, over HTTP. */
public class PluginStartTest {

    @BeforeClass
    public static void start() throws Exception {
        PluginHarness.start();
    }

    /** L1: hosted mode discovers the controllers of the settings file from the controller stand-in. */
    @Test
    public void discoversTheSettingsControllers() {
        Map<String, ProvisioningController> found = ControllerManagerInstance.getInstance().getDiscoveredControllers();
        assertTrue(found.keySet().toString(), found.containsKey(PluginHarness.CTRL1));
        assertEquals("ctrl1", found.get(PluginHarness.CTRL1).getName());
    }

    /** The web service is published: it answers its API version. */
    @Test
    public void publishesTheWebService() {
        assertTrue(PluginHarness.api().getAPIVersion().length() > 0);
    }

    /** S2: the descriptor servlet serves the plug-in's descriptor. */
    @Test
    public void servesTheDescriptor() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PluginHarness.baseUrl() + "/descriptor.xml").openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<"));
        }
    }
}
