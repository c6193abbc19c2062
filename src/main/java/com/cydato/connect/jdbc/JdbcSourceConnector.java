/*
 * Polls a database through one JDBC connection and turns each result row into a SourceRecord with
 * a JSON payload. initialize converts the property map to strings and builds the typed config;
 * start checks it and opens the connection. Each poll sleeps for the poll interval, builds SQL
 * from the source mode and the remembered offsets, binds those offsets, maps rows through
 * ResultSetMapper and advances the offsets row by row. The two AtomicReference offset fields are
 * shared by poll, commit and currentOffset, and whether they are set decides which query shape the
 * next poll builds. stop clears the running flag and closes the connection, after which poll
 * returns empty lists.
 */
package com.cydato.connect.jdbc;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SourceConnector} implementation that polls a database via JDBC.
 *
 * <p>Supports the following modes:</p>
 * <ul>
 *   <li><b>bulk</b> &mdash; executes the full query/table every poll interval</li>
 *   <li><b>incrementing</b> &mdash; uses an auto-incrementing column to track offset</li>
 *   <li><b>timestamp</b> &mdash; uses a timestamp column to track offset</li>
 *   <li><b>timestamp + incrementing</b> &mdash; uses both columns to track offset</li>
 * </ul>
 */
public final class JdbcSourceConnector implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(JdbcSourceConnector.class);

    /**
     * Used as the connector id, as the "connector" entry of every source partition and offset map,
     * and in the metadata.
     */
    private static final String CONNECTOR_ID = "jdbc-source";

    // -- Configuration & state ------------------------------------------------

    private JdbcConnectorConfig config;
    private ConnectorConfig connectorConfig;
    /**
     * One connection is shared by all polls; closeQuietly sets it to null, which makes the next
     * ensureConnection open a new one.
     */
    private Connection connection;
    /**
     * Volatile so a stop() on another thread is seen by poll between its sleep and its query; it
     * becomes true only after start opens a connection.
     */
    private volatile boolean running;
    /**
     * Stays STOPPED until initialize moves it to INITIALIZING.
     */
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    // -- Offset tracking ------------------------------------------------------

    private final AtomicReference<Object> lastIncrementingValue = new AtomicReference<>();
    /**
     * Both hold the newest value seen for their column, or null until a row or a commit supplies
     * one; null versus set picks between the unfiltered and the filtered query in buildQuery.
     */
    private final AtomicReference<Object> lastTimestampValue = new AtomicReference<>();

    // =========================================================================
    // Connector lifecycle
    // =========================================================================

    @Override
    public String connectorId() {
        return CONNECTOR_ID;
    }

    @Override
    public void initialize(ConnectorConfig config) {
        this.connectorConfig = Objects.requireNonNull(config, "config");
        var props = new HashMap<String, String>();
        // JdbcConnectorConfig.from takes a String map, so each value is stringified; null values
        // stay null instead of becoming the text "null".
        config.properties().forEach((k, v) -> props.put(k, v != null ? v.toString() : null));
        this.config = JdbcConnectorConfig.from(props);

        // The state stays INITIALIZING until start succeeds.
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
    }

    @Override
    public void start() {
        // initialize must run first, because config is only built there.
        if (config == null) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }

        if (config.jdbcUrl() == null || config.jdbcUrl().isBlank()) {
            throw new IllegalArgumentException("jdbc.url is required");
        }

        // A non-null query passes this check even without a table; buildQuery uses the query over
        // the table whenever it is not blank.
        if (config.table() == null && config.query() == null) {
            throw new IllegalArgumentException("Either jdbc.source.table or jdbc.source.query is required");
        }

        try {
            // running becomes true only after the connection opens, so a failed start leaves poll
            // returning empty lists.
            connection = DriverManager.getConnection(config.jdbcUrl(), config.username(), config.password());
            running = true;
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");
            log.info("Started JDBC source connector: url={} table={} mode={}",
                    config.jdbcUrl(), config.table(), config.sourceMode());
        } catch (SQLException e) {
            // The FAILED status keeps the driver message, and the SQLException is rethrown wrapped
            // with the URL.
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, e.getMessage());
            throw new IllegalStateException("Failed to connect to database: " + config.jdbcUrl(), e);
        }
    }

    @Override
    public List<SourceRecord> poll(Duration timeout) {
        if (!running) {
            return List.of();
        }

        // The wait comes from config.pollInterval(), not from the timeout argument, which this
        // method does not read.
        try {
            // Respect poll interval
            Thread.sleep(config.pollInterval().toMillis());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return List.of();
        }

        // Checked again because stop() may have run while this thread slept.
        if (!running) {
            return List.of();
        }

        try {
            return executePoll();
        } catch (SQLException e) {
            log.error("Error polling database", e);
            // Attempt reconnection, unless stop() closed the connection under the query
            if (running) reconnectQuietly();
            // On failure the poll yields an empty batch; the next poll rebuilds its query from
            // whatever offsets are held then.
            return List.of();
        }
    }

    @Override
    public void commit(List<SourceOffset> offsets) {
        // A null list is ignored and an empty list changes nothing.
        if (offsets == null) {
            return;
        }
        // Track the last committed offset(s) for resuming after restart
        for (var offset : offsets) {
            // Later offsets in the list overwrite earlier ones, so the last non-null value of each
            // key wins; an offset lacking a key leaves the stored value as is.
            Object incVal = offset.offset().get("incrementing");
            if (incVal != null) {
                lastIncrementingValue.set(incVal);
            }
            Object tsVal = offset.offset().get("timestamp");
            if (tsVal != null) {
                lastTimestampValue.set(tsVal);
            }
        }
        log.trace("Committed JDBC source offsets: incrementing={}, timestamp={}",
                lastIncrementingValue.get(), lastTimestampValue.get());
    }

    @Override
    public SourceOffset currentOffset() {
        var offsetMap = new HashMap<String, Object>();
        Object incVal = lastIncrementingValue.get();
        if (incVal != null) {
            offsetMap.put("incrementing", incVal);
        }
        Object tsVal = lastTimestampValue.get();
        if (tsVal != null) {
            offsetMap.put("timestamp", tsVal);
        }
        // Returns null rather than an empty offset when neither value is known, as in BULK mode
        // before any commit or before any row.
        if (offsetMap.isEmpty()) {
            return null;
        }
        return new SourceOffset(Map.of("connector", CONNECTOR_ID), offsetMap);
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public ConnectorMetadata metadata() {
        // Fixed descriptor; nothing in it depends on the config or on runtime state.
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("JDBC Source Connector")
                .description("Polls a database table for changes and emits each row as a StreamFlow record")
                .version("0.4.0")
                .author("StreamFlow")
                .type(ConnectorType.SOURCE)
                .supportedFormats(List.of("json"))
                .build();
    }

    @Override
    public void stop() {
        // Cleared before closing, so a poll whose query fails because of this close sees running
        // as false and skips the reconnect.
        running = false;
        log.info("Stopping JDBC source connector");
        closeQuietly();
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
    }

    @Override
    public void close() {
        // Delegates to stop; a second call finds the connection already null and only resets the
        // status.
        stop();
    }

    // =========================================================================
    // Polling logic
    // =========================================================================

    /**
     * Executes the poll query, converts rows to {@link SourceRecord}s,
     * and updates internal offsets.
     */
    private List<SourceRecord> executePoll() throws SQLException {
        // Reopens the connection when it is null or closed, for example after a failed reconnect.
        ensureConnection();

        String sql = buildQuery();
        log.debug("Executing poll query: {}", sql);

        var records = new ArrayList<SourceRecord>();

        try (var stmt = connection.prepareStatement(sql)) {
            // Must bind exactly as many parameters as the '?' marks that buildQuery just produced,
            // which is why both methods branch on the same conditions.
            bindOffsetParameters(stmt);

            // Limit the number of rows per poll
            stmt.setMaxRows(config.batchMaxRows());

            // In the ordered modes, with the row limit set above, each poll reads at most
            // batchMaxRows rows in ascending order, e.g. 500, and the next poll resumes after the
            // last one through the offset.
            try (var rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // ResultSetMapper lower-cases the column labels, which is why updateOffsets
                    // and extractKey lower-case the configured column names.
                    var row = ResultSetMapper.mapRow(rs);
                    // Offsets advance before the record is built, so each record's offset includes
                    // its own row's values.
                    updateOffsets(row);

                    byte[] payload = toJson(row);
                    String key = extractKey(row);
                    var sourceOffset = buildSourceOffset();
                    // When no table is configured, both the source map and the partition map carry
                    // "query" as the table name.
                    var record = new SourceRecord(
                            config.topic(),
                            key,
                            payload,
                            Map.of("source", "jdbc", "table", config.table() != null ? config.table() : "query"),
                            Map.of("connector", CONNECTOR_ID, "table", config.table() != null ? config.table() : "query"),
                            sourceOffset,
                            System.currentTimeMillis()
                    );
                    records.add(record);
                }
            }
        }

        if (!records.isEmpty()) {
            log.debug("Polled {} records from {}", records.size(),
                    config.table() != null ? config.table() : "custom query");
        }

        return records;
    }

    /**
     * Builds the SQL query based on the configured mode and current offsets.
     */
    private String buildQuery() {
        // Custom query mode takes precedence
        if (config.query() != null && !config.query().isBlank()) {
            // Each named placeholder becomes a positional '?'; e.g. "WHERE id >
            // :offset_incrementing AND ts > :offset_timestamp" becomes "WHERE id > ? AND ts > ?",
            // bound later in bindOffsetParameters.
            return config.query()
                    .replace(":offset_incrementing", "?")
                    .replace(":offset_timestamp", "?");
        }

        // Identifiers are quoted and spliced into the SQL, while offset values only ever go in
        // through '?' parameters.
        String table = SqlIdentifier.quote(config.table());
        return switch (config.sourceMode()) {
            case BULK -> "SELECT * FROM " + table;
            // The first poll, with no offset, reads from the start in order; later polls use a
            // strict '>' so the row that set the offset is not read again.
            case INCREMENTING -> {
                String col = SqlIdentifier.quote(config.incrementingColumn());
                yield lastIncrementingValue.get() != null
                        ? "SELECT * FROM " + table + " WHERE " + col + " > ? ORDER BY " + col + " ASC"
                        : "SELECT * FROM " + table + " ORDER BY " + col + " ASC";
            }
            case TIMESTAMP -> {
                String col = SqlIdentifier.quote(config.timestampColumn());
                yield lastTimestampValue.get() != null
                        ? "SELECT * FROM " + table + " WHERE " + col + " > ? ORDER BY " + col + " ASC"
                        : "SELECT * FROM " + table + " ORDER BY " + col + " ASC";
            }
            // With both offsets, a row qualifies if its timestamp is newer, or equal with a larger
            // id; e.g. after (ts 10:00, id 7) it admits (10:00, 8) and (10:01, 3) but not (10:00,
            // 7). With only a timestamp, '>=' re-reads rows at that timestamp.
            case TIMESTAMP_INCREMENTING -> {
                String tsCol = SqlIdentifier.quote(config.timestampColumn());
                String incCol = SqlIdentifier.quote(config.incrementingColumn());
                yield lastTimestampValue.get() != null && lastIncrementingValue.get() != null
                        ? "SELECT * FROM " + table + " WHERE " + tsCol + " > ? OR (" + tsCol + " = ? AND " + incCol + " > ?)"
                        + " ORDER BY " + tsCol + " ASC, " + incCol + " ASC"
                        : lastTimestampValue.get() != null
                        ? "SELECT * FROM " + table + " WHERE " + tsCol + " >= ?" + " ORDER BY " + tsCol + " ASC, " + incCol + " ASC"
                        : "SELECT * FROM " + table + " ORDER BY " + tsCol + " ASC, " + incCol + " ASC";
            }
        };
    }

    /**
     * Binds offset values as prepared statement parameters.
     */
    private void bindOffsetParameters(PreparedStatement stmt) throws SQLException {
        // Custom query mode binds the incrementing offset before the timestamp offset
        if (config.query() != null && !config.query().isBlank()) {
            // Counts the '?' marks bound so far; the timestamp goes to position 2 only if an
            // incrementing placeholder took position 1.
            int idx = 1;
            // buildQuery turned every placeholder into '?', so each is bound even before an
            // offset exists: then with the lowest long or the epoch, which let every row through.
            if (config.query().contains(":offset_incrementing")) {
                setParameter(stmt, idx++, Objects.requireNonNullElse(lastIncrementingValue.get(), Long.MIN_VALUE));
            }
            if (config.query().contains(":offset_timestamp")) {
                setParameter(stmt, idx, Objects.requireNonNullElse(lastTimestampValue.get(), Instant.EPOCH));
            }
            return;
        }

        // Table-based mode: bind only the predicate parameters
        int idx = 1;
        // Binds one, one, three or one value to match the WHERE clause that buildQuery chose for
        // the same offset state, and none when no offset is set.
        switch (config.sourceMode()) {
            case INCREMENTING -> {
                if (lastIncrementingValue.get() != null) {
                    setParameter(stmt, idx, lastIncrementingValue.get());
                }
            }
            case TIMESTAMP -> {
                if (lastTimestampValue.get() != null) {
                    setParameter(stmt, idx, lastTimestampValue.get());
                }
            }
            case TIMESTAMP_INCREMENTING -> {
                // Same condition as in buildQuery, so the three '?' of the OR predicate always get
                // values.
                if (lastTimestampValue.get() != null && lastIncrementingValue.get() != null) {
                    // OR predicate: bind timestamp (x2), then incrementing
                    setParameter(stmt, idx++, lastTimestampValue.get()); // > ?
                    setParameter(stmt, idx++, lastTimestampValue.get()); // = ?
                    setParameter(stmt, idx, lastIncrementingValue.get()); // > ?
                } else if (lastTimestampValue.get() != null) {
                    // ts-only predicate: bind timestamp once
                    setParameter(stmt, idx, lastTimestampValue.get());
                }
            }
            // BULK builds no WHERE clause, so there is nothing to bind.
            default -> { /* no offset for bulk */ }
        }
    }

    /**
     * Dispatches on the runtime type so offsets from ResultSetMapper (Long, Integer, String,
     * BigDecimal, Instant) use their matching setter; callers pass non-null values, as a pattern
     * switch with no null case throws NullPointerException.
     */
    private void setParameter(PreparedStatement stmt, int index, Object value) throws SQLException {
        switch (value) {
            case Long l -> stmt.setLong(index, l);
            case Integer i -> stmt.setInt(index, i);
            case String s -> stmt.setString(index, s);
            case BigDecimal d -> stmt.setBigDecimal(index, d);
            // Instant is converted to java.sql.Timestamp because JDBC has no Instant setter here;
            // other types such as Double or LocalDate go through setObject.
            case Instant inst -> stmt.setTimestamp(index, Timestamp.from(inst));
            case Timestamp ts -> stmt.setTimestamp(index, ts);
            default -> stmt.setObject(index, value);
        }
    }

    /**
     * Updates internal offset tracking from a single row.
     */
    private void updateOffsets(Map<String, Object> row) {
        // Overwrites the offset on every row, so after a batch it holds the last row's value,
        // which the ascending ORDER BY makes the highest; a null or missing column keeps the
        // previous offset.
        if (config.incrementingColumn() != null) {
            Object val = row.get(config.incrementingColumn().toLowerCase());
            if (val != null) {
                lastIncrementingValue.set(val);
            }
        }
        if (config.timestampColumn() != null) {
            Object val = row.get(config.timestampColumn().toLowerCase());
            if (val != null) {
                lastTimestampValue.set(val);
            }
        }
    }

    /**
     * Builds the source offset map for the current record.
     */
    private Map<String, Object> buildSourceOffset() {
        // Snapshot of both fields at this moment, read-only so a record's offset cannot change
        // once emitted.
        var offset = new HashMap<String, Object>();
        Object incVal = lastIncrementingValue.get();
        if (incVal != null) {
            offset.put("incrementing", incVal);
        }
        Object tsVal = lastTimestampValue.get();
        if (tsVal != null) {
            offset.put("timestamp", tsVal);
        }
        return Collections.unmodifiableMap(offset);
    }

    /**
     * Extracts a record key from the row, using the incrementing column if configured.
     */
    private String extractKey(Map<String, Object> row) {
        // The key is the incrementing column's text, e.g. 42L gives "42"; it is null when no
        // column is configured or the row's value is null.
        if (config.incrementingColumn() != null) {
            Object val = row.get(config.incrementingColumn().toLowerCase());
            return val != null ? val.toString() : null;
        }
        return null;
    }

    // =========================================================================
    // JSON serialization
    // =========================================================================

    /**
     * Serializes a row as a JSON byte array using a simple hand-written serializer.
     */
    private static byte[] toJson(Map<String, Object> row) {
        // Keys appear in the row map's order, which for ResultSetMapper rows is column order.
        var sb = new StringBuilder(256);
        sb.append('{');
        boolean first = true;
        for (var entry : row.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            // Keys are escaped like string values, since column labels may hold quotes or
            // backslashes.
            sb.append('"').append(escapeJson(entry.getKey())).append("\":");
            appendJsonValue(sb, entry.getValue());
        }
        sb.append('}');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendJsonValue(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String s) {
            sb.append('"').append(escapeJson(s)).append('"');
        } else if (value instanceof Boolean || value instanceof Number) {
            // Numbers and booleans are written unquoted via toString, e.g. BigDecimal 12.50 gives
            // 12.50.
            sb.append(value);
        } else if (value instanceof byte[] bytes) {
            // Binary columns become Base64 text, since JSON has no byte type.
            sb.append('"').append(Base64.getEncoder().encodeToString(bytes)).append('"');
        } else if (value instanceof Instant instant) {
            // Instant and the local date/time types are written as ISO-8601 text from toString,
            // which holds no quote or backslash to escape.
            sb.append('"').append(instant).append('"');
        } else if (value instanceof LocalDate || value instanceof LocalTime
                || value instanceof LocalDateTime) {
            sb.append('"').append(value).append('"');
        } else {
            // Any other type falls back to its toString, escaped and quoted.
            sb.append('"').append(escapeJson(value.toString())).append('"');
        }
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    // =========================================================================
    // Connection management
    // =========================================================================

    private void ensureConnection() throws SQLException {
        // isClosed also catches a connection that the driver or stop() closed.
        if (connection == null || connection.isClosed()) {
            log.info("Re-establishing JDBC connection to {}", config.jdbcUrl());
            connection = DriverManager.getConnection(config.jdbcUrl(), config.username(), config.password());
        }
    }

    private void reconnectQuietly() {
        // Closes first so ensureConnection always opens a fresh connection; a failure is only
        // logged, and the next poll's ensureConnection tries again.
        closeQuietly();
        try {
            ensureConnection();
        } catch (SQLException e) {
            log.error("Failed to reconnect to database", e);
        }
    }

    private void closeQuietly() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.warn("Error closing JDBC connection", e);
            }
            // Set to null even if close threw, so ensureConnection never reuses a connection that
            // failed to close.
            connection = null;
        }
    }
}
