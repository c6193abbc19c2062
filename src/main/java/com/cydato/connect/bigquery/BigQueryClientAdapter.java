package com.cydato.connect.bigquery;

import java.io.IOException;
import java.util.Map;

/**
 * Minimal I/O contract for sending {@code tabledata.insertAll} request bodies to BigQuery.
 */
public interface BigQueryClientAdapter extends AutoCloseable {

    /**
     * POST {@code payload} to the table's insertAll URL and return the HTTP status, body and
     * headers. The caller interprets the status code and the per-row {@code insertErrors}.
     */
    InsertResponse insertAll(byte[] payload) throws IOException, InterruptedException;

    /** Whether the underlying client is still usable. */
    boolean isOpen();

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
    record InsertResponse(int statusCode, byte[] body, Map<String, String> headers) {

        public InsertResponse {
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

        /** True for HTTP 401: the access token was refused. */
        public boolean isAuthFailure() {
            return statusCode == 401;
        }

        /** True for HTTP 408, 429 and 5xx. */
        public boolean isRetryable() {
            return statusCode == 408 || statusCode == 429 || statusCode >= 500;
        }
    }
}
