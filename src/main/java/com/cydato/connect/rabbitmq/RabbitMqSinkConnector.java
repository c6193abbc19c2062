/*
 * Buffers incoming sink records and publishes them to a RabbitMQ exchange in batches through a
 * pluggable client adapter. The lifecycle runs initialize (parse properties into a sink config),
 * then start (build, connect and optionally declare the exchange), then put/flush, then stop and
 * close. put, flush and stop drain the shared buffer and hand it to flushBatch. flushBatch
 * consults the circuit breaker, converts each record to a message and publishes with bounded
 * exponential-backoff retry. A successful batch resets the breaker, adds to the counters and
 * advances the highest delivered offset per topic and partition, which currentOffset reports until
 * stop clears it.
 */
package com.cydato.connect.rabbitmq;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;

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
 * Sink connector that delivers {@link SinkRecord}s to a RabbitMQ broker over
 * AMQP 0-9-1.
 *
 * <p>The public no-argument constructor installs a
 * {@link DefaultRabbitMqClientAdapter} as the transport; a different adapter
 * can be supplied via the explicit-factory constructor.
 *
 * <p>Records are buffered and published in batches, with exponential-backoff
 * retry on transient failures and a circuit breaker that opens after
 * repeated consecutive batch failures.
 *
 * <p>See {@link RabbitMqConnectorConfig} for the configuration keys.
 */
public final class RabbitMqSinkConnector implements SinkConnector {

    private static final Logger LOG = LoggerFactory.getLogger(RabbitMqSinkConnector.class);
    private static final String CONNECTOR_ID = "rabbitmq-sink";
    /**
     * Number of consecutive failed batches (terminal, retries exhausted) at which the breaker
     * opens; a rejection by an already open breaker does not count toward it.
     */
    private static final int CIRCUIT_BREAKER_THRESHOLD = 5;
    /**
     * How long the breaker stays OPEN before the next flush attempt is let through as a HALF_OPEN
     * probe.
     */
    private static final Duration CIRCUIT_BREAKER_RESET = Duration.ofSeconds(60);

    /**
     * Called once per successful start with the parsed config; the adapter it returns is stored in
     * client only after connect and any exchange declaration succeed.
     */
    private final Function<RabbitMqConnectorConfig, RabbitMqClientAdapter> clientFactory;

    private volatile ConnectorConfig connectorConfig;
    private volatile RabbitMqConnectorConfig config;
    private volatile RabbitMqClientAdapter client;

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /* ---------------------------- Batch buffer ---------------------------- */
    private final List<SinkRecord> buffer = Collections.synchronizedList(new ArrayList<>());

    /* ---------------------------- Circuit breaker ---------------------------- */
    private enum CircuitState { CLOSED, OPEN, HALF_OPEN }
    private final AtomicReference<CircuitState> circuitState = new AtomicReference<>(CircuitState.CLOSED);
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Only read while the state is OPEN; onCircuitFailure sets it whenever the breaker opens, so
     * the EPOCH start value is never compared.
     */
    private volatile Instant circuitOpenedAt = Instant.EPOCH;

    /* ---------------------------- Metrics ---------------------------- */
    private final AtomicLong recordsSent = new AtomicLong(0);
    private final AtomicLong bytesSent = new AtomicLong(0);
    private final AtomicLong batchesSent = new AtomicLong(0);
    private final AtomicLong retryAttempts = new AtomicLong(0);
    private final AtomicLong failures = new AtomicLong(0);

    /**
     * Highest delivered offset per "topic:partition" key, for example "orders:3"; filled only by
     * successful batches and cleared on stop.
     */
    private final ConcurrentHashMap<String, Long> topicOffsets = new ConcurrentHashMap<>();
    private final AtomicReference<ConnectorStatus> currentStatus =
            new AtomicReference<>(ConnectorStatus.of(ConnectorStatus.State.STOPPED, null));

    /**
     * Creates a new connector with the default {@link DefaultRabbitMqClientAdapter}.
     */
    public RabbitMqSinkConnector() {
        this(cfg -> new DefaultRabbitMqClientAdapter());
    }

    /**
     * Creates a new connector with a custom client-adapter factory.
     *
     * @param clientFactory factory producing a {@link RabbitMqClientAdapter}
     */
    public RabbitMqSinkConnector(
            Function<RabbitMqConnectorConfig, RabbitMqClientAdapter> clientFactory) {
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    /** {@inheritDoc} */
    @Override
    public String connectorId() {
        return CONNECTOR_ID;
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(ConnectorConfig config) {
        // After close the connector cannot be reinitialized; while stopped it can be reinitialized
        // any number of times, but not while started.
        Objects.requireNonNull(config, "config");
        if (closed.get()) {
            throw new IllegalStateException("RabbitMqSinkConnector has been closed and cannot be reinitialized");
        }
        if (initialized.getAndSet(true) && started.get()) {
            throw new IllegalStateException("RabbitMqSinkConnector is already running — stop() before reinitialize");
        }
        this.connectorConfig = config;
        try {
            // Property values are stringified first so forSink sees a Map of strings; a parse
            // failure resets initialized, marks the status FAILED and rethrows.
            Map<String, String> rawProps = toStringMap(config.properties());
            this.config = RabbitMqConnectorConfig.forSink(rawProps);
        } catch (RuntimeException e) {
            initialized.set(false);
            currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.FAILED, "Invalid config"));
            throw e;
        }
        currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized"));
    }

    /** {@inheritDoc} */
    @Override
    public void start() {
        if (closed.get()) {
            throw new IllegalStateException("RabbitMqSinkConnector has been closed and cannot be started");
        }
        if (config == null) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        // The compare-and-set lets only one caller connect; a second start on a running connector
        // returns without doing anything.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        LOG.info("Starting RabbitMQ sink connector — {}", config);
        RabbitMqClientAdapter adapter = null;
        try {
            // The adapter is kept local until fully set up, so put never sees a half-connected
            // client through the field.
            adapter = clientFactory.apply(config);
            adapter.connect(config);
            // Declare the exchange if the operator opted in.
            if (config.declareExchange() && !config.exchange().isEmpty()) {
                adapter.declareExchange(
                        config.exchange(),
                        config.exchangeType(),
                        config.exchangeDurable(),
                        config.exchangeAutoDelete());
                LOG.info("Declared exchange '{}' (type={}, durable={}, autoDelete={})",
                        config.exchange(),
                        config.exchangeType(),
                        config.exchangeDurable(),
                        config.exchangeAutoDelete());
            }
            this.client = adapter;
            currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running"));
            LOG.info("RabbitMQ sink connector started — publishing to exchange '{}' via {}",
                    config.exchange(), config.redactedUri());
        } catch (RuntimeException e) {
            // Resetting started and closing the partly built adapter lets a later start call try
            // again from scratch.
            started.set(false);
            currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.FAILED, e.getMessage()));
            if (adapter != null) {
                try {
                    adapter.close();
                } catch (RuntimeException closeErr) {
                    LOG.warn("Suppressed exception while closing half-built RabbitMQ client: {}",
                            closeErr.getMessage());
                }
            }
            this.client = null;
            LOG.error("Failed to start RabbitMQ sink connector: {}", e.getMessage());
            throw new IllegalStateException("Cannot connect to RabbitMQ", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void put(List<SinkRecord> records) {
        if (closed.get()) {
            throw new IllegalStateException("RabbitMqSinkConnector is closed");
        }
        if (!started.get()) {
            throw new IllegalStateException("RabbitMqSinkConnector is not running");
        }
        // An empty or null list neither buffers nor triggers a size-based flush.
        if (records == null || records.isEmpty()) {
            return;
        }
        List<SinkRecord> toFlush = null;
        // Locking on the synchronized list itself makes the add, size check and drain one step
        // against other puts; the publish then runs outside the lock so other callers can keep
        // buffering.
        synchronized (buffer) {
            buffer.addAll(records);
            // The whole buffer is drained, so a batch can exceed batchSize; with batchSize 100, a
            // buffer of 90 plus a put of 20 sends all 110.
            if (buffer.size() >= config.batchSize()) {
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
                    // This relies on this call's records being the tail of toFlush: in the 90 + 20
                    // example, the first 90 go back to the front of the buffer and the 20 are left
                    // for the caller to handle after the exception.
                    buffer.addAll(0, toFlush.subList(0, toFlush.size() - records.size()));
                }
                throw e;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void flush(Map<String, SinkOffset> currentOffsets) {
        // The currentOffsets argument is not consulted; the whole buffer is drained regardless.
        if (!started.get()) {
            return;
        }
        List<SinkRecord> toFlush;
        synchronized (buffer) {
            if (buffer.isEmpty()) {
                return;
            }
            toFlush = new ArrayList<>(buffer);
            buffer.clear();
        }
        // If this publish throws, the drained records are not put back into the buffer; the
        // exception reaches the caller.
        flushBatch(toFlush);
    }

    /** {@inheritDoc} */
    @Override
    public SinkOffset currentOffset(String topic, int partition) {
        // Keys follow the "topic:partition" form written by onBatchSuccess; null means nothing
        // from that partition has been delivered since the last start.
        Long offset = topicOffsets.get(topic + ":" + partition);
        return offset != null ? new SinkOffset(topic, partition, offset) : null;
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        // Only the caller that flips started from true to false runs shutdown, so concurrent or
        // repeated stops are no-ops.
        if (!started.compareAndSet(true, false)) {
            return;
        }
        LOG.info("Stopping RabbitMQ sink connector (sent={}, batches={}, retries={}, returned={}, failures={})",
                recordsSent.get(), batchesSent.get(), retryAttempts.get(),
                client != null ? client.returnedCount() : -1L, failures.get());
        try {
            List<SinkRecord> remaining;
            synchronized (buffer) {
                remaining = new ArrayList<>(buffer);
                buffer.clear();
            }
            // The final flush is attempted only on a live connection; its failure is thrown to the
            // caller once the finally block below has completed shutdown.
            if (!remaining.isEmpty() && client != null && client.isConnected()) {
                try {
                    flushBatch(remaining);
                } catch (RuntimeException e) {
                    LOG.warn("Failed to flush {} buffered records on stop: {}",
                             remaining.size(), e.getMessage());
                    throw new IllegalStateException("Final flush during stop failed; buffered records were not written", e);
                }
            }
        } finally {
            // Runs whether or not the final flush threw, so the client is always released, offsets
            // are forgotten and the status reads STOPPED.
            disconnectClient();
            topicOffsets.clear();
            currentStatus.set(ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped"));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Once closed, initialize, start and put all throw; a second close returns at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        if (started.get()) {
            stop();
        } else {
            // Covers a connector that was never started or already stopped; disconnectClient
            // ignores a null client.
            disconnectClient();
        }
    }

    /** {@inheritDoc} */
    @Override
    public ConnectorStatus status() {
        return currentStatus.get();
    }

    /** {@inheritDoc} */
    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("RabbitMQ Sink Connector")
                .description("Delivers StreamFlow events to a RabbitMQ AMQP 0-9-1 broker with TLS / mTLS, "
                        + "async batched publisher confirms, mandatory-flag + DLX wiring, configurable "
                        + "exchange type and routing key extraction, channel pooling, exponential backoff "
                        + "retry, and circuit breaker.")
                .version("0.7.0")
                .author("StreamFlow")
                .type(ConnectorType.SINK)
                .supportedFormats(List.of("json", "binary", "string"))
                .build();
    }

    /* ---------------------------- Observable snapshots ---------------------------- */

    /** @return true if the connector is started */
    public boolean isRunning() {
        return started.get();
    }

    /** @return total records sent */
    public long recordsSent() {
        return recordsSent.get();
    }

    /** @return total bytes sent */
    public long bytesSent() {
        return bytesSent.get();
    }

    /** @return total batches sent */
    public long batchesSent() {
        return batchesSent.get();
    }

    /** @return total retry attempts */
    public long retryAttempts() {
        return retryAttempts.get();
    }

    /** @return total failures */
    public long failures() {
        return failures.get();
    }

    /** @return returned-message count reported by the current client, or 0 without a client */
    public long returnedCount() {
        // Reads the volatile field once; after stop or a failed start the client is null and 0 is
        // returned.
        return client != null ? client.returnedCount() : 0;
    }

    /* ---------------------------- Internal batch flush ---------------------------- */

    private void flushBatch(List<SinkRecord> batch) {
        if (batch.isEmpty()) {
            return;
        }
        // While the breaker is OPEN and the reset period has not passed, the batch is rejected
        // before conversion and counted as a failure, without touching consecutiveFailures.
        if (!checkCircuitBreaker()) {
            failures.incrementAndGet();
            throw new IllegalStateException(
                    "Circuit breaker is OPEN — RabbitMQ at " + config.redactedUri() + " is assumed unavailable");
        }

        List<RabbitMqMessage> messages = new ArrayList<>(batch.size());
        long totalBytes = 0;
        for (SinkRecord rec : batch) {
            // Conversion happens before any publish attempt, so each retry resends the same
            // message list and byte total.
            RabbitMqMessage m = toMessage(rec);
            messages.add(m);
            totalBytes += m.bodyLength();
        }

        executeWithRetry(messages, batch, totalBytes);
    }

    private void executeWithRetry(List<RabbitMqMessage> messages,
                                  List<SinkRecord> batch,
                                  long totalBytes) {
        int attempt = 0;
        // Example with retryBackoff 100 ms, maxBackoff 1000 ms and maxRetries 3: waits of 100, 200
        // and 400 ms follow the first three transient failures, and a fourth failure throws
        // reporting 4 attempts.
        long backoffMs = config.retryBackoff().toMillis();
        long maxBackoffMs = config.maxBackoff().toMillis();

        while (true) {
            try {
                client.publishBatch(messages);
                onBatchSuccess(batch, totalBytes);
                return;
            } catch (RabbitMqClientAdapter.RabbitMqTerminalException e) {
                onBatchFailure();
                LOG.error("RabbitMQ terminal failure on batch of {} records: {}", batch.size(), e.getMessage());
                throw new IllegalStateException("Terminal RabbitMQ failure (not retryable): " + e.getMessage(), e);
            } catch (RabbitMqClientAdapter.RabbitMqTransientException
                    | RabbitMqClientAdapter.RabbitMqConnectException e) {
                // Connect errors are treated like transient ones; attempt counts retries already
                // made, so maxRetries 0 means a single attempt.
                if (attempt >= config.maxRetries()) {
                    onBatchFailure();
                    LOG.error("RabbitMQ transient failure exhausted {} retries on batch of {} records: {}",
                            config.maxRetries(), batch.size(), e.getMessage());
                    throw new IllegalStateException(
                            "RabbitMQ batch failed after " + (attempt + 1) + " attempt(s): " + e.getMessage(), e);
                }
                retryAttempts.incrementAndGet();
                attempt++;
                LOG.warn("RabbitMQ transient failure (attempt {}/{}) on batch of {}: {} — retrying in {}ms",
                        attempt, config.maxRetries(), batch.size(), e.getMessage(), backoffMs);
                // If the thread is interrupted, sleep restores the flag and the next sleep returns
                // at once, so the remaining retries run without delay.
                sleep(backoffMs);
                // Doubling is capped at maxBackoff so the wait stops growing once it reaches the
                // limit.
                backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
            }
        }
    }

    private void onBatchSuccess(List<SinkRecord> batch, long totalBytes) {
        // Any successful batch closes the breaker, whether it was a HALF_OPEN probe or a normal
        // send.
        onCircuitSuccess();
        recordsSent.addAndGet(batch.size());
        bytesSent.addAndGet(totalBytes);
        batchesSent.incrementAndGet();
        for (SinkRecord r : batch) {
            // Math::max keeps offsets from moving backwards; a batch carrying orders:0 offsets 7
            // then 5 leaves 7 stored.
            topicOffsets.merge(r.topic() + ":" + r.partition(), r.offset(), Math::max);
        }
        LOG.debug("Flushed {} records to RabbitMQ exchange '{}' (bytes={})",
                batch.size(), config.exchange(), totalBytes);
    }

    private void onBatchFailure() {
        onCircuitFailure();
        failures.incrementAndGet();
    }

    /* ---------------------------- Record conversion ---------------------------- */

    private RabbitMqMessage toMessage(SinkRecord rec) {
        // A null record value becomes an empty body, so bodyLength adds 0 bytes to the batch
        // total.
        byte[] body = rec.value() != null ? rec.value() : new byte[0];
        String routingKey = resolveRoutingKey(rec);
        Map<String, Object> amqpHeaders;
        if (rec.headers().isEmpty()) {
            // Map.of() avoids allocating a map when the record has no headers; otherwise each
            // string header is copied into the AMQP header map.
            amqpHeaders = Map.of();
        } else {
            amqpHeaders = new HashMap<>(rec.headers().size());
            for (Map.Entry<String, String> e : rec.headers().entrySet()) {
                amqpHeaders.put(e.getKey(), e.getValue());
            }
        }
        // Built as topic:partition:offset, for example "orders:3:42", so every record from a given
        // partition and offset gets the same id.
        String messageId = rec.topic() + ":" + rec.partition() + ":" + rec.offset();
        return new RabbitMqMessage(
                config.exchange(),
                routingKey,
                body,
                config.contentType(),
                config.deliveryMode(),
                amqpHeaders,
                messageId);
    }

    /**
     * Precedence: a non-blank fixed routing key wins; otherwise the routingKeyField selector
     * decides, falling back to the topic where the chosen source is missing.
     */
    private String resolveRoutingKey(SinkRecord rec) {
        String fixed = config.routingKey();
        if (fixed != null && !fixed.isBlank()) {
            return fixed;
        }
        String field = config.routingKeyField();
        if (field == null || field.isBlank() || "topic".equalsIgnoreCase(field)) {
            return rec.topic();
        }
        if ("key".equalsIgnoreCase(field)) {
            return rec.key() != null ? rec.key() : rec.topic();
        }
        // The "header:" prefix is matched case-insensitively, but the header name after it is
        // looked up exactly as written; with "header:region" and region=eu the key is "eu", and a
        // missing or blank header gives the topic.
        if (field.regionMatches(true, 0, "header:", 0, "header:".length())) {
            String headerName = field.substring("header:".length());
            String v = rec.headers().get(headerName);
            return (v != null && !v.isBlank()) ? v : rec.topic();
        }
        // Unknown selector — fall through to literal field name
        return field;
    }

    /* ---------------------------- Circuit breaker ---------------------------- */

    private boolean checkCircuitBreaker() {
        CircuitState state = circuitState.get();
        return switch (state) {
            case CLOSED -> true;
            // After the reset period the caller that wins the compare-and-set logs the move to
            // HALF_OPEN, but every caller in that window gets true.
            case OPEN -> {
                Duration elapsed = Duration.between(circuitOpenedAt, Instant.now());
                if (elapsed.compareTo(CIRCUIT_BREAKER_RESET) >= 0) {
                    if (circuitState.compareAndSet(CircuitState.OPEN, CircuitState.HALF_OPEN)) {
                        LOG.info("RabbitMQ circuit breaker transitioning to HALF_OPEN after {} ms",
                                elapsed.toMillis());
                    }
                    yield true;
                }
                yield false;
            }
            // HALF_OPEN lets every batch through; its outcome decides whether the breaker closes
            // or reopens.
            case HALF_OPEN -> true;
        };
    }

    private void onCircuitSuccess() {
        // getAndSet reports the previous state so the transition is logged only when the breaker
        // was not already CLOSED.
        CircuitState prev = circuitState.getAndSet(CircuitState.CLOSED);
        if (prev != CircuitState.CLOSED) {
            LOG.info("RabbitMQ circuit breaker CLOSED after successful batch (was {})", prev);
        }
        consecutiveFailures.set(0);
    }

    private void onCircuitFailure() {
        int count = consecutiveFailures.incrementAndGet();
        // The counter is not reset on opening, so a failed HALF_OPEN probe pushes it from 5 to 6
        // and reopens the breaker at once with a fresh timestamp.
        if (count >= CIRCUIT_BREAKER_THRESHOLD) {
            CircuitState prev = circuitState.get();
            if (prev != CircuitState.OPEN) {
                circuitState.set(CircuitState.OPEN);
                circuitOpenedAt = Instant.now();
                LOG.error("RabbitMQ circuit breaker OPENED after {} consecutive failures", count);
            }
        }
    }

    /* ---------------------------- Helpers ---------------------------- */

    private void disconnectClient() {
        RabbitMqClientAdapter c = this.client;
        if (c != null) {
            // The field is cleared before closing so other readers stop using the client even if
            // close throws; a close error is only logged.
            this.client = null;
            try {
                c.close();
            } catch (RuntimeException e) {
                LOG.warn("Error closing RabbitMQ client: {}", e.getMessage());
            }
        }
    }

    private static Map<String, String> toStringMap(Map<String, Object> source) {
        Map<String, String> result = new HashMap<>(source.size());
        for (Map.Entry<String, Object> e : source.entrySet()) {
            // Null property values stay null rather than becoming the string "null".
            result.put(e.getKey(), e.getValue() != null ? e.getValue().toString() : null);
        }
        return result;
    }

    private static void sleep(long ms) {
        // A zero or negative backoff skips sleeping, so retries run back to back.
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
}
