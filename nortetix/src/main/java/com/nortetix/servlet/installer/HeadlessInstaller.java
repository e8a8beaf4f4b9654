/*
 * Runs a web app install or uninstall from the command line, with the console standing in for a
 * GUI. run parses the arguments into itself and into the shared WebAppInstaller, and switches to
 * the host variant of the action when a hosting context name is given. It then moves logging off
 * the console and builds an InstallerCallback that prompts through a JLine reader and prints
 * messages to stderr. In silent mode, promptBoolean and promptString return their defaults without
 * reading input. The action then selects install, which first applies the sync data location, or
 * uninstall; any other value prints the valid commands and exits.
 */
package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.Arg;
import com.nortetix.shared.ArgsParser;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;

public class HeadlessInstaller {
    private static final Logger log = Logger.getLogger(HeadlessInstaller.class.getName());
    private final WebAppInstaller webAppInstaller;

    /**
     * Filled by ArgsParser from the command-line arguments. It stays null when no action is given,
     * and the switch in run handles that.
     */
    @Arg
    public String action;

    public HeadlessInstaller(WebAppInstaller webAppInstaller) {
        this.webAppInstaller = webAppInstaller;
    }

    public void run(String[] installerArgs) throws Exception {
        // The same argument array holds options for both this object and WebAppInstaller, so each
        // parse must ignore the parameters that belong to the other.
        new ArgsParser().setIgnoreUnknownParams(true).parse(this, installerArgs);
        new ArgsParser().setIgnoreUnknownParams(true).parse(WebAppInstaller.class, webAppInstaller, installerArgs);
        // A hosting context name turns the action into its host variant. For example, "uninstall"
        // or "hostuninstall" becomes "hostuninstall", while "install", null or any other text
        // becomes "hostinstall".
        if (Arrays.stream(installerArgs).anyMatch(
                str -> str.equalsIgnoreCase("--hostingContextName") || str.equalsIgnoreCase("-hcn"))) {
            action = "uninstall".equals(action) || "hostuninstall".equals(action) ? "hostuninstall" : "hostinstall";
        }

        // suppress console logging
        final Logger rootLogger = LogUtils.getRootLogger(log);
        // Removes handlers while walking a separate list built from the handler array, so the
        // prompts are not mixed with log output.
        for (Handler handler : new ArrayList<>(Arrays.asList(rootLogger.getHandlers()))) {
            if (handler instanceof ConsoleHandler) {
                rootLogger.removeHandler(handler);
            }
        }
        // Log records go to this temp file instead of the console.
        LogUtils.enableTempLogging("360WorksInstaller.log");
        // One reader serves every prompt in the callback below, including the masked password
        // prompt.
        LineReader lineReader = LineReaderBuilder.builder().build();

        InstallerCallback installerCallback = new InstallerCallback() {
            @Override
            public void updateStatus(String msg) {
                System.err.println(msg);
            }

            @Override
            public boolean promptBoolean(String title, String message, String trueLabel,
                                         String falseLabel) {
                // Yes/No is shown as Y/n, which makes "yes" the default because its first letter
                // is uppercase.
                if ("yes".equalsIgnoreCase(trueLabel) && "no".equalsIgnoreCase(falseLabel)) {
                    trueLabel = "Y";
                    falseLabel = "n";
                }
                String str = webAppInstaller.silentMode ? "" : lineReader.readLine(message + " [" + trueLabel + "/" + falseLabel + "]: ", null);
                // An empty answer, which is what silent mode always gives, picks the label that
                // starts with an uppercase letter. If both or neither do, the true label wins.
                // With "y"/"N", an empty answer becomes "N" and gives false.
                if (StringUtils.isEmpty(str)) {
                    if (Character.isUpperCase(trueLabel.charAt(0))) {
                        str = trueLabel;
                    } else if (Character.isUpperCase(falseLabel.charAt(0))) {
                        str = falseLabel;
                    } else {
                        str = trueLabel;
                    }
                }
                // The true label itself, in any case, gives true, so Continue/Cancel works although
                // both start with "c". Otherwise only the first letter of the false label is
                // checked, ignoring case. With "Y/n", the answer "nope" gives false, while "x" or
                // any other text gives true.
                if (str.equalsIgnoreCase(trueLabel)) {
                    return true;
                }
                return !str.toLowerCase().startsWith(falseLabel.toLowerCase().substring(0, 1));
            }

            @Override
            public UsernamePasswordReportStats promptForUsernamePasswordReportStats() throws InvalidDataException {
                //the errors thrown here should be InvalidDataException, or preferably some subclass thereof, so they can be reported nicely to the user.
                String username = promptString("Username", "Username", webAppInstaller.username);
                String password = webAppInstaller.password;
                // In interactive mode the prompt repeats until something is typed, with input
                // echoed as '*'. An empty password is therefore only expected here in silent mode.
                if (!webAppInstaller.silentMode && StringUtils.isEmpty(password)) {
                    while (StringUtils.isEmpty(password)) {
                        password = lineReader.readLine("Password: ", '*');
                    }
                }
                if (username.isEmpty()) {
                    throw new InvalidDataException("Username cannot be empty", webAppInstaller, "username", username);
                }
                if ("".equals(password)) {
                    if (webAppInstaller.silentMode) {
                        throw new InvalidDataException(
                                "If you're using the silent installer, you MUST use the `--password \"passwordGoesHere\"` " +
                                "CLI argument to set a password for MirrorSync. Your password cannot be empty.",
                                webAppInstaller,"password", password);
                    } else {
                        throw new InvalidDataException("Password cannot be empty", webAppInstaller, "password", password);
                    }
                }

                boolean reportStats;
                // --reportingStats only chooses the default answer of the prompt, and in silent
                // mode that default becomes the result. For example, "yes" gives "Y"/"n" and
                // returns true when silent. Any other value, including null, is rejected.
                if ("true".equalsIgnoreCase(webAppInstaller.reportingStats) ||
                        "yes".equalsIgnoreCase(webAppInstaller.reportingStats) ||
                        "1".equalsIgnoreCase(webAppInstaller.reportingStats)) {
                    reportStats = promptBoolean(null, "Report statistics", "Y", "n"); //by default, we report!
                } else if ("false".equalsIgnoreCase(webAppInstaller.reportingStats) ||
                        "no".equalsIgnoreCase(webAppInstaller.reportingStats) ||
                        "0".equalsIgnoreCase(webAppInstaller.reportingStats)) {
                    reportStats = promptBoolean(null, "Report statistics", "y", "N"); //by default, we don't report
                } else {
                    throw new InvalidDataException("Invalid value for --reportingStats: '" + webAppInstaller.reportingStats +
                    "'. Valid values are true, yes, or 1 to set your app to report performance stats to 360works. " +
                    "Otherwise, use false, no, or 0.", webAppInstaller,"reportingStats", webAppInstaller.reportingStats);
                }

                return new UsernamePasswordReportStats(username, password, reportStats);
            }

            @Override
            public void showErrorMessage(String message) {
                System.err.println(message);
            }

            @Override
            public void showWarningMessage(String message) {
                // Warnings take the same stderr path as errors.
                showErrorMessage(message);
            }

            @Override
            @NotNull
            public String promptString(String title, String message, String defaultValue) {
                // A null default is shown as "[null]" in the prompt, but the method returns "" for
                // it, which keeps the @NotNull contract.
                String prompt = webAppInstaller.silentMode ? "" : lineReader.readLine(message + " [" + defaultValue + "]: ", null);
                if (StringUtils.isEmpty(prompt)) {
                    prompt = Optional.ofNullable(defaultValue).orElse("");
                }
                return prompt;
            }

            @Override
            public void launchBrowser(URL url) {
            }
        };

        // A missing action falls to the default branch, which lists the valid commands.
        switch (String.valueOf(action)) {
            case "install":
            case "hostinstall":
                // The host variants override the application name through the callback before any
                // install step runs.
                if ("hostinstall".equals(action)) {
                    webAppInstaller.overrideApplicationName(installerCallback);
                }
                // Runs before runInstaller so that any install location override is already in
                // place when installation starts.
                applySyncDataLocation(installerCallback);
                webAppInstaller.runInstaller(installerCallback);
                webAppInstaller.installFinished(installerCallback);
                break;
            case "uninstall":
            case "hostuninstall":
                if ("hostuninstall".equals(action)) {
                    webAppInstaller.overrideApplicationName(installerCallback);
                }
                webAppInstaller.runUninstaller(installerCallback);
                break;
            default:
                System.err.println("Valid commands: install, uninstall, hostinstall, hostuninstall");
                // Ends the JVM instead of throwing, so run never returns to its caller for an
                // unknown or missing action.
                System.exit(-1);
                break;
        }
    }

    /**
     * Applies the --syncDataLocation argument, if given. On Windows it overrides the install location and must not be
     * blank; on macOS it is ignored with a warning.
     *
     * @param callback InstallerCallback
     * @throws Exception If the location is blank or cannot be applied
     */
    private void applySyncDataLocation(InstallerCallback callback) throws Exception {
        String syncDataLocation = webAppInstaller.syncDataLocation;
        // Null means the argument was not given. On platforms other than Windows and macOS, a
        // given value is ignored without a warning.
        if (syncDataLocation == null) {
            return;
        }
        if (Platform.isWin()) {
            // Trimming first makes an argument made only of whitespace count as blank.
            if (StringUtils.isEmpty(syncDataLocation.trim())) {
                throw new InvalidDataException(
                        "The --syncDataLocation argument cannot be blank. Example: --syncDataLocation \"D:\\360Works\"",
                        webAppInstaller, "syncDataLocation", syncDataLocation
                );
            }
            webAppInstaller.overrideInstallLocation(new File(syncDataLocation), callback);
        } else if (Platform.isMac()) {
            callback.showWarningMessage(
                    "--syncDataLocation is not supported on macOS, where everything is kept in /Library/360Works; " +
                    "the argument is ignored."
            );
        }
    }

}
