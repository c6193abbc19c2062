package com.cydato.connect.kafka;

import java.util.Map;
import java.util.Optional;

/**
 * Strategy interface for mapping offsets between source Kafka partitions
 * and destination StreamFlow partitions.
 * <p>
 * The strategy maintains the mapping between source and destination offsets
 * so consumers can seek to equivalent positions on the other side.
 *
 * @see KafkaSourceConnector
 */
public interface OffsetMappingStrategy {

    /**
     * Records an offset mapping between a source (Kafka) and destination (StreamFlow).
     *
     * @param sourcePartition source Kafka partition
     * @param sourceOffset    the Kafka offset
     * @param destPartition   destination StreamFlow partition
     * @param destOffset      the destination offset
     * @param timestampMs     the record timestamp
     */
    void recordMapping(TopicPartition sourcePartition, long sourceOffset,
                       TopicPartition destPartition, long destOffset, long timestampMs);

    /**
     * Looks up the destination offset for a given source partition and offset.
     *
     * @param sourcePartition source Kafka partition
     * @param sourceOffset    the source offset
     * @return the destination offset, or empty if no mapping exists
     */
    Optional<Long> toDestinationOffset(TopicPartition sourcePartition, long sourceOffset);

    /**
     * Looks up the source offset for a given destination partition and offset.
     *
     * @param destPartition destination StreamFlow partition
     * @param destOffset    the destination offset
     * @return the source offset, or empty if no mapping exists
     */
    Optional<Long> toSourceOffset(TopicPartition destPartition, long destOffset);

    /**
     * Returns the partition mapping from source to destination.
     *
     * @param sourcePartition the source partition
     * @return the mapped destination partition, or empty if no mapping configured
     */
    Optional<TopicPartition> mapPartition(TopicPartition sourcePartition);

    /**
     * Returns the current offset mapping for all tracked partitions.
     *
     * @return map of source partitions to their offset mappings
     */
    Map<TopicPartition, OffsetMapping> currentMappings();

    /**
     * Flushes pending mappings to the underlying store.
     */
    void flush();

    /**
     * An offset mapping entry between source and destination.
     *
     * @param sourceOffset the Kafka offset
     * @param destOffset   the destination offset
     * @param timestampMs  when the mapping was recorded
     */
    record OffsetMapping(long sourceOffset, long destOffset, long timestampMs) {}
}
