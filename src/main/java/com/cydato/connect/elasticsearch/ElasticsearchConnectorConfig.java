/*
 * Reads the Elasticsearch sink settings from a ConnectorConfig into an immutable object and
 * rejects inconsistent ones. The only way in is from, which passes a non-null config to the
 * private constructor. The constructor reads every key with its default and normalizes the URL and
 * the auth mode. validate then checks the finished fields, so a bad setting fails while the object
 * is built, never later in an accessor. There are no setters, so the values stay fixed once built.
 */
package com.cydato.connect.elasticsearch;

import com.cydato.connect.config.ConnectorConfig;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

/**
 * Configuration of the Elasticsearch sink, read via {@link #from(ConnectorConfig)}.
 *
 * <h3>Keys</h3>
 * <ul>
 *   <li>{@code elasticsearch.url} — cluster base URL, required (bulk goes to {@code {url}/_bulk}).</li>
 *   <li>{@code elasticsearch.index} — index template; {@code {topic}} and {@code {date}} (UTC,
 *       yyyy-MM-dd) are substituted (default {@code {topic}}).</li>
 *   <li>{@code elasticsearch.id.field} — document id: absent (Elasticsearch generates one),
 *       {@code $key}, {@code $offset} or a dot path into the JSON value.</li>
 *   <li>{@code elasticsearch.auth.mode} — {@code none} (default), {@code basic}
 *       ({@code elasticsearch.username} / {@code elasticsearch.password}) or {@code api_key}
 *       ({@code elasticsearch.api.key}, sent as {@code Authorization: ApiKey ...}).</li>
 *   <li>{@code elasticsearch.dlq.enabled} — send terminal item failures to the dead-letter queue
 *       (default false).</li>
 *   <li>{@code batch.size} (default 500), {@code max.retries} (default 5), {@code retry.backoff.ms}
 *       (default 500), {@code retry.backoff.max.ms} (default 30000), {@code timeout.seconds}
 *       (default 30), {@code connect.timeout.seconds} (default 10).</li>
 * </ul>
 */
public final class ElasticsearchConnectorConfig {

    /** How requests authenticate. */
    public enum AuthMode { NONE, BASIC, API_KEY }

    /**
     * Base URL with every trailing slash removed; never null or blank once construction succeeds.
     */
    private final String url;
    private final String indexTemplate;
    /**
     * Null when the key is absent, otherwise kept exactly as configured.
     */
    private final String idField;
    private final AuthMode authMode;
    private final String username;
    private final String password;
    private final String apiKey;
    private final boolean dlqEnabled;
    private final int batchSize;
    private final int maxRetries;
    private final Duration retryBackoff;
    private final Duration maxRetryBackoff;
    private final Duration requestTimeout;
    private final Duration connectTimeout;

    private ElasticsearchConnectorConfig(ConnectorConfig cfg) {
        String rawUrl = cfg.getString("elasticsearch.url", null);
        this.url = rawUrl == null ? null : rawUrl.replaceAll("/+$", "");
        this.indexTemplate = cfg.getString("elasticsearch.index", "{topic}");
        this.idField = cfg.getString("elasticsearch.id.field", null);
        // Trims, upper-cases with the root locale and turns hyphens into underscores, so api-key,
        // Api_Key and API_KEY all give API_KEY. A value that matches no constant makes valueOf
        // throw IllegalArgumentException before validate runs.
        this.authMode = AuthMode.valueOf(
                cfg.getString("elasticsearch.auth.mode", "none").trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        this.username = cfg.getString("elasticsearch.username", null);
        this.password = cfg.getString("elasticsearch.password", null);
        this.apiKey = cfg.getString("elasticsearch.api.key", null);
        this.dlqEnabled = cfg.getBoolean("elasticsearch.dlq.enabled", false);
        this.batchSize = cfg.getInt("batch.size", ConnectorConfig.DEFAULT_BATCH_SIZE);
        this.maxRetries = cfg.getInt("max.retries", ConnectorConfig.DEFAULT_MAX_RETRIES);
        // Backoffs are read in milliseconds and the two timeouts in seconds; the defaults give 500
        // ms, 30 s, 30 s and 10 s.
        this.retryBackoff = Duration.ofMillis(cfg.getLong("retry.backoff.ms", 500L));
        this.maxRetryBackoff = Duration.ofMillis(cfg.getLong("retry.backoff.max.ms", 30_000L));
        this.requestTimeout = Duration.ofSeconds(cfg.getLong("timeout.seconds", 30L));
        this.connectTimeout = Duration.ofSeconds(cfg.getLong("connect.timeout.seconds", 10L));
        // Must stay last: validate reads every field, so calling it earlier would see unset nulls
        // and zeros.
        validate();
    }

    public static ElasticsearchConnectorConfig from(ConnectorConfig cfg) {
        return new ElasticsearchConnectorConfig(Objects.requireNonNull(cfg, "cfg"));
    }

    /**
     * Checks run in order and the first failure throws, so only one problem is reported at a time.
     * Basic auth only needs a non-null username and password, so an empty password passes; an API
     * key must be non-blank. Zero retries is allowed. The backoff must be positive and its cap at
     * least as large, so a backoff of 500 with a cap of 200 fails, while 500 with 500 passes.
     */
    private void validate() {
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("elasticsearch.url is required");
        }
        if (indexTemplate == null || indexTemplate.isBlank()) {
            throw new IllegalArgumentException("elasticsearch.index must not be blank");
        }
        if (authMode == AuthMode.BASIC && (username == null || password == null)) {
            throw new IllegalArgumentException(
                    "elasticsearch.auth.mode basic needs elasticsearch.username and elasticsearch.password");
        }
        if (authMode == AuthMode.API_KEY && (apiKey == null || apiKey.isBlank())) {
            throw new IllegalArgumentException("elasticsearch.auth.mode api_key needs elasticsearch.api.key");
        }
        if (batchSize <= 0) {
            throw new IllegalArgumentException("batch.size must be > 0, got " + batchSize);
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException("max.retries must be >= 0, got " + maxRetries);
        }
        if (retryBackoff.isNegative() || retryBackoff.isZero()) {
            throw new IllegalArgumentException("retry.backoff.ms must be > 0");
        }
        if (maxRetryBackoff.compareTo(retryBackoff) < 0) {
            throw new IllegalArgumentException("retry.backoff.max.ms must be >= retry.backoff.ms");
        }
    }

    public String url() { return url; }
    public String indexTemplate() { return indexTemplate; }
    public String idField() { return idField; }
    public AuthMode authMode() { return authMode; }
    public String username() { return username; }
    public String password() { return password; }
    public String apiKey() { return apiKey; }
    public boolean dlqEnabled() { return dlqEnabled; }
    public int batchSize() { return batchSize; }
    public int maxRetries() { return maxRetries; }
    public Duration retryBackoff() { return retryBackoff; }
    public Duration maxRetryBackoff() { return maxRetryBackoff; }
    public Duration requestTimeout() { return requestTimeout; }
    public Duration connectTimeout() { return connectTimeout; }
}
