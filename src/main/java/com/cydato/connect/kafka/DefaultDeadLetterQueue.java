package com.cydato.connect.kafka;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default dead-letter queue implementation that wraps failed records
 * with error metadata and produces them to a dedicated DLQ topic.
 */
public class DefaultDeadLetterQueue implements DeadLetterQueue {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultDeadLetterQueue.class);

    private final KafkaProducerAdapter producer;
    private final String dlqTopic;
    private final AtomicLong totalDlqRecords = new AtomicLong(0);
    private final AtomicLong totalDlqFailed = new AtomicLong(0);

    /**
     * Creates a new dead-letter queue.
     *
     * @param producer the producer used to write DLQ records
     * @param dlqTopic the DLQ topic name
     */
    public DefaultDeadLetterQueue(KafkaProducerAdapter producer, String dlqTopic) {
        this.producer = Objects.requireNonNull(producer, "producer");
        this.dlqTopic = Objects.requireNonNull(dlqTopic, "dlqTopic");
    }

    @Override
    public CompletableFuture<Void> send(
            String originalTopic,
            String key,
            byte[] value,
            Map<String, String> headers,
            Throwable error) {

        // Copied into a fresh map so the caller's map is never modified and null headers are
        // accepted.
        Map<String, String> dlqHeaders = new HashMap<>();
        if (headers != null) {
            dlqHeaders.putAll(headers);
        }

        // Add DLQ error metadata
        dlqHeaders.put("dlq.error.message", error != null ? error.getMessage() : "unknown");
        // The dlq.* entries overwrite any caller header with the same name. A Throwable without a
        // message stores a null value under dlq.error.message.
        dlqHeaders.put("dlq.error.class", error != null ? error.getClass().getName() : "unknown");
        dlqHeaders.put("dlq.original.topic", originalTopic != null ? originalTopic : "unknown");
        dlqHeaders.put("dlq.timestamp", Instant.now().toString());

        // The returned future completes exceptionally when the DLQ write fails. A failed DLQ write
        // is also counted in totalDlqFailed.
        return producer.send(dlqTopic, key, value, dlqHeaders)
                .thenAccept(result -> {
                    // Counted only after the producer acknowledges, so this total excludes failed
                    // writes.
                    totalDlqRecords.incrementAndGet();
                    LOG.debug("Record routed to DLQ topic {} (original topic: {})", dlqTopic, originalTopic);
                })
                .exceptionally(dlqError -> {
                    // DLQ write failure is logged, counted and propagated to the caller
                    LOG.error("Failed to send record to DLQ topic {}: {}", dlqTopic, dlqError.getMessage());
                    totalDlqFailed.incrementAndGet();
                    throw dlqError instanceof CompletionException
                            ? (CompletionException) dlqError
                            : new CompletionException(dlqError);
                });
    }

    @Override
    public long totalDlqRecords() {
        return totalDlqRecords.get();
    }

    /**
     * Returns the total number of failed DLQ writes.
     */
    public long totalDlqFailed() {
        return totalDlqFailed.get();
    }

    @Override
    public void close() {
        // Closing this queue closes its producer. Errors are logged, not thrown.
        try {
            producer.close();
        } catch (Exception e) {
            LOG.warn("Error closing DLQ producer: {}", e.getMessage());
        }
    }
}
