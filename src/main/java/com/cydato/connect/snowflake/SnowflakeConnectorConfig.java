/*
 * Turns a flat key/value connector configuration into one immutable, typed Snowflake sink
 * configuration, and checks it before any instance can exist. Values reach the private constructor
 * by one of two routes: `from`, which reads keys with defaults and takes user, password and PEM
 * from environment variables when they are not given inline, or the fluent `Builder`, whose
 * setters only store values. Both routes end in `validate()`, which throws on the first rule
 * broken. A built instance then supplies accessors, a derived JDBC URL, quoted table, stage and
 * audit-table references, and a `toString` that hides secrets.
 */
package com.cydato.connect.snowflake;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.jdbc.SqlIdentifier;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Typed, validated configuration for the Snowflake sink connector.
 *
 * <p>All knobs are supplied flat through the generic
 * {@link ConnectorConfig} key/value map and re-read here into strongly-typed accessors.
 * Secrets can be supplied either inline or via environment variables; inline
 * values take precedence over environment variables when present.
 *
 * <h3>Configuration keys</h3>
 * <ul>
 *   <li>{@code snowflake.account} (required) — Snowflake account identifier,
 *       e.g. {@code xy12345.eu-west-1}</li>
 *   <li>{@code snowflake.region} (optional) — region when not embedded in the
 *       account identifier</li>
 *   <li>{@code snowflake.warehouse} (required)</li>
 *   <li>{@code snowflake.database} / {@code snowflake.schema} / {@code snowflake.role}</li>
 *   <li>{@code snowflake.table} (target table) / {@code snowflake.stage} (staging)</li>
 *   <li>{@code snowflake.auth.mode} — authentication mode, e.g. {@code KEY_PAIR} or {@code PASSWORD}</li>
 *   <li>{@code snowflake.user} (env fallback: {@code SNOWFLAKE_USER})</li>
 *   <li>{@code snowflake.password} (env fallback: {@code SNOWFLAKE_PASSWORD}) —
 *       required in PASSWORD mode</li>
 *   <li>{@code snowflake.private.key} (env fallback: {@code SNOWFLAKE_PRIVATE_KEY})
 *       or {@code snowflake.private.key.path} — one is required in KEY_PAIR mode</li>
 *   <li>{@code snowflake.private.key.passphrase} — passphrase for the private key</li>
 *   <li>{@code snowflake.write.mode} — write mode, e.g. {@code COPY}</li>
 *   <li>{@code snowflake.batch.size} (default 1000)</li>
 *   <li>{@code snowflake.max.retries} (default 5)</li>
 *   <li>{@code snowflake.retry.initial.backoff.ms} (default 200)</li>
 *   <li>{@code snowflake.retry.max.backoff.ms} (default 30000)</li>
 *   <li>{@code snowflake.login.timeout.seconds} (default 60)</li>
 *   <li>{@code snowflake.network.timeout.seconds} (default 60)</li>
 *   <li>{@code snowflake.query.timeout.seconds} (default 300)</li>
 *   <li>{@code snowflake.pool.max.size} (default 5)</li>
 *   <li>{@code snowflake.pool.min.size} (default 1)</li>
 *   <li>{@code snowflake.jdbc.url} — override full JDBC URL (advanced)</li>
 *   <li>{@code snowflake.stage.file.prefix} (default {@value #DEFAULT_FILE_PREFIX})</li>
 *   <li>{@code snowflake.stage.auto.create} (default true)</li>
 *   <li>{@code snowflake.audit.table} (optional) — audit table name; if unset,
 *       the audit table is disabled</li>
 * </ul>
 */
public final class SnowflakeConnectorConfig {

    // Config keys
    public static final String ACCOUNT = "snowflake.account";
    public static final String REGION = "snowflake.region";
    public static final String WAREHOUSE = "snowflake.warehouse";
    public static final String DATABASE = "snowflake.database";
    public static final String SCHEMA = "snowflake.schema";
    public static final String ROLE = "snowflake.role";
    public static final String TABLE = "snowflake.table";
    public static final String STAGE = "snowflake.stage";
    public static final String AUTH_MODE = "snowflake.auth.mode";
    public static final String USER = "snowflake.user";
    public static final String PASSWORD = "snowflake.password";
    public static final String PRIVATE_KEY_PEM = "snowflake.private.key";
    public static final String PRIVATE_KEY_PATH = "snowflake.private.key.path";
    public static final String PRIVATE_KEY_PASSPHRASE = "snowflake.private.key.passphrase";
    public static final String WRITE_MODE = "snowflake.write.mode";
    public static final String BATCH_SIZE = "snowflake.batch.size";
    public static final String MAX_RETRIES = "snowflake.max.retries";
    public static final String INITIAL_BACKOFF_MS = "snowflake.retry.initial.backoff.ms";
    public static final String MAX_BACKOFF_MS = "snowflake.retry.max.backoff.ms";
    public static final String LOGIN_TIMEOUT_SECONDS = "snowflake.login.timeout.seconds";
    public static final String NETWORK_TIMEOUT_SECONDS = "snowflake.network.timeout.seconds";
    public static final String QUERY_TIMEOUT_SECONDS = "snowflake.query.timeout.seconds";
    public static final String POOL_MAX_SIZE = "snowflake.pool.max.size";
    public static final String POOL_MIN_SIZE = "snowflake.pool.min.size";
    public static final String JDBC_URL_OVERRIDE = "snowflake.jdbc.url";
    public static final String STAGE_FILE_PREFIX = "snowflake.stage.file.prefix";
    public static final String STAGE_AUTO_CREATE = "snowflake.stage.auto.create";
    public static final String AUDIT_TABLE = "snowflake.audit.table";

    // Environment variable names
    static final String ENV_USER = "SNOWFLAKE_USER";
    /**
     * Only `from` reads these, through `resolveString`; values given through `Builder` setters
     * never fall back to the environment.
     */
    static final String ENV_PASSWORD = "SNOWFLAKE_PASSWORD";
    static final String ENV_PRIVATE_KEY = "SNOWFLAKE_PRIVATE_KEY";

    // Defaults
    public static final String DEFAULT_DATABASE = "STREAMFLOW";
    /**
     * Each default is used twice: as the fallback in `from` and as the starting value of the
     * matching `Builder` field. Changing one here changes both routes.
     */
    public static final String DEFAULT_SCHEMA = "PUBLIC";
    public static final String DEFAULT_TABLE = "EVENTS";
    public static final String DEFAULT_STAGE = "STREAMFLOW_STAGE";
    public static final String DEFAULT_FILE_PREFIX = "streamflow_";
    public static final int DEFAULT_BATCH_SIZE = 1000;
    public static final int DEFAULT_MAX_RETRIES = 5;
    public static final long DEFAULT_INITIAL_BACKOFF_MS = 200L;
    public static final long DEFAULT_MAX_BACKOFF_MS = 30_000L;
    public static final int DEFAULT_LOGIN_TIMEOUT = 60;
    public static final int DEFAULT_NETWORK_TIMEOUT = 60;
    public static final int DEFAULT_QUERY_TIMEOUT = 300;
    public static final int DEFAULT_POOL_MAX_SIZE = 5;
    public static final int DEFAULT_POOL_MIN_SIZE = 1;

    /**
     * All fields are final and are assigned only in the constructor, so a config cannot change
     * once `validate()` has passed.
     */
    private final String account;
    private final String region;
    private final String warehouse;
    private final String database;
    private final String schema;
    private final String role;
    private final String table;
    private final String stage;
    /**
     * Must be non-null when validation runs, because `validate()` switches on it and a switch on
     * null throws NullPointerException.
     */
    private final SnowflakeAuthMode authMode;
    private final String user;
    private final String password;
    private final String privateKeyPem;
    private final String privateKeyPath;
    private final String privateKeyPassphrase;
    private final SnowflakeWriteMode writeMode;
    private final int batchSize;
    private final int maxRetries;
    private final Duration initialBackoff;
    private final Duration maxBackoff;
    private final Duration loginTimeout;
    private final Duration networkTimeout;
    private final Duration queryTimeout;
    private final int poolMaxSize;
    private final int poolMinSize;
    private final String jdbcUrlOverride;
    private final String stageFilePrefix;
    private final boolean stageAutoCreate;
    private final String auditTable;

    /**
     * The builder is read but not kept, so setter calls made after `build()` do not change configs
     * already built.
     */
    private SnowflakeConnectorConfig(Builder b) {
        this.account = b.account;
        this.region = b.region;
        this.warehouse = b.warehouse;
        this.database = b.database;
        this.schema = b.schema;
        this.role = b.role;
        this.table = b.table;
        this.stage = b.stage;
        this.authMode = b.authMode;
        this.user = b.user;
        this.password = b.password;
        this.privateKeyPem = b.privateKeyPem;
        this.privateKeyPath = b.privateKeyPath;
        this.privateKeyPassphrase = b.privateKeyPassphrase;
        this.writeMode = b.writeMode;
        this.batchSize = b.batchSize;
        this.maxRetries = b.maxRetries;
        this.initialBackoff = b.initialBackoff;
        this.maxBackoff = b.maxBackoff;
        this.loginTimeout = b.loginTimeout;
        this.networkTimeout = b.networkTimeout;
        this.queryTimeout = b.queryTimeout;
        this.poolMaxSize = b.poolMaxSize;
        this.poolMinSize = b.poolMinSize;
        this.jdbcUrlOverride = b.jdbcUrlOverride;
        this.stageFilePrefix = b.stageFilePrefix;
        this.stageAutoCreate = b.stageAutoCreate;
        this.auditTable = b.auditTable;
        // Runs after every field is assigned, because several checks compare fields, such as pool
        // min against pool max and max backoff against initial backoff.
        validate();
    }

    /**
     * Builds a config from a flat {@link ConnectorConfig}.
     *
     * @throws IllegalArgumentException if required values are missing or invalid
     */
    public static SnowflakeConnectorConfig from(ConnectorConfig config) {
        Objects.requireNonNull(config, "config");
        Builder b = new Builder();
        // A null fallback marks a key as required or optional with no default. A missing account
        // or warehouse stays null here so that `validate()` can report it by key name.
        b.account = config.getString(ACCOUNT, null);
        b.region = config.getString(REGION, null);
        b.warehouse = config.getString(WAREHOUSE, null);
        b.database = config.getString(DATABASE, DEFAULT_DATABASE);
        b.schema = config.getString(SCHEMA, DEFAULT_SCHEMA);
        b.role = config.getString(ROLE, null);
        b.table = config.getString(TABLE, DEFAULT_TABLE);
        b.stage = config.getString(STAGE, DEFAULT_STAGE);
        // The builder starts from KEY_PAIR, but this route takes whatever
        // `SnowflakeAuthMode.parse` returns for the raw string, including when the key is absent.
        // The two routes can therefore differ for the same missing setting.
        b.authMode = SnowflakeAuthMode.parse(config.getString(AUTH_MODE, null));
        // Only user, password and inline PEM get an environment fallback. Key path and passphrase
        // are read from the map alone.
        b.user = resolveString(config.getString(USER, null), ENV_USER);
        b.password = resolveString(config.getString(PASSWORD, null), ENV_PASSWORD);
        b.privateKeyPem = resolveString(config.getString(PRIVATE_KEY_PEM, null), ENV_PRIVATE_KEY);
        b.privateKeyPath = config.getString(PRIVATE_KEY_PATH, null);
        b.privateKeyPassphrase = config.getString(PRIVATE_KEY_PASSPHRASE, null);
        b.writeMode = SnowflakeWriteMode.parse(config.getString(WRITE_MODE, null));
        b.batchSize = config.getInt(BATCH_SIZE, DEFAULT_BATCH_SIZE);
        b.maxRetries = config.getInt(MAX_RETRIES, DEFAULT_MAX_RETRIES);
        // Backoffs are read in milliseconds and timeouts in seconds. A backoff of 1500 becomes 1.5
        // s, and a login timeout of 90 becomes 90 s.
        b.initialBackoff = Duration.ofMillis(config.getLong(INITIAL_BACKOFF_MS, DEFAULT_INITIAL_BACKOFF_MS));
        b.maxBackoff = Duration.ofMillis(config.getLong(MAX_BACKOFF_MS, DEFAULT_MAX_BACKOFF_MS));
        b.loginTimeout = Duration.ofSeconds(config.getLong(LOGIN_TIMEOUT_SECONDS, DEFAULT_LOGIN_TIMEOUT));
        b.networkTimeout = Duration.ofSeconds(config.getLong(NETWORK_TIMEOUT_SECONDS, DEFAULT_NETWORK_TIMEOUT));
        b.queryTimeout = Duration.ofSeconds(config.getLong(QUERY_TIMEOUT_SECONDS, DEFAULT_QUERY_TIMEOUT));
        b.poolMaxSize = config.getInt(POOL_MAX_SIZE, DEFAULT_POOL_MAX_SIZE);
        b.poolMinSize = config.getInt(POOL_MIN_SIZE, DEFAULT_POOL_MIN_SIZE);
        b.jdbcUrlOverride = config.getString(JDBC_URL_OVERRIDE, null);
        b.stageFilePrefix = config.getString(STAGE_FILE_PREFIX, DEFAULT_FILE_PREFIX);
        b.stageAutoCreate = config.getBoolean(STAGE_AUTO_CREATE, true);
        b.auditTable = config.getString(AUDIT_TABLE, null);
        return new SnowflakeConnectorConfig(b);
    }

    /**
     * Blank counts as absent on both sides. Explicit "alice" wins over any environment value;
     * explicit "  " with SNOWFLAKE_USER=bob gives "bob"; if both are blank or unset the result is
     * null, which `validate()` then rejects for the user.
     */
    private static String resolveString(String explicit, String envVar) {
        if (explicit != null && !explicit.isBlank()) {
            return explicit;
        }
        // `System.getenv` returns null for an unset variable, and that null is passed on rather
        // than an empty string.
        String env = System.getenv(envVar);
        return env != null && !env.isBlank() ? env : null;
    }

    /**
     * Checks run in a fixed order (required strings, auth secrets, identifiers, then numeric
     * ranges), and only the first failure is reported as an IllegalArgumentException naming the
     * offending key.
     */
    private void validate() {
        if (account == null || account.isBlank()) {
            throw new IllegalArgumentException(ACCOUNT + " is required");
        }
        if (user == null || user.isBlank()) {
            throw new IllegalArgumentException(USER + " is required (or env " + ENV_USER + ")");
        }
        if (warehouse == null || warehouse.isBlank()) {
            throw new IllegalArgumentException(WAREHOUSE + " is required");
        }
        // The secret that is required depends on the mode. Null and blank values are treated
        // alike, matching `resolveString`.
        switch (authMode) {
            case PASSWORD -> {
                if (password == null || password.isBlank()) {
                    throw new IllegalArgumentException(PASSWORD + " is required when "
                            + AUTH_MODE + "=PASSWORD (or env " + ENV_PASSWORD + ")");
                }
            }
            // Either an inline PEM or a path is enough. If both are set, both are kept, and this
            // check does not choose between them.
            case KEY_PAIR -> {
                boolean hasInline = privateKeyPem != null && !privateKeyPem.isBlank();
                boolean hasPath = privateKeyPath != null && !privateKeyPath.isBlank();
                if (!hasInline && !hasPath) {
                    throw new IllegalArgumentException("Either " + PRIVATE_KEY_PEM + " (or env "
                            + ENV_PRIVATE_KEY + ") or " + PRIVATE_KEY_PATH
                            + " is required when " + AUTH_MODE + "=KEY_PAIR");
                }
            }
            // Any other mode needs no secret here, though the user and warehouse checks above
            // still apply.
            default -> {
            }
        }
        // Database, schema, table and stage always hold a value, from a default or a setter, so
        // they are always checked. The audit table is checked only when set, because blank means
        // the audit table is off.
        SqlIdentifier.validate(database);
        SqlIdentifier.validate(schema);
        SqlIdentifier.validate(table);
        SqlIdentifier.validate(stage);
        if (auditTable != null && !auditTable.isBlank()) {
            SqlIdentifier.validate(auditTable);
        }
        // A batch size of 0 or less is rejected, while zero retries is allowed and means a single
        // attempt policy decided elsewhere.
        if (batchSize <= 0) {
            throw new IllegalArgumentException(BATCH_SIZE + " must be > 0, got " + batchSize);
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException(MAX_RETRIES + " must be >= 0, got " + maxRetries);
        }
        // Zero is rejected as well as negative values, so the first backoff step always waits.
        if (initialBackoff.isNegative() || initialBackoff.isZero()) {
            throw new IllegalArgumentException(INITIAL_BACKOFF_MS + " must be > 0");
        }
        // Initial 500 ms with max 300 ms fails. The defaults of 200 ms and 30000 ms pass, and an
        // equal pair is allowed.
        if (maxBackoff.compareTo(initialBackoff) < 0) {
            throw new IllegalArgumentException(MAX_BACKOFF_MS + " must be >= "
                    + INITIAL_BACKOFF_MS);
        }
        if (poolMaxSize <= 0) {
            throw new IllegalArgumentException(POOL_MAX_SIZE + " must be > 0");
        }
        // With max 5, a min of 0 through 5 passes and 6 fails. Because this runs after the max
        // check, the max is known to be positive here.
        if (poolMinSize < 0 || poolMinSize > poolMaxSize) {
            throw new IllegalArgumentException(POOL_MIN_SIZE + " must be in [0, "
                    + POOL_MAX_SIZE + "]");
        }
    }

    /** Builds the JDBC URL, honoring {@link #JDBC_URL_OVERRIDE}. */
    public String buildJdbcUrl() {
        // A non-blank override is returned verbatim, ignoring account and region, and it is not
        // checked by `validate()`.
        if (jdbcUrlOverride != null && !jdbcUrlOverride.isBlank()) {
            return jdbcUrlOverride;
        }
        StringBuilder url = new StringBuilder("jdbc:snowflake://").append(account);
        if (region != null && !region.isBlank()) {
            url.append('.').append(region);
        }
        url.append(".snowflakecomputing.com/");
        return url.toString();
    }

    public String account() {
        return account;
    }

    /**
     * Fields that have no default and may stay unset are exposed as Optional. Required or
     * defaulted ones return the plain value.
     */
    public Optional<String> region() {
        return Optional.ofNullable(region);
    }

    public String warehouse() {
        return warehouse;
    }

    public String database() {
        return database;
    }

    public String schema() {
        return schema;
    }

    public Optional<String> role() {
        return Optional.ofNullable(role);
    }

    public String table() {
        return table;
    }

    public String stage() {
        return stage;
    }

    public SnowflakeAuthMode authMode() {
        return authMode;
    }

    public String user() {
        return user;
    }

    public String password() {
        return password;
    }

    /**
     * Unlike the key path, this returns the raw value, which is null when only a path was
     * configured.
     */
    public String privateKeyPem() {
        return privateKeyPem;
    }

    public Optional<String> privateKeyPath() {
        return Optional.ofNullable(privateKeyPath);
    }

    public Optional<String> privateKeyPassphrase() {
        return Optional.ofNullable(privateKeyPassphrase);
    }

    public SnowflakeWriteMode writeMode() {
        return writeMode;
    }

    public int batchSize() {
        return batchSize;
    }

    public int maxRetries() {
        return maxRetries;
    }

    public Duration initialBackoff() {
        return initialBackoff;
    }

    public Duration maxBackoff() {
        return maxBackoff;
    }

    public Duration loginTimeout() {
        return loginTimeout;
    }

    public Duration networkTimeout() {
        return networkTimeout;
    }

    public Duration queryTimeout() {
        return queryTimeout;
    }

    public int poolMaxSize() {
        return poolMaxSize;
    }

    public int poolMinSize() {
        return poolMinSize;
    }

    public String stageFilePrefix() {
        return stageFilePrefix;
    }

    public boolean stageAutoCreate() {
        return stageAutoCreate;
    }

    public Optional<String> auditTable() {
        return Optional.ofNullable(auditTable);
    }

    /** Fully-qualified, quoted {@code "db"."schema"."table"} reference. */
    public String qualifiedTable() {
        // Each of the three parts is quoted on its own by `SqlIdentifier.quote` and joined with
        // dots. All three parts passed `SqlIdentifier.validate` at construction.
        return SqlIdentifier.quote(database) + "."
                + SqlIdentifier.quote(schema) + "."
                + SqlIdentifier.quote(table);
    }

    /** Fully-qualified, quoted {@code @"db"."schema"."stage"} reference. */
    public String qualifiedStage() {
        // Uses the same database and schema as the target table, so the stage and table are always
        // addressed in the same schema.
        return "@" + SqlIdentifier.quote(database) + "."
                + SqlIdentifier.quote(schema) + "."
                + SqlIdentifier.quote(stage);
    }

    /** Fully-qualified, quoted audit-table reference, if enabled. */
    public Optional<String> qualifiedAuditTable() {
        // Blank is treated as disabled here too, matching the check in `validate()`.
        if (auditTable == null || auditTable.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(SqlIdentifier.quote(database) + "."
                + SqlIdentifier.quote(schema) + "."
                + SqlIdentifier.quote(auditTable));
    }

    /**
     * Returns a string with the password, private key and passphrase redacted,
     * safe for logs.
     */
    @Override
    public String toString() {
        // Password, PEM and passphrase go through `redact`; user and key path are printed as they
        // are. Timeouts, the JDBC override and the file prefix do not appear in this string.
        return "SnowflakeConnectorConfig{"
                + "account=" + account
                + ", region=" + region
                + ", warehouse=" + warehouse
                + ", database=" + database
                + ", schema=" + schema
                + ", role=" + role
                + ", table=" + table
                + ", stage=" + stage
                + ", authMode=" + authMode
                + ", user=" + user
                + ", password=" + redact(password)
                + ", privateKeyPem=" + redact(privateKeyPem)
                + ", privateKeyPath=" + ((privateKeyPath == null) ? "<unset>" : privateKeyPath)
                + ", privateKeyPassphrase=" + redact(privateKeyPassphrase)
                + ", writeMode=" + writeMode
                + ", batchSize=" + batchSize
                + ", maxRetries=" + maxRetries
                + ", initialBackoff=" + initialBackoff
                + ", maxBackoff=" + maxBackoff
                + ", poolMaxSize=" + poolMaxSize
                + ", poolMinSize=" + poolMinSize
                + ", stageAutoCreate=" + stageAutoCreate
                + ", auditTable=" + auditTable
                + "}";
    }

    /**
     * Tells absent apart from present without revealing content or length: null or blank gives
     * "<unset>", and any other value gives "<redacted>".
     */
    private static String redact(String secret) {
        return (secret == null || secret.isBlank()) ? "<unset>" : "<redacted>";
    }

    /** Fluent builder. */
    public static final class Builder {
        /**
         * Field starting values mirror the defaults `from` passes, so a builder that sets only the
         * required values gets the same numeric and name defaults as an empty key/value map.
         */
        private String account;
        private String region;
        private String warehouse;
        private String database = DEFAULT_DATABASE;
        private String schema = DEFAULT_SCHEMA;
        private String role;
        private String table = DEFAULT_TABLE;
        private String stage = DEFAULT_STAGE;
        /**
         * Defaulting to KEY_PAIR means a builder config also needs a PEM or a key path unless the
         * mode is changed.
         */
        private SnowflakeAuthMode authMode = SnowflakeAuthMode.KEY_PAIR;
        private String user;
        private String password;
        private String privateKeyPem;
        private String privateKeyPath;
        private String privateKeyPassphrase;
        private SnowflakeWriteMode writeMode = SnowflakeWriteMode.COPY;
        private int batchSize = DEFAULT_BATCH_SIZE;
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private Duration initialBackoff = Duration.ofMillis(DEFAULT_INITIAL_BACKOFF_MS);
        private Duration maxBackoff = Duration.ofMillis(DEFAULT_MAX_BACKOFF_MS);
        private Duration loginTimeout = Duration.ofSeconds(DEFAULT_LOGIN_TIMEOUT);
        private Duration networkTimeout = Duration.ofSeconds(DEFAULT_NETWORK_TIMEOUT);
        private Duration queryTimeout = Duration.ofSeconds(DEFAULT_QUERY_TIMEOUT);
        private int poolMaxSize = DEFAULT_POOL_MAX_SIZE;
        private int poolMinSize = DEFAULT_POOL_MIN_SIZE;
        private String jdbcUrlOverride;
        private String stageFilePrefix = DEFAULT_FILE_PREFIX;
        private boolean stageAutoCreate = true;
        private String auditTable;

        /**
         * Setters store values without checking them, so null or out-of-range values only fail
         * when `build()` runs `validate()`.
         */
        public Builder account(String v) { this.account = v; return this; }
        public Builder region(String v) { this.region = v; return this; }
        public Builder warehouse(String v) { this.warehouse = v; return this; }
        public Builder database(String v) { this.database = v; return this; }
        public Builder schema(String v) { this.schema = v; return this; }
        public Builder role(String v) { this.role = v; return this; }
        public Builder table(String v) { this.table = v; return this; }
        public Builder stage(String v) { this.stage = v; return this; }
        public Builder authMode(SnowflakeAuthMode v) { this.authMode = v; return this; }
        public Builder user(String v) { this.user = v; return this; }
        public Builder password(String v) { this.password = v; return this; }
        public Builder privateKeyPem(String v) { this.privateKeyPem = v; return this; }
        public Builder privateKeyPath(String v) { this.privateKeyPath = v; return this; }
        public Builder privateKeyPassphrase(String v) { this.privateKeyPassphrase = v; return this; }
        public Builder writeMode(SnowflakeWriteMode v) { this.writeMode = v; return this; }
        public Builder batchSize(int v) { this.batchSize = v; return this; }
        public Builder maxRetries(int v) { this.maxRetries = v; return this; }
        public Builder initialBackoff(Duration v) { this.initialBackoff = v; return this; }
        public Builder maxBackoff(Duration v) { this.maxBackoff = v; return this; }
        public Builder loginTimeout(Duration v) { this.loginTimeout = v; return this; }
        public Builder networkTimeout(Duration v) { this.networkTimeout = v; return this; }
        public Builder queryTimeout(Duration v) { this.queryTimeout = v; return this; }
        public Builder poolMaxSize(int v) { this.poolMaxSize = v; return this; }
        public Builder poolMinSize(int v) { this.poolMinSize = v; return this; }
        public Builder jdbcUrlOverride(String v) { this.jdbcUrlOverride = v; return this; }
        public Builder stageFilePrefix(String v) { this.stageFilePrefix = v; return this; }
        public Builder stageAutoCreate(boolean v) { this.stageAutoCreate = v; return this; }
        public Builder auditTable(String v) { this.auditTable = v; return this; }

        /**
         * Throws IllegalArgumentException on the same rules as `from`. A builder can be built more
         * than once, and each build copies its current values.
         */
        public SnowflakeConnectorConfig build() {
            return new SnowflakeConnectorConfig(this);
        }
    }

    /**
     * Equivalent to `new Builder()`. Unlike `from`, it reads neither the environment nor a
     * key/value map.
     */
    public static Builder builder() {
        return new Builder();
    }
}
