/*
 * Gives the inherited retry loop a task name and forwards both doTask overloads to the inherited
 * five-argument doTask; shouldRetry only logs each failure under that name and accepts the retry.
 */
package com.nortetix.shared;

import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/** Retry3's loop for a named task, with one or two expected exception types. */
public class Retry extends Retry3 {
    private static final Logger log = Logger.getLogger(Retry.class.getName());
    private final String taskName;

    public Retry(String taskName) {
        this.taskName = taskName;
    }

    /**
     * With one expected type, the same class fills both exception slots, so callers see only E
     * declared.
     */
    public <T, E extends Exception> T doTask(int maxTries, int startingDelayMilliseconds, Class<E> expectedExceptionType, CallableWithRetry<T> callable) throws E {
        return doTask(maxTries, startingDelayMilliseconds, callable, expectedExceptionType, expectedExceptionType);
    }

    public <T, E1 extends Exception, E2 extends Exception> T doTask(int maxTries, int startingDelayMilliseconds, Class<E1> expectedExceptionType1, Class<E2> expectedExceptionType2, CallableWithRetry<T> callable) throws E1, E2 {
        return doTask(maxTries, startingDelayMilliseconds, callable, expectedExceptionType1, expectedExceptionType2);
    }

    @Override
    protected <E1 extends Exception> boolean shouldRetry(@NotNull E1 e) {
        // Shown only when FINE logging is enabled for this logger; returning true means this hook
        // never ends the retries by itself.
        log.fine(taskName + " failed: " + e);
        return true;
    }
}
