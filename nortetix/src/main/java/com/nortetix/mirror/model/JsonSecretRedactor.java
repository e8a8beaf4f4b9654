package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Redacts the value of any JSON field whose name strongly indicates that the
 * field holds a credential (password, token, key, ...), recursively
 * through nested objects and arrays.
 *
 * <p>Non-JSON or malformed bodies passed to {@link #forLog} are rendered as a
 * byte count and never emitted raw.
 */
public final class JsonSecretRedactor {

    public static final String MARKER = "[REDACTED]";

    /**
     * Names are lowercased with Locale.ROOT before lookup, so every entry here and in the arrays
     * below must be lowercase.
     */
    private static final Set<String> EXACT_NAMES = new HashSet<>(Arrays.asList(
            "password", "password_encrypted", "adminpassword", "adminpasswordfieldtext",
            "apipassword", "fmpassword", "downloadpassword", "encrypteddownloadpassword",
            "awsaccesskey", "awssecretkey",
            "licensekey", "token",
            "googleidtoken",
            "fulldownloaduuids", "clonedownloaduuids", "fullinitialsyncuuids",
            "cloneinitialsyncuuids", "triggeruuids", "autoupdateuuids", "serverinitialsyncuuids"));

    /**
     * A fragment matches anywhere in the name: userPasswordHint contains password and is redacted.
     * Underscores are ignored, so access_token matches accesstoken.
     */
    private static final String[] NAME_FRAGMENTS = {
            "password", "passwd", "secret", "credential", "apikey", "accesskey",
            "privatekey", "licensekey", "idtoken", "accesstoken", "refreshtoken",
            "sessiontoken", "securitytoken", "authtoken", "clienttoken",
            "passwordtoken", "bearer", "authorization", "cookie"};

    /**
     * Any name ending in uuids, such as syncUuids, is redacted.
     */
    private static final String[] NAME_SUFFIXES = {"uuids"};

    /**
     * Allowing unquoted field names lets a body like {password:"x"} parse and be redacted, instead
     * of being reported as unparseable. Text after the first value is refused, so it can never be
     * passed on unredacted.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private JsonSecretRedactor() {
    }

    /** True if a JSON field with this name should have its value redacted before logging. */
    public static boolean isSecretField(@NotNull String fieldName) {
        String name = fieldName.toLowerCase(Locale.ROOT);
        if (EXACT_NAMES.contains(name)) return true;
        for (String fragment : NAME_FRAGMENTS) {
            if (name.replace("_", "").contains(fragment)) return true;
        }
        for (String suffix : NAME_SUFFIXES) {
            if (name.endsWith(suffix)) return true;
        }
        return false;
    }

    /**
     * Returns a string safe to write to logs/traces: secret-bearing JSON field values replaced
     * with {@link #MARKER}. Non-secret content is unchanged. Throws if {@code json} is not valid
     * JSON or blank.
     */
    @NotNull
    public static String redact(@NotNull String json) throws IOException {
        JsonNode root = mapper.readTree(json);
        // Blank input produces no tree, and both null and a missing node are treated as empty.
        if (root == null || root.isMissingNode()) {
            throw new IOException("Empty JSON input");
        }
        // When nothing was redacted, the input comes back verbatim with its original formatting.
        // Otherwise the tree is re-serialized compactly, with field names quoted.
        return redactTree(root) ? mapper.writeValueAsString(root) : json;
    }

    /**
     * Convenience for logging: redacts the body if it is JSON, otherwise renders the
     * byte count without exposing raw bytes. Always returns a non-null string.
     */
    @NotNull
    public static String forLog(@NotNull byte[] body, int maxChars) {
        String redacted;
        try {
            redacted = redact(new String(body, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only the length is reported, so a body that is not JSON never reaches the log.
            return "<" + body.length + " bytes, not parseable as JSON>";
        }
        // Example: maxChars 10 and a 25-character result give the first 10 characters plus "...",
        // 13 characters in all. A negative maxChars gives just "...".
        if (redacted.length() > maxChars) {
            return redacted.substring(0, Math.max(maxChars, 0)) + "...";
        }
        return redacted;
    }

    private static boolean redactTree(@NotNull JsonNode node) {
        boolean changed = false;
        if (node instanceof ObjectNode) {
            ObjectNode object = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode value = object.get(name);
                if (isSecretField(name)) {
                    // Null and boolean values stay visible, so "passwordSet": true still logs as
                    // true. An object or array under a secret name is replaced whole by the marker
                    // and is not descended into.
                    if (!value.isNull() && !value.isBoolean()) {
                        object.put(name, MARKER);
                        changed = true;
                    }
                } else {
                    changed |= redactTree(value);
                }
            }
        } else if (node instanceof ArrayNode) {
            for (JsonNode element : (ArrayNode) node) {
                changed |= redactTree(element);
            }
        }
        return changed;
    }
}
