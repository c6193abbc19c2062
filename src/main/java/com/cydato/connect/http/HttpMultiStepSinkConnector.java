package com.cydato.connect.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Multi-Step Sink Connector.
 *
 * <p><b>This connector executes a <em>sequence</em> of dependent HTTP calls for
 * every record</b>, for example:
 *
 * <pre>
 *   1. POST /api/publish            {duration, tags}        → capture uploadUrl, nftId
 *   2. PUT  ${uploadUrl}            &lt;binary from field&gt;
 *   3. POST /api/articles           ${nftId}, metadata     → capture publicUrl
 * </pre>
 *
 * <h3>Context</h3>
 * The url, header values and body of a step are templates; {@code ${var}}
 * is replaced by a dot-path lookup into a <em>context map</em> seeded from the
 * record:
 * <ul>
 *   <li>the record value is parsed as JSON if it is a JSON object, so
 *       top-level fields are available directly (e.g. {@code ${imageId}});</li>
 *   <li>the raw value is {@code ${_raw}}, the record key {@code ${_key}},
 *       the topic {@code ${_topic}}.</li>
 * </ul>
 * A step's {@code capture} maps new variables from the response
 * ({@code status}, {@code header:LOCATION}, {@code body:path.to.field}, or a
 * bare dot-path into a JSON body), and those variables are substituted into
 * every <em>later</em> step of the same record — that is the chaining.
 *
 * <h3>Body sources</h3>
 * <ul>
 *   <li>{@code body} — a template string, e.g. a JSON metadata blob;</li>
 *   <li>{@code bodyFromField} — a dot-path whose resolved value is the body
 *       bytes. With {@code bodyEncoding=base64} the value is base64-decoded
 *       first, so a binary file carried as a base64 field is uploaded as raw
 *       bytes.</li>
 * </ul>
 * If both are given, {@code body} wins; with neither, the step sends no body.
 *
 * <h3>Auth, retry, idempotency</h3>
 * {@code http.multistep.auth.type} sets the base headers for every step (a
 * step's own {@code headers} override). Retries with exponential backoff
 * apply per step on 429, 5xx and transport errors. A record-level idempotency
 * key ({@code http.multistep.idempotency.key} template) is paired with a
 * {@link CheckpointStore}: progress is checkpointed after each step, so a
 * retried record <b>resumes at the next un-completed step</b>.
 *
 * <h3>Configuration</h3>
 * <pre>
 *   http.multistep.steps                  list of step maps                    required
 *   http.multistep.auth.type              NONE | BEARER | BASIC | API_KEY      default none
 *   http.multistep.auth.token / .username / .password / .api.key / .api.key.header
 *   http.multistep.timeout.ms             request timeout                      default 10000
 *   http.multistep.max.retries            retries per step                     default 3
 *   http.multistep.retry.backoff.ms       base backoff, x2^n                   default 500
 *   http.multistep.idempotency.key        template → checkpoint resume         optional
 * </pre>
 * Step keys: {@code name}, {@code method} (default POST), {@code url} (required),
 * {@code headers}, {@code body}, {@code bodyFromField}, {@code bodyEncoding}
 * (text | base64), {@code capture}, {@code expectStatus}.
 */
public final class HttpMultiStepSinkConnector implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(HttpMultiStepSinkConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A variable name cannot contain '}', so placeholders do not nest.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
    private static final String CONNECTOR_ID = "http-multistep-sink";

    // ── Configuration keys ──────────────────────────────────────────────────
    public static final String STEPS                = "http.multistep.steps";
    public static final String AUTH_TYPE            = "http.multistep.auth.type";
    public static final String AUTH_TOKEN           = "http.multistep.auth.token";
    public static final String AUTH_USERNAME        = "http.multistep.auth.username";
    public static final String AUTH_PASSWORD        = "http.multistep.auth.password";
    public static final String AUTH_API_KEY         = "http.multistep.auth.api.key";
    public static final String AUTH_API_KEY_HEADER  = "http.multistep.auth.api.key.header";
    public static final String TIMEOUT_MS           = "http.multistep.timeout.ms";
    public static final String MAX_RETRIES          = "http.multistep.max.retries";
    public static final String RETRY_BACKOFF_MS     = "http.multistep.retry.backoff.ms";
    public static final String IDEMPOTENCY_KEY      = "http.multistep.idempotency.key";

    private final Function<ConnectorConfig, HttpClientAdapter> clientFactory;

    // ── State set in initialize(...) ────────────────────────────────────────
    private volatile String connectorId = CONNECTOR_ID;
    private volatile List<Step> steps = List.of();
    private volatile String authType = "none";
    private volatile String authToken, authUsername, authPassword, authApiKey;
    private volatile String authApiKeyHeader = "X-API-Key";
    private volatile long timeoutMs = 10_000L;
    private volatile int maxRetries = 3;
    private volatile long retryBackoffMs = 500L;
    private volatile String idempotencyKeyTemplate;
    private final CheckpointStore checkpointStore;
    private volatile HttpClientAdapter client;

    // ── Lifecycle ───────────────────────────────────────────────────────────
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    private final AtomicLong recordsSent = new AtomicLong();
    private final AtomicLong stepsSent = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final Map<String, SinkOffset> offsets = new ConcurrentHashMap<>();

    /** Default constructor — {@link JdkHttpClientAdapter}, in-memory checkpoint store. */
    public HttpMultiStepSinkConnector() {
        this(cfg -> new JdkHttpClientAdapter(HttpConnectorConfig.from(stringProps(cfg))));
    }

    /** The JDK adapter wants a {@code Map<String,String>}; values here can be Boolean/Number. */
    private static Map<String, String> stringProps(ConnectorConfig cfg) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, Object> e : cfg.properties().entrySet()) {
            Object v = e.getValue();
            // Only scalar values are passed on; lists, maps and nulls, such as the steps list, are
            // dropped.
            if (v instanceof String || v instanceof Number || v instanceof Boolean) {
                out.put(e.getKey(), String.valueOf(v));
            }
        }
        return out;
    }

    /** Uses the given HTTP client factory and an in-memory checkpoint store. */
    public HttpMultiStepSinkConnector(Function<ConnectorConfig, HttpClientAdapter> clientFactory) {
        this(clientFactory, new InMemoryCheckpointStore());
    }

    /** Uses the given HTTP client factory and checkpoint store. */
    public HttpMultiStepSinkConnector(Function<ConnectorConfig, HttpClientAdapter> clientFactory,
                                      CheckpointStore checkpointStore) {
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
        this.checkpointStore = Objects.requireNonNull(checkpointStore, "checkpointStore");
    }

    @Override public String connectorId() { return connectorId; }

    @Override
    public void initialize(ConnectorConfig config) {
        Objects.requireNonNull(config, "config");
        this.connectorId = config.connectorId() != null ? config.connectorId() : CONNECTOR_ID;

        Object rawSteps = config.get(STEPS).orElseThrow(() ->
                new IllegalArgumentException(STEPS + " is required (a non-empty list of steps)"));
        if (!(rawSteps instanceof List<?> list) || list.isEmpty()) {
            throw new IllegalArgumentException(STEPS + " must be a non-empty list");
        }
        List<Step> parsed = new ArrayList<>(list.size());
        for (Object s : list) {
            if (!(s instanceof Map<?, ?> m)) {
                throw new IllegalArgumentException(STEPS + " entries must be maps");
            }
            parsed.add(Step.from((Map<String, Object>) m));
        }
        // Published through the volatile field as a complete immutable list.
        this.steps = List.copyOf(parsed);

        this.authType = config.getString(AUTH_TYPE, "none");
        this.authToken = config.getString(AUTH_TOKEN, null);
        this.authUsername = config.getString(AUTH_USERNAME, null);
        this.authPassword = config.getString(AUTH_PASSWORD, null);
        this.authApiKey = config.getString(AUTH_API_KEY, null);
        this.authApiKeyHeader = config.getString(AUTH_API_KEY_HEADER, "X-API-Key");
        this.timeoutMs = config.getLong(TIMEOUT_MS, 10_000L);
        this.maxRetries = config.getInt(MAX_RETRIES, 3);
        this.retryBackoffMs = config.getLong(RETRY_BACKOFF_MS, 500L);
        this.idempotencyKeyTemplate = config.getString(IDEMPOTENCY_KEY, null);

        this.client = clientFactory.apply(config);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING,
                "Initialized with " + steps.size() + " step(s)");
        log.info("HttpMultiStepSinkConnector '{}' initialised: {} steps, auth={}",
                connectorId, steps.size(), authType);
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");
        }
    }

    @Override
    public void put(List<SinkRecord> records) {
        if (closed.get()) throw new IllegalStateException("connector is closed");
        if (records == null || records.isEmpty()) return;
        for (SinkRecord record : records) {
            // A step failure propagates out of put. The rest of the batch is not processed and
            // this record's offset is not recorded, while earlier records keep theirs.
            executeSequence(record);
            recordsSent.incrementAndGet();
            // The key format must match currentOffset's "topic-partition"; for example, topic
            // orders with partition 3 gives "orders-3".
            offsets.put(record.topic() + "-" + record.partition(),
                    new SinkOffset(record.topic(), record.partition(), record.offset()));
        }
    }

    /** Run the whole step sequence for one record, resuming from a checkpoint if present. */
    private void executeSequence(SinkRecord record) {
        Map<String, Object> ctx = seedContext(record);
        // Resolved from the record context only, before any checkpoint is loaded. The key can use
        // record fields, _raw, _key and _topic, but not captured variables. An unresolved variable
        // throws here and no step runs.
        String idemKey = idempotencyKeyTemplate == null ? null : resolve(idempotencyKeyTemplate, ctx);

        // Resume point.
        int startStep = 0;
        // Kept apart from ctx so that a checkpoint holds only response variables, not record
        // fields.
        Map<String, Object> captured = new LinkedHashMap<>();
        if (idemKey != null) {
            Checkpoint cp = checkpointStore.load(idemKey);
            if (cp != null) {
                startStep = cp.completedSteps();
                captured.putAll(cp.captured());
                // Captured values go into ctx after the record fields, so a captured variable
                // hides a same-named record field in later steps.
                ctx.putAll(cp.captured());
                // A checkpoint at or beyond the step count leaves nothing to send, which also
                // covers a step list shortened after the save. It is cleared, and put still counts
                // the record as sent.
                if (startStep >= steps.size()) {
                    checkpointStore.clear(idemKey);
                    return; // sequence already finished in a prior attempt
                }
                log.info("HttpMultiStepSinkConnector '{}' resuming '{}' at step {}/{}",
                        connectorId, idemKey, startStep + 1, steps.size());
            }
        }

        for (int i = startStep; i < steps.size(); i++) {
            Step step = steps.get(i);
            HttpClientAdapter.HttpClientResponse resp = sendStepWithRetry(step, ctx);
            // Capture response variables into the shared context for chaining.
            capture(step, resp, ctx, captured);
            // Counted only after the step's captures succeed.
            stepsSent.incrementAndGet();
            if (idemKey != null) {
                // Saved only after the response is captured, so completedSteps counts steps whose
                // variables are known. For example, after the second step this stores 2 and the
                // next attempt starts at index 2.
                checkpointStore.save(idemKey, new Checkpoint(i + 1, new LinkedHashMap<>(captured)));
            }
        }
        if (idemKey != null) {
            checkpointStore.clear(idemKey);
        }
    }

    /** Seed the context map from the record value (JSON object fields) + raw/key/topic. */
    private Map<String, Object> seedContext(SinkRecord record) {
        Map<String, Object> ctx = new HashMap<>();
        String raw = record.value() == null ? "" : new String(record.value(), StandardCharsets.UTF_8);
        ctx.put("_raw", raw);
        if (!raw.isBlank()) {
            try {
                // Only a JSON object contributes fields. Arrays, scalars and unparseable text
                // leave just _raw, _key and _topic.
                Object parsed = MAPPER.readValue(raw, Object.class);
                if (parsed instanceof Map<?, ?> m) {
                    for (Map.Entry<?, ?> e : m.entrySet()) {
                        // JSON fields are added after _raw, so a field named _raw replaces it.
                        // _key and _topic are set afterwards and win over same-named fields.
                        ctx.put(String.valueOf(e.getKey()), e.getValue());
                    }
                }
            } catch (Exception ignored) {
                // not JSON — leave only _raw / _key / _topic
            }
        }
        // With a null key there is no _key entry, so a template using ${_key} fails as unresolved.
        if (record.key() != null) ctx.put("_key", record.key());
        ctx.put("_topic", record.topic());
        return ctx;
    }

    /** One step with retry + backoff; returns the successful response or throws. */
    private HttpClientAdapter.HttpClientResponse sendStepWithRetry(Step step, Map<String, Object> ctx) {
        // URL, headers and body are resolved once, so every attempt sends the same request.
        // Template or body errors thrown here come before any attempt and are not counted in
        // failures.
        String url = resolve(step.url, ctx);
        Map<String, String> headers = new LinkedHashMap<>();
        // Auth headers go in first so that a step header of the same name replaces them.
        applyAuth(headers);
        for (Map.Entry<String, String> h : step.headers.entrySet()) {
            headers.put(h.getKey(), resolve(h.getValue(), ctx));
        }
        byte[] body = buildBody(step, ctx);

        RuntimeException last = null;
        // maxRetries + 1 attempts in total. A value of 0 means one attempt, and a negative value
        // skips the loop and throws the generic failure below.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                HttpClientAdapter.HttpClientRequest req =
                        new HttpClientAdapter.HttpClientRequest(url, step.method, headers, body, timeoutMs);
                HttpClientAdapter.HttpClientResponse resp = client.send(req);
                int code = resp.statusCode();
                if (step.accepts(code)) {
                    return resp;
                }
                // Any other unaccepted status fails at once without retry, including a 2xx that is
                // missing from expectStatus.
                boolean retryable = code == 429 || (code >= 500 && code <= 599);
                last = new HttpStepException(step.name, code,
                        "unexpected status " + code + " (body: " + snippet(resp.body()) + ")");
                if (!retryable) {
                    // failures counts failed steps, not failed attempts.
                    failures.incrementAndGet();
                    throw last;
                }
            } catch (HttpClientAdapter.HttpClientException | InterruptedException io) {
                // The interrupt flag is restored, so the following sleeps return at once and the
                // remaining attempts run without backoff.
                if (io instanceof InterruptedException) Thread.currentThread().interrupt();
                last = new HttpStepException(step.name, -1,
                        "transport error on step '" + step.name + "': " + io.getMessage());
            }
            // There is no sleep after the final attempt. With the defaults (500 ms, 3 retries) the
            // waits are 500, 1000 and 2000 ms across four attempts.
            if (attempt < maxRetries) sleep(retryBackoffMs * (1L << attempt));
        }
        failures.incrementAndGet();
        throw last != null ? last : new HttpStepException(step.name, -1, "step '" + step.name + "' failed");
    }

    private byte[] buildBody(Step step, Map<String, Object> ctx) {
        if (step.body != null) {
            return resolve(step.body, ctx).getBytes(StandardCharsets.UTF_8);
        }
        if (step.bodyFromField != null) {
            Object v = path(ctx, step.bodyFromField);
            if (v == null) {
                throw new HttpStepException(step.name, -1,
                        "bodyFromField '" + step.bodyFromField + "' not found in context");
            }
            // Non-string values are sent in their String.valueOf form; for example, the number 42
            // becomes the bytes "42".
            String s = String.valueOf(v);
            // Any encoding other than base64 (case-insensitive) is sent as UTF-8 text. The basic
            // decoder throws IllegalArgumentException on characters outside the standard alphabet,
            // such as line breaks.
            return "base64".equalsIgnoreCase(step.bodyEncoding)
                    ? Base64.getDecoder().decode(s)
                    : s.getBytes(StandardCharsets.UTF_8);
        }
        return null; // no body
    }

    /** Apply {@code capture} mappings from the response into the context. */
    private void capture(Step step, HttpClientAdapter.HttpClientResponse resp,
                         Map<String, Object> ctx, Map<String, Object> captured) {
        if (step.capture.isEmpty()) return;
        Object parsedBody = null; // lazily parse
        for (Map.Entry<String, String> e : step.capture.entrySet()) {
            String var = e.getKey();
            String src = e.getValue();
            Object value;
            if (src.equals("status")) {
                value = resp.statusCode();
            } else if (src.startsWith("header:")) {
                value = resp.header(src.substring("header:".length()));
            } else {
                // "body:path.to.field" or a bare body path.
                String pathExpr = src.startsWith("body:") ? src.substring("body:".length()) : src;
                if (parsedBody == null) {
                    try {
                        // Parsed at most once per step, and only when a body capture exists.
                        // Jackson cannot parse an empty body, so a body capture on one fails as
                        // "not JSON".
                        parsedBody = MAPPER.readValue(resp.body() == null ? new byte[0] : resp.body(), Object.class);
                    } catch (Exception bad) {
                        throw new HttpStepException(step.name, resp.statusCode(),
                                "capture '" + var + "': response body is not JSON");
                    }
                }
                // "body:" with nothing after it yields the whole parsed body, because path returns
                // the root for an empty path.
                value = path(parsedBody, pathExpr);
            }
            // A null capture fails the step after its request has already succeeded. No checkpoint
            // is saved for it, so a retried record sends this step again, or starts over when
            // there is no idempotency key. Values must also be non-null because Checkpoint copies
            // captured with Map.copyOf, which rejects nulls.
            if (value == null) {
                throw new HttpStepException(step.name, resp.statusCode(),
                        "capture '" + var + "' (" + src + ") resolved to null");
            }
            ctx.put(var, value);
            captured.put(var, value);
        }
    }

    private void applyAuth(Map<String, String> headers) {
        // Type matching is case-insensitive. An unknown type, or a known type missing its
        // credentials, adds no auth header.
        switch (authType == null ? "none" : authType.toUpperCase(Locale.ROOT)) {
            case "BEARER" -> { if (authToken != null) headers.put("Authorization", "Bearer " + authToken); }
            case "BASIC" -> {
                if (authUsername != null && authPassword != null) {
                    String creds = authUsername + ":" + authPassword;
                    headers.put("Authorization", "Basic " + Base64.getEncoder()
                            .encodeToString(creds.getBytes(StandardCharsets.UTF_8)));
                }
            }
            case "API_KEY" -> { if (authApiKey != null) headers.put(authApiKeyHeader, authApiKey); }
            default -> { }
        }
    }

    // ── Templating ──────────────────────────────────────────────────────────

    /** Substitute every {@code ${path}} with its context value; a missing var is an error. */
    private String resolve(String template, Map<String, Object> ctx) {
        // Templates without "${" are returned unchanged, null included.
        if (template == null || template.indexOf("${") < 0) return template;
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // The name is trimmed, so ${ imageId } and ${imageId} resolve alike.
            Object v = path(ctx, m.group(1).trim());
            if (v == null) {
                throw new IllegalStateException("unresolved template variable '${" + m.group(1).trim() + "}'");
            }
            // quoteReplacement keeps $ and \ in values literal instead of reading them as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(v)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Dot-path lookup into nested maps / lists (numeric segment = list index). */
    static Object path(Object root, String dotPath) {
        if (dotPath == null || dotPath.isEmpty()) return root;
        Object cur = root;
        // Segments are split on '.', so a key that itself contains a dot cannot be reached. split
        // also drops trailing empty segments, so "a.b." reads as "a.b".
        for (String seg : dotPath.split("\\.")) {
            if (cur == null) return null;
            if (cur instanceof Map<?, ?> map) {
                cur = map.get(seg);
            } else if (cur instanceof List<?> listv) {
                int idx;
                try { idx = Integer.parseInt(seg); } catch (NumberFormatException nfe) { return null; }
                // A negative or out-of-range index yields null rather than throwing. A non-numeric
                // segment on a list also yields null.
                cur = (idx < 0 || idx >= listv.size()) ? null : listv.get(idx);
            } else {
                return null;
            }
        }
        return cur;
    }

    @Override
    public void flush(Map<String, SinkOffset> offsets) {
        // Entries are merged under the caller's keys, and currentOffset finds one only if it is
        // keyed "topic-partition".
        if (offsets != null) this.offsets.putAll(offsets);
    }

    @Override
    public SinkOffset currentOffset(String topic, int partition) {
        return offsets.get(topic + "-" + partition);
    }

    @Override
    public void stop() {
        // Resets started so start can run again after stop; close, by contrast, is one-way.
        if (started.compareAndSet(true, false)) {
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            stop();
            if (client != null) {
                try { client.close(); } catch (Exception e) {
                    log.warn("HttpMultiStepSinkConnector '{}' client close failed: {}", connectorId, e.getMessage());
                }
            }
        }
    }

    @Override
    public ConnectorStatus status() {
        // The message is rebuilt from the counters on each call, and the stored message is
        // dropped.
        return ConnectorStatus.of(currentStatus.state(),
                "records=" + recordsSent.get() + " steps=" + stepsSent.get() + " failures=" + failures.get());
    }

    @Override
    public ConnectorMetadata metadata() {
        // Uses the fixed CONNECTOR_ID, not the configured connectorId.
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("HTTP Multi-Step Sink")
                .version("0.6.0")
                .author("StreamFlow")
                .description("Sequence of dependent HTTP calls per record, with response-capture "
                        + "chaining and binary upload — for register→upload→create publish handshakes.")
                .build();
    }

    long recordsSentCount() { return recordsSent.get(); }
    long stepsSentCount() { return stepsSent.get(); }
    long failuresCount() { return failures.get(); }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    private static String snippet(byte[] body) {
        if (body == null || body.length == 0) return "";
        String s = new String(body, StandardCharsets.UTF_8);
        // Limits error messages to the first 180 characters of the response body.
        return s.length() > 180 ? s.substring(0, 180) + "…" : s;
    }

    // ── Checkpoint store ────────────────────────────────────────────────────

    /**
     * Per-record progress: how many leading steps have completed and the
     * variables captured so far. Saved after each step so a later attempt
     * resumes at the next step.
     */
    public record Checkpoint(int completedSteps, Map<String, Object> captured) {
        public Checkpoint {
            // A copy, so later captures do not change a saved checkpoint; a null map becomes
            // empty.
            captured = captured == null ? Map.of() : Map.copyOf(captured);
        }
    }

    /** Pluggable checkpoint persistence. Default {@link InMemoryCheckpointStore}. */
    public interface CheckpointStore {
        /** Load checkpoint for {@code key}, or {@code null} if none. */
        Checkpoint load(String key);
        /** Save / overwrite checkpoint for {@code key}. */
        void save(String key, Checkpoint checkpoint);
        /** Clear the checkpoint for {@code key} (sequence completed). */
        void clear(String key);
    }

    /** Default in-process checkpoint store (resumes only within one JVM). */
    public static final class InMemoryCheckpointStore implements CheckpointStore {
        /**
         * Held in memory only, so checkpoints are lost when the JVM exits.
         */
        private final Map<String, Checkpoint> map = new ConcurrentHashMap<>();
        @Override public Checkpoint load(String key) { return map.get(key); }
        @Override public void save(String key, Checkpoint cp) { map.put(key, cp); }
        @Override public void clear(String key) { map.remove(key); }
        public int size() { return map.size(); }
    }

    /** Failure on a single HTTP step. */
    public static final class HttpStepException extends RuntimeException {
        private final String step;
        private final int statusCode;
        public HttpStepException(String step, int statusCode, String message) {
            super("step '" + step + "': " + message);
            this.step = step;
            this.statusCode = statusCode;
        }
        public String step() { return step; }
        public int statusCode() { return statusCode; }
    }

    // ── Step model ──────────────────────────────────────────────────────────

    /** One parsed step. Package-private — built from config via {@link #from(Map)}. */
    static final class Step {
        final String name;
        final String method;
        final String url;
        final Map<String, String> headers;
        final String body;          // template (takes precedence over bodyFromField)
        final String bodyFromField; // path into context whose value is the body bytes
        final String bodyEncoding;  // "text" | "base64"
        final Map<String, String> capture; // var -> status | header:X | body:path | path
        final List<Integer> expectStatus;  // empty ⇒ any 2xx

        private Step(String name, String method, String url, Map<String, String> headers,
                     String body, String bodyFromField, String bodyEncoding,
                     Map<String, String> capture, List<Integer> expectStatus) {
            this.name = name;
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
            this.bodyFromField = bodyFromField;
            this.bodyEncoding = bodyEncoding;
            this.capture = capture;
            this.expectStatus = expectStatus;
        }

        boolean accepts(int code) {
            // An explicit expectStatus replaces the 2xx default. [201] rejects 200, and a listed
            // 5xx counts as success without retry.
            return expectStatus.isEmpty() ? (code >= 200 && code < 300) : expectStatus.contains(code);
        }

        static Step from(Map<String, Object> m) {
            String name = str(m.get("name"), "step");
            // Upper-cased so that "put" and "PUT" name the same method.
            String method = str(m.get("method"), "POST").toUpperCase(Locale.ROOT);
            String url = str(m.get("url"), null);
            if (url == null || url.isBlank()) {
                throw new IllegalArgumentException("step '" + name + "' is missing 'url'");
            }
            Map<String, String> headers = new LinkedHashMap<>();
            if (m.get("headers") instanceof Map<?, ?> hm) {
                for (Map.Entry<?, ?> e : hm.entrySet()) {
                    headers.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            String body = m.get("body") != null ? String.valueOf(m.get("body")) : null;
            String bodyFromField = m.get("bodyFromField") != null ? String.valueOf(m.get("bodyFromField")) : null;
            String bodyEncoding = str(m.get("bodyEncoding"), "text");
            Map<String, String> capture = new LinkedHashMap<>();
            if (m.get("capture") instanceof Map<?, ?> cm) {
                for (Map.Entry<?, ?> e : cm.entrySet()) {
                    capture.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            List<Integer> expect = new ArrayList<>();
            Object es = m.get("expectStatus");
            // A single number or a list is accepted. A lone string such as "201" is ignored and
            // leaves the 2xx default. A non-numeric list element throws NumberFormatException
            // during initialize.
            if (es instanceof Number n) {
                expect.add(n.intValue());
            } else if (es instanceof List<?> l) {
                for (Object o : l) {
                    expect.add(o instanceof Number num ? num.intValue() : Integer.parseInt(String.valueOf(o)));
                }
            }
            return new Step(name, method, url, Collections.unmodifiableMap(headers),
                    body, bodyFromField, bodyEncoding, Collections.unmodifiableMap(capture), List.copyOf(expect));
        }

        private static String str(Object o, String def) {
            return o == null ? def : String.valueOf(o);
        }
    }
}
