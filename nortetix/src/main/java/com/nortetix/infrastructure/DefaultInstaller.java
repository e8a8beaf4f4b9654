/*
 * Installs and removes a servlet web application in a Tomcat setup served through a web server
 * connector, with Swing dialogs around the work. The constructor loads three HTML messages stored
 * as resources beside the concrete class and seeds the mount list with the servlet name;
 * subclasses supply that name and may add more mounts. runInstaller calls preInstallUI for
 * platform and web server checks, then installNoUI, then postInstallUI. installNoUI runs the file
 * work on a worker thread while a modal progress dialog blocks the caller, and the worker reports
 * its outcome through the finished, restartFailed and workerException fields, which are read once
 * the dialog closes.
 */
package com.nortetix.infrastructure;

import com.nortetix.exception.CanceledException;
import com.nortetix.io.IOUtils;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public abstract class DefaultInstaller extends AbstractInstaller {

  final static Logger log = Logger.getLogger(DefaultInstaller.class.getName());

  /**
   * Static, so every installer instance shares one helper for locating the Tomcat and connector
   * files.
   */
  final static FileMakerInstallerUtils utils = new FileMakerInstallerUtils();

  private final String installInstructions;
  private final String successMessage;
  private final String uninstallMessage;

  /**
   * The servlet name is always the first entry; addMountPoint appends more, and duplicates are
   * kept. The whole list is written with true on install and false on uninstall.
   */
  final List<String> mountPoints = new LinkedList<String>();

  /**
   * A relative path, so the war is looked up in the process's working directory, not in webapps.
   */
  final File installationWarFile;

  /**
   * These three fields are set by the worker thread in installNoUI and read on the calling thread
   * after the progress dialog closes.
   */
  boolean restartFailed;
  boolean finished;

  Exception workerException;

  public DefaultInstaller() throws IOException {
    // getResource resolves the names against the package of the runtime subclass, and a missing
    // resource gives a null URL, so the constructor fails.
    this.installInstructions = IOUtils.urlConnectionAsString(installUrl().openConnection());
    this.successMessage = IOUtils.urlConnectionAsString(successUrl().openConnection());
    this.uninstallMessage = IOUtils.urlConnectionAsString(uninstallUrl().openConnection());
    // getServletName runs here from the superclass constructor, before any subclass fields are
    // set, so an implementation must not depend on instance fields.
    mountPoints.add(getServletName());
    log.info("Mount points: " + mountPoints);
    installationWarFile = new File(getServletName() + ".war");
  }

  //--------------------------------------------------------------------
  // Infrastructure
  //--------------------------------------------------------------------

  private URL installUrl() {
    return installationUrl();
  }

  private URL uninstallUrl() {
    return this.getClass().getResource("UninstallMessage.html");
  }

  private URL successUrl() {
    return this.getClass().getResource("SuccessMessage.html");
  }

  private URL installationUrl() {
    return this.getClass().getResource("InstallInstructions.html");
  }

  protected void addMountPoint(String mountPoint) {
    mountPoints.add(mountPoint);
  }

  protected abstract String getServletName();

  @Override
  public void checkConfiguration() throws Exception {
    // Succeeds only if utils.getJKFile() returns without throwing; its result is discarded.
    utils.getJKFile();
  }

  public boolean isInstalled() throws FileMakerConfigurationException, IOException {
    // An existing servlet directory under webapps counts as installed; runUninstaller and
    // deleteServletDir both do nothing unless this method returns true.
    if (new File(utils.getWebApps(), getServletName()).exists()) {
      return true;
    } else if (utils.checkExistingMounts(mountPoints).isEmpty()) {
      return true;
    }
    return false;
  }

  public String getInstallInstructions() {
    return installInstructions;
  }

  public String getSuccessMessage() {
    return successMessage;
  }

  public String getUninstallMessage() {
    return uninstallMessage;
  }

  public File getInstallationWarFile() {
    return installationWarFile;
  }

  /**
   * Final so the order cannot change: a CanceledException or configuration error from preInstallUI
   * stops the run before any file is touched.
   */
  public final void runInstaller() throws FileMakerConfigurationException, IOException, CanceledException {
    preInstallUI();
    installNoUI();
    postInstallUI();
  }

  //--------------------------------------------------------------------
  // Installer UI
  //--------------------------------------------------------------------

  protected void preInstallUI() throws FileMakerConfigurationException, IOException, CanceledException {
    // On mac and windows, write access to /System or /Windows is the test that the process has the
    // rights the platform installer gives; linux passes without a check.
    switch (Platform.current) {
      case mac: {
        if (!new File("/System").canWrite()) {
          throw new FileMakerConfigurationException("You must run this application using the Mac installer application, not by double-clicking on the installer.jar file");
        }
        break;
      }
      case linux: {

        break;
      }
      case windows: {
        if (!new File("/Windows").canWrite()) {
          throw new FileMakerConfigurationException("You must run this application using the Windows installer application, not by double-clicking on the installer.jar file");
        }
        break;
      }
      default: {
        throw new FileMakerConfigurationException("The installer does not support this platform: " + Platform.current);
      }
    }

    // Test for Web Server

    try {
      // Any failure to open the root page of the local server counts as no server running.
      InputStream is = new URL("http://127.0.0.1").openStream();
      is.close();
    } catch (IOException e) {
      String message = "<html>There is no Web Server running on this computer. Verify that a Web Server is installed and running by testing the URL http://127.0.0.1. <br>MirrorSync will not be able to work correctly until this is fixed. Would you like to proceed with installation anyway?</html>";
      String title = "Web Server is not running";
      int choice = JOptionPane.showConfirmDialog(
          JOptionPane.getRootFrame(),
          message,
          title,
          JOptionPane.OK_CANCEL_OPTION);
      // Only an explicit Cancel aborts; closing the dialog returns CLOSED_OPTION, and installation
      // continues.
      if (choice == JOptionPane.CANCEL_OPTION) {
        throw new CanceledException();
      }
    }
  }

  protected void installNoUI() throws FileMakerConfigurationException, IOException {

    final Frame rootFrame = JOptionPane.getRootFrame();
    // The dialog is built before the worker starts, so the worker's finally block always has a
    // dialog to hide.
    final JDialog progressDialog = dialogForMessage(rootFrame, "This may take a moment, you'll see a message here when the install is complete.", "Installing " + getProductTitle());
    Runnable installTask = new Runnable() {
      @Override
      public void run() {

        try {

          // Tomcat: test for a logging properties file, copy the example over if needed
          File loggingPropertiesFile;
          File srcFile;
          // The example logging.properties is copied from the working directory only when Tomcat's
          // conf directory lacks one, so an existing file is never overwritten.
          File confDir = new File(utils.getTomcatDir(), "conf");
          loggingPropertiesFile = new File(confDir, "logging.properties");
          if (!loggingPropertiesFile.exists()) {
            srcFile = new File("logging.properties");
            if (!srcFile.exists()) {
              throw new IOException("Could not copy logging.properties file because it is missing from the installer data directory.");
            }
            log.info("Logging setup: Copying " + srcFile.getAbsolutePath() + " to " + loggingPropertiesFile.getAbsolutePath());
            IOUtils.copyFile(srcFile, loggingPropertiesFile);
          } else {
            log.info("Logging properties file already exists at " + loggingPropertiesFile);
          }

          log.info("Writing " + getProductTitle() + " info to Tomcat config file at " + utils.getJKFile());
          utils.writeJKMounts(mountPoints, true);
          // Any old servlet directory is removed before the new war is copied into webapps.
          deleteServletDir();
          log.log(Level.INFO, "Copying " + getProductTitle() + " to WebApps");
          utils.copyDirectory(installationWarFile, new File(utils.getWebApps(), installationWarFile.getName()));

          // A restart failure is not fatal: it only sets restartFailed, which leads to a message
          // once the dialog closes.
          try {
            utils.restartWebServer();
          } catch (IOException e) {
            log.log(Level.WARNING, "Could not restart web server", e);
            restartFailed = true;
          }
        } catch (Exception e) {
          // Any other failure is kept here and rethrown on the calling thread, because an
          // exception cannot leave run().
          workerException = e;
        } finally {
          finished = true;
          // Hiding the dialog on the event thread is what returns control from setVisible(true)
          // below.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              progressDialog.setVisible(false);
            }
          });
        }
      }
    };
    Thread workerThread = new Thread(installTask);
    workerThread.start();
    // The modal dialog blocks here until the worker hides it or the user presses Cancel or closes
    // it.
    progressDialog.setVisible(true);
    // If finished is still false the user closed the dialog first; interrupt only sets the
    // worker's flag, so the work may still be running when this throws.
    if (!finished) {
      workerThread.interrupt();
      throw new RuntimeException("Installation was cancelled. Your " + getProductTitle() + " installation may be in a corrupt state, either complete the install or uninstall " + getProductTitle() + ".");
    } else if (workerException != null) {
      // Checked types the method declares are rethrown as they are, and anything else is wrapped
      // unchecked.
      if (workerException instanceof FileMakerConfigurationException) {
        throw (FileMakerConfigurationException) workerException;
      } else if (workerException instanceof IOException) {
        throw (IOException) workerException;
      } else {
        throw new RuntimeException(workerException);
      }
    } else if (restartFailed) {
      JOptionPane.showMessageDialog(
          rootFrame,
          getProductTitle() + " was installed successfully, but the web server could not be restarted. You will need to restart it yourself, or restart the computer.");
    }
  }

  private void postInstallUI() {
  }

  public void runUninstaller() throws FileMakerConfigurationException, IOException {
    if (isInstalled()) {
      log.log(Level.INFO, "Removing " + getProductTitle() + "...");
      // Uninstall runs in reverse of install: the copied war, then the servlet directory, then the
      // mounts are written with false.
      File warFile = new File(utils.getWebApps(), installationWarFile.getName());
      if (warFile.exists()) {
        IOUtils.deleteRecursive(warFile);
      }
      deleteServletDir();
      utils.writeJKMounts(mountPoints, false);
      log.log(Level.INFO, "Done removing " + getProductTitle() + ".");
    }
  }

  /**
   * Also gated on isInstalled, so it deletes nothing unless that check passes.
   */
  final void deleteServletDir() throws FileMakerConfigurationException, IOException {
    if (isInstalled()) {
      File dir = new File(utils.getWebApps(), getServletName());
      if (dir.exists()) {
        IOUtils.deleteRecursive(dir);
      }
    }
  }

  //--------------------------------------------------------------------
  // Utils
  //--------------------------------------------------------------------

  private static JDialog dialogForMessage(final Component parentComponent, final String dialogMessage, final String dialogTitle) {
    // The indeterminate bar only shows activity; the single "Cancel" option replaces the YES_NO
    // buttons, and choosing it closes the dialog, which installNoUI treats as cancellation.
    JProgressBar progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    JComponent[] message = {new JLabel(dialogMessage), progressBar};
    Object[] options = {"Cancel"};
    JOptionPane optionPane = new JOptionPane(
        message,
        JOptionPane.INFORMATION_MESSAGE,
        JOptionPane.YES_NO_OPTION,
        null,
        options);
    return optionPane.createDialog(parentComponent, dialogTitle);
  }

}
