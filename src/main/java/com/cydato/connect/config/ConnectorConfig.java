package com.cydato.connect.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed configuration wrapper providing safe access to connector settings.
 *
 * <p>Loads configuration from a map of key-value pairs (typically
 * parsed from a YAML file) and provides type-safe accessor methods with
 * defaults and validation.
 *
 * <p>The config is immutable after construction.
 */
public final class ConnectorConfig {

    private static final Logger log = LoggerFactory.getLogger(ConnectorConfig.class);
    /**
     * One mapper serves every load; Jackson mappers can be shared across threads once configured.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    private final String connectorId;
    /**
     * Explicit entries, looked up before the defaults layer in get.
     */
    private final Map<String, Object> properties;
    private final Map<String, Object> defaults;

    // ── Default values ─────────────────────────────────────────────────────

    public static final Duration DEFAULT_POLL_INTERVAL = Duration.ofMillis(100);
    public static final int DEFAULT_BATCH_SIZE = 500;
    public static final int DEFAULT_MAX_RETRIES = 5;
    public static final Duration DEFAULT_STALL_THRESHOLD = Duration.ofMinutes(5);
    public static final Duration DEFAULT_HEALTH_CHECK_INTERVAL = Duration.ofSeconds(30);
    public static final Duration DEFAULT_SHUTDOWN_TIMEOUT = Duration.ofSeconds(30);

    // ── Sandbox defaults ─────────────────────────────────────────────────

    /** Default maximum time for a single sandbox operation (30 seconds). */
    public static final Duration DEFAULT_SANDBOX_TIMEOUT = Duration.ofSeconds(30);

    /** Default heap memory limit for sandboxed connector instances: 64 MB. */
    public static final long DEFAULT_SANDBOX_MEMORY_BYTES = 64L * 1024 * 1024;

    /** Default number of consecutive failures before sandbox kills a connector. */
    public static final int DEFAULT_SANDBOX_FAILURE_THRESHOLD = 10;

    // ── Constructors ───────────────────────────────────────────────────────

    /**
     * Creates a config from a map of properties.
     *
     * @param connectorId the connector identifier
     * @param properties  key-value configuration entries
     */
    public ConnectorConfig(String connectorId, Map<String, Object> properties) {
        this(connectorId, properties, Map.of());
    }

    /**
     * Creates a config from properties with a defaults layer.
     *
     * @param connectorId the connector identifier
     * @param properties  explicit key-value entries (take precedence)
     * @param defaults    fallback entries when a key is missing
     */
    public ConnectorConfig(String connectorId, Map<String, Object> properties, Map<String, Object> defaults) {
        this.connectorId = Objects.requireNonNull(connectorId, "connectorId must not be null");
        // Both maps are copied, so later changes to the caller's map do not show here. HashMap is
        // used because YAML keys written without a value arrive as null, and Map.copyOf would
        // throw on those.
        this.properties = properties != null
                ? Collections.unmodifiableMap(new HashMap<>(properties)) : Map.of();
        this.defaults = defaults != null
                ? Collections.unmodifiableMap(new HashMap<>(defaults)) : Map.of();
    }

    /**
     * Loads configuration from a YAML file.
     *
     * <p>Expected YAML structure:
     * <pre>{@code
     * connectorId: my-connector
     * poll.interval: PT0.1S
     * batch.size: 500
     * topic: order-events
     * defaults:
     *   max.retries: 5
     * }</pre>
     *
     * All top-level keys other than {@code connectorId} and {@code defaults}
     * become properties.
     *
     * @param path the YAML file path
     * @return a {@code ConnectorConfig} instance
     * @throws IOException if the file cannot be read
     */
    public static ConnectorConfig fromYaml(Path path) throws IOException {
        Objects.requireNonNull(path, "path must not be null");
        try (InputStream is = Files.newInputStream(path)) {
            return fromYaml(is);
        }
    }

    /**
     * Loads configuration from a YAML input stream.
     *
     * @param inputStream the YAML content
     * @return a {@code ConnectorConfig} instance
     * @throws IOException if the stream cannot be parsed
     */
    @SuppressWarnings("unchecked")
    public static ConnectorConfig fromYaml(InputStream inputStream) throws IOException {
        Objects.requireNonNull(inputStream, "inputStream must not be null");
        // Nested YAML mappings and sequences arrive as Map and List values and are stored as
        // parsed.
        Map<String, Object> raw = YAML_MAPPER.readValue(inputStream, Map.class);

        // remove, not get, keeps the id out of the properties. A non-string id, such as a bare
        // number in YAML, fails this cast with ClassCastException before the null check runs.
        String id = Objects.requireNonNull(
                (String) raw.remove("connectorId"),
                "YAML config must contain a 'connectorId' key");

        // A "defaults" key with an empty value yields null here, and the constructor turns that
        // into an empty map. A non-map value fails the cast.
        Map<String, Object> defs = raw.containsKey("defaults")
                ? (Map<String, Object>) raw.remove("defaults")
                : Map.of();

        return new ConnectorConfig(id, raw, defs);
    }

    // ── Accessors ──────────────────────────────────────────────────────────

    /**
     * Returns the connector identifier.
     *
     * @return the connector ID
     */
    public String connectorId() {
        return connectorId;
    }

    /**
     * Returns all explicitly set properties (unmodifiable).
     *
     * @return the properties map
     */
    public Map<String, Object> properties() {
        return properties;
    }

    /**
     * Retrieves a config value checking explicit properties first,
     * then defaults.
     *
     * @param key the configuration key
     * @return an Optional containing the value, or empty if not found
     */
    public Optional<Object> get(String key) {
        // A key that is present but mapped to null also falls through to the defaults. Only when
        // both layers lack a value is the result empty.
        Object value = properties.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return Optional.ofNullable(value);
    }

    /**
     * Retrieves a required config value, throwing if absent.
     *
     * @param key the configuration key
     * @return the value
     * @throws NoSuchElementException if the key is missing
     */
    public Object getRequired(String key) {
        // Null and absent count the same, so a key set to null in both layers is reported as
        // missing.
        return get(key).orElseThrow(() ->
                new NoSuchElementException("Required configuration key missing: " + key));
    }

    /**
     * Retrieves a string value.
     *
     * @param key the configuration key
     * @return an Optional containing the string value
     */
    public Optional<String> getString(String key) {
        return get(key).map(Object::toString);
    }

    /**
     * Retrieves a string value with a default.
     *
     * @param key          the configuration key
     * @param defaultValue the fallback value
     * @return the string value or the default
     */
    public String getString(String key, String defaultValue) {
        return getString(key).orElse(defaultValue);
    }

    /**
     * Retrieves an integer value.
     *
     * @param key the configuration key
     * @return an Optional containing the integer value
     */
    public Optional<Integer> getInt(String key) {
        // Numbers are narrowed, not range-checked. 2.7 becomes 2, and a long such as 3000000000
        // wraps to -1294967296. Other values must parse as an int, or NumberFormatException is
        // thrown.
        return get(key).map(v -> {
            if (v instanceof Number n) return n.intValue();
            return Integer.parseInt(v.toString());
        });
    }

    /**
     * Retrieves an integer value with a default.
     *
     * @param key          the configuration key
     * @param defaultValue the fallback value
     * @return the integer value or the default
     */
    public int getInt(String key, int defaultValue) {
        // The default applies only when the key is absent. An unparseable value still throws.
        return getInt(key).orElse(defaultValue);
    }

    /**
     * Retrieves a long value.
     *
     * @param key the configuration key
     * @return an Optional containing the long value
     */
    public Optional<Long> getLong(String key) {
        return get(key).map(v -> {
            // The same rules as getInt, except that strings must fit a long.
            if (v instanceof Number n) return n.longValue();
            return Long.parseLong(v.toString());
        });
    }

    /**
     * Retrieves a long value with a default.
     *
     * @param key          the configuration key
     * @param defaultValue the fallback value
     * @return the long value or the default
     */
    public long getLong(String key, long defaultValue) {
        return getLong(key).orElse(defaultValue);
    }

    /**
     * Retrieves a boolean value.
     *
     * @param key the configuration key
     * @return an Optional containing the boolean value
     */
    public Optional<Boolean> getBoolean(String key) {
        return get(key).map(v -> {
            if (v instanceof Boolean b) return b;
            // Any text other than a case-insensitive "true" yields false. For example, "yes" and
            // "1" both give false.
            return Boolean.parseBoolean(v.toString());
        });
    }

    /**
     * Retrieves a boolean value with a default.
     *
     * @param key          the configuration key
     * @param defaultValue the fallback value
     * @return the boolean value or the default
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean(key).orElse(defaultValue);
    }

    /**
     * Retrieves a list value. If the stored value is a comma-separated
     * string, it is split by comma.
     *
     * @param key the configuration key
     * @return the list, or an empty list if missing
     */
    @SuppressWarnings("unchecked")
    public List<Object> getList(String key) {
        return get(key).map(v -> {
            // A stored list is returned as is, without element conversion.
            if (v instanceof List) return (List<Object>) v;
            String s = v.toString();
            if (s.isBlank()) return List.<Object>of();
            List<Object> result = new ArrayList<>();
            // Each part is trimmed, empty middle parts are kept, and trailing empty parts are
            // dropped by split. "a, b,,c," gives [a, b, "", c].
            for (String part : s.split(",")) {
                result.add(part.trim());
            }
            return Collections.unmodifiableList(result);
        }).orElse(List.of());
    }

    /**
     * Retrieves a nested map value.
     *
     * @param key the configuration key
     * @return the map, or an empty map if missing
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key) {
        return get(key).map(v -> {
            // A value that is not a map yields an empty map rather than an error.
            if (v instanceof Map) return (Map<String, Object>) v;
            return Map.<String, Object>of();
        }).orElse(Map.of());
    }

    /**
     * Retrieves a duration value from an ISO-8601 duration string.
     *
     * @param key          the configuration key
     * @param defaultValue the fallback duration
     * @return the parsed duration
     */
    public Duration getDuration(String key, Duration defaultValue) {
        // Only ISO-8601 text is accepted. "PT0.1S" is 100 ms, while "100ms" throws
        // DateTimeParseException instead of falling back to the default.
        return getString(key).map(Duration::parse).orElse(defaultValue);
    }

    // ── Convenience accessors ──────────────────────────────────────────────

    /**
     * Returns the configured poll interval.
     *
     * @return the poll interval duration
     */
    public Duration pollInterval() {
        return getDuration("poll.interval", DEFAULT_POLL_INTERVAL);
    }

    /**
     * Returns the configured batch size.
     *
     * @return the batch size
     */
    public int batchSize() {
        return getInt("batch.size", DEFAULT_BATCH_SIZE);
    }

    /**
     * Returns the configured maximum retry count.
     *
     * @return the max retries
     */
    public int maxRetries() {
        return getInt("max.retries", DEFAULT_MAX_RETRIES);
    }

    /**
     * Returns the configured stall threshold.
     *
     * @return the stall threshold duration
     */
    public Duration stallThreshold() {
        return getDuration("stall.threshold", DEFAULT_STALL_THRESHOLD);
    }

    /**
     * Returns the configured health check interval.
     *
     * @return the health check interval
     */
    public Duration healthCheckInterval() {
        return getDuration("health.check.interval", DEFAULT_HEALTH_CHECK_INTERVAL);
    }

    /**
     * Returns the configured shutdown timeout.
     *
     * @return the shutdown timeout
     */
    public Duration shutdownTimeout() {
        return getDuration("shutdown.timeout", DEFAULT_SHUTDOWN_TIMEOUT);
    }

    /**
     * Returns the configured target topic.
     *
     * @return an Optional containing the topic name
     */
    public Optional<String> targetTopic() {
        return getString("topic");
    }

    /**
     * Returns the configured sandbox operation timeout.
     *
     * @return the sandbox operation timeout
     */
    public Duration sandboxOperationTimeout() {
        return getDuration("sandbox.operation.timeout", DEFAULT_SANDBOX_TIMEOUT);
    }

    /**
     * Returns the sandbox memory limit in bytes.
     *
     * <p>Configured via {@code sandbox.memory.limit.mb} (in megabytes).
     * Default is 64 MB.
     *
     * @return the memory limit in bytes
     */
    public long sandboxMemoryLimitBytes() {
        // The value is in megabytes, and the multiplication converts it to bytes. 128 gives
        // 134,217,728, and the default 64 gives 67,108,864.
        return getLong("sandbox.memory.limit.mb", 64L) * 1024 * 1024;
    }

    /**
     * Returns the configured sandbox failure threshold.
     *
     * @return the failure threshold
     */
    public int sandboxFailureThreshold() {
        return getInt("sandbox.failure.threshold", DEFAULT_SANDBOX_FAILURE_THRESHOLD);
    }

    // ── Validation ─────────────────────────────────────────────────────────

    /**
     * Validates that all specified keys are present and non-null.
     *
     * @param requiredKeys the keys that must be present
     * @throws IllegalArgumentException if any key is missing
     */
    public void validate(String... requiredKeys) {
        // All missing keys are collected before throwing, so one error lists every gap. Calling
        // with no keys always passes.
        List<String> missing = new ArrayList<>();
        for (String key : requiredKeys) {
            if (get(key).isEmpty()) {
                missing.add(key);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(
                    "Missing required configuration keys: " + String.join(", ", missing));
        }
    }

    /**
     * Validates this config and returns it (for fluent chaining).
     *
     * @param requiredKeys keys that must be present
     * @return this instance
     * @throws IllegalArgumentException if validation fails
     */
    public ConnectorConfig validated(String... requiredKeys) {
        validate(requiredKeys);
        return this;
    }

    @Override
    public String toString() {
        return "ConnectorConfig{connectorId='%s', properties=%d, defaults=%d}"
                .formatted(connectorId, properties.size(), defaults.size());
    }
}
