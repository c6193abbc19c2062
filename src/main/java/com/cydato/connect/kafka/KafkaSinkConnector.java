package com.cydato.connect.kafka;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka sink connector — reads records from the StreamFlow event mesh and
 * writes them to a remote Apache Kafka cluster.
 *
 * <p>This connector receives mesh events via {@link #put(List)} and produces
 * them to a configured Kafka cluster.</p>
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #initialize(ConnectorConfig)} — parse configuration</li>
 *   <li>{@link #start()} — create Kafka producer</li>
 *   <li>{@link #put(List)} — produce records (called repeatedly)</li>
 *   <li>{@link #flush(Map)} — force-flush pending records (optional)</li>
 *   <li>{@link #stop()} — flush and close the Kafka producer</li>
 * </ol>
 *
 * <h3>Design decisions</h3>
 * <ul>
 *   <li>Producer is created in {@link #start()}, not {@link #initialize(ConnectorConfig)}</li>
 *   <li>{@link #put(List)} is blocking — awaits completion of all sends before
 *       returning</li>
 * </ul>
 *
 * @see SinkConnector the interface this class implements
 */
public class KafkaSinkConnector implements SinkConnector {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaSinkConnector.class);
    private static final String CONNECTOR_NAME = "kafka-sink";
    /** Threshold for warning about unusually large pending futures backlog. */
    private static final int PENDING_FUTURES_WARNING_THRESHOLD = 10_000;

    private final Function<Map<String, String>, KafkaProducerAdapter> producerFactory;

    private volatile KafkaConnectorConfig config;
    private volatile ConnectorConfig connectorConfig;
    private volatile Map<String, String> rawConfigProps;

    private volatile KafkaProducerAdapter producer;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicLong totalRecordsSent = new AtomicLong(0);
    private final AtomicLong totalRecordsFailed = new AtomicLong(0);
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    /** Futures for in-flight async sends — awaited during flush, discarded on stop. */
    private final List<CompletableFuture<ProduceResult>> pendingFutures = Collections.synchronizedList(new ArrayList<>());
    /** Offset translation strategy for source↔dest offset mapping. */
    private volatile OffsetMappingStrategy offsetMapping;
    /** Dead letter queue for routing records that fail to deliver. */
    private volatile DeadLetterQueue deadLetterQueue;
    /** Tracks destination-side offsets per partition for offset commit tracking. */
    private final ConcurrentHashMap<TopicPartition, Long> destTrackedOffsets =
        new ConcurrentHashMap<>();

    /** No-arg constructor — its producer factory always throws, so {@link #start()} fails. */
    public KafkaSinkConnector() {
        // start() catches this exception, sets the FAILED status and rethrows it as
        // IllegalStateException.
        this(props -> {
            throw new IllegalStateException(
                "Default KafkaSinkConnector requires explicit producer factory — " +
                "use KafkaSinkConnector(producerFactory) constructor for production");
        });
    }

    /**
     * Constructor with a custom producer factory.
     *
     * @param producerFactory function that creates a Kafka producer adapter from config properties
     */
    public KafkaSinkConnector(Function<Map<String, String>, KafkaProducerAdapter> producerFactory) {
        this.producerFactory = Objects.requireNonNull(producerFactory, "producerFactory");
    }

    /**
     * Constructor with producer factory and offset mapping strategy.
     *
     * @param producerFactory function that creates a Kafka producer adapter from config properties
     * @param offsetMapping   strategy for mapping source offsets to destination offsets
     */
    public KafkaSinkConnector(Function<Map<String, String>, KafkaProducerAdapter> producerFactory,
                       OffsetMappingStrategy offsetMapping) {
        this.producerFactory = Objects.requireNonNull(producerFactory, "producerFactory");
        this.offsetMapping = offsetMapping;
    }

    /**
     * Constructor with producer factory, offset mapping, and dead letter queue.
     *
     * @param producerFactory function that creates a Kafka producer adapter from config properties
     * @param offsetMapping   strategy for mapping source offsets to destination offsets
     * @param deadLetterQueue DLQ for routing failed records (null to propagate errors)
     */
    public KafkaSinkConnector(Function<Map<String, String>, KafkaProducerAdapter> producerFactory,
                       OffsetMappingStrategy offsetMapping,
                       DeadLetterQueue deadLetterQueue) {
        this.producerFactory = Objects.requireNonNull(producerFactory, "producerFactory");
        this.offsetMapping = offsetMapping;
        this.deadLetterQueue = deadLetterQueue;
    }

    @Override
    public String connectorId() {
        return CONNECTOR_NAME;
    }

    @Override
    public void initialize(ConnectorConfig config) {
        this.connectorConfig = Objects.requireNonNull(config, "config");

        // Collectors.toMap rejects null values, so a null property is stored as an empty string.
        this.rawConfigProps = config.properties().entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue() != null ? e.getValue().toString() : ""));
        this.config = KafkaConnectorConfig.forSink(this.rawConfigProps);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
    }

    @Override
    public void start() {
        if (config == null) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        // getAndSet lets only one caller start the connector, even across threads.
        if (started.getAndSet(true)) {
            throw new IllegalStateException("KafkaSinkConnector is already started");
        }

        LOG.info("Starting Kafka sink connector");
        LOG.info("Configuration: bootstrapServers={}, acks={}, batchSize={}, lingerMs={}, sendTimeout={}",
            config.bootstrapServers(), config.acks(),
            config.batchSize(), config.lingerMs(), config.sendTimeout());

        try {
            // The factory receives the raw string properties, not the parsed KafkaConnectorConfig.
            this.producer = producerFactory.apply(rawConfigProps);
            this.running.set(true);
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");
            LOG.info("Kafka sink connector started successfully");
        } catch (Exception e) {
            // Resetting the flag lets start() be retried after the producer factory fails.
            this.started.set(false);
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, e.getMessage());
            LOG.error("Failed to create Kafka producer: {}", e.getMessage(), e);
            throw new IllegalStateException("Cannot create Kafka producer", e);
        }
    }

    @Override
    public void put(List<SinkRecord> records) {
        // The running check comes before the empty check, so even an empty put() throws when the
        // connector is not running.
        if (!running.get()) {
            throw new IllegalStateException("KafkaSinkConnector is not running");
        }

        if (records == null || records.isEmpty()) {
            return;
        }

        // Remove completed futures from previous calls to prevent memory leak
        pendingFutures.removeIf(CompletableFuture::isDone);

        // This only logs a warning; put() keeps sending regardless of the backlog.
        if (pendingFutures.size() > PENDING_FUTURES_WARNING_THRESHOLD) {
            LOG.warn("pendingFutures size {} exceeds threshold {}", pendingFutures.size(), PENDING_FUTURES_WARNING_THRESHOLD);
        }

        LOG.debug("Putting {} records to Kafka", records.size());

        // Track batch-specific futures and records for this put() call
        List<CompletableFuture<ProduceResult>> batchFutures = new ArrayList<>(records.size());
        List<KafkaRecord> batchRecords = new ArrayList<>(records.size());

        // Records are sent in input order. If send() throws synchronously, put() exits and earlier
        // futures stay in pendingFutures without being awaited.
        for (SinkRecord sinkRecord : records) {
            // Resolve target topic (with mapping support)
            String targetTopic = config.resolveTopicMapping(sinkRecord.topic());

            // Convert to KafkaRecord
            KafkaRecord kafkaRecord = KafkaRecordConverter.toKafkaRecord(sinkRecord, targetTopic);

            // Send and track
            CompletableFuture<ProduceResult> future = producer.send(
                kafkaRecord.topic(), kafkaRecord.key(), kafkaRecord.value(), kafkaRecord.headers());
            batchFutures.add(future);
            batchRecords.add(kafkaRecord);
            pendingFutures.add(future);
        }

        // Block until batch completes
        awaitBatchCompletion(batchFutures, batchRecords, records.size());
    }

    @Override
    public void flush(Map<String, SinkOffset> offsets) {
        // Flushing before start or after stop does nothing.
        if (!running.get() || producer == null) {
            return;
        }

        LOG.debug("Flushing Kafka producer ({} pending futures)", pendingFutures.size());
        try {
            // A failed producer flush is only logged; pending futures are still awaited
            // afterwards.
            producer.flush();
        } catch (Exception e) {
            LOG.warn("Error flushing Kafka producer: {}", e.getMessage());
        }
        if (!pendingFutures.isEmpty()) {
            awaitPendingFutures();
        }
        if (offsetMapping != null) {
            offsetMapping.flush();
        }
    }

    @Override
    public SinkOffset currentOffset(String topic, int partition) {
        TopicPartition tp = new TopicPartition(topic, partition);
        Long offset = destTrackedOffsets.get(tp);
        // Offsets are keyed by destination topic and partition and are recorded only when an
        // offset mapping is set. Without one, this method always returns null.
        if (offset != null) {
            return new SinkOffset(topic, partition, offset);
        }
        return null;
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
            .connectorId(CONNECTOR_NAME)
            .name("Kafka Sink Connector")
            .description("Reads records from the StreamFlow event mesh and writes them to Apache Kafka")
            .version("0.4.0")
            .author("StreamFlow")
            .type(ConnectorType.SINK)
            .supportedFormats(List.of("json", "avro", "protobuf", "binary"))
            .build();
    }

    /**
     * Returns the health status of this connector's Kafka producer.
     *
     * <p>When the producer is not initialized (i.e. {@link #start()} has not been called,
     * failed, or the connector was stopped), returns an unhealthy status with a descriptive message.</p>
     *
     * @return health status snapshot
     */
    public KafkaProducerHealthCheck.HealthStatus healthStatus() {
        if (producer == null) {
            return new KafkaProducerHealthCheck.HealthStatus(
                false, "Producer not initialized", Instant.now());
        }
        return new KafkaProducerHealthCheck().check(producer);
    }

    @Override
    public void stop() {
        // stop() runs at most once per start, so close() and repeated stop() calls are harmless.
        if (!started.getAndSet(false)) {
            return;
        }

        LOG.info("Stopping Kafka sink connector (sent={}, failed={})",
            totalRecordsSent.get(), totalRecordsFailed.get());

        // Clearing running before the flush makes concurrent put() calls fail fast instead of
        // sending to a closing producer.
        running.set(false);

        if (producer != null) {
            try {
                producer.flush();
            } catch (Exception e) {
                LOG.warn("Error flushing producer during shutdown: {}", e.getMessage());
            }
            try {
                producer.close();
            } catch (Exception e) {
                LOG.warn("Error closing Kafka producer: {}", e.getMessage());
            }
            // With the producer nulled, healthStatus() reports "Producer not initialized" until
            // the next start().
            producer = null;
        }

        // In-flight futures are dropped without being awaited; stop() relies on producer.flush()
        // above for delivery.
        pendingFutures.clear();
        // Tracked destination offsets are lost on stop, so currentOffset() returns null after a
        // restart until new acknowledgements arrive.
        destTrackedOffsets.clear();
        if (offsetMapping != null) {
            offsetMapping.flush();
        }
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
        LOG.info("Kafka sink connector stopped");
    }

    @Override
    public void close() {
        stop();
        // The dead-letter queue outlives stop and start; close releases its producer.
        if (deadLetterQueue != null) {
            deadLetterQueue.close();
        }
    }

    /**
     * Total number of records successfully sent to Kafka.
     *
     * @return count of records delivered to the broker
     */
    public long totalRecordsSent() {
        return totalRecordsSent.get();
    }

    /**
     * Total number of records that failed to deliver to Kafka.
     *
     * @return count of records that encountered errors
     */
    public long totalRecordsFailed() {
        return totalRecordsFailed.get();
    }

    /**
     * Whether the connector is currently running.
     *
     * @return true if the connector is started and sending
     */
    public boolean isRunning() {
        return running.get();
    }

    private void awaitBatchCompletion(List<CompletableFuture<ProduceResult>> batchFutures,
                                       List<KafkaRecord> batchRecords, int batchSize) {
        // allOf completes exceptionally if any single send fails, so one bad record sends the
        // whole batch to the catch blocks.
        CompletableFuture<Void> allDone = CompletableFuture.allOf(
            batchFutures.toArray(new CompletableFuture[0]));

        try {
            // The send timeout bounds the whole batch, not each record. For example, 500 records
            // with a 30000 ms timeout share one 30000 ms wait.
            long timeoutMs = config.sendTimeout().toMillis();
            allDone.get(timeoutMs, TimeUnit.MILLISECONDS);
            // This is reached only when every future completed normally, so the full batch size is
            // counted as sent.
            totalRecordsSent.addAndGet(batchSize);

            // Track destination-side offsets on successful completion
            if (offsetMapping != null) {
                for (CompletableFuture<ProduceResult> future : batchFutures) {
                    // join() cannot block because allDone has already completed. If a batch has
                    // several records for one partition, the last one in batch order wins, not the
                    // highest offset.
                    ProduceResult result = future.join();
                    TopicPartition destTP = new TopicPartition(
                        result.topic(), result.partition());
                    destTrackedOffsets.put(destTP, result.offset());
                }
            }

            LOG.debug("Batch of {} records acknowledged by Kafka", batchSize);
        } catch (TimeoutException e) {
            // Some or all records timed out — count completed results and route failures to DLQ
            long[] counts = routeFailedRecordsToDlq(batchFutures, batchRecords, batchSize);
            long succeeded = counts[0];
            long failed = counts[1];
            // The error is swallowed only when a DLQ exists and at least one record was routed to
            // it. Otherwise it is rethrown so the caller of put() sees the failed batch.
            if (deadLetterQueue != null && failed > 0) {
                LOG.warn("Batch delivery timed out after {}ms: {} succeeded, {} routed to DLQ",
                    config.sendTimeout().toMillis(), succeeded, failed);
            } else {
                String msg = "Batch delivery timed out after " + config.sendTimeout().toMillis()
                    + "ms: " + succeeded + " succeeded, " + failed + " failed";
                LOG.error(msg);
                throw new RuntimeException(msg, e);
            }
        } catch (Exception e) {
            // Count completed results for partial failure — route failures to DLQ
            long[] counts = routeFailedRecordsToDlq(batchFutures, batchRecords, batchSize);
            long succeeded = counts[0];
            long failed = counts[1];
            // The same rule applies to execution failures and interrupts: no DLQ, or nothing
            // routed, means the exception propagates.
            if (deadLetterQueue != null && failed > 0) {
                LOG.warn("Batch partially failed: {} succeeded, {} routed to DLQ: {}",
                    succeeded, failed, e.getMessage());
            } else {
                LOG.error("Batch delivery failed: {} succeeded, {} failed", succeeded, failed, e);
                throw new RuntimeException("Failed to deliver batch to Kafka: " + e.getMessage(), e);
            }
        } finally {
            // Only finished futures are removed. Ones still pending after a timeout stay listed,
            // so a later flush waits for them.
            pendingFutures.removeIf(CompletableFuture::isDone);
        }
    }

    /**
     * Counts succeeded/failed records from the batch futures. Records whose
     * futures are not completed normally are routed to the DLQ if configured.
     *
     * @return a two-element array: [succeeded, failed]
     */
    private long[] routeFailedRecordsToDlq(List<CompletableFuture<ProduceResult>> batchFutures,
                                            List<KafkaRecord> batchRecords,
                                            int batchSize) {
        long succeeded = 0;
        long failed = 0;
        for (int i = 0; i < batchFutures.size(); i++) {
            CompletableFuture<ProduceResult> future = batchFutures.get(i);
            // After a timeout, a future still pending counts as failed and goes to the DLQ, even
            // if the broker acknowledges it later.
            if (future.isDone() && !future.isCompletedExceptionally()) {
                succeeded++;
            } else {
                failed++;
                // Futures and records are appended in lockstep in put(), so index i of one list
                // matches index i of the other.
                if (deadLetterQueue != null && i < batchRecords.size()) {
                    KafkaRecord record = batchRecords.get(i);
                    Throwable error;
                    try {
                        // A still-pending future makes getNow return null, so it gets a synthetic
                        // timeout error. A future that completed exceptionally throws here
                        // instead, and the catch takes its cause.
                        future.getNow(null); // throws if completed exceptionally; returns if still pending
                        error = new RuntimeException("Record not completed within timeout");
                    } catch (Exception ex) {
                        // CompletionException wraps the real send failure, so its cause is
                        // unwrapped. A cancelled future has no cause, so the exception itself is
                        // passed to the DLQ.
                        error = ex.getCause() != null ? ex.getCause() : ex;
                    }
                    deadLetterQueue.send(record.topic(), record.key(), record.value(), record.headers(), error);
                }
            }
        }
        // Counters are updated here on the failure paths. The success path adds the whole batch in
        // awaitBatchCompletion, so each batch is counted on one path only.
        totalRecordsSent.addAndGet(succeeded);
        totalRecordsFailed.addAndGet(failed);
        return new long[]{succeeded, failed};
    }

    private void awaitPendingFutures() {
        try {
            // join() has no timeout, so flush blocks until every pending send settles. Failures
            // are logged, not thrown.
            CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0])).join();
        } catch (Exception e) {
            LOG.warn("Some pending records failed during flush: {}", e.getMessage());
        } finally {
            // The list is cleared even after failures, so the same failed futures are not seen by
            // later flushes.
            pendingFutures.clear();
        }
    }
}
