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
 * Eager rebalance strategy using the RangeAssignor.
 *
 * <p>Eager rebalancing stops ALL consumers in the group during a rebalance:</p>
 * <ol>
 *   <li>Consumer receives {@code onPartitionsRevoked}</li>
 *   <li>Consumer commits offsets for the revoked partitions it tracks</li>
 *   <li>Consumer rejoins the group and receives new assignment</li>
 *   <li>Consumer receives {@code onPartitionsAssigned}</li>
 * </ol>
 *
 * <p>During the rebalance window, NO consumer in the group processes any records
 * (stop-the-world).</p>
 *
 * <p>The RangeAssignor maps consecutive partition ranges to consumers.</p>
 */
public class EagerRebalanceStrategy implements RebalanceStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(EagerRebalanceStrategy.class);

    private static final String ASSIGNOR_CLASS =
        "org.apache.kafka.clients.consumer.RangeAssignor";

    private final OffsetStore offsetStore;
    private final String connectorId;

    /**
     * Creates an eager rebalance strategy.
     *
     * @param offsetStore the offset store for checkpoint persistence
     * @param connectorId the connector ID used when saving and loading offsets
     */
    public EagerRebalanceStrategy(OffsetStore offsetStore, String connectorId) {
        this.offsetStore = Objects.requireNonNull(offsetStore, "offsetStore");
        this.connectorId = Objects.requireNonNull(connectorId, "connectorId");
    }

    @Override
    public String assignorClassName() {
        return ASSIGNOR_CLASS;
    }

    @Override
    public Map<TopicPartition, Long> onRevoke(
            Collection<TopicPartition> revoked,
            Map<TopicPartition, Long> trackedOffsets) {

        // Build the commit map for revoked partitions (they're leaving).
        Map<TopicPartition, Long> toCommit = new HashMap<>();

        for (TopicPartition tp : revoked) {
            // Revoked partitions with no tracked offset are neither committed nor saved.
            Long offset = trackedOffsets.get(tp);
            if (offset != null) {
                // The committed offset names the next record to read. For example, a tracked
                // offset of 41 commits 42.
                toCommit.put(tp, offset + 1);

                // Persist to offset store
                Map<String, Object> partition = Map.of(
                    "kafka.topic", tp.topic(),
                    "kafka.partition", tp.partition()
                );
                // The store keeps the raw tracked offset, not offset + 1. onAssign adds 1 on load,
                // so both paths resume at the same record. This topic/partition key layout must
                // match the one used in onAssign.
                Map<String, Object> offsetMap = Map.of(
                    "kafka.offset", offset
                );
                // The save runs per partition inside the loop, so a failure partway leaves earlier
                // partitions saved.
                offsetStore.save(connectorId, partition, offsetMap);
            }
        }

        LOG.info("Eager revoke: committed offsets for {} of {} partitions",
            toCommit.size(), revoked.size());

        return toCommit;
    }

    @Override
    public Map<TopicPartition, Long> onAssign(
            Collection<TopicPartition> assigned,
            PartitionAssignment currentAssignment) {

        // Eager: seek all newly assigned partitions to their stored positions.
        Map<TopicPartition, Long> seekPositions = new HashMap<>();

        for (TopicPartition tp : assigned) {
            Map<String, Object> partitionKey = Map.of(
                "kafka.topic", tp.topic(),
                "kafka.partition", tp.partition()
            );

            Optional<Map<String, Object>> stored = offsetStore.load(connectorId, partitionKey);
            if (stored.isPresent()) {
                long storedOffset = KafkaRecordConverter.extractKafkaOffset(stored.get());
                // Negative stored offsets get no seek entry, which leaves the consumer at its
                // default position. A stored 41 seeks to 42, matching the commit made in onRevoke.
                if (storedOffset >= 0) {
                    // Position consumer one past the stored offset
                    seekPositions.put(tp, storedOffset + 1);
                }
            }
        }

        LOG.info("Eager assign: {} partitions assigned, {} with stored offsets",
            assigned.size(), seekPositions.size());

        return seekPositions;
    }

    /**
     * Nothing is saved or returned for lost partitions.
     */
    @Override
    public void onLost(Collection<TopicPartition> lost) {
        // Eager: we cannot commit — partitions were already reassigned.
        LOG.warn("Eager lost: {} partitions lost without commit opportunity", lost.size());
    }
}
