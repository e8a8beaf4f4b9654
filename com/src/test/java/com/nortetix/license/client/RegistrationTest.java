/*
 * Checks how Registration decides whether a plug-in is licensed in three cases: with no key, with
 * a key that a local license server process refuses, and with a key when no server answers. Each
 * test gets its own randomly named preferences node. After each test that node is removed, and the
 * com.nortetix.license.server property that points Registration at the server URL is cleared.
 */
package com.nortetix.license.client;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The licence check as the plug-in makes it, against the refusing licence server stand-in or none. */
class RegistrationTest {
    /**
     * A random node name keeps test runs from seeing each other's stored registration data.
     */
    private final Preferences preferences = Preferences.userRoot().node("nortetix-test-" + UUID.randomUUID());

    @AfterEach
    void cleanUp() throws Exception {
        preferences.removeNode();
        System.clearProperty("com.nortetix.license.server");
    }

    private Registration registration() {
        // Every test builds its registration from the same fixed product values and the test's own
        // preferences node.
        return new Registration((byte) 4, (byte) 4, "5.4027", (short) 24, "5/9/2017", preferences);
    }

    /**
     * Binding port 0 lets the system choose a free port. Closing the socket frees that port,
     * either for the server process or to stay unused so that connections to it fail.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void unregisteredHasNoLicenseAndIsRefused() throws Exception {
        Registration registration = registration();
        assertNull(registration.getLicense());
        assertTrue(registration.isDemo());
        // Without a key there is no license, the plug-in counts as a demo, and checkLicense
        // reports that it is not registered.
        assertEquals("This plug-in is not registered.", assertThrows(InvalidLicenseException.class, registration::checkLicense).getMessage());
    }

    @Test
    void keyIsRefusedByTheLicenseServer() throws Exception {
        int port = freePort();
        Process server = new ProcessBuilder("python3", new File("../stubs/license-server").getAbsolutePath(), String.valueOf(port)).start();
        try {
            // Polls up to 100 times, 100 ms apart, until the server process accepts connections.
            for (int n = 0; n < 100; n++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            // Points the license check at the local server's /license path.
            System.setProperty("com.nortetix.license.server", "http://127.0.0.1:" + port + "/license");
            Registration registration = registration();
            registration.setCompanyName("Example Co");
            registration.setLicenseKey("ABCD-1234");
            InvalidLicenseException e = assertThrows(InvalidLicenseException.class, registration::checkLicense);
            assertEquals("The license server did not accept this license key.", e.getMessage());
            // The server's refusal is reported as not worth retrying, and getLicense then fails
            // the same way.
            assertFalse(e.isPossibleToRetry());
            assertThrows(InvalidLicenseException.class, registration::getLicense);
        } finally {
            server.destroy();
        }
    }

    @Test
    void withoutAServerTheUncachedKeyIsRefusedAsRetryable() throws Exception {
        // Nothing listens on this free port, so the check cannot reach a server and the failure is
        // marked as retryable.
        System.setProperty("com.nortetix.license.server", "http://127.0.0.1:" + freePort() + "/license");
        Registration registration = registration();
        registration.setLicenseKey("ABCD-1234");
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class, registration::checkLicense);
        assertTrue(e.isPossibleToRetry());
        assertTrue(e.getMessage().contains("cannot be reached"), e.getMessage());

        // without the network check only this machine's cache counts, and it holds nothing
        Registration offline = registration();
        // A second registration on the same empty node shows that the key is refused even without
        // the network check.
        offline.setNetworkLicenseCheckRequired(false);
        offline.setLicenseKey("ABCD-1234");
        assertThrows(InvalidLicenseException.class, offline::checkLicense);
    }
}
