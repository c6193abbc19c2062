package com.cydato.connect.metrics;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenTelemetry metrics exporter for StreamFlow connector metrics.
 *
 * <p>This exporter registers per-connector OTLP metrics covering throughput,
 * error counts, average latency, backpressure utilization, dead letter
 * queue depth, and connector status. All instruments are scoped to a
 * {@link Meter} provided at construction time.</p>
 *
 * <p>Metric naming convention: {@code streamflow.connector.<metric_name>}</p>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * Meter meter = openTelemetry.getMeter("streamflow-connect");
 * ConnectorMetricsExporter exporter = new ConnectorMetricsExporter(meter);
 * exporter.register("my-connector", "source", connectorMetrics,
 *         () -> backpressureMonitor.utilization(),
 *         () -> dlq.size(),
 *         () -> lifecycleManager.getStatus());
 * }</pre>
 */
public final class ConnectorMetricsExporter {

    private static final Logger log = LoggerFactory.getLogger(ConnectorMetricsExporter.class);

    private static final AttributeKey<String> ATTR_CONNECTOR_ID = AttributeKey.stringKey("connector_id");
    private static final AttributeKey<String> ATTR_CONNECTOR_TYPE = AttributeKey.stringKey("connector_type");

    private final Meter meter;

    // OTLP counter instruments
    private final LongCounter recordsProducedCounter;
    private final LongCounter recordsConsumedCounter;
    private final LongCounter bytesProducedCounter;
    private final LongCounter bytesConsumedCounter;
    private final LongCounter errorsCounter;

    // Per-connector registrations read by the observable gauge callbacks
    private final Map<String, ConnectorRegistration> registrations = new ConcurrentHashMap<>();

    /**
     * Creates a new exporter backed by the given OpenTelemetry meter.
     *
     * @param meter the OTLP meter to use for instrument creation
     */
    public ConnectorMetricsExporter(Meter meter) {
        this.meter = Objects.requireNonNull(meter, "meter must not be null");

        // Initialize counter instruments
        this.recordsProducedCounter = meter.counterBuilder("streamflow.connector.records.produced")
                .setDescription("Total records produced by connector")
                .setUnit("{records}")
                .build();

        this.recordsConsumedCounter = meter.counterBuilder("streamflow.connector.records.consumed")
                .setDescription("Total records consumed by connector")
                .setUnit("{records}")
                .build();

        this.bytesProducedCounter = meter.counterBuilder("streamflow.connector.bytes.produced")
                .setDescription("Total bytes produced by connector")
                .setUnit("By")
                .build();

        this.bytesConsumedCounter = meter.counterBuilder("streamflow.connector.bytes.consumed")
                .setDescription("Total bytes consumed by connector")
                .setUnit("By")
                .build();

        this.errorsCounter = meter.counterBuilder("streamflow.connector.errors")
                .setDescription("Total errors encountered by connector")
                .setUnit("{errors}")
                .build();

        // Register observable gauge for latency
        meter.gaugeBuilder("streamflow.connector.latency.avg.ms")
                .setDescription("Average processing latency in milliseconds")
                .setUnit("ms")
                .buildWithCallback(measurement -> {
                    // The SDK runs these callbacks on each collection, and each callback iterates
                    // the live map. ConcurrentHashMap iteration does not throw when connectors
                    // register or unregister meanwhile, but it may or may not include them.
                    for (var reg : registrations.values()) {
                        // A full snapshot is built for every connector on every collection just to
                        // read the average.
                        ConnectorMetrics.MetricsSnapshot snap = reg.metrics.snapshot();
                        // Floating-point division keeps sub-millisecond values: 2_500 ns becomes
                        // 0.0025 ms.
                        double avgMs = snap.avgLatencyNanos() / 1_000_000.0;
                        measurement.record(avgMs, reg.attributes);
                    }
                });

        // Register observable gauge for backpressure utilization
        meter.gaugeBuilder("streamflow.connector.backpressure.utilization")
                .setDescription("Backpressure utilization percentage (0-100)")
                .setUnit("%")
                .buildWithCallback(measurement -> {
                    for (var reg : registrations.values()) {
                        // The supplier result is unboxed, so a supplier returning null throws
                        // NullPointerException inside the callback. The same holds for the DLQ
                        // depth and status gauges below.
                        measurement.record(reg.backpressureSupplier.get(), reg.attributes);
                    }
                });

        // Register observable gauge for DLQ depth
        meter.gaugeBuilder("streamflow.connector.dlq.depth")
                .ofLongs()
                .setDescription("Dead letter queue depth")
                .setUnit("{messages}")
                .buildWithCallback(measurement -> {
                    for (var reg : registrations.values()) {
                        measurement.record(reg.dlqDepthSupplier.get(), reg.attributes);
                    }
                });

        // Register observable gauge for connector status
        meter.gaugeBuilder("streamflow.connector.status")
                .ofLongs()
                .setDescription("Connector status: 1=running, 0=stopped, -1=failed")
                .buildWithCallback(measurement -> {
                    for (var reg : registrations.values()) {
                        // The Integer status is widened to long for this long-valued gauge.
                        measurement.record(reg.statusSupplier.get(), reg.attributes);
                    }
                });

        log.info("ConnectorMetricsExporter initialized with OTLP instruments");
    }

    /**
     * Registers a connector for OTLP metrics export.
     *
     * @param connectorId the unique connector instance identifier
     * @param connectorType the connector type label (e.g., "source", "sink")
     * @param metrics the {@link ConnectorMetrics} instance tracking the connector
     * @param backpressureSupplier supplier returning the current backpressure utilization (0-100)
     * @param dlqDepthSupplier supplier returning the current dead letter queue depth
     * @param statusSupplier supplier returning the connector status code
     */
    public void register(String connectorId, String connectorType,
                          ConnectorMetrics metrics,
                          Supplier<Double> backpressureSupplier,
                          Supplier<Long> dlqDepthSupplier,
                          Supplier<Integer> statusSupplier) {
        Objects.requireNonNull(connectorId, "connectorId");
        Objects.requireNonNull(connectorType, "connectorType");
        Objects.requireNonNull(metrics, "metrics");

        // These attributes are built once and shared by the counters and gauges, so every series
        // for a connector carries identical attributes.
        Attributes attrs = Attributes.of(
                ATTR_CONNECTOR_ID, connectorId,
                ATTR_CONNECTOR_TYPE, connectorType
        );

        // Missing suppliers default to constant zero. A connector without a status supplier
        // therefore reports 0, which the status gauge description labels stopped.
        var registration = new ConnectorRegistration(connectorId, connectorType, metrics,
                attrs, backpressureSupplier != null ? backpressureSupplier : () -> 0.0d,
                dlqDepthSupplier != null ? dlqDepthSupplier : () -> 0L,
                statusSupplier != null ? statusSupplier : () -> 0);

        // This replaces any registration with the same id. The new one starts with zero baselines,
        // so the next snapshot() exports the full cumulative totals of its metrics as one delta.
        registrations.put(connectorId, registration);
        log.info("Registered connector '{}' (type={}) for OTLP metrics export", connectorId, connectorType);
    }

    /**
     * Unregisters a connector so its metrics are no longer exported.
     *
     * @param connectorId the connector to unregister
     */
    public void unregister(String connectorId) {
        // An unknown id is a no-op apart from skipping the log line.
        var removed = registrations.remove(connectorId);
        if (removed != null) {
            log.info("Unregistered connector '{}' from OTLP metrics export", connectorId);
        }
    }

    /**
     * Snapshot all registered connector metrics and record changes to OTLP counters.
     *
     * <p>This method is meant to be called periodically to export pending counter
     * deltas. It tracks previous values internally so that only deltas are recorded.</p>
     */
    public void snapshot() {
        // The five counters only move when this is called. The gauges, by contrast, are read by
        // the SDK at collection time.
        for (var reg : registrations.values()) {
            ConnectorMetrics.MetricsSnapshot snap = reg.metrics.snapshot();

            // getAndSet moves the baseline to the current total whether or not the delta is
            // exported. For example, a baseline of 100 and a total of 150 adds 50.
            long producedDelta = snap.recordsProduced() - reg.lastRecordsProduced.getAndSet(snap.recordsProduced());
            long consumedDelta = snap.recordsConsumed() - reg.lastRecordsConsumed.getAndSet(snap.recordsConsumed());
            long bytesProdDelta = snap.bytesProduced() - reg.lastBytesProduced.getAndSet(snap.bytesProduced());
            long bytesConsDelta = snap.bytesConsumed() - reg.lastBytesConsumed.getAndSet(snap.bytesConsumed());
            long errorsDelta = snap.errors() - reg.lastErrors.getAndSet(snap.errors());

            // OpenTelemetry counters are monotonic and accept only non-negative increments, so
            // zero and negative deltas are skipped. After a drop, such as
            // ConnectorMetrics.reset(), counting resumes from the lower total. For example, 150
            // reset to 0 that then grows to 30 exports 30 on the next call.
            if (producedDelta > 0) {
                recordsProducedCounter.add(producedDelta, reg.attributes);
            }
            if (consumedDelta > 0) {
                recordsConsumedCounter.add(consumedDelta, reg.attributes);
            }
            if (bytesProdDelta > 0) {
                bytesProducedCounter.add(bytesProdDelta, reg.attributes);
            }
            if (bytesConsDelta > 0) {
                bytesConsumedCounter.add(bytesConsDelta, reg.attributes);
            }
            if (errorsDelta > 0) {
                errorsCounter.add(errorsDelta, reg.attributes);
            }
        }
    }

    /**
     * Returns the number of connectors currently registered for metrics export.
     *
     * @return the connector count
     */
    public int registeredCount() {
        return registrations.size();
    }

    /**
     * Checks whether a specific connector is registered.
     *
     * @param connectorId the connector identifier to check
     * @return {@code true} if registered; {@code false} otherwise
     */
    public boolean isRegistered(String connectorId) {
        return registrations.containsKey(connectorId);
    }

    /**
     * Internal registration holder tracking per-connector suppliers and delta state.
     */
    private static final class ConnectorRegistration {
        final String connectorId;
        final String connectorType;
        final ConnectorMetrics metrics;
        final Attributes attributes;
        final Supplier<Double> backpressureSupplier;
        final Supplier<Long> dlqDepthSupplier;
        final Supplier<Integer> statusSupplier;

        /**
         * Baselines start at 0, so the first snapshot() exports everything recorded before
         * registration.
         */
        final AtomicLong lastRecordsProduced = new AtomicLong(0);
        final AtomicLong lastRecordsConsumed = new AtomicLong(0);
        final AtomicLong lastBytesProduced = new AtomicLong(0);
        final AtomicLong lastBytesConsumed = new AtomicLong(0);
        final AtomicLong lastErrors = new AtomicLong(0);

        ConnectorRegistration(String connectorId, String connectorType,
                               ConnectorMetrics metrics, Attributes attributes,
                               Supplier<Double> backpressureSupplier,
                               Supplier<Long> dlqDepthSupplier,
                               Supplier<Integer> statusSupplier) {
            this.connectorId = connectorId;
            this.connectorType = connectorType;
            this.metrics = metrics;
            this.attributes = attributes;
            this.backpressureSupplier = backpressureSupplier;
            this.dlqDepthSupplier = dlqDepthSupplier;
            this.statusSupplier = statusSupplier;
        }
    }
}
