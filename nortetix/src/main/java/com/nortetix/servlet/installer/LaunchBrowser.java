package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.Platform;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LaunchBrowser {
  private static final Logger log = Logger.getLogger(LaunchBrowser.class.getName());
  /**
   * Only these characters make escaping necessary, so a path whose only special characters are
   * spaces or commas is passed on unchanged.
   */
  private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS = Pattern.compile("[&()^;]");
  /**
   * Once escaping is needed, spaces and commas are escaped as well, each character prefixed with a
   * caret.
   */
  private static final Pattern WIN_ESCAPE_PATTERN = Pattern.compile("([&^();, ])");

  /**
   * When true, launched commands are not waited for
   *
   */
  private final boolean runInBackground;

  public LaunchBrowser() {
    this(false);
  }
  
  public LaunchBrowser(final boolean runInBackground) {
    this.runInBackground = runInBackground;
  }

  /**
   * Launch the specified url in the default browser.
   * @throws IEProcessLaunchException if the path could not be opened
   */
  public int launch(String path) throws IEProcessLaunchException {
    log.info("Opening URL: " + path);

    // If the URL string is a URL then use java.awt.Desktop to open it
    try {
      // Only strings starting with "http" (which includes "https") go to the desktop browser.
      // Everything else, such as a local path, goes straight to the command line.
      if (Desktop.isDesktopSupported() && path.startsWith("http")) {
        Desktop.getDesktop().browse(new URI(path));
        return 0;
      }
    } catch (Throwable e) {
      //Might fail if no desktop is available
      //Fall through to command line execution
      log.log(Level.WARNING, "Could not browse to "+path+", using command-line instead", e);
    }

    String[] cmd;
    if (Platform.isWin()) {
      // "start" is built into cmd.exe rather than being a program, so it has to run through
      // "cmd.exe /C", with the path escaped for it. The empty first argument is the window title,
      // so a quoted path is not taken for one.
      cmd = new String[] {"cmd.exe", "/C", "start", "", _escapeCharsForWindowsPath(path)};
    } else {
      cmd = new String[] {Platform.isMac() ? "/usr/bin/open" : "xdg-open", path};
    }

    return runCommand(cmd);
  }

  /**
   * Run the command as a subprocess
   *
   * @param cmd Command and command line arguments to pass to start the command
   * @return exit code of the command, or 0 when running in the background
   * @throws IEProcessLaunchException If URL could not be opened
   */
  private int runCommand(String[] cmd) throws IEProcessLaunchException {
    try {
      Process p = Runtime.getRuntime().exec(cmd);

      // The exit code is never seen here, so a launch that fails in the background still reports
      // 0.
      if (runInBackground) {
        return 0;
      }

      // This blocks until the command exits. Only after that is the exit value available.
      p.waitFor();

      int result = p.exitValue();
      if (result != 0) {
        // On Windows, exit codes 1 and -1 are only logged rather than treated as failures
        if (Platform.isWin() && (result == 1 || result == -1)) {
          log.log(Level.WARNING, "URL launch failed with error code " + result + ", using args " + Arrays.asList(cmd));
        } else {
          throw new IEProcessLaunchException("URL launch failed with error code " + result + ", using args: " + Arrays.asList(cmd));
        }
      }

      return result;
    } catch (IOException e) {
      // Thrown with error=5 when IE is running in Protected Mode
      if (e.getMessage().contains("error=5")) { // message=Couldn't run, cause: CreateProcess error=5, Access is denied
        throw new IEProcessLaunchException("Error launching file: IE is using Protected Mode, turn OFF, or add page to trusted sites. Check Tools-->Internet Options-->Security.");
      }

      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      // An interrupted wait ends up here and is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  public int launch(File localFile) throws IEProcessLaunchException {
    log.info(Platform.isWin() ? "Opening Windows path: " + localFile.getAbsolutePath() : "Opening path: " + localFile.getAbsolutePath());

    if (Platform.isWin()) {

      String[] cmd;
      // Directories open in Explorer with the path unescaped. Files run through cmd.exe, which
      // treats characters such as & ( ) ^ ; as operators, so their paths are escaped first.
      if (localFile.isDirectory()) {
        cmd = new String[] {"explorer.exe", localFile.getAbsolutePath()};
      } else {
        cmd = new String[] {"cmd.exe", "/C", _escapeCharsForWindowsPath(localFile.getAbsolutePath())};
      }

      log.log(Level.INFO, Arrays.asList(cmd).toString());
      return runCommand(cmd);
    } else {
      // An absolute path here never starts with "http", so it always bypasses Desktop and is
      // handed to the command line.
      return launch(localFile.getAbsolutePath());
    }
  }

  /**
   * Escapes certain reserved characters for a Windows path with a caret, when the path
   * contains an ampersand, parenthesis, caret or semicolon
   *
   * @param path to test for illegal chars
   * @return path with illegal chars escaped
   */
  private String _escapeCharsForWindowsPath(String path) {
    log.info("Escaping path: " + path);

    Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(path);
    // For example, "Doe, Jane - Activation&HTE().PDF" becomes "Doe^,^ Jane^ -^
    // Activation^&HTE^(^).PDF".
    if (matcher.find()) {
      path = WIN_ESCAPE_PATTERN.matcher(path).replaceAll("^$1");
    }
    log.info("Escaped result: " + path);
    return path;
  }

  static void main(String[] args) {
    String path = "C:\\DOCUME~1\\user\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\Doe, Jane - Activation&HTE().PDF";

    LaunchBrowser lb = new LaunchBrowser();
    String result = lb._escapeCharsForWindowsPath(path);
    log.info(result);
  }

  public int launch(URL url) throws IEProcessLaunchException {
    return launch(url.toExternalForm());
  }
}
