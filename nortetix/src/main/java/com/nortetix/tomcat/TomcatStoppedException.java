package com.nortetix.tomcat;

/** Tomcat does not answer: it is not running. */
public class TomcatStoppedException extends Exception {
    public TomcatStoppedException() {
        super("Tomcat is not running");
    }

    public TomcatStoppedException(Throwable cause) {
        super("Tomcat is not running", cause);
    }
}
