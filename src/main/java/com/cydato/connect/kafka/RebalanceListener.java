package com.cydato.connect.kafka;

import java.util.Collection;

/**
 * Listener for consumer group rebalance events.
 * <p>
 * When the consumer group changes (members join/leave, partitions added/removed),
 * Kafka triggers a rebalance that revokes and reassigns partitions. This listener
 * provides hooks for rebalance-aware processing:
 *
 * <ul>
 *   <li><b>onPartitionsRevoked:</b> Commit pending offsets before losing partitions</li>
 *   <li><b>onPartitionsAssigned:</b> Seek to correct positions on new partitions</li>
 * </ul>
 *
 * @see KafkaSourceConnector
 */
public interface RebalanceListener {

    /**
     * Called before partitions are revoked from this connector.
     * <p>
     * The connector must commit any pending offsets for the revoked partitions
     * to avoid duplicate delivery after the rebalance completes.
     *
     * @param revokedPartitions the partitions being taken away
     */
    void onPartitionsRevoked(Collection<TopicPartition> revokedPartitions);

    /**
     * Called after new partitions are assigned to this connector.
     * <p>
     * The connector should seek to the correct offset for each assigned partition
     * before resuming poll().
     *
     * @param assignedPartitions the partitions being given to this connector
     */
    void onPartitionsAssigned(Collection<TopicPartition> assignedPartitions);

    /**
     * Called when partitions are lost ungracefully.
     * <p>
     * Default implementation calls onPartitionsRevoked.
     *
     * @param lostPartitions the partitions that were lost ungracefully
     */
    default void onPartitionsLost(Collection<TopicPartition> lostPartitions) {
        // Lost partitions go through the revoke path by default. Implementations that commit on
        // revoke will also try to commit here unless they override this.
        onPartitionsRevoked(lostPartitions);
    }
}
