package com.cydato.connect.jdbc;

import com.cydato.connect.config.ConnectorConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Typed configuration for JDBC source and sink connectors.
 *
 * <p>Table and column names are validated at parse time rather than failing
 * inside a task thread.
 */
public final class JdbcConnectorConfig {

    // ---- Shared ----------------------------------------------------------

    /** JDBC connection URL. Example: {@code jdbc:postgresql://host:5432/db} */
    public static final String JDBC_URL     = "jdbc.url";

    /** JDBC user name. */
    public static final String USERNAME     = "jdbc.username";

    /** JDBC password. */
    public static final String PASSWORD     = "jdbc.password";

    // ---- Source ----------------------------------------------------------

    /**
     * Topic to write rows to.
     * Defaults to {@code jdbc-inbound}.
     */
    public static final String TOPIC        = "jdbc.topic";

    /**
     * Table name for the source.
     */
    public static final String TABLE        = "jdbc.source.table";

    /**
     * Custom SELECT query for the source.
     */
    public static final String QUERY        = "jdbc.source.query";

    /**
     * Polling interval in milliseconds.
     * Defaults to {@value #DEFAULT_POLL_INTERVAL_MS} ms.
     */
    public static final String POLL_INTERVAL_MS = "jdbc.source.poll.interval.ms";

    /**
     * Column used to detect new rows (incrementing mode).
     * Example: {@code id} or {@code event_seq}
     */
    public static final String INCREMENTING_COLUMN  = "jdbc.source.incrementing.column";

    /**
     * Column used to detect recently modified rows (timestamp mode).
     * Example: {@code updated_at}
     */
    public static final String TIMESTAMP_COLUMN     = "jdbc.source.timestamp.column";

    /**
     * Source mode, case-insensitive. One of {@code bulk}, {@code incrementing},
     * {@code timestamp}, {@code timestamp_incrementing}.
     * Defaults to {@code bulk}.
     */
    public static final String MODE         = "jdbc.source.mode";

    /**
     * Maximum rows per source poll batch.
     * Defaults to {@value #DEFAULT_BATCH_MAX_ROWS}.
     */
    public static final String BATCH_MAX_ROWS = "jdbc.source.batch.max.rows";

    // ---- Sink ------------------------------------------------------------

    /**
     * Destination table name for the sink.
     */
    public static final String SINK_TABLE   = "jdbc.sink.table";

    /**
     * Write mode: {@code insert} (default), {@code upsert} or {@code update}.
     */
    public static final String INSERT_MODE  = "jdbc.sink.insert.mode";

    /**
     * Primary key column(s) for upsert mode. Comma-separated if compound key.
     */
    public static final String PK_FIELDS    = "jdbc.sink.pk.fields";

    /**
     * Whether to auto-create the sink table if it does not exist.
     */
    public static final String AUTO_CREATE_TABLE = "jdbc.sink.auto.create";

    /**
     * Maximum batch size for JDBC batch inserts.
     */
    public static final String BATCH_SIZE   = "jdbc.sink.batch.size";

    /**
     * 5_000 ms is a five-second poll interval.
     */
    private static final long   DEFAULT_POLL_INTERVAL_MS = 5_000L;
    private static final int    DEFAULT_BATCH_MAX_ROWS   = 1_000;
    private static final int    DEFAULT_BATCH_SIZE        = 500;
    /**
     * Defaults are already upper-case, so toUpperCase leaves them unchanged and valueOf matches
     * directly.
     */
    private static final String DEFAULT_INSERT_MODE       = "INSERT";
    private static final String DEFAULT_MODE              = "BULK";

    // ---- Fields ----------------------------------------------------------

    /** JDBC URL. */
    private final String jdbcUrl;
    /** User name. */
    private final String username;
    /** Password. */
    private final String password;
    /** Topic. */
    private final String topic;
    /** Source table name. */
    private final String table;
    /** Custom SELECT query. */
    private final String query;
    /** Poll interval. */
    private final Duration pollInterval;
    /** Incrementing column name. */
    private final String incrementingColumn;
    /** Timestamp column name. */
    private final String timestampColumn;
    /** Source mode. */
    private final SourceMode sourceMode;
    /** Batch max rows per poll. */
    private final int batchMaxRows;
    /** Sink table name. */
    private final String sinkTable;
    /** Insert mode for sink. */
    private final InsertMode insertMode;
    /** Primary key fields for upsert. */
    private final List<String> pkFields;
    /** Whether to auto-create sink table. */
    private final boolean autoCreateTable;
    /** JDBC batch size for inserts. */
    private final int batchSize;

    /**
     * Source read mode for the JDBC source connector.
     *
     * <p>Determines how incremental updates are detected across poll intervals.
     */
    public enum SourceMode {
        /** Read all rows every poll cycle. */
        BULK,
        /** Track last-seen value of an incrementing column. */
        INCREMENTING,
        /** Use a timestamp column. */
        TIMESTAMP,
        /** Combine both incrementing and timestamp columns. */
        TIMESTAMP_INCREMENTING
    }

    /**
     * Row insert mode for the JDBC sink connector.
     */
    public enum InsertMode {
        /** Plain INSERT. */
        INSERT,
        /** Insert or update on key conflict. */
        UPSERT,
        /** Update existing rows. */
        UPDATE
    }

    // ---- Constructor -----------------------------------------------------

    private JdbcConnectorConfig(Map<String, String> props) {
        Objects.requireNonNull(props, "props must not be null");
        this.jdbcUrl           = props.get(JDBC_URL);
        this.username          = props.get(USERNAME);
        this.password          = props.get(PASSWORD);
        // The default applies only when the key is absent, not when it maps to null.
        this.topic             = props.getOrDefault(TOPIC, "jdbc-inbound");
        this.table             = props.get(TABLE);
        this.query             = props.get(QUERY);
        // Non-numeric input throws NumberFormatException. A negative value produces a negative
        // Duration without complaint.
        this.pollInterval      = Duration.ofMillis(getLong(props, POLL_INTERVAL_MS, DEFAULT_POLL_INTERVAL_MS));
        this.incrementingColumn = props.get(INCREMENTING_COLUMN);
        this.timestampColumn   = props.get(TIMESTAMP_COLUMN);
        // The value is upper-cased before valueOf, so "timestamp_incrementing" maps to
        // TIMESTAMP_INCREMENTING. Any unknown name throws IllegalArgumentException, and a key
        // present with a null value throws NullPointerException.
        this.sourceMode        = SourceMode.valueOf(
                props.getOrDefault(MODE, DEFAULT_MODE).toUpperCase());
        this.batchMaxRows      = getInt(props, BATCH_MAX_ROWS, DEFAULT_BATCH_MAX_ROWS);
        this.sinkTable         = props.get(SINK_TABLE);
        // Parsed the same way as the source mode, so "upsert" maps to UPSERT. An unrecognised
        // value fails construction.
        this.insertMode        = InsertMode.valueOf(
                props.getOrDefault(INSERT_MODE, DEFAULT_INSERT_MODE).toUpperCase());
        String pkRaw           = props.get(PK_FIELDS);
        // The regex strips whitespace around each comma: "id , tenant_id" becomes [id, tenant_id].
        // Whitespace before the first name or after the last is kept. Trailing empty pieces are
        // dropped, so "id," becomes [id]. The resulting list is immutable.
        this.pkFields          = (pkRaw == null || pkRaw.isBlank())
                                   ? List.of()
                                   : List.of(pkRaw.split("\\s*,\\s*"));
        // Anything other than "true" in any letter case gives false, so "yes" becomes false.
        this.autoCreateTable   = Boolean.parseBoolean(props.getOrDefault(AUTO_CREATE_TABLE, "false"));
        this.batchSize         = getInt(props, BATCH_SIZE, DEFAULT_BATCH_SIZE);

        // These checks run only after every field is assigned, and only for names that are set.
        // The custom query is never checked. A bad name fails construction, so from, forSink and
        // forSource reject it before any task runs.
        if (table        != null) SqlIdentifier.validate(table);
        if (sinkTable    != null) SqlIdentifier.validate(sinkTable);
        if (incrementingColumn != null) SqlIdentifier.validate(incrementingColumn);
        if (timestampColumn    != null) SqlIdentifier.validate(timestampColumn);
        pkFields.forEach(SqlIdentifier::validate);
    }

    /**
     * Parse a flat {@code Map<String,String>} into a typed {@link JdbcConnectorConfig}.
     *
     * @param props flat string map
     * @return parsed config instance
     */
    public static JdbcConnectorConfig from(Map<String, String> props) {
        return new JdbcConnectorConfig(props);
    }

    /**
     * Parse a {@link ConnectorConfig} for sink mode.
     * @param config connector deployment config
     * @return parsed sink config
     */
    public static JdbcConnectorConfig forSink(ConnectorConfig config) {
        // Sink and source parsing are identical. Which keys matter depends only on which accessors
        // the caller reads.
        return new JdbcConnectorConfig(toStringMap(config.properties()));
    }

    /**
     * Parse a {@link ConnectorConfig} for source mode.
     * @param config connector deployment config
     * @return parsed source config
     */
    public static JdbcConnectorConfig forSource(ConnectorConfig config) {
        return new JdbcConnectorConfig(toStringMap(config.properties()));
    }

    private static Map<String, String> toStringMap(Map<String, Object> source) {
        HashMap<String, String> result = new HashMap<>();
        // Null values are kept as null entries rather than dropped. A property set to null
        // therefore reaches the getOrDefault calls as a present key, and they return null instead
        // of the default.
        source.forEach((k, v) -> result.put(k, v != null ? v.toString() : null));
        return result;
    }

    /**
     * Returns whether the sink should auto-create the target table.
     * @return {@code true} to auto-create, {@code false} otherwise
     */
    public boolean autoCreate() { return autoCreateTable; }

    /**
     * Returns the JDBC URL.
     * @return JDBC connection URL
     */
    public String jdbcUrl()                { return jdbcUrl; }
    /**
     * Returns the JDBC username.
     * @return database user name
     */
    public String username()               { return username; }
    /**
     * Returns the JDBC password.
     * @return database password
     */
    public String password()               { return password; }
    /**
     * Returns the target topic.
     * @return topic name
     */
    public String topic()                  { return topic; }
    /**
     * Returns the source table name.
     * @return table name or null
     */
    public String table()                  { return table; }
    /**
     * Returns the custom query if configured.
     * @return custom SQL query or null
     */
    public String query()                  { return query; }
    /**
     * Returns the poll interval for source polling.
     * @return poll interval duration
     */
    public Duration pollInterval()          { return pollInterval; }
    /**
     * Returns the incrementing column name.
     * @return incrementing column name or null
     */
    public String incrementingColumn()     { return incrementingColumn; }
    /**
     * Returns the timestamp column name.
     * @return timestamp column name or null
     */
    public String timestampColumn()        { return timestampColumn; }
    /**
     * Returns the configured source mode.
     * @return source mode
     */
    public SourceMode sourceMode()         { return sourceMode; }
    /**
     * Returns the max rows per source poll batch.
     * @return max rows per poll
     */
    public int batchMaxRows()              { return batchMaxRows; }
    /**
     * Returns the sink table name.
     * @return sink table name or null
     */
    public String sinkTable()              { return sinkTable; }
    /**
     * Returns the sink insert mode.
     * @return insert mode
     */
    public InsertMode insertMode()         { return insertMode; }
    /**
     * Returns primary key fields for upserts.
     * @return list of PK fields (possibly empty)
     */
    public List<String> pkFields()         { return pkFields; }
    /**
     * Returns whether the sink should auto-create missing tables.
     * @return true to auto-create
     */
    public boolean autoCreateTable()        { return autoCreateTable; }
    /**
     * Returns the JDBC batch size for sink writes.
     * @return batch size
     */
    public int batchSize()                 { return batchSize; }

    // ---- Helpers ---------------------------------------------------------

    private static int getInt(Map<String, String> props, String key, int defaultValue) {
        String raw = props.get(key);
        // The raw value is not trimmed, so " 500" throws NumberFormatException. No range check is
        // applied, so zero and negative values are accepted.
        return raw != null ? Integer.parseInt(raw) : defaultValue;
    }

    private static long getLong(Map<String, String> props, String key, long defaultValue) {
        String raw = props.get(key);
        return raw != null ? Long.parseLong(raw) : defaultValue;
    }
}
