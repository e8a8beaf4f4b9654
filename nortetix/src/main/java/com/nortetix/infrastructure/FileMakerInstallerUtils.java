/*
 * Finds the host database server's install folder for the current platform, derives the Web
 * Publishing Engine's webapps folder from it, and edits the connector mount file beside that
 * folder. Because writeJKMounts goes through getWebApps, it throws FileMakerConfigurationException
 * before reading or writing any file when the engine's folder is absent.
 */
package com.nortetix.infrastructure;

import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Where the host database server keeps its files, and its Web Publishing Engine's settings. */
public class FileMakerInstallerUtils {
    public File getFmServerHome() {
        switch (Platform.current) {
            case windows:
                // The ProgramFiles environment variable is used when set; "C:\Program Files" is
                // used only when it is unset.
                return new File(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"), "FileMaker\\FileMaker Server");
            case mac:
                return new File("/Library/FileMaker Server");
            default:
                return new File("/opt/FileMaker/FileMaker Server");
        }
    }

    /** The webapps folder of the Web Publishing Engine's Tomcat. */
    public File getWebApps() throws FileMakerConfigurationException {
        File webApps = new File(getFmServerHome(), "Web Publishing/publishing-engine/jwpc-tomcat/webapps");
        if (!webApps.isDirectory()) {
            throw new FileMakerConfigurationException("FileMaker Server's Web Publishing Engine was not found at " + webApps);
        }
        return webApps;
    }

    /**
     * Adds the applications' URL mounts to the web server's connector settings, or removes them.
     */
    public void writeJKMounts(List<String> appNames, boolean add) throws FileMakerConfigurationException, IOException {
        File mountsFile = new File(getWebApps().getParentFile(), "conf/uriworkermap.properties");
        // A missing file starts as an empty set. The LinkedHashSet keeps the file's line order but
        // drops repeated lines, so adding a mount that is already present writes it once.
        Set<String> lines = new LinkedHashSet<>(mountsFile.exists() ? Files.readAllLines(mountsFile.toPath(), StandardCharsets.UTF_8) : List.of());
        for (String appName : appNames) {
            for (String mount : new String[]{"/" + appName + "=ajp13w", "/" + appName + "/*=ajp13w"}) {
                if (add) lines.add(mount);
                else lines.remove(mount);
            }
        }
        IOUtils.ensureDirectoryIsReady(mountsFile.getParentFile());
        // Files.write with no options creates the file or truncates it, so the whole set replaces
        // the previous contents.
        Files.write(mountsFile.toPath(), lines, StandardCharsets.UTF_8);
    }
}
