/*
 * Drives the MirrorSync installer's Swing window end to end against the Tomcat fixture. The
 * ordered tests install, then upgrade and finish, then cancel, then remove, each building on the
 * installation the previous one left. Every interaction polls the event thread through waitFor,
 * finds windows by title and components by type and label, and clicks or answers dialogs with
 * invokeLater. A security manager records System.exit statuses; closeWindows disposes all windows
 * and resets the status after each test, and cleanUp stops and removes the systemd units.
 */
package com.nortetix.servlet.installer;

import com.nortetix.io.IOUtils;
import com.nortetix.mirror.installer.MirrorSyncInstaller;
import com.nortetix.servlet.admin.TomcatFixture;
import com.nortetix.swing.SwingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The installer's window, driven on the event thread as a user would click it (needs a display,
 * such as xvfb-run's). System.exit is caught and its status recorded.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstallerGUITest {
    /**
     * Shared by all tests: the 360Works directory with Tomcat installed, and the MirrorSync 6.1
     * war that the installer deploys.
     */
    static File dir;
    static File war;
    /**
     * The status passed to System.exit, or null until exit is called; reset after each test.
     */
    static final AtomicReference<Integer> exitStatus = new AtomicReference<>();

    @BeforeAll
    @SuppressWarnings("removal")
    static void prepare() throws Exception {
        dir = TomcatFixture.new360WorksDirectory();
        war = TomcatFixture.writeWar(new File(Files.createTempDirectory("download").toFile(), "MirrorSync.war"), "MirrorSync", "6.1");
        // checkPermission allows everything, so only checkExit has any effect.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // JFrame.setDefaultCloseOperation asks too; only System.exit is stopped
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().equals("java.lang.Runtime") && f.getMethodName().equals("exit")))) {
                    exitStatus.set(status);
                    throw new SecurityException("exit " + status);
                }
            }
        });
    }

    @AfterAll
    @SuppressWarnings("removal")
    static void cleanUp() throws Exception {
        System.setSecurityManager(null);
        TomcatFixture.remove("360works-jakarta");
        Files.deleteIfExists(Path.of("/etc/systemd/system/360works-jakarta.service"));
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing on the event thread closes any dialog left open by a failed step, so the next
        // test's lookups see only its own windows.
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
        exitStatus.set(null);
    }

    /** Opens the installer's window as MirrorSyncInstaller.main does, with no actions. */
    private static JFrame open() throws Exception {
        MirrorSyncInstaller installer = new MirrorSyncInstaller(war);
        // join waits for the GUI task only; the frame may appear later, so open then waits for it
        // by title.
        SwingUtils.invokeGUI(() -> new InstallerGUI(installer).run(new String[0])).join();
        return waitFor(() -> showing(JFrame.class, "360Works MirrorSync Installer"));
    }

    private static <T> T waitFor(Supplier<T> condition) throws Exception {
        // Polls up to 1800 times at 100 ms, about three minutes, before failing.
        for (int n = 0; n < 1800; n++) {
            AtomicReference<T> result = new AtomicReference<>();
            // The condition runs on the event thread because it reads Swing state.
            EventQueue.invokeAndWait(() -> result.set(condition.get()));
            // A null or Boolean.FALSE result means not yet, so a Boolean supplier works as a plain
            // condition, as in the wait for the Upgrade button.
            if (result.get() != null && !Boolean.FALSE.equals(result.get())) return result.get();
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    private static <W extends Window> W showing(Class<W> type, String title) {
        for (Window window : Window.getWindows()) {
            // Only dialogs and frames have titles here; any other window gets null and never
            // matches.
            String windowTitle = window instanceof JDialog ? ((JDialog) window).getTitle() : window instanceof JFrame ? ((JFrame) window).getTitle() : null;
            if (type.isInstance(window) && window.isShowing() && title.equals(windowTitle)) return type.cast(window);
        }
        return null;
    }

    private static <C extends Component> Optional<C> find(Container in, Class<C> type, String text) {
        for (Component each : in.getComponents()) {
            // Searches depth first over showing components; with a null text any component of the
            // type matches, otherwise only buttons whose label equals it.
            if (type.isInstance(each) && each.isShowing() && (text == null || each instanceof AbstractButton && text.equals(((AbstractButton) each).getText()))) {
                return Optional.of(type.cast(each));
            }
            if (each instanceof Container) {
                Optional<C> inside = find((Container) each, type, text);
                if (inside.isPresent()) return inside;
            }
        }
        return Optional.empty();
    }

    private static void click(Container in, String label) throws Exception {
        AbstractButton button = waitFor(() -> find(in, AbstractButton.class, label).orElse(null));
        // The click is posted, not awaited, because it may open a modal dialog that would block
        // invokeAndWait.
        EventQueue.invokeLater(button::doClick);
    }

    /** Answers the option pane of the dialog with this title, if one shows up. */
    private static void answer(String title, Object value, String input) throws Exception {
        JOptionPane pane = waitFor(() -> Optional.ofNullable(showing(JDialog.class, title)).flatMap(d -> find(d, JOptionPane.class, null)).orElse(null));
        EventQueue.invokeLater(() -> {
            // For an input pane the text is set before the option is chosen.
            if (input != null) pane.setInputValue(input);
            pane.setValue(value);
        });
    }

    /** Clicks Install or Upgrade, and agrees to go on without a web server on this machine's port 80 or 443. */
    private static void start(JFrame frame, String label) throws Exception {
        click(frame, label);
        // If port 80 or 443 accepts a connection, a web server is present and no warning is
        // expected; only when both refuse does the test wait for the warning dialog.
        for (int port : new int[]{80, 443}) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // nothing answers there
            }
        }
        answer("Web Server is not running", JOptionPane.OK_OPTION, null);
    }

    private static String page(String app) throws IOException {
        // Reads the page straight from the fixture's Tomcat on port 42524; an IOException means
        // the application is not deployed.
        return IOUtils.urlConnectionAsString(new URL("http://localhost:42524/" + app + "/").openConnection());
    }

    private static String finishedText(JFrame frame) throws Exception {
        // The finished card is recognised by an h2 heading in the editor pane's HTML.
        return waitFor(() -> find(frame, JEditorPane.class, null).map(JEditorPane::getText).filter(t -> t.contains("<h2>")).orElse(null));
    }

    @Test
    void aBrowserLaunchThatFailsIsReportedAsSuch() {
        // xdg-open exits with status 2 for a file that is not there
        assertThrows(IEProcessLaunchException.class, () -> new LaunchBrowser().launch(new File("/no/such/page.html")));
        // Both LaunchBrowser classes must report the failed launch the same way.
        assertThrows(IEProcessLaunchException.class, () -> new com.nortetix.infrastructure.LaunchBrowser().launch(new File("/no/such/page.html")));
    }

    @Test
    @Order(1)
    void installAsksForThePasswordAndShowsTheSuccessCard() throws Exception {
        JFrame frame = open();
        // On the fresh directory nothing is installed yet, so Remove is absent and Install is
        // offered.
        assertFalse(find(frame, AbstractButton.class, "Remove").isPresent());
        start(frame, "Install");
        answer("Annual subscription", JOptionPane.OK_OPTION, null);
        answer("SyncData folder", JOptionPane.OK_OPTION, dir.getPath());
        JDialog passwordDialog = waitFor(() -> showing(JDialog.class, "Set the admin password"));
        PasswordSelectionPanel panel = (PasswordSelectionPanel) passwordDialog.getContentPane();
        // an empty password is refused with its message, and the panel stays open
        click(panel, "Set");
        // The empty password brings up a Message dialog; once it is dismissed, the field is filled
        // and Set is pressed again.
        answer("Message", JOptionPane.OK_OPTION, null);
        EventQueue.invokeAndWait(() -> panel.getPasswordField().setText("secret"));
        click(panel, "Set");
        assertTrue(finishedText(frame).contains("MirrorSync is installed"));
        assertTrue(page("MirrorSync").contains("MirrorSync 6.1"));
    }

    @Test
    @Order(2)
    void finishEndsWithExitStatusZero() throws Exception {
        JFrame frame = open();
        // The first test left MirrorSync installed, so the window now offers Upgrade.
        assertTrue(find(frame, AbstractButton.class, "Upgrade").isPresent());
        // once upgraded, Finish calls installFinished, which tries to open the browser
        start(frame, "Upgrade");
        answer("Annual subscription", JOptionPane.OK_OPTION, null);
        answer("SyncData folder", JOptionPane.OK_OPTION, dir.getPath());
        // the remaining questions (the same version again, the password) get their OK
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (!(window instanceof JDialog) || !window.isShowing()) continue;
                if (((JDialog) window).getContentPane() instanceof PasswordSelectionPanel panel) {
                    panel.getPasswordField().setText("secret");
                    panel.getSetPasswordButton().doClick();
                } else {
                    find((JDialog) window, JOptionPane.class, null).ifPresent(pane -> pane.setValue(JOptionPane.OK_OPTION));
                }
                return null;
            }
            return find(frame, JEditorPane.class, null).map(JEditorPane::getText).filter(t -> t.contains("MirrorSync is installed")).orElse(null);
        });
        click(frame, "Finish");
        // no browser can be started here: its error message is closed too
        waitFor(() -> {
            Optional.ofNullable(showing(JDialog.class, "Error")).ifPresent(Window::dispose);
            return exitStatus.get();
        });
        // Finish exits with status 0 even though the browser could not be started.
        assertEquals(0, exitStatus.get());
    }

    @Test
    @Order(3)
    void cancellingADialogLeavesTheInstallationAsItWas() throws Exception {
        JFrame frame = open();
        start(frame, "Upgrade");
        // Cancelling the first question returns the window to its start, with the 6.1 page still
        // served.
        answer("Annual subscription", JOptionPane.CANCEL_OPTION, null);
        waitFor(() -> find(frame, AbstractButton.class, "Upgrade").isPresent());
        assertTrue(page("MirrorSync").contains("MirrorSync 6.1"));
        click(frame, "Cancel");
        // Cancel on the main window exits with status -1.
        assertEquals(-1, waitFor(exitStatus::get));
    }

    @Test
    @Order(4)
    void removeUninstallsAndShowsTheUninstallMessage() throws Exception {
        JFrame frame = open();
        // Remove asks no questions here; once its message shows, the page no longer answers.
        click(frame, "Remove");
        assertTrue(finishedText(frame).contains("MirrorSync has been removed"));
        assertThrows(IOException.class, () -> page("MirrorSync"));
    }
}
