package com.nortetix.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    /**
     * Writes every entry of zip below destDir; an entry that would land outside it is refused.
     * @param removeTopFolder when true, the first folder of each entry's path is left out, so a zip
     *                        holding "jre-25/bin/java" gives destDir/bin/java
     */
    public void extractZip(ZipInputStream zip, File destDir, boolean removeTopFolder) throws IOException {
        Path base = destDir.toPath().toAbsolutePath().normalize();
        Files.createDirectories(base);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String name = entry.getName();
            if (removeTopFolder) {
                int slash = name.indexOf('/');
                name = slash < 0 ? "" : name.substring(slash + 1);
            }
            if (name.isEmpty()) continue;
            Path target = base.resolve(name).normalize();
            if (!target.startsWith(base)) {
                throw new IOException("Zip entry " + entry.getName() + " is outside of " + destDir);
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
