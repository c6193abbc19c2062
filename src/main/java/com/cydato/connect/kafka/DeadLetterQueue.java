package com.cydato.connect.kafka;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Dead-letter queue for records that fail processing or production.
 * <p>
 * When a record cannot be successfully written to the downstream destination
 * after exhausting retries, it is routed to a DLQ topic for later inspection
 * and replay.
 */
public interface DeadLetterQueue extends AutoCloseable {

    /**
     * Sends a failed record to the dead-letter topic.
     *
     * @param originalTopic  the original source topic
     * @param key            the original record key
     * @param value          the original record value
     * @param headers        original headers
     * @param error          the exception that caused the failure
     * @return a future that completes when the DLQ write completes
     */
    CompletableFuture<Void> send(
            String originalTopic,
            String key,
            byte[] value,
            Map<String, String> headers,
            Throwable error
    );

    /**
     * @return the total number of records successfully routed to the DLQ
     */
    long totalDlqRecords();

    /**
     * Closes the DLQ.
     */
    @Override
    void close();
}
