package com.nortetix.servlet.admin;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetAddress;

/** What the daemon reports about itself. */
public class DaemonInfo implements Serializable {
    public File dir360Works;
    public BigDecimal version;
    public InetAddress daemonAddress;
    public int tomcatPort;
    public String currentStatus;
    /** Why the daemon could not bring up its Tomcat, or null when it did. */
    public Throwable startupError;
}
