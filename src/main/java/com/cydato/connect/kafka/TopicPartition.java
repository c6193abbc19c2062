package com.cydato.connect.kafka;

/**
 * Identifies a topic partition.
 *
 * @param topic     the topic name
 * @param partition the partition number (must be non-negative)
 */
public record TopicPartition(String topic, int partition) {

    /**
     * Checked in the compact constructor, so no instance can exist with a blank topic or a
     * negative partition.
     */
    public TopicPartition {
        if (topic == null || topic.isBlank()) {
            throw new IllegalArgumentException("topic must not be null or blank");
        }
        if (partition < 0) {
            throw new IllegalArgumentException("partition must not be negative, got " + partition);
        }
    }

    @Override
    public String toString() {
        return topic + "-" + partition;
    }
}
