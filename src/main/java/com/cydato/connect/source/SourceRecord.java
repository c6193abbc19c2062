package com.cydato.connect.source;

import java.util.Map;
import java.util.Objects;

/**
 * A record produced by a source connector, with the source partition and offset it was read at.
 */
public record SourceRecord(
        String topic,
        String key,
        byte[] value,
        Map<String, String> headers,
        Map<String, Object> sourcePartition,
        Map<String, Object> sourceOffset,
        long   timestamp
) {
    public SourceRecord {
        Objects.requireNonNull(topic, "topic must not be null");
        // Some callers pass null header values, so the map is kept as given rather than copied.
        headers = headers != null ? headers : Map.of();
        sourcePartition = sourcePartition != null ? sourcePartition : Map.of();
        sourceOffset = sourceOffset != null ? sourceOffset : Map.of();
    }
}
