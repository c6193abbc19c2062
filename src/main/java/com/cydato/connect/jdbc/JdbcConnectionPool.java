package com.cydato.connect.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal connection pool for JDBC sink/source connectors.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 *   JdbcConnectionPool pool = new JdbcConnectionPool(url, user, password, maxPoolSize);
 *   Connection conn = pool.acquire();   // blocks if all slots busy
 *   try { ... } finally { pool.release(conn); }
 * }</pre>
 *
 * <p>Thread-safe via a {@link BlockingQueue}-backed slot pool.
 * Idle connections are validated via {@link Connection#isValid(int)} on each acquire.
 */
public final class JdbcConnectionPool implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(JdbcConnectionPool.class);
    private static final int VALIDATION_TIMEOUT_SECONDS = 2;
    private static final int ACQUIRE_TIMEOUT_SECONDS    = 30;

    private final String        jdbcUrl;
    private final String        username;
    private final String        password;
    private final int           maxPoolSize;
    private final BlockingQueue<Connection> pool;
    private final AtomicInteger totalCreated  = new AtomicInteger(0);
    private final AtomicBoolean closed        = new AtomicBoolean(false);

    /**
     * @param jdbcUrl      JDBC URL
     * @param username     DB username
     * @param password     DB password
     * @param maxPoolSize  maximum number of simultaneous connections (dflt: 5)
     */
    public JdbcConnectionPool(String jdbcUrl, String username, String password, int maxPoolSize) {
        this.jdbcUrl     = Objects.requireNonNull(jdbcUrl, "jdbcUrl");
        this.username    = username;
        this.password    = password;
        // A non-positive size falls back to 5. The queue capacity equals maxPoolSize, so every
        // connection counted in totalCreated can be held idle at once.
        this.maxPoolSize = maxPoolSize > 0 ? maxPoolSize : 5;
        this.pool        = new ArrayBlockingQueue<>(this.maxPoolSize);
    }

    public JdbcConnectionPool(String jdbcUrl, String username, String password) {
        this(jdbcUrl, username, password, 5);
    }

    /**
     * Acquire a connection from the pool.
     *
     * <p>Behaviour:
     * <ol>
     *   <li>If idle connection available & valid → return it immediately.
     *   <li>If total created &lt; maxPoolSize → create a new connection.
     *   <li>Else → wait up to {@value ACQUIRE_TIMEOUT_SECONDS}s for one to be released.
     * </ol>
     *
     * @return a validated {@link Connection}
     * @throws SQLException if pool is closed, times out, or DB connection fails
     */
    public Connection acquire() throws SQLException {
        if (closed.get()) throw new SQLException("Connection pool is closed");

        // Try an idle connection first
        Connection conn = pool.poll();
        if (conn != null) {
            if (isValid(conn)) return conn;
            closeQuietly(conn);
            // As below, the discarded connection frees its slot for a replacement.
            totalCreated.decrementAndGet();
        }

        // Create a new connection if under poolSize
        if (totalCreated.getAndUpdate(n -> n < maxPoolSize ? n + 1 : n) < maxPoolSize) {
            // The slot is reserved before connecting so the count includes a connection still
            // being opened. It is given back below if the driver fails.
            try {
                conn = DriverManager.getConnection(jdbcUrl, username, password);
                log.debug("Created new pooled connection ({}/{})", totalCreated.get(), maxPoolSize);
                return conn;
            } catch (SQLException e) {
                totalCreated.decrementAndGet();
                throw e;
            }
        }

        // Wait for an idle connection
        try {
            // This is reached only when the pool is at capacity. It waits at most 30 s for a
            // release.
            conn = pool.poll(ACQUIRE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for pooled connection", e);
        }

        if (conn == null) {
            throw new SQLException(
                    "Timed out waiting for pooled connection after " + ACQUIRE_TIMEOUT_SECONDS + "s");
        }
        if (isValid(conn)) return conn;

        // Replace bad connection
        closeQuietly(conn);
        // The discarded connection frees its slot, so the retry can open a replacement instead of
        // waiting again.
        totalCreated.decrementAndGet();
        return acquire();
    }

    /**
     * Return a connection to the pool.
     * @param conn the connection to return (closed instead if the pool is closed)
     */
    public void release(Connection conn) {
        if (conn == null) return;
        // close() drains only connections that are idle at that moment. Connections handed back
        // afterwards are closed here instead of being pooled.
        if (closed.get()) { closeQuietly(conn); return; }
        if (!pool.offer(conn)) {
            // Pool is full — discard (shouldn't happen in normal operation)
            closeQuietly(conn);
            totalCreated.decrementAndGet();
        }
    }

    /**
     * Close all idle connections. After close, {@link #acquire()} throws {@link SQLException}.
     */
    @Override
    public void close() {
        // Only the first call drains the queue. Later calls return at once.
        if (!closed.compareAndSet(false, true)) return;
        Connection conn;
        while ((conn = pool.poll()) != null) {
            closeQuietly(conn);
        }
        log.info("JDBC connection pool closed (total created: {})", totalCreated.get());
    }

    /** Number of idle connections currently in the pool. */
    public int size() { return pool.size(); }

    /** Total connections created (including those currently in use). */
    public int totalCreated() { return totalCreated.get(); }

    // ---- Helpers --------------------------------------------------------

    private static boolean isValid(Connection conn) {
        // Each check can block for up to 2 s on the driver round-trip. Any SQLException counts as
        // invalid.
        try { return conn != null && !conn.isClosed() && conn.isValid(VALIDATION_TIMEOUT_SECONDS); }
        catch (SQLException e) { return false; }
    }

    private static void closeQuietly(Connection conn) {
        // Close failures are only logged at debug level, so release and close never throw.
        try { if (conn != null && !conn.isClosed()) conn.close(); }
        catch (SQLException e) { log.debug("Error closing pooled connection: {}", e.getMessage()); }
    }
}
