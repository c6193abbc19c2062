package com.cydato.connect.cdc;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Configuration for the CDC connector.
 *
 * <p>Supports PostgreSQL, MySQL, and H2 databases.
 *
 * <h2>Extended configuration keys</h2>
 *
 * <ul>
 *   <li>{@code cdc.mode} — {@code incrementing | timestamp | hybrid}.
 *       Backward-compat: if the key is absent the connector infers a mode from the legacy
 *       {@code cdc.incremental.column} key (see {@link #from(Map)}).</li>
 *   <li>{@code cdc.incremental.column} — strictly-monotonic row identifier column
 *       (e.g. a bigserial primary key). Required for {@code incrementing} and
 *       {@code hybrid} modes.</li>
 *   <li>{@code cdc.timestamp.column} — timestamp column used for {@code timestamp} and
 *       {@code hybrid} modes. Defaults to {@code cdc.incremental.column} for backward
 *       compatibility.</li>
 *   <li>{@code cdc.snapshot.enabled} — when {@code true}, the first poll emits a full table
 *       snapshot before resuming CDC from the snapshot watermark. Default {@code true};
 *       also accepts the legacy {@code cdc.snapshot.mode} key
 *       ({@code never} → {@code false}, anything else → {@code true}).</li>
 *   <li>{@code cdc.state.dir} — local directory for the cursor state store. Default
 *       {@code <pulse.data.dir>/cdc-state} (or {@code <user.home>/.pulse/cdc-state} if the
 *       {@code pulse.data.dir} system property is unset).</li>
 *   <li>{@code cdc.poll.interval.ms} — main-loop poll interval in ms. Default {@code 1000}.</li>
 *   <li>{@code cdc.chunk.size} — rows per database round-trip. Default {@code 1000}.</li>
 *   <li>{@code cdc.query.timeout.s} — per-query timeout in seconds. Default {@code 30}.</li>
 *   <li>{@code cdc.retry.max.attempts} — max retry attempts after a transient failure.
 *       Default {@code 0}.</li>
 *   <li>{@code cdc.retry.initial.backoff.ms} — first retry sleep. Default {@code 250}.</li>
 *   <li>{@code cdc.retry.max.backoff.ms} — cap on exponential backoff. Default {@code 60000}.</li>
 *   <li>{@code cdc.delete.detection} — delete detection flag. Default {@code false}.</li>
 *   <li>{@code cdc.pool.size} — DB connection-pool size. Default {@code 4}.</li>
 * </ul>
 *
 * <p>{@code cdc.database.password} is used when non-blank; otherwise the password is read
 * from the env var {@value #PASSWORD_ENV_VAR}.
 */
public record CdcConnectorConfig(
    String connectorName,
    String databaseType,
    String hostname,
    int port,
    String databaseName,
    String username,
    String password,
    String serverName,
    List<String> tables,
    String topicPrefix,
    CdcMode mode,
    String incrementalColumn,      // used by INCREMENTING and HYBRID modes
    String timestampColumn,        // used by TIMESTAMP and HYBRID modes
    boolean snapshotEnabled,
    long pollIntervalMs,
    int chunkSize,
    int fetchSize,
    int poolSize,
    int queryTimeoutSeconds,
    int retryMaxAttempts,
    long retryInitialBackoffMs,
    long retryMaxBackoffMs,
    boolean deleteDetection,
    Path stateDir
) {
    /** Env var used as the password when {@code cdc.database.password} is blank or absent. */
    public static final String PASSWORD_ENV_VAR = "CDC_DB_PASSWORD";

    /** Compact constructor — validates the settings and defensively copies {@code tables}
     *  into an immutable list so external mutation after construction cannot affect the config. */
    public CdcConnectorConfig {
        // Null checks run first so the checks below can dereference these fields. username,
        // password, serverName, topicPrefix and the column names are not null-checked here.
        Objects.requireNonNull(connectorName, "connectorName");
        Objects.requireNonNull(databaseType, "databaseType");
        Objects.requireNonNull(hostname, "hostname");
        Objects.requireNonNull(databaseName, "databaseName");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(stateDir, "stateDir");
        // Only the connector name must be non-blank; an empty databaseName or hostname passes.
        if (connectorName.isBlank()) throw new IllegalArgumentException("cdc.connector.name must not be blank");
        // port must be a valid TCP port so JDBC URL construction never produces a
        // plausible-looking but wrong URL.
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("cdc.database.port out of range: " + port);
        }
        // Each of these must be at least 1; zero or negative values fail here rather than at first
        // use.
        if (pollIntervalMs < 1) throw new IllegalArgumentException("cdc.poll.interval.ms must be >= 1");
        if (chunkSize < 1) throw new IllegalArgumentException("cdc.chunk.size must be >= 1");
        if (fetchSize < 1) throw new IllegalArgumentException("cdc.fetch.size must be >= 1");
        if (poolSize < 1) throw new IllegalArgumentException("cdc.pool.size must be >= 1");
        // Zero passes this check; only negative timeouts are rejected.
        if (queryTimeoutSeconds < 0) throw new IllegalArgumentException("cdc.query.timeout.s must be >= 0");
        // Both backoffs must be positive and the cap at least the first sleep. initial=250,
        // max=100 is rejected; initial=max=250 is accepted.
        if (retryInitialBackoffMs <= 0 || retryMaxBackoffMs < retryInitialBackoffMs) {
            throw new IllegalArgumentException("cdc.retry.* backoffs invalid: initial=" + retryInitialBackoffMs + "ms max=" + retryMaxBackoffMs + "ms");
        }
        // Per-mode column requirements — fail fast at config parse rather than at first poll.
        if ((mode == CdcMode.INCREMENTING || mode == CdcMode.HYBRID)
                && (incrementalColumn == null || incrementalColumn.isBlank())) {
            throw new IllegalArgumentException("cdc.incremental.column is required for mode=" + mode);
        }
        if ((mode == CdcMode.TIMESTAMP || mode == CdcMode.HYBRID)
                && (timestampColumn == null || timestampColumn.isBlank())) {
            throw new IllegalArgumentException("cdc.timestamp.column is required for mode=" + mode);
        }
        // Defensive copy; a null list becomes empty.
        tables = tables == null ? List.of() : List.copyOf(tables);
    }

    /**
     * Parse configuration from connector properties map.
     *
     * <p>Backward-compatibility:
     * <ul>
     *   <li>If {@code cdc.mode} is absent, the mode is inferred: {@code timestamp} when
     *       {@code cdc.timestamp.column} is set or {@code cdc.incremental.column} is
     *       {@code updated_at} (or absent), otherwise {@code incrementing}.</li>
     *   <li>If {@code cdc.snapshot.enabled} is absent, the legacy {@code cdc.snapshot.mode}
     *       value {@code never} maps to {@code false}; any other value to {@code true}.</li>
     * </ul>
     */
    public static CdcConnectorConfig from(Map<String, String> props) {
        // Numeric keys go through Integer.parseInt or Long.parseLong, so a non-numeric value
        // throws NumberFormatException before the constructor checks run.
        Objects.requireNonNull(props, "props");
        // Legacy snapshot.mode → snapshot.enabled translation.
        String legacySnapshotMode = props.getOrDefault("cdc.snapshot.mode", "initial");
        // A non-blank cdc.snapshot.enabled wins. Otherwise only the legacy value never, in any
        // case, disables the snapshot, and an absent legacy key defaults to initial, which means
        // enabled.
        boolean snapshotEnabled = parseBoolean(
                props.get("cdc.snapshot.enabled"),
                !"never".equalsIgnoreCase(legacySnapshotMode)
        );

        // Password precedence: config value if non-blank, else env var, else "".
        String passwordProp = props.get("cdc.database.password");
        // A whitespace-only property counts as unset, so the env var is read. If that is also
        // unset, the password is the empty string.
        String resolvedPassword = (passwordProp != null && !passwordProp.isBlank())
                ? passwordProp
                : envOrEmpty(PASSWORD_ENV_VAR);

        // Mode parsing with legacy fallback for records without cdc.mode set.
        CdcMode mode = CdcMode.parse(props.getOrDefault("cdc.mode", inferLegacyMode(props)));

        // The default is computed even when cdc.state.dir is set, because getOrDefault evaluates
        // its argument. It only reads system properties.
        String stateDirProp = props.getOrDefault("cdc.state.dir", defaultStateDir());

        // The incremental column defaults to id. The timestamp column falls back to
        // cdc.incremental.column and only then to updated_at, so with just
        // cdc.incremental.column=seq both columns are seq. Constructor validation runs on these
        // resolved values.
        return new CdcConnectorConfig(
                props.getOrDefault("cdc.connector.name", "cdc-connector"),
                props.getOrDefault("cdc.database.type", "postgresql"),
                props.getOrDefault("cdc.database.hostname", "localhost"),
                Integer.parseInt(props.getOrDefault("cdc.database.port", "5432")),
                props.getOrDefault("cdc.database.name", ""),
                props.getOrDefault("cdc.database.user", ""),
                resolvedPassword,
                props.getOrDefault("cdc.database.server.name", "dbserver1"),
                parseTables(props.getOrDefault("cdc.tables", "")),
                props.getOrDefault("cdc.topic.prefix", "cdc"),
                mode,
                props.getOrDefault("cdc.incremental.column", "id"),
                props.getOrDefault("cdc.timestamp.column",
                        props.getOrDefault("cdc.incremental.column", "updated_at")),
                snapshotEnabled,
                Long.parseLong(props.getOrDefault("cdc.poll.interval.ms", "1000")),
                Integer.parseInt(props.getOrDefault("cdc.chunk.size", "1000")),
                Integer.parseInt(props.getOrDefault("cdc.fetch.size", "1000")),
                Integer.parseInt(props.getOrDefault("cdc.pool.size", "4")),
                Integer.parseInt(props.getOrDefault("cdc.query.timeout.s", "30")),
                Integer.parseInt(props.getOrDefault("cdc.retry.max.attempts", "0")),
                Long.parseLong(props.getOrDefault("cdc.retry.initial.backoff.ms", "250")),
                Long.parseLong(props.getOrDefault("cdc.retry.max.backoff.ms", "60000")),
                parseBoolean(props.get("cdc.delete.detection"), false),
                Paths.get(stateDirProp)
        );
    }

    /**
     * Supplies the token used when cdc.mode is absent. An explicitly blank cdc.mode reaches
     * CdcMode.parse and yields HYBRID. No column keys gives timestamp. cdc.incremental.column=id
     * alone gives incrementing. Any cdc.timestamp.column key, even an empty one, gives timestamp.
     */
    private static String inferLegacyMode(Map<String, String> props) {
        // A timestamp column, or cdc.incremental.column = "updated_at" (the default when
        // absent), means TIMESTAMP mode; otherwise INCREMENTING.
        if (props.containsKey("cdc.mode")) return props.get("cdc.mode");
        boolean hasTs = props.containsKey("cdc.timestamp.column")
                || "updated_at".equalsIgnoreCase(props.getOrDefault("cdc.incremental.column", "updated_at"));
        return hasTs ? "timestamp" : "incrementing";
    }

    /**
     * pulse.data.dir wins when non-blank. Otherwise the path is under user.home, or under the
     * working directory when user.home is unset.
     */
    private static String defaultStateDir() {
        String pulseHome = System.getProperty("pulse.data.dir");
        if (pulseHome != null && !pulseHome.isBlank()) {
            return Paths.get(pulseHome, "cdc-state").toString();
        }
        return Paths.get(System.getProperty("user.home", "."), ".pulse", "cdc-state").toString();
    }

    private static String envOrEmpty(String name) {
        String v = System.getenv(name);
        return v != null ? v : "";
    }

    /**
     * Blank counts as missing. Any other value is true only if it equals true ignoring case, so
     * yes or 1 parse as false.
     */
    private static boolean parseBoolean(String v, boolean defaultValue) {
        if (v == null || v.isBlank()) return defaultValue;
        return Boolean.parseBoolean(v.trim());
    }

    /**
     * Splits on commas and drops empty entries: "a, ,b," gives [a, b]. Order and duplicates are
     * kept.
     */
    private static List<String> parseTables(String value) {
        if (value == null || value.isBlank()) return List.of();
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /**
     * Build the JDBC connection URL for the configured database type.
     *
     * <p>Normally driven by the per-instance fields above. When the static
     * {@link #setJdbcUrlOverride(String)} hook is set to a non-blank value, that value wins.
     */
    public String jdbcUrl() {
        // The override is static, so once set it applies to every config in the JVM, including
        // ones already built. volatile makes a set on one thread visible to readers on others.
        // Null or blank restores per-instance URLs.
        String override = jdbcUrlOverride;
        if (override != null && !override.isBlank()) return override;
        // `databaseType` is matched case-insensitively.
        final String lower = databaseType.toLowerCase(Locale.ROOT);
        // Lowercased with Locale.ROOT so the match does not depend on the default locale.
        return switch (lower) {
            case "postgresql", "postgres" ->
                    "jdbc:postgresql://" + hostname + ":" + port + "/" + databaseName;
            case "mysql" ->
                    "jdbc:mysql://" + hostname + ":" + port + "/" + databaseName;
            // H2 runs in memory, so hostname and port are ignored. DB_CLOSE_DELAY=-1 keeps the
            // database alive until the JVM exits instead of dropping it when the last connection
            // closes.
            case "h2" ->
                    "jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL";
            default ->
                    "jdbc:" + lower + "://" + hostname + ":" + port + "/" + databaseName;
        };
    }

    /** Override hook — see {@link #jdbcUrl()}. */
    public static void setJdbcUrlOverride(String url) {
        jdbcUrlOverride = url;
    }
    private static volatile String jdbcUrlOverride;

    /**
     * Compute the destination topic name for a table.
     *
     * <p>If {@code schema} is non-empty, the topic name becomes
     * {@code <prefix>.<schema>.<table>}; otherwise {@code <prefix>.<table>}.
     *
     * <p>Null and empty schemas are treated identically — both collapse to the bare
     * {@code <prefix>.<table>} form.
     */
    public String topicFor(String schema, String table) {
        // Only null or empty collapses; a whitespace schema such as " " is kept. Prefix cdc,
        // schema public, table orders gives cdc.public.orders; a null schema gives cdc.orders.
        String qualifiedTable = (schema == null || schema.isEmpty())
                ? table
                : schema + "." + table;
        return topicPrefix + "." + qualifiedTable;
    }

    /**
     * Redacts {@code password} from {@code toString()} so accidental logging of the config
     * does not leak {@code cdc.database.password} or {@code CDC_DB_PASSWORD}. Other fields
     * are included as-is.
     */
    @Override
    public String toString() {
        // The password is masked even when empty, so the output never shows whether one was set.
        return "CdcConnectorConfig{"
                + "connectorName='" + connectorName + '\''
                + ", databaseType='" + databaseType + '\''
                + ", hostname='" + hostname + '\''
                + ", port=" + port
                + ", databaseName='" + databaseName + '\''
                + ", username='" + username + '\''
                + ", password=***REDACTED***"
                + ", serverName='" + serverName + '\''
                + ", tables=" + tables
                + ", topicPrefix='" + topicPrefix + '\''
                + ", mode=" + mode
                + ", incrementalColumn='" + incrementalColumn + '\''
                + ", timestampColumn='" + timestampColumn + '\''
                + ", snapshotEnabled=" + snapshotEnabled
                + ", pollIntervalMs=" + pollIntervalMs
                + ", chunkSize=" + chunkSize
                + ", fetchSize=" + fetchSize
                + ", poolSize=" + poolSize
                + ", queryTimeoutSeconds=" + queryTimeoutSeconds
                + ", retryMaxAttempts=" + retryMaxAttempts
                + ", retryInitialBackoffMs=" + retryInitialBackoffMs
                + ", retryMaxBackoffMs=" + retryMaxBackoffMs
                + ", deleteDetection=" + deleteDetection
                + ", stateDir=" + stateDir
                + '}';
    }
}
