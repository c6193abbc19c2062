package com.cydato.connect.kafka;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory bidirectional offset mapping with size-bounded eviction.
 *
 * <p>Data structure design:</p>
 * <pre>
 * Forward (source→dest): ConcurrentHashMap({topic,partition} → OffsetMapping)
 *   - Stores the LATEST mapping per source partition (current offset frontier)
 *
 * Forward index (source→dest): ConcurrentHashMap({topic,partition} → ConcurrentHashMap(sourceOffset → destOffset))
 *
 * Reverse (dest→source): ConcurrentHashMap({destTopic,partition} → ConcurrentHashMap(destOffset → sourceOffset))
 * </pre>
 *
 * <p>Eviction semantics:</p>
 * <ul>
 *   <li>When an index for a partition exceeds {@code maxEntriesPerPartition}, the entries with the
 *       lowest offsets are evicted</li>
 *   <li>Default: 100,000 entries per partition (configurable via constructor)</li>
 * </ul>
 *
 * <p>Thread safety: All data structures use concurrent primitives. Individual operations are
 * atomically visible.</p>
 */
public class DirectOffsetMapping implements OffsetMappingStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(DirectOffsetMapping.class);

    /** Forward: source partition → latest mapping */
    private final ConcurrentHashMap<TopicPartition, OffsetMapping> sourceToDest = new ConcurrentHashMap<>();

    /** Reverse: dest partition → (destOffset → sourceOffset) */
    private final ConcurrentHashMap<TopicPartition, ConcurrentHashMap<Long, Long>> destToSource = new ConcurrentHashMap<>();

    /** Forward lookup by specific offset: sourceTP → (sourceOffset → destOffset) for recent mappings */
    private final ConcurrentHashMap<TopicPartition, ConcurrentHashMap<Long, Long>> sourceToDestIndex = new ConcurrentHashMap<>();

    /** Partition mapping: source → dest TopicPartition */
    private final ConcurrentHashMap<TopicPartition, TopicPartition> partitionMap = new ConcurrentHashMap<>();

    /** Static topic renames */
    private final Map<String, String> topicMappings;

    /** Maximum entries retained per partition in each index */
    private final int maxEntriesPerPartition;

    private static final int DEFAULT_MAX_ENTRIES = 100_000;

    public DirectOffsetMapping(Map<String, String> topicMappings) {
        this(topicMappings, DEFAULT_MAX_ENTRIES);
    }

    public DirectOffsetMapping(Map<String, String> topicMappings, int maxEntriesPerPartition) {
        // A null map becomes empty. Map.copyOf takes a snapshot, so later changes to the caller's
        // map have no effect, and it throws on null keys or values.
        this.topicMappings = topicMappings != null ? Map.copyOf(topicMappings) : Map.of();
        // Zero or negative bounds fall back to 100,000 instead of being rejected.
        this.maxEntriesPerPartition = maxEntriesPerPartition > 0 ? maxEntriesPerPartition : DEFAULT_MAX_ENTRIES;
    }

    /**
     * Convenience constructor with no topic mappings.
     */
    public DirectOffsetMapping() {
        this(Map.of(), DEFAULT_MAX_ENTRIES);
    }

    @Override
    public void recordMapping(TopicPartition sourcePartition, long sourceOffset,
                              TopicPartition destPartition, long destOffset, long timestampMs) {
        OffsetMapping mapping = new OffsetMapping(sourceOffset, destOffset, timestampMs);
        // The last call wins per source partition even when its offset is lower than the previous
        // one. partitionMap keeps the first destination partition ever recorded for a source, and
        // mapPartition returns that pair from then on.
        sourceToDest.put(sourcePartition, mapping);

        // Map the partition pair
        partitionMap.putIfAbsent(sourcePartition, destPartition);

        // Update forward index (source offset → dest offset) and trim it if it exceeds the bound
        ConcurrentHashMap<Long, Long> fwdIndex = sourceToDestIndex
            .computeIfAbsent(sourcePartition, k -> new ConcurrentHashMap<>());
        // Recording the same source offset again replaces its destination offset.
        fwdIndex.put(sourceOffset, destOffset);
        // Eviction runs after the insert, so an index can briefly hold one entry over the bound.
        evictIfNeeded(fwdIndex, sourcePartition, "forward");

        // Update reverse index (dest offset → source offset) and trim it if it exceeds the bound
        ConcurrentHashMap<Long, Long> revIndex = destToSource
            .computeIfAbsent(destPartition, k -> new ConcurrentHashMap<>());
        revIndex.put(destOffset, sourceOffset);
        evictIfNeeded(revIndex, destPartition, "reverse");

        LOG.trace("Recorded mapping: {}@{} → {}@{} (ts={})",
            sourcePartition, sourceOffset, destPartition, destOffset, timestampMs);
    }

    @Override
    public Optional<Long> toDestinationOffset(TopicPartition sourcePartition, long sourceOffset) {
        ConcurrentHashMap<Long, Long> index = sourceToDestIndex.get(sourcePartition);
        if (index != null) {
            Long destOffset = index.get(sourceOffset);
            if (destOffset != null) {
                return Optional.of(destOffset);
            }
        }

        // Fallback: the latest mapping may still hold the requested offset if it was evicted from the index
        OffsetMapping latest = sourceToDest.get(sourcePartition);
        // This fallback matches only the exact latest source offset. Evicted older offsets return
        // empty.
        if (latest != null && latest.sourceOffset() == sourceOffset) {
            return Optional.of(latest.destOffset());
        }

        return Optional.empty();
    }

    @Override
    public Optional<Long> toSourceOffset(TopicPartition destPartition, long destOffset) {
        // Unlike the forward lookup, this has no fallback, so evicted destination offsets resolve
        // to empty.
        ConcurrentHashMap<Long, Long> index = destToSource.get(destPartition);
        if (index != null) {
            Long srcOffset = index.get(destOffset);
            if (srcOffset != null) {
                return Optional.of(srcOffset);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<TopicPartition> mapPartition(TopicPartition sourcePartition) {
        // Check for cached mapping
        TopicPartition cached = partitionMap.get(sourcePartition);
        if (cached != null) {
            return Optional.of(cached);
        }

        // Apply static topic mapping
        String destTopic = topicMappings.getOrDefault(sourcePartition.topic(), sourcePartition.topic());
        // The partition number is kept and only the topic is renamed. putIfAbsent keeps any pair
        // that recordMapping already stored.
        TopicPartition dest = new TopicPartition(destTopic, sourcePartition.partition());

        // Cache for future lookups
        partitionMap.putIfAbsent(sourcePartition, dest);

        return Optional.of(dest);
    }

    @Override
    public Map<TopicPartition, OffsetMapping> currentMappings() {
        // Returns a snapshot copy, so later mappings do not appear in it.
        return new HashMap<>(sourceToDest);
    }

    @Override
    public void flush() {
        // Nothing to persist for the in-memory implementation.
        LOG.debug("Direct offset mapping flush (in-memory, {} mappings)", sourceToDest.size());
    }

    /**
     * Evicts oldest entries from a per-partition index if it exceeds the configured bound.
     * Entries are evicted by lowest offset.
     */
    private void evictIfNeeded(ConcurrentHashMap<Long, Long> index,
                               TopicPartition partition, String direction) {
        // Eviction only starts once the size exceeds the bound, so each sort-and-trim pass is paid
        // once per roughly a quarter of the bound's inserts.
        if (index.size() <= maxEntriesPerPartition) {
            return;
        }

        // Remove the bottom 25% of entries to amortize eviction cost
        int toRemove = index.size() / 4;
        // Example with a bound of 100,000: the size reaches 100,001, so toRemove is 25,000. The
        // threshold is the 25,001st smallest key, and removing keys strictly below it leaves
        // 75,001 entries.
        long threshold = index.keySet().stream()
            .sorted()
            .skip(toRemove)
            .findFirst()
            .orElse(Long.MIN_VALUE);

        // The ConcurrentHashMap iterator is weakly consistent and supports remove. Entries put
        // concurrently may or may not be visited.
        Iterator<Map.Entry<Long, Long>> it = index.entrySet().iterator();
        int removed = 0;
        while (it.hasNext()) {
            Map.Entry<Long, Long> entry = it.next();
            if (entry.getKey() < threshold) {
                it.remove();
                removed++;
            }
        }

        LOG.debug("Evicted {} {} index entries for {} (size now: {})",
            removed, direction, partition, index.size());
    }
}
