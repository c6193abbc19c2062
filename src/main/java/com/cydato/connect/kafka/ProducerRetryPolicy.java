package com.cydato.connect.kafka;

import java.time.Duration;

/**
 * Retry policy for failed producer operations.
 *
 * @param maxRetries maximum retry attempts (0 = no retry)
 * @param backoff    initial backoff duration
 */
public record ProducerRetryPolicy(
        int maxRetries,
        Duration backoff
) {

    /** No retry — fail immediately. */
    public static final ProducerRetryPolicy NONE =
            new ProducerRetryPolicy(0, Duration.ZERO);

    /**
     * Creates a retry policy with validation.
     *
     * @param maxRetries maximum retries (>= 0)
     * @param backoff    initial backoff duration (must not be null)
     */
    public ProducerRetryPolicy {
        // A value of 0 means a single attempt with no retries.
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must be >= 0");
        }
        if (backoff == null) {
            // Thrown explicitly, so ZERO must be used for "no backoff" rather than null.
            throw new NullPointerException("backoff must not be null");
        }
    }

    /**
     * Creates a retry policy from connector config values.
     *
     * @param config the connector configuration
     * @return a retry policy
     */
    public static ProducerRetryPolicy fromConfig(KafkaConnectorConfig config) {
        // Throws IllegalArgumentException if the config holds a negative maxRetries.
        return new ProducerRetryPolicy(config.maxRetries(), config.retryBackoff());
    }
}
