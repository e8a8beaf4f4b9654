/*
 * Returns the default 360Works folder for the current platform. On Windows it reads ProgramFiles
 * and falls back to C:\Program Files when that is unset; mac and every other platform use fixed
 * paths.
 */
package com.nortetix.servlet.admin;

import com.nortetix.infrastructure.Platform;

import java.io.File;

public class DaemonUtils {
    /** The 360Works directory an installation uses unless it is told otherwise. */
    public static File getDefault360DirForPlatform() {
        switch (Platform.current) {
            case windows:
                return new File(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"), "360Works");
            case mac:
                return new File("/Library/360Works");
            default:
                // Any platform other than windows and mac gets this path.
                return new File("/var/lib/360works");
        }
    }
}
