package com.nortetix.infrastructure;

/** The host database server is missing, or not set up as the installer expects. */
public class FileMakerConfigurationException extends Exception {
    public FileMakerConfigurationException(String message) {
        super(message);
    }
}
