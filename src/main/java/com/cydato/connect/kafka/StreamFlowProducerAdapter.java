package com.cydato.connect.kafka;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link KafkaProducerAdapter} implementation that publishes directly to
 * the StreamFlow event mesh via {@link EventPublisher}, bypassing Apache Kafka.
 * <p>
 * The adapter translates Kafka-style records into {@link StreamEvent}s and
 * hands them to the event publisher.
 *
 * <h3>Thread Safety:</h3>
 * <p>Counters and the closed flag are atomics; the underlying
 * {@link EventPublisher} is expected to be thread-safe.</p>
 *
 * @see EventPublisher
 */
public class StreamFlowProducerAdapter implements KafkaProducerAdapter {

    private static final Logger LOG =
            LoggerFactory.getLogger(StreamFlowProducerAdapter.class);

    private final EventPublisher eventPublisher;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicLong totalSent = new AtomicLong(0);
    private final AtomicLong totalFailed = new AtomicLong(0);
    private final AtomicLong totalBytes = new AtomicLong(0);

    /**
     * Creates a new adapter that forwards records to the given
     * {@link EventPublisher}.
     *
     * @param eventPublisher native event publisher; must not be {@code null}
     * @throws NullPointerException if {@code eventPublisher} is {@code null}
     */
    public StreamFlowProducerAdapter(EventPublisher eventPublisher) {
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher");
    }

    // ── KafkaProducerAdapter ─────────────────────────────────────

    @Override
    public CompletableFuture<ProduceResult> send(
            String topic, String key, byte[] value, Map<String, String> headers) {

        // Fails fast without touching the publisher. Sends already in flight still complete and
        // still update the counters.
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Producer is closed"));
        }

        // A null value is sent as an empty payload. The event timestamp is the send time, not a
        // record timestamp.
        StreamEvent.Builder builder = StreamEvent.builder()
                .topic(topic)
                .type("kafka.produce")
                .key(key)
                .payloadDirect(value != null ? value : new byte[0])
                .timestampEpochMillis(System.currentTimeMillis());

        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                builder.header(h.getKey(), h.getValue());
            }
        }

        StreamEvent event = builder.build();

        // Counters change only when the publish future completes, so they lag behind send calls.
        return eventPublisher.publish(event).thenApply(meta -> {
            totalSent.incrementAndGet();
            // Null values add 0 bytes, even though an empty payload was published.
            if (value != null) totalBytes.addAndGet(value.length);

            LOG.debug("Produced to StreamFlow {}/{} at offset {}",
                    meta.topic(), meta.partition(), meta.offset());

            // The timestamp here is the acknowledgement time, which is later than the event
            // timestamp set above.
            return new ProduceResult(
                    meta.topic(),
                    meta.partition(),
                    meta.offset(),
                    System.currentTimeMillis()
            );
        }).exceptionally(ex -> {
            totalFailed.incrementAndGet();
            LOG.warn("Failed to produce to StreamFlow topic {}: {}", topic, ex.getMessage());
            // Rethrowing keeps the returned future exceptional after the failure has been counted
            // and logged.
            throw ex instanceof RuntimeException re ? re : new RuntimeException(ex);
        });
    }

    @Override
    public void flush() {
        // No-op: this adapter buffers nothing.
    }

    @Override
    public void close() {
        // compareAndSet ensures only the first close logs the totals. Later calls return at once.
        if (!closed.compareAndSet(false, true)) return;
        LOG.info("Closing StreamFlowProducerAdapter (sent={}, failed={}, bytes={})",
                totalSent.get(), totalFailed.get(), totalBytes.get());
    }

    // ── Observability ────────────────────────────────────────────

    /** Total successfully produced records. */
    public long totalSent() { return totalSent.get(); }

    /** Total failed produce attempts. */
    public long totalFailed() { return totalFailed.get(); }

    /** Total payload bytes produced. */
    public long totalBytes() { return totalBytes.get(); }
}
