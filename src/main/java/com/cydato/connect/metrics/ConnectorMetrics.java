package com.cydato.connect.metrics;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Per-connector metrics tracker that records throughput, errors, latency, and timing
 * information for individual connector instances.
 *
 * <p>This class maintains a set of atomic counters that are safe for concurrent
 * access from multiple threads. All counter increments are lock-free and suitable
 * for hot-path invocation.</p>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * ConnectorMetrics metrics = new ConnectorMetrics("my-source-connector");
 * metrics.recordProduced(100, 5000, 250_000); // 100 records, 5000 bytes, 250 microseconds
 * metrics.recordErrors(1);
 * MetricsSnapshot snapshot = metrics.snapshot();
 * }</pre>
 */
public final class ConnectorMetrics {

    private final String connectorId;
    private final LongAdder recordsProduced = new LongAdder();
    private final LongAdder recordsConsumed = new LongAdder();
    private final LongAdder bytesProduced = new LongAdder();
    private final LongAdder bytesConsumed = new LongAdder();
    private final LongAdder errors = new LongAdder();
    /**
     * Epoch millis. 0 means no produce or consume activity since creation or the last reset.
     */
    private final AtomicLong lastRecordTimestamp = new AtomicLong(0L);
    private final LongAdder totalLatencyNanos = new LongAdder();
    private final LongAdder latencySampleCount = new LongAdder();
    private final long createdAtMillis;

    /**
     * Creates a new metrics tracker for the specified connector.
     *
     * @param connectorId the unique identifier of the connector instance
     */
    public ConnectorMetrics(String connectorId) {
        this.connectorId = Objects.requireNonNull(connectorId, "connectorId must not be null");
        // Wall-clock time, reported as createdAt in every snapshot.
        this.createdAtMillis = System.currentTimeMillis();
    }

    /**
     * Returns the connector identifier associated with this metrics instance.
     *
     * @return the connector ID
     */
    public String connectorId() {
        return connectorId;
    }

    /**
     * Records that records have been produced (emitted) by a source connector.
     *
     * @param count the number of records produced
     * @param bytes the approximate serialized size in bytes
     * @param latencyNanos the time taken to produce this batch in nanoseconds
     */
    public void recordProduced(long count, long bytes, long latencyNanos) {
        recordsProduced.add(count);
        bytesProduced.add(bytes);
        totalLatencyNanos.add(latencyNanos);
        // Samples grow by record count, not by one per call. A call with count 0 adds its latency
        // to the total without adding a sample.
        latencySampleCount.add(count);
        updateLastRecordTimestamp();
    }

    /**
     * Records that records have been consumed (written) by a sink connector.
     *
     * @param count the number of records consumed
     * @param bytes the approximate serialized size in bytes
     * @param latencyNanos the time taken to consume this batch in nanoseconds
     */
    public void recordConsumed(long count, long bytes, long latencyNanos) {
        recordsConsumed.add(count);
        bytesConsumed.add(bytes);
        totalLatencyNanos.add(latencyNanos);
        latencySampleCount.add(count);
        updateLastRecordTimestamp();
    }

    /**
     * Records that errors have occurred.
     *
     * @param count the number of errors to record
     */
    public void recordErrors(long count) {
        errors.add(count);
    }

    /**
     * Returns the epoch milliseconds of the last recorded data activity.
     *
     * @return the last-record timestamp, or 0 if no records have been processed
     */
    public long lastRecordTimestampMillis() {
        return lastRecordTimestamp.get();
    }

    /**
     * Returns the total number of recorded errors.
     *
     * @return the cumulative error count
     */
    public long errorCount() {
        return errors.sum();
    }

    /**
     * Creates an immutable snapshot of the current metric values.
     *
     * @return a {@link MetricsSnapshot} capturing all current counters and derived statistics
     */
    public MetricsSnapshot snapshot() {
        // Each counter is summed on its own. Under concurrent updates a snapshot is not a single
        // consistent cut across all fields.
        long samples = latencySampleCount.sum();
        // Average is per record, not per batch: total latency divided by total record count. For
        // example, recordProduced(100, 5000, 250_000) gives 250_000 / 100 = 2_500 ns. Integer
        // division truncates. With no samples the average is 0 rather than a division by zero.
        long avgLatencyNs = samples > 0 ? totalLatencyNanos.sum() / samples : 0L;

        return new MetricsSnapshot(
                connectorId,
                recordsProduced.sum(),
                recordsConsumed.sum(),
                bytesProduced.sum(),
                bytesConsumed.sum(),
                errors.sum(),
                lastRecordTimestamp.get(),
                avgLatencyNs,
                Instant.ofEpochMilli(createdAtMillis),
                Instant.now()
        );
    }

    /**
     * Resets all counters to zero.
     */
    public void reset() {
        // Each counter is cleared separately. A record call running at the same time may land
        // partly before and partly after the reset.
        recordsProduced.reset();
        recordsConsumed.reset();
        bytesProduced.reset();
        bytesConsumed.reset();
        errors.reset();
        totalLatencyNanos.reset();
        latencySampleCount.reset();
        // createdAtMillis is left untouched, so snapshots taken after a reset still report the
        // construction time as createdAt.
        lastRecordTimestamp.set(0L);
    }

    private void updateLastRecordTimestamp() {
        long now = System.currentTimeMillis();
        // Taking the max keeps the timestamp from moving earlier when concurrent callers finish
        // out of order or the wall clock steps back.
        lastRecordTimestamp.updateAndGet(prev -> Math.max(prev, now));
    }

    /**
     * Immutable point-in-time snapshot of connector metrics.
     *
     * @param connectorId the connector identifier
     * @param recordsProduced total records emitted by the connector
     * @param recordsConsumed total records written to external system
     * @param bytesProduced total approximate serialized bytes emitted
     * @param bytesConsumed total approximate serialized bytes written
     * @param errors total error count
     * @param lastRecordTimestamp epoch millis of last record activity
     * @param avgLatencyNanos average processing latency in nanoseconds
     * @param createdAt when the metrics tracker was created
     * @param snapshotAt when this snapshot was taken
     */
    public record MetricsSnapshot(
            String connectorId,
            long recordsProduced,
            long recordsConsumed,
            long bytesProduced,
            long bytesConsumed,
            long errors,
            long lastRecordTimestamp,
            long avgLatencyNanos,
            Instant createdAt,
            Instant snapshotAt
    ) {

        /**
         * Returns the total number of records across both directions.
         *
         * @return recordsProduced + recordsConsumed
         */
        public long totalRecords() {
            // Plain long addition with no overflow check.
            return recordsProduced + recordsConsumed;
        }

        /**
         * Returns the total bytes across both directions.
         *
         * @return bytesProduced + bytesConsumed
         */
        public long totalBytes() {
            return bytesProduced + bytesConsumed;
        }
    }
}
