package com.soltevo.kamino.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tool's jobs, each run as its users run it (java ... Main action ...) in a child process,
 * against the vCenter stand-in (stubs/vcenter). Settings, as system properties or environment:
 * vcenter.server / VCENTER_SERVER (host:port), vcenter.user / VCENTER_USER,
 * vcenter.password / VCENTER_PASSWORD, vcenter.truststore / VCENTER_TRUSTSTORE (PKCS12, password
 * changeit), and vcenter.old.server / VCENTER_OLD_SERVER (a stand-in reporting an old build).
 */
public class MainTest {
    private static final String KEY = "com.soltevo.kamino";

    static String server = setting("vcenter.server", null);
    /**
     * Optional: only the version test needs it, and that test skips itself without it.
     */
    static String oldServer = setting("vcenter.old.server", null);
    static String user = setting("vcenter.user", "administrator");
    static String password = setting("vcenter.password", "secret");
    static String trustStore = setting("vcenter.truststore", null);

    /**
     * A fresh folder per test, so hosts files, output files and install directories never carry
     * over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String setting(String name, String def) {
        String v = System.getProperty(name);
        if (v == null) {
            v = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return v != null ? v : def;
    }

    @BeforeClass
    public static void needStandIn() {
        // The trust store set here serves registered() in this JVM only; child JVMs get theirs as
        // -D options.
        Assume.assumeTrue("vcenter.server not set: start stubs/vcenter/start.sh", server != null);
        Assume.assumeTrue("vcenter.truststore not set", trustStore != null);
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Runs Main in a new JVM, the way the README starts it; returns the exit code. */
    int run(String... args) throws Exception {
        // Starts the java of the running JDK, which must be Java 9 or later to accept --add-opens.
        // surefire.test.class.path holds the full test class path under Surefire; java.class.path
        // is the fallback elsewhere.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "-Djavax.net.ssl.trustStore=" + trustStore,
            "-Djavax.net.ssl.trustStorePassword=changeit",
            // names resolve from this (empty) file only: an unknown name never reaches a DNS server
            "-Djdk.net.hosts.file=" + tmp.newFile().getPath(),
            "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            Main.class.getName()));
        // Arguments after the class name reach Main.main.
        cmd.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        // Output goes to a file, not a pipe, so a child that writes a lot cannot block on a full
        // pipe while waitFor waits. stderr is merged into the same file.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        int rc = p.waitFor();
        // Read only after the child exits, so the file is complete.
        lastOutput = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        System.out.println(String.join(" ", args) + " -> " + rc);
        return rc;
    }

    /**
     * Holds the output of the latest run() only; JUnit makes a new instance per test, so it never
     * leaks between tests.
     */
    String lastOutput;

    static boolean registered() throws Exception {
        ServiceInstance si = new ServiceInstance(new URL("https://" + server + "/sdk"), user, password, false);
        try {
            return si.getExtensionManager().findExtension(KEY) != null;
        } finally {
            si.getServerConnection().logout();
        }
    }

    /** An install directory as register expects it: the Windows paths it builds are plain names here. */
    String installDir(boolean withKeyStore) throws Exception {
        File base = tmp.newFolder();
        String dir = new File(base, "install").getPath();
        assertTrue(new File(dir).mkdir());
        // The backslashes stay part of one file name that sits next to install, not a folder
        // inside it.
        assertTrue(new File(dir + "\\plugin\\rcu").mkdir());
        if (withKeyStore) {
            // An empty file stands in for the key store; without it, register writes and runs
            // newKeyStore.bat.
            assertTrue(new File(dir + "\\conf\\keyStore").createNewFile());
        }
        return dir;
    }

    @Test
    public void testReachesAndLogsIn() throws Exception {
        assertEquals(0, run("test", server, user, password));
    }

    @Test
    public void badPasswordExits1() throws Exception {
        // Main's exit codes are not the servlet's error types: a bad password is 1 here but 6
        // there, and 6 here is the I/O error.
        assertEquals(1, run("test", server, user, password + "-wrong"));
    }

    @Test
    public void unreachableServerExits5() throws Exception {
        // The lookup fails at once through the empty hosts file.
        assertEquals(5, run("test", "vcenter.invalid:443", user, password));
    }

    @Test
    public void badArgumentsPrintUsageAndExit8() throws Exception {
        // Too few arguments give 8, and the usage printed is register's even for the test action.
        assertEquals(8, run("test", server));
        assertTrue(lastOutput.contains("Usage: register installDir webServer vcServer username [password]"));
        // An unknown action also gives 8.
        assertEquals(8, run("copy", server, user, password));
    }

    @Test
    public void registerWritesPluginXmlAndRegisters() throws Exception {
        String dir = installDir(true);
        assertEquals(0, run("register", dir, "127.0.0.1", server, user, password));
        String xml = new String(Files.readAllBytes(new File(dir + "\\plugin\\rcu", "plugin.xml").toPath()),
            StandardCharsets.UTF_8);
        assertTrue(xml.contains("<key>com.soltevo.kamino</key>"));
        assertTrue(xml.contains("https://127.0.0.1:61921/rcu/Main.html"));
        assertTrue(registered());
        // registering again replaces the earlier registration
        assertEquals(0, run("register", dir, "127.0.0.1", server, user, password));
        assertTrue(registered());
    }

    @Test
    public void registerWithoutKeyStoreRunsTheWindowsBatchFile() throws Exception {
        // the key store is made by a generated batch file run with "cmd /c": Windows only, so
        // elsewhere register ends with the I/O error code after the extension is registered
        String dir = installDir(false);
        assertEquals(6, run("register", dir, "127.0.0.1", server, user, password));
        assertTrue(new File(dir, "newKeyStore.bat").exists());
        assertTrue(registered());
    }

    @Test
    public void unregisterRemovesTheExtension() throws Exception {
        // With a key store in place, register can exit 0 on any system.
        assertEquals(0, run("register", installDir(true), "127.0.0.1", server, user, password));
        assertTrue(registered());
        assertEquals(0, run("unregister", server, user, password));
        assertFalse(registered());
    }

    @Test
    public void versionOfACurrentServerExits0() throws Exception {
        assertEquals(0, run("version", server, user, password));
        assertTrue(lastOutput.contains("VC build number"));
    }

    @Test
    public void versionBelowTheMinimumBuildExits11() throws Exception {
        Assume.assumeTrue("vcenter.old.server not set", oldServer != null);
        // 11 means the reported build is below the minimum.
        assertEquals(11, run("version", oldServer, user, password));
    }
}
