package com.cydato.connect.kafka;

/**
 * Result of a produce operation.
 *
 * @param topic     the target topic name
 * @param partition the partition assigned to this record
 * @param offset    the offset assigned
 * @param timestamp the result timestamp (epoch millis)
 */
public record ProduceResult(
        String topic,
        int partition,
        long offset,
        long timestamp
) {

    @Override
    public String toString() {
        // Example: ProduceResult{topic='orders', partition=2, offset=15, timestamp=1700000000000}.
        return "ProduceResult{topic='%s', partition=%d, offset=%d, timestamp=%d}"
                .formatted(topic, partition, offset, timestamp);
    }
}
