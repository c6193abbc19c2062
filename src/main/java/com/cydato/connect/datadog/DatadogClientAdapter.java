package com.cydato.connect.datadog;

import java.io.IOException;
import java.util.Map;

/**
 * Minimal I/O contract for sending request bodies to a Datadog endpoint.
 */
public interface DatadogClientAdapter extends AutoCloseable {

    /**
     * POST {@code body} to the configured Datadog endpoint and return the
     * resulting HTTP status + response body + response headers.
     *
     * <p>The caller interprets the status code. Network-level failures
     * (IOException, InterruptedException) may propagate.
     *
     * @param body the request body bytes (gzipped if
     *             {@link DatadogConnectorConfig#gzipEnabled()} is true)
     * @return the response status, body, and headers
     * @throws IOException          on transport-level failures
     * @throws InterruptedException if the call is interrupted
     */
    IntakeResponse send(byte[] body) throws IOException, InterruptedException;

    /**
     * Whether the underlying client is still usable.
     */
    boolean isOpen();

    /**
     * Release any held I/O resources.
     */
    @Override
    void close();

    /**
     * Decoded response.
     *
     * @param statusCode 2xx / 4xx / 5xx
     * @param body       response body bytes (may be empty)
     * @param headers    response headers (lower-cased keys)
     */
    record IntakeResponse(int statusCode, byte[] body, Map<String, String> headers) {

        public IntakeResponse {
            // Map.copyOf makes the headers immutable and throws NullPointerException on a null key
            // or value. A null map becomes empty and a null body becomes a zero-length array, so
            // neither accessor returns null.
            headers = headers == null ? Map.of() : Map.copyOf(headers);
            body = body == null ? new byte[0] : body;
        }

        /**
         * Returns the {@code Retry-After} header parsed as milliseconds from
         * its integer-seconds form. Returns {@code -1} when the header is
         * absent, blank or negative, and {@code 1000} when it is not a
         * number.
         */
        public long retryAfterMillis() {
            // The lookup is case-sensitive, so headers must be supplied with lower-cased names or
            // the header reads as absent.
            String raw = headers.get("retry-after");
            if (raw == null || raw.isBlank()) return -1L;
            String trimmed = raw.trim();
            // Integer-seconds form
            try {
                long seconds = Long.parseLong(trimmed);
                if (seconds < 0) return -1L;
                // Whitespace is trimmed first, so " 5 " gives 5000 and "0" gives 0.
                return seconds * 1000L;
            } catch (NumberFormatException ignored) {
                // Non-numeric values (e.g. the HTTP-date form) are not parsed.
            }
            // Fall back to a 1-second delay.
            return 1000L;
        }

        /** True for HTTP 2xx. */
        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }

        /** True for HTTP 408, 429 and 5xx. */
        public boolean isRetryable() {
            // Any other 4xx, and any 1xx or 3xx, counts as neither success nor retryable.
            return statusCode == 408 || statusCode == 429 || statusCode >= 500;
        }
    }
}
