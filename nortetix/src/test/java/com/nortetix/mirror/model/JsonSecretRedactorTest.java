/*
 * Checks that redact replaces secret values with "[REDACTED]" at any depth and leaves other input
 * as it was, and that forLog never passes on text it cannot parse as a single JSON value.
 */
package com.nortetix.mirror.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsonSecretRedactorTest {
    @Test
    void redactsSecretsAtAnyDepth() throws IOException {
        // passwordSet and tokens keep their values although their names contain password and
        // token.
        assertEquals("{\"user\":\"bob\",\"nested\":[{\"apiKey\":\"[REDACTED]\",\"passwordSet\":true}]}",
                JsonSecretRedactor.redact("{\"user\":\"bob\",\"nested\":[{\"apiKey\":\"k\",\"passwordSet\":true}]}"));
        assertEquals("{\"api_key\":\"[REDACTED]\",\"token\":\"[REDACTED]\",\"tokens\":2}",
                JsonSecretRedactor.redact("{\"api_key\":\"k\",\"token\":\"t\",\"tokens\":2}"));
        // Spacing survives when nothing is redacted.
        assertEquals("{ \"a\": 1 }", JsonSecretRedactor.redact("{ \"a\": 1 }"));
        assertEquals("<3 bytes, not parseable as JSON>", JsonSecretRedactor.forLog("abc".getBytes(StandardCharsets.UTF_8), 100));
    }

    @Test
    void textAfterTheFirstValueIsNeverPassedOn() {
        String body = "{\"a\":1}\n{\"password\":\"x\"}";
        assertThrows(IOException.class, () -> JsonSecretRedactor.redact(body));
        assertFalse(JsonSecretRedactor.forLog(body.getBytes(StandardCharsets.UTF_8), 100).contains("\"x\""));
    }
}
