/*
 * Waits on a Future and unwraps a failed result, throwing the task's cause directly when it is
 * assignable to one of up to six caller-named types. The shorter overloads all delegate to the
 * six-type form, filling unused slots with RuntimeException, so an unchecked cause also escapes
 * unwrapped. Any other cause leads to the ExecutionException being handed to
 * ExceptionUtils.rethrowUnchecked. InterruptedException from the blocking wait is not caught and
 * propagates as declared.
 */
package com.nortetix.thread;

import com.nortetix.shared.ExceptionUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public class RunTaskInterruptible
{
    public static <T, E1 extends Throwable>
    T get(Future<T> future, Class<E1> exceptionClass1)
            throws E1, InterruptedException
    {
        // RuntimeException as filler widens nothing in the throws clause, because a cause matching
        // it is already unchecked.
        return get(future, exceptionClass1, RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable>
    T get(Future<T> future, Class<E1> exceptionClass1, Class<E2> exceptionClass2)
            throws E1, E2, InterruptedException
    {
        return get(future, exceptionClass1, exceptionClass2, RuntimeException.class,
                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable>
    T get(Future<T> future, @NotNull Class<E1> exceptionClass1,
          @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3)
            throws E1, E2, E3, InterruptedException
    {
        return get(future, exceptionClass1, exceptionClass2, exceptionClass3,
                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <
            T,
            E1 extends Throwable, E2 extends Throwable, E3 extends Throwable,
            E4 extends Throwable, E5 extends Throwable, E6 extends Throwable>
    T get(Future<T> future,
          @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2,
          @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4,
          @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6)
            throws E1, E2, E3, E4, E5, E6, InterruptedException
    {
        // A null future is rejected before any wait starts.
        if (future == null)
        {
            throw new IllegalArgumentException("Null future object was received " +
                    "as a parameter");
        }

        try
        {
            // Blocks until the task completes; a CancellationException from a cancelled future is
            // not caught here and propagates.
            return future.get();
        }
        catch (ExecutionException e)
        {
            Throwable cause = e.getCause();

            // The types are checked in order and the first match wins, so a broad type listed
            // early hides narrower ones after it; the cast is erased, so the cause is thrown with
            // its own runtime type.
            if (exceptionClass1.isAssignableFrom(cause.getClass()))
            {
                // noinspection unchecked
                throw (E1)cause;
            }
            else if (exceptionClass2.isAssignableFrom(cause.getClass()))
            {
                // noinspection unchecked
                throw (E1)cause;
            }
            else if (exceptionClass3.isAssignableFrom(cause.getClass()))
            {
                // noinspection unchecked
                throw (E1)cause;
            }
            else if (exceptionClass4.isAssignableFrom(cause.getClass()))
            {
                // noinspection unchecked
                throw (E1)cause;
            }
            else if (exceptionClass5.isAssignableFrom(cause.getClass()))
            {
                // noinspection unchecked
                throw (E1)cause;
            }
            else if (exceptionClass6.isAssignableFrom(cause.getClass()))
            {
                // noinspection unchecked
                throw (E1)cause;
            }
            else
            {
                // The ExecutionException itself, not its cause, goes to
                // ExceptionUtils.rethrowUnchecked, and whatever it returns is thrown.
                throw ExceptionUtils.rethrowUnchecked(e);
            }
        }
    }
}
