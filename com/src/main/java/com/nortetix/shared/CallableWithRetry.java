package com.nortetix.shared;

/**
 * A task for {@link Retry3} and {@link Retry}; attempt counts from 1 up to maxTries.
 */
@FunctionalInterface
public interface CallableWithRetry<T> {
    T call(int attempt, int maxTries) throws Exception;
}
