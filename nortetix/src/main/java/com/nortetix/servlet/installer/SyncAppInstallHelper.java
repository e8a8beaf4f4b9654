package com.nortetix.servlet.installer;

import com.nortetix.aws.sqs.SendMessage;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.admin.DaemonUtils;
import com.nortetix.servlet.admin.RemoteDaemon;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class SyncAppInstallHelper {

    private static final Logger log = Logger.getLogger(SyncAppInstallHelper.class.getName());
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");

    private static final String SYNC_DATA_4_PREFIX = "SyncData4_";
    // Needed by the Installer to create the .mirrorsync_properties file
    private static final String ADMIN_PROPERTIES_FILE = ".mirrorsync_properties";

    private final WebAppInstaller installer;
    private final Properties adminProps;

    public SyncAppInstallHelper(WebAppInstaller installer) {
        this.installer = installer;
        adminProps = new Properties();
    }

    /**
     * Asks for the internal sync data directory, prepares it, gives it to the nortetix user and
     * stores it as the daemon install directory.
     */
    public void promptForSyncDataDirectory(InstallerCallback callback, File syncDataDirectory) throws IOException, InvalidDataException {
        File daemonInstallDir;
        try {
            daemonInstallDir = new File(callback.promptString("SyncData folder", "Internal sync data directory",
                    syncDataDirectory.getAbsolutePath()));
        } catch (Exception e) {
            String msg = "There was an error with the specified sync data directory, exiting. Error message: " + e;
            callback.showWarningMessage(msg);
            log.log(Level.WARNING, msg, e);
            throw new InvalidDataException(msg,
                installer, "syncDataLocation", installer.syncDataLocation);
        }

        IOUtils.ensureDirectoryIsReady(daemonInstallDir, false);
        if (!WebAppInstaller.isSameDirectory(daemonInstallDir, DaemonUtils.getDefault360DirForPlatform())) {
            // A syncdata directory not on the default path might be one the nortetix user cannot
            // reach. Report it now, while the installer can still abort.
            checkServiceUserCanReach(daemonInstallDir);
        }
        String serviceUsername = "nortetix";
        log.info("Setting owner of " + daemonInstallDir + " to " + serviceUsername);
        try{
            IOUtils.chown(daemonInstallDir, serviceUsername, true);
        } catch (ProcessExecutionException e) {
            String msg = "Failed to take ownership of the syncdata folder.";
            callback.showWarningMessage(msg);
            log.log(Level.WARNING, msg, e);
        }
        installer.setDaemonInstallDir(daemonInstallDir);
        
    }

    /** Aborts with an InvalidDataException if the nortetix service account cannot reach the sync
     *  data directory because of a parent directory it cannot open. If the check itself is not
     *  possible, it logs a warning and continues.
     */
    private void checkServiceUserCanReach(File directory) throws InvalidDataException {
        String serviceUser = "nortetix";
        Path blocking;
        try {
            blocking = ServiceUserAccess.firstBlockingParent(directory.toPath(),
                    ServiceUserAccess.idsOf(serviceUser));
        } catch (IOException | UnsupportedOperationException e) {
            log.log(Level.WARNING, "Could not check whether the " + serviceUser + " user can "
                    + "reach " + directory + "; continuing", e);
            return;
        }
        if (blocking == null) {
            return;
        }
        String message = "The " + serviceUser + " user, which the 360Works service runs as, "
                + "cannot open " + blocking + " (" + ServiceUserAccess.describe(blocking) + "), "
                + "which is above the sync data directory " + directory + ". The service would not "
                + "be able to reach its files."
                + " Let it through with: chmod o+x '" + blocking + "', or choose another directory.";
        log.warning(message);
        throw new InvalidDataException(message, installer, "syncDataLocation",
                directory.getAbsolutePath());
    }

    /**
     * When a SyncData3 folder exists but no SyncData4 folder, asks the user to confirm the upgrade.
     * If the user declines, the installation is canceled.
     */
    public void promptForSyncDataUpgrade(InstallerCallback callback) throws CanceledException {
        File syncData3Folder = getSyncData3Folder();
        File syncData4Folder = getSyncData4Folder();

        // user is upgrading an existing installation
        if (syncData3Folder.exists() && !syncData4Folder.exists()) {
            String message = resourceBundle.getString("installer.upgrading");
            if(!callback.promptBoolean(resourceBundle.getString("installer.upgrading.title"),
                    message, "Y", "n"))
                throw new CanceledException();
        }
    }

    /**
     * Asks the user to confirm proceeding with annual subscription licensing; cancels the
     * installation otherwise.
     */
    public void promptForConfirmationToProceedWithAnnualLicensing(InstallerCallback callback) throws CanceledException {
        String message = resourceBundle.getString("installer.isAnnualSubscription.text");
        if(!callback.promptBoolean(resourceBundle.getString("installer.isAnnualSubscription.title"),
                message, "Proceed", "Cancel"))
            throw new CanceledException();
    }

    /**
     * Prompts for the administrator login and whether stats should be reported, sends the stats
     * choice in a queue message and writes the login to the admin properties file.
     */
    public void promptForAdminCredentialsAndStats(InstallerCallback callback, DeploymentInfo deploymentInfo)
            throws CanceledException, InvalidDataException {
        UsernamePasswordReportStats usernamePasswordReportStats = callback.promptForUsernamePasswordReportStats();
        try {
            log.log(Level.INFO, "Saving admin login info to preferences");
            adminProps.put("adminusername", usernamePasswordReportStats.username());
            final String hashedString = StringUtils.generateMD5HashString(usernamePasswordReportStats.password());
            adminProps.put("adminpassword", hashedString);
            adminProps.put("reportStats", String.valueOf(usernamePasswordReportStats.reportStats()));

            // Whether or not the user wants to disable communications, let's send that info over in a queue message.

            new Thread("EnableMetrics message") {
                @Override
                public void run() {
                    try {
                        String queueUrl = "https://sqs.us-east-1.amazonaws.com/AWS_ACCOUNT_ID/SyncStats";
                        new SendMessage(null, true, queueUrl, "EnableMetrics")
                                .setMessageAttribute(
                                        "enabled",
                                        String.valueOf(usernamePasswordReportStats
                                                .reportStats()))
                                .setMessageAttribute("version",
                                        deploymentInfo.getVersion())
                                .setMessageAttribute("timestamp",
                                        System.currentTimeMillis())
                                .setMessageAttribute("messageType",
                                        "EnableMetrics").call();
                    } catch (IOException e1) {
                        log.log(Level.WARNING,
                                "Could not contact Amazon SQS server", e1);
                    }
                }
            }.start();

            // Write the properties file under the 360Works directory the application actually
            // resolves at runtime.
            File credentialsFolder = syncData4FolderTheApplicationReads(
                    Platform.isLin(), installer.get360WorksDir(), installer.getAppName(),
                    installer.configured360WorksDirectory());
            if (!credentialsFolder.equals(getSyncData4Folder())) {
                log.info("The " + installer.getAppName() + " context descriptor sets 360WorksDirectory, "
                        + "so the admin login is saved where the application will read it: " + credentialsFolder);
            }
            IOUtils.ensureDirectoryIsReady(credentialsFolder, false);
            File propsFile = new File(credentialsFolder, ADMIN_PROPERTIES_FILE);
            OutputStream propStream = Files.newOutputStream(propsFile.toPath());
            try {
                adminProps.store(propStream, null);
                log.info("Prefs were successfully written");
            } finally {
                propStream.close();
            }
        } catch (Exception ex) {
            String message = MessageFormat.format(resourceBundle.getString("installer.couldNotSetAdminPassword").replace("'", "''"), ex.toString());
            log.log(Level.SEVERE, message, ex);
            callback.showErrorMessage(message);
        }
    }

    /**
     * Copies the SyncData4 folder from the FileMaker Server home into the 360Works directory when
     * the 360Works directory has none yet.
     */
    public void preserveOldSyncData(InstallerCallback callback) {
        File newSyncData = getSyncData4Folder();

        try {
            File fmServerHome = WebAppInstaller.fmUtils.getFmServerHome();
          // Preserve the old sync data and configuration if we can:
          if (!newSyncData.exists()) {
              File oldSyncData = new File(fmServerHome, SyncAppInstallHelper.SYNC_DATA_4_PREFIX + installer.getAppName());
              if (oldSyncData.exists()) {
                installer.updateStatus(resourceBundle.getString("installer.status.copyingSyncData"), callback);
                IOUtils.copyDirectory(oldSyncData, newSyncData);
              }
            }
        } catch (Exception e)
        {
            log.log(Level.WARNING, "Could not preserve sync data folder at: " + newSyncData, e);
        }
    }

    /**
     * Gives the nortetix user ownership of the real sync data folder, warns if that folder is reached
     * through a link the nortetix user cannot follow, and passes the daemon install directory to the
     * daemon when one is available.
     */
    public void ownSyncDataFolder(InstallerCallback callback) throws RemoteException
    {
        String serviceUsername = "nortetix";
        File syncData = realFolder(getSyncData4Folder());
        log.info("Setting owner of " + syncData + " to " + serviceUsername);
        try {
            IOUtils.chown(syncData, serviceUsername, true);
        } catch (ProcessExecutionException e) {
            String msg = "Failed to take ownership of the syncdata folder.";
            callback.showWarningMessage(msg);
            log.log(Level.WARNING, msg, e);
        }
        if (!syncData.equals(getSyncData4Folder())) {
            warnIfServiceUserCannotReach(syncData, callback);
        }

        RemoteDaemon daemon = installer.getCachedDaemon();
        if (daemon != null) {
            // Changing dir360Works may restart Tomcat.
            callback.updateStatus("Tomcat may need to be restarted, wait a moment...");
            daemon.setDir360Works(installer.getDaemonInstallDir());
        }
    }

    /**
     * Warns when the SyncData4_* link resolves to a folder the nortetix user cannot reach because of
     * a parent directory it cannot open.
     *
     * @param linkedSyncData the real folder the SyncData4_* link now resolves to
     */
    private void warnIfServiceUserCannotReach(File linkedSyncData, InstallerCallback callback) {
        String serviceUser = "nortetix";
        Path blocking;
        try {
            blocking = ServiceUserAccess.firstBlockingParent(linkedSyncData.toPath(),
                    ServiceUserAccess.idsOf(serviceUser));
        } catch (IOException | UnsupportedOperationException e) {
            log.log(Level.WARNING, "Could not check whether the " + serviceUser + " user can "
                    + "reach " + linkedSyncData + "; continuing", e);
            return;
        }
        if (blocking == null) {
            return;
        }
        String message = getSyncData4Folder() + " links to " + linkedSyncData + ", but the "
                + serviceUser + " user, which the 360Works service runs as, cannot open " + blocking
                + " (" + ServiceUserAccess.describe(blocking) + "). MirrorSync will not be able to "
                + "read its sync data until it can. Let it through with: chmod o+x '" + blocking + "'";
        log.warning(message);
        callback.showWarningMessage(message);
    }

    /**
     * Checks that no other known 360Works directory holds newer sync data than the chosen one.
     * Aborts in a silent run, asks in a live one.
     *
     * @param candidates folders that may hold sync data
     * @param legacyDir the folder legacy sync data is moved from, if any
     * @throws CanceledException in a live run when the installer operator cancels
     * @throws InvalidDataException in a silent run when newer sync data turns up
     */
    public void confirmSyncDataLocation(InstallerCallback callback, Collection<File> candidates,
            @Nullable File legacyDir)
            throws CanceledException, InvalidDataException {
        File chosen = installer.get360WorksDir();
        StringBuilder problems = new StringBuilder();
        for (String eachName : installer.getAppNamesToInstall()) {
            File chosenFolder = new File(chosen, SYNC_DATA_4_PREFIX + eachName);
            long chosenModified = newestSyncDataModification(chosenFolder);
            boolean willBeMoved = chosenModified < 0 && willMove(eachName, legacyDir);
            for (File eachCandidate : candidates) {
                // The target is no other location, and neither is the folder that gets emptied.
                if (isSameDirectory(eachCandidate, chosen)
                        || (willBeMoved && isSameDirectory(eachCandidate, legacyDir))) {
                    continue;
                }
                File otherFolder = new File(eachCandidate, SYNC_DATA_4_PREFIX + eachName);
                long otherModified = newestSyncDataModification(otherFolder);
                if (otherModified > chosenModified) {
                    problems.append("\n- ").append(otherFolder).append(" has sync data last changed ")
                            .append(new Date(otherModified)).append(", but ").append(chosenFolder)
                            .append(chosenModified < 0 ? " has none." : " was last changed " + new Date(chosenModified) + ".");
                }
            }
        }
        if (problems.length() == 0) {
            log.info("No newer sync data found outside " + chosen + " for " + installer.getAppNamesToInstall());
            return;
        }
        String message = "The sync data folder " + chosen + " does not hold the newest sync data:"
                + problems + "\n\nIf you continue, the newer sync data will not be used, and the next"
                + " sync may rebuild its sync data or run in recovery mode. To use the newer data instead,"
                + " cancel and run the installer again, entering the folder that holds it as the sync data folder.";
        log.warning(message);
        if (installer.silentMode) {
            throw new InvalidDataException(message + " In a silent installation, pass that folder"
                        + " with --syncDataLocation.",
                    installer, "syncDataLocation", installer.syncDataLocation);
        }
        if (!callback.promptBoolean("Newer sync data found elsewhere", message, "Continue", "Cancel")) {
            throw new CanceledException();
        }
    }

    /**
     * Moves the sync data of legacy applications from legacyDir into the chosen 360Works directory.
     * Folders without sync data are skipped, and so are destinations that already hold sync data.
     */
    public void moveLegacySyncData(InstallerCallback callback, @Nullable File legacyDir)
            throws InstallerAbortException {
        File chosen = installer.get360WorksDir();
        for (String eachName : installer.getLegacyAppNames()) {
            if (!willMove(eachName, legacyDir)) {
                continue;
            }
            File source = new File(legacyDir, SYNC_DATA_4_PREFIX + eachName);
            File destination = new File(chosen, SYNC_DATA_4_PREFIX + eachName);
            if (newestSyncDataModification(destination) >= 0) {
                log.info(destination + " already holds sync data, which the installer confirmed using;"
                        + " leaving " + source + " where it is.");
                continue;
            }
            installer.updateStatus("Moving sync data for " + eachName + " to " + chosen, callback);
            try {
                // Keep an admin properties file already at the destination across the move.
                File adminProperties = new File(destination, ADMIN_PROPERTIES_FILE);
                byte[] newAdminProperties = adminProperties.isFile()
                        ? Files.readAllBytes(adminProperties.toPath()) : null;
                log.info(moveSyncDataFolder(source, destination));
                if (newAdminProperties != null) {
                    Files.write(adminProperties.toPath(), newAdminProperties);
                }
                IOUtils.chown(realFolder(destination), "nortetix", true);
            } catch (Exception e) {
                throw new InstallerAbortException("Could not move the sync data for " + eachName
                        + " from " + source + " to " + destination + ". " + eachName
                        + " has been removed from Tomcat 9 but not yet installed in Tomcat 11."
                        + " Move that folder by hand, then run this installer again. Cause: " + e, e);
            }
        }
    }

    /**
     * Moves sync data from source to destination. A source that is a link is replaced by a link at
     * destination to the same data.
     *
     * @param source a real folder, or a link to the sync data
     * @param destination where the sync data goes; a folder already there is removed first,
     *                    which the caller has established holds nothing worth keeping
     * @return what was done, for the installer log
     */
    static String moveSyncDataFolder(File source, File destination) throws IOException {
        Path from = source.toPath();
        Path to = destination.toPath();
        // A source that is a link: point the destination at the same data instead of moving it.
        if (Files.isSymbolicLink(from)) {
            Path data = from.toRealPath();
            removeFolderWithoutSyncData(to);
            Files.createSymbolicLink(to, data);
            // The link is consumed; what it pointed at is untouched, and the link is not data.
            Files.delete(from);
            return "Linked " + to + " to " + data + ", which " + from + " linked to, and removed " + from;
        }
        // A link to a directory at the destination is followed rather than replaced.
        if (Files.isSymbolicLink(to) && Files.isDirectory(to)) {
            to = to.toRealPath();
        }
        removeFolderWithoutSyncData(to);
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
            return "Moved " + from + " to " + to;
        } catch (AtomicMoveNotSupportedException e) {
            IOUtils.copyDirectory(source, to.toFile());
            return "Copied " + from + " to " + to + " (a different file system); the original has been left in place.";
        }
    }

    /**
     * Removes a folder known to hold no sync data. A link at the path is deleted without touching
     * what it points at.
     */
    private static void removeFolderWithoutSyncData(Path folder) throws IOException {
        if (Files.isSymbolicLink(folder)) {
            Files.delete(folder);
        } else if (Files.exists(folder)) {
            IOUtils.deleteRecursive(folder.toFile());
        }
    }

    /**
     * The folder with links resolved, or the folder as given when it cannot be resolved.
     */
    static File realFolder(File folder) {
        try {
            return folder.toPath().toRealPath().toFile();
        } catch (IOException e) {
            return folder;
        }
    }
    /** Whether the legacy sync data for the named application gets moved into the chosen directory. */
    private boolean willMove(String name, @Nullable File legacyDir) {
        return legacyDir != null && installer.getLegacyAppNames().contains(name)
                && !isSameDirectory(legacyDir, installer.get360WorksDir())
                && newestSyncDataModification(new File(legacyDir, SYNC_DATA_4_PREFIX + name)) >= 0;
    }

    /**
     * Newest modification time of anything under a sync data folder, the admin properties file
     * aside, or -1 when the folder holds nothing else or cannot be read.
     */
    static long newestSyncDataModification(final File syncDataFolder) {
        if (!syncDataFolder.isDirectory()) {
            return -1;
        }
        Path root;
        try {
            root = syncDataFolder.toPath().toRealPath();
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not resolve " + syncDataFolder + " to tell whether it holds"
                    + " sync data", e);
            return -1;
        }
        // The admin login the installer writes must not make the folder look like one that ran.
        // The walk goes at most four levels deep.
        try (Stream<Path> walk = Files.walk(root, 4)) {
            return walk.filter(p -> !p.equals(root)
                            && !ADMIN_PROPERTIES_FILE.equals(p.getFileName().toString()))
                    .mapToLong(p -> p.toFile().lastModified()).max().orElse(-1L);
        } catch (IOException | UncheckedIOException e) {
            log.log(Level.WARNING, "Could not read " + syncDataFolder + " to tell whether it holds sync data", e);
            return -1;
        }
    }

    private static boolean isSameDirectory(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    /**
     * Which SyncData4_* folder a SyncApp reads at runtime: under the context descriptor's
     * 360WorksDirectory when one is set, except on Linux, and otherwise under the 360Works
     * directory.
     *
     * @return the folder the application resolves, whether or not it exists yet
     */
    static File syncData4FolderTheApplicationReads(boolean isLinux, File dir360Works, String appName,
            @Nullable String dir360WorksParameter) {
        File directory = isLinux || dir360WorksParameter == null || dir360WorksParameter.isEmpty()
                ? dir360Works : new File(dir360WorksParameter);
        return new File(directory, SYNC_DATA_4_PREFIX + appName);
    }

    private File getSyncData4Folder() {
        return new File(installer.get360WorksDir(), SYNC_DATA_4_PREFIX + installer.getAppName());
    }

    private File getSyncData3Folder() {
        return new File(installer.get360WorksDir(), "SyncData3_" + installer.getAppName());
    }
}
