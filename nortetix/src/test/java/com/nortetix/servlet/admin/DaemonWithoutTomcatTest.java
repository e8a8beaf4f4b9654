/*
 * Starts the daemon over an empty 360Works directory and asks its RMI registry on port 43734 for
 * the remote daemon, which must still answer getInfo, reporting CouldNotDownloadTomcatException as
 * its startup error along with the directory it was given, while getApplications fails.
 */
package com.nortetix.servlet.admin;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DaemonWithoutTomcatTest {
    @Test
    void answersGetInfoWithTheStartupError() throws Exception {
        File dir = Files.createTempDirectory("360works-empty").toFile();
        // The daemon is expected to report this directory back as dir360Works, so the property
        // must be set before startService; the finally block stops the service and clears it
        // again.
        System.setProperty("dir360Works", dir.getPath());
        try {
            Daemon.startService(new String[0]);
            RemoteDaemon daemon = (RemoteDaemon) LocateRegistry.getRegistry("127.0.0.1", 43734).lookup("com.nortetix.servlet.admin.RemoteDaemon");
            DaemonInfo info = daemon.getInfo();
            assertInstanceOf(CouldNotDownloadTomcatException.class, info.startupError);
            assertEquals(dir, info.dir360Works);
            assertThrows(ApplicationException.class, () -> daemon.getApplications(false));
        } finally {
            Daemon.stopService(new String[0]);
            System.clearProperty("dir360Works");
        }
    }
}
