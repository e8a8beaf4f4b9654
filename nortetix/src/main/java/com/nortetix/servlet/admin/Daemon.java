/*
 * Keeps the service in static fields shared by startService and stopService. main calls
 * startService and then registers a shutdown hook that calls stopService. Both methods are
 * synchronized on the class, and stopService returns at once when no daemon is set.
 */
package com.nortetix.servlet.admin;

import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Tomcat daemon's start. It manages the Tomcat in {@code <dir360Works>/JakartaApplications}
 * through a {@link LocalTomcat}, starting it if it is not running, and serves it over RMI on port
 * 43734 under the name of {@link RemoteDaemon} until it is stopped, when it stops that Tomcat
 * too. The directory comes from the system property dir360Works. Without a Tomcat in that folder
 * it serves this object instead, which reports the startup error.
 */
public class Daemon implements RemoteDaemon {
	private static final Logger log = Logger.getLogger(Daemon.class.getName());
	/**
	 * The version that getInfo reports.
	 */
	static final BigDecimal VERSION = new BigDecimal("3.4");
	public static final int RMI_PORT = 43734;

	/**
	 * Set by startService and read by stopService, which also clears the daemon.
	 */
	private static Registry registry;
	private static RemoteDaemon daemon;

	/**
	 * This field can be changed later through setDir360Works; startupError is fixed at
	 * construction.
	 */
	private File dir360Works;
	private final Throwable startupError;

	private Daemon(File dir360Works, Throwable startupError) {
		this.dir360Works = dir360Works;
		this.startupError = startupError;
	}

	public static void main(String[] args) throws Exception {
		startService(args);
		// The hook is added only after startService returns, so a start that throws leaves no hook
		// behind.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stopService(args)));
	}

	public static synchronized void startService(String[] args) throws Exception {
		// The dir360Works system property takes precedence; without it, the platform default from
		// DaemonUtils is used.
		File dir360Works = new File(System.getProperty("dir360Works", DaemonUtils.getDefault360DirForPlatform().getPath()));
		File tomcatHome = new File(dir360Works, "JakartaApplications");
		if (new File(tomcatHome, "conf/server.xml").exists()) {
			LocalTomcat tomcat = LocalTomcat.fromTomcatConfigDir(tomcatHome, InetAddress.getLocalHost().getHostName());
			// File.equals compares path strings, so two different spellings of the same folder
			// still count as different and lead to a rewrite.
			if (!dir360Works.equals(tomcat.getInfo().dir360Works)) {
				// LocalTomcat reports the directory its Tomcat's configuration names, so it is
				// written there first
				tomcat.setDir360Works(dir360Works);
				tomcat = LocalTomcat.fromTomcatConfigDir(tomcatHome, InetAddress.getLocalHost().getHostName());
			}
			if (!tomcat.isTomcatRunning()) {
				tomcat.startTomcat();
			}
			daemon = tomcat;
		} else {
			log.warning("There is no Tomcat in " + tomcatHome);
			// Every application method of this fallback daemon then throws this error, wrapped.
			daemon = new Daemon(dir360Works, new CouldNotDownloadTomcatException("There is no Tomcat in " + tomcatHome));
		}
		registry = LocateRegistry.createRegistry(RMI_PORT);
		// Port 0 exports the object on any free port. rebind replaces whatever is already bound
		// under the interface's fully qualified name.
		registry.rebind(RemoteDaemon.class.getName(), UnicastRemoteObject.exportObject(daemon, 0));
		log.info("Daemon for " + dir360Works + " is listening on RMI port " + RMI_PORT);
	}

	public static synchronized void stopService(String[] args) {
		if (daemon == null) return;
		try {
			// The daemon is unexported before the registry, and Tomcat is stopped last, only when
			// the daemon is a LocalTomcat. Force true unexports even while calls are still
			// running.
			UnicastRemoteObject.unexportObject(daemon, true);
			UnicastRemoteObject.unexportObject(registry, true);
			if (daemon instanceof LocalTomcat) {
				daemon.stopTomcat();
			}
		} catch (NoSuchObjectException e) {
			log.log(Level.INFO, "Daemon was already unexported", e);
		} catch (RemoteException e) {
			log.log(Level.WARNING, "Could not stop Tomcat", e);
		}
		// Cleared even after a caught failure, so any later stop returns immediately.
		daemon = null;
	}

	@Override
	public DaemonInfo getInfo() {
		DaemonInfo result = new DaemonInfo();
		result.dir360Works = dir360Works;
		result.version = VERSION;
		// Always the loopback address, matching where clients reach the registry.
		result.daemonAddress = InetAddress.getLoopbackAddress();
		result.startupError = startupError;
		return result;
	}

	@Override
	public void setDir360Works(File dir360Works) {
		this.dir360Works = dir360Works;
	}

	@Override
	public Map<String, AppInfo> getApplications(boolean testRunning) throws ApplicationException {
		// Each application call rethrows the startup error wrapped, keeping its message.
		throw new ApplicationException(startupError.getMessage(), startupError);
	}

	@Override
	public AppInfo installWar(String applicationName, URL warFileLocation, int byteLength, Map<String, String> redirects) throws ApplicationException {
		throw new ApplicationException(startupError.getMessage(), startupError);
	}

	@Override
	public AppInfo startApplication(String name) throws ApplicationException {
		throw new ApplicationException(startupError.getMessage(), startupError);
	}

	@Override
	public AppInfo stopApplication(String name) throws ApplicationException {
		throw new ApplicationException(startupError.getMessage(), startupError);
	}

	@Override
	public boolean undeployApplication(String name, boolean restartWebServer, Map<String, String> redirects) throws TomcatStoppedException {
		// Undeploy reports the startup error as a stopped Tomcat instead.
		throw new TomcatStoppedException(startupError);
	}

	@Override
	public void startTomcat() throws ApplicationException {
		throw new ApplicationException(startupError.getMessage(), startupError);
	}

	/**
	 * Nothing was started, so stopping and shutting down do nothing.
	 */
	@Override
	public void stopTomcat() {
	}

	@Override
	public void shutdown() {
	}
}
