package com.nortetix.swing;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class SwingUtils {
    /**
     * Runs task on the event dispatch thread: at once when already there (so a caller on that
     * thread may wait for the result), else later. What it returns or throws completes the future.
     */
    public static <T> CompletableFuture<T> invokeGUI(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        };
        if (EventQueue.isDispatchThread()) run.run();
        else EventQueue.invokeLater(run);
        return result;
    }
}
