/*
 * Runs interpreted Groovy code inside the host database application as plugin functions, and lets
 * scripts be registered as custom functions, extra jars be loaded onto the script classpath, and
 * new plugins be generated from the registered scripts. init reads the plugin jar's manifest. When
 * the jar is flagged as a runtime, init switches the class into runtime mode: it overrides the
 * static name, id, prefix and version, cuts the built-in functions down to a small set, and
 * registers precompiled modules read from a serialized list inside the jar. SMSetVariable fills
 * the vars map, EvaluateGroovy binds it for one evaluation and then replaces it, and errorVars and
 * lastScript keep what failed so the error functions can report it. loadedJars supplies the
 * model's extra classpath, and registeredFunctions records what SMReset unregisters and what
 * SMCreatePlugin bundles. beanShellModel is created only in setPluginBridge, so the bridge must be
 * set before init or any function uses the model.
 */
package com.nortetix.beanshell;

import com.nortetix.infrastructure.Platform;
import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.GuiMode;
import com.nortetix.fmkit.PluginBridge2;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginException;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.VersionInfo;
import com.nortetix.fmkit.design.DesignInfo;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.ExpiredLicenseException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.io.IOUtils;
import com.nortetix.security.JarUtils;
import com.nortetix.shared.CaseInsensitiveMap;
import com.nortetix.shared.StringUtils;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.codehaus.groovy.control.CompilationFailedException;
import org.jetbrains.annotations.NotNull;


public class BeanShellPlugin extends RegisterablePlugin {
    private static final Logger log = Logger.getLogger(BeanShellPlugin.class.getName());


    /**
     * These descriptive fields are static and init overwrites them from the manifest in runtime
     * mode, so the override applies to every instance of the class.
     */
    private static String pluginName = "ExampleSoft ScriptMaster";
    private static String pluginHelpText = "Allows execution of interpreted java/groovy code.";
    private static String pluginVersionString = "5.4027";
    private static String pluginPrefix;
    /**
     * Set only in init, and only when the manifest attribute is exactly "true". getStoreNumber,
     * getVersion, customizeFunction, the license checks and the preference keys all branch on it.
     */
    private static boolean isScriptMasterRuntime = false;
    /**
     * The built-in function names that customizeFunction leaves enabled in runtime mode. It is
     * filled in init only when runtime mode is detected.
     */
    private static Set<String> runtimeFunctionsSet;
    static boolean masqueradeAsRuntime = false;

    /**
     * Evaluated during class initialisation, when masqueradeAsRuntime still holds its initializer
     * value, so the id starts as "3BSH". In runtime mode init replaces it with the first four
     * characters of the manifest's plugin-options.
     */
    private static QuadChar quadChar = new QuadChar(masqueradeAsRuntime ? "test" : "3BSH");

    /**
     * Insertion-ordered bindings for the next EvaluateGroovy call. Each evaluation swaps in a
     * fresh map in its finally block, so a value set with SMSetVariable lasts for exactly one
     * evaluation.
     */
    private Map<String, Object> vars = new LinkedHashMap<>();
    /**
     * Bindings shown in error reports. During an evaluation this refers to the same map as vars,
     * and it is emptied only after an evaluation returns a non-null result.
     */
    Map<String, Object> errorVars = new HashMap<>(0);
    /**
     * Script of the latest evaluation that did not return a non-null result. SMLastError appends
     * the bindings and the script only while this is non-null.
     */
    private String lastScript;

    private BeanShellModel beanShellModel;
    /**
     * Keyed by container file name, or by the URL's file part for text input. The key is used to
     * skip repeat loads, and the values form the model's additional classpath.
     */
    private Map<String, URL> loadedJars = new HashMap<>();

    /**
     * Temporary copies of container jars, deleted on SMReset and on shutdown.
     */
    private Collection<File> tmpJars = new LinkedList<>();
    /**
     * Suffix for the per-user temporary jar directory. A random number is used if the user.name
     * property is absent.
     */
    private String userId = System.getProperty("user.name", String.valueOf(Math.random()));

    /**
     * Keyed by the validated signature for jar modules and by the function name for RegisterGroovy
     * scripts. SMReset and SMCreatePlugin both read it.
     */
    private Map<String, FunctionDefinition> registeredFunctions = new LinkedHashMap<>();
    private Provider originalSecurityProvider;

    @Override
    public QuadChar getShortId() {
        return quadChar;
    }

    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public short getStoreNumber() {
        // Runtime-generated plugins report a different store number, and that number is also
        // passed into the Registration built in init.
        return isScriptMasterRuntime ? (short)48 : (short)24;
    }

    @Override
    public String getProductCode() {
        return "SCRIPTMASTERPLUGIN";
    }

    @Override
    public String getHelpText() {
        return pluginHelpText;
    }

    /**
     * The SMRegister function is used to register plugins that you generate with ScriptMaster Advanced. It will only
     * appear when you are using plugins generated
     */
    @FMFunction(prototype = "licenseKey; registeredTo", typeAheadText = "smr", description =
            "The SMRegister function is used to register plugins that you generate with ScriptMaster Advanced. It " +
                    "will only appear when you are using plugins generated")
    public void SMRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        super.defaultRegister(licenseKey, registeredTo);
    }

    @Override
    protected VersionInfo getVersion() {
        // The runtime branch reports 1/1 as license versions, so its registration is built only
        // after isScriptMasterRuntime is set.
        byte majorVersion = 4;
        return isScriptMasterRuntime ?
                new VersionInfo((byte)1, (byte)1, pluginVersionString, "7/15/2010") :
                new VersionInfo(majorVersion, majorVersion, pluginVersionString, "5/9/2017");
    }

    @Override
    public void init(boolean isFirstInstance) {
        // Only the first instance inspects the jar manifest. Any failure is logged and leaves the
        // plugin in normal mode, unless the runtime flag was already set.
        if (isFirstInstance) {
            log.info("first instance init for " + this);

            try {
                // The jar is read through BeanShellModel.getPluginJarStream, and the matching
                // pluginJarSkipAmount is passed on when the modules are read further down.
                File pluginJarFile = getPluginBridge().getPluginJar();
                JarInputStream jarInput = new JarInputStream(
                        new BufferedInputStream(BeanShellModel.getPluginJarStream(pluginJarFile))
                );
                // A missing manifest throws here, and the outer catch only logs it, so the plugin
                // continues in normal mode.
                if (jarInput.getManifest() == null) {
                    throw new IllegalStateException("Could not read manifest from jar at " + pluginJarFile);
                }
                try {
                    Attributes attributes = jarInput.getManifest().getMainAttributes();
                    if ("true".equals(attributes.getValue("is-scriptmaster-runtime"))) {
                        isScriptMasterRuntime = true;

                        // Built after the flag is set, so getVersion and getStoreNumber return
                        // their runtime values. Network license checking is turned off for the
                        // runtime registration.
                        VersionInfo version = getVersion();
                        Registration registration = new Registration(
                                version.licenseVersion, version.minimumLicenseVersion, version.stringVersion,
                                getStoreNumber(), version.majorReleaseDate, null);
                        registration.setNetworkLicenseCheckRequired(false);
                        log.info("Disabling network license checking for ScriptMaster runtime");
                        setRegistration(registration);

                        pluginName = attributes.getValue("plugin-name");

                        // A null or shorter-than-four value throws here. The outer catch logs it,
                        // runtime mode stays on, and the fields already set keep their new values.
                        quadChar = new QuadChar(attributes.getValue("plugin-options").substring(0, 4));

                        pluginHelpText = attributes.getValue("plugin-help");
                        pluginVersionString = attributes.getValue("plugin-version");
                        pluginPrefix = attributes.getValue("plugin-prefix");
                        // With no plugin-prefix attribute, renamed functions use the
                        // four-character id as their prefix.
                        if (pluginPrefix == null) {
                            pluginPrefix = quadChar.toString();
                        }

                        String[] runtimeFunctions = {"SMVersion", "SMLastError", "SMRegister", "SMGetVariable",
                                "SMSetErrorCapture"};
                        runtimeFunctionsSet = new HashSet<>(Arrays.asList(runtimeFunctions));

                        // Modules are read from the plugin jar itself, except on Mac, where a
                        // sibling scriptmaster_modules.jar is used instead.
                        File modulesJar = pluginJarFile;

                        if (Platform.current == Platform.mac) {
                            if (masqueradeAsRuntime) {
                                modulesJar = new File("/Users/someuser/Desktop/", "scriptmaster_modules.jar");
                            } else {
                                modulesJar = new File(modulesJar.getParentFile(), "scriptmaster_modules.jar");
                            }
                        }

                        // isExternallyLoaded is false, so modules bundled with the runtime skip
                        // the signer check that SMLoadJar applies.
                        loadClassesAndRegisterModules(pluginJarFile.getName(), modulesJar.toURI().toURL(),
                                BeanShellModel.pluginJarSkipAmount(pluginJarFile), false);
                    }
                } finally {
                    jarInput.close();
                }
            } catch (Exception e) {
                // Just log it.  If something goes wrong, we just won't do the runtime stuff
                log.log(Level.SEVERE, "Problem reading functions from ScriptMaster runtime file", e);
            }
        } else {
            // Later instances skip the manifest and get a registration with network checking
            // disabled, whatever the mode.
            log.info("Non-first instance init for " + this);

            VersionInfo version = getVersion();
            Registration registration = new Registration(
                    version.licenseVersion, version.minimumLicenseVersion, version.stringVersion,
                    getStoreNumber(), version.majorReleaseDate, null);
            registration.setNetworkLicenseCheckRequired(false);
            log.info("Disabling network license checking for ScriptMaster runtime");
            setRegistration(registration);
        }

        // The base init runs after the registration above has been installed.
        super.init(isFirstInstance);

        // In runtime mode an invalid license is ignored here, because isRegistrationRequired then
        // enforces registration only on compiled module functions.
        if (isScriptMasterRuntime) {
            try {
                getRegistration().checkLicense();
            }
            catch (InvalidLicenseException ile) {
                // Ignored in runtime mode
            }

        } else {
            Registration registration = getRegistration();
            License license;
            // In normal mode, failure to fetch the license aborts init with an unchecked
            // exception.
            try {
                license = registration.getLicense();
            }
            catch (InvalidLicenseException e) {
                throw new RuntimeException("Unable to fetch license for ScriptMaster: " + e.getMessage(), e);
            }

            // No registration or license, or variant 0 or 7, falls back to the placeholder company
            // and key. excludeFreeLicense separately refuses variant 7 for paid features.
            if (
                    registration == null ||
                    license == null ||
                    license.getVariant() == 0 ||
                    license.getVariant() == 7
            ) {
                try {
                    getRegistration().setCompanyName("Unregistered");
                    getRegistration().setLicenseKey("YOUR_LICENSE_KEY");
                    getRegistration().checkLicense();
                    log.info("Registered with hard-coded license key");
                } catch (InvalidLicenseException e) {
                    log.log(Level.WARNING, "Could not set the " +
                            "license key to the hard-coded value. This " +
                            "should never happen.", e);
                }
            }
        }
    }

    /**
     * Adds a jar to the script classpath, then scans it for META-INF/modules.dat and registers the
     * function definitions serialized there. Only the first such entry is processed, and the
     * method returns right after it. A jar without one only joins the classpath. streamSkipAmount
     * is the number of leading bytes to discard before the jar data starts.
     */
    private void loadClassesAndRegisterModules(String jarName, URL modulesJar, long streamSkipAmount,
                                               boolean isExternallyLoaded)
            throws IOException, FeedbackException, ClassNotFoundException, CertificateException {
        log.log(Level.INFO, "Loaded modules lib at {0}", modulesJar);
        // The jar is recorded and the classpath rebuilt before scanning, so the compiled modules
        // can resolve classes from this jar and from every jar loaded earlier.
        loadedJars.put(jarName, modulesJar);

        beanShellModel.setAdditionalClasspathUrls(loadedJars.values().toArray(new URL[loadedJars.size()]));

        InputStream moduleStream = modulesJar.openStream();
        // InputStream.skip may skip fewer bytes than asked, so the loop repeats until the whole
        // prefix is consumed.
        long skip = streamSkipAmount;
        while (skip > 0) skip -= moduleStream.skip(skip);

        JarInputStream jarInput = new JarInputStream(new BufferedInputStream(moduleStream));

        try {
            JarEntry jarEntry;
            while ((jarEntry = jarInput.getNextJarEntry()) != null) {
                log.fine("jarEntry: " + jarEntry.getName() + " / size: " + jarEntry.getSize());
                if ("META-INF/modules.dat".equals(jarEntry.getName())) {
                    // This entry contains a serialized list of function definitions
                    // (script, signature, isGui, flags) that are ready to be registered for this plugin.

                    if (isExternallyLoaded) {
                        log.fine("Validating jar file certificate");
                        moduleStream = modulesJar.openStream();
                        skip = streamSkipAmount;
                        while (skip > 0) skip -= moduleStream.skip(skip);
                        JarInputStream verifyStream = new JarInputStream(new BufferedInputStream(moduleStream));

                        try {
                            Collection<X509Certificate> certs;
                            try {
                                certs = JarUtils.verifyJar(verifyStream, true);
                            } catch (GeneralSecurityException e) {
                                throw new CertificateException("SMLoadModules can only load modules from jars that " +
                                        "have been signed by ExampleSoft. Please contact plugins@examplesoft.example for" +
                                        " assistance.");
                            }
                            // The jar must have exactly one signer, and that signer's subject name
                            // must equal the fixed distinguished name below. Anything else throws,
                            // and nothing is registered.
                            if (certs.size() != 1) {
                                throw new IllegalStateException("Expected to find exactly one certificate signer, " +
                                        "but found " + certs.size());
                            } else {
                                X509Certificate signer = certs.iterator().next();
                                String certSubjectName = signer.getSubjectDN().getName();
                                if (!"CN=ExampleSoft, OU=ExampleSoft, O=ExampleSoft, L=Springfield, ST=Example, C=US"
                                        .equals(certSubjectName)) {
                                    throw new CertificateException("SMLoadModules can only load modules from jars " +
                                            "that have been signed by ExampleSoft. Please contact plugins@examplesoft.example " +
                                            "for assistance.");
                                }
                            }
                        } finally {
                            verifyStream.close();
                        }
                    }

                    log.fine("Found serialized list of functions at " + jarEntry.getName() + "; reading and " +
                            "registering them");

                    // getSize is only a capacity hint and returns -1 when the stream does not know
                    // the entry size. The loop below reads until the entry ends either way.
                    int bufferSize = (int) jarEntry.getSize();
                    if (bufferSize == -1) bufferSize = 1024;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // JarInputStream.read returns -1 at the end of the current entry, so only the
                    // bytes of modules.dat are collected.
                    while ((bytesRead = jarInput.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }

                    // The function list holds only strings and primitive values, so no class descriptors are resolved
                    ObjectInputStream funcStream = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray())) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in modules.dat");
                        }

                        @Override
                        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
                            throw new InvalidClassException("Unexpected proxy class in modules.dat");
                        }
                    };

                    // Format: an int count, then for each function a script String, a signature
                    // String, a boolean isGui and a short that is read and discarded.
                    int functionCount = funcStream.readInt();
                    List<FunctionDefinition> definitions = new ArrayList<>(functionCount);
                    for (int n = 0; n < functionCount; n ++) {
                        String script = (String) funcStream.readObject();
                        String signature = (String) funcStream.readObject();
                        boolean isGui = funcStream.readBoolean();
                        funcStream.readShort();

                        FunctionDefinition newFunction = new FunctionDefinition(signature, script, isGui);
                        definitions.add(newFunction);
                    }
                    log.info("definitions: " + definitions);
                    funcStream.close();

                    // All definitions are read before any is registered, so a malformed stream
                    // registers none. A signature that fails validation midway still leaves the
                    // earlier ones registered.
                    for (FunctionDefinition eachDef : definitions) {
                        String signature = eachDef.getSignature();
                        if (signature == null) throw new FeedbackException("name must not be null.");
                        signature = validateSignature(signature);

                        log.log(Level.INFO, "Registering module from jar file: '" + signature + "'");
                        CompiledFunction function =
                                new CompiledFunction(beanShellModel.getClassLoader(), eachDef);
                        getPluginBridge().registerFunction(function, getContext(), true);

                        // Keyed by the validated signature, with commas already replaced by
                        // semicolons.
                        registeredFunctions.put(signature, eachDef);
                    }

                    return;
                } else {
                    log.finest("Ignoring jar entry: " + jarEntry.getName());
                    // Skips the rest of an entry that is not the module list.
                    jarInput.closeEntry();
                }
            }
        } finally {
            jarInput.close();
            moduleStream.close();
        }
    }

    @Override
    public boolean customizeFunction(StaticFunction eachFunction) {
        String name = eachFunction.getName();
        if (isScriptMasterRuntime) {
            if (!runtimeFunctionsSet.contains(name)) {

                log.fine("Disabling function because we are in runtime mode: " + eachFunction);
                return false;
            }
            if (name.startsWith("SM")) {
                eachFunction.setName(pluginPrefix + name.substring(2));
                return true;
            }
        } else {
            // This function should only be available in runtime
            if ("SMRegister".equals(name)) return false;
        }

        return super.customizeFunction(eachFunction);
    }

    public void doIdle(int idleState) {

    }

    @Override
    public void setPluginBridge(PluginBridge2 bridge) {
        // A new model is built every time a bridge is set, and it wraps this plugin in an FMPro
        // instance.
        super.setPluginBridge(bridge);
        beanShellModel =
                new BeanShellModel(new FMPro(this));
    }

    @Override
    public String getSupportUrl() {
        return "http://fmforums.com/forum/118-scriptmaster-by-examplesoft/";
    }

    @Override
    public void shutdown() throws IOException {
        super.shutdown();
        // Temporary jar copies are deleted after the base shutdown has finished.
        deleteTempJars();
    }

    @Override
    protected boolean isRegistrationRequired(PluginFunction whichFunction) {
        // Only functions compiled from a runtime's module list need registration. Scripts added
        // with RegisterGroovy and all built-in functions do not.
        return isScriptMasterRuntime && whichFunction instanceof CompiledFunction;
    }

    @Override
    protected String licenseKeyPrefKey() {
        // A generated runtime stores its license under keys prefixed with its own id, e.g.
        // "ABCDlicenseKey", so each generated plugin keeps a separate license.
        if (isScriptMasterRuntime) {
            return getShortId().toString() + "licenseKey";
        }

        return super.licenseKeyPrefKey();
    }

    @Override
    protected String companyNamePrefKey() {
        if (isScriptMasterRuntime) {
            return getShortId().toString() + "companyName";
        }

        return super.companyNamePrefKey();
    }

    BeanShellModel getBeanShellModel() {
        return beanShellModel;
    }

    /**
     * The EvaluateGroovy function is the primary method of ScriptMaster, and is responsible for executing the actual groovy script.
     * The input to this function is a string containing Groovy code. Variables set beforehand with SMSetVariable
     * are bound for the script.
     */
    @FMFunction(prototype = "groovyScript",
            typeAheadText = {"smeg", "eg"},
            description = "Compiles and Evaluates a Groovy script in the foreground. This is the primary method in " +
                    "ScriptMaster, which is responsible for executing the actual groovy script.",
            gui = GuiMode.Swing,
            resultName = "Function Output")
    public FMType EvaluateGroovy(String groovyScript) throws FeedbackException {
        // errorVars is pointed at the current bindings before evaluation, so a failure reports
        // them. They and lastScript are cleared only when a non-null result comes back. A null
        // result returns early and leaves both set.
        try {
            errorVars = vars;
            lastScript = groovyScript;
            if (groovyScript == null) return null;

            try {
                // Line breaks from the host are converted before compiling.
                groovyScript = PluginUtils.convertLineBreaksFromFilemaker(groovyScript);
                Object result = beanShellModel.evaluateGroovy(groovyScript, vars, getContext());
                if (result == null) return null;

                errorVars = new HashMap<>();
                lastScript = null;

                return convertedResult(getContext(), result);
            } catch (CompilationFailedException e) {
                throw new PluginException("Compilation failed: " + e.getLocalizedMessage(), (short) 1553, e);
            } catch (RuntimeException e) {
                throw new PluginException("Groovy Script Failed: " + e.getLocalizedMessage(), (short) 1552, e);
            }
        } finally {
            // Runs on every exit path, including errors. errorVars still holds the old map, which
            // SMLastError and setLastError report.
            vars = new LinkedHashMap<>();
        }
    }

    /**
     * Strings get their line breaks converted back to the host's form. Any other object, including
     * null, is handed to FMType.bestTypeForJavaObject.
     */
    static FMType convertedResult(PluginContext context, Object result) {
        if (result instanceof String) {
            String resultWithLineBreaksConverted = PluginUtils.convertLineBreaksToFileMaker((String)result);
            log.log(Level.FINE, "Returning TEXT {0}", resultWithLineBreaksConverted);
            return new FMText(context, resultWithLineBreaksConverted);
        } else {
            return FMType.bestTypeForJavaObject(context, result);
        }
    }

    /**
     * Set a variable to be used in an ScriptMaster Evaluate function call.
     */
    @FMFunction(prototype = "variableName ; value",
            typeAheadText = "smsv",
            description = "Set a variable to be used in a ScriptMaster Evaluate function call.")
    public void SMSetVariable(@NotNull String variableName, String value) throws FeedbackException {
        // An empty name gives error 1552, and the reserved name fmpro gives 1553.
        if (variableName == null || variableName.length() == 0) {
            throw new PluginException("variableName must not be empty.", (short) 1552);
        }
        if ("fmpro".equals(variableName)) {
            throw new PluginException("'fmpro' is a reserved variable name.", (short) 1553);
        }

        // FunctionParameter parses the name. A varArg parameter collects values in a list, so two
        // calls with the same varArg name bind a two-element list in call order.
        FunctionParameter param = FunctionParameter.valueOf(variableName);

        value = PluginUtils.convertLineBreaksFromFilemaker(value);
        if (param.isVarArg()) {
            Object varArgs = vars.get(param.getName());
            // A non-list value already stored under that name, such as one from an earlier scalar
            // call, is replaced by a fresh list.
            if (!(varArgs instanceof List)) {
                 varArgs = new ArrayList();
                vars.put(param.getName(), varArgs);
            }
            ((List) varArgs).add(value);
        } else {
            vars.put(param.getName(), value);
        }
        beanShellModel.clearOldVariables();
    }

    /**
     *
     * Returns the value of a named variable which was set in the previously executed call to EvaluateGroovy
     */
    @FMFunction(prototype = "variableName",
            typeAheadText = "smgv",
            description = " Returns the value of a named variable which was set in the previously executed call to" +
                    " EvaluateGroovy")
    public FMType SMGetVariable(String variableName) throws FeedbackException {
        try {
            // Read from the model rather than from vars. An IllegalStateException from the model
            // is rethrown as a plugin error carrying its message.
            Object value = beanShellModel.getScriptMasterVariable(variableName);
            return convertedResult(getContext(), value);
        } catch (IllegalStateException e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    /**
     * Returns the version number of the plugin.
     */
    @FMFunction(typeAheadText = "smv",
            description = "Returns the version number of the plugin.",
            resultName = "Plugin Version")
    public FMType SMVersion() {
        // In runtime mode this is the manifest's plugin-version value.
        return new FMText(getContext(), getVersion().stringVersion);
    }

    @FMFunction(typeAheadText = "smle",
            description = "Returns the last error set by this plugin.",
            resultName = "Last Error",
            showInScriptSteps = false)
    public FMType SMLastError() {
        // Includes the last script and its parameters if the script failed
        if (getLastError() == null) return new FMText(getContext(), "");

        // The bindings and the script are appended only while lastScript is set, i.e. after an
        // evaluation that did not return a non-null result.
        String msg = getLastErrorString();
        if (lastScript != null) {
            msg += "\n\n" + errorVarsDump() + "\n\n---Script---\n" + lastScriptDump();
        }
        return new FMText(getContext(), msg);
    }

    @Override
    protected void setLastError(Throwable t, Object[] parameters) {
        // Parameters go through maskParameters before being stored, and the bound variables are
        // logged with noLog keys masked.
        super.setLastError(t, maskParameters(parameters, new HashMap()));
        log.severe("ScriptMaster bound variables: " + errorVarsDump());
    }

    @Override
    protected String getLastErrorString() {
        Throwable lastError = getLastError();
        if (lastError == null) return null;

        // For regular plugin exceptions, just stick with the error message. We do not want to confuse the user with
        // Java weirdness. However, if we get some other random unexpected exception, we definitely want to provide
        // the user with as much info as possible - especially the class name.
        if (lastError.getClass().getName().startsWith("com.nortetix")) {
            return lastError.getLocalizedMessage();
        } else {
            return lastError.toString();
        }
    }

    private String lastScriptDump() {
        if (lastScript == null) return "<no script>";
        // Long scripts are cut to 1024 characters plus "...", e.g. a 3000-character script shows
        // its first 1024.
        int maxChars = 1024;
        if (lastScript.length() > maxChars) return "Script:\n" + lastScript.substring(0, maxChars) + "...";
        return "Script:\n" + lastScript;
    }

    private String errorVarsDump() {
        StringBuilder sb = new StringBuilder();
        // Any key containing "nolog" in any case, e.g. "passwordNoLog", has its value printed as a
        // placeholder.
        Pattern noLogPattern = Pattern.compile(".*noLog.*", Pattern.CASE_INSENSITIVE);
        for (Map.Entry<String, Object> entry : errorVars.entrySet()) {
            if (sb.length() != 0) sb.append(", ");
            sb.append(entry.getKey()).append("=");
            if (noLogPattern.matcher(entry.getKey()).matches()) {
                sb.append("<NOT_LOGGED>");
            }
            else {
                sb.append(entry.getValue());
            }
        }
        return "Parameters:\n" + sb.toString();
    }

    @FMFunction(typeAheadText = "smlst",
            description = "Returns the stack trace of the last generated exception, if any.",
            resultName = "Stack Trace",
            showInScriptSteps = false)
    public FMType SMLastStackTrace() {
        // Returns null when there is no error, whereas SMLastError returns empty text.
        if (getLastError() == null) return null;

        StringWriter stringWriter = new StringWriter();
        getLastError().printStackTrace(new PrintWriter(stringWriter));

        String stackTrace = stringWriter.toString();
        stackTrace = PluginUtils.convertLineBreaksToFileMaker(stackTrace);

        return new FMText(getContext(), stackTrace);
    }

    @FMFunction(prototype = "externalJar",
            typeAheadText = "smlj",
            description = "Loads third-party java libraries and ScriptMaster modules.")
    public void SMLoadJar(FMData externalJar) throws FeedbackException {
        if (externalJar == null) throw new PluginException("SMLoadJar was called with an empty data parameter.", (short)1552);

        PluginContext context = getContext();

        Object nativeType = externalJar.getFMType(context);
        String jarName;
        URL jarUrl;
        // Container data is copied to a temporary file first. A jar whose name is already loaded
        // is skipped silently, before any copy is made.
        if (nativeType instanceof FMBinaryInterface) {
            FMBinaryInterface binary = (FMBinaryInterface) nativeType;
            jarName = binary.getFileName(context);
            if (jarName == null) throw new PluginException(".jar file does not have a name!  This may happen if " +
                    "you use copy & paste to insert a .jar into a container field.", (short) 1554);
            if (loadedJars.get(jarName) != null) return;

            try {
                File containerFile = fileForContainerData(binary);
                jarUrl = containerFile.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new PluginException("Jar URL was invalid", (short) 1555, e);
            } catch (IOException e) {
                throw new PluginException(e);
            }
        } else if (nativeType instanceof FMText) {
            // The text is tried as a URL first and otherwise treated as a host file path, which
            // must exist.
            String s = ((FMText) nativeType).getAsString(context);
            try {
               jarUrl = new URL(s);
            }
            catch(MalformedURLException e) {
                File file = PluginUtils.fileForFMPath(s);
                if (!file.exists()) throw new PluginException("Could not locate a file at " + s, e);
                try {
                    jarUrl = file.toURI().toURL();
                } catch (MalformedURLException e1) {
                    throw new PluginException("Jar URL was invalid", (short) 1555, e);
                }
            }
            // The key is the URL's path portion only, so two URLs with the same path share one
            // entry.
            jarName = jarUrl.getFile();

            if (loadedJars.get(jarName) != null) return;
        } else {
            throw new PluginException("Cannot convert a " + nativeType.getClass() + " into a URL");
        }

        try {
            // A skip of 0 and externally loaded set to true mean a jar that contains modules.dat
            // must pass the signer check.
            loadClassesAndRegisterModules(jarName, jarUrl, 0, true);
        } catch (IOException e) {
            // I/O and class-loading failures map to 1556, certificate failures to 1557.
            throw new PluginException("Couldn't load classes", (short) 1556, e);
        } catch (ClassNotFoundException e) {
            throw new PluginException("Coulen't load classes", (short) 1556, e);
        } catch (CertificateException e) {
            throw new PluginException("Invalid certificate", (short) 1557, e);
        }
    }

    @FMFunction(typeAheadText = "smr",
            description = "Resets any loaded jars and variables, and clears out all registered functions. This is only " +
                    "needed if you are reloading jar files.")
    public void SMReset() {
        // Clears the classpath jars, deletes the temp copies, empties the bindings and unregisters
        // every recorded function.
        loadedJars.clear();
        deleteTempJars();

        beanShellModel.setAdditionalClasspathUrls(loadedJars.values().toArray(new URL[loadedJars.size()]));
        vars.clear();
        for (FunctionDefinition function : registeredFunctions.values()) {
            // The recorded signature is parsed back into a name because module keys hold the full
            // signature, while the bridge unregisters by name.
            getPluginBridge().unregisterFunction(new FunctionSignature(function.getSignature()).getName(), getContext());
        }
        registeredFunctions.clear();
    }

    private void deleteTempJars() {
        for (File eachJar : tmpJars) {
            eachJar.delete();
        }
    }

    @FMFunction(prototype = "signature ; script {; isGui ; key1=value2 ; ... }",
            typeAheadText = {"smrg", "rg"},
            description = "Registers a ScriptMaster script as a custom plugin function.  After calling this, you can"+
                    " call the function by name from any calculation dialog.")
    public void RegisterGroovy(String signature, String script, String[] paramStrings) throws FeedbackException {
        if (signature == null) throw new PluginException("name must not be null.", (short)1552);
        // A missing optional parameter list is treated as empty, so isGui defaults to false.
        if (paramStrings == null) paramStrings = new String[0];

        CaseInsensitiveMap<String> params = PluginUtils.convertKeyValuesToCaseInsensitiveMap(paramStrings, true);

        boolean isGui = false;
        // The third argument is either a plain boolean such as "true" or the first of key=value
        // pairs such as "isGui=true". In the second case isGui is looked up case-insensitively in
        // the parsed map. A null third argument leaves it false.
        if (paramStrings.length > 0) {
            String thirdParam = paramStrings[0];
            if (thirdParam == null) {

            } else if (thirdParam.toLowerCase().contains("isgui=") || thirdParam.contains("=")) {  // key=value list
                isGui = PluginUtils.booleanForString(params.get("isGui"));
            } else {
                isGui = PluginUtils.booleanForString(thirdParam);  // plain isGui value
            }
        }

        // Rejects built-in names and bad characters, and switches comma separators to semicolons.
        signature = validateSignature(signature); 
        log.log(Level.INFO, "Registering function '" + signature + "'");
        PluginFunction function =
                new GroovyFunction(beanShellModel.getClassLoader(), new FunctionSignature(signature), script, isGui);

        getPluginBridge().registerFunction(function, getContext(), true);
        // Unlike jar modules, this entry is keyed by the function name, so SMGetRegisteredModules
        // lists names for scripts and full signatures for modules.
        registeredFunctions.put(function.getName(), new FunctionDefinition(signature, script, isGui));
    }

    @FMFunction(typeAheadText = {"smgrm", "grm"},
            description = "Gets a list of all modules that have been registered with the RegisterGroovy function.",
            resultName = "Modules")
    public FMText SMGetRegisteredModules() {
        // Entries are joined with carriage returns, the host's line separator.
        return new FMText(getContext(), StringUtils.join(registeredFunctions.keySet(), "\r"));
    }

    @FMFunction(typeAheadText = "smglj",
            description = "Gets a list of all jars that have been loaded with the SMLoadJar function",
            resultName = "Jars")
    public FMText SMGetLoadedJars() {
        return new FMText(getContext(), StringUtils.join(loadedJars.keySet(), "\r"));
    }

    @FMFunction(prototype = "pluginName; quadChar; pluginPrefix; helpText; versionString; folderToWriteTo; isCrossPlatform{; is64Bit}",
            typeAheadText = "smcp",
            description = "Creates a new plugin that contains all of the currently registered plugin functions.",
            gui = GuiMode.Swing)
    public FMType SMCreatePlugin(String pluginName, String quadChar, String pluginPrefix, String helpText,
                                 String versionString, String folderToWriteTo,
                                 boolean crossPlatform, boolean is64Bit) throws InvalidLicenseException, FeedbackException {
        // License gates run before any argument checks or dialogs.
        excludeFreeLicense();
        expireAfterOneYear();

        if (pluginName == null) throw new PluginException("pluginName must not be empty.", (short)1552);
        if (quadChar == null || quadChar.length() != 4) throw new PluginException("quadChar must be exactly 4 characters", (short)1553);
        if (helpText == null) helpText = "";
        if (versionString == null) throw new PluginException("versionString must not be empty.", (short)1554);
        if (folderToWriteTo == null) throw new PluginException("folderToWriteTo must not be empty.", (short)1555);

        File macSourcePluginDir = null;
        File windowsSourcePlugin = null;
        // Source plugin binaries come from the running plugin where possible. On Mac, a Windows
        // binary is requested only for cross-platform builds. On Windows, the 64-bit build asks
        // for its binary, and cross-platform asks for the Mac directory. A cancelled dialog yields
        // null, which is passed to generatePlugin as is.
        if (Platform.current == Platform.mac) {
            macSourcePluginDir = getPluginBridge().getPluginFile();
            if (crossPlatform) {
                if (is64Bit) {
                    windowsSourcePlugin = chooseFile(getFrame(), null, "Where is the 64-bit Windows ScriptMaster plugin?", ".fmx64");
                } else {
                    windowsSourcePlugin = chooseFile(getFrame(), null, "Where is the 32-bit Windows ScriptMaster plugin?", ".fmx");
                }
            }
        } else {
            if (is64Bit) {
                windowsSourcePlugin = chooseFile(JOptionPane.getRootFrame(), null, "Where is the 64-bit Windows ScriptMaster plugin?", ".fmx64");
            } else {
                windowsSourcePlugin = getPluginBridge().getPluginFile();
            }
            if (crossPlatform) {
                macSourcePluginDir = chooseFile(JOptionPane.getRootFrame(), null, "Where is the Mac ScriptMaster.fmplugin directory?", ".fmplugin");
            }
        }
        
        // The order id and company name are passed to generatePlugin together with a copy of every
        // registered definition and the manifest attributes of the running plugin jar.
        String orderIdString = String.valueOf(getRegistration().getLicense().getOrderID());
        String  registeredTo = getRegistration().getCompanyName();

        try {
            File pluginJar = getPluginBridge().getPluginJar();
            Map<String, String> pluginJarAttributes = getContext().getManifestAttributes(pluginJar.getAbsolutePath());
            return new FMText(getContext(), beanShellModel.generatePlugin(pluginName, quadChar, pluginPrefix, helpText,
                    versionString, orderIdString, macSourcePluginDir, windowsSourcePlugin, new File(folderToWriteTo),
                    registeredTo, new ArrayList<>(registeredFunctions.values()), pluginJar, pluginJarAttributes));
        } catch (IOException e) {
            throw new PluginException("Couldn't generate plugin", (short)1556, e);
        }
    }

    @FMFunction(prototype = "emailAddress ; problemDescription",
            typeAheadText = "smrp",
            description = "Send a problem report to ExampleSoft.")
    public void SMReportProblem(String emailAddress, String problemDescription) throws FeedbackException, IOException, InvalidLicenseException {
        // An email address is required. The order id and license info are sent with the report.
        if(emailAddress == null || emailAddress.equals(""))
            throw new FeedbackException("You must enter an email address");

        int orderId = getRegistration().getLicense().getOrderID();
        String licenseInfo = getRegistration().getLicenseInfo();
        reportProblem(emailAddress, problemDescription, "", orderId, licenseInfo, true);
    }

    /**
     * The name is the text before the first '(' with spaces trimmed. It is compared
     * case-insensitively with every built-in function name and must then match a letter followed
     * by word characters. Example: "myFunc(a, b)" checks "myFunc" and returns "myFunc(a; b)".
     */
    private String validateSignature(String signature) throws FeedbackException {
        // Make sure that the script does not overwrite a built-in FileMaker function
        Map<String,List<String>> functions = DesignInfo.getFunctions();

        String name = signature;
        int index = name.indexOf('('); 
        if (index != -1) name = name.substring(0, index); 
        name = name.trim();
        for (List<String> eachList : functions.values()) {
            for (String eachBuiltInFunctionName : eachList) {
                if (eachBuiltInFunctionName.equalsIgnoreCase(name)) {
                    throw new PluginException(eachBuiltInFunctionName + " is a built-in FileMaker function and " +
                            "cannot be registered.", (short)1553);
                }
            }
        }

        // Use semicolons instead of commas as parameter separators
        signature = signature.replace(',', ';');

        // The character check runs on the extracted name, not on the parameter list.
        if (!name.matches("^[a-zA-Z]\\w*$")) {
            throw new FeedbackException("Function name contains invalid characters");
        }

        return signature;
    }

    void excludeFreeLicense() throws InvalidLicenseException {
        // The base license check runs first, so an invalid license fails before the variant is
        // looked at. Runtime mode skips the variant test.
        checkLicense();

        if (isScriptMasterRuntime) return;

        License license = getRegistration().getLicense();
        if (license.getVariant() == 7) {
            throw new InvalidLicenseException("You must purchase an Advanced Edition or Portfolio License to use this feature", license);
        }
    }

    /**
     * The cutoff is the explicit expiration date if it is set, else the max release date, else the
     * order date plus one year. For example, an order with neither of the first two dates expires
     * one year after it was placed.
     */
    private void expireAfterOneYear() throws InvalidLicenseException {
        GregorianCalendar cal = new GregorianCalendar();
        License license = getRegistration().getLicense();

        // Use the explicit expiration date if there is one, otherwise the max release date,
        // otherwise one year after the order date
        if (license.getExpirationDate() != 0L) {
            cal.setTimeInMillis(license.getExpirationDate());
        }
        else if (license.getMaxReleaseDate() != 0L) {
            cal.setTimeInMillis(license.getMaxReleaseDate());
        }
        else {
            cal.setTimeInMillis(license.getOrderDate());
            cal.add(GregorianCalendar.YEAR, 1);
        }

        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            throw new ExpiredLicenseException("This function expired on " + cal.getTime() + ". You must renew your " +
                    "annual license to continue using it.", license);
        }
    }

    /**
     * Directories are selectable because the Mac plugin is a .fmplugin directory. Cancelling, or
     * confirming with nothing selected, returns null.
     */
    private File chooseFile(Frame nativeFrame, File initialDir, String title, String fileExt) {
        BeanShellFilter fileFilter = new BeanShellFilter(fileExt);

        // Create a file chooser
        JFileChooser chooser;
        if (initialDir != null) {
            chooser = new JFileChooser(initialDir.getAbsolutePath());
        } else {
            chooser = new JFileChooser();
        }
        chooser.setDialogTitle(title);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setFileFilter(fileFilter);

        int choice = chooser.showDialog(nativeFrame, null);
        if (choice == JFileChooser.APPROVE_OPTION) {
            if (chooser.getSelectedFile() != null) {
                return chooser.getSelectedFile();
            }
        }

        return null;
    }

    /**
     * Same conversion as SMLoadJar, but it does not deduplicate or check that a path exists, and
     * it reports problems with IllegalArgumentException.
     */
    public URL urlFromData(FMData data) throws IOException {
        if (data == null) throw new IllegalArgumentException("You must supply a non-null parameter");

        PluginContext context = getContext();
        Object nativeType = data.getFMType(context);
        if (nativeType instanceof FMBinaryInterface) {
            File containerFile = fileForContainerData((FMBinaryInterface) nativeType);
            return containerFile.toURI().toURL();
        } else if (nativeType instanceof FMText) {
            URL result;
            String s = ((FMText) nativeType).getAsString(context);
            try {
                result = new URL(s);
            }
            catch(MalformedURLException e) {
                File file = PluginUtils.fileForFMPath(s);
                result = file.toURI().toURL();
            }

            return result;
        }

        throw new IllegalArgumentException("Cannot convert a " + nativeType.getClass() + " into a URL");
    }

    /**
     * Only .jar or .zip names are accepted, in any case. The file is copied into a per-user temp
     * directory and tracked in tmpJars for later deletion.
     */
    private File fileForContainerData(FMBinaryInterface fmBinary) throws IOException {
        InputStream is = null;
        FileOutputStream out = null;

        String name = fmBinary.getFileName(getContext());
        if (!name.toLowerCase().endsWith(".jar") && !name.toLowerCase().endsWith(".zip")) {
            throw new IllegalArgumentException("External libs must have a .jar or .zip suffix");
        }

        try {
            File jarDir = new File(System.getProperty("java.io.tmpdir"), "ScriptMaster_" + userId);
            if (!jarDir.exists() && !jarDir.mkdirs()) throw new IOException("could not create: " + jarDir.getAbsolutePath());

            // The container name becomes the suffix, e.g. "lib.jar" yields something like
            // "ScriptMaster123lib.jar", so repeat loads of the same name do not clash.
            File tmp = File.createTempFile("ScriptMaster", name, jarDir);
            tmp.deleteOnExit();

            is = fmBinary.getStreamForType(QuadChar.FileData, getContext());
            out = new FileOutputStream(tmp);

            IOUtils.writeInputToOutput(is, out, 1024);

            tmpJars.add(tmp);
            return tmp;
        }
        finally {
            // Both streams are closed in the finally block, whether the copy succeeded or failed.
            if (is != null) is.close();
            if (out != null) out.close();
        }
    }

    /**
     * Copies in chunks of bufferSize until end of stream, flushes, and returns the total byte
     * count.
     */
    private static long writeInputToOutput(InputStream in, OutputStream out, int bufferSize)
            throws IOException {
        byte[] buffer = new byte[bufferSize];
        int lastBytesRead;
        long totalBytesRead = 0;

        while ((lastBytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, lastBytesRead);
            totalBytesRead += lastBytesRead;
        }
        if (out != null) out.flush();
        return totalBytesRead;
    }


    @FMFunction(prototype = "errorCapture",
            typeAheadText = "smsec",
            description = "Toggles error dialogs on or off.",
            showInScriptSteps = false)
    public void SMSetErrorCapture(boolean errorCapture) {
        // Delegates to the base class's error capture toggle.
        super.defaultSetErrorCapture(errorCapture);
    }
}
