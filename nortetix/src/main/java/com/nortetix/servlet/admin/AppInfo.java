/*
 * A plain serializable record with public fields and no logic; the daemon fills one for each
 * deployed application and sends it over RMI.
 */
package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;

import java.io.Serializable;
import java.net.URL;

/** One web application deployed in the daemon's Tomcat. */
public class AppInfo implements Serializable {
    public enum Status {
        running, stopped
    }

    public int accessiblePort;
    public String applicationPath;
    public String name;
    public DeploymentInfo deploymentInfo;
    public URL url;
    public int sessionCount;
    /**
     * Either running or stopped.
     */
    public Status status;
    public Throwable forwardingException;
    public String warningMessage;
}
