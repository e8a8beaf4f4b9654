package com.nortetix.thread;

import java.util.concurrent.TimeoutException;

public class TimeoutTask {
    /**
     * Runs task on a thread of that name and waits for it at most millis milliseconds; a task still
     * running then is interrupted and TimeoutException thrown.
     */
    public void doWithTimeout(Runnable task, int millis, String threadName) throws InterruptedException, TimeoutException {
        Thread thread = new Thread(task, threadName);
        thread.setDaemon(true);
        thread.start();
        thread.join(millis);
        if (thread.isAlive()) {
            thread.interrupt();
            throw new TimeoutException(threadName + " did not finish within " + millis + " ms");
        }
    }
}
