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
 * Shared scaffolding for the analytics sink family. Each provider follows
 * the same shape:
 *
 * <ol>
 *   <li>Buffer inbound records until {@code <prefix>.batch.max} is hit or a
 *       caller-driven {@link #flush(Map)} arrives.</li>
 *   <li>Encode the batch into the provider's wire format
 *       ({@link #encodeBatch(List)}).</li>
 *   <li>Attach auth headers ({@link #authHeaders(ConnectorConfig)}).</li>
 *   <li>POST against the configured endpoint; retry with exponential back-off
 *       on transport errors and transient statuses (HTTP&nbsp;429,
 *       HTTP&nbsp;5xx) up to {@code <prefix>.retry.max}; surface failures via
 *       {@link ConnectorStatus.State#FAILED}.</li>
 * </ol>
 *
 * <p>Subclasses override only the provider-specific bits: {@link #providerId},
 * {@link #displayName}, {@link #configPrefix}, {@link #endpoint},
 * {@link #authHeaders}, and {@link #encodeBatch}. The retry loop, buffering,
 * status bookkeeping, and {@link ConnectorMetadata} surface stay in the base.
 *
 * <h2>Configuration</h2>
 *
 * <p>Each subclass picks its own prefix (e.g. {@code amplitude}); the base
 * recognises these keys against that prefix:
 *
 * <ul>
 *   <li>{@code <prefix>.batch.max}           &mdash; default 100</li>
 *   <li>{@code <prefix>.retry.max}           &mdash; default 4 (initial attempt + 4 retries)</li>
 *   <li>{@code <prefix>.request.timeout.ms}  &mdash; default 30s per attempt</li>
 * </ul>
 */
public abstract class AnalyticsEventSinkBase implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(AnalyticsEventSinkBase.class);

    /** Initial back-off delay between retries; doubles up to {@link #MAX_BACKOFF_MS}. */
    static final long INITIAL_BACKOFF_MS = 200L;
    /** Ceiling for the back-off delay. */
    static final long MAX_BACKOFF_MS = 30_000L;

    /**
     * Per-instance factory, called once for each transition into the started state.
     */
    private final Supplier<HttpClientAdapter> clientFactory;
    private volatile ConnectorConfig config;
    private volatile HttpClientAdapter client;

    /**
     * These defaults hold only until initialize() overwrites them from config.
     */
    private volatile int batchMax = 100;
    private volatile int maxRetries = 4;
    private volatile long requestTimeoutMs = 30_000L;

    private volatile ConnectorStatus currentStatus =
            ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    /** Inbound records waiting for the next batch. Synchronised buffer. */
    private final List<SinkRecord> buffer = Collections.synchronizedList(new ArrayList<>());

    /** Highest committed offset per partition. */
    private final Map<String, SinkOffset> committedOffsets = new ConcurrentHashMap<>();

    /**
     * closed is terminal and never reset. stop() only clears started, so start() may be called
     * again after stop() but never after close().
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed  = new AtomicBoolean(false);

    /** Total successful POSTs. */
    private final AtomicLong batchesSent = new AtomicLong();
    /** Total records handed off to a successful POST. */
    private final AtomicLong recordsSent = new AtomicLong();

    protected AnalyticsEventSinkBase() {
        this(() -> new JdkHttpClientAdapter(HttpClient.newHttpClient(), 10_000L));
    }

    protected AnalyticsEventSinkBase(Supplier<HttpClientAdapter> clientFactory) {
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    /* ---------------------------------------------------------------------
     * Subclass hooks — override these in each provider.
     * ------------------------------------------------------------------- */

    /** Stable provider id, e.g. {@code "amplitude-sink"}. */
    protected abstract String providerId();

    /** Human-readable name, e.g. {@code "Amplitude"}. */
    protected abstract String displayName();

    /** Property prefix used to look up provider-specific config, e.g. {@code "amplitude"}. */
    protected abstract String configPrefix();

    /** POST URL for outbound batches. */
    protected abstract String endpoint(ConnectorConfig cfg);

    /** Headers required by the provider's auth model. */
    protected abstract Map<String, String> authHeaders(ConnectorConfig cfg);

    /**
     * Serialise a batch of records into the provider's wire format. Subclasses
     * own this; the base only knows bytes go on the wire.
     */
    protected abstract byte[] encodeBatch(List<SinkRecord> batch);

    /** Optional extra config check. Default no-op. */
    protected void validateConfig(ConnectorConfig cfg) {}

    /* ---------------------------------------------------------------------
     * SinkConnector contract — base implementation
     * ------------------------------------------------------------------- */

    @Override
    public String connectorId() {
        return providerId();
    }

    @Override
    public ConnectorType type() {
        return ConnectorType.SINK;
    }

    @Override
    public void initialize(ConnectorConfig cfg) {
        this.config = Objects.requireNonNull(cfg, "config");
        String p = configPrefix();
        // Clamped ranges: batch.max of 1 or more, retry.max of 0 or more (0 still makes one
        // attempt), and a timeout of at least 1000 ms. A configured 0 timeout becomes 1000.
        this.batchMax         = Math.max(1,  cfg.getInt (p + ".batch.max",          100));
        this.maxRetries       = Math.max(0,  cfg.getInt (p + ".retry.max",           4));
        this.requestTimeoutMs = Math.max(1_000L, cfg.getLong(p + ".request.timeout.ms", 30_000L));
        // Runs after the fields are set, so a subclass check throws with this instance already
        // holding the config.
        validateConfig(cfg);
    }

    @Override
    public void start() {
        if (closed.get()) {
            throw new IllegalStateException(providerId() + " has been closed");
        }
        if (config == null) {
            throw new IllegalStateException(providerId() + " not initialized — call initialize() first");
        }
        // compareAndSet makes a repeated start() a no-op. A client is only built on the
        // stopped-to-started transition.
        if (started.compareAndSet(false, true)) {
            this.client = clientFactory.get();
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, null);
        }
    }

    @Override
    public void put(List<SinkRecord> records) {
        ensureRunning();
        if (records == null || records.isEmpty()) return;
        List<SinkRecord> toSend = null;
        // Appending and cutting the batch share one lock, so no record is sent
        // twice or dropped between the copy and clear().
        synchronized (buffer) {
            buffer.addAll(records);
            // Offsets are recorded only once a POST carrying the records has succeeded.
            // The whole buffer goes out, not just batchMax records. With batchMax 100, 90 records
            // buffered and a put of 30 gives one POST of 120.
            if (buffer.size() >= batchMax) {
                toSend = new ArrayList<>(buffer);
                buffer.clear();
            }
        }
        // Delivery runs outside the lock so other threads can keep buffering during retries and
        // back-off sleeps. If it throws, the records buffered by earlier puts go back to the front
        // of the buffer; the records of this call are reported to the caller through the exception.
        if (toSend != null) {
            try {
                deliver(toSend);
            } catch (RuntimeException e) {
                synchronized (buffer) {
                    buffer.addAll(0, toSend.subList(0, toSend.size() - records.size()));
                }
                throw e;
            }
        }
    }

    @Override
    public void flush(Map<String, SinkOffset> offsets) {
        ensureRunning();
        List<SinkRecord> toSend;
        synchronized (buffer) {
            // An empty buffer returns without sending a request.
            if (buffer.isEmpty()) return;
            toSend = new ArrayList<>(buffer);
            buffer.clear();
        }
        deliver(toSend);
    }

    @Override
    public SinkOffset currentOffset(String topic, int partition) {
        // Keys are "<topic>-<partition>", e.g. "orders-3". The result is null for a partition that
        // has never had a record delivered.
        return committedOffsets.get(topic + "-" + partition);
    }

    @Override
    public void stop() {
        // Buffered records and the HTTP client are kept. put() and flush() throw until start() is
        // called again.
        started.set(false);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(providerId())
                .name(displayName())
                .description("Delivers StreamFlow events to " + displayName() + " via its HTTP intake API")
                .version("0.1.0")
                .author("StreamFlow")
                .type(ConnectorType.SINK)
                .supportedFormats(List.of("json"))
                .build();
    }

    @Override
    public void close() {
        // Set closed first so concurrent put(), flush() and start() calls fail fast while the
        // client is being torn down.
        closed.set(true);
        started.set(false);
        HttpClientAdapter c = this.client;
        this.client = null;
        // Close failures are only logged, so close() always finishes and marks the connector
        // STOPPED.
        if (c != null) {
            try { c.close(); } catch (RuntimeException ex) {
                log.warn("{}: HTTP client close threw: {}", providerId(), ex.getMessage());
            }
        }
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    }

    /* ---------------------------------------------------------------------
     * Counters — stable across all sub-classes
     * ------------------------------------------------------------------- */

    /** Number of successful batch POSTs. */
    public long batchesSent() {
        return batchesSent.get();
    }

    /** Number of records that landed in a successful batch POST. */
    public long recordsSent() {
        return recordsSent.get();
    }

    /* ---------------------------------------------------------------------
     * Internals
     * ------------------------------------------------------------------- */

    private void deliver(List<SinkRecord> batch) {
        byte[] body = encodeBatch(batch);
        // Copy into a mutable map because providers return Map.of(). putIfAbsent lets a provider
        // set its own Content-Type.
        Map<String, String> headers = new LinkedHashMap<>(authHeaders(config));
        headers.putIfAbsent("Content-Type", "application/json");
        String url = endpoint(config);

        // With maxRetries 4 there are at most 5 attempts. The delays between them are 200, 400,
        // 800 and 1600 ms, doubling up to a 30 s cap.
        long backoff = INITIAL_BACKOFF_MS;
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                HttpClientAdapter.HttpClientResponse resp = client.send(
                        new HttpClientAdapter.HttpClientRequest(
                                url, "POST", headers, body, requestTimeoutMs));
                int sc = resp.statusCode();
                if (sc >= 200 && sc < 300) {
                    batchesSent.incrementAndGet();
                    recordsSent.addAndGet(batch.size());
                    for (SinkRecord r : batch) trackOffset(r);
                    return;
                }
                // Non-transient statuses such as 400 fail on the first attempt. Transient ones
                // fail once the retries run out. Either way the batch has already left the buffer.
                if (!isTransientStatus(sc) || attempt > maxRetries) {
                    this.currentStatus = ConnectorStatus.of(
                            ConnectorStatus.State.FAILED, providerId() + " HTTP " + sc);
                    throw new IllegalStateException(providerId()
                            + " delivery failed: HTTP " + sc + " after " + attempt + " attempt(s)");
                }
                // Retry-After replaces only this one delay. backoff still doubles for the attempts
                // after it.
                sleep(retryAfterMillis(resp, backoff));
                backoff = Math.min(backoff * 2L, MAX_BACKOFF_MS);
            } catch (HttpClientAdapter.HttpClientException transport) {
                if (attempt > maxRetries) {
                    this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED,
                            transport.getMessage());
                    throw new IllegalStateException(providerId()
                            + " transport error after " + attempt + " attempt(s)", transport);
                }
                sleep(backoff);
                backoff = Math.min(backoff * 2L, MAX_BACKOFF_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, "interrupted");
                throw new IllegalStateException(providerId() + " interrupted during delivery", ie);
            }
        }
    }

    private static boolean isTransientStatus(int sc) {
        // Only 429 and the 5xx range are retried. Every other non-2xx status fails immediately.
        return sc == 429 || (sc >= 500 && sc <= 599);
    }

    /**
     * Only the delta-seconds form is honoured. An HTTP-date, a negative value or text falls back
     * to the back-off delay. "120" gives 30000 because of the cap, and "0" gives no wait.
     */
    private static long retryAfterMillis(HttpClientAdapter.HttpClientResponse resp, long fallbackMs) {
        String retryAfter = resp.header("Retry-After");
        if (retryAfter == null || retryAfter.isBlank()) return fallbackMs;
        try {
            long secs = Long.parseLong(retryAfter.trim());
            if (secs < 0) return fallbackMs;
            return Math.min(secs * 1000L, MAX_BACKOFF_MS);
        } catch (NumberFormatException e) {
            return fallbackMs;
        }
    }

    private static void sleep(long millis) {
        // A zero or negative delay skips sleeping altogether.
        if (millis <= 0) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            // Re-set the interrupt flag before converting to an unchecked exception so callers can
            // still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted during analytics-sink retry backoff", ie);
        }
    }

    private void trackOffset(SinkRecord r) {
        String key = r.topic() + "-" + r.partition();
        // merge keeps the higher offset, so records arriving out of order never move a partition's
        // offset backwards.
        committedOffsets.merge(key, new SinkOffset(r.topic(), r.partition(), r.offset()),
                (cur, incoming) -> incoming.offset() > cur.offset() ? incoming : cur);
    }

    private void ensureRunning() {
        if (closed.get()) {
            throw new IllegalStateException(providerId() + " has been closed");
        }
        if (!started.get()) {
            throw new IllegalStateException(providerId() + " not started — call start() first");
        }
    }

    /**
     * Returns null until initialize() has run.
     */
    protected ConnectorConfig config() {
        return config;
    }

    protected HttpClientAdapter httpClient() {
        return client;
    }
}
