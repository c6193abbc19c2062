package com.cydato.connect.sink;

import java.util.Objects;

/**
 * Offset checkpoint for a sink connector.
 *
 * <p>Carries the upstream topic+partition and the last committed offset.
 * Passed in {@code Map} form to {@code flush()}.
 */
public record SinkOffset(
        String topic,
        int    partition,
        long   offset
) {
    /**
     * Topic must be non-null, and partition and offset must be non-negative. Offset 0 is allowed.
     */
    public SinkOffset {
        Objects.requireNonNull(topic, "topic must not be null");
        if (partition < 0) {
            throw new IllegalArgumentException("partition must be non-negative, got: " + partition);
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset must be non-negative, got: " + offset);
        }
    }

    /** Topic-partition key used in offset maps. */
    public String key() {
        // For example, ("orders", 3) gives "orders:3", the key form used in flush maps.
        return topic + ":" + partition;
    }
}
