/*
 * Builds a description of the JVM and machine for the log and can attach a file handler at the top
 * of a logger hierarchy. enableTempLogging adds its handler through getRootLogger, so records from
 * every logger that passes records up to the root also reach the file.
 */
package com.nortetix.infrastructure;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogUtils {
    private static final Logger log = Logger.getLogger(LogUtils.class.getName());

    /** A description of this machine and JVM for the log. */
    public static String getSystemInfo(boolean includeSystemProperties, boolean includeMemory, boolean includeLocale) {
        Runtime runtime = Runtime.getRuntime();
        StringBuilder result = new StringBuilder("Java ").append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("java.vendor")).append(") on ")
                .append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
                .append(' ').append(System.getProperty("os.arch"))
                .append(", ").append(runtime.availableProcessors()).append(" processors");
        if (includeMemory) {
            // Shifting right by 20 turns bytes into whole megabytes, dropping any remainder:
            // 268435456 bytes gives 256. totalMemory is what the JVM holds now and maxMemory is
            // its ceiling.
            result.append(", memory ").append(runtime.totalMemory() >> 20).append(" MB of ").append(runtime.maxMemory() >> 20).append(" MB");
        }
        if (includeLocale) {
            result.append(", locale ").append(Locale.getDefault()).append(", user ").append(System.getProperty("user.name"));
        }
        if (includeSystemProperties) {
            // The full property set goes on a new line in the Properties toString form.
            result.append("\n").append(System.getProperties());
        }
        return result.toString();
    }

    public static Logger getRootLogger(Logger logger) {
        Logger result = logger;
        // Walks up the parents until one has none; a logger that is already the root is returned
        // unchanged.
        while (result.getParent() != null) {
            result = result.getParent();
        }
        return result;
    }

    /** Also writes every log record to fileName in the temporary directory. */
    public static void enableTempLogging(String fileName) {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        try {
            // Append mode adds each run's records to the end of an existing file instead of
            // overwriting it.
            FileHandler handler = new FileHandler(file.getAbsolutePath(), true);
            handler.setFormatter(new SimpleFormatter());
            getRootLogger(log).addHandler(handler);
            log.info("Logging to " + file);
        } catch (IOException e) {
            // A file that cannot be opened is only warned about, so the program keeps running with
            // its existing handlers.
            log.log(Level.WARNING, "Could not log to " + file, e);
        }
    }
}
