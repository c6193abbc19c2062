package com.cydato.connect.runtime;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.metrics.ConnectorMetrics;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.connect.transform.ConnectorTransform;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single connector task executing source-polling or sink-delivery on the
 * thread that runs it.
 *
 * <h3>Task Lifecycle</h3>
 * <pre>
 *   CREATED → run() → RUNNING → stop() → STOPPING → STOPPED
 *                            ↘ error → FAILED
 * </pre>
 *
 * <h3>Source Task</h3>
 * Polls the source connector, waiting {@code config.pollInterval()} between
 * polls, publishes records to the event bus, and commits offsets.
 *
 * <h3>Sink Task</h3>
 * Delivers records enqueued via {@link #enqueueForSink} to the sink connector
 * in batches of at most {@code config.batchSize()}.
 *
 * <h3>Error Handling</h3>
 * On failure, retries with exponential backoff up to
 * {@code config.maxRetries()}. After exhausting retries, the task marks itself
 * FAILED.
 */
public final class ConnectorTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ConnectorTask.class);

    public enum State {
        CREATED, RUNNING, PAUSED, STOPPING, STOPPED, FAILED
    }

    private final String taskId;
    private final ConnectorType connectorType;
    private final SourceConnector sourceConnector;
    private final SinkConnector sinkConnector;
    private final EventPublisher eventPublisher;
    private final OffsetStore offsetStore;
    private final ConnectorMetrics metrics;
    private final ConnectorConfig config;
    private final List<ConnectorTransform<SourceRecord>> sourceTransforms;
    private final List<ConnectorTransform<SinkRecord>> sinkTransforms;

    private final AtomicReference<State> state = new AtomicReference<>(State.CREATED);
    private final AtomicInteger consecutiveErrors = new AtomicInteger(0);
    private volatile Thread taskThread;
    private volatile String lastErrorMessage;

    // Exponential backoff constants for retries after errors
    private static final long BASE_BACKOFF_MS = 100;
    private static final long MAX_BACKOFF_MS = 30_000;
    private static final double BACKOFF_MULTIPLIER = 2.0;

    // Sink batch accumulation buffer
    private final List<SinkRecord> sinkBuffer = new ArrayList<>();
    private final Object sinkBufferLock = new Object();

    /**
     * Creates a source connector task.
     */
    public static ConnectorTask forSource(String taskId,
                                           SourceConnector sourceConnector,
                                           EventPublisher eventPublisher,
                                           OffsetStore offsetStore,
                                           ConnectorMetrics metrics,
                                           ConnectorConfig config) {
        return new ConnectorTask(taskId, ConnectorType.SOURCE, sourceConnector, null,
                eventPublisher, offsetStore, metrics, config, List.of(), List.of());
    }

    /**
     * Creates a source connector task with transforms.
     * Transforms are applied to each {@link SourceRecord} after polling and
     * before publishing. If a transform returns {@code null}, the record is
     * filtered out.
     */
    public static ConnectorTask forSource(String taskId,
                                           SourceConnector sourceConnector,
                                           EventPublisher eventPublisher,
                                           OffsetStore offsetStore,
                                           ConnectorMetrics metrics,
                                           ConnectorConfig config,
                                           List<ConnectorTransform<SourceRecord>> transforms) {
        return new ConnectorTask(taskId, ConnectorType.SOURCE, sourceConnector, null,
                eventPublisher, offsetStore, metrics, config,
                transforms != null ? transforms : List.of(), List.of());
    }

    /**
     * Creates a sink connector task.
     */
    public static ConnectorTask forSink(String taskId,
                                          SinkConnector sinkConnector,
                                          OffsetStore offsetStore,
                                          ConnectorMetrics metrics,
                                          ConnectorConfig config) {
        return new ConnectorTask(taskId, ConnectorType.SINK, null, sinkConnector,
                null, offsetStore, metrics, config, List.of(), List.of());
    }

    /**
     * Creates a sink connector task with transforms.
     * Transforms are applied to each {@link SinkRecord} during batch delivery
     * and before calling {@code sinkConnector.put()}. If a transform returns
     * {@code null}, the record is filtered out.
     */
    public static ConnectorTask forSink(String taskId,
                                          SinkConnector sinkConnector,
                                          OffsetStore offsetStore,
                                          ConnectorMetrics metrics,
                                          ConnectorConfig config,
                                          List<ConnectorTransform<SinkRecord>> transforms) {
        return new ConnectorTask(taskId, ConnectorType.SINK, null, sinkConnector,
                null, offsetStore, metrics, config,
                List.of(), transforms != null ? transforms : List.of());
    }

    private ConnectorTask(String taskId,
                           ConnectorType connectorType,
                           SourceConnector sourceConnector,
                           SinkConnector sinkConnector,
                           EventPublisher eventPublisher,
                           OffsetStore offsetStore,
                           ConnectorMetrics metrics,
                           ConnectorConfig config,
                           List<ConnectorTransform<SourceRecord>> sourceTransforms,
                           List<ConnectorTransform<SinkRecord>> sinkTransforms) {
        this.taskId = Objects.requireNonNull(taskId, "taskId must not be null");
        this.connectorType = Objects.requireNonNull(connectorType, "connectorType must not be null");
        this.sourceConnector = sourceConnector;
        this.sinkConnector = sinkConnector;
        this.eventPublisher = eventPublisher;
        this.offsetStore = Objects.requireNonNull(offsetStore, "offsetStore must not be null");
        this.metrics = Objects.requireNonNull(metrics, "metrics must not be null");
        this.config = Objects.requireNonNull(config, "config must not be null");
        // List.copyOf throws on a null element, so a null transform fails construction.
        this.sourceTransforms = sourceTransforms != null ? List.copyOf(sourceTransforms) : List.of();
        this.sinkTransforms = sinkTransforms != null ? List.copyOf(sinkTransforms) : List.of();
    }

    // ── Runnable ──────────────────────────────────────────────────────────────

    @Override
    public void run() {
        // Only the first call moves CREATED to RUNNING; any later call, or a call after stop(),
        // logs and returns, so a task instance runs at most once.
        if (!state.compareAndSet(State.CREATED, State.RUNNING)) {
            log.warn("Task {} cannot start; current state is {}", taskId, state.get());
            return;
        }
        // If stop() runs before this line, it finds no thread to interrupt. The loops still exit
        // because they check state.
        taskThread = Thread.currentThread();
        log.info("Task {} started (type={})", taskId, connectorType);

        try {
            switch (connectorType) {
                case SOURCE -> runSourceLoop();
                case SINK -> runSinkLoop();
                // BIDIRECTIONAL tasks run only the source loop.
                case BIDIRECTIONAL -> runSourceLoop();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The state then becomes STOPPED below unless a loop
            // already set FAILED.
            Thread.currentThread().interrupt();
            log.info("Task {} interrupted", taskId);
        } catch (Exception e) {
            log.error("Task {} failed with unrecoverable error", taskId, e);
            // Any other exception ends the task without passing through STOPPED.
            lastErrorMessage = e.getMessage();
            state.set(State.FAILED);
            taskThread = null;
            return;
        }

        if (state.get() != State.FAILED) {
            state.set(State.STOPPED);
        }
        taskThread = null;
        log.info("Task {} stopped", taskId);
    }

    // ── Source Polling Loop ───────────────────────────────────────────────────

    private void runSourceLoop() throws InterruptedException {
        // A task built by a mismatched factory fails here. run() catches the exception and the
        // task becomes FAILED.
        Objects.requireNonNull(sourceConnector, "sourceConnector required for SOURCE task");
        Objects.requireNonNull(eventPublisher, "eventPublisher required for SOURCE task");

        Duration pollInterval = config.pollInterval();
        int maxRetries = config.maxRetries();

        while (state.get() == State.RUNNING) {
            try {
                List<SourceRecord> records = sourceConnector.poll(pollInterval);

                if (records != null && !records.isEmpty()) {
                    // Apply transforms to each record before publishing
                    if (!sourceTransforms.isEmpty()) {
                        List<SourceRecord> transformed = new ArrayList<>(records.size());
                        for (SourceRecord record : records) {
                            SourceRecord r = record;
                            // The first transform to return null drops the record, and later
                            // transforms are not called.
                            for (ConnectorTransform<SourceRecord> t : sourceTransforms) {
                                if (r == null) break;
                                r = t.apply(r);
                            }
                            if (r != null) {
                                transformed.add(r);
                            }
                        }
                        records = transformed;
                    }

                    // This continue skips the pollInterval sleep below, so the next poll starts at
                    // once.
                    if (records.isEmpty()) continue;

                    long startNanos = System.nanoTime();
                    long totalBytes = 0;

                    // Publish records to the event bus
                    List<CompletableFuture<EventPublisher.EventMetadata>> futures = new ArrayList<>(records.size());
                    List<SourceOffset> offsetsToCommit = new ArrayList<>();

                    for (SourceRecord record : records) {
                        StreamEvent event = StreamEvent.builder()
                                .topic(record.topic())
                                .type("connect.source." + config.connectorId())
                                .key(record.key())
                                .payload(record.value())
                                .headers(record.headers())
                                .timestampEpochMillis(record.timestamp())
                                .build();

                        futures.add(eventPublisher.publish(event));

                        // Track offsets for commit
                        if (!record.sourceOffset().isEmpty()) {
                            offsetsToCommit.add(new SourceOffset(
                                    record.sourcePartition(), record.sourceOffset()));
                        }
                        // Byte counts cover only the value; keys and headers are not counted.
                        totalBytes += (record.value() != null ? record.value().length : 0);
                    }

                    // Wait for all publications to complete
                    CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join();

                    long latencyNanos = System.nanoTime() - startNanos;

                    // Record metrics
                    metrics.recordProduced(records.size(), totalBytes, latencyNanos);

                    // Commit offsets to persistent store and source connector
                    commitSourceOffsets(offsetsToCommit);
                    // Offsets are saved to offsetStore before the connector is told. If a save
                    // throws, the connector commit is skipped and the failure counts as a poll
                    // error.
                    sourceConnector.commit(offsetsToCommit);

                    // Reset error counter on success
                    consecutiveErrors.set(0);
                }

                Thread.sleep(pollInterval.toMillis());

            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                int errorCount = consecutiveErrors.incrementAndGet();
                metrics.recordErrors(1);
                lastErrorMessage = e.getMessage();

                log.error("Task {} source poll error (consecutive={}): {}",
                        taskId, errorCount, e.getMessage(), e);

                // With maxRetries 3, errors one and two back off 100ms and 200ms, and the third
                // marks the task FAILED. A maxRetries of 0 or 1 fails on the first error.
                if (errorCount >= maxRetries) {
                    log.error("Task {} exceeded max retries ({}), marking as FAILED",
                            taskId, maxRetries);
                    state.set(State.FAILED);
                    return;
                }

                // Exponential backoff
                long backoffMs = computeBackoff(errorCount);
                log.info("Task {} backing off for {}ms before retry", taskId, backoffMs);
                Thread.sleep(backoffMs);
            }
        }
    }

    // ── Sink Delivery Loop ────────────────────────────────────────────────────

    private void runSinkLoop() throws InterruptedException {
        Objects.requireNonNull(sinkConnector, "sinkConnector required for SINK task");

        int batchSize = config.batchSize();
        int maxRetries = config.maxRetries();

        while (state.get() == State.RUNNING) {
            List<SinkRecord> batch;

            // Drain up to batchSize records from the buffer
            synchronized (sinkBufferLock) {
                while (sinkBuffer.isEmpty() && state.get() == State.RUNNING) {
                    // The timed wait re-checks state at least once a second, and the surrounding
                    // while guards against spurious wakeups.
                    sinkBufferLock.wait(1000);
                }
                // On stop, any records still in sinkBuffer are left there and not delivered.
                if (state.get() != State.RUNNING) {
                    return;
                }

                // A buffer larger than batchSize, for example after a re-queue, is drained over
                // several iterations.
                int drainSize = Math.min(sinkBuffer.size(), batchSize);
                // subList is a view of sinkBuffer, so the batch must be copied before the view is
                // cleared.
                batch = new ArrayList<>(sinkBuffer.subList(0, drainSize));
                sinkBuffer.subList(0, drainSize).clear();
            }

            if (batch.isEmpty()) {
                continue;
            }
            List<SinkRecord> drained = batch;

            // Apply transforms to each record before delivering
            if (!sinkTransforms.isEmpty()) {
                List<SinkRecord> transformed = new ArrayList<>(batch.size());
                for (SinkRecord record : batch) {
                    SinkRecord r = record;
                    for (ConnectorTransform<SinkRecord> t : sinkTransforms) {
                        if (r == null) break;
                        r = t.apply(r);
                    }
                    if (r != null) {
                        transformed.add(r);
                    }
                }
                batch = transformed;
            }

            if (batch.isEmpty()) continue;

            try {
                long startNanos = System.nanoTime();
                long totalBytes = batch.stream()
                        .mapToLong(r -> r.value() != null ? r.value().length : 0)
                        .sum();

                // Deliver to sink
                sinkConnector.put(batch);
                sinkConnector.flush(Map.of());

                long latencyNanos = System.nanoTime() - startNanos;

                // Record metrics
                metrics.recordConsumed(batch.size(), totalBytes, latencyNanos);

                // Reset error counter on success
                consecutiveErrors.set(0);

            } catch (Exception e) {
                int errorCount = consecutiveErrors.incrementAndGet();
                metrics.recordErrors(1);
                lastErrorMessage = e.getMessage();

                log.error("Task {} sink delivery error (consecutive={}): {}",
                        taskId, errorCount, e.getMessage(), e);

                if (errorCount >= maxRetries) {
                    log.error("Task {} exceeded max retries ({}), marking as FAILED",
                            taskId, maxRetries);
                    state.set(State.FAILED);
                    return;
                }

                // On retriable error, put records back and back off
                synchronized (sinkBufferLock) {
                    // Failed records go back at the head so they are retried before anything
                    // enqueued since. These are the records as drained, before any transform, so
                    // each attempt transforms them exactly once.
                    sinkBuffer.addAll(0, drained);
                }

                long backoffMs = computeBackoff(errorCount);
                log.info("Task {} backing off for {}ms before retry", taskId, backoffMs);
                Thread.sleep(backoffMs);
            }
        }
    }

    // ── Control Methods ───────────────────────────────────────────────────────

    /**
     * Enqueues records for sink delivery. Records are dropped if the task
     * is not running.
     */
    public void enqueueForSink(List<SinkRecord> records) {
        // Records are dropped while the task is CREATED, so callers must enqueue only after run()
        // has started. The state check is outside the lock, so a stop racing with this call may
        // still let records in.
        if (state.get() != State.RUNNING) {
            log.warn("Task {} not running, dropping {} sink records", taskId, records.size());
            return;
        }
        synchronized (sinkBufferLock) {
            sinkBuffer.addAll(records);
            sinkBufferLock.notifyAll();
        }
    }

    /**
     * Stops this task: signals the running loop to exit, wakes a waiting
     * sink loop and interrupts the task thread.
     */
    public void stop() {
        // STOPPING is set first so that every loop condition sees a non-RUNNING state once woken.
        if (!state.compareAndSet(State.RUNNING, State.STOPPING)) {
            state.compareAndSet(State.CREATED, State.STOPPED);
            return;
        }
        log.info("Task {} stopping", taskId);

        // Wake up sink loop if waiting
        synchronized (sinkBufferLock) {
            sinkBufferLock.notifyAll();
        }

        // Interrupt if blocked on sleep
        Thread t = taskThread;
        // The interrupt breaks Thread.sleep and wait. If stop() runs before run() starts, the task
        // never starts, because the CAS in run() expects CREATED.
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Returns the current state of this task.
     */
    public State state() {
        return state.get();
    }

    /**
     * Returns the task ID.
     */
    public String taskId() {
        return taskId;
    }

    /**
     * Returns the connector type for this task.
     */
    public ConnectorType connectorType() {
        return connectorType;
    }

    /**
     * Returns the number of consecutive errors on this task.
     */
    public int consecutiveErrors() {
        return consecutiveErrors.get();
    }

    /**
     * Returns the last error message, or null if no errors have occurred.
     */
    public String lastErrorMessage() {
        return lastErrorMessage;
    }

    // ── Private Helpers ───────────────────────────────────────────────────────

    private void commitSourceOffsets(List<SourceOffset> offsets) {
        for (SourceOffset offset : offsets) {
            offsetStore.save(sourceConnector.connectorId(), offset.partition(), offset.offset());
        }
    }

    /**
     * errorCount is 1-based: 1 gives 100ms, 2 gives 200ms, 5 gives 1600ms, and from 10 on
     * (51200ms) the value is capped at 30000ms.
     */
    private long computeBackoff(int errorCount) {
        double backoff = BASE_BACKOFF_MS * Math.pow(BACKOFF_MULTIPLIER, errorCount - 1);
        return Math.min((long) backoff, MAX_BACKOFF_MS);
    }
}
