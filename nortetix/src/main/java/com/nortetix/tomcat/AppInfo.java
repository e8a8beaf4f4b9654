package com.nortetix.tomcat;

/** One application as Tomcat's manager lists it. */
public class AppInfo {
    public enum Status {
        running, stopped
    }

    /** The context path, such as "/app". */
    public String path;
    /** The name of the application's folder or war in webapps. */
    public String name;
    public int sessionCount;
    public Status status;
}
