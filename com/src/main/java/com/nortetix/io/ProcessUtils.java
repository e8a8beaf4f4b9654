package com.nortetix.io;

import com.nortetix.exception.CanceledException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

public class ProcessUtils {
    /**
     * Runs command and waits for it to end.
     * @param stdin bytes written to the command's standard input, or null for none
     * @param workingDir the command's working directory, or null for this process's
     * @return what the command wrote to standard output
     * @throws ProcessExecutionException if the command cannot be started or exits with a non-zero
     * code; the message holds its standard error
     * @throws CanceledException if this thread is interrupted while waiting; the command is ended
     */
    public static byte[] doShellCommand(String[] command, @Nullable byte[] stdin, @Nullable File workingDir) throws ProcessExecutionException, CanceledException {
        Process process;
        try {
            process = new ProcessBuilder(command).directory(workingDir).start();
        } catch (IOException e) {
            throw new ProcessExecutionException("Could not run " + Arrays.toString(command) + ": " + e.getMessage(), e);
        }
        CompletableFuture<byte[]> stderr = CompletableFuture.supplyAsync(() -> readFully(process.getErrorStream()));
        try (OutputStream in = process.getOutputStream()) {
            if (stdin != null) in.write(stdin);
        } catch (IOException e) {
            // the command ended without reading its input; its exit code tells the rest
        }
        byte[] stdout = readFully(process.getInputStream());
        try {
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new ProcessExecutionException(Arrays.toString(command) + " exited with code " + exitCode + ": "
                        + new String(stderr.join(), StandardCharsets.UTF_8).trim());
            }
            return stdout;
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw new CanceledException();
        }
    }

    private static byte[] readFully(InputStream in) {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.writeInputToOutput(in, out, 8192);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
