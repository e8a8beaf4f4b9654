package com.nortetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import org.jetbrains.annotations.Nullable;

public class IOUtils {
    /**
     * Copies everything from in to out, bufferSize bytes at a time. Neither stream is closed.
     * @return the number of bytes copied
     */
    public static long writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Reads the reader to its end, or to maxChars characters when that is given. The reader is
     * not closed.
     */
    public static String readerAsString(Reader reader, @Nullable Integer maxChars) throws IOException {
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((maxChars == null || result.length() < maxChars) && (read = reader.read(buffer)) != -1) {
            result.append(buffer, 0, read);
        }
        return maxChars == null || result.length() <= maxChars ? result.toString() : result.substring(0, maxChars);
    }
}
