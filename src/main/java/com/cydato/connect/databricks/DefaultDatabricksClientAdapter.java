package com.cydato.connect.databricks;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydato.connect.jdbc.SqlIdentifier;
import com.cydato.connect.sink.SinkRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Databricks adapter — three write modes, JDBC-pooled.
 *
 * <ul>
 *   <li>{@link DatabricksWriteMode#COPY COPY INTO} — flush batch to a gzip JSONL file
 *       and {@code PUT} it to the configured staging volume, then trigger
 *       {@code COPY INTO &lt;catalog&gt;.&lt;schema&gt;.&lt;table&gt; FROM
 *       '&lt;staging-uri&gt;'} to bulk-load on Databricks compute.</li>
 *   <li>{@link DatabricksWriteMode#INSERT INSERT INTO} — row-by-row {@code PreparedStatement}
 *       batches against the destination table.</li>
 *   <li>{@link DatabricksWriteMode#MERGE MERGE INTO} — same staging path as COPY,
 *       then a single {@code MERGE INTO ... USING ...} statement that
 *       upserts the staged records on the configured key column.</li>
 * </ul>
 *
 * <p>Connections come from a bounded {@link BlockingQueue} and are reused
 * across batches. Invalid connections found when acquiring are closed and
 * discarded; the pool grows back lazily up to the configured cap.
 *
 * <p>The connection runs in {@code autoCommit=false} during multi-statement
 * work and the staging file cleanup ({@code REMOVE '<uri>'}) happens after the
 * COPY or MERGE has committed. If the audit table is configured, the audit
 * insert happens in the same transaction as the data write.
 *
 * <p>Once {@code close()} has run, acquiring a connection raises
 * {@link ConnectException}.
 */
public final class DefaultDatabricksClientAdapter implements DatabricksClientAdapter {

    private static final Logger log = LoggerFactory.getLogger(DefaultDatabricksClientAdapter.class);

    /** Class.forName target — Databricks JDBC driver, loaded on first connect. */
    private static final String DATABRICKS_DRIVER = "com.databricks.client.jdbc.Driver";

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private final DatabricksConnectorConfig config;
    private final BlockingQueue<Connection> pool;
    private final AtomicInteger totalCreated = new AtomicInteger(0);
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicLong fileCounter = new AtomicLong(0);

    /** Cached INSERT statement — built lazily on first use. */
    private volatile String preparedInsertSql;

    public DefaultDatabricksClientAdapter(final DatabricksConnectorConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        // The queue's capacity equals poolMaxSize, the same cap that bounds totalCreated.
        this.pool = new ArrayBlockingQueue<>(config.poolMaxSize());
    }

    @Override
    public synchronized void connect() {
        if (connected.get()) return;
        if (closed.get()) {
            throw new ConnectException("Adapter has been closed and cannot be reconnected");
        }
        ensureDriverLoaded();
        try {
            // At least one connection is opened even when poolMinSize is zero. This also checks
            // the credentials before connect() reports success.
            final int target = Math.max(1, config.poolMinSize());
            for (int i = 0; i < target; i++) {
                final Connection c = openConnection();
                pool.offer(c);
                totalCreated.incrementAndGet();
            }
        } catch (final Exception e) {
            // Connections opened before the failure are closed, and the count is reset, so a later
            // connect() call starts from an empty pool.
            drainPool();
            throw translate(e);
        }
        connected.set(true);
        log.info("Databricks adapter connected: host={} httpPath={} catalog={}.{} table={} mode={}",
                config.host(), config.httpPath(), config.catalog(), config.schema(), config.table(),
                config.writeMode());
    }

    @Override
    public boolean isConnected() {
        // This returns false once close() has run, even though connected is reset there too.
        return connected.get() && !closed.get();
    }

    @Override
    public void executeBatch(final List<SinkRecord> batch) {
        Objects.requireNonNull(batch, "batch");
        // An empty batch returns before the connection check, so it is a no-op even on an
        // unconnected adapter.
        if (batch.isEmpty()) return;
        if (!isConnected()) {
            throw new ConnectException("Adapter is not connected — call connect() first");
        }
        switch (config.writeMode()) {
            case COPY   -> writeCopy(batch);
            case INSERT -> writeInsertBatch(batch);
            case MERGE  -> writeMerge(batch);
            // Any write mode other than the three listed writes nothing.
            default     -> { }
        }
    }

    @Override
    public synchronized void close() {
        // compareAndSet lets only the first caller drain the pool. Repeated calls to close()
        // return immediately.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        connected.set(false);
        drainPool();
        log.info("Databricks adapter closed (total connections created: {})", totalCreated.get());
    }

    // ════════════════════════════════════════════════════════════
    //  COPY / MERGE — staging volume path
    // ════════════════════════════════════════════════════════════

    private void writeCopy(final List<SinkRecord> batch) {
        runStagedStatement(batch, (conn, stagedUri) -> {
            final String copySql =
                    "COPY INTO " + config.qualifiedTable()
                            + " FROM '" + stagedUri + "'"
                            + " FILEFORMAT = JSON"
                            + " FORMAT_OPTIONS ('multiLine' = 'false', 'inferSchema' = 'false')"
                            + " COPY_OPTIONS ('mergeSchema' = 'true', 'force' = 'true')";
            try (Statement st = conn.createStatement()) {
                st.execute(copySql);
            }
        });
    }

    private void writeMerge(final List<SinkRecord> batch) {
        // The key column is resolved before any connection or temp file exists. The quoted name is
        // reused on both sides of the ON clause.
        final String keyColumn = config.mergeKeyColumn()
                .orElseThrow(() -> new TerminalException("MERGE mode requires databricks.merge.key.column"));
        final String quotedKey = SqlIdentifier.quote(keyColumn);
        runStagedStatement(batch, (conn, stagedUri) -> {
            final String mergeSql =
                    "MERGE INTO " + config.qualifiedTable() + " AS t"
                            + " USING (SELECT * FROM json.`" + stagedUri + "`"
                            + " QUALIFY ROW_NUMBER() OVER (PARTITION BY " + quotedKey
                            + " ORDER BY `timestamp` DESC, `offset` DESC) = 1) AS s"
                            + " ON t." + quotedKey + " = s." + quotedKey
                            + " WHEN MATCHED THEN UPDATE SET *"
                            + " WHEN NOT MATCHED THEN INSERT *";
            try (Statement st = conn.createStatement()) {
                st.execute(mergeSql);
            }
        });
    }

    /**
     * Stage the batch as a single gzip JSONL file, run the supplied action
     * (COPY or MERGE), then {@code REMOVE} the staged file. All steps share
     * the same JDBC {@link Connection} so the commit scope and audit-table
     * writes line up.
     */
    private void runStagedStatement(final List<SinkRecord> batch, final StagedAction action) {
        // Configuration is checked before acquire(), so a missing staging location fails without
        // borrowing a connection.
        final String stagingBase = config.stagingLocation()
                .orElseThrow(() -> new TerminalException(
                        "databricks.staging.location is required for COPY / MERGE mode"));

        final Connection conn = acquire();
        Path tempFile = null;
        // The UUID plus a per-instance counter gives a unique name on every call, for example
        // prefix + uuid + "_7.json.gz".
        final String fileName = config.stagingFilePrefix()
                + UUID.randomUUID()
                + "_" + fileCounter.incrementAndGet()
                + ".json.gz";
        final String stagedUri = joinStagingPath(stagingBase, fileName);

        try {
            tempFile = Files.createTempFile("dbx-stage-", "-" + fileName);
            writeGzipJsonl(tempFile, batch);

            // Disable auto-commit for this execution; the transaction scope
            // spans the data write and the audit INSERT so they land — or
            // roll back — together.
            final boolean priorAutoCommit = conn.getAutoCommit();
            // If the driver refuses to turn auto-commit off, the batch still runs. Each statement
            // then commits on its own, and neither tryCommit nor safeRollback acts.
            try {
                conn.setAutoCommit(false);
            } catch (final SQLException ignored) {
                // Some drivers reject this; tryCommit() then skips the commit
                // because auto-commit stays on.
                log.debug("setAutoCommit(false) rejected by driver: {}", ignored.getMessage());
            }

            try {
                if (config.stagingAutoCreate()) {
                    ensureStagingVolume(conn, stagingBase);
                }

                // The local temp path is escaped because it is placed inside a quoted literal. For
                // example, /tmp/o'x becomes /tmp/o''x.
                final String putSql = "PUT '" + escapeSqlLiteral(tempFile.toAbsolutePath().toString())
                        + "' INTO '" + stagedUri + "' OVERWRITE";
                try (Statement st = conn.createStatement()) {
                    st.execute(putSql);
                }

                action.run(conn, stagedUri);

                config.qualifiedAuditTable().ifPresent(audit ->
                        insertAudit(conn, audit, batch.size(), "OK"));

                // The commit comes before REMOVE, so a failed cleanup can never undo loaded data.
                // A failed commit is only logged, and REMOVE still runs.
                tryCommit(conn);

                // Best-effort cleanup — if REMOVE fails, the file is just dead
                // weight on the volume; the next batch uses a fresh UUID and
                // will not collide.
                final String removeSql = "REMOVE '" + stagedUri + "'";
                try (Statement st = conn.createStatement()) {
                    st.execute(removeSql);
                } catch (final SQLException ignored) {
                    log.debug("Stage REMOVE failed (non-fatal)");
                }
            } catch (final SQLException | RuntimeException e) {
                // Rollback is attempted for any SQL or runtime exception raised inside this block.
                // After rollback the exception is mapped to the adapter's exception classes.
                safeRollback(conn);
                throw translate(e);
            } finally {
                try {
                    // The connection's original auto-commit mode is restored before release, so
                    // the next borrower of this pooled connection sees it unchanged.
                    conn.setAutoCommit(priorAutoCommit);
                } catch (final SQLException ignored) {
                    // ignore — we still return the connection to the pool
                }
            }
        } catch (final IOException e) {
            throw new TransientException("Failed to stage JSONL batch for Databricks", e);
        } catch (final TerminalException | TransientException | ConnectException e) {
            throw e;
        } catch (final Exception e) {
            throw translate(e);
        } finally {
            // The connection is returned and the local temp file deleted on every path, whether
            // PUT, the action or the commit succeeded or not.
            release(conn);
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (final IOException ignored) {
                    // ignore — best-effort temp file cleanup
                }
            }
        }
    }

    /**
     * Commit the current transaction if auto-commit is off; a failing commit
     * is logged and treated as a no-op.
     */
    private void tryCommit(final Connection conn) {
        try {
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (final SQLException ignored) {
            log.debug("Commit ignored on auto-commit-only endpoint: {}", ignored.getMessage());
        }
    }

    private static String joinStagingPath(final String base, final String fileName) {
        if (base.endsWith("/")) {
            return base + fileName;
        }
        return base + "/" + fileName;
    }

    /**
     * Volume creation for staging paths under a UC volume. The
     * {@code IF NOT EXISTS} guard makes this safe to re-run; failures are
     * surfaced as {@link SQLException} for the caller to translate.
     */
    private void ensureStagingVolume(final Connection conn, final String stagingBase) throws SQLException {
        // Only attempt this when the base looks like dbfs:/Volumes/<c>/<s>/<v>/...
        final String lower = stagingBase.toLowerCase();
        if (!lower.startsWith("dbfs:/volumes/")) {
            return;
        }
        // The prefix test above ignores case, and the prefix has a fixed length, so this cut is
        // correct for any casing. For example, dbfs:/Volumes/main/raw/stage/sub yields main, raw
        // and stage.
        final String trimmed = stagingBase.substring("dbfs:/Volumes/".length());
        final String[] parts = trimmed.split("/");
        // With fewer than three segments there is no full catalog.schema.volume name to create, so
        // nothing is created.
        if (parts.length < 3) {
            return;
        }
        final String volCatalog = parts[0];
        final String volSchema  = parts[1];
        final String volName    = parts[2];

        // Validate identifiers before embedding them — typo paths shouldn't
        // turn into injection vectors.
        try {
            SqlIdentifier.validate(volCatalog);
            SqlIdentifier.validate(volSchema);
            SqlIdentifier.validate(volName);
        } catch (final IllegalArgumentException e) {
            // CREATE VOLUME is skipped, but PUT still proceeds against the path as given.
            log.debug("Skipping CREATE VOLUME for non-identifier-safe path '{}'", stagingBase);
            return;
        }

        final String ddl = "CREATE VOLUME IF NOT EXISTS "
                + SqlIdentifier.quote(volCatalog) + "."
                + SqlIdentifier.quote(volSchema)  + "."
                + SqlIdentifier.quote(volName);
        try (Statement st = conn.createStatement()) {
            st.execute(ddl);
        }
    }

    private void insertAudit(final Connection conn, final String auditTable,
                              final int rows, final String status) {
        // Minimal portable audit row.
        final String sql = "INSERT INTO " + auditTable
                + " (loaded_at, table_name, row_count, status) VALUES (current_timestamp(), ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The table name is recorded as plain catalog.schema.table text, without identifier
            // quoting.
            ps.setString(1, config.catalog() + "." + config.schema() + "." + config.table());
            ps.setInt(2, rows);
            ps.setString(3, status);
            ps.executeUpdate();
        } catch (final SQLException e) {
            throw translate(e);
        }
    }

    /**
     * Write {@code batch} as gzip-JSONL into {@code target}. Each record becomes
     * a single JSON object per line:
     * {@code topic, partition, offset, timestamp, key, value, headers}.
     */
    private static void writeGzipJsonl(final Path target, final List<SinkRecord> batch) throws IOException {
        try (OutputStream raw = Files.newOutputStream(target);
             GZIPOutputStream gz = new GZIPOutputStream(raw);
             Writer w = new OutputStreamWriter(gz, StandardCharsets.UTF_8)) {
            for (final SinkRecord r : batch) {
                writeJsonRecord(w, r);
                // One object per line matches the 'multiLine' = 'false' format option in the COPY
                // statement.
                w.write('\n');
            }
        }
    }

    /** Streaming JSON encoder for one record of the staging file. */
    static void writeJsonRecord(final Writer w, final SinkRecord r) throws IOException {
        // AUTO_CLOSE_TARGET is disabled so that closing this per-record generator leaves the
        // shared writer and gzip stream open for the next line.
        try (JsonGenerator g = JSON_FACTORY.createGenerator(w).disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)) {
            g.writeStartObject();
            g.writeStringField("topic", r.topic());
            g.writeNumberField("partition", r.partition());
            g.writeNumberField("offset", r.offset());
            g.writeNumberField("timestamp", r.timestamp());
            if (r.key() != null) {
                g.writeStringField("key", r.key());
            }
            final byte[] v = r.value();
            if (v != null && v.length > 0) {
                final String text = new String(v, StandardCharsets.UTF_8);
                // Only the first character is checked. Text starting with { or [ is embedded raw
                // without parsing and must itself be valid JSON. Leading whitespace makes the
                // value a plain string.
                if (looksLikeJson(text)) {
                    g.writeFieldName("value");
                    g.writeRawValue(text);
                } else {
                    g.writeStringField("value", text);
                }
            } else {
                // Both null and zero-length values become a JSON null. A missing key or empty
                // headers omit the field entirely.
                g.writeNullField("value");
            }
            if (r.headers() != null && !r.headers().isEmpty()) {
                g.writeObjectFieldStart("headers");
                for (final Map.Entry<String, String> e : r.headers().entrySet()) {
                    g.writeStringField(e.getKey(), e.getValue());
                }
                g.writeEndObject();
            }
            g.writeEndObject();
            // Flushing pushes the object into the writer before the caller appends the newline
            // that ends the JSONL line.
            g.flush();
        }
    }

    private static boolean looksLikeJson(final String s) {
        if (s == null || s.isEmpty()) return false;
        final char c = s.charAt(0);
        return c == '{' || c == '[';
    }

    // ════════════════════════════════════════════════════════════
    //  INSERT — row-by-row PreparedStatement path
    // ════════════════════════════════════════════════════════════

    private void writeInsertBatch(final List<SinkRecord> batch) {
        final Connection conn = acquire();
        // This defaults to true so the finally block has a value to restore if getAutoCommit()
        // itself throws.
        boolean priorAutoCommit = true;
        try {
            try {
                priorAutoCommit = conn.getAutoCommit();
                conn.setAutoCommit(false);
            } catch (final SQLException ignored) {
                // ignore — fall back to commit() being skipped
            }

            try (PreparedStatement ps = conn.prepareStatement(insertSql())) {
                for (final SinkRecord r : batch) {
                    ps.setString(1, r.topic());
                    ps.setInt(2, r.partition());
                    ps.setLong(3, r.offset());
                    ps.setLong(4, r.timestamp());
                    ps.setString(5, r.key());
                    ps.setString(6, encodePayload(r));
                    ps.addBatch();
                }
                // The whole batch is sent in one executeBatch call. It then commits together with
                // the audit row.
                ps.executeBatch();
            }

            config.qualifiedAuditTable().ifPresent(audit ->
                    insertAudit(conn, audit, batch.size(), "OK"));

            tryCommit(conn);
        } catch (final SQLException | RuntimeException e) {
            safeRollback(conn);
            throw translate(e);
        } finally {
            try {
                conn.setAutoCommit(priorAutoCommit);
            } catch (final SQLException ignored) {
                // ignore
            }
            release(conn);
        }
    }

    private String insertSql() {
        // The field is volatile. Concurrent first callers may each build the string, but they
        // produce identical text.
        final String cached = preparedInsertSql;
        if (cached != null) return cached;
        final String sql = "INSERT INTO " + config.qualifiedTable()
                + " (topic, partition_id, record_offset, record_timestamp, record_key, record_value)"
                + " VALUES (?, ?, ?, ?, ?, ?)";
        preparedInsertSql = sql;
        return sql;
    }

    private static String encodePayload(final SinkRecord r) throws SQLException {
        final byte[] v = r.value();
        // A null or empty value is bound as SQL NULL. Other bytes are decoded as UTF-8, with
        // malformed sequences replaced by U+FFFD.
        if (v == null || v.length == 0) return null;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (Writer w = new OutputStreamWriter(baos, StandardCharsets.UTF_8)) {
                w.write(new String(v, StandardCharsets.UTF_8));
            }
            return baos.toString(StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new SQLException("Failed to encode record payload", e);
        }
    }

    // ════════════════════════════════════════════════════════════
    //  Pool mechanics
    // ════════════════════════════════════════════════════════════

    Connection acquire() {
        if (closed.get()) {
            throw new ConnectException("Adapter is closed");
        }
        Connection conn = pool.poll();
        if (conn != null && isValid(conn)) {
            return conn;
        }
        if (conn != null) {
            closeQuietly(conn);
            // totalCreated counts live connections, both pooled and checked out. Uncounting a
            // discarded one lets the pool grow back to the cap.
            totalCreated.decrementAndGet();
        }
        // A new connection is opened only while the live count is under the cap. Otherwise the
        // caller blocks until another thread releases one.
        if (totalCreated.getAndUpdate(n -> n < config.poolMaxSize() ? n + 1 : n) < config.poolMaxSize()) {
            try {
                return openConnection();
            } catch (final Exception e) {
                totalCreated.decrementAndGet();
                throw translate(e);
            }
        }
        try {
            // The wait reuses the query timeout, rounded down to whole seconds but never below
            // one. For example, 500 ms becomes 0 s and is raised to 1 s.
            final long waitSec = Math.max(1, config.queryTimeout().toSeconds());
            final Connection waited = pool.poll(waitSec, TimeUnit.SECONDS);
            if (waited == null) {
                throw new TransientException("Timed out waiting for Databricks connection from pool");
            }
            if (isValid(waited)) return waited;
            closeQuietly(waited);
            totalCreated.decrementAndGet();
            // The invalid connection was closed and uncounted just above, so this retry may now
            // open a fresh one instead of waiting again. Each retry waits at most one more
            // timeout.
            return acquire();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransientException("Interrupted waiting for Databricks connection", e);
        }
    }

    void release(final Connection conn) {
        if (conn == null) return;
        // After close() the pool has already been drained, so a connection handed back later is
        // closed instead of re-pooled.
        if (closed.get()) {
            closeQuietly(conn);
            totalCreated.decrementAndGet();
            return;
        }
        // The queue's capacity is poolMaxSize, so a full queue rejects the offer. The surplus
        // connection is closed and uncounted rather than leaked.
        if (!pool.offer(conn)) {
            closeQuietly(conn);
            totalCreated.decrementAndGet();
        }
    }

    private void drainPool() {
        Connection c;
        while ((c = pool.poll()) != null) {
            closeQuietly(c);
        }
        totalCreated.set(0);
    }

    private static void closeQuietly(final Connection conn) {
        try {
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        } catch (final SQLException e) {
            log.debug("Error closing Databricks connection: {}", e.getMessage());
        }
    }

    private static boolean isValid(final Connection conn) {
        try {
            // isValid waits up to 2 seconds for the driver's liveness check.
            return conn != null && !conn.isClosed() && conn.isValid(2);
        } catch (final SQLException e) {
            return false;
        }
    }

    private static void safeRollback(final Connection conn) {
        try {
            // Rollback is skipped when auto-commit is on, because each statement has already
            // committed.
            if (conn != null && !conn.getAutoCommit() && !conn.isClosed()) {
                conn.rollback();
            }
        } catch (final SQLException ignored) {
            log.debug("Rollback failed (non-fatal): {}", ignored.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════
    //  Authentication / connection bootstrap
    // ════════════════════════════════════════════════════════════

    private static volatile boolean driverLoaded = false;

    private void ensureDriverLoaded() {
        // The flag is static, so the driver class is loaded once per JVM. Concurrent first loads
        // are harmless.
        if (driverLoaded) return;
        try {
            Class.forName(DATABRICKS_DRIVER);
            driverLoaded = true;
        } catch (final ClassNotFoundException e) {
            // Surface as ConnectException with a hint on the missing dependency.
            throw new ConnectException(
                    "Databricks JDBC driver not on classpath. Add com.databricks:databricks-jdbc to the runtime dependencies. (Detail: " + e.getMessage() + ")",
                    e);
        }
    }

    Connection openConnection() throws SQLException {
        final Properties props = new Properties();
        props.setProperty("UserAgentEntry", "StreamFlow");
        // The units differ: login and statement timeouts are in seconds, the socket timeout in
        // milliseconds. For example, a 30 s network timeout is sent as "30000".
        props.setProperty("LoginTimeout", String.valueOf(config.loginTimeout().toSeconds()));
        props.setProperty("SocketTimeout", String.valueOf(config.networkTimeout().toMillis()));
        props.setProperty("StatementTimeout", String.valueOf(config.queryTimeout().toSeconds()));

        switch (config.authMode()) {
            case OAUTH_M2M -> {
                props.setProperty("AuthMech", "11");   // OAuth M2M
                props.setProperty("Auth_Flow", "1");
                props.setProperty("OAuth2ClientId", config.oauthClientId());
                props.setProperty("OAuth2Secret", config.oauthClientSecret());
            }
            case PAT -> {
                props.setProperty("AuthMech", "3");
                // A personal access token is sent as the password, under the fixed user name
                // "token".
                props.setProperty("UID", "token");
                props.setProperty("PWD", config.personalAccessToken());
            }
            case USER_PASSWORD -> {
                props.setProperty("AuthMech", "3");
                props.setProperty("UID", config.user());
                props.setProperty("PWD", config.password());
            }
            default -> {
                // Other modes set no per-connection auth properties.
            }
        }
        return DriverManager.getConnection(config.buildJdbcUrl(), props);
    }

    /**
     * Map driver-raw exceptions onto our three-class hierarchy — see
     * {@link DatabricksClientAdapter}.
     */
    private static RuntimeException translate(final Exception e) {
        // Already-classified exceptions are returned unchanged, so translating twice never nests
        // wrappers.
        if (e instanceof TransientException transientException) return transientException;
        if (e instanceof TerminalException terminalException) return terminalException;
        if (e instanceof ConnectException ce) return ce;

        // This is checked before SQLState, so a non-transient exception carrying an 08 state is
        // terminal, not a connect error.
        if (e instanceof SQLNonTransientException) {
            return new TerminalException("Databricks non-transient error: " + e.getMessage(), e);
        }
        if (e instanceof SQLException se) {
            final String sqlState = se.getSQLState();
            final int code = se.getErrorCode();
            // SQLState 08xxx = connection-exception family → connect error.
            if (sqlState != null && sqlState.startsWith("08")) {
                return new ConnectException("Databricks connection error (" + sqlState + "): " + se.getMessage(), se);
            }
            // SQLState 28xxx = invalid authorization specification → terminal.
            // SQLState 42xxx = syntax-error or access-rule violation → terminal.
            if (sqlState != null && (sqlState.startsWith("28") || sqlState.startsWith("42"))) {
                return new TerminalException("Databricks auth/syntax error (" + sqlState + "): " + se.getMessage(), se);
            }
            // SQLState HYxxx with explicit auth keyword.
            if (sqlState != null && sqlState.startsWith("HY") && se.getMessage() != null
                    && se.getMessage().toLowerCase().contains("auth")) {
                return new TerminalException("Databricks HY-class auth error: " + se.getMessage(), se);
            }
            // Numeric vendor codes mirroring HTTP status codes.
            if (code == 401 || code == 403) {
                return new TerminalException("Databricks auth error (code " + code + "): " + se.getMessage(), se);
            }
            if (code == 429) {
                // Throttling is reported explicitly as transient.
                return new TransientException("Databricks throttling (429): " + se.getMessage(), se);
            }
            // Any other SQLException is treated as retryable.
            return new TransientException("Databricks transient SQL error: " + se.getMessage(), se);
        }
        if (e instanceof java.io.IOException) {
            return new TransientException("Databricks I/O error: " + e.getMessage(), e);
        }
        // Unclassified runtime exceptions are also treated as retryable.
        if (e instanceof RuntimeException re) {
            return new TransientException("Databricks adapter error: " + re.getMessage(), re);
        }
        return new TransientException("Databricks adapter error: " + e.getMessage(), e);
    }

    /** Escape single quotes inside a SQL string literal. */
    private static String escapeSqlLiteral(final String value) {
        return value.replace("'", "''");
    }

    /** Pool state accessors. */
    int totalConnectionsCreated() { return totalCreated.get(); }
    int poolSize() { return pool.size(); }

    /**
     * Closure-style staged write — receives an open {@link Connection} and the
     * staging URI, runs the COPY / MERGE statement. Lets the two paths reuse
     * the same scaffolding (temp file, PUT, audit, REMOVE).
     */
    @FunctionalInterface
    private interface StagedAction {
        void run(Connection conn, String stagedUri) throws SQLException;
    }
}
