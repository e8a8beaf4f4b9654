/*
 * Checks Retry3.doTask, which runs a task with its attempt number up to a maximum count and
 * retries only on the listed exception types.
 */
package com.nortetix.shared;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Retry3Test {
    @Test
    void retriesExpectedFailuresUntilSuccessAndStopsOnOthers() throws Exception {
        // Up to 3 attempts. Attempts 1 and 2 throw IOException, which is listed, so attempt 3 runs
        // and its result is returned.
        String result = new Retry3().doTask(3, 1, (attempt, max) -> {
            if (attempt < 3) throw new IOException("try " + attempt);
            return "ok on " + attempt;
        }, IOException.class, InterruptedException.class);
        assertEquals("ok on 3", result);

        AtomicInteger calls = new AtomicInteger();
        // When every attempt fails with a listed type, the exception is rethrown after exactly the
        // maximum of 2 calls.
        assertThrows(IOException.class, () -> new Retry3().doTask(2, 1, (attempt, max) -> {
            calls.incrementAndGet();
            throw new IOException("always");
        }, IOException.class, InterruptedException.class));
        assertEquals(2, calls.get());

        calls.set(0);
        // An unlisted exception ends the run at once: one call, although the maximum is 5.
        assertThrows(IllegalStateException.class, () -> new Retry3().doTask(5, 1, (attempt, max) -> {
            calls.incrementAndGet();
            throw new IllegalStateException("not retried");
        }, IOException.class, InterruptedException.class));
        assertEquals(1, calls.get());
    }
}
