package com.cydato.connect.kafka.protocol;

import java.util.concurrent.CompletableFuture;

/**
 * A pending produce partition: carries either a known base offset or a future
 * that supplies the offset later.
 */
record PendingPartition(String topic, int partition, int recordCount,
                        long baseOffset,
                        CompletableFuture<Long> future) {
    // Base offset known up front; no future.
    PendingPartition(String topic, int partition, int recordCount, long baseOffset) {
        // The offset is known immediately, so future is always null here.
        this(topic, partition, recordCount, baseOffset, null);
    }

    // Offset comes from the future; base offset is unset (-1).
    PendingPartition(String topic, int partition, int recordCount, CompletableFuture<Long> future) {
        // A baseOffset of -1 marks a record whose offset must come from the future.
        this(topic, partition, recordCount, -1L, future);
    }
}
