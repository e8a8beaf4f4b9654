package com.nortetix.servlet.installer;

import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the entries present under a location before an installation
 * writes into it, and removes afterwards only the new entries the
 * installer owns.
 *
 * <p>Instances are created through {@link #before(File)}, which freezes the
 * entries present before the installation begins writing.
 */
final class RelocationLeftovers {
  private static final Logger log = Logger.getLogger(RelocationLeftovers.class.getName());

  /** Entries the installer creates itself directly under the location. */
  private static final Set<String> INSTALLER_ENTRIES = new HashSet<>(Arrays.asList(
    "JakartaInternal", "JakartaApplications", "CustomJars", "360Works Admin Jakarta.bat", "UninstallMirrorSync.exe"));

  private static final String SYNC_DATA_4_PREFIX = "SyncData4_";
  private static final String ADMIN_PROPERTIES_FILE = ".mirrorsync_properties";

  private final File location;
  private final boolean locationExisted;
  private final Set<String> namesBefore;

  private RelocationLeftovers(File location, boolean locationExisted, Set<String> namesBefore) {
    this.location = location;
    this.locationExisted = locationExisted;
    this.namesBefore = namesBefore;
  }

  /**
   * Freezes the entries present directly under the specified location.
   * <p>This must be called before the installation begins writing into
   * the location.
   */
  static RelocationLeftovers before(File location) {
    // list() returns null when the location is missing or is not a directory. In that case every
    // owned entry found later counts as new.
    String[] names = location.list();
    return new RelocationLeftovers(location, location.isDirectory(), names == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(names)));
  }

  /**
   * Removes the new entries the installer owns, including the location
   * itself when it did not exist before and is left empty.
   *
   * @return The removed entries.
   */
  List<File> remove() {
    List<File> removed = new ArrayList<>();
    // If the location is gone or is not a directory, there is nothing to remove.
    File[] entries = location.listFiles();
    if (entries == null) {
      return removed;
    }

    for (File each : entries) {
      // Entries present beforehand are never touched, even when they carry an installer name. New
      // entries the installer does not own are kept too.
      if (namesBefore.contains(each.getName()) || !isInstallersOwn(each)) {
        continue;
      }
      try {
        IOUtils.deleteRecursive(each);
        // An entry is reported only once its deletion succeeded.
        removed.add(each);
      } catch (IOException e) {
        //The cleanup is best-effort, so a failed removal is only logged.
        log.log(Level.WARNING, "Could not remove " + each + " left by the incomplete installation", e);
      }
    }

    // The location is deleted only when it did not exist before and nothing is left in it. Kept or
    // undeletable entries therefore keep it in place.
    String[] left = location.list();
    if (!locationExisted && left != null && left.length == 0 && location.delete()) {
      removed.add(location);
    }
    return removed;
  }

  /**
   * @return Whether the entry is one the installer itself creates right
   *         under the location.
   */
  private static boolean isInstallersOwn(File entry) {
    String name = entry.getName();
    if (name.startsWith(SYNC_DATA_4_PREFIX)) {
      // A plain file with this prefix lists as null, so it is not owned. An empty directory is
      // owned, because allMatch holds on no contents.
      String[] contents = entry.list();
      //It may contain nothing but the administration properties file.
      return contents != null && Arrays.stream(contents).allMatch(content -> ADMIN_PROPERTIES_FILE.equals(content));
    }
    // && binds tighter than ||. Listed names match whether they are files or directories, but the
    // tomcat prefix matches only directories.
    return INSTALLER_ENTRIES.contains(name) || entry.isDirectory() && name.startsWith("apache-tomcat-11");
  }
}
