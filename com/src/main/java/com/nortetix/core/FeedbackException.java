package com.nortetix.core;

/** A failure whose message is meant for the user. */
public class FeedbackException extends Exception {
    public FeedbackException(String message) {
        super(message);
    }

    public FeedbackException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    public FeedbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
