package com.nortetix.thread;

public class ThreadUtil {
    /** Waits the given time, as the running program needs to give a service time to settle. */
    public static void sleepProduction(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
