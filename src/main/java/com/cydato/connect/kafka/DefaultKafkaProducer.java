package com.cydato.connect.kafka;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link KafkaProducerAdapter} with schema validation,
 * offset mapping, dead-letter queue routing, and retry logic.
 * <p>
 * Tracks delivery outcomes for metrics reporting.
 */
public class DefaultKafkaProducer implements KafkaProducerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultKafkaProducer.class);

    /**
     * Delegate interface for underlying Kafka producer operations.
     */
    public interface KafkaProducerDelegate {
        /**
         * Sends a record to the specified topic.
         *
         * @param topic   destination topic
         * @param key     record key (nullable)
         * @param value   record value (may be null for tombstones)
         * @param headers record headers
         * @return a future that completes when the record is acknowledged
         */
        CompletableFuture<ProduceResult> send(String topic, String key, byte[] value, Map<String, String> headers);

        /**
         * Flushes all buffered records.
         */
        void flush();

        /**
         * Closes the delegate producer.
         */
        void close();
    }

    private final OffsetMappingStrategy offsetMapping;
    private final KafkaProducerDelegate delegate;
    private final ProducerRetryPolicy retryPolicy;
    private final SchemaValidator schemaValidator;
    private final DeadLetterQueue deadLetterQueue;

    private final AtomicBoolean closed = new AtomicBoolean(false);

    // Metrics counters
    private final AtomicLong totalSent = new AtomicLong(0);
    private final AtomicLong totalFailed = new AtomicLong(0);
    private final AtomicLong totalBytes = new AtomicLong(0);
    private final AtomicLong totalRetries = new AtomicLong(0);
    private final AtomicLong lastSuccessTime = new AtomicLong(0);

    /**
     * Creates a new producer adapter.
     *
     * @param offsetMapping   strategy for tracking source-to-destination offsets (nullable)
     * @param delegate        underlying Kafka producer delegate
     * @param retryPolicy     retry configuration (nullable, defaults to no retries)
     * @param schemaValidator optional schema validator (nullable)
     * @param deadLetterQueue optional DLQ for failed records (nullable)
     */
    public DefaultKafkaProducer(OffsetMappingStrategy offsetMapping,
                                 KafkaProducerDelegate delegate,
                                 ProducerRetryPolicy retryPolicy,
                                 SchemaValidator schemaValidator,
                                 DeadLetterQueue deadLetterQueue) {
        this.offsetMapping = offsetMapping;
        this.delegate = Objects.requireNonNull(delegate);
        // A null policy becomes ProducerRetryPolicy.NONE, so sendWithRetry never sees null.
        this.retryPolicy = retryPolicy != null ? retryPolicy : ProducerRetryPolicy.NONE;
        this.schemaValidator = schemaValidator;
        this.deadLetterQueue = deadLetterQueue;
    }

    @Override
    public CompletableFuture<ProduceResult> send(String topic, String key, byte[] value,
                                                  Map<String, String> headers) {
        // Returns a failed future instead of throwing, so callers see every error through the
        // future.
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Producer is closed"));
        }

        // Schema validation (pre-send)
        if (schemaValidator != null) {
            try {
                // A null key is passed as null; other keys are passed as UTF-8 bytes. A validation
                // failure counts in totalFailed but is never retried or sent to the DLQ.
                schemaValidator.validate(
                        topic,
                        key != null ? key.getBytes(StandardCharsets.UTF_8) : null,
                        value
                );
            } catch (SchemaValidationException e) {
                totalFailed.incrementAndGet();
                return CompletableFuture.failedFuture(e);
            }
        }

        // Attempt send with retries
        return sendWithRetry(topic, key, value, headers, 0);
    }

    private CompletableFuture<ProduceResult> sendWithRetry(
            String topic, String key, byte[] value, Map<String, String> headers, int attempt) {

        // attempt is 0 for the first send. Each retry re-enters here with attempt + 1.
        var future = delegate.send(topic, key, value, headers);

        // Metrics and offset mapping are updated only after the delegate acknowledges.
        return future.thenApply(result -> {
            totalSent.incrementAndGet();
            lastSuccessTime.set(System.currentTimeMillis());

            if (value != null) {
                // Tombstones (null value) add no bytes.
                totalBytes.addAndGet(value.length);
            }

            // Record offset mapping from source record metadata embedded in headers
            if (offsetMapping != null && headers != null) {
                try {
                    recordOffsetMappingFromHeaders(headers, result);
                } catch (RuntimeException e) {
                    LOG.warn("Failed to record offset mapping for {}: {}", topic, e.getMessage());
                }
            }

            return result;
        }).exceptionallyCompose(error -> {
            // Unwrap CompletionException
            Throwable cause = error instanceof CompletionException ce
                    ? ce.getCause() : error;

            // maxRetries counts retries, not sends. With maxRetries 3, up to 4 sends happen
            // (attempts 0 to 3), and a failure at attempt 3 goes to the DLQ.
            if (attempt < retryPolicy.maxRetries() && isRetryable(cause)) {
                totalRetries.incrementAndGet();
                LOG.warn("Retryable failure on send to {} (attempt {}/{}): {}",
                        topic, attempt + 1, retryPolicy.maxRetries(), cause.getMessage());

                // Backoff delay (asynchronously via a delayed executor)
                long delayMs = retryPolicy.backoff().toMillis();
                // The delay is fixed for every retry. For example, 200 ms backoff with 3 retries
                // adds at most 600 ms of waiting, and no thread blocks while waiting.
                Executor delayed = CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS);
                // Composed into the chain, so the caller's future completes only with the final
                // outcome.
                return CompletableFuture.supplyAsync(() -> (ProduceResult) null, delayed)
                        .thenCompose(ignored -> sendWithRetry(topic, key, value, headers, attempt + 1));
            }

            // No more retries — route to DLQ
            totalFailed.incrementAndGet();
            LOG.warn("Failed to produce record to {}: {}", topic, cause.getMessage());

            if (deadLetterQueue != null) {
                // The DLQ result is not awaited. The caller's future fails with the cause whatever
                // the DLQ outcome is.
                deadLetterQueue.send(topic, key, value, headers, cause);
            }

            // Fails with the unwrapped cause, not the CompletionException.
            return CompletableFuture.failedFuture(cause);
        });
    }

    /**
     * Determines whether the given exception is transient and retryable.
     * <p>
     * Retryable: network errors, broker leader election, transient timeouts.
     * Non-retryable: schema/authorization/serialization errors.
     *
     * @param error the exception from the delegate
     * @return true if the send should be retried
     */
    private boolean isRetryable(Throwable error) {
        // Non-retryable categories
        if (error instanceof IllegalStateException) {
            // Any IllegalStateException is final, whatever raised it.
            return false; // producer closed
        }
        if (error instanceof SchemaValidationException) {
            return false; // schema error — won't fix by retrying
        }
        if (error instanceof ClassCastException) {
            return false; // programming error
        }

        // Check the message for specific non-retryable causes
        String msg = error.getMessage();
        if (msg != null) {
            // Substring match on the lowercased message. "serializ" covers serializer,
            // serialization and deserialization. Any exception whose message contains these words
            // is final, whatever its type.
            String lower = msg.toLowerCase();
            // Kafka serialization errors are not retryable
            if (lower.contains("serializ")) {
                return false;
            }
            // Auth/authz errors are not retryable
            if (lower.contains("authorization")) {
                return false;
            }
            if (lower.contains("authentication")) {
                return false;
            }
            // Invalid topic
            if (lower.contains("invalid topic")) {
                return false;
            }
        }

        // Default: assume retryable (network errors, leader not available, timeouts)
        return true;
    }

    @Override
    public void flush() {
        if (closed.get()) {
            return; // closed — silently ignored
        }
        delegate.flush();
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return; // already closed
        }
        LOG.info("Closing DefaultKafkaProducer (sent={}, failed={}, bytes={}, retries={})",
                totalSent.get(), totalFailed.get(), totalBytes.get(), totalRetries.get());

        try {
            // Flush before closing the delegate. Each step's failure is logged and the next step
            // still runs.
            delegate.flush();
        } catch (Exception e) {
            LOG.warn("Error flushing during close: {}", e.getMessage());
        }

        try {
            delegate.close();
        } catch (Exception e) {
            LOG.warn("Error closing delegate: {}", e.getMessage());
        }

        if (offsetMapping != null) {
            // Offset mappings are flushed last, after the delegate has been flushed and closed.
            offsetMapping.flush();
        }
    }

    /**
     * @return whether the producer is closed
     */
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * @return total successful sends
     */
    public long totalSent() {
        return totalSent.get();
    }

    /**
     * @return total failed sends
     */
    public long totalFailed() {
        return totalFailed.get();
    }

    /**
     * @return total bytes produced
     */
    public long totalBytes() {
        return totalBytes.get();
    }

    /**
     * @return total retry attempts
     */
    public long totalRetries() {
        return totalRetries.get();
    }

    /**
     * @return the timestamp of the last successful send, or 0
     */
    public long lastSuccessTime() {
        return lastSuccessTime.get();
    }

    /**
     * Extracts source metadata from record headers and records an offset
     * mapping from source (topic/partition/offset) to destination
     * (topic/partition/offset/timestamp).
     * <p>
     * Expects headers with keys {@code streamflow.topic},
     * {@code streamflow.partition}, and {@code streamflow.offset}
     * containing the source record coordinates.
     */
    private void recordOffsetMappingFromHeaders(Map<String, String> headers,
                                                 ProduceResult result) {
        String srcTopic = headers.get("streamflow.topic");
        String srcPartitionStr = headers.get("streamflow.partition");
        String srcOffsetStr = headers.get("streamflow.offset");

        // The mapping is recorded only when all three headers are present. Missing or unparseable
        // values skip it, and the send still succeeds.
        if (srcTopic != null && srcPartitionStr != null && srcOffsetStr != null) {
            try {
                int srcPartition = Integer.parseInt(srcPartitionStr);
                long srcOffset = Long.parseLong(srcOffsetStr);

                // Destination TP: taken from the producer result
                var sourceTP = new TopicPartition(srcTopic, Math.max(srcPartition, 0));
                // sourceTP above clamps a negative source partition to 0, so "-1" maps to
                // partition 0. destTP comes from the acknowledgement.
                var destTP = new TopicPartition(result.topic(), result.partition());

                offsetMapping.recordMapping(sourceTP, srcOffset, destTP, result.offset(), result.timestamp());
            } catch (NumberFormatException e) {
                // Logged at trace only; the produce result is returned unchanged.
                LOG.trace("Cannot parse source metadata for offset mapping: {}", e.getMessage());
            }
        }
    }
}
