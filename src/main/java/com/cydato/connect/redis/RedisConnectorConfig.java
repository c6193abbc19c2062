/*
 * Turns a flat map of string properties into one immutable object of typed connector settings, and
 * rejects bad values and bad combinations. The private constructor reads every key and uses a
 * default when a key is absent or blank. It throws at once on non-numeric integer or long
 * settings. forSink then runs the cross-field checks and gathers every failure into one
 * IllegalArgumentException, so instances can only come from forSink. Nodes come from redis.nodes
 * when that yields at least one entry, otherwise from redis.host and redis.port. The password
 * comes from the map or, failing that, from the REDIS_PASSWORD environment variable.
 */
package com.cydato.connect.redis;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Typed, validated configuration for the Redis sink connector.
 *
 * <h3>Wire-level settings</h3>
 * <ul>
 *   <li>{@code redis.nodes}            – comma-separated {@code host:port} pairs (overrides host/port)</li>
 *   <li>{@code redis.host}             – single host (used when {@code redis.nodes} is absent)</li>
 *   <li>{@code redis.port}             – single port</li>
 *   <li>{@code redis.topology}         – {@code standalone} | {@code cluster} | {@code sentinel}</li>
 *   <li>{@code redis.sentinel.master}  – master name (sentinel topology)</li>
 *   <li>{@code redis.database}         – integer DB index (must be 0 in cluster)</li>
 * </ul>
 *
 * <h3>Authentication</h3>
 * <ul>
 *   <li>{@code redis.username}         – ACL username</li>
 *   <li>{@code redis.password}         – password; resolved from {@code $REDIS_PASSWORD} when blank</li>
 * </ul>
 *
 * <h3>TLS</h3>
 * <ul>
 *   <li>{@code redis.ssl.enabled}                 – enable TLS</li>
 *   <li>{@code redis.ssl.verify.peer}             – verify server certificate</li>
 *   <li>{@code redis.ssl.truststore.path}         – truststore</li>
 *   <li>{@code redis.ssl.truststore.password}</li>
 *   <li>{@code redis.ssl.keystore.path}           – optional client cert (mTLS)</li>
 *   <li>{@code redis.ssl.keystore.password}</li>
 * </ul>
 *
 * <h3>Storage mode</h3>
 * <ul>
 *   <li>{@code redis.mode}        – {@code kv} | {@code stream} | {@code list} | {@code hash} | {@code pubsub}</li>
 *   <li>{@code redis.key.prefix}  – key prefix</li>
 *   <li>{@code redis.ttl.seconds} – per-message TTL (0 = no expiry)</li>
 * </ul>
 *
 * <h3>Batching &amp; retry</h3>
 * <ul>
 *   <li>{@code batch.size}                – records per batch</li>
 *   <li>{@code redis.max.retries}         – maximum retries (5)</li>
 *   <li>{@code redis.retry.backoff.ms}    – base backoff (200)</li>
 *   <li>{@code redis.retry.max.backoff.ms} – maximum backoff (30 000)</li>
 *   <li>{@code redis.timeout.ms}          – command timeout (5 000)</li>
 * </ul>
 */
public final class RedisConnectorConfig {

    // ─── Connection ─────────────────────────────────────────────────────────────
    public static final String HOST                 = "redis.host";
    public static final String PORT                 = "redis.port";
    public static final String NODES                = "redis.nodes";
    public static final String TOPOLOGY             = "redis.topology";
    public static final String SENTINEL_MASTER      = "redis.sentinel.master";
    public static final String MODE                 = "redis.mode";
    public static final String DATABASE             = "redis.database";

    public static final String USERNAME             = "redis.username";
    public static final String PASSWORD             = "redis.password";

    // ─── TLS ────────────────────────────────────────────────────────────────────
    public static final String SSL_ENABLED          = "redis.ssl.enabled";
    public static final String SSL_VERIFY_PEER      = "redis.ssl.verify.peer";
    public static final String TRUSTSTORE_PATH      = "redis.ssl.truststore.path";
    public static final String TRUSTSTORE_PASSWORD  = "redis.ssl.truststore.password";
    public static final String KEYSTORE_PATH        = "redis.ssl.keystore.path";
    public static final String KEYSTORE_PASSWORD    = "redis.ssl.keystore.password";

    // ─── Operations / behaviour ─────────────────────────────────────────────────
    public static final String TIMEOUT_MS           = "redis.timeout.ms";
    public static final String KEY_PREFIX           = "redis.key.prefix";
    public static final String TTL_SECONDS          = "redis.ttl.seconds";
    public static final String BATCH_SIZE           = "batch.size";

    public static final String MAX_RETRIES          = "redis.max.retries";
    public static final String RETRY_BACKOFF_MS     = "redis.retry.backoff.ms";
    public static final String MAX_BACKOFF_MS       = "redis.retry.max.backoff.ms";

    /**
     * Name of the environment variable that resolvePassword reads only when redis.password is
     * absent or blank.
     */
    public static final String ENV_PASSWORD         = "REDIS_PASSWORD";

    // ─── Defaults ───────────────────────────────────────────────────────────────
    public  static final String  DEFAULT_HOST              = "localhost";
    public  static final int     DEFAULT_PORT              = 6379;
    public  static final String  DEFAULT_TOPOLOGY          = "standalone";
    public  static final String  DEFAULT_MODE              = "kv";
    public  static final int     DEFAULT_DATABASE          = 0;
    public  static final boolean DEFAULT_SSL_ENABLED       = false;
    public  static final boolean DEFAULT_SSL_VERIFY_PEER   = true;
    public  static final long    DEFAULT_TIMEOUT_MS        = 5_000L;
    public  static final int     DEFAULT_BATCH_SIZE        = 500;
    public  static final int     DEFAULT_MAX_RETRIES       = 5;
    public  static final long    DEFAULT_RETRY_BACKOFF_MS  = 200L;
    public  static final long    DEFAULT_MAX_BACKOFF_MS    = 30_000L;
    /**
     * Zero means the operation carries no expiry; hasTtl reports false for zero and for negative
     * values.
     */
    public  static final long    DEFAULT_TTL_SECONDS       = 0L;

    /**
     * Both sets are checked against the lowercased input, so "KV" or "Cluster" pass validation.
     */
    private static final Set<String> VALID_MODES      = Set.of("kv", "stream", "list", "hash", "pubsub");
    private static final Set<String> VALID_TOPOLOGIES = Set.of("standalone", "cluster", "sentinel");

    // ─── Parsed values ──────────────────────────────────────────────────────────
    private final String        topology;
    private final List<RedisNode> nodes;
    private final String        sentinelMaster;
    private final String        mode;
    private final int           database;
    private final String        username;
    private final String        password;
    private final boolean       sslEnabled;
    private final boolean       sslVerifyPeer;
    private final String        truststorePath;
    private final String        truststorePassword;
    private final String        keystorePath;
    private final String        keystorePassword;
    private final Duration      timeout;
    private final String        keyPrefix;
    private final Duration      ttl;
    private final int           batchSize;
    private final int           maxRetries;
    private final Duration      retryBackoff;
    private final Duration      maxBackoff;

    /**
     * Parses only and checks no ranges. Non-numeric text in an int or long key throws from getInt
     * or getLong here, before forSink gathers its errors, so that failure is reported alone.
     */
    private RedisConnectorConfig(Map<String, String> props) {
        Objects.requireNonNull(props, "props must not be null");

        // getOrDefault falls back only when the key is absent, so an explicit blank topology or
        // mode stays "" and later fails the allowed-value check.
        this.topology            = props.getOrDefault(TOPOLOGY, DEFAULT_TOPOLOGY).toLowerCase();
        // Node parsing never throws on a bad port; it records -1 so that forSink can report the
        // port.
        this.nodes               = parseNodes(props);
        this.sentinelMaster      = props.get(SENTINEL_MASTER);
        this.mode                = props.getOrDefault(MODE, DEFAULT_MODE).toLowerCase();
        // Only cluster topology constrains this value, which must then be 0; no other range is
        // checked.
        this.database            = getInt(props, DATABASE, DEFAULT_DATABASE);

        this.username            = props.get(USERNAME);
        // May be null when neither the property nor the environment variable has a non-blank
        // value.
        this.password            = resolvePassword(props);

        this.sslEnabled          = getBool(props, SSL_ENABLED,     DEFAULT_SSL_ENABLED);
        // Peer verification defaults to true when unset, but any text other than a
        // case-insensitive "true", for example "yes", turns it off.
        this.sslVerifyPeer       = getBool(props, SSL_VERIFY_PEER, DEFAULT_SSL_VERIFY_PEER);
        this.truststorePath      = props.get(TRUSTSTORE_PATH);
        this.truststorePassword  = props.get(TRUSTSTORE_PASSWORD);
        this.keystorePath        = props.get(KEYSTORE_PATH);
        this.keystorePassword    = props.get(KEYSTORE_PASSWORD);

        // Negative or zero millisecond values are accepted here and rejected later by forSink.
        this.timeout             = Duration.ofMillis(getLong(props, TIMEOUT_MS, DEFAULT_TIMEOUT_MS));
        this.keyPrefix           = props.getOrDefault(KEY_PREFIX, "");
        // Whole seconds, for example "3600" gives a one-hour TTL. Negative values are not
        // rejected, but hasTtl treats them as no expiry.
        this.ttl                 = Duration.ofSeconds(getLong(props, TTL_SECONDS, DEFAULT_TTL_SECONDS));
        this.batchSize           = getInt(props,  BATCH_SIZE,          DEFAULT_BATCH_SIZE);
        this.maxRetries          = getInt(props,  MAX_RETRIES,         DEFAULT_MAX_RETRIES);
        this.retryBackoff        = Duration.ofMillis(getLong(props, RETRY_BACKOFF_MS, DEFAULT_RETRY_BACKOFF_MS));
        this.maxBackoff          = Duration.ofMillis(getLong(props, MAX_BACKOFF_MS,   DEFAULT_MAX_BACKOFF_MS));
    }

    // ─── Factory / validation ───────────────────────────────────────────────────

    public static RedisConnectorConfig forSink(Map<String, String> props) {
        // Building the instance first means constructor parse errors escape before any of the
        // checks below run.
        RedisConnectorConfig config = new RedisConnectorConfig(props);
        // Every failing check appends here instead of throwing, so a single exception can list
        // every problem at once.
        List<String> errors = new ArrayList<>();

        if (!VALID_TOPOLOGIES.contains(config.topology)) {
            errors.add("redis.topology must be one of " + VALID_TOPOLOGIES
                    + ", got " + config.topology);
        }
        if (config.nodes.isEmpty()) {
            errors.add("redis.host/redis.nodes is required (at least one host:port)");
        }
        // Each bad node adds its own messages, so two bad entries give two or more errors.
        for (RedisNode n : config.nodes) {
            if (n.host() == null || n.host().isBlank()) {
                errors.add("node host must not be blank");
            }
            // Also catches the -1 that parseNodes stores for an unparseable port. For example,
            // "cache:abc" yields "node port must be in (0, 65535], got -1".
            if (n.port() <= 0 || n.port() > 65535) {
                errors.add("node port must be in (0, 65535], got " + n.port());
            }
        }
        if (!VALID_MODES.contains(config.mode)) {
            errors.add("redis.mode must be one of " + VALID_MODES + ", got " + config.mode);
        }
        // A sentinel setup cannot be used without the master name, so a missing or blank name is
        // an error only for that topology.
        if ("sentinel".equals(config.topology)
                && (config.sentinelMaster == null || config.sentinelMaster.isBlank())) {
            errors.add("redis.sentinel.master is required when redis.topology=sentinel");
        }
        // DEFAULT_DATABASE is 0, so any other index fails when the topology is cluster.
        if ("cluster".equals(config.topology) && config.database != DEFAULT_DATABASE) {
            errors.add("redis.database must be 0 when redis.topology=cluster (cluster does not support SELECT)");
        }
        if (config.batchSize <= 0) {
            errors.add("batch.size must be positive, got " + config.batchSize);
        }
        if (config.maxRetries < 0) {
            errors.add("redis.max.retries must be >= 0, got " + config.maxRetries);
        }
        if (config.timeout.isNegative() || config.timeout.isZero()) {
            errors.add("redis.timeout.ms must be positive, got " + config.timeout.toMillis());
        }
        // The password may come from REDIS_PASSWORD, so a username with only the environment
        // variable set passes this check.
        if (config.username != null && !config.username.isBlank()
                && (config.password == null || config.password.isBlank())) {
            errors.add("redis.password is required when redis.username is set (ACL auth requires a secret)");
        }

        // Messages are joined with "; " in the order the checks ran.
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid Redis sink configuration: "
                    + String.join("; ", errors));
        }
        return config;
    }

    // ─── Accessors ──────────────────────────────────────────────────────────────

    public String      topology()           { return topology; }
    public List<RedisNode> nodes()          { return nodes; }

    /** First configured node. */
    public RedisNode   firstNode()          { return nodes.get(0); }

    public String      sentinelMaster()     { return sentinelMaster; }
    public String      mode()               { return mode; }
    public int         database()           { return database; }

    public String      username()           { return username; }
    public String      password()           { return password; }

    public boolean     sslEnabled()         { return sslEnabled; }
    public boolean     sslVerifyPeer()      { return sslVerifyPeer; }
    public String      truststorePath()     { return truststorePath; }
    public String      truststorePassword() { return truststorePassword; }
    public String      keystorePath()       { return keystorePath; }
    public String      keystorePassword()   { return keystorePassword; }

    public Duration    timeout()            { return timeout; }
    public String      keyPrefix()          { return keyPrefix; }
    public Duration    ttl()                { return ttl; }
    public int         batchSize()          { return batchSize; }
    public int         maxRetries()         { return maxRetries; }
    public Duration    retryBackoff()       { return retryBackoff; }
    public Duration    maxBackoff()         { return maxBackoff; }

    /**
     * resolvePassword never returns a blank string, so this amounts to a non-null test of the
     * resolved password.
     */
    public boolean hasCredentials()         { return password != null && !password.isBlank(); }
    /**
     * A keystore path alone is not enough; TLS must also be enabled for this to return true.
     */
    public boolean isMutualTls()            { return sslEnabled && keystorePath != null && !keystorePath.isBlank(); }
    public boolean hasTtl()                 { return !ttl.isZero() && !ttl.isNegative(); }

    @Override
    public String toString() {
        // Leaves out the username, the password and both store passwords, and reports only whether
        // credentials exist.
        return "RedisConnectorConfig{topology=%s, nodes=%s, mode=%s, db=%d, ssl=%s, batchSize=%d, maxRetries=%d, hasCredentials=%s}"
                .formatted(topology, nodes, mode, database, sslEnabled, batchSize, maxRetries, hasCredentials());
    }

    // ─── Internal helpers ───────────────────────────────────────────────────────

    /** A host:port pair. */
    public record RedisNode(String host, int port) {
        /**
         * Prints the same host:port form that parseNodes reads, and this is how the nodes appear
         * in the config's toString.
         */
        @Override public String toString() { return host + ":" + port; }
    }

    /**
     * Splits redis.nodes on commas and parses each token into a node. If that gives nothing, it
     * falls back to a single node built from redis.host and redis.port.
     */
    private static List<RedisNode> parseNodes(Map<String, String> props) {
        List<RedisNode> result = new ArrayList<>();
        String multi = props.get(NODES);
        if (multi != null && !multi.isBlank()) {
            for (String token : multi.split(",")) {
                String trimmed = token.trim();
                // Skips empty tokens from input such as "a:1,,b:2" or a trailing comma.
                if (trimmed.isEmpty()) continue;
                int colon = trimmed.lastIndexOf(':');
                if (colon < 0) {
                    result.add(new RedisNode(trimmed, DEFAULT_PORT));
                } else {
                    // The host may end up empty, as with ":6380"; forSink reports it as blank.
                    String host = trimmed.substring(0, colon).trim();
                    int port;
                    try {
                        port = Integer.parseInt(trimmed.substring(colon + 1).trim());
                    } catch (NumberFormatException e) {
                        port = -1;  // invalid; surfaced in validation
                    }
                    result.add(new RedisNode(host, port));
                }
            }
        }
        // Runs when redis.nodes is absent or blank or holds only commas. An explicitly blank
        // redis.host stays "" here and fails validation.
        if (result.isEmpty()) {
            String host = props.getOrDefault(HOST, DEFAULT_HOST);
            int    port = getInt(props, PORT, DEFAULT_PORT);
            result.add(new RedisNode(host, port));
        }
        // Wrapped as unmodifiable, so callers of nodes() cannot alter the list the config holds.
        return Collections.unmodifiableList(result);
    }

    /**
     * The map value takes precedence over the environment, and blank values from either source
     * count as unset.
     */
    private static String resolvePassword(Map<String, String> props) {
        String explicit = props.get(PASSWORD);
        if (explicit != null && !explicit.isBlank()) return explicit;
        String env = System.getenv(ENV_PASSWORD);
        if (env != null && !env.isBlank()) return env;
        return null;
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Text such as "4.5" throws with the key named in
     * the message.
     */
    private static int getInt(Map<String, String> props, String key, int defaultValue) {
        String raw = props.get(key);
        if (raw == null || raw.isBlank()) return defaultValue;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid integer for " + key + ": " + raw, e);
        }
    }

    /**
     * Same rules as getInt but for long values, which are used for the millisecond and second
     * settings.
     */
    private static long getLong(Map<String, String> props, String key, long defaultValue) {
        String raw = props.get(key);
        if (raw == null || raw.isBlank()) return defaultValue;
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid long for " + key + ": " + raw, e);
        }
    }

    /**
     * Never throws: every non-blank text is read by Boolean.parseBoolean, and anything but "true"
     * in any letter case gives false.
     */
    private static boolean getBool(Map<String, String> props, String key, boolean defaultValue) {
        String raw = props.get(key);
        if (raw == null || raw.isBlank()) return defaultValue;
        return Boolean.parseBoolean(raw.trim());
    }
}
