package com.cydato.connect.kafka;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable snapshot of which Kafka partitions are assigned to a source connector.
 * <p>
 * Consumer groups dynamically assign/revoke partitions during rebalance events.
 * The partition assignment captures the current state at a point in time so the
 * connector can respond appropriately — commit offsets for revoked partitions
 * or seek to correct positions for newly assigned partitions.
 *
 * @param assignedPartitions the partitions currently assigned to this connector
 * @param generation         generation number of the assignment
 * @param partitionOffsets   offsets known for the partitions at snapshot time
 * @param timestamp          when this assignment snapshot was taken
 */
public record PartitionAssignment(
        Set<TopicPartition> assignedPartitions,
        int generation,
        Map<TopicPartition, Long> partitionOffsets,
        Instant timestamp
) {

    /**
     * Creates a validated partition assignment snapshot.
     */
    public PartitionAssignment {
        // Set.copyOf and Map.copyOf below also reject null elements, keys and values with
        // NullPointerException.
        Objects.requireNonNull(assignedPartitions, "assignedPartitions must not be null");
        Objects.requireNonNull(partitionOffsets, "partitionOffsets must not be null");
        Objects.requireNonNull(timestamp, "timestamp must not be null");
        // Defensive copies for immutability
        assignedPartitions = Set.copyOf(assignedPartitions);
        // The copies are unmodifiable, so callers cannot change a snapshot through the sets or
        // maps they passed in or read back.
        partitionOffsets = Map.copyOf(partitionOffsets);
    }

    /**
     * Creates an empty assignment snapshot (no partitions assigned).
     *
     * @return empty assignment
     */
    public static PartitionAssignment empty() {
        // Generation −1 marks "never assigned". Built assignments use 0 or higher, and the
        // connector always uses 0.
        return new PartitionAssignment(Set.of(), -1, Map.of(), Instant.now());
    }

    /**
     * Creates an assignment for the given partitions.
     *
     * @param partitions partitions to assign
     * @param generation consumer group generation
     * @return a new PartitionAssignment
     */
    public static PartitionAssignment of(Set<TopicPartition> partitions, int generation) {
        return new PartitionAssignment(partitions, generation, Map.of(), Instant.now());
    }

    /**
     * Returns true if this assignment includes the given partition.
     *
     * @param topicPartition the partition to check
     * @return true if assigned to this connector
     */
    public boolean owns(TopicPartition topicPartition) {
        // Needs equal and matching hash codes on TopicPartition, because the set is hash-based.
        return assignedPartitions.contains(topicPartition);
    }

    /**
     * Returns the number of assigned partitions.
     *
     * @return partition count
     */
    public int size() {
        return assignedPartitions.size();
    }

    /**
     * Returns true if no partitions are assigned.
     *
     * @return true if the assignment is empty
     */
    public boolean isEmpty() {
        return assignedPartitions.isEmpty();
    }
}
