/*
 * Forwards sink records to one HTTP endpoint, either one request per record value or as JSON-array
 * batches, and remembers the last delivered offset per key. initialize turns the properties into
 * an HttpConnectorConfig and builds the client through the injected factory. The synchronized put
 * then routes every body through deliver, which applies the circuit breaker, and sendWithRetry,
 * which runs the attempts. Offsets are recorded only after a delivery returns, so an exception
 * from put leaves the failing records and all later ones untracked. put needs initialize to have
 * run and refuses every call after close.
 */
package com.cydato.connect.http;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink connector that forwards records to an external URL, configured by the {@code http.sink.*}
 * keys of {@link HttpConnectorConfig}: each record value is sent as the body of one request
 * ({@code http.sink.method} to {@code http.sink.target.url}, {@code http.content.type} plus the
 * {@code http.sink.header.*} headers), or with {@code http.sink.batch.enabled} up to
 * {@code http.sink.batch.size} records as one JSON array. 429, 5xx and transport errors are retried
 * {@code http.sink.retries} times (a {@code Retry-After} in seconds replaces the backoff); after
 * {@code http.sink.circuit.breaker.failure.threshold} failed deliveries in a row, deliveries fail at
 * once until {@code http.sink.circuit.breaker.reset.timeout.ms} has passed.
 */
public final class HttpSinkConnector implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(HttpSinkConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String CONNECTOR_ID = "http-sink";
    private static final long INITIAL_BACKOFF_MS = 200L;
    private static final long MAX_BACKOFF_MS = 30_000L;

    private final Function<HttpConnectorConfig, HttpClientAdapter> clientFactory;
    private volatile HttpConnectorConfig config;
    private volatile HttpClientAdapter client;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    private final Map<String, SinkOffset> offsets = new ConcurrentHashMap<>();
    /**
     * Circuit-breaker state, read and written only inside deliver, which runs under put's lock.
     */
    private int consecutiveFailures;
    private long circuitOpenUntilMs;

    public HttpSinkConnector() {
        this(JdkHttpClientAdapter::new);
    }

    public HttpSinkConnector(Function<HttpConnectorConfig, HttpClientAdapter> clientFactory) {
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    /**
     * The text at {@code jsonPointer} (RFC 6901, e.g. {@code /meta/next_cursor}) in {@code json}: a
     * string, number or boolean as its text, an object or array as JSON; null when the body is not
     * JSON or the pointer finds nothing or a JSON null.
     */
    public static String extractJsonString(String json, String jsonPointer) {
        // Blank input or a null pointer gives null before any parsing; any exception from parsing
        // or from an ill-formed pointer also becomes null.
        if (json == null || json.isBlank() || jsonPointer == null) return null;
        try {
            JsonNode node = MAPPER.readTree(json).at(jsonPointer);
            if (node.isMissingNode() || node.isNull()) return null;
            // For {"meta":{"next_cursor":"abc","n":5}}, /meta/next_cursor gives abc, /meta/n gives
            // 5 and /meta gives the whole object as JSON text.
            return node.isValueNode() ? node.asText() : node.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String connectorId() {
        return CONNECTOR_ID;
    }

    @Override
    public void initialize(ConnectorConfig connectorConfig) {
        Objects.requireNonNull(connectorConfig, "config");
        Map<String, String> props = new HashMap<>();
        // Values become strings with nulls kept as null, because HttpConnectorConfig.from takes a
        // string map.
        connectorConfig.properties().forEach((k, v) -> props.put(k, v != null ? v.toString() : null));
        HttpConnectorConfig cfg = HttpConnectorConfig.from(props);
        if (cfg.targetUrl() == null || cfg.targetUrl().isBlank()) {
            throw new IllegalArgumentException(HttpConnectorConfig.TARGET_URL + " is required");
        }
        this.config = cfg;
        this.client = clientFactory.apply(cfg);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
    }

    @Override
    public void start() {
        if (config == null) throw new IllegalStateException("Connector must be initialized before starting");
        if (started.compareAndSet(false, true)) {
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Forwarding to " + config.targetUrl());
        }
    }

    @Override
    public synchronized void put(List<SinkRecord> records) {
        if (closed.get()) throw new IllegalStateException("connector is closed");
        if (records == null || records.isEmpty()) return;
        if (config.batchEnabled()) {
            // Slices the records into chunks of batchSize: 1200 records with size 500 go as
            // records 0-499, 500-999 and 1000-1199, in three requests sent in order.
            for (int i = 0; i < records.size(); i += config.batchSize()) {
                List<SinkRecord> chunk = records.subList(i, Math.min(records.size(), i + config.batchSize()));
                deliver(jsonArray(chunk));
                // Tracked only after deliver returns, so a chunk whose delivery throws is not
                // recorded, and neither is any chunk after it.
                chunk.forEach(this::track);
            }
        } else {
            for (SinkRecord record : records) {
                deliver(record.value());
                track(record);
            }
        }
    }

    private void track(SinkRecord r) {
        // Negative offsets are clamped to 0. A later record with the same key replaces an earlier
        // one, so the map holds the most recent delivered offset.
        SinkOffset offset = new SinkOffset(r.topic(), r.partition(), Math.max(0, r.offset()));
        offsets.put(offset.key(), offset);
    }

    /**
     * Each value is parsed as JSON where possible and otherwise embedded as a JSON string: values
     * {"a":1}, abc, an empty byte array and null give [{"a":1},"abc","",null].
     */
    private static byte[] jsonArray(List<SinkRecord> records) {
        ArrayNode array = MAPPER.createArrayNode();
        for (SinkRecord r : records) {
            String text = r.value() == null ? null : new String(r.value(), StandardCharsets.UTF_8);
            JsonNode node;
            try {
                node = text == null ? MAPPER.nullNode() : MAPPER.readTree(text);
            } catch (Exception notJson) {
                node = MAPPER.getNodeFactory().textNode(text);
            }
            // readTree returns a missing node for empty input instead of throwing, so that case
            // also falls back to a text node.
            array.add(node == null || node.isMissingNode() ? MAPPER.getNodeFactory().textNode(text) : node);
        }
        try {
            return MAPPER.writeValueAsBytes(array);
        } catch (Exception e) {
            throw new IllegalStateException("cannot encode batch", e);
        }
    }

    /** One delivery through the circuit breaker. */
    private void deliver(byte[] body) {
        long now = System.currentTimeMillis();
        // While the circuit is open, the call fails without touching the failure count, so the
        // count is still at or above the threshold when the open period ends.
        if (now < circuitOpenUntilMs) {
            throw new IllegalStateException("HTTP sink circuit open until " + circuitOpenUntilMs);
        }
        try {
            sendWithRetry(body);
            consecutiveFailures = 0;
        } catch (RuntimeException e) {
            // Counts whole deliveries, not attempts. With a threshold of 3, the third failed
            // delivery in a row opens the circuit for the reset timeout. Once that expires, one
            // more failure reopens it at once, since only a success sets the count back to 0.
            if (++consecutiveFailures >= config.circuitBreakerFailureThreshold()) {
                circuitOpenUntilMs = System.currentTimeMillis() + config.circuitBreakerResetTimeout().toMillis();
                log.warn("HTTP sink circuit opened after {} failed deliveries", consecutiveFailures);
            }
            throw e;
        }
    }

    private void sendWithRetry(byte[] body) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", config.contentType());
        // Sink headers are added after Content-Type, so a sink header with exactly that name
        // replaces the configured content type.
        headers.putAll(config.sinkHeaders());
        long backoff = INITIAL_BACKOFF_MS;
        // Attempts continue until a success, or until a failure with attempt greater than retries,
        // so retries 3 allows 4 attempts. Delays double from 200 ms (200, 400, 800, ...) up to 30
        // s.
        for (int attempt = 1; ; attempt++) {
            try {
                HttpClientAdapter.HttpClientResponse resp = client.send(new HttpClientAdapter.HttpClientRequest(
                        config.targetUrl(), config.method(), headers, body, config.timeout().toMillis()));
                int sc = resp.statusCode();
                if (sc >= 200 && sc < 300) return;
                boolean transientStatus = sc == 429 || (sc >= 500 && sc <= 599);
                // Any status other than 2xx, 429 or 5xx, such as 400 or 404, fails on the first
                // attempt without a retry.
                if (!transientStatus || attempt > config.retries()) {
                    throw new IllegalStateException("HTTP sink delivery failed: HTTP " + sc + " after "
                            + attempt + " attempt(s)");
                }
                // A Retry-After replaces only this sleep; the backoff still doubles afterwards for
                // later attempts.
                sleep(retryAfterMillis(resp, backoff));
            } catch (HttpClientAdapter.HttpClientException transport) {
                if (attempt > config.retries()) {
                    throw new IllegalStateException("HTTP sink transport error after " + attempt + " attempt(s)", transport);
                }
                sleep(backoff);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("HTTP sink interrupted during delivery", ie);
            }
            // Reached only after a sleep in either branch; a success returns and a final failure
            // throws before this point.
            backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
        }
    }

    /** {@code Retry-After} in seconds, capped; otherwise the backoff. */
    static long retryAfterMillis(HttpClientAdapter.HttpClientResponse resp, long fallbackMs) {
        String retryAfter = resp.header("Retry-After");
        if (retryAfter == null || retryAfter.isBlank()) return fallbackMs;
        try {
            long secs = Long.parseLong(retryAfter.trim());
            // Retry-After 5 gives 5000 ms and 120 gives the 30000 ms cap. A negative, blank or
            // non-numeric value, an HTTP date included, falls back to the backoff.
            return secs < 0 ? fallbackMs : Math.min(secs * 1_000L, MAX_BACKOFF_MS);
        } catch (NumberFormatException e) {
            return fallbackMs;
        }
    }

    private static void sleep(long ms) {
        // Zero or negative delays return at once. An interrupt restores the thread's flag and ends
        // the delivery as an IllegalStateException.
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("HTTP sink interrupted during retry backoff", ie);
        }
    }

    @Override
    public void flush(Map<String, SinkOffset> offsets) {
        // Given offsets overwrite tracked ones under the same keys; a null map is ignored.
        if (offsets != null) this.offsets.putAll(offsets);
    }

    @Override
    public SinkOffset currentOffset(String topic, int partition) {
        return offsets.get(topic + ":" + partition);
    }

    @Override
    public void stop() {
        // Only changes the status: the client stays open and put still delivers until close.
        if (started.compareAndSet(true, false)) {
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
        }
    }

    @Override
    public void close() {
        // Runs once. After it, put throws, and the client is closed even if start never ran.
        if (closed.compareAndSet(false, true)) {
            stop();
            if (client != null) client.close();
        }
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("HTTP Sink Connector")
                .description("Forwards records to an external HTTP endpoint")
                .version("0.5.0")
                .author("StreamFlow")
                .type(ConnectorType.SINK)
                .supportedFormats(List.of("json", "binary"))
                .build();
    }
}
