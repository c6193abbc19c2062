package com.cydato.connect.runtime;

import com.cydato.common.event.EventConsumer;
import com.cydato.common.event.EventPublisher;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.Connector;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.metrics.ConnectorMetrics;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceConnector;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main runtime that manages the lifecycle of all source/sink connectors.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li><strong>Registration</strong> — registers connectors in the
 *       {@link ConnectorRegistry}.</li>
 *   <li><strong>Lifecycle management</strong> — starts, stops, and restarts
 *       connectors, with exponential backoff for automatic restarts.</li>
 *   <li><strong>Task management</strong> — each source connector gets a
 *       {@link ConnectorTask} that publishes through the {@link EventPublisher};
 *       each sink connector gets a {@link ConnectorTask} that accepts records via
 *       {@link SinkRecord} lists. Every started connector runs inside a
 *       {@link ConnectorSandbox}.</li>
 *   <li><strong>Offset tracking</strong> — offsets are kept in an
 *       {@link OffsetStore} shared with the tasks.</li>
 *   <li><strong>Metrics</strong> — collects and exposes per-connector
 *       metrics (records, errors).</li>
 * </ul>
 *
 * <h3>Execution model:</h3>
 * <pre>
 *   ConnectorRuntime.startConnector(id)
 *     ├─ ConnectorTask(source-1)  → EventPublisher
 *     ├─ ConnectorTask(source-2)  → EventPublisher
 *     ├─ ConnectorTask(sink-1)    ← SinkRecord batch ← EventConsumer
 *     └─ ConnectorTask(sink-2)    ← SinkRecord batch ← EventConsumer
 * </pre>
 *
 * <p>All tasks run on virtual threads.</p>
 */
public final class ConnectorRuntime implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ConnectorRuntime.class);
    private static final Duration DEFAULT_SHUTDOWN_TIMEOUT = Duration.ofSeconds(30);
    private static final int DEFAULT_MAX_RESTART_ATTEMPTS = 5;

    private final ConnectorRegistry registry;
    private final OffsetStore offsetStore;
    private final EventPublisher eventPublisher;
    private final EventConsumer eventConsumer;

    private final ConcurrentHashMap<String, ConnectorConfig> configs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ConnectorMetrics> metricsMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ConnectorTask> tasks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Future<?>> taskFutures = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicInteger> restartCounts = new ConcurrentHashMap<>();
    private final java.util.Set<String> restartsScheduled = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<String, ConnectorSandbox> sandboxes = new ConcurrentHashMap<>();

    private final ExecutorService taskExecutor;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final int maxRestartAttempts;
    private final Duration shutdownTimeout;
    private ConnectorHealthMonitor healthMonitor;
    private Future<?> healthMonitorFuture;
    private volatile DeadLetterQueueManager dlqManager;

    /**
     * Creates a ConnectorRuntime with default settings.
     *
     * @param registry the connector registry
     */
    public ConnectorRuntime(ConnectorRegistry registry) {
        // Without a publisher or consumer, sink connectors are never subscribed and receive
        // records only through deliverToSink.
        this(registry, new InMemoryOffsetStore(), null, null, DEFAULT_MAX_RESTART_ATTEMPTS, DEFAULT_SHUTDOWN_TIMEOUT);
    }

    /**
     * Creates a ConnectorRuntime with custom offset store and restart settings.
     *
     * @param registry          the connector registry
     * @param offsetStore       persistent offset store
     * @param maxRestartAttempts maximum auto-restart attempts
     */
    public ConnectorRuntime(ConnectorRegistry registry, OffsetStore offsetStore, int maxRestartAttempts) {
        this(registry, offsetStore, null, null, maxRestartAttempts, DEFAULT_SHUTDOWN_TIMEOUT);
    }

    /**
     * Creates a fully configured ConnectorRuntime.
     *
     * @param registry           the connector registry
     * @param offsetStore        persistent offset store
     * @param eventPublisher     publisher for source records (may be null for sink-only)
     * @param eventConsumer      consumer for sink records (may be null for source-only)
     * @param maxRestartAttempts maximum auto-restart attempts
     * @param shutdownTimeout    timeout for graceful shutdown
     */
    public ConnectorRuntime(ConnectorRegistry registry,
                            OffsetStore offsetStore,
                            EventPublisher eventPublisher,
                            EventConsumer eventConsumer,
                            int maxRestartAttempts,
                            Duration shutdownTimeout) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.offsetStore = Objects.requireNonNull(offsetStore, "offsetStore");
        this.eventPublisher = eventPublisher;
        this.eventConsumer = eventConsumer;
        // Used only for connectors that have no stored config.
        this.maxRestartAttempts = maxRestartAttempts;
        this.shutdownTimeout = Objects.requireNonNull(shutdownTimeout, "shutdownTimeout");
        // One new virtual thread per submitted task, with no pool size limit.
        this.taskExecutor = Executors.newVirtualThreadPerTaskExecutor(); // Java 21 virtual threads
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    /**
     * Starts the runtime and its health monitor. Connectors are started
     * separately.
     */
    public void start() {
        // Only the first call creates and submits a health monitor; later calls just log.
        if (!running.compareAndSet(false, true)) {
            log.warn("ConnectorRuntime is already running");
            return;
        }
        log.info("Starting ConnectorRuntime with {} registered connector(s)", registry.size());

        // Start health monitor
        healthMonitor = new ConnectorHealthMonitor(
                registry, metricsMap,
                com.cydato.connect.config.ConnectorConfig.DEFAULT_HEALTH_CHECK_INTERVAL,
                com.cydato.connect.config.ConnectorConfig.DEFAULT_STALL_THRESHOLD,
                eventPublisher,
                this::handleAutoRestart);
        // The monitor runs on the same virtual-thread executor as the tasks and calls
        // handleAutoRestart for restarts.
        healthMonitorFuture = taskExecutor.submit(healthMonitor);

        log.info("ConnectorRuntime started");
    }

    /**
     * Registers a connector and optionally starts it.
     *
     * @param connector the connector to register
     * @param config    configuration for the connector
     * @param autoStart whether to start the connector immediately
     */
    public void registerConnector(Connector connector, ConnectorConfig config, boolean autoStart) {
        Objects.requireNonNull(connector, "connector");
        Objects.requireNonNull(config, "config");

        // Initialize and register through Connector.initialize(); the id is read afterwards, since
        // a connector may take its id from the config.
        connector.initialize(config);
        String id = connector.connectorId();

        // Register in pluggable registry
        registry.register(connector);
        // Registering an existing ID again replaces its config and resets its metrics and restart
        // count.
        configs.put(id, config);
        metricsMap.put(id, new ConnectorMetrics(id));
        restartCounts.put(id, new AtomicInteger(0));

        log.info("Registered connector '{}' (type={}, autoStart={})",
                id, connector.type(), autoStart);

        // When the runtime is not running, the connector is only registered. It is started later
        // through startConnector or startAll.
        if (autoStart && running.get()) {
            startConnector(id);
        }
    }

    /**
     * Starts (or restarts) a connector by ID inside a {@link ConnectorSandbox}.
     *
     * <p>Both source and sink connectors run on dedicated virtual threads so
     * their lifecycle is independent of the calling thread. The connector is
     * started through its {@link ConnectorSandbox}, which is configured with
     * the per-operation timeout, memory budget and failure threshold from the
     * connector's configuration.</p>
     *
     * @param connectorId the connector to start
     * @throws IllegalArgumentException if the connector is not registered
     * @throws IllegalStateException    if the connector has no configuration
     */
    public void startConnector(String connectorId) {
        Connector connector = registry.get(connectorId)
            .orElseThrow(() -> new IllegalArgumentException("Connector not found: " + connectorId));

        // A future that is done, whether it finished, failed or was cancelled, allows a new start.
        // Only a live future blocks it.
        Future<?> existing = taskFutures.get(connectorId);
        if (existing != null && !existing.isDone()) {
            log.warn("Connector '{}' is already running", connectorId);
            return;
        }

        // Remove any dead task
        cleanupTask(connectorId);

        ConnectorConfig config = configs.get(connectorId);
        if (config == null) {
            throw new IllegalStateException("No configuration for connector: " + connectorId);
        }

        // Metrics are reused across restarts, so counts accumulate over the connector's whole
        // registration rather than per run.
        ConnectorMetrics metrics = metricsMap.computeIfAbsent(connectorId, ConnectorMetrics::new);

        // Create sandbox and start the connector through it
        ConnectorSandbox sandbox = new ConnectorSandbox(
                connector,
                config.sandboxOperationTimeout(),
                config.sandboxMemoryLimitBytes(),
                config.sandboxFailureThreshold());
        sandboxes.put(connectorId, sandbox);
        sandbox.start();
        log.info("Connector '{}' sandboxed: timeout={}, memBudget={}MB, failureThreshold={}",
                connectorId, config.sandboxOperationTimeout(),
                config.sandboxMemoryLimitBytes() / (1024 * 1024),
                config.sandboxFailureThreshold());

        // A connector implementing both SourceConnector and SinkConnector takes the source branch
        // only. It is never subscribed to a topic.
        if (connector instanceof SourceConnector source) {
            ConnectorTask task = ConnectorTask.forSource(
                connectorId + "-task-0",
                source,
                eventPublisher,
                offsetStore,
                metrics,
                config);
            tasks.put(connectorId, task);
            taskFutures.put(connectorId, taskExecutor.submit(task));
        } else if (connector instanceof SinkConnector sink) {
            ConnectorTask task = ConnectorTask.forSink(
                connectorId + "-task-0",
                sink,
                offsetStore,
                metrics,
                config);
            tasks.put(connectorId, task);
            taskFutures.put(connectorId, taskExecutor.submit(task));

            // Auto-subscribe sink to target topic if EventConsumer is available
            if (eventConsumer != null) {
                // Without a consumer, records must be pushed through deliverToSink.
                subscribeSinkToTopic(connectorId, config, task);
            }
        } else {
            // Fallback: keep a placeholder loop running while the runtime is active
            taskFutures.put(connectorId, taskExecutor.submit(() -> {
                monitoredAwaitLoop(connectorId);
            }));
        }

        restartCounts.computeIfAbsent(connectorId, s -> new AtomicInteger(0));
        log.info("Started connector '{}' in sandbox (type={}, timeout={}, memBudget={}MB)",
                connectorId, connector.type(), "30s", "64");
    }

    /**
     * Stops a running connector by ID. The underlying connector is
     * also stopped: through its {@link ConnectorSandbox} when one exists,
     * otherwise by calling its <code>stop()</code> method directly.
     *
     * @param connectorId the connector to stop
     */
    public void stopConnector(String connectorId) {
        // The task is first asked to stop, then its future is cancelled with interruption, and
        // only then is the connector itself stopped.
        ConnectorTask task = tasks.get(connectorId);
        if (task != null) {
            task.stop();
        }

        Future<?> future = taskFutures.get(connectorId);
        if (future != null) {
            future.cancel(true);
        }

        // Shut down the actual connector through sandbox or directly
        registry.get(connectorId).ifPresent(connector -> {
            // Unsubscribe sink from topic if EventConsumer is available
            if (eventConsumer != null) {
                ConnectorConfig config = configs.get(connectorId);
                // This goes by the declared type, so BIDIRECTIONAL connectors are unsubscribed as
                // well as SINK ones.
                if (config != null && (connector.type() == ConnectorType.SINK
                        || connector.type() == ConnectorType.BIDIRECTIONAL)) {
                    config.targetTopic().ifPresent(topic -> {
                        try {
                            // A failed unsubscribe is only logged, so the connector is still
                            // stopped.
                            eventConsumer.unsubscribe(topic);
                        } catch (Exception e) {
                            log.warn("Error unsubscribing '{}' from topic '{}': {}",
                                connectorId, topic, e.getMessage());
                        }
                    });
                }
            }

            // Attempt graceful stop — prefer sandboxed stop
            ConnectorSandbox sandbox = sandboxes.remove(connectorId);
            if (sandbox != null) {
                sandbox.stop();
            } else {
                try {
                    connector.stop();
                } catch (Exception e) {
                    log.warn("Error stopping connector '{}': {}", connectorId, e.getMessage());
                }
            }
        });

        // Task references are dropped only after the connector has been stopped.
        cleanupTask(connectorId);
        log.info("Stopped connector '{}'", connectorId);
    }

    /**
     * Unregisters a connector and stops it if running.
     *
     * @param connectorId the connector to unregister
     */
    public void unregisterConnector(String connectorId) {
        // The connector is stopped while still registered, because stopConnector looks it up in
        // the registry to unsubscribe and stop it.
        stopConnector(connectorId);
        registry.unregister(connectorId);
        configs.remove(connectorId);
        metricsMap.remove(connectorId);
        restartCounts.remove(connectorId);
        // Stored offsets are removed, so registering the same ID again starts with no saved
        // offset.
        offsetStore.delete(connectorId);
        log.info("Unregistered connector '{}'", connectorId);
    }

    /**
     * Starts all registered connectors that are not already running.
     */
    public void startAll() {
        for (Connector c : registry.getAll()) {
            String id = c.connectorId();
            Future<?> f = taskFutures.get(id);
            // Connectors with a live future are skipped. A failure to start one is logged and the
            // loop continues.
            if (f == null || f.isDone()) {
                try {
                    startConnector(id);
                } catch (Exception e) {
                    log.error("Failed to start connector '{}': {}", id, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Stops all running connectors.
     */
    public void stopAll() {
        // The IDs are copied first because stopConnector removes entries from taskFutures while
        // the loop runs.
        for (String id : List.copyOf(taskFutures.keySet())) {
            try {
                stopConnector(id);
            } catch (Exception e) {
                log.error("Failed to stop connector '{}': {}", id, e.getMessage(), e);
            }
        }
    }

    // ── Sink delivery ─────────────────────────────────────────────────────

    /**
     * Delivers records to a sink connector for processing.
     *
     * <p>If the sink connector has an active task, records are enqueued
     * to it. Otherwise the connector's put method is called directly,
     * followed by a flush.</p>
     *
     * @param connectorId the sink connector ID
     * @param records     the records to deliver
     */
    public void deliverToSink(String connectorId, List<SinkRecord> records) {
        ConnectorTask task = tasks.get(connectorId);
        // With an active task, records are queued rather than written directly.
        if (task != null) {
            task.enqueueForSink(records);
        } else {
            // Fallback: direct delivery
            Connector connector = registry.get(connectorId).orElse(null);
            if (connector instanceof SinkConnector sink) {
                long startNanos = System.nanoTime();
                try {
                    sink.put(records);
                    // A direct delivery is flushed right after each batch, since no task is
                    // buffering it.
                    sink.flush(Map.of());
                    // Null values count as zero bytes. For example, two records with a 10-byte
                    // value and a null value count as 10 bytes.
                    long bytes = records.stream()
                            .mapToLong(r -> r.value() != null ? r.value().length : 0L)
                            .sum();
                    ConnectorMetrics metrics = metricsMap.get(connectorId);
                    if (metrics != null) {
                        metrics.recordConsumed(records.size(), bytes, System.nanoTime() - startNanos);
                    }
                } catch (Exception e) {
                    ConnectorMetrics metrics = metricsMap.get(connectorId);
                    if (metrics != null) {
                        // One error is counted per failed batch, whatever its size. Metrics may be
                        // absent for an ID no longer tracked.
                        metrics.recordErrors(1);
                    }
                    log.error("Error delivering to sink '{}': {}", connectorId, e.getMessage(), e);
                }
            } else {
                log.warn("Cannot deliver to '{}': not a sink connector or not registered", connectorId);
            }
        }
    }

    /**
     * Returns the sandbox for a connector, or <code>null</code> if not running.
     */
    public ConnectorSandbox getSandbox(String connectorId) {
        return sandboxes.get(connectorId);
    }

    // ── Queries ───────────────────────────────────────────────────────────

    /**
     * Returns the connector registry.
     */
    public ConnectorRegistry getRegistry() {
        return registry;
    }

    /**
     * Returns the offset store.
     */
    public OffsetStore getOffsetStore() {
        return offsetStore;
    }

    /**
     * Returns metrics for a connector, if available.
     */
    public Optional<ConnectorMetrics> getMetrics(String connectorId) {
        return Optional.ofNullable(metricsMap.get(connectorId));
    }

    /**
     * Returns a metrics snapshot for a connector.
     */
    public Optional<ConnectorMetrics.MetricsSnapshot> getMetricsSnapshot(String connectorId) {
        ConnectorMetrics m = metricsMap.get(connectorId);
        return m != null ? Optional.of(m.snapshot()) : Optional.empty();
    }

    /**
     * Returns the count of actively running connector tasks.
     */
    public int activeConnectorCount() {
        // Only tasks in RUNNING state count. Fallback loops are never included.
        return (int) tasks.values().stream()
                .filter(t -> t.state() == ConnectorTask.State.RUNNING)
                .count();
    }

    /**
     * Returns total records processed across all connectors.
     */
    public long totalRecordsProcessed() {
        return metricsMap.values().stream()
                .map(ConnectorMetrics::snapshot)
                .mapToLong(ConnectorMetrics.MetricsSnapshot::totalRecords)
                .sum();
    }

    /**
     * Returns total errors across all connectors.
     */
    public long totalErrors() {
        return metricsMap.values().stream()
                .mapToLong(ConnectorMetrics::errorCount)
                .sum();
    }

    /**
     * Returns a task state for a connector, if present.
     */
    public Optional<ConnectorTask.State> taskState(String connectorId) {
        ConnectorTask task = tasks.get(connectorId);
        return task != null ? Optional.of(task.state()) : Optional.empty();
    }

    /**
     * Returns the most recent health check for a connector.
     */
    public com.cydato.connect.runtime.ConnectorHealthMonitor.HealthCheck lastHealthCheck(String connectorId) {
        // This is null before start() has been called.
        return healthMonitor != null ? healthMonitor.lastCheck(connectorId) : null;
    }

    /**
     * Returns all current health check results.
     */
    public Map<String, com.cydato.connect.runtime.ConnectorHealthMonitor.HealthCheck> allHealthChecks() {
        return healthMonitor != null ? healthMonitor.allChecks() : Map.of();
    }

    /**
     * Returns true if the runtime is currently active.
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Returns a snapshot summary of the runtime.
     */
    public RuntimeStatus status() {
        return new RuntimeStatus(
                running.get(),
                registry.size(),
                activeConnectorCount(),
                totalRecordsProcessed(),
                totalErrors(),
                Instant.now()
        );
    }

    /**
     * Runtime summary for observability endpoints.
     */
    public record RuntimeStatus(
            boolean running,
            int registeredConnectors,
            int activeConnectors,
            long totalRecordsProcessed,
            long totalErrors,
            Instant timestamp
    ) {}

    // ── Backpressure Buffer Registry ─────────────────────────────────────

    /** Per-connector backpressure buffer instances. */
    private final ConcurrentHashMap<String, BackpressureBuffer<Object>> backpressureBuffers = new ConcurrentHashMap<>();

    /** Default buffer capacity in items. */
    private volatile int backpressureBufferSize = 10000;

    /** Sets the Dead Letter Queue manager for routing failed records. */
    public void setDlqManager(DeadLetterQueueManager dlqManager) {
        this.dlqManager = dlqManager;
    }

    /** Returns the Dead Letter Queue manager, or null if none has been set. */
    public DeadLetterQueueManager getDlqManager() {
        return dlqManager;
    }

    /**
     * Sets the backpressure buffer capacity (in records) for buffers created afterwards.
     *
     * @param bufferSize capacity in items
     */
    public void setBackpressureBufferSize(int bufferSize) {
        // Existing buffers keep their capacity.
        this.backpressureBufferSize = bufferSize;
    }

    /**
     * Returns the backpressure buffer for the given connector, creating it if absent.
     *
     * @param connectorId the connector ID
     */
    public BackpressureBuffer<Object> getBackpressureBuffer(String connectorId) {
        // The buffer is created on the first request, with the capacity in effect at that moment.
        return backpressureBuffers.computeIfAbsent(connectorId,
                id -> new BackpressureBuffer<>(backpressureBufferSize));
    }

    /**
     * Returns buffer utilization per connector (0–100%).
     */
    public Map<String, Float> backpressureUtilizations() {
        LinkedHashMap<String, Float> result = new LinkedHashMap<>();
        backpressureBuffers.forEach((id, buf) -> result.put(id, buf.utilizationPct()));
        // The result is an immutable copy, and Map.copyOf does not keep the insertion order.
        return Map.copyOf(result);
    }

    /**
     * Returns the health monitor instance.
     */
    public ConnectorHealthMonitor getHealthMonitor() {
        return healthMonitor;
    }

    // ── Shutdown ──────────────────────────────────────────────────────────

    /**
     * Initiates a <b>graceful</b> shutdown of the runtime.
     *
     * <p>Unlike {@link #close()}, which shuts down tasks immediately,
     * this method:</p>
     * <ol>
     *   <li>Stops accepting new records (sets running=false)</li>
     *   <li>Flushes all sink connectors</li>
     *   <li>Commits offsets for all source connectors</li>
     *   <li>Waits for in-flight messages to complete (up to shutdown timeout)</li>
     *   <li>Stops all connectors gracefully</li>
     *   <li>Closes all connectors</li>
     *   <li>Terminates background tasks</li>
     * </ol>
     *
     * <p>This method is idempotent — calling it multiple times is safe.</p>
     */
    public void shutdown() {
        // shutdown() and close() share this flag, so whichever runs first does the work and the
        // other returns. The executor is shut down in both, so calling start() afterwards cannot
        // submit the health monitor.
        if (!running.compareAndSet(true, false)) {
            log.info("ConnectorRuntime is already shut down or shutting down");
            return;
        }
        log.info("Initiating graceful shutdown of ConnectorRuntime ({} connector(s))...", registry.size());

        // Phase 1: Stop accepting new records (running=false already set)
        log.info("  [1/5] Stopped accepting new records");

        // Phase 2: Flush all sink connectors
        log.info("  [2/5] Flushing all sink connectors...");
        // Sinks are flushed directly on the connector while their tasks may still be running.
        for (Connector c : registry.getAll()) {
            if (c instanceof SinkConnector sink) {
                try {
                    sink.flush(Map.of());
                    log.debug("    Flushed sink connector '{}'", c.connectorId());
                } catch (Exception e) {
                    log.warn("    Failed to flush sink connector '{}': {}", c.connectorId(), e.getMessage());
                }
            }
        }

        // Phase 3: Commit all source connectors
        log.info("  [3/5] Committing all source connectors...");
        for (Connector c : registry.getAll()) {
            if (c instanceof SourceConnector source) {
                try {
                    // Sources are committed with an empty record list.
                    source.commit(List.of());
                    log.debug("    Committed source connector '{}'", c.connectorId());
                } catch (Exception e) {
                    log.warn("    Failed to commit source connector '{}': {}", c.connectorId(), e.getMessage());
                }
            }
        }

        // Phase 4: Wait for in-flight messages (up to shutdown timeout)
        log.info("  [4/5] Waiting up to {}s for in-flight messages...", shutdownTimeout.toSeconds());
        // One deadline is shared by all tasks, not one per task. With a 30s timeout, if the first
        // task takes 20s, the next one gets at most 10s. Once it runs out, the remaining tasks are
        // not stopped here; phase 5 and the executor shutdown deal with them.
        long deadline = System.currentTimeMillis() + shutdownTimeout.toMillis();
        for (ConnectorTask task : List.copyOf(tasks.values())) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                log.warn("    Shutdown timeout reached, forcing remaining tasks to stop");
                break;
            }
            task.stop();
            // The connector ID is recovered by stripping the suffix added at start, so
            // "orders-task-0" looks up the future stored under "orders". The replacement applies
            // to every occurrence of "-task-0" in the task ID.
            Future<?> future = taskFutures.get(task.taskId().replace("-task-0", ""));
            if (future != null) {
                try {
                    // Timeouts, cancellation and task failures are all logged at debug level, and
                    // shutdown moves on to the next task.
                    future.get(remaining, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    log.debug("    Task {} did not finish within timeout: {}", task.taskId(), e.getMessage());
                }
            }
        }

        // Phase 5: Stop and close all connectors
        log.info("  [5/5] Stopping and closing all connectors...");
        // Stop and close are in separate try blocks, so close runs even when stop fails.
        for (Connector c : registry.getAll()) {
            try {
                c.stop();
                log.debug("    Stopped connector '{}'", c.connectorId());
            } catch (Exception e) {
                log.warn("    Error stopping connector '{}': {}", c.connectorId(), e.getMessage());
            }
            try {
                c.close();
                log.debug("    Closed connector '{}'", c.connectorId());
            } catch (Exception e) {
                log.warn("    Error closing connector '{}': {}", c.connectorId(), e.getMessage());
            }
        }

        // Stop health monitor
        if (healthMonitor != null) {
            healthMonitor.stop();
        }
        if (healthMonitorFuture != null) {
            healthMonitorFuture.cancel(true);
        }

        // Shut down the executor
        taskExecutor.shutdown();
        try {
            // Here the wait is a fixed 5 seconds, independent of shutdownTimeout, because phase 4
            // has already waited for tasks.
            if (!taskExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)) {
                taskExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            taskExecutor.shutdownNow();
            // The interrupt flag is restored so callers still see the interruption.
            Thread.currentThread().interrupt();
        }

        // Clear caches
        tasks.clear();
        taskFutures.clear();
        backpressureBuffers.clear();

        log.info("Graceful shutdown of ConnectorRuntime complete");
    }

    /**
     * Shuts down the runtime. Stops all connectors and waits
     * for their tasks to complete, with a configurable timeout.
     */
    @Override
    public void close() {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        log.info("Shutting down ConnectorRuntime (timeout={})...", shutdownTimeout);

        // Stop health monitor
        if (healthMonitor != null) {
            healthMonitor.stop();
        }
        if (healthMonitorFuture != null) {
            healthMonitorFuture.cancel(true);
        }

        // Stop all connectors (this signals tasks to exit)
        stopAll();

        // Close connectors
        for (Connector c : registry.getAll()) {
            try {
                c.close();
            } catch (Exception e) {
                log.error("Error closing connector '{}': {}", c.connectorId(), e.getMessage(), e);
            }
        }

        // Shut down the executor
        taskExecutor.shutdown();
        try {
            // toSeconds() truncates: a 1500ms timeout waits 1s, and anything under 1s does not
            // wait before shutdownNow.
            if (!taskExecutor.awaitTermination(shutdownTimeout.toSeconds(), TimeUnit.SECONDS)) {
                log.warn("Task executor did not terminate within timeout, forcing shutdown");
                taskExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            taskExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // Clear caches
        tasks.clear();
        taskFutures.clear();
        // After close() the runtime keeps no configs, so startConnector would fail for every ID.
        metricsMap.clear();
        configs.clear();
        restartCounts.clear();

        log.info("ConnectorRuntime shut down");
    }

    // ── Internal ──────────────────────────────────────────────────────────

    /**
     * Auto-restart handler invoked by ConnectorHealthMonitor.
     * Uses exponential backoff and respects the configured maxRetries.
     */
    private void handleAutoRestart(String connectorId) {
        // The count is missing for IDs never registered, those unregistered, and all IDs after
        // close().
        AtomicInteger counter = restartCounts.get(connectorId);
        if (counter == null) {
            log.warn("Cannot restart unknown connector '{}'", connectorId);
            return;
        }
        // A restart still waiting out its backoff is not scheduled a second time.
        if (!restartsScheduled.add(connectorId)) return;

        // The counter is incremented before the limit check and is reset only after a successful
        // restart. Once the limit is passed, every later health-monitor call is refused until
        // something resets it.
        int attempt = counter.incrementAndGet();
        ConnectorConfig config = configs.get(connectorId);
        // A per-connector maxRetries always wins. The runtime-wide maxRestartAttempts applies only
        // when the connector has no stored config. With a limit of 0, every restart is refused.
        int maxRetries = config != null ? config.maxRetries() : maxRestartAttempts;

        if (attempt > maxRetries) {
            log.error("Connector '{}' exceeded max restart attempts ({}/{}), giving up",
                    connectorId, attempt, maxRetries);
            restartsScheduled.remove(connectorId);
            return;
        }

        // Exponential backoff: 1s, 2s, 4s, ...
        long backoffMs = (long) Math.pow(2, attempt - 1) * 1000L;

        log.info("Scheduling restart for connector '{}' in {}ms (attempt {}/{})",
                connectorId, backoffMs, attempt, maxRetries);

        // The backoff sleep runs on its own virtual thread, so the caller returns at once instead
        // of blocking for the delay.
        taskExecutor.submit(() -> {
            try {
                Thread.sleep(backoffMs);
                // The runtime may have been shut down during the backoff sleep. In that case the
                // restart is skipped without touching the connector.
                if (running.get()) {
                    // The old connector is stopped first. Otherwise startConnector would see a
                    // live future and return without restarting.
                    stopConnector(connectorId);
                    startConnector(connectorId);
                    // This is only reached if both stopConnector and startConnector returned
                    // without throwing. A failed restart leaves the incremented count in place.
                    counter.set(0); // Reset counter on successful restart
                    log.info("Successfully restarted connector '{}'", connectorId);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.error("Failed to restart connector '{}' (attempt {}/{}): {}",
                        connectorId, attempt, maxRetries, e.getMessage(), e);
            } finally {
                restartsScheduled.remove(connectorId);
            }
        });
    }

    /**
     * Subscribes a sink connector to its configured target topic.
     * Records consumed from the topic are routed into the sink task
     * via {@link ConnectorTask#enqueueForSink}.
     *
     * @param connectorId the sink connector ID
     * @param config      the connector configuration
     * @param task        the sink task that buffers and delivers records
     */
    private void subscribeSinkToTopic(String connectorId, ConnectorConfig config, ConnectorTask task) {
        Optional<String> topicOpt = config.targetTopic();
        if (topicOpt.isEmpty()) {
            log.warn("Sink connector '{}' has no target topic configured; "
                    + "use deliverToSink() for manual delivery", connectorId);
            return;
        }

        String topic = topicOpt.get();
        // Each consumed event becomes its own single-record batch on the sink task.
        eventConsumer.subscribe(topic, event -> {
            // Convert StreamEvent to SinkRecord and enqueue
            SinkRecord sinkRecord = new SinkRecord(
                    event.getTopic(),
                    event.getPartition(),
                    event.getKey(),
                    event.payloadDirect(),
                    event.getHeaders(),
                    event.getOffset(),
                    event.getTimestampEpochMillis()
            );
            task.enqueueForSink(List.of(sinkRecord));
        });

        log.info("Subscribed sink connector '{}' to topic '{}'", connectorId, topic);
    }

    /**
     * Monitored await loop for connectors that don't implement
     * SourceConnector/SinkConnector but are still registered.
     */
    private void monitoredAwaitLoop(String connectorId) {
        log.debug("Monitored await loop started for '{}'", connectorId);
        // The flag is checked once a second, so the loop ends within about a second after the
        // runtime stops running, or at once when interrupted.
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.debug("Monitored await loop ended for '{}'", connectorId);
    }

    /**
     * Cleans up task references and futures for a connector.
     */
    private void cleanupTask(String connectorId) {
        tasks.remove(connectorId);
        taskFutures.remove(connectorId);
    }
}
