package com.cydato.connect.kafka;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link KafkaConsumerAdapter}.
 * <p>
 * Supports pluggable rebalance strategies, partition assignment tracking
 * across rebalances, and offset tracking.
 */
public class DefaultKafkaConsumer implements KafkaConsumerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultKafkaConsumer.class);

    private final Properties consumerProperties;
    private final RebalanceStrategy rebalanceStrategy;
    private final RebalanceListener externalListener;
    private final AtomicReference<PartitionAssignment> currentAssignment =
            new AtomicReference<>(PartitionAssignment.empty());
    /**
     * Holds the offset of the last polled record per partition (the record's own offset, not the
     * next one). Written by poll, read on revoke, and emptied for revoked or lost partitions.
     */
    private final ConcurrentHashMap<TopicPartition, Long> trackedOffsets =
            new ConcurrentHashMap<>();
    /**
     * Incremented only by non-empty assignments; revokes and losses keep the current value.
     */
    private final AtomicInteger generationCounter = new AtomicInteger(0);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicBoolean subscribed = new AtomicBoolean(false);
    /**
     * One-shot flag: the next poll consumes it and throws instead of calling the delegate.
     */
    private final AtomicBoolean wakeupRequested = new AtomicBoolean(false);

    private volatile KafkaConsumerDelegate delegate;
    private volatile List<String> subscribedTopics;

    /**
     * Delegate interface for underlying Kafka consumer operations.
     * Abstracts away the raw Kafka consumer to enable testing and
     * alternative implementations.
     */
    @FunctionalInterface
    public interface KafkaConsumerDelegate {
        /**
         * Executes the given command against the underlying Kafka consumer.
         *
         * @param command command to execute
         * @return the result of the command
         */
        ConsumerAction execute(ConsumerCommand command);
    }

    /**
     * Commands that can be sent to the underlying Kafka consumer.
     */
    public sealed interface ConsumerCommand
            permits ConsumerCommand.Subscribe, ConsumerCommand.Poll,
                    ConsumerCommand.CommitSync, ConsumerCommand.Seek,
                    ConsumerCommand.SeekToBeginning, ConsumerCommand.Close {

        record Subscribe(List<String> topics) implements ConsumerCommand {}
        record Poll(Duration timeout) implements ConsumerCommand {}
        record CommitSync(Map<TopicPartition, Long> offsets) implements ConsumerCommand {}
        record Seek(TopicPartition partition, long offset) implements ConsumerCommand {}
        record SeekToBeginning(List<TopicPartition> partitions) implements ConsumerCommand {}
        record Close() implements ConsumerCommand {}
    }

    /**
     * Results from consumer actions.
     */
    public sealed interface ConsumerAction
            permits ConsumerAction.Records, ConsumerAction.Done {
        record Records(List<KafkaRecord> records) implements ConsumerAction {}
        record Done() implements ConsumerAction {}
    }

    /**
     * Creates a new consumer with the given rebalance strategy.
     *
     * @param consumerProperties  Kafka consumer configuration
     * @param rebalanceStrategy   rebalance strategy
     * @param externalListener    optional external rebalance listener
     * @param delegate            delegate for underlying consumer operations
     */
    public DefaultKafkaConsumer(Properties consumerProperties,
                                RebalanceStrategy rebalanceStrategy,
                                RebalanceListener externalListener,
                                KafkaConsumerDelegate delegate) {
        this.consumerProperties = Objects.requireNonNull(consumerProperties);
        this.rebalanceStrategy = Objects.requireNonNull(rebalanceStrategy);
        this.externalListener = externalListener;
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public void subscribe(List<String> topics) {
        Objects.requireNonNull(topics, "topics must not be null");
        if (topics.isEmpty()) {
            throw new IllegalArgumentException("topics must not be empty");
        }
        // Copied, so later changes to the caller's list do not alter the stored subscription.
        this.subscribedTopics = List.copyOf(topics);
        delegate.execute(new ConsumerCommand.Subscribe(subscribedTopics));
        // Set only after the delegate accepted the subscribe. If that call throws, poll keeps
        // rejecting.
        subscribed.set(true);
        LOG.info("Subscribed to topics {} with rebalance strategy: {}",
                topics, rebalanceStrategy.getClass().getSimpleName());
    }

    @Override
    public List<KafkaRecord> poll(Duration timeout) {
        if (closed.get()) {
            throw new IllegalStateException("Consumer is closed");
        }
        if (!subscribed.get()) {
            throw new IllegalStateException("Consumer is not subscribed to any topics");
        }
        // compareAndSet clears the flag as it throws, so several wakeups before a poll still fail
        // exactly one poll.
        if (wakeupRequested.compareAndSet(true, false)) {
            throw new IllegalStateException("Wakeup triggered");
        }

        var action = delegate.execute(new ConsumerCommand.Poll(timeout));
        if (action instanceof ConsumerAction.Records r) {
            List<KafkaRecord> result = r.records();
            // Track offsets for rebalance handling
            for (KafkaRecord record : result) {
                // Later records overwrite earlier ones for the same partition. The entry ends as
                // the offset of the last record returned for it.
                trackedOffsets.put(record.topicPartition(), record.offset());
            }
            return result;
        }
        // Any result other than Records yields an empty list and tracks nothing.
        return List.of();
    }

    @Override
    public void commitSync(Map<TopicPartition, Long> offsets) {
        if (closed.get()) {
            return; // closed — silently ignored
        }
        // A null or empty map skips the delegate call.
        if (offsets == null || offsets.isEmpty()) {
            return;
        }
        delegate.execute(new ConsumerCommand.CommitSync(offsets));
        LOG.debug("Committed offsets for {} partitions", offsets.size());
    }

    @Override
    public void seekToBeginning(List<TopicPartition> partitions) {
        if (closed.get()) {
            return;
        }
        delegate.execute(new ConsumerCommand.SeekToBeginning(partitions));
    }

    @Override
    public void close() {
        // Only the first caller passes, so the delegate is closed at most once even with
        // concurrent calls.
        if (!closed.compareAndSet(false, true)) {
            return; // already closed
        }
        LOG.info("Closing DefaultKafkaConsumer");
        try {
            delegate.execute(new ConsumerCommand.Close());
        } catch (Exception e) {
            LOG.warn("Error closing consumer delegate: {}", e.getMessage());
        }
        // Cleared even if the delegate close threw.
        trackedOffsets.clear();
        currentAssignment.set(PartitionAssignment.empty());
    }

    /**
     * Called by the delegate when partitions are revoked during rebalance.
     * Commits in-flight offsets and updates tracking state.
     *
     * @param revoked partitions being revoked
     */
    public void handlePartitionsRevoked(Collection<TopicPartition> revoked) {
        if (revoked.isEmpty()) {
            return;
        }

        LOG.info("Partitions revoked: {}", revoked);
        // The strategy gets a copy, so concurrent updates to tracked offsets cannot change what it
        // iterates.
        Map<TopicPartition, Long> toCommit = rebalanceStrategy.onRevoke(revoked, Map.copyOf(trackedOffsets));

        // Commit offsets before revocation confirms
        if (!toCommit.isEmpty()) {
            // The commit runs before tracking is dropped and before the external listener is
            // called. A failed commit is only logged and revocation continues, so those records
            // may be consumed again.
            try {
                delegate.execute(new ConsumerCommand.CommitSync(toCommit));
                LOG.debug("Committed offsets for {} revoked partitions", toCommit.size());
            } catch (Exception e) {
                LOG.warn("Failed to commit offsets during revoke: {}", e.getMessage());
            }
        }

        // Remove revoked partitions from tracking
        for (TopicPartition tp : revoked) {
            // Removed only after onRevoke has read them. Removing earlier would leave nothing to
            // commit.
            trackedOffsets.remove(tp);
        }

        // Update assignment
        Set<TopicPartition> remaining = new HashSet<>(currentAssignment.get().assignedPartitions());
        remaining.removeAll(new HashSet<>(revoked));
        // The generation is not bumped on revoke. The snapshot is taken after the removals, so it
        // excludes revoked partitions.
        currentAssignment.set(new PartitionAssignment(remaining, generationCounter.get(),
                Map.copyOf(trackedOffsets), Instant.now()));

        if (externalListener != null) {
            externalListener.onPartitionsRevoked(revoked);
        }
    }

    /**
     * Called by the delegate when partitions are assigned during rebalance.
     * May seek to stored offsets depending on the rebalance strategy.
     *
     * @param assigned newly assigned partitions
     */
    public void handlePartitionsAssigned(Collection<TopicPartition> assigned) {
        if (assigned.isEmpty()) {
            return;
        }

        // Bumped before the assignment is built so the new snapshot carries it. Empty assignments
        // returned earlier without a bump.
        int generation = generationCounter.incrementAndGet();
        LOG.info("Partitions assigned (generation {}): {}", generation, assigned);

        // Build new assignment
        Set<TopicPartition> allAssigned = new HashSet<>(currentAssignment.get().assignedPartitions());
        allAssigned.addAll(new HashSet<>(assigned));
        // This offset snapshot is what onAssign checks. A partition that is still tracked keeps
        // its position and is not sought.
        PartitionAssignment newAssignment = new PartitionAssignment(
                allAssigned, generation, Map.copyOf(trackedOffsets), Instant.now());
        // Published before seeking, so readers see the new partitions even if a seek fails.
        currentAssignment.set(newAssignment);

        // Apply rebalance strategy (may seek to stored offsets)
        Map<TopicPartition, Long> seekPositions = rebalanceStrategy.onAssign(assigned, newAssignment);
        for (Map.Entry<TopicPartition, Long> entry : seekPositions.entrySet()) {
            // A failed seek is logged and the remaining seeks still run.
            try {
                delegate.execute(new ConsumerCommand.Seek(entry.getKey(), entry.getValue()));
                LOG.debug("Seeked {} to offset {}", entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOG.warn("Failed to seek {} to {}: {}", entry.getKey(), entry.getValue(), e.getMessage());
            }
        }

        // The external listener runs last, after all seeks have been attempted.
        if (externalListener != null) {
            externalListener.onPartitionsAssigned(assigned);
        }
    }

    /**
     * Called by the delegate when partitions are lost (consumer session expired).
     *
     * @param lost partitions that were lost
     */
    public void handlePartitionsLost(Collection<TopicPartition> lost) {
        if (lost.isEmpty()) {
            return;
        }

        LOG.warn("Partitions lost: {}", lost);
        // The strategy is told before tracking is cleared. Nothing is committed for lost
        // partitions.
        rebalanceStrategy.onLost(lost);

        for (TopicPartition tp : lost) {
            trackedOffsets.remove(tp);
        }

        Set<TopicPartition> remaining = new HashSet<>(currentAssignment.get().assignedPartitions());
        remaining.removeAll(new HashSet<>(lost));
        currentAssignment.set(new PartitionAssignment(remaining, generationCounter.get(),
                Map.copyOf(trackedOffsets), Instant.now()));

        if (externalListener != null) {
            externalListener.onPartitionsLost(lost);
        }
    }

    /**
     * @return the current partition assignment
     */
    public PartitionAssignment currentAssignment() {
        return currentAssignment.get();
    }

    /**
     * @return unmodifiable snapshot of currently tracked offsets
     */
    public Map<TopicPartition, Long> trackedOffsets() {
        return Map.copyOf(trackedOffsets);
    }

    /**
     * @return the current generation counter
     */
    public int currentGeneration() {
        return generationCounter.get();
    }

    @Override
    public void seek(TopicPartition partition, long offset) {
        if (closed.get()) {
            return;
        }
        delegate.execute(new ConsumerCommand.Seek(partition, offset));
        LOG.debug("Seeked {} to offset {}", partition, offset);
    }

    @Override
    public void wakeup() {
        if (closed.get()) {
            return;
        }
        // Only the flag is set and the delegate is not called. A poll already in progress finishes
        // normally, and the following poll throws.
        wakeupRequested.set(true);
        LOG.debug("Wakeup requested");
    }
}
