package com.cydato.connect.runtime;

import com.cydato.connect.connector.Connector;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamFlow Connect — Connector Sandbox.
 *
 * <p>Wraps a {@link Connector} instance with resource enforcement and fault isolation.
 * Provides timeout enforcement, memory budget monitoring, failure threshold tracking,
 * and automatic restart with exponential backoff.
 *
 * <pre>
 * ┌─────────────────────────────────────────────┐
 * │              ConnectorSandbox                │
 * ├─────────────────────────────────────────────┤
 * │  Timeout Enforcement (executor Future)       │
 * │  ┌──────┐ ┌──────┐ ┌───────┐ ┌──────┐     │
 * │  │ put  │ │flush │ │ poll  │ │commit│     │
 * │  │ 30s  │ │ 30s  │ │  30s  │ │ 30s  │     │
 * │  └──────┘ └──────┘ └───────┘ └──────┘     │
 * │                                              │
 * │  Memory Budget (bytes, backpressure)         │
 * │  ┌──────────────────────────────────────┐    │
 * │  │ currentBytes / budgetBytes = 72.4%   │    │
 * │  └──────────────────────────────────────┘    │
 * │                                              │
 * │  Failure Threshold (consecutive errors)      │
 * │  ┌──────────────────────────────────────┐    │
 * │  │ failures >= threshold → auto-restart │    │
 * │  └──────────────────────────────────────┘    │
 * │                                              │
 * │  Restart with Exponential Backoff            │
 * │  ┌──────────────────────────────────────┐    │
 * │  │ base=1s × 2^(attempt-1), max=5min    │    │
 * │  └──────────────────────────────────────┘    │
 * └─────────────────────────────────────────────┘
 * </pre>
 *
 * <p>Usage:
 * <pre>
 * ConnectorSandbox sandbox = new ConnectorSandbox(connector);
 * sandbox.start();
 *
 *  // Safe operations with timeout enforcement
 *  boolean ok = sandbox.safePut(records);
 *  sandbox.safeFlush(offsets);
 *
 *  // Memory-aware operations
 *  if (sandbox.isPaused()) {
 *  // Connector paused due to memory budget — skip put, flush to release
 *  }
 * </pre>
 *
 * <p>Thread Safety: all operations are serialized through a single-threaded executor.
 * The sandbox is safe to call from any thread.
 */
public final class ConnectorSandbox {

    private static final Logger log = LoggerFactory.getLogger(ConnectorSandbox.class);

    // ── Defaults ──
    private static final Duration DEFAULT_OPERATION_TIMEOUT = Duration.ofSeconds(30);
    private static final long DEFAULT_MEMORY_BUDGET_BYTES = 64 * 1024 * 1024L; // 64MB
    private static final int DEFAULT_FAILURE_THRESHOLD = 10;
    private static final long BASE_RESTART_BACKOFF_MS = 1000;
    private static final long MAX_RESTART_BACKOFF_MS = 300_000; // 5 minutes

    // ── State ──
    private final Connector connector;
    private final String connectorId;
    private final Duration operationTimeout;
    private final long memoryBudgetBytes;
    private final int failureThreshold;
    private final ExecutorService sandboxExecutor;

    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    private final AtomicInteger totalRestarts = new AtomicInteger(0);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicBoolean restarting = new AtomicBoolean(false);
    private final AtomicLong totalOperations = new AtomicLong(0);
    private final AtomicLong totalTimeouts = new AtomicLong(0);
    private final AtomicLong totalErrors = new AtomicLong(0);
    private final AtomicLong totalMemoryPauses = new AtomicLong(0);
    private final AtomicLong currentBufferBytes = new AtomicLong(0);

    /**
     * Creates a sandbox with default settings.
     */
    public ConnectorSandbox(Connector connector) {
        this(connector, DEFAULT_OPERATION_TIMEOUT, DEFAULT_MEMORY_BUDGET_BYTES, DEFAULT_FAILURE_THRESHOLD);
    }

    /**
     * Creates a sandbox with custom settings.
     *
     * @param connector              the connector to wrap
     * @param operationTimeout       timeout for each operation (put/flush/poll/commit)
     * @param memoryBudgetBytes      max bytes to buffer before pausing the connector
     * @param failureThreshold       consecutive failures before auto-restart
     */
    public ConnectorSandbox(Connector connector, Duration operationTimeout,
                            long memoryBudgetBytes, int failureThreshold) {
        this.connector = connector;
        // Read once here. The thread name and all log lines use this value even if the connector's
        // ID changes later.
        this.connectorId = connector.connectorId();
        this.operationTimeout = operationTimeout;
        this.memoryBudgetBytes = memoryBudgetBytes;
        this.failureThreshold = failureThreshold;

        // Single-threaded executor per sandbox = isolation + serialization
        this.sandboxExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "sandbox-" + connectorId);
            // A daemon thread, so a sandbox that is never stopped does not keep the JVM alive.
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((thread, ex) ->
                    log.error("Uncaught exception in sandbox '{}': {}", connectorId, ex.getMessage(), ex));
            return t;
        });
    }

    // ── Safe Operations ──

    /**
     * Safely delivers records to a sink connector with timeout enforcement.
     *
     * @param records the records to deliver
     * @return true if successful, false if timeout or error
     */
    public boolean safePut(List<SinkRecord> records) {
        if (stopped.get()) return false;
        if (paused.get()) {
            log.debug("Sandbox '{}': put rejected — connector paused (memory budget exceeded)", connectorId);
            return false;
        }

        // Estimate memory impact
        long recordBytes = records.stream().mapToLong(SinkRecord::valueLength).sum();
        long newBufferSize = currentBufferBytes.addAndGet(recordBytes);

        // The check is strict: a buffer exactly at the budget does not pause. With the 64MB
        // default, 60MB buffered plus a 5MB batch gives 65MB and pauses.
        if (newBufferSize > memoryBudgetBytes) {
            paused.set(true);
            totalMemoryPauses.incrementAndGet();
            log.warn("Sandbox '{}': PAUSED — memory budget exceeded ({} > {} bytes)",
                    connectorId, newBufferSize, memoryBudgetBytes);
        }

        // The batch that crosses the budget is still delivered; the pause only refuses later puts
        // until a flush succeeds. The cast runs inside the task, so a connector that is not a
        // SinkConnector fails as an ExecutionException and counts toward the failure threshold.
        return executeWithTimeout("put", () -> {
            ((SinkConnector) connector).put(records);
            return null;
        });
    }

    /**
     * Safely flushes a sink connector with timeout enforcement.
     */
    public boolean safeFlush(Map<String, SinkOffset> offsets) {
        if (stopped.get()) return false;

        return executeWithTimeout("flush", () -> {
            ((SinkConnector) connector).flush(offsets);
            // The buffer is cleared and the pause lifted only when flush completes inside the
            // task. A failed or timed-out flush leaves both as they were.
            currentBufferBytes.set(0); // Flush clears buffer

            // Check if we can resume after flush
            if (paused.get()) {
                paused.set(false);
                log.info("Sandbox '{}': RESUMED after flush (buffer cleared)", connectorId);
            }
            return null;
        });
    }

    /**
     * Safely polls a source connector with timeout enforcement.
     *
     * @param pollTimeout expected poll duration (actual timeout is operationTimeout)
     * @return records polled, or empty list on timeout/error
     */
    public List<SourceRecord> safePoll(Duration pollTimeout) {
        if (stopped.get()) return List.of();

        List<SourceRecord> result = executeWithTimeoutResult("poll", () ->
                ((SourceConnector) connector).poll(pollTimeout));

        // A null from a timeout, an error or the connector itself is returned as an empty list, so
        // callers never see null.
        return result != null ? result : List.of();
    }

    /**
     * Safely commits a source connector with timeout enforcement.
     */
    public boolean safeCommit(List<SourceOffset> offsets) {
        if (stopped.get()) return false;

        return executeWithTimeout("commit", () -> {
            ((SourceConnector) connector).commit(offsets);
            return null;
        });
    }

    // ── Lifecycle ──

    /**
     * Starts the sandbox and the underlying connector.
     */
    public void start() {
        // Clears the stop, pause and failure state but keeps the buffer estimate and all totals.
        stopped.set(false);
        paused.set(false);
        consecutiveFailures.set(0);
        connector.start();
        log.info("Sandbox '{}' started (timeout={}ms, memoryBudget={}MB, failureThreshold={})",
                connectorId, operationTimeout.toMillis(), memoryBudgetBytes / (1024 * 1024), failureThreshold);
    }

    /**
     * Stops the sandbox and the underlying connector.
     */
    public void stop() {
        // Set first so that safe calls arriving during shutdown return early and are not
        // submitted.
        stopped.set(true);
        sandboxExecutor.shutdown();
        try {
            // Gives queued operations up to 10 seconds to finish before the worker thread is
            // interrupted.
            if (!sandboxExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                sandboxExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: the worker is still interrupted, and the caller's
            // interrupt flag is restored.
            sandboxExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        try {
            connector.stop();
        } catch (Exception e) {
            log.warn("Sandbox '{}': error during stop: {}", connectorId, e.getMessage());
        }
        log.info("Sandbox '{}' stopped (ops={}, timeouts={}, errors={}, restarts={}, memPauses={})",
                connectorId, totalOperations.get(), totalTimeouts.get(), totalErrors.get(),
                totalRestarts.get(), totalMemoryPauses.get());
    }

    // ── Query State ──

    /** Returns the wrapped connector. */
    public Connector getConnector() { return connector; }

    /** Returns the connector ID. */
    public String getConnectorId() { return connectorId; }

    /** Returns true if the sandbox is paused due to memory budget. */
    public boolean isPaused() { return paused.get(); }

    /** Returns true if the sandbox has been stopped. */
    public boolean isStopped() { return stopped.get(); }

    /** Returns the current connector status. */
    public ConnectorStatus getStatus() {
        if (stopped.get()) return ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
        // A memory pause is reported as RUNNING with a reason, because the connector itself is
        // still started.
        if (paused.get()) return ConnectorStatus.of(ConnectorStatus.State.RUNNING,
                "paused: memory budget exceeded");
        return connector.status();
    }

    /** Returns the total operations executed. */
    public long getTotalOperations() { return totalOperations.get(); }

    /** Returns the total timeouts. */
    public long getTotalTimeouts() { return totalTimeouts.get(); }

    /** Returns the total errors. */
    public long getTotalErrors() { return totalErrors.get(); }

    /** Returns the total memory pauses. */
    public long getTotalMemoryPauses() { return totalMemoryPauses.get(); }

    /** Returns the total restarts. */
    public int getTotalRestarts() { return totalRestarts.get(); }

    /** Returns the consecutive failure count. */
    public int getConsecutiveFailures() { return consecutiveFailures.get(); }

    /** Returns the current estimated buffer size in bytes. */
    public long getCurrentBufferBytes() { return currentBufferBytes.get(); }

    /** Returns the configured memory budget in bytes. */
    public long getMemoryBudgetBytes() { return memoryBudgetBytes; }

    /** Returns the memory usage as a percentage (0.0 - 100.0). */
    public double getMemoryUsagePct() {
        // A zero or negative budget reports 0.0 instead of dividing by zero. The value can exceed
        // 100 because the batch that crosses the budget is still added. For example, 48MB of 64MB
        // gives 75.0.
        return memoryBudgetBytes > 0
                ? (double) currentBufferBytes.get() / memoryBudgetBytes * 100.0
                : 0.0;
    }

    /** Returns a metrics snapshot. */
    public SandboxMetrics metrics() {
        // Each field is read separately, so the snapshot is not atomic across fields while
        // operations are running.
        return new SandboxMetrics(
                connectorId,
                totalOperations.get(), totalTimeouts.get(), totalErrors.get(),
                totalMemoryPauses.get(), totalRestarts.get(),
                consecutiveFailures.get(), currentBufferBytes.get(),
                memoryBudgetBytes, paused.get(), stopped.get());
    }

    // ── Internal Execution ──

    /**
     * Executes a side-effect operation with timeout enforcement.
     * Returns true on success, false on timeout/error.
     */
    private boolean executeWithTimeout(String operation, Callable<Void> task) {
        // Counted before submission, so rejected and interrupted calls also add to the operation
        // total.
        totalOperations.incrementAndGet();

        Future<Void> future = null;
        try {
            future = sandboxExecutor.submit(task);
            future.get(operationTimeout.toMillis(), TimeUnit.MILLISECONDS);

            // Success — reset failures
            consecutiveFailures.set(0);
            return true;

        } catch (TimeoutException e) {
            future.cancel(true);
            // A timeout is counted both as a timeout and as an error.
            totalTimeouts.incrementAndGet();
            totalErrors.incrementAndGet();
            onFailure(operation, "timeout after " + operationTimeout.toMillis() + "ms");
            return false;

        } catch (ExecutionException e) {
            totalErrors.incrementAndGet();
            // Reports the connector's own exception, not the wrapper added by the Future.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            onFailure(operation, cause.getMessage());
            return false;

        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag. An interrupt is not counted as a failure and
            // never triggers a restart.
            Thread.currentThread().interrupt();
            return false;

        } catch (RejectedExecutionException e) {
            // Sandbox is shutting down
            return false;
        }
    }

    /**
     * Executes a result-returning operation with timeout enforcement.
     * Returns null on timeout/error.
     */
    private <T> T executeWithTimeoutResult(String operation, Callable<T> task) {
        totalOperations.incrementAndGet();

        Future<T> future = null;
        try {
            future = sandboxExecutor.submit(task);
            T result = future.get(operationTimeout.toMillis(), TimeUnit.MILLISECONDS);

            // Success — reset failures
            consecutiveFailures.set(0);
            return result;

        } catch (TimeoutException e) {
            future.cancel(true);
            totalTimeouts.incrementAndGet();
            totalErrors.incrementAndGet();
            onFailure(operation, "timeout");
            return null;

        } catch (ExecutionException e) {
            totalErrors.incrementAndGet();
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            onFailure(operation, cause.getMessage());
            return null;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;

        } catch (RejectedExecutionException e) {
            // Raised once the executor is shut down. Like the other failure paths it returns null,
            // which safePoll turns into an empty list.
            return null;
        }
    }

    /**
     * Handles a failure: increment consecutive failures, trigger restart if threshold reached.
     */
    private void onFailure(String operation, String reason) {
        int failures = consecutiveFailures.incrementAndGet();
        log.error("Sandbox '{}' {} failed ({}/{}): {}",
                connectorId, operation, failures, failureThreshold, reason);

        // Uses >= rather than ==, so a failure arriving while the count is still at or above the
        // threshold also triggers a restart, unless one is already in progress.
        if (failures >= failureThreshold && restarting.compareAndSet(false, true)) {
            log.error("Sandbox '{}': FAILURE THRESHOLD reached ({} consecutive failures) — triggering restart",
                    connectorId, failures);
            triggerRestart();
        }
    }

    /**
     * Restarts the connector with exponential backoff.
     */
    private void triggerRestart() {
        // The counter is incremented first, so the first restart waits BASE × 2^0 = 1s. Attempts
        // 2, 3 and 9 wait 2s, 4s and 256s. From attempt 10 the result (512s) is held to the 300s
        // cap. The shift limit of 20 keeps the product at about 1.05e9 ms, well inside a long.
        int restarts = totalRestarts.incrementAndGet();
        // Shift is capped so the backoff cannot overflow into a negative or wrapped value
        long backoffMs = Math.min(
                BASE_RESTART_BACKOFF_MS * (1L << Math.min(restarts - 1, 20)),
                MAX_RESTART_BACKOFF_MS);

        log.warn("Sandbox '{}': restarting (attempt {}, backoff {}ms)", connectorId, restarts, backoffMs);

        // Restart in a virtual thread so the calling thread is not blocked by the backoff. Stop and
        // start run on the sandbox executor, after any operation still running there.
        Thread.ofVirtual().name("sandbox-restart-" + connectorId).start(() -> {
            try {
                sandboxExecutor.submit(() -> { connector.stop(); return null; }).get();
                Thread.sleep(backoffMs);
                sandboxExecutor.submit(() -> { connector.start(); return null; }).get();
                // Failure count, pause and buffer estimate are reset only after start succeeds. If
                // stop, sleep or start throws, the state is left unchanged and only a log line
                // records it.
                consecutiveFailures.set(0);
                paused.set(false);
                currentBufferBytes.set(0);
                log.info("Sandbox '{}': restarted successfully (attempt {})", connectorId, restarts);
            } catch (Exception e) {
                log.error("Sandbox '{}': restart failed: {}", connectorId, e.getMessage());
            } finally {
                restarting.set(false);
            }
        });
    }

    // ── Metrics Record ──

    /**
     * Immutable snapshot of sandbox metrics.
     */
    public record SandboxMetrics(
            String connectorId,
            long totalOperations,
            long totalTimeouts,
            long totalErrors,
            long totalMemoryPauses,
            int totalRestarts,
            int consecutiveFailures,
            long currentBufferBytes,
            long memoryBudgetBytes,
            boolean paused,
            boolean stopped
    ) {
        /** Returns the memory usage percentage. */
        public double memoryUsagePct() {
            // Same computation as getMemoryUsagePct, applied to the captured values.
            return memoryBudgetBytes > 0
                    ? (double) currentBufferBytes / memoryBudgetBytes * 100.0
                    : 0.0;
        }
    }
}
