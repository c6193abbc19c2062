package com.cydato.connect.runtime;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link OffsetStore} held in memory; offsets are lost when the process ends.
 */
public final class InMemoryOffsetStore implements OffsetStore {

    private final Map<String, Map<Map<String, Object>, Map<String, Object>>> offsets = new ConcurrentHashMap<>();

    @Override
    public void save(String connectorId, Map<String, Object> partition, Map<String, Object> offset) {
        offsets.computeIfAbsent(connectorId, k -> new ConcurrentHashMap<>()).put(Map.copyOf(partition), Map.copyOf(offset));
    }

    @Override
    public Optional<Map<String, Object>> load(String connectorId, Map<String, Object> partition) {
        return Optional.ofNullable(offsets.getOrDefault(connectorId, Map.of()).get(partition));
    }

    @Override
    public void delete(String connectorId) {
        offsets.remove(connectorId);
    }
}
