package com.nortetix.servlet.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.model.InvalidDataException;
import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.io.IOException;

/**
 * An installer that the headless and the Swing front ends drive, talking to the user through an
 * {@link InstallerCallback}.
 */
public abstract class AbstractInstaller {
    public abstract String getProductTitle();

    /** HTML shown before installing. */
    public abstract String getInstallInstructions();

    /** HTML shown after a successful install. */
    public abstract String getSuccessMessage();

    /** HTML shown after an uninstall. */
    public abstract String getUninstallMessage();

    public abstract String getVersionInfo() throws IOException;

    public abstract void checkConfiguration(InstallerCallback callback) throws IOException, InstallerAbortException;

    public abstract void overrideInstallLocation(File newInstallLocation, InstallerCallback callback) throws IOException, InstallerAbortException;

    public abstract void overrideApplicationName(InstallerCallback callback) throws CanceledException, InvalidDataException;

    public abstract boolean isInstalled(InstallerCallback callback) throws IOException, TomcatStoppedException;

    public abstract File getCurrentInstallDirectory(InstallerCallback callback) throws IOException;

    public abstract void runInstaller(InstallerCallback callback) throws IOException, CanceledException, InstallerAbortException, InterruptedException, InvalidDataException;

    public abstract void runUninstaller(InstallerCallback callback);

    public abstract void installFinished(InstallerCallback callback);

    /** Whether there is an installation to remove: true when the application is installed. */
    public boolean canRemove(InstallerCallback callback) throws IOException {
        try {
            return isInstalled(callback);
        } catch (TomcatStoppedException e) {
            return false;
        }
    }
}
