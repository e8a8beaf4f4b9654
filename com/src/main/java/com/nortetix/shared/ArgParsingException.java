/*
 * Checked exception that keeps a parse failure reason and the usage text apart; its message joins
 * the two with a newline, and only code in this package can create it.
 */
package com.nortetix.shared;

public class ArgParsingException extends Exception {
    private final String usageMessage;
    private final String failureReason;

    ArgParsingException(String failureReason, String usageMessage) {
        super(failureReason + "\n" + usageMessage);
        this.failureReason = failureReason;
        this.usageMessage = usageMessage;
    }

    public String getFailureReason() {
        return this.failureReason;
    }

    public String getUsageMessage() {
        return this.usageMessage;
    }
}
