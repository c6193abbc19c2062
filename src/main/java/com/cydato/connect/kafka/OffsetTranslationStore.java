package com.cydato.connect.kafka;

import java.util.Map;
import java.util.Optional;

/**
 * Offset Translation Store — tracks and maps offsets between Kafka partitions
 * and StreamFlow partitions.
 */
public interface OffsetTranslationStore {

    /**
     * Record an offset translation.
     *
     * @param sourcePartition the source Kafka partition
     * @param sourceOffset the offset in the source partition
     * @param destPartition the destination StreamFlow partition
     * @param destOffset the offset in the destination partition
     * @param timestamp the record timestamp
     */
    void store(TopicPartition sourcePartition, long sourceOffset,
               TopicPartition destPartition, long destOffset, long timestamp);

    /**
     * Look up the latest translation for a source partition.
     *
     * @param sourcePartition the source Kafka partition
     * @return the latest known mapping, or empty
     */
    Optional<TranslationEntry> lookup(TopicPartition sourcePartition);

    /**
     * Look up the source offset for a given destination position.
     *
     * @param destPartition the destination StreamFlow partition
     * @param destOffset the destination offset
     * @return the source offset, or empty
     */
    Optional<Long> reverseLookup(TopicPartition destPartition, long destOffset);

    /**
     * Get all stored translations.
     *
     * @return map of source partition to latest translation entry
     */
    Map<TopicPartition, TranslationEntry> allEntries();

    /**
     * Flush the store to durable storage.
     */
    void flush();

    /**
     * Delete all translations for a partition.
     *
     * @param partition the partition to remove
     */
    void delete(TopicPartition partition);

    // ── Translation Entry ─────────────────────────────────────────────

    /**
     * A single offset translation entry.
     */
    record TranslationEntry(
            TopicPartition sourcePartition,
            long sourceOffset,
            TopicPartition destPartition,
            long destOffset,
            long timestampMs
    ) {}
}
