/*
 * Defines the small request/response contract the HTTP connectors send through, so a test can hand
 * in its own client. Requests and responses are records whose null headers become an empty map. A
 * transport failure is an unchecked exception, kept apart from any HTTP status, which always
 * counts as a response.
 */
package com.cydato.connect.http;

import java.util.Map;

/**
 * Minimal HTTP client used by the HTTP connectors (and the vendor sinks built on them), so that a
 * connector can be given another client in tests. {@link JdkHttpClientAdapter} is the default.
 */
public interface HttpClientAdapter extends AutoCloseable {

    /**
     * Sends one request and returns the whole response; any status code is a response.
     *
     * @throws HttpClientException on a transport failure (connect, timeout, I/O)
     */
    HttpClientResponse send(HttpClientRequest request) throws HttpClientException, InterruptedException;

    /** Connect timeout, also the per-request fallback when a request gives none. */
    long connectTimeoutMs();

    /**
     * Redeclared without throws Exception so callers can close the client without catching a
     * checked exception.
     */
    @Override
    void close();

    /**
     * One outbound request. {@code body} may be null (no body); {@code timeoutMs <= 0} takes the
     * adapter's default.
     */
    record HttpClientRequest(String url, String method, Map<String, String> headers, byte[] body, long timeoutMs) {
        public HttpClientRequest {
            // Replaces null with an empty immutable map, so code reading the headers never needs a
            // null check.
            headers = headers != null ? headers : Map.of();
        }
    }

    /** One response; header names keep the case the client gave them. */
    record HttpClientResponse(int statusCode, Map<String, String> headers, byte[] body) {
        public HttpClientResponse {
            headers = headers != null ? headers : Map.of();
        }

        /** The header's value, the name matched ignoring case, or null. */
        public String header(String name) {
            // Linear scan that compares names ignoring case; entries with a null name are skipped,
            // and the first match in the map's iteration order wins.
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** A transport failure: no HTTP response was received. */
    class HttpClientException extends RuntimeException {
        public HttpClientException(String message) {
            super(message);
        }

        public HttpClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
