package com.nortetix.servlet.admin;

import com.nortetix.infrastructure.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the memory settings of another Tomcat on this machine, identified by its folder (CATALINA_BASE).
 *
 * <p>It does two things:
 * <ol>
 *   <li>It looks at the running Java processes, finds the one started with -Dcatalina.base
 *       pointing at that folder, and returns its command line.</li>
 *   <li>It reads the given startup scripts and takes out the JAVA_OPTS / CATALINA_OPTS lines.</li>
 * </ol>
 */
final class LegacyTomcatMemory {

    private static final Logger log = Logger.getLogger(LegacyTomcatMemory.class.getName());

    /** A startup-script line that sets the options, e.g. JAVA_OPTS="-Xmx4g" or export CATALINA_OPTS=-Xmx4g. */
    private static final Pattern ASSIGNMENT = Pattern.compile("^\\s*(?:export\\s+|set\\s+)?\"?(JAVA_OPTS|CATALINA_OPTS)\\s*=(.*)$",
                                                             Pattern.CASE_INSENSITIVE);

    private LegacyTomcatMemory() { }

    /**
     * The running Java command line that belongs to the Tomcat at the given folder, or null when
     * there is no such running Tomcat. The Tomcat is recognised by its -Dcatalina.base option.
     */
    static @Nullable String runningOptions(File legacyBase) {
        for (String each : javaCommandLines()) {
            if (isTomcatWithBase(each, legacyBase.getAbsolutePath())) {
                return each;
            }
        }
        return null;
    }

    /**
     * The options that the startup scripts declare, read in the given order; all JAVA_OPTS values
     * come first, followed by all CATALINA_OPTS values. Null when the scripts declare none.
     */
    static @Nullable String configuredOptions(List<File> filesInLoadOrder) {
        StringBuilder javaOpts = new StringBuilder();
        StringBuilder catalinaOpts = new StringBuilder();
        for (File each: filesInLoadOrder) {
            if (!each.isFile()) {
                continue;
            }
            try {
                collectAssignments(IOUtils.fileAsString(each), javaOpts, catalinaOpts);
            } catch (IOException e) {
                log.log(Level.INFO, "Could not read " + each, e);
            }
        }
        // With no assignments this is " ", which trims to empty and gives null.
        String result = (javaOpts + " " + catalinaOpts).trim();
        return result.isEmpty() ? null : result;
    }

    /** Pick the JAVA_OPTS / CATALINA_OPTS lines out of startup-script text; other lines don't matter. */
    static void collectAssignments(final String fileText,
                                  final StringBuilder javaOpts,
                                  final StringBuilder catalinaOpts) {
        for (String eachLine: fileText.split("\\r?\\n")) {
            String trimmed = eachLine.trim();
            // Comment lines are dropped before matching, so "#JAVA_OPTS=..." or "REM set
            // JAVA_OPTS=..." adds nothing.
            if (trimmed.startsWith("#") || trimmed.toUpperCase().startsWith("REM ") || trimmed.startsWith("::")) {
                continue;
            }
            Matcher matcher = ASSIGNMENT.matcher(trimmed);
            if (matcher.matches()) {
                StringBuilder target = "JAVA_OPTS".equalsIgnoreCase(matcher.group(1)) ? javaOpts : catalinaOpts;
                // Quotes are stripped, not parsed, and variable references stay as text:
                // JAVA_OPTS="$JAVA_OPTS -Xmx4g" adds "$JAVA_OPTS -Xmx4g".
                target.append(' ').append(matcher.group(2).replace("\"", "").trim());
            }
        }
    }

    /**
     * The value behind the last occurrence of the given flag, e.g. "-Xss" in
     * "-Xss512k -Xmx4g -Xss1m" -> "1m", or null when absent.
     */
    static @Nullable String lastFlagValue(final String options,
                                         final String flag) {
        // The lookbehind makes the flag start a token, so "-Xss" is not found inside a longer
        // option. The loop keeps only the last match, and gives null for empty options.
        Matcher matcher = Pattern.compile("(?<=^|\\s)" + Pattern.quote(flag) + "(\\S+)").matcher(options);
        String result = null;
        while (matcher.find()) {
            result = matcher.group(1);
        }
        return result;
    }

    /**
     * True when the command line names the given folder as the Tomcat's CATALINA_BASE. The path
     * may be quoted and may end with a slash or backslash.
     */
    static boolean isTomcatWithBase(final String commandLine,
                                   final String base) {
        // The optional separator and quote must be followed by whitespace or the end, so a base of
        // /opt/tomcat does not match -Dcatalina.base=/opt/tomcat2. Pattern.quote keeps backslashes
        // in Windows paths literal, and the comparison is case-sensitive.
        Matcher matcher = Pattern.compile("-Dcatalina\\.base=\"?" + Pattern.quote(base) + "[\\\\/]?\"?(?=\\s|$)")
                                                                          .matcher(commandLine);
        return matcher.find();
    }

    /** PowerShell statement printing one command line per Win32 process. */
    static final String[] WINDOWS_PROCESS_LISTING = {"powershell", "-NoProfile", "-NonInteractive", "-Command",
                                                     "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; " +
                                                     "Get-CimInstance Win32_Process | ForEach-Object { $_.CommandLine }"};

    private static List<String> javaCommandLines() {
        // "-ww" stops long command lines from being cut off, and "args=" prints them without a
        // header line.
        String[] command = Platform.isWin() ? WINDOWS_PROCESS_LISTING : new String[] { "ps", "-e", "-ww", "-o", "args=" };
        List<String> result = new ArrayList<>();
        try {
            // UTF-8 matches the output encoding the PowerShell command sets.
            String output = new String(ProcessUtils.doShellCommand(command, null, null), StandardCharsets.UTF_8);
            for (String each: output.split("\\R")) {
                if (each.contains("catalina.base")) {
                    result.add(each.trim());
                }
            }
        } catch (Exception e) {
            log.log(Level.INFO, "Could not list the running Java processes", e);
        }
        return result;
    }
}
