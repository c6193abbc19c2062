package com.cydato.connect.elasticsearch;

import java.io.IOException;
import java.util.Map;

/**
 * Minimal I/O contract for sending NDJSON bulk bodies to an Elasticsearch cluster.
 */
public interface ElasticsearchClientAdapter extends AutoCloseable {

    /**
     * POST {@code ndjson} to {@code {url}/_bulk} and return the HTTP status, body and headers.
     * The caller interprets the status code and the per-item results.
     */
    BulkResponse bulk(byte[] ndjson) throws IOException, InterruptedException;

    /** Release any held I/O resources. */
    @Override
    void close();

    /**
     * Decoded response.
     *
     * @param statusCode 2xx / 4xx / 5xx
     * @param body       response body bytes (may be empty)
     * @param headers    response headers (lower-cased keys)
     */
    record BulkResponse(int statusCode, byte[] body, Map<String, String> headers) {

        public BulkResponse {
            headers = headers == null ? Map.of() : Map.copyOf(headers);
            body = body == null ? new byte[0] : body;
        }

        /**
         * The {@code Retry-After} header in milliseconds from its integer-seconds form; -1 when
         * absent, blank or negative, 1000 when it is not a number.
         */
        public long retryAfterMillis() {
            String raw = headers.get("retry-after");
            if (raw == null || raw.isBlank()) return -1L;
            try {
                long seconds = Long.parseLong(raw.trim());
                return seconds < 0 ? -1L : seconds * 1000L;
            } catch (NumberFormatException ignored) {
                return 1000L;
            }
        }

        /** True for HTTP 2xx. */
        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }

        /** True for HTTP 408, 429 and 5xx. */
        public boolean isRetryable() {
            return statusCode == 408 || statusCode == 429 || statusCode >= 500;
        }
    }
}
