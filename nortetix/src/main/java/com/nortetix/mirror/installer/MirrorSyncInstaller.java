/*
 * Installs the sync web application, headless or through a Swing GUI depending on the parsed
 * arguments, by extending the generic web app installer with its own texts and extra steps. The
 * overridden install runs its prompts through one shared helper in a fixed order: licensing
 * confirmation, choice of the sync data folder, data upgrade, admin credentials, keeping old data
 * and, on Linux, taking ownership of the folder. Only then does the base class install run. On
 * Linux it also adjusts group membership and database folder permissions, and on Windows it copies
 * an uninstaller next to the installed daemon afterward.
 */
package com.nortetix.mirror.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.admin.DaemonUtils;
import com.nortetix.servlet.installer.HeadlessInstaller;
import com.nortetix.servlet.installer.InstallerAbortException;
import com.nortetix.servlet.installer.InstallerCallback;
import com.nortetix.servlet.installer.InstallerGUI;
import com.nortetix.servlet.installer.SyncAppInstallHelper;
import com.nortetix.servlet.installer.WebAppInstaller;
import com.nortetix.swing.SwingUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MirrorSyncInstaller extends WebAppInstaller {
    private static final Logger log = Logger.getLogger(MirrorSyncInstaller.class.getName());
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");
    /**
     * The three HTML texts are read from the shared string bundle once per instance and handed to
     * the base installer through the getters below.
     */
    private final String installInstructions = resourceBundle.getString("installer.installInstructions.html");
    private final String successMessage = resourceBundle.getString("installer.SuccessMessage.html");
    private final String uninstallMessage = resourceBundle.getString("installer.UninstallMessage.html");

    public static void main(final String[] args) throws Exception {
        // A relative default name resolves against the working directory, just as the fallback
        // does, so the fallback only changes the result when the system property names a file that
        // does not exist.
        File mirrorSyncWarPath = Optional.of(new File(System.getProperty("mirrorSyncWarPath", "MirrorSync.war"))).filter(File::exists).orElse(new File(System.getProperty("user.dir"), "MirrorSync.war"));

        try {
            MirrorSyncInstaller mirrorSyncInstaller = new MirrorSyncInstaller(mirrorSyncWarPath);
            // Arguments are processed before the headless flag and installerArgs are read on the
            // next lines.
            mirrorSyncInstaller.processArgs(args);
            if (mirrorSyncInstaller.headless) {
                new HeadlessInstaller(mirrorSyncInstaller).run(mirrorSyncInstaller.installerArgs);
            } else {
                SwingUtils.invokeGUI(() -> {
                    // The GUI is started through the Swing helper, and the joins keep main from
                    // returning until the GUI run has produced its result.
                    return new InstallerGUI(mirrorSyncInstaller).run(mirrorSyncInstaller.installerArgs);
                }).join().join();
            }
        } catch (Throwable e) {
            // The arguments are logged with the failure and the throwable is rethrown, so the
            // process still ends in error.
            log.log(Level.SEVERE, "installer failed with args " + Arrays.asList(args), e);
            throw e;
        }
    }

    public MirrorSyncInstaller(File mirrorSyncWar) throws IOException {
        super(mirrorSyncWar);
    }

    @Override
    public String getProductTitle() {
        return "360Works MirrorSync";
    }

    @Override
    public String getInstallInstructions() {
        return installInstructions;
    }

    @Override
    public String getSuccessMessage() {
        return successMessage;
    }

    @Override
    public String getUninstallMessage() {
        return uninstallMessage;
    }

    @Override
    protected void moveLegacyData(InstallerCallback callback) throws InstallerAbortException {
        if (Platform.isLin()) {
            new SyncAppInstallHelper(this).moveLegacySyncData(callback, getLegacyTomcat9Dir360Works());
        }
    }

    @Override
    protected void install(InstallerCallback callback) throws IOException, InstallerAbortException, InterruptedException, CanceledException, InvalidDataException {
        SyncAppInstallHelper helper = new SyncAppInstallHelper(this);

        // Fixed default data folder, kept only when no existing or requested location replaces it
        // below.
        File syncDataDirectory = new File("/var/lib/360works");

        helper.promptForConfirmationToProceedWithAnnualLicensing(callback);

        // The folder of an existing install wins over the default; when none is reported, an
        // installed Tomcat 11 folder is tried next.
        File current360Dir = getCurrentInstallDirectory(callback);
        if (current360Dir == null) {
            current360Dir = getInstalledLinuxTomcat11Dir();
        }

        syncDataDirectory = current360Dir == null ? syncDataDirectory : current360Dir;

        if (Platform.isLin()) {
            File legacyDir360Works = getLegacyTomcat9Dir360Works();
            // On Linux the choice is overridden in this order: a Tomcat 11 folder to keep, else
            // the legacy Tomcat 9 folder, and an explicit data location argument over both. For
            // example, with no argument, no folder to keep and a legacy folder present, the legacy
            // folder is proposed even when a current install folder was found.
            File tomcat11DirToKeep = getTomcat11DirToKeep();
            if (tomcat11DirToKeep != null) {
                syncDataDirectory = tomcat11DirToKeep;
            } else if (legacyDir360Works != null) {
                syncDataDirectory = legacyDir360Works;
            }
            // In silent mode an empty location cannot be corrected by a prompt, so it is rejected;
            // a null location keeps the choice made above.
            if ("".equals(syncDataLocation) && silentMode) {
                throw new InvalidDataException(
                        "If a Sync Data Location argument is included in a silent installation, it must not be empty and it must be a valid filepath. Example: --syncDataLocation \"/var/lib/360works\"",
                        this, "syncDataLocation", syncDataLocation);
            } else {
                syncDataDirectory = syncDataLocation == null ? syncDataDirectory : new File(syncDataLocation);
            }
            helper.promptForSyncDataDirectory(callback, syncDataDirectory);
            // Insertion order is kept so candidates are offered starting from the default folder,
            // and a folder added twice appears once.
            Set<File> syncDataCandidates = new LinkedHashSet<>();
            syncDataCandidates.add(new File("/var/lib/360works"));
            if (legacyDir360Works != null) {
                syncDataCandidates.add(legacyDir360Works);
            }
            if (current360Dir != null) {
                syncDataCandidates.add(current360Dir);
            }
            syncDataCandidates.add(new File("/opt/360Works"));
            helper.confirmSyncDataLocation(callback, syncDataCandidates, legacyDir360Works);
            // Both shell commands are best effort: a failure shows a warning and is logged, but
            // installation continues.
            try {
                ProcessUtils.doShellCommand(new String[]{"usermod", "-a", "-G", "fmsadmin", "nortetix"}, null, null);
            } catch (ProcessExecutionException e) {
                String msg = "Could not add nortetix to the fmsadmin group; download URLs will not work due to permission errors";
                callback.showWarningMessage(msg);
                log.log(Level.WARNING, msg, e);
            }
            try {
                ProcessUtils.doShellCommand(new String[]{"chmod", "g+w", "/opt/FileMaker/FileMaker Server/Data/Databases"}, null, null);
            } catch (ProcessExecutionException e) {
                String msg = "Could not modify FileMaker Server Databases folder to allow group write access; uploading files for server-to-server syncs will not work";
                callback.showWarningMessage(msg);
                log.log(Level.WARNING, msg, e);
            }
        }

        if (Platform.isWin()) {
            // Candidates are the platform default, the current install folder and the location
            // before any override, each skipped when null.
            Set<File> otherLocations = new LinkedHashSet<>();
            otherLocations.add(DaemonUtils.getDefault360DirForPlatform());if (current360Dir != null)
                otherLocations.add(current360Dir);
            File replacedLocation = getInstallLocationBeforeOverride();
            if (replacedLocation != null)
                otherLocations.add(replacedLocation);
            // Confirmation is asked only when at least one known location differs from the folder
            // this install will use.
            if (otherLocations.stream().anyMatch(each -> !isSameDirectory(each, get360WorksDir()))) {
                helper.confirmSyncDataLocation(callback, otherLocations, null);
            }
        }

        helper.promptForSyncDataUpgrade(callback);

        helper.promptForAdminCredentialsAndStats(callback, getDeploymentInfo());

        // Old data is kept and, on Linux, the folder's ownership is set before the base class
        // install runs.
        helper.preserveOldSyncData(callback);

        if (Platform.isLin()) {
            helper.ownSyncDataFolder(callback);
        }

        super.install(callback);

        if (Platform.isWin()) {
            // The uninstaller is taken from the working directory; a missing file or a failed copy
            // is only logged and never fails an install that has already run.
            File uninstallerSource = new File(System.getProperty("user.dir"), "UninstallMirrorSync.exe");
            if (uninstallerSource.exists()) {
                try {
                    Files.copy(uninstallerSource.toPath(), new File(getDaemonInstallDir(), "UninstallMirrorSync.exe").toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Could not copy UninstallMirrorSync.exe to 360Works directory", e);
                }
            } else {
                log.warning("Could not find UninstallMirrorSync.exe at " + uninstallerSource.getAbsolutePath() + "; uninstaller will not be placed in the 360Works folder");
            }
        }
    }


}
