package com.nortetix.license.client;

import org.jetbrains.annotations.Nullable;

/** The plug-in has no valid licence; the message tells the user why. */
public class InvalidLicenseException extends Exception {
    private final License license;
    private boolean possibleToRetry;

    public InvalidLicenseException(String message, @Nullable License license) {
        super(message);
        this.license = license;
    }

    /** Whether checking again later may succeed, as when the licence server could not be reached. */
    public boolean isPossibleToRetry() {
        return possibleToRetry;
    }

    public void setPossibleToRetry(boolean possibleToRetry) {
        this.possibleToRetry = possibleToRetry;
    }
}
