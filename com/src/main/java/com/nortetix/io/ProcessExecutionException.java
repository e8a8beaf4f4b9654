package com.nortetix.io;

/** A command could not be started, or ended with a non-zero exit code. */
public class ProcessExecutionException extends Exception {
    public ProcessExecutionException(String message) {
        super(message);
    }

    public ProcessExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
