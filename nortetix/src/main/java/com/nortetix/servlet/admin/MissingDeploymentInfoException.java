package com.nortetix.servlet.admin;

/** An application has no WEB-INF/classes/deployment.properties. */
public class MissingDeploymentInfoException extends Exception {
    public MissingDeploymentInfoException() {
        super("No deployment.properties");
    }
}
