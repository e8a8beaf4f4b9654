package com.nortetix.servlet.installer;

/** The installation cannot go on; the message tells the user why. */
public class InstallerAbortException extends Exception {
    public InstallerAbortException(String message) {
        super(message);
    }

    public InstallerAbortException(String message, Throwable cause) {
        super(message, cause);
    }
}
