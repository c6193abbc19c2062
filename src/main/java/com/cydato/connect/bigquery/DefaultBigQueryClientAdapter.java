package com.cydato.connect.bigquery;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link BigQueryClientAdapter} backed by the JDK
 * {@link java.net.http.HttpClient}. Owns the outbound HTTP client and the
 * {@link BigQueryAuth} state for the lifetime of the adapter.
 *
 * <p>Each {@link #insertAll(byte[])} call sends a single POST to the
 * configured insertAll URL with a bearer access token.</p>
 *
 * <p>Error-handling: non-2xx is returned as an
 * {@link BigQueryClientAdapter.InsertResponse} (no exception thrown); the
 * connector's retry loop classifies retryability. An auth failure calls
 * {@link BigQueryAuth#invalidate()} so the next {@code getAccessToken} call
 * obtains a fresh token.</p>
 */
final class DefaultBigQueryClientAdapter implements BigQueryClientAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultBigQueryClientAdapter.class);

    private final BigQueryConnectorConfig config;
    private final HttpClient httpClient;
    private final BigQueryAuth auth;
    private final URI insertAllUri;
    private final AtomicBoolean open = new AtomicBoolean(true);

    DefaultBigQueryClientAdapter(final BigQueryConnectorConfig config) {
        this.config = config;
        this.insertAllUri = URI.create(config.insertAllUrl());
        // NORMAL follows redirects except from HTTPS to HTTP.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(config.connectTimeout())
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.auth = new BigQueryAuth(config, httpClient, Clock.systemUTC());
        LOG.debug("DefaultBigQueryClientAdapter initialised — table={}, endpoint={}",
                config.tableReference(), insertAllUri);
    }

    @Override
    public InsertResponse insertAll(final byte[] payload) throws IOException, InterruptedException {
        // After close() every call fails with IOException, which the connector's retry loop treats
        // like a network error.
        if (!open.get()) {
            throw new IOException("Adapter closed");
        }
        // The token is requested on every call, so after invalidate() the next call obtains a
        // fresh one.
        final String accessToken = auth.getAccessToken();
        final HttpRequest req = HttpRequest.newBuilder(insertAllUri)
                .timeout(config.requestTimeout())
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .POST(HttpRequest.BodyPublishers.ofByteArray(payload))
                .build();
        final HttpResponse<byte[]> resp =
                httpClient.send(req, HttpResponse.BodyHandlers.ofByteArray());

        // Header names are lower-cased and only the first value is kept, so Retry-After is stored
        // under retry-after.
        final TreeMap<String, String> headers = new TreeMap<>();
        resp.headers().map().forEach((k, v) -> {
            if (!v.isEmpty()) {
                headers.put(k.toLowerCase(Locale.ROOT), v.get(0));
            }
        });
        final InsertResponse out = new InsertResponse(resp.statusCode(), resp.body(), headers);
        if (out.isAuthFailure()) {
            // The cached token may no longer be valid — invalidate so the
            // next attempt fetches a fresh one.
            auth.invalidate();
        }
        return out;
    }

    @Override
    public boolean isOpen() {
        return open.get();
    }

    /** Visible-for-testing accessor for the auth state. */
    BigQueryAuth authForTest() {
        return auth;
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent. Auth is closed before the HTTP client it was built
        // with.
        if (open.compareAndSet(true, false)) {
            try {
                auth.close();
            } catch (final Exception ignored) {
                // ignore — close path is best-effort.
            }
            try {
                httpClient.close();
            } catch (final Exception ignored) {
                // ignore
            }
        }
    }
}
