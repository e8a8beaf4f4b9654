/*
 * Measures the wall-clock time of a named task: each markTime logs the time since the previous
 * mark, or since construction for the first, and stop or close logs the total from construction.
 */
package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs, at FINE, how long each marked step of a task took and the total when stopped.
 */
public class DebugTimer implements AutoCloseable {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String name;
    private final long start = System.currentTimeMillis();
    /**
     * last starts equal to start, so marks taken at 5 ms and then 12 ms after construction log 5
     * ms and then 7 ms.
     */
    private long last = start;
    private boolean stopped;

    public DebugTimer(String name) {
        this.name = name;
    }

    public void markTime(String step) {
        long now = System.currentTimeMillis();
        log.log(Level.FINE, name + ": " + step + " after " + (now - last) + " ms");
        last = now;
    }

    public void stop() {
        // The stopped flag lets stop run twice, as an explicit stop followed by close from
        // try-with-resources would, while logging the total only once.
        if (!stopped) {
            stopped = true;
            log.log(Level.FINE, name + " finished in " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public void close() {
        stop();
    }
}
