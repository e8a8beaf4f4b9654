package com.nortetix.servlet.admin;

import com.nortetix.io.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Puts the Tomcat 11 that the build unpacked into {@code <dir360Works>/JakartaApplications}, with
 * its HTTP connector on the installer's port 42524, and writes the tomcat9 unit that starts it
 * (run by the systemctl stand-in in stubs/).
 */
public class TomcatFixture {
    public static final File UNIT = new File("/etc/systemd/system/tomcat9.service");

    public static void install(File dir360Works) throws IOException {
        Path home = dir360Works.toPath().resolve("JakartaApplications");
        Path dist = Path.of(System.getProperty("tomcat.dist"));
        try (Stream<Path> files = Files.walk(dist)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                String relative = dist.relativize(source).toString();
                if (relative.startsWith("webapps/") && !relative.startsWith("webapps/manager")) continue;
                Path target = home.resolve(relative);
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        Files.createDirectories(home.resolve("webapps"));
        Path serverXml = home.resolve("conf/server.xml");
        Files.writeString(serverXml, Files.readString(serverXml)
                .replace("port=\"8080\"", "port=\"42524\"").replace("port=\"8005\"", "port=\"-1\""));
        Files.writeString(UNIT.toPath(), "[Unit]\nDescription=Tomcat for tests\n\n[Service]\nExecStart="
                + home.resolve("bin/catalina.sh") + " run\nStandardOutput=append:" + home.resolve("logs/unit.out")
                + "\nStandardError=append:" + home.resolve("logs/unit.out") + "\n\n[Install]\nWantedBy=multi-user.target\n");
    }

    /** Stops the given units, should a failed test have left them running, and removes Tomcat's. */
    /**
     * A new 360Works directory for an installation: the Tomcat in it, and this JVM's Java linked
     * where the installer keeps its JRE (which it cannot download here).
     */
    public static File new360WorksDirectory() throws IOException {
        File dir = Files.createTempDirectory("360works").toFile();
        dir.setExecutable(true, false);
        install(dir);
        Files.createDirectories(dir.toPath().resolve("JakartaInternal"));
        Files.createSymbolicLink(dir.toPath().resolve("JakartaInternal/jre-25"), Path.of(System.getProperty("java.home")));
        return dir;
    }

    public static void remove(String... unitsToStop) throws Exception {
        for (String unit : unitsToStop) {
            ProcessUtils.doShellCommand(new String[]{"systemctl", "stop", unit}, null, null);
        }
        ProcessUtils.doShellCommand(new String[]{"systemctl", "stop", "tomcat9"}, null, null);
        Files.deleteIfExists(UNIT.toPath());
        deleteTree(Path.of("/etc/systemd/system/tomcat9.service.d"));
    }

    public static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            for (Path each : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(each);
        }
    }

    /** A small web application whose index page says its name and version. */
    public static File writeWar(File war, String shortName, String version) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(war.toPath()))) {
            put(out, "WEB-INF/classes/deployment.properties", "shortName=" + shortName + "\nproductName=Test App\nversion=" + version + "\n");
            put(out, "index.html", "<html><body>" + shortName + " " + version + "</body></html>");
        }
        return war;
    }

    private static void put(JarOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new JarEntry(name));
        OutputStream stream = out;
        stream.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
