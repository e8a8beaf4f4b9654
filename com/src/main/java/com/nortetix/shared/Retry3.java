/*
 * Runs a task repeatedly until it succeeds or maxTries attempts are used, sleeping between
 * attempts for a delay that starts at the given value and doubles each time. Only exceptions
 * assignable to one of the two expected types, and accepted by the overridable shouldRetry, lead
 * to another attempt; anything else ends the loop and is rethrown.
 */
package com.nortetix.shared;

import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class Retry3
{
    private static final Logger log = Logger.getLogger(Retry3.class.getName());

    public final <T, E1 extends Exception, E2 extends Exception>
			T doTask(int maxTries, int startingDelayMilliseconds,
					 CallableWithRetry<T> callable,
					 Class<E1> expectedExceptionType1,
					 Class<E2> expectedExceptionType2)
		throws E1, E2
	{
		int delay = 0;
		int attempt = 1;

		try
		{
			while (true)
			{
				try
				{
					T result = callable.call(attempt, maxTries);

					if (attempt > 1)
					{
						String attemptName =
								(attempt == 2) ? "2nd"
										: (attempt == 3) ? "3rd"
										: (attempt + "th");

						log.info("Task succeeded on the " + attemptName + " attempt");
					}

					return result;
				}
				catch (Exception e)
				{
					// The task's exception is rethrown at once when attempts are used up, when it
					// matches neither expected type, or when shouldRetry rejects it.
					if ((attempt >= maxTries) ||
							(!expectedExceptionType1.isAssignableFrom(e.getClass()) &&
							 !expectedExceptionType2.isAssignableFrom(e.getClass())) ||
							!shouldRetry(e))
					{
						throw e;
					}

					// With a starting delay of 100, the sleeps before attempts 2, 3 and 4 are 100,
					// 200 and 400 milliseconds.
					if (delay == 0)
					{
						delay = startingDelayMilliseconds;
					}
					else
					{
						delay *= 2;
					}

					attempt++;

					log.info("Task failed; retry #" + attempt + " in " + delay +
	                        " milliseconds. Exception: " + e.toString());

					try
					{
						Thread.sleep(delay);
					}
					catch (InterruptedException ex)
					{
						// The interrupt flag is restored, and the task's last exception, not the
						// InterruptedException, is thrown.
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Matching exceptions escape with their own type because the cast is erased; other
			// unchecked ones pass unchanged, and checked ones are wrapped.
			if (expectedExceptionType1.isAssignableFrom(e.getClass()))
			{
				throw (E1)e;
			}
			else if (expectedExceptionType2.isAssignableFrom(e.getClass()))
			{
				throw (E1)e;
			}
			else if (e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
			}
			else
			{
				throw new RuntimeException(e);
			}
		}
	}

	// Subclasses may override this to decide whether a given exception is worth retrying.
	protected <E1 extends Exception> boolean shouldRetry(@NotNull E1 e)
	{
		return true;
	}
}
