/*
 * Turns a flat map of kafka.* string properties into an immutable set of consumer and producer
 * settings, filling each absent key from a matching default constant. The private constructor does
 * all the parsing, and callers reach it only through forSource or forSink. Those two methods build
 * the object first, then collect every rule violation for their role into one
 * IllegalArgumentException, so they return a config only when all of their checks pass. Private
 * helpers split the topic list and the mapping string into unmodifiable collections, which
 * resolveTopicMapping later uses to rename topics. Numbers are parsed eagerly, so a malformed
 * numeric value fails during construction, before any validation runs.
 */
package com.cydato.connect.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Configuration for Kafka connectors.
 *
 * <p>Builds from a {@code Map<String, String>} of properties following the
 * StreamFlow convention prefix {@code kafka.*}.</p>
 */
public final class KafkaConnectorConfig {

    // ── Property keys ──────────────────────────────────────────────────────

    public static final String BOOTSTRAP_SERVERS = "kafka.bootstrap.servers";
    /**
     * Comma-separated list, parsed by parseTopics; for example "a,b" becomes [a, b].
     */
    public static final String TOPICS = "kafka.topics";
    public static final String GROUP_ID = "kafka.group.id";
    public static final String AUTO_OFFSET_RESET = "kafka.auto.offset.reset";
    public static final String KEY_DESERIALIZER = "kafka.key.deserializer";
    public static final String VALUE_DESERIALIZER = "kafka.value.deserializer";
    public static final String KEY_SERIALIZER = "kafka.key.serializer";
    public static final String VALUE_SERIALIZER = "kafka.value.serializer";
    /**
     * Comma-separated source:target pairs, parsed by parseTopicMappings; for example
     * "orders:orders-v2,users:people".
     */
    public static final String TOPIC_MAPPINGS = "kafka.topic.mappings";
    public static final String ACKS = "kafka.acks";
    public static final String BATCH_SIZE = "kafka.batch.size";
    public static final String LINGER_MS = "kafka.linger.ms";
    public static final String POLL_TIMEOUT_MS = "kafka.poll.timeout.ms";
    public static final String MAX_RETRIES = "kafka.max.retries";
    public static final String RETRY_BACKOFF_MS = "kafka.retry.backoff.ms";
    public static final String REBALANCE_STRATEGY = "kafka.rebalance.strategy";
    public static final String OFFSET_MAPPING_STRATEGY = "kafka.offset.mapping.strategy";
    public static final String OFFSET_MAPPING_MAX_ENTRIES = "kafka.offset.mapping.max.entries";
    public static final String BRIDGE_ENABLED = "kafka.bridge.enabled";
    public static final String BRIDGE_MAX_BATCH_SIZE = "kafka.bridge.max.batch.size";
    public static final String SEND_TIMEOUT_MS = "kafka.send.timeout.ms";
    public static final long DEFAULT_SEND_TIMEOUT_MS = 30_000L;
    public static final String COMPRESSION_TYPE = "kafka.compression.type";
    public static final String DEFAULT_COMPRESSION_TYPE = "none";
    /**
     * Only forSink checks against this set; forSource accepts any compression value.
     */
    private static final Set<String> VALID_COMPRESSION_TYPES =
            Set.of("none", "gzip", "snappy", "lz4", "zstd");
    public static final String MAX_IN_FLIGHT = "kafka.max.in.flight.requests";
    /**
     * This default equals the upper bound that forSink enforces when acks is "all", so the default
     * combination passes validation.
     */
    public static final int DEFAULT_MAX_IN_FLIGHT = 5;

    public static final String TRANSACTIONAL_ID = "kafka.transactional.id";
    public static final String EXACTLY_ONCE_ENABLED = "kafka.exactly.once.enabled";

    public static final String BUFFER_MEMORY = "kafka.buffer.memory";
    public static final long DEFAULT_BUFFER_MEMORY = 33_554_432L; // 32 MB
    public static final String MAX_BLOCK_MS = "kafka.max.block.ms";
    public static final long DEFAULT_MAX_BLOCK_MS = 60_000L;

    public static final String DLQ_TOPIC = "kafka.dlq.topic";
    public static final String DLQ_ENABLED = "kafka.dlq.enabled";
    /**
     * Because the default is false, forSink does not require a DLQ topic unless the flag is set
     * explicitly.
     */
    public static final boolean DEFAULT_DLQ_ENABLED = false;
    public static final String SCHEMA_VALIDATION_ENABLED = "kafka.schema.validation.enabled";
    public static final String SCHEMA_REGISTRY_URL = "kafka.schema.registry.url";
    public static final boolean DEFAULT_SCHEMA_VALIDATION = false;

    public static final String DEFAULT_GROUP_ID = "streamflow-connect";
    public static final String DEFAULT_AUTO_OFFSET_RESET = "earliest";
    public static final String DEFAULT_KEY_DESERIALIZER =
            "org.apache.kafka.common.serialization.StringDeserializer";
    public static final String DEFAULT_VALUE_DESERIALIZER =
            "org.apache.kafka.common.serialization.ByteArrayDeserializer";
    public static final String DEFAULT_KEY_SERIALIZER =
            "org.apache.kafka.common.serialization.StringSerializer";
    public static final String DEFAULT_VALUE_SERIALIZER =
            "org.apache.kafka.common.serialization.ByteArraySerializer";
    /**
     * With this default, the in-flight limit in forSink applies unless acks is overridden.
     */
    public static final String DEFAULT_ACKS = "all";
    public static final int DEFAULT_BATCH_SIZE = 16384;
    public static final long DEFAULT_LINGER_MS = 5L;
    public static final long DEFAULT_POLL_TIMEOUT_MS = 1000L;
    public static final int DEFAULT_MAX_RETRIES = 3;
    public static final long DEFAULT_RETRY_BACKOFF_MS = 1000L;
    public static final String DEFAULT_REBALANCE_STRATEGY = "cooperative-sticky";
    public static final String DEFAULT_OFFSET_MAPPING = "direct";
    public static final int DEFAULT_OFFSET_MAPPING_MAX_ENTRIES = 100_000;
    public static final boolean DEFAULT_BRIDGE_ENABLED = false;
    public static final int DEFAULT_BRIDGE_MAX_BATCH = 500;

    // ── Fields ─────────────────────────────────────────────────────────────

    private final String bootstrapServers;
    /**
     * Never null: an absent or blank property yields an empty list.
     */
    private final List<String> topics;
    private final String groupId;
    private final String autoOffsetReset;
    private final String keyDeserializer;
    private final String valueDeserializer;
    private final String keySerializer;
    private final String valueSerializer;
    /**
     * Never null: an absent or blank property yields an empty map.
     */
    private final Map<String, String> topicMappings;
    private final String acks;
    private final int batchSize;
    private final long lingerMs;
    /**
     * Stored as a Duration converted from milliseconds; for example "250" becomes 250 ms.
     */
    private final Duration pollTimeout;
    private final int maxRetries;
    private final Duration retryBackoff;
    private final String rebalanceStrategy;
    private final String offsetMappingStrategy;
    private final int offsetMappingMaxEntries;
    private final boolean bridgeEnabled;
    private final int bridgeMaxBatchSize;
    private final Duration sendTimeout;
    private final String compressionType;
    private final int maxInFlightRequests;
    private final String transactionalId;
    private final boolean exactlyOnceEnabled;
    private final long bufferMemory;
    private final long maxBlockMs;
    private final boolean dlqEnabled;
    private final String dlqTopic;
    private final boolean schemaValidationEnabled;
    private final String schemaRegistryUrl;

    /**
     * Reads every key once; a key missing from props takes its default, while a key that is
     * present must parse. A non-numeric value for an int or long setting throws
     * NumberFormatException from this constructor. Reading from props happens only here, so
     * changes the caller makes to the map later do not affect this object.
     */
    private KafkaConnectorConfig(Map<String, String> props) {
        Objects.requireNonNull(props, "props must not be null");

        // There is no default: this is null when the key is absent, and both factory methods
        // reject that.
        this.bootstrapServers = props.get(BOOTSTRAP_SERVERS);
        this.topics = parseTopics(props.get(TOPICS));
        this.groupId = props.getOrDefault(GROUP_ID, DEFAULT_GROUP_ID);
        this.autoOffsetReset = props.getOrDefault(AUTO_OFFSET_RESET, DEFAULT_AUTO_OFFSET_RESET);
        this.keyDeserializer = props.getOrDefault(KEY_DESERIALIZER, DEFAULT_KEY_DESERIALIZER);
        this.valueDeserializer = props.getOrDefault(VALUE_DESERIALIZER, DEFAULT_VALUE_DESERIALIZER);
        this.keySerializer = props.getOrDefault(KEY_SERIALIZER, DEFAULT_KEY_SERIALIZER);
        this.valueSerializer = props.getOrDefault(VALUE_SERIALIZER, DEFAULT_VALUE_SERIALIZER);
        this.topicMappings = parseTopicMappings(props.get(TOPIC_MAPPINGS));
        this.acks = props.getOrDefault(ACKS, DEFAULT_ACKS);
        this.batchSize = getInt(props, BATCH_SIZE, DEFAULT_BATCH_SIZE);
        this.lingerMs = getLong(props, LINGER_MS, DEFAULT_LINGER_MS);
        this.pollTimeout = Duration.ofMillis(getLong(props, POLL_TIMEOUT_MS, DEFAULT_POLL_TIMEOUT_MS));
        this.maxRetries = getInt(props, MAX_RETRIES, DEFAULT_MAX_RETRIES);
        this.retryBackoff = Duration.ofMillis(getLong(props, RETRY_BACKOFF_MS, DEFAULT_RETRY_BACKOFF_MS));
        this.rebalanceStrategy = props.getOrDefault(REBALANCE_STRATEGY, DEFAULT_REBALANCE_STRATEGY);
        this.offsetMappingStrategy = props.getOrDefault(OFFSET_MAPPING_STRATEGY, DEFAULT_OFFSET_MAPPING);
        this.offsetMappingMaxEntries = getInt(props, OFFSET_MAPPING_MAX_ENTRIES, DEFAULT_OFFSET_MAPPING_MAX_ENTRIES);
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other value,
        // such as "yes" or "1", gives false.
        this.bridgeEnabled = Boolean.parseBoolean(props.getOrDefault(BRIDGE_ENABLED, String.valueOf(DEFAULT_BRIDGE_ENABLED)));
        this.bridgeMaxBatchSize = getInt(props, BRIDGE_MAX_BATCH_SIZE, DEFAULT_BRIDGE_MAX_BATCH);
        this.sendTimeout = Duration.ofMillis(getLong(props, SEND_TIMEOUT_MS, DEFAULT_SEND_TIMEOUT_MS));
        this.compressionType = props.getOrDefault(COMPRESSION_TYPE, DEFAULT_COMPRESSION_TYPE);
        this.maxInFlightRequests = getInt(props, MAX_IN_FLIGHT, DEFAULT_MAX_IN_FLIGHT);
        this.transactionalId = props.get(TRANSACTIONAL_ID);
        // Uses the literal "false" as its default rather than a named constant, but it behaves the
        // same way as the other boolean flags.
        this.exactlyOnceEnabled = Boolean.parseBoolean(props.getOrDefault(EXACTLY_ONCE_ENABLED, "false"));
        this.bufferMemory = getLong(props, BUFFER_MEMORY, DEFAULT_BUFFER_MEMORY);
        this.maxBlockMs = getLong(props, MAX_BLOCK_MS, DEFAULT_MAX_BLOCK_MS);
        this.dlqEnabled = Boolean.parseBoolean(props.getOrDefault(DLQ_ENABLED, String.valueOf(DEFAULT_DLQ_ENABLED)));
        this.dlqTopic = props.get(DLQ_TOPIC);
        this.schemaValidationEnabled = Boolean.parseBoolean(props.getOrDefault(SCHEMA_VALIDATION_ENABLED, String.valueOf(DEFAULT_SCHEMA_VALIDATION)));
        this.schemaRegistryUrl = props.get(SCHEMA_REGISTRY_URL);
    }

    /**
     * Builds configuration for a source connector with validation.
     *
     * @param props configuration properties
     * @return validated configuration
     * @throws IllegalArgumentException if required properties are missing or invalid
     */
    public static KafkaConnectorConfig forSource(Map<String, String> props) {
        // Construction runs before validation, so parse failures surface as NumberFormatException.
        // That type is a subclass of IllegalArgumentException, so a caller catching the latter
        // sees both kinds of failure.
        KafkaConnectorConfig config = new KafkaConnectorConfig(props);
        // Errors are gathered instead of thrown one by one, so a single exception reports every
        // problem found.
        List<String> errors = new ArrayList<>();

        if (isBlank(config.bootstrapServers)) {
            errors.add(BOOTSTRAP_SERVERS + " is required");
        }
        // Also true when the value holds only commas or whitespace, such as " , ", because
        // parseTopics drops empty entries.
        if (config.topics.isEmpty()) {
            errors.add(TOPICS + " is required and must contain at least one topic");
        }

        if (!errors.isEmpty()) {
            // Messages are joined with "; ", for example "Invalid Kafka source configuration:
            // kafka.bootstrap.servers is required; kafka.topics is required and must contain at
            // least one topic".
            throw new IllegalArgumentException("Invalid Kafka source configuration: " + String.join("; ", errors));
        }
        return config;
    }

    /**
     * Builds configuration for a sink connector with validation.
     *
     * @param props configuration properties
     * @return validated configuration
     * @throws IllegalArgumentException if required properties are missing or invalid
     */
    public static KafkaConnectorConfig forSink(Map<String, String> props) {
        // The sink checks differ from the source checks: topics may be empty here, while the
        // producer settings below are validated.
        KafkaConnectorConfig config = new KafkaConnectorConfig(props);
        List<String> errors = new ArrayList<>();

        if (isBlank(config.bootstrapServers)) {
            errors.add(BOOTSTRAP_SERVERS + " is required");
        }
        // Zero is rejected as well as negative values; only an explicitly set value can fail,
        // because the default is 16384.
        if (config.batchSize <= 0) {
            errors.add(BATCH_SIZE + " must be positive, got " + config.batchSize);
        }
        // Set.contains matches exactly, so letter case matters: "gzip" passes and "GZIP" fails.
        if (!VALID_COMPRESSION_TYPES.contains(config.compressionType)) {
            errors.add(COMPRESSION_TYPE + " must be one of " + VALID_COMPRESSION_TYPES
                    + ", got '" + config.compressionType + "'");
        }
        // Triggers only when acks equals the exact string "all". For example, acks=all with 6 in
        // flight is rejected, while acks=1 with 6 in flight passes.
        if ("all".equals(config.acks) && config.maxInFlightRequests > 5) {
            errors.add("max.in.flight.requests must be <= 5 when acks=all for idempotent production");
        }
        if (config.bufferMemory <= 0) {
            errors.add(BUFFER_MEMORY + " must be positive, got " + config.bufferMemory);
        }
        if (config.maxBlockMs <= 0) {
            errors.add(MAX_BLOCK_MS + " must be positive, got " + config.maxBlockMs);
        }
        // A DLQ topic is required only when the flag is true; a topic set while the flag is false
        // is kept but not checked.
        if (config.dlqEnabled && isBlank(config.dlqTopic)) {
            errors.add(DLQ_TOPIC + " is required when DLQ is enabled");
        }

        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid Kafka sink configuration: " + String.join("; ", errors));
        }
        return config;
    }

    // ── Getters ────────────────────────────────────────────────────────────

    public String bootstrapServers() { return bootstrapServers; }
    /**
     * The returned list is unmodifiable, so callers cannot change the subscription list through
     * it.
     */
    public List<String> topics() { return topics; }
    public String groupId() { return groupId; }
    public String autoOffsetReset() { return autoOffsetReset; }
    public String keyDeserializer() { return keyDeserializer; }
    public String valueDeserializer() { return valueDeserializer; }
    public String keySerializer() { return keySerializer; }
    public String valueSerializer() { return valueSerializer; }

    /**
     * Returns an unmodifiable map of source topic &rarr; target topic mappings.
     */
    public Map<String, String> topicMappings() { return topicMappings; }

    public String acks() { return acks; }

    /**
     * Batch size for the producer.
     */
    public int batchSize() { return batchSize; }

    /**
     * Linger time in milliseconds before sending a batch.
     */
    public long lingerMs() { return lingerMs; }

    public Duration pollTimeout() { return pollTimeout; }
    public int maxRetries() { return maxRetries; }
    public Duration retryBackoff() { return retryBackoff; }
    public String rebalanceStrategy() { return rebalanceStrategy; }

    /**
     * Offset mapping strategy; defaults to {@code direct}.
     */
    public String offsetMappingStrategy() { return offsetMappingStrategy; }
    public int offsetMappingMaxEntries() { return offsetMappingMaxEntries; }
    public boolean bridgeEnabled() { return bridgeEnabled; }
    public int bridgeMaxBatchSize() { return bridgeMaxBatchSize; }

    /**
     * Producer send timeout.
     */
    public Duration sendTimeout() { return sendTimeout; }

    /**
     * Producer compression type: {@code none}, {@code gzip}, {@code snappy}, {@code lz4}, {@code zstd}.
     */
    public String compressionType() { return compressionType; }

    /**
     * Maximum number of unacknowledged requests per broker connection.
     */
    public int maxInFlightRequests() { return maxInFlightRequests; }

    /**
     * Transactional ID for exactly-once producers. Null if not configured.
     */
    public String transactionalId() { return transactionalId; }

    /**
     * Whether exactly-once semantics are enabled for the producer.
     */
    public boolean exactlyOnceEnabled() { return exactlyOnceEnabled; }

    /**
     * Total bytes of memory the producer can use to buffer records.
     */
    public long bufferMemory() { return bufferMemory; }

    /**
     * Maximum time to block waiting for memory buffer.
     */
    public long maxBlockMs() { return maxBlockMs; }

    /**
     * Whether dead letter queue is enabled for failed sends.
     */
    public boolean dlqEnabled() { return dlqEnabled; }

    /**
     * Dead letter queue topic name. Null if not configured.
     */
    public String dlqTopic() { return dlqTopic; }

    /**
     * Whether schema validation is enabled for messages.
     */
    public boolean schemaValidationEnabled() { return schemaValidationEnabled; }

    /**
     * Schema Registry URL. Null if not configured.
     */
    public String schemaRegistryUrl() { return schemaRegistryUrl; }

    /**
     * Resolves a source topic name to a target topic name using the configured mappings.
     * Returns the original topic if no mapping exists.
     */
    public String resolveTopicMapping(String sourceTopic) {
        // Unmapped names pass through unchanged. For example, with mappings "orders:orders-v2",
        // "orders" resolves to "orders-v2" and "users" stays "users".
        return topicMappings.getOrDefault(sourceTopic, sourceTopic);
    }

    // ── Parse helpers ──────────────────────────────────────────────────────

    private static List<String> parseTopics(String value) {
        // Null and blank input both return an immutable empty list, which makes the emptiness
        // check in forSource sufficient.
        if (value == null || value.isBlank()) return List.of();
        List<String> result = new ArrayList<>();
        // Entries are trimmed, empty entries are skipped, and duplicates are kept, so "a, ,b,a"
        // gives [a, b, a].
        for (String topic : value.split(",")) {
            String trimmed = topic.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static Map<String, String> parseTopicMappings(String value) {
        // Absent or blank input gives an immutable empty map, so resolveTopicMapping never needs a
        // null check.
        if (value == null || value.isBlank()) return Map.of();
        Map<String, String> mappings = new HashMap<>();
        for (String pair : value.split(",")) {
            // The limit of 2 splits only at the first colon, so the target may itself contain
            // colons: "x:y:z" maps x to "y:z". An entry without a colon, or with a blank side, is
            // skipped silently.
            String[] parts = pair.trim().split(":", 2);
            if (parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
                // Both sides are trimmed again because only the whole pair was trimmed before
                // splitting, so "a : b" maps "a" to "b". If a source topic appears twice, the
                // later pair overwrites the earlier one.
                mappings.put(parts[0].trim(), parts[1].trim());
            }
        }
        return Collections.unmodifiableMap(mappings);
    }

    /**
     * A null-safe blank test, used by the factories to check both required and conditional string
     * settings.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Only an absent key falls back to the default. A present value that is not a number, or that
     * lies outside the int range such as "3000000000", throws NumberFormatException.
     */
    private static int getInt(Map<String, String> props, String key, int defaultValue) {
        String raw = props.get(key);
        return raw != null ? Integer.parseInt(raw) : defaultValue;
    }

    /**
     * The long counterpart of getInt, with the same rules: only an absent key uses the default,
     * and an unparsable value throws.
     */
    private static long getLong(Map<String, String> props, String key, long defaultValue) {
        String raw = props.get(key);
        return raw != null ? Long.parseLong(raw) : defaultValue;
    }

    @Override
    public String toString() {
        // Prints only four fields, which keeps the output short; the other settings, including the
        // registry URL and transactional ID, are left out.
        return "KafkaConnectorConfig{" +
                "bootstrapServers='%s', topics=%s, groupId='%s', topicMappings=%s}"
                .formatted(bootstrapServers, topics, groupId, topicMappings);
    }
}
