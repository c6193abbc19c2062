package com.cydato.connect.redis;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis {@link SinkConnector} covering five modes ({@code kv}, {@code stream},
 * {@code list}, {@code hash}, {@code pubsub}), exponential-backoff retry,
 * retry-classification (transient vs terminal), and a circuit breaker.
 * <p>
 * <b>Lifecycle:</b>
 * <pre>{@code
 *   RedisSinkConnector connector = new RedisSinkConnector();
 *   connector.initialize(connectorConfig);   // parse cfg, no IO
 *   connector.start();                       // establish client
 *   connector.put(records);                  // buffer pending writes
 *   connector.flush(Collections.emptyMap()); // drain pending to Redis
 *   connector.stop();                        // flush + disconnect
 * }</pre>
 * <p>
 * <b>Batching:</b> {@link #put(List)} appends records to an internal
 * buffer and flushes only when the buffer reaches {@link RedisConnectorConfig#batchSize()}.
 * The whole batch is handed to {@link RedisClientAdapter#execute(List)} at once.
 * {@link #flush(Map)} drains any partial buffer synchronously.
 * <p>
 * <b>Retry classification:</b>
 * <ul>
 *   <li>{@link RedisClientAdapter.RedisTransientException} and
 *       {@link RedisClientAdapter.RedisConnectException} → bounded retry with
 *       exponential backoff ({@code retryBackoff}, capped at {@code maxBackoff}).</li>
 *   <li>{@link RedisClientAdapter.RedisTerminalException} → no retry; circuit
 *       breaker incremented; batch rejected.</li>
 * </ul>
 * <p>
 * <b>Circuit breaker:</b> after {@link #CIRCUIT_BREAKER_THRESHOLD}
 * consecutive batch failures, the connector transitions CLOSED → OPEN for
 * {@link #CIRCUIT_BREAKER_RESET}; requests in OPEN immediately throw. The first
 * flush after the reset window moves the breaker to HALF_OPEN; a success closes
 * it again. Intermediate failures that a retry recovers from do <b>not</b>
 * count toward the breaker — only a failed batch counts.
 * <p>
 * <b>Thread safety.</b> Internal state mutations are guarded by
 * {@link AtomicBoolean}/{@link AtomicReference} or {@code synchronized} blocks
 * on the buffer.
 *
 * @see RedisClientAdapter
 * @see RedisConnectorConfig
 */
public final class RedisSinkConnector implements SinkConnector {

    private static final Logger LOG = LoggerFactory.getLogger(RedisSinkConnector.class);

    private static final String CONNECTOR_ID = "redis-sink";
    private static final int CIRCUIT_BREAKER_THRESHOLD = 5;
    private static final Duration CIRCUIT_BREAKER_RESET = Duration.ofSeconds(60);

    private final Function<RedisConnectorConfig, RedisClientAdapter> clientFactory;

    private volatile ConnectorConfig connectorConfig;
    private volatile RedisConnectorConfig config;
    private volatile RedisClientAdapter client;

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Queue of records awaiting flush. Guarded by {@code synchronized(buffer)}.
     */
    private final List<SinkRecord> buffer = Collections.synchronizedList(new ArrayList<>());

    // Circuit breaker state.
    private enum CircuitState {CLOSED, OPEN, HALF_OPEN}

    private final AtomicReference<CircuitState> circuitState = new AtomicReference<>(CircuitState.CLOSED);
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    private volatile Instant circuitOpenedAt = Instant.EPOCH;

    // Metrics
    private final AtomicLong recordsSent = new AtomicLong(0);
    private final AtomicLong bytesSent = new AtomicLong(0);
    private final AtomicLong batchesSent = new AtomicLong(0);
    private final AtomicLong retryAttempts = new AtomicLong(0);
    private final AtomicLong failures = new AtomicLong(0);

    /* Partition offset tracking — maps (topic:partition) → latest sent offset. */
    private final ConcurrentHashMap<String, Long> topicOffsets = new ConcurrentHashMap<>();

    /** Current connector status surfaced via {@link #status()}. */
    private final AtomicReference<ConnectorStatus> currentStatus =
            new AtomicReference<>(ConnectorStatus.of(ConnectorStatus.State.STOPPED, null));

    /** No-arg ctor — uses the default {@link DefaultRedisClientAdapter}. */
    public RedisSinkConnector() {
        this(cfg -> new DefaultRedisClientAdapter());
    }

    public RedisSinkConnector(Function<RedisConnectorConfig, RedisClientAdapter> clientFactory) {
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }


    @Override
    public String connectorId() {
        return CONNECTOR_ID;
    }

    @Override
    public void initialize(ConnectorConfig connectorConfig) {
        Objects.requireNonNull(connectorConfig, "config");
        if (closed.get()) {
            throw new IllegalStateException(
                    "RedisSinkConnector has been closed and cannot be reinitialized");
        }
        // Re-initialization is allowed while stopped, which replaces config. It is refused only
        // when the connector is both initialized and started.
        if (initialized.getAndSet(true) && started.get()) {
            throw new IllegalStateException(
                    "RedisSinkConnector is already running — stop() before reinitialize");
        }
        this.connectorConfig = connectorConfig;
        try {
            Map<String, String> rawProps = toStringMap(connectorConfig.properties());
            this.config = RedisConnectorConfig.forSink(rawProps);
        } catch (RuntimeException e) {
            // A parse failure clears the initialized flag so the caller can try again with
            // corrected properties.
            initialized.set(false);
            currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.FAILED,
                    "Invalid config"));
            throw e;
        }
        currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized"));
    }

    @Override
    public void start() {
        if (closed.get()) {
            throw new IllegalStateException(
                    "RedisSinkConnector has been closed and cannot be started");
        }
        if (config == null) {
            throw new IllegalStateException(
                    "Connector must be initialized before starting");
        }
        // The CAS makes concurrent start calls connect only once; losers return without waiting
        // for the winner's connect.
        if (!started.compareAndSet(false, true)) {
            return; // already running — idempotent
        }
        LOG.info("Starting Redis sink connector — {}", config);

        // If any step below throws, roll back every started-flag so the connector
        // can be re-initialized cleanly by the caller.
        RedisClientAdapter adapter = null;
        try {
            adapter = clientFactory.apply(config);
            adapter.connect(config);
            // client is published only after connect succeeds, so put never sees a half-connected
            // adapter.
            this.client = adapter;
            currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running"));
            LOG.info("Redis sink connector started (topology={}, nodes={}, mode={})",
                    config.topology(), config.nodes(), config.mode());
        } catch (RuntimeException e) {
            // Roll back state — started flag must go false so re-init is possible.
            started.set(false);
            currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.FAILED, e.getMessage()));
            if (adapter != null) {
                try {
                    adapter.close();
                } catch (RuntimeException closeErr) {
                    LOG.warn("Suppressed exception while closing half-built Redis client: {}",
                            closeErr.getMessage());
                }
            }
            this.client = null;
            LOG.error("Failed to start Redis sink connector: {}", e.getMessage());
            // The cause is wrapped, so callers always see IllegalStateException from a failed
            // start.
            throw new IllegalStateException("Cannot connect to Redis", e);
        }
    }

    @Override
    public void put(List<SinkRecord> records) {
        if (closed.get()) {
            throw new IllegalStateException("RedisSinkConnector is closed");
        }
        if (!started.get()) {
            throw new IllegalStateException("RedisSinkConnector is not running");
        }

        if (records == null || records.isEmpty()) return;

        List<SinkRecord> toFlush = null;
        synchronized (buffer) {
            buffer.addAll(records);
            // The whole incoming list is appended before the size check, so a flushed batch can
            // exceed batchSize. With batchSize 100, a buffer of 90 and a put of 30, 120 records
            // are flushed together.
            if (buffer.size() >= config.batchSize()) {
                // The copy is taken and the buffer cleared while holding the lock, so the network
                // call below runs outside it. Other threads can keep buffering during the write.
                toFlush = new ArrayList<>(buffer);
                buffer.clear();
            }
        }

        if (toFlush != null) {
            try {
                flushBatch(toFlush);
            } catch (RuntimeException e) {
                // Records buffered by earlier put calls go back to the front of the buffer; the
                // records of this call are reported to the caller through the exception.
                synchronized (buffer) {
                    buffer.addAll(0, toFlush.subList(0, toFlush.size() - records.size()));
                }
                throw e;
            }
        }
    }

    @Override
    public void flush(Map<String, SinkOffset> offsets) {
        // Before start and after stop this is a no-op, leaving the buffer untouched.
        if (!started.get()) return;

        List<SinkRecord> toFlush;
        synchronized (buffer) {
            if (buffer.isEmpty()) return;
            toFlush = new ArrayList<>(buffer);
            buffer.clear();
        }
        flushBatch(toFlush);
    }

    @Override
    public SinkOffset currentOffset(String topic, int partition) {
        Long offset = topicOffsets.get(topic + ":" + partition);
        // Returns null when no batch containing this partition has succeeded since the last stop.
        return offset != null ? new SinkOffset(topic, partition, offset) : null;
    }

    @Override
    public void stop() {
        // The CAS lets only one of several concurrent stop calls drain and disconnect.
        if (!started.compareAndSet(true, false)) {
            return; // already stopped — idempotent
        }
        LOG.info("Stopping Redis sink connector (sent={}, batches={}, retries={}, failures={})",
                recordsSent.get(), batchesSent.get(), retryAttempts.get(), failures.get());

        // Drain pending buffer. If this itself fails, we still complete disconnect
        // so the connector is left in a clean STOPPED state, not stuck FAILED.
        try {
            List<SinkRecord> remaining;
            synchronized (buffer) {
                // The buffer is emptied in every case. When the client is absent or not connected,
                // the remaining records are not written.
                remaining = new ArrayList<>(buffer);
                buffer.clear();
            }
            if (!remaining.isEmpty() && client != null && client.isConnected()) {
                try {
                    flushBatch(remaining);
                } catch (RuntimeException e) {
                    LOG.warn("Failed to flush {} buffered records on stop: {}",
                            remaining.size(), e.getMessage());
                }
            }
        } finally {
            // Disconnect sits in finally so the status ends as STOPPED even if the drain throws.
            disconnectClient();
            // After stop, currentOffset returns null for every partition until a new batch
            // succeeds.
            topicOffsets.clear();
            currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped"));
        }
    }

    @Override
    public void close() {
        // closed is set before stopping, so initialize and start refuse to run from this point on,
        // even while stop is still in progress.
        if (!closed.compareAndSet(false, true)) return;
        if (started.get()) {
            stop();
        } else {
            disconnectClient();
        }
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus.get();
    }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("Redis Sink Connector")
                .description("Delivers StreamFlow events to Redis (standalone, cluster, or sentinel) "
                        + "in kv / stream / list / hash / pubsub mode, with pipelining, exponential "
                        + "backoff retry, TLS / mTLS, and AUTH/ACL support.")
                .version("0.6.0")
                .author("StreamFlow")
                .type(ConnectorType.SINK)
                .supportedFormats(List.of("json", "binary", "string"))
                .build();
    }



    /** @return {@code true} if the connector has been started and not stopped. */
    public boolean isRunning() {
        return started.get();
    }

    /**
     * @return total records successfully written to Redis across all batches
     * (retries that ultimately succeeded count once).
     */
    public long recordsSent() {
        return recordsSent.get();
    }

    /** @return total value-bytes successfully written. */
    public long bytesSent() {
        return bytesSent.get();
    }

    /** @return total batches that returned successful status. */
    public long batchesSent() {
        return batchesSent.get();
    }

    /** @return cumulative retry-attempt count. */
    public long retryAttempts() {
        return retryAttempts.get();
    }

    /**
     * @return cumulative failure count — incremented once per failed
     * batch (transient retries exhausted, circuit breaker open, or terminal error).
     */
    public long failures() {
        return failures.get();
    }

    // ════════════════════════════════════════════════════════════════
    //  Internal — batch execution + retry + circuit breaker
    // ════════════════════════════════════════════════════════════════

    /**
     * Serializes the batch into {@link RedisOperation}s, executes them with
     * the configured retry policy, enforces the circuit breaker, and updates
     * metrics on success. Fails fast with a meaningful exception on terminal
     * failure or breaker-open.
     */
    private void flushBatch(List<SinkRecord> batch) {
        if (batch.isEmpty()) return;

        // Circuit breaker check.
        if (!checkCircuitBreaker()) {
            // A rejection while OPEN increments the failures metric but not consecutiveFailures,
            // so rejected batches never extend the open window.
            failures.incrementAndGet();
            throw new IllegalStateException("Circuit breaker is OPEN — Redis at "
                    + config.nodes() + " is assumed unavailable");
        }

        // Serialize records to ops.
        List<RedisOperation> ops = new ArrayList<>(batch.size());
        // Only value lengths are summed; keys and stream fields are not counted in bytesSent.
        long totalBytes = 0;
        for (SinkRecord rec : batch) {
            // An unsupported mode throws from here, after the breaker check and before any Redis
            // call. That exception counts neither toward the breaker nor toward failures.
            RedisOperation op = toOperation(rec);
            ops.add(op);
            totalBytes += op.valueLength();
        }

        executeWithRetry(ops, batch, totalBytes);
    }

    /** Executes {@code ops} with bounded exponential-backoff retry on transient errors. */
    private void executeWithRetry(List<RedisOperation> ops, List<SinkRecord> batch,
                                  long totalBytes) {
        int attempt = 0;
        long backoffMs = config.retryBackoff().toMillis();
        final long maxBackoffMs = config.maxBackoff().toMillis();

        while (true) {
            try {
                // Only the three adapter exception types below are classified. Any other
                // RuntimeException propagates without touching the breaker or the metrics.
                client.execute(ops);
                onBatchSuccess(batch, totalBytes);
                return;
            } catch (RedisClientAdapter.RedisTerminalException e) {
                onBatchFailure();
                LOG.error("Redis terminal failure on batch of {} records: {}",
                        batch.size(), e.getMessage());
                throw new IllegalStateException(
                        "Terminal Redis failure (not retryable): " + e.getMessage(), e);
            } catch (RedisClientAdapter.RedisTransientException
                         | RedisClientAdapter.RedisConnectException e) {
                // The first execution is not a retry, so maxRetries N allows up to N+1 calls to
                // execute. With maxRetries 3 the message reports "4 attempt(s)". Only the final
                // failure counts toward the breaker and the failures metric.
                if (attempt >= config.maxRetries()) {
                    onBatchFailure();
                    LOG.error("Redis transient failure exhausted {} retries on batch of {} records: {}",
                            config.maxRetries(), batch.size(), e.getMessage());
                    throw new IllegalStateException(
                            "Redis batch failed after " + (attempt + 1) + " attempt(s): "
                                    + e.getMessage(), e);
                }
                retryAttempts.incrementAndGet();
                attempt++;
                LOG.warn("Redis transient failure (attempt {}/{}) on batch of {}: {} — retrying in {}ms",
                        attempt, config.maxRetries(), batch.size(), e.getMessage(), backoffMs);
                sleep(backoffMs);
                // Backoff doubles after each retry and is capped. With retryBackoff 100 ms and
                // maxBackoff 1000 ms the waits are 100, 200, 400, 800, 1000, 1000 ms.
                backoffMs = Math.min(backoffMs * 2L, maxBackoffMs);
            }
        }
    }

    private void onBatchSuccess(List<SinkRecord> batch, long totalBytes) {
        onCircuitSuccess();
        recordsSent.addAndGet(batch.size());
        bytesSent.addAndGet(totalBytes);
        batchesSent.incrementAndGet();
        for (SinkRecord r : batch) {
            // {@code merge} with —max— so the offset is monotonic even if two threads
            // for the same topic-partition safely update it. Plain {@code put} would race.
            topicOffsets.merge(r.topic() + ":" + r.partition(),
                    r.offset(),
                    Math::max);
        }
        LOG.debug("Flushed {} records to Redis (mode={}, bytes={})",
                batch.size(), config.mode(), totalBytes);
    }

    private void onBatchFailure() {
        onCircuitFailure();
        failures.incrementAndGet();
    }

    /**
     * Translates a single {@link SinkRecord} into a {@link RedisOperation}
     * based on the configured mode.
     *
     * <ul>
     *   <li>{@code kv}     — {@code SET keyPrefix?topic:partition:offset value [ttl]}</li>
     *   <li>{@code stream} — {@code XADD keyPrefix?topic * field value ...}</li>
     *   <li>{@code list}   — {@code RPUSH keyPrefix?topic value}</li>
     *   <li>{@code hash}   — {@code HSET keyPrefix?topic key value [ttl]}</li>
     *   <li>{@code pubsub} — {@code PUBLISH keyPrefix?topic value}</li>
     * </ul>
     */
    private RedisOperation toOperation(SinkRecord rec) {
        // A null value becomes an empty payload and contributes 0 to the byte count.
        byte[] value = rec.value() != null ? rec.value() : new byte[0];
        String prefix = config.keyPrefix();
        // A null ttl means the write carries no expiry.
        Duration ttl = config.hasTtl() ? config.ttl() : null;

        return switch (config.mode()) {
            case "kv" -> {
                // With prefix "app:", topic "orders", partition 3 and offset 42, the key is
                // "app:orders:3:42". Each record gets its own key.
                String key = applyPrefix(prefix,
                        rec.topic() + ":" + rec.partition() + ":" + rec.offset());
                yield RedisOperation.set(key, value, ttl);
            }
            case "stream" -> {
                Map<String, String> fields = RedisOperation.orderedFieldMap();
                // The payload is decoded as UTF-8 text for the stream entry.
                fields.put("payload", new String(value, StandardCharsets.UTF_8));
                if (rec.key() != null) fields.put("key", rec.key());
                fields.put("topic", rec.topic());
                fields.put("partition", Integer.toString(rec.partition()));
                fields.put("offset", Long.toString(rec.offset()));
                fields.put("timestamp", Long.toString(rec.timestamp()));
                // Flatten headers as h.<name> so consumers can filter them.
                for (var h : rec.headers().entrySet()) {
                    // The "h." prefix keeps header names from overwriting the fixed fields above.
                    fields.put("h." + h.getKey(), h.getValue());
                }
                yield RedisOperation.xadd(applyPrefix(prefix, rec.topic()), fields);
            }
            case "list" -> {
                yield RedisOperation.rpush(applyPrefix(prefix, rec.topic()), value);
            }
            case "hash" -> {
                String key = applyPrefix(prefix, rec.topic());
                // Without a record key the field falls back to "partition:offset", for example
                // "3:42", so keyless records in one partition do not overwrite each other.
                String field = rec.key() != null
                        ? rec.key()
                        : rec.partition() + ":" + rec.offset();
                yield RedisOperation.hset(key, field, value, ttl);
            }
            case "pubsub" -> RedisOperation.publish(applyPrefix(prefix, rec.topic()), value);
            default -> throw new IllegalStateException(
                    "Unsupported mode: " + config.mode());
        };
    }

    private static String applyPrefix(String prefix, String key) {
        // The prefix is joined with no separator; any delimiter must be part of the prefix itself.
        // A null or empty prefix leaves the key unchanged.
        return prefix == null || prefix.isEmpty() ? key : prefix + key;
    }

    private boolean checkCircuitBreaker() {
        CircuitState state = circuitState.get();
        return switch (state) {
            case CLOSED -> true;
            case OPEN -> {
                Duration elapsed = Duration.between(circuitOpenedAt, Instant.now());
                // The reset boundary is inclusive; exactly 60 s after opening the request is
                // allowed through.
                if (elapsed.compareTo(CIRCUIT_BREAKER_RESET) >= 0) {
                    // Transition OPEN → HALF_OPEN on the reset boundary. Losing the
                    // CAS race just means another thread already transitioned; that's fine.
                    if (circuitState.compareAndSet(CircuitState.OPEN, CircuitState.HALF_OPEN)) {
                        LOG.info("Redis circuit breaker transitioning to HALF_OPEN after {} ms",
                                elapsed.toMillis());
                    }
                    yield true;
                }
                yield false;
            }
            // Every caller passes in HALF_OPEN, not just one probe. The state leaves HALF_OPEN
            // only through a batch success or failure.
            case HALF_OPEN -> true;
        };
    }

    private void onCircuitSuccess() {
        CircuitState prev = circuitState.getAndSet(CircuitState.CLOSED);
        if (prev != CircuitState.CLOSED) {
            LOG.info("Redis circuit breaker CLOSED after successful batch (was {})", prev);
        }
        consecutiveFailures.set(0);
    }

    private void onCircuitFailure() {
        // consecutiveFailures is reset only by a successful batch, not by the OPEN to HALF_OPEN
        // move. In HALF_OPEN the count is already at least the threshold, so a single failed batch
        // reopens the breaker and restarts the 60 s window.
        int count = consecutiveFailures.incrementAndGet();
        if (count >= CIRCUIT_BREAKER_THRESHOLD) {
            CircuitState prev = circuitState.get();
            // CLOSED → OPEN, or HALF_OPEN → OPEN. A concurrent thread that already tipped it
            // OPEN leaves the state alone.
            if (prev != CircuitState.OPEN) {
                circuitState.set(CircuitState.OPEN);
                // circuitOpenedAt is only read in the OPEN state, so its initial EPOCH value is
                // never used for timing.
                circuitOpenedAt = Instant.now();
                LOG.error("Redis circuit breaker OPENED after {} consecutive failures",
                        count);
            }
        }
    }

    private void disconnectClient() {
        RedisClientAdapter c = client;
        if (c != null) {
            // The field is cleared before close so a second caller sees null and does not close
            // the same adapter twice.
            client = null;
            try {
                c.close();
            } catch (RuntimeException e) {
                LOG.warn("Error closing Redis client: {}", e.getMessage());
            }
        }
    }

    /**
     * Converts the {@code Map<String, Object>} returned by
     * {@link ConnectorConfig#properties()} into a {@code Map<String, String>}
     * suitable for {@link RedisConnectorConfig#forSink(Map)}. Non-String values
     * are stringified via {@code toString()}; {@code null} values are preserved.
     */
    private static Map<String, String> toStringMap(Map<String, Object> source) {
        Map<String, String> result = new HashMap<>(source.size());
        for (Map.Entry<String, Object> e : source.entrySet()) {
            result.put(e.getKey(),
                    e.getValue() != null ? e.getValue().toString() : null);
        }
        return result;
    }

    private static void sleep(long ms) {
        // A zero or negative backoff means retries run immediately.
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is re-asserted and the method returns early, so the retry loop
            // continues. Every later Thread.sleep then throws at once, so the remaining retries
            // run back to back without delay.
            Thread.currentThread().interrupt();
        }
    }
}
