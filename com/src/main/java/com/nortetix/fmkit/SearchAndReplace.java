package com.nortetix.fmkit;

import com.nortetix.core.FeedbackException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SearchAndReplace {
    /**
     * Writes versionString into the FileVersion and ProductVersion strings of a Windows plug-in
     * file's version resource, in place: each value keeps the room it has, cut short or padded
     * with NULs.
     * @throws FeedbackException when the file has no version resource strings
     */
    public static void addWindowsVersionInfo(File pluginFile, String versionString) throws IOException, FeedbackException {
        byte[] bytes = Files.readAllBytes(pluginFile.toPath());
        int replaced = 0;
        for (String key : new String[]{"FileVersion", "ProductVersion"}) {
            byte[] keyBytes = (key + "\0").getBytes(StandardCharsets.UTF_16LE);
            for (int at = indexOf(bytes, keyBytes, 6); at >= 0; at = indexOf(bytes, keyBytes, at + keyBytes.length)) {
                // a String entry: wLength, wValueLength (in characters), wType, the key, padding
                // to four bytes, then the value
                int entryStart = at - 6;
                int valueChars = (bytes[entryStart + 2] & 0xff) | (bytes[entryStart + 3] & 0xff) << 8;
                int valueStart = entryStart + ((at + keyBytes.length - entryStart + 3) & ~3);
                if (valueChars == 0 || valueStart + valueChars * 2 > bytes.length) continue;
                byte[] value = new byte[valueChars * 2];
                byte[] text = versionString.getBytes(StandardCharsets.UTF_16LE);
                System.arraycopy(text, 0, value, 0, Math.min(text.length, value.length - 2));
                System.arraycopy(value, 0, bytes, valueStart, value.length);
                replaced++;
            }
        }
        if (replaced == 0) throw new FeedbackException(pluginFile.getName() + " has no Windows version information");
        Files.write(pluginFile.toPath(), bytes);
    }

    private static int indexOf(byte[] bytes, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= bytes.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
