/*
 * Opens a URL, a path or a local file in the user's default handler. Strings starting with "http"
 * first go to Desktop.browse. On failure, or for other strings, a command is built: cmd start with
 * caret escaping on Windows, /usr/bin/open on Mac and xdg-open elsewhere. runCommand executes it
 * and, unless runInBackground is set, waits for the exit code. On Windows, files open through cmd
 * and directories through explorer; other platforms send the absolute path through launch(String).
 */
package com.nortetix.infrastructure;

import com.nortetix.servlet.installer.IEProcessLaunchException;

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
   * The first pattern decides whether to escape at all; the second then escapes spaces and commas
   * too. "a b.pdf" is left as it is, but "Doe, Jane&X().PDF" becomes "Doe^,^ Jane^&X^(^).PDF".
   */
  private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS = Pattern.compile("[&()^;]");
  private static final Pattern WIN_ESCAPE_PATTERN = Pattern.compile("([&^();, ])");

  /**
   * When true, runCommand returns 0 as soon as the process starts and never reads its exit code.
   */
  private boolean runInBackground;

  public LaunchBrowser() {
    this(false);
  }

  public LaunchBrowser(final boolean runInBackground) {
    this.runInBackground = runInBackground;
  }

  public int launch(String path) throws IEProcessLaunchException {
    log.info("Opening URL: " + path);
    try {
      // startsWith("http") also admits "https"; file paths and other schemes skip the desktop
      // browser.
      if (Desktop.isDesktopSupported() && path.startsWith("http")) {
        Desktop.getDesktop().browse(new URI(path));
        // The command line is only a fallback when the desktop browser cannot be used
        return 0;
      }
    } catch (Throwable e) {
      log.log(Level.WARNING, "Could not browse to " + path + ", using command-line instead", e);
    }
    String[] cmd;
    if (Platform.isWin()) {
      // The path is escaped for cmd.exe, and the empty title keeps a quoted path from being
      // taken for one.
      cmd = new String[]{"cmd.exe", "/C", "start", "", _escapeCharsForWindowsPath(path)};
    } else {
      // Every non-Windows, non-Mac platform uses xdg-open.
      cmd = new String[]{Platform.isMac() ? "/usr/bin/open" : "xdg-open", path};
    }
    return runCommand(cmd);
  }

  private int runCommand(String[] cmd) throws IEProcessLaunchException {
    int resultValue;

    try {
      Process process = Runtime.getRuntime().exec(cmd);
      if (runInBackground) {
        return 0;
      }
      process.waitFor();
      resultValue = process.exitValue();

      // On Windows, exit codes 1 and -1 are only logged and returned; any other non-zero code
      // throws.
      if (resultValue != 0) {
        if ((resultValue == 1 || resultValue == -1) && Platform.isWin()) {
          log.log(Level.WARNING, "URL launch failed with error code " + resultValue + ", using args " + Arrays.asList(cmd));
        } else {
          throw new IEProcessLaunchException("URL launch failed with error code " + resultValue + ", using args: " + Arrays.asList(cmd));
        }
      }
    } catch (IOException e) {
      // An IOException whose message contains "error=5" becomes a Protected Mode hint; any other
      // IOException and any interruption are rethrown unchecked.
      if (e.getMessage().contains("error=5")) {
        throw new IEProcessLaunchException("Error launching file: IE is using Protected Mode, turn OFF, or add page to trusted sites. Check Tools-->Internet Options-->Security.");
      }
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    return resultValue;
  }

  public int launch(File localFile) throws IEProcessLaunchException {
    if (Platform.isWin()) {
      log.info("Opening Windows path: " + localFile.getAbsolutePath());
    } else {
      log.info("Opening path: " + localFile.getAbsolutePath());
    }
    if (Platform.isWin()) {
      String[] cmd;
      if (localFile.isDirectory()) {
        cmd = new String[]{"explorer.exe", localFile.getAbsolutePath()};
      } else {
        // Without "start", cmd /C opens the escaped file path through its file association.
        cmd = new String[]{"cmd.exe", "/C", _escapeCharsForWindowsPath(localFile.getAbsolutePath())};
      }
      log.log(Level.INFO, Arrays.asList(cmd).toString());
      return runCommand(cmd);
    } else {
      // An absolute path never starts with "http", so it skips Desktop and goes to open or
      // xdg-open.
      return launch(localFile.getAbsolutePath());
    }
  }

  private String _escapeCharsForWindowsPath(String path) {

    log.info("Escaping path: " + path);

    Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(path);
    if (matcher.find()) {
      path = WIN_ESCAPE_PATTERN.matcher(path).replaceAll("^$1");
    }

    log.info("Escaped result: " + path);

    return path;
  }

  static void main(String[] args) {
    // A sample path containing a comma, spaces, & and parentheses, so every escaped character
    // appears in the logged result.
    String path = "C:\\DOCUME~1\\user\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\Doe, Jane - Activation&HTE().PDF";
    LaunchBrowser lb = new LaunchBrowser();
    String result = lb._escapeCharsForWindowsPath(path);
    log.info(result);
  }

  public int launch(URL url) throws IEProcessLaunchException {
    // toExternalForm keeps the scheme, so http and https URLs go to the desktop browser and file:
    // URLs go to the command line.
    return launch(url.toExternalForm());
  }

}
