package com.cydato.connect.mongodb;

import com.cydato.connect.config.ConnectorConfig;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Typed view over the MongoDB sink's opaque {@link ConnectorConfig}.
 *
 * <p>The connection string must use the {@code mongodb://} or
 * {@code mongodb+srv://} scheme.
 *
 * <h3>Required keys</h3>
 * <ul>
 *   <li>{@value #KEY_CONNECTION_STRING} (or legacy alias
 *       {@value #KEY_LEGACY_URI}) — full MongoDB URI.</li>
 *   <li>{@value #KEY_DATABASE} — default {@code streamflow}.</li>
 *   <li>{@value #KEY_COLLECTION} — default {@code events}.</li>
 * </ul>
 *
 * <h3>Optional keys</h3>
 * <ul>
 *   <li>{@value #KEY_WRITE_MODE} — {@code INSERT} (default) /
 *       {@code REPLACE} / {@code UPSERT}.</li>
 *   <li>{@value #KEY_ID_FIELD} — field used to match documents; required
 *       for REPLACE/UPSERT; must not contain {@code $} or NUL.</li>
 *   <li>{@value #KEY_WRITE_CONCERN} — {@code ACKNOWLEDGED} / {@code W1} /
 *       {@code W2} / {@code W3} / {@code MAJORITY} / {@code UNACKNOWLEDGED}
 *       / {@code JOURNALED}; default {@code MAJORITY}.</li>
 *   <li>{@value #KEY_JOURNAL} — {@code true} (default) /
 *       {@code false}.</li>
 *   <li>{@value #KEY_READ_CONCERN} — {@code LOCAL} / {@code MAJORITY} /
 *       {@code AVAILABLE} / {@code LINEARIZABLE} / {@code SNAPSHOT}; default
 *       {@code MAJORITY}.</li>
 *   <li>{@value #KEY_RETRY_WRITES} — {@code true} (default) /
 *       {@code false}.</li>
 *   <li>{@value #KEY_TRANSACTIONS_ENABLED} — {@code false} (default).</li>
 *   <li>{@value #KEY_APP_NAME} — application name (default
 *       {@code streamflow-connect}).</li>
 *   <li>{@value #KEY_TLS} — enable TLS; {@code false} by default.</li>
 *   <li>{@value #KEY_TLS_ALLOW_INVALID_HOSTS} — allow invalid hostnames;
 *       {@code false} by default.</li>
 *   <li>{@value #KEY_TLS_ALLOW_INVALID_CERTS} — allow invalid certificates;
 *       {@code false} by default.</li>
 *   <li>{@value #KEY_TLS_CA_FILE} — custom CA bundle.</li>
 *   <li>{@value #KEY_TLS_CLIENT_CERT_FILE} /
 *       {@value #KEY_TLS_CLIENT_KEY_FILE} — paths for X.509 client auth;
 *       must be set together.</li>
 *   <li>{@value #KEY_AUTH_MECHANISM} — authentication mechanism.</li>
 *   <li><b>Pooling</b>: {@value #KEY_POOL_MAX} (default
 *       {@code 100}), {@value #KEY_POOL_MIN} (default {@code 0}),
 *       {@value #KEY_POOL_WAIT_QUEUE_TIMEOUT_MS} (default
 *       {@code 30000}).</li>
 *   <li><b>Timeouts</b>: {@value #KEY_SERVER_SELECTION_TIMEOUT_MS} (default
 *       {@code 30000}), {@value #KEY_SOCKET_TIMEOUT_MS} (default
 *       {@code 0}).</li>
 *   <li><b>Batch</b>: {@value #KEY_BATCH_SIZE} (default 500).</li>
 *   <li><b>Retry</b>: {@value #KEY_MAX_RETRIES} (default 5),
 *       {@value #KEY_RETRY_INITIAL_BACKOFF_MS} (default 200),
 *       {@value #KEY_RETRY_MAX_BACKOFF_MS} (default 30000).</li>
 *   <li><b>Ordered bulks</b>: {@value #KEY_ORDERED_BULK} — default
 *       {@code false}.</li>
 * </ul>
 */
public final class MongoDbConnectorConfig {

    // ── Connection ────────────────────────────────────────────────────────────
    public static final String KEY_CONNECTION_STRING = "mongodb.connection.string";
    /** Legacy alias for {@link #KEY_CONNECTION_STRING}. */
    public static final String KEY_LEGACY_URI = "mongodb.uri";
    public static final String KEY_DATABASE = "mongodb.database";
    public static final String KEY_COLLECTION = "mongodb.collection";
    public static final String KEY_WRITE_MODE = "mongodb.write.mode";
    public static final String KEY_ID_FIELD = "mongodb.id.field";

    // ── Write semantics ──────────────────────────────────────────────────────
    public static final String KEY_WRITE_CONCERN = "mongodb.write.concern";
    public static final String KEY_JOURNAL = "mongodb.journal";
    public static final String KEY_READ_CONCERN = "mongodb.read.concern";
    public static final String KEY_RETRY_WRITES = "mongodb.retry.writes";
    public static final String KEY_TRANSACTIONS_ENABLED = "mongodb.transactions.enabled";

    // ── TLS / Auth ───────────────────────────────────────────────────────────
    public static final String KEY_TLS = "mongodb.tls";
    public static final String KEY_TLS_ALLOW_INVALID_HOSTS = "mongodb.tls.allow.invalid.hostnames";
    public static final String KEY_TLS_ALLOW_INVALID_CERTS = "mongodb.tls.allow.invalid.certificates";
    public static final String KEY_TLS_CA_FILE = "mongodb.tls.ca.file";
    public static final String KEY_TLS_CLIENT_CERT_FILE = "mongodb.tls.client.cert.file";
    public static final String KEY_TLS_CLIENT_KEY_FILE = "mongodb.tls.client.key.file";
    public static final String KEY_AUTH_MECHANISM = "mongodb.auth.mechanism";

    // ── Connection pool ──────────────────────────────────────────────────────
    public static final String KEY_POOL_MAX = "mongodb.pool.max";
    public static final String KEY_POOL_MIN = "mongodb.pool.min";
    public static final String KEY_POOL_WAIT_QUEUE_TIMEOUT_MS = "mongodb.pool.wait.queue.timeout.ms";

    // ── Timeouts ─────────────────────────────────────────────────────────────
    public static final String KEY_SERVER_SELECTION_TIMEOUT_MS = "mongodb.server.selection.timeout.ms";
    public static final String KEY_SOCKET_TIMEOUT_MS = "mongodb.socket.timeout.ms";
    public static final String KEY_APP_NAME = "mongodb.application.name";

    // ── Batch + retry ────────────────────────────────────────────────────────
    public static final String KEY_BATCH_SIZE = "batch.size";
    public static final String KEY_MAX_RETRIES = "max.retries";
    public static final String KEY_RETRY_INITIAL_BACKOFF_MS = "retry.initial.backoff.ms";
    public static final String KEY_RETRY_MAX_BACKOFF_MS = "retry.max.backoff.ms";
    public static final String KEY_ORDERED_BULK = "mongodb.ordered.bulk";

    // ── Legacy keys ──────────────────────────────────────────────────────────
    /** Legacy API key setting; not read by {@link #from}. */
    public static final String KEY_LEGACY_API_KEY = "mongodb.api.key";
    /** Legacy data source setting; not read by {@link #from}. */
    public static final String KEY_LEGACY_DATA_SOURCE = "mongodb.datasource";

    // ── Fields ───────────────────────────────────────────────────────────────
    private final String connectionString;
    private final String database;
    private final String collection;
    private final MongoWriteMode writeMode;
    private final String idField;

    private final String writeConcern;
    private final boolean journal;
    private final String readConcern;
    private final boolean retryWrites;
    private final boolean transactionsEnabled;

    private final boolean tls;
    private final boolean tlsAllowInvalidHostnames;
    private final boolean tlsAllowInvalidCertificates;
    private final String tlsCaFile;
    private final String tlsClientCertFile;
    private final String tlsClientKeyFile;
    private final String authMechanism;

    private final int poolMax;
    private final int poolMin;
    private final int poolWaitQueueTimeoutMs;

    private final int serverSelectionTimeoutMs;
    private final int socketTimeoutMs;
    private final String applicationName;

    private final int batchSize;
    private final int maxRetries;
    private final long retryInitialBackoffMs;
    private final long retryMaxBackoffMs;
    private final boolean orderedBulk;

    private MongoDbConnectorConfig(Builder b) {
        this.connectionString = b.connectionString;
        this.database = b.database;
        this.collection = b.collection;
        this.writeMode = b.writeMode;
        this.idField = b.idField;

        this.writeConcern = b.writeConcern;
        this.journal = b.journal;
        this.readConcern = b.readConcern;
        this.retryWrites = b.retryWrites;
        this.transactionsEnabled = b.transactionsEnabled;

        this.tls = b.tls;
        this.tlsAllowInvalidHostnames = b.tlsAllowInvalidHostnames;
        this.tlsAllowInvalidCertificates = b.tlsAllowInvalidCertificates;
        this.tlsCaFile = b.tlsCaFile;
        this.tlsClientCertFile = b.tlsClientCertFile;
        this.tlsClientKeyFile = b.tlsClientKeyFile;
        this.authMechanism = b.authMechanism;

        this.poolMax = b.poolMax;
        this.poolMin = b.poolMin;
        this.poolWaitQueueTimeoutMs = b.poolWaitQueueTimeoutMs;

        this.serverSelectionTimeoutMs = b.serverSelectionTimeoutMs;
        this.socketTimeoutMs = b.socketTimeoutMs;
        this.applicationName = b.applicationName;

        this.batchSize = b.batchSize;
        this.maxRetries = b.maxRetries;
        this.retryInitialBackoffMs = b.retryInitialBackoffMs;
        this.retryMaxBackoffMs = b.retryMaxBackoffMs;
        this.orderedBulk = b.orderedBulk;
    }

    /**
     * Build a typed config from the opaque connector config.
     *
     * @param cfg  non‑null connector config view.
     * @return  validated typed config.
     * @throws IllegalArgumentException  when required keys are missing or
     *                                   values are out of range.
     */
    public static MongoDbConnectorConfig from(ConnectorConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");
        Builder b = new Builder();

        // ── Connection ───────────────────────────────────────────────────────
        String cs = cfg.getString(KEY_CONNECTION_STRING).or(() -> cfg.getString(KEY_LEGACY_URI)).orElse(null);
        if (cs == null || cs.isBlank()) {
            throw new IllegalArgumentException(
                "Missing required configuration key: " + KEY_CONNECTION_STRING
                    + " (or legacy alias " + KEY_LEGACY_URI + ")");
        }
        if (!cs.startsWith("mongodb://") && !cs.startsWith("mongodb+srv://")) {
            throw new IllegalArgumentException(
                KEY_CONNECTION_STRING + " must start with mongodb:// or mongodb+srv://");
        }
        b.connectionString = cs;
        b.database = requireNonBlank(cfg.getString(KEY_DATABASE, "streamflow"), KEY_DATABASE);
        b.collection = requireNonBlank(cfg.getString(KEY_COLLECTION, "events"), KEY_COLLECTION);
        try {
            b.writeMode = MongoWriteMode.parse(cfg.getString(KEY_WRITE_MODE, "INSERT"));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(KEY_WRITE_MODE + " is invalid: "
                + cfg.getString(KEY_WRITE_MODE, null)
                + " — must be one of INSERT, REPLACE, UPSERT", e);
        }
        b.idField = cfg.getString(KEY_ID_FIELD).filter(s -> !s.isBlank()).orElse(null);
        if (b.idField != null && (b.idField.contains("$") || b.idField.contains("\u0000"))) {
            throw new IllegalArgumentException(
                KEY_ID_FIELD + " must not contain '$' or NUL characters");
        }
        // REPLACE / UPSERT need an id key to match documents on.
        if ((b.writeMode == MongoWriteMode.REPLACE || b.writeMode == MongoWriteMode.UPSERT)
                && b.idField == null) {
            throw new IllegalArgumentException(
                "mongodb.write.mode=" + b.writeMode + " requires " + KEY_ID_FIELD
                    + " — a REPLACE/UPSERT needs a key to match documents on");
        }

        // ── Write semantics ──────────────────────────────────────────────────
        b.writeConcern = cfg.getString(KEY_WRITE_CONCERN, "MAJORITY").toUpperCase(Locale.ROOT);
        validateWriteConcern(b.writeConcern);
        b.journal = cfg.getBoolean(KEY_JOURNAL, true);
        b.readConcern = cfg.getString(KEY_READ_CONCERN, "MAJORITY").toUpperCase(Locale.ROOT);
        validateReadConcern(b.readConcern);
        b.retryWrites = cfg.getBoolean(KEY_RETRY_WRITES, true);
        b.transactionsEnabled = cfg.getBoolean(KEY_TRANSACTIONS_ENABLED, false);

        // ── TLS + Auth ───────────────────────────────────────────────────────
        b.tls = cfg.getBoolean(KEY_TLS, false);
        b.tlsAllowInvalidHostnames = cfg.getBoolean(KEY_TLS_ALLOW_INVALID_HOSTS, false);
        b.tlsAllowInvalidCertificates = cfg.getBoolean(KEY_TLS_ALLOW_INVALID_CERTS, false);
        b.tlsCaFile = cfg.getString(KEY_TLS_CA_FILE).filter(s -> !s.isBlank()).orElse(null);
        b.tlsClientCertFile = cfg.getString(KEY_TLS_CLIENT_CERT_FILE).filter(s -> !s.isBlank()).orElse(null);
        b.tlsClientKeyFile = cfg.getString(KEY_TLS_CLIENT_KEY_FILE).filter(s -> !s.isBlank()).orElse(null);
        boolean hasCert = b.tlsClientCertFile != null;
        boolean hasKey = b.tlsClientKeyFile != null;
        if (hasCert != hasKey) {
            throw new IllegalArgumentException(
                KEY_TLS_CLIENT_CERT_FILE + " and " + KEY_TLS_CLIENT_KEY_FILE
                    + " must be set together (x.509 client auth requires both)");
        }
        b.authMechanism = cfg.getString(KEY_AUTH_MECHANISM).filter(s -> !s.isBlank()).orElse(null);
        if (b.authMechanism != null) {
            validateAuthMechanism(b.authMechanism);
        }

        // ── Pool ─────────────────────────────────────────────────────────────
        b.poolMax = positiveInt(cfg.getInt(KEY_POOL_MAX, 100), KEY_POOL_MAX);
        b.poolMin = nonNegativeInt(cfg.getInt(KEY_POOL_MIN, 0), KEY_POOL_MIN);
        if (b.poolMin > b.poolMax) {
            throw new IllegalArgumentException(
                KEY_POOL_MIN + " (" + b.poolMin + ") must be <= " + KEY_POOL_MAX
                    + " (" + b.poolMax + ")");
        }
        b.poolWaitQueueTimeoutMs = positiveInt(cfg.getInt(KEY_POOL_WAIT_QUEUE_TIMEOUT_MS, 30000),
            KEY_POOL_WAIT_QUEUE_TIMEOUT_MS);

        // ── Timeouts ─────────────────────────────────────────────────────────
        b.serverSelectionTimeoutMs = positiveInt(cfg.getInt(KEY_SERVER_SELECTION_TIMEOUT_MS, 30000),
            KEY_SERVER_SELECTION_TIMEOUT_MS);
        b.socketTimeoutMs = nonNegativeInt(cfg.getInt(KEY_SOCKET_TIMEOUT_MS, 0),
            KEY_SOCKET_TIMEOUT_MS);
        b.applicationName = cfg.getString(KEY_APP_NAME, "streamflow-connect");

        // ── Batch + retry ────────────────────────────────────────────────────
        b.batchSize = positiveInt(cfg.getInt(KEY_BATCH_SIZE, ConnectorConfig.DEFAULT_BATCH_SIZE), KEY_BATCH_SIZE);
        b.maxRetries = nonNegativeInt(cfg.getInt(KEY_MAX_RETRIES, ConnectorConfig.DEFAULT_MAX_RETRIES), KEY_MAX_RETRIES);
        b.retryInitialBackoffMs = positiveLong(
            cfg.getLong(KEY_RETRY_INITIAL_BACKOFF_MS, 200L), KEY_RETRY_INITIAL_BACKOFF_MS);
        b.retryMaxBackoffMs = positiveLong(
            cfg.getLong(KEY_RETRY_MAX_BACKOFF_MS, 30_000L), KEY_RETRY_MAX_BACKOFF_MS);
        if (b.retryMaxBackoffMs < b.retryInitialBackoffMs) {
            throw new IllegalArgumentException(
                KEY_RETRY_MAX_BACKOFF_MS + " must be >= " + KEY_RETRY_INITIAL_BACKOFF_MS);
        }
        b.orderedBulk = cfg.getBoolean(KEY_ORDERED_BULK, false);

        return b.build();
    }

    // ── Accessors ────────────────────────────────────────────────────────────
    public String connectionString() { return connectionString; }
    public String database() { return database; }
    public String collection() { return collection; }
    public MongoWriteMode writeMode() { return writeMode; }
    public Optional<String> idField() { return Optional.ofNullable(idField); }
    public String writeConcern() { return writeConcern; }
    public boolean journal() { return journal; }
    public String readConcern() { return readConcern; }
    public boolean retryWrites() { return retryWrites; }
    public boolean transactionsEnabled() { return transactionsEnabled; }
    public boolean tls() { return tls; }
    public boolean tlsAllowInvalidHostnames() { return tlsAllowInvalidHostnames; }
    public boolean tlsAllowInvalidCertificates() { return tlsAllowInvalidCertificates; }
    public Optional<String> tlsCaFile() { return Optional.ofNullable(tlsCaFile); }
    public Optional<String> tlsClientCertFile() { return Optional.ofNullable(tlsClientCertFile); }
    public Optional<String> tlsClientKeyFile() { return Optional.ofNullable(tlsClientKeyFile); }
    public Optional<String> authMechanism() { return Optional.ofNullable(authMechanism); }
    public int poolMax() { return poolMax; }
    public int poolMin() { return poolMin; }
    public int poolWaitQueueTimeoutMs() { return poolWaitQueueTimeoutMs; }
    public int serverSelectionTimeoutMs() { return serverSelectionTimeoutMs; }
    public int socketTimeoutMs() { return socketTimeoutMs; }
    public String applicationName() { return applicationName; }
    public int batchSize() { return batchSize; }
    public int maxRetries() { return maxRetries; }
    public Duration retryInitialBackoff() { return Duration.ofMillis(retryInitialBackoffMs); }
    public Duration retryMaxBackoff() { return Duration.ofMillis(retryMaxBackoffMs); }
    public boolean orderedBulk() { return orderedBulk; }

    @Override
    public String toString() {
        // Redact the connection string — it can contain a username:password@.
        return "MongoDbConnectorConfig{"
            + "connectionString=<redacted>"
            + ", database=" + database
            + ", collection=" + collection
            + ", writeMode=" + writeMode
            + ", idField=" + (idField == null ? "<none>" : idField)
            + ", writeConcern=" + writeConcern
            + ", journal=" + journal
            + ", readConcern=" + readConcern
            + ", retryWrites=" + retryWrites
            + ", transactionsEnabled=" + transactionsEnabled
            + ", tls=" + tls
            + ", tlsClientCert=" + (tlsClientCertFile == null ? "<none>" : "<redacted>")
            + ", authMechanism=" + (authMechanism == null ? "<default>" : "<redacted>")
            + ", poolMax=" + poolMax
            + ", poolMin=" + poolMin
            + ", batchSize=" + batchSize
            + ", maxRetries=" + maxRetries
            + ", orderedBulk=" + orderedBulk
            + "}";
    }

    // ── Validation helpers ───────────────────────────────────────────────────
    private static String requireNonBlank(String s, String key) {
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException(key + " must not be blank");
        }
        return s;
    }

    private static int positiveInt(int v, String key) {
        if (v <= 0) throw new IllegalArgumentException(key + " must be > 0, was " + v);
        return v;
    }

    private static int nonNegativeInt(int v, String key) {
        if (v < 0) throw new IllegalArgumentException(key + " must be >= 0, was " + v);
        return v;
    }

    private static long positiveLong(long v, String key) {
        if (v <= 0L) throw new IllegalArgumentException(key + " must be > 0, was " + v);
        return v;
    }

    private static void validateWriteConcern(String wc) {
        switch (wc) {
            case "ACKNOWLEDGED", "MAJORITY", "W1", "W2", "W3", "UNACKNOWLEDGED", "JOURNALED" -> { }
            default -> throw new IllegalArgumentException(KEY_WRITE_CONCERN
                + " must be one of ACKNOWLEDGED, MAJORITY, W1, W2, W3, UNACKNOWLEDGED, JOURNALED; was "
                + wc);
        }
    }

    private static void validateReadConcern(String rc) {
        switch (rc) {
            case "LOCAL", "MAJORITY", "AVAILABLE", "LINEARIZABLE", "SNAPSHOT" -> { }
            default -> throw new IllegalArgumentException(KEY_READ_CONCERN
                + " must be one of LOCAL, MAJORITY, AVAILABLE, LINEARIZABLE, SNAPSHOT; was "
                + rc);
        }
    }

    private static void validateAuthMechanism(String mech) {
        switch (mech.toUpperCase(Locale.ROOT)) {
            case "SCRAM-SHA-1", "SCRAM-SHA-256", "MONGODB-X509",
                 "MONGODB-AWS", "PLAIN", "GSSAPI", "MONGODB-OIDC" -> { }
            default -> throw new IllegalArgumentException(
                KEY_AUTH_MECHANISM + " is not a recognised mechanism: " + mech);
        }
    }

    /** Package‑private builder holding the defaults. */
    static final class Builder {
        String connectionString;
        String database = "streamflow";
        String collection = "events";
        MongoWriteMode writeMode = MongoWriteMode.INSERT;
        String idField;
        String writeConcern = "MAJORITY";
        boolean journal = true;
        String readConcern = "MAJORITY";
        boolean retryWrites = true;
        boolean transactionsEnabled = false;
        boolean tls = false;
        boolean tlsAllowInvalidHostnames = false;
        boolean tlsAllowInvalidCertificates = false;
        String tlsCaFile;
        String tlsClientCertFile;
        String tlsClientKeyFile;
        String authMechanism;
        int poolMax = 100;
        int poolMin = 0;
        int poolWaitQueueTimeoutMs = 30_000;
        int serverSelectionTimeoutMs = 30_000;
        int socketTimeoutMs = 0;
        String applicationName = "streamflow-connect";
        int batchSize = 500;
        int maxRetries = 5;
        long retryInitialBackoffMs = 200L;
        long retryMaxBackoffMs = 30_000L;
        boolean orderedBulk = false;

        MongoDbConnectorConfig build() {
            return new MongoDbConnectorConfig(this);
        }
    }
}
