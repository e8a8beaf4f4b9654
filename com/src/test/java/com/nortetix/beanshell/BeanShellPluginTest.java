/*
 * Exercises the packaged plug-in through PluginHost, end to end. Before each test a jar holding
 * only a manifest is written and loaded with a field map for the host. Plug-in functions are then
 * called by name with text arguments, and the tests check either the text result or the
 * PluginException error code. The tests cover script evaluation, variables, registered functions,
 * jar loading, host callbacks, problem reports, the model's main, runtime commands, and a
 * runtime-mode plug-in that runs in a separate JVM.
 */
package com.nortetix.beanshell;

import com.nortetix.beanshell.compilation.CompiledClass;
import com.nortetix.beanshell.compilation.FunctionCompiler;
import com.nortetix.fmkit.PluginException;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.sun.net.httpserver.HttpServer;
import host.PluginHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The plug-in as the kit joins it, loaded in the host stand-in. */
class BeanShellPluginTest {
    /**
     * JUnit gives each test a fresh directory, so the jars written into it never meet jars from
     * another test.
     */
    @TempDir
    Path dir;
    PluginHost host;

    @BeforeEach
    void load() throws Exception {
        // The second map holds the field values that scripts read through fmpro, which
        // scriptsReachTheHostThroughFmpro relies on for the name field.
        host = new PluginHost(pluginJar(dir.resolve("plugin.jar"), Map.of("plugin-options", "3BSHYnnnnnn")), Map.of("name", "Alice"));
    }

    /**
     * Puts the main attributes into the manifest, then runs each writer in the order given;
     * closing the stream in try-with-resources finishes the jar before the File is returned.
     */
    static File pluginJar(Path path, Map<String, String> attributes, JarEntryWriter... entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.forEach((key, value) -> manifest.getMainAttributes().putValue(key, value));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(path), manifest)) {
            for (JarEntryWriter each : entries) each.write(out);
        }
        return path.toFile();
    }

    /**
     * Lets entry return a lambda that pluginJar runs against its open jar stream.
     */
    interface JarEntryWriter {
        void write(JarOutputStream out) throws IOException;
    }

    static JarEntryWriter entry(String name, byte[] bytes) {
        // Nothing is written until pluginJar calls this lambda, which adds one whole entry: its
        // header, the bytes, then the entry close.
        return out -> {
            out.putNextEntry(new JarEntry(name));
            out.write(bytes);
            out.closeEntry();
        };
    }

    private String call(String function, String... arguments) throws Exception {
        FMData[] data = new FMData[arguments.length];
        // Each argument is passed to the host as text.
        for (int n = 0; n < arguments.length; n++) data[n] = host.text(arguments[n]);
        Object result = host.call(function, data);
        // A function that returns nothing gives null here rather than a failure.
        return result == null ? null : ((FMData) result).getStringData(null);
    }

    private short errorOf(String function, String... arguments) {
        // Fails the test when the call returns normally or throws some other type; otherwise it
        // yields the plug-in's error code.
        return assertThrows(PluginException.class, () -> call(function, arguments)).getErrorCode();
    }

    @Test
    void evaluatesGroovyAndReportsItsErrors() throws Exception {
        assertEquals("3", call("EvaluateGroovy", "1 + 2"));
        // A newline produced by the script comes back as a carriage return.
        assertEquals("a\rb", call("EvaluateGroovy", "'a\\nb'"));
        // A syntax error gives 1553, while a script that compiles but throws at run time gives
        // 1552, as the next line shows.
        assertEquals(1553, errorOf("EvaluateGroovy", "1 +* 2"));
        assertEquals(1552, errorOf("EvaluateGroovy", "throw new IllegalStateException('boom')"));
        assertTrue(call("SMLastError").startsWith("Groovy Script Failed: boom"));
        // The last error holds both the failure message and the script's text.
        assertTrue(call("SMLastError").contains("throw new IllegalStateException('boom')"));
        assertTrue(call("SMLastStackTrace").contains("IllegalStateException: boom"));
        call("SMSetErrorCapture", "1");
        assertEquals("5.4027", call("SMVersion"));
    }

    @Test
    void variablesPassIntoAScriptAndOutOfIt() throws Exception {
        call("SMSetVariable", "x", "41");
        // Setting the name ending in "..." twice builds a list, which the script then prints as
        // [a, b].
        call("SMSetVariable", "list...", "a");
        call("SMSetVariable", "list...", "b");
        assertEquals("42/[a, b]", call("EvaluateGroovy", "y = x.toInteger() + 1; \"$y/$list\""));
        // y is assigned inside the script and read back afterwards by name.
        assertEquals("42", call("SMGetVariable", "y"));
        // The name fmpro, which scripts use to reach the host, cannot be set as a variable.
        assertEquals(1553, errorOf("SMSetVariable", "fmpro", "1"));
    }

    @Test
    void registeredFunctionsAreCalledByNameAndShowTheirArgumentsWhenTheyFail() throws Exception {
        // Parameters in the signature are separated by semicolons; the optional fourth argument on
        // the next line passes isGui=false.
        call("RegisterGroovy", "add(a; b)", "a.toInteger() + b.toInteger()");
        call("RegisterGroovy", "boom(x)", "throw new IllegalStateException('bad ' + x)", "isGui=false");
        assertEquals("5", call("add", "2", "3"));
        assertEquals("add\rboom", call("SMGetRegisteredModules"));
        // A different failure comes first, so the assertions below show that SMLastError reflects
        // the latest failure, including the argument values.
        errorOf("EvaluateGroovy", "throw new RuntimeException('first')");
        errorOf("boom", "seven");
        String lastError = call("SMLastError");
        assertTrue(lastError.contains("bad seven"), lastError);
        assertTrue(lastError.contains("x=seven"), lastError);
        assertEquals(1553, errorOf("RegisterGroovy", "Left(x)", "x"));

        // After a reset no module is listed and the registered function is no longer callable.
        call("SMReset");
        assertEquals("", call("SMGetRegisteredModules"));
        assertThrows(PluginException.class, () -> call("add", "1", "2"));
    }

    @Test
    void loadsPlainJarsButOnlySignedModules() throws Exception {
        // Compiles a Groovy class to bytecode so it can be packed into a plain, unsigned jar.
        CompiledClass greeter = new FunctionCompiler().compile("Greeter.groovy", "class Greeter { static String hi() { 'hi' } }", getClass().getClassLoader()).get(0);
        File jar = pluginJar(dir.resolve("greeter.jar"), Map.of(), entry("Greeter.class", greeter.getBytes()));
        // A successful load returns null.
        assertNull(host.call("SMLoadJar", FMBinary.fmBinaryForData(Files.newInputStream(jar.toPath()), "greeter.jar", null)));
        assertEquals("hi", call("EvaluateGroovy", "Greeter.hi()"));
        assertEquals("greeter.jar", call("SMGetLoadedJars"));

        // An unsigned jar that carries META-INF/modules.dat is refused with 1557.
        File modules = pluginJar(dir.resolve("modules.jar"), Map.of(), entry("META-INF/modules.dat", new byte[]{0}));
        PluginException refused = assertThrows(PluginException.class, () -> host.call("SMLoadJar", FMBinary.fmBinaryForData(Files.newInputStream(modules.toPath()), "modules.jar", null)));
        assertEquals(1557, refused.getErrorCode());

        call("SMReset");
        assertEquals("", call("SMGetLoadedJars"));
    }

    @Test
    void scriptsReachTheHostThroughFmpro() throws Exception {
        assertEquals("Alice quoted", call("EvaluateGroovy", "fmpro.getFieldValue(null, 'name') + ' ' + fmpro.evaluate('\"quoted\"')"));
        // System.out is swapped for a buffer to capture what the host prints for performScript,
        // and the finally block restores it even when the call fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call("EvaluateGroovy", "fmpro.performScript('Invoices', 'Send', 'now')");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("perform script 'Send' in 'Invoices' with parameter 'now'"));
        // getAsContainer hands back a container, and reading that container as text gives the file
        // name.
        assertEquals("a.txt", call("EvaluateGroovy", "fmpro.getAsContainer(new ByteArrayInputStream('abc'.bytes), 'a.txt')"));
        // an unregistered plug-in has no licence for SQL and the clipboard
        assertEquals(1550, errorOf("EvaluateGroovy", "fmpro.executeSql('SELECT 1')"));
        assertTrue(call("SMLastError").contains("license"), call("SMLastError"));
        assertEquals(1550, errorOf("EvaluateGroovy", "fmpro.getClipboardFormats()"));
    }

    @Test
    void problemReportsNeedAnAddressAndALicense() throws Exception {
        // An empty address is rejected before the licence is checked.
        assertEquals("You must enter an email address", assertThrows(PluginException.class, () -> call("SMReportProblem", "", "it broke")).getMessage());
        assertTrue(assertThrows(PluginException.class, () -> call("SMReportProblem", "me@example.test", "it broke")).getMessage().contains("license"));

        // the report itself, as the kit sends it
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port; the handler records each request body and
        // answers 200 with no body.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // The property points the report at this receiver and is cleared in the finally block, so
        // later tests do not see it.
        System.setProperty("com.nortetix.problem.report.url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/report");
        try {
            // Calls reportProblem on the plug-in object itself, so the receiver gets the form that
            // is sent.
            host.getPlugin().reportProblem("me@example.test", "it broke", "", 12, "info", false);
        } finally {
            receiver.stop(0);
            System.clearProperty("com.nortetix.problem.report.url");
        }
        // Form encoding turns @ into %40 and a space into +.
        assertTrue(received.get(0).contains("email=me%40example.test") && received.get(0).contains("description=it+broke"), received.toString());
    }

    @Test
    void modelMainCompilesAndRunsAModule() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BeanShellModel.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Hello world"));
    }

    @Test
    void runtimeCommandReturnsOutputLargerThanAPipeHolds() throws Exception {
        // assertTimeoutPreemptively runs the command on another thread and aborts after 20
        // seconds, so a reader stalled on a full pipe fails the test instead of hanging it.
        String output = assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
                () -> new BeanShellModel(null).evaluateRuntimeCommand("seq 1 100000", false));
        // Lines are joined with carriage returns, and a trailing one follows the last line.
        assertTrue(output.startsWith("1\r2\r") && output.endsWith("\r100000\r"));
    }

    @Test
    void runtimePluginOffersOnlyItsPrefixedFunctionsAndNeedsALicense() throws Exception {
        FunctionDefinition twice = new FunctionDefinition("twice(x)", "x.toInteger() * 2", false);
        ByteArrayOutputStream modules = new ByteArrayOutputStream();
        // Writes the modules.dat this test uses: a count of one, then the function's script,
        // signature, a boolean and a short.
        try (ObjectOutputStream objects = new ObjectOutputStream(modules)) {
            objects.writeInt(1);
            objects.writeObject(twice.getScript());
            objects.writeObject(twice.getSignature());
            objects.writeBoolean(false);
            objects.writeShort(0);
        }
        // The class is compiled under the function's class name, so its .class entry matches what
        // the definition names.
        CompiledClass compiled = new FunctionCompiler().compile(twice.getClassName(), twice.getScript(), getClass().getClassLoader()).get(0);
        // These manifest attributes turn the jar into a runtime plug-in whose functions carry the
        // MP prefix.
        File runtime = pluginJar(dir.resolve("runtime.jar"), Map.of("is-scriptmaster-runtime", "true", "plugin-name", "My Plugin",
                        "plugin-options", "MYPLnnnn", "plugin-prefix", "MP", "plugin-version", "1.0"),
                entry("META-INF/modules.dat", modules.toByteArray()), entry(compiled.getName() + ".class", compiled.getBytes()));
        // runtime mode is set for the whole JVM, so it gets a host process of its own
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), PluginHost.class.getName(), runtime.getPath(),
                "--", "twice", "4", "--", "MPRegister", "ABCD-1234", "Example Co", "--", "MPVersion").start();
        // Standard output is read to the end before waitFor, so the child never blocks on a full
        // pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        // The runtime offers its prefixed functions plus the module's twice, and none of the SM
        // functions.
        assertTrue(output.contains("functions: MPGetVariable, MPLastError, MPRegister, MPSetErrorCapture, MPVersion, twice"), output);
        assertTrue(output.contains("twice failed with error 1550: This plug-in is not registered."), output);
        // Without a reachable licence server the key is checked offline, and a key the server
        // never confirmed is refused with the message for the case where activation does not need
        // the network.
        assertTrue(output.contains("MPRegister failed with error 1550: This license key has not been confirmed by the license server."), output);
        assertTrue(output.contains("MPVersion = 1.0"), output);
    }
}
