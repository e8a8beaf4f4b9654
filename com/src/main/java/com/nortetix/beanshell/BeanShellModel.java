/*
 * Runs Groovy scripts and external commands for a plug-in host, and builds customized plug-in
 * packages from a template plug-in plus user-defined functions. evaluateGroovy makes a new Binding
 * from the caller's variables plus "fmpro", and evaluates with a class loader that adds any extra
 * classpath URLs; that binding stays readable through getScriptMasterVariable until it is cleared
 * or replaced. generatePlugin validates its inputs, gets a license key from a remote service, then
 * writes a Mac copy, a Windows copy or both. Each copy's jar carries a rewritten manifest, the
 * template's other entries, and a modules part holding serialized function definitions and their
 * compiled classes. isRunning and cancel look up threads in threadMap by caller id.
 */
package com.nortetix.beanshell;

import com.quaberex.AuthenticatedUser;
import com.quaberex.x_360store.CreateScriptMasterPlugin;
import com.quaberex.x_360store.CreateScriptMasterPluginResponse;
import com.quaberex.x_360store.CreateScriptMasterPluginService;
import com.quaberex.x_360store.CreateScriptMasterPlugin_Type;
import com.nortetix.beanshell.compilation.CompiledClass;
import com.nortetix.beanshell.compilation.FunctionCompiler;
import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.SearchAndReplace;
import com.nortetix.io.IOUtils;
import com.nortetix.security.JarUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.ws.WSUtils;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.ws.BindingProvider;

import org.codehaus.groovy.control.CompilationFailedException;
import org.jetbrains.annotations.NotNull;

public class BeanShellModel {

    private static final Logger log = Logger.getLogger(BeanShellModel.class.getName());

    public static final String GROOVY = "groovy";
    public static final String JAVASCRIPT = "javascript";

    /** The plug-in service's address: the system property com.nortetix.create.plugin.endpoint, by default on this machine. */
    private static final String CREATE_PLUGIN_ENDPOINT = System.getProperty("com.nortetix.create.plugin.endpoint", "http://127.0.0.1:9326/create_plugin/");

    /**
     * Shared StAX factory that setPluginVersionPrefs uses to create the replacement text events.
     */
    private static final XMLEventFactory xmlEventFactory = XMLEventFactory.newFactory();

    /**
     * Created on the first callWebService call and then reused, because it is static, by every
     * instance for the rest of the JVM's life.
     */
    private static CreateScriptMasterPlugin createPluginPort;

    /**
     * May be null, as in main; evaluateGroovy skips setting the plugin context in that case but
     * still binds the value as "fmpro".
     */
    private FMPro fmpro;

    /**
     * Set by evaluateGroovy, dropped by clearOldVariables and read by getScriptMasterVariable;
     * null means no script has run since the last clear.
     */
    private Binding binding;

    /**
     * Maps caller-chosen ids to Thread objects; wrapped as a synchronized map so isRunning and
     * cancel can read it from different threads.
     */
    private Map threadMap = Collections.synchronizedMap(new HashMap());

    /**
     * Built lazily from urls by getClassLoader and cached; setAdditionalClasspathUrls resets it so
     * the next call builds a loader for the new URLs.
     */
    private ClassLoader customClassLoader;
    private URL[] urls;

    public BeanShellModel( FMPro fmpro )
    {
        this.fmpro = fmpro;
    }

    /**
     * Returns the command's stdout, with every line ended by "\r", when the exit code is 0; a
     * non-zero exit raises EvaluateException carrying the stderr text and the code. For example,
     * output lines "a" and "b" give "a\rb\r". With runInBackground the call returns null right
     * after starting the process, and no stream is read.
     */
    public String evaluateRuntimeCommand( String command, boolean runInBackground )
            throws IOException, InterruptedException, EvaluateException
    {
        log.log(Level.INFO, command );

        BufferedReader input = null;
        BufferedReader error = null;

        try
        {
            // Runtime.exec(String) splits the command on whitespace and starts the program
            // directly, without a shell, so shell quoting, pipes and redirects are not
            // interpreted.
            Process process = Runtime.getRuntime().exec(command);

            // The readers are still null here, so the finally block has nothing to close.
            if( runInBackground )
                return null;

            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            error = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // stderr is read on its own thread while stdout is read here, before waiting for the
            // exit, so a process that writes more than a pipe holds cannot block on a full pipe.
            final BufferedReader errorReader = error;
            // errorText is only read after join below, so the drain thread's appends are complete
            // and visible by then.
            final StringBuffer errorText = new StringBuffer();
            Thread errorDrain = new Thread(() -> {
                try
                {
                    errorText.append(_readerContents(errorReader));
                }
                catch( IOException e )
                {
                    log.log(Level.WARNING, "Failed reading error stream", e);
                }
            });
            errorDrain.start();
            String output = _readerContents(input);
            int exitCode = process.waitFor();
            // Waiting here ensures the exception message holds all of stderr, not a partial read.
            errorDrain.join();
            if( exitCode != 0 )
                throw new EvaluateException( errorText.toString(), exitCode );

            return output;
        }
        finally
        {
            // Close failures are only logged, so any exception already thrown from the try block
            // still reaches the caller.
            try
            {
                if( input != null )
                    input.close();

                if( error != null )
                    error.close();
            }
            catch( IOException e )
            {
                log.log(Level.WARNING, "Failed closing output stream", e);
            }
        }
    }

    /**
     * Reads until end of stream and ends every line with "\r" whatever terminator it had (\n, \r\n
     * or \r); a last line with no terminator still gets one, and an empty stream yields "".
     */
    private String _readerContents( BufferedReader reader ) throws IOException
    {
        StringBuffer result = new StringBuffer();
        String eachLine;
        while( (eachLine = reader.readLine()) != null )
            result.append(eachLine).append("\r");

        return result.toString();
    }

    /**
     * vars must not be null; it is copied into a new map, so variables assigned by the script land
     * in the binding and not in the caller's map (the copy is shallow). The script's final
     * expression value is returned.
     */
    public Object evaluateGroovy( String script, Map vars, PluginContext pluginContext ) throws CompilationFailedException
    {
        binding = new Binding(new HashMap(vars));

        if ( fmpro != null )
            fmpro.setPluginContext(pluginContext);

        // Set after the copy, so it replaces any "fmpro" entry the caller passed in vars.
        binding.setVariable("fmpro", fmpro);

        // Libraries that resolve classes through the thread's context loader then see the same
        // extra classpath as the shell.
        Thread.currentThread().setContextClassLoader(getClassLoader());
        GroovyShell shell  = new GroovyShell(getClassLoader(), binding);
        return shell.evaluate(script);
    }

    /**
     * Without extra URLs this class's own loader is returned; otherwise a URLClassLoader over
     * urls, parented on that loader, is created once and reused until the URLs change.
     */
    ClassLoader getClassLoader()
    {
        if( urls == null )
            return getClass().getClassLoader();

        if( customClassLoader == null )
            customClassLoader = new URLClassLoader(urls, getClass().getClassLoader());

        return customClassLoader;
    }

    /**
     * null is accepted and returns getClassLoader to the default loader.
     */
    public void setAdditionalClasspathUrls(URL[] urls)
    {
        this.urls = urls;
        customClassLoader = null;
    }

    /**
     * A null name returns null before the binding is checked. Groovy's Binding.getVariable throws
     * MissingPropertyException for a name the script never set.
     */
    public Object getScriptMasterVariable(String variableName)
    {
        if( variableName == null )
            return null;

        if( binding == null )
            throw new IllegalStateException("You can only get ScriptMaster variables after evaluating a script, and before setting any new variables.");

        return binding.getVariable(variableName);
    }

    public void clearOldVariables()
    {
        binding = null;
    }

    /**
     * Manual check of module generation: writes a jar with one function to a temporary path, loads
     * a named generated class through a loader parented on a plug-in jar, and runs it as a Groovy
     * Script.
     */
    public static void main( String[] args ) throws Exception
    {
        BeanShellModel shellModel = new BeanShellModel(null);

        Collection<FunctionDefinition> functions = new LinkedList<FunctionDefinition>();
        functions.add(new FunctionDefinition("helloWorld", "println('Hello world')", true));

        JarOutputStream jarStream = new JarOutputStream(new FileOutputStream("/tmp/new.jar"));
        try
        {
            shellModel.generateModulesJar( functions, jarStream );
        }
        finally
        {
            jarStream.close();
        }

        URL[] testUrls = {
            new URL("file:/tmp/new.jar")
        };
        URLClassLoader pluginClassLoader = new URLClassLoader(
                new URL[]
                    {
                        new URL("file:/Applications/FileMaker%20Pro%2011%20Advanced/Extensions/MyPluginName.fmplugin/Contents/Resources/Java/plugin.jar")
                    });
        URLClassLoader classLoader = new URLClassLoader(testUrls, pluginClassLoader);
        Class<?> aClass = classLoader.loadClass("scriptmaster_Module_LTE1NTQxMzU1ODQX");
        Script s = (Script) aClass.newInstance();
        s.run();
    }

    /**
     * With an id, true only when a thread is registered under it and still alive. With a null id,
     * true whenever any entry is registered, even if that thread has already finished.
     */
    public boolean isRunning( Object id )
    {
        if( id != null )
        {
            Thread t = (Thread) threadMap.get(id);
            return (t != null) && t.isAlive();
        }
        else
        {
            return threadMap.isEmpty() == false;
        }
    }

    /**
     * With an id, interrupts that thread but leaves its entry in the map. With null, removes every
     * entry and interrupts each thread. Interruption only asks a thread to stop; nothing here
     * waits for it to end.
     */
    public void cancel( Object id )
    {
        if( id != null )
        {
            Thread t = (Thread) threadMap.get(id);
            if( t != null )
                t.interrupt();
        }
        else
        {
            // The threads are copied out before clear, so they can still be interrupted after the
            // map is empty; a failure on one thread is logged and the loop moves on.
            Thread[] allThreads = (Thread[]) threadMap.values().toArray(new Thread[0]);
            threadMap.clear();
            for( int i = 0; i < allThreads.length; i++ )
            {
                Thread eachThread = allThreads[i];
                try
                {
                    eachThread.interrupt();
                }
                catch( Exception e )
                {
                    log.log(Level.WARNING, "Failed interrupting thread " + eachThread, e);
                }
            }
        }
    }

    public FMPro getFmpro()
    {
        return fmpro;
    }

    public Binding getBinding()
    {
        return binding;
    }

    public void setBinding( Binding binding )
    {
        this.binding = binding;
    }

    /**
     * Checks run before any work: the plugin name has no dots, quadChar is exactly 4 characters
     * long (its characters are not checked), versionString parses as a BigDecimal, and the output
     * folder exists. Output goes to a sub-folder named after the plugin, and both platform
     * branches are optional. The returned text is the register call that is also written to
     * Registration.txt.
     */
    String generatePlugin( String pluginName, String quadChar, String pluginPrefix, String helpText, String versionString,
                           String licenseKey, File macSourcePluginDir, File windowsSourcePluginFile, File folderToWriteTo,
                           String registeredTo, Collection<FunctionDefinition> functionsToInclude,
                           File pluginJarFile, Map<String, String> pluginJarAttributes )
            throws IOException, FeedbackException
    {
        if( pluginName.indexOf('.') != -1 )
            throw new IllegalArgumentException("pluginName cannot contain dot characters");

        if( quadChar.length() != 4 )
            throw new IllegalArgumentException("quadChar must consist of exactly 4 alphanumeric characters");

        if( helpText == null )
            helpText = "";
        // Each CR or LF becomes a space, so "a\r\nb" turns into "a  b" with two spaces.
        helpText = helpText.replaceAll("[\\x0A\\x0D]", " ");

        try
        {
            // "1.5" passes and "1.5b" does not; callWebService later sends only the whole part of
            // the version, so "1.5" goes out as 1.
            new BigDecimal(versionString);
        }
        catch( NumberFormatException e )
        {
            throw new IllegalArgumentException("versionString must be a strictly numeric value");
        }

        if( !folderToWriteTo.exists() )
            throw new IllegalArgumentException("No folder exists at " + folderToWriteTo.getAbsolutePath());

        // The service is called before anything is written, so a failure here leaves no output on
        // disk.
        String generatedLicenseKey = callWebService( pluginName, helpText, versionString, quadChar, licenseKey,
                functionsToInclude);

        DebugTimer dt = new DebugTimer( "Customizing plugin from jar file" );

        // Create a sub-directory of the folder they picked for this plugin.
        folderToWriteTo = new File( folderToWriteTo, pluginName );

        if( macSourcePluginDir != null )
        {
            dt.markTime( "Generating mac plugin" );

            File macDir = new File(folderToWriteTo, "MAC");
            File macDestPluginDir = new File( macDir, pluginName + ".fmplugin" );
            // Earlier output is deleted first so no stale files remain beside the new copy.
            if( macDestPluginDir.exists() )
                IOUtils.deleteRecursive(macDestPluginDir);

            if( (!macDestPluginDir.exists() && !macDestPluginDir.mkdirs()) )
                throw new IOException( "Could not create Mac plugin directory: " + macDestPluginDir );

            // copyRecursive skips every file named plugin.jar, so the template's jar is not
            // copied; the customized jar is written to that path just below.
            copyRecursive( macSourcePluginDir, macDestPluginDir );

            File pListFile = new File( macDestPluginDir, "Contents/Info.plist" );
            setPluginVersionPrefs( pluginName, versionString, pListFile );

            File newJarFile = new File( macDestPluginDir, "Contents/Resources/Java/plugin.jar" );
            // getPluginJarStream starts reading at the embedded jar, skipping any leading bytes
            // when the template is not a plain .jar file.
            JarInputStream jarInput = new JarInputStream( new BufferedInputStream( getPluginJarStream(pluginJarFile) ) );
            JarOutputStream jarOutput = new JarOutputStream( new BufferedOutputStream( new FileOutputStream(newJarFile) ) );
            try
            {
                writeModifiedJar( pluginName, quadChar, pluginPrefix, helpText, versionString, jarInput, pluginJarAttributes, jarOutput );
            }
            finally
            {
                jarInput.close();
                jarOutput.close();
            }

            // On Mac the modules go into their own jar next to plugin.jar, not into plugin.jar
            // itself.
            File scriptMasterModulesFile = new File( newJarFile.getParentFile(), "scriptmaster_modules.jar");
            JarOutputStream modulesOut = new JarOutputStream( new BufferedOutputStream( new FileOutputStream(scriptMasterModulesFile) ) );
            try
            {
                generateModulesJar( functionsToInclude, modulesOut );
            }
            finally
            {
                modulesOut.close();
            }
        }

        if( windowsSourcePluginFile != null )
        {
            dt.markTime( "Generating Windows plugin" );

            if( windowsSourcePluginFile.isDirectory() )
                throw new FeedbackException("You selected a directory when you should have selected the ScriptMaster plugin file.");

            // The extension is taken from the last dot in the whole path and compared
            // case-sensitively, so "Plugin.fmx64" gives ".fmx64" while "Plugin.FMX" is rejected.
            int fileExtensionIndex = windowsSourcePluginFile.toString().lastIndexOf(".");
            if( fileExtensionIndex == -1 )
                throw new FeedbackException("The file you selected is not a .fmx or .fmx64: "+windowsSourcePluginFile.getName());

            String fileExtension = windowsSourcePluginFile.toString().substring(fileExtensionIndex);
            if( !(".fmx".equals(fileExtension) || ".fmx64".equals(fileExtension)) )
                throw new FeedbackException("The file you selected is not a .fmx or .fmx64: "+windowsSourcePluginFile.getName());

            File winDir = new File( folderToWriteTo, "WIN" );
            File winDestPlugin = new File( winDir, pluginName + fileExtension );

            if( !winDir.exists() && !winDir.mkdirs() )
                throw new IOException("Could not create Windows plugin directory: " + winDir);

            FileOutputStream winDestStream = new FileOutputStream( winDestPlugin );
            try
            {
                int jarSize = JarUtils.getJarSize(windowsSourcePluginFile);
                // The source file is native code followed by an appended jar. With a 500000-byte
                // file holding a 120000-byte jar, only the first 380000 bytes are copied, and the
                // new jar is written after them.
                int fmxSize = (int) (windowsSourcePluginFile.length() - jarSize);

                FileInputStream winSourceStream = new FileInputStream(windowsSourcePluginFile);
                try
                {
                    writeBytes( winSourceStream, winDestStream, fmxSize );
                }
                finally
                {
                    winSourceStream.close();
                }

                // The jar is written to the same file stream straight after the native bytes;
                // closing jarOutput closes winDestStream as well.
                JarOutputStream jarOutput = new JarOutputStream( new BufferedOutputStream( winDestStream ) );
                try
                {
                    JarInputStream jarInput = new JarInputStream( new BufferedInputStream( getPluginJarStream(pluginJarFile) ) );
                    try
                    {
                        writeModifiedJar( pluginName, quadChar, pluginPrefix, helpText, versionString, jarInput, pluginJarAttributes, jarOutput );
                    }
                    finally
                    {
                        jarInput.close();
                        dt.markTime( "Wrote modified plugin jar" );
                    }

                    // Unlike on Mac, the Windows modules are appended to the same jar as the
                    // plugin entries, after the manifest and the template's entries.
                    generateModulesJar( functionsToInclude, jarOutput );
                }
                finally
                {
                    jarOutput.close();
                }
            }
            finally
            {
                winDestStream.close();
            }

            // Done after the plugin stream is closed, since this rewrites the finished file.
            SearchAndReplace.addWindowsVersionInfo(winDestPlugin, versionString);
        }

        dt.stop();

        // Add a registration.txt file to the top-level folder.
        String registerFunction = pluginPrefix + "Register( \"" + generatedLicenseKey + "\"; \"" + registeredTo + "\" )";
        File registrationInfo = new File(folderToWriteTo, "Registration.txt");
        // append is false, so an existing Registration.txt is overwritten.
        FileWriter writer = new FileWriter(registrationInfo, false);
        try
        {
            writer.write("To register your generated plugin in FileMaker, add this script step to your startup script:\n\nSet Variable[$register; " + registerFunction + "]");
        }
        finally
        {
            writer.close();
        }

        return registerFunction;
    }

    /**
     * @param pListFile The Info.plist file from your plugin.
     */
    public static void setPluginVersionPrefs(String pluginName, String versionString, File pListFile) throws IOException, FeedbackException
    {
        // Streams the plist through StAX. The text of the first element after the key text
        // "CFBundleVersion" becomes versionString, and the text after "CFBundleShortVersionString"
        // becomes "<name> version <version>". External entity support is switched off, so entities
        // the plist declares are not resolved from outside it.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newFactory();

        StringWriter stringWriter = new StringWriter();

        FileInputStream fileInputStream = new FileInputStream(pListFile);
        try
        {
            XMLEventReader eventReader = xmlInputFactory.createXMLEventReader("Info.plist", fileInputStream);
            XMLEventWriter eventWriter = xmlOutputFactory.createXMLEventWriter( stringWriter );

            try
            {
                // These flags form two separate three-step trackers: key text seen, then the next
                // start element, then the next text event, which is replaced. For
                // <key>CFBundleVersion</key> <string>1.0</string>, the whitespace between the
                // elements comes before the start element and is kept, and "1.0" is replaced.
                boolean readVersionKeyElement = false;
                boolean readVersionTextKeyElement = false;
                boolean readVersionStringElementStart = false;
                boolean readVersionTextStringElementStart = false;
                boolean readVersion = false;
                boolean readVersionText = false;

                // The loop ends once both values are replaced and the remaining events are then
                // copied in bulk; if either key is missing, the loop itself copies the whole file.
                while( eventReader.hasNext() && (!readVersion || !readVersionText) )
                {
                    XMLEvent event = (XMLEvent) eventReader.next();
                    // An event is written unchanged unless one of the trackers replaced it with
                    // new text.
                    boolean addExisting = true;

                    if( event.isCharacters() && !readVersionKeyElement && "CFBundleVersion".equals(event.asCharacters().getData()) )
                    {
                        readVersionKeyElement = true;
                    }
                    else if( event.isStartElement() && readVersionKeyElement && !readVersionStringElementStart )
                    {
                        readVersionStringElementStart = true;
                    }
                    else if( event.isCharacters() && readVersionKeyElement && readVersionStringElementStart && !readVersion )
                    {
                        addExisting = false;
                        eventWriter.add(xmlEventFactory.createCharacters(versionString));
                        readVersion = true;
                    }

                    if( event.isCharacters() && !readVersionTextKeyElement && "CFBundleShortVersionString".equals(event.asCharacters().getData()) )
                    {
                        readVersionTextKeyElement = true;
                    }
                    else if( event.isStartElement() && readVersionTextKeyElement && !readVersionTextStringElementStart )
                    {
                        readVersionTextStringElementStart = true;
                    }
                    else if( event.isCharacters() && readVersionTextKeyElement && readVersionTextStringElementStart && !readVersionText )
                    {
                        addExisting = false;
                        eventWriter.add(xmlEventFactory.createCharacters(pluginName + " version " + versionString));
                        readVersionText = true;
                    }

                    if( addExisting )
                        eventWriter.add(event);
                }

                // Add the rest of the file
                eventWriter.add(eventReader);
            }
            finally
            {
                // Closing the writer flushes every event into stringWriter before its text is used
                // below.
                eventWriter.close();
                eventReader.close();
            }

            // The rewrite is buffered in memory and the plist is only overwritten after reading
            // has finished, because the same file is both source and destination. It is written in
            // UTF-8, the encoding the plist declares.
            ByteArrayInputStream srcInputStream = new ByteArrayInputStream( stringWriter.toString().getBytes(StandardCharsets.UTF_8) );
            FileOutputStream destOutputStream = new FileOutputStream(pListFile);
            try
            {
                IOUtils.writeInputToOutput(srcInputStream, destOutputStream, 8192);
            }
            finally
            {
                destOutputStream.close();
                srcInputStream.close();
            }
        }
        catch( XMLStreamException e )
        {
            // A parse failure is raised before the plist is opened for writing, so the original
            // file is left as it was.
            throw new FeedbackException( e );
        }
        finally
        {
            fileInputStream.close();
            stringWriter.close();
        }
    }

    /**
     * Returns a stream positioned at the first byte of the embedded plugin jar. When
     * BeanShellPlugin.masqueradeAsRuntime is set, the given file is ignored and a fixed path is
     * read instead.
     */
    public static InputStream getPluginJarStream( File pluginJarFile ) throws IOException
    {
        if( BeanShellPlugin.masqueradeAsRuntime )
            pluginJarFile = new File("/Users/developer/Desktop/plugin.jar");

        InputStream result = new FileInputStream(pluginJarFile);

        long skipAmount = pluginJarSkipAmount(pluginJarFile);
        // InputStream.skip may skip fewer bytes than asked, so the loop repeats until the whole
        // amount is consumed.
        while( skipAmount > 0 )
             skipAmount -= result.skip(skipAmount);

        return result;
    }

    /**
     * Names ending in ".jar" (case-sensitive) need no skip. For any other file the skip is its
     * length minus the embedded jar size, for example 2000000 - 300000 = 1700000.
     */
    static long pluginJarSkipAmount( @NotNull File pluginJarFile ) throws IOException
    {
        long skipAmount = 0;
        if( !pluginJarFile.getName().endsWith(".jar") )
        {
            int jarSize = JarUtils.getJarSize( pluginJarFile );
            skipAmount = pluginJarFile.length() - jarSize;
        }
        return skipAmount;
    }

    /**
     * Sends the plugin details and the function signatures, joined by newlines (two functions give
     * "sigA\nsigB"), and returns the license key the service issues. licenseKey must parse as an
     * int; that failure and every other one, service errors included, are rethrown as
     * FeedbackException.
     */
    private String callWebService( String pluginName, String helpText, String version, String quadChar, String licenseKey,
                                 Collection<FunctionDefinition> functionsList)
            throws FeedbackException
    {
        StringBuffer functionString = new StringBuffer();
        for( FunctionDefinition definition : functionsList )
        {
            if( functionString.length() > 0 )
                functionString.append("\n");

            functionString.append(definition.getSignature());
        }

        try
        {
            CreateScriptMasterPlugin_Type parameters = new CreateScriptMasterPlugin_Type();
            parameters.setPluginName( pluginName );
            parameters.setHelpText(helpText);
            // shortValue drops the fraction, so version "2.9" is sent as 2.
            parameters.setVersion(new BigDecimal(version).shortValue());
            parameters.setQuadChar( quadChar );
            parameters.setInputLicenseKey(Integer.parseInt(licenseKey));
            parameters.setFunctionsList( functionString.toString() );

            AuthenticatedUser authenticatedUser = new AuthenticatedUser();
            authenticatedUser.setUsername("<service-username>");
            authenticatedUser.setPassword("<service-password>");

            // The WSDL is loaded from a resource beside this class, and the port is pointed at
            // CREATE_PLUGIN_ENDPOINT once, when it is first created.
            if( createPluginPort == null )
            {
                createPluginPort = new CreateScriptMasterPluginService(
                        BeanShellModel.class.getResource("create_plugin.wsdl"),
                        new QName("http://360works.com/x_360Store", "CreateScriptMasterPluginService")
                    ).getCreateScriptMasterPluginPort();

                WSUtils.configureBindingProvider((BindingProvider)createPluginPort, null, null, null,
                        CREATE_PLUGIN_ENDPOINT);
            }

            CreateScriptMasterPluginResponse createScriptMasterPluginResponse = createPluginPort.createScriptMasterPlugin(
                    parameters, authenticatedUser );
            return createScriptMasterPluginResponse.getResultLicenseKey();
        }
        catch( Exception e )
        {
            throw new FeedbackException( e );
        }
    }

    /**
     * Copies at most size bytes and never reads past that limit, so input beyond it is left
     * unread. For size 20000 it reads 8192, 8192, then 3616 bytes. Reaching end of stream early
     * just ends the copy without an error.
     */
    private void writeBytes( InputStream in, OutputStream out, long size ) throws IOException
    {
        byte[] buffer = new byte[8192];
        long bytesWritten = 0;

        while( bytesWritten < size )
        {
            int bytesRead = in.read(buffer, 0, (int) Math.min(buffer.length, size - bytesWritten));
            if( bytesRead == -1 )
                break;
            out.write(buffer, 0, bytesRead);
            bytesWritten += bytesRead;
        }
    }

    private void writeModifiedJar( String pluginName, String quadChar, String pluginPrefix, String helpText, String versionString,
                                   JarInputStream jarInput, Map<String, String> jarInputAttributes, JarOutputStream jarOutput )
        throws IOException
    {
        // A new manifest is built from the given attributes and not from the template's own
        // manifest, which JarInputStream reads separately and does not return as an entry, so the
        // copy below cannot write a second manifest.
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();

        for( String key : jarInputAttributes.keySet() )
            attributes.putValue(key, jarInputAttributes.get(key));

        attributes.putValue("plugin-name", pluginName);

        // plugin-options must be among the given attributes and at least 4 characters long; its
        // first 4 characters are replaced, so "ABCDrest" with quadChar "WXYZ" becomes "WXYZrest".
        String value = attributes.getValue("plugin-options");
        value = quadChar + value.substring(4);
        attributes.putValue("plugin-options", value);
        attributes.putValue("is-scriptmaster-runtime", "true");

        // For example, help "Tools" and version "1.5" give "Tools (1.5)".
        attributes.putValue("plugin-help", helpText + " (" + versionString + ")");
        attributes.putValue("plugin-version", versionString);

        attributes.putValue("plugin-prefix", pluginPrefix);

        JarEntry jarEntry = new JarEntry( "META-INF/MANIFEST.MF" );
        jarOutput.putNextEntry( jarEntry );
        manifest.write( jarOutput );
        jarOutput.closeEntry();

        // The manifest entry is written first, then every template entry except signature files.
        copyJarInputToOutput(jarInput, jarOutput);
    }

    /**
     * modules.dat holds an int count, then for each function its script, its signature, a GUI
     * boolean and a constant 0 short, all through one ObjectOutputStream; a reader has to take
     * them in that same order. Compiled classes follow, then the entries of any extra classpath
     * jars.
     */
    private void generateModulesJar( Collection<FunctionDefinition> functionsToInclude, JarOutputStream modulesOut ) throws IOException
    {
        JarEntry modules = new JarEntry( "META-INF/modules.dat" );
        modulesOut.putNextEntry( modules );

        // The buffer means nothing reaches the jar entry until the flush below, which has to
        // happen before closeEntry.
        ObjectOutputStream objectOut = new ObjectOutputStream( new BufferedOutputStream( modulesOut ) );
        objectOut.writeInt( functionsToInclude.size() );
        log.info("Wrote functions size: " + functionsToInclude.size());

        for( FunctionDefinition definition : functionsToInclude )
        {
            objectOut.writeObject(definition.getScript());
            objectOut.writeObject(definition.getSignature());
            objectOut.writeBoolean(definition.isGuiFunction());
            objectOut.writeShort(0);
        }

        // Only flush; closing objectOut would also close the underlying jar stream.
        objectOut.flush();
        modulesOut.closeEntry();

        // Scripts are compiled with getClassLoader, so classes from the extra URLs resolve; a
        // compiled class a.b.C is stored as a/b/C.class.
        FunctionCompiler compiler = new FunctionCompiler();
        for( FunctionDefinition eachDef : functionsToInclude )
        {
            String script = eachDef.getScript();
            ClassLoader cl = getClassLoader();
            List<CompiledClass> compiledClasses = compiler.compile(eachDef.getClassName(), script, cl);
            for( CompiledClass eachCompiledClass : compiledClasses )
            {
                log.log(Level.INFO, "Adding " + eachDef.getSignature() + " / " + eachCompiledClass.getName() );

                JarEntry eachEntry = new JarEntry( eachCompiledClass.getName().replace('.', '/') + ".class" );
                modulesOut.putNextEntry(eachEntry);
                modulesOut.write( eachCompiledClass.getBytes() );
                modulesOut.closeEntry();
            }
        }

        // Each extra classpath jar is merged in. Its signature files are dropped, its manifest is
        // not returned by JarInputStream, and names already present are skipped by
        // copyJarInputToOutput.
        if( urls != null )
        {
            for( URL eachModuleJar : urls )
            {
                JarInputStream stream = null;
                try
                {
                    stream = new JarInputStream( eachModuleJar.openStream() );
                    copyJarInputToOutput(stream, modulesOut);
                }
                finally
                {
                    IOUtils.closeQuietly(stream);
                }
            }
        }
    }

    private void copyJarInputToOutput(JarInputStream jarInput, JarOutputStream jarOutput) throws IOException
    {
        JarEntry inputEntry;
        while( (inputEntry = jarInput.getNextJarEntry()) != null )
        {
            String path = inputEntry.getName();

            // "META-INF/CERT.RSA" is skipped, while "META-INF/sub/x.SF" is copied because it has a
            // second slash.
            try
            {
                // Skip the META-INF directory entry and signature files directly inside it
                if( path.startsWith("META-INF/") &&
                                        path.indexOf('/') == path.lastIndexOf('/') &&
                                        ("META-INF/".equals(path) || path.endsWith(".RSA") || path.endsWith(".DSA") || path.endsWith(".SF"))
                        )
                    continue;

                JarEntry newEntry = new JarEntry(inputEntry);
                // -1 makes the output stream work out the compressed size after it recompresses
                // the data; keeping the input's size could mismatch and make the zip writer throw.
                newEntry.setCompressedSize(-1);

                jarOutput.putNextEntry(newEntry);
                try
                {
                    // JarInputStream reports end of stream at the end of the current entry, so
                    // this copies exactly one entry's data.
                    IOUtils.writeInputToOutput( jarInput, jarOutput, 8192 );
                }
                finally
                {
                    jarOutput.closeEntry();
                }
            }
            catch( ZipException e )
            {
                // Duplicate names raise a ZipException from putNextEntry; those are only logged at
                // fine level and the copy continues with the next entry. Any other one ends the copy.
                if( e.getMessage().startsWith("duplicate entry") )
                    log.fine("Duplicate entry, ignored: " + e.getMessage());
                else
                {
                    log.log(Level.WARNING, "Exception while adding " + inputEntry, e);
                    throw e;
                }
            }
            finally
            {
                // Runs for skipped entries too, because the finally block also runs on continue.
                jarInput.closeEntry();
            }
        }
    }

    /**
     * dstDir is the target path for srcFile itself, not its parent folder. Directories are
     * mirrored and files are copied one by one, except any file named plugin.jar at any depth.
     */
    public static void copyRecursive( File srcFile, File dstDir ) throws IOException
    {
        if( srcFile.isDirectory() )
        {
            if( !dstDir.exists() )
                dstDir.mkdir();

            String children[] = srcFile.list();
            for( int i = 0; i < children.length; i++ )
                copyRecursive( new File(srcFile, children[i]), new File(dstDir, children[i]) );
        }
        else
        {
            if( "plugin.jar".equals( srcFile.getName() ) )
                return;

            IOUtils.copyFile(srcFile, dstDir);
        }
    }
}
