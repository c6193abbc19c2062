/*
 * Polls an HTTP events endpoint with a Bearer key and turns each returned JSON event into a
 * SourceRecord on one topic. initialize reads and clamps the settings, start creates the HTTP
 * client, and poll returns nothing until both have run and close has not. Each poll fetches one
 * page, follows "next" links while pages come back full, reverses the collected events so the
 * oldest comes first, and advances a shared timestamp cursor. That cursor feeds the "after"
 * parameter of the next request, and commit can only move it forward.
 */
package com.cydato.connect.analytics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.http.JdkHttpClientAdapter;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostHog source connector — polls PostHog's events query API and emits each
 * event as a {@link SourceRecord} on the configured topic.
 *
 * <h3>Authentication</h3>
 *
 * <p>PostHog's private API uses a personal API key, stored under
 * {@code posthog.personal.api.key} and emitted as a Bearer token on every request.
 *
 * <h3>Configuration</h3>
 *
 * <table>
 *   <caption>Recognised {@code posthog.*} keys</caption>
 *   <thead>
 *     <tr><th>Key</th><th>Required</th><th>Default</th><th>Purpose</th></tr>
 *   </thead>
 *   <tbody>
 *     <tr><td>{@code posthog.personal.api.key}</td><td>yes</td><td>—</td>
 *         <td>Bearer token for {@code /api/event/}.</td></tr>
 *     <tr><td>{@code posthog.source.endpoint}</td><td>no</td><td>{@code https://app.posthog.com/api/event/}</td>
 *         <td>Endpoint override.</td></tr>
 *     <tr><td>{@code posthog.source.limit}</td><td>no</td><td>{@code 100}</td>
 *         <td>Number of events requested per poll.</td></tr>
 *     <tr><td>{@code posthog.source.after}</td><td>no</td><td>—</td>
 *         <td>Initial cursor, sent as the {@code after} query parameter.</td></tr>
 *     <tr><td>{@code posthog.topic}</td><td>no</td><td>{@code posthog-events}</td>
 *         <td>Target topic the events are routed to.</td></tr>
 *     <tr><td>{@code posthog.retry.max}</td><td>no</td><td>{@code 4}</td>
 *         <td>Bounded HTTP retry count per poll. 4xx (except 429) are not retried.</td></tr>
 *     <tr><td>{@code posthog.request.timeout.ms}</td><td>no</td><td>{@code 30000}</td>
 *         <td>Per-request HTTP timeout.</td></tr>
 *   </tbody>
 * </table>
 *
 * <h3>Offset semantics</h3>
 *
 * <p>The offset is the latest {@code timestamp} observed. Subsequent polls send
 * {@code &after=<offset>}. On {@link #commit commit(List)} the in-memory cursor
 * is advanced to the latest committed cursor.
 *
 * <p>All HTTP traffic flows through {@link HttpClientAdapter}.
 */
public final class PostHogSourceConnector implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(PostHogSourceConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String CONNECTOR_ID = "posthog-source";
    private static final String DEFAULT_ENDPOINT = "https://app.posthog.com/api/event/";
    private static final long INITIAL_BACKOFF_MS = 200L;
    private static final long MAX_BACKOFF_MS = 30_000L;

    /**
     * Called once per successful start, so each start gets a fresh client from this factory.
     */
    private final Supplier<HttpClientAdapter> clientFactory;

    private volatile ConnectorConfig config;
    private volatile HttpClientAdapter client;
    private volatile String topic = "posthog-events";
    private volatile int maxRetries = 4;
    private volatile long requestTimeoutMs = 30_000L;
    private volatile int limit = 100;
    /**
     * Latest event timestamp seen or committed, kept as the raw string; null means no "after"
     * parameter is sent.
     */
    private volatile String cursor;
    private volatile boolean started;
    private volatile boolean closed;
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    public PostHogSourceConnector() {
        // The default factory builds a JdkHttpClientAdapter over a new JDK HttpClient each time it
        // is invoked.
        this(() -> new JdkHttpClientAdapter(HttpClient.newHttpClient(), 10_000L));
    }

    public PostHogSourceConnector(Supplier<HttpClientAdapter> clientFactory) {
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    @Override public String connectorId() { return CONNECTOR_ID; }
    @Override public ConnectorType type() { return ConnectorType.SOURCE; }

    @Override
    public void initialize(ConnectorConfig cfg) {
        this.config = Objects.requireNonNull(cfg, "config");
        String key = cfg.getString("posthog.personal.api.key", "");
        if (key.isBlank()) {
            throw new IllegalArgumentException("posthog.personal.api.key is required");
        }
        this.topic = cfg.getString("posthog.topic", "posthog-events");
        // Settings are clamped rather than rejected: a negative retry count becomes 0, a timeout
        // below 1000 ms becomes 1000, and a limit of 0 becomes 1.
        this.maxRetries = Math.max(0, cfg.getInt("posthog.retry.max", 4));
        this.requestTimeoutMs = Math.max(1000L, cfg.getLong("posthog.request.timeout.ms", 30_000L));
        this.limit = Math.max(1, cfg.getInt("posthog.source.limit", 100));
        // A blank "after" value becomes null, so the first request carries no cursor.
        this.cursor = emptyToNull(cfg.getString("posthog.source.after", ""));
    }

    @Override
    public void start() {
        if (closed) throw new IllegalStateException("posthog-source has been closed");
        if (config == null) throw new IllegalStateException("posthog-source not initialized");
        // A repeated start is a no-op and keeps the existing client.
        if (started) return;
        this.client = clientFactory.get();
        this.started = true;
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, null);
    }

    @Override
    public List<SourceRecord> poll(Duration timeout) {
        // Returns an empty list before start, after stop and after close, without any network
        // call.
        if (!started || closed) return List.of();
        byte[] body = fetchPage();
        // A null body means fetchPage gave up after errors or retries, so the cursor stays
        // unchanged.
        if (body == null || body.length == 0) return List.of();

        JsonNode root;
        try {
            root = MAPPER.readTree(body);
        } catch (Exception parse) {
            log.warn("posthog-source: unparseable response: {}", parse.getMessage());
            return List.of();
        }
        JsonNode results = root.get("results");
        if (results == null || !results.isArray() || results.isEmpty()) return List.of();

        // Reverse the result order before emitting, tracking the latest timestamp as the cursor.
        List<JsonNode> events = new ArrayList<>(results.size());
        results.forEach(events::add);
        // Results come newest first, so a full page may leave older events behind the next link.
        JsonNode page = root;
        // Paging continues only while the last page held at least limit results and has a
        // non-blank textual "next" link. With limit 100, a page of 100 results and a next link
        // triggers another fetch, and a page of 40 ends the loop.
        while (page.path("results").size() >= limit && page.path("next").isTextual()
                && !page.path("next").asText().isBlank()) {
            byte[] more = fetchPage(page.path("next").asText());
            // A failed follow-up page discards the whole poll, including earlier pages, so the
            // cursor does not move past events that were never emitted.
            if (more == null || more.length == 0) return List.of();
            try {
                page = MAPPER.readTree(more);
            } catch (Exception parse) {
                log.warn("posthog-source: unparseable response: {}", parse.getMessage());
                return List.of();
            }
            page.path("results").forEach(events::add);
        }
        // After reversal the events run oldest first, matching the order the cursor advances in.
        Collections.reverse(events);

        List<SourceRecord> out = new ArrayList<>(events.size());
        String maxTs = this.cursor;
        for (JsonNode event : events) {
            // A missing timestamp yields null, which laterOf ignores and parseEpochMillis replaces
            // with the current time.
            String ts = event.path("timestamp").asText(null);
            long epochMs = parseEpochMillis(ts);
            // The record key is the event "id", falling back to "distinct_id" and then to null.
            String key = event.path("id").asText(event.path("distinct_id").asText(null));
            byte[] value = event.toString().getBytes(StandardCharsets.UTF_8);
            // The running maximum is updated before the record is built, so each record's offset
            // includes its own timestamp, and the last record carries the new cursor.
            maxTs = laterOf(maxTs, ts);

            out.add(new SourceRecord(
                    this.topic,
                    key,
                    value,
                    Map.of(),
                    Map.of("connector", CONNECTOR_ID),
                    Map.of("cursor", maxTs == null ? "" : maxTs),
                    epochMs
            ));
        }
        // The cursor is kept unless this poll produced a timestamp or one was already set.
        if (maxTs != null) this.cursor = maxTs;
        return out;
    }

    @Override
    public void commit(List<SourceOffset> offsets) {
        // A null or empty list leaves the cursor as it is.
        if (offsets == null || offsets.isEmpty()) return;
        for (SourceOffset off : offsets) {
            Object c = off.offset() == null ? null : off.offset().get("cursor");
            // Only non-blank String cursors count. laterOf keeps the larger value, so committing
            // an older offset never rewinds the cursor.
            if (c instanceof String s && !s.isBlank()) {
                this.cursor = laterOf(this.cursor, s);
            }
        }
    }

    @Override
    public SourceOffset currentOffset() {
        // Reports an empty string rather than null when no cursor exists.
        return SourceOffset.of("connector", CONNECTOR_ID, "cursor",
                this.cursor == null ? "" : this.cursor);
    }

    @Override
    public void stop() {
        // Stopping keeps the client and cursor, so a later start resumes from the same position.
        this.started = false;
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    }

    @Override
    public ConnectorStatus status() { return currentStatus; }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("PostHog Source")
                .description("Polls PostHog's events query API and emits each event")
                .version("0.1.0")
                .author("Example Labs")
                .type(ConnectorType.SOURCE)
                .supportedFormats(List.of("json"))
                .build();
    }

    @Override
    public void close() {
        // closed is set first so any poll that runs from here on returns empty and start throws.
        this.closed = true;
        this.started = false;
        HttpClientAdapter c = this.client;
        // The field is cleared before the close call, so this method closes a given client at most
        // once.
        this.client = null;
        if (c != null) {
            try { c.close(); } catch (RuntimeException ex) {
                log.warn("posthog-source: client close threw: {}", ex.getMessage());
            }
        }
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);
    }

    // ----- helpers -----

    private byte[] fetchPage() {
        return fetchPage(buildUrl());
    }

    /**
     * The attempt counter starts at 1 and retries happen while attempt <= maxRetries, so up to
     * maxRetries + 1 requests are sent. With the default of 4, five requests are sent and the
     * sleeps between them total 200+400+800+1600 = 3000 ms.
     */
    private byte[] fetchPage(String url) {
        Map<String, String> headers = Map.of(
                "Authorization", "Bearer " + config.getString("posthog.personal.api.key", ""),
                "Accept", "application/json"
        );
        long backoff = INITIAL_BACKOFF_MS;
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                HttpClientAdapter.HttpClientResponse resp = client.send(
                        new HttpClientAdapter.HttpClientRequest(url, "GET", headers, null, requestTimeoutMs));
                int sc = resp.statusCode();
                // Any other status, including 3xx and 4xx other than 429, is logged and yields
                // null with no retry.
                if (sc >= 200 && sc < 300) return resp.body();
                // Retry 429 and 5xx with exponential backoff.
                if ((sc == 429 || (sc >= 500 && sc <= 599)) && attempt <= maxRetries) {
                    sleep(backoff);
                    // The backoff doubles each time and is capped at MAX_BACKOFF_MS, so the
                    // twelfth and later waits are all 30000 ms.
                    backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
                    continue;
                }
                log.warn("posthog-source: poll got HTTP {} (attempt {})", sc, attempt);
                return null;
            } catch (HttpClientAdapter.HttpClientException transport) {
                if (attempt <= maxRetries) {
                    sleep(backoff);
                    backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
                    continue;
                }
                log.warn("posthog-source: transport error after {} attempts: {}", attempt, transport.getMessage());
                return null;
            } catch (InterruptedException ie) {
                // The interrupt flag is restored and the poll ends with no data instead of
                // retrying.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private String buildUrl() {
        String base = config.getString("posthog.source.endpoint", DEFAULT_ENDPOINT);
        StringBuilder sb = new StringBuilder(base);
        // Chooses "&" when the configured endpoint already has a query string, so the limit never
        // adds a second "?".
        sb.append(base.contains("?") ? "&" : "?").append("limit=").append(limit);
        if (cursor != null && !cursor.isBlank()) {
            // URL-encode the cursor.
            sb.append("&after=").append(URLEncoder.encode(cursor, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static long parseEpochMillis(String iso) {
        // Missing or unparseable timestamps fall back to the current wall-clock time, so such
        // records never fail.
        if (iso == null || iso.isBlank()) return System.currentTimeMillis();
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception notInstant) {
            return System.currentTimeMillis();
        }
    }

    private static String laterOf(String a, String b) {
        if (a == null) return b;
        if (b == null) return a;
        // Plain string comparison, which orders timestamps correctly only when they share one
        // format and zone notation; ties return the first argument.
        return a.compareTo(b) >= 0 ? a : b;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.isBlank()) ? null : s;
    }

    private static void sleep(long ms) {
        if (ms <= 0) return;
        // An interrupted sleep returns early with the flag set, and the retry loop then carries
        // on.
        try { Thread.sleep(ms); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
}
