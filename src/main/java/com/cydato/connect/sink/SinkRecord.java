package com.cydato.connect.sink;

import java.util.Map;
import java.util.Objects;

/**
 * Value object carrying a single consumed record destined for an external sink.
 *
 * <p>The {@code key} is nullable; the {@code value} is the raw serialized
 * bytes. Headers are copied into an immutable map.
 */
public record SinkRecord(
        String topic,
        int    partition,
        String key,
        byte[] value,
        Map<String, String> headers,
        long   offset,
        long   timestamp
) {
    public SinkRecord {
        Objects.requireNonNull(topic, "topic must not be null");
        // Map.copyOf rejects null header keys or values. The value array is not copied, so later
        // changes by the caller show through.
        headers = headers != null ? Map.copyOf(headers) : Map.of();
    }

    /** Byte length of the value payload, 0 when absent. */
    public int valueLength() {
        return value != null ? value.length : 0;
    }

    @Override
    public String toString() {
        // Logs only the value length, never the payload bytes or headers.
        return "SinkRecord{topic='%s', partition=%d, offset=%d, key='%s', valueLen=%d}"
                .formatted(topic, partition, offset, key, valueLength());
    }
}
