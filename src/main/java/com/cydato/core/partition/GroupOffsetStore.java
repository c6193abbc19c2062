/*
 * Declares how committed consumer group offsets are saved, deleted per group and topic, and loaded
 * as a partition-to-offset map.
 */
package com.cydato.core.partition;

import java.util.Map;

/**
 * Persists committed consumer group offsets.
 */
public interface GroupOffsetStore {

    /** Keeps nothing. */
    GroupOffsetStore NOOP = new GroupOffsetStore() {
        @Override public void save(String group, String topic, int partition, long offset) {}
        @Override public void delete(String group, String topic) {}
        // Always empty, so every partition reads as having no committed offset.
        @Override public Map<Integer, Long> load(String group, String topic) { return Map.of(); }
    };

    void save(String group, String topic, int partition, long offset);

    void delete(String group, String topic);

    Map<Integer, Long> load(String group, String topic);
}
