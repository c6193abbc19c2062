package com.cydato.connect.kafka;

import java.util.Map;
import java.util.Objects;

/**
 * Represents a Kafka record.
 *
 * @param topic     Kafka topic
 * @param partition Kafka partition number
 * @param offset    Kafka offset within the partition
 * @param key       record key, may be {@code null}
 * @param value     raw record payload bytes
 * @param headers   Kafka headers as string key-value pairs
 * @param timestamp record timestamp (millis)
 */
public record KafkaRecord(
        String topic,
        int partition,
        long offset,
        String key,
        byte[] value,
        Map<String, String> headers,
        long timestamp
) {

    /**
     * Headers are copied, so later changes to the caller's map do not show up here. A null map
     * becomes empty, and a null header key or value throws NullPointerException. The value array
     * is stored as given.
     */
    public KafkaRecord {
        Objects.requireNonNull(topic, "topic must not be null");
        headers = headers != null ? Map.copyOf(headers) : Map.of();
    }

    /**
     * Returns the {@link TopicPartition} for this record.
     */
    public TopicPartition topicPartition() {
        return new TopicPartition(topic, partition);
    }

    @Override
    public String toString() {
        return "KafkaRecord{" +
                "topic='%s', partition=%d, offset=%d, key='%s', valueLen=%d}"
                .formatted(topic, partition, offset, key, value != null ? value.length : 0);
    }
}
