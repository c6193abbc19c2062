package com.cydato.connect.kafka;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory implementation of {@link OffsetTranslationStore} backed by a {@link ConcurrentHashMap}.
 *
 * <p>Maintains both forward (source→dest) and reverse (dest→source) indexes for O(1) lookups
 * in both directions.</p>
 *
 * <p>Thread safety: All operations are thread-safe via {@code ConcurrentHashMap}.
 * The forward and reverse indexes are each updated atomically, but not atomically across both maps.</p>
 */
public class InMemoryOffsetTranslationStore implements OffsetTranslationStore {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryOffsetTranslationStore.class);

    /** Forward map: sourcePartition → TranslationEntry */
    private final ConcurrentHashMap<TopicPartition, TranslationEntry> forward = new ConcurrentHashMap<>();

    /**
     * Reverse index: destPartition → (destOffset → sourceOffset).
     */
    private final ConcurrentHashMap<TopicPartition, ConcurrentHashMap<Long, Long>> reverse = new ConcurrentHashMap<>();

    @Override
    public void store(TopicPartition sourcePartition, long sourceOffset,
                      TopicPartition destPartition, long destOffset, long timestampMs) {
        TranslationEntry entry = new TranslationEntry(sourcePartition, sourceOffset, destPartition, destOffset, timestampMs);
        // forward holds only the latest entry per source partition. The reverse index keeps every
        // destination offset stored, and only delete trims it.
        forward.put(sourcePartition, entry);
        // A concurrent reader may see the forward entry before the reverse entry exists.
        reverse.computeIfAbsent(destPartition, k -> new ConcurrentHashMap<>()).put(destOffset, sourceOffset);

        LOG.trace("Stored translation: {}@{} → {}@{}",
            sourcePartition, sourceOffset, destPartition, destOffset);
    }

    @Override
    public Optional<TranslationEntry> lookup(TopicPartition sourcePartition) {
        return Optional.ofNullable(forward.get(sourcePartition));
    }

    @Override
    public Optional<Long> reverseLookup(TopicPartition destPartition, long destOffset) {
        ConcurrentHashMap<Long, Long> index = reverse.get(destPartition);
        if (index != null) {
            return Optional.ofNullable(index.get(destOffset));
        }
        return Optional.empty();
    }

    @Override
    public Map<TopicPartition, TranslationEntry> allEntries() {
        // Returns a snapshot copy of the forward map.
        return new HashMap<>(forward);
    }

    @Override
    public void flush() {
        // No-op for in-memory implementation.
    }

    @Override
    public void delete(TopicPartition sourcePartition) {
        // Only the latest destination offset is removed from the reverse index. Earlier
        // destination offsets for this source still resolve, and the emptied per-partition map
        // stays in place.
        TranslationEntry removed = forward.remove(sourcePartition);
        if (removed != null) {
            // Clean up reverse index
            ConcurrentHashMap<Long, Long> destIndex = reverse.get(removed.destPartition());
            if (destIndex != null) {
                destIndex.remove(removed.destOffset());
            }
        }
    }
}
