/*
 * Turns a generic ConnectorConfig into a fixed, validated set of settings for writing to a
 * Databricks SQL warehouse over JDBC, and derives the JDBC URL and quoted table names from them.
 * Values arrive either through from(), which reads each key with a default or an
 * environment-variable fallback, or through the public Builder. Both paths end in the private
 * constructor, which copies the builder's fields and runs validate() before the object can be
 * used. The checks run in a fixed order and the first failure throws, with the class's own checks
 * naming the offending key in an IllegalArgumentException. Accessors, buildJdbcUrl, the
 * qualified-name methods and a toString that hides secrets then only read the final fields.
 */
package com.cydato.connect.databricks;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.jdbc.SqlIdentifier;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Typed configuration for the Databricks sink.
 *
 * <p>Built from {@link ConnectorConfig} via {@link #from(ConnectorConfig)}.
 * All validation is fail-fast and surfaces a precise configuration key in
 * the error message.
 */
public final class DatabricksConnectorConfig {

    // -----------------------------------------------------------------
    //  Config keys
    // -----------------------------------------------------------------

    /** Workspace hostname. */
    public static final String HOST                = "databricks.host";
    /** SQL warehouse HTTP path, e.g. {@code /sql/1.0/warehouses/abc123}. */
    public static final String HTTP_PATH           = "databricks.http.path";
    /** Convenience alternative to {@link #HTTP_PATH} that accepts the warehouse id. */
    public static final String LEGACY_WAREHOUSE_ID = "databricks.warehouse.id";

    /**
     * Catalog, schema and table are each passed to SqlIdentifier.validate at construction and
     * later joined, quoted, by qualifiedTable(); they have defaults but no environment fallback.
     */
    public static final String CATALOG             = "databricks.catalog";
    public static final String SCHEMA              = "databricks.schema";
    public static final String TABLE               = "databricks.table";

    /**
     * Read through DatabricksAuthMode.parse, so a missing or blank value means OAUTH_M2M, case and
     * hyphens are ignored, and aliases map too, e.g. "token" becomes PAT and "basic" becomes
     * USER_PASSWORD; anything else throws IllegalArgumentException.
     */
    public static final String AUTH_MODE           = "databricks.auth.mode";
    /** Personal access token (used when auth mode is PAT). */
    public static final String PAT_TOKEN           = "databricks.token";
    /** Service principal application id + secret used for OAuth M2M. */
    public static final String OAUTH_CLIENT_ID     = "databricks.oauth.client.id";
    /**
     * All three credential pairs are read whatever the mode, but validate() only demands the pair
     * belonging to the selected auth mode.
     */
    public static final String OAUTH_CLIENT_SECRET = "databricks.oauth.client.secret";
    /** Username + password (used when auth mode is USER_PASSWORD). */
    public static final String USER                = "databricks.user";
    /**
     * The password, the token and the client secret are shown as "<redacted>" or "<unset>" by
     * toString(), never as their values.
     */
    public static final String PASSWORD            = "databricks.password";

    /**
     * Parsed by DatabricksWriteMode.parse; COPY and MERGE both require a staging location, and
     * MERGE also requires the merge key column.
     */
    public static final String WRITE_MODE          = "databricks.write.mode";
    /**
     * Required and checked as an SQL identifier in MERGE mode; in other modes it is still checked
     * whenever a non-blank value is given.
     */
    public static final String MERGE_KEY_COLUMN    = "databricks.merge.key.column";
    /**
     * Must not contain a single quote and must begin with one of the accepted schemes or with "/",
     * compared case-insensitively.
     */
    public static final String STAGING_LOCATION    = "databricks.staging.location";
    /**
     * Defaults to true when the key is absent.
     */
    public static final String STAGING_AUTO_CREATE = "databricks.staging.auto.create";
    public static final String STAGING_FILE_PREFIX = "databricks.staging.file.prefix";

    /**
     * Batch size must be above zero and max retries at least zero; zero retries is accepted.
     */
    public static final String BATCH_SIZE          = "databricks.batch.size";
    public static final String MAX_RETRIES         = "databricks.max.retries";
    /**
     * Both backoff keys are read as milliseconds; the initial value must be positive and the
     * maximum must not be smaller than it.
     */
    public static final String INITIAL_BACKOFF_MS  = "databricks.retry.initial.backoff.ms";
    public static final String MAX_BACKOFF_MS      = "databricks.retry.max.backoff.ms";

    /**
     * The three timeouts are read as whole seconds and turned into Durations; validate() applies
     * no range check to them.
     */
    public static final String LOGIN_TIMEOUT_SECONDS    = "databricks.login.timeout.seconds";
    public static final String NETWORK_TIMEOUT_SECONDS  = "databricks.network.timeout.seconds";
    public static final String QUERY_TIMEOUT_SECONDS    = "databricks.query.timeout.seconds";
    /**
     * Pool max must be positive and pool min must lie in [0, max], so max 5 with min 6 is rejected
     * while min 0 is accepted.
     */
    public static final String POOL_MAX_SIZE            = "databricks.pool.max.size";
    public static final String POOL_MIN_SIZE            = "databricks.pool.min.size";
    /**
     * When set and non-blank, buildJdbcUrl() returns this string unchanged instead of assembling
     * one from host, path, catalog and schema.
     */
    public static final String JDBC_URL_OVERRIDE        = "databricks.jdbc.url";

    /**
     * Optional; when non-blank it is checked as an identifier and qualified with the main table's
     * catalog and schema.
     */
    public static final String AUDIT_TABLE         = "databricks.audit.table";

    // Environment variable names — resolved as fallbacks when the config
    // omits the corresponding setting or leaves it blank.
    static final String ENV_HOST          = "DATABRICKS_HOST";
    /**
     * Only the host and the five credential settings have environment fallbacks; every other key
     * falls back to its default or to null.
     */
    static final String ENV_TOKEN         = "DATABRICKS_TOKEN";
    static final String ENV_CLIENT_ID     = "DATABRICKS_CLIENT_ID";
    static final String ENV_CLIENT_SECRET = "DATABRICKS_CLIENT_SECRET";
    static final String ENV_USER          = "DATABRICKS_USER";
    static final String ENV_PASSWORD      = "DATABRICKS_PASSWORD";

    // -----------------------------------------------------------------
    //  Defaults
    // -----------------------------------------------------------------

    public static final String DEFAULT_CATALOG           = "main";
    public static final String DEFAULT_SCHEMA            = "default";
    public static final String DEFAULT_TABLE             = "streamflow_events";
    public static final String DEFAULT_FILE_PREFIX       = "streamflow_";
    /**
     * The defaults below are also the Builder's initial field values, so both construction paths
     * start from the same numbers.
     */
    public static final int    DEFAULT_BATCH_SIZE        = 1000;
    public static final int    DEFAULT_MAX_RETRIES       = 5;
    /**
     * The default pair of 200 ms and 30 000 ms already satisfies the rule that the maximum backoff
     * is at least the initial one.
     */
    public static final long   DEFAULT_INITIAL_BACKOFF_MS = 200;
    public static final long   DEFAULT_MAX_BACKOFF_MS    = 30_000;
    /**
     * These timeout defaults are in seconds, unlike the backoff defaults above, which are in
     * milliseconds.
     */
    public static final int    DEFAULT_LOGIN_TIMEOUT     = 60;
    public static final int    DEFAULT_NETWORK_TIMEOUT   = 60;
    public static final int    DEFAULT_QUERY_TIMEOUT     = 300;
    /**
     * Defaults of 5 and 1 satisfy the pool rule 0 <= min <= max.
     */
    public static final int    DEFAULT_POOL_MAX_SIZE     = 5;
    public static final int    DEFAULT_POOL_MIN_SIZE     = 1;

    // -----------------------------------------------------------------
    //  Fields
    // -----------------------------------------------------------------

    private final String host;
    /**
     * Holds either the explicit HTTP path or one built from the legacy warehouse id; validate()
     * requires it to start with "/".
     */
    private final String httpPath;
    private final String catalog;
    private final String schema;
    private final String table;

    private final DatabricksAuthMode authMode;
    private final String personalAccessToken;
    private final String oauthClientId;
    private final String oauthClientSecret;
    private final String user;
    private final String password;

    /**
     * Selects which staging and merge-key requirements validate() applies.
     */
    private final DatabricksWriteMode writeMode;
    private final String mergeKeyColumn;

    /**
     * Null when not configured; it becomes mandatory only for COPY and MERGE.
     */
    private final String stagingLocation;
    private final boolean stagingAutoCreate;
    private final String stagingFilePrefix;

    private final int batchSize;
    private final int maxRetries;
    private final Duration initialBackoff;
    private final Duration maxBackoff;

    private final Duration loginTimeout;
    private final Duration networkTimeout;
    private final Duration queryTimeout;

    private final int poolMaxSize;
    private final int poolMinSize;

    /**
     * Kept out of toString() and checked by nothing in validate(); when present it replaces the
     * built URL entirely.
     */
    private final String jdbcUrlOverride;
    private final String auditTable;

    /**
     * Copies every builder field into a final field before validating, so later changes to the
     * same Builder do not reach this instance, and a failed check means no instance escapes.
     */
    private DatabricksConnectorConfig(Builder b) {
        this.host                = b.host;
        this.httpPath            = b.httpPath;
        this.catalog             = b.catalog;
        this.schema              = b.schema;
        this.table               = b.table;
        this.authMode            = b.authMode;
        this.personalAccessToken = b.personalAccessToken;
        this.oauthClientId       = b.oauthClientId;
        this.oauthClientSecret   = b.oauthClientSecret;
        this.user                = b.user;
        this.password            = b.password;
        this.writeMode           = b.writeMode;
        this.mergeKeyColumn      = b.mergeKeyColumn;
        this.stagingLocation     = b.stagingLocation;
        this.stagingAutoCreate   = b.stagingAutoCreate;
        this.stagingFilePrefix   = b.stagingFilePrefix;
        this.batchSize           = b.batchSize;
        this.maxRetries          = b.maxRetries;
        this.initialBackoff      = b.initialBackoff;
        this.maxBackoff          = b.maxBackoff;
        this.loginTimeout        = b.loginTimeout;
        this.networkTimeout      = b.networkTimeout;
        this.queryTimeout        = b.queryTimeout;
        this.poolMaxSize         = b.poolMaxSize;
        this.poolMinSize         = b.poolMinSize;
        this.jdbcUrlOverride     = b.jdbcUrlOverride;
        this.auditTable          = b.auditTable;
        validate();
    }

    /**
     * Build a typed config view from a {@link ConnectorConfig}.
     *
     * <p>Environment-variable fallbacks ({@code DATABRICKS_HOST} etc.)
     * are applied for the host and credentials when the corresponding
     * setting is missing or blank.
     */
    public static DatabricksConnectorConfig from(ConnectorConfig config) {
        // A null config throws NullPointerException with the message "config" before any key is
        // read.
        Objects.requireNonNull(config, "config");
        Builder b = new Builder();

        // The host comes from the config key, or from DATABRICKS_HOST when the key is missing or
        // blank; if both are absent it stays null and validate() rejects it.
        b.host    = resolveString(config.getString(HOST, null), ENV_HOST);
        // The explicit HTTP path wins; only when it is missing or blank is the legacy warehouse id
        // turned into a path.
        b.httpPath = resolveHttpPath(config);

        // Catalog, schema and table take the shown defaults when absent, giving main, default and
        // streamflow_events.
        b.catalog = config.getString(CATALOG, DEFAULT_CATALOG);
        b.schema  = config.getString(SCHEMA, DEFAULT_SCHEMA);
        b.table   = config.getString(TABLE, DEFAULT_TABLE);

        // A missing key reaches parse as null, which selects OAUTH_M2M.
        b.authMode = DatabricksAuthMode.parse(config.getString(AUTH_MODE, null));
        // Each credential is resolved the same way as the host, so a blank config value does not
        // hide a set environment variable.
        b.personalAccessToken = resolveString(config.getString(PAT_TOKEN, null), ENV_TOKEN);
        b.oauthClientId       = resolveString(config.getString(OAUTH_CLIENT_ID, null), ENV_CLIENT_ID);
        b.oauthClientSecret   = resolveString(config.getString(OAUTH_CLIENT_SECRET, null), ENV_CLIENT_SECRET);
        b.user                = resolveString(config.getString(USER, null), ENV_USER);
        b.password            = resolveString(config.getString(PASSWORD, null), ENV_PASSWORD);

        // Whatever parse yields here decides which of the staging and merge-key checks apply in
        // validate().
        b.writeMode      = DatabricksWriteMode.parse(config.getString(WRITE_MODE, null));
        b.mergeKeyColumn = config.getString(MERGE_KEY_COLUMN, null);

        b.stagingLocation   = config.getString(STAGING_LOCATION, null);
        b.stagingAutoCreate = config.getBoolean(STAGING_AUTO_CREATE, true);
        b.stagingFilePrefix = config.getString(STAGING_FILE_PREFIX, DEFAULT_FILE_PREFIX);

        b.batchSize      = config.getInt(BATCH_SIZE, DEFAULT_BATCH_SIZE);
        b.maxRetries     = config.getInt(MAX_RETRIES, DEFAULT_MAX_RETRIES);
        // Backoff values are read as milliseconds, so the default of 200 becomes a 200 ms
        // Duration.
        b.initialBackoff = Duration.ofMillis(config.getLong(INITIAL_BACKOFF_MS, DEFAULT_INITIAL_BACKOFF_MS));
        b.maxBackoff     = Duration.ofMillis(config.getLong(MAX_BACKOFF_MS, DEFAULT_MAX_BACKOFF_MS));

        // Timeouts are read as seconds, so 300 for the query timeout becomes five minutes.
        b.loginTimeout   = Duration.ofSeconds(config.getLong(LOGIN_TIMEOUT_SECONDS, DEFAULT_LOGIN_TIMEOUT));
        b.networkTimeout = Duration.ofSeconds(config.getLong(NETWORK_TIMEOUT_SECONDS, DEFAULT_NETWORK_TIMEOUT));
        b.queryTimeout   = Duration.ofSeconds(config.getLong(QUERY_TIMEOUT_SECONDS, DEFAULT_QUERY_TIMEOUT));

        b.poolMaxSize = config.getInt(POOL_MAX_SIZE, DEFAULT_POOL_MAX_SIZE);
        b.poolMinSize = config.getInt(POOL_MIN_SIZE, DEFAULT_POOL_MIN_SIZE);

        b.jdbcUrlOverride = config.getString(JDBC_URL_OVERRIDE, null);
        b.auditTable      = config.getString(AUDIT_TABLE, null);

        // Construction runs validate(), so this is where any configuration error surfaces to the
        // caller of from().
        return new DatabricksConnectorConfig(b);
    }

    /** Honor the legacy {@code databricks.warehouse.id} if {@code http.path} is missing. */
    private static String resolveHttpPath(ConnectorConfig config) {
        // A blank explicit path is treated like a missing one, so the legacy id can still supply
        // the value.
        String explicit = config.getString(HTTP_PATH, null);
        if (explicit != null && !explicit.isBlank()) {
            return explicit;
        }
        String legacyId = config.getString(LEGACY_WAREHOUSE_ID, null);
        if (legacyId != null && !legacyId.isBlank()) {
            // With warehouse id abc123 this yields /sql/1.0/warehouses/abc123, which passes the
            // leading-slash check in validate(); the id itself is neither trimmed nor checked.
            return "/sql/1.0/warehouses/" + legacyId;
        }
        // Null here makes validate() fail with the message naming both keys.
        return null;
    }

    /**
     * Returns the explicit value untrimmed when it has any non-blank character, otherwise the
     * environment variable's value, otherwise null; a blank environment value also becomes null.
     */
    private static String resolveString(String explicit, String envVar) {
        if (explicit != null && !explicit.isBlank()) {
            return explicit;
        }
        String env = System.getenv(envVar);
        // Turning a blank environment value into null lets validate() treat "unset" and "blank"
        // the same way.
        return (env == null || env.isBlank()) ? null : env;
    }

    // -----------------------------------------------------------------
    //  Validation
    // -----------------------------------------------------------------

    private void validate() {
        // Host and path are checked first, so a config missing both reports only the host.
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException(
                    "databricks.host is required (or env DATABRICKS_HOST)");
        }
        if (httpPath == null || httpPath.isBlank()) {
            throw new IllegalArgumentException(
                    "databricks.http.path is required (or legacy databricks.warehouse.id)");
        }
        // A path such as sql/1.0/warehouses/abc123 without the leading slash is rejected here
        // rather than producing a malformed URL later.
        if (!httpPath.startsWith("/")) {
            throw new IllegalArgumentException(
                    "databricks.http.path must start with '/' — got '" + httpPath + "'");
        }

        // Auth-mode-specific credentials.
        switch (authMode) {
            // Only the credentials of the selected mode are checked; extra credentials for the
            // other modes are kept but ignored.
            case OAUTH_M2M -> {
                if (oauthClientId == null || oauthClientId.isBlank()) {
                    throw new IllegalArgumentException(
                            "databricks.oauth.client.id is required when databricks.auth.mode="
                                    + "OAUTH_M2M (or env DATABRICKS_CLIENT_ID)");
                }
                if (oauthClientSecret == null || oauthClientSecret.isBlank()) {
                    throw new IllegalArgumentException(
                            "databricks.oauth.client.secret is required when databricks.auth.mode="
                                    + "OAUTH_M2M (or env DATABRICKS_CLIENT_SECRET)");
                }
            }
            // A blank token counts as missing, matching how resolveString already mapped blank
            // environment values to null.
            case PAT -> {
                if (personalAccessToken == null || personalAccessToken.isBlank()) {
                    throw new IllegalArgumentException(
                            "databricks.token is required when databricks.auth.mode=PAT "
                                    + "(or env DATABRICKS_TOKEN)");
                }
            }
            // User and password are checked in that order, so when both are absent the error names
            // the user.
            case USER_PASSWORD -> {
                if (user == null || user.isBlank()) {
                    throw new IllegalArgumentException(
                            "databricks.user is required when databricks.auth.mode=USER_PASSWORD "
                                    + "(or env DATABRICKS_USER)");
                }
                if (password == null || password.isBlank()) {
                    throw new IllegalArgumentException(
                            "databricks.password is required when databricks.auth.mode=USER_PASSWORD "
                                    + "(or env DATABRICKS_PASSWORD)");
                }
            }
            default -> { /* no-op */ }
        }

        // Identifiers — all validated once at config time.
        SqlIdentifier.validate(catalog);
        // Identifier checks run only after the auth checks pass, so a credential error is reported
        // before any naming error.
        SqlIdentifier.validate(schema);
        SqlIdentifier.validate(table);
        // Blank audit table names are skipped here and are also treated as absent by
        // qualifiedAuditTable().
        if (auditTable != null && !auditTable.isBlank()) {
            SqlIdentifier.validate(auditTable);
        }

        // Write-mode-specific requirements.
        if (writeMode == DatabricksWriteMode.MERGE) {
            // MERGE needs a key column; for example write mode MERGE with no merge key fails here
            // before the staging location is considered.
            if (mergeKeyColumn == null || mergeKeyColumn.isBlank()) {
                throw new IllegalArgumentException(
                        "databricks.merge.key.column is required when "
                                + "databricks.write.mode=MERGE");
            }
            // The key column must also pass the same identifier check as table names.
            SqlIdentifier.validate(mergeKeyColumn);
        } else if (mergeKeyColumn != null && !mergeKeyColumn.isBlank()) {
            // Validate even when not in MERGE mode.
            SqlIdentifier.validate(mergeKeyColumn);
        }
        // Both COPY and MERGE need a staging location; the error message includes the chosen mode.
        if ((writeMode == DatabricksWriteMode.COPY
                || writeMode == DatabricksWriteMode.MERGE)
                && (stagingLocation == null || stagingLocation.isBlank())) {
            throw new IllegalArgumentException(
                    "databricks.staging.location is required when "
                            + "databricks.write.mode=" + writeMode + " "
                            + "(e.g. dbfs:/Volumes/main/default/stage or s3://bucket/path)");
        }
        // Any non-blank staging location is checked for its form, even in modes that do not
        // require one.
        if (stagingLocation != null && !stagingLocation.isBlank()) {
            validateStagingLocation(stagingLocation);
        }

        // Numeric ranges.
        if (batchSize <= 0) {
            throw new IllegalArgumentException(
                    "databricks.batch.size must be > 0, got " + batchSize);
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException(
                    "databricks.max.retries must be >= 0, got " + maxRetries);
        }
        // Zero is rejected as well as negative values, so the initial backoff is at least 1 ms
        // after conversion.
        if (initialBackoff.isNegative() || initialBackoff.isZero()) {
            throw new IllegalArgumentException(
                    "databricks.retry.initial.backoff.ms must be > 0");
        }
        // For example initial 200 ms with max 100 ms fails here, while equal values are allowed.
        if (maxBackoff.compareTo(initialBackoff) < 0) {
            throw new IllegalArgumentException(
                    "databricks.retry.max.backoff.ms must be >= "
                            + "databricks.retry.initial.backoff.ms");
        }
        // The pool maximum is checked before the minimum so the range test below compares against
        // a positive bound.
        if (poolMaxSize <= 0) {
            throw new IllegalArgumentException("databricks.pool.max.size must be > 0");
        }
        // Pool min 0 is allowed; min greater than max fails, e.g. max 5 with min 6.
        if (poolMinSize < 0 || poolMinSize > poolMaxSize) {
            throw new IllegalArgumentException(
                    "databricks.pool.min.size must be in [0, databricks.pool.max.size]");
        }
    }

    /**
     * Checks quotes before schemes, so a location containing a single quote fails with the quote
     * message whatever its scheme.
     */
    private static void validateStagingLocation(String loc) {
        // Reject single quotes and schemes Databricks does not understand.
        if (loc.indexOf('\'') >= 0) {
            throw new IllegalArgumentException(
                    "databricks.staging.location must not contain single quotes — got '" + loc + "'");
        }
        String lower = loc.toLowerCase();
        // Each scheme is matched with its colon, so s3a: and abfss: need their own entries rather
        // than being covered by s3: and abfs:; a leading "/" accepts a plain absolute path.
        boolean ok = lower.startsWith("dbfs:")
                || lower.startsWith("s3:")
                || lower.startsWith("s3a:")
                || lower.startsWith("abfss:")
                || lower.startsWith("abfs:")
                || lower.startsWith("gs:")
                || lower.startsWith("file:")
                || lower.startsWith("/");
        if (!ok) {
            throw new IllegalArgumentException(
                    "databricks.staging.location must use a scheme Databricks understands "
                            + "(dbfs:, s3:, s3a:, abfss:, abfs:, gs:, file:) — got '" + loc + "'");
        }
    }

    // -----------------------------------------------------------------
    //  Helpers
    // -----------------------------------------------------------------

    /**
     * Build a {@code jdbc:databricks://host:443;...} URL from the non-auth
     * bits of this configuration, or return the configured override URL.
     */
    public String buildJdbcUrl() {
        // A non-blank override is returned as is, so host, path, catalog and schema play no part
        // in the URL then.
        if (jdbcUrlOverride != null && !jdbcUrlOverride.isBlank()) {
            return jdbcUrlOverride;
        }
        StringBuilder url = new StringBuilder();
        // Port 443 and SSL=1 are fixed; with default catalog and schema the result ends in
        // ;SSL=1;ConnCatalog=main;ConnSchema=default, and no credentials are placed in the URL.
        url.append("jdbc:databricks://").append(host).append(":443")
           .append(";HttpPath=").append(httpPath)
           .append(";SSL=1")
           .append(";ConnCatalog=").append(catalog)
           .append(";ConnSchema=").append(schema);
        return url.toString();
    }

    // -----------------------------------------------------------------
    //  Accessors
    // -----------------------------------------------------------------

    public String     host()                 { return host; }
    public String     httpPath()             { return httpPath; }
    public String     catalog()              { return catalog; }
    public String     schema()               { return schema; }
    public String     table()                { return table; }
    public DatabricksAuthMode authMode()     { return authMode; }
    public String personalAccessToken()      { return personalAccessToken; }
    public String oauthClientId()            { return oauthClientId; }
    public String oauthClientSecret()        { return oauthClientSecret; }
    public String     user()                 { return user; }
    public String     password()             { return password; }
    public DatabricksWriteMode writeMode()   { return writeMode; }
    /**
     * Only null maps to an empty Optional; a blank value set through the Builder is returned
     * present.
     */
    public Optional<String> mergeKeyColumn()    { return Optional.ofNullable(mergeKeyColumn); }
    public Optional<String> stagingLocation()   { return Optional.ofNullable(stagingLocation); }
    public boolean    stagingAutoCreate()    { return stagingAutoCreate; }
    public String     stagingFilePrefix()    { return stagingFilePrefix; }
    public int        batchSize()            { return batchSize; }
    public int        maxRetries()           { return maxRetries; }
    public Duration   initialBackoff()       { return initialBackoff; }
    public Duration   maxBackoff()           { return maxBackoff; }
    public Duration   loginTimeout()         { return loginTimeout; }
    public Duration   networkTimeout()       { return networkTimeout; }
    public Duration   queryTimeout()         { return queryTimeout; }
    public int        poolMaxSize()          { return poolMaxSize; }
    public int        poolMinSize()          { return poolMinSize; }
    /**
     * Returns the raw audit table name; qualifiedAuditTable() gives the quoted, fully qualified
     * form.
     */
    public Optional<String> auditTable()        { return Optional.ofNullable(auditTable); }

    /** Returns the fully-qualified table name, quoted. */
    public String qualifiedTable() {
        // Each of the three parts is quoted separately by SqlIdentifier.quote and joined with
        // dots, giving catalog.schema.table in quoted form.
        return SqlIdentifier.quote(catalog) + "."
                + SqlIdentifier.quote(schema) + "."
                + SqlIdentifier.quote(table);
    }

    /** Returns the fully-qualified audit table name, quoted, or empty. */
    public Optional<String> qualifiedAuditTable() {
        // Null and blank both give an empty Optional here, unlike auditTable(), which returns a
        // blank value as present.
        if (auditTable == null || auditTable.isBlank()) {
            return Optional.empty();
        }
        // The audit table is placed in the same catalog and schema as the main table; there is no
        // separate setting for them.
        return Optional.of(SqlIdentifier.quote(catalog) + "."
                + SqlIdentifier.quote(schema) + "."
                + SqlIdentifier.quote(auditTable));
    }

    /**
     * Credentials go through redact(), while identifiers and locations print as is, with "<unset>"
     * standing for null on a few of them.
     */
    @Override
    public String toString() {
        // Redacts the token, client secret and password.
        return "DatabricksConnectorConfig{"
                + "host=" + host
                + ", httpPath=" + httpPath
                + ", catalog=" + catalog
                + ", schema=" + schema
                + ", table=" + table
                + ", authMode=" + authMode
                + ", personalAccessToken=" + redact(personalAccessToken)
                + ", oauthClientId=" + (oauthClientId == null ? "<unset>" : oauthClientId)
                + ", oauthClientSecret=" + redact(oauthClientSecret)
                + ", user=" + (user == null ? "<unset>" : user)
                + ", password=" + redact(password)
                + ", writeMode=" + writeMode
                + ", mergeKeyColumn=" + (mergeKeyColumn == null ? "<unset>" : mergeKeyColumn)
                + ", stagingLocation=" + (stagingLocation == null ? "<unset>" : stagingLocation)
                + ", stagingAutoCreate=" + stagingAutoCreate
                + ", batchSize=" + batchSize
                + ", maxRetries=" + maxRetries
                + ", initialBackoff=" + initialBackoff
                + ", maxBackoff=" + maxBackoff
                + ", poolMaxSize=" + poolMaxSize
                + ", poolMinSize=" + poolMinSize
                + ", auditTable=" + auditTable
                + '}';
    }

    /**
     * Shows only whether a secret was supplied: null or blank gives "<unset>", anything else gives
     * "<redacted>".
     */
    private static String redact(String secret) {
        return (secret == null || secret.isBlank()) ? "<unset>" : "<redacted>";
    }

    // -----------------------------------------------------------------
    //  Builder
    // -----------------------------------------------------------------

    public static final class Builder {
        /**
         * Host and HTTP path have no default, so build() fails unless both are set.
         */
        private String host;
        private String httpPath;
        private String catalog = DEFAULT_CATALOG;
        private String schema  = DEFAULT_SCHEMA;
        private String table   = DEFAULT_TABLE;

        /**
         * With the default OAUTH_M2M mode, build() also needs a client id and secret unless
         * another mode is set.
         */
        private DatabricksAuthMode authMode = DatabricksAuthMode.OAUTH_M2M;
        private String personalAccessToken;
        private String oauthClientId;
        private String oauthClientSecret;
        private String user;
        private String password;

        /**
         * With the default COPY mode a staging location is required, so the minimal Builder call
         * sets host, httpPath, the OAuth pair and stagingLocation.
         */
        private DatabricksWriteMode writeMode = DatabricksWriteMode.COPY;
        private String mergeKeyColumn;

        private String stagingLocation;
        private boolean stagingAutoCreate = true;
        private String stagingFilePrefix  = DEFAULT_FILE_PREFIX;

        private int batchSize      = DEFAULT_BATCH_SIZE;
        private int maxRetries     = DEFAULT_MAX_RETRIES;
        private Duration initialBackoff = Duration.ofMillis(DEFAULT_INITIAL_BACKOFF_MS);
        private Duration maxBackoff     = Duration.ofMillis(DEFAULT_MAX_BACKOFF_MS);

        private Duration loginTimeout   = Duration.ofSeconds(DEFAULT_LOGIN_TIMEOUT);
        private Duration networkTimeout = Duration.ofSeconds(DEFAULT_NETWORK_TIMEOUT);
        private Duration queryTimeout   = Duration.ofSeconds(DEFAULT_QUERY_TIMEOUT);

        private int poolMaxSize = DEFAULT_POOL_MAX_SIZE;
        private int poolMinSize = DEFAULT_POOL_MIN_SIZE;

        private String jdbcUrlOverride;
        private String auditTable;

        /**
         * Setters store values without checking them; null or out-of-range values are only caught
         * when build() runs validate().
         */
        public Builder host(String v)            { this.host = v;                return this; }
        public Builder httpPath(String v)         { this.httpPath = v;            return this; }
        public Builder catalog(String v)          { this.catalog = v;             return this; }
        public Builder schema(String v)           { this.schema = v;              return this; }
        public Builder table(String v)            { this.table = v;               return this; }
        public Builder authMode(DatabricksAuthMode v)             { this.authMode = v;             return this; }
        public Builder personalAccessToken(String v) { this.personalAccessToken = v;            return this; }
        public Builder oauthClientId(String v)       { this.oauthClientId = v;                  return this; }
        public Builder oauthClientSecret(String v)   { this.oauthClientSecret = v;              return this; }
        public Builder user(String v)              { this.user = v;           return this; }
        public Builder password(String v)          { this.password = v;       return this; }
        public Builder writeMode(DatabricksWriteMode v)       { this.writeMode = v;            return this; }
        public Builder mergeKeyColumn(String v)    { this.mergeKeyColumn = v; return this; }
        public Builder stagingLocation(String v)  { this.stagingLocation = v;     return this; }
        public Builder stagingAutoCreate(boolean v) { this.stagingAutoCreate = v; return this; }
        public Builder stagingFilePrefix(String v) { this.stagingFilePrefix = v;  return this; }
        public Builder batchSize(int v)           { this.batchSize = v;           return this; }
        public Builder maxRetries(int v)          { this.maxRetries = v;          return this; }
        public Builder initialBackoff(Duration v) { this.initialBackoff = v;      return this; }
        public Builder maxBackoff(Duration v)     { this.maxBackoff = v;          return this; }
        public Builder loginTimeout(Duration v)   { this.loginTimeout = v;        return this; }
        public Builder networkTimeout(Duration v) { this.networkTimeout = v;      return this; }
        public Builder queryTimeout(Duration v)   { this.queryTimeout = v;        return this; }
        public Builder poolMaxSize(int v)         { this.poolMaxSize = v;         return this; }
        public Builder poolMinSize(int v)         { this.poolMinSize = v;         return this; }
        public Builder jdbcUrlOverride(String v)  { this.jdbcUrlOverride = v;     return this; }
        public Builder auditTable(String v)       { this.auditTable = v;          return this; }

        /**
         * Each call creates a new validated instance from the current Builder state, so the same
         * Builder can be reused after further changes.
         */
        public DatabricksConnectorConfig build() {
            return new DatabricksConnectorConfig(this);
        }
    }

    /**
     * Gives a Builder whose fields start at the same defaults from() uses, without reading any
     * environment variables.
     */
    public static Builder builder() {
        return new Builder();
    }
}
