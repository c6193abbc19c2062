/*
 * Turns table changes found by a CdcEngine into SourceRecords that a caller pulls through poll().
 * start() builds the engine from the factory, loads each configured table's cursor from the
 * CdcCursorStore and starts a virtual thread running pollLoop. That thread asks the engine for one
 * chunk per table, converts each event in onChangeEvent and puts it on a bounded queue. poll()
 * drains that queue and saves a table's cursor to disk only after every record queued up to that
 * cursor has been handed out, by comparing the handedOut counter with the emitted count kept in
 * pendingCursors. initialize must come before start. stop interrupts the thread, closes the engine
 * and drops queued records together with their unsaved cursors.
 */
package com.cydato.connect.cdc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDC-based {@link SourceConnector} that turns table changes into StreamFlow events.
 *
 * <p>Wraps a {@link CdcEngine} (default: {@link JdbcPollingCdcEngine}) and a background
 * poll loop that emits each detected row change as a {@link SourceRecord}.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #initialize(ConnectorConfig)} – parse {@link CdcConnectorConfig}</li>
 *   <li>{@link #start()} – start the engine, restore cursors and launch the poll thread</li>
 *   <li>{@link #poll(Duration)} – drain converted events from the in-memory queue, waiting up to the timeout</li>
 *   <li>{@link #stop()} / {@link #close()} – stop the poll thread and close the engine</li>
 * </ol>
 *
 * <h3>Error handling & retry</h3>
 * Transient engine errors are retried with exponential backoff capped at the configured
 * maximum, up to the configured number of attempts (unlimited when not positive).
 * Terminal errors, exhausted retries and unexpected runtime errors stop the poll thread
 * and move the connector to {@link ConnectorStatus.State#FAILED}.
 */
public class CdcSourceConnector implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(CdcSourceConnector.class);

    /**
     * One mapper is shared by the poll thread for keys and payloads; a configured ObjectMapper can
     * be used from several threads.
     */
    private static final ObjectMapper JSON = buildMapper();

    /**
     * Build the ObjectMapper used to serialize CDC payloads. JDBC date/time values
     * ({@link Instant}, {@link Timestamp}, {@link LocalDateTime}, {@link LocalDate},
     * {@link LocalTime}) are written as ISO-8601 strings.
     */
    private static ObjectMapper buildMapper() {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule m = new SimpleModule("cdc-jdbc-types");
        // Instant, LocalDateTime, LocalDate and LocalTime are each written with their own ISO-8601
        // toString, and the local types carry no zone offset.
        m.addSerializer(Instant.class, new StdSerializer<>(Instant.class) {
            @Override public void serialize(Instant value, JsonGenerator gen, SerializerProvider sp) throws IOException {
                gen.writeString(value.toString());
            }
        });
        // Timestamp goes through toInstant, so it is written as a UTC instant ending in Z rather
        // than in Timestamp.toString's local form.
        m.addSerializer(Timestamp.class, new StdSerializer<>(Timestamp.class) {
            @Override public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider sp) throws IOException {
                gen.writeString(value.toInstant().toString());
            }
        });
        m.addSerializer(LocalDateTime.class, new StdSerializer<>(LocalDateTime.class) {
            @Override public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider sp) throws IOException {
                gen.writeString(value.toString());
            }
        });
        m.addSerializer(LocalDate.class, new StdSerializer<>(LocalDate.class) {
            @Override public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider sp) throws IOException {
                gen.writeString(value.toString());
            }
        });
        m.addSerializer(LocalTime.class, new StdSerializer<>(LocalTime.class) {
            @Override public void serialize(LocalTime value, JsonGenerator gen, SerializerProvider sp) throws IOException {
                gen.writeString(value.toString());
            }
        });
        mapper.registerModule(m);
        return mapper;
    }

    /**
     * Bounds how many converted records can wait between the poll thread and poll(); when the
     * queue is full, onChangeEvent waits, and so does the next engine poll.
     */
    private static final int QUEUE_CAPACITY = 10_000;

    private final String connectorId;
    private final CdcEngineFactory engineFactory;

    /**
     * Written by initialize and start on the caller's thread and read by the poll thread, hence
     * volatile.
     */
    private volatile CdcConnectorConfig cdcConfig;
    private volatile CdcEngine engine;
    /**
     * Starts as STOPPED; the poll thread sets it to FAILED on its own when it gives up.
     */
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final BlockingQueue<SourceRecord> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * In-memory cursor per table spec; it moves ahead of the stored cursor as soon as a batch is
     * converted, and currentOffset reports this value.
     */
    private final Map<String, CdcCursor> cursors = new ConcurrentHashMap<>();

    /**
     * Counts records placed on the queue; events that fail conversion are not counted.
     */
    private final AtomicLong totalEventsEmitted = new AtomicLong();

    /** A table's cursor, saved once poll() has handed out the first {@code emitted} queued records. */
    private record PendingCursor(long emitted, String tableSpec, CdcCursor cursor) {}

    /** Cursors whose records are still queued, oldest first; stop() drops them with the queue. */
    private final Queue<PendingCursor> pendingCursors = new ConcurrentLinkedQueue<>();
    /**
     * Counts records returned by poll(). Example: a 3-event batch leaves the emitted total at 3,
     * so its cursor waits until handedOut reaches 3, which may take two polls that return 2
     * records and then 1.
     */
    private final AtomicLong handedOut = new AtomicLong();

    private volatile Thread pollThread;
    private volatile CdcCursorStore cursorStore;

    public CdcSourceConnector() {
        this("cdc-source");
    }

    public CdcSourceConnector(String connectorId) {
        // The default factory is the JdbcPollingCdcEngine constructor that takes the parsed
        // config.
        this(connectorId, JdbcPollingCdcEngine::new);
    }

    /**
     * Construct with a custom engine factory.
     */
    public CdcSourceConnector(String connectorId, CdcEngineFactory engineFactory) {
        this.connectorId = Objects.requireNonNull(connectorId);
        this.engineFactory = Objects.requireNonNull(engineFactory);
    }

    @Override
    public String connectorId() {
        return connectorId;
    }

    @Override
    public void initialize(ConnectorConfig config) {
        // Only string properties reach CdcConnectorConfig: entries with null values are skipped
        // and every other value becomes its toString().
        Map<String, String> props = new HashMap<>();
        config.properties().forEach((k, v) -> {
            if (v != null) props.put(k, v.toString());
        });
        this.cdcConfig = CdcConnectorConfig.from(props);
        this.cursorStore = new CdcCursorStore(cdcConfig.stateDir());

        // The flag only produces a warning here; nothing else in this class reads it.
        if (cdcConfig.deleteDetection()) {
            log.warn("[{}] cdc.delete.detection=true is configured but polling-based CDC cannot observe DELETEs " +
                    "(no row → no event). DELETE detection requires logical-decoding / LSN-based replication, " +
                    "planned as a future enhancement. Set cdc.delete.detection=false to silence this warning.", connectorId);
        }

        // The initialized flag is what start() checks; the status only reports progress.
        initialized.set(true);
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
        log.info("[{}] CDC connector initialized: {}", connectorId, cdcConfig);
    }

    @Override
    public void start() {
        if (!initialized.get()) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        // The compare-and-set makes a second start() while running return without creating another
        // engine or thread.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            this.engine = engineFactory.create(cdcConfig);
            engine.start();
        } catch (RuntimeException e) {
            // Resetting running lets start() be called again after the engine failed to build or
            // start.
            running.set(false);
            throw e;
        }

        // Load any persisted cursors so we resume from where we left off.
        for (String tableSpec : cdcConfig.tables()) {
            CdcCursor restored = cursorStore.load(cdcConfig.connectorName(), tableSpec, cdcConfig.mode());
            cursors.put(tableSpec, restored);
            if (!restored.isInitial()) {
                log.info("[{}] restored CDC cursor for {}: {}", connectorId, tableSpec, restored);
            }
        }

        // A virtual thread named cdc-<connectorId> runs the loop until running turns false or it
        // is interrupted.
        pollThread = Thread.ofVirtual().name("cdc-" + connectorId).start(this::pollLoop);
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");
        log.info("[{}] CDC connector started: db={} mode={} tables={}",
                connectorId, cdcConfig.databaseName(), cdcConfig.mode(), cdcConfig.tables());
    }

    @Override
    public void stop() {
        // Returns early only when the connector was not running and no engine is left. After the
        // poll loop has failed and cleared running, the engine is still set, so stop() still
        // closes it and clears the queue.
        if (!running.compareAndSet(true, false) && engine == null) {
            return;
        }
        Thread t = pollThread;
        if (t != null) {
            // The interrupt wakes the thread from a sleep or a queue offer; the join waits at most
            // 5 seconds before teardown goes on.
            t.interrupt();
            try {
                t.join(5000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            pollThread = null;
        }
        if (engine != null) {
            try {
                engine.close();
            } catch (Exception e) {
                log.warn("[{}] engine close error: {}", connectorId, e.getMessage());
            }
            engine = null;
        }
        // Drops records that poll() has not handed out yet, and their cursors, which are not
        // saved, so a restart reads those rows again.
        queue.clear();
        pendingCursors.clear();
        // After the clear, handedOut is set equal to the emitted total so later pending cursors
        // compare against matching counts. Example: emitted 50, handed out 40, so 10 records are
        // dropped and handedOut becomes 50; a 5-event batch after restart is saved once 5 more
        // records are handed out.
        handedOut.set(totalEventsEmitted.get());
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
        log.info("[{}] CDC connector stopped (emitted {} events)", connectorId, totalEventsEmitted.get());
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public List<SourceRecord> poll(Duration timeout) {
        // Returns an empty list once running is false, which includes after the poll loop has
        // stopped on a failure.
        if (!running.get()) {
            return List.of();
        }
        List<SourceRecord> batch = new ArrayList<>();
        try {
            // Only the first record is waited for, up to the timeout; drainTo then takes at most
            // 999 more without waiting, so a batch holds at most 1000 records.
            SourceRecord first = queue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (first != null) {
                batch.add(first);
                queue.drainTo(batch, 999);
            }
            handedOut.addAndGet(batch.size());
            // Saves cursors oldest first while the head's emitted count has been reached. It stops
            // at the first one that has not, so later cursors stay pending even if they belong to
            // other tables. The saves run on the caller's thread.
            for (PendingCursor p; (p = pendingCursors.peek()) != null && p.emitted() <= handedOut.get(); pendingCursors.poll()) {
                cursorStore.save(cdcConfig.connectorName(), p.tableSpec(), p.cursor());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and whatever was drained so far
            // (usually nothing) is returned.
            Thread.currentThread().interrupt();
        }
        return batch;
    }

    @Override
    public void commit(List<SourceOffset> offsets) {
        // No-op: cursors are persisted as poll() hands out their records.
    }

    @Override
    public SourceOffset currentOffset() {
        // Before start has restored any cursor there is no offset to report.
        if (cursors.isEmpty()) {
            return null;
        }
        Map<String, Object> offsetMap = new LinkedHashMap<>();
        // Each table's value is its in-memory cursor in formatted form, which can be ahead of the
        // stored one.
        cursors.forEach((tableSpec, cursor) -> offsetMap.put(tableSpec, cursor.format()));
        return new SourceOffset(Map.of("connector", connectorId), offsetMap);
    }

    public boolean isRunning() {
        return running.get();
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(connectorId)
                .name("CDC Source Connector")
                .description("Captures row-level database changes (CDC) and publishes to StreamFlow")
                .version("1.0.0")
                .author("StreamFlow")
                .type(ConnectorType.SOURCE)
                .supportedFormats(List.of("json"))
                .build();
    }

    // ── Test / observability hooks ───────────────────────────────────────

    public long emittedCount() {
        return totalEventsEmitted.get();
    }

    public CdcCursor cursor(String tableSpec) {
        // Before a table has a cursor, this returns the initial cursor for the configured mode;
        // cdcConfig must already be set by initialize.
        return cursors.getOrDefault(tableSpec, CdcCursor.initial(cdcConfig.mode()));
    }

    // ── Internals ────────────────────────────────────────────────────────

    private void pollLoop() {
        log.info("[{}] poll loop starting", connectorId);
        // The backoff doubles after each consecutive transient failure and is capped. Example:
        // initial 500 and max 4000 give waits of 500, 1000, 2000, 4000 and 4000 ms.
        long backoffMs = cdcConfig.retryInitialBackoffMs();
        int consecutiveFailures = 0;
        while (running.get()) {
            try {
                boolean anyEvents = false;
                for (String tableSpec : cdcConfig.tables()) {
                    // Checking running before each table lets a stop take effect between tables
                    // without finishing the pass.
                    if (!running.get()) break;
                    int emitted = pollOneTable(tableSpec);
                    if (emitted > 0) anyEvents = true;
                }

                if (consecutiveFailures > 0) {
                    log.info("[{}] poll recovered after {} consecutive failures", connectorId, consecutiveFailures);
                }
                // Only a pass with no exception resets the failure count and the backoff. A pass
                // ends at the first failing table, so the tables after it are skipped until the
                // next pass.
                consecutiveFailures = 0;
                backoffMs = cdcConfig.retryInitialBackoffMs();

                // The loop sleeps only when no table returned events, so busy tables are polled
                // back to back.
                if (!anyEvents) {
                    Thread.sleep(cdcConfig.pollIntervalMs());
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            } catch (CdcEngineException ce) {
                if (ce.isTerminal()) {
                    log.error("[{}] TERMINAL CDC error — stopping poll loop: {}", connectorId, ce.getMessage(), ce);
                    currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, ce.getMessage());
                    running.set(false);
                    break;
                }
                consecutiveFailures++;
                // A non-positive retryMaxAttempts means no limit. Example: with 3, the third
                // consecutive failure stops the loop after two backoff sleeps.
                if (cdcConfig.retryMaxAttempts() > 0 && consecutiveFailures >= cdcConfig.retryMaxAttempts()) {
                    log.error("[{}] CDC failed after {} attempts — stopping: {}",
                            connectorId, consecutiveFailures, ce.getMessage(), ce);
                    currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED,
                            "Exceeded retryMaxAttempts: " + ce.getMessage());
                    running.set(false);
                    break;
                }
                log.warn("[{}] transient CDC error (attempt {}): {} — backing off {}ms",
                        connectorId, consecutiveFailures, ce.getMessage(), backoffMs);
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
                backoffMs = Math.min(backoffMs * 2, cdcConfig.retryMaxBackoffMs());
            } catch (RuntimeException re) {
                // Any other runtime error ends the loop and marks the connector FAILED; only
                // stop() or a new start() restarts it.
                log.error("[{}] unexpected error in poll loop — stopping: {}", connectorId, re.getMessage(), re);
                currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, re.getMessage());
                running.set(false);
                break;
            }
        }
        log.info("[{}] poll loop stopped", connectorId);
    }

    private int pollOneTable(String tableSpec) throws CdcEngineException {
        // Reads the in-memory cursor, which already includes batches not yet saved, so the engine
        // never returns the same chunk twice while the connector runs.
        CdcCursor before = cursors.getOrDefault(tableSpec, CdcCursor.initial(cdcConfig.mode()));
        CdcEngine.PollResult result = engine.pollOnce(tableSpec, before, cdcConfig.chunkSize());
        // An empty result leaves both the in-memory and the stored cursor unchanged.
        if (result.events().isEmpty()) {
            return 0;
        }

        for (ChangeEvent event : result.events()) {
            if (!running.get()) break;
            // A conversion failure is logged and skipped inside onChangeEvent, so the cursor still
            // moves past that event.
            onChangeEvent(event);
        }
        // The cursor advances in memory after the batch has gone through onChangeEvent, and on
        // disk once poll() has handed out the batch.
        cursors.put(tableSpec, result.newCursor());
        // The emitted total is read after the whole batch is queued, so this cursor is saved only
        // once every record queued so far, including this batch, has been handed out.
        pendingCursors.add(new PendingCursor(totalEventsEmitted.get(), tableSpec, result.newCursor()));
        return result.events().size();
    }

    private void onChangeEvent(ChangeEvent event) {
        try {
            String topic = cdcConfig.topicFor(event.schema(), event.table());
            // The key is null when the event has no key columns; otherwise it is the key map as
            // JSON text.
            String key = event.key() == null || event.key().isEmpty() ? null : JSON.writeValueAsString(event.key());
            // The payload goes through the shared mapper, so JDBC date and time values in the row
            // maps come out as ISO-8601 strings.
            byte[] payload = JSON.writeValueAsBytes(event.toPayloadMap());

            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("cdc.op", event.operation().code());
            headers.put("cdc.table", event.qualifiedTable());
            headers.put("cdc.server", cdcConfig.serverName());
            // When the position is missing, the header is left out, while the source offset uses
            // "" because Map.of rejects null values.
            String position = event.source() != null ? event.source().position() : null;
            if (position != null) headers.put("cdc.position", position);

            SourceRecord record = new SourceRecord(
                    topic,
                    key,
                    payload,
                    headers,
                    Map.of("connector", connectorId, "table", event.qualifiedTable()),
                    Map.of("position", position != null ? position : ""),
                    event.timestampMs()
            );

            // Block-with-timeout to provide backpressure when consumers can't keep up.
            while (running.get() && !queue.offer(record, 100, TimeUnit.MILLISECONDS)) {
                log.debug("[{}] CDC event queue full ({}), backpressuring producer", connectorId, QUEUE_CAPACITY);
            }
            totalEventsEmitted.incrementAndGet();
        } catch (InterruptedException ie) {
            // The restored interrupt flag makes the loop's next sleep or queue offer throw, which
            // ends pollLoop.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("[{}] failed to convert CDC event: {}", connectorId, e.getMessage(), e);
        }
    }

    /** Factory for constructing the {@link CdcEngine} used by this connector. */
    @FunctionalInterface
    public interface CdcEngineFactory {
        /**
         * Called once per successful start() with the parsed config.
         */
        CdcEngine create(CdcConnectorConfig config);
    }
}
