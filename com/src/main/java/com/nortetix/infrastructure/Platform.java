package com.nortetix.infrastructure;

import java.util.Locale;

/** The operating system this JVM runs on. */
public enum Platform {
    linux, mac, windows;

    public static final Platform current = detect(System.getProperty("os.name", ""));

    static Platform detect(String osName) {
        String name = osName.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return windows;
        if (name.startsWith("mac")) return mac;
        // Linux and the other Unix systems are handled alike
        return linux;
    }

    public static boolean isWin() {
        return current == windows;
    }

    public static boolean isMac() {
        return current == mac;
    }

    public static boolean isLin() {
        return current == linux;
    }
}
