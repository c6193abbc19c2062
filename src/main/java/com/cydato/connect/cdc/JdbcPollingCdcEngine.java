/*
 * Reads a JDBC table in chunks and turns each row into a change event, tracking progress with a
 * cursor built from an incrementing column, a timestamp column, or both. pollOnce is the entry
 * point: it chooses a snapshot or incremental query, binds the cursor, turns rows into events
 * through drainRows, and for a full TIMESTAMP batch trims trailing rows back to an earlier
 * timestamp. The connection pool, the set of tables whose snapshot is done and the primary-key
 * cache are shared across calls, and the last two are keyed by the raw table spec. start must run
 * before pollOnce; once close runs, the engine cannot be started again.
 */
package com.cydato.connect.cdc;

import com.cydato.connect.jdbc.JdbcConnectionPool;
import com.cydato.connect.jdbc.SqlIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CdcEngine} implementation that polls a source RDBMS table via JDBC
 * and emits {@link ChangeEvent}s.
 *
 * <h2>Snapshot mode</h2>
 * While a table has not been marked as snapshotted and the incoming cursor
 * is initial, the engine runs a snapshot query ordered by the cursor
 * column(s) and emits each row as a {@code SNAPSHOT} event. A snapshot
 * batch with fewer rows than {@code chunkSize} marks the snapshot as
 * complete; any incremental poll also marks the table as snapshotted.
 *
 * <h2>Cursor</h2>
 * The returned cursor is the cursor of the last row in the returned batch.
 * An empty batch returns the incoming cursor unchanged, and a row whose
 * cursor column(s) cannot be read keeps the previous cursor.
 */
public final class JdbcPollingCdcEngine implements CdcEngine {

    private static final Logger log = LoggerFactory.getLogger(JdbcPollingCdcEngine.class);

    private final CdcConnectorConfig config;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Holds raw table specs, so "orders" and "public.orders" count as different tables here even
     * though both parse to the same schema and table.
     */
    private final Set<String> snapshotCompleted = ConcurrentHashMap.newKeySet();
    /**
     * Primary-key column names per raw table spec, filled lazily by pollOnce and emptied only by
     * close.
     */
    private final ConcurrentHashMap<String, List<String>> pkCache = new ConcurrentHashMap<>();

    /**
     * Assigned by start and set back to null by close; volatile so polling threads see the value
     * written by the thread that called start.
     */
    private volatile JdbcConnectionPool pool;

    public JdbcPollingCdcEngine(CdcConnectorConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    @Override
    public void start() {
        // The closed flag is never reset, so a closed engine stays closed even though close also
        // clears started.
        if (closed.get()) {
            throw new IllegalStateException("CDC engine has been closed");
        }
        if (!started.compareAndSet(false, true)) {
            // idempotent — second call is a no-op
            return;
        }
        // The pool is created only after the compareAndSet succeeds, so concurrent or repeated
        // start calls build at most one pool.
        this.pool = new JdbcConnectionPool(
                config.jdbcUrl(),
                config.username(),
                config.password(),
                config.poolSize());
        log.info("CDC JDBC polling engine started: url={} mode={} chunk={} tables={}",
                config.jdbcUrl(), config.mode(), config.chunkSize(), config.tables());
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Clearing started makes pollOnce reject calls through its running check.
        started.set(false);
        if (pool != null) {
            try {
                pool.close();
            } catch (Exception e) {
                // A pool close failure is logged rather than rethrown so the caches below are
                // still cleared.
                log.warn("JDBC pool close error: {}", e.getMessage());
            }
            pool = null;
        }
        snapshotCompleted.clear();
        pkCache.clear();
    }

    @Override
    public PollResult pollOnce(String tableSpec, CdcCursor lastCursor, int chunkSize)
            throws CdcEngineException {
        // The true flag passed here is an argument of CdcEngineException; its meaning is defined
        // by that class.
        if (!started.get() || closed.get()) {
            throw new CdcEngineException("Engine not running", true);
        }
        Objects.requireNonNull(tableSpec, "tableSpec");
        Objects.requireNonNull(lastCursor, "lastCursor");
        if (chunkSize < 1) {
            throw new IllegalArgumentException("chunkSize must be >= 1, was " + chunkSize);
        }
        // See parseTableSpec: a spec without a dot is read from the "public" schema.
        String[] parts = parseTableSpec(tableSpec);
        String schema = parts[0];
        String table = parts[1];

        // Snapshot runs only for an initial cursor. Once a batch returns a non-initial cursor, the
        // next poll takes the incremental path even if this table was never added to
        // snapshotCompleted.
        boolean snapshotPhase = config.snapshotEnabled()
                && lastCursor.isInitial()
                && !snapshotCompleted.contains(tableSpec);

        Connection conn = null;
        try {
            conn = pool.acquire();
            // The key lookup takes a second connection from the pool while conn is held. A read
            // failure stores the empty list, so no retry happens until close clears the cache, and
            // events for that table carry an empty key.
            List<String> pkCols = pkCache.computeIfAbsent(tableSpec,
                k -> {
                    try {
                        return readPrimaryKeys(pool, schema, table);
                    } catch (SQLException e) {
                        log.warn("Failed to read PK columns for {}.{}: {}", schema, table, e.getMessage());
                        return List.of();
                    }
                });

            // Both phases use the same connection and return a result whose cursor belongs to the
            // last row kept.
            PollResult result = snapshotPhase
                    ? runSnapshot(conn, schema, table, tableSpec, lastCursor, chunkSize, pkCols)
                    : runIncremental(conn, schema, table, tableSpec, lastCursor, chunkSize, pkCols);

            // In snapshot phase, a partially filled batch signals the end of
            // the table, so the snapshot is marked complete.
            if (snapshotPhase && result.events().size() < chunkSize) {
                snapshotCompleted.add(tableSpec);
                log.info("CDC snapshot complete for {}: emitted {} rows, switching to incremental", tableSpec, result.events().size());
            }
            // A full TIMESTAMP batch may end amid rows sharing its last timestamp, which the next
            // query (strictly after it) would skip: those rows wait for the next poll, unless the
            // whole batch shares that timestamp.
            if (config.mode() == CdcMode.TIMESTAMP && result.events().size() == chunkSize) {
                // Example with chunkSize 4 and positions t1, t2, t3, t3: keep drops from 4 to 2,
                // so two events are returned with cursor t2 and both t3 rows come back on the next
                // poll. If all four were t3, keep reaches 0 and the full batch is returned
                // unchanged.
                List<ChangeEvent> events = result.events();
                String last = result.newCursor().format();
                int keep = events.size();
                while (keep > 0 && events.get(keep - 1).source().position().equals(last)) keep--;
                if (keep > 0) {
                    result = new PollResult(events.subList(0, keep),
                            CdcCursor.parse(CdcMode.TIMESTAMP, events.get(keep - 1).source().position()));
                }
            }
            return result;
        } catch (SQLException e) {
            // Only SQL failures are wrapped; the argument and null checks above throw before a
            // connection is taken.
            throw classify(e);
        } finally {
            // The connection is released only if acquire succeeded; the primary-key connection is
            // released inside readPrimaryKeys.
            if (conn != null) pool.release(conn);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // polling phases
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Snapshot query: rows ordered by the cursor column(s), limited to
     * {@code chunkSize}.
     */
    private PollResult runSnapshot(
            Connection conn,
            String schema,
            String table,
            String tableSpec,
            CdcCursor lastCursor,
            int chunkSize,
            List<String> pkCols) throws SQLException {

        // The snapshot query has no WHERE clause or placeholders, so it always reads from the
        // start of the table in cursor order.
        String sql = buildSnapshotSql(schema, table, chunkSize);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            applyStatementHints(ps, chunkSize);
            return drainRows(ps, ChangeEvent.Operation.SNAPSHOT,
                    schema, table, tableSpec, lastCursor, pkCols);
        }
    }

    /**
     * Incremental poll: reads rows with cursor strictly greater than
     * {@code lastCursor}, ordered ASC so the cursor can be advanced to the
     * last row.
     */
    private PollResult runIncremental(
            Connection conn,
            String schema,
            String table,
            String tableSpec,
            CdcCursor lastCursor,
            int chunkSize,
            List<String> pkCols) throws SQLException {

        // Any incremental poll marks the table snapshotted, even when snapshot is disabled or the
        // cursor was already past the initial state.
        snapshotCompleted.add(tableSpec);
        String sql = buildIncrementalSql(schema, table, lastCursor, chunkSize);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            applyStatementHints(ps, chunkSize);
            bindCursorParameters(ps, lastCursor);
            // Every incremental row is tagged UPDATE, whatever kind of change produced it.
            return drainRows(ps, ChangeEvent.Operation.UPDATE,
                    schema, table, tableSpec, lastCursor, pkCols);
        }
    }

    /**
     * Executes the prepared statement, drains its result set, and returns a
     * {@link PollResult} whose cursor is the cursor of the last row read.
     */
    private PollResult drainRows(
            PreparedStatement ps,
            ChangeEvent.Operation op,
            String schema,
            String table,
            String tableSpec,
            CdcCursor lastCursor,
            List<String> pkCols) throws SQLException {

        List<ChangeEvent> events = new ArrayList<>();
        CdcCursor cursor = lastCursor;
        // Taken once, so all events of a batch share the same source and event timestamps.
        long nowMs = System.currentTimeMillis();

        try (ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            int cols = meta.getColumnCount();
            // Labels are stored 1-based to match JDBC column indexes; slot 0 is unused.
            String[] labels = new String[cols + 1];
            for (int i = 1; i <= cols; i++) {
                labels[i] = meta.getColumnLabel(i);
            }
            while (rs.next()) {
                // Keyed by column label in select order; a repeated label keeps the value of its
                // last column.
                Map<String, Object> row = new LinkedHashMap<>(cols);
                for (int i = 1; i <= cols; i++) {
                    row.put(labels[i], rs.getObject(i));
                }
                Map<String, Object> key = extractKey(row, pkCols);
                CdcCursor rowCursor = cursorFor(row);
                if (rowCursor == null) {
                    // Defensive: if we cannot read the cursor column from
                    // this row, do not advance the cursor; better to
                    // re-poll than to skip data.
                    rowCursor = cursor;
                }
                ChangeEvent event = new ChangeEvent(
                        op,
                        config.databaseName(),
                        schema,
                        table,
                        null,
                        row,
                        key,
                        new ChangeEvent.SourceInfo(
                                config.databaseType(),
                                config.serverName(),
                                rowCursor.format(),
                                null,
                                nowMs),
                        nowMs);
                events.add(event);
                // Because rows arrive in cursor order, the cursor after the loop is that of the
                // last row, or lastCursor when the query returned nothing.
                cursor = rowCursor;
            }
        }
        if (!events.isEmpty()) {
            log.debug("CDC pollOnce {}.{} → {} {} events (cursor advanced to {})",
                    schema, table, events.size(), op, cursor);
        }
        return new PollResult(events, cursor);
    }

    // ─────────────────────────────────────────────────────────────────────
    // SQL builders
    // ─────────────────────────────────────────────────────────────────────

    private String buildSnapshotSql(String schema, String table, int chunkSize) {
        String qualified = qualify(schema, table);
        // Each ORDER BY matches the cursor built by cursorFor for the same mode, so the last row
        // of a batch carries the largest cursor.
        return switch (config.mode()) {
            case INCREMENTING ->
                    "SELECT * FROM " + qualified +
                    " ORDER BY " + SqlIdentifier.quote(config.incrementalColumn()) + " ASC" +
                    limitClause(chunkSize);
            case TIMESTAMP ->
                    "SELECT * FROM " + qualified +
                    " ORDER BY " + SqlIdentifier.quote(config.timestampColumn()) + " ASC" +
                    limitClause(chunkSize);
            case HYBRID ->
                    "SELECT * FROM " + qualified +
                    " ORDER BY " + SqlIdentifier.quote(config.timestampColumn()) + " ASC, " +
                    SqlIdentifier.quote(config.incrementalColumn()) + " ASC" +
                    limitClause(chunkSize);
        };
    }

    /**
     * The placeholders written here must match bindCursorParameters in count and order: one for
     * INCREMENTING and TIMESTAMP, three for HYBRID.
     */
    private String buildIncrementalSql(String schema, String table, CdcCursor cursor, int chunkSize) {
        String qualified = qualify(schema, table);
        boolean initial = cursor.isInitial();
        return switch (config.mode()) {
            case INCREMENTING -> {
                String col = SqlIdentifier.quote(config.incrementalColumn());
                yield initial
                        ? "SELECT * FROM " + qualified +
                          " ORDER BY " + col + " ASC" + limitClause(chunkSize)
                        : "SELECT * FROM " + qualified +
                          " WHERE " + col + " > ? ORDER BY " + col + " ASC" +
                          limitClause(chunkSize);
            }
            case TIMESTAMP -> {
                String col = SqlIdentifier.quote(config.timestampColumn());
                yield initial
                        ? "SELECT * FROM " + qualified +
                          " ORDER BY " + col + " ASC" + limitClause(chunkSize)
                        : "SELECT * FROM " + qualified +
                          " WHERE " + col + " > ? ORDER BY " + col + " ASC" +
                          limitClause(chunkSize);
            }
            case HYBRID -> {
                String ts = SqlIdentifier.quote(config.timestampColumn());
                String inc = SqlIdentifier.quote(config.incrementalColumn());
                // Example HYBRID cursor (10:00, 7): rows after 10:00 are selected, plus rows at
                // exactly 10:00 whose incrementing value is above 7, so rows sharing a timestamp
                // are not skipped.
                yield initial
                        ? "SELECT * FROM " + qualified +
                          " ORDER BY " + ts + " ASC, " + inc + " ASC" + limitClause(chunkSize)
                        : "SELECT * FROM " + qualified +
                          " WHERE " + ts + " > ? OR (" + ts + " = ? AND " + inc + " > ?)" +
                          " ORDER BY " + ts + " ASC, " + inc + " ASC" + limitClause(chunkSize);
            }
        };
    }

    private String qualify(String schema, String table) {
        // An empty schema yields an unqualified table name; parseTableSpec gives an empty schema
        // for a spec such as ".orders".
        if (schema == null || schema.isEmpty()) {
            return SqlIdentifier.quote(table);
        }
        return SqlIdentifier.quote(schema) + "." + SqlIdentifier.quote(table);
    }

    private String limitClause(int n) {
        // Oracle and DB2 get FETCH FIRST N ROWS ONLY; every other
        // database type gets LIMIT N.
        String dbType = config.databaseType().toLowerCase();
        return switch (dbType) {
            case "oracle", "db2" -> " FETCH FIRST " + n + " ROWS ONLY";
            default -> " LIMIT " + n;
        };
    }

    private void bindCursorParameters(PreparedStatement ps, CdcCursor cursor)
            throws SQLException {
        // An initial cursor produces SQL without placeholders, so nothing is bound.
        if (cursor.isInitial()) return;
        switch (config.mode()) {
            case INCREMENTING -> ps.setLong(1, cursor.incrementing());
            case TIMESTAMP -> ps.setTimestamp(1, Timestamp.from(cursor.timestamp()));
            case HYBRID -> {
                Timestamp ts = Timestamp.from(cursor.timestamp());
                ps.setTimestamp(1, ts);
                // The same timestamp fills both the strict and the equality comparison of the
                // HYBRID filter.
                ps.setTimestamp(2, ts);
                ps.setLong(3, cursor.incrementing());
            }
        }
    }

    private void applyStatementHints(PreparedStatement ps, int chunkSize) throws SQLException {
        if (config.queryTimeoutSeconds() > 0) {
            ps.setQueryTimeout(config.queryTimeoutSeconds());
        }
        // fetch size is capped at the chunk size (and at least 1)
        int fetch = Math.min(config.fetchSize(), Math.max(1, chunkSize));
        ps.setFetchSize(fetch);
    }

    // ─────────────────────────────────────────────────────────────────────
    // helpers
    // ─────────────────────────────────────────────────────────────────────

    private CdcCursor cursorFor(Map<String, Object> row) {
        // A null result means the row lacks a readable cursor value; drainRows then keeps the
        // previous cursor.
        return switch (config.mode()) {
            case INCREMENTING -> {
                Long v = readLong(row, config.incrementalColumn());
                yield v != null ? CdcCursor.ofIncrementing(v) : null;
            }
            case TIMESTAMP -> {
                Instant ts = readInstant(row, config.timestampColumn());
                yield ts != null ? CdcCursor.ofTimestamp(ts) : null;
            }
            case HYBRID -> {
                Instant ts = readInstant(row, config.timestampColumn());
                Long inc = readLong(row, config.incrementalColumn());
                yield ts != null && inc != null ? CdcCursor.ofHybrid(ts, inc) : null;
            }
        };
    }

    /**
     * Returns null for SQL NULL, a missing column or unparsable text; Numbers are truncated by
     * longValue, so 12.7 becomes 12.
     */
    private static Long readLong(Map<String, Object> row, String column) {
        Object v = lookupCaseInsensitive(row, column);
        if (v == null) return null;
        if (v instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Instant readInstant(Map<String, Object> row, String column) {
        Object v = lookupCaseInsensitive(row, column);
        if (v == null) return null;
        if (v instanceof Instant i) return i;
        // Timestamp is checked before Date, which it extends, so nanoseconds kept by toInstant are
        // not lost to millisecond getTime.
        if (v instanceof Timestamp ts) return ts.toInstant();
        if (v instanceof Date d) return Instant.ofEpochMilli(d.getTime());
        if (v instanceof LocalDateTime ldt) {
            // A zone-less LocalDateTime is read as UTC, and a Number as epoch milliseconds.
            return ldt.atZone(ZoneOffset.UTC).toInstant();
        }
        if (v instanceof Number n) return Instant.ofEpochMilli(n.longValue());
        try {
            // Text must be an ISO-8601 instant such as 2020-01-01T00:00:00Z; anything else yields
            // null.
            return Instant.parse(v.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static Object lookupCaseInsensitive(Map<String, Object> row, String column) {
        // Exact match first, then the lowercase name, then a
        // case-insensitive scan over all labels.
        Object v = row.get(column);
        // A present key whose value is SQL NULL also falls through; the scan then finds that same
        // key and still returns null.
        if (v != null) return v;
        v = row.get(column.toLowerCase());
        if (v != null) return v;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Keys use the metadata column names rather than row labels, and null key values are left out,
     * so the key may have fewer entries than pkCols.
     */
    private static Map<String, Object> extractKey(Map<String, Object> row, List<String> pkCols) {
        if (pkCols == null || pkCols.isEmpty()) return Map.of();
        Map<String, Object> key = new LinkedHashMap<>();
        for (String pk : pkCols) {
            Object v = lookupCaseInsensitive(row, pk);
            if (v != null) key.put(pk, v);
        }
        return key;
    }

    private static List<String> readPrimaryKeys(JdbcConnectionPool pool, String schema, String table)
            throws SQLException {
        Connection conn = pool.acquire();
        // Schema and table are passed exactly as parsed from the spec, with a null catalog.
        try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, schema, table)) {
            // Drop duplicate column names while keeping the order in which
            // columns first appear.
            Set<String> set = new HashSet<>();
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME");
                if (col != null && set.add(col)) list.add(col);
            }
            // An immutable copy is returned because the list is shared by every poll of the table
            // through pkCache.
            return List.copyOf(list);
        } finally {
            pool.release(conn);
        }
    }

    private static String[] parseTableSpec(String tableSpec) {
        // The limit of 2 splits only at the first dot: "a.b.c" gives schema "a" and table "b.c".
        String[] parts = tableSpec.split("\\.", 2);
        if (parts.length == 2) return new String[] {parts[0], parts[1]};
        return new String[] {"public", parts[0]};
    }

    private static CdcEngineException classify(SQLException e) {
        String state = e.getSQLState();
        // Checked first, so a non-transient exception is terminal whatever its SQLState.
        if (e instanceof SQLNonTransientException) {
            return CdcEngineException.terminal("Non-transient SQL error: " + e.getMessage(), e);
        }
        if (state == null) {
            return CdcEngineException.transient_("SQL error (no SQLState): " + e.getMessage(), e);
        }
        if (state.startsWith("28") || state.startsWith("42")) {
            // 28xxx: invalid auth spec, 42xxx: syntax/access violation
            return CdcEngineException.terminal("Terminal SQL error (state=" + state + "): " + e.getMessage(), e);
        }
        // Any other SQLState, for example one starting with 08, is treated as retryable.
        return CdcEngineException.transient_("Transient SQL error (state=" + state + "): " + e.getMessage(), e);
    }
}
