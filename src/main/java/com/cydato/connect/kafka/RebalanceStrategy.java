package com.cydato.connect.kafka;

import java.util.Collection;
import java.util.Map;

/**
 * Strategy interface for handling Kafka consumer group partition rebalancing.
 * <p>
 * When partitions are revoked or assigned during a rebalance, the strategy
 * determines how the connector should respond to maintain consistency and
 * avoid data loss or duplication.
 *
 * @see KafkaSourceConnector
 */
public interface RebalanceStrategy {

    /**
     * The class name of the partition assignor used by this strategy.
     *
     * @return assignor class name
     */
    String assignorClassName();

    /**
     * Called when partitions are being revoked during rebalance.
     * <p>
     * The strategy should commit offsets for revoked partitions so that
     * consumers receiving those partitions can resume from the right position.
     *
     * @param revokedPartitions  partitions being revoked
     * @param trackedOffsets     map of partition to latest processed offset
     * @return map of partition to offset to commit before revocation
     */
    Map<TopicPartition, Long> onRevoke(Collection<TopicPartition> revokedPartitions,
                                        Map<TopicPartition, Long> trackedOffsets);

    /**
     * Called when partitions are assigned during rebalance.
     * <p>
     * The strategy may seek to specific offsets on the assigned partitions.
     *
     * @param assignedPartitions new partition assignments
     * @param currentAssignment  full current assignment state
     * @return map of partition to offset to seek to
     */
    Map<TopicPartition, Long> onAssign(Collection<TopicPartition> assignedPartitions,
                                        PartitionAssignment currentAssignment);

    /**
     * Called on ungraceful partition loss (no commit possible).
     * <p>
     * The strategy should prepare for potential duplicate delivery when the
     * partitions are eventually reassigned.
     *
     * @param lostPartitions  the partitions that were lost
     */
    void onLost(Collection<TopicPartition> lostPartitions);
}
