package com.cydato.connect.kafka.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic-level validation policy — defines what validation to run on WRITE path.
 *
 * <p>Produce-time validation is per-topic. If no policy is registered for a
 * topic, the default is {@link Mode#NONE} (no validation).</p>
 *
 * <h3>Modes</h3>
 * <ul>
 *   <li>{@link Mode#NONE} — no validation</li>
 *   <li>{@link Mode#SCHEMA_ID_VALIDATION} — verifies Schema Registry magic
 *       byte and schema ID prefix (Confluent wire format)</li>
 *   <li>{@link Mode#JSON} — validates event value is valid JSON</li>
 *   <li>{@link Mode#JSON_SCHEMA} — validates event value is valid JSON and
 *       contains the required top-level fields</li>
 * </ul>
 *
 * <h3>Example</h3>
 * <pre>{@code
 * TopicValidationPolicy policy = TopicValidationPolicy.schemaIdValidation();
 * String error = policy.validate(eventValueBytes);
 * if (error != null) reject(error);
 * }</pre>
 */
public final class TopicValidationPolicy {

    private static final Logger log = LoggerFactory.getLogger(TopicValidationPolicy.class);
    /**
     * Shared mapper, used only through readTree.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * Validation mode — determines what check is applied.
     */
    public enum Mode {
        /** No validation — accept all bytes. */
        NONE,
        /** Schema Registry magic byte (0x00) + 4-byte schema ID prefix. */
        SCHEMA_ID_VALIDATION,
        /** Event value must be valid JSON. */
        JSON,
        /** Event value must be valid JSON AND contain required fields. */
        JSON_SCHEMA
    }

    private final Mode mode;
    private final List<String> requiredFields;

    private TopicValidationPolicy(Mode mode, List<String> requiredFields) {
        this.mode = Objects.requireNonNull(mode);
        // List.copyOf gives an immutable copy and throws on null elements; a null list becomes
        // empty.
        this.requiredFields = requiredFields != null ? List.copyOf(requiredFields) : List.of();
    }

    // ───────────────────────── Factory methods ──────────────────────────

    /** No validation. */
    public static TopicValidationPolicy none() {
        return new TopicValidationPolicy(Mode.NONE, List.of());
    }

    /** Schema Registry magic byte + schema ID validation. */
    public static TopicValidationPolicy schemaIdValidation() {
        return new TopicValidationPolicy(Mode.SCHEMA_ID_VALIDATION, List.of());
    }

    /** JSON validity check. */
    public static TopicValidationPolicy json() {
        return new TopicValidationPolicy(Mode.JSON, List.of());
    }

    /** JSON + required top-level fields. */
    public static TopicValidationPolicy jsonSchema(List<String> requiredFields) {
        return new TopicValidationPolicy(Mode.JSON_SCHEMA, requiredFields);
    }

    /** JSON + required top-level fields (varargs). */
    public static TopicValidationPolicy jsonSchema(String... requiredFields) {
        // List.of throws on a null array or null elements, unlike the List overload, which maps a
        // null list to empty.
        return new TopicValidationPolicy(Mode.JSON_SCHEMA, List.of(requiredFields));
    }

    // ───────────────────────── Accessors ────────────────────────────────

    public Mode mode() { return mode; }
    public List<String> requiredFields() { return requiredFields; }

    // ───────────────────────── Validation core ──────────────────────────

    /**
     * Validate event bytes according to this policy.
     *
     * @param value raw event bytes
     * @return {@code null} if valid; human-readable error message otherwise
     */
    public String validate(byte[] value) {
        // Exhaustive switch with no default: a new Mode fails to compile until it gets a case here
        // and in toString.
        return switch (mode) {
            case NONE -> null;
            case SCHEMA_ID_VALIDATION -> validateSchemaIdPrefix(value);
            case JSON -> validateJson(value);
            case JSON_SCHEMA -> validateJsonSchema(value);
        };
    }

    // ──────────── Schema Registry magic byte / schema ID ───────────────

    /**
     * Validate Schema Registry wire format:
     * byte[0] = 0x00 (magic byte), byte[1..4] = int32 schema ID (big-endian)
     */
    private String validateSchemaIdPrefix(byte[] value) {
        // Null is reported as 0 bytes. Null or empty values are rejected here, unlike the JSON
        // modes.
        if (value == null || value.length < 5) {
            return "Schema ID validation requires at least 5 bytes [magic:1][schema_id:4], got %d bytes"
                    .formatted(value != null ? value.length : 0);
        }

        // Magic byte must be 0x00
        if (value[0] != 0x00) {
            return "Invalid Schema Registry magic byte: 0x%02X (expected 0x00)".formatted(value[0]);
        }

        // Schema ID is a positive int32 — read as big-endian
        int schemaId = ((value[1] & 0xFF) << 24)
                     | ((value[2] & 0xFF) << 16)
                     | ((value[3] & 0xFF) << 8)
                     | (value[4] & 0xFF);

        if (schemaId <= 0) {
            return "Invalid schema ID: %d (must be positive)".formatted(schemaId);
        }

        return null; // valid
    }

    // ──────────── JSON validation ──────────────────────────────────────

    private String validateJson(byte[] value) {
        // Null and empty values pass as tombstones.
        if (value == null || value.length == 0) {
            return null; // empty values are allowed (tombstone)
        }
        try {
            JSON_MAPPER.readTree(value);
            return null;
        } catch (Exception e) {
            return "Invalid JSON: " + e.getMessage();
        }
    }

    // ──────────── JSON + required fields validation ────────────────────

    private String validateJsonSchema(byte[] value) {
        if (value == null || value.length == 0) {
            return null; // empty values are allowed (tombstone)
        }
        final JsonNode node;
        try {
            node = JSON_MAPPER.readTree(value);
        } catch (Exception e) {
            return "Invalid JSON: " + e.getMessage();
        }

        for (String field : requiredFields) {
            // Only top-level fields are checked. A field whose value is JSON null counts as
            // present. Non-object JSON fails whenever any field is required.
            if (!node.has(field)) {
                return "Missing required field: '%s'".formatted(field);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return switch (mode) {
            case NONE -> "NONE";
            case SCHEMA_ID_VALIDATION -> "SCHEMA_ID_VALIDATION";
            case JSON -> "JSON";
            case JSON_SCHEMA -> "JSON_SCHEMA(required=%s)".formatted(requiredFields);
        };
    }

    // ═════════════════════════════ Registry ═════════════════════════════

    /**
     * Thread-safe registry of per-topic validation policies.
     * <p>Default policy for any topic not explicitly registered is
     * {@link TopicValidationPolicy#none()}.</p>
     *
     * <pre>{@code
     * Registry registry = new Registry();
     * registry.register("events", TopicValidationPolicy.jsonSchema("user_id", "event_type"));
     * registry.register("logs",   TopicValidationPolicy.none());
     *
     * // In WRITE handler:
     * TopicValidationPolicy policy = registry.get(topicName);
     * String error = policy.validate(eventValueBytes);
     * }</pre>
     */
    public static final class Registry {

        private final ConcurrentHashMap<String, TopicValidationPolicy> policies = new ConcurrentHashMap<>();

        /**
         * Register a validation policy for a topic.
         *
         * @param topic  topic name
         * @param policy validation policy (must not be null)
         */
        public void register(String topic, TopicValidationPolicy policy) {
            Objects.requireNonNull(topic);
            Objects.requireNonNull(policy);
            // Replaces any earlier policy for the topic.
            policies.put(topic, policy);
            log.info("Registered validation policy for topic '{}': {}", topic, policy);
        }

        /**
         * Remove a validation policy, reverting to {@link TopicValidationPolicy#none()}.
         *
         * @param topic topic name
         */
        public void unregister(String topic) {
            // Removing an unregistered topic does nothing. ConcurrentHashMap rejects a null topic
            // with NullPointerException.
            policies.remove(topic);
        }

        /**
         * Get the validation policy for a topic.
         * Returns {@link TopicValidationPolicy#none()} if no policy is registered.
         *
         * @param topic topic name
         * @return validation policy (never null)
         */
        public TopicValidationPolicy get(String topic) {
            // Unregistered topics all share NONE_POLICY. A null topic throws NullPointerException.
            return policies.getOrDefault(topic, NONE_POLICY);
        }

        /**
         * Returns true if the topic has an explicit non-NONE validation policy.
         *
         * @param topic topic name
         * @return true if validation is configured
         */
        public boolean hasValidation(String topic) {
            TopicValidationPolicy p = policies.get(topic);
            // An explicitly registered NONE policy counts as no validation.
            return p != null && p.mode != Mode.NONE;
        }

        /**
         * Returns an immutable snapshot of all registered policies.
         *
         * @return topic → policy map
         */
        public Map<String, TopicValidationPolicy> all() {
            // Snapshot: later register or unregister calls do not change the returned map.
            return Map.copyOf(policies);
        }
    }

    /**
     * Singleton NONE policy — avoids repeated allocation.
     */
    private static final TopicValidationPolicy NONE_POLICY = none();
}
