package com.cydato.connect.kafka;

import com.cydato.connect.runtime.OffsetStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebalance strategy using Kafka's CooperativeStickyAssignor.
 * <p>
 * Cooperative rebalancing does NOT revoke all partitions on rebalance.
 * Instead, only the partitions that need to move are revoked; all others
 * remain assigned. This minimizes downtime and allows in-flight processing
 * to continue during rebalancing.
 * <p>
 * On partition revocation the last tracked offsets are persisted and
 * returned for commit to ensure at-least-once delivery.
 */
public class CooperativeStickyRebalanceStrategy implements RebalanceStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(CooperativeStickyRebalanceStrategy.class);

    private static final String ASSIGNOR_CLASS =
            "org.apache.kafka.clients.consumer.CooperativeStickyAssignor";

    private final OffsetStore offsetStore;
    private final String connectorId;

    /**
     * Creates a new cooperative sticky rebalance strategy.
     *
     * @param offsetStore the offset store for persisting offsets on revocation
     * @param connectorId the connector identifier for offset store keys
     */
    public CooperativeStickyRebalanceStrategy(OffsetStore offsetStore, String connectorId) {
        this.offsetStore = Objects.requireNonNull(offsetStore, "offsetStore");
        this.connectorId = Objects.requireNonNull(connectorId, "connectorId");
    }

    @Override
    public String assignorClassName() {
        return ASSIGNOR_CLASS;
    }

    /**
     * On revoke, persists the last tracked offsets and returns the next
     * offsets for consumer commit (at-least-once delivery guarantee).
     *
     * @param revoked partitions being revoked
     * @param trackedOffsets the last processed offsets per partition
     * @return offsets to commit before confirming revocation
     */
    @Override
    public Map<TopicPartition, Long> onRevoke(Collection<TopicPartition> revoked,
                                               Map<TopicPartition, Long> trackedOffsets) {
        // Only revoked partitions with a tracked offset are committed and saved. A partition that
        // was never polled is logged with a null offset and skipped.
        Map<TopicPartition, Long> toCommit = new HashMap<>();

        for (TopicPartition tp : revoked) {
            Long offset = trackedOffsets.get(tp);
            if (offset != null) {
                // Commit the position after the last processed record. If offset 41 was processed,
                // 42 is committed, so the next owner starts at the first unprocessed record.
                toCommit.put(tp, offset + 1);

                // Persist to offset store immediately
                Map<String, Object> partition = Map.of(
                        "kafka.topic", tp.topic(),
                        "kafka.partition", tp.partition());
                // The store keeps the processed offset itself (41), not the commit position.
                // onAssign adds 1 when reading it back, so the two must stay in step. The key uses
                // "kafka.topic" and "kafka.partition" and must match the key built in onAssign, or
                // the lookup misses.
                Map<String, Object> offsetMap = Map.of(
                        "kafka.offset", offset);
                // Saved per partition before returning, so the offset is already stored whatever
                // happens to the commit of the returned map.
                offsetStore.save(connectorId, partition, offsetMap);
            }

            LOG.info("Partition {} revoked (last offset: {})", tp, offset);
        }

        return toCommit;
    }

    /**
     * On assign, checks the offset store for a previously committed offset.
     * Partitions with stored offsets resume from next(offset); new partitions
     * use auto.offset.reset behavior.
     *
     * @param assigned newly assigned partitions
     * @param currentAssignment current full assignment (for context)
     * @return seek positions for partitions that have stored offsets
     */
    @Override
    public Map<TopicPartition, Long> onAssign(Collection<TopicPartition> assigned,
                                               PartitionAssignment currentAssignment) {
        Map<TopicPartition, Long> seekPositions = new HashMap<>();

        for (TopicPartition tp : assigned) {
            // Check if this partition already has a tracked offset (re-assignment)
            Long existingOffset = currentAssignment.partitionOffsets().get(tp);
            // A partition already present in the assignment's offset snapshot keeps its current
            // position, and no seek is returned for it.
            if (existingOffset != null) {
                LOG.debug("Partition {} re-assigned with existing offset {}", tp, existingOffset);
                continue;
            }

            // Check offset store for last committed offset
            Map<String, Object> partitionKey = Map.of(
                    "kafka.topic", tp.topic(),
                    "kafka.partition", tp.partition());

            // Same key shape as in onRevoke; both entries must agree for a hit.
            Optional<Map<String, Object>> stored = offsetStore.load(connectorId, partitionKey);
            if (stored.isPresent()) {
                long storedOffset = KafkaRecordConverter.extractKafkaOffset(stored.get());
                // A negative stored value is handled like no stored offset and falls through to
                // auto.offset.reset.
                if (storedOffset >= 0) {
                    // Resume from next offset after last processed
                    seekPositions.put(tp, storedOffset + 1);
                    LOG.info("Partition {} assigned — seeking to stored offset {}", tp, storedOffset + 1);
                    continue;
                }
            }

            // No stored offset — will use auto.offset.reset
            LOG.info("Partition {} assigned — no stored offset, using auto.offset.reset", tp);
        }

        return seekPositions;
    }

    /**
     * On lost, discards in-flight records without committing offsets.
     * This is called when the consumer loses its session and cannot commit.
     * There is a risk of duplicate processing at-least-once.
     *
     * @param lost partitions that were lost
     */
    @Override
    public void onLost(Collection<TopicPartition> lost) {
        // Nothing is saved or committed here. Records processed since the last commit will be
        // consumed again by the next owner.
        for (TopicPartition tp : lost) {
            LOG.warn("Partition {} lost — discarding in-flight state (no commit possible)", tp);
        }
    }
}
