package com.cydato.connect.http;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable configuration holder for the HTTP Connect source and sink connectors.
 *
 * <p>All settings are parsed and validated at construction time via {@link #validate()}.
 *
 * <h3>Supported properties</h3>
 *
 * <dl>
 *   <dt>{@code http.source.port}</dt>
 *   <dd>Webhook HTTP server port; default {@code 8080}.</dd>
 *   <dt>{@code http.source.path}</dt>
 *   <dd>URL path of the webhook endpoint; default {@code /webhook}.</dd>
 *   <dt>{@code http.content.type}</dt>
 *   <dd>Expected Content-Type header; default {@code application/json}.</dd>
 *   <dt>{@code http.topic}</dt>
 *   <dd>Target Connect topic; default {@code http-inbound}.</dd>
 *   <dt>{@code http.auth.type}</dt>
 *   <dd>{@code none}, {@code bearer}, {@code basic}, {@code hmac}, {@code api_key}, or {@code oauth2}.</dd>
 *   <dt>{@code http.auth.token}</dt>
 *   <dd>Bearer token value.</dd>
 *   <dt>{@code http.auth.username}</dt>
 *   <dd>Basic auth username.</dd>
 *   <dt>{@code http.auth.password}</dt>
 *   <dd>Basic auth password.</dd>
 *   <dt>{@code http.auth.hmac.secret}</dt>
 *   <dd>HMAC-SHA256 shared secret.</dd>
 *   <dt>{@code http.auth.hmac.header}</dt>
 *   <dd>HTTP header name containing the HMAC signature; default {@code X-Signature-256}.</dd>
 *   <dt>{@code http.sink.target.url}</dt>
 *   <dd>External URL to forward records to (sink only).</dd>
 *   <dt>{@code http.sink.method}</dt>
 *   <dd>HTTP method for outbound requests; default {@code POST}.</dd>
 *   <dt>{@code http.sink.header.<name>}</dt>
 *   <dd>Additional outbound request headers.</dd>
 *   <dt>{@code http.sink.retries}</dt>
 *   <dd>Maximum number of forward retries; default {@code 3}.</dd>
 *   <dt>{@code http.sink.timeout.ms}</dt>
 *   <dd>Per-request timeout in milliseconds; default {@code 30000}.</dd>
 * </dl>
 */
public final class HttpConnectorConfig {

    // --- Source keys ---
    public static final String PORT             = "http.source.port";
    public static final String PATH             = "http.source.path";
    public static final String CONTENT_TYPE     = "http.content.type";
    public static final String TOPIC            = "http.topic";
    public static final String AUTH_TYPE        = "http.auth.type";
    public static final String AUTH_TOKEN       = "http.auth.token";
    public static final String AUTH_TOKEN_ENV   = "http.auth.token.env";
    public static final String AUTH_USERNAME    = "http.auth.username";
    public static final String AUTH_PASSWORD    = "http.auth.password";
    public static final String AUTH_PASSWORD_ENV = "http.auth.password.env";
    public static final String HMAC_SECRET      = "http.auth.hmac.secret";
    public static final String HMAC_HEADER      = "http.auth.hmac.header";
    public static final String API_KEY          = "http.auth.api.key";
    public static final String API_KEY_ENV      = "http.auth.api.key.env";
    public static final String API_KEY_HEADER   = "http.auth.api.key.header";
    public static final String OAUTH_TOKEN_URL  = "http.auth.oauth.token.url";
    public static final String OAUTH_CLIENT_ID  = "http.auth.oauth.client.id";
    public static final String OAUTH_CLIENT_SECRET = "http.auth.oauth.client.secret";
    public static final String OAUTH_SCOPE      = "http.auth.oauth.scope";

    // --- Sink keys ---
    public static final String TARGET_URL       = "http.sink.target.url";
    public static final String METHOD           = "http.sink.method";
    public static final String HEADERS_PREFIX   = "http.sink.header.";
    public static final String RETRIES          = "http.sink.retries";
    public static final String TIMEOUT_MS       = "http.sink.timeout.ms";
    public static final String BATCH_SIZE       = "http.sink.batch.size";
    public static final String BATCH_ENABLED    = "http.sink.batch.enabled";
    public static final String CB_FAILURE_THRESHOLD = "http.sink.circuit.breaker.failure.threshold";
    public static final String CB_RESET_TIMEOUT_MS  = "http.sink.circuit.breaker.reset.timeout.ms";

    // --- Source pull mode keys ---
    /** {@code push} (default, webhook) or {@code poll}. */
    public static final String SOURCE_MODE            = "http.source.mode";
    /** URL to poll in {@code mode=poll}. */
    public static final String SOURCE_URL             = "http.source.url";
    /** Poll interval in milliseconds; default 5000. */
    public static final String SOURCE_POLL_INTERVAL_MS = "http.source.poll.interval.ms";
    /** Query parameter name used for cursor-based pagination; default "cursor". */
    public static final String SOURCE_CURSOR_PARAM    = "http.source.cursor.param";
    /** Initial cursor value. */
    public static final String SOURCE_CURSOR_INITIAL  = "http.source.cursor.initial";
    /** JSON pointer used to extract the next cursor from the response body. */
    public static final String SOURCE_CURSOR_JSONPTR  = "http.source.cursor.json.pointer";
    /** {@code none}, {@code link-header}, or {@code cursor}. */
    public static final String SOURCE_PAGINATION      = "http.source.pagination";

    // --- TLS keys ---
    /** Enable TLS for the webhook server. */
    public static final String TLS_ENABLED             = "http.tls.enabled";
    public static final String TLS_KEYSTORE_PATH       = "http.tls.keystore.path";
    public static final String TLS_KEYSTORE_PASSWORD   = "http.tls.keystore.password";
    public static final String TLS_KEYSTORE_TYPE       = "http.tls.keystore.type";
    public static final String TLS_TRUSTSTORE_PATH     = "http.tls.truststore.path";
    public static final String TLS_TRUSTSTORE_PASSWORD = "http.tls.truststore.password";
    public static final String TLS_TRUSTSTORE_TYPE     = "http.tls.truststore.type";

    // Defaults
    private static final int    DEFAULT_PORT       = 8080;
    private static final String DEFAULT_PATH       = "/webhook";
    private static final String DEFAULT_CONTENT_TYPE = "application/json";
    private static final String DEFAULT_AUTH_TYPE  = "none";
    private static final String DEFAULT_METHOD     = "POST";
    private static final String DEFAULT_HMAC_HEADER = "X-Signature-256";
    private static final int    DEFAULT_RETRIES    = 3;
    private static final long   DEFAULT_TIMEOUT_MS = 30_000L;
    private static final int    DEFAULT_BATCH_SIZE  = 100;
    private static final int    DEFAULT_CB_FAILURE_THRESHOLD   = 5;
    private static final long   DEFAULT_CB_RESET_TIMEOUT_MS   = 60_000L;
    private static final String DEFAULT_API_KEY_HEADER        = "X-API-Key";
    private static final String DEFAULT_SOURCE_MODE           = "push";
    private static final long   DEFAULT_SOURCE_POLL_INTERVAL_MS = 5_000L;
    private static final String DEFAULT_PAGINATION            = "none";
    private static final String DEFAULT_KEYSTORE_TYPE         = "PKCS12";

    // Fields
    private final int port;
    private final String path;
    private final String contentType;
    private final String topic;
    private final AuthType authType;
    private final String authToken;
    private final String authUsername;
    // Password is redacted in toString() to prevent credential leakage.
    private final String authPassword;
    private final String hmacSecret;
    private final String hmacHeader;
    private final String apiKey;
    private final String apiKeyHeader;
    private final String oauthTokenUrl;
    private final String oauthClientId;
    private final String oauthClientSecret;
    private final String oauthScope;
    private final String targetUrl;
    private final String method;
    private final Map<String, String> sinkHeaders;
    private final int retries;
    private final Duration timeout;
    private final int batchSize;
    private final boolean batchEnabled;
    private final int circuitBreakerFailureThreshold;
    private final Duration circuitBreakerResetTimeout;
    // Source pull mode
    private final SourceMode sourceMode;
    private final String sourceUrl;
    private final Duration sourcePollInterval;
    private final String sourceCursorParam;
    private final String sourceCursorInitial;
    private final String sourceCursorJsonPointer;
    private final Pagination pagination;
    // TLS
    private final boolean tlsEnabled;
    private final String tlsKeystorePath;
    private final String tlsKeystorePassword;
    private final String tlsKeystoreType;
    private final String tlsTruststorePath;
    private final String tlsTruststorePassword;
    private final String tlsTruststoreType;

    /** Supported authentication types. */
    public enum AuthType {
        /** No authentication required. */
        NONE,
        /** Static Bearer token ({@code Authorization: Bearer <token>}). */
        BEARER,
        /** HTTP Basic authentication. */
        BASIC,
        /** HMAC-SHA256 body signature validation. */
        HMAC,
        /** API Key sent via a configurable request header. */
        API_KEY,
        /** OAuth 2.0 client credentials. */
        OAUTH2
    }

    /** Source operating mode. */
    public enum SourceMode { PUSH, POLL }

    /** Pagination strategy for poll mode. */
    public enum Pagination { NONE, LINK_HEADER, CURSOR }

    /**
     * Every field is assigned before validate() runs because validate() reads the fields, not the
     * raw map.
     */
    private HttpConnectorConfig(Map<String, String> props) {
        Objects.requireNonNull(props, "props must not be null");

        // A missing key falls back to the default. A present but non-numeric value, including an
        // empty string, throws IllegalArgumentException.
        this.port        = getInt(props, PORT, DEFAULT_PORT);
        this.path        = props.getOrDefault(PATH, DEFAULT_PATH);
        this.contentType = props.getOrDefault(CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
        this.topic       = props.getOrDefault(TOPIC, "http-inbound");

        // The value is upper-cased before valueOf, so "api_key" maps to API_KEY. An unknown name
        // throws IllegalArgumentException from valueOf.
        this.authType        = AuthType.valueOf(
                props.getOrDefault(AUTH_TYPE, DEFAULT_AUTH_TYPE).toUpperCase());
        // An inline value takes priority over the environment variable named by the matching
        // ".env" key.
        this.authToken       = resolveCredential(props.get(AUTH_TOKEN),    props.get(AUTH_TOKEN_ENV));
        this.authUsername    = props.get(AUTH_USERNAME);
        this.authPassword    = resolveCredential(props.get(AUTH_PASSWORD),  props.get(AUTH_PASSWORD_ENV));
        // The HMAC secret and OAuth client secret are read verbatim, with no environment-variable
        // fallback.
        this.hmacSecret      = props.get(HMAC_SECRET);
        this.hmacHeader      = props.getOrDefault(HMAC_HEADER, DEFAULT_HMAC_HEADER);
        this.apiKey          = resolveCredential(props.get(API_KEY),       props.get(API_KEY_ENV));
        this.apiKeyHeader    = props.getOrDefault(API_KEY_HEADER, DEFAULT_API_KEY_HEADER);
        this.oauthTokenUrl   = props.get(OAUTH_TOKEN_URL);
        this.oauthClientId   = props.get(OAUTH_CLIENT_ID);
        this.oauthClientSecret = props.get(OAUTH_CLIENT_SECRET);
        this.oauthScope      = props.get(OAUTH_SCOPE);

        this.targetUrl    = props.get(TARGET_URL);
        this.method       = props.getOrDefault(METHOD, DEFAULT_METHOD);
        this.retries      = getInt(props, RETRIES, DEFAULT_RETRIES);
        this.timeout      = Duration.ofMillis(getLong(props, TIMEOUT_MS, DEFAULT_TIMEOUT_MS));
        this.batchSize    = getInt(props, BATCH_SIZE, DEFAULT_BATCH_SIZE);
        // parseBoolean yields true only for "true", ignoring case. Any other text, including "yes"
        // or "1", yields false.
        this.batchEnabled = Boolean.parseBoolean(props.getOrDefault(BATCH_ENABLED, "false"));
        this.circuitBreakerFailureThreshold = getInt(props, CB_FAILURE_THRESHOLD, DEFAULT_CB_FAILURE_THRESHOLD);
        this.circuitBreakerResetTimeout = Duration.ofMillis(
                getLong(props, CB_RESET_TIMEOUT_MS, DEFAULT_CB_RESET_TIMEOUT_MS));

        this.sourceMode           = SourceMode.valueOf(
                props.getOrDefault(SOURCE_MODE, DEFAULT_SOURCE_MODE).toUpperCase());
        this.sourceUrl            = props.get(SOURCE_URL);
        this.sourcePollInterval   = Duration.ofMillis(
                getLong(props, SOURCE_POLL_INTERVAL_MS, DEFAULT_SOURCE_POLL_INTERVAL_MS));
        this.sourceCursorParam    = props.getOrDefault(SOURCE_CURSOR_PARAM, "cursor");
        this.sourceCursorInitial  = props.get(SOURCE_CURSOR_INITIAL);
        this.sourceCursorJsonPointer = props.get(SOURCE_CURSOR_JSONPTR);
        // Hyphens become underscores so "link-header" maps to LINK_HEADER. An unknown value throws
        // IllegalArgumentException.
        this.pagination           = Pagination.valueOf(
                props.getOrDefault(SOURCE_PAGINATION, DEFAULT_PAGINATION).toUpperCase().replace('-', '_'));

        this.tlsEnabled            = Boolean.parseBoolean(props.getOrDefault(TLS_ENABLED, "false"));
        this.tlsKeystorePath       = props.get(TLS_KEYSTORE_PATH);
        this.tlsKeystorePassword   = props.get(TLS_KEYSTORE_PASSWORD);
        this.tlsKeystoreType       = props.getOrDefault(TLS_KEYSTORE_TYPE, DEFAULT_KEYSTORE_TYPE);
        this.tlsTruststorePath     = props.get(TLS_TRUSTSTORE_PATH);
        this.tlsTruststorePassword = props.get(TLS_TRUSTSTORE_PASSWORD);
        // The truststore type falls back to the same default as the keystore type.
        this.tlsTruststoreType     = props.getOrDefault(TLS_TRUSTSTORE_TYPE, DEFAULT_KEYSTORE_TYPE);

        // Collect dynamic sink headers
        Map<String, String> hdrs = new HashMap<>();
        // The prefix is stripped from each matching key, so "http.sink.header.X-Trace" becomes
        // header "X-Trace". The bare key "http.sink.header." yields an empty header name.
        for (Map.Entry<String, String> entry : props.entrySet()) {
            if (entry.getKey().startsWith(HEADERS_PREFIX)) {
                hdrs.put(entry.getKey().substring(HEADERS_PREFIX.length()), entry.getValue());
            }
        }
        // Map.copyOf returns an unmodifiable map and throws NullPointerException if any collected
        // value is null.
        this.sinkHeaders = Map.copyOf(hdrs);

        // This runs last so that each check sees fully resolved values, including credentials read
        // from the environment.
        validate();
    }

    private void validate() {
        // The accepted range is 0 to 65535 inclusive, so port 0 passes.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("http.source.port out of range: " + port);
        }
        if (retries < 0) {
            throw new IllegalArgumentException("http.sink.retries must be >= 0: " + retries);
        }
        if (batchSize <= 0) {
            throw new IllegalArgumentException("http.sink.batch.size must be > 0: " + batchSize);
        }
        // OAuth2 requires the token URL, client id and client secret to be non-blank. The scope
        // stays optional.
        if (authType == AuthType.OAUTH2) {
            if (oauthTokenUrl == null || oauthTokenUrl.isBlank()
                    || oauthClientId == null || oauthClientId.isBlank()
                    || oauthClientSecret == null || oauthClientSecret.isBlank()) {
                throw new IllegalArgumentException(
                        "OAuth2 auth requires http.auth.oauth.token.url, "
                                + "http.auth.oauth.client.id, http.auth.oauth.client.secret");
            }
        }
        // The API key is checked after resolveCredential, so either the inline key or the
        // environment variable satisfies this check.
        if (authType == AuthType.API_KEY) {
            if (apiKey == null || apiKey.isBlank()) {
                throw new IllegalArgumentException(
                        "API_KEY auth requires http.auth.api.key or http.auth.api.key.env");
            }
        }
        // Poll mode needs a URL. Push mode ignores sourceUrl here.
        if (sourceMode == SourceMode.POLL) {
            if (sourceUrl == null || sourceUrl.isBlank()) {
                throw new IllegalArgumentException(
                        "http.source.mode=poll requires http.source.url");
            }
        }
        // This check applies whatever the source mode is, so cursor pagination needs a JSON
        // pointer even in push mode.
        if (pagination == Pagination.CURSOR) {
            if (sourceCursorJsonPointer == null || sourceCursorJsonPointer.isBlank()) {
                throw new IllegalArgumentException(
                        "pagination=cursor requires http.source.cursor.json.pointer");
            }
        }
        // A keystore password is required only when TLS is enabled and a non-blank keystore path
        // is set.
        if (tlsEnabled && tlsKeystorePath != null && !tlsKeystorePath.isBlank()) {
            if (tlsKeystorePassword == null || tlsKeystorePassword.isBlank()) {
                throw new IllegalArgumentException(
                        "http.tls.keystore.path specified without http.tls.keystore.password");
            }
        }
    }

    /**
     * Factory method — parses and validates the config map.
     *
     * @param props raw key-value configuration
     * @return validated config instance
     * @throws NullPointerException     if props is null
     * @throws IllegalArgumentException on invalid values
     */
    public static HttpConnectorConfig from(Map<String, String> props) {
        // Construction and validation happen together, so no instance exists with an invalid
        // combination of values.
        return new HttpConnectorConfig(props);
    }

    // --- Accessors ---

    public int port()             { return port; }
    public String path()          { return path; }
    public String contentType()   { return contentType; }
    public String topic()         { return topic; }
    public AuthType authType()    { return authType; }
    public String authToken()     { return authToken; }
    public String authUsername() { return authUsername; }
    /**
     * Returns the basic-auth password.
     * Callers must <em>never</em> log the returned value.
     */
    public String authPassword()  { return authPassword; }
    public String hmacSecret()    { return hmacSecret; }
    public String hmacHeader()    { return hmacHeader; }
    public String apiKey()        { return apiKey; }
    public String apiKeyHeader()  { return apiKeyHeader; }
    public String oauthTokenUrl() { return oauthTokenUrl; }
    public String oauthClientId() { return oauthClientId; }
    /** Returns the OAuth 2.0 client secret. Callers must <em>never</em> log this value. */
    public String oauthClientSecret() { return oauthClientSecret; }
    public String oauthScope()    { return oauthScope; }
    public String targetUrl()     { return targetUrl; }
    public String method()        { return method; }
    /**
     * The returned map is the unmodifiable copy made at construction time.
     */
    public Map<String, String> sinkHeaders() { return sinkHeaders; }
    public int retries()          { return retries; }
    public Duration timeout()     { return timeout; }
    public int batchSize()        { return batchSize; }
    public boolean batchEnabled() { return batchEnabled; }
    public int circuitBreakerFailureThreshold() { return circuitBreakerFailureThreshold; }
    public Duration circuitBreakerResetTimeout() { return circuitBreakerResetTimeout; }
    public SourceMode sourceMode()            { return sourceMode; }
    public String sourceUrl()                 { return sourceUrl; }
    public Duration sourcePollInterval()      { return sourcePollInterval; }
    public String sourceCursorParam()         { return sourceCursorParam; }
    public String sourceCursorInitial()       { return sourceCursorInitial; }
    public String sourceCursorJsonPointer()   { return sourceCursorJsonPointer; }
    public Pagination pagination()            { return pagination; }
    public boolean tlsEnabled()               { return tlsEnabled; }
    public String tlsKeystorePath()           { return tlsKeystorePath; }
    /** Returns TLS keystore password. Callers must <em>never</em> log this value. */
    public String tlsKeystorePassword()       { return tlsKeystorePassword; }
    public String tlsKeystoreType()           { return tlsKeystoreType; }
    public String tlsTruststorePath()         { return tlsTruststorePath; }
    /** Returns TLS truststore password. Callers must <em>never</em> log this value. */
    public String tlsTruststorePassword()     { return tlsTruststorePassword; }
    public String tlsTruststoreType()         { return tlsTruststoreType; }

    /**
     * Returns a string representation with all secret fields redacted.
     * Safe to use in logs and error messages.
     */
    @Override
    public String toString() {
        // Only fields passed through redact() are hidden. Usernames, client id, URLs and keystore
        // paths appear as given.
        return "HttpConnectorConfig{"
                + "authType=" + authType
                + ", authToken=" + redact(authToken)
                + ", authUsername=" + authUsername
                + ", authPassword=" + redact(authPassword)
                + ", hmacSecret=" + redact(hmacSecret)
                + ", apiKey=" + redact(apiKey)
                + ", apiKeyHeader=" + apiKeyHeader
                + ", oauthClientId=" + oauthClientId
                + ", oauthClientSecret=" + redact(oauthClientSecret)
                + ", targetUrl=" + targetUrl
                + ", method=" + method
                + ", retries=" + retries
                + ", timeout=" + timeout
                + ", batchSize=" + batchSize
                + ", batchEnabled=" + batchEnabled
                + ", sourceMode=" + sourceMode
                + ", sourceUrl=" + sourceUrl
                + ", pagination=" + pagination
                + ", tlsEnabled=" + tlsEnabled
                + ", tlsKeystorePath=" + tlsKeystorePath
                + ", tlsKeystorePassword=" + redact(tlsKeystorePassword)
                + ", tlsTruststorePath=" + tlsTruststorePath
                + ", tlsTruststorePassword=" + redact(tlsTruststorePassword)
                + '}';
    }

    /**
     * Returns {@code "null"} for null, {@code ""} (quoted) for empty, and otherwise
     * {@code "***REDACTED(<length>)***"}.
     */
    private static String redact(String v) {
        // Only the presence and length of a secret are shown. For example, "abc123" becomes
        // "***REDACTED(6)***".
        if (v == null) return "null";
        if (v.isEmpty()) return "\"\"";
        return "***REDACTED(" + v.length() + ")***";
    }

    // --- Env-var credential resolution ---

    /**
     * Resolves a credential value with support for environment variable references.
     *
     * <p>Priority: inline value → {@code <key>.env} env-var name → null.
     *
     * @param inlineValue   value from {@code http.auth.token}, {@code http.auth.api.key}, etc.
     * @param envVarName    name of the environment variable (from {@code *.env} config)
     * @return resolved credential, or {@code null} if neither source is set
     */
    private static String resolveCredential(String inlineValue, String envVarName) {
        // A blank inline value counts as absent, so the environment variable is consulted next.
        if (inlineValue != null && !inlineValue.isBlank()) {
            return inlineValue;
        }
        if (envVarName != null && !envVarName.isBlank()) {
            // The environment is read once, at construction time. A later change to the variable
            // is not seen by this instance.
            String v = System.getenv(envVarName);
            // A variable that is unset or blank resolves to null rather than to an empty
            // credential.
            return (v != null && !v.isBlank()) ? v : null;
        }
        return null;
    }

    // --- safe int/long parsing ---

    private static int getInt(Map<String, String> p, String key, int def) {
        String v = p.get(key);
        // Whitespace is not trimmed, so " 8080" fails to parse and raises IllegalArgumentException
        // naming the key.
        try { return v != null ? Integer.parseInt(v) : def; }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " is not a valid int: " + v, e);
        }
    }

    private static long getLong(Map<String, String> p, String key, long def) {
        String v = p.get(key);
        // This follows the same rules as getInt. Only an absent key gets the default.
        try { return v != null ? Long.parseLong(v) : def; }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " is not a valid long: " + v, e);
        }
    }
}
