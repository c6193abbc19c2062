package com.cydato.connect.kafka;

import java.time.Duration;
import java.time.Instant;

/**
 * Health check for Kafka producers.
 *
 * <p>Evaluates producer state, failure rate and staleness to determine
 * whether the producer is healthy.</p>
 */
public class KafkaProducerHealthCheck {

    /** Default failure rate threshold (50%) at or above which the producer is unhealthy. */
    private static final double DEFAULT_FAILURE_RATE_THRESHOLD = 0.5;
    /** Default staleness threshold. */
    private static final Duration DEFAULT_STALENESS_THRESHOLD = Duration.ofSeconds(60);

    /**
     * Health status of a Kafka producer.
     *
     * @param healthy   whether the producer is operating normally
     * @param message   human-readable status description
     * @param checkedAt timestamp of this health check
     */
    public record HealthStatus(boolean healthy, String message, Instant checkedAt) {}

    /**
     * Thresholds are not range-checked. A failure threshold above 1.0 can never trip, and 0.0
     * marks any producer that has sent or failed at least once as unhealthy.
     */
    private final double failureRateThreshold;
    private final Duration stalenessThreshold;

    /**
     * Creates a health check with default thresholds.
     */
    public KafkaProducerHealthCheck() {
        this(DEFAULT_FAILURE_RATE_THRESHOLD, DEFAULT_STALENESS_THRESHOLD);
    }

    /**
     * Creates a health check with custom thresholds.
     *
     * @param failureRateThreshold failure rate (0.0 to 1.0) at or above which the producer is unhealthy
     * @param stalenessThreshold   maximum time since last successful send
     */
    public KafkaProducerHealthCheck(double failureRateThreshold, Duration stalenessThreshold) {
        this.failureRateThreshold = failureRateThreshold;
        this.stalenessThreshold = stalenessThreshold;
    }

    /**
     * Evaluates the health of a {@link DefaultKafkaProducer}.
     *
     * <p>Checks three conditions in order:</p>
     * <ol>
     *   <li>Producer must not be closed</li>
     *   <li>Failure rate must be below the configured threshold</li>
     *   <li>Producer must not be stale (no successful send recently)</li>
     * </ol>
     *
     * @param producer the producer to check
     * @return health status
     */
    public HealthStatus check(DefaultKafkaProducer producer) {
        // The first failing condition decides the result: closed, then failure rate, then
        // staleness.
        Instant now = Instant.now();

        if (producer.isClosed()) {
            return new HealthStatus(false, "Producer is closed", now);
        }

        long sent = producer.totalSent();
        long failed = producer.totalFailed();
        long total = sent + failed;

        // Skipped when nothing has been sent or failed. For example, 3 failed and 1 sent gives
        // 75%, which is at or above the 0.5 default, so the producer is unhealthy.
        if (total > 0) {
            double failureRate = (double) failed / total;
            if (failureRate >= failureRateThreshold) {
                return new HealthStatus(false,
                        "High failure rate: %.1f%% (%d/%d)".formatted(failureRate * 100, failed, total),
                        now);
            }
        }

        long lastSuccess = producer.lastSuccessTime();
        // A value of 0 or less means no successful send has been recorded, so a producer that has
        // never succeeded is not reported as stale.
        if (lastSuccess > 0) {
            Duration sinceLastSuccess = Duration.between(Instant.ofEpochMilli(lastSuccess), now);
            // Strictly greater: exactly 60 seconds since the last success still counts as healthy
            // with the default.
            if (sinceLastSuccess.compareTo(stalenessThreshold) > 0) {
                return new HealthStatus(false,
                        "Producer stale: no successful send for %s".formatted(sinceLastSuccess), now);
            }
        }

        return new HealthStatus(true,
                "Producer is healthy (sent=%d, failed=%d)".formatted(sent, failed), now);
    }

    /**
     * Evaluates the health of any {@link KafkaProducerAdapter} by attempting a flush.
     *
     * <p>A {@link DefaultKafkaProducer} is delegated to
     * {@link #check(DefaultKafkaProducer)}. If the flush fails,
     * an unhealthy status is returned.</p>
     *
     * @param producer the producer to check
     * @return health status
     */
    public HealthStatus check(KafkaProducerAdapter producer) {
        if (producer == null) {
            return new HealthStatus(false, "Producer is null", Instant.now());
        }
        // Other adapters have no counters, so a flush serves as a liveness probe; it blocks for as
        // long as flush does.
        if (producer instanceof DefaultKafkaProducer dkp) {
            return check(dkp);
        }
        // Generic check: try to flush as a liveness probe
        try {
            producer.flush();
            return new HealthStatus(true, "Producer responded to flush", Instant.now());
        } catch (Exception e) {
            // If the exception has no message, the text ends in "null".
            return new HealthStatus(false, "Producer flush failed: " + e.getMessage(), Instant.now());
        }
    }
}
