/*
 * Checks that one command line is shared out between MirrorSyncInstaller, HeadlessInstaller and
 * WebAppInstaller. processArgs keeps the headless and debug flags and passes the arguments on as
 * installerArgs. Each ArgsParser then reads installerArgs with unknown parameters ignored, so each
 * part picks out its own long or short flags.
 */
package com.nortetix.servlet.installer;

import com.nortetix.mirror.installer.MirrorSyncInstaller;
import com.nortetix.servlet.admin.TomcatFixture;
import com.nortetix.shared.ArgsParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class InstallerArgsTest {
    @Test
    void eachPartTakesItsOwnFlagsFromOneCommandLine() throws Exception {
        File war = TomcatFixture.writeWar(new File(Files.createTempDirectory("download").toFile(), "MirrorSync.war"), "MirrorSync", "6.1");
        MirrorSyncInstaller installer = new MirrorSyncInstaller(war);
        installer.processArgs(new String[]{"headlessinstall", "hostinstall", "-debug", "--username", "bob", "-p", "pw",
                "--syncDataLocation", "/srv/sync", "-hcn", "other", "-rs", "no", "-sil"});
        assertTrue(installer.headless);
        assertTrue(installer.debugMode);

        // as HeadlessInstaller.run parses them
        HeadlessInstaller headless = new HeadlessInstaller(installer);
        new ArgsParser().setIgnoreUnknownParams(true).parse(headless, installer.installerArgs);
        // This parse binds the fields declared on WebAppInstaller onto the installer, which is how
        // username, password, the sync folder, hosting context, stats and silent mode get their
        // values.
        new ArgsParser().setIgnoreUnknownParams(true).parse(WebAppInstaller.class, installer, installer.installerArgs);
        assertEquals("hostinstall", headless.action);
        assertEquals("bob", installer.username);
        assertEquals("pw", installer.password);
        assertEquals("/srv/sync", installer.syncDataLocation);
        assertEquals("other", installer.hostingContextName);
        assertEquals("no", installer.reportingStats);
        assertTrue(installer.silentMode);
    }
}
