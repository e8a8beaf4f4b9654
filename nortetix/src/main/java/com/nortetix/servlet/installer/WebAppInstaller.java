package com.nortetix.servlet.installer;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.FileMakerConfigurationException;
import com.nortetix.infrastructure.FileMakerInstallerUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.io.ZipExtractor;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.admin.ApplicationException;
import com.nortetix.servlet.admin.Daemon;
import com.nortetix.servlet.admin.DaemonInfo;
import com.nortetix.servlet.admin.DaemonUtils;
import com.nortetix.servlet.admin.LocalTomcat;
import com.nortetix.servlet.admin.RemoteDaemon;
import com.nortetix.shared.Arg;
import com.nortetix.shared.DebugTimer;
import com.nortetix.tomcat.TomcatStoppedException;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;
import com.nortetix.windows.WindowsRegistryAccessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class WebAppInstaller extends AbstractInstaller
{
	
	private static final Logger log = Logger.getLogger(WebAppInstaller.class.getName());
	private static final BigDecimal daemonVersion = new BigDecimal("3.4");

	public static final FileMakerInstallerUtils fmUtils = new FileMakerInstallerUtils();
	static final String	JRE_M1_MAC = "https://downloads.vendor.example/jre/mac/arm64/jre-25.0.2_10.zip";
	static final String	JRE_INTEL_MAC = "https://downloads.vendor.example/jre/mac/x86_64/jre-25.0.2_10.zip";
	static final String	JRE_64BIT_WINDOWS = "https://downloads.vendor.example/jre/win/x86_64/jre-25.0.2_10.zip";

	/** System user the Linux Tomcat 11 service runs as. */
	public static final String LINUX_SERVICE_USER = "nortetix";

	// The legacy Tomcat 9 installation
	private static final int LEGACY_TOMCAT9_RMI_PORT = 43434;
	private static final int LEGACY_TOMCAT9_HTTP_PORT = 42424;
	private static final String LEGACY_TOMCAT9_WINDOWS_SERVICE = "360Works";
	// The port Tomcat 11 answers on.
	private static final int TOMCAT11_HTTP_PORT = 42524;
	private static final File LEGACY_TOMCAT9_LINUX_HOME = new File("/var/lib/tomcat9");
	private static final List<String> STOCK_TOMCAT_WEBAPPS = Arrays.asList("ROOT", "manager", "host-manager", "docs", "examples");

	private static final String LEGACY_APPLICATIONS_DIR_NAME = "Applications";

	// The Tomcat 11 base directory under the 360Works directory.
	private static final String APPLICATIONS_DIR_NAME = "JakartaApplications";
	private static final String CONTEXT_DESCRIPTOR_SUBPATH = "Catalina/localhost";
	private static final String DIR_360_WORKS_PARAMETER = "360WorksDirectory";

	private static final String WAR_CONTEXT_XML_ENTRY = "META-INF/context.xml";
	private static final String DEPLOYMENT_PROPERTIES_ENTRY = "WEB-INF/classes/deployment.properties";
	private static final String WEB_INF_LIB = "WEB-INF/lib";
	private static final String CUSTOM_JARS_DIR_NAME = "CustomJars";

	private static final List<String> SENSITIVE_CONTEXT_PARAMETERS = Arrays.asList("adminPassword", "adminPasswordHash", "fmsAdminPassword", "mail.smtp.password");

	private static final Pattern CONTEXT_PARAMETER_ELEMENT = Pattern.compile("<Parameter\\b[^>]*>");
	private static final Pattern CONTEXT_PARAMETER_NAME = Pattern.compile("\\bname\\s*=\\s*([\"'])(.*?)\\1");
	private static final Pattern CONTEXT_PARAMETER_VALUE = Pattern.compile("\\bvalue\\s*=\\s*([\"'])(.*?)\\1");

	public boolean debugMode;

	private RemoteDaemon cachedDaemon;
	private final File originalWarFile;
	private final String originalAppName;
	private final String versionInfo;
	private File _daemonInstallDir;
	private String appName;
	private volatile String lastStatus;

	private File userAppManager; // File for the user app manager (/Applications/360Works Admin Jakarta.app on Mac)
	private URL webAppUrl;
	private DeploymentInfo currentDeploymentInfo;
	private final DeploymentInfo installerDeploymentInfo;
	private AppInfo installedApp;
	private ResourceBundle _resourceBundle;
	private final Map<String, String> redirects = new HashMap<>();

	private boolean registryValueChanged = false;
	@Nullable
	private String registryValueBeforeOverride;
	private boolean registryRestoreNeeded = false;
	@Nullable
	private RelocationLeftovers relocationLeftovers;

	protected boolean headless;

	@Arg(required=false, shortFlag="-u", longFlag="--username", helpText="This optional argument will set the admin username, allowing the installer to bypass the input of this value.")
	public String username = "admin";

	@Arg(required=false, shortFlag="-p", longFlag="--password", helpText="This optional argument will set the admin password, allowing the installer to bypass the input of this value.")
	public String password = "";

	@Arg(required=false, shortFlag="-sdl", longFlag="--syncDataLocation", helpText="This optional argument will set the sync data's location, allowing the installer to bypass the input of this value.")
	public String syncDataLocation;

	/**
	 * Name of the hosted application in Tomcat (ie, the web context for this application.)
	 */
	@Arg(required=false, shortFlag="-hcn", longFlag="--hostingContextName", helpText="This optional argument will set the application's name (in the case that a hosting install is selected), allowing the installer to bypass the input of this value.")
	public String hostingContextName;

	@Arg(required=false, shortFlag="-rs", longFlag="--reportingStats", helpText="This optional argument will set the selection of reportingStats, allowing the installer to bypass the input of this value.")
	public String reportingStats = "true";

	@Arg(required=false, shortFlag="-sil", longFlag="--silent", helpText="This optional argument will run the installer in silent mode, using the default value for all prompts. When running in silent mode, a --password parameter must be supplied.")
	public Boolean silentMode = false;

	protected String[] installerArgs;

	/** Whether Tomcat 9 has no 360Works applications left. */
	private boolean legacyTomcat9HadNoAppsLeft = false;
	private boolean legacyTomcat9WasPresent = false;

	/** Tomcat 9's settings, captured before it is drained so they can be written into the new installation's context.xml. */
	private final Map<String, Map<String, String>> legacyContextParameters = new HashMap<>();

	/** Application names found in the legacy Tomcat 9 installation. */
	private List<String> legacyAppNames = Collections.emptyList();

	public WebAppInstaller(File originalWarFile) throws IOException
	{
		if (!originalWarFile.exists())
		{
			throw new FileNotFoundException("Could not locate the " + originalWarFile.getAbsolutePath() +
																							" file. Installation cannot continue, please try re-downloading.\nBe sure not to move any of the directory contents before running the installer.");
		}

		final URL url = originalWarFile.toURI().toURL();
		final URL deploymentURL = new URL("jar:" + url.toExternalForm() + "!/" + DEPLOYMENT_PROPERTIES_ENTRY);
		final URLConnection deploymentConnection = deploymentURL.openConnection();
		// Uncached, so closing the stream, as DeploymentInfo does, closes the war file too.
		deploymentConnection.setUseCaches(false);
		final InputStream deploymentInfoStream = deploymentConnection.getInputStream();
		final DeploymentInfo deploymentInfo = new DeploymentInfo(deploymentInfoStream);
		versionInfo = deploymentInfo.getSummary();
		installerDeploymentInfo = deploymentInfo;
		appName = originalAppName = deploymentInfo.getShortName();
		hostingContextName = appName;

		this.originalWarFile = originalWarFile;

		File daemonInstallDir = DaemonUtils.getDefault360DirForPlatform();
		if (Platform.isWin())
		{
			try
			{
				final String location =
						WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\360Works\\MirrorSync", "InstallLocation");
				daemonInstallDir = new File(location);
			}
			catch (NoSuchRegistryEntryException e)
			{
				log.log(Level.WARNING, "did not find the install location in the registry", e);
			}
		}
		setDaemonInstallDir(daemonInstallDir);
	}

	public File get360WorksDir()
	{
		return _daemonInstallDir;
	}

	public File getDaemonInstallDir()
	{
		return _daemonInstallDir;
	}

	/**
	 * Sets the directory to install the Tomcat daemon in.
	 *
	 * @param daemonInstallDir File object representing the directory
	 */
	public void setDaemonInstallDir(File daemonInstallDir)
	{
		this._daemonInstallDir = daemonInstallDir;
	}

	public File getUserAppManager()
	{
		return userAppManager;
	}

	public URL getWebAppUrl()
	{
		return webAppUrl;
	}

	public String getAppName()
	{
		return appName;
	}

	public ResourceBundle getInstallerResourceBundle()
	{
		if (_resourceBundle == null) _resourceBundle = ResourceBundle.getBundle("com.nortetix.servlet.installer.strings");
		return _resourceBundle;
	}


	protected DeploymentInfo getDeploymentInfo()
	{
		return installerDeploymentInfo;
	}

	public void setAddCalDAVRedirect(boolean addCalDAVRedirect)
	{
		if (addCalDAVRedirect)
			redirects.put("/.well-known/caldav", "/" + appName + "/.well-known/caldav");
		else
			redirects.remove("/.well-known/caldav");
	}

	/** Move the install location, and on Windows record it in the registry. */
	@Override
	public void overrideInstallLocation(File newInstallLocation, InstallerCallback callback) throws IOException, InstallerAbortException
	{
		log.info("Changing the install location to: " + newInstallLocation);
		if (Platform.isWin() && isCustomLocation(newInstallLocation)) checkWindowsInstallLocation(newInstallLocation);
		final RelocationLeftovers leftoversInNewLocation =
				Platform.isWin() ? RelocationLeftovers.before(newInstallLocation) : null;
		setDaemonInstallDir(newInstallLocation);
		checkConfiguration(callback);

		log.info("About to write new install location to Windows Registry.");
		if (Platform.isWin())
		{
			try
			{
				String oldValue = null;
				try
				{
					oldValue = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\360Works\\MirrorSync", "InstallLocation");
				}
				catch (Exception e)
				{
					log.log(Level.WARNING, "Could not get previous registry value for InstallLocation");
				}
				if (!getDaemonInstallDir().getAbsolutePath().equals(oldValue))
				{
					WindowsRegistry.writeRegistry("HKLM\\SOFTWARE\\360Works\\MirrorSync", "InstallLocation", getDaemonInstallDir().getAbsolutePath());
					log.info("successfully wrote new install location to Windows Registry.");
					registryValueChanged = true;
					// Restore when the new or the previous location is anywhere but the standard directory.
					final boolean movedAway = isCustomLocation(getDaemonInstallDir())
														|| (oldValue != null && isCustomLocation(new File(oldValue)));
					if (movedAway)
					{
						registryValueBeforeOverride = oldValue;
						registryRestoreNeeded = true;
						relocationLeftovers = leftoversInNewLocation;
					}
				}
			}
			catch (WindowsRegistryAccessException e)
			{
				log.log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
	}

	private static boolean isCustomLocation(File location)
	{
		return !isSameDirectory(location, DaemonUtils.getDefault360DirForPlatform());
	}

	private static void checkWindowsInstallLocation(File location) throws InstallerAbortException
	{
		final String path = location.getAbsolutePath();
		if (location.getParentFile() == null)
		{
			throw new InstallerAbortException("The install location " + path + " is the root of a drive. Choose a folder on it instead, such as " +
																				path + "360Works.");
		}
		for (int i = 0; i < path.length(); i++)
		{
			final char each = path.charAt(i);
			if (each < 0x20 || each > 0x7e)
			{
				throw new InstallerAbortException("The install location " + path + " contains a character other than plain ASCII (position " + (i + 1) +
																					"). Windows stores the install location in a form that cannot hold it reliably, so choose a folder whose full path uses only English letters, digits and ordinary punctuation.");
			}
		}
		if (path.contains("  "))
		{
			throw new InstallerAbortException("The install location " + path + " contains two spaces in a row. Windows stores the install location in a form that cannot hold that reliably, so choose a folder whose path has single spaces only.");
		}
	}

	/**
	 * Puts <code>InstallLocation</code> back to what it was before this run overrode it, and removes what this run
	 * left in the new location.
	 * <p>
	 * Safe to call more than once: the restore is done at most once.
	 */
	private void restoreInstallLocationRegistryValue()
	{
		if (!registryRestoreNeeded) return;
		registryRestoreNeeded = false;

		if (relocationLeftovers != null)
		{
			final List<File> removed = relocationLeftovers.remove();
			if (!removed.isEmpty())
			{
				log.info("The installation did not complete, so what it left in " + getDaemonInstallDir() +
								 " was removed: " + removed);
			}
		}

		try
		{
			if (registryValueBeforeOverride != null)
			{
				WindowsRegistry.writeRegistry("HKLM\\SOFTWARE\\360Works\\MirrorSync", "InstallLocation",
																			registryValueBeforeOverride);
				log.info("The installation did not complete, so the install location in the Windows " +
								 "registry was set back to " + registryValueBeforeOverride);
			}
			else
			{
				// There was no previous value, so remove it again.
				ProcessUtils.doShellCommand(
						new String[] {"reg", "delete", "HKLM\\SOFTWARE\\360Works\\MirrorSync", "/v",
													"InstallLocation", "/f"},
						null, null);
				log.info("The installation did not complete, so the install location was removed from the " +
								 "Windows registry again.");
			}
		}
		catch (Exception e)
		{
			log.log(Level.WARNING,
							"The installation did not complete, and the install location in the Windows registry " +
							"could not be set back to " + (registryValueBeforeOverride == null ?
																						 "its default" : registryValueBeforeOverride) + ". The 360Works " +
							"service will look for its files at " + getDaemonInstallDir() + " the next time it " +
							"restarts.", e);
		}
	}

	@Override
	public void overrideApplicationName(InstallerCallback callback)
			throws CanceledException, InvalidDataException
	{
		String newAppName = callback.promptString(null, "You can change the default name from " + originalAppName +
																										" to some other name.\n" +
																										"This is useful when running multiple instances on the same server. Enter the application name:",
																							hostingContextName);

		//Error handling - this handles a blank name, entered or passed to a silent install as the "hostingContextName" parameter
		if ("".equals(newAppName))
		{
			if (silentMode)
			{
				throw new InvalidDataException("If provided, the -hcn/--hostingContextName argument cannot be blank. A valid example of passing this argument: --hostingContextName ExampleMirrorSyncAppName", this, "hostingContextName", newAppName );
			}
			else
			{
				throw new InvalidDataException("The application name cannot be blank.", this, "appName", newAppName );
			}
		}

		if (newAppName == null) throw new CanceledException();
		log.info("Checking new application instance name to ensure no whitespace characters");
		while (checkForWhitespace(newAppName))
		{
			if (silentMode)
			{
				log.info("The application name cannot contain spaces. Please enter a name with no spaces.");
				throw new InvalidDataException("The application name cannot contain spaces.", this, "appName", newAppName);
			}

			newAppName = callback.promptString(null, "Please enter a name with no spaces.",
																							 newAppName);
			if (newAppName == null) throw new CanceledException();
			log.info("Changing application instance name to " + newAppName);
			appName = newAppName;
		}
		log.info("Changing application instance name to " + newAppName);
		appName = newAppName;
	}

	protected void processArgs(String[] args)
	{
		installerArgs = new String[0];
		for (String arg : args)
		{
			switch (arg.toLowerCase())
			{
				case "-debug" -> debugMode = true;
				case "headlessinstall" ->
				{
					headless = true;
				}
				default ->
				{
					installerArgs = Arrays.copyOf(installerArgs, installerArgs.length + 1);
					installerArgs[installerArgs.length - 1] = arg;
				}
			}
		}
	}

	/**
	 * Names of every application this installer will install: the one being installed first, then any legacy
	 * application names not already in the list.
	 */
	public List<String> getAppNamesToInstall()
	{
		final List<String> result = new ArrayList<>();
		result.add(appName);
		for (String each : legacyAppNames)
		{
			if (!result.contains(each)) result.add(each);
		}
		return result;
	}

	/** The application names found in the legacy Tomcat 9 installation. */
	public List<String> getLegacyAppNames()
	{
		return Collections.unmodifiableList(legacyAppNames);
	}

	/**
	 * The directory the 360works-jakarta service runs from on Linux, read off its unit file; null elsewhere or when it
	 * cannot be found.
	 */
	@Nullable
	public File getInstalledLinuxTomcat11Dir()
	{
		return Platform.isLin() ? currentLinuxTomcat11Dir() : null;
	}

	/**
	 * The install location this run replaced in the Windows registry, which is set back if the installation does not
	 * complete; or null when there is nothing to set back.
	 */
	@Nullable
	public File getInstallLocationBeforeOverride()
	{
		return registryRestoreNeeded && registryValueBeforeOverride != null ?
				new File(registryValueBeforeOverride) : null;
	}

	/**
	 * Make the rest of the uninstaller work from the directory the service actually runs from, whenever that is not
	 * the standard directory.
	 */
	private void useInstalledLinuxTomcat11Dir()
	{
		final File installedDir = getInstalledLinuxTomcat11Dir();
		if (installedDir != null && isCustomLocation(installedDir))
		{
			log.info("The Tomcat 11 service runs from " + installedDir + "; uninstalling from there.");
			setDaemonInstallDir(installedDir);
		}
	}

	/**
	 * The directory of the running 360works-jakarta service on Linux when applications other than the ones being
	 * installed are deployed under it; null otherwise.
	 */
	@Nullable
	public File getTomcat11DirToKeep()
	{
		if (!Platform.isLin()) return null;
		final File currentDir = currentLinuxTomcat11Dir();
		return currentDir != null && !appsOnlyIn(currentDir).isEmpty() ? currentDir : null;
	}

	/**
	 * Overridden by subclass to move legacy data to a new location.
	 */
	protected void moveLegacyData(InstallerCallback callback) throws InstallerAbortException
	{
	}


	/** @return The application name. */
	@Override
	public String getProductTitle()
	{
		return appName;
	}
    
    /**
	 * @return The version summary of the application being installed.
	 */
	@Override
	public String getVersionInfo()
	{
		return versionInfo;
	}


	/**
	 * Verify that the computer is properly configured so installation can take place, and start writing the
	 * installer log file.
	 *
	 * @throws IOException                 If an I/O error occurs.
	 * @throws InstallerAbortException if the installation cannot continue.
	 */
	@Override
	public void checkConfiguration(InstallerCallback callback) throws IOException, InstallerAbortException
	{
		boolean runningAsAdmin = true;

		String logPath;
		if (Platform.current == Platform.windows) {
			logPath = "C:\\Windows\\TEMP\\360installer_log.txt";
		}
		else {
			logPath = "/tmp/360installer_log.txt";
		}
		FileHandler handler = new FileHandler(logPath, false);
		handler.setFormatter(new SimpleFormatter());
		LogManager.getLogManager().getLogger("").addHandler(handler);
		log.info("Writing to log file at " + logPath);

		log.info(LogUtils.getSystemInfo(false, true, true));

		if (!runningAsAdmin)
		{
			if (debugMode)
			{
				callback.showErrorMessage("You will not be able to complete installation because we're in " +
																	"debug mode as a non-admin user");
			}
			else if (!callback.promptBoolean("MirrorSync Installer", "You must run this application using the " +
																															 "Mac or Windows installer application, not by double-clicking on the installer" +
																															 ".jar file. Would you like to continue anyways?", "Continue", "Cancel"))
			{
				throw new InstallerAbortException("Halting MirrorSync installer.");
			}
		}

		if (getDaemonInstallDir().exists() && !getDaemonInstallDir().canWrite() && !debugMode)
		{
			throw new InstallerAbortException(
					"The 360Works directory at " + getDaemonInstallDir() + " is not writeable. " +
					"This must be fixed before the installer can run.");
		}
	}

	/**
	 * Get the Daemon object as it currently is installed.
	 *
	 * @return the daemon.
	 */
	public RemoteDaemon getCachedDaemon()
	{
		return cachedDaemon;
	}

	/**
	 * Find out whether application is already installed; if so, it's an upgrade situation, otherwise install for the
	 * first time.
	 *
	 * @param callback An <code>InstallerCallback</code> used for prompting the user.
	 * @return A boolean indicating whether the web app is currently installed in Tomcat. Note that this will throw a
	 * 				 TomcatStoppedException if the Tomcat server is not running.
	 */
	@Override
	public boolean isInstalled(InstallerCallback callback) throws IOException, TomcatStoppedException
	{
		final DebugTimer dt = new DebugTimer("isInstalled running");
		try
		{
			// First check if an old version of the app is installed under the original name in the Web Publishing
			// Engine. If so, then this is an upgrade situation. We don't need to load the daemon in this case.
			try
			{
				File getWebAppsDir = fmUtils.getWebApps();
				File oldJarFile = new File(getWebAppsDir, originalAppName + ".war");
				File oldServletDir = new File(getWebAppsDir, originalAppName);
				if (oldJarFile.exists() || oldServletDir.exists())
				{
					return true; // Found old app name installed, so this is an upgrade
				}
			}
			catch (FileMakerConfigurationException e)
			{
				log.log(Level.WARNING, "Could not detect whether old " + originalAppName +
															 " is installed in the Web Publishing Engine", e);
			}

			loadTomcatDaemon(null, dt, callback);
			final AppInfo appInfo = cachedDaemon.getApplications(false).get(appName);
			currentDeploymentInfo = appInfo != null ? appInfo.deploymentInfo : null;
			return appInfo != null;
		}
		catch (UnmarshalException e)
		{
			log.log(Level.WARNING,
							"UnmarshalException when communicating with the Daemon. Returning true to indicate that the app is installed.",
							e);
			return true;
		}
		catch (ServerException e)
		{
			if (e.getCause() instanceof UnmarshalException)
			{
				log.log(Level.WARNING,
								"Daemon is running, but it might be an old version or we can't communicate with it for some reason. Returning true" +
								" to indicate that the app is installed.",
								e);
				return true;
			}
			throw e;
		}
		catch (ApplicationException | InstallerAbortException e)
		{
			return false;
		}
		finally
		{
			dt.stop();
		}
	}

	// Returns the path where the web app is currently installed.
	// Returns null if app is not currently installed.
	@Override
	public File getCurrentInstallDirectory(InstallerCallback callback) throws IOException
	{
		RemoteDaemon daemon = getCachedDaemon();
		if (daemon == null)
		{
			try
			{
				isInstalled(callback);
			}
			catch (TomcatStoppedException tse)
			{
				// Daemon is not running. Nothing to do, we will just return null.
			}
			daemon = getCachedDaemon();
		}

		if (daemon != null)
		{
			File dir360Works = daemon.getInfo().dir360Works;
			if (dir360Works != null)
			{
				log.info("Successfully read dir360Works from daemon: " + dir360Works.getAbsolutePath());
				return dir360Works;
			}
		}

		return null;
	}

	@Override
	public final void runInstaller(InstallerCallback callback)
			throws IOException, CanceledException, InstallerAbortException, InterruptedException, InvalidDataException
	{
		boolean finished = false;
		try
		{
			preInstall(callback);
			install(callback);
			finished = true;
		}
		finally
		{
			if (!finished) restoreInstallLocationRegistryValue();
		}
	}

	protected void preInstall(InstallerCallback callback)
			throws CanceledException, InvalidDataException, InstallerAbortException
	{
		// An application already in Tomcat 9 under appName moves to Tomcat 11 under the same name
		if (legacyDeploymentPaths(appName).stream().anyMatch(File::exists)) legacyAppNames = Collections.singletonList(appName);
		else legacyAppNames = Collections.emptyList();
		if (!legacyAppNames.isEmpty()) log.info(appName + " will be moved from Tomcat 9 to Tomcat 11 under the same name.");

		// Check whether there is any web server running
		try
		{
			try
			{
				new URL("http://127.0.0.1").openStream().close();
			}
			catch (IOException e)
			{
				// If there is no web server running on http, maybe it's listening for https
				HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1").openConnection();
				// Only checking that something answers on this computer, so the certificate is not verified
				HttpClientUtils.trustInvalidCertificates(connection, true, true);
				connection.getInputStream().close();
			}
		}
		catch (IOException e)
		{
			// No web server is running
			String message =
					"There is no Web Server running on this computer. Verify that a Web Server is installed and running by testing " +
					"the URL http://127.0.0.1. \n" +
					appName +
					" can still be installed, but it will not be accessible over port 80. Would you like to proceed with installation anyway?";

			if (!callback.promptBoolean("Web Server is not running", message, "Yes", "No")) throw new CanceledException();
		}
	}

	/** Show a "successful install" page in the browser. */
	@Override
	public void installFinished(InstallerCallback callback)
	{
		callback.updateStatus(appName + " was successfully installed; access it at " + getWebAppUrl());
		callback.launchBrowser(getWebAppUrl());
	}

	protected void install(InstallerCallback callback) throws IOException, InstallerAbortException, InterruptedException, CanceledException, InvalidDataException
	{
		try
		{
			if (currentDeploymentInfo != null && installerDeploymentInfo != null)
			{
				String currentVersion = currentDeploymentInfo.getVersion();
				String installerVersion = installerDeploymentInfo.getVersion();
				if (currentVersion != null && installerVersion != null)
				{
					int comparison = new BigDecimal(installerVersion).compareTo(new BigDecimal(currentVersion));
					if (comparison <= 0)
					{
						if (comparison < 0)
						{
							// The installer version is older, prompt the user question is he sure he wants to
							// override the newer version with an older one.
							String message =
									MessageFormat.format(getInstallerResourceBundle().getString("installer.promptInstallOverNewerVersion"),
																			 currentVersion, installerVersion);
							if (!callback.promptBoolean(getInstallerResourceBundle().getString("installer.versionOnServerIsNewer"),
																					message, "Yes", "No"))
							{
								throw new CanceledException();
							}
						}
						else // else comparison == 0, notify the user that both versions are the same.
						{
							// Both versions are the same; ask whether to install it again.
							String message =
									MessageFormat.format(getInstallerResourceBundle().getString("installer.promptInstallSameVersion"),
																			 installerVersion);
							if (!callback.promptBoolean(getInstallerResourceBundle().getString("installer.sameVersion"),
																					message, "Yes", "No"))
							{
								throw new CanceledException();
							}
						}
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			// If server version or installer version does not conform to NUMBER[.NUMBER] format, no big deal, we
			// don't need to prompt anything, just proceed with install.
			log.log(Level.WARNING, "Error parsing version numbers; proceed without prompting the user", e);
		}

		try (DebugTimer dt = new DebugTimer("Starting installation"))
		{
			dt.markTime("Uninstall legacy location in the web publishing engine");
			uninstallFromWebPublishingEngine(callback);

			// Remove a pre-release Tomcat 11 service, which would hold the same port as 360works-jakarta.
			dt.markTime("Remove pre-release Tomcat 11 service");
			retirePreReleaseTomcat11Service();

			// Read what Tomcat 9 has deployed, and what its context.xml says, before undeploying anything — the
			// undeploy deletes both — so its settings can carry forward.
			dt.markTime("Capture legacy Tomcat 9 settings");
			captureLegacySettings();

			// On Linux, ask before moving the 360works-jakarta service away from a directory where other applications
			// are deployed.
			dt.markTime("Confirm Tomcat 11 directory change");
			confirmTomcat11Relocation(callback);

			try
			{
				dt.markTime("Load existing daemon version; no update check");
				loadTomcatDaemon(null, dt, callback);
			}
			catch (InstallerAbortException e)
			{
				dt.markTime("Existing daemon did not exist; load most recent version");
				loadTomcatDaemon(daemonVersion, dt, callback);
			}

			loadTomcatDaemon(daemonVersion, dt, callback);

			dt.markTime("Copy admin tool");
			// Copy the admin tool to /Applications on Mac, or to the 360Works directory on Windows
			if (Platform.isMac())
			{
				final File destination = new File("/Applications", "360Works Admin Jakarta.app");
				final File bundledAdminTool = new File("appFiles/adminTool/mac/360Works Admin Jakarta.app");
				try
				{
					log.info("Copying 360Works Admin Jakarta to /Applications");
					IOUtils.deleteRecursive(destination);
					IOUtils.copyDirectory(bundledAdminTool, destination);
					userAppManager = destination;
					final File adminExecutable = new File(destination, "Contents/MacOS/360Works Admin");
					ProcessUtils.doShellCommand(new String[]{"/bin/chmod", "a+x", adminExecutable.getCanonicalPath()}, null, null);
				}
				catch (IOException e)
				{
					log.log(Level.WARNING, "Could not copy 360Works Admin Jakarta to /Applications; will proceed without it", e);
				}
				catch (CanceledException | ProcessExecutionException e)
				{
					log.log(Level.WARNING, "Could not set executable bit on 360Works Admin Jakarta; " +
																 "will proceed without it", e);
				}
			}
			else if (Platform.isWin())
			{
				final File destination = new File(getDaemonInstallDir(), "360Works Admin Jakarta.bat");
				final File bundledAdminTool = new File("appFiles/adminTool/win/360Works Admin Jakarta.bat");
				try
				{
					log.info("Copying 360Works Admin Jakarta.bat to " + getDaemonInstallDir());
					IOUtils.copyFile(bundledAdminTool, destination);
					userAppManager = destination;
				}
				catch (IOException e)
				{
					log.log(Level.WARNING, "Could not copy 360Works Admin Jakarta.bat; will proceed without it", e);
				}
			}


			// Start up a thread that updates status by reading current status from the daemon. By putting this in a
			// thread so that execution is non-blocking to the main thread, it allows us to update status in the UI
			// even if a particular operation takes a long time to run. Otherwise, the UI will hang.
			log.info("Starting status update thread");
			StatusUpdateThread statusUpdateThread = new StatusUpdateThread(callback);
			statusUpdateThread.start();

			try
			{
				dt.markTime("Copy .war file to temp directory");

				// for debugging, show what the CR is
				String CR = System.lineSeparator();
				log.info("Line separator: " + CR);

				File warFileCopy = new File(IOUtils.findWriteableTempDirectory(), originalWarFile.getName());
				if (warFileCopy.exists())
					Files.delete(warFileCopy.toPath());
				IOUtils.copyFile(originalWarFile, warFileCopy);

				log.info("originalWarFile: " + originalWarFile + "; warFileCopy: " + warFileCopy);

				// Put the Tomcat 9 settings into the war's META-INF/context.xml, so they are in place before the
				// application first starts.
				carryLegacyContextParametersIntoWar(warFileCopy);

				// Make sure the new Tomcat 11 answers before anything is removed from Tomcat 9.
				dt.markTime("Confirm Tomcat 11 is serving");
				confirmTomcat11Serving();

				// Remove the applications from Tomcat 9, so the old and new versions do not run at the same time on the
				// same data
				dt.markTime("Undeploy app from legacy Tomcat 9");
				undeployOldTomcat9Apps(callback);

				dt.markTime("Move legacy data");
				moveLegacyData(callback);

				boolean tryAgain = true;
				while (tryAgain)
				{
					dt.markTime("Ask daemon to install application");
					callback.updateStatus(
							"Installing application " + appName);
					try
					{
						installedApp = cachedDaemon.installWar(appName, warFileCopy.toURI().toURL(), (int)warFileCopy.length(), redirects);
					}
					catch (TomcatStoppedException tse)
					{
						throw new InstallerAbortException("Unable to install, because Tomcat application server could not be started", tse);
					}

					webAppUrl = installedApp.url;
    			dt.markTime("Install finished; waiting for user confirmation if applicable");
					if (installedApp.forwardingException == null)
					{
						tryAgain = false;

						// Surface the warning to the user; if running headless just display the message
						if (installedApp.warningMessage != null)
						{
							callback.showWarningMessage(installedApp.warningMessage);
						}
					}
					else if (!silentMode)
					{
						String message = MessageFormat
								.format(getInstallerResourceBundle().getString("installer.successWithWebForwardingerror"),
												appName,
												installedApp.forwardingException.getMessage(), appName,
												installedApp.accessiblePort);
						String[] options = {getInstallerResourceBundle().getString("installer.installAgain"),
																getInstallerResourceBundle().getString("installer.ignore")};

						if (!callback.promptBoolean(getInstallerResourceBundle()
																				.getString("installer.webServerInstallationProblem"), message, options[0], options[1]))
						{
							tryAgain = false;
						}
					}
					else
					{
						// Nobody to ask in a silent installation; keep what was installed.
						tryAgain = false;
					}
				}
			}
			catch (ApplicationException e)
			{
				throw new InstallerAbortException("Unable to install: " + e.getMessage(), e);
			}
			finally
			{
				statusUpdateThread.interrupt();
			}

			dt.markTime("Carry forward Tomcat 9 context.xml settings");
			for (String eachName : legacyAppNames) applyLegacyContextParameters(eachName, callback);

			dt.markTime("Retire unused legacy Tomcat 9");
			removeLegacyTomcat9IfUnused(callback);
		}
	}

	/**
	 * Record, before anything is undeployed, the context.xml settings and custom jars of each legacy application —
	 * after they have been removed from Tomcat 9, they are gone.
	 */
	private void captureLegacySettings()
	{
		for (String eachName : legacyAppNames)
		{
			captureLegacyContextParameters(eachName);
			rescueLegacyCustomJars(eachName);
		}
	}

	/**
	 * Undeploy the legacy applications from legacy Tomcat 9.
	 * <p>
	 * Both versions share one sync data folder, so the old one must not keep running beside the new one.
	 */
	private void undeployOldTomcat9Apps(InstallerCallback callback) throws InstallerAbortException
	{
		if (Platform.isLin())
		{
			// On Linux Tomcat 9 is a systemd service: stop it, delete the files, and start it again if it was running.
			undeployFromLinuxTomcat9(callback);
		}
		else
		{
			undeployFromLegacyTomcat9Daemon(callback);
		}
	}

	/**
	 * Linux: stop the legacy tomcat9 service and delete the deployment files.
	 */
	private void undeployFromLinuxTomcat9(InstallerCallback callback) throws InstallerAbortException
	{
		if (legacyAppNames.isEmpty()) return;
		callback.updateStatus("Stopping Tomcat 9 to remove " + String.join(", ", legacyAppNames) + "...");
		// Only start Tomcat 9 again afterwards if it was running before.
		final String stateBefore = linuxServiceActiveState("tomcat9");
		final boolean startAgain = "active".equals(stateBefore) || "activating".equals(stateBefore)
																								|| "reloading".equals(stateBefore);
		log.info("tomcat9 service state before removing " + legacyAppNames + ": " + stateBefore);
		// Stopping the service is not enough by itself: wait until nothing answers on Tomcat 9's ports before
		// deleting its files.
		runCleanupCommand("Stop tomcat9 service", new String[] {"systemctl", "stop", "tomcat9"});
		final Runnable restore = startAgain ? this::startLinuxTomcat9 : null;
		stopLegacyTomcat9OrAbort(restore);
		final List<String> leftBehind = deleteLegacyDeployments(legacyAppNames);
		if (startAgain) startLinuxTomcat9();
		if (!leftBehind.isEmpty())
		{
			throw cannotRemoveFromTomcat9(legacyAppNames, "could not delete " + leftBehind, null);
		}
	}

	/** Start the legacy tomcat9 service again. */
	private void startLinuxTomcat9()
	{
		runCleanupCommand("Start tomcat9 service", new String[] {"systemctl", "start", "tomcat9"});
	}

	private static boolean commandSucceeds(String... command)
	{
		try
		{
			ProcessUtils.doShellCommand(command, null, null);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** The ActiveState of a systemd service — "active", "inactive", "activating" — or "unknown" if it cannot be read. */
	private static String linuxServiceActiveState(String unit)
	{
		try
		{
			final byte[] output = ProcessUtils.doShellCommand(
					new String[] {"systemctl", "show", "-p", "ActiveState", "--value", unit}, null, null);
			final String state = new String(output, StandardCharsets.UTF_8).trim();
			return state.isEmpty() ? "unknown" : state;
		}
		catch (Exception e)
		{
			log.log(Level.INFO, "Could not read the state of the " + unit + " service: " + e);
			return "unknown";
		}
	}

	/**
	 * Windows and macOS: undeploy through the Tomcat 9 daemon over RMI, and delete the files directly when that does not
	 * remove them.
	 */
	private void undeployFromLegacyTomcat9Daemon(InstallerCallback callback) throws InstallerAbortException
	{
		final RemoteDaemon legacyDaemon = findLegacyTomcat9Daemon();
		if (legacyDaemon == null)
		{
			// No Tomcat 9 daemon is answering: make sure Tomcat 9 is not serving, then delete the files.
			if (!legacyAppNames.isEmpty())
			{
				log.info("No Tomcat 9 daemon is running, so " + legacyAppNames +
								 " will be removed from it by deleting their files.");
				stopLegacyTomcat9OrAbort(null);
				final List<String> leftBehind = deleteLegacyDeployments(legacyAppNames);
				if (!leftBehind.isEmpty())
				{
					throw cannotRemoveFromTomcat9(legacyAppNames, "could not delete " + leftBehind, null);
				}
			}

			// Record whether a Tomcat 9 is under the 360Works directory and whether it still hosts 360Works applications.
			final File legacyWebapps = findLegacyWebappsDir();
			if (legacyWebapps != null && legacyWebapps.isDirectory())
			{
				legacyTomcat9WasPresent = true;
				legacyTomcat9HadNoAppsLeft = !any360WorksAppsIn(legacyWebapps);
			}
			return;
		}

		legacyTomcat9WasPresent = true;

		if (legacyAppNames.isEmpty())
		{
			// Nothing of ours is moving; only record whether this Tomcat 9 serves anything at all, so an unused one can be retired after the install.
			try
			{
				legacyTomcat9HadNoAppsLeft = legacyDaemon.getApplications(false).isEmpty();
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Could not list the applications in Tomcat 9; leaving it installed", e);
			}
			return;
		}

		boolean anyFailed = false;
		for (String eachName : legacyAppNames)
		{
			if (undeployFromTomcat9(legacyDaemon, eachName) != null) anyFailed = true;
		}

		// Success is whatever is now on disk.
		List<String> leftBehind = awaitLegacyDeploymentsRemoved(legacyAppNames, 15_000L);
		if (!anyFailed && leftBehind.isEmpty()) return;

		// Stop it first, then delete the files.
		log.warning("Tomcat 9 did not fully remove " + legacyAppNames +
						(leftBehind.isEmpty() ? "" : "; still on disk: " + leftBehind) +
						". Stopping Tomcat 9 to remove them directly.");
		callback.updateStatus("Stopping Tomcat 9 to remove " + String.join(", ", legacyAppNames) + "...");
		try
		{
			legacyDaemon.stopTomcat();
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "The Tomcat 9 daemon could not stop Tomcat 9", e);
		}
		stopLegacyTomcat9OrAbort(() -> startLegacyTomcat9(legacyDaemon));
		leftBehind = deleteLegacyDeployments(legacyAppNames);
		startLegacyTomcat9(legacyDaemon);
		if (!leftBehind.isEmpty())
		{
			throw cannotRemoveFromTomcat9(legacyAppNames, "could not delete " + leftBehind, null);
		}

		try
		{
			// This is what decides whether the old install itself goes away.
			legacyTomcat9HadNoAppsLeft = legacyDaemon.getApplications(false).isEmpty();
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Could not list the applications left in Tomcat 9; leaving it installed", e);
			legacyTomcat9HadNoAppsLeft = false;
		}
	}

	private void startLegacyTomcat9(RemoteDaemon legacyDaemon)
	{
		try
		{
			legacyDaemon.startTomcat();
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Could not start Tomcat 9 again; anything else deployed in it is stopped until it is started", e);
		}
	}

	/**
	 * Wait until nothing answers on Tomcat 9's ports, or stop. Proceeding regardless is how two scheduler processes end
	 * up on the same database.
	 */
	private void stopLegacyTomcat9OrAbort(@Nullable Runnable restore) throws InstallerAbortException
	{
		final List<Integer> ports = legacyTomcat9Ports();
		final List<Integer> stillAnswering = awaitPortsClosed(ports, 30_000L);
		if (stillAnswering.isEmpty())
		{
			log.info("Tomcat 9 is not answering on " + ports + "; it is safe to remove its files.");
			return;
		}

		if (restore != null) restore.run();
		throw cannotRemoveFromTomcat9(legacyAppNames, "Tomcat 9 is still answering on port " +
																									stillAnswering + " after being stopped. " +
																									describePortHolders(stillAnswering), null);
	}

	/**
	 * Tomcat 9's ports from the first readable server.xml: the shutdown port and each connector's port. A default port
	 * is used when none can be read.
	 */
	private List<Integer> legacyTomcat9Ports()
	{
		final Set<Integer> result = new TreeSet<>();
		for (File eachConfDir : legacyConfDirs())
		{
			final File serverXml = new File(eachConfDir, "server.xml");
			if (!serverXml.isFile()) continue;
			try (InputStream in = Files.newInputStream(serverXml.toPath()))
			{
				final Element server = parseXml(in).getDocumentElement();
				addPort(result, server.getAttribute("port"));
				final NodeList connectors = server.getElementsByTagName("Connector");
				for (int i = 0; i < connectors.getLength(); i++)
				{
					addPort(result, ((Element) connectors.item(i)).getAttribute("port"));
				}
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Could not read the Tomcat 9 ports from " + serverXml, e);
				continue;
			}
			break;
		}

		if (result.isEmpty()) result.add(Platform.isLin() ? 8080 : LEGACY_TOMCAT9_HTTP_PORT);
		return new ArrayList<>(result);
	}

	private static void addPort(Set<Integer> ports, String value)
	{
		try
		{
			final int port = Integer.parseInt(value.trim());
			if (port > 0) ports.add(port);
		}
		catch (NumberFormatException e)
		{
			// The port may be set by a variable instead of a value.
		}
	}

	private static boolean isPortAnswering(int port)
	{
		// Try both loopback addresses: a port bound to one address family may not answer on the other.
		for (String eachLoopback: new String[] {"127.0.0.1", "::1"}) {
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress(InetAddress.getByName(eachLoopback), port), 1_000);
				return true;
			}
			catch (IOException e)
			{
				//ignore
			}
		}
		return false;
	}

	private static List<Integer> awaitPortsClosed(List<Integer> ports, long timeoutMillis) throws InstallerAbortException
	{
		final long giveUpAt = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			final List<Integer> answering = new ArrayList<>();
			for (int each: ports) if (isPortAnswering(each)) answering.add(each);
			if (answering.isEmpty() || System.currentTimeMillis() >= giveUpAt) return answering;
			try
			{
				Thread.sleep(1_000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InstallerAbortException("Interrupted while waiting for port " +
																					answering + " to close", e);
			}
		}
	}

	/** What is listening on a port, so the admin can act on something other than a number. */
	private static String describePortHolders(List<Integer> ports)
	{
		final StringBuilder result = new StringBuilder();
		for (int each: ports)
		{
			String holder;
			try
			{
				final String[] command;
				if (Platform.isLin()) command = new String[] {"ss", "-ltnp", "sport = :" + each};
				else if (Platform.isMac()) command = new String[] {"lsof", "-nP", "-iTCP:" + each, "-sTCP:LISTEN"};
				else command = new String[] {"netstat", "-ano"};

				final String output = new String(ProcessUtils.doShellCommand(command, null, null), StandardCharsets.UTF_8);
				if (Platform.isWin())
				{
					// netstat lists every connection; keep only the rows listening on this port
					final StringBuilder lines = new StringBuilder();
					for (String line: output.split("\\R")) if (isNetstatListeningRow(line, each)) lines.append(line.trim()).append('\n');
					holder = lines.toString().trim();
				}
				else
				{
					holder = output.trim();
				}
			}
			catch (Exception e)
			{
				holder = "(could not determine: " + e.getMessage() + ")";
			}
			result.append("Listening on port ").append(each).append(": ")
				.append(holder.isEmpty() ? "(unknown)" : holder).append('\n');
		}
		return result.toString().trim();
	}

	/** @return The failure, or null if the daemon undeployed the application. */
	@Nullable
	private Exception undeployFromTomcat9(RemoteDaemon tomcat9, String name)
	{
		try
		{
			log.info("Undeploying " + name + " from the legacy Tomcat 9 instance before installing to Tomcat 11");
			// This is what decides whether the old install itself goes away
			legacyTomcat9HadNoAppsLeft = tomcat9.undeployApplication(name, false, Collections.emptyMap());
			log.info("Undeployed " + name + " from Tomcat 9; other 360Works applications remaining in Tomcat 9: " +
							(legacyTomcat9HadNoAppsLeft ? "none" : "yes"));
			return null;
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Could not undeploy " + name + " from Tomcat 9", e);
			return e;
		}
	}

	/**
	 * Where Tomcat 9 may still have this application: its deployment under <code>webapps</code>, and any context
	 * descriptor in its conf directories.
	 */
	private List<File> legacyDeploymentPaths(String name)
	{
		final List<File> result = new ArrayList<>();
		final File legacyWebapps = findLegacyWebappsDir();
		if (legacyWebapps != null)
		{
			// Deployed as a directory or as a war.
			result.add(new File(legacyWebapps, name));
			result.add(new File(legacyWebapps, name + ".war"));
		}
		for (File eachConfDir: legacyConfDirs())
		{
			result.add(new File(eachConfDir, CONTEXT_DESCRIPTOR_SUBPATH + "/" + name + ".xml"));
		}
		return result;
	}

	/**
	 * Wait until Tomcat 9 has removed these deployments from disk.
	 *
	 * @return The paths still on disk when the time runs out; empty when all are gone.
	 */
	private List<String> awaitLegacyDeploymentsRemoved(List<String> names, long timeoutMillis)
			throws InstallerAbortException
	{
		final long giveUpAt = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			final List<String> remaining = new ArrayList<>();
			for (String eachName : names)
			{
				for (File eachPath : legacyDeploymentPaths(eachName))
				{
					if (eachPath.exists()) remaining.add(eachPath.getAbsolutePath());
				}
			}
			if (remaining.isEmpty() || System.currentTimeMillis() >= giveUpAt) return remaining;
			try
			{
				Thread.sleep(1_000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InstallerAbortException("Interrupted while waiting for Tomcat 9 to remove " +
																					names, e);
			}
		}
	}

	/**
	 * Delete legacy deployments directly, together with their context descriptors, and report what was left behind.
	 */
	private List<String> deleteLegacyDeployments(List<String> names)
	{
		final List<String> leftBehind = new ArrayList<>();
		for (String eachName : names)
		{
			for (File eachPath : legacyDeploymentPaths(eachName))
			{
				deleteLegacyPath(eachPath, "Tomcat 9 deployment of " + eachName);
				if (eachPath.exists()) leftBehind.add(eachPath.getAbsolutePath());
			}
		}
		return leftBehind;
	}

	private InstallerAbortException cannotRemoveFromTomcat9(List<String> names, String reason,
																													@Nullable Exception cause)
	{
		final String which = String.join(", ", names);
		return new InstallerAbortException("Could not remove " + which +
			" from the existing Tomcat 9 installation (" + reason + "), so the " +
			"installation has been stopped before installing the new version, and the " +
			"existing one has been left running. Continuing would leave the old and " +
			"new versions running at the same time, both using the same sync data, " +
			"which risks corrupting it. Stop " + which + " in Tomcat 9, then run " +
			"this installer again.", cause);
	}

	/**
	 * On Linux, when the Tomcat 11 service is about to move away from a directory where other applications are
	 * deployed, ask before continuing; a silent installation stops instead.
	 */
	private void confirmTomcat11Relocation(InstallerCallback callback)
			throws InstallerAbortException, CanceledException
	{
		if (!Platform.isLin()) return;
		final File currentDir = currentLinuxTomcat11Dir();
		if (currentDir == null || isSameDirectory(currentDir, getDaemonInstallDir())) return;
		final Set<String> stranded = appsOnlyIn(currentDir);
		if (stranded.isEmpty())
		{
			log.info("The Tomcat 11 service moves from " + currentDir + " to " + getDaemonInstallDir() +
							 "; nothing else is deployed under the old directory.");
			return;
		}

		final String message =
				"The 360Works Tomcat 11 service currently runs from " + currentDir + ". Installing to " +
				getDaemonInstallDir() + " moves it there, and these applications deployed under " +
				currentDir + " will stop being served: " + String.join(", ", stranded) +
				". They can be brought back by installing each of them again with the same sync data folder. To keep them running, cancel and run this installer again, entering " +
				currentDir + " as the sync data folder.";
		log.warning(message);

		if (silentMode)
		{
			throw new InstallerAbortException(message +
																				" In a silent installation, pass it with --syncDataLocation.");
		}

		if (!callback.promptBoolean("Other applications will stop", message, "Continue", "Cancel"))
		{
			throw new CanceledException();
		}
	}

	/** The applications deployed under a 360Works directory that are not among the ones being installed. */
	private Set<String> appsOnlyIn(File dir360Works)
	{
		final Set<String> result = new TreeSet<>();
		final File[] deployed = new File(dir360Works, APPLICATIONS_DIR_NAME + "/webapps").listFiles();
		if (deployed != null)
		{
			for (File each : deployed)
			{
				final String name = each.getName().replaceAll("\\.war$", "");
				if (name.startsWith(".") || STOCK_TOMCAT_WEBAPPS.contains(name) ||
						getAppNamesToInstall().contains(name)) continue;
				result.add(name);
			}
		}
		return result;
	}

	/** The directory the 360works-jakarta service runs from, read off its unit file. */
	@Nullable
	private static File currentLinuxTomcat11Dir()
	{
		final File unit = new File("/etc/systemd/system/360works-jakarta.service");
		if (!unit.isFile()) return null;
		try
		{
			final String text = IOUtils.fileAsString(unit);
			final Matcher property = Pattern.compile("-Ddir360Works=(\\S+)").matcher(text);
			if (property.find()) return new File(property.group(1));
			// Otherwise take it from the path of the daemon jar, like "/opt/360Works/JakartaInternal/NortetixTomcatDaemon.jar".
			final Matcher jar = Pattern.compile("-jar\\s+(\\S+)/JakartaInternal/").matcher(text);
			return jar.find() ? new File(jar.group(1)) : null;
		}
		catch (IOException e)
		{
			log.log(Level.WARNING, "Could not read " + unit, e);
			return null;
		}
	}

	/** Whether two directories name the same place, however they are written. */
	protected static boolean isSameDirectory(File a, File b)
	{
		try
		{
			return a.getCanonicalFile().equals(b.getCanonicalFile());
		}
		catch (IOException e)
		{
			return a.getAbsoluteFile().equals(b.getAbsoluteFile());
		}
	}

	/**
	 * Confirm the new Tomcat 11 answers, within three minutes, before removing anything from Tomcat 9.
	 */
	private void confirmTomcat11Serving() throws InstallerAbortException
	{
		if (legacyAppNames.isEmpty()) return;
		final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
		{
			final Thread thread = new Thread(runnable, "Confirm Tomcat 11 is serving");
			thread.setDaemon(true);
			return thread;
		});
		try
		{
			executor.submit(() -> cachedDaemon.getApplications(false)).get(3L, TimeUnit.MINUTES);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InstallerAbortException("Interrupted while checking that Tomcat 11 is serving; " +
																					"nothing has been removed from Tomcat 9", e);
		}
		catch (ExecutionException | TimeoutException e)
		{
			final Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
			throw new InstallerAbortException("The new Tomcat 11 is not answering on port " +
																					TOMCAT11_HTTP_PORT + " (" +
																					(e instanceof TimeoutException ? "no answer within 3 minutes" : cause.toString()) +
																					"), so nothing has been removed from Tomcat 9 and the existing installation has been left running. Make sure nothing else is using that port, then run this installer again.\n" +
																					describePortHolders(Collections.singletonList(TOMCAT11_HTTP_PORT)), cause);
		}
		finally
		{
			executor.shutdownNow();
		}
	}

	/**
	 * The ports the new installation uses — 42524 for requests, 43734 for RMI — must be free before it starts.
	 */
	private void ensureTomcat11PortsFree() throws InstallerAbortException
	{
		final List<Integer> ports = Arrays.asList(TOMCAT11_HTTP_PORT, Daemon.RMI_PORT);
		final List<Integer> stillAnswering = awaitPortsClosed(ports, 30_000L);
		if (!stillAnswering.isEmpty())
		{
			throw new InstallerAbortException(
					"Port " + stillAnswering + " is still in use after stopping the 360Works " +
					"services, so the new version cannot start. Something else, possibly an older " +
					"360Works installation, is still running. Stop it, then run this installer again.\n" +
					describePortHolders(stillAnswering));
		}
	}

	/**
	 * Stop and remove a pre-release Tomcat 11 service if one is on this computer.
	 */
	private void retirePreReleaseTomcat11Service() throws InstallerAbortException
	{
		if (Platform.isLin())
		{
			final File unitFile = new File("/etc/systemd/system/360works-t11.service");
			if (!unitFile.exists()) return;
			log.info("Found the pre-release 360works-t11 service; stopping and removing it.");
			if (!runCleanupCommand("Stop pre-release 360works-t11 service",
					new String[] {"systemctl", "stop", "360works-t11"}))
				throw new InstallerAbortException(
						"The pre-release 360works-t11 service could not be stopped. It uses the same " +
						"port as " + appName + ", so the installation cannot continue while it runs. " +
						"Run 'sudo systemctl disable --now 360works-t11', then run this installer again.");
			runCleanupCommand("Disable pre-release 360works-t11 service",
					new String[] {"systemctl", "disable", "360works-t11"});
			deleteLegacyPath(unitFile, "pre-release 360works-t11 systemd unit");
			runCleanupCommand("Reload systemd", new String[] {"systemctl", "daemon-reload"});
		}
		else if (Platform.isMac())
		{
			final File plist = new File("/Library/LaunchDaemons/com.nortetix.TomcatDaemonT11.plist");
			if (!plist.exists()) return;
			log.info("Found the pre-release com.nortetix.TomcatDaemonT11 launch daemon; stopping and removing it.");
			runCleanupCommand("Stop pre-release Tomcat 11 daemon",
					new String[] {"launchctl", "bootout", "system", plist.getAbsolutePath()});
			deleteLegacyPath(plist, "pre-release Tomcat 11 launchd plist");
		}
		else if (Platform.isWin())
		{
			if (!commandSucceeds("sc.exe", "query", "360Works T11")) return;
			log.info("Found the pre-release '360Works T11' service; stopping and removing it.");
			runCleanupCommand("Stop pre-release Tomcat 11 service",
					new String[] {"sc.exe", "stop", "360Works T11"});
			runCleanupCommand("Delete pre-release Tomcat 11 service",
					new String[] {"sc.exe", "delete", "360Works T11"});
		}
	}

	/**
	 * Rescue custom <code>.jar</code> files an admin copied into the legacy webapp's <code>WEB-INF/lib</code> by
	 * copying them into the CustomJars directory. It must run before Tomcat 9 is undeployed, because removing the
	 * deployment deletes this directory with it.
	 */
	private void rescueLegacyCustomJars(String name)
	{
		final File legacyWebapps = findLegacyWebappsDir();
		if (legacyWebapps == null) return;
		final File legacyLib = new File(legacyWebapps, name + "/" + WEB_INF_LIB);
		if (!legacyLib.isDirectory())
		{
			log.info("No " + WEB_INF_LIB + " directory at " + legacyLib.getAbsolutePath() +
							 "; there are no custom .jar files to rescue.");
			return;
		}
		final File[] legacyJars = legacyLib.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".jar"));
		if (legacyJars == null || legacyJars.length == 0) return;

		// The jars shipped in the new war...
		final Set<String> shippedJarNames = new HashSet<>();
		final File legacyWar = new File(legacyWebapps, name + ".war");
		final Set<String> newJarNames;
		try
		{
			newJarNames = readJarNames(originalWarFile);
			shippedJarNames.addAll(newJarNames);
			// ...and in the one being replaced.
			shippedJarNames.addAll(readJarNames(legacyWar));
		}
		catch (Exception e)
		{
			// Without the shipped names, custom jars cannot be told apart; list them for the admin instead.
			List<String> candidates = new ArrayList<>();
			for (File eachJar : legacyJars) candidates.add(eachJar.getName());
			log.log(Level.WARNING,
							"Could not list the .jar files in " + originalWarFile.getAbsolutePath() + " and " +
							legacyWar.getAbsolutePath() + ", so any custom .jar files in " +
							legacyLib.getAbsolutePath() + " cannot be told apart from the ones we ship. " +
							"None have been rescued. If any of these was added by hand, copy it into " +
							new File(getDaemonInstallDir(), CUSTOM_JARS_DIR_NAME) + " before the old version is removed: " +
							String.join(", ", candidates), e);
			return;
		}

		final File customJars = new File(getDaemonInstallDir(), CUSTOM_JARS_DIR_NAME);
		final List<String> rescued = new ArrayList<>();
		nextJar:
		for (File eachJar : legacyJars)
		{
			if (shippedJarNames.contains(eachJar.getName())) continue;
			File destination = new File(customJars, eachJar.getName());
			if (destination.isFile())
			{
				// Keep the copy that is already there.
				log.info("A custom .jar named " + eachJar.getName() +
								 " is already in " + customJars.getAbsolutePath() + "; leaving the existing copy alone.");
				continue;
			}
			if (!customJars.isDirectory() && !customJars.mkdirs())
			{
				log.warning("Could not create " + customJars.getAbsolutePath() + "; custom .jar files cannot be rescued.");
				return;
			}
			try
			{
				// Copied, not moved.
				IOUtils.copyFile(eachJar, destination);
				rescued.add(eachJar.getName());
				// Warn against duplicating a library on the classpath.
				String artifact = artifactNameOf(eachJar.getName());
				for (String eachShipped : newJarNames)
				{
					if (artifact.equals(artifactNameOf(eachShipped)))
					{
						log.warning("Rescued " + eachJar.getName() + ", but " + name + " now ships " +
														eachShipped + ", which looks like another version of the same " +
														"library. Having both on the classpath can cause unpredictable failures. Consider deleting " +
														destination.getAbsolutePath());
						continue nextJar;
					}
				}
			}
			catch (IOException e)
			{
				log.log(Level.SEVERE,
								"Could not copy " + eachJar.getAbsolutePath() + " to " +
								destination.getAbsolutePath() + ". This file will be lost when the old " +
								"version is removed; it must be put back by hand", e);
			}
		}
		if (rescued.isEmpty())
		{
			log.info("No administrator-supplied .jar files were found in " + legacyLib.getAbsolutePath() + ".");
		}
		else
		{
			log.info("Moved " + rescued.size() + " administrator-supplied .jar file(s) from " + legacyLib.getAbsolutePath() + " to " + customJars.getAbsolutePath() +
							", where future updates will not remove them: " + String.join(", ", rescued));
			if (Platform.isMac() || Platform.isLin())
			{
				// Make the rescued jars readable by the service.
				try
				{
					ProcessUtils.doShellCommand(
							new String[] {"/bin/chmod", "-R", "a+rX", customJars.getAbsolutePath()},
							null, null);
				}
				catch (Exception e)
				{
					log.log(Level.WARNING, "Could not make " + customJars.getAbsolutePath() +
																 " readable; " + name + " may not be able to load the .jar files in it", e);
				}
			}
		}
	}

	/** Where Tomcat 9 keeps its web applications: <code>/var/lib/tomcat9/webapps</code> on Linux, <code>Applications/webapps</code> under the 360Works directory elsewhere. */
	@Nullable
	private File findLegacyWebappsDir()
	{
		if (Platform.isLin())
		{
			return new File(LEGACY_TOMCAT9_LINUX_HOME, "webapps");
		}
		if (getDaemonInstallDir() == null) return null;
		return new File(getDaemonInstallDir(), LEGACY_APPLICATIONS_DIR_NAME + "/webapps");
	}

	/**
	 * Whether Tomcat 9 still serves a deployment that is a 360Works application.
	 * <p>
	 * Every 360Works deployment carries <code>WEB-INF/classes/deployment.properties</code>, so stock Tomcat
	 * applications and other sites are told apart by it, without anything running.
	 */
	private boolean any360WorksAppsIn(File webappsDir)
	{
		final File[] entries = webappsDir.listFiles();
		if (entries == null) return true;  // Cannot see Tomcat 9's webapps; removing it could discard sites.
		for (File each : entries)
		{
			final String name = each.getName().replaceAll("\\.war$", "");
			if (name.startsWith(".") || STOCK_TOMCAT_WEBAPPS.contains(name)) continue;
			try
			{
				if (readLegacyDeploymentInfo(webappsDir, name) == null) continue;
				log.info("Tomcat 9 still hosts the 360Works application " + name);
				return true;
			}
			catch (Exception e)
			{
				// A deployment that cannot be read cannot be known not to be ours. Tomcat 9 stays.
				log.log(Level.WARNING, "Could not tell whether " + each + " is a 360Works application; treating it as one", e);
				return true;
			}
		}
		return false;
	}

	/**
	 * The <code>deployment.properties</code> of a legacy deployment, or null if it has none. Read from the unpacked
	 * directory when there is one, else from inside the war.
	 */
	@Nullable
	private static DeploymentInfo readLegacyDeploymentInfo(File webappsDir, String name) throws IOException
	{
		final File expanded = new File(webappsDir, name + "/" + DEPLOYMENT_PROPERTIES_ENTRY);
		if (expanded.isFile())
		{
			try (InputStream in = Files.newInputStream(expanded.toPath()))
			{
				return new DeploymentInfo(in);
			}
		}

		final File war = new File(webappsDir, name + ".war");
		if (war.isFile())
		{
			try (ZipFile zip = new ZipFile(war))
			{
				final ZipEntry entry = zip.getEntry(DEPLOYMENT_PROPERTIES_ENTRY);
				if (entry == null) return null;
				try (InputStream in = zip.getInputStream(entry))
				{
					return new DeploymentInfo(in);
				}
			}
		}

		return null;
	}

	/**
	 * The 360Works directory the legacy Tomcat 9 service on Linux uses, read off its configuration.
	 *
	 * @return The directory, or null — which must never be taken to mean <code>/opt/360Works</code>.
	 */
	@Nullable
	public File getLegacyTomcat9Dir360Works()
	{
		if (!Platform.isLin() || legacyAppNames.isEmpty()) return null;
		for (File eachConfDir: legacyConfDirs())
		{
			try
			{
				final Optional<File> dir360Works = LocalTomcat.readDir360Works(eachConfDir);
				if (!dir360Works.isPresent()) continue;
				return dir360Works.get();
			}
			catch (IOException e)
			{
				log.log(Level.WARNING, "Could not read the 360Works directory from " +
																	 eachConfDir + "/catalina.properties", e);
			}
		}
		return null;
	}

	/** Names of the <code>.jar</code> entries beneath <code>WEB-INF/lib/</code> in a war. */
	private static Set<String> readJarNames(File warFile) throws IOException
	{
		final Set<String> result = new HashSet<>();
		try (ZipFile war = new ZipFile(warFile))
		{
			for (Enumeration<? extends ZipEntry> entries = war.entries(); entries.hasMoreElements(); )
			{
				final String name = entries.nextElement().getName();
				if (!name.startsWith(WEB_INF_LIB + "/") || !name.toLowerCase().endsWith(".jar")) continue;
				result.add(name.substring(name.lastIndexOf('/') + 1));
			}
		}
		return result;
	}

	/** The name of a jar without its version or extension, lower case; for comparing versions of the same library. */
	private static String artifactNameOf(String jarFileName)
	{
		String result = jarFileName.replaceAll("(?i)\\.jar$", "");
		// Strip a trailing version such as "-1.2.3".
		result = result.replaceAll("-\\d[\\w.]*$", "");
		return result.toLowerCase();
	}

	/**
	 * Read Tomcat 9's context descriptor for the application and keep the settings that differ from the ones the
	 * installed version shipped with.
	 */
	private void captureLegacyContextParameters(String name)
	{
		final File legacyDescriptor = findLegacyContextDescriptor(name);
		if (legacyDescriptor == null)
		{
			log.info("No Tomcat 9 context descriptor found for " + name + "; there are no settings to carry forward.");
			return;
		}
		final Map<String, String> customized = new LinkedHashMap<>();
		try
		{
			final Map<String, String> legacyValues = readContextParameters(legacyDescriptor);
			// The defaults the installed version shipped with.
			Map<String, String> shippedDefaults = readPreviouslyShippedContextParameters(name);
			if (shippedDefaults == null)
			{
				// Fall back to the defaults in the war being installed.
				log.info("Could not find the context descriptor that the installed version shipped " +
								 "with, so the Tomcat 9 settings will be compared against the defaults in " +
								 "this installer instead.");
				shippedDefaults = readContextParametersFromWar(originalWarFile);
			}
			for (Map.Entry<String, String> each : legacyValues.entrySet())
			{
				final String shippedValue = shippedDefaults.get(each.getKey());
				if (shippedValue == null || !shippedValue.equals(each.getValue()))
				{
					customized.put(each.getKey(), each.getValue());
				}
			}
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Could not read the Tomcat 9 context descriptor at " +
																 legacyDescriptor.getAbsolutePath() + "; its settings will not be carried " +
																 "forward, and " + name + " will start with the default values that ship with " +
																 "this installer", e);
			return;
		}
		if (customized.isEmpty())
		{
			log.info("Every setting in " + legacyDescriptor.getAbsolutePath() + " matches the shipped " +
							 "default; there is nothing to carry forward.");
		}
		else
		{
			legacyContextParameters.put(name, customized);
			log.info("Found " + customized.size() + " customized setting(s) in " +
							 legacyDescriptor.getAbsolutePath() + " to carry forward: " +
							 describeContextParameters(customized));
		}
	}

	/**
	 * Write the settings that differ from the shipped defaults into Tomcat 11's context descriptor, unless it already
	 * holds them.
	 */
	private void applyLegacyContextParameters(String name, InstallerCallback callback)
	{
		final Map<String, String> parameters = legacyContextParameters.get(name);
		if (parameters == null) return;
		final File descriptor = new File(getDaemonInstallDir(),
																		 APPLICATIONS_DIR_NAME + "/conf/" + CONTEXT_DESCRIPTOR_SUBPATH +
																		 "/" + name + ".xml");
		if (!descriptor.isFile())
		{
			log.warning("Expected Tomcat 11 to have written a context descriptor at " + descriptor.getAbsolutePath() +
									", but there is no file there. These settings from the Tomcat 9 installation have NOT been carried forward and will have to be entered by hand: " +
									describeContextParameters(parameters));
			return;
		}
		try
		{
			final String original = new String(Files.readAllBytes(descriptor.toPath()), StandardCharsets.UTF_8);
			if (holdsContextParameters(original, parameters))
			{
				log.info("The " + parameters.size() +
								 " setting(s) carried forward from the Tomcat 9 installation were in " +
								 descriptor.getAbsolutePath() + " from the first start: " +
								 describeContextParameters(parameters));
				return;
			}
			callback.updateStatus("Restoring settings from the previous installation");
			final String updated = withVerifiedContextParameters(original, parameters, descriptor.getName());
			Files.write(descriptor.toPath(), updated.getBytes(StandardCharsets.UTF_8));
			log.info("Carried " + parameters.size() + " setting(s) forward from the Tomcat 9 installation into " +
							 descriptor.getAbsolutePath() + ": " + describeContextParameters(parameters));
		}
		catch (Exception e)
		{
			log.log(Level.SEVERE, "Could not write the settings from the Tomcat 9 installation into " +
														descriptor.getAbsolutePath() + ". " + name +
														" is installed and running, but with the default value for each of these settings, which will have to be entered by hand: " +
														describeContextParameters(parameters), e);
		}
	}

	/**
	 * Put the settings from the Tomcat 9 installation into the war copy's <code>META-INF/context.xml</code> before it
	 * is deployed.
	 */
	private void carryLegacyContextParametersIntoWar(File warCopy)
	{
		final Map<String, String> parameters = legacyContextParameters.get(appName);
		if (parameters == null) return;
		try
		{
			String shipped;
			try (ZipFile war = new ZipFile(warCopy))
			{
				ZipEntry entry = war.getEntry(WAR_CONTEXT_XML_ENTRY);
				if (entry == null) throw new FileNotFoundException(WAR_CONTEXT_XML_ENTRY + " is not present in " + warCopy);
				try (InputStream in = war.getInputStream(entry)) {shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);}
			}
			replaceWarContextXml(warCopy, withVerifiedContextParameters(shipped, parameters, WAR_CONTEXT_XML_ENTRY));
			log.info("Deploying " + appName + " with " + parameters.size() +
							 " setting(s) carried forward from the Tomcat 9 installation: " +
							 describeContextParameters(parameters));
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Could not put the settings from the Tomcat 9 installation into " +
																 "the application before deploying it; they will be written into its context " +
																 "descriptor after it starts instead", e);
		}
	}

	/**
	 * Copy the war with its <code>META-INF/context.xml</code> replaced, keeping each entry's name and time, then move
	 * the copy over the war.
	 */
	static void replaceWarContextXml(File war, String contextXml) throws IOException
	{
		File rewritten = new File(war.getParentFile(), war.getName() + ".rewrite");
		boolean replaced = false;
		try (ZipFile in = new ZipFile(war); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(rewritten.toPath())))
		{
			for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements(); )
			{
				ZipEntry each = entries.nextElement();
				ZipEntry copy = new ZipEntry(each.getName());
				copy.setTime(each.getTime());
				out.putNextEntry(copy);
				if (WAR_CONTEXT_XML_ENTRY.equals(each.getName()))
				{
					out.write(contextXml.getBytes(StandardCharsets.UTF_8));
					replaced = true;
				}
				else
				{
					try (InputStream data = in.getInputStream(each)) {data.transferTo(out);}
				}
				out.closeEntry();
			}
		}
		catch (IOException e)
		{
			Files.deleteIfExists(rewritten.toPath());
			throw e;
		}
		if (!replaced)
		{
			Files.deleteIfExists(rewritten.toPath());
			throw new FileNotFoundException(WAR_CONTEXT_XML_ENTRY + " is not present in " + war);
		}
		Files.move(rewritten.toPath(), war.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Put the settings into a descriptor and read it back, failing if any of them does not read back as given.
	 */
	static String withVerifiedContextParameters(String descriptor, Map<String, String> parameters, String what)
			throws IOException
	{
		String updated = withContextParameters(descriptor, parameters);
		if (!holdsContextParameters(updated, parameters))
		{
			throw new IOException("After editing " + what + ", its parameters do not read back as " +
																				describeContextParameters(parameters));
		}
		return updated;
	}

	/** Whether a descriptor's own parameters already hold each of the given settings. */
	static boolean holdsContextParameters(String descriptor, Map<String, String> parameters)
	{
		final Map<String, String> declared;
		try (InputStream in = new ByteArrayInputStream(descriptor.getBytes(StandardCharsets.UTF_8)))
		{
			declared = readContextParameters(parseXml(in));
		}
		catch (Exception e)
		{
			return false;
		}
		return parameters.entrySet().stream().allMatch(
				each -> each.getValue().equals(declared.get(each.getKey())));
	}

	/**
	 * Put each setting into the descriptor's <code>Parameter</code> element of that name, replacing its value in
	 * place, and append the settings that have no such element before <code>&lt;/Context&gt;</code>.
	 */
	private static String withContextParameters(String descriptor, Map<String, String> parameters)
			throws IOException
	{
		final Map<String, String> remaining = new LinkedHashMap<>(parameters);
		StringBuilder result = new StringBuilder();
		Matcher elements = CONTEXT_PARAMETER_ELEMENT.matcher(descriptor);
		int copiedUpTo = 0;
		while (elements.find())
		{
			String element = elements.group();
			Matcher name = CONTEXT_PARAMETER_NAME.matcher(element);
			if (!name.find()) continue;
			String newValue = remaining.remove(name.group(2));
			if (newValue == null) continue;
			// A Parameter inside an XML comment matches too; the read-back in withVerifiedContextParameters catches that.
			result.append(descriptor, copiedUpTo, elements.start()).append(replaceValueAttribute(element, newValue));
			copiedUpTo = elements.end();
		}
		result.append(descriptor, copiedUpTo, descriptor.length());
		if (!remaining.isEmpty())
		{
			int closingTag = result.lastIndexOf("</Context>");
			if (closingTag < 0) throw new IOException("The context descriptor has no closing </Context> tag");
			StringBuilder appended =
					new StringBuilder("\n\t<!--Carried forward from the Tomcat 9 installation during the Tomcat 11 upgrade-->\n");
			for (Map.Entry<String, String> each : remaining.entrySet())
			{
				appended.append("\t<Parameter name=\"").append(escapeXmlAttribute(each.getKey()))
					.append("\" value=\"").append(escapeXmlAttribute(each.getValue())).append("\" />\n");
			}
			result.insert(closingTag, appended);
		}
		return result.toString();
	}

	/**
	 * Replace the element's <code>value</code> attribute, or add one inside the element when it has none.
	 */
	private static String replaceValueAttribute(String element, String newValue)
	{
		String escaped = escapeXmlAttribute(newValue);
		Matcher value = CONTEXT_PARAMETER_VALUE.matcher(element);
		if (value.find())
		{
			String quote = value.group(1);
			return element.substring(0, value.start()) + "value=" + quote + escaped + quote +
						 element.substring(value.end());
		}
		// Self-closing element: `<Parameter name="x" />` → `<Parameter name="x" value="y" />`.
		int insertAt = element.endsWith("/>") ? element.length() - 2 : element.length() - 1;
		return element.substring(0, insertAt) + " value=\"" + escaped + "\"" +
					 element.substring(insertAt);
	}

	private static String escapeXmlAttribute(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
											.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The 360Works directory the existing installation is configured to use, read from the application's context
	 * descriptor: the Tomcat 9 one first when the application is moving from Tomcat 9, then the Tomcat 11 one.
	 *
	 * @return The directory, or null when it cannot be known.
	 */
	@Nullable
	public String configured360WorksDirectory()
	{
		List<File> descriptors = new ArrayList<>();
		if (getLegacyAppNames().contains(getAppName()))
		{
			File legacy = findLegacyContextDescriptor(getAppName());
			if (legacy != null) descriptors.add(legacy);
		}
		descriptors.add(new File(getDaemonInstallDir(),
													 APPLICATIONS_DIR_NAME + "/conf/" + CONTEXT_DESCRIPTOR_SUBPATH +
													 "/" + getAppName() + ".xml"));
		for (File each : descriptors)
		{
			if (!each.isFile()) continue;
			try
			{
				String value = readContextParameters(each).get(DIR_360_WORKS_PARAMETER);
				if (value != null && !value.isEmpty()) return value;
			}
			catch (Exception e)
			{
				log.log(Level.INFO, "Could not read " + DIR_360_WORKS_PARAMETER + " from " + each.getAbsolutePath(), e);
			}
		}
		return null;
	}

	@Nullable
	private File findLegacyContextDescriptor(String name)
	{
		for (File eachConfDir: legacyConfDirs())
		{
			File descriptor = new File(eachConfDir, CONTEXT_DESCRIPTOR_SUBPATH + "/" + name + ".xml");
			if (descriptor.isFile()) return descriptor;
		}
		return null;
	}

	/** The legacy Tomcat 9 conf directories, as each platform lays them out. */
	private List<File> legacyConfDirs()
	{
		final List<File> result = new ArrayList<>();
		if (Platform.isLin())
		{
			result.add(new File(LEGACY_TOMCAT9_LINUX_HOME, "conf"));
			result.add(new File("/etc/tomcat9"));
		}
		else if (getDaemonInstallDir() != null)
		{
			result.add(new File(getDaemonInstallDir(), LEGACY_APPLICATIONS_DIR_NAME + "/conf"));
		}
		return result;
	}

	/**
	 * The settings the installed version shipped with, from its unpacked <code>META-INF/context.xml</code> in Tomcat
	 * 9's webapps, else from inside its war; null when neither can be read.
	 */
	@Nullable
	private Map<String, String> readPreviouslyShippedContextParameters(String name)
	{
		final File legacyWebapps = findLegacyWebappsDir();
		if (legacyWebapps == null) return null;

		final File unpacked = new File(legacyWebapps, name + "/" + WAR_CONTEXT_XML_ENTRY);
		if (unpacked.isFile())
		{
			try
			{
				return readContextParameters(unpacked);
			}
			catch (Exception e)
			{
				log.log(Level.INFO, "Could not read " + unpacked.getAbsolutePath(), e);
			}
		}

		final File legacyWar = new File(legacyWebapps, name + ".war");
		if (legacyWar.isFile())
		{
			try
			{
				return readContextParametersFromWar(legacyWar);
			}
			catch (Exception e)
			{
				log.log(Level.INFO, "Could not read " + WAR_CONTEXT_XML_ENTRY + " from " +
															 legacyWar.getAbsolutePath(), e);
			}
		}
		return null;
	}

	private static Map<String, String> readContextParametersFromWar(File warFile) throws Exception
	{
		try (ZipFile war = new ZipFile(warFile))
		{
			ZipEntry entry = war.getEntry(WAR_CONTEXT_XML_ENTRY);
			if (entry == null)
			{
				throw new FileNotFoundException(WAR_CONTEXT_XML_ENTRY + " is not present in " + warFile.getAbsolutePath());
			}
			try (InputStream in = war.getInputStream(entry)) {return readContextParameters(parseXml(in));}
		}
	}

	private static Map<String, String> readContextParameters(File descriptor) throws Exception
	{
		try (InputStream in = Files.newInputStream(descriptor.toPath()))
		{
			return readContextParameters(parseXml(in));
		}
	}

	private static Map<String, String> readContextParameters(Document descriptor)
	{
		final Map<String, String> result = new LinkedHashMap<>();
		NodeList parameters = descriptor.getDocumentElement().getElementsByTagName("Parameter");
		for (int i = 0; i < parameters.getLength(); i++)
		{
			Element each = (Element) parameters.item(i);
			String name = each.getAttribute("name");
			if (!name.isEmpty()) result.put(name, each.getAttribute("value"));
		}
		return result;
	}

	private static Document parseXml(InputStream in) throws Exception
	{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Never resolve external entities or load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory.newDocumentBuilder().parse(in);
	}

	/** The settings for a log message, with each sensitive value replaced by its length. */
	private static String describeContextParameters(Map<String, String> parameters)
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> each : parameters.entrySet())
		{
			if (result.length() > 0) result.append(", ");
			result.append(each.getKey()).append('=');
			if (SENSITIVE_CONTEXT_PARAMETERS.contains(each.getKey()))
			{
				result.append("(set, ").append(each.getValue().length()).append(" characters)");
			}
			else result.append('\'').append(each.getValue()).append('\'');
		}
		return result.toString();
	}

	/**
	 * Remove the bundled Tomcat 9 installation, its daemon and the old admin tool once no 360Works applications
	 * remain in it. On Linux, stop and disable the tomcat9 service instead when it is idle. Sync data is not touched.
	 */
	private void removeLegacyTomcat9IfUnused(InstallerCallback callback)
	{
		if (Platform.isLin())
		{
			retireLinuxTomcat9IfIdle(callback);
			return;
		}

		if (!legacyTomcat9WasPresent)
		{
			log.info("No legacy Tomcat 9 installation was present; nothing to retire.");
			return;
		}

		if (!legacyTomcat9HadNoAppsLeft)
		{
			log.info("Tomcat 9 still hosts other 360Works applications; leaving it installed.");
			return;
		}

		final File dir360Works = getDaemonInstallDir();
		final File legacyInternal = new File(dir360Works, "Internal");
		final File legacyApplications = new File(dir360Works, LEGACY_APPLICATIONS_DIR_NAME);
		final File[] legacyTomcats =
				dir360Works.listFiles(f -> f.isDirectory() && f.getName().startsWith("apache-tomcat-9"));
		if (!legacyInternal.exists() && !legacyApplications.exists() &&
				(legacyTomcats == null || legacyTomcats.length == 0))
		{
			log.info("No legacy Tomcat 9 installation found under " + dir360Works + "; nothing to remove.");
			return;
		}

		log.info("No 360Works applications remain in Tomcat 9; removing the unused Tomcat 9 installation.");
		callback.updateStatus("Removing unused Tomcat 9 installation...");

		if (Platform.isMac())
		{
			File legacyPlist = new File("/Library/LaunchDaemons/com.nortetix.TomcatDaemon.plist");
			if (legacyPlist.exists())
			{
				runCleanupCommand("Stop legacy Tomcat 9 daemon", new String[] {"launchctl", "bootout", "system", legacyPlist.getAbsolutePath()});
				deleteLegacyPath(legacyPlist, "legacy Tomcat 9 launchd plist");
			}
		}
		else if (Platform.isWin())
		{
			File legacyDaemonExe = new File(legacyInternal, "NortetixTomcatDaemon.exe");
			if (legacyDaemonExe.exists())
			{
				stopLegacyWindowsServiceWithoutWaitingForDaemon();
				runCleanupCommand("Delete legacy Tomcat 9 Windows service", new String[] {legacyDaemonExe.getAbsolutePath(), "//DS//" + LEGACY_TOMCAT9_WINDOWS_SERVICE});
			}
		}

		deleteLegacyPath(legacyInternal, "legacy Tomcat 9 Internal directory");
		deleteLegacyPath(legacyApplications, "legacy Tomcat 9 Applications directory (CATALINA_BASE)");
		if (legacyTomcats != null)
		{
			for (File eachTomcat : legacyTomcats) deleteLegacyPath(eachTomcat, "bundled Tomcat 9");
		}

		// Remove the old admin tool
		if (Platform.isMac())
		{
			deleteLegacyPath(new File("/Applications", "360Works Admin.app"), "legacy 360Works Admin application");
			deleteLegacyPath(new File(dir360Works, "360Works Admin.app"), "legacy 360Works Admin application");
		}
		else if (Platform.isWin())
		{
			deleteLegacyPath(new File(dir360Works, "360Works Admin.bat"), "legacy 360Works Admin launcher");
		}

		log.info("Finished removing the unused Tomcat 9 installation. Sync data was not touched.");
	}

	/**
	 * Stop the legacy Tomcat 9 Windows service, and once Tomcat 9 has stopped, end its daemon rather than waiting for
	 * it to exit by itself.
	 */
	private void stopLegacyWindowsServiceWithoutWaitingForDaemon()
	{
		final long daemonPid = windowsServicePid(LEGACY_TOMCAT9_WINDOWS_SERVICE);
		final ProcessHandle daemon = daemonPid > 0 ? ProcessHandle.of(daemonPid).orElse(null) : null;
		if (daemon == null) return; // nothing is running

		final List<Integer> ports = legacyTomcat9Ports();
		final List<ProcessHandle> tomcatProcesses = new ArrayList<>();
		for (long each : windowsListeningPids(ports))
		{
			if (each != daemonPid) ProcessHandle.of(each).ifPresent(tomcatProcesses::add);
		}

		if (!runCleanupCommand("Ask the legacy Tomcat 9 Windows service to stop",
				new String[] {"sc.exe", "stop", LEGACY_TOMCAT9_WINDOWS_SERVICE}))
		{
			return;
		}
		final long giveUpAt = System.currentTimeMillis() + 60_000L;
		try
		{
			while (daemon.isAlive() && (tomcatProcesses.stream().anyMatch(ProcessHandle::isAlive) ||
					ports.stream().anyMatch(WebAppInstaller::isPortAnswering)))
			{
				if (System.currentTimeMillis() >= giveUpAt)
				{
					log.info("Tomcat 9 has not stopped after a minute; leaving its service to stop by itself.");
					return;
				}
				Thread.sleep(500L);
			}
			if (daemon.isAlive())
			{
				log.info("Tomcat 9 has stopped; ending its idle daemon (process " + daemonPid +
								") rather than waiting for it to exit.");
				if (!runCleanupCommand("End the legacy Tomcat 9 daemon",
						new String[] {"taskkill", "/F", "/PID", String.valueOf(daemonPid)}))
				{
					return;
				}
				daemon.onExit().get(15L, TimeUnit.SECONDS);
			}
			// Wait for the service to report that it is no longer running
			for (int i = 0; i < 30 && windowsServicePid(LEGACY_TOMCAT9_WINDOWS_SERVICE) > 0; i++)
			{
				Thread.sleep(500L);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException | TimeoutException e)
		{
			log.log(Level.INFO, "The legacy Tomcat 9 daemon did not exit after being ended", e);
		}
	}

	/** The PID a Windows service is currently running as, or 0 if it is not running or cannot be read. */
	private static long windowsServicePid(String serviceName)
	{
		try
		{
			return servicePidFromQueryex(new String(ProcessUtils.doShellCommand(
					new String[] {"sc.exe", "queryex", serviceName}, null, null), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			return 0L;
		}
	}

	/**
	 * The PID from <code>sc.exe queryex</code> output: the labelled <code>PID</code> line, else the only line that
	 * holds a bare number after its colon. 0 when there is none, or when more than one line holds a bare number.
	 */
	static long servicePidFromQueryex(String output)
	{
		final Matcher labeled = Pattern.compile("(?m)^\\s*PID\\s*:\\s*(\\d+)\\s*$").matcher(output);
		if (labeled.find()) return Long.parseLong(labeled.group(1));

		final Matcher bareNumbers = Pattern.compile(
				"(?m)^[ \\t]+[^:\\r\\n]+:[ \\t]*(\\d+)[ \\t]*$").matcher(output);
		Long result = null;
		while (bareNumbers.find())
		{
			if (result != null) return 0L; // no pid to act on
			result = Long.parseLong(bareNumbers.group(1));
		}
		return result == null ? 0L : result;
	}

	/** The processes listening on any of these ports. */
	private static Set<Long> windowsListeningPids(List<Integer> ports)
	{
		try
		{
			return listeningPidsFromNetstat(new String(ProcessUtils.doShellCommand(
					new String[] {"netstat", "-ano"}, null, null), StandardCharsets.UTF_8), ports);
		}
		catch (Exception e)
		{
			log.log(Level.INFO, "Could not list the processes listening on " + ports, e);
			return new LinkedHashSet<>();
		}
	}

	/**
	 * The processes <code>netstat -ano</code> shows listening on any of these ports.
	 */
	static Set<Long> listeningPidsFromNetstat(String output, List<Integer> ports)
	{
		final Set<Long> result = new LinkedHashSet<>();
		for (String line : output.split("\\R"))
		{
			for (int each: ports)
			{
				if (!isNetstatListeningRow(line, each)) continue;
				// The pid is the last field
				final String[] fields = line.trim().split("\\s+");
				try
				{
					result.add(Long.parseLong(fields[fields.length - 1]));
				}
				catch (NumberFormatException e)
				{
					log.info("No process id at the end of the netstat line " + line.trim());
				}
			}
		}
		return result;
	}

	/**
	 * Is this <code>netstat -ano</code> line a listener on the port, as opposed to a client connection to it?
	 * <p>
	 * A line reads <code>TCP local-address remote-address state pid</code>; a listener's remote address is
	 * <code>0.0.0.0:0</code> or <code>[::]:0</code>.
	 */
	static boolean isNetstatListeningRow(String line, int port)
	{
		final String[] fields = line.trim().split("\\s+");
		return fields.length >= 4 && "TCP".equalsIgnoreCase(fields[0])
							 && fields[1].endsWith(":" + port)
							 && ("0.0.0.0:0".equals(fields[2]) || "[::]:0".equals(fields[2]));
	}

	/** Stop and disable tomcat9, or leave it as it was if Tomcat 9 is used for anything. */
	private void retireLinuxTomcat9IfIdle(InstallerCallback callback)
	{
		// When no app was already on Tomcat 9, then this wasn't a migration from Tomcat 9,
		// and for all we know this user is using Tomcat 9 for something other than MirrorSync;
		if (legacyAppNames.isEmpty())
		{
			log.info("This installation did not move anything out of Tomcat 9, so it is being left as it is.");
			return;
		}

		final File webappsDir = new File(LEGACY_TOMCAT9_LINUX_HOME, "webapps");
		if (!webappsDir.isDirectory())
		{
			log.info("No Tomcat 9 webapps directory at " + webappsDir + "; leaving Tomcat 9 alone.");
			return;
		}

		// Anything other than stock Tomcat applications keeps Tomcat 9 running.
		final List<String> remaining = new ArrayList<>();
		final File[] deployed = webappsDir.listFiles();
		if (deployed != null)
		{
			for (File each : deployed)
			{
				final String name = each.getName().replaceAll("\\.war$", "");
				if (name.startsWith(".")) continue;
				// ROOT counts only when it differs from the package's default document root.
				final boolean notAnotherApp = "ROOT".equals(name) ?
						isPackageDefaultRoot(each) : STOCK_TOMCAT_WEBAPPS.contains(name);
				if (notAnotherApp) continue;
				if (!remaining.contains(name)) remaining.add(name);
			}
		}
		// An application may be deployed by a context descriptor alone.
		// A ROOT descriptor is this machine's own web site, and a reason to stay.
		for (File eachConfDir : legacyConfDirs())
		{
			final File[] descriptors = new File(eachConfDir, CONTEXT_DESCRIPTOR_SUBPATH)
					.listFiles(f -> f.isFile() && f.getName().endsWith(".xml"));
			if (descriptors == null) continue;
			for (File each : descriptors)
			{
				final String name = each.getName().replaceAll("\\.xml$", "");
				if (STOCK_TOMCAT_WEBAPPS.contains(name) && !"ROOT".equals(name)) continue;
				if (!remaining.contains(name)) remaining.add(name);
			}
		}

		if (!remaining.isEmpty())
		{
			log.info("Tomcat 9 still has webapps deployed (" + remaining + "); leaving the tomcat9 service " +
							 "as it is.");
			return;
		}

		log.info("Tomcat 9 has no webapps left other than stock Tomcat applications (" + webappsDir +
						 "); stopping and disabling the tomcat9 service.");
		callback.updateStatus("Disabling unused Tomcat 9 service...");
		// The service is disabled, not removed.
		final boolean stopped = runCleanupCommand("Stop tomcat9 service", new String[] {"systemctl", "stop", "tomcat9"});
		final boolean disabled = runCleanupCommand("Disable tomcat9 service", new String[] {"systemctl", "disable", "tomcat9"});
		if (stopped && disabled)
		{
			final String message = "Tomcat 9 is no longer used by " + appName +
					", so the tomcat9 service has been stopped and disabled.\n\n" +
					"If you no longer need Tomcat 9, you can remove it completely with:\n" +
					"    sudo apt remove tomcat9 tomcat9-admin\n\n" +
					"If you do still need it, you can start it again with:\n" +
					"    sudo systemctl enable --now tomcat9";
			log.info(message);
			callback.showWarningMessage(message);
		}
		else
		{
			log.warning("Could not fully stop and disable the tomcat9 service; it has been left as it was.");
		}
	}

	/**
	 * Whether a <code>ROOT</code> directory holds exactly the files of the Tomcat 9 package's default document root,
	 * byte for byte. One that does not was put there by somebody, and its contents are a web site.
	 */
	private static boolean isPackageDefaultRoot(File root)
	{
		final File packageDefault = new File("/usr/share/tomcat9-root/default_root");
		if (!root.isDirectory() || !packageDefault.isDirectory()) return false;
		try (Stream<Path> deployedFiles = Files.walk(root.toPath());
				 Stream<Path> defaultFiles = Files.walk(packageDefault.toPath()))
		{
			final Set<String> deployed = new TreeSet<>();
			deployedFiles.filter(file -> Files.isRegularFile(file))
					.forEach(p -> deployed.add(root.toPath().relativize(p).toString()));
			final Set<String> expected = new TreeSet<>();
			defaultFiles.filter(file -> Files.isRegularFile(file))
					.forEach(p -> expected.add(packageDefault.toPath().relativize(p).toString()));
			if (!deployed.equals(expected)) return false;
			for (String each: expected)
			{
				if (!Arrays.equals(Files.readAllBytes(new File(root, each).toPath()),
													 Files.readAllBytes(new File(packageDefault, each).toPath())))
				{
					return false;
				}
			}
			return true;
		}
		catch (IOException | UncheckedIOException e)
		{
			// One that cannot be compared is treated as somebody's application
			log.log(Level.INFO, "Could not compare " + root + " with " + packageDefault + "; " +
															"treating it as somebody's application", e);
			return false;
		}
	}

	/**
	 * Run a best-effort cleanup command. Failure is logged but never aborts the installation.
	 *
	 * @return Whether the command succeeded.
	 */
	private boolean runCleanupCommand(String description, String[] command)
	{
		try
		{
			ProcessUtils.doShellCommand(command, null, null);
			log.info(description + ": " + String.join(" ", command));
			return true;
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, description + " failed: " + String.join(" ", command), e);
			return false;
		}
	}

	/** Remove a legacy path recursively without throwing; the leftover files are harmless and can be removed manually. */
	private void deleteLegacyPath(File path, String description)
	{
		if (path == null || !path.exists()) return;
		// Never delete anything on a sync data path.
		if (path.getAbsolutePath().contains("SyncData"))
		{
			log.log(Level.SEVERE, "Refusing to delete " + path.getAbsolutePath() +
															" because it contains sync data. This is a bug; please report it.");
			return;
		}
		// Never delete the 360Works directory itself.
		if (path.equals(getDaemonInstallDir()))
		{
			log.log(Level.SEVERE, "Refusing to delete the 360Works directory itself at " +
															 path.getAbsolutePath() + ". This is a bug; please report it.");
			return;
		}
		try
		{
			IOUtils.deleteRecursive(path);
			log.info("Removed " + description + ": " + path.getAbsolutePath());
		}
		catch (IOException e)
		{
			log.log(Level.WARNING, "Could not remove " + description + " at " +
															 path.getAbsolutePath() + "; it can be deleted manually.", e);
		}
	}

	/** Look for the legacy Tomcat 9 Daemon on its RMI port; null if it is not running. */
	@Nullable
	private RemoteDaemon findLegacyTomcat9Daemon()
	{
		try
		{
			final Registry registry = LocateRegistry.getRegistry("127.0.0.1", LEGACY_TOMCAT9_RMI_PORT);
			return (RemoteDaemon) registry.lookup("com.nortetix.servlet.admin.RemoteDaemon");
		}
		catch (Exception e)
		{
			log.log(Level.INFO, "No legacy Tomcat 9 daemon is listening on port " + LEGACY_TOMCAT9_RMI_PORT + "; nothing to undeploy: " + e);
			return null;
		}
	}

	/**
	 * @return An AppInfo object representing the newly installed application.
	 */
	protected AppInfo getInstalledApp()
	{
		return installedApp;
	}
	// endregion

	// region Status update thread
	public void updateStatus(@Nullable final String status, InstallerCallback callback)
	{
		if (status != null && !status.equals(lastStatus))
		{
			log.info(status);
			callback.updateStatus(status);
			lastStatus = status;
		}
	}

	private class StatusUpdateThread extends Thread
	{
		private final InstallerCallback callback;

		public StatusUpdateThread(InstallerCallback callback)
		{
			super("Status update thread");
			this.callback = callback;
			setDaemon(true);
		}

		public void run()
		{
			try
			{
				int failCount = 0;
				while (true)
				{
					try
					{
						updateStatus(cachedDaemon.getInfo().currentStatus, callback);
					}
					catch (RemoteException e)
					{
						log.log(Level.WARNING, "Unable to update status from daemon", e);
						failCount++;
						if (failCount == 100)
							log.log(Level.SEVERE, "StatusUpdateThread failCount is " + failCount + "; exiting update");
					}
					Thread.sleep(100);
				}
			}
			catch (InterruptedException ie)
			{
				// We've been interrupted, assume we've been told to
				// force the statusUpdateThread to stop.
				return;
			}
		}
	}
	// endregion

	// region Uninstall
	@Override
	public void runUninstaller(InstallerCallback callback)
	{
		log.info("Running uninstaller");
		// Work from the directory the service actually runs from.
		useInstalledLinuxTomcat11Dir();
		updateStatus("Starting uninstall process...", callback);

		// First, try to uninstall from FileMaker Web Publishing Engine, if installed there
		DebugTimer dt = new DebugTimer("Uninstall from Web Publishing Engine");
		try
		{
			uninstallFromWebPublishingEngine(callback);

			try
			{
				// Require at least daemon version 2.13
				loadTomcatDaemon(new BigDecimal("2.13"), dt, callback);

				// Start up a thread that updates status by reading current status from the daemon. By putting this in a
				// thread so that execution is non-blocking to the main thread, it allows us to update status in the UI
				// even if a particular operation takes a long time to run. Otherwise, the UI will hang.
				StatusUpdateThread statusUpdateThread = new StatusUpdateThread(callback);
				statusUpdateThread.start();

				boolean shouldUninstall;
				try
				{
					shouldUninstall = cachedDaemon.undeployApplication(appName, true, redirects);
				}
				catch (TomcatStoppedException tse)
				{
					log.info(
							"Tomcat is not running when we expected it to be; something is wrong so proceed with uninstall");
					shouldUninstall = true;
				}
				finally
				{
					statusUpdateThread.interrupt();
				}

				if (shouldUninstall)
				{
					removeDaemonAndAdminApplication(cachedDaemon, true, dt);
				}
			}
			catch (RemoteException e)
			{
				// Nothing to do here; without the daemon there is no way to know which app is installed
			}
			catch (InstallerAbortException e1)
			{
				log.info("The 360Works daemon is not running; presumably there is nothing for the installer to do.");
			}
		}
		finally
		{
			dt.stop();
		}
	}

	/**
	 * Remove existing copy of the application from Web Publishing Engine
	 */
	private void uninstallFromWebPublishingEngine(InstallerCallback callback)
	{
		Set<String> oldNames = new HashSet<>(2);
		oldNames.add(originalAppName); // the name the application ships with
		oldNames.add(appName); // the name chosen for this installation

		for (String oldName : oldNames)
		{
			try
			{
				File getWebAppsDir = fmUtils.getWebApps();
				File oldJarFile = new File(getWebAppsDir, oldName + ".war");
				File oldServletDir = new File(getWebAppsDir, oldName);
				if (oldJarFile.exists() || oldServletDir.exists())
				{
					updateStatus(getInstallerResourceBundle().getString("installer.uninstallingFromWebPublishing"),
											 callback);
				}
				if (oldJarFile.exists() && !oldJarFile.delete())
					log.warning("Could not delete old application at " + oldJarFile);

				if (oldServletDir.exists())
				{
					try
					{
						IOUtils.deleteRecursive(oldServletDir);
					}
					catch (IOException e)
					{
						log.log(Level.WARNING, "Could not delete old servlet directory at " + oldServletDir, e);
					}
				}
			}
			catch (FileMakerConfigurationException e)
			{
				log.warning("Could not delete old copy of " + oldName + " from the FileMaker Web Publishing Engine: " +
										e);
			}
			try
			{
				// On Windows, remove oldName from the Web Publishing Engine's list of URLs.
				if (Platform.isWin())
				{
					fmUtils.writeJKMounts(Collections.singletonList(oldName), false);
				}
			}
			catch (Exception e)
			{
				log.warning(
						"Could not remove " + oldName + " from FileMaker Web Publishing Engine list of URLs: " + e);
			}
		}
	}

	/**
	 * Load the Tomcat daemon, installing and starting it if necessary.
	 * <ol>
	 * <li>With no minimum version, use the running daemon, or abort when none is running.</li>
	 * <li>Otherwise use the running daemon when it is recent enough; if not, install NortetixTomcatDaemon again and
	 * connect to it over RMI.</li>
	 * </ol>
	 *
	 * @throws InstallerAbortException
	 */
	private void loadTomcatDaemon(@Nullable BigDecimal minVersion, DebugTimer dt, InstallerCallback callback) throws InstallerAbortException
	{
		if (Platform.isMac() || Platform.isWin())
		{
			loadTomcatDaemonMacWin(minVersion, dt, callback);
		}
		else if (Platform.isLin())
		{
			loadTomcatDaemonLinux(minVersion, dt, callback);
		}
		else
		{
			throw new IllegalStateException("Unsupported platform:" + Platform.current);
		}
	}

	/**
	 * Mac and Windows code path: NortetixTomcatDaemon runs as a launchd plist or as a Windows Service with a dedicated
	 * jvm.dll.
	 */
	private void loadTomcatDaemonMacWin(@Nullable BigDecimal minVersion, DebugTimer dt, InstallerCallback callback) throws InstallerAbortException
	{
		log.info("loadTomcatDaemon with minVersion " + minVersion);

		dt.markTime("Create / check the 360Works internal directory");
		File dir360WorksInternal = new File(getDaemonInstallDir(), "JakartaInternal");
		try
		{
			IOUtils.ensureDirectoryIsReady(dir360WorksInternal);
		}
		catch (IOException e)
		{
			throw new InstallerAbortException("The 360Works/JakartaInternal directory could not be created at " + dir360WorksInternal, e);
		}

		if (cachedDaemon != null)
		{
			if (minVersion == null)
				return;
			if (!Platform.isWin() || !registryValueChanged)
			{
				try
				{
					DaemonInfo info = cachedDaemon.getInfo();
					if (info.startupError == null && minVersion.compareTo(info.version) <= 0)
					{
						log.info("Existing daemon is up-to-date; returning");
						return; // Daemon is up to date already
					}
				}
				catch (RemoteException e)
				{
					log.log(Level.WARNING, "Error getting daemon version; will proceed with rest of method", e);
				}
			}
			else
			{
				// The install location changed, so the Windows service is reinstalled for the new location.
				log.info("Registry value changed install location; will install a new daemon version");
			}
		}

		dt.markTime("Checking daemon version");
		RemoteDaemon daemon = null;
		try
		{
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", Daemon.RMI_PORT);
			daemon = (RemoteDaemon) registry.lookup("com.nortetix.servlet.admin.RemoteDaemon");
			log.info("Found existing daemon with version " + daemon.getInfo().version +
							 " (minVersion is " + minVersion + ")");
		}
		catch (Exception e)
		{
			log.log(Level.INFO, "Could not load daemon using RMI: " + e);
		}

		try
		{
			if (minVersion == null)
			{
				// Just started -- no version check required
				if (daemon != null && daemon.getInfo().startupError == null)
				{
					cachedDaemon = daemon;
					return;
				}
				else
				{
					// Daemon not running
					throw new InstallerAbortException("Daemon is not running");
				}
			}
			else if (daemon != null)
			{
				// Daemon is running, now lets make sure we're running minimum version
				if (Platform.isWin() && registryValueChanged)
				{
					log.info("Registry value changed install location; will install a new daemon version");
				}
				else
				{
					DaemonInfo info = daemon.getInfo();
					if (info.startupError != null)
					{
						log.info(
								"Daemon has a startup error (" + info.startupError + "); will install a new version");
					}
					else if (minVersion.compareTo(info.version) <= 0)
					{
						log.info("Daemon version " + info.version +
										 " meets minimum requirement " + minVersion + "; returning");
						cachedDaemon = daemon;
						return;
					}
					else
					{
						log.info("Daemon version " + info.version + " does NOT meet minimum " +
										 "requirement " + minVersion + "; will install a new version");
					}
				}
			}
		}
		catch (RemoteException re)
		{
			log.log(Level.WARNING, "Tomcat daemon is running, but we could not communicate with it. " +
												 "We will stop it and install a new one.", re);
		}

		// Put up a status message now that we know we need to actually install and load the daemon.
		// Loading the daemon takes a while, and it's nice to tell the user what's going on.
		updateStatus(getInstallerResourceBundle().getString("installer.installingTomcatDaemon"), callback);

		dt.markTime("Remove old daemon");
		removeDaemonAndAdminApplication(daemon, false, dt);

		dt.markTime("Check Tomcat 11 ports are free");
		ensureTomcat11PortsFree();

		// Now install the daemon into the JakartaInternal directory.
		File daemonLogsDir = new File(dir360WorksInternal, "Logs");
		if (!daemonLogsDir.exists() && !daemonLogsDir.mkdirs())
		{
			throw new InstallerAbortException("Could not create logs directory at " + daemonLogsDir);
		}

		dt.markTime("Copy daemon.jar");
		try
		{
			log.info("Copying NortetixTomcatDaemon.jar");
			copyResourceNamed("/NortetixTomcatDaemon.jar", dir360WorksInternal);
		}
		catch (IOException e)
		{
			throw new InstallerAbortException("A necessary file (NortetixTomcatDaemon.jar) could not be copied to " +
																					dir360WorksInternal + ": " + e.getMessage(), e);
		}

		dt.markTime("Copy NortetixTomcatAdmin.jar");
		try
		{
			log.info("Copying NortetixTomcatAdmin.jar");
			copyResourceNamed("/NortetixTomcatAdmin.jar", dir360WorksInternal);
		}
		catch (IOException e)
		{
			throw new InstallerAbortException("A necessary file (NortetixTomcatAdmin.jar) could not be copied to " +
																					dir360WorksInternal + ": " + e.getMessage(), e);
		}

		dt.markTime("Start daemon");
		String osArch = System.getProperty("os.arch");
		if (Platform.isMac())
		{
			File javaHomeDir;
			try
			{
				log.info("Downloading bundled jre");
				File javaDestDir = new File(dir360WorksInternal, "appFiles/mac");
				javaHomeDir = new File(javaDestDir, "Contents/Home"); // Java is down one level, in /Contents/Home
				URL jreDownloadURL;
				if ("aarch64".equals(osArch))
				{
					jreDownloadURL = new URL(JRE_M1_MAC);
				}
				else if ("x86_64".equals(osArch))
				{
					jreDownloadURL = new URL(JRE_INTEL_MAC);
				}
				else
				{
					throw new IllegalStateException("Unsupported Mac CPU type: " + osArch);
				}
				downloadJreIfNecessary(jreDownloadURL, javaDestDir);
			}
			catch (IOException e)
			{
				throw new InstallerAbortException("A necessary file (appFiles) could not be copied to " +
																						dir360WorksInternal + ": " + e.getMessage(), e);
			}

			// Set the executable bits explicitly on the extracted JRE
			try
			{
				log.info("Setting permissions on java executables");

				Set<PosixFilePermission> execPerms = PosixFilePermissions.fromString("rwxr-xr-x");
				try (Stream<Path> binFiles = Files.walk(new File(javaHomeDir, "bin").toPath()))
				{
					binFiles.forEach(p -> {
						try
						{
							Files.setPosixFilePermissions(p, execPerms);
						}
						catch (IOException e)
						{
							// ignore
						}
					});
				}

				log.info("Setting permissions on jspawnhelper");
				Path jspawnhelper = new File(javaHomeDir, "lib/jspawnhelper").toPath();
				if (Files.exists(jspawnhelper)) Files.setPosixFilePermissions(jspawnhelper, execPerms);
				
				log.info("Setting permissions on libfreetype.dylib");
				// A failure here is only logged
				Path libfreetype = new File(javaHomeDir, "lib/libfreetype.dylib").toPath();
				if (Files.exists(libfreetype))
				{
					try
					{
						Files.setPosixFilePermissions(libfreetype, execPerms);
					}
					catch (IOException e)
					{
						log.log(Level.WARNING, "Could not set dylib to executable, ignoring: " + e.getMessage(), e);
					}
				}
			}
			catch (IOException e)
			{
				throw new InstallerAbortException(
						"Necessary permissions could not be set on the java executables here: " +
						javaHomeDir.getAbsolutePath() + ", Message: " + e.getMessage(), e);
			}

			String launchctlLabel = "com.nortetix.TomcatDaemonJakarta";
			log.info("Copying " + launchctlLabel + ".plist");
			File tomcatDaemonPlist = new File("/Library/LaunchDaemons", launchctlLabel + ".plist");
			File javaBinary = new File(javaHomeDir, "bin/java");
			if (!javaBinary.exists()) javaBinary = new File("/usr/bin/java"); // fall back on the system Java
			if (!javaBinary.exists())
			{
				throw new InstallerAbortException(
						"You must install Java on this computer before the installer can run.");
			}
			String resource = "/com/nortetix/servlet/installer/TomcatDaemon.txt";
			try
			{
				InputStream input = this.getClass().getResourceAsStream(resource);
				if (input == null)
				{
					throw new FileNotFoundException("Could not locate resource " + resource);
				}
				Writer output =
						new OutputStreamWriter(Files.newOutputStream(tomcatDaemonPlist.toPath()), StandardCharsets.UTF_8);
				try
				{
					String contents = IOUtils.inputStreamAsString(input);
					contents = String.format(contents, javaBinary.getAbsolutePath());
					output.write(contents);
				}
				finally
				{
					input.close();
					output.close();
				}
			}
			catch (IOException e)
			{
				throw new InstallerAbortException("A necessary file (" + resource + ") could not be copied to " +
																						tomcatDaemonPlist + ": " + e.getMessage(), e);
			}

			log.info("Starting " + tomcatDaemonPlist.getAbsolutePath() + " with launchctl as user " +
							 System.getProperty("user.name"));
			try
			{
				byte[] bytes = ProcessUtils.doShellCommand(
						new String[] {"/bin/launchctl", "load", tomcatDaemonPlist.getAbsolutePath()}, null, null);
				log.info("Launchctl load process execution result: " + new String(bytes, StandardCharsets.UTF_8));
				bytes = ProcessUtils.doShellCommand(new String[] {"/bin/launchctl", "start", launchctlLabel}, null, null);
				log.info("Launchctl start process execution result: " + new String(bytes, StandardCharsets.UTF_8));
			}
			catch (ProcessExecutionException e)
			{
				throw new InstallerAbortException("The NortetixTomcatDaemon could not be loaded with launchctl", e);
			}
			catch (CanceledException e)
			{
				throw new InstallerAbortException("User canceled while waiting for Tomcat daemon to stop and start", e);
			}
		}
		else
		{
			// Windows
			File javaDestDir;
			try
			{
				log.info("Downloading JRE if necessary");
				javaDestDir = new File(dir360WorksInternal, "appFiles/win");
				if ("ia64".equals(osArch) || "amd64".equals(osArch) || "x86".equals(osArch))
				{
					URL jreDownloadURL = new URL(JRE_64BIT_WINDOWS);
					downloadJreIfNecessary(jreDownloadURL, javaDestDir);
				}
				else
				{
					throw new IllegalStateException("Unsupported Windows CPU architecture: " + osArch);
				}
			}
			catch (IOException e)
			{
				throw new InstallerAbortException("A necessary file (appFiles) could not be copied to " +
																						dir360WorksInternal + ": " + e.getMessage(), e);
			}

			log.info("OS arch string: " + osArch);
			log.info("java.home: " + System.getProperty("java.home"));
			log.info("os.name: " + System.getProperty("os.name"));
			log.info("os.version: " + System.getProperty("os.version"));
			log.info("os.arch (JVM): " + System.getProperty("os.arch"));
			log.info("System PATH: " + System.getenv("PATH"));
			log.info("Java destination dir: " + javaDestDir.getAbsolutePath());

			File nortetixTomcatDaemonExe;
			try
			{
				String resourcePath = "/v64/NortetixTomcatDaemon.exe";
				log.info("Using NortetixTomcatDaemon from " + resourcePath);
				log.info("Copying NortetixTomcatDaemon.exe");
				nortetixTomcatDaemonExe = copyResourceNamed(resourcePath, dir360WorksInternal);
				log.info("Daemon exists: " + nortetixTomcatDaemonExe.exists());
				log.info("Daemon path: " + nortetixTomcatDaemonExe.getAbsolutePath());
				log.info("Daemon size: " + nortetixTomcatDaemonExe.length());
			}
			catch (IOException e)
			{
				throw new InstallerAbortException("A necessary file could not be copied: " + e.getMessage(), e);
			}

			File jvmDLL = new File(javaDestDir, "bin/server/jvm.dll");

			log.info("JVM DLL exists: " + jvmDLL.exists());
			log.info("JVM DLL path: " + jvmDLL.getAbsolutePath());
			log.info("JVM DLL size: " + (jvmDLL.exists() ? jvmDLL.length() : -1));

			String[] stopCommands =
					new String[] {nortetixTomcatDaemonExe.getAbsolutePath(), "//SS//360Works Jakarta"};
			String[] deleteCommands =
					new String[] {nortetixTomcatDaemonExe.getAbsolutePath(), "//DS//360Works Jakarta"};
			String[] installCommands = new String[] {nortetixTomcatDaemonExe.getAbsolutePath(), "//IS//360Works Jakarta",
																							 "--Startup=auto",
																							 "--Description=360Works Jakarta web applications",
																							 "--Install=" + nortetixTomcatDaemonExe.getAbsolutePath(),
																							 "--Jvm=" + jvmDLL.getAbsolutePath(),
																							 "--Classpath=" + dir360WorksInternal.getAbsolutePath() + "\\NortetixTomcatDaemon.jar",
																							 "--StartMode=jvm",
																							 "--StartClass=com.nortetix.servlet.admin.Daemon",
																							 "--StartMethod=startService", "--StartParams=start",
																							 "--StopMode=jvm",
																							 "--StopClass=com.nortetix.servlet.admin.Daemon",
																							 "--StopMethod=stopService", "--StopParams=stop",
																							 "--LogPath=" + daemonLogsDir.getAbsolutePath(),
																							 "--StdOutput=auto", "--StdError=auto"};
			String[] startCommands =
					new String[] {nortetixTomcatDaemonExe.getAbsolutePath(), "//ES//360Works Jakarta"};

			for (String installCommand : installCommands)
			{
				log.info(installCommand);
			}

			// From here the service is reinstalled at the new location, so the registry value is no longer set back.
			registryRestoreNeeded = false;

			// Need to stop existing service before deleting/reinstalling
			log.log(Level.INFO, "Stopping 360Works Services...");
			try
			{
				ProcessUtils.doShellCommand(stopCommands, null, dir360WorksInternal);
				log.log(Level.INFO, "360Works Service Stopped.");
			}
			catch (Exception e)
			{
				log.log(Level.INFO, "360Works Service could not be stopped, likely because it was not running " +
														"in the first place: " + e.getMessage());
			}

			log.log(Level.INFO, "Deleting 360Works Services...");
			try
			{
				ProcessUtils.doShellCommand(deleteCommands, null, dir360WorksInternal);
				log.log(Level.INFO, "360Works Service Deleted.");
			}
			catch (Exception e)
			{
				log.log(Level.INFO,
								"360Works Service could not be deleted, likely because it was not running in " +
								"the first place: " + e.getMessage());
			}

			log.info("Installing " + nortetixTomcatDaemonExe.getAbsolutePath() + " as a Windows service");
			log.info("About to execute procrun start: " + Arrays.toString(startCommands));
			try
			{
				ProcessUtils.doShellCommand(installCommands, null, dir360WorksInternal);
				ProcessUtils.doShellCommand(startCommands, null, dir360WorksInternal);
			}
			catch (ProcessExecutionException e)
			{
				log.severe("Procrun failed to start service");
				log.severe("ProcessExecutionException: " + e.getMessage());
				log.info("JVM path: " + jvmDLL.getAbsolutePath());
				log.info("JVM exists: " + jvmDLL.exists());
				log.info("Daemon exists: " + nortetixTomcatDaemonExe.exists());
				throw new InstallerAbortException("The NortetixTomcatDaemon could not be loaded with procrun", e);
			}
			catch (CanceledException e)
			{
				throw new InstallerAbortException("User canceled while attempting to install the NortetixTomcatDaemon", e);
			}
		}

		// Make the 360Works directory owned by root
		chown(getDaemonInstallDir(), "root");

		dt.markTime("Get RMI connection to daemon");
		long tryUntil = System.currentTimeMillis() + (20 * 1000);
		while (true)
		{
			try
			{
				// Installation was successful, so get a connection to the daemon
				Registry registry = LocateRegistry.getRegistry("127.0.0.1", Daemon.RMI_PORT);
				RemoteDaemon remote =
						(RemoteDaemon) registry.lookup("com.nortetix.servlet.admin.RemoteDaemon");
				log.info("Daemon was installed and is running and accessible via RMI; version is " +
								 remote.getInfo().version);
				cachedDaemon = remote;
				return;
			}
			catch (Exception rmiException)
			{
				log.info("RMI is not responding yet; will wait one second and try again");
				try
				{
					// Pause one second
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
					throw new InstallerAbortException("User canceled while waiting for RMI connection to daemon", ie);
				}
				if (System.currentTimeMillis() >= tryUntil)
				{
					// RMI call is not working
					log.log(Level.SEVERE, "RMI lookup exception", rmiException);
					throw new InstallerAbortException("The NortetixTomcatDaemon.jar file could not be started, or " +
																							"we cannot communicate with it. Contact 360Works for support at " +
																							"support@vendor.example");
				}
			}
		}
	}

	/**
	 * Linux code path: install a systemd unit that runs NortetixTomcatDaemon under a downloaded JRE 25. Creates the
	 * nortetix user, writes the unit, chowns the 360Works directory to that user, enables + starts via systemctl,
	 * opens the firewall port, and waits for RMI.
	 */
	private void loadTomcatDaemonLinux(@Nullable BigDecimal minVersion, DebugTimer dt, InstallerCallback callback) throws InstallerAbortException
	{
		log.info("loadTomcatDaemon (Linux) with minVersion " + minVersion);

		File dir360Works = getDaemonInstallDir();
		File dir360WorksInternal = new File(dir360Works, "JakartaInternal");

		// Reuse the cached daemon when it is recent enough and runs from this directory
		if (cachedDaemon != null)
		{
			if (minVersion == null) return;
			try
			{
				final DaemonInfo info = cachedDaemon.getInfo();
				if (info.startupError == null && minVersion.compareTo(info.version) <= 0)
				{
					// Also verify that the running daemon is operating on the expected directory;
					// otherwise force a reinstall
					if (info.dir360Works == null || info.dir360Works.equals(getDaemonInstallDir()))
					{
						log.info("Existing Linux daemon is up-to-date; returning");
						return;
					}
					log.info("Linux daemon dir360Works (" + info.dir360Works + ") does not match installer " +
									 "target (" + getDaemonInstallDir() + "); will reinstall daemon");
					cachedDaemon = null;
				}
			}
			catch (RemoteException re)
			{
				log.log(Level.WARNING, "Error getting Linux daemon version; will proceed with reinstall", re);
			}
		}

		// Look for a daemon that is already running
		RemoteDaemon daemon = null;
		try
		{
			final Registry registry = LocateRegistry.getRegistry("127.0.0.1", Daemon.RMI_PORT);
			daemon = (RemoteDaemon) registry.lookup("com.nortetix.servlet.admin.RemoteDaemon");
			log.info("Found existing Linux daemon with version " + daemon.getInfo().version);
		}
		catch (Exception e)
		{
			log.log(Level.INFO, "Could not load Linux daemon via RMI: " + e);
		}

		try
		{
			if (minVersion == null)
			{
				if (daemon != null && daemon.getInfo().startupError == null)
				{
					cachedDaemon = daemon;
					return;
				}
				throw new InstallerAbortException("Daemon is not running");
			}

			if (daemon != null)
			{
				final DaemonInfo info = daemon.getInfo();
				if (info.startupError == null && minVersion.compareTo(info.version) <= 0)
				{
					// Also require that the daemon's dir360Works points at the install directory the new
					// installer is targeting; otherwise this daemon would serve from a stale location
					if (info.dir360Works == null || info.dir360Works.equals(getDaemonInstallDir()))
					{
						log.info("Linux daemon version meets minimum requirement; returning");
						cachedDaemon = daemon;
						return;
					}
					log.info("Linux daemon dir360Works (" + info.dir360Works + ") does not match installer " +
									 "target (" + getDaemonInstallDir() + "); will reinstall daemon");
				}
			}
		}
		catch (RemoteException re)
		{
			log.log(Level.WARNING, "Linux daemon is running but could not communicate; will reinstall", re);
		}

		updateStatus(getInstallerResourceBundle().getString("installer.installingTomcatDaemon"), callback);

		dt.markTime("Remove old Linux daemon");
		removeDaemonAndAdminApplication(daemon, false, dt);

		dt.markTime("Check Tomcat 11 ports are free");
		ensureTomcat11PortsFree();

		try
		{
			IOUtils.ensureDirectoryIsReady(dir360WorksInternal);
			File daemonLogsDir = new File(dir360WorksInternal, "Logs");
			if (!daemonLogsDir.exists() && !daemonLogsDir.mkdirs())
			{
				throw new InstallerAbortException("Could not create logs directory at " + daemonLogsDir);
			}
		}
		catch (IOException e)
		{
			throw new InstallerAbortException("Could not create JakartaInternal directory: " + e.getMessage(), e);
		}

		dt.markTime("Copy daemon.jar (Linux)");
		try
		{
			log.info("Copying NortetixTomcatDaemon.jar");
			copyResourceNamed("/NortetixTomcatDaemon.jar", dir360WorksInternal);
		}
		catch (IOException e)
		{
			throw new InstallerAbortException("A necessary file (NortetixTomcatDaemon.jar) could not be copied to " +
																					dir360WorksInternal + ": " + e.getMessage(), e);
		}

		dt.markTime("Download JRE 25 (Linux)");
		callback.updateStatus("Downloading JRE 25...");
		String osArch = System.getProperty("os.arch");
		String jreUrlStr;
		if ("aarch64".equals(osArch)) jreUrlStr = "https://downloads.vendor.example/jre/lin/aarch64/jre-25.0.2_10.zip";
		else jreUrlStr = "https://downloads.vendor.example/jre/lin/x86_64/jre-25.0.2_10.zip";
		File jreDestDir = new File(dir360WorksInternal, "jre-25");
		try
		{
			downloadJreIfNecessary(new URL(jreUrlStr), jreDestDir);
		}
		catch (IOException e)
		{
			// downloadJreIfNecessary keeps an existing JRE when offline; if it throws, there is no JRE.
			throw new InstallerAbortException("JRE 25 could not be downloaded: " + e.getMessage(), e);
		}

		// Permissions on the jre files

		try
		{
			Set<PosixFilePermission> execPerms = PosixFilePermissions.fromString("rwxr-xr-x");
			try (Stream<Path> binFiles = Files.walk(new File(jreDestDir, "bin").toPath()))
			{
				binFiles.forEach(p -> {
					try
					{
						Files.setPosixFilePermissions(p, execPerms);
					}
					catch (IOException e)
					{
						// Ignore
					}
				});
			}
			Path jspawnhelper = new File(jreDestDir, "lib/jspawnhelper").toPath();
			if (Files.exists(jspawnhelper)) Files.setPosixFilePermissions(jspawnhelper, execPerms);
		}
		catch (IOException e)
		{
			// Not fatal, but flag it
			log.log(Level.WARNING, "Could not set permissions on JRE executables; service may not start", e);
		}

		// Create the nortetix system user when missing.

		try
		{
			ProcessUtils.doShellCommand(new String[] {"id", LINUX_SERVICE_USER}, null, null);
			log.info("nortetix user already exists");
		}
		catch (ProcessExecutionException | CanceledException e)
		{
			log.info("Creating nortetix system user");
			try
			{
				ProcessUtils.doShellCommand(new String[] {
						"useradd", "-r", "-s", "/sbin/nologin", "-d", dir360Works.getAbsolutePath(), LINUX_SERVICE_USER
				}, null, null);
			}
			catch (ProcessExecutionException | CanceledException ue)
			{
				log.log(Level.WARNING, "Could not create nortetix user; service may not start correctly", ue);
			}
		}

		// Add nortetix to fmsadmin group

		try
		{
			ProcessUtils.doShellCommand(new String[] {"usermod", "-a", "-G", "fmsadmin", LINUX_SERVICE_USER}, null, null);
			log.info("Added " + LINUX_SERVICE_USER + " to fmsadmin group");
		}
		catch (ProcessExecutionException | CanceledException e)
		{
			log.log(Level.WARNING, "Could not add nortetix to fmsadmin group; nginx proxy configuration may not " +
																"work", e);
		}

		// Let the fmsadmin group write the FileMaker Server nginx configuration

		File nginxConf = new File("/opt/FileMaker/FileMaker Server/NginxServer/conf/fms_nginx.conf");
		if (nginxConf.exists())
		{
			try
			{
				ProcessUtils.doShellCommand(new String[] {"/bin/chmod", "g+w", nginxConf.getParentFile()
						.getAbsolutePath()}, null, null);
				ProcessUtils.doShellCommand(new String[] {"/bin/chmod", "g+w", nginxConf.getAbsolutePath()}, null, null);
				log.info("Set group write permission on nginx conf directory and fms_nginx.conf");
			}
			catch (ProcessExecutionException | CanceledException e)
			{
				log.log(Level.WARNING, "Could not set nginx config permissions; proxy configuration may not " +
																	"work", e);
			}
		}

		// Service file

		File javaBinary = new File(jreDestDir, "bin/java");
		String resource = "/com/nortetix/servlet/installer/TomcatDaemonLinux.txt";
		File unitFile = new File("/etc/systemd/system/360works-jakarta.service");
		try
		{
			InputStream input = this.getClass().getResourceAsStream(resource);
			if (input == null) throw new FileNotFoundException("Could not locate resource " + resource);
			Writer output = new OutputStreamWriter(Files.newOutputStream(unitFile.toPath()), StandardCharsets.UTF_8);
			try
			{
				String contents = IOUtils.inputStreamAsString(input);
				contents = String.format(contents,
																 javaBinary.getAbsolutePath(),
																 dir360Works.getAbsolutePath(),
																 new File(dir360WorksInternal, "NortetixTomcatDaemon.jar").getAbsolutePath(),
																 new File(dir360WorksInternal, "Logs/stdoutNortetixTomcatDaemonJakarta").getAbsolutePath(),
																 new File(dir360WorksInternal, "Logs/stderrNortetixTomcatDaemonJakarta").getAbsolutePath());
				output.write(contents);
			}
			finally
			{
				input.close();
				output.close();
			}
		}
		catch (IOException e)
		{
			throw new InstallerAbortException("A necessary file (" + resource + ") could not be written to " +
																					unitFile + ": " + e.getMessage(), e);
		}

		// The service runs as the nortetix user, so it owns the 360Works directory

		chown(dir360Works, LINUX_SERVICE_USER);

		// Enable + start

		try
		{
			ProcessUtils.doShellCommand(new String[] {"systemctl", "daemon-reload"}, null, null);
			ProcessUtils.doShellCommand(new String[] {"systemctl", "enable", "360works-jakarta"}, null, null);
			ProcessUtils.doShellCommand(new String[] {"systemctl", "start", "360works-jakarta"}, null, null);
		}
		catch (ProcessExecutionException | CanceledException e)
		{
			throw new InstallerAbortException("Could not start 360works-jakarta service: " + e.getMessage(), e);
		}

		// Add a firewall rule for 42524 if a supported firewall is active; not fatal if it fails

		boolean firewallConfigured = false;
		try
		{
			// ufw
			byte[] ufwStatusBytes = ProcessUtils.doShellCommand(new String[] {"ufw", "status"}, null, null);
			boolean isUfwEnabled = ufwStatusBytes != null && !new String(ufwStatusBytes, StandardCharsets.UTF_8).contains("inactive");
			if (isUfwEnabled)
			{
				ProcessUtils.doShellCommand(new String[] {"ufw", "allow", TOMCAT11_HTTP_PORT + "/tcp"}, null, null);
				log.log(Level.INFO, "Added ufw rule for port " + TOMCAT11_HTTP_PORT);
				firewallConfigured = true;
			}
		}
		catch (ProcessExecutionException | CanceledException e)
		{
			log.log(Level.WARNING, "Could not configure ufw; will try nft", e);
		}
		// nftables
		if (!firewallConfigured)
		{
			try
			{
				byte[] nftRulesetBytes = ProcessUtils.doShellCommand(new String[] {"nft", "list", "ruleset"}, null, null);
				boolean isNftEnabled = nftRulesetBytes != null && new String(nftRulesetBytes, StandardCharsets.UTF_8).contains("firewalld");
				if (isNftEnabled)
				{
					ProcessUtils.doShellCommand(new String[] {"/bin/bash", "-c", "nft add rule inet firewalld" +
																																				" filter_IN_public_allow tcp dport " + TOMCAT11_HTTP_PORT +
																																				" accept;nft " +
																																				"list ruleset > /etc/nftables.conf;systemctl restart nftables"}, null, null);
					log.log(Level.INFO, "Added nft rule for port " + TOMCAT11_HTTP_PORT);
					firewallConfigured = true;
				}
			}
			catch (ProcessExecutionException | CanceledException e)
			{
				log.log(Level.WARNING, "Could not configure nft; will try iptables", e);
			}
		}
		// iptables as fallback
		if (!firewallConfigured)
		{
			try
			{
				ProcessUtils.doShellCommand(new String[] {"iptables", "-I", "INPUT", "-p", "tcp", "-m", "tcp",
																									"--dport", TOMCAT11_HTTP_PORT + "", "-j", "ACCEPT"}, null, null);
				log.log(Level.INFO, "Added iptables rule for port " + TOMCAT11_HTTP_PORT);
			}
			catch (ProcessExecutionException | CanceledException e)
			{
				callback.showWarningMessage("Firewall could not be configured; access via reverse proxy " +
																		"instead of direct port " + TOMCAT11_HTTP_PORT);
				log.log(Level.WARNING, "Firewall could not be configured for port " + TOMCAT11_HTTP_PORT, e);
			}
		}

		// Connect to the daemon over RMI

		dt.markTime("Get RMI connection to Linux daemon");
		long tryUntil = System.currentTimeMillis() + (20 * 1000);
		while (true)
		{
			try
			{
				final Registry registry = LocateRegistry.getRegistry("127.0.0.1", Daemon.RMI_PORT);
				final RemoteDaemon remote = (RemoteDaemon) registry.lookup("com.nortetix.servlet.admin.RemoteDaemon");
				log.info("Linux daemon is running and accessible via RMI; version is " + remote.getInfo().version);

				cachedDaemon = remote;

				// Tell the daemon which 360Works directory to use
				try
				{
					remote.setDir360Works(getDaemonInstallDir());
					log.info("Set daemon dir360Works to " + getDaemonInstallDir());
				}
				catch (RemoteException rex)
				{
					log.log(Level.WARNING, "Could not set dir360Works on daemon; it may use its default " +
																		"directory", rex);
				}

				return;
			}
			catch (Exception rmiException)
			{
				// Still probably starting up; wait and retry
				log.info("RMI is not responding yet; waiting...");
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
					throw new InstallerAbortException("User canceled while waiting for RMI connection to " +
																							"daemon", ie);
				}
				if (System.currentTimeMillis() >= tryUntil)
				{
					log.log(Level.SEVERE, "RMI lookup exception", rmiException);
					throw new InstallerAbortException("The NortetixTomcatDaemon.jar file could not be started, or " +
																							"we cannot communicate with it. Contact 360Works for support at " +
																							"support@vendor.example");
				}
			}
		}
	}

	/**
	 * Download the JRE zip and extract it into javaDestDir, but only if the download is newer than javaDestDir. When
	 * there is no connection, an existing javaDestDir is kept.
	 */

	static void downloadJreIfNecessary(URL jreDownloadURL, File javaDestDir) throws IOException
	{
		log.info("Checking whether JRE download is needed from " + jreDownloadURL);

		// first check if the resource can be reached, with a short connect timeout in case there is no internet connection
		try
		{
			HttpURLConnection netChecker = (HttpURLConnection) jreDownloadURL.openConnection();
			netChecker.setRequestMethod("HEAD");
			netChecker.setConnectTimeout(1000);
			netChecker.getResponseCode();
			log.info("Able to establish a connection to download the JRE. Status code for HEAD request was " +
							 netChecker.getResponseCode());
		}
		catch (IOException t)
		{
			if (!javaDestDir.exists())
			{
				String msg =
						"HEAD request to JRE timed out, indicating no internet connection, but no existing " +
						"java directory was found for offline installation.";
				throw new IOException(msg, t);
			}

			log.log(Level.INFO,
							"Not able to establish a connection to download the JRE, but an existing java " +
							"directory was found, so we will use that and assume it's up to date", t);
			return;
		}

		HttpURLConnection urlConnection = (HttpURLConnection) jreDownloadURL.openConnection();

		// javaDestDir might already exist; if so, add If-Modified-Since request property,
		// so that the JRE is only fetched again if it is newer

		if (javaDestDir.exists())
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			log.info("Last modified date of " + javaDestDir.getCanonicalPath() + " is " +
							 dateFormat.format(new Date(javaDestDir.lastModified())));
			urlConnection.setRequestProperty("If-Modified-Since", dateFormat.format(new Date(javaDestDir.lastModified())));
		}
		else IOUtils.ensureDirectoryIsReady(javaDestDir);

		// Extract java:
		// - If the local copy matched, a 304 will be returned,
		// - Otherwise, remove what was currently there and extract the new one.

		try (ZipInputStream in = new ZipInputStream(urlConnection.getInputStream()))
		{
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				log.info("Local JRE at " + javaDestDir.getCanonicalPath() + " already exists and is up-to-date" +
								 " with download URL " + jreDownloadURL);
			}
			else
			{
				IOUtils.deleteRecursive(javaDestDir);
				log.info(
						"Downloading JRE from " + jreDownloadURL + " to local directory " + javaDestDir.getCanonicalPath() + "...");
				new ZipExtractor().extractZip(in, javaDestDir, true);
				log.info("JRE Download finished");
			}
		}
	}

	private void removeDaemonAndAdminApplication(
			@Nullable RemoteDaemon existingDaemon, boolean removeAdminApplication, DebugTimer dt)
			throws InstallerAbortException
	{
		try
		{
			// Stop the existing daemon
			if (existingDaemon != null)
			{
				dt.markTime("Calling shutdown() on existing daemon");
				existingDaemon.shutdown();
			}
		}
		catch (Throwable t)
		{
			// We will try to forcefully stop the daemon and delete the files in the step below
			log.log(Level.WARNING, "Could not stop existing daemon before deleting; will proceed anyway");
		}

		File dir360WorksInternal = new File(getDaemonInstallDir(), "JakartaInternal");
		if (Platform.isMac())
		{
			dt.markTime("Calling launchctl stop com.nortetix.TomcatDaemonJakarta");
			File tomcatDaemonPlist = new File("/Library/LaunchDaemons/com.nortetix.TomcatDaemonJakarta.plist");
			if (tomcatDaemonPlist.exists())
			{
				try
				{
					try
					{
						byte[] b = ProcessUtils.doShellCommand(
								new String[] {"/bin/launchctl", "stop", "com.nortetix.TomcatDaemonJakarta"}, null,
								null);
						log.info("Stopped launchctl; result: " + new String(b, StandardCharsets.UTF_8));
					}
					catch (ProcessExecutionException pee)
					{
						// Do nothing, the daemon might already be stopped
						log.info("Did not stop com.nortetix.TomcatDaemonJakarta; it is probably already " +
										 "stopped: " + pee.getMessage());
					}

					dt.markTime("Calling launchctl unload com.nortetix.TomcatDaemonJakarta");
					try
					{
						byte[] b = ProcessUtils
								.doShellCommand(new String[] {"/bin/launchctl", "unload", tomcatDaemonPlist.getAbsolutePath()},
																null, null);
						log.info("Unloaded launchctl; result: " + new String(b, StandardCharsets.UTF_8));
					}
					catch (ProcessExecutionException pee)
					{
						// Do nothing, the daemon might already be stopped
						log.info("Did not unload " + tomcatDaemonPlist.getAbsolutePath() +
										 "; it is probably already stopped: " + pee.getMessage());
					}

					if (!tomcatDaemonPlist.delete())
					{
						log.info("Launchctl plist at " + tomcatDaemonPlist + " could not be deleted.");
					}
				}
				catch (CanceledException ce)
				{
					throw new InstallerAbortException(
							"User canceled installation while waiting for Tomcat daemon to stop and start", ce);
				}
			}
		}
		else if (Platform.isWin())
		{
			dt.markTime("Calling NortetixTomcatDaemon.exe to delete service");
			File daemonExe = new File(dir360WorksInternal, "NortetixTomcatDaemon.exe");
			if (daemonExe.exists())
			{
				try
				{
					ProcessUtils.doShellCommand(new String[] {daemonExe.getAbsolutePath(), "//DS//360Works Jakarta"},
																			null, dir360WorksInternal);
				}
				catch (Exception e)
				{
					log.log(Level.INFO, "The 360Works Windows service could not be removed by the installer: " +
															 e.getMessage(), e);
				}
			}
		}
		else if (Platform.isLin())
		{
			// Linux: stop + disable the systemd unit, then remove it. These can fail if
			// the service was not running.
			final File unitFile = new File("/etc/systemd/system/360works-jakarta.service");
			if (unitFile.exists())
			{
				try
				{
					ProcessUtils.doShellCommand(new String[] {"systemctl", "stop", "360works-jakarta"}, null, null);
				}
				catch (Exception e)
				{
					log.log(Level.INFO, "Could not stop 360works-jakarta; may not have been running: " +
															 e.getMessage());
				}
				try
				{
					ProcessUtils.doShellCommand(new String[] {"systemctl", "disable", "360works-jakarta"}, null, null);
				}
				catch (Exception e)
				{
					log.log(Level.INFO, "Could not disable 360works-jakarta: " + e.getMessage());
				}
				if (!unitFile.delete())
				{
					log.info("systemd unit file at " + unitFile + " could not be deleted.");
				}
				try
				{
					ProcessUtils.doShellCommand(new String[] {"systemctl", "daemon-reload"}, null, null);
				}
				catch (Exception e)
				{
					log.log(Level.INFO, "Could not reload systemd daemon: " + e.getMessage());
				}
			}
		}

		if (removeAdminApplication)
		{
			dt.markTime("Removing admin application and NortetixTomcatDaemon files");
			try
			{
				Files.delete(new File(dir360WorksInternal, "NortetixTomcatDaemon.jar").toPath());
				// The service wrapper exists on Windows only, and the admin jar on Mac and Windows.
				Files.deleteIfExists(new File(dir360WorksInternal, "NortetixTomcatDaemon.exe").toPath());
				Files.deleteIfExists(new File(dir360WorksInternal, "NortetixTomcatAdmin.jar").toPath());
				if (Platform.isMac())
				{
					IOUtils.deleteRecursive(new File("/Applications/360Works Admin Jakarta.app"));
					IOUtils.deleteRecursive(new File(getDaemonInstallDir(), "360Works Admin Jakarta.app"));
				}
				else
				{
					IOUtils.deleteRecursive(new File(getDaemonInstallDir(), "360Works Admin Jakarta.bat"));
				}
			}
			catch (IOException e)
			{
				throw new InstallerAbortException("Could not delete old 360Works Admin.app: " + e.getMessage(), e);
			}
		}
	}

	private File copyResourceNamed(String resource, File destination) throws IOException
	{
		InputStream input;
		// For debugging purposes, NortetixTomcatAdmin.jar, NortetixTomcatDaemon.jar and NortetixTomcatDaemon.exe are loaded
		// from the build output directories instead of the installer's resources.
		if (debugMode && "/NortetixTomcatAdmin.jar".equals(resource))
		{
			input = Files.newInputStream(Paths.get("../../NortetixTomcatAdmin_jar/NortetixTomcatAdmin.jar"));
		}
		else if (debugMode && "/NortetixTomcatDaemon.jar".equals(resource))
		{
			input = Files.newInputStream(Paths.get("../../NortetixTomcatDaemon_jar/NortetixTomcatDaemon.jar"));
		}
		else if (debugMode && "/NortetixTomcatDaemon.exe".equals(resource))
		{
			input = Files.newInputStream(Paths.get("../../../../../NortetixLib/NortetixTomcatDaemon/NortetixTomcatDaemon.exe"));
		}
		else
		{
			input = getClass().getResourceAsStream(resource);
		}

		if (input == null)
		{
			throw new FileNotFoundException("Could not locate resource " + resource);
		}

		if (destination.isDirectory())
		{
			String filename = new File(resource).getName();
			destination = new File(destination, filename);
		}

		FileOutputStream output = new FileOutputStream(destination);
		try
		{
			IOUtils.writeInputToOutput(input, output, 8192); // Parameter == file buffer size
		}
		finally
		{
			input.close();
			output.close();
		}
		return destination;
	}

	/**
	 * Change ownership of a file or folder recursively on Mac or Linux; does nothing on Windows.
	 */
	protected void chown(File whichFile, String newOwner)
	{
		if (Platform.isMac() || Platform.isLin())
		{
			try
			{
				String[] args = {"chown", "-R", newOwner, whichFile.getAbsolutePath()};
				ProcessUtils.doShellCommand(args, null, null);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Checks for any whitespace characters including blank space
	 */
	private boolean checkForWhitespace(String fileName)
	{
		for (int i = 0; i < fileName.length(); i++)
		{
			if (Character.isWhitespace(fileName.charAt(i)))
			{
				return true;
			}
		}
		return false;
	}
	// endregion
}
