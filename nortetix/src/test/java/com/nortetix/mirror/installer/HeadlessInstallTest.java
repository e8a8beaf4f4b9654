/*
 * Runs the installer's command-line entry point through an ordered sequence in which each test
 * relies on what the one before left installed: install, uninstall, install under another context
 * name, reinstall into a second directory from a child JVM, then host install and host uninstall.
 * Results are checked through the pages Tomcat serves on port 42524, the systemd unit file and the
 * daemon jar, while a local HTTP server stands in for the message queue and records each request
 * body, such as the stats report.
 */
package com.nortetix.mirror.installer;

import com.nortetix.io.IOUtils;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.admin.TomcatFixture;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The installer program as its users start it, with headlessinstall, on this Linux machine: the
 * daemon it installs runs through the systemctl stand-in, with the Tomcat the fixture puts in the
 * 360Works directory given by --syncDataLocation.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeadlessInstallTest {
    static File dir, dir2;
    static HttpServer queue;
    /**
     * Copy-on-write because the server's handler thread adds while the test thread reads.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void prepare() throws Exception {
        dir = TomcatFixture.new360WorksDirectory();
        // Each deployed application's page is expected to show "MirrorSync 6.1", the name and
        // version written into this war.
        File war = TomcatFixture.writeWar(new File(Files.createTempDirectory("download").toFile(), "MirrorSync.war"), "MirrorSync", "6.1");
        System.setProperty("mirrorSyncWarPath", war.getPath());
        // the message queue, as far as the stats message needs it
        queue = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        queue.createContext("/", exchange -> {
            messages.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        queue.start();
        System.setProperty("com.nortetix.aws.sqs.endpoint", "http://127.0.0.1:" + queue.getAddress().getPort());
    }

    @AfterAll
    static void cleanUp() throws Exception {
        queue.stop(0);
        TomcatFixture.remove("360works-jakarta");
        Files.deleteIfExists(Path.of("/etc/systemd/system/360works-jakarta.service"));
        System.clearProperty("mirrorSyncWarPath");
        System.clearProperty("com.nortetix.aws.sqs.endpoint");
    }

    private static String page(String app) throws IOException {
        // Tests treat an IOException from this request as the application not being served.
        return IOUtils.urlConnectionAsString(new URL("http://localhost:42524/" + app + "/").openConnection());
    }

    @Test
    @Order(1)
    void silentInstallWithAnEmptySyncDataLocationIsRefused() {
        InvalidDataException e = assertThrows(InvalidDataException.class, () -> MirrorSyncInstaller.main(
                new String[]{"headlessinstall", "install", "--silent", "-p", "secret", "--syncDataLocation", ""}));
        assertEquals("syncDataLocation", e.getFieldName());
    }

    @Test
    @Order(2)
    void silentInstallDeploysTheApplicationAndReportsStats() throws Exception {
        MirrorSyncInstaller.main(new String[]{"headlessinstall", "install", "--silent", "-u", "admin", "-p", "secret", "-sdl", dir.getPath()});
        assertTrue(page("MirrorSync").contains("MirrorSync 6.1"));
        assertTrue(new File("/etc/systemd/system/360works-jakarta.service").exists());
        // The stats message may arrive after main returns, so this waits up to 50 × 100 ms = 5 s
        // for the first one; if none arrives, get(0) throws and the test fails.
        for (int n = 0; n < 50 && messages.isEmpty(); n++) Thread.sleep(100);
        assertTrue(messages.get(0).contains("MessageBody=EnableMetrics"), messages.toString());
    }

    @Test
    @Order(3)
    void uninstallRemovesApplicationAndDaemon() throws Exception {
        MirrorSyncInstaller.main(new String[]{"headlessinstall", "uninstall", "--silent"});
        assertThrows(IOException.class, () -> page("MirrorSync"));
        assertFalse(new File("/etc/systemd/system/360works-jakarta.service").exists());
        assertFalse(new File(dir, "JakartaInternal/NortetixTomcatDaemon.jar").exists());
    }

    @Test
    @Order(4)
    void hostingContextNameMakesAnInstallAHostInstall() throws Exception {
        // -hcn makes the application answer at /other, and /MirrorSync stays absent after the
        // previous uninstall.
        MirrorSyncInstaller.main(new String[]{"headlessinstall", "install", "-hcn", "other", "--silent", "-p", "secret", "-sdl", dir.getPath()});
        assertTrue(page("other").contains("MirrorSync 6.1"));
        assertThrows(IOException.class, () -> page("MirrorSync"));
    }

    @Test
    @Order(5)
    void interactiveInstallTakesTheDefaultAnswers() throws Exception {
        // The service runs from dir with "other" deployed, so installing into another directory
        // asks whether other applications may stop, with Continue as the default answer.
        dir2 = TomcatFixture.new360WorksDirectory();
        // A separate JVM with the same Java and classpath lets the installer read real standard
        // input; the war path is passed on as a -D option because the child does not inherit this
        // JVM's system properties.
        Process installer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-DmirrorSyncWarPath=" + System.getProperty("mirrorSyncWarPath"),
                MirrorSyncInstaller.class.getName(), "headlessinstall", "install", "-sdl", dir2.getPath())
                .redirectErrorStream(true).start();
        // every prompt takes its default; the password prompt asks until it gets one
        installer.getOutputStream().write("\n\n\n\n\n\nsecret\n\n\n\n".getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the installer end of input after these answers.
        installer.getOutputStream().close();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; with
        // stderr merged in, the assertion messages show everything the installer printed.
        String output = new String(installer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, installer.waitFor(), output);
        assertTrue(output.contains("[Continue/Cancel]"), output);
        assertTrue(page("MirrorSync").contains("MirrorSync 6.1"));
        // The service now runs from dir2, where "other" was never deployed.
        assertThrows(IOException.class, () -> page("other"));
    }

    @Test
    @Order(6)
    void hostUninstallRemovesTheNamedApplicationAndLeavesTheOtherRunning() throws Exception {
        MirrorSyncInstaller.main(new String[]{"headlessinstall", "hostinstall", "-hcn", "other", "--silent", "-p", "secret", "-sdl", dir2.getPath()});
        assertTrue(page("other").contains("MirrorSync 6.1"));
        // Host install added "other" beside the MirrorSync left by the previous test; host
        // uninstall must remove only it and keep the daemon's unit.
        MirrorSyncInstaller.main(new String[]{"headlessinstall", "hostuninstall", "-hcn", "other", "--silent"});
        assertThrows(IOException.class, () -> page("other"));
        assertTrue(page("MirrorSync").contains("MirrorSync 6.1"));
        assertTrue(new File("/etc/systemd/system/360works-jakarta.service").exists());
    }
}
