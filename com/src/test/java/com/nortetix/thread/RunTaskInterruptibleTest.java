/*
 * Checks how RunTaskInterruptible.get reports a future's outcome. A value is returned, and a
 * failure's cause is rethrown when it is one of the exception types passed in.
 */
package com.nortetix.thread;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RunTaskInterruptibleTest {
    @Test
    void rethrowsTheTaskFailureAsDeclaredOrItsExecutionException() throws Exception {
        // A completed future returns its value without any exception type being matched.
        assertEquals("done", RunTaskInterruptible.get(CompletableFuture.completedFuture("done"), IOException.class));

        CompletableFuture<String> failed = new CompletableFuture<>();
        failed.completeExceptionally(new IOException("disk"));
        // The IOException cause matches the second listed type and is rethrown as it is, with its
        // message intact.
        assertEquals("disk", assertThrows(IOException.class, () -> RunTaskInterruptible.get(failed, SQLException.class, IOException.class)).getMessage());

        // a checked cause of no declared type arrives unchecked, still wrapped
        Exception e = assertThrows(Exception.class, () -> RunTaskInterruptible.get(failed, SQLException.class));
        assertInstanceOf(ExecutionException.class, e);
    }
}
