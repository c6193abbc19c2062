package com.cydato.connect.kafka;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timestamp-based offset mapping strategy.
 *
 * <p>Instead of requiring 1:1 offset correspondence, it maintains a sliding window
 * of timestamp-to-offset mappings per partition and resolves lookups by finding
 * the nearest timestamp match.
 */
public class TimestampBasedOffsetMapping implements OffsetMappingStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(TimestampBasedOffsetMapping.class);

    /** Default sliding window size per partition (number of timestamp entries). */
    private static final int DEFAULT_MAX_ENTRIES = 100_000;

    private final Map<String, String> topicMappings;
    private final int maxEntriesPerPartition;
    private final OffsetTranslationStore translationStore;

    /**
     * Per-source-partition sorted map: timestamp(ms) → source offset.
     * Used to find which source offset corresponds to a given timestamp.
     */
    private final ConcurrentHashMap<TopicPartition, ConcurrentSkipListMap<Long, Long>> sourceTimestampIndex =
            new ConcurrentHashMap<>();

    /**
     * Per-destination-partition sorted map: timestamp(ms) → destination offset.
     * Used to find which destination offset corresponds to a given timestamp.
     */
    private final ConcurrentHashMap<TopicPartition, ConcurrentSkipListMap<Long, Long>> destTimestampIndex =
            new ConcurrentHashMap<>();

    /** Source → destination partition mapping cache. */
    private final ConcurrentHashMap<TopicPartition, TopicPartition> partitionMap = new ConcurrentHashMap<>();

    /** Current mappings for reporting. */
    private final ConcurrentHashMap<TopicPartition, OffsetMapping> latestMappings = new ConcurrentHashMap<>();

    /**
     * Create a timestamp-based offset mapping strategy.
     *
     * @param topicMappings       source→destination topic mapping
     * @param maxEntriesPerPartition max timestamp entries per partition window
     * @param translationStore    optional persistence store for historical lookups
     */
    public TimestampBasedOffsetMapping(Map<String, String> topicMappings,
                                        int maxEntriesPerPartition,
                                        OffsetTranslationStore translationStore) {
        // Map.copyOf takes a snapshot, so later changes to the caller's map have no effect here,
        // and it rejects null keys or values. A null map becomes an empty one, so every topic maps
        // to its own name.
        this.topicMappings = topicMappings != null ? Map.copyOf(topicMappings) : Map.of();
        // A zero or negative size falls back to 100,000 entries per partition.
        this.maxEntriesPerPartition = maxEntriesPerPartition > 0 ? maxEntriesPerPartition : DEFAULT_MAX_ENTRIES;
        this.translationStore = translationStore;
    }

    public TimestampBasedOffsetMapping(Map<String, String> topicMappings) {
        this(topicMappings, DEFAULT_MAX_ENTRIES, null);
    }

    /**
     * Indexes both sides under the same timestamp so the two offsets can later be joined through
     * time. Only the first destination seen for a source partition is kept as its link.
     */
    @Override
    public void recordMapping(TopicPartition sourcePartition, long sourceOffset,
                               TopicPartition destPartition, long destOffset,
                               long timestampMs) {
        // Index by source
        var srcIndex = sourceTimestampIndex.computeIfAbsent(sourcePartition,
                k -> new ConcurrentSkipListMap<>());
        // Entries are keyed by timestamp, so a second record with the same timestamp in this
        // partition replaces the earlier offset.
        srcIndex.put(timestampMs, sourceOffset);
        // Keeps at most maxEntriesPerPartition timestamps per partition by dropping the earliest.
        evictIfNeeded(srcIndex);

        // Index by destination
        var dstIndex = destTimestampIndex.computeIfAbsent(destPartition,
                k -> new ConcurrentSkipListMap<>());
        dstIndex.put(timestampMs, destOffset);
        evictIfNeeded(dstIndex);

        // Cache partition mapping
        partitionMap.putIfAbsent(sourcePartition, destPartition);

        // Track latest
        latestMappings.put(sourcePartition, new OffsetMapping(sourceOffset, destOffset, timestampMs));

        // Persist for historical lookups
        if (translationStore != null) {
            // The store is called after the in-memory indexes are updated. If it throws, those
            // updates are already in place.
            translationStore.store(sourcePartition, sourceOffset, destPartition, destOffset, timestampMs);
        }
    }

    /**
     * Translates through time. First it finds the timestamp of the source offset, using an exact
     * match or the nearest lower one. Then it takes the latest destination entry at or before that
     * timestamp. Example: the source index holds {1000→5, 2000→9}; source offset 7 resolves to
     * 1000; a destination index of {1000→40, 1500→42} then yields 40.
     */
    @Override
    public Optional<Long> toDestinationOffset(TopicPartition sourcePartition, long sourceOffset) {
        // Step 1: Find the timestamp for this source offset
        var srcIndex = sourceTimestampIndex.get(sourcePartition);
        if (srcIndex == null) return Optional.empty();

        // Look for exact offset match first
        Long timestamp = null;
        // This is a linear scan in timestamp order. The early break assumes offsets rise with
        // timestamps.
        for (var entry : srcIndex.entrySet()) {
            if (entry.getValue() == sourceOffset) {
                timestamp = entry.getKey();
                break;
            }
            if (entry.getValue() > sourceOffset) break; // gone past it
            timestamp = entry.getKey(); // keep nearest lower
        }

        // The result is empty when the offset lies below every indexed offset, for example because
        // older entries were evicted.
        if (timestamp == null) return Optional.empty();

        // Step 2: Find destination partition
        var destPart = partitionMap.get(sourcePartition);
        if (destPart == null) return Optional.empty();

        // Step 3: Find nearest destination offset for this timestamp
        var dstIndex = destTimestampIndex.get(destPart);
        if (dstIndex == null) return Optional.empty();

        // Returns empty when every destination entry is later than the timestamp.
        var floorEntry = dstIndex.floorEntry(timestamp);
        return floorEntry != null ? Optional.of(floorEntry.getValue()) : Optional.empty();
    }

    /**
     * Mirror of toDestinationOffset, resolving from destination back to source.
     */
    @Override
    public Optional<Long> toSourceOffset(TopicPartition destPartition, long destOffset) {
        var dstIndex = destTimestampIndex.get(destPartition);
        if (dstIndex == null) return Optional.empty();

        // Find exact or nearest destination offset → timestamp
        Long timestamp = null;
        for (var entry : dstIndex.entrySet()) {
            if (entry.getValue() == destOffset) {
                timestamp = entry.getKey();
                break;
            }
            if (entry.getValue() > destOffset) break;
            timestamp = entry.getKey();
        }

        if (timestamp == null) return Optional.empty();

        // Find source partition
        TopicPartition srcPart = null;
        // The reverse link is found by scanning every cached link. If several sources share this
        // destination, the first one in map iteration order is used.
        for (var e : partitionMap.entrySet()) {
            if (e.getValue().equals(destPartition)) {
                srcPart = e.getKey();
                break;
            }
        }
        if (srcPart == null) return Optional.empty();

        var srcIndex = sourceTimestampIndex.get(srcPart);
        if (srcIndex == null) return Optional.empty();

        var floorEntry = srcIndex.floorEntry(timestamp);
        return floorEntry != null ? Optional.of(floorEntry.getValue()) : Optional.empty();
    }

    /**
     * A cached link always wins. Otherwise the topic is renamed through topicMappings, or kept if
     * it is unmapped, and the partition number is kept unchanged.
     */
    @Override
    public Optional<TopicPartition> mapPartition(TopicPartition sourcePartition) {
        var cached = partitionMap.get(sourcePartition);
        if (cached != null) return Optional.of(cached);

        var destTopic = topicMappings.getOrDefault(sourcePartition.topic(), sourcePartition.topic());
        var dest = new TopicPartition(destTopic, sourcePartition.partition());
        partitionMap.putIfAbsent(sourcePartition, dest);
        return Optional.of(dest);
    }

    @Override
    public Map<TopicPartition, OffsetMapping> currentMappings() {
        // Returns a copy, so callers see a snapshot and cannot change the tracked mappings.
        return new HashMap<>(latestMappings);
    }

    @Override
    public void flush() {
        if (translationStore != null) {
            translationStore.flush();
        }
        LOG.debug("Timestamp-based offset mapping flushed ({} source partitions, {} dest partitions)",
                sourceTimestampIndex.size(), destTimestampIndex.size());
    }

    private void evictIfNeeded(NavigableMap<Long, Long> index) {
        while (index.size() > maxEntriesPerPartition) {
            // Keys are timestamps, so the first entry is always the earliest one.
            index.pollFirstEntry(); // remove oldest entry
        }
    }
}
