/*
 * Runs reg query or reg add through ProcessUtils; reading scans the query output for the value's
 * line and returns its data column, and a failing command becomes NoSuchRegistryEntryException
 * when reading or WindowsRegistryAccessException when writing.
 */
package com.nortetix.windows;

import com.nortetix.exception.CanceledException;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Reads and writes string values of the Windows registry with the reg command. */
public class WindowsRegistry {
    public static String readRegistry(String key, String valueName) throws NoSuchRegistryEntryException, IOException {
        String output;
        try {
            // Any failure of the reg command is reported as a missing entry, whatever its cause.
            output = new String(ProcessUtils.doShellCommand(new String[]{"reg", "query", key, "/v", valueName}, null, null), StandardCharsets.UTF_8);
        } catch (ProcessExecutionException e) {
            throw new NoSuchRegistryEntryException(key + "\\" + valueName + ": " + e.getMessage());
        } catch (CanceledException e) {
            throw new IOException("Interrupted while reading " + key, e);
        }
        // a value line reads: "    <name>    REG_SZ    <data>"
        for (String line : output.split("\r?\n")) {
            // Splitting on four or more whitespace characters or a tab, with a limit of 3, keeps
            // spaces inside the data: "    InstallDir    REG_SZ    C:\Program Files\App" gives
            // "C:\Program Files\App". Lines with fewer parts, such as the key header, are skipped,
            // and the value type is not checked.
            String[] parts = line.trim().split("\\s{4,}|\t", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName)) {
                return parts[2];
            }
        }
        throw new NoSuchRegistryEntryException(key + "\\" + valueName);
    }

    public static void writeRegistry(String key, String valueName, String data) throws WindowsRegistryAccessException {
        try {
            // /f overwrites an existing value without reg asking for confirmation.
            ProcessUtils.doShellCommand(new String[]{"reg", "add", key, "/v", valueName, "/t", "REG_SZ", "/d", data, "/f"}, null, null);
        } catch (ProcessExecutionException | CanceledException e) {
            throw new WindowsRegistryAccessException("Could not write " + key + "\\" + valueName, e);
        }
    }
}
