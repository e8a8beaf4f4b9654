/*
 * Round-trips folders through ZipArchiver and ZipUnarchiver. Both are used in try-with-resources,
 * so each archive is finished before it is read. The tests cover a zip path containing a space, a
 * zip path relative to the working directory with an explicit base folder, and a folder given by a
 * bare relative name.
 */
package com.nortetix.io;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ZipArchiverTest {
    @Test
    void zipsAFolderAndUnzipsItElsewhere(@TempDir Path dir) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("docs/sub"));
        Files.writeString(folder.resolve("a.txt"), "alpha");
        Path zip = dir.resolve("my docs.zip");
        try (ZipArchiver archiver = new ZipArchiver(zip)) {
            // Zipping a folder stores its entries under the folder's own name, so unzipping into
            // out recreates docs/sub/a.txt below it.
            archiver.zipFilePath(dir.resolve("docs"));
        }
        try (ZipUnarchiver unarchiver = new ZipUnarchiver(zip)) {
            unarchiver.unzipFilePath(dir.resolve("out"));
        }
        assertEquals("alpha", Files.readString(dir.resolve("out/docs/sub/a.txt")));
    }

    @Test
    void relativeZipPathStaysInTheWorkingDirectory(@TempDir Path dir) throws Exception {
        Path source = Files.createDirectories(dir.resolve("src"));
        Files.writeString(source.resolve("b.txt"), "beta");
        // The zip location is given relative to the working directory, so the archiver has to
        // resolve it from there.
        Path relative = Path.of("").toAbsolutePath().relativize(dir.resolve("rel.zip"));
        assertFalse(relative.isAbsolute());
        try (ZipArchiver archiver = new ZipArchiver(relative)) {
            // With dir as the second argument, entries are named relative to dir and so start with
            // src/.
            archiver.zipFilePath(source, dir);
        }
        assertTrue(Files.exists(dir.resolve("rel.zip")));
        try (ZipUnarchiver unarchiver = new ZipUnarchiver(relative)) {
            unarchiver.unzipFilePath(dir.resolve("back"));
        }
        assertEquals("beta", Files.readString(dir.resolve("back/src/b.txt")));
    }

    @Test
    void zipsAFolderNamedWithoutItsParent(@TempDir Path dir) throws Exception {
        // A temporary folder created in the working directory from a relative path has no parent,
        // and the archiver must still be able to name its entries.
        Path folder = Files.createTempDirectory(Path.of(""), "zipme");
        try {
            assertNull(folder.getParent());
            Files.writeString(folder.resolve("c.txt"), "gamma");
            try (ZipArchiver archiver = new ZipArchiver(dir.resolve("one.zip"))) {
                archiver.zipFilePath(folder);
            }
        } finally {
            // The folder is deleted right after zipping, so only the archive remains to unzip.
            Files.delete(folder.resolve("c.txt"));
            Files.delete(folder);
        }
        try (ZipUnarchiver unarchiver = new ZipUnarchiver(dir.resolve("one.zip"))) {
            unarchiver.unzipFilePath(dir.resolve("out"));
        }
        // Entries keep the bare folder name, so the file comes back below out under that same
        // name.
        assertEquals("gamma", Files.readString(dir.resolve("out").resolve(folder.toString()).resolve("c.txt")));
    }
}
