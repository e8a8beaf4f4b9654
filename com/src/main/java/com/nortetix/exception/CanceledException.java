package com.nortetix.exception;

/** The user, or an interrupt on the user's behalf, ended an operation before it finished. */
public class CanceledException extends Exception {
    public CanceledException() {
        super("Canceled");
    }
}
