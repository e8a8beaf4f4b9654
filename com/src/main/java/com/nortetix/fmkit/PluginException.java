/*
 * Carries a short error code for the host alongside the message meant for the user; constructors
 * given no code use GENERAL_ERROR, and the cause-only one takes the cause's message, or its
 * toString when that is null, through FeedbackException.
 */
package com.nortetix.fmkit;

import com.nortetix.core.FeedbackException;

/** A function failed; the host gets its error code. */
public class PluginException extends FeedbackException {
    /** The code of failures that name none. */
    public static final short GENERAL_ERROR = 1550;

    private final short errorCode;

    public PluginException(String message, short errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public PluginException(String message, short errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public PluginException(String message, Throwable cause) {
        this(message, GENERAL_ERROR, cause);
    }

    /**
     * Calls super(cause) rather than this(...) so that FeedbackException derives the message from
     * the cause.
     */
    public PluginException(Throwable cause) {
        super(cause);
        this.errorCode = GENERAL_ERROR;
    }

    public PluginException(String message) {
        this(message, GENERAL_ERROR);
    }

    public short getErrorCode() {
        return errorCode;
    }
}
