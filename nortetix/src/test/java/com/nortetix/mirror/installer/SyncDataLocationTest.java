/*
 * Drives install with a callback that records the default of the first string prompt and then
 * aborts, to check how the offered sync data folder is chosen: the fixed default when no systemd
 * unit exists, the directory named by an existing unit, and an explicitly set syncDataLocation
 * above both.
 */
package com.nortetix.mirror.installer;

import com.nortetix.io.IOUtils;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.admin.TomcatFixture;
import com.nortetix.servlet.installer.InstallerCallback;
import com.nortetix.servlet.installer.UsernamePasswordReportStats;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Which folder MirrorSyncInstaller.install offers for the sync data, with no daemon running. */
class SyncDataLocationTest {
    /**
     * Deleted after each test so neither later tests nor installer runs find this unit.
     */
    private static final Path UNIT = Path.of("/etc/systemd/system/360works-jakarta.service");
    private final List<String> offered = new ArrayList<>();

    /** Answers yes, and stops the install at the sync data prompt once it has seen what is offered. */
    private final InstallerCallback callback = new InstallerCallback() {
        public void updateStatus(String message) {
        }

        public boolean promptBoolean(String title, String message, String trueLabel, String falseLabel) {
            return true;
        }

        public String promptString(String title, String message, String defaultValue) {
            offered.add(defaultValue);
            // Throwing ends install at the first string prompt, after its default has been
            // recorded.
            throw new IllegalStateException("stop here");
        }

        public void showErrorMessage(String message) {
        }

        public void showWarningMessage(String message) {
        }

        public void launchBrowser(URL url) {
        }

        public UsernamePasswordReportStats promptForUsernamePasswordReportStats() {
            throw new IllegalStateException();
        }
    };

    @AfterEach
    void removeUnit() throws Exception {
        Files.deleteIfExists(UNIT);
    }

    private String offeredBy(MirrorSyncInstaller installer) {
        offered.clear();
        // The run is expected to end in InvalidDataException; the first recorded default is what
        // was offered.
        assertThrows(InvalidDataException.class, () -> installer.install(callback));
        return offered.get(0);
    }

    @Test
    void explicitLocationThenServiceDirectoryThenDefault() throws Exception {
        File war = TomcatFixture.writeWar(new File(Files.createTempDirectory("download").toFile(), "MirrorSync.war"), "MirrorSync", "6.1");
        assertEquals("/var/lib/360works", offeredBy(new MirrorSyncInstaller(war)));

        // the unit the installer writes from its template names the directory the service runs from
        File serviceDir = Files.createTempDirectory("360works-service").toFile();
        File internal = new File(serviceDir, "JakartaInternal");
        String template = IOUtils.inputStreamAsString(MirrorSyncInstaller.class.getResourceAsStream("/com/nortetix/servlet/installer/TomcatDaemonLinux.txt"));
        // The template's format placeholders are filled in order with the bundled Java, the
        // service directory, the daemon jar and the two log files, as the installer would write
        // them.
        Files.writeString(UNIT, String.format(template, new File(internal, "jre-25/bin/java"), serviceDir, new File(internal, "NortetixTomcatDaemon.jar"),
                new File(internal, "Logs/stdoutNortetixTomcatDaemonJakarta"), new File(internal, "Logs/stderrNortetixTomcatDaemonJakarta")));
        MirrorSyncInstaller installer = new MirrorSyncInstaller(war);
        // The installer is created after the unit is written and must read serviceDir back from it
        // before offering it.
        assertEquals(serviceDir, installer.getInstalledLinuxTomcat11Dir());
        assertEquals(serviceDir.getPath(), offeredBy(installer));

        // The explicit location wins even though the unit still names serviceDir.
        installer.syncDataLocation = "/srv/chosen";
        assertEquals("/srv/chosen", offeredBy(installer));
    }
}
