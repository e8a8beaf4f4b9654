package com.nortetix.license.client;

/** The licence was valid once, but its term has ended. */
public class ExpiredLicenseException extends InvalidLicenseException {
    public ExpiredLicenseException(String message, License license) {
        super(message, license);
    }
}
