package com.nortetix.servlet.admin;

import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The Tomcat daemon as the installer sees it over RMI, bound under this interface's name in the
 * registry on 127.0.0.1:43734.
 */
public interface RemoteDaemon extends Remote {
    DaemonInfo getInfo() throws RemoteException;

    void setDir360Works(File dir360Works) throws RemoteException;

    /** The deployed applications by name; with testRunning, a running one whose URL fails is reported stopped. */
    Map<String, AppInfo> getApplications(boolean testRunning) throws RemoteException, ApplicationException, TomcatStoppedException;

    AppInfo installWar(String applicationName, URL warFileLocation, int byteLength, Map<String, String> redirects) throws RemoteException, ApplicationException, TomcatStoppedException;

    AppInfo startApplication(String name) throws RemoteException, ApplicationException, TomcatStoppedException;

    AppInfo stopApplication(String name) throws RemoteException, ApplicationException;

    boolean undeployApplication(String name, boolean restartWebServer, Map<String, String> redirects) throws RemoteException, TomcatStoppedException;

    void startTomcat() throws RemoteException, ApplicationException;

    void stopTomcat() throws RemoteException;

    void shutdown() throws RemoteException;
}
