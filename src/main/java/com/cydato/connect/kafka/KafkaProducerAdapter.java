package com.cydato.connect.kafka;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Abstraction over a Kafka producer.
 */
public interface KafkaProducerAdapter extends AutoCloseable {

    /**
     * Asynchronously sends a record to the given topic.
     *
     * @param topic   target Kafka topic
     * @param key     record key
     * @param value   record payload bytes
     * @param headers record headers
     * @return a future that completes with the produce result
     */
    CompletableFuture<ProduceResult> send(String topic, String key, byte[] value,
                                           Map<String, String> headers);

    /**
     * Flushes all buffered records to Kafka brokers.
     */
    void flush();

    /**
     * Closes the producer and releases resources.
     */
    @Override
    void close();
}
