package com.cydato.connect.kafka;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka source connector that consumes records from an Apache Kafka broker
 * and publishes them into the StreamFlow event mesh.
 *
 * <h3>Architecture</h3>
 * <pre>
 *   +------------------+     +------------------------+     +------------------+
 *   |  Apache Kafka    |---->| KafkaSourceConnector   |---->|  StreamFlow      |
 *   |  Broker          |     | poll()  -> records[]   |     |  Event Mesh      |
 *   |                  |     | map to SourceRecord[]  |     |                  |
 *   |                  |     | commit() -> Kafka acks |     |                  |
 *   +------------------+     +------------------------+     +------------------+
 * </pre>
 *
 * <h3>Reliability</h3>
 * <ul>
 *   <li>Offsets passed to {@link #commit(List)} are committed back to Kafka</li>
 *   <li>Connection: automatic retry with configurable exponential backoff</li>
 *   <li>Partition tracking: records from unowned partitions are skipped</li>
 * </ul>
 *
 * <p>The Kafka consumer is connected eagerly on {@link #start()} so that
 * initialization errors surface immediately rather than deferred to the
 * first poll cycle.
 *
 * @see SourceConnector
 */
public class KafkaSourceConnector implements SourceConnector {

    /**
     * Messages are passed only to SLF4J placeholders or as the thrown argument, so no string is
     * built when the level is off.
     */
    private static final Logger LOG = LoggerFactory.getLogger(KafkaSourceConnector.class);

    private static final String CONNECTOR_ID = "kafka-source";

    /**
     * Called once in start and again on every reconnect, each time with the same raw property map.
     */
    private final Function<Map<String, String>, KafkaConsumerAdapter> consumerFactory;

    /**
     * Volatile so that values written in initialize, start or reconnect are visible to whichever
     * thread later calls poll, commit or a rebalance handler.
     */
    private volatile KafkaConnectorConfig config;
    private volatile ConnectorConfig connectorConfig;
    private volatile KafkaConsumerAdapter consumer;

    /** Raw config properties from ConnectorManager, stored for reconnect. */
    private volatile Map<String, String> rawConfigProps;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * started pairs start with stop. running gates poll and commit, and it drops to false once
     * poll retries run out while started stays true. So stop still cleans up after that failure.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Counts polls that threw in a row. Any successful poll resets it to 0, including one that
     * returns no records.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);

    private volatile ConnectorStatus currentStatus =
            ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    /** Tracked partition offsets for commit coordination. */
    private final Map<TopicPartition, Long> trackedOffsets = new ConcurrentHashMap<>();

    /** Current partition assignment state for rebalance-aware operations. */
    private final AtomicReference<PartitionAssignment> currentAssignment =
            new AtomicReference<>(PartitionAssignment.empty());

    /** Optional strategy for application-level rebalance hooks. */
    private volatile RebalanceStrategy rebalanceStrategy;

    /** Optional strategy for offset mapping between Kafka and StreamFlow. */
    private volatile OffsetMappingStrategy offsetMapping;

    /**
     * Creates a new Kafka source connector whose consumer factory always fails,
     * so {@link #start()} throws.
     *
     * <p>Production use should prefer {@link #KafkaSourceConnector(Function)}.
     */
    public KafkaSourceConnector() {
        // With this factory start always fails with IllegalStateException("Cannot connect to Kafka
        // broker"), and the factory's exception is the cause.
        this(props -> {
            throw new IllegalStateException(
                    "Default KafkaSourceConnector requires explicit consumer factory "
                            + "— use KafkaSourceConnector(consumerFactory) constructor for production");
        });
    }

    /**
     * Creates a new Kafka source connector with a custom consumer factory.
     *
     * @param consumerFactory factory that creates KafkaConsumerAdapter instances
     */
    public KafkaSourceConnector(Function<Map<String, String>, KafkaConsumerAdapter> consumerFactory) {
        this.consumerFactory = Objects.requireNonNull(consumerFactory, "consumerFactory");
    }

    /**
     * Creates a new Kafka source connector with a custom consumer factory
     * and optional rebalance/offset-mapping strategies.
     *
     * @param consumerFactory      factory that creates KafkaConsumerAdapter instances
     * @param rebalanceStrategy    optional rebalance strategy (may be null)
     * @param offsetMapping        optional offset mapping strategy (may be null)
     */
    public KafkaSourceConnector(Function<Map<String, String>, KafkaConsumerAdapter> consumerFactory,
                                 RebalanceStrategy rebalanceStrategy,
                                 OffsetMappingStrategy offsetMapping) {
        this.consumerFactory = Objects.requireNonNull(consumerFactory, "consumerFactory");
        this.rebalanceStrategy = rebalanceStrategy;
        this.offsetMapping = offsetMapping;
    }

    // ── SourceConnector interface ────────────────────────────────

    @Override
    public String connectorId() {
        return CONNECTOR_ID;
    }

    @Override
    public void initialize(ConnectorConfig config) {
        // Each call replaces the parsed config and the raw props. Collectors.toMap throws
        // NullPointerException on a null value, which is why nulls are mapped to "" before
        // collecting.
        this.connectorConfig = Objects.requireNonNull(config, "config");

        // Convert ConnectorConfig.properties() Map<String, Object> → Map<String, String>
        // for KafkaConnectorConfig; null values become empty strings.
        this.rawConfigProps = config.properties().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue() != null ? e.getValue().toString() : ""
                ));
        // The string map is kept so that reconnect gives the factory exactly the properties of the
        // first connect.
        this.config = KafkaConnectorConfig.forSource(this.rawConfigProps);

        this.currentStatus =
                ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
    }

    @Override
    public void start() {
        if (config == null) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        // getAndSet makes a second or concurrent start fail. The flag is set before connecting.
        if (started.getAndSet(true)) {
            throw new IllegalStateException("KafkaSourceConnector is already started");
        }

        LOG.info("Starting Kafka source connector");
        LOG.info("Configuration: bootstrapServers={}, topics={}, groupId={}",
                config.bootstrapServers(), config.topics(), config.groupId());

        // Connects before running is set, so poll never runs against a consumer that has not been
        // created yet.
        connectConsumer(rawConfigProps);

        consecutiveFailures.set(0);
        running.set(true);
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");

        LOG.info("Kafka source connector started successfully");
    }

    @Override
    public List<SourceRecord> poll(Duration timeout) {
        // Returns an empty list before start, after stop, and after retries are exhausted.
        if (!running.get()) {
            return Collections.emptyList();
        }

        try {
            List<KafkaRecord> kafkaRecords = consumer.poll(config.pollTimeout());
            consecutiveFailures.set(0);

            if (kafkaRecords.isEmpty()) {
                return Collections.emptyList();
            }

            List<SourceRecord> results = new ArrayList<>(kafkaRecords.size());

            // An empty assignment means no partitions have been assigned through the rebalance
            // handlers, so every record is accepted. Once an assignment exists, records from other
            // partitions are dropped and their offsets are not tracked.
            for (KafkaRecord kafkaRecord : kafkaRecords) {
                // Check if this partition is still assigned to us
                if (!currentAssignment.get().isEmpty()
                        && !currentAssignment.get().owns(kafkaRecord.topicPartition())) {
                    LOG.debug("Skipping record from unowned partition: {}",
                            kafkaRecord.topicPartition());
                    continue;
                }

                String targetTopic = config.resolveTopicMapping(kafkaRecord.topic());
                results.add(KafkaRecordConverter.toSourceRecord(kafkaRecord, targetTopic));

                // Track offset for commit coordination
                trackedOffsets.put(kafkaRecord.topicPartition(), kafkaRecord.offset());

                // Record offset mapping if strategy is configured
                if (offsetMapping != null) {
                    // Destination offsets are recorded equal to source offsets, and only for
                    // partitions the strategy maps.
                    TopicPartition sourceTP = kafkaRecord.topicPartition();
                    offsetMapping.mapPartition(sourceTP)
                            .ifPresent(destTP -> offsetMapping.recordMapping(
                                    sourceTP,
                                    kafkaRecord.offset(),
                                    destTP,
                                    kafkaRecord.offset(),  // dest offset = source offset (pass-through)
                                    kafkaRecord.timestamp()
                            ));
                }
            }

            LOG.debug("Polled {} records from Kafka", results.size());
            return results;

        } catch (Exception e) {
            // Every poll failure ends here. Once the limit is reached no more reconnects happen,
            // and poll returns empty until stop and start.
            int failures = consecutiveFailures.incrementAndGet();
            LOG.warn("Poll failed (attempt {}/{}): {}",
                    failures, config.maxRetries(), e.getMessage());

            if (failures >= config.maxRetries()) {
                LOG.error("Maximum retry attempts ({}) exhausted; connector entering failed state",
                        config.maxRetries(), e);
                running.set(false);
                currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED,
                        "Maximum retry attempts exhausted");
                return Collections.emptyList();
            }

            // Exponential backoff: retryBackoff * 2^(failures-1)
            long backoffMs = config.retryBackoff().toMillis() * (1L << (failures - 1));
            // Backoff doubles per consecutive failure. For example, a 200 ms retryBackoff on the
            // third failure gives 200 × 2² = 800 ms. failures is below maxRetries here, so the
            // largest shift is maxRetries − 2.
            LOG.info("Attempting reconnection in {} ms", backoffMs);

            try {
                // Blocks the calling poll thread for the whole backoff.
                Thread.sleep(backoffMs);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag for the caller and skips the reconnect. The failure
                // count is kept.
                Thread.currentThread().interrupt();
                LOG.warn("Reconnection backoff interrupted");
                return Collections.emptyList();
            }

            try {
                // If the factory throws, consumer is left null. The next poll then throws inside
                // the try block and counts as another failure.
                reconnect();
                LOG.info("Reconnected to Kafka broker successfully");
            } catch (Exception reconnectEx) {
                LOG.warn("Reconnection attempt failed: {}", reconnectEx.getMessage());
            }

            // Empty even after a successful reconnect. Records arrive on the next poll.
            return Collections.emptyList();
        }
    }

    @Override
    public void commit(List<SourceOffset> offsets) {
        // Offsets are silently dropped when the connector is not running, including after retry
        // exhaustion.
        if (!running.get() || consumer == null || offsets == null) {
            return;
        }

        // Extract Kafka offsets from source offsets and commit back to broker
        Map<TopicPartition, Long> kafkaOffsets = new HashMap<>();

        for (SourceOffset sourceOffset : offsets) {
            TopicPartition tp = KafkaRecordConverter.extractTopicPartition(sourceOffset.offset());
            long offset = KafkaRecordConverter.extractKafkaOffset(sourceOffset.offset());

            // Entries without a partition or with a negative offset are skipped.
            if (tp != null && offset >= 0) {
                // Kafka commit semantics: offset is the NEXT offset to be consumed
                kafkaOffsets.merge(tp, offset + 1, Math::max);
            }
        }

        if (!kafkaOffsets.isEmpty()) {
            try {
                // Commits the highest next-to-consume offset per partition. For example, offsets
                // 41 and 43 on one partition commit 44.
                consumer.commitSync(kafkaOffsets);
                LOG.debug("Committed offsets for {} partitions to Kafka", kafkaOffsets.size());
            } catch (Exception e) {
                // Log and continue — do NOT throw from commit()
                LOG.warn("Failed to commit offsets to Kafka: {}", e.getMessage());
            }
        }

        // Flush offset mapping store
        if (offsetMapping != null) {
            // Runs even when commitSync failed or there was nothing to commit.
            offsetMapping.flush();
        }
    }

    @Override
    public SourceOffset currentOffset() {
        // Null before the first accepted record and after stop clears the tracked offsets.
        if (trackedOffsets.isEmpty()) {
            return null;
        }

        Map<String, Object> partition = Map.of("connector", CONNECTOR_ID);
        Map<String, Object> offsetMap = new HashMap<>();
        // Keys look like "orders:3". Values are last-seen offsets, not +1.
        trackedOffsets.forEach((tp, off) ->
                offsetMap.put(tp.topic() + ":" + tp.partition(), off));

        return new SourceOffset(partition, offsetMap);
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("Kafka Source Connector")
                .description("Consumes records from Apache Kafka and publishes them into the StreamFlow event mesh")
                .version("0.4.0")
                .author("StreamFlow")
                .type(ConnectorType.SOURCE)
                .supportedFormats(List.of("json", "avro", "protobuf", "binary"))
                .build();
    }

    @Override
    public void stop() {
        // Makes stop idempotent. close relies on this.
        if (!started.getAndSet(false)) {
            return; // Already stopped
        }

        LOG.info("Stopping Kafka source connector");
        running.set(false);

        // Flush any pending offset mappings
        if (offsetMapping != null) {
            // Flushed before the consumer is closed.
            offsetMapping.flush();
        }

        closeConsumer();
        // Cleared so a later start begins with no tracked offsets and accepts records from all
        // partitions.
        trackedOffsets.clear();
        currentAssignment.set(PartitionAssignment.empty());
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");

        LOG.info("Kafka source connector stopped");
    }

    @Override
    public void close() {
        stop();
    }

    // ── Public accessors ─────────────────────────────────────────

    /**
     * Returns the current tracked offsets.
     *
     * @return unmodifiable map of partition offsets
     */
    public Map<TopicPartition, Long> trackedOffsets() {
        // A copy, so later polls do not change the returned map.
        return Collections.unmodifiableMap(new HashMap<>(trackedOffsets));
    }

    /**
     * Returns whether the connector is currently running.
     *
     * @return true if running
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Returns the current partition assignment.
     *
     * @return current assignment state
     */
    public PartitionAssignment currentAssignment() {
        return currentAssignment.get();
    }

    /**
     * Returns the rebalance strategy, if configured.
     *
     * @return rebalance strategy or null
     */
    public RebalanceStrategy rebalanceStrategy() {
        return rebalanceStrategy;
    }

    /**
     * Returns the offset mapping strategy, if configured.
     *
     * @return offset mapping strategy or null
     */
    public OffsetMappingStrategy offsetMapping() {
        return offsetMapping;
    }

    // ── Rebalance handling ──────────────────────────────────────

    /**
     * Handles partition revocation during consumer group rebalance.
     * <p>
     * Commits all pending offsets for revoked partitions before they are
     * taken away, preventing duplicate delivery on reassignment.
     *
     * @param revoked partitions being taken away
     */
    public void handlePartitionsRevoked(Collection<TopicPartition> revoked) {
        if (revoked == null || revoked.isEmpty()) return;

        LOG.info("Partitions revoked: {}", revoked);

        // Commit pending offsets for revoked partitions
        Map<TopicPartition, Long> toCommit;
        if (rebalanceStrategy != null) {
            // The strategy gets an immutable copy of all tracked offsets. Its result is committed
            // as returned, so it must supply next-to-consume values itself.
            toCommit = rebalanceStrategy.onRevoke(revoked, Map.copyOf(trackedOffsets));
        } else {
            // Default: commit all tracked offsets for revoked partitions
            toCommit = new HashMap<>();
            for (TopicPartition tp : revoked) {
                Long offset = trackedOffsets.get(tp);
                if (offset != null) {
                    // +1 matches commit: Kafka expects the next offset to consume.
                    toCommit.put(tp, offset + 1);
                }
            }
        }

        // With no consumer, for example after stop or a failed reconnect, nothing is committed,
        // but the offsets below are still removed.
        if (!toCommit.isEmpty() && consumer != null) {
            try {
                consumer.commitSync(toCommit);
                LOG.debug("Committed offsets for {} revoked partitions", toCommit.size());
            } catch (Exception e) {
                LOG.warn("Failed to commit offsets during revoke: {}", e.getMessage());
            }
        }

        // Remove revoked partitions from tracked offsets
        for (TopicPartition tp : revoked) {
            // Removed even if the commit failed, so those offsets cannot be committed later.
            trackedOffsets.remove(tp);
        }

        // Update assignment
        Set<TopicPartition> remaining = new HashSet<>(currentAssignment.get().assignedPartitions());
        remaining.removeAll(new HashSet<>(revoked));
        // The generation is reset to 0 and the offset snapshot is dropped.
        currentAssignment.set(PartitionAssignment.of(remaining, 0));

        // Flush offset mapping
        if (offsetMapping != null) {
            offsetMapping.flush();
        }
    }

    /**
     * Handles partition assignment during consumer group rebalance.
     * <p>
     * Applies seek positions from the rebalance strategy so processing
     * resumes from the correct offset.
     *
     * @param assigned newly assigned partitions
     */
    public void handlePartitionsAssigned(Collection<TopicPartition> assigned) {
        if (assigned == null || assigned.isEmpty()) return;

        LOG.info("Partitions assigned: {}", assigned);

        // Add to current assignment
        Set<TopicPartition> allAssigned = new HashSet<>(currentAssignment.get().assignedPartitions());
        allAssigned.addAll(new HashSet<>(assigned));

        // The snapshot holds tracked offsets for every partition, not just the newly assigned
        // ones.
        PartitionAssignment newAssignment = new PartitionAssignment(allAssigned, 0,
                Map.copyOf(trackedOffsets), Instant.now());
        currentAssignment.set(newAssignment);

        // Get seek positions from rebalance strategy
        if (rebalanceStrategy != null && consumer != null) {
            // The strategy is consulted only while a consumer exists. A failed seek is logged and
            // the remaining seeks still run.
            Map<TopicPartition, Long> seekPositions =
                    rebalanceStrategy.onAssign(assigned, newAssignment);

            for (Map.Entry<TopicPartition, Long> entry : seekPositions.entrySet()) {
                try {
                    consumer.seek(entry.getKey(), entry.getValue());
                    LOG.debug("Seeked {} to offset {}", entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    LOG.warn("Failed to seek {} to {}: {}",
                            entry.getKey(), entry.getValue(), e.getMessage());
                }
            }

            LOG.info("Applied {} seek positions after rebalance", seekPositions.size());
        }
    }

    /**
     * Handles partition loss during consumer group rebalance.
     * <p>
     * Cleans up state for ungracefully-lost partitions without committing.
     *
     * @param lost partitions that were lost
     */
    public void handlePartitionsLost(Collection<TopicPartition> lost) {
        if (lost == null || lost.isEmpty()) return;

        LOG.warn("Partitions lost: {}", lost);

        if (rebalanceStrategy != null) {
            // The strategy is told before local state is removed.
            rebalanceStrategy.onLost(lost);
        }

        // Remove lost partitions without committing
        for (TopicPartition tp : lost) {
            // Nothing is committed for lost partitions.
            trackedOffsets.remove(tp);
        }

        Set<TopicPartition> remaining = new HashSet<>(currentAssignment.get().assignedPartitions());
        remaining.removeAll(new HashSet<>(lost));
        currentAssignment.set(PartitionAssignment.of(remaining, 0));
    }

    // ── Internal ─────────────────────────────────────────────────

    /**
     * Creates the Kafka consumer and subscribes to target topics.
     */
    private void connectConsumer(Map<String, String> configProps) {
        try {
            consumer = consumerFactory.apply(configProps);
            consumer.subscribe(config.topics());
            LOG.info("Subscribed to Kafka topics: {}", config.topics());
        } catch (Exception e) {
            LOG.error("Failed to create Kafka consumer: {}", e.getMessage(), e);
            // Wrapped so start fails with IllegalStateException whatever the factory or subscribe
            // threw.
            throw new IllegalStateException("Cannot connect to Kafka broker", e);
        }
    }

    /**
     * Reconnects the consumer after a connection failure and re-subscribes
     * to the target topics, passing the original raw config properties to
     * the factory so the new consumer is fully configured.
     */
    private void reconnect() {
        // The old consumer is closed first. If the factory then throws, consumer stays null.
        closeConsumer();
        consumer = consumerFactory.apply(rawConfigProps);
        consumer.subscribe(config.topics());
        LOG.info("Reconnected with full config and re-subscribed to Kafka topics: {}", config.topics());
    }

    private void closeConsumer() {
        if (consumer != null) {
            try {
                consumer.close();
            } catch (Exception e) {
                LOG.warn("Error closing Kafka consumer: {}", e.getMessage());
            }
            // Cleared even if close threw, so the next connect never reuses a closed consumer.
            consumer = null;
        }
    }
}
