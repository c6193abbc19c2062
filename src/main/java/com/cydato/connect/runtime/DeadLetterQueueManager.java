package com.cydato.connect.runtime;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;
import com.cydato.connect.sink.SinkRecord;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the dead letter queue for sink connector failures. Failed records
 * are routed to an internal DLQ topic named {@code __dlq.<connector-id>},
 * preserving the original record plus diagnostic headers (original topic,
 * partition and offset, error message, timestamp, retry count).
 *
 * <h3>DLQ Topic Convention</h3>
 * <pre>{@code
 * Connector "postgres-orders-sink" → DLQ topic "__dlq.postgres-orders-sink"
 * }</pre>
 *
 * <h3>Metrics</h3>
 * Tracks per-connector DLQ depth and total writes.
 */
public final class DeadLetterQueueManager {

    private static final Logger log = LoggerFactory.getLogger(DeadLetterQueueManager.class);
    private static final String DLQ_TOPIC_PREFIX = "__dlq.";

    private final EventPublisher eventPublisher;
    private final ConcurrentHashMap<String, AtomicLong> dlqDepth;
    private final ConcurrentHashMap<String, AtomicLong> dlqWritesTotal;

    /**
     * Creates a new DLQ manager backed by the given event publisher.
     *
     * @param eventPublisher the publisher used to write DLQ events to the event bus
     */
    public DeadLetterQueueManager(EventPublisher eventPublisher) {
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher must not be null");
        this.dlqDepth = new ConcurrentHashMap<>();
        this.dlqWritesTotal = new ConcurrentHashMap<>();
    }

    /**
     * Routes a failed sink record to the DLQ topic for the given connector.
     * The original record is wrapped in a {@link StreamEvent} with diagnostic
     * headers appended.
     *
     * @param connectorId  the connector that failed to process the record
     * @param record       the original sink record that could not be delivered
     * @param errorMessage human-readable description of the failure
     * @param retryCount   number of delivery attempts that were made
     */
    public void route(String connectorId, SinkRecord record, String errorMessage, int retryCount) {
        Objects.requireNonNull(connectorId, "connectorId must not be null");
        Objects.requireNonNull(record, "record must not be null");

        String dlqTopic = DLQ_TOPIC_PREFIX + connectorId;

        try {
            StreamEvent dlqEvent = StreamEvent.builder()
                    .topic(dlqTopic)
                    .type("connect.dlq")
                    .key(record.key())
                    .payload(record.value() != null ? record.value() : new byte[0])
                    .header("dlq.original.topic", record.topic())
                    .header("dlq.original.partition", String.valueOf(record.partition()))
                    .header("dlq.original.offset", String.valueOf(record.offset()))
                    .header("dlq.error.message", errorMessage != null ? errorMessage : "unknown")
                    .header("dlq.error.timestamp", Instant.now().toString())
                    .header("dlq.retry.count", String.valueOf(retryCount))
                    .header("dlq.connector.id", connectorId)
                    .build();

            // Counters change only after the publish completes successfully. A failed write is
            // logged and not counted. The callback may run on the publisher's thread, or on this
            // thread if the future is already complete.
            eventPublisher.publish(dlqEvent).whenComplete((metadata, error) -> {
                if (error != null) {
                    log.error("Failed to write to DLQ topic '{}' for connector '{}': {}",
                            dlqTopic, connectorId, error.getMessage(), error);
                } else {
                    log.debug("Routed failed record to DLQ '{}' (topic={}, partition={}, offset={})",
                            dlqTopic, record.topic(), record.partition(), record.offset());
                    // Both counters rise together and nothing in this class decrements depth, so
                    // depth always equals writesTotal.
                    incrementDepth(connectorId);
                    incrementWritesTotal(connectorId);
                }
            });

        } catch (Exception e) {
            log.error("Error routing record to DLQ for connector '{}': {}",
                    connectorId, e.getMessage(), e);
        }
    }

    /**
     * Routes a batch of failed sink records to the DLQ topic.
     *
     * @param connectorId  the connector that failed
     * @param records      the failed records
     * @param errorMessage the error description
     * @param retryCount   number of retry attempts
     */
    public void routeBatch(String connectorId, List<SinkRecord> records,
                            String errorMessage, int retryCount) {
        // Each record is routed on its own. A failure on one record does not stop the rest, but a
        // null list throws.
        for (SinkRecord record : records) {
            route(connectorId, record, errorMessage, retryCount);
        }
    }

    /**
     * Returns the DLQ topic name for a connector.
     *
     * @param connectorId the connector ID
     * @return the DLQ topic name
     */
    public static String dlqTopicFor(String connectorId) {
        // Uses the same prefix as route, so the returned name matches the topic route writes to.
        return DLQ_TOPIC_PREFIX + connectorId;
    }

    // ── Metrics ───────────────────────────────────────────────────────────────

    /**
     * Returns the DLQ depth for a connector, counted as the number of
     * successful DLQ writes.
     */
    public long dlqDepth(String connectorId) {
        // A connector with no successful DLQ write reads as 0.
        AtomicLong counter = dlqDepth.get(connectorId);
        return counter != null ? counter.get() : 0;
    }

    /**
     * Returns the total number of records written to the DLQ for a connector.
     */
    public long dlqWritesTotal(String connectorId) {
        AtomicLong counter = dlqWritesTotal.get(connectorId);
        return counter != null ? counter.get() : 0;
    }

    /**
     * Returns the total number of records written to all DLQs across
     * all connectors.
     */
    public long totalDlqWrites() {
        return dlqWritesTotal.values().stream()
                .mapToLong(AtomicLong::get)
                .sum();
    }

    /**
     * Returns a snapshot of DLQ depths for all connectors.
     */
    public Map<String, Long> allDlqDepths() {
        var result = new LinkedHashMap<String, Long>();
        dlqDepth.forEach((id, counter) -> result.put(id, counter.get()));
        // Map.copyOf returns an immutable map and does not keep the insertion order. Counters are
        // read one at a time, so the result is not an atomic snapshot across connectors.
        return Map.copyOf(result);
    }

    /**
     * Returns a snapshot of DLQ write totals for all connectors.
     */
    public Map<String, Long> allDlqWritesTotals() {
        var result = new LinkedHashMap<String, Long>();
        dlqWritesTotal.forEach((id, counter) -> result.put(id, counter.get()));
        return Map.copyOf(result);
    }

    // ── Private Helpers ───────────────────────────────────────────────────────

    private void incrementDepth(String connectorId) {
        // computeIfAbsent creates the counter atomically, so concurrent first writes for a
        // connector share one AtomicLong.
        dlqDepth.computeIfAbsent(connectorId, k -> new AtomicLong()).incrementAndGet();
    }

    private void incrementWritesTotal(String connectorId) {
        dlqWritesTotal.computeIfAbsent(connectorId, k -> new AtomicLong()).incrementAndGet();
    }
}
