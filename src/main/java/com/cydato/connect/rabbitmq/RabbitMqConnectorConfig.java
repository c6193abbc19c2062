package com.cydato.connect.rabbitmq;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Runtime configuration for the RabbitMQ sink connector.
 *
 * <h2>Purpose</h2>
 * <p>Translates a flat string property map into a validated, type-safe
 * configuration object.
 *
 * <h2>Design decisions</h2>
 * <ul>
 *   <li><strong>Immutable after construction.</strong> All fields are {@code final}.</li>
 *   <li><strong>Fail-fast validation.</strong> Invalid config is rejected
 *       in the {@link #forSink(Map)} factory, which reports every invalid
 *       field at once.</li>
 *   <li><strong>Explicit type parsing.</strong> Numeric values are parsed
 *       to their final types at construction time, so misconfigured values
 *       fail immediately.</li>
 *   <li><strong>Defaults favour durability over throughput.</strong>
 *       Persistent messages ({@code delivery_mode=2}) and publisher confirms
 *       are enabled by default.</li>
 * </ul>
 *
 * <h2>Credentials</h2>
 * <p>Credentials may be supplied via the config map
 * ({@code rabbitmq.username} or its alias {@code rabbitmq.user}, and
 * {@code rabbitmq.password}) or via environment variables
 * ({@code RABBITMQ_USER} / {@code RABBITMQ_PASSWORD}).
 * The environment variables are used when the config fields are absent or blank;
 * otherwise {@code guest}/{@code guest} is used.
 */
public final class RabbitMqConnectorConfig {

    // ── Config key constants ───────────────────────────────────────────────────

    public static final String HOST                  = "rabbitmq.host";
    public static final String PORT                  = "rabbitmq.port";
    public static final String VIRTUAL_HOST           = "rabbitmq.vhost";
    public static final String USERNAME              = "rabbitmq.username";
    /** Alias for {@link #USERNAME}. */
    public static final String USERNAME_LEGACY       = "rabbitmq.user";
    public static final String PASSWORD              = "rabbitmq.password";
    public static final String EXCHANGE              = "rabbitmq.exchange";
    public static final String EXCHANGE_TYPE         = "rabbitmq.exchange.type";
    public static final String DECLARE_EXCHANGE      = "rabbitmq.exchange.declare";
    public static final String EXCHANGE_DURABLE      = "rabbitmq.exchange.durable";
    public static final String EXCHANGE_AUTO_DELETE  = "rabbitmq.exchange.auto.delete";
    public static final String ROUTING_KEY           = "rabbitmq.routing.key";
    public static final String ROUTING_KEY_FIELD     = "rabbitmq.routing.key.field";
    public static final String DELIVERY_MODE         = "rabbitmq.delivery.mode";
    public static final String CONTENT_TYPE          = "rabbitmq.content.type";
    public static final String MANDATORY             = "rabbitmq.mandatory";
    public static final String DLX_EXCHANGE          = "rabbitmq.dlx.exchange";
    public static final String DLX_ROUTING_KEY       = "rabbitmq.dlx.routing.key";
    public static final String SSL_ENABLED           = "rabbitmq.ssl.enabled";
    public static final String SSL_VERIFY_PEER       = "rabbitmq.ssl.verify.peer";
    public static final String TRUSTSTORE_PATH       = "rabbitmq.ssl.truststore.path";
    public static final String TRUSTSTORE_PASSWORD   = "rabbitmq.ssl.truststore.password";
    public static final String KEYSTORE_PATH         = "rabbitmq.ssl.keystore.path";
    public static final String KEYSTORE_PASSWORD     = "rabbitmq.ssl.keystore.password";
    public static final String CONNECT_TIMEOUT_MS    = "rabbitmq.connect.timeout.ms";
    public static final String HANDSHAKE_TIMEOUT_MS  = "rabbitmq.handshake.timeout.ms";
    public static final String HEARTBEAT_SECONDS     = "rabbitmq.heartbeat.seconds";
    public static final String AUTO_RECOVERY         = "rabbitmq.auto.recovery";
    /**
     * Legacy key (value in <em>seconds</em>).
     * Supported as an alias for {@link #CONNECT_TIMEOUT_MS}; if both are present
     * the milliseconds key wins.
     */
    public static final String LEGACY_TIMEOUT_SECONDS = "timeout.seconds";

    public static final String BATCH_SIZE            = "batch.size";
    public static final String CHANNEL_POOL_SIZE     = "rabbitmq.channel.pool.size";
    public static final String PUBLISHER_CONFIRMS    = "rabbitmq.publisher.confirms";
    public static final String CONFIRM_TIMEOUT_MS    = "rabbitmq.confirm.timeout.ms";
    public static final String MAX_RETRIES           = "max.retries";
    public static final String RETRY_BACKOFF_MS      = "rabbitmq.retry.backoff.ms";
    public static final String MAX_BACKOFF_MS        = "rabbitmq.retry.max.backoff.ms";

    // Environment variable names for credentials
    public static final String ENV_USERNAME  = "RABBITMQ_USER";
    public static final String ENV_PASSWORD  = "RABBITMQ_PASSWORD";

    // ── Defaults ───────────────────────────────────────────────────────────────

    public static final String  DEFAULT_HOST              = "localhost";
    public static final int     DEFAULT_PORT              = 5672;
    public static final int     DEFAULT_PORT_TLS          = 5671;
    public static final String  DEFAULT_VIRTUAL_HOST      = "/";
    /**
     * Default broker credentials ({@code guest}/{@code guest}, RabbitMQ's
     * out-of-the-box account). <strong>Never use these credentials in production.</strong>
     * Real deployments should supply their own via {@code rabbitmq.username} /
     * {@code rabbitmq.password} (or the {@code RABBITMQ_USER} /
     * {@code RABBITMQ_PASSWORD} environment variables).
     */
    public static final String  DEFAULT_USERNAME          = "guest";
    public static final String  DEFAULT_PASSWORD          = "guest";
    public static final String  DEFAULT_EXCHANGE          = "";
    public static final String  DEFAULT_EXCHANGE_TYPE     = "direct";
    public static final boolean DEFAULT_DECLARE_EXCHANGE  = false;
    public static final boolean DEFAULT_EXCHANGE_DURABLE  = true;
    public static final boolean DEFAULT_EXCHANGE_AUTO_DELETE = false;
    public static final String  DEFAULT_ROUTING_KEY       = "";
    public static final String  DEFAULT_ROUTING_KEY_FIELD = "topic";
    public static final int     DEFAULT_DELIVERY_MODE     = 2; // persistent
    public static final String  DEFAULT_CONTENT_TYPE      = "application/octet-stream";
    public static final boolean DEFAULT_MANDATORY         = false;
    public static final boolean DEFAULT_SSL_ENABLED       = false;
    public static final boolean DEFAULT_SSL_VERIFY_PEER   = true;
    public static final long    DEFAULT_CONNECT_TIMEOUT_MS   = 30_000L;
    public static final long    DEFAULT_HANDSHAKE_TIMEOUT_MS  = 30_000L;
    public static final int     DEFAULT_HEARTBEAT_SECONDS    = 60;
    public static final boolean DEFAULT_AUTO_RECOVERY        = true;
    public static final int     DEFAULT_BATCH_SIZE           = 500;
    public static final int     DEFAULT_CHANNEL_POOL_SIZE    = 4;
    public static final boolean DEFAULT_PUBLISHER_CONFIRMS   = true;
    public static final long    DEFAULT_CONFIRM_TIMEOUT_MS   = 30_000L;
    public static final int     DEFAULT_MAX_RETRIES          = 5;
    public static final long    DEFAULT_RETRY_BACKOFF_MS     = 200L;
    public static final long    DEFAULT_MAX_BACKOFF_MS       = 30_000L;

    // ── Allowed values ─────────────────────────────────────────────────────────

    private static final java.util.Set<String> VALID_EXCHANGE_TYPES =
            java.util.Set.of("direct", "topic", "fanout", "headers");
    private static final java.util.Set<Integer> VALID_DELIVERY_MODES =
            java.util.Set.of(1, 2);

    // ── Fields ─────────────────────────────────────────────────────────────────

    private final String  host;
    private final int     port;
    private final String  virtualHost;
    private final String  username;
    private final String  password;
    private final String  exchange;
    private final String  exchangeType;
    private final boolean declareExchange;
    private final boolean exchangeDurable;
    private final boolean exchangeAutoDelete;
    private final String  routingKey;
    private final String  routingKeyField;
    private final int     deliveryMode;
    private final String  contentType;
    private final boolean mandatory;
    private final String  dlxExchange;
    private final String  dlxRoutingKey;
    private final boolean sslEnabled;
    private final boolean sslVerifyPeer;
    private final String  truststorePath;
    private final String  truststorePassword;
    private final String  keystorePath;
    private final String  keystorePassword;
    private final Duration connectTimeout;
    private final Duration handshakeTimeout;
    private final int     heartbeatSeconds;
    private final boolean autoRecovery;
    private final int     batchSize;
    private final int     channelPoolSize;
    private final boolean publisherConfirms;
    private final Duration confirmTimeout;
    private final int     maxRetries;
    private final Duration retryBackoff;
    private final Duration maxBackoff;

    /**
     * Parses only; no range checks happen here. A malformed number throws IllegalArgumentException
     * from this constructor, so it is reported on its own before forSink can collect the range
     * errors.
     */
    private RabbitMqConnectorConfig(final Map<String, String> props) {
        Objects.requireNonNull(props, "props must not be null");

        // Parse SSL flag first so port default reflects it
        host           = props.getOrDefault(HOST, DEFAULT_HOST);
        sslEnabled     = getBool(props, SSL_ENABLED, DEFAULT_SSL_ENABLED);
        // The TLS flag only changes the default port. With ssl.enabled=true and no port the value
        // is 5671, but an explicit port=5672 is kept as given.
        port           = getInt(props, PORT, sslEnabled ? DEFAULT_PORT_TLS : DEFAULT_PORT);
        // getOrDefault falls back only when the key is absent. A present but empty value stays
        // empty, unlike the getInt/getBool keys, where blank means default. An empty host is then
        // rejected by forSink.
        virtualHost    = props.getOrDefault(VIRTUAL_HOST, DEFAULT_VIRTUAL_HOST);

        // Credentials: explicit config > environment variable > default
        username       = resolveUsername(props);
        password       = resolvePassword(props);

        exchange            = props.getOrDefault(EXCHANGE, DEFAULT_EXCHANGE);
        // Lower-cased before validation, so "Topic" is accepted and stored as "topic".
        exchangeType        = props.getOrDefault(EXCHANGE_TYPE, DEFAULT_EXCHANGE_TYPE).toLowerCase();
        declareExchange     = getBool(props, DECLARE_EXCHANGE, DEFAULT_DECLARE_EXCHANGE);
        exchangeDurable     = getBool(props, EXCHANGE_DURABLE, DEFAULT_EXCHANGE_DURABLE);
        exchangeAutoDelete  = getBool(props, EXCHANGE_AUTO_DELETE, DEFAULT_EXCHANGE_AUTO_DELETE);

        routingKey      = props.getOrDefault(ROUTING_KEY, DEFAULT_ROUTING_KEY);
        routingKeyField = props.getOrDefault(ROUTING_KEY_FIELD, DEFAULT_ROUTING_KEY_FIELD);

        deliveryMode = getInt(props, DELIVERY_MODE, DEFAULT_DELIVERY_MODE);
        contentType  = props.getOrDefault(CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
        mandatory    = getBool(props, MANDATORY, DEFAULT_MANDATORY);

        // Null when absent. hasDlx treats a blank value the same as absent.
        dlxExchange   = props.get(DLX_EXCHANGE);
        dlxRoutingKey = props.get(DLX_ROUTING_KEY);

        sslVerifyPeer    = getBool(props, SSL_VERIFY_PEER, DEFAULT_SSL_VERIFY_PEER);
        truststorePath   = props.get(TRUSTSTORE_PATH);
        truststorePassword = props.get(TRUSTSTORE_PASSWORD);
        keystorePath     = props.get(KEYSTORE_PATH);
        keystorePassword = props.get(KEYSTORE_PASSWORD);

        // The milliseconds key wins when present. The legacy seconds key only supplies the
        // fallback. For example, timeout.seconds=10 alone gives 10000 ms, and adding
        // rabbitmq.connect.timeout.ms=5000 gives 5000 ms.
        connectTimeout   = Duration.ofMillis(getLong(props, CONNECT_TIMEOUT_MS,
                                resolveConnectTimeoutMs(props)));
        handshakeTimeout = Duration.ofMillis(getLong(props, HANDSHAKE_TIMEOUT_MS, DEFAULT_HANDSHAKE_TIMEOUT_MS));
        heartbeatSeconds = getInt(props, HEARTBEAT_SECONDS, DEFAULT_HEARTBEAT_SECONDS);
        autoRecovery     = getBool(props, AUTO_RECOVERY, DEFAULT_AUTO_RECOVERY);

        batchSize        = getInt(props, BATCH_SIZE, DEFAULT_BATCH_SIZE);
        channelPoolSize  = getInt(props, CHANNEL_POOL_SIZE, DEFAULT_CHANNEL_POOL_SIZE);
        publisherConfirms = getBool(props, PUBLISHER_CONFIRMS, DEFAULT_PUBLISHER_CONFIRMS);
        confirmTimeout   = Duration.ofMillis(getLong(props, CONFIRM_TIMEOUT_MS, DEFAULT_CONFIRM_TIMEOUT_MS));

        maxRetries   = getInt(props, MAX_RETRIES, DEFAULT_MAX_RETRIES);
        retryBackoff = Duration.ofMillis(getLong(props, RETRY_BACKOFF_MS, DEFAULT_RETRY_BACKOFF_MS));
        maxBackoff   = Duration.ofMillis(getLong(props, MAX_BACKOFF_MS, DEFAULT_MAX_BACKOFF_MS));
    }

    // ── Factory ────────────────────────────────────────────────────────────────

    /**
     * Parse and validate a config map. Throws {@link IllegalArgumentException}
     * with a comprehensive message listing every invalid field so operators can
     * fix all configuration errors in one pass rather than one at a time.
     *
     * @param props the task properties map
     * @return a valid, immutable config instance
     */
    public static RabbitMqConnectorConfig forSink(final Map<String, String> props) {
        // Construction runs in full first, so every range rule below sees parsed values and can
        // add its own message instead of stopping at the first failure.
        final RabbitMqConnectorConfig cfg = new RabbitMqConnectorConfig(props);

        final List<String> errors = new ArrayList<>();

        if (isBlank(cfg.host))
            errors.add(HOST + " is required");

        // Zero and negative ports fail here. They are not rejected while parsing.
        if (cfg.port <= 0 || cfg.port > 65535)
            errors.add(PORT + " must be in (0, 65535], got " + cfg.port);

        if (!VALID_EXCHANGE_TYPES.contains(cfg.exchangeType))
            errors.add(EXCHANGE_TYPE + " must be one of " + VALID_EXCHANGE_TYPES
                    + ", got '" + cfg.exchangeType + "'");

        if (!VALID_DELIVERY_MODES.contains(cfg.deliveryMode))
            errors.add(DELIVERY_MODE + " must be 1 (non-persistent) or 2 (persistent), got "
                    + cfg.deliveryMode);

        if (cfg.batchSize <= 0)
            errors.add(BATCH_SIZE + " must be positive, got " + cfg.batchSize);

        if (cfg.channelPoolSize <= 0)
            errors.add(CHANNEL_POOL_SIZE + " must be positive, got " + cfg.channelPoolSize);

        if (cfg.maxRetries < 0)
            errors.add(MAX_RETRIES + " must be >= 0, got " + cfg.maxRetries);

        // A zero connect timeout is rejected, whereas a zero heartbeat below passes the >= 0
        // check.
        if (cfg.connectTimeout.isNegative() || cfg.connectTimeout.isZero())
            errors.add(CONNECT_TIMEOUT_MS + " must be positive, got " + cfg.connectTimeout.toMillis());

        if (cfg.heartbeatSeconds < 0)
            errors.add(HEARTBEAT_SECONDS + " must be >= 0, got " + cfg.heartbeatSeconds);

        if (cfg.retryBackoff.isNegative())
            errors.add(RETRY_BACKOFF_MS + " must be >= 0, got " + cfg.retryBackoff.toMillis());

        // Compared after both are parsed. For example, backoff 200 with max backoff 100 fails,
        // while equal values pass.
        if (cfg.maxBackoff.compareTo(cfg.retryBackoff) < 0)
            errors.add(MAX_BACKOFF_MS + " (" + cfg.maxBackoff.toMillis()
                    + ") must be >= " + RETRY_BACKOFF_MS + " (" + cfg.retryBackoff.toMillis() + ")");

        if (isBlank(cfg.dlxExchange) && cfg.dlxRoutingKey != null && !cfg.dlxRoutingKey.isBlank())
            errors.add(DLX_EXCHANGE + " is required when " + DLX_ROUTING_KEY + " is set");

        // mTLS: keystore requires sslEnabled
        if (cfg.keystorePath != null && !cfg.keystorePath.isBlank() && !cfg.sslEnabled)
            errors.add(SSL_ENABLED + " must be true when " + KEYSTORE_PATH
                    + " is set (mTLS requires TLS)");

        // Headers exchange with topic-based routing key: not treated as an error
        if ("headers".equals(cfg.exchangeType) && isBlank(cfg.routingKey) && "topic".equals(cfg.routingKeyField)) {
        }

        // Publisher confirms require a positive timeout
        if (cfg.publisherConfirms && (cfg.confirmTimeout.isNegative() || cfg.confirmTimeout.isZero()))
            errors.add(CONFIRM_TIMEOUT_MS + " must be positive when publisher confirms are enabled, got "
                    + cfg.confirmTimeout.toMillis());

        // All messages are joined into one exception, for example "Invalid RabbitMQ sink
        // configuration: batch.size must be positive, got 0; max.retries must be >= 0, got -1".
        if (!errors.isEmpty())
            throw new IllegalArgumentException("Invalid RabbitMQ sink configuration: "
                    + String.join("; ", errors));

        return cfg;
    }

    // ── Accessors ──────────────────────────────────────────────────────────────

    public String  host()               { return host; }
    public int     port()               { return port; }
    public String  virtualHost()        { return virtualHost; }
    public String  username()           { return username; }
    public String  password()           { return password; }
    public String  exchange()           { return exchange; }
    public String  exchangeType()       { return exchangeType; }
    public boolean declareExchange()    { return declareExchange; }
    public boolean exchangeDurable()    { return exchangeDurable; }
    public boolean exchangeAutoDelete() { return exchangeAutoDelete; }
    public String  routingKey()         { return routingKey; }
    public String  routingKeyField()    { return routingKeyField; }
    public int     deliveryMode()       { return deliveryMode; }
    public String  contentType()        { return contentType; }
    public boolean mandatory()          { return mandatory; }
    public String  dlxExchange()        { return dlxExchange; }
    public String  dlxRoutingKey()      { return dlxRoutingKey; }
    public boolean sslEnabled()         { return sslEnabled; }
    public boolean sslVerifyPeer()      { return sslVerifyPeer; }
    public String  truststorePath()     { return truststorePath; }
    public String  truststorePassword() { return truststorePassword; }
    public String  keystorePath()       { return keystorePath; }
    public String  keystorePassword()   { return keystorePassword; }
    public Duration connectTimeout()    { return connectTimeout; }
    public Duration handshakeTimeout()  { return handshakeTimeout; }
    public int     heartbeatSeconds()   { return heartbeatSeconds; }
    public boolean autoRecovery()       { return autoRecovery; }
    public int     batchSize()          { return batchSize; }
    public int     channelPoolSize()    { return channelPoolSize; }
    public boolean publisherConfirms()  { return publisherConfirms; }
    public Duration confirmTimeout()    { return confirmTimeout; }
    public int     maxRetries()         { return maxRetries; }
    public Duration retryBackoff()      { return retryBackoff; }
    public Duration maxBackoff()        { return maxBackoff; }

    /** Whether mTLS (client certificate) is configured. */
    public boolean isMutualTls() {
        // Requires TLS as well as a non-blank keystore path. forSink already rejects a keystore
        // path without TLS, so on a validated config this reduces to the path check.
        return sslEnabled && keystorePath != null && !keystorePath.isBlank();
    }

    /** Whether a dead-letter exchange is configured. */
    public boolean hasDlx() {
        // Blank counts as not configured, matching the null-or-blank handling elsewhere.
        return dlxExchange != null && !dlxExchange.isBlank();
    }

    /** Whether explicit credentials were provided (as opposed to guest/guest defaults). */
    public boolean hasExplicitCredentials() {
        // Compares the resolved values, not where they came from. Credentials supplied only
        // through environment variables count as explicit. A guest/guest pair given explicitly in
        // the config returns false.
        return !"guest".equals(username) || !"guest".equals(password);
    }

    /**
     * Returns a redacted AMQP URI safe to include in log messages.
     * Password is replaced with {@code ****}.
     */
    public String redactedUri() {
        final String scheme = sslEnabled ? "amqps" : "amqp";
        final String vhostEncoded = "/".equals(virtualHost) ? "" : "/" + virtualHost;
        return "%s://%s:****@%s:%d%s".formatted(scheme, username, host, port, vhostEncoded);
    }

    /**
     * Returns a representation of this config safe for logging.
     * Credentials are not included.
     */
    @Override
    public String toString() {
        // Only the hasExplicitCredentials flag is printed. The username, password and store
        // passwords never appear in this string.
        return ("RabbitMqConnectorConfig{"
                + "host=%s, port=%d, vhost=%s, exchange='%s', type=%s"
                + ", deliveryMode=%d, mandatory=%s"
                + ", ssl=%s, mTLS=%s"
                + ", batchSize=%d, channelPool=%d, publisherConfirms=%s"
                + ", maxRetries=%d, hasCredentials=%s, hasDlx=%s"
                + "}").formatted(
                host, port, virtualHost, exchange, exchangeType,
                deliveryMode, mandatory,
                sslEnabled, isMutualTls(),
                batchSize, channelPoolSize, publisherConfirms,
                maxRetries, hasExplicitCredentials(), hasDlx());
    }

    // ── Credential resolution ──────────────────────────────────────────────────

    /**
     * Resolve the AMQP username.
     *
     * <p>Priority order:
     * <ol>
     *   <li>Explicit {@code rabbitmq.username} in config</li>
     *   <li>Alias {@code rabbitmq.user}</li>
     *   <li>Environment variable {@code RABBITMQ_USER}</li>
     *   <li>Default {@code "guest"}</li>
     * </ol>
     */
    private static String resolveUsername(final Map<String, String> props) {
        // Each step treats blank the same as null, so an empty value falls through to the next
        // source. For example, username="" with user="app" resolves to "app".
        String val = props.get(USERNAME);
        if (val == null || val.isBlank())
            val = props.get(USERNAME_LEGACY);
        if (val == null || val.isBlank())
            val = System.getenv(ENV_USERNAME);
        if (val == null || val.isBlank())
            val = DEFAULT_USERNAME;
        return val;
    }

    /**
     * Resolve the AMQP password.
     *
     * <p>Priority order:
     * <ol>
     *   <li>Explicit {@code rabbitmq.password} in config</li>
     *   <li>Environment variable {@code RABBITMQ_PASSWORD}</li>
     *   <li>Default {@code "guest"}</li>
     * </ol>
     */
    private static String resolvePassword(final Map<String, String> props) {
        // Unlike the username, the password has no alias key.
        String val = props.get(PASSWORD);
        if (val == null || val.isBlank())
            val = System.getenv(ENV_PASSWORD);
        if (val == null || val.isBlank())
            val = DEFAULT_PASSWORD;
        return val;
    }

    /**
     * Resolve the default connect-timeout in milliseconds from the legacy
     * {@code timeout.seconds} alias (value in seconds); used when the explicit
     * {@code rabbitmq.connect.timeout.ms} key is absent or blank.
     *
     * <p>Invalid or non-positive legacy values are silently ignored and the
     * default is used.
     */
    private static long resolveConnectTimeoutMs(final Map<String, String> props) {
        // Seconds are multiplied to milliseconds. "10" gives 10000. "0", "-5" or "abc" fall back
        // to 30000 rather than raising an error.
        final String seconds = props.get(LEGACY_TIMEOUT_SECONDS);
        if (seconds == null || seconds.isBlank()) return DEFAULT_CONNECT_TIMEOUT_MS;
        try {
            final long v = Long.parseLong(seconds.trim());
            return v > 0 ? v * 1_000L : DEFAULT_CONNECT_TIMEOUT_MS;
        } catch (final NumberFormatException ignored) {
            return DEFAULT_CONNECT_TIMEOUT_MS;
        }
    }

    // ── Internal parsing helpers ───────────────────────────────────────────────

    private static int getInt(final Map<String, String> props, final String key, final int def) {
        // Blank means default and surrounding whitespace is trimmed, so " 8 " parses as 8. Text
        // such as "abc" throws with both the key and the raw value in the message.
        final String v = props.get(key);
        if (v == null || v.isBlank()) return def;
        try { return Integer.parseInt(v.trim()); }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Invalid integer for " + key + ": " + v, e);
        }
    }

    /**
     * Same rules as getInt, but for long values, which the millisecond settings need.
     */
    private static long getLong(final Map<String, String> props, final String key, final long def) {
        final String v = props.get(key);
        if (v == null || v.isBlank()) return def;
        try { return Long.parseLong(v.trim()); }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Invalid long for " + key + ": " + v, e);
        }
    }

    /**
     * Never throws. Only "true" in any letter case yields true, so "yes" or "1" silently become
     * false.
     */
    private static boolean getBool(final Map<String, String> props, final String key, final boolean def) {
        final String v = props.get(key);
        if (v == null || v.isBlank()) return def;
        return Boolean.parseBoolean(v.trim());
    }

    private static boolean isBlank(final String s) {
        return s == null || s.isBlank();
    }

    // ── Redaction helper ───────────────────────────────────────────────────────

    /** Redact secret values in a map — useful for safe logging or config display. */
    public static Map<String, String> redact(final Map<String, String> props) {
        // Keys are matched exactly. Any other key, including usernames and store paths, passes
        // through unmasked.
        final Set<String> secrets = Set.of(
                PASSWORD,
                TRUSTSTORE_PASSWORD,
                KEYSTORE_PASSWORD
        );
        final var result = new HashMap<String, String>(props.size());
        // Only non-blank secret values are masked. Null or blank secrets are shown as they are, so
        // an unset password stays visibly unset.
        for (final var e : props.entrySet()) {
            result.put(e.getKey(),
                    secrets.contains(e.getKey()) && e.getValue() != null && !e.getValue().isBlank()
                            ? "****" : e.getValue());
        }
        // The caller gets a read-only copy. Changes to the input map after this call are not
        // reflected.
        return Collections.unmodifiableMap(result);
    }
}
