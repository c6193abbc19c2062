package com.cydato.connect.runtime;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;
import com.cydato.connect.connector.Connector;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.kafka.KafkaProducerHealthCheck;
import com.cydato.connect.kafka.KafkaSinkConnector;
import com.cydato.connect.metrics.ConnectorMetrics;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background monitor that periodically checks the health of all registered connectors.
 *
 * <p>Each check cycle evaluates:
 * <ul>
 *   <li>Connector state (RUNNING, FAILED, STOPPED)</li>
 *   <li>Last record timestamp relative to a stall threshold</li>
 *   <li>Error count from connector metrics</li>
 *   <li>Kafka producer health (for {@link KafkaSinkConnector} instances)</li>
 * </ul>
 *
 * <p>Failed connectors can be restarted via a pluggable callback,
 * and health events are published on the configured event publisher.
 *
 * <p>The monitor implements {@link Runnable} so it can be run on a dedicated thread.
 */
public final class ConnectorHealthMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ConnectorHealthMonitor.class);

    private final ConnectorRegistry registry;
    private final Map<String, ConnectorMetrics> metricsMap;
    private final Duration checkInterval;
    private final Duration stallThreshold;
    private final EventPublisher eventPublisher;
    private final Consumer<String> restartCallback;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong generation = new AtomicLong();
    private final ConcurrentHashMap<String, HealthCheck> latestChecks = new ConcurrentHashMap<>();

    /**
     * Creates a new connector health monitor.
     *
     * @param registry         the connector registry to monitor
     * @param metricsMap       map of connector ID to metrics snapshot
     * @param checkInterval    how often to run health checks
     * @param stallThreshold   duration without new records before flagging a connector as stalled
     * @param eventPublisher   publisher for health event notifications; may be null
     * @param restartCallback  callback invoked with the connector ID when a failed connector should be restarted; may be null
     */
    public ConnectorHealthMonitor(
            ConnectorRegistry registry,
            Map<String, ConnectorMetrics> metricsMap,
            Duration checkInterval,
            Duration stallThreshold,
            EventPublisher eventPublisher,
            Consumer<String> restartCallback) {

        this.registry = Objects.requireNonNull(registry, "registry must not be null");
        this.metricsMap = Objects.requireNonNull(metricsMap, "metricsMap must not be null");
        this.checkInterval = Objects.requireNonNull(checkInterval, "checkInterval must not be null");
        this.stallThreshold = Objects.requireNonNull(stallThreshold, "stallThreshold must not be null");
        this.eventPublisher = eventPublisher;
        this.restartCallback = restartCallback;
    }

    /**
     * Runs the health check loop. This method blocks until {@link #stop()} is called
     * or the monitoring thread is interrupted.
     */
    @Override
    public void run() {
        // The compare-and-set lets only one thread run the loop. A second call returns without
        // touching the flag.
        if (!running.compareAndSet(false, true)) {
            log.warn("Health monitor is already running");
            return;
        }
        final long generationAtStart = generation.get();

        log.info("Health monitor started (interval={}, stallThreshold={})", checkInterval, stallThreshold);
        try {
            // stop() is only seen here, so the monitor can take up to one checkInterval to exit
            // after it is called.
            while (running.get() && generation.get() == generationAtStart
                    && !Thread.currentThread().isInterrupted()) {
                try {
                    performHealthChecks();
                    Thread.sleep(checkInterval.toMillis());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the code that owns this thread can still
                    // see it after the loop ends.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.error("Health monitor encountered error during check cycle", e);
                }
            }
        } finally {
            // The flag is cleared on every exit path unless a later run() already owns it, so
            // isRunning() is false once this loop has ended, whatever the reason.
            if (generation.compareAndSet(generationAtStart, generationAtStart + 1)) {
                running.set(false);
            }
            log.info("Health monitor stopped");
        }
    }

    /**
     * Executes a single round of health checks against all registered connectors.
     */
    private void performHealthChecks() {
        List<Connector> connectors = registry.getAll();
        if (connectors.isEmpty()) {
            return;
        }

        log.debug("Performing health checks on {} connectors", connectors.size());
        for (Connector connector : connectors) {
            // The try/catch is per connector, so one failing check does not stop the rest of the
            // cycle.
            try {
                HealthCheck check = checkConnector(connector);
                // Entries are only added or overwritten, never removed. A connector that leaves
                // the registry keeps its last result here.
                latestChecks.put(connector.connectorId(), check);

                if (!check.healthy()) {
                    handleUnhealthyConnector(connector, check);
                }
            } catch (Exception e) {
                log.error("Error checking health of connector {}", connector.connectorId(), e);
            }
        }
    }

    /**
     * Evaluates a single connector's health based on its current state, metrics,
     * and producer health.
     *
     * @param connector the connector to check
     * @return the health check result
     */
    private HealthCheck checkConnector(Connector connector) {
        String connectorId = connector.connectorId();
        ConnectorStatus status = connector.status();
        ConnectorMetrics connectorMetrics = metricsMap.get(connectorId);
        Instant now = Instant.now();

        // A failed connector is always unhealthy
        if (status.state() == ConnectorStatus.State.FAILED) {
            long errorCount = connectorMetrics != null ? connectorMetrics.errorCount() : 0;
            return new HealthCheck(connectorId, false, 0L, errorCount,
                    "Connector is in FAILED state: " + (status.message() != null ? status.message() : "unknown"),
                    now);
        }

        // STOPPED is reported as healthy with zero counts, so it never reaches
        // handleUnhealthyConnector.
        if (status.state() == ConnectorStatus.State.STOPPED) {
            // Stopped connectors are not expected to be active
            return new HealthCheck(connectorId, true, 0L, 0L,
                    "Connector is stopped", now);
        }

        // Kafka sink connectors: producer health
        if (status.state() == ConnectorStatus.State.RUNNING && connector instanceof KafkaSinkConnector kafkaSink) {
            KafkaProducerHealthCheck.HealthStatus producerHealth = kafkaSink.healthStatus();
            if (!producerHealth.healthy()) {
                long errorCount = connectorMetrics != null ? connectorMetrics.errorCount() : 0;
                return new HealthCheck(connectorId, false, 0L, errorCount,
                        "Kafka producer unhealthy: " + producerHealth.message(),
                        now);
            }
        }

        // A RUNNING connector with no metrics entry skips both stall and error data and falls
        // through to the final healthy result.
        if (status.state() == ConnectorStatus.State.RUNNING && connectorMetrics != null) {
            long lastRecordMs = connectorMetrics.lastRecordTimestampMillis();
            long errorCount = connectorMetrics.errorCount();

            // Last record timestamp relative to stall threshold
            if (lastRecordMs > 0) {
                Duration sinceLastRecord = Duration.between(
                        Instant.ofEpochMilli(lastRecordMs), now);
                // The comparison is strict. With a 5-minute threshold, a record exactly 5 minutes
                // old is still healthy, and one 5 minutes and 1 ms old is stalled.
                if (sinceLastRecord.compareTo(stallThreshold) > 0) {
                    return new HealthCheck(connectorId, false, lastRecordMs, errorCount,
                            "Connector stalled: no records for %s (threshold=%s)"
                                    .formatted(sinceLastRecord, stallThreshold),
                            now);
                }
            }

            // All checks passed
            return new HealthCheck(connectorId, true, lastRecordMs, errorCount,
                    "Connector is healthy", now);
        }

        // Any state other than FAILED, STOPPED or RUNNING is counted as healthy.
        return new HealthCheck(connectorId, true, 0L, 0L,
                "Connector state: " + status.state(), now);
    }

    /**
     * Handles an unhealthy connector by publishing a health event and, for failed
     * connectors, triggering a restart via the callback.
     *
     * @param connector the unhealthy connector
     * @param check     the failed health check
     */
    private void handleUnhealthyConnector(Connector connector, HealthCheck check) {
        String connectorId = connector.connectorId();
        log.warn("Connector {} is unhealthy: {}", connectorId, check.message());

        // Publish health event
        publishHealthEvent(check);

        // Request a restart for failed connectors via the callback
        ConnectorStatus status = connector.status();
        if (restartCallback != null && status.state() == ConnectorStatus.State.FAILED) {
            log.info("Triggering restart for failed connector {}", connectorId);
            try {
                restartCallback.accept(connectorId);
            } catch (Exception e) {
                log.error("Failed to trigger restart for connector {}", connectorId, e);
            }
        }
    }

    /**
     * Publishes a health check result to the event publisher.
     *
     * @param check the health check result
     */
    private void publishHealthEvent(HealthCheck check) {
        if (eventPublisher == null) {
            return;
        }
        try {
            // The JSON is built by hand. Only connectorId and message are escaped. checkedAt is an
            // Instant, which prints in ISO-8601 form with no quote characters.
            String payload = """
                    {"connectorId":"%s","healthy":%s,"lastRecordTimestamp":%d,"errorCount":%d,"message":"%s","checkedAt":"%s"}"""
                    .formatted(jsonEscape(check.connectorId()), check.healthy(), check.lastRecordTimestamp(),
                            check.errorCount(), jsonEscape(check.message()), check.checkedAt());

            StreamEvent event = StreamEvent.builder()
                    .topic("streamflow.connect.health")
                    .type("connect.health.check")
                    .key(check.connectorId())
                    .payload(payload.getBytes(StandardCharsets.UTF_8))
                    .header("connector.id", check.connectorId())
                    .header("healthy", String.valueOf(check.healthy()))
                    .build();

            // Publishing is asynchronous. A failed send is only logged at warn and never retried.
            eventPublisher.publish(event).whenComplete((metadata, error) -> {
                if (error != null) {
                    log.warn("Failed to publish health event for connector {}: {}",
                            check.connectorId(), error.getMessage());
                }
            });
        } catch (Exception e) {
            log.warn("Error creating health event for connector {}", check.connectorId(), e);
        }
    }

    /**
     * Escapes a value for use inside a JSON string literal.
     *
     * @param value the raw value
     * @return the escaped value
     */
    private static String jsonEscape(String value) {
        // Backslashes must be replaced first, otherwise the backslashes added for quotes and
        // control characters would be doubled again. For example, a"b becomes a\"b. The input must
        // not be null; HealthCheck guarantees this for both callers.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Requests the health monitor to stop.
     */
    public void stop() {
        generation.incrementAndGet();
        running.set(false);
    }

    /**
     * Returns whether the health monitor is currently running.
     *
     * @return true if running
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Returns the latest health check result for a specific connector.
     *
     * @param connectorId the connector ID
     * @return the most recent health check, or null if no check has been performed
     */
    public HealthCheck lastCheck(String connectorId) {
        return latestChecks.get(connectorId);
    }

    /**
     * Returns all latest health check results.
     *
     * @return unmodifiable map of connector ID to health check result
     */
    public Map<String, HealthCheck> allChecks() {
        // This is a copy taken at call time, so later checks do not show up in the returned map.
        return Map.copyOf(latestChecks);
    }

    /**
     * The result of a health check for a single connector.
     *
     * @param connectorId         the connector identifier
     * @param healthy             whether the connector is healthy
     * @param lastRecordTimestamp  epoch millis of the last record (0 if unknown)
     * @param errorCount          cumulative error count from metrics
     * @param message             human-readable description of the health check result
     * @param checkedAt           timestamp of this check
     */
    public record HealthCheck(
            String connectorId,
            boolean healthy,
            long lastRecordTimestamp,
            long errorCount,
            String message,
            Instant checkedAt
    ) {
        public HealthCheck {
            // These checks keep jsonEscape and the payload formatting free of null values.
            Objects.requireNonNull(connectorId, "connectorId must not be null");
            Objects.requireNonNull(message, "message must not be null");
            Objects.requireNonNull(checkedAt, "checkedAt must not be null");
        }
    }
}
