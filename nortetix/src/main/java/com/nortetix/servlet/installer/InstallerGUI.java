/*
 * Runs an installer either from command-line arguments or through a Swing window, and shows
 * progress in a scrolling status window. run builds an InstallerCallback whose prompts show
 * dialogs on the event dispatch thread and block the calling worker thread until they close. It
 * then starts a cancelable "Installer thread" that acts on the first argument. With no arguments,
 * that thread instead posts the construction of a two-card frame whose buttons call the installer.
 * updateUI refreshes the frame from the installer's state after the frame first appears and after
 * each install or remove action. Cancellation and failures end the process with separate exit
 * codes.
 */
package com.nortetix.servlet.installer;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.admin.CouldNotDownloadTomcatException;
import com.nortetix.servlet.admin.DaemonUtils;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.swing.EDT;
import com.nortetix.swing.SwingUtils;
import com.nortetix.thread.FutureUtil;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallerGUI {

    private static final Logger log = Logger.getLogger(InstallerGUI.class.getName());
    /**
     * Set only after the install button's action succeeds. The Finish button then calls
     * installFinished before exiting; after a remove it stays false.
     */
    private boolean shouldCallFinishedHandler = false;
    private final AbstractInstaller installer;

    /**
     * These widgets and the frame are created inside the no-argument branch of run on the event
     * thread and stay null until then, so updateUI may only run after that block has built them.
     */
    private JButton installButton;

    private JEditorPane instructionsLabel;

    private JLabel versionInfo;
    private JEditorPane finishedPane;
    private HyperlinkListener hyperlinkListener;
    private JButton removeButton;
    private JFrame frame;
    /**
     * Loaded when the object is constructed and used for every label and dialog text except the
     * progress window title.
     */
    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.servlet.installer.strings");
    /**
     * Cache filled on the first call to getInstallerResourceBundle.
     */
    private ResourceBundle _resourceBundle;

    public InstallerGUI(final AbstractInstaller installer) {
        this.installer = installer;
    }

    public ResourceBundle getInstallerResourceBundle() {
        if (_resourceBundle == null)
            _resourceBundle = ResourceBundle.getBundle("com.nortetix.servlet.installer.strings");
        return _resourceBundle;
    }

    /**
     * Returns a stage that completes once the installer task has finished and the progress
     * window's completion handler has been posted. The look-and-feel setup, the logging and
     * checkConfiguration run on the calling thread; if checkConfiguration throws, no task or
     * progress window is created.
     */
    @EDT(true)
    public CompletableFuture<Void> run(final String[] args) throws Exception {
        log.info(LogUtils.getSystemInfo(false, true, true));

        // set Windows L&F
        if (Platform.isWin())
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");

        log.info("Command line arguments: " + Arrays.asList(args));
        // Shared by the callback, which appends to it, and the progress window, which shows it in
        // a scroll pane.
        final JTextArea statusText = new JTextArea("Starting installation...");

        final InstallerCallback callback = new InstallerCallback() {

            @Override
            public void updateStatus(final String statusMessage) {
                // Callers may be on the installer thread, so the append is posted to the event
                // thread. Each message goes on a new line: "Starting installation..." followed by
                // "Copying" becomes "Starting installation...\nCopying".
                EventQueue.invokeLater(() -> {
                    String previousText = statusText.getText();
                    if (previousText == null)
                        previousText = "";

                    statusText.setText(previousText + "\n" + statusMessage);
                });
            }

            @Override
            public boolean promptBoolean(final String title, final String message, final String trueLabel, final String falseLabel) {
                try {
                    // The dialog runs on the event thread while get blocks the caller until the
                    // user answers. Newlines become <br> inside a fixed-width HTML component of
                    // width 600. Only OK yields true; Cancel or closing the dialog yields false.
                    return SwingUtils.invokeGUI(() -> {
                        final JComponent label = ExceptionUtils.createFixedWidthHtmlMessage("<html>" + message.replace("\n", "<br>") + "</html>", 600);
                        final int choice = JOptionPane.showConfirmDialog(null,
                                label, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                        return choice == JOptionPane.OK_OPTION;
                    }).get();
                } catch (InterruptedException | ExecutionException e) {
                    // Interruption or a dialog failure is rethrown unchecked, so the interface
                    // method needs no throws clause for them.
                    throw ExceptionCoreUtils.rethrowUnchecked(e);
                }
            }

            @Override
            public void showErrorMessage(final String message) {
                // Does not block: the dialog is queued and the method returns before it appears.
                EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(null, message));
            }

            @Override
            public void showWarningMessage(final String warningMessage) {
                // Warnings get no dialog; they are only logged and appended to the status text.
                log.log(Level.WARNING, warningMessage);
                updateStatus("WARNING: " + warningMessage);
            }

            @Override
            public String promptString(@Nullable final String title, @NotNull final String message, @Nullable final String defaultValue) {
                try {
                    // Returns null when the user cancels or closes the input dialog. Otherwise it
                    // returns the typed text, with defaultValue pre-filled.
                    return SwingUtils.invokeGUI(() -> (String) JOptionPane.showInputDialog(null, "<html>" + message.replace("\n", "<br>") + "</html>", title, JOptionPane.QUESTION_MESSAGE, null, null, defaultValue)).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw ExceptionCoreUtils.rethrowUnchecked(e);
                }
            }

            @Override
            public void launchBrowser(final URL webAppUrl) {
                try {
                    // A failed launch is logged and reported together with the URL, so the user
                    // can open it by hand. The exception never reaches the installer.
                    new LaunchBrowser().launch(webAppUrl);
                } catch (final Exception e) {
                    log.log(Level.WARNING, "Could not launch page at " + webAppUrl, e);
                    ExceptionUtils.reportAndLogException(Level.WARNING, null, "Could not auto-start the browser. You should manually go to this URL to access the application: " + webAppUrl, e);
                }
            }

            @Override
            public UsernamePasswordReportStats promptForUsernamePasswordReportStats() throws CanceledException {
                try {
                    return SwingUtils.invokeGUI(() -> {
                        // A one-element array lets the Cancel listener record the choice, because
                        // a lambda can only capture effectively final locals.
                        final boolean[] didCancel = new boolean[1];
                        log.info("root frame is " + JOptionPane.getRootFrame());
                        // The dialog is modal, so setVisible below blocks until dispose. The close
                        // box does nothing, so only the two buttons can end the dialog.
                        final JDialog setPwDialog = new JDialog((JFrame)null, resourceBundle.getString("installer.setAdminPassword"), true);
                        setPwDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

                        final PasswordSelectionPanel panel = new PasswordSelectionPanel();

                        panel.getCancelButton().addActionListener(e -> {
                            setPwDialog.dispose();
                            didCancel[0] = true;
                        });

                        panel.getSetPasswordButton().addActionListener(e -> {
                            final String username = panel.getUsernameField().getText();
                            final String password = String.valueOf(panel.getPasswordField().getPassword());
                            // An empty username or password keeps the dialog open and shows the
                            // required-fields message; only a complete entry disposes it.
                            if (username == null || username.isEmpty() || password.isEmpty())
                                JOptionPane.showMessageDialog(panel, resourceBundle.getString("installer.requiredUsernamePassword"));
                            else
                                setPwDialog.dispose();
                        });

                        setPwDialog.getRootPane().setDefaultButton(panel.getSetPasswordButton());
                        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                        setPwDialog.setContentPane(panel);
                        setPwDialog.pack();
                        setPwDialog.setLocationRelativeTo(null);
                        panel.getUsernameField().requestFocusInWindow();
                        setPwDialog.setVisible(true);

                        // Reached only after the modal dialog closes. A cancel thrown inside the
                        // GUI task surfaces from get as an ExecutionException and is handled
                        // below.
                        if (didCancel[0])
                            throw new CanceledException();

                        // The fields still hold their values after dispose, so they are read again
                        // here together with the statistics checkbox.
                        return new UsernamePasswordReportStats(panel.getUsernameField().getText(), String.valueOf(panel.getPasswordField().getPassword()),
                                panel.getStatsCheckbox().isSelected());
                    }).get();
                } catch (final InterruptedException | ExecutionException e) {
                    // Lets a cancel from the dialog reach the caller as the declared
                    // CanceledException; other failures are rethrown by the same helper.
                    throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, CanceledException.class);
                }
            }
        };

        // Runs on the calling thread with the new callback, before any installer work or progress
        // window.
        installer.checkConfiguration(callback);

        // This task is what the progress window's Cancel button cancels and what the returned
        // stage follows.
        final CompletableFuture<Void> installTask = FutureUtil.runAsyncCancelable(() -> {
            log.info("Starting run on thread " + Thread.currentThread().getName() + " with args: " + Arrays.asList(args));
            try {
                // Any argument selects command-line mode; no arguments selects the interactive
                // window.
                if (args.length > 0) {
                    File location = null;
                    // Only Windows install and hostinstall choose a location, and a second
                    // argument skips the prompt. For example, ["install", "C:\\Apps"] on Windows
                    // uses C:\Apps with no dialog. On other platforms location stays null and is
                    // never passed to the installer.
                    if (asksForInstallLocation(Platform.isWin(), args[0])) {
                        if (args.length > 1 && args[1] != null) {
                            location = new File(args[1]);
                        } else {
                            // Blocks the installer thread until the user picks a location on the
                            // EDT. A cancel arrives wrapped by join and is unwrapped for the
                            // CanceledException handler below.
                            try {
                                location = SwingUtils.invokeGUI(this::showOverrideInstallLocationUI).join();
                            } catch (final CompletionException e) {
                                throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, CanceledException.class);
                            }
                        }
                    }

                    // Install variants run the installer and then installFinished; the host
                    // variants first call overrideApplicationName. Neither uninstall variant calls
                    // installFinished.
                    if ("install".equals(args[0])) {
                        if (Platform.isWin())
                            installer.overrideInstallLocation(location, callback);

                        installer.runInstaller(callback);
                        installer.installFinished(callback);
                    } else if ("uninstall".equals(args[0])) {
                        installer.runUninstaller(callback);
                    } else if ("hostinstall".equals(args[0])) {
                        installer.overrideApplicationName(callback);
                        if (Platform.isWin())
                            installer.overrideInstallLocation(location, callback);

                        installer.runInstaller(callback);
                        installer.installFinished(callback);
                    } else if ("hostuninstall".equals(args[0])) {
                        installer.overrideApplicationName(callback);
                        installer.runUninstaller(callback);
                    } else {
                        // Any other command prints the valid commands and exits with status -1.
                        System.err.println("Valid commands: install, uninstall, hostinstall, hostuninstall");
                        System.exit(-1);
                    }
                } else {
                    // Only posts the frame's construction, so the task completes right after and
                    // the progress window is disposed. In this mode the installer calls run later
                    // in the button listener on the event thread.
                    EventQueue.invokeLater(() -> {
                        final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));

                        removeButton = new JButton(resourceBundle.getString("installer.remove"));
                        final JButton finishButton = new JButton(resourceBundle.getString("installer.finish"));
                        installButton = new JButton();

                        // Non-editable and transparent, so the HTML instructions look like a label
                        // but still deliver link clicks.
                        instructionsLabel = new JEditorPane("text/html", "");
                        instructionsLabel.setEditable(false);
                        instructionsLabel.setOpaque(false);
                        versionInfo = new JLabel();
                        finishedPane = new JEditorPane("text/html", null);

                        final JPanel installPanel = new JPanel(new BorderLayout());
                        // Shared by the instructions and finished panes. Only ACTIVATED (click)
                        // events open the browser; hover events are ignored. A launch failure is
                        // reported relative to installPanel.
                        hyperlinkListener = event -> {
                            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                try {
                                    new LaunchBrowser().launch(event.getURL());
                                } catch (final IEProcessLaunchException e) {
                                    ExceptionUtils.reportAndLogException(Level.WARNING, installPanel, "", e);
                                }
                            }
                        };
                        instructionsLabel.addHyperlinkListener(hyperlinkListener);

                        // Makes the HTML body use the pane's own Swing font instead of the HTML
                        // default.
                        applyFontRuleToEditorPane(instructionsLabel);

                        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                        buttonPanel.add(cancelButton);
                        buttonPanel.add(removeButton);
                        buttonPanel.add(installButton);

                        final JPanel versionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                        versionPanel.add(versionInfo);

                        installPanel.add(versionPanel, BorderLayout.NORTH);
                        installPanel.add(instructionsLabel, BorderLayout.CENTER);
                        installPanel.add(buttonPanel, BorderLayout.SOUTH);
                        installPanel.setPreferredSize(new Dimension(570, 340));
                        installPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                        final JPanel finishedPanel = new JPanel(new BorderLayout());
                        finishedPanel.add(finishedPane, BorderLayout.CENTER);

                        // A new centered panel for the finished card; the right-aligned panel
                        // built above is already placed in installPanel.
                        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                        buttonPanel.add(finishButton);

                        finishedPanel.add(buttonPanel, BorderLayout.SOUTH);


                        frame = new JFrame();
                        // Closing the window exits the JVM with status 0 and skips
                        // installFinished.
                        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                        // Card "one" is the install panel and card "two" is the finished panel;
                        // next moves from one to two after a successful action.
                        final CardLayout cardLayout = new CardLayout(10, 20);
                        frame.getContentPane().setLayout(cardLayout);
                        frame.getContentPane().add(installPanel, "one");
                        frame.getContentPane().add(finishedPanel, "two");

                        frame.pack();

                        frame.setLocationRelativeTo(null);
                        frame.setVisible(true);

                        // Needs the frame, buttons and panes built above, so it runs only after
                        // they exist.
                        updateUI(callback);

                        // One listener serves both buttons, and the event source picks install or
                        // remove. On success the finished text is shown, the second card is
                        // displayed and Finish becomes the default button. On failure the first
                        // card stays: cancel and interrupt are silent, and other errors are
                        // reported. updateUI runs in every case, so labels follow the new state,
                        // for example Install turning into Upgrade.
                        final ActionListener installAction = e -> {
                            try {
                                final String finishedMessage;
                                if (e.getSource() == installButton) {
                                    installer.runInstaller(callback);
                                    finishedMessage = installer.getSuccessMessage();
                                    shouldCallFinishedHandler = true;
                                } else {
                                    installer.runUninstaller(callback);
                                    finishedMessage = installer.getUninstallMessage();
                                }

                                finishedPane.setText(finishedMessage);
                                cardLayout.next(frame.getContentPane());
                                frame.getRootPane().setDefaultButton(finishButton);
                            } catch (final InterruptedException ex) {
                                // nothing to do here
                            } catch (final CanceledException ex) {
                            } catch (final InstallerAbortException ex) {
                                ExceptionUtils.reportAndLogException(Level.SEVERE, null, "Installation failed: " + ex.getMessage(), ex);
                            } catch (final Throwable t) {
                                ExceptionUtils.reportAndLogException(Level.SEVERE, null, "Installation failed: " + t, t);
                            }
                            updateUI(callback);
                        };
                        installButton.addActionListener(installAction);
                        removeButton.addActionListener(installAction);

                        // Cancel exits with status -1. Finish runs installFinished only after a
                        // successful install and then exits with status 0.
                        final ActionListener closeFrame = event -> {
                            frame.dispose();

                            if (event.getSource() == cancelButton) {
                                System.exit(-1);
                            } else {
                                if (shouldCallFinishedHandler)
                                    installer.installFinished(callback);

                                System.exit(0);
                            }
                        };
                        cancelButton.addActionListener(closeFrame);
                        finishButton.addActionListener(closeFrame);

                        // Pressing Enter on the first card triggers the install button.
                        frame.getRootPane().setDefaultButton(installButton);
                    });
                }

                log.info("InstallerGUI run method complete on thread " + Thread.currentThread().getName());
            } catch (final CanceledException e) {
                log.log(Level.WARNING, "User canceled installation", e);
                System.exit(4);
            } catch (final IOException | InstallerAbortException | InterruptedException | InvalidDataException e) {
                // Falls back to toString when the exception has no localized message.
                String message = e.getLocalizedMessage();
                if (message == null)
                    message = e.toString();

                CompletableFuture<Integer> displayDialog;
                // When the cause chain holds a CouldNotDownloadTomcatException, the user gets OK
                // and a docs option. Choice 1 (the docs option) opens the docs URL. Choice 0, or
                // -1 from closing the dialog, is only logged.
                if (ExceptionUtils.getSpecificCause(e, CouldNotDownloadTomcatException.class) != null) {
                    final String[] options = {resourceBundle.getString("installer.ok"), resourceBundle.getString("installer.checkDocs")};
                    displayDialog = SwingUtils.invokeGUI(() -> JOptionPane.showOptionDialog(null, resourceBundle.getString("installer.couldNotDownloadTomcat"), null,
                            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]));
                    int choice = displayDialog.join();
                    if (choice == 1) {
                        try {
                            new LaunchBrowser().launch(CouldNotDownloadTomcatException.DOCS_URL);
                            log.info("Launched docs in browser");
                        } catch (final IEProcessLaunchException ex) {
                            log.log(Level.SEVERE, "Could not open MirrorSync docs", ex);
                        }
                    } else {
                        log.info(String.valueOf(choice));
                    }
                } else {
                    // MessageFormat treats a single quote as a quoting character, so each
                    // apostrophe in the localized text is doubled to print literally: "can't"
                    // becomes "can''t" and formats back to "can't". The error message fills the
                    // pattern's argument.
                    ExceptionUtils.reportAndLogException(Level.SEVERE, null, MessageFormat.format(resourceBundle.getString("installer.failed")
                            .replace("'", "''"), message), e);
                }

                // Every failure caught here ends the process with status 3 after it has been
                // reported.
                System.exit(3);
            }
        }, "Installer thread");

        // Created on the calling thread, but it is filled and shown in the posted task below.
        final JFrame progressDialog = new JFrame(getInstallerResourceBundle().getString("installer.installationProgress"));
        EventQueue.invokeLater(() -> {
            log.info("Displaying progress dialog on thread " + Thread.currentThread().getName());
            // A wait cursor is shown while the window is assembled; finally restores the original
            // cursor even if setup throws.
            final Cursor startingCursor = progressDialog.getCursor();
            try {
                progressDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                progressDialog.setSize(400, 300);
                progressDialog.setLocationRelativeTo(null);

                statusText.setEditable(false);
                statusText.setLineWrap(true);
                statusText.setWrapStyleWord(true);
                progressDialog.getContentPane().add(new JScrollPane(statusText), BorderLayout.CENTER);

                final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
                final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
                buttonPanel.add(cancelButton);

                progressDialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
                // Cancels the installer task with interruption allowed and closes the window; the
                // returned stage then completes with the resulting throwable.
                cancelButton.addActionListener(e -> {
                    installTask.cancel(true);
                    progressDialog.dispose();
                });
                progressDialog.setVisible(true);
            } finally {
                progressDialog.setCursor(startingCursor);
            }
        });

        // The handler may run on any thread, so its UI work is posted to the event thread. A task
        // ending with any throwable is reported and exits with status -1; normal completion only
        // disposes the progress window.
        return installTask.whenComplete((o, throwable) -> EventQueue.invokeLater(() -> {
            if (throwable != null) {
                ExceptionUtils.reportAndLogException(Level.SEVERE, progressDialog, "Installation failed: " + throwable, throwable);
                System.exit(-1);
            }
            progressDialog.dispose();
        }));
    }

    /**
     * True only on Windows for install or hostinstall. For example, (true, "uninstall") and
     * (false, "install") both give false.
     */
    static boolean asksForInstallLocation(boolean isWindows, String action) {
        return isWindows && ("install".equals(action) || "hostinstall".equals(action));
    }

    @EDT(true)
    private File showOverrideInstallLocationUI() throws CanceledException {
        // showOptionDialog returns the chosen index, so "Yes" gives 0, which equals YES_OPTION.
        // "Change" gives 1, and closing the dialog gives -1; both lead to the folder chooser.
        final Object[] options = {"Yes", "Change"};

        final boolean registryValueSet;
        String location = null;

        try {
            // A stored location from an earlier install takes priority. If the entry is missing or
            // cannot be read, location stays null and the platform default directory is used.
            location = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\360Works\\MirrorSync", "InstallLocation");
        } catch (final NoSuchRegistryEntryException | IOException e) {
            // expected for a new installation
            log.log(Level.INFO, "Could not read registry location, likely because our services has never been installed before.");
        }

        final File dir360;
        if (location != null) {
            dir360 = new File(location);
            registryValueSet = true;
        } else {
            dir360 = DaemonUtils.getDefault360DirForPlatform();
            registryValueSet = false;
        }

        // The prompt says "previous" for a location from the registry and "default" for the
        // platform default.
        final int result = JOptionPane.showOptionDialog(null,
                "<html>Would you like to use the " + (registryValueSet ? "previous" : "default") + " install location, currently set to: <code>" + dir360 + "</code>",
                "", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        File newInstallLocation;
        if (result == JOptionPane.YES_OPTION) {
            newInstallLocation = dir360;
        } else {
            String title = "Select the install location";

            // on OSX can't show options to select a directory in the JFileChooser; workaround
            if (System.getProperty("os.name").startsWith("Mac")) {
                // this will open a GUI that ends with /foo/bar/ + / + file
                final String propKey = "apple.awt.fileDialogForDirectories";

                String oldPropValue = null;
                FileDialog dialog;
                try {
                    // The property switches the native FileDialog to picking folders only while
                    // the dialog is open. The finally block restores the earlier value, or removes
                    // the key, so later FileDialogs behave normally.
                    oldPropValue = System.getProperty(propKey);
                    System.setProperty(propKey, String.valueOf(1));

                    final Frame dialogFrame = JOptionPane.getFrameForComponent(null);
                    dialog = new FileDialog(dialogFrame, title);
                    dialog.setLocationRelativeTo(null);
                    dialog.setVisible(true);
                } finally {
                    if (oldPropValue != null)
                        System.setProperty(propKey, oldPropValue);
                    else
                        System.getProperties().remove(propKey);
                }

                // A null file means the user dismissed the dialog.
                if (dialog.getFile() == null)
                    throw new CanceledException();

                // The chosen folder comes back as the file name, and its parent comes back as the
                // directory; the two are joined without adding a separator.
                newInstallLocation = new File(dialog.getDirectory() + dialog.getFile());
            } else {
                // The subclass centers the chooser on screen, because it has no parent component.
                JFileChooser chooser = new JFileChooser() {
                    @Override
                    protected JDialog createDialog(final Component parent) throws HeadlessException {
                        JDialog chooserDialog = super.createDialog(parent);
                        chooserDialog.setLocationRelativeTo(null);
                        return chooserDialog;
                    }
                };
                chooser.setMultiSelectionEnabled(false);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setDialogTitle(title);
                int choice = chooser.showDialog(null, "Select");
                // Cancel, closing the chooser, or an empty selection throws CanceledException,
                // which reaches the installer thread through join.
                if (choice != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
                    throw new CanceledException();

                newInstallLocation = chooser.getSelectedFile();
            }
        }

        return newInstallLocation;
    }

    @EDT(true)
    private void updateUI(final InstallerCallback callback) {
        frame.setTitle(installer.getProductTitle() + " Installer");

        boolean canRemove;
        try {
            // Only IOException is caught for canRemove, while the isInstalled query below catches
            // any Exception.
            canRemove = installer.canRemove(callback);
        } catch (final IOException e) {
            log.log(Level.WARNING, "Could not determine whether the application can be removed", e);
            canRemove = false;
        }

        boolean isInstalled;
        try {
            isInstalled = installer.isInstalled(callback);
        } catch (final Exception e) {
            log.log(Level.WARNING, "Could not determine whether the application is already installed", e);
            isInstalled = false;
        }

        // Configure button visibility
        removeButton.setVisible(canRemove);
        installButton.setText(isInstalled ? resourceBundle.getString("installer.upgrade") : resourceBundle.getString("installer.install"));
        final String instructions = installer.getInstallInstructions();
        instructionsLabel.setText(instructions);

        try {
            final String versionInfoString = installer.getVersionInfo();
            if (versionInfoString != null) {
                versionInfo.setText(versionInfoString);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not get version info", e);
        }

        // The finished pane gets its label-like settings here rather than when it is created, and
        // they are reapplied on each call.
        finishedPane.setEditable(false);
        finishedPane.setOpaque(false);
        // updateUI runs after every action, so the listener is taken off before it is added
        finishedPane.removeHyperlinkListener(hyperlinkListener);
        finishedPane.addHyperlinkListener(hyperlinkListener);
        applyFontRuleToEditorPane(finishedPane);
    }

    @EDT(true)
    private void applyFontRuleToEditorPane(final JEditorPane editorPane) {
        final Font font = editorPane.getFont();
        // create some css from the label's font
        final String bodyRule = "body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; }";
        if (editorPane.getDocument() instanceof HTMLDocument) {
            final HTMLDocument doc = (HTMLDocument) editorPane.getDocument();
            doc.getStyleSheet().addRule(bodyRule);
        }
    }
}
