package com.nortetix.servlet.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.model.InvalidDataException;

import java.net.URL;

/** How an installer reports to, and asks, the user of its front end. */
public interface InstallerCallback {
    void updateStatus(String message);

    boolean promptBoolean(String title, String message, String trueLabel, String falseLabel);

    /** The user's answer, or null when the user cancels. */
    String promptString(String title, String message, String defaultValue);

    void showErrorMessage(String message);

    void showWarningMessage(String message);

    void launchBrowser(URL url);

    UsernamePasswordReportStats promptForUsernamePasswordReportStats() throws CanceledException, InvalidDataException;
}
