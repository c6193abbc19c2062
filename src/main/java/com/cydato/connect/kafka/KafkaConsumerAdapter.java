package com.cydato.connect.kafka;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Abstraction over a Kafka consumer.
 */
public interface KafkaConsumerAdapter extends AutoCloseable {

    /**
     * Subscribes to the given topics.
     */
    void subscribe(List<String> topics);

    /**
     * Polls for new records up to the given timeout.
     *
     * @param timeout maximum time to block waiting for records
     * @return list of consumed records, possibly empty
     */
    List<KafkaRecord> poll(Duration timeout);

    /**
     * Synchronously commits the given offsets to Kafka.
     *
     * @param offsets map of topic-partition to offset to commit
     */
    void commitSync(Map<TopicPartition, Long> offsets);

    /**
     * Seeks the consumer to a specific offset for the given partition.
     *
     * <p>Optional — default is a no-op.</p>
     *
     * @param partition the topic-partition to seek
     * @param offset    the offset to seek to
     */
    default void seek(TopicPartition partition, long offset) {
        // No-op by default
    }

    /**
     * Seeks the consumer to the beginning of the given partitions.
     *
     * @param partitions the partitions to seek to the beginning
     */
    void seekToBeginning(List<TopicPartition> partitions);

    /**
     * Signals the consumer to wake up from a blocking {@link #poll(Duration)}.
     *
     * <p>Optional — default is a no-op.</p>
     */
    default void wakeup() {
        // No-op by default
    }

    /**
     * Closes the consumer and releases resources.
     */
    @Override
    void close();
}
