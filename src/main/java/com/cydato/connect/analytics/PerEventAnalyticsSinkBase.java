package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.http.JdkHttpClientAdapter;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template base class for analytics-sink connectors that send one HTTP
 * body per group of records.
 *
 * <p>Subclasses partition the flushed records into groups
 * ({@link #groupKey(SinkRecord)}) and encode each group into one HTTP body
 * via {@link #encodeGroup(String, List)}. A group key that is unique per
 * record gives one request per record, with the retry loop applied to each.
 *
 * <h3>Contract</h3>
 * <ul>
 *   <li><b>{@link #put(List)}</b> buffers records and flushes inline once
 *       {@code batch.max} is reached. Order within a group is preserved.</li>
 *   <li><b>{@link #flush(java.util.Map)}</b> drains the buffer by grouping
 *       and dispatching each group via {@link #encodeGroup(String, List)}.</li>
 *   <li><b>Transient failures (5xx / 429 / IO)</b> are retried up to
 *       {@code retry.max} times with exponential backoff; other non-2xx
 *       responses fail fast.</li>
 *   <li><b>Auth</b> is supplied per-vendor via {@link #authHeaders(ConnectorConfig)}
 *       — vendors that put credentials in the body return an empty map.</li>
 * </ul>
 */
public abstract class PerEventAnalyticsSinkBase implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(PerEventAnalyticsSinkBase.class);

    /** Initial backoff for transient retries. Doubled each subsequent attempt. */
    static final long INITIAL_BACKOFF_MS = 200L;

    /** Hard cap on a single backoff interval so the worst case stays bounded. */
    static final long MAX_BACKOFF_MS = 30_000L;

    private final Supplier<HttpClientAdapter> clientFactory;

    private volatile ConnectorConfig config;
    private volatile HttpClientAdapter client;
    /**
     * These are placeholders; initialize overwrites them with clamped config values.
     */
    private volatile int batchMax = 100;
    private volatile int maxRetries = 4;
    private volatile long requestTimeoutMs = 30_000L;
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    /**
     * Compound steps lock on this list itself, which is the same monitor its synchronized wrapper
     * uses.
     */
    private final List<SinkRecord> buffer = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed "topic-partition". Holds the highest offset seen per partition.
     */
    private final java.util.Map<String, SinkOffset> committedOffsets = new ConcurrentHashMap<>();

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicLong requestsSent = new AtomicLong();
    private final AtomicLong recordsSent = new AtomicLong();

    /** Default constructor — JDK {@link HttpClient}-backed adapter. */
    protected PerEventAnalyticsSinkBase() {
        this(() -> new JdkHttpClientAdapter(HttpClient.newHttpClient(), 10_000L));
    }

    /** Test/DI constructor — caller supplies the {@link HttpClientAdapter} factory. */
    protected PerEventAnalyticsSinkBase(Supplier<HttpClientAdapter> clientFactory) {
        // Fails at construction rather than at start() when the factory is null.
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    /** Stable connector id (e.g. {@code heap-sink}). */
    protected abstract String providerId();

    /** Human-readable display name (e.g. {@code "Heap"}). */
    protected abstract String displayName();

    /** Prefix used to read per-vendor config keys (e.g. {@code "heap"}). */
    protected abstract String configPrefix();

    /** Validate vendor-specific required fields (api key, app id, …). */
    protected void validateConfig(ConnectorConfig cfg) { /* no-op default */ }

    /** Resolved HTTP endpoint URL — read once per delivery. */
    protected abstract String endpoint(ConnectorConfig cfg);

    /** Extra headers added to every HTTP request. */
    protected abstract Map<String, String> authHeaders(ConnectorConfig cfg);

    /**
     * Group key used to partition the flushed records; each distinct key
     * becomes one outbound HTTP request.
     */
    protected abstract String groupKey(SinkRecord record);

    /**
     * Encode a non-empty group of records (every record shares
     * {@link #groupKey(SinkRecord)} = {@code key}) into the HTTP body for
     * one outbound request. The base class POSTs the returned bytes with
     * {@link #authHeaders(ConnectorConfig)} + {@link #endpoint(ConnectorConfig)}
     * and applies the standard 2xx-success / {5xx,429}-retry / other-fail rules.
     */
    protected abstract byte[] encodeGroup(String key, List<SinkRecord> group);

    // --- Public surface -----------------------------------------------------

    @Override public String connectorId() { return providerId(); }

    @Override public ConnectorType type() { return ConnectorType.SINK; }

    @Override
    public void initialize(ConnectorConfig cfg) {
        this.config = Objects.requireNonNull(cfg, "config");
        String p = configPrefix();
        // Values are clamped rather than rejected. batch.max ≤ 0 becomes 1, so every put flushes.
        // A negative retry.max becomes 0. A timeout of 250 becomes 1000 ms.
        this.batchMax = Math.max(1, cfg.getInt(p + ".batch.max", 100));
        this.maxRetries = Math.max(0, cfg.getInt(p + ".retry.max", 4));
        this.requestTimeoutMs = Math.max(1_000L, cfg.getLong(p + ".request.timeout.ms", 30_000L));
        // Runs last, after the prefix-based settings are read. A failure throws
        // IllegalArgumentException to the caller.
        validateConfig(cfg);
    }

    @Override
    public void start() {
        // Closing is terminal; a closed connector can never start again.
        if (closed.get()) throw new IllegalStateException(providerId() + " has been closed");
        if (config == null) throw new IllegalStateException(providerId() + " not initialized — call initialize() first");
        // Only the call that flips started creates the client, so a repeated start() is a no-op.
        if (started.compareAndSet(false, true)) {
            this.client = clientFactory.get();
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, null);
        }
    }

    @Override
    public void put(List<SinkRecord> records) {
        // Checked before the empty check, so even an empty put fails when the connector is not
        // running.
        ensureRunning();
        if (records == null || records.isEmpty()) return;
        List<SinkRecord> toFlush = null;
        // Append and the threshold drain share one lock, so two concurrent puts
        // cannot both drain the same records.
        synchronized (buffer) {
            buffer.addAll(records);
            // Compares against the whole buffer. With batch.max 100, a single put of 250 drains
            // all 250 in one delivery.
            if (buffer.size() >= batchMax) {
                toFlush = new ArrayList<>(buffer);
                buffer.clear();
            }
        }
        // Delivery runs outside the lock so slow HTTP does not block other puts. If it throws, the
        // records buffered by earlier puts go back to the front of the buffer; the records of this
        // call are reported to the caller through the exception.
        if (toFlush != null) {
            try {
                deliverGrouped(toFlush);
            } catch (RuntimeException e) {
                synchronized (buffer) {
                    buffer.addAll(0, toFlush.subList(0, toFlush.size() - records.size()));
                }
                throw e;
            }
        }
    }

    @Override
    public void flush(java.util.Map<String, SinkOffset> offsets) {
        ensureRunning();
        List<SinkRecord> toFlush;
        synchronized (buffer) {
            // An empty buffer sends no request.
            if (buffer.isEmpty()) return;
            toFlush = new ArrayList<>(buffer);
            buffer.clear();
        }
        deliverGrouped(toFlush);
    }

    @Override
    public SinkOffset currentOffset(String topic, int partition) {
        // Returns null when no record from that topic-partition has been delivered.
        return committedOffsets.get(topic + "-" + partition);
    }

    @Override
    public void stop() {
        // Neither the client nor the buffer is touched. Buffered records wait until start() is
        // called again.
        started.set(false);
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    }

    @Override public ConnectorStatus status() { return currentStatus; }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(providerId())
                .name(displayName())
                .description("Delivers StreamFlow events to " + displayName()
                        + " via its HTTP intake API")
                .version("0.1.0")
                .author("StreamFlow")
                .type(ConnectorType.SINK)
                .supportedFormats(java.util.List.of("json"))
                .build();
    }

    @Override
    public void close() {
        // Set first so concurrent put/flush calls begin failing in ensureRunning.
        closed.set(true);
        started.set(false);
        HttpClientAdapter c = this.client;
        // Cleared before closing, so a second close() finds null and skips.
        this.client = null;
        if (c != null) {
            try {
                c.close();
            } catch (RuntimeException ex) {
                log.warn("{}: HTTP client close threw: {}", providerId(), ex.getMessage());
            }
        }
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    }

    // --- Public diagnostics -------------------------------------------------

    /** Number of successful HTTP requests issued (one per group). */
    public long requestsSent() { return requestsSent.get(); }

    /** Number of records contained in successful HTTP requests. */
    public long recordsSent() { return recordsSent.get(); }

    // --- Internal -----------------------------------------------------------

    protected ConnectorConfig config() { return config; }
    protected HttpClientAdapter httpClient() { return client; }

    /** Partition {@code records} by {@link #groupKey(SinkRecord)} and POST each group. */
    private void deliverGrouped(List<SinkRecord> records) {
        // LinkedHashMap keeps groups in first-seen order. Records keep arrival order inside each
        // group.
        Map<String, List<SinkRecord>> groups = new LinkedHashMap<>();
        for (SinkRecord r : records) {
            groups.computeIfAbsent(groupKey(r), k -> new ArrayList<>()).add(r);
        }
        // Read once and shared by every group in this delivery.
        String url = endpoint(config);
        Map<String, String> headers = new LinkedHashMap<>(authHeaders(config));
        // putIfAbsent lets a vendor's own Content-Type header (same exact key) win.
        headers.putIfAbsent("Content-Type", "application/json");

        // Groups are sent one after another. If one group throws, later groups are not sent, while
        // earlier ones stay sent and counted.
        for (Map.Entry<String, List<SinkRecord>> e : groups.entrySet()) {
            byte[] body = encodeGroup(e.getKey(), e.getValue());
            sendWithRetry(url, headers, body);
            // Offsets and counters move only after a 2xx response.
            for (SinkRecord r : e.getValue()) {
                trackOffset(r);
            }
            requestsSent.incrementAndGet();
            recordsSent.addAndGet(e.getValue().size());
        }
    }

    /**
     * POST {@code body} to {@code url} with retry on transient failures.
     *
     * <p>Retry policy:
     * <ul>
     *   <li>HTTP 200..299 → success, return.</li>
     *   <li>HTTP 429 / 5xx → retry with exponential backoff (bounded).</li>
     *   <li>Any other status → fail immediately.</li>
     *   <li>{@link HttpClientAdapter.HttpClientException} → retry with exponential backoff.</li>
     * </ul>
     *
     * @throws IllegalStateException when retries are exhausted or a
     *         non-retryable HTTP status is observed; the original
     *         {@link HttpClientAdapter.HttpClientException} is attached as the cause when
     *         applicable.
     */
    private void sendWithRetry(String url, Map<String, String> headers, byte[] body) {
        long backoff = INITIAL_BACKOFF_MS;
        // The first attempt plus up to maxRetries re-attempts. With 4, that is 5 attempts, and
        // default backoffs run 200, 400, 800, 1600 ms.
        for (int attempt = 1; ; attempt++) {
            try {
                HttpClientAdapter.HttpClientResponse resp = client.send(
                        new HttpClientAdapter.HttpClientRequest(url, "POST", headers, body, requestTimeoutMs));
                int sc = resp.statusCode();
                if (sc >= 200 && sc < 300) return;
                if (isTransientStatus(sc) && attempt <= maxRetries) {
                    // Retry-After can replace this sleep, but backoff still doubles for the next
                    // attempt.
                    sleep(retryAfterMillis(resp, backoff));
                    // The doubling caps at 30000 ms: 200, 400, …, 25600, then 30000.
                    backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
                    continue;
                }
                // Status is set to FAILED before throwing so status() reports the cause.
                currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED,
                        providerId() + " HTTP " + sc);
                throw new IllegalStateException(providerId() + " delivery failed: HTTP "
                        + sc + " after " + attempt + " attempt(s)");
            } catch (HttpClientAdapter.HttpClientException transport) {
                // Transport errors ignore Retry-After and use the exponential backoff only.
                if (attempt <= maxRetries) {
                    sleep(backoff);
                    backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
                    continue;
                }
                currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED,
                        transport.getMessage());
                throw new IllegalStateException(providerId()
                        + " transport error after " + attempt + " attempt(s)", transport);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before converting to an unchecked exception.
                Thread.currentThread().interrupt();
                currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, "interrupted");
                throw new IllegalStateException(providerId() + " interrupted during delivery", ie);
            }
        }
    }

    private static boolean isTransientStatus(int sc) {
        // 429 plus the whole 500-599 range. Every other non-2xx status fails on the first
        // response.
        return sc == 429 || (sc >= 500 && sc <= 599);
    }

    /**
     * Honor a {@code Retry-After} response header if present (seconds);
     * otherwise use the exponential-backoff value. Capped at
     * {@link #MAX_BACKOFF_MS} so a misbehaving server can't park the
     * runtime indefinitely.
     */
    private static long retryAfterMillis(HttpClientAdapter.HttpClientResponse resp, long fallbackMs) {
        String retryAfter = resp.header("Retry-After");
        if (retryAfter == null || retryAfter.isBlank()) {
            return fallbackMs;
        }
        try {
            // Only the integer-seconds form is parsed; anything else
            // falls back to the exponential backoff.
            long secs = Long.parseLong(retryAfter.trim());
            // A negative value falls back to backoff. "0" returns 0, which retries at once. "5"
            // gives 5000 ms and "120" is capped at 30000 ms.
            if (secs < 0) return fallbackMs;
            return Math.min(secs * 1_000L, MAX_BACKOFF_MS);
        } catch (NumberFormatException e) {
            return fallbackMs;
        }
    }

    private static void sleep(long millis) {
        // A zero or negative delay skips sleeping entirely.
        if (millis <= 0) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted during analytics-sink retry backoff", ie);
        }
    }

    private void trackOffset(SinkRecord r) {
        String key = r.topic() + "-" + r.partition();
        // merge keeps the larger offset, so out-of-order records never move a partition back. This
        // happens on successful delivery, not at buffering time.
        committedOffsets.merge(key, new SinkOffset(r.topic(), r.partition(), r.offset()),
                (cur, incoming) -> incoming.offset() > cur.offset() ? incoming : cur);
    }

    private void ensureRunning() {
        if (closed.get()) throw new IllegalStateException(providerId() + " has been closed");
        // Also fails after stop(), until start() is called again.
        if (!started.get()) throw new IllegalStateException(providerId() + " not started — call start() first");
    }
}
