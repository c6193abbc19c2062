/*
 * Turns a flat string map of amqp.-prefixed properties into one immutable settings object for the
 * source and sink connectors. The private constructor reads every key, falls back to the DEFAULT_
 * constants, converts numbers and booleans, and parses the topic mapping list; it checks nothing
 * beyond a null map. Instances come only from forSource or forSink, which run the constructor
 * first and then apply role-specific checks, gathering every failure into one
 * IllegalArgumentException. Callers then read settings through plain accessors, plus hasDlx, uri
 * and resolveTopicMapping, which derive values from the parsed fields.
 */
package com.cydato.connect.amqp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds and validates configuration properties for the AMQP source and sink connectors.
 *
 * <p>Config keys use the {@code amqp.} prefix to avoid collisions with framework-level properties
 * ({@code name}, {@code connector.class}, etc.).</p>
 *
 * <h3>Connection keys</h3>
 * <pre>
 * amqp.host                     (default: localhost)
 * amqp.port                     (default: 5672)
 * amqp.virtual.host             (default: "/")
 * amqp.username                 (default: guest)
 * amqp.password                 (default: guest)
 * amqp.ssl.enabled              (default: false → amqps when true)
 * amqp.connection.timeout.seconds (default: 30)
 * </pre>
 *
 * <h3>Source keys</h3>
 * <pre>
 * amqp.queue                    Queue to consume from (required for source)
 * amqp.prefetch.count           Broker-side prefetch / basic.qos (default: 250)
 * amqp.auto.ack                 Auto-ack deliveries (default: false → manual ack)
 * </pre>
 *
 * <h3>Sink keys</h3>
 * <pre>
 * amqp.exchange                 Target exchange (default: "" → default exchange)
 * amqp.exchange.type            Type when declaring (default: direct)
 * amqp.routing.key              Routing key (default: "")
 * amqp.delivery.mode            1=non-persistent, 2=persistent (default: 2)
 * amqp.content.type             MIME type of published body (default: application/octet-stream)
 * amqp.mandatory                Require routable delivery (default: false)
 * amqp.dlx.exchange             Dead-letter exchange
 * amqp.dlx.routing.key          Routing key on the dead-letter exchange
 * amqp.batch.size               Max messages per batch (default: 500)
 * </pre>
 *
 * <h3>Shared keys</h3>
 * <pre>
 * amqp.topic.mappings           AMQP key → target topic mapping ("amqpKey:topic", comma-separated)
 * amqp.declare.exchange         Auto-declare exchange at startup (default: false)
 * amqp.declare.queue            Auto-declare queue at startup (default: false)
 * amqp.queue.durable            Durable queue declaration (default: true)
 * amqp.queue.exclusive          Exclusive queue declaration (default: false)
 * amqp.queue.auto.delete        Auto-delete queue (default: false)
 * amqp.exchange.durable         Durable exchange declaration (default: true)
 * amqp.exchange.auto.delete     Auto-delete exchange (default: false)
 * amqp.max.retries              Max retries (default: 5)
 * amqp.retry.backoff.ms         Retry backoff in ms (default: 1000)
 * </pre>
 */
public final class AmqpConnectorConfig {

    /** Config key constants — all prefixed {@code amqp.}. */
    public static final String HOST               = "amqp.host";
    public static final String PORT               = "amqp.port";
    public static final String VIRTUAL_HOST       = "amqp.virtual.host";
    public static final String USERNAME           = "amqp.username";
    public static final String PASSWORD           = "amqp.password";
    public static final String QUEUE              = "amqp.queue";
    public static final String EXCHANGE           = "amqp.exchange";
    public static final String EXCHANGE_TYPE      = "amqp.exchange.type";
    public static final String ROUTING_KEY        = "amqp.routing.key";
    public static final String PREFETCH_COUNT     = "amqp.prefetch.count";
    public static final String DELIVERY_MODE      = "amqp.delivery.mode";
    public static final String AUTO_ACK           = "amqp.auto.ack";
    public static final String SSL_ENABLED        = "amqp.ssl.enabled";
    public static final String CONTENT_TYPE       = "amqp.content.type";
    public static final String TOPIC_MAPPINGS     = "amqp.topic.mappings";
    public static final String MAX_RETRIES        = "amqp.max.retries";
    public static final String RETRY_BACKOFF_MS   = "amqp.retry.backoff.ms";
    public static final String CONNECTION_TIMEOUT = "amqp.connection.timeout.seconds";
    public static final String DECLARE_EXCHANGE   = "amqp.declare.exchange";
    public static final String DECLARE_QUEUE      = "amqp.declare.queue";
    public static final String QUEUE_DURABLE      = "amqp.queue.durable";
    public static final String QUEUE_EXCLUSIVE    = "amqp.queue.exclusive";
    public static final String QUEUE_AUTO_DELETE   = "amqp.queue.auto.delete";
    public static final String EXCHANGE_DURABLE   = "amqp.exchange.durable";
    public static final String EXCHANGE_AUTO_DELETE = "amqp.exchange.auto.delete";
    public static final String DLX_EXCHANGE       = "amqp.dlx.exchange";
    public static final String DLX_ROUTING_KEY    = "amqp.dlx.routing.key";
    public static final String BATCH_SIZE         = "amqp.batch.size";
    public static final String MANDATORY          = "amqp.mandatory";

    /** Default values. */
    public static final String  DEFAULT_HOST           = "localhost";
    public static final int     DEFAULT_PORT           = 5672;
    public static final String  DEFAULT_VIRTUAL_HOST   = "/";
    public static final String  DEFAULT_USERNAME       = "guest";
    public static final String  DEFAULT_PASSWORD       = "guest";
    public static final String  DEFAULT_EXCHANGE       = "";
    public static final String  DEFAULT_EXCHANGE_TYPE  = "direct";
    public static final String  DEFAULT_ROUTING_KEY    = "";
    public static final int     DEFAULT_PREFETCH_COUNT = 250;
    public static final int     DEFAULT_DELIVERY_MODE  = 2;
    public static final boolean DEFAULT_AUTO_ACK       = false;
    public static final boolean DEFAULT_SSL_ENABLED    = false;
    public static final String  DEFAULT_CONTENT_TYPE   = "application/octet-stream";
    public static final int     DEFAULT_MAX_RETRIES    = 5;
    public static final long    DEFAULT_RETRY_BACKOFF_MS = 1000;
    public static final int     DEFAULT_CONNECTION_TIMEOUT = 30;
    public static final boolean DEFAULT_DECLARE_EXCHANGE = false;
    public static final boolean DEFAULT_DECLARE_QUEUE   = false;
    public static final boolean DEFAULT_QUEUE_DURABLE   = true;
    public static final boolean DEFAULT_QUEUE_EXCLUSIVE = false;
    public static final boolean DEFAULT_QUEUE_AUTO_DELETE = false;
    public static final boolean DEFAULT_EXCHANGE_DURABLE = true;
    public static final boolean DEFAULT_EXCHANGE_AUTO_DELETE = false;
    public static final int     DEFAULT_BATCH_SIZE     = 500;
    public static final boolean DEFAULT_MANDATORY      = false;

    /**
     * Whitelists used by the factory validations. Exchange types are matched exactly, so "Direct"
     * or "topic " is rejected, and delivery modes must be 1 or 2.
     */
    private static final Set<String> VALID_EXCHANGE_TYPES = Set.of("direct", "fanout", "topic", "headers");
    private static final Set<Integer> VALID_DELIVERY_MODES = Set.of(1, 2);

    // ------------------------------------------------------------------
    // Parsed values
    // ------------------------------------------------------------------

    private final String host;
    private final int    port;
    private final String virtualHost;
    private final String username;
    private final String password;
    private final String queue;
    private final String exchange;
    private final String exchangeType;
    private final String routingKey;
    private final int    prefetchCount;
    private final int    deliveryMode;
    private final boolean autoAck;
    private final boolean sslEnabled;
    private final String contentType;
    /**
     * Never null. It holds an unmodifiable map, empty when the property is absent or blank, so
     * resolveTopicMapping can call getOrDefault without a check.
     */
    private final Map<String, String> topicMappings;
    private final int     maxRetries;
    /**
     * Stored as Duration so callers need not know the units of the raw keys: the backoff key is
     * read as milliseconds and the timeout key as seconds.
     */
    private final Duration retryBackoff;
    private final Duration connectionTimeout;
    private final boolean declareExchange;
    private final boolean declareQueue;
    private final boolean queueDurable;
    private final boolean queueExclusive;
    private final boolean queueAutoDelete;
    private final boolean exchangeDurable;
    private final boolean exchangeAutoDelete;
    /**
     * Left null when the key is absent; hasDlx treats null and blank alike.
     */
    private final String  dlxExchange;
    private final String  dlxRoutingKey;
    private final int     batchSize;
    private final boolean mandatory;

    /**
     * Parses without validating, so a bad port or exchange type still produces an object here and
     * only the factories reject it. A non-numeric value for any integer or long key makes
     * Integer.parseInt or Long.parseLong throw NumberFormatException from here, before any factory
     * check runs. That exception is not folded into the collected error list.
     */
    private AmqpConnectorConfig(Map<String, String> props) {
        Objects.requireNonNull(props, "props must not be null");

        // getOrDefault applies the default only when the key is missing. A key present with an
        // empty value keeps the empty string, which for host is then caught by the isBlank check
        // in both factories.
        this.host           = props.getOrDefault(HOST, DEFAULT_HOST);
        this.port           = getInt(props, PORT, DEFAULT_PORT);
        this.virtualHost    = props.getOrDefault(VIRTUAL_HOST, DEFAULT_VIRTUAL_HOST);
        this.username       = props.getOrDefault(USERNAME, DEFAULT_USERNAME);
        this.password       = props.getOrDefault(PASSWORD, DEFAULT_PASSWORD);
        // No default here: queue stays null when unset, which forSource reports as an error and
        // forSink accepts.
        this.queue          = props.get(QUEUE);
        this.exchange       = props.getOrDefault(EXCHANGE, DEFAULT_EXCHANGE);
        this.exchangeType   = props.getOrDefault(EXCHANGE_TYPE, DEFAULT_EXCHANGE_TYPE);
        this.routingKey     = props.getOrDefault(ROUTING_KEY, DEFAULT_ROUTING_KEY);
        this.prefetchCount  = getInt(props, PREFETCH_COUNT, DEFAULT_PREFETCH_COUNT);
        this.deliveryMode   = getInt(props, DELIVERY_MODE, DEFAULT_DELIVERY_MODE);
        // Boolean.parseBoolean returns true only for "true" in any letter case. Any other text,
        // such as "yes" or "1", yields false rather than an error, for this and every other flag.
        this.autoAck        = Boolean.parseBoolean(props.getOrDefault(AUTO_ACK, String.valueOf(DEFAULT_AUTO_ACK)));
        this.sslEnabled     = Boolean.parseBoolean(props.getOrDefault(SSL_ENABLED, String.valueOf(DEFAULT_SSL_ENABLED)));
        this.contentType    = props.getOrDefault(CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
        // Passes null straight through when the key is absent; parseTopicMappings handles that
        // case.
        this.topicMappings  = parseTopicMappings(props.get(TOPIC_MAPPINGS));
        this.maxRetries     = getInt(props, MAX_RETRIES, DEFAULT_MAX_RETRIES);
        // Example: amqp.retry.backoff.ms=2500 gives a 2.5 second Duration, and
        // amqp.connection.timeout.seconds=10 on the next line gives 10 seconds.
        this.retryBackoff   = Duration.ofMillis(getLong(props, RETRY_BACKOFF_MS, DEFAULT_RETRY_BACKOFF_MS));
        this.connectionTimeout = Duration.ofSeconds(getInt(props, CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT));
        this.declareExchange = Boolean.parseBoolean(props.getOrDefault(DECLARE_EXCHANGE, String.valueOf(DEFAULT_DECLARE_EXCHANGE)));
        this.declareQueue   = Boolean.parseBoolean(props.getOrDefault(DECLARE_QUEUE, String.valueOf(DEFAULT_DECLARE_QUEUE)));
        this.queueDurable   = Boolean.parseBoolean(props.getOrDefault(QUEUE_DURABLE, String.valueOf(DEFAULT_QUEUE_DURABLE)));
        this.queueExclusive = Boolean.parseBoolean(props.getOrDefault(QUEUE_EXCLUSIVE, String.valueOf(DEFAULT_QUEUE_EXCLUSIVE)));
        this.queueAutoDelete = Boolean.parseBoolean(props.getOrDefault(QUEUE_AUTO_DELETE, String.valueOf(DEFAULT_QUEUE_AUTO_DELETE)));
        this.exchangeDurable = Boolean.parseBoolean(props.getOrDefault(EXCHANGE_DURABLE, String.valueOf(DEFAULT_EXCHANGE_DURABLE)));
        this.exchangeAutoDelete = Boolean.parseBoolean(props.getOrDefault(EXCHANGE_AUTO_DELETE, String.valueOf(DEFAULT_EXCHANGE_AUTO_DELETE)));
        this.dlxExchange    = props.get(DLX_EXCHANGE);
        this.dlxRoutingKey  = props.get(DLX_ROUTING_KEY);
        this.batchSize      = getInt(props, BATCH_SIZE, DEFAULT_BATCH_SIZE);
        this.mandatory      = Boolean.parseBoolean(props.getOrDefault(MANDATORY, String.valueOf(DEFAULT_MANDATORY)));
    }

    /** Parses a source config — validates {@code queue} presence. */
    public static AmqpConnectorConfig forSource(Map<String, String> props) {
        // Source rules: host and queue must be non-blank, port must be in 1..65535, prefetch must
        // be non-negative so 0 is accepted, and exchange type must be in the whitelist. Delivery
        // mode and batch size are not checked here.
        AmqpConnectorConfig config = new AmqpConnectorConfig(props);
        // Errors are collected rather than thrown one by one, so a config with both a blank queue
        // and port 0 reports both messages, joined with "; ", in a single exception.
        List<String> errors = new ArrayList<>();
        if (isBlank(config.host)) errors.add(HOST + " is required");
        if (isBlank(config.queue)) errors.add(QUEUE + " is required for source connectors");
        if (config.port <= 0 || config.port > 65535) errors.add(PORT + " must be between 1 and 65535, got " + config.port);
        if (config.prefetchCount < 0) errors.add(PREFETCH_COUNT + " must be non-negative, got " + config.prefetchCount);
        if (!VALID_EXCHANGE_TYPES.contains(config.exchangeType)) errors.add(EXCHANGE_TYPE + " must be one of " + VALID_EXCHANGE_TYPES + ", got '" + config.exchangeType + "'");
        if (!errors.isEmpty()) throw new IllegalArgumentException("Invalid AMQP source configuration: " + String.join("; ", errors));
        return config;
    }

    /** Parses a sink config — validates delivery mode, batch size, exchange type. */
    public static AmqpConnectorConfig forSink(Map<String, String> props) {
        // Sink rules: host must be non-blank, port in range, exchange type and delivery mode in
        // the whitelists, and batch size at least 1. Queue may be absent and prefetch is not
        // checked.
        AmqpConnectorConfig config = new AmqpConnectorConfig(props);
        List<String> errors = new ArrayList<>();
        if (isBlank(config.host)) errors.add(HOST + " is required");
        if (config.port <= 0 || config.port > 65535) errors.add(PORT + " must be between 1 and 65535, got " + config.port);
        if (!VALID_EXCHANGE_TYPES.contains(config.exchangeType)) errors.add(EXCHANGE_TYPE + " must be one of " + VALID_EXCHANGE_TYPES + ", got '" + config.exchangeType + "'");
        // Example: amqp.delivery.mode=3 parses fine in the constructor but is reported here as
        // "... must be 1 (non-persistent) or 2 (persistent), got 3".
        if (!VALID_DELIVERY_MODES.contains(config.deliveryMode)) errors.add(DELIVERY_MODE + " must be 1 (non-persistent) or 2 (persistent), got " + config.deliveryMode);
        if (config.batchSize <= 0) errors.add(BATCH_SIZE + " must be positive, got " + config.batchSize);
        if (!errors.isEmpty()) throw new IllegalArgumentException("Invalid AMQP sink configuration: " + String.join("; ", errors));
        return config;
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public String host()                { return host; }
    public int port()                   { return port; }
    public String virtualHost()         { return virtualHost; }
    public String username()            { return username; }
    public String password()            { return password; }
    public String queue()               { return queue; }
    public String exchange()            { return exchange; }
    public String exchangeType()        { return exchangeType; }
    public String routingKey()          { return routingKey; }
    public int prefetchCount()          { return prefetchCount; }
    public int deliveryMode()           { return deliveryMode; }
    public boolean autoAck()            { return autoAck; }
    public boolean sslEnabled()         { return sslEnabled; }
    public String contentType()         { return contentType; }
    /**
     * Returns the unmodifiable map itself, so callers cannot alter the parsed mappings through it.
     */
    public Map<String, String> topicMappings() { return topicMappings; }
    public int maxRetries()             { return maxRetries; }
    public Duration retryBackoff()      { return retryBackoff; }
    public Duration connectionTimeout() { return connectionTimeout; }
    public boolean declareExchange()    { return declareExchange; }
    public boolean declareQueue()       { return declareQueue; }
    public boolean queueDurable()       { return queueDurable; }
    public boolean queueExclusive()     { return queueExclusive; }
    public boolean queueAutoDelete()    { return queueAutoDelete; }
    public boolean exchangeDurable()    { return exchangeDurable; }
    public boolean exchangeAutoDelete() { return exchangeAutoDelete; }
    public String dlxExchange()         { return dlxExchange; }
    public String dlxRoutingKey()       { return dlxRoutingKey; }
    public int batchSize()              { return batchSize; }
    public boolean mandatory()          { return mandatory; }

    /** Whether a dead-letter exchange is configured. */
    public boolean hasDlx() { return dlxExchange != null && !dlxExchange.isBlank(); }

    /** Returns an {@code amqp://} or {@code amqps://} connection URI string (password masked). */
    public String uri() {
        // Uses the amqps scheme only when amqp.ssl.enabled parsed to true.
        String scheme = sslEnabled ? "amqps" : "amqp";
        String vhostEncoded = "/".equals(virtualHost) ? "" : "/" + virtualHost;
        // The password field is never read here and a fixed mask takes its place, while the
        // username appears as configured.
        return "%s://%s:%s@%s:%d%s".formatted(scheme, username, "****", host, port, vhostEncoded);
    }

    /** Looks up the target topic mapped to an AMQP key. Returns the key itself if unmapped. */
    public String resolveTopicMapping(String amqpKey) {
        // Unmapped keys pass through unchanged. With the mapping orders:sales, "orders" resolves
        // to "sales" and "audit" resolves to "audit".
        return topicMappings.getOrDefault(amqpKey, amqpKey);
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private static Map<String, String> parseTopicMappings(String value) {
        // Absent or whitespace-only input yields an empty immutable map.
        if (value == null || value.isBlank()) return Map.of();
        Map<String, String> mappings = new HashMap<>();
        // Each comma-separated pair is split on its first colon only, so "a:b:c" maps a to "b:c".
        // Whitespace around keys and values is trimmed.
        for (String pair : value.split(",")) {
            String[] parts = pair.trim().split(":", 2);
            // Malformed pairs are dropped silently: "orders" with no colon, ":topic" with an empty
            // key and "orders:" with an empty value all leave nothing in the map. A repeated key
            // keeps the value of its last occurrence.
            if (parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
                mappings.put(parts[0].trim(), parts[1].trim());
            }
        }
        // Wrapped as unmodifiable so the map handed out by topicMappings() cannot be changed after
        // construction.
        return Collections.unmodifiableMap(mappings);
    }

    private static boolean isBlank(String value) { return value == null || value.isBlank(); }

    /**
     * Applies the default only when the key is absent. A value with surrounding spaces or any
     * non-digit text throws NumberFormatException instead of falling back.
     */
    private static int getInt(Map<String, String> props, String key, int defaultValue) {
        String raw = props.get(key);
        return raw != null ? Integer.parseInt(raw) : defaultValue;
    }

    /**
     * Same rule as getInt but for long values, used for the backoff in milliseconds.
     */
    private static long getLong(Map<String, String> props, String key, long defaultValue) {
        String raw = props.get(key);
        return raw != null ? Long.parseLong(raw) : defaultValue;
    }

    /**
     * Lists only the connection target and routing fields; username, password and the other
     * settings are left out of the text.
     */
    @Override
    public String toString() {
        return "AmqpConnectorConfig{host='%s', port=%d, vhost='%s', exchange='%s', queue='%s', exchangeType='%s'}"
                .formatted(host, port, virtualHost, exchange, queue, exchangeType);
    }
}
