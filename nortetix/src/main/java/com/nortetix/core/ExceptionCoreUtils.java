package com.nortetix.core;

import com.nortetix.shared.ExceptionUtils;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public class ExceptionCoreUtils {
    /** The same as {@link ExceptionUtils#rethrowUnchecked}. */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        return ExceptionUtils.rethrowUnchecked(t);
    }

    /**
     * Throws t, or with unwrap the cause of an ExecutionException or CompletionException, as type
     * when it is one. Anything else is thrown as it is, or, with wrapChecked, a checked
     * exception is wrapped in a RuntimeException.
     */
    public static <E extends Throwable> RuntimeException rethrowTypeSafeException(Throwable t, boolean wrapChecked, boolean unwrap, Class<E> type) throws E {
        Throwable thrown = t;
        while (unwrap && (thrown instanceof ExecutionException || thrown instanceof CompletionException) && thrown.getCause() != null) {
            thrown = thrown.getCause();
        }
        if (type.isInstance(thrown)) throw type.cast(thrown);
        if (wrapChecked && !(thrown instanceof RuntimeException) && !(thrown instanceof Error)) {
            throw new RuntimeException(thrown);
        }
        throw ExceptionUtils.rethrowUnchecked(thrown);
    }
}
