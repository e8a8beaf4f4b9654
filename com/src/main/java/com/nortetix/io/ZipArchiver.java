package com.nortetix.io;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * The <code>ZipArchiver</code> processes a file or folder path by zipping its contents into a zip file.
 *
 */
public class ZipArchiver implements FileVisitor<Path>, Closeable {

   private static final Logger log = Logger.getLogger(ZipArchiver.class.getName());

   private static final String JAR_FILE_PROTOCOL = "jar:file:";
   /**
    * Shared by every instance and only read after the static block, so it must not be changed per
    * instance.
    */
   private static final HashMap<String, String> options = new HashMap<>();

   static {
      options.put("create", "true"); // The zip file system creates a new file if the path is not found.
   }

   private Path workingDirectory;  // The directory that contains the contents to be zipped
   private FileSystem zipFileSystem;

   /**
    * Creates a new zip file system at the given zip file path. The path does not need to exist yet.
    *
    * @param zipFilePath The path for the new zip file
    * @throws IOException        If the zip file cannot be created
    */
   public ZipArchiver(Path zipFilePath) throws IOException {

      // Construct the zip file url using syntax "jar:file:/path/to/myfile.zip"
      // Paths that don't start with '/' (e.g. Windows drive paths) get a leading slash; a
      // relative path is first made absolute against the working directory.
      zipFilePath = zipFilePath.toAbsolutePath();

      boolean isHostRelative = !zipFilePath.startsWith("/");

      // Builds a URI string of the form "jar:file:/C:/out/my%20archive.zip" from "C:\out\my
      // archive.zip". Only backslashes and spaces are escaped; other characters that are not legal
      // in a URI make URI.create throw IllegalArgumentException.
      String jarFilePath = JAR_FILE_PROTOCOL
            + (isHostRelative ? "/" : "")
            + zipFilePath.toString()
            .replace("\\", "/")  // Replace windows path separator with the correct type
            .replace(" ", "%20");

      log.info("JAR file path: " + jarFilePath);

      // With "create" set to "true" a missing zip file is created. An existing zip is opened as
      // is, so entries already in it stay unless a later copy replaces them.
      zipFileSystem = FileSystems.newFileSystem(URI.create(jarFilePath), options);
   }

   /**
    * Invoked for a directory before entries in the directory are visited.
    * <p>
    * <p> This method returns {@link FileVisitResult#CONTINUE
    * CONTINUE}.
    *
    * @param dir      A reference to the directory
    * @param attrs    The directory's basic attributes
    * @return the visit result
    * @throws IOException if an I/O error occurs
    */
   @Override
   public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {

      // The directory path relative to the working directory becomes its path inside the zip file system.

      Path to = zipFileSystem.getPath(workingDirectory.relativize(dir).toString());

      // make sure the current working directory exists on the new Zip file system.

      Files.createDirectories(to);

      // Subdirectories are always descended into; nothing is skipped.
      return FileVisitResult.CONTINUE;
   }

   /**
    * Invoked for a file in a directory.
    * <p>
    * <p> This method returns {@link FileVisitResult#CONTINUE
    * CONTINUE}.
    *
    * @param file  A reference to the file
    * @param attrs The file's basic attributes
    * @return the visit result
    * @throws IOException if an I/O error occurs
    */
   @Override
   public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

      // The file path relative to the working directory is transplanted from the OS file system
      // into the zip file system.

      Path to = zipFileSystem.getPath(workingDirectory.relativize(file).toString());

      // REPLACE_EXISTING lets the same archiver zip a path twice, or zip into an existing archive,
      // without failing on FileAlreadyExistsException.
      try {

         // Use Replace Existing so the user doesn't have to remove the old version of zipped file
         // It will be replaced automatically by the newer version

         Files.copy(file, to, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);

      } catch (NoSuchFileException e) { // A missing parent directory inside the zip is reported with a trailing separator

         // Retries only when the exception message ends with the zip separator. Any other
         // NoSuchFileException is rethrown and ends the walk.
         if (e.getMessage() != null && e.getMessage().endsWith(zipFileSystem.getSeparator())) {
            // Create all the directories up to the failed path before trying again
            Files.createDirectories(zipFileSystem.getPath(e.getMessage()));
            // The second copy is not guarded, so a failure here propagates and ends the walk.
            Files.copy(file, to, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
         } else {
            throw e;
         }
      }

      return FileVisitResult.CONTINUE;
   }

   /**
    * Invoked for a file that could not be visited.
    * <p>
    * <p> This method logs and re-throws the I/O exception that prevented
    * the file from being visited.
    *
    * @param file The file that could not be visited
    * @param exc  The I/O exception that prevented the file from being visited
    * @return the visit result
    * @throws IOException if an I/O error occurs
    */
   @Override
   public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {

      // Rethrowing ends Files.walkFileTree at the first unreadable file, so the archive may hold
      // only part of the tree.
      if (exc != null) {
         log.log(Level.SEVERE, "Visit to file " + file.toString() + " failed", exc);
         throw exc;
      }

      return FileVisitResult.CONTINUE;
   }

   @Override
   public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {

      // exc is non-null when listing the directory failed. Rethrowing stops the walk, just as
      // visitFileFailed does.
      if (exc != null) {
         log.log(Level.SEVERE, "An error occurred after visiting directory " + dir.toString(), exc);
         throw exc;
      }

      return FileVisitResult.CONTINUE;
   }

   /**
    * Walks the file tree for all the file paths below the given path and puts
    * their contents into the zip file associated with this object.
    *
    * @param filePathToZip the file or folder to zip
    * @param workingDirectory set the "working directory" of the archive. The zipped paths are relative to this directory.
    * @throws IOException when an error occurs walking the directory contents.
    */
   public void zipFilePath(@NotNull Path filePathToZip, @NotNull Path workingDirectory) throws IOException {

      // Must be set before the walk, because every visit method relativizes against it.
      // filePathToZip should lie under workingDirectory, or relativize yields ".." segments in
      // entry names.
      this.workingDirectory = workingDirectory;

      // Walk the file tree and copy all file paths in to the zip
      Files.walkFileTree(filePathToZip, this);
   }

   /**
    * Walks the file tree for all the file paths below the given path and puts
    * their contents into the zip file associated with this object.
    * All zipped paths are relative to the parent of the <code>filePathToZip</code> folder. If the selected directory is of the form /Folder1/filesToZip,
    * then the zipped paths will start with filesToZip, not any of its parents, which are not included in the zip path.
    * @throws IOException when an error occurs walking the directory contents.
    */
   public void zipFilePath(@NotNull Path filePathToZip) throws IOException {

      // Made absolute first, so a single-name relative path such as "data" has a parent too; a
      // root has none and is its own working directory.
      filePathToZip = filePathToZip.toAbsolutePath();
      workingDirectory = filePathToZip.getParent() == null ? filePathToZip : filePathToZip.getParent();

      // Walk the file tree and copy all file paths in to the zip.
      Files.walkFileTree(filePathToZip, this);
   }

   /**
    * The zip contents are only written out to disk when the zip file system is closed. Until then
    * the file on disk is incomplete.
    */
   @Override public void close() throws IOException {
      zipFileSystem.close();
   }
}
