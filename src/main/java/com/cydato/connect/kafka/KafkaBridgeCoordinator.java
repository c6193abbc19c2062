package com.cydato.connect.kafka;

import com.cydato.connect.connector.ConnectorStatus;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates Kafka-to-Kafka bridging: consume from source, produce to dest.
 *
 * <p>The bridge loop is the core replication mechanism:
 * <ol>
 *   <li>Poll a batch of records from the source Kafka consumer</li>
 *   <li>For each record: resolve topic mapping, enrich headers,
 *       send to dest Kafka producer</li>
 *   <li>Wait for all producer acks, bounded by the send timeout</li>
 *   <li>Record offset mapping: source partition+offset → dest partition+offset</li>
 *   <li>After successful delivery: commit source offsets</li>
 * </ol>
 *
 * <p>Error handling:
 * <ul>
 *   <li><b>Batch failure</b>: if the batch times out or a send fails, the
 *       completed and failed sends are counted, no source offset is
 *       committed for that batch, and the consumer is rewound to it.</li>
 *   <li><b>Transactional batch failure</b>: the transaction is aborted, the
 *       whole batch is counted as failed, and the consumer is rewound to it.</li>
 * </ul>
 *
 * <p>This coordinator implements {@link RebalanceListener} for proper offset
 * lifecycle management during consumer group rebalances.
 *
 * <p><strong>Threading:</strong> The {@link #start(List)} method runs the loop on
 * the calling thread; {@link #stop()} may be called from any other thread.
 */
public class KafkaBridgeCoordinator implements RebalanceListener {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaBridgeCoordinator.class);

    private final KafkaConsumerAdapter consumer;
    private final KafkaProducerAdapter producer;
    private final RebalanceStrategy rebalanceStrategy;
    private final OffsetMappingStrategy offsetMapping;
    private final Map<String, String> topicMappings;
    private final Duration pollTimeout;
    private final int maxBatchSize;
    private final Duration sendTimeout;
    private final String consumerGroupId;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicLong totalBridged = new AtomicLong(0);
    private final AtomicLong totalFailed = new AtomicLong(0);
    private final ConcurrentHashMap<TopicPartition, Long> sourceTrackedOffsets = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<TopicPartition, Long> destTrackedOffsets = new ConcurrentHashMap<>();

    /**
     * The initial status is STOPPED with no message until start() runs.
     */
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    private volatile Instant lastPollTime;
    private volatile Thread bridgeThread;

    /**
     * Creates a new bridge coordinator from the given builder.
     *
     * @param builder the bridge builder
     */
    private KafkaBridgeCoordinator(final Builder builder) {
        this.consumer = Objects.requireNonNull(builder.consumer, "consumer");
        this.producer = Objects.requireNonNull(builder.producer, "producer");
        this.rebalanceStrategy = Objects.requireNonNull(builder.rebalanceStrategy, "rebalanceStrategy");
        this.offsetMapping = Objects.requireNonNull(builder.offsetMapping, "offsetMapping");
        // Map.copyOf takes an immutable copy, so later changes to the builder's map have no
        // effect. It throws NullPointerException on a null key or value.
        this.topicMappings = builder.topicMappings != null ? Map.copyOf(builder.topicMappings) : Map.of();
        this.pollTimeout = builder.pollTimeout != null ? builder.pollTimeout : Duration.ofMillis(KafkaConnectorConfig.DEFAULT_POLL_TIMEOUT_MS);
        // Zero or a negative value falls back to 500.
        this.maxBatchSize = builder.maxBatchSize > 0 ? builder.maxBatchSize : KafkaConnectorConfig.DEFAULT_BRIDGE_MAX_BATCH;
        this.sendTimeout = builder.sendTimeout != null ? builder.sendTimeout : Duration.ofMillis(KafkaConnectorConfig.DEFAULT_SEND_TIMEOUT_MS);
        // May be null; only the transactional path reads it.
        this.consumerGroupId = builder.consumerGroupId;
    }

    /**
     * Starts the bridge loop on the calling thread.
     * Blocks until {@link #stop()} is called or the thread is interrupted.
     *
     * @param sourceTopics the topics to subscribe to
     */
    public void start(final List<String> sourceTopics) {
        // Ensures only one thread runs the loop. A second concurrent call fails instead of sharing
        // the consumer.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Bridge coordinator is already running");
        }

        this.bridgeThread = Thread.currentThread();
        // Cleared so a coordinator stopped earlier can be started again. A stop() made before this
        // line is therefore discarded.
        this.stopped.set(false);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Bridge running");

        consumer.subscribe(sourceTopics);
        LOG.info("Bridge coordinator started: sources={}, mappings={}", sourceTopics, topicMappings);

        try {
            bridgeLoop();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.info("Bridge coordinator interrupted");
        } finally {
            // Cleared in finally so start() can be called again after any exit.
            running.set(false);
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Bridge stopped");
            LOG.info("Bridge coordinator stopped (bridged={}, failed={})", totalBridged.get(), totalFailed.get());
        }
    }

    /** Signals the bridge loop to stop and interrupts the bridge thread. */
    public void stop() {
        // Only the first call logs and interrupts. Repeated calls return at once.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        LOG.info("Stopping bridge coordinator");
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopping");
        // Read once from the volatile field. It is null if start() has not run yet, and then only
        // the flag is set.
        final Thread t = this.bridgeThread;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * The main bridge loop. Polls, produces, and commits.
     */
    private void bridgeLoop() throws InterruptedException {
        // Decided once per run, since the producer field is final.
        final boolean isTransactional = producer instanceof TransactionalKafkaProducer;

        while (!stopped.get()) {
            try {
                // Set before every poll, including polls that return nothing, so it reflects loop
                // liveness rather than traffic.
                lastPollTime = Instant.now();

                final List<KafkaRecord> records = consumer.poll(pollTimeout);
                // An empty or null poll just starts the next iteration, where the stopped flag is
                // checked again.
                if (records == null || records.isEmpty()) {
                    continue;
                }

                // Limit batch size: a larger poll is bridged in consecutive subList views. For
                // example, 800 polled with a limit of 500 gives batches of 500 and 300.
                for (int from = 0; from < records.size(); from += maxBatchSize) {
                    final List<KafkaRecord> batch = records.subList(from, Math.min(records.size(), from + maxBatchSize));

                    final boolean delivered = isTransactional
                            ? bridgeBatchTransactional((TransactionalKafkaProducer) producer, batch)
                            : bridgeBatch(batch);
                    // A failed batch rewound the consumer, so the rest of this poll is polled again.
                    if (!delivered) {
                        break;
                    }
                }
            } catch (final Exception e) {
                // stop() interrupts this thread, so any exception raised while the interrupt flag
                // is set is treated as a stop, not a failure. Such exceptions end the loop instead
                // of being counted in totalFailed.
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Bridge loop interrupted");
                }
                LOG.error("Error in bridge loop: {}", e.getMessage(), e);
                totalFailed.incrementAndGet();
            }
        }

        // Final flush and commit on shutdown
        flushAndCommit();
    }

    /**
     * Bridges a batch non-transactionally: send all records, wait for ack,
     * record mappings, then commit source offsets.
     *
     * @return whether the whole batch was delivered
     */
    private boolean bridgeBatch(final List<KafkaRecord> batch) {
        // futures and producedRecords are parallel lists. Index i in one matches index i in the
        // other, and recordMappingsAndTrack relies on that pairing.
        final List<CompletableFuture<ProduceResult>> futures = new ArrayList<>(batch.size());
        final List<KafkaRecord> producedRecords = new ArrayList<>(batch.size());

        // 1. Send all records
        for (final KafkaRecord sourceRecord : batch) {
            final String destTopic = resolveDestTopic(sourceRecord.topic());
            final Map<String, String> enrichedHeaders = enrichHeaders(sourceRecord);

            final CompletableFuture<ProduceResult> future = producer.send(
                    destTopic, sourceRecord.key(), sourceRecord.value(), enrichedHeaders);

            futures.add(future);
            producedRecords.add(sourceRecord);
        }

        // 2. Wait for all produce results
        final CompletableFuture<Void> allDone = CompletableFuture.allOf(
                futures.toArray(CompletableFuture[]::new));

        try {
            // One deadline covers the whole batch, not each record. All sends are issued before
            // this wait, so they are in flight together.
            allDone.get(sendTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (final TimeoutException e) {
            handleBatchFailure(futures, producedRecords,
                    new RuntimeException("Batch delivery timed out after " + sendTimeout.toMillis() + "ms", e));
            // Returning here skips offset tracking and the source commit, so no offset from this
            // batch is committed.
            return false;
        } catch (final Exception e) {
            handleBatchFailure(futures, producedRecords, e);
            return false;
        }

        // 3. All sent successfully — record mappings and track offsets
        recordMappingsAndTrack(futures, producedRecords);

        totalBridged.addAndGet(batch.size());
        // Runs only after every send in the batch was acknowledged and its mapping recorded.
        commitSourceOffsets();
        LOG.debug("Bridged {} records", batch.size());
        return true;
    }

    /**
     * Bridges a batch transactionally using the TransactionalKafkaProducer.
     *
     * @return whether the transaction committed
     */
    private boolean bridgeBatchTransactional(final TransactionalKafkaProducer txProducer,
                                             final List<KafkaRecord> batch) {
        // Called outside the try, so a failure here is not followed by abortTransaction. It
        // reaches bridgeLoop and counts as a single failure, after the consumer is rewound.
        try {
            txProducer.beginTransaction();
        } catch (final RuntimeException e) {
            rewind(batch);
            throw e;
        }
        // Restored when the transaction aborts, so no later commit covers the aborted records.
        final Map<TopicPartition, Long> trackedBefore = Map.copyOf(sourceTrackedOffsets);
        try {
            final List<CompletableFuture<ProduceResult>> futures = new ArrayList<>(batch.size());
            final List<KafkaRecord> producedRecords = new ArrayList<>(batch.size());

            for (final KafkaRecord sourceRecord : batch) {
                final String destTopic = resolveDestTopic(sourceRecord.topic());
                final Map<String, String> enrichedHeaders = enrichHeaders(sourceRecord);

                final CompletableFuture<ProduceResult> future = txProducer.send(
                        destTopic, sourceRecord.key(), sourceRecord.value(), enrichedHeaders);

                futures.add(future);
                producedRecords.add(sourceRecord);
            }

            // Wait for all
            final CompletableFuture<Void> allDone = CompletableFuture.allOf(
                    futures.toArray(CompletableFuture[]::new));
            allDone.get(sendTimeout.toMillis(), TimeUnit.MILLISECONDS);

            recordMappingsAndTrack(futures, producedRecords);

            // Commit source offsets atomically with producer transaction
            if (consumerGroupId != null) {
                final Map<TopicPartition, Long> toCommit = new HashMap<>();
                // Kafka commits the offset of the next record to read, so each tracked offset is
                // raised by one: a last bridged offset of 41 commits 42. These offsets go into the
                // producer transaction and are applied only if commitTransaction succeeds.
                sourceTrackedOffsets.forEach((tp, offset) -> toCommit.put(tp, offset + 1));
                if (!toCommit.isEmpty()) {
                    txProducer.sendOffsetsToTransaction(toCommit, consumerGroupId);
                }
            }

            txProducer.commitTransaction();
            totalBridged.addAndGet(batch.size());
            LOG.debug("Bridged {} records transactionally", batch.size());
            return true;
        } catch (final Exception e) {
            // Every exception in the transactional path lands here, and the whole batch counts as
            // failed even if some sends had completed.
            txProducer.abortTransaction();
            LOG.error("Transaction aborted for batch of {} records: {}", batch.size(), e.getMessage());
            totalFailed.addAndGet(batch.size());
            sourceTrackedOffsets.keySet().retainAll(trackedBefore.keySet());
            sourceTrackedOffsets.putAll(trackedBefore);
            rewind(batch);
            return false;
        }
    }

    /** Records offset mappings and tracks source/dest offsets for completed futures. */
    private void recordMappingsAndTrack(final List<CompletableFuture<ProduceResult>> futures,
                                         final List<KafkaRecord> producedRecords) {
        for (int i = 0; i < futures.size(); i++) {
            // Does not block: this runs only after allOf completed without error, so every future
            // here has already completed normally.
            final ProduceResult result = futures.get(i).join();
            final KafkaRecord source = producedRecords.get(i);

            final TopicPartition sourceTP = source.topicPartition();
            final TopicPartition destTP = new TopicPartition(result.topic(), result.partition());

            offsetMapping.recordMapping(sourceTP, source.offset(), destTP, result.offset(), source.timestamp());
            // put overwrites, so for each partition the last record of the batch in list order
            // sets the tracked offset.
            sourceTrackedOffsets.put(sourceTP, source.offset());
            destTrackedOffsets.put(destTP, result.offset());
        }
    }

    // ── RebalanceListener ──────────────────────────────────────────

    @Override
    public void onPartitionsRevoked(final Collection<TopicPartition> partitions) {
        LOG.info("Bridge: partitions revoked: {}", partitions);

        // Flush pending produces and commit source offsets before the
        // partitions move to the next assignee.
        try {
            producer.flush();
        } catch (final Exception e) {
            LOG.warn("Error flushing producer during revoke: {}", e.getMessage());
        }

        // The strategy receives a snapshot, so the map it decides on does not change while it
        // runs.
        final Map<TopicPartition, Long> toCommit = rebalanceStrategy.onRevoke(partitions, Map.copyOf(sourceTrackedOffsets));

        if (!toCommit.isEmpty()) {
            try {
                consumer.commitSync(toCommit);
            } catch (final Exception e) {
                LOG.warn("Failed to commit during revoke: {}", e.getMessage());
            }
        }

        // Mappings are flushed after the source commit attempt, whether or not that commit
        // succeeded.
        offsetMapping.flush();

        // Tracking for revoked partitions is dropped only after the commit attempt. Later commits
        // then do not cover partitions this member no longer owns.
        for (final TopicPartition tp : partitions) {
            sourceTrackedOffsets.remove(tp);
        }
    }

    @Override
    public void onPartitionsAssigned(final Collection<TopicPartition> partitions) {
        LOG.info("Bridge: partitions assigned: {}", partitions);

        // Restore source offset tracking from the offset mapping store
        for (final TopicPartition tp : partitions) {
            // Partitions that still have a tracked offset keep it. Restoring applies only to
            // untracked ones.
            if (!sourceTrackedOffsets.containsKey(tp)) {
                offsetMapping.mapPartition(tp).ifPresent(destTP -> {
                    // For partition mapping, we need the source→dest offset mapping
                    final Map<TopicPartition, OffsetMappingStrategy.OffsetMapping> mappings =
                            offsetMapping.currentMappings();
                    final OffsetMappingStrategy.OffsetMapping mapping = mappings.get(tp);
                    if (mapping != null) {
                        // The restored value is the last bridged source offset, so the next commit
                        // writes it plus one.
                        sourceTrackedOffsets.put(tp, mapping.sourceOffset());
                        LOG.debug("Restored offset mapping for {}: source={}, dest={}",
                                tp, mapping.sourceOffset(), mapping.destOffset());
                    }
                });
            }
        }
    }

    @Override
    public void onPartitionsLost(final Collection<TopicPartition> partitions) {
        LOG.warn("Bridge: partitions lost: {}", partitions);
        // Unlike revoke, no flush or commit is attempted for lost partitions. Their tracking is
        // simply dropped.
        rebalanceStrategy.onLost(partitions);
        for (final TopicPartition tp : partitions) {
            sourceTrackedOffsets.remove(tp);
        }
    }

    // ── Internal helpers ───────────────────────────────────────────

    /** Resolves the destination topic from the configured mapping. */
    private String resolveDestTopic(final String sourceTopic) {
        // Topics with no mapping are produced to a topic of the same name.
        return topicMappings.getOrDefault(sourceTopic, sourceTopic);
    }

    /** Enriches record headers with bridge metadata. */
    private Map<String, String> enrichHeaders(final KafkaRecord sourceRecord) {
        // Copied so the source record's headers are left unchanged. The bridge keys below
        // overwrite incoming headers with the same names.
        final Map<String, String> headers = new HashMap<>(sourceRecord.headers());
        headers.put("streamflow.topic", sourceRecord.topic());
        headers.put("streamflow.partition", String.valueOf(sourceRecord.partition()));
        headers.put("streamflow.offset", String.valueOf(sourceRecord.offset()));
        headers.put("bridge.source.timestamp", String.valueOf(sourceRecord.timestamp()));
        return headers;
    }

    /** Commits source offsets (tracked offsets + 1). */
    private void commitSourceOffsets() {
        // With nothing tracked, no commit call is made at all.
        if (sourceTrackedOffsets.isEmpty()) {
            return;
        }
        final Map<TopicPartition, Long> toCommit = new HashMap<>();
        // Commits every tracked partition, not only those in the last batch, as last-bridged
        // offset plus one (41 becomes 42). A failed commit is only logged and the loop continues.
        sourceTrackedOffsets.forEach((tp, offset) -> toCommit.put(tp, offset + 1));
        try {
            consumer.commitSync(toCommit);
        } catch (final Exception e) {
            LOG.warn("Failed to commit source offsets: {}", e.getMessage());
        }
    }

    /** Flushes the producer and commits source offsets on shutdown. */
    private void flushAndCommit() {
        try {
            producer.flush();
        } catch (final Exception e) {
            LOG.warn("Error flushing producer during shutdown: {}", e.getMessage());
        }
        // The producer is flushed first so sends still in flight finish before the final commit.
        commitSourceOffsets();
        offsetMapping.flush();
    }

    /** Handles batch failure: records what succeeded and what didn't, then rewinds the consumer. */
    private void handleBatchFailure(final List<CompletableFuture<ProduceResult>> futures,
                                     final List<KafkaRecord> records,
                                     final Exception batchError) {
        // Sends still pending when the timeout fired count as failed, so succeeded plus failed
        // always equals the batch size.
        final long succeeded = futures.stream().filter(f -> f.isDone() && !f.isCompletedExceptionally()).count();
        final long failed = records.size() - succeeded;

        totalBridged.addAndGet(succeeded);
        totalFailed.addAndGet(failed);

        LOG.error("Batch partially failed: {} succeeded, {} failed: {}",
                succeeded, failed, batchError.getMessage());
        rewind(records);
    }

    /** Seeks the consumer back to the first record of each partition in a failed batch. */
    private void rewind(final List<KafkaRecord> batch) {
        final Map<TopicPartition, Long> first = new HashMap<>();
        for (final KafkaRecord record : batch) {
            first.putIfAbsent(record.topicPartition(), record.offset());
        }
        first.forEach(consumer::seek);
    }

    // ── Status and metrics ────────────────────────────────────────

    /** Returns whether the bridge is currently running. */
    public boolean isRunning() {
        return running.get();
    }

    /** Returns the total number of records successfully bridged. */
    public long totalBridged() {
        return totalBridged.get();
    }

    /** Returns the total number of records that failed to bridge. */
    public long totalFailed() {
        return totalFailed.get();
    }

    /** Returns the current status. */
    public ConnectorStatus status() {
        return currentStatus;
    }

    /** Returns the last poll timestamp. */
    public Instant lastPollTime() {
        return lastPollTime;
    }

    /** Returns a snapshot of tracked source offsets. */
    public Map<TopicPartition, Long> sourceTrackedOffsets() {
        // Returns an immutable copy, so callers cannot change the live tracking map.
        return Map.copyOf(sourceTrackedOffsets);
    }

    /** Returns a snapshot of tracked destination offsets. */
    public Map<TopicPartition, Long> destTrackedOffsets() {
        return Map.copyOf(destTrackedOffsets);
    }

    /** Returns the current offset mappings. */
    public Map<TopicPartition, OffsetMappingStrategy.OffsetMapping> offsetMappings() {
        return offsetMapping.currentMappings();
    }

    // ── Builder ───────────────────────────────────────────────────

    /**
     * Creates a new builder.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /** Builder for {@link KafkaBridgeCoordinator}. */
    public static final class Builder {
        private KafkaConsumerAdapter consumer;
        private KafkaProducerAdapter producer;
        private RebalanceStrategy rebalanceStrategy;
        private OffsetMappingStrategy offsetMapping;
        private Map<String, String> topicMappings;
        private Duration pollTimeout;
        private int maxBatchSize;
        private Duration sendTimeout;
        private String consumerGroupId;

        private Builder() {}

        /** Sets the consumer adapter. */
        public Builder consumer(final KafkaConsumerAdapter consumer) {
            this.consumer = consumer;
            return this;
        }

        /** Sets the producer adapter. */
        public Builder producer(final KafkaProducerAdapter producer) {
            this.producer = producer;
            return this;
        }

        /** Sets the rebalance strategy. */
        public Builder rebalanceStrategy(final RebalanceStrategy rebalanceStrategy) {
            this.rebalanceStrategy = rebalanceStrategy;
            return this;
        }

        /** Sets the offset mapping strategy. */
        public Builder offsetMapping(final OffsetMappingStrategy offsetMapping) {
            this.offsetMapping = offsetMapping;
            return this;
        }

        /** Sets the topic mappings (source → dest). */
        public Builder topicMappings(final Map<String, String> topicMappings) {
            this.topicMappings = topicMappings;
            return this;
        }

        /** Sets the consumer poll timeout. */
        public Builder pollTimeout(final Duration pollTimeout) {
            this.pollTimeout = pollTimeout;
            return this;
        }

        /** Sets the maximum batch size per poll. */
        public Builder maxBatchSize(final int maxBatchSize) {
            this.maxBatchSize = maxBatchSize;
            return this;
        }

        /** Sets the send timeout. */
        public Builder sendTimeout(final Duration sendTimeout) {
            this.sendTimeout = sendTimeout;
            return this;
        }

        /** Sets the consumer group ID (needed for transactional offset commits). */
        public Builder consumerGroupId(final String consumerGroupId) {
            this.consumerGroupId = consumerGroupId;
            return this;
        }

        /**
         * Builds the bridge coordinator.
         *
         * @return the configured coordinator
         */
        public KafkaBridgeCoordinator build() {
            return new KafkaBridgeCoordinator(this);
        }
    }
}
