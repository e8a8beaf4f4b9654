package com.nortetix.servlet.admin;

import com.nortetix.data.Credentials;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.ThreadUtil;
import com.nortetix.tomcat.TomcatAPI;
import com.nortetix.tomcat.TomcatStoppedException;
import com.nortetix.xml.DomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Manages a Tomcat on this machine. It reads its configuration, installs wars into webappsDir,
 * talks to the manager API on localhost, and starts or stops the server with the platform's own
 * commands.
 */
public class LocalTomcat implements RemoteDaemon {
	private static final Logger
			log = Logger.getLogger(LocalTomcat.class.getName());
	private static final String
			LINUX_SERVICE_NAME = "tomcat9";
	
	private final File dir360Works;
	private final int tomcatPort;
	private final File tomcatHomeDir;
	private final File tomcatConfigDir;
	private final File webappsDir;
	private final String hostname;
	private final File tomcatBinDir;
	private final File nginxConfigFile;
	
	private final TomcatAPI tomcatAPI;
	
	public LocalTomcat(File dir360Works, String hostname,
			int tomcatPort, File tomcatHomeDir, File tomcatConfigDir,
			File webappsDir, Credentials tomcatAdmin) {
		super();
		this.dir360Works = dir360Works;
		this.tomcatPort = tomcatPort;
		this.tomcatHomeDir = tomcatHomeDir;
		this.tomcatConfigDir = tomcatConfigDir;
		this.webappsDir = webappsDir;
		this.hostname = hostname;
		// Without bin under the given home, the packaged tomcat9 layout is used. Only the mac and
		// windows commands use this directory.
		File maybeBinDir = new File(this.tomcatHomeDir, "bin");
		if (maybeBinDir.exists())
			this.tomcatBinDir = maybeBinDir;
		else
			this.tomcatBinDir = new File("/usr/share/tomcat9/bin");
		// Null means this machine has no FileMaker Server nginx config. addWebServerProxy then
		// changes nothing and returns false.
		nginxConfigFile = Optional
				.of(new File("/opt/FileMaker/FileMaker Server/NginxServer/conf/fms_nginx.conf"))
				.filter(File::exists)
				.orElse(null);
		try {
			// The manager API is always reached on localhost at the HTTP connector port, whatever
			// hostname is set.
			tomcatAPI = new TomcatAPI(new URL("http://localhost:" + tomcatPort), tomcatAdmin);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads the config dir of the tomcat directory for credentials for
	 * the tomcat admin user.
	 * also ensures that it has a proper tomcat-users.xml with a manager-script
	 * role and a user with that role, writing tomcat-users.xml and restarting
	 * tomcat if it needed changes.
	 * @param tomcatHomeDir the CATALINA_HOME directory
	 * @param hostname from the deployer, the name of the primary virtual host
	 * that we should use.
	 */
	@NotNull
	public static LocalTomcat fromTomcatConfigDir(File tomcatHomeDir, String hostname) {
		if (!tomcatHomeDir.exists())
			throw new IllegalArgumentException("There is no directory at "
					+ tomcatHomeDir.getAbsolutePath());
		// conf under CATALINA_HOME is preferred. The packaged tomcat9 conf is the fallback, and
		// having neither is an IllegalArgumentException.
		File tomcatConfigDir
				= Optional.of(new File(tomcatHomeDir, "conf"))
				.filter(File::exists)
				.or(
						() -> Optional
								.of(new File("/var/lib/tomcat9/conf"))
								.filter(File::exists)
				)
				.orElseThrow(() -> new IllegalArgumentException(
						"Couldn't find config directory inside tomcat directory at "
								+ tomcatHomeDir.getAbsolutePath()));
		LocalTomcat result = null;
		try {
			var xpath = XPathFactory.newInstance().newXPath();
			// the hostname is passed to the XPath expressions as $hostname
			xpath.setXPathVariableResolver(variableName -> String.valueOf(hostname));
			
			// stage 1: parse tomcat_users.xml and check for manager credentials.
			// if there are not proper manager credentials, create new ones
			// and write tomcat_users.xml.
			File tomcatUsersFile = new File(tomcatConfigDir, "tomcat-users.xml");
			Document tomcatUsers = DomUtils.parse(tomcatUsersFile, UTF_8);
			boolean didModify = false;
			Element usersElement = tomcatUsers.getDocumentElement(); // alias
			
			// The path is relative to the root users element, so only its direct children are
			// matched.
			Element role = (Element) xpath
					.compile("role[@rolename='manager-script']")
					.evaluate(usersElement, XPathConstants.NODE);
			if (role == null) {
				role = tomcatUsers.createElement("role");
				role.setAttribute("rolename", "manager-script");
				usersElement.appendChild(role);
				didModify = true;
			}
			
			// from here, "user" will refer to the user element we're using for mirrorsync speaking to tomcat,
			// or a maybe-newly-created element we will have added to the users document.
			Element user = (Element) xpath
					.compile("user[@username='mirrorsync']")
					.evaluate(usersElement, XPathConstants.NODE);
			if (user == null) {
				user = tomcatUsers.createElement("user");
				user.setAttribute("username", "mirrorsync");
				// The random password lives only in tomcat-users.xml. Each call reads it back from
				// there, so nothing else has to store it.
				user.setAttribute("password", UUID.randomUUID().toString());
				user.setAttribute("roles", "manager-script");
				usersElement.appendChild(user);
				didModify = true;
			}
			// if mirrorsync already existed, ensure that it has the proper role
			// (we still may have to write out the tomcat_users.xml and restart tomcat)
			else if (!user.getAttribute("roles").contains("manager-script")) {
				user.setAttribute("roles", "manager-script"
						+ (user.getAttribute("roles").isEmpty()
						? ""
						: ("," + user.getAttribute("roles"))));
				didModify = true;
			} // end else if (!user.getAttribute("roles").contains("manager-script"))
			var tomcatAdmin = new Credentials("mirrorsync", user.getAttribute("password"));
			
			if (didModify)
				log.info("Modified the tomcat_users.xml file, will need to restart tomcat.");
			
			boolean needsSysCtlReload = false;
			// Any sandbox change is folded into didModify as well, so Tomcat is restarted under
			// the new unit settings. Only Linux runs Tomcat under systemd.
			if (Platform.isLin() && LocalTomcat.disableFuckingGoddamnUbuntuSandboxYouBastards()) {
				log.info("disabled ubuntu service unit protections, marking didModify and needsSysCtlReload to true");
				didModify = true;
				needsSysCtlReload = true;
			}
			
			// now: read server.xml for the port and the root directory (appBase) of all the applications.
			Optional<File> dir360Works = readDir360Works(tomcatConfigDir);
			File serverConfigFile = new File(tomcatConfigDir, "server.xml");
			Document serverConfig = DomUtils.parse(serverConfigFile, UTF_8);
			
			Object service = xpath
					.compile("/Server/Service[@name='Catalina']")
					.evaluate(serverConfig, XPathConstants.NODE);
			
			// Only the first HTTP/1.1 connector counts. With none, evaluate yields an empty string
			// and parseInt throws NumberFormatException, which the catch below does not handle.
			int tomcatPort = Integer.parseInt((String.valueOf(xpath
					.compile("Connector[@protocol='HTTP/1.1']/@port")
					.evaluate(service))));
			
			Object engine = Optional.ofNullable(xpath
							.compile("Engine[descendant::Host[@name=$hostname]]")
							.evaluate(service, XPathConstants.NODE))
					.orElse(xpath
							.compile("Engine")
							.evaluate(service, XPathConstants.NODE));
			
			Object host = Optional.ofNullable(xpath
							.compile("Host[@name=$hostname]")
							.evaluate(engine, XPathConstants.NODE))
					.orElse(xpath
							.compile("Host")
							.evaluate(engine, XPathConstants.NODE));
			
			String appBase = xpath.compile("@appBase").evaluate(host);
			File webappsDir = new File(appBase).isAbsolute()
					? new File(appBase)
					: Optional.of(new File(tomcatHomeDir, appBase))
					.filter(File::exists)
					.orElse(new File("/var/lib/tomcat9", appBase));
			
			result = new LocalTomcat(
					dir360Works.orElse(null),
					hostname,
					tomcatPort,
					tomcatHomeDir,
					tomcatConfigDir,
					webappsDir,
					tomcatAdmin);
			
			File contextsDir = new File(tomcatConfigDir, "Catalina/localhost");
			try {
				IOUtils.chmod(contextsDir, "g+w", false);
			} catch (ProcessExecutionException e) {
				log.log(Level.WARNING, "Could not set group write permissions on "
						+ contextsDir.getAbsolutePath() + ". This is non-fatal error,"
								+ " but may result in context.xml files not being copied"
								+ " into the Tomcat conf directory.", e);
			}
			
			log.info("didModify: " + didModify + ". needsSysctlReload: " + needsSysCtlReload);
			// since we may want to restart anyway, no need to set needsSysCtlReload to false,
			// simpler just to do this as its own step, then one round of stopping/starting tomcat.
			if (needsSysCtlReload) {
				log.info("Need to reload systemd daemon to disable Ubuntu security sandboxing");
				String[] cmds = new String[] {
						"systemctl",
						"daemon-reload"};
				try {
					byte[] bytes = ProcessUtils.doShellCommand(cmds, null, null);
					log.info("systemctl daemon-reload successful: "
							+ new String(bytes, UTF_8));
					
					// let services get back up before moving on
					ThreadUtil.sleepProduction(3000);
				}
				catch (ProcessExecutionException | CanceledException | InterruptedException e) {
					throw new IOException("could not call systemctl daemon-reload; permissions are broken.", e);
				} //end catch (ProcessExecutionException | CanceledException | InterruptedException e)
			} // end if (needsSysCtlReload)
			if (didModify) {
				log.info("didModify is true, so we need to write out tomcat_users.xml and maybe reload the daemon");
				// The whole document is serialised again, also when only the sandbox changed.
				try (var output = Files.newOutputStream(tomcatUsersFile.toPath());
				     var writer = new OutputStreamWriter(output, UTF_8)) {
					writer.write(DomUtils.dumpXml(tomcatUsers.getDocumentElement()));
				}
				// Only a running Tomcat is restarted. A stopped one reads the new users file on
				// its next start.
				if (result.isTomcatRunning()) {
					log.info("Tomcat is running, stopping it");
					result.stopTomcat();
					try {
						result.startTomcat();
					}
					catch (ApplicationException e) {
						log.log(Level.WARNING,
								"Stopped Tomcat successfully, but couldn't start it back up."
										+ " This will be reported to the upper layer when startTomcat() is called.",
								e);
					}
				} // end if (result.isTomcatRunning())
			} // end if (didModify)
		} catch (SAXParseException | XPathExpressionException | IOException e) {
			throw new RuntimeException(e);
		}
		
		return result;
	} // end fromTomcatConfigDir(File tomcatHomeDir, String hostname)
	
	/**
	 * Writes the location of the directory holding 360Works plugins
	 * into the 'catalina.properties' file, restarting Tomcat if it
	 * is running and the file changed.
	 */
	@Override
	public void setDir360Works(File dir360Works) throws RemoteException {
		File propertiesFile = new File(tomcatConfigDir, "catalina.properties");
		if (propertiesFile.exists()) {
			try {
				String originalProperties = IOUtils.fileAsString(propertiesFile);
				// Only the section between the two marker lines is replaced. Comparing the result
				// with the original keeps an unchanged file from being rewritten and Tomcat from
				// being restarted.
				String modifiedProperties = StringUtils.insertSection(originalProperties,
						"\n# Start 360Works modifications\n",
						"\n# End 360Works modifications\n",
						"360directory=" + dir360Works.getAbsolutePath().replace(File.separatorChar, '/'));
				
				// only write and restart the server when something changed.
				if (!modifiedProperties.equals(originalProperties)) {
					try (Writer writer = new FileWriter(propertiesFile, UTF_8)) {
						writer.write(modifiedProperties);
					}
					if (this.isTomcatRunning()) {
						stopTomcat();
						try {
							startTomcat();
						}
						catch (ApplicationException e) {
							log.log(Level.WARNING,
									"Stopped Tomcat successfully, but couldn't start it back up."
											+ " This will be reported to the upper layer when startTomcat() is called.",
									e);
						}
					}
				} // end if (!modifiedProperties.equals(originalProperties))
			} // end try { get original properties, modify them, write to file, restart }
			catch (IOException e) {
				throw new RemoteException("Could not set 360Works directory to "
						+ dir360Works.getAbsolutePath(), e);
			}
		} // end if (propertiesFile.exists())
	} // end setDir360Works(...)
	
	public static Optional<File> readDir360Works(File tomcatConfigDir) throws IOException {
		File propertiesFile = new File(tomcatConfigDir, "catalina.properties");
		if (propertiesFile.exists()) {
			String originalProperties = IOUtils.fileAsString(propertiesFile);
			// The leading "\n" is required, so a 360directory line at the very start of the file
			// is not found. setDir360Works always writes it after its marker line. The value runs
			// up to the next newline.
			return StringUtils
					.textBetween(originalProperties, "\n360directory=", "\n")
					.map(File::new);
		} // end if (propertiesFile.exists())
		else
			return Optional.empty();
	} // end readDir360Works(...)
	
	/**
	 * Disables the Ubuntu systemd sandboxing of the tomcat9 service,
	 * by writing an override.conf file or, failing that, by editing
	 * the tomcat9.service unit file.
	 *
	 * @return true if any changes were made to the protections,
	 * so that systemd needs to reload them.
	 * @throws IOException if the tomcat9.service unit file could not
	 * be read or written.
	 */
	private static boolean disableFuckingGoddamnUbuntuSandboxYouBastards() throws IOException
	{
		// Create the override directory if it doesn't exist.
		File overrideDir = new File("/etc/systemd/system/tomcat9.service.d");
		// If the override directory cannot be created, the unit file itself is edited instead.
		if (!overrideDir.exists() && !overrideDir.mkdirs()) {
			log.log(Level.WARNING,
					"We were unable to create an /etc/systemd/system/tomcat9.service.d directory, attempting to change the tomcat9.service file instead of creating an override.conf file.");
			return LocalTomcat.oldDFGUSYB();
		}
		
		try {
			// Path to the override file.
			File overrideFile = new File(overrideDir, "override.conf");
			
			// Desired override content.
			String content = "[Service]\nProtectSystem=false\nPrivateTmp=false\nReadWritePaths=";
			
			// Check if the file exists and its content is identical to what we intend to write.
			if (overrideFile.exists() && content.equals(IOUtils
					.fileAsString(overrideFile))) {
				log.info(overrideFile.getAbsolutePath() + " already disables the Ubuntu sandbox; leaving it unchanged.");
				// Indicate that no changes were needed.
				return false;
			}
			
			// If we reach here, either the file doesn't exist or the content differs, so we need to write the file.
			log.info("Disabling the Ubuntu sandbox for Tomcat 9 by writing " + overrideFile.getAbsolutePath());
			try (var writer = new FileWriter(overrideFile, UTF_8)) {
				writer.write(content);
			}
			// Indicate that we made changes.
			return true;
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Unable to create override file or write to it.", e);
			return oldDFGUSYB(); // Proceed to the older method even if there was an error.
		}
	}
	
	private static boolean oldDFGUSYB() throws IOException
	{
		// This path is the link systemd creates in multi-user.target.wants. FileWriter writes
		// through the link to the unit file it points at.
		File sandboxConfigFile = new File("/etc/systemd/system/multi-user.target.wants/tomcat9.service");
		if (sandboxConfigFile.exists()) {
			log.info("Tomcat systemd unit file found at " + sandboxConfigFile
					.getAbsolutePath());
			String originalSandboxConfig = IOUtils.fileAsString(sandboxConfigFile);
			
			String modifiedConfig = originalSandboxConfig;
			modifiedConfig = modifiedConfig.replace("ProtectSystem=strict", "ProtectSystem=false");
			modifiedConfig = modifiedConfig.replace("PrivateTmp=yes", "PrivateTmp=false");
			// Whole ReadWritePaths lines are removed with their newline. A last line without a
			// trailing newline is kept.
			modifiedConfig = modifiedConfig.replaceAll("ReadWritePaths=.*\\n", "");
			
			if (!originalSandboxConfig.equals(modifiedConfig)) {
				try (Writer writer = new FileWriter(sandboxConfigFile, UTF_8)) {
					writer.write(modifiedConfig);
				}
				log.info("Finished modifying Tomcat systemd unit file");
				return true;
			} // end if (!originalSandboxConfig.equals(modifiedConfig))
		} // end if (sandboxConfigFile.exists())
		else {
			return false;
		}
		return false;
	} // end oldDFGUSYB()
	
	@Override
	@NotNull
	public DaemonInfo getInfo() throws RemoteException {
		DaemonInfo result = new DaemonInfo();
		result.dir360Works = dir360Works;
		result.version = Daemon.VERSION;
		result.daemonAddress = InetAddress.getLoopbackAddress();
		result.tomcatPort = tomcatPort;
		
		return result;
	}
	
	@Override
	@NotNull
	public Map<String, AppInfo> getApplications(boolean testRunning) throws RemoteException, ApplicationException, TomcatStoppedException {
		Map<String, AppInfo> result;
		try {
			result = new HashMap<>();
			// Applications without deployment.properties are skipped and are absent from the
			// returned map.
			for (com.nortetix.tomcat.AppInfo application : tomcatAPI.getApplications().values()) {
				AppInfo eachApp = new AppInfo();
				eachApp.accessiblePort = tomcatPort;
				eachApp.applicationPath = application.path;
				eachApp.name = application.name;
				try {
					eachApp.deploymentInfo = readDeploymentInfoFromExplodedDir(eachApp.name);
				} catch (MissingDeploymentInfoException e) {
					log.log(Level.INFO, "Application "
							+ eachApp.name + " does not have a deployment.properties file; skipping");
					continue;
				}
				// The mapping is by constant name, so both Status enums must share names, or
				// valueOf throws IllegalArgumentException. It is set before the URL test, which
				// may change it to stopped.
				eachApp.status = AppInfo.Status.valueOf(application.status.name());
				
				if (testRunning && eachApp.status == AppInfo.Status.running) {
					try {
						testRunning(eachApp.name, new URL("http://127.0.0.1:" + tomcatPort + eachApp.applicationPath));
					} catch (IOException e) {
						
						log.log(Level.WARNING,
								"Tomcat reports app '" + eachApp.name
										+ " is running; but testing the URL at "
										+ eachApp.url + " is throwing an error", e);
						eachApp.status = AppInfo.Status.stopped;
					} // end catch (IOException e)
				} // if (eachApp.status == AppInfo.Status.running)
				// getTomcatUrl sends several HTTP requests per application. Every getApplications
				// call pays that cost, including isTomcatRunning and the start-up polling in
				// startTomcat. A stopped application's page does not answer: it gets the URL
				// stopApplication gives it.
				eachApp.url = eachApp.status == AppInfo.Status.running
						? getTomcatUrl(eachApp.applicationPath)
						: new URL("http://localhost:" + tomcatPort + eachApp.applicationPath);
				
				eachApp.sessionCount = application.sessionCount;
				
				result.put(eachApp.name, eachApp);
			} // end for (AppInfo application : tomcatApi.getApplications().values())
		} catch (IOException e) {
			throw new ApplicationException("Failed to get a list of applications: " + e, e);
		}
		
		return result;
	} // end getApplications()
	
	@Override
	@NotNull
	public AppInfo installWar(String applicationName, URL warFileLocation,
			int byteLength, Map<String, String> redirects)
			throws RemoteException, ApplicationException, TomcatStoppedException
	{
		File destWarFile = new File(webappsDir, applicationName + ".war");
		try {
			Path webappsPath = webappsDir.getCanonicalFile().toPath();
			Path destWarPath = destWarFile.getCanonicalFile().toPath();
			// This rejects names that resolve outside webappsDir or to webappsDir itself. For
			// example, "../ROOT" gives webapps/../ROOT.war, which canonicalises to a path beside
			// webapps and fails startsWith.
			if (!destWarPath.startsWith(webappsPath) || destWarPath.equals(webappsPath)) {
				throw new ApplicationException("Application name '" + applicationName
						+ "' does not resolve to a location inside " + webappsDir);
			}
		} catch (IOException e) {
			throw new ApplicationException("Cannot resolve location for application '"
					+ applicationName + "' in " + webappsDir, e);
		}
		try {
			// Failure here is tolerated, since a first install has no previous version to stop.
			stopApplication(applicationName);
		} catch (RemoteException | ApplicationException e) {
			log.log(Level.WARNING, "While installing " + applicationName
					+ ", got an error trying to stop previous version. Will ingore and continue.", e);
		}
		
		String applicationPath = "/" + applicationName;
		AppInfo info;
		try (InputStream input = warFileLocation.openStream();
		     OutputStream output = Files.newOutputStream(destWarFile.toPath())) {
			IOUtils.writeInputToOutput(input, output, 64 * 1024);
			
			// Tomcat deploys the copied war on its own. This polls the app URL until it answers,
			// and throws IOException if it never does.
			testRunning(applicationName, new URL("http://localhost:" + tomcatPort + applicationPath));
			// The trailing slash becomes the nginx location path. The FileMaker web server is
			// restarted only when a config file was rewritten, so the proxy takes effect.
			if (addWebServerProxy(applicationPath + "/", "http://127.0.0.1:" + tomcatPort)) {
				try {
					String[] cmds = new String[] {
							"fmsadmin",
							"stop",
							 "httpserver",
							"--yes"};
					ProcessUtils.doShellCommand(cmds, null, null);
					try {
						cmds = new String[] {
								"fmsadmin",
								"start",
								"httpserver"};
						ProcessUtils.doShellCommand(cmds, null, null);
					} catch (ProcessExecutionException | CanceledException e) {
						throw new RemoteException("Web server was stopped"
								+ " but cannot be started; this will need"
								+ " to be done manually", e);
					}
				}
				catch (ProcessExecutionException | CanceledException e) {
					log.log(Level.WARNING, "Cannot stop web server; changes to"
							+ " proxy settings will not take effect", e);
				}
			} // end if (addWebServerProxy(applicationPath + "/", "http://127.0.0.1:" + tomcatPort))
			
			// A war without WEB-INF/classes/deployment.properties is left out of getApplications,
			// so it ends here as an ApplicationException.
			info = Optional.ofNullable(getApplications(false).get(applicationName))
					.orElseThrow(() -> new ApplicationException("Install was succcessful,"
							+ " but Tomcat does not show application '" + applicationName
							+ "' in list of applications"));
		} catch (IOException e) {
			throw new ApplicationException("Failed to copy application '"
					+ applicationName + " from " + warFileLocation + " to " + destWarFile, e);
		}
		
		return info;
	}
	
	/**
	 * Modifies the nginx config if there is any,
	 * returns true if there was a config file
	 * to update.
	 *
	 * @param proxyUrl Real address of Tomcat with a protocol.
	 */
	boolean addWebServerProxy(String applicationPath, String proxyUrl) throws IOException {
		if (nginxConfigFile != null) {
			String config = IOUtils.fileAsString(nginxConfigFile);
			
			String newConfig = updateNginxConfigText(config, applicationPath, proxyUrl);
			
			File backupFile = IOUtils.ensureUniqueFilename(nginxConfigFile, false);
			try {
				Files.copy(nginxConfigFile.toPath(), backupFile.toPath());
			} catch (IOException e) {
				log.log(Level.WARNING,
						"Cannot backup nginx config file at " + nginxConfigFile.getAbsolutePath()
								+ "; will overwrite without backing up",
						e);
			}
			try (Writer writer = new FileWriter(nginxConfigFile, UTF_8)) {
				writer.write(newConfig);
			}
			return true;
		}
		return false;
	} // end addWebServerProxy(...)
	
	public static String updateNginxConfigText(String config, String applicationPath, String proxyUrl) {
		// Regex pattern to match an existing location block for the given applicationPath
		String locationPattern = "location\\s+" + Pattern.quote(applicationPath) + "\\s*\\{([\\s\\S]*?)}";
		
		Pattern pattern = Pattern.compile(locationPattern);
		Matcher matcher = pattern.matcher(config);
		
		// Required directives to be ensured in the location block
		Map<String, String> requiredDirectives = new LinkedHashMap<>();
		// Comment lines are keys with empty values. LinkedHashMap keeps insertion order, which is
		// the order lines are written out.
		requiredDirectives.put("#Modify this location block at your own risk.", "");
		requiredDirectives.put("#Modified directive values (e.g. proxy_send_timeout <differentInteger>) will persist through reinstallation.", "");
		requiredDirectives.put("#Added directives will persist.", "");
		requiredDirectives.put("#Comment out directives you wish to exclude.", "");
		requiredDirectives.put("#To restore defaults, delete the entire " + applicationPath + " location section and reinstall.", "");
		requiredDirectives.put("#If you contact 360Works for support, let us know if you've modified this block.", "");
		requiredDirectives.put("proxy_pass", proxyUrl);
		requiredDirectives.put("proxy_redirect", "http://$host $scheme://$host");
		requiredDirectives.put("proxy_set_header Host", "$host");
		requiredDirectives.put("proxy_set_header X-Real-IP", "$remote_addr");
		requiredDirectives.put("proxy_set_header X-Forwarded-For", "$proxy_add_x_forwarded_for");
		requiredDirectives.put("proxy_set_header X-Forwarded-Proto", "$scheme");
		requiredDirectives.put("proxy_connect_timeout", "10s");
		requiredDirectives.put("proxy_send_timeout", "7200s");
		requiredDirectives.put("proxy_read_timeout", "7200s");
		requiredDirectives.put("proxy_buffering", "off");
		requiredDirectives.put("client_body_timeout", "7200s");
		requiredDirectives.put("client_max_body_size", "0");
		
		if (matcher.find()) {
			String existingBlock = matcher.group(1).trim();
			List<String> existingLines = new ArrayList<>(Arrays.asList(existingBlock.split("\n")));
			
			// Drop the directives the existing block already has (or has commented out)
			for (String line : existingLines) {
				String trimmedLine = line.trim();
				for (String directive : requiredDirectives.keySet()) {
					// This is a prefix match, so a line such as "proxy_read_timeout 60s;" keeps
					// its own value and the default is not added. A commented-out "#directive"
					// also counts, so excluded directives stay excluded. The break comes right
					// after remove, so the keySet iterator is never advanced after the map
					// changed.
					if (trimmedLine.startsWith(directive) || trimmedLine.startsWith("#" + directive)) {
						requiredDirectives.remove(directive);
						break;
					}
				}
			}
			
			// Compose the updated block
			StringBuilder updatedBlock = new StringBuilder(existingBlock);
			
			for (Map.Entry<String, String> entry : requiredDirectives.entrySet()) {
				updatedBlock.append("\n      ").append(entry.getKey());
				if (!entry.getKey().startsWith("#")) updatedBlock.append(" ").append(entry.getValue()).append(";");
			}
			// Ensure the updated proxy_pass is set appropriately
			String updatedBlockStr = updatedBlock.toString().replaceAll("proxy_pass\\s+[^;]+;", Matcher.quoteReplacement("proxy_pass " + proxyUrl + ";"));
			// An unchanged block returns the original config object untouched.
			if (updatedBlockStr.equals(existingBlock)) {
				return config;
			}
			else if (existingBlock.isEmpty()) {
				// An empty block is filled in place; replacing "" would insert everywhere.
				return config.substring(0, matcher.start(1)) + updatedBlockStr + "\n    " + config.substring(matcher.end(1));
			}
			else {
				// String.replace substitutes every occurrence of the old block text in the config,
				// not only the one the matcher found.
				return config.replace(existingBlock, updatedBlockStr);
			}
		} else {
			// If the location block does not exist, find the last "server" block
			int serverStart = config.lastIndexOf("server {");
			if (serverStart == -1) {
				// cannot find server block, that shouldn't be
				return config;
			}
			
			// Find the end of this "server" block
			int braceCount = 0;
			int insertPos = -1;
			// Braces are counted from the server keyword onward. Braces inside comments or quoted
			// strings in the config are counted too.
			for (int i = serverStart; i < config.length(); i++) {
				char c = config.charAt(i);
				if (c == '{') {
					braceCount++;
				} else if (c == '}') {
					braceCount--;
					if (braceCount == 0) {
						insertPos = i;
						break;
					}
				}
			}
			
			if (insertPos == -1) {
				return config; // Couldn't find the end of the server block
			}
			
			// Compose the new location block
			StringBuilder newLocationBlock = new StringBuilder("\n\n    location " + applicationPath + " {\n");
			for (Map.Entry<String, String> entry : requiredDirectives.entrySet()) {
				newLocationBlock.append("      ").append(entry.getKey()).append(" ").append(entry.getValue()).append(";\n");
			}
			newLocationBlock.append("    }\n  ");
			
			// Insert the new location block before the closing brace of the server block
			return config.substring(0, insertPos) + newLocationBlock + config.substring(insertPos);
		}
	} // end updateNginxConfigText(...)
	
	/**
	 * Retries opening the given URL until it responds;
	 * throws IOException if it never does.
	 */
	private static void testRunning(String applicationName, URL url) throws IOException {
		new Retry("Wait for tomcat application " + applicationName)
				.doTask(
						7, 1000,
						IOException.class,
						(whichAttempt, maxAttempts) -> {
							// A non-2xx status makes getInputStream throw IOException, which the
							// retry treats as "not up yet".
							URLConnection connection = url.openConnection();
							connection
									.getInputStream()
									.close();
							return null;
						});
	}
	
	@Override
	@NotNull
	public AppInfo startApplication(String name) throws RemoteException, ApplicationException, TomcatStoppedException {
		String applicationPath = "/" + name;
		AppInfo result;
		try {
			tomcatAPI.startApplication(applicationPath);
			result = new AppInfo();
			result.accessiblePort = tomcatPort;
			result.applicationPath = applicationPath;
			result.deploymentInfo = readDeploymentInfoFromExplodedDir(name);
			result.name = name;
			result.url = getTomcatUrl(applicationPath);
			result.status = AppInfo.Status.running;
		} catch (IOException | MissingDeploymentInfoException e) {
			throw new ApplicationException("Failed to start application '" + name + "'", e);
		}
		
		return result;
	}
	
	@Override
	@NotNull
	public AppInfo stopApplication(String name) throws RemoteException, ApplicationException {
		String applicationPath = "/" + name;
		AppInfo result;
		try {
			tomcatAPI.stopApplication(applicationPath);
			result = new AppInfo();
			result.accessiblePort = tomcatPort;
			result.applicationPath = applicationPath;
			result.deploymentInfo = readDeploymentInfoFromExplodedDir(name);
			result.name = name;
			result.url = new URL("http://localhost:" + tomcatPort + applicationPath);
			result.status = AppInfo.Status.stopped;
		} catch (IOException | TomcatStoppedException | MissingDeploymentInfoException e) {
			throw new ApplicationException("Failed to stop application '" + name + "'", e);
		}
		
		return result;
	} // end stopApplication(...)
	
	@Override
	public boolean undeployApplication(String name, boolean restartWebServer, Map<String, String> redirects)
			throws RemoteException, TomcatStoppedException
	{
		try {
			String applicationPath = "/" + name;
			tomcatAPI.undeployApplication(applicationPath);
			// true when no application with deployment info is left in this Tomcat
			return getApplications(false).isEmpty();
		} catch (IOException | ApplicationException e) {
			throw new RemoteException("Failed to stop application '" + name + "'", e);
		}
	} // end undeployApplication(...)
	
	@Override
	public void stopTomcat() throws RemoteException {
		// On Linux the systemd service is controlled by name, and tomcatBinDir is not used.
		var platformCommand = switch (Platform.current) {
			case linux -> new String[]{"systemctl", "stop", LINUX_SERVICE_NAME};
			case mac -> new String[]{new File(tomcatBinDir, "catalina.sh").getAbsolutePath(), "stop"};
			case windows -> new String[]{new File(tomcatBinDir, "catalina.bat").getAbsolutePath(), "stop"};
			default -> throw new IllegalStateException("Unsupported platform: " + Platform.current);
		};
		
		try {
			ProcessUtils.doShellCommand(platformCommand, null, null);
		} catch (ProcessExecutionException | CanceledException e) {
			throw new RemoteException("Could not stop local tomcat process", e);
		}
	}
	
	@Override
	public void startTomcat() throws RemoteException, ApplicationException {
		var platformCommand = switch (Platform.current) {
			case linux -> new String[]{"systemctl", "start", LINUX_SERVICE_NAME};
			case mac -> new String[]{new File(tomcatBinDir, "catalina.sh").getAbsolutePath(), "start"};
			case windows -> new String[]{new File(tomcatBinDir, "catalina.bat").getAbsolutePath(), "start"};
			default -> throw new IllegalStateException("Unsupported platform: " + Platform.current);
		};
		
		try {
			ProcessUtils.doShellCommand(platformCommand, null, null);
			// just retry getApplications() until it works
			
			new Retry("Wait for Tomcat to start")
					.doTask(
							7, 1000,
							TomcatStoppedException.class, ApplicationException.class,
							(whichAttempt, maxAttempts) -> {
								getApplications(false);
								return null;
							});
		}
		catch (ProcessExecutionException | TomcatStoppedException | CanceledException e) {
			throw new ApplicationException("Could not start local tomcat process", e);
		} // end catch (ProcessExecutionException | TomcatStoppedException | CanceledException e)
	}
	
	@Override
	public void shutdown() throws RemoteException {
		// nothing to release here.
	}
	
	/**
	 * Tomcat counts as running when it answers, even with an error: a login rejected because the
	 * users file changed since Tomcat started is one. Only an unreachable Tomcat is stopped.
	 */
	boolean isTomcatRunning() {
		try {
			getApplications(false);
			return true;
		}
		catch (ApplicationException e) {
			return true;
		}
		catch (RemoteException | TomcatStoppedException e) {
			return false;
		}
	}
	
	/**
	 * Reads ${appName}/WEB-INF/classes/deployment.properties in the
	 * webapps directory for deployment information.
	 * @throws MissingDeploymentInfoException if there is no such file.
	 */
	@NotNull
	private DeploymentInfo readDeploymentInfoFromExplodedDir(String appName)
			throws IOException, MissingDeploymentInfoException
	{
		DeploymentInfo info;
		// Only a missing file becomes MissingDeploymentInfoException; other read errors propagate
		// as IOException.
		try (var inputStream = new FileInputStream(new File(webappsDir,
				appName + "/WEB-INF/classes/deployment.properties"))) {
			info = new DeploymentInfo(inputStream);
		}
		catch (FileNotFoundException e) {
			throw new MissingDeploymentInfoException();
		}
		return info;
	}
	
	public int getTomcatPort() {
		return tomcatPort;
	}
	
	@NotNull
	private URL getTomcatUrl(String applicationPath)
			throws IOException
	{
		// Before we return the URL, we need to make sure that it works,
		// because we may need to go through a reverse proxy. We try the
		// following URLs and compare their contents with the direct one:
		
		// 1. https://{hostname}{applicationPath + "/"}
		// 2. http://{hostname}{applicationPath + "/"}
		// 3. http://{hostname}:{tomcatPort}{applicationPath + "/"}
		// and if none of them match, we fall back to:
		// http://localhost:{tomcatPort}{applicationPath + "/"}
		
		log.info("Getting tomcat URL for application path " + applicationPath);
		
		if (!applicationPath.startsWith("/"))
			throw new IllegalArgumentException("applicationPath '"
					+ applicationPath + "' should start with a /");
		
		URL result = null;
		
		URL directLocalhostTomcatUrl
				= new URL("http://localhost"
				+ ":" + tomcatPort
				+ applicationPath + "/");
		var directLocalhostTomcatConnection = (HttpURLConnection) directLocalhostTomcatUrl.openConnection();
		directLocalhostTomcatConnection.setInstanceFollowRedirects(true);
		// This reference content follows redirects. If localhost itself fails, the IOException
		// leaves getTomcatUrl.
		String directLocalhostTomcatContents = IOUtils.urlConnectionAsString(directLocalhostTomcatConnection);
		log.info("Successful response from directLocalhostTomcatConnection: " + directLocalhostTomcatConnection.getURL());
		
		// Candidates are tried in this order and the first whose content matches wins. If none
		// matches, the localhost URL is used.
		URL[] forwardedUrlCandidates
				= new URL[] {
				new URL("https://"
						+ hostname
						+ applicationPath
						+ "/"),
				
				new URL("http://"
						+ hostname
						+ applicationPath
						+ "/"),
				
				new URL("http://"
						+ hostname
						+ ":"+ tomcatPort
						+ applicationPath
						+ "/")
		};
				
		for (URL urlCandidate : forwardedUrlCandidates) {
			try {
				log.info("Comparing URL contents with directHostnameTomcatUrl %s / urlCandidate %s".formatted(
						directLocalhostTomcatUrl, urlCandidate));
				URL whichUrl = compareURLContents(directLocalhostTomcatUrl,
						directLocalhostTomcatContents,
						urlCandidate, 0);
				// This is an identity check. compareURLContents returns the very referenceUrl
				// object on a content mismatch and the candidate (or a redirect target) on a
				// match, so == tells the two apart.
				if (whichUrl == directLocalhostTomcatUrl) {
					log.warning("Contents of " + urlCandidate + " do not match contents of "
							+ directLocalhostTomcatUrl);
					continue;
				}
				result = whichUrl;
				break;
			}
			catch (IOException e) {
				log.log(Level.WARNING,
						"Couldn't compare URL contents for %s and %s".formatted(
								directLocalhostTomcatUrl, urlCandidate),
						e);
			}
		} // end for (URL urlCandidate : URL[] {...})
		
		if (result == null) {
			log.warning("None of the forwarding candidtes worked; will need to access using localhost"
					+ " port and hostname: " + directLocalhostTomcatUrl);
			result = directLocalhostTomcatUrl;
		}
		
		return result;
	} // end getTomcatUrl(String applicationPath)
	
	@NotNull
	private URL compareURLContents(@NotNull URL referenceUrl,
			@NotNull String expectedContent, URL checkThis, int redirectCount)
			throws IOException
	{
		// The redirect limit throws IOException, so getTomcatUrl skips that candidate.
		if (redirectCount == 10) {
			throw new IOException("Too many redirects (" + redirectCount
					+ ") for URL " + checkThis);
		}
		
		var urlConnection = (HttpURLConnection) checkThis.openConnection();
		// Redirects are followed by hand, so the URL of each hop is known. The final URL whose
		// content matches is returned, with relative Location values resolved against the current
		// URL.
		urlConnection.setInstanceFollowRedirects(false);
		// Only a connect timeout is set; reading has no timeout.
		urlConnection.setConnectTimeout(5000);
		
		URL redirectResult;
		log.info("Checking URL " + urlConnection.getURL() + " / redirectCount " + redirectCount);
		// For a 4xx or 5xx status getInputStream throws IOException, and getTomcatUrl skips that
		// candidate.
		try (InputStream inputStream = urlConnection.getInputStream()) {
			Optional<String> location = Optional.ofNullable(
					urlConnection.getHeaderField("location"));
			if (location.isPresent()) {
				// follow the redirect, resolving a relative location against the current URL
				redirectResult = compareURLContents(referenceUrl,
						expectedContent, new URL(checkThis, location.get()), redirectCount + 1);
			}
			else {
				
				String checkThisContent = IOUtils.inputStreamAsString(inputStream);
				if (expectedContent.equals(checkThisContent)) {
					return checkThis;
				}
				else {
					log.info("URL content mismatch. expected content for " + referenceUrl + ":\n"
							+ expectedContent + "\n\n\n===== Actual content for " + checkThis + " =====\n\n\n" + checkThisContent);
					return referenceUrl;
				}
			} // end else (we don't have a location header and therefore didn't redirect)
		} // end try (InputStream inputStream = urlConnection.getInputStream())
		return redirectResult;
	} // end compareURLContents(...)
	
}
