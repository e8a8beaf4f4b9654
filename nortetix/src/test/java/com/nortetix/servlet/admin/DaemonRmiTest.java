package com.nortetix.servlet.admin;

import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** The daemon as the installer reaches it: over RMI, managing a real Tomcat. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaemonRmiTest {
    static File dir;
    static RemoteDaemon daemon;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("360works").toFile();
        TomcatFixture.install(dir);
        // Set before startService; the first test expects the daemon to report this directory in
        // info.dir360Works.
        System.setProperty("dir360Works", dir.getPath());
        Daemon.startService(new String[0]);
        // The stub is looked up by the interface's full name on the daemon's registry port.
        daemon = (RemoteDaemon) LocateRegistry.getRegistry("127.0.0.1", 43734).lookup("com.nortetix.servlet.admin.RemoteDaemon");
    }

    @AfterAll
    static void stop() throws Exception {
        Daemon.stopService(new String[0]);
        TomcatFixture.remove();
        System.clearProperty("dir360Works");
    }

    @Test
    @Order(1)
    void reportsAVersionTheInstallerAcceptsAndItsDirectory() throws Exception {
        DaemonInfo info = daemon.getInfo();
        // compareTo is used rather than equals because BigDecimal equals also compares scale, so
        // 3.4 would not equal 3.40.
        assertTrue(info.version.compareTo(new BigDecimal("3.4")) >= 0, String.valueOf(info.version));
        assertEquals(dir, info.dir360Works);
        assertEquals(42524, info.tomcatPort);
        assertNull(info.startupError);
    }

    @Test
    @Order(2)
    void installedWarAnswersAtItsUrlAndIsListed() throws Exception {
        File war = TomcatFixture.writeWar(new File(dir, "hello.war"), "hello", "1.5");
        // The war is passed by file URL with its length in bytes and an empty map; the returned
        // AppInfo carries the status, the deployed version and the application's URL.
        AppInfo app = daemon.installWar("hello", war.toURI().toURL(), (int) war.length(), Map.of());
        assertEquals(AppInfo.Status.running, app.status);
        assertEquals("1.5", app.deploymentInfo.getVersion());
        assertTrue(IOUtils.urlConnectionAsString(app.url.openConnection()).contains("hello 1.5"));
        assertEquals(AppInfo.Status.running, daemon.getApplications(true).get("hello").status);
    }

    @Test
    @Order(3)
    void stopsAndStartsAnApplication() throws Exception {
        assertEquals(AppInfo.Status.stopped, daemon.stopApplication("hello").status);
        assertEquals(AppInfo.Status.stopped, daemon.getApplications(false).get("hello").status);
        URL url = new URL("http://localhost:42524/hello/");
        // A stopped application no longer answers at its URL.
        assertThrows(IOException.class, () -> IOUtils.urlConnectionAsString(url.openConnection()));
        AppInfo started = daemon.startApplication("hello");
        assertEquals(AppInfo.Status.running, started.status);
        assertTrue(IOUtils.urlConnectionAsString(url.openConnection()).contains("hello 1.5"));
    }

    @Test
    @Order(4)
    void undeployRemovesTheApplication() throws Exception {
        assertTrue(daemon.undeployApplication("hello", false, Map.of()));
        assertFalse(daemon.getApplications(false).containsKey("hello"));
        // Undeploy also deletes the war from Tomcat's webapps folder.
        assertFalse(new File(dir, "JakartaApplications/webapps/hello.war").exists());
    }
}
