/*
 * Turns a flat ConnectorConfig into an immutable, validated set of BigQuery sink settings. from()
 * reads each key with its default into a Builder. It then finds service-account JSON in the inline
 * key, a file path or the GOOGLE_APPLICATION_CREDENTIALS variable, and pulls client_email,
 * private_key and token_uri out of it with a small string scanner. build() runs the private
 * constructor, which copies every Builder field and calls validate(), so no instance exists with
 * out-of-range values. Accessors expose the settings plus a derived insertAll URL and table
 * reference, and toString() masks the secret fields.
 */
package com.cydato.connect.bigquery;

import com.cydato.connect.config.ConnectorConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

/**
 * Strongly-typed configuration for {@link BigQuerySinkConnector}.
 *
 * <h3>Canonical config keys</h3>
 * <ul>
 *   <li>{@code bigquery.project} - GCP project ID (e.g. {@code my-project-123})</li>
 *   <li>{@code bigquery.dataset} - BigQuery dataset ID</li>
 *   <li>{@code bigquery.table} - BigQuery table ID</li>
 *   <li>{@code bigquery.credentials.json} - full service-account JSON key as a string</li>
 *   <li>{@code bigquery.credentials.path} - OR: filesystem path to the service-account JSON key</li>
 *   <li>{@code bigquery.api.base} - override for endpoint (default: {@code https://bigquery.googleapis.com})</li>
 *   <li>{@code bigquery.template.suffix} - optional {@code templateSuffix} sent with each insertAll request</li>
 *   <li>{@code batch.size} - max rows per insertAll request (max enforced: 10,000)</li>
 *   <li>{@code bigquery.max.bytes.per.insert} - max bytes per insertAll payload (BQ limit: 5 MB)</li>
 *   <li>{@code max.retries} - retries per insertAll batch</li>
 *   <li>{@code retry.backoff.ms} - base backoff between retries</li>
 *   <li>{@code retry.backoff.max.ms} - backoff ceiling (default 30s)</li>
 *   <li>{@code retry.after.cap.ms} - cap for server-requested retry delays (default 60s)</li>
 *   <li>{@code timeout.seconds} - HTTP request timeout per insertAll call</li>
 *   <li>{@code connect.timeout.seconds} - HTTP connect timeout</li>
 *   <li>{@code bigquery.skip.invalid.rows} - sends {@code skipInvalidRows} with each request (default false)</li>
 *   <li>{@code bigquery.ignore.unknown.values} - ignore fields not in BQ table schema (default false)</li>
 *   <li>{@code bigquery.insert.id.field} - JSON field used as insertId for streaming de-dup
 *       (dotted path supported, e.g. {@code order.id}), default: {@code topic-partition-offset}</li>
 *   <li>{@code bigquery.timestamp.field} - if set, the record timestamp is injected as an ISO-8601
 *       string into the row JSON under this field name</li>
 *   <li>{@code bigquery.token.refresh.margin.seconds} - seconds before token expiry to proactively
 *       refresh (default 300)</li>
 *   <li>{@code bigquery.scope} - OAuth2 scope (default {@code https://www.googleapis.com/auth/bigquery.insertdata})</li>
 * </ul>
 *
 * <p>Credentials: one of {@code bigquery.credentials.json}, {@code bigquery.credentials.path},
 * or {@code GOOGLE_APPLICATION_CREDENTIALS} env var must be set; they are tried in that order.</p>
 */
public final class BigQueryConnectorConfig {

    /** Hard limits enforced by the BigQuery insertAll API. */
    public static final int MAX_ROWS_PER_INSERT = 10_000;
    /**
     * Upper bounds that validate() enforces for batch.size and bigquery.max.bytes.per.insert; the
     * byte limit works out to 5,242,880.
     */
    public static final int MAX_BYTES_PER_INSERT = 5 * 1024 * 1024; // 5 MB

    /**
     * Used both by from() as key defaults and by the Builder's field initialisers, so a Builder
     * used directly starts from the same values.
     */
    public static final int DEFAULT_BATCH_SIZE = 500;
    public static final Duration DEFAULT_TOKEN_REFRESH_MARGIN = Duration.ofMinutes(5);

    /**
     * Fallbacks: the token URI applies when the credentials JSON has no token_uri or none was
     * found, the API base is applied lazily by apiBase(), and the scope applies when
     * bigquery.scope is unset.
     */
    private static final String DEFAULT_TOKEN_URI = "https://oauth2.googleapis.com/token";
    private static final String DEFAULT_API_BASE = "https://bigquery.googleapis.com";
    private static final String DEFAULT_SCOPE = "https://www.googleapis.com/auth/bigquery.insertdata";

    private final String projectId;
    private final String datasetId;
    private final String tableId;

    /**
     * credentialsJson keeps the whole key text, while serviceAccountEmail, privateKeyPem and
     * tokenUri are the values parseCredentials extracts from that same text in from().
     */
    private final String credentialsJson;
    private final String serviceAccountEmail;
    private final String privateKeyPem;
    private final String tokenUri;
    private final String scope;

    /**
     * May be null; apiBase() substitutes the default endpoint at read time.
     */
    private final String apiBase;

    /**
     * Request-body settings read by the row JSON builder; batchSize and maxBytesPerInsert are
     * bounded by the MAX_ constants.
     */
    private final int batchSize;
    private final int maxBytesPerInsert;
    private final boolean skipInvalidRows;
    private final boolean ignoreUnknownValues;
    private final String templateSuffix;
    private final String insertIdField;
    private final String timestampField;

    /**
     * validate() requires every duration here except tokenRefreshMargin to be strictly positive,
     * and maxRetryBackoff to be at least retryBackoff.
     */
    private final int maxRetries;
    private final Duration retryBackoff;
    private final Duration maxRetryBackoff;
    private final Duration retryAfterCap;
    private final Duration requestTimeout;
    private final Duration connectTimeout;
    private final Duration tokenRefreshMargin;

    /**
     * Copies every Builder field and then validates, so build() either returns a fully checked
     * config or throws IllegalArgumentException; the fields are final, so later Builder changes do
     * not reach an instance already built.
     */
    private BigQueryConnectorConfig(Builder builder) {
        this.projectId = builder.projectId;
        this.datasetId = builder.datasetId;
        this.tableId = builder.tableId;
        this.credentialsJson = builder.credentialsJson;
        this.serviceAccountEmail = builder.serviceAccountEmail;
        this.privateKeyPem = builder.privateKeyPem;
        this.tokenUri = builder.tokenUri;
        this.scope = builder.scope;
        this.apiBase = builder.apiBase;
        this.batchSize = builder.batchSize;
        this.maxBytesPerInsert = builder.maxBytesPerInsert;
        this.skipInvalidRows = builder.skipInvalidRows;
        this.ignoreUnknownValues = builder.ignoreUnknownValues;
        this.templateSuffix = builder.templateSuffix;
        this.insertIdField = builder.insertIdField;
        this.timestampField = builder.timestampField;
        this.maxRetries = builder.maxRetries;
        this.retryBackoff = builder.retryBackoff;
        this.maxRetryBackoff = builder.maxRetryBackoff;
        this.retryAfterCap = builder.retryAfterCap;
        this.requestTimeout = builder.requestTimeout;
        this.connectTimeout = builder.connectTimeout;
        this.tokenRefreshMargin = builder.tokenRefreshMargin;
        // Must come after all assignments, because validate() reads the instance fields rather
        // than the Builder.
        validate();
    }

    /**
     * Millisecond keys go through Duration.ofMillis and second keys through Duration.ofSeconds, so
     * retry.backoff.ms=200 and timeout.seconds=30 become 200 ms and 30 s. Credential parsing runs
     * before build(), so a credentials text that is not a JSON object is reported before a missing
     * project or table.
     */
    public static BigQueryConnectorConfig from(ConnectorConfig cfg) {
        Objects.requireNonNull(cfg, "cfg");
        Builder builder = BigQueryConnectorConfig.builder()
                .projectId(cfg.getString("bigquery.project", null))
                .datasetId(cfg.getString("bigquery.dataset", null))
                .tableId(cfg.getString("bigquery.table", null))
                .apiBase(cfg.getString("bigquery.api.base", null))
                .batchSize(cfg.getInt("batch.size", DEFAULT_BATCH_SIZE))
                .maxBytesPerInsert(cfg.getInt("bigquery.max.bytes.per.insert", MAX_BYTES_PER_INSERT))
                .skipInvalidRows(cfg.getBoolean("bigquery.skip.invalid.rows", false))
                .ignoreUnknownValues(cfg.getBoolean("bigquery.ignore.unknown.values", false))
                .templateSuffix(cfg.getString("bigquery.template.suffix", null))
                .insertIdField(cfg.getString("bigquery.insert.id.field", null))
                .timestampField(cfg.getString("bigquery.timestamp.field", null))
                .maxRetries(cfg.getInt("max.retries", ConnectorConfig.DEFAULT_MAX_RETRIES))
                .retryBackoff(Duration.ofMillis(cfg.getLong("retry.backoff.ms", 200L)))
                .maxRetryBackoff(Duration.ofMillis(cfg.getLong("retry.backoff.max.ms", 30_000L)))
                .retryAfterCap(Duration.ofMillis(cfg.getLong("retry.after.cap.ms", 60_000L)))
                .requestTimeout(Duration.ofSeconds(cfg.getLong("timeout.seconds", 30L)))
                .connectTimeout(Duration.ofSeconds(cfg.getLong("connect.timeout.seconds", 10L)))
                .tokenRefreshMargin(Duration.ofSeconds(cfg.getLong(
                        "bigquery.token.refresh.margin.seconds",
                        DEFAULT_TOKEN_REFRESH_MARGIN.getSeconds())));

        // Lookup order: inline JSON first; only when that is null or blank does the path key
        // apply, and only when the path is also blank is the environment variable read.
        String json = cfg.getString("bigquery.credentials.json", null);
        if (json == null || json.isBlank()) {
            String path = cfg.getString("bigquery.credentials.path", null);
            if (path == null || path.isBlank()) {
                path = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
            }
            // Reads the whole file as UTF-8; an unreadable file fails at once with the path in the
            // message instead of falling through to the missing-credentials error.
            if (path != null && !path.isBlank()) {
                try {
                    json = Files.readString(Path.of(path), StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    throw new IllegalArgumentException(
                            "Failed to read credentials JSON from " + path + ": " + ex.getMessage(), ex);
                }
            }
        }

        // With no credentials the Builder keeps credentialsJson null, so validate() throws the
        // message that lists all three sources.
        if (json == null || json.isBlank()) {
            // No explicit credentials configured; leave credentials empty so the
            // config fails validation with a clear message.
            builder.tokenUri(DEFAULT_TOKEN_URI)
                    .scope(cfg.getString("bigquery.scope", DEFAULT_SCOPE));
        } else {
            // Throws if the text does not start with '{'; a missing client_email or private_key
            // comes back as null and is rejected later by validate().
            ParsedCredentials parsed = parseCredentials(json);
            // A token_uri found in the key file replaces the default token endpoint; the scope
            // comes from bigquery.scope in both branches.
            builder.credentialsJson(json)
                    .serviceAccountEmail(parsed.clientEmail)
                    .privateKeyPem(parsed.privateKey)
                    .tokenUri(parsed.tokenUri != null ? parsed.tokenUri : DEFAULT_TOKEN_URI)
                    .scope(cfg.getString("bigquery.scope", DEFAULT_SCOPE));
        }
        // build() runs validate(), so this is where missing identifiers or out-of-range numbers
        // are reported.
        return builder.build();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: identifiers, then credentials,
     * then numeric ranges, so each attempt reports only one problem.
     */
    private void validate() {
        if (isBlank(projectId)) throw new IllegalArgumentException("bigquery.project is required");
        if (isBlank(datasetId)) throw new IllegalArgumentException("bigquery.dataset is required");
        if (isBlank(tableId))   throw new IllegalArgumentException("bigquery.table is required");
        if (isBlank(credentialsJson)) {
            throw new IllegalArgumentException(
                    "BigQuery credentials are required — set bigquery.credentials.json, "
                    + "bigquery.credentials.path, or GOOGLE_APPLICATION_CREDENTIALS env var");
        }
        if (isBlank(serviceAccountEmail)) {
            throw new IllegalArgumentException("credentials JSON must contain 'client_email'");
        }
        if (isBlank(privateKeyPem)) {
            throw new IllegalArgumentException("credentials JSON must contain 'private_key'");
        }
        // Example: batch.size=0 or 10001 is rejected, while 1 and 10000 pass.
        if (batchSize <= 0 || batchSize > MAX_ROWS_PER_INSERT) {
            throw new IllegalArgumentException(
                    "batch.size must be in 1.." + MAX_ROWS_PER_INSERT + ", got " + batchSize);
        }
        // Closed range from 1 up to 5,242,880 bytes; the default from() and the Builder use is the
        // maximum itself.
        if (maxBytesPerInsert <= 0 || maxBytesPerInsert > MAX_BYTES_PER_INSERT) {
            throw new IllegalArgumentException(
                    "bigquery.max.bytes.per.insert must be in 1.." + MAX_BYTES_PER_INSERT
                            + ", got " + maxBytesPerInsert);
        }
        // Zero is accepted.
        if (maxRetries < 0) {
            throw new IllegalArgumentException("max.retries must be >= 0, got " + maxRetries);
        }
        if (retryBackoff.isNegative() || retryBackoff.isZero()) {
            throw new IllegalArgumentException("retry.backoff.ms must be > 0");
        }
        // Example: retry.backoff.ms=500 with retry.backoff.max.ms=200 fails here; equal values
        // pass.
        if (maxRetryBackoff.compareTo(retryBackoff) < 0) {
            throw new IllegalArgumentException(
                    "retry.backoff.max.ms (" + maxRetryBackoff.toMillis()
                            + ") must be >= retry.backoff.ms (" + retryBackoff.toMillis() + ")");
        }
        if (retryAfterCap.isNegative() || retryAfterCap.isZero()) {
            throw new IllegalArgumentException("retry.after.cap.ms must be > 0");
        }
        if (requestTimeout.isNegative() || requestTimeout.isZero()) {
            throw new IllegalArgumentException("timeout.seconds must be > 0");
        }
        if (connectTimeout.isNegative() || connectTimeout.isZero()) {
            throw new IllegalArgumentException("connect.timeout.seconds must be > 0");
        }
        // Unlike the other durations, a zero margin is allowed.
        if (tokenRefreshMargin.isNegative()) {
            throw new IllegalArgumentException("bigquery.token.refresh.margin.seconds must be >= 0");
        }
    }

    // --- Accessors ---------------------------------------------------------

    public String projectId() { return projectId; }
    public String datasetId() { return datasetId; }
    public String tableId() { return tableId; }
    public String credentialsJson() { return credentialsJson; }
    public String serviceAccountEmail() { return serviceAccountEmail; }
    public String privateKeyPem() { return privateKeyPem; }
    public String tokenUri() { return tokenUri; }
    public String scope() { return scope; }
    /**
     * Only null is replaced by the default endpoint; the field itself stays null, so toString()
     * and insertAllUrl() both call this accessor to show the effective value.
     */
    public String apiBase() { return apiBase != null ? apiBase : DEFAULT_API_BASE; }
    public int batchSize() { return batchSize; }
    public int maxBytesPerInsert() { return maxBytesPerInsert; }
    public boolean skipInvalidRows() { return skipInvalidRows; }
    public boolean ignoreUnknownValues() { return ignoreUnknownValues; }
    public String templateSuffix() { return templateSuffix; }
    public String insertIdField() { return insertIdField; }
    public String timestampField() { return timestampField; }
    public int maxRetries() { return maxRetries; }
    public Duration retryBackoff() { return retryBackoff; }
    public Duration maxRetryBackoff() { return maxRetryBackoff; }
    public Duration retryAfterCap() { return retryAfterCap; }
    public Duration requestTimeout() { return requestTimeout; }
    public Duration connectTimeout() { return connectTimeout; }
    public Duration tokenRefreshMargin() { return tokenRefreshMargin; }

    /** URL for insertAll: {@code {apiBase}/bigquery/v2/projects/P/datasets/D/tables/T/insertAll}. */
    public String insertAllUrl() {
        // With the default endpoint and project p, dataset d, table t, this yields the endpoint
        // followed by /bigquery/v2/projects/p/datasets/d/tables/t/insertAll; the ids are joined as
        // given, without URL encoding.
        return apiBase() + "/bigquery/v2/projects/" + projectId + "/datasets/" + datasetId
                + "/tables/" + tableId + "/insertAll";
    }

    /**
     * Returns the project:dataset.table form, e.g. p:d.t for the same values.
     */
    public String tableReference() {
        return projectId + ":" + datasetId + "." + tableId;
    }

    @Override
    public String toString() {
        // Prints every setting but passes the credentials JSON and private key through redact(),
        // so log output shows only whether they are present.
        return "BigQueryConnectorConfig{"
                + "projectId='" + projectId + "', datasetId='" + datasetId + "', tableId='" + tableId + "'"
                + ", apiBase='" + apiBase() + "'"
                + ", serviceAccountEmail='" + serviceAccountEmail + "'"
                + ", credentialsJson=" + redact(credentialsJson)
                + ", privateKeyPem=" + redact(privateKeyPem)
                + ", tokenUri='" + tokenUri + "', scope='" + scope + "'"
                + ", batchSize=" + batchSize + ", maxBytesPerInsert=" + maxBytesPerInsert
                + ", skipInvalidRows=" + skipInvalidRows + ", ignoreUnknownValues=" + ignoreUnknownValues
                + ", templateSuffix='" + templateSuffix + "', insertIdField='" + insertIdField + "'"
                + ", timestampField='" + timestampField + "'"
                + ", maxRetries=" + maxRetries + ", retryBackoff=" + retryBackoff
                + ", maxRetryBackoff=" + maxRetryBackoff + ", retryAfterCap=" + retryAfterCap
                + ", requestTimeout=" + requestTimeout + ", connectTimeout=" + connectTimeout
                + ", tokenRefreshMargin=" + tokenRefreshMargin
                + '}';
    }

    /**
     * Any non-empty value gets the same fixed mask, so neither content nor length shows; null and
     * empty both print as <absent>.
     */
    private static String redact(String value) {
        return (value == null || value.isEmpty()) ? "<absent>" : "***REDACTED***";
    }

    /**
     * Whitespace-only strings count as missing, matching String.isBlank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    // --- Credentials parsing -----------------------------------------------

    record ParsedCredentials(String clientEmail, String privateKey, String tokenUri) {}

    /**
     * Checks only the outer shape: after trimming, the text must be non-empty and begin with '{'.
     * Each field is then looked up on its own and may be null when absent; requiring them is left
     * to validate().
     */
    static ParsedCredentials parseCredentials(String json) {
        if (json == null) throw new IllegalArgumentException("credentials JSON is null");
        String trimmed = json.trim();
        if (trimmed.isEmpty()) throw new IllegalArgumentException("credentials JSON is empty");
        if (!trimmed.startsWith("{")) {
            throw new IllegalArgumentException(
                    "credentials JSON must be a JSON object (got first char '"
                            + trimmed.charAt(0) + "')");
        }
        // Scans the untrimmed text; leading whitespace does not affect the indexOf searches.
        String email = extractJsonStringField(json, "client_email");
        String key = extractJsonStringField(json, "private_key");
        String tokenUri = extractJsonStringField(json, "token_uri");
        return new ParsedCredentials(email, key, tokenUri);
    }

    /** Handles JSON-escaped {@code \n} in private_key value. */
    static String extractJsonStringField(String json, String field) {
        // Finds the first occurrence of the quoted field name, moves to the next colon and then to
        // the next double quote, and decodes characters up to an unescaped quote. Returns null
        // when the name, colon or opening quote is absent; an unterminated value returns
        // everything up to the end of the text.
        String searchKey = "\"" + field + "\"";
        int keyIdx = json.indexOf(searchKey);
        if (keyIdx < 0) return null;
        int colonIdx = json.indexOf(':', keyIdx + searchKey.length());
        if (colonIdx < 0) return null;
        int quoteStart = json.indexOf('"', colonIdx + 1);
        if (quoteStart < 0) return null;
        StringBuilder out = new StringBuilder();
        int i = quoteStart + 1;
        while (i < json.length()) {
            char c = json.charAt(i);
            // A backslash with a character after it is decoded as a pair; a backslash as the very
            // last character fails this test and is appended literally below.
            if (c == '\\' && i + 1 < json.length()) {
                char next = json.charAt(i + 1);
                switch (next) {
                    // Example: a private_key stored as a\nb in the file comes out with a real
                    // newline between a and b.
                    case 'n':  out.append('\n'); break;
                    case 'r':  out.append('\r'); break;
                    case 't':  out.append('\t'); break;
                    case 'b':  out.append('\b'); break;
                    case 'f':  out.append('\f'); break;
                    case '"':  out.append('"');  break;
                    case '\\': out.append('\\'); break;
                    case '/':  out.append('/');  break;
                    // Needs four characters after the u (indices i+2 to i+5). A valid hex code is
                    // appended as one char and six characters are consumed; non-hex text appends
                    // the letter u but still skips six characters.
                    case 'u':
                        if (i + 5 < json.length()) {
                            String hex = json.substring(i + 2, i + 6);
                            try { out.append((char) Integer.parseInt(hex, 16)); }
                            catch (NumberFormatException ex) { out.append(next); }
                            i += 6;
                            continue;
                        }
                        // Too few characters left for four hex digits: emit u and advance by two,
                        // as for other escapes.
                        out.append(next);
                        break;
                    // Unknown escapes keep only the character after the backslash.
                    default: out.append(next); break;
                }
                i += 2;
                continue;
            }
            // An unescaped quote ends the value; escaped quotes were consumed above and never
            // reach this check.
            if (c == '"') break;
            out.append(c);
            i++;
        }
        return out.toString();
    }

    // --- Builder -----------------------------------------------------------

    public static Builder builder() { return new Builder(); }

    /**
     * Mutable holder with no checks of its own and no synchronisation; nothing is validated until
     * build().
     */
    public static final class Builder {
        private String projectId;
        private String datasetId;
        private String tableId;
        private String credentialsJson;
        private String serviceAccountEmail;
        private String privateKeyPem;
        /**
         * tokenUri and scope start non-null, so a Builder used directly already has a token
         * endpoint and scope.
         */
        private String tokenUri = DEFAULT_TOKEN_URI;
        private String scope = DEFAULT_SCOPE;
        private String apiBase;
        private int batchSize = DEFAULT_BATCH_SIZE;
        private int maxBytesPerInsert = MAX_BYTES_PER_INSERT;
        private boolean skipInvalidRows;
        private boolean ignoreUnknownValues;
        private String templateSuffix;
        private String insertIdField;
        private String timestampField;
        /**
         * from() always overrides this with ConnectorConfig.DEFAULT_MAX_RETRIES, so the 5 applies
         * only to Builders used directly.
         */
        private int maxRetries = 5;
        /**
         * The same millisecond and second values that from() uses as defaults for the retry and
         * timeout keys.
         */
        private Duration retryBackoff = Duration.ofMillis(200L);
        private Duration maxRetryBackoff = Duration.ofMillis(30_000L);
        private Duration retryAfterCap = Duration.ofSeconds(60L);
        private Duration requestTimeout = Duration.ofSeconds(30L);
        private Duration connectTimeout = Duration.ofSeconds(10L);
        private Duration tokenRefreshMargin = DEFAULT_TOKEN_REFRESH_MARGIN;

        public Builder projectId(String projectId) { this.projectId = projectId; return this; }
        public Builder datasetId(String datasetId) { this.datasetId = datasetId; return this; }
        public Builder tableId(String tableId) { this.tableId = tableId; return this; }
        public Builder credentialsJson(String json) { this.credentialsJson = json; return this; }
        public Builder serviceAccountEmail(String email) { this.serviceAccountEmail = email; return this; }
        public Builder privateKeyPem(String key) { this.privateKeyPem = key; return this; }
        public Builder tokenUri(String uri) { this.tokenUri = uri; return this; }
        public Builder scope(String scope) { this.scope = scope; return this; }
        public Builder apiBase(String base) { this.apiBase = base; return this; }
        public Builder batchSize(int batchSize) { this.batchSize = batchSize; return this; }
        public Builder maxBytesPerInsert(int max) { this.maxBytesPerInsert = max; return this; }
        public Builder skipInvalidRows(boolean s) { this.skipInvalidRows = s; return this; }
        public Builder ignoreUnknownValues(boolean s) { this.ignoreUnknownValues = s; return this; }
        public Builder templateSuffix(String s) { this.templateSuffix = s; return this; }
        public Builder insertIdField(String f) { this.insertIdField = f; return this; }
        public Builder timestampField(String f) { this.timestampField = f; return this; }
        public Builder maxRetries(int max) { this.maxRetries = max; return this; }
        public Builder retryBackoff(Duration d) { this.retryBackoff = d; return this; }
        public Builder maxRetryBackoff(Duration d) { this.maxRetryBackoff = d; return this; }
        public Builder retryAfterCap(Duration d) { this.retryAfterCap = d; return this; }
        public Builder requestTimeout(Duration d) { this.requestTimeout = d; return this; }
        public Builder connectTimeout(Duration d) { this.connectTimeout = d; return this; }
        public Builder tokenRefreshMargin(Duration d) { this.tokenRefreshMargin = d; return this; }

        /**
         * Throws IllegalArgumentException from validate() on any invalid setting; the Builder
         * keeps its values, so it can be corrected and build() called again.
         */
        public BigQueryConnectorConfig build() { return new BigQueryConnectorConfig(this); }
    }
}
