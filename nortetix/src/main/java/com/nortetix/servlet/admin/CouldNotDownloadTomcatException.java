package com.nortetix.servlet.admin;

/** The daemon has no Tomcat to manage in its applications folder. */
public class CouldNotDownloadTomcatException extends Exception {
    /** Where the documentation tells how to put Tomcat in place by hand. */
    public static final String DOCS_URL = "https://docs.vendor.example/tomcat";

    public CouldNotDownloadTomcatException(String message) {
        super(message);
    }
}
