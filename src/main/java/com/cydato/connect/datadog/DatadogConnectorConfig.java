package com.cydato.connect.datadog;

import com.cydato.connect.config.ConnectorConfig;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Configuration object for the Datadog connector.
 *
 * <p>Accepts raw string-keyed config via {@link #from(ConnectorConfig)}.
 *
 * <h3>Required keys</h3>
 * <ul>
 *   <li>{@code datadog.api.key} — Datadog API key. May also be supplied via
 *       the {@code DD_API_KEY} environment variable; the env var is read
 *       AFTER the connector-config keyspace so an explicit
 *       {@code datadog.api.key} always wins.</li>
 * </ul>
 *
 * <h3>Optional keys</h3>
 * <ul>
 *   <li>{@code datadog.site} — DD site host (default {@code datadoghq.com}).
 *       Common values: {@code datadoghq.com}, {@code datadoghq.eu},
 *       {@code us3.datadoghq.com}, {@code us5.datadoghq.com},
 *       {@code ap1.datadoghq.com}.</li>
 *   <li>{@code datadog.endpoint} — one of {@code METRICS}, {@code LOGS},
 *       {@code EVENTS}; when absent, {@code datadog.mode} is used
 *       (default {@code LOGS}).</li>
 *   <li>{@code datadog.hostname} — hostname value (default
 *       {@code streamflow}).</li>
 *   <li>{@code datadog.service} — service value (default
 *       {@code streamflow-connect}).</li>
 *   <li>{@code datadog.tags} — default tags (default empty).</li>
 *   <li>{@code datadog.app.key} — Datadog application key; falls back to
 *       the {@code DD_APP_KEY} environment variable.</li>
 *   <li>{@code batch.size} — records per HTTP POST (default the smaller of
 *       500 and the endpoint limit; may not exceed the endpoint limit).</li>
 *   <li>{@code max.retries} — retry attempts for retriable failures
 *       (default 5).</li>
 *   <li>{@code retry.backoff.ms} — base exponential backoff
 *       (default 500).</li>
 *   <li>{@code retry.backoff.max.ms} — backoff cap (default 30000).</li>
 *   <li>{@code retry.after.cap.ms} — maximum honored {@code Retry-After}
 *       value (default 60000).</li>
 *   <li>{@code timeout.seconds} — request timeout (default 30).</li>
 *   <li>{@code connect.timeout.seconds} — TCP connect timeout
 *       (default 10).</li>
 *   <li>{@code datadog.gzip.enabled} — gzip request bodies (default
 *       {@code true}).</li>
 *   <li>{@code datadog.metric.name.field} — field carrying the metric name
 *       (default {@code metric}).</li>
 *   <li>{@code datadog.metric.value.field} — field carrying the metric value
 *       (default {@code value}).</li>
 *   <li>{@code datadog.metric.timestamp.field} — field carrying the metric
 *       timestamp (default {@code timestamp}).</li>
 *   <li>{@code datadog.metric.tags.field} — field carrying per-record tags
 *       (default {@code tags}).</li>
 *   <li>{@code datadog.metric.name.prefix} — metric name prefix
 *       (default {@code streamflow.}).</li>
 * </ul>
 */
public final class DatadogConnectorConfig {

    /**
     * Datadog API endpoint kinds. Each maps to a different path and a
     * different batch shape:
     * <ul>
     *   <li>{@link #METRICS} — POST {@code /api/v2/series},
     *       up to 100 series per request.</li>
     *   <li>{@link #LOGS} — POST {@code /api/v2/logs} on the
     *       {@code http-intake.logs.} subdomain, up to 1000 entries per
     *       request.</li>
     *   <li>{@link #EVENTS} — POST {@code /api/v1/events}, single
     *       event per request.</li>
     * </ul>
     */
    public enum Endpoint {
        /**
         * The third argument is the per-request record limit that validate() enforces on
         * batch.size. The subdomain and the site join as subdomain.site to form the host.
         */
        METRICS("api", "/api/v2/series", 100),
        LOGS("http-intake.logs", "/api/v2/logs", 1000),
        EVENTS("api", "/api/v1/events", 1);

        private final String subdomain;
        private final String path;
        private final int maxBatchSize;

        Endpoint(String subdomain, String path, int maxBatchSize) {
            this.subdomain = subdomain;
            this.path = path;
            this.maxBatchSize = maxBatchSize;
        }

        /** Datadog sub-domain prefix for this endpoint (no trailing dot). */
        public String subdomain() {
            return subdomain;
        }

        /** URL path for POST. */
        public String path() {
            return path;
        }

        /** Hard upper bound on records per request. */
        public int maxBatchSize() {
            return maxBatchSize;
        }
    }

    /** Well-known Datadog sites, listed in the site validation error message. */
    public static final Set<String> KNOWN_SITES = Set.of(
            "datadoghq.com",
            "datadoghq.eu",
            "us3.datadoghq.com",
            "us5.datadoghq.com",
            "ap1.datadoghq.com",
            "ddog-gov.com"
    );

    private static final String DEFAULT_SITE = "datadoghq.com";

    // ---- Site / endpoint --------------------------------------------------
    private final String site;
    private final Endpoint endpoint;
    private final String hostnameOverride;
    private final String service;
    private final String defaultTags;

    // ---- Auth -------------------------------------------------------------
    private final String apiKey;
    private final String appKey;

    // ---- Throughput / retry ----------------------------------------------
    private final int batchSize;
    private final int maxRetries;
    private final Duration retryBackoff;
    private final Duration maxRetryBackoff;
    private final Duration retryAfterCap;
    private final Duration requestTimeout;
    private final Duration connectTimeout;
    private final boolean gzipEnabled;

    // ---- Metric mapping (METRICS endpoint) -------------------------------
    private final String metricNameField;
    private final String metricValueField;
    private final String metricTimestampField;
    private final String metricTagsField;
    private final String metricNamePrefix;

    /**
     * Reached only through Builder.build(), so every instance has passed validate().
     */
    private DatadogConnectorConfig(Builder b) {
        this.site = b.site;
        this.endpoint = b.endpoint;
        this.hostnameOverride = b.hostnameOverride;
        this.service = b.service;
        this.defaultTags = b.defaultTags;
        this.apiKey = b.apiKey;
        this.appKey = b.appKey;
        this.batchSize = b.batchSize;
        this.maxRetries = b.maxRetries;
        this.retryBackoff = b.retryBackoff;
        this.maxRetryBackoff = b.maxRetryBackoff;
        this.retryAfterCap = b.retryAfterCap;
        this.requestTimeout = b.requestTimeout;
        this.connectTimeout = b.connectTimeout;
        this.gzipEnabled = b.gzipEnabled;
        this.metricNameField = b.metricNameField;
        this.metricValueField = b.metricValueField;
        this.metricTimestampField = b.metricTimestampField;
        this.metricTagsField = b.metricTagsField;
        this.metricNamePrefix = b.metricNamePrefix;
        // This runs after every field is assigned, so each check sees final values. A failing
        // check throws IllegalArgumentException out of build().
        validate();
    }

    /**
     * Build from raw connector-config keys. Missing optional keys fall
     * back to defaults. {@code DD_API_KEY} / {@code DD_APP_KEY}
     * environment variables are consulted only when the corresponding
     * {@code datadog.api.key} / {@code datadog.app.key} raw keys are
     * absent or blank — an explicit raw key always wins.
     */
    public static DatadogConnectorConfig from(ConnectorConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");

        String site = cfg.getString("datadog.site", DEFAULT_SITE);
        String endpointStr = cfg.getString("datadog.endpoint", null);
        Endpoint endpoint;
        // datadog.endpoint takes precedence. datadog.mode is read only when datadog.endpoint is
        // absent or blank, and when both are missing the endpoint is LOGS.
        if (endpointStr == null || endpointStr.isBlank()) {
            // Fall back to the legacy {@code datadog.mode} knob, if present.
            String mode = cfg.getString("datadog.mode", "logs");
            endpoint = parseEndpoint(mode);
        } else {
            endpoint = parseEndpoint(endpointStr);
        }

        String apiKey = cfg.getString("datadog.api.key", null);
        if (apiKey == null || apiKey.isBlank()) {
            // A blank explicit key counts as absent, so the environment variable is used. If that
            // is also unset, apiKey stays null and validate() rejects it. appKey has no presence
            // check and may stay null.
            apiKey = System.getenv("DD_API_KEY");
        }
        String appKey = cfg.getString("datadog.app.key", null);
        if (appKey == null || appKey.isBlank()) {
            appKey = System.getenv("DD_APP_KEY");
        }

        // This default depends on the endpoint parsed above, so it must stay after endpoint
        // parsing. METRICS gives 100, EVENTS gives 1 and LOGS gives 500. An explicit value above
        // the endpoint limit is rejected in validate() rather than clamped.
        int batchSize = cfg.getInt("batch.size", Math.min(endpoint.maxBatchSize(), 500));

        return builder()
                .site(site)
                .endpoint(endpoint)
                .hostnameOverride(cfg.getString("datadog.hostname", "streamflow"))
                .service(cfg.getString("datadog.service", "streamflow-connect"))
                .defaultTags(cfg.getString("datadog.tags", ""))
                .apiKey(apiKey)
                .appKey(appKey)
                .batchSize(batchSize)
                .maxRetries(cfg.getInt("max.retries", ConnectorConfig.DEFAULT_MAX_RETRIES))
                .retryBackoff(Duration.ofMillis(cfg.getLong("retry.backoff.ms", 500L)))
                .maxRetryBackoff(Duration.ofMillis(cfg.getLong("retry.backoff.max.ms", 30_000L)))
                .retryAfterCap(Duration.ofMillis(cfg.getLong("retry.after.cap.ms", 60_000L)))
                .requestTimeout(Duration.ofSeconds(cfg.getLong("timeout.seconds", 30L)))
                .connectTimeout(Duration.ofSeconds(cfg.getLong("connect.timeout.seconds", 10L)))
                .gzipEnabled(cfg.getBoolean("datadog.gzip.enabled", true))
                .metricNameField(cfg.getString("datadog.metric.name.field", "metric"))
                .metricValueField(cfg.getString("datadog.metric.value.field", "value"))
                .metricTimestampField(cfg.getString("datadog.metric.timestamp.field", "timestamp"))
                .metricTagsField(cfg.getString("datadog.metric.tags.field", "tags"))
                .metricNamePrefix(cfg.getString("datadog.metric.name.prefix", "streamflow."))
                .build();
    }

    private static Endpoint parseEndpoint(String raw) {
        // Input is trimmed and upper-cased with Locale.ROOT, so " metric " maps to METRICS under
        // any default locale.
        String norm = raw.trim().toUpperCase(Locale.ROOT);
        // Accept both singular and plural forms.
        if ("LOGS".equals(norm) || "LOG".equals(norm)) return Endpoint.LOGS;
        if ("METRICS".equals(norm) || "METRIC".equals(norm)) return Endpoint.METRICS;
        if ("EVENTS".equals(norm) || "EVENT".equals(norm)) return Endpoint.EVENTS;
        // Allow a case-insensitive enum lookup as a final fallback.
        try {
            return Endpoint.valueOf(norm);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "datadog.endpoint must be one of METRICS, LOGS, EVENTS; got '" + raw + "'");
        }
    }

    /**
     * Only fields with a presence or range rule are checked. hostnameOverride, service,
     * metricTimestampField and metricTagsField may be null.
     */
    private void validate() {
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException(
                    "datadog.api.key is required (or set DD_API_KEY env var)");
        }
        if (site == null || site.isBlank()) {
            throw new IllegalArgumentException("datadog.site must not be blank");
        }
        // site must be a dotted, bare hostname; endpointUrl() adds the
        // scheme and path itself.
        if (site.indexOf('.') < 0) {
            throw new IllegalArgumentException(
                    "datadog.site must be a fully-qualified hostname (e.g. datadoghq.com); "
                            + "got '" + site + "'");
        }
        if (site.startsWith("http://") || site.startsWith("https://")) {
            throw new IllegalArgumentException(
                    "datadog.site must be a bare hostname (no scheme); got '" + site + "'. "
                            + "Use one of " + KNOWN_SITES + " or a custom Datadog site host.");
        }
        if (endpoint == null) {
            throw new IllegalArgumentException("datadog.endpoint must not be null");
        }
        if (batchSize <= 0) {
            throw new IllegalArgumentException(
                    "batch.size must be > 0, got " + batchSize);
        }
        // The limits are 100 for METRICS, 1000 for LOGS and 1 for EVENTS, so EVENTS accepts only a
        // batch.size of 1.
        if (batchSize > endpoint.maxBatchSize()) {
            throw new IllegalArgumentException(
                    "batch.size " + batchSize + " exceeds Datadog limit "
                            + endpoint.maxBatchSize() + " for endpoint " + endpoint);
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException(
                    "max.retries must be >= 0, got " + maxRetries);
        }
        // Zero or negative values fail here. A null Duration passed to the builder throws
        // NullPointerException at this call instead.
        if (retryBackoff.isNegative() || retryBackoff.isZero()) {
            throw new IllegalArgumentException(
                    "retry.backoff.ms must be > 0");
        }
        // Together with the check above, this guarantees 0 < retryBackoff <= maxRetryBackoff;
        // equal values are allowed.
        if (maxRetryBackoff.compareTo(retryBackoff) < 0) {
            throw new IllegalArgumentException(
                    "retry.backoff.max.ms (" + maxRetryBackoff.toMillis()
                            + ") must be >= retry.backoff.ms (" + retryBackoff.toMillis() + ")");
        }
        if (retryAfterCap.isNegative() || retryAfterCap.isZero()) {
            throw new IllegalArgumentException(
                    "retry.after.cap.ms must be > 0");
        }
        if (requestTimeout.isNegative() || requestTimeout.isZero()) {
            throw new IllegalArgumentException(
                    "timeout.seconds must be > 0");
        }
        if (connectTimeout.isNegative() || connectTimeout.isZero()) {
            throw new IllegalArgumentException(
                    "connect.timeout.seconds must be > 0");
        }
        // The metric field names are required whatever the endpoint, including LOGS and EVENTS.
        if (metricNameField == null || metricNameField.isBlank()) {
            throw new IllegalArgumentException(
                    "datadog.metric.name.field must not be blank");
        }
        if (metricValueField == null || metricValueField.isBlank()) {
            throw new IllegalArgumentException(
                    "datadog.metric.value.field must not be blank");
        }
    }

    /** @return the fully-qualified POST URL (scheme + host + path). */
    public String endpointUrl() {
        return "https://" + endpoint.subdomain() + "." + site + endpoint.path();
    }

    public String site() { return site; }
    public Endpoint endpoint() { return endpoint; }
    public String hostnameOverride() { return hostnameOverride; }
    public String service() { return service; }
    public String defaultTags() { return defaultTags; }

    public String apiKey() { return apiKey; }

    /** Datadog application key. */
    public String appKey() { return appKey; }

    public int batchSize() { return batchSize; }
    public int maxRetries() { return maxRetries; }
    public Duration retryBackoff() { return retryBackoff; }
    public Duration maxRetryBackoff() { return maxRetryBackoff; }
    public Duration retryAfterCap() { return retryAfterCap; }
    public Duration requestTimeout() { return requestTimeout; }
    public Duration connectTimeout() { return connectTimeout; }
    public boolean gzipEnabled() { return gzipEnabled; }

    public String metricNameField() { return metricNameField; }
    public String metricValueField() { return metricValueField; }
    public String metricTimestampField() { return metricTimestampField; }
    public String metricTagsField() { return metricTagsField; }
    public String metricNamePrefix() { return metricNamePrefix; }

    /** Diagnostic string. Redacts the api / app keys. */
    @Override
    public String toString() {
        return "DatadogConnectorConfig{"
                + "site='" + site + '\''
                + ", endpoint=" + endpoint
                + ", endpointUrl='" + endpointUrl() + '\''
                + ", hostnameOverride='" + hostnameOverride + '\''
                + ", service='" + service + '\''
                + ", defaultTags='" + defaultTags + '\''
                + ", apiKey=" + redact(apiKey)
                + ", appKey=" + redact(appKey)
                + ", batchSize=" + batchSize
                + ", maxRetries=" + maxRetries
                + ", retryBackoff=" + retryBackoff
                + ", maxRetryBackoff=" + maxRetryBackoff
                + ", retryAfterCap=" + retryAfterCap
                + ", requestTimeout=" + requestTimeout
                + ", connectTimeout=" + connectTimeout
                + ", gzipEnabled=" + gzipEnabled
                + ", metricNameField='" + metricNameField + '\''
                + ", metricValueField='" + metricValueField + '\''
                + ", metricTimestampField='" + metricTimestampField + '\''
                + ", metricTagsField='" + metricTagsField + '\''
                + ", metricNamePrefix='" + metricNamePrefix + '\''
                + '}';
    }

    private static String redact(String value) {
        // Only null or empty reports <absent>; a whitespace-only key is still shown as redacted.
        return (value == null || value.isEmpty()) ? "<absent>" : "***REDACTED***";
    }

    // ---- Builder ----------------------------------------------------------

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * These defaults match the from() fallbacks except batchSize, which from() derives from
         * the endpoint.
         */
        private String site = DEFAULT_SITE;
        private Endpoint endpoint = Endpoint.LOGS;
        private String hostnameOverride = "streamflow";
        private String service = "streamflow-connect";
        private String defaultTags = "";
        private String apiKey;
        private String appKey;
        /**
         * This default of 500 exceeds the METRICS limit of 100 and the EVENTS limit of 1. Builder
         * callers that pick either endpoint must also set batchSize, or build() throws.
         */
        private int batchSize = 500;
        private int maxRetries = 5;
        private Duration retryBackoff = Duration.ofMillis(500);
        private Duration maxRetryBackoff = Duration.ofSeconds(30);
        private Duration retryAfterCap = Duration.ofMinutes(1);
        private Duration requestTimeout = Duration.ofSeconds(30);
        private Duration connectTimeout = Duration.ofSeconds(10);
        private boolean gzipEnabled = true;
        private String metricNameField = "metric";
        private String metricValueField = "value";
        private String metricTimestampField = "timestamp";
        private String metricTagsField = "tags";
        private String metricNamePrefix = "streamflow.";

        public Builder site(String v) { this.site = v; return this; }
        public Builder endpoint(Endpoint v) { this.endpoint = v; return this; }
        public Builder hostnameOverride(String v) { this.hostnameOverride = v; return this; }
        public Builder service(String v) { this.service = v; return this; }
        /**
         * Null is stored as an empty string, so defaultTags() never returns null.
         */
        public Builder defaultTags(String v) { this.defaultTags = (v == null) ? "" : v; return this; }
        public Builder apiKey(String v) { this.apiKey = v; return this; }
        public Builder appKey(String v) { this.appKey = v; return this; }
        public Builder batchSize(int v) { this.batchSize = v; return this; }
        public Builder maxRetries(int v) { this.maxRetries = v; return this; }
        public Builder retryBackoff(Duration v) { this.retryBackoff = v; return this; }
        public Builder maxRetryBackoff(Duration v) { this.maxRetryBackoff = v; return this; }
        public Builder retryAfterCap(Duration v) { this.retryAfterCap = v; return this; }
        public Builder requestTimeout(Duration v) { this.requestTimeout = v; return this; }
        public Builder connectTimeout(Duration v) { this.connectTimeout = v; return this; }
        public Builder gzipEnabled(boolean v) { this.gzipEnabled = v; return this; }
        public Builder metricNameField(String v) { this.metricNameField = v; return this; }
        public Builder metricValueField(String v) { this.metricValueField = v; return this; }
        public Builder metricTimestampField(String v) { this.metricTimestampField = v; return this; }
        public Builder metricTagsField(String v) { this.metricTagsField = v; return this; }
        /**
         * Null is stored as an empty string, so metricNamePrefix() never returns null.
         */
        public Builder metricNamePrefix(String v) { this.metricNamePrefix = (v == null) ? "" : v; return this; }

        public DatadogConnectorConfig build() {
            return new DatadogConnectorConfig(this);
        }
    }
}
