/*
 * Runs a task on its own named thread and ties the returned future to that thread, so that
 * canceling with interruption also interrupts the worker.
 */
package com.nortetix.thread;

import java.util.concurrent.CompletableFuture;

public class FutureUtil {
    /** Runs task on a new thread of that name; cancel(true) on the future interrupts it. */
    public static CompletableFuture<Void> runAsyncCancelable(Runnable task, String threadName) {
        CancelableFuture future = new CancelableFuture();
        // The thread is stored before it starts and before the future is returned, so cancel can
        // always reach it.
        future.thread = new Thread(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }, threadName);
        future.thread.start();
        return future;
    }

    private static class CancelableFuture extends CompletableFuture<Void> {
        private Thread thread;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Completing first means a later complete or completeExceptionally from the worker is
            // ignored, so the future stays canceled.
            boolean result = super.cancel(mayInterruptIfRunning);
            if (mayInterruptIfRunning) thread.interrupt();
            return result;
        }
    }
}
