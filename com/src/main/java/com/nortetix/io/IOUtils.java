package com.nortetix.io;

import com.nortetix.exception.CanceledException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class IOUtils {
    /**
     * Copies everything from in to out, bufferSize bytes at a time, then flushes out. Neither
     * stream is closed.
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
        out.flush();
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

    public static String fileAsString(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String inputStreamAsString(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String urlConnectionAsString(URLConnection connection) throws IOException {
        return inputStreamAsString(connection.getInputStream());
    }

    /**
     * Returns file when nothing exists there, otherwise the first free name with a number before
     * the extension: "a.conf" gives "a 2.conf", "a 3.conf" and so on.
     * @param create when true the returned file is created, empty
     */
    public static File ensureUniqueFilename(File file, boolean create) throws IOException {
        File result = file;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 2; result.exists(); n++) {
            result = new File(file.getParentFile(), base + " " + n + extension);
        }
        if (create) {
            Files.createFile(result.toPath());
        }
        return result;
    }

    /** Runs chmod with the given mode, such as "g+w", on file, and below it when recursive. */
    public static void chmod(File file, String mode, boolean recursive) throws ProcessExecutionException {
        runFileCommand(recursive ? new String[]{"chmod", "-R", mode, file.getAbsolutePath()} : new String[]{"chmod", mode, file.getAbsolutePath()});
    }

    private static void runFileCommand(String[] command) throws ProcessExecutionException {
        try {
            ProcessUtils.doShellCommand(command, null, null);
        } catch (CanceledException e) {
            Thread.currentThread().interrupt();
            throw new ProcessExecutionException("Interrupted while running " + String.join(" ", command), e);
        }
    }

    /** Deletes file, or the directory and all it holds; nothing happens when it does not exist. */
    public static void deleteRecursive(File file) throws IOException {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    /** Copies source, with everything below it, to destination, replacing files already there. */
    public static void copyDirectory(File source, File destination) throws IOException {
        ensureDirectoryIsReady(destination);
        File[] children = source.listFiles();
        if (children == null) throw new IOException("Cannot list " + source);
        for (File child : children) {
            File target = new File(destination, child.getName());
            if (child.isDirectory()) copyDirectory(child, target);
            else copyFile(child, target);
        }
    }

    public static void copyFile(File source, File destFile) throws IOException {
        Files.copy(source.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static void ensureDirectoryIsReady(File directory) throws IOException {
        ensureDirectoryIsReady(directory, false);
    }

    /**
     * Creates the directory with its parents when it is missing, and checks that it can be
     * written to.
     * @param emptyIt when true, whatever the directory already holds is deleted
     */
    public static void ensureDirectoryIsReady(File directory, boolean emptyIt) throws IOException {
        Files.createDirectories(directory.toPath());
        if (!directory.canWrite()) throw new IOException("The directory " + directory + " cannot be written to");
        if (emptyIt) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
    }

    /** The system's temporary directory when it can be written to, else the user's home. */
    public static File findWriteableTempDirectory() throws IOException {
        for (String candidate : new String[]{System.getProperty("java.io.tmpdir"), System.getProperty("user.home")}) {
            File dir = new File(candidate);
            if (dir.isDirectory() && dir.canWrite()) return dir;
        }
        throw new IOException("No writeable temporary directory");
    }

    /** Runs chown to give file to user, and everything below it when recursive. */
    public static void chown(File file, String user, boolean recursive) throws ProcessExecutionException {
        runFileCommand(recursive ? new String[]{"chown", "-R", user, file.getAbsolutePath()} : new String[]{"chown", user, file.getAbsolutePath()});
    }

    /** Closes in, ignoring null and any failure to close. */
    public static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException e) {
            // nothing more can be done with it
        }
    }

    /** Sends fields as an HTTP form POST on connection; the caller reads the answer. */
    public static void postForm(HttpURLConnection connection, Map<String, String> fields) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String body = fields.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
