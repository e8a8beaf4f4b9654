package com.nortetix.io;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * The <code>ZipUnarchiver</code> extracts the files contained in a zip file. Simply construct the object with the zip path
 * and call {@link ZipUnarchiver#unzipFilePath(Path)} to extract the zip contents into a working directory.
 *
 */
public class ZipUnarchiver implements FileVisitor<Path>, Closeable {

   /**
    * Logs under ZipArchiver's logger name, so both classes' output shares one logger.
    */
   private static final Logger log = Logger.getLogger(ZipArchiver.class.getName());
   private static final String JAR_FILE_PROTOCOL = "jar:file:";
   private static final HashMap<String, String> options = new HashMap<>();

   static {
      // Opening fails if the zip file does not exist, instead of creating an empty archive.
      options.put("create", "false"); // The zip file system is not set to create a new file if the path is not found.
   }

   private Path workingDirectory;  // The directory where contents will be written
   /**
    * Recorded at construction and used as the default target. It is taken from the absolute path,
    * so a zip file named without a folder unpacks into the working directory.
    */
   private Path zipFileParent;
   private FileSystem zipFileSystem;

   /**
    * Opens the zip file system of the existing zip file at the given path.
    *
    * @param zipFilePath The path of the zip file to extract
    * @throws IOException        If the zip file cannot be opened
    */
   public ZipUnarchiver(Path zipFilePath) throws IOException {

      zipFileParent = zipFilePath.toAbsolutePath().getParent();

      // Construct the zip file url using syntax "jar:file:/path/to/myfile.zip"
      // Paths that don't start with '/' (e.g. Windows drive paths) get a leading slash; a
      // relative path is first made absolute against the working directory.
      zipFilePath = zipFilePath.toAbsolutePath();

      boolean isHostRelative = !zipFilePath.startsWith("/");

      // Same URI construction as ZipArchiver, with the same limit that only backslashes and spaces
      // are escaped.
      String jarFilePath = JAR_FILE_PROTOCOL
            + (isHostRelative ? "/" : "")
            + zipFilePath.toString()
            .replace("\\", "/")  // Replace windows path separator with the correct type
            .replace(" ", "%20");

      log.info("JAR file path: " + jarFilePath);

      // Entries are read from the archive lazily, so the file system must stay open until the walk
      // finishes.
      zipFileSystem = FileSystems.newFileSystem(URI.create(jarFilePath), options);
   }

   /**
    * Must be called after unzipping to release the archive file handle.
    */
   @Override public void close() throws IOException {
      zipFileSystem.close();
   }

   /**
    * Invoked for a directory before entries in the directory are visited.
    * <p>
    * <p> This method returns {@link FileVisitResult#CONTINUE CONTINUE}.
    *
    * @param dir      A reference to the directory
    * @param attrs    The directory's basic attributes
    * @return the visit result
    * @throws IOException if an I/O error occurs
    */
   @Override
   public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {

      Path to = resolveTarget(dir);

      // Make sure the directory path exists (don't overwrite existing files)

      Files.createDirectories(to);

      return FileVisitResult.CONTINUE;
   }

   /**
    * Invoked for a file in a directory.
    *
    * @param file  A reference to the file
    * @param attrs The file's basic attributes
    * @return the visit result
    * @throws IOException if an I/O error occurs
    */
   @Override
   public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

      Path to = resolveTarget(file);

      // An existing file at the target is overwritten; directories are created beforehand by
      // preVisitDirectory.
      Files.copy(file, to, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);

      return FileVisitResult.CONTINUE;
   }

   private Path resolveTarget(Path entry) throws IOException {
      // Zip paths are absolute ("/a/b.txt"), so relativizing against a host "/" turns the entry
      // into "a/b.txt". A relative path is needed so resolve() appends it under the base instead
      // of replacing the base.
      Path relativePath = Paths.get("/").relativize(Paths.get(entry.toString()));
      Path base = workingDirectory.toAbsolutePath().normalize();
      // normalize() folds ".." segments before the check. For example, base "/out" with entry
      // "../etc/x" gives "/etc/x", which fails startsWith and is rejected.
      Path to = base.resolve(relativePath).normalize();
      // Every extracted directory and file passes through this containment check, so nothing is
      // written outside workingDirectory.
      if (!to.startsWith(base)) {
         throw new IOException("Zip entry " + entry + " is outside of the target directory");
      }
      return to;
   }

   /**
    * Invoked for a file that could not be visited.
    * <p>
    * <p> This method logs and re-throws the I/O exception that prevented
    * the file from being visited.
    *
    * @param file  The file that could not be visited
    * @param exc   The I/O exception that prevented the file from being visited
    * @return the visit result
    * @throws IOException if an I/O error occurs
    */
   @Override
   public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
      if (exc != null) {
         log.log(Level.SEVERE, "Visit to file " + file.toString() + " failed", exc);
         throw exc;
      }

      return FileVisitResult.CONTINUE;
   }

   @Override
   public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
      if (exc != null) {
         log.log(Level.SEVERE, "An error occurred after visiting directory " + dir.toString(), exc);
         throw exc;
      }

      return FileVisitResult.CONTINUE;
   }

   /**
    * Walks the file tree for all the file paths below the root of the zip file and puts
    * their contents into the directory selected for unzipping.
    *
    * @param workingDirectory The working directory can be any directory of the host file system. The zipped files
    *                         are unpacked here.
    * @throws IOException when an error occurs walking the directory contents.
    */
   public void unzipFilePath(@NotNull Path workingDirectory) throws IOException {

      // Must be set before walking, because resolveTarget reads it for every entry.
      this.workingDirectory = workingDirectory;

      // Walk the file tree of the zip from its root and copy all file paths in to the file system
      Files.walkFileTree(zipFileSystem.getPath("/"), this);
   }

   /**
    * Unpacks the zip contents into the directory that contains the zip file.
    * @throws IOException when an error occurs walking the directory contents.
    */
   public void unzipFilePath() throws IOException {

      workingDirectory = zipFileParent;

      // Walk the file tree of the zip from its root and copy all file paths in to the file system
      Files.walkFileTree(zipFileSystem.getPath("/"), this);
   }

}
