/*
 * Drives BeanShellModel.generatePlugin against a local plug-in service process and checks that the
 * service's fault comes back as a FeedbackException. It also checks that the plug-in's
 * SMCreatePlugin function is refused when there is no license. The service is started with python3
 * on port 9326 and polled until it accepts connections. Its standard output goes to a file, so the
 * test can read back the request it received.
 */
package com.nortetix.beanshell;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.PluginException;
import host.PluginHost;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** SMCreatePlugin's way to the plug-in service, whose stand-in answers with a fault. */
class PluginServiceTest {
    @TempDir
    Path dir;

    /**
     * Builds a plug-in jar with fixed options, then asks the model to generate MyPlugin with two
     * functions. The same call runs twice in one test: once while the service runs and once after
     * it has stopped.
     */
    private String generate() throws Exception {
        File pluginJar = BeanShellPluginTest.pluginJar(dir.resolve("plugin.jar"), Map.of("plugin-options", "3BSHYnnnnnn"));
        List<FunctionDefinition> functions = List.of(new FunctionDefinition("add( a ; b )", "a.toInteger() + b.toInteger()", false),
                new FunctionDefinition("hello", "'hello'", false));
        return new BeanShellModel(null).generatePlugin("MyPlugin", "MYPL", "MP", "Adds", "1", "123", null, null, dir.toFile(),
                "Example Co", functions, pluginJar, Map.of("plugin-options", "3BSHYnnnnnn"));
    }

    @Test
    void generatePluginSendsTheRequestAndReportsTheServiceFault() throws Exception {
        Process service = new ProcessBuilder("python3", new File("../stubs/plugin-service").getAbsolutePath(), "9326")
                .redirectOutput(dir.resolve("service.out").toFile()).start();
        try {
            // Waits up to about ten seconds, 100 tries 100 ms apart, for the service to accept a
            // connection. If it never does, the loop just ends and the assertion that follows
            // reports the failure.
            for (int n = 0; n < 100; n++) {
                try (Socket ignored = new Socket("127.0.0.1", 9326)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            FeedbackException e = assertThrows(FeedbackException.class, this::generate);
            assertTrue(e.getMessage().contains("issues no license keys"), e.getMessage());
        } finally {
            // Stopping the process and waiting for it before service.out is read means the process
            // has exited and written everything it will write.
            service.destroy();
            service.waitFor();
        }
        String received = Files.readString(dir.resolve("service.out"), StandardCharsets.UTF_8);
        // The request must name the plug-in and list the function signatures one per line, in the
        // order they were given.
        assertTrue(received.contains("plug-in 'MyPlugin'") && received.contains("add( a ; b )\nhello"), received);

        // with the service gone the connection error comes back the same way
        assertThrows(FeedbackException.class, this::generate);
        // A failed generation leaves no MyPlugin folder behind in the output directory.
        assertFalse(new File(dir.toFile(), "MyPlugin").exists());
    }

    @Test
    void smCreatePluginIsRefusedWithoutALicense() throws Exception {
        // Loads the plug-in jar into a host with an empty settings map and calls SMCreatePlugin
        // with text arguments. Without a license the call fails with a PluginException whose
        // message mentions the license.
        PluginHost host = new PluginHost(BeanShellPluginTest.pluginJar(dir.resolve("plugin.jar"), Map.of("plugin-options", "3BSHYnnnnnn")), Map.of());
        PluginException refused = assertThrows(PluginException.class, () -> host.call("SMCreatePlugin", host.text("MyPlugin"), host.text("MYPL"),
                host.text("MP"), host.text("help"), host.text("1"), host.text(dir.toString()), host.text("0")));
        assertTrue(refused.getMessage().contains("license"), refused.getMessage());
    }
}
