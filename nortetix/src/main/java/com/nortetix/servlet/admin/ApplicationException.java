package com.nortetix.servlet.admin;

/** A web application could not be listed, installed, started or stopped. */
public class ApplicationException extends Exception {
    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
