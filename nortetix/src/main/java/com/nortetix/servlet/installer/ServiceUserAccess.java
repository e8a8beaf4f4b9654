package com.nortetix.servlet.installer;

import com.nortetix.io.ProcessUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Checks whether a user can search the directories leading to a path:
 * the owner's execute bit applies when the directory is owned by the user,
 * the group's execute bit when its group is among the user's groups, and
 * the "others" execute bit otherwise.
 */
final class ServiceUserAccess {
  private ServiceUserAccess() {}

  /**
   * @param uid The numeric user id.
   * @param gids The numeric group ids, the primary group included.
   */
  record Ids(int uid, Set<Integer> gids) {}

  /**
   * @return Whether a component with the specified ownership and permissions
   *         can be searched by a user with the specified ids.
   */
  static boolean canTraverse(int ownerUid, int groupGid, Set<PosixFilePermission> permissions, Ids user) {
    // uid 0 may always search a directory.
    if (user.uid() == 0) {
      return true; //root
    }
    // Only the first matching class applies. An owner without OWNER_EXECUTE is refused even when
    // the group or others bits would allow it.
    if (ownerUid == user.uid()) {
      return permissions.contains(PosixFilePermission.OWNER_EXECUTE);
    }
    if (user.gids().contains(groupGid)) {
      return permissions.contains(PosixFilePermission.GROUP_EXECUTE);
    }
    return permissions.contains(PosixFilePermission.OTHERS_EXECUTE);
  }

  /**
   * @return The first ancestor of the directory, from the root down to its
   *         parent, that the specified user cannot search, or {@code null}
   *         when every one can be traversed.
   */
  @Nullable
  static Path firstBlockingParent(Path directory, Ids user) throws IOException {
    // The directory itself is never checked. For /a/b/c the checks cover /, /a and /a/b, and a
    // root path yields null.
    Path absolute = directory.toAbsolutePath().normalize();
    Path parent = absolute.getParent();
    if (parent == null) {
      return null;
    }

    Path ancestor = absolute.getRoot();
    if (!canTraverse(ancestor, user)) {
      return ancestor;
    }
    // Iterating a path yields its name elements without the root, which is why the root is checked
    // separately above.
    for (Path eachName : parent) {
      ancestor = ancestor.resolve(eachName);
      //Only directories are checked.
      if (Files.isDirectory(ancestor) && !canTraverse(ancestor, user)) {
        return ancestor;
      }
    }
    return null;
  }

  /**
   * Reads the numeric ownership of a directory through the {@code unix}
   * attribute view, together with its POSIX permissions.
   *
   * @return Whether the given user may search the directory.
   */
  static boolean canTraverse(Path directory, Ids user) throws IOException {
    return canTraverse(
      numericAttribute(directory, "unix:uid"),
      numericAttribute(directory, "unix:gid"),
      Files.getPosixFilePermissions(directory),
      user);
  }

  private static int numericAttribute(Path path, String attribute) throws IOException {
    try {
      // A bad attribute name or an unexpected value type is turned into an IOException, so callers
      // handle a single checked type.
      return (int) Files.getAttribute(path, attribute);
    } catch (IllegalArgumentException | ClassCastException e) {
      throw new IOException("Could not read " + attribute + " of " + path, e);
    }
  }

  /**
   * Names the ownership and permissions of a directory for a message,
   * falling back when they cannot be read.
   */
  static String describe(Path directory) {
    try {
      PosixFileAttributes attributes = Files.readAttributes(directory, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      return "owner " +
        attributes.owner().getName() +
        ", group " +
        attributes.group().getName() +
        ", mode " +
        PosixFilePermissions.toString(attributes.permissions());
    } catch (IOException | UnsupportedOperationException e) {
      // This also covers file systems without a POSIX view.
      return "permissions could not be read";
    }
  }

  /**
   * @return The numeric user and group ids of the specified user name, read
   *         through the {@code id} command so that they can be matched
   *         against the {@code unix} file attribute view.
   */
  static Ids idsOf(String user) throws IOException {
    try {
      // "id -G" prints every group id of the user, separated by whitespace, including the primary
      // one.
      return parseIds(run("id", "-u", user), run("id", "-G", user));
    } catch (Exception e) {
      throw new IOException("Could not read the user and group ids of the " + user + " user", e);
    }
  }

  static Ids parseIds(String uidOutput, String gidsOutput) {
    Set<Integer> gids = new LinkedHashSet<>();
    // For example, "501\n" and "20 12 61\n" give Ids(501, [20, 12, 61]). Duplicates collapse and
    // order is kept. Empty group output throws NumberFormatException.
    for (String each : gidsOutput.trim().split("\\s+")) {
      gids.add(Integer.parseInt(each));
    }
    return new Ids(Integer.parseInt(uidOutput.trim()), gids);
  }

  private static String run(String... command) throws Exception {
    return new String(ProcessUtils.doShellCommand(command, null, null), StandardCharsets.UTF_8);
  }
}
