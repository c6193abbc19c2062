/*
 * Turns HTTP traffic into source records, either by serving an HTTP endpoint that accepts pushed
 * POST bodies or by running a background virtual thread that GETs a remote URL on an interval.
 * Both paths feed one bounded queue, which poll drains in batches, and both stamp records from one
 * shared sequence counter. initialize must run before start: it parses the properties and tears
 * down whatever a previous cycle left running, start launches the configured mode, and stop/close
 * undo it once. In poll mode, pagination state lives in two references: a cursor token, which
 * commit can also overwrite, and a pending Link-header next URL that the following fetch consumes.
 * Push mode checks authentication on incoming requests, while poll mode adds it as outgoing
 * headers.
 */
package com.cydato.connect.http;

import com.cydato.connect.auth.OAuth2TokenProvider;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source connector that either receives data via HTTP push (webhooks) or
 * pulls data via HTTP polling from a remote URL, depending on
 * {@code source.mode}.
 *
 * <p>In push mode, data arrives via HTTP POST webhooks with sequence tracking.
 * In poll mode, the connector performs GET requests at a configurable interval
 * with support for pagination (LINK-header or cursor) and incremental sync.
 * Records are drained by the framework via {@link #poll(Duration)}.
 *
 * <p>In PUSH mode the connector starts a {@link HttpServer} on the configured port
 * and accepts POST requests on the configured path. Each request body becomes
 * a {@link SourceRecord} placed into an internal queue which
 * {@link #poll(Duration)} drains in batches up to 500 at a time.
 *
 * <p>Authentication supported:
 * <ul>
 *   <li>{@code NONE} — no auth</li>
 *   <li>{@code API_KEY} — fixed secret in a configured header</li>
 *   <li>{@code BEARER} — {@code Authorization: Bearer <token>}</li>
 *   <li>{@code BASIC} — {@code Authorization: Basic base64(user:pass)}</li>
 *   <li>{@code HMAC} — signature in a configured header</li>
 *   <li>{@code OAUTH2} — Bearer token equality (no real token minting); in poll mode a
 *       client-credentials token from {@code http.auth.oauth.token.url}</li>
 * </ul>
 *
 * <p>Endpoints:
 * <ul>
 *   <li>{@code POST <configured path>} — primary ingress path</li>
 *   <li>{@code GET /health} — liveness probe, returns JSON queue stats</li>
 * </ul>
 *
 * <p>Framework contract: {@link #commit(List)} only updates in-memory cursor
 * state — a successful 200 response has already been returned to the
 * producer, so the connector cannot revoke the accepted request.
 */
public final class HttpSourceConnector implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(HttpSourceConnector.class);

    /** Internal buffer capacity; balances burst tolerance with memory bound. */
    private static final int QUEUE_CAPACITY = 10_000;

    /** Wait time used when {@link #poll(Duration)} is called with a null timeout. */
    private static final long POLL_TIMEOUT_MS = 100L;

    /**
     * Used as the connector id, the metadata id, and the "connector" value in every record's and
     * offset's partition map.
     */
    private static final String CONNECTOR_ID = "http-source";

    /**
     * Factory for the polling HTTP client. The default constructor passes
     * {@code JdkHttpClientAdapter::new}; tests inject a fake. Never null.
     */
    private final Function<HttpConnectorConfig, HttpClientAdapter> clientFactory;

    /**
     * Volatile because initialize replaces it while the server's handler thread and the poll
     * thread read it.
     */
    private volatile HttpConnectorConfig config;
    private volatile ConnectorConfig connectorConfig;
    private volatile HttpServer server;
    /**
     * Only assigned for HMAC auth in push mode.
     */
    private volatile HmacValidator hmacValidator;

    // ----- Poll-mode state -----

    /** Poll client, created on {@link #start()} when mode==POLL. */
    private volatile HttpClientAdapter client;

    /** Poll-mode OAuth2 client-credentials token source, created on {@link #start()} for auth OAUTH2. */
    private volatile OAuth2TokenProvider tokenProvider;

    /**
     * Shared by both modes. Push uses a non-blocking offer and answers 429 when full, while poll
     * uses a blocking put, so a full queue throttles the poll thread instead of dropping data.
     */
    private final BlockingQueue<SourceRecord> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * Shared by push and poll records and never reset by initialize, so sequences keep rising
     * across re-initialization.
     */
    private final AtomicLong sequenceNumber = new AtomicLong();
    /**
     * Guards start/stop so each runs once per cycle. The poll loop and the webhook handler both
     * read it to tell whether the connector is still live.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set once and never cleared, so a closed connector's poll loop exits even if started is true
     * again.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(
            ConnectorStatus.State.STOPPED, null);

    /** Poll-mode polling thread (virtual), created on {@link #start()} when mode==POLL. */
    private volatile Thread pollThread;

    /** Poll-mode cursor pagination token. */
    private final AtomicReference<String> currentCursor = new AtomicReference<>();

    /**
     * Poll-mode LINK-header pagination next URL. Set when a response
     * returns a Link header with {@code rel="next"}; consumed and
     * cleared before the next fetch.
     */
    private final AtomicReference<String> nextLinkUrl = new AtomicReference<>();

    public HttpSourceConnector() {
        this(JdkHttpClientAdapter::new);
    }

    /**
     * Test-friendly constructor. Lets callers wire a fake HTTP client so
     * the poll path is exercised without a real remote server.
     */
    public HttpSourceConnector(Function<HttpConnectorConfig, HttpClientAdapter> clientFactory) {
        // Fails at construction so that startPollMode never has to handle a missing factory.
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    @Override
    public String connectorId() {
        return CONNECTOR_ID;
    }

    @Override
    public void initialize(ConnectorConfig config) {
        this.connectorConfig = Objects.requireNonNull(config, "config");
        // Stop any server, poll thread or client from a prior initialize cycle.
        started.set(false);
        // started is already false here, so a running poll loop sees its exit condition as soon as
        // stopInternal interrupts it.
        stopInternal();
        Map<String, String> props = new HashMap<>();
        // Property values are flattened with toString; a null value stays null and is left to
        // HttpConnectorConfig.from to interpret.
        config.properties().forEach((k, v) -> props.put(k, v != null ? v.toString() : null));
        this.config = HttpConnectorConfig.from(props);
        // Resets pagination so a re-initialized connector starts from the configured initial
        // cursor rather than the last fetched one.
        this.currentCursor.set(this.config.sourceCursorInitial());
        this.nextLinkUrl.set(null);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
    }

    @Override
    public void start() {
        if (config == null) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        // Only the first caller after initialize or stop does the work; a repeated start returns
        // silently.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        try {
            if (config.sourceMode() == HttpConnectorConfig.SourceMode.PUSH) {
                startPushMode();
            } else {
                startPollMode();
            }
        } catch (RuntimeException ex) {
            // Clearing the flag lets a later start retry after the config or environment is
            // corrected.
            started.set(false);
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, ex.getMessage());
            throw ex;
        }
    }

    private void startPushMode() {
        log.info("Starting HTTP source (PUSH) on port {} path {}",
                config.port(), config.path());

        // Checked before the server binds, so a missing secret fails start without opening the
        // port.
        if (config.authType() == HttpConnectorConfig.AuthType.HMAC) {
            if (config.hmacSecret() == null || config.hmacSecret().isBlank()) {
                throw new IllegalArgumentException("HMAC authentication requires a non-blank hmac.secret");
            }
            this.hmacValidator = new HmacValidator(config.hmacSecret());
        }

        try {
            // A backlog of 0 asks HttpServer for the system default.
            server = HttpServer.create(new InetSocketAddress(config.port()), 0);
            // HttpServer matches contexts by path prefix, so subpaths of the configured path also
            // reach handleWebhook; /health gets its own context.
            server.createContext(config.path(), this::handleWebhook);
            server.createContext("/health", this::handleHealth);
            // With the default executor, requests are handled one at a time on the server's
            // thread, which is why the handler must never block on the queue.
            server.setExecutor(null); // default executor
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Failed to start HTTP server on port " + config.port(), e);
        }

        currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Listening");
        log.info("HTTP source (PUSH) listening on :{}{}", config.port(), config.path());
    }

    private void startPollMode() {
        log.info("Starting HTTP source (POLL) targeting {} interval={}ms pagination={}",
                config.sourceUrl(), config.sourcePollInterval().toMillis(), config.pagination());
        // The client is built per start from the current config, and stopInternal closes it.
        this.client = clientFactory.apply(config);
        if (config.authType() == HttpConnectorConfig.AuthType.OAUTH2) {
            // A LinkedHashMap keeps the form fields in insertion order for the token request.
            Map<String, String> form = new LinkedHashMap<>();
            form.put("grant_type", "client_credentials");
            form.put("client_id", config.oauthClientId());
            form.put("client_secret", config.oauthClientSecret());
            form.put("scope", config.oauthScope());
            this.tokenProvider = new OAuth2TokenProvider(config.oauthTokenUrl(), form, config.timeout().toMillis());
        }
        // The identity hash in hex gives each connector instance's poll thread a distinct name.
        this.pollThread = Thread.ofVirtual()
                .name("http-source-poll-" + Integer.toHexString(System.identityHashCode(this)))
                .start(this::runPollLoop);
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Polling");
    }

    @Override
    public List<SourceRecord> poll(Duration timeout) {
        // A null timeout waits 100 ms.
        long timeoutMs = timeout != null ? timeout.toMillis() : POLL_TIMEOUT_MS;

        List<SourceRecord> batch = new ArrayList<>();
        try {
            // Blocks only for the first record. If none arrives in time, an empty list is
            // returned.
            SourceRecord first = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (first != null) {
                batch.add(first);
                // Takes up to 499 more without waiting, so a batch never exceeds 500 records. With
                // 1,200 queued, calls return 500, 500, then 200.
                queue.drainTo(batch, 499);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever was collected, which is always
            // empty at this point.
            Thread.currentThread().interrupt();
        }
        return batch;
    }

    @Override
    public void commit(List<SourceOffset> offsets) {
        // A null or empty list is a no-op.
        if (offsets == null || offsets.isEmpty()) {
            return;
        }
        // No durable storage available; the HTTP response has already been
        // returned to the producer so acknowledged records cannot be recalled.
        // For poll mode, commit carries the cursor position for the next poll.
        for (var offset : offsets) {
            // Only the "cursor" entry is read. When several offsets carry one, the last non-blank
            // cursor wins and is used by buildPollUrl on the next fetch.
            Object cursor = offset.offset() != null ? offset.offset().get("cursor") : null;
            if (cursor instanceof String s && !s.isBlank()) {
                currentCursor.set(s);
            }
        }
        log.trace("Committed {} offsets", offsets.size());
    }

    @Override
    public SourceOffset currentOffset() {
        // Reports the latest sequence handed out by either mode, plus the cursor only when one is
        // set.
        Map<String, Object> off = new LinkedHashMap<>();
        off.put("sequence", sequenceNumber.get());
        String c = currentCursor.get();
        if (c != null) off.put("cursor", c);
        return new SourceOffset(Map.of("connector", CONNECTOR_ID), off);
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("HTTP Source Connector")
                .description("Receives webhooks (push) or polls a remote URL (poll mode) and converts them into StreamFlow records")
                .version("0.5.0")
                .author("StreamFlow")
                .type(ConnectorType.SOURCE)
                .supportedFormats(List.of("json", "binary"))
                .build();
    }

    @Override
    public void stop() {
        // Only a started connector does work here, so stop after stop, or stop without start,
        // leaves the status unchanged.
        if (!started.compareAndSet(true, false)) {
            return;
        }
        stopInternal();
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
    }

    /**
     * Stops the HTTP server and/or poll thread + client. Safe to
     * call on either or both modes (each is a no-op if already null).
     */
    private void stopInternal() {
        // Handles both modes in turn, so it can run whichever mode was active or none.
        if (server != null) {
            log.info("Stopping HTTP source (PUSH)");
            try {
                server.stop(2); // 2-second grace period
            } catch (Exception e) {
                log.warn("Error stopping HTTP server: {}", e.getMessage());
            }
            server = null;
        }
        // Read into a local once because the field is volatile and is cleared below.
        Thread pt = pollThread;
        if (pt != null) {
            // The interrupt wakes the loop from Thread.sleep or a blocking queue.put.
            pt.interrupt();
            try {
                // Waits at most five seconds. If the thread is still running after that, the
                // reference is dropped anyway.
                pt.join(5000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            pollThread = null;
        }
        // The client is closed after the thread is joined, so an in-flight send normally finishes
        // before its client goes away.
        HttpClientAdapter c = client;
        if (c != null) {
            try { c.close(); } catch (Exception e) {
                log.warn("Error closing HttpClientAdapter: {}", e.getMessage());
            }
            client = null;
        }
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // stop is itself idempotent, so close after an explicit stop only marks the connector
        // closed.
        stop();
    }

    // ---------------------------------------------------------------------
    // Poll-mode loop.
    // ---------------------------------------------------------------------

    /**
     * Background polling loop for mode==POLL. Runs until
     * {@link #stop()} or thread interrupt. Retryable HTTP errors are
     * logged and retried with exponential backoff; any other error
     * transitions currentStatus to FAILED and ends the loop.
     */
    private void runPollLoop() {
        // On repeated retryable errors the wait grows 200, 400, 800, 1600, 3200, 6400, 12800,
        // 25600 ms, then stays at the 30 s cap. Any successful fetch resets it to 200 ms.
        long backoffMs = 200L;
        final long maxBackoffMs = 30_000L;
        // Rechecked each iteration, so stop or close ends the loop after the current fetch even if
        // the interrupt was consumed.
        while (started.get() && !closed.get()) {
            try {
                int produced = pollOnce();
                backoffMs = 200L; // reset on success
                // Zero records, for example after a 304, falls through to the normal interval
                // sleep, even if a next URL is pending.
                if (produced > 0 && nextLinkUrl.get() != null) {
                    // Link pagination has more pages — fetch immediately.
                    continue;
                }
                // If pollOnce swallowed an interrupt on a full queue, the flag is still set, so
                // this sleep throws at once and the loop returns.
                sleepInterruptible(config.sourcePollInterval().toMillis());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            } catch (HttpClientAdapter.HttpClientException ex) {
                log.warn("HTTP poll error from {} — retrying in {}ms: {}",
                        config.sourceUrl(), backoffMs, ex.getMessage());
                try {
                    sleepInterruptible(backoffMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
                backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
            } catch (Exception ex) {
                log.error("Terminal poll error on {}: {}", config.sourceUrl(), ex.getMessage(), ex);
                currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, ex.getMessage());
                return;
            }
        }
    }

    /** Performs one GET + record-emit cycle. Returns the number of records emitted (0 or 1). */
    private int pollOnce() throws InterruptedException {
        // getAndSet clears the pending next URL, so a failed fetch of that page falls back to the
        // base or cursor URL on retry.
        String url = nextLinkUrl.getAndSet(null); // Link pagination if available
        if (url == null) url = buildPollUrl();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", config.contentType());
        applyPollAuthentication(headers);
        HttpClientAdapter.HttpClientRequest req = new HttpClientAdapter.HttpClientRequest(
                url, "GET", headers, null, config.timeout().toMillis());
        // Auth headers are rebuilt on every fetch, so a refreshed OAuth2 token is picked up
        // without restarting.
        HttpClientAdapter.HttpClientResponse resp = client.send(req);

        int status = resp.statusCode();
        // A 304 emits nothing and does not consume a sequence number.
        if (status == 304) {
            // No change — skip.
            return 0;
        }
        if (status < 200 || status >= 300) {
            // Any other 4xx except 408 and 429 ends polling (404 is terminal). 408, 429, 5xx, 1xx
            // and other 3xx codes are retried with backoff (503 or 301 are retried).
            if (status >= 400 && status < 500 && status != 408 && status != 429) {
                // Non-retryable — fail fast.
                throw new IllegalStateException(
                        "Non-retryable HTTP " + status + " polling " + url);
            }
            throw new HttpClientAdapter.HttpClientException(
                    "Poll returned HTTP " + status + " from " + url);
        }

        // Taken only after a 2xx response, so sequence numbers stay contiguous across emitted poll
        // records.
        long seq = sequenceNumber.incrementAndGet();
        Map<String, String> recHdrs = new LinkedHashMap<>();
        // Prefers the server's Content-Type and falls back to the configured Accept type.
        recHdrs.put("content-type", resp.header("Content-Type") != null
                ? resp.header("Content-Type") : config.contentType());
        recHdrs.put("http.method", "GET");
        recHdrs.put("http.url", url);
        recHdrs.put("http.status", Integer.toString(status));

        // Compute any pagination token from the body or response headers.
        Map<String, Object> offset = new LinkedHashMap<>();
        offset.put("sequence", seq);
        offset.put("fetchedAt", Instant.now().toEpochMilli());

        // A null body decodes to an empty string here, while the record still carries the raw null
        // body.
        String body = resp.body() != null ? new String(resp.body(), StandardCharsets.UTF_8) : "";
        // LINK_HEADER only stages the next URL for the loop. CURSOR stores the token at once and
        // also puts it in the record's offset, so a later commit of that offset sets the same
        // value.
        switch (config.pagination()) {
            case LINK_HEADER -> {
                String linkHdr = resp.header("Link");
                String nextUrl = parseNextLink(linkHdr);
                if (nextUrl != null) {
                    nextLinkUrl.set(nextUrl);
                }
            }
            case CURSOR -> {
                // The token is read from the body with the configured JSON pointer; a null or
                // blank result leaves the previous cursor unchanged.
                String token = HttpSinkConnector.extractJsonString(body, config.sourceCursorJsonPointer());
                if (token != null && !token.isBlank()) {
                    currentCursor.set(token);
                    offset.put("cursor", token);
                }
            }
            default -> {
                // No pagination; single-shot poll.
            }
        }

        // The record key is the sequence as text, and the partition includes the base source URL
        // even when a Link-header page was fetched.
        SourceRecord record = new SourceRecord(
                config.topic(),
                Long.toString(seq),
                resp.body(),
                Collections.unmodifiableMap(recHdrs),
                Map.of("connector", CONNECTOR_ID, "url", config.sourceUrl()),
                offset,
                System.currentTimeMillis());

        // A full queue blocks here until poll drains it or the thread is interrupted.
        try {
            queue.put(record);
            return 1;
        } catch (InterruptedException ie) {
            // stop() interrupted while blocked on queue full — propagate
            // the interrupt so the outer loop exits on the next
            // poll-iteration check.
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    /** Builds the polling URL with current cursor (if cursor pagination is enabled). */
    private String buildPollUrl() {
        // Link-header next URLs bypass this method, so the cursor is only appended for CURSOR
        // pagination.
        String base = config.sourceUrl();
        if (config.pagination() == HttpConnectorConfig.Pagination.CURSOR) {
            String cursor = currentCursor.get();
            if (cursor != null && !cursor.isBlank()) {
                // With base "/items?limit=10", param name "cursor" and cursor "a b", the result is
                // "/items?limit=10&cursor=a+b", because URLEncoder turns the space into "+".
                String sep = base.contains("?") ? "&" : "?";
                return base + sep + config.sourceCursorParam() + "=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
            }
        }
        return base;
    }

    /**
     * Applies the source-side authentication headers to the poll-mode header map.
     */
    private void applyPollAuthentication(Map<String, String> headers) {
        // Each case only adds headers. When a credential is missing, the request goes out without
        // it instead of failing.
        switch (config.authType()) {
            case NONE -> { /* nothing */ }
            case OAUTH2 -> {
                try {
                    // tokenProvider fetches the token through the same client. Its
                    // IllegalStateException is rewrapped so the loop treats it as retryable, not
                    // terminal.
                    headers.put("Authorization", "Bearer " + tokenProvider.bearer(client));
                } catch (IllegalStateException e) {
                    // A token that cannot be had now is retried at the next poll, like a failed GET.
                    throw new HttpClientAdapter.HttpClientException(e.getMessage(), e);
                }
            }
            case API_KEY -> {
                if (config.apiKey() != null) {
                    headers.put(config.apiKeyHeader(), config.apiKey());
                }
            }
            case BEARER -> {
                if (config.authToken() != null) {
                    headers.put("Authorization", "Bearer " + config.authToken());
                }
            }
            case BASIC -> {
                // The Basic value is base64 of "user:password" in UTF-8; "u" and "p" give "Basic
                // dTpw".
                if (config.authUsername() != null && config.authPassword() != null) {
                    String creds = config.authUsername() + ":" + config.authPassword();
                    String encoded = Base64.getEncoder()
                            .encodeToString(creds.getBytes(StandardCharsets.UTF_8));
                    headers.put("Authorization", "Basic " + encoded);
                }
            }
            case HMAC -> {
                // HMAC is push-side only; poll requests go out unsigned.
            }
        }
    }

    /**
     * Parses a simple {@code Link: <url>; rel="next"} header.
     * Handles multiple link entries; returns the URL of the
     * {@code rel="next"} link or {@code null} if not present.
     */
    static String parseNextLink(String linkHeader) {
        // Null or blank input yields null, which pollOnce treats as no further page.
        if (linkHeader == null || linkHeader.isBlank()) return null;
        // Splitting on commas assumes no URL inside the angle brackets contains a comma.
        for (String entry : linkHeader.split(",")) {
            String e = entry.trim();
            int lt = e.indexOf('<');
            int gt = e.indexOf('>');
            // Entries without a well-ordered "<...>" pair are skipped rather than failing the
            // whole header.
            if (lt < 0 || gt < 0 || gt <= lt) continue;
            String url = e.substring(lt + 1, gt);
            // Lower-casing only the parameters lets rel="NEXT" match while the URL keeps its case.
            // `<p2>; rel="next", <p1>; rel="prev"` returns "p2".
            String rest = e.substring(gt + 1).toLowerCase();
            if (rest.contains("rel=\"next\"") || rest.contains("rel=next")) {
                return url;
            }
        }
        return null;
    }

    /** Sleeps but is interruptible; propagates InterruptedException. */
    private static void sleepInterruptible(long ms) throws InterruptedException {
        // Thread.sleep throws at once if the interrupt flag is already set, which lets the loop
        // exit on a pending interrupt.
        Thread.sleep(ms);
    }

    // ---------------------------------------------------------------------
    // HTTP handlers.
    // ---------------------------------------------------------------------

    private void handleWebhook(HttpExchange exchange) throws IOException {
        // Any method other than POST is rejected before the body is read.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "{\"error\":\"Method not allowed\"}");
            return;
        }

        // The whole body is read before authentication because HMAC validation signs the raw
        // bytes.
        byte[] body;
        try (InputStream is = exchange.getRequestBody()) {
            body = is.readAllBytes();
        }

        // Authentication runs before the liveness check, so unauthenticated callers get 401 even
        // while shutting down.
        if (!authenticate(exchange, body)) {
            sendResponse(exchange, 401, "{\"error\":\"Unauthorized\"}");
            return;
        }

        // Requests reaching a server that is stopping, after stop cleared started, are refused
        // with 503.
        if (!started.get()) {
            sendResponse(exchange, 503, "{\"error\":\"Connector is shutting down\"}");
            return;
        }

        // Incremented before the queue offer, so a request rejected with 429 still consumes a
        // number and accepted sequences can have gaps.
        long seq = sequenceNumber.incrementAndGet();
        // The optional X-Event-Key header becomes the record key; without it the key is null.
        String key = exchange.getRequestHeaders().getFirst("X-Event-Key");
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", contentTypeOf(exchange));
        headers.put("http.method", exchange.getRequestMethod());
        headers.put("http.path", exchange.getRequestURI().getPath());
        // Propagate request-id if present so downstream sinks can stitch traces.
        String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
        if (requestId != null) {
            headers.put("x-request-id", requestId);
        }

        SourceRecord record = new SourceRecord(
                config.topic(),
                key,
                body,
                Collections.unmodifiableMap(headers),
                Map.of("connector", CONNECTOR_ID),
                Map.of("sequence", seq),
                System.currentTimeMillis());

        // A non-blocking offer keeps the single server thread from stalling; the 200 reply is sent
        // only after the record is queued.
        boolean accepted = queue.offer(record);
        if (accepted) {
            sendResponse(exchange, 200, "{\"status\":\"accepted\",\"sequence\":" + seq + "}");
            log.debug("Enqueued webhook request seq={} size={}", seq, body.length);
        } else {
            sendResponse(exchange, 429, "{\"error\":\"Queue full, try again later\"}");
            log.warn("Webhook queue full — rejected request seq={}", seq);
        }
    }

    /**
     * The body reports status and queue depth. The server only runs in push mode, so this endpoint
     * does not exist in poll mode.
     */
    private void handleHealth(HttpExchange exchange) throws IOException {
        boolean up = started.get();
        String status = up ? "UP" : "DOWN";
        int code = up ? 200 : 503;
        sendResponse(exchange, code, "{\"status\":\"" + status + "\",\"queueSize\":" + queue.size() + "}");
    }

    private boolean authenticate(HttpExchange exchange, byte[] body) {
        return switch (config.authType()) {
            case NONE -> true;
            case API_KEY -> authenticateApiKey(exchange);
            // In push mode OAUTH2 reuses the bearer check against the configured auth token; no
            // token is minted or introspected.
            case BEARER, OAUTH2 -> authenticateBearer(exchange);
            case BASIC -> authenticateBasic(exchange);
            case HMAC -> authenticateHmac(exchange, body);
        };
    }

    private boolean authenticateBearer(HttpExchange exchange) {
        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        // The prefix match is case-sensitive and needs the trailing space, so "bearer x" is
        // rejected.
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            log.debug("Missing or malformed Bearer token");
            return false;
        }
        String token = authHeader.substring("Bearer ".length()).trim();
        // MessageDigest.isEqual compares without exiting early on the first differing byte. A
        // missing configured token is compared as empty, so a non-empty presented token does not
        // match.
        return MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8),
                (config.authToken() != null ? config.authToken() : "").getBytes(StandardCharsets.UTF_8));
    }

    private boolean authenticateBasic(HttpExchange exchange) {
        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        if (authHeader == null || !authHeader.startsWith("Basic ")) {
            log.debug("Missing or malformed Basic credentials");
            return false;
        }
        try {
            // An invalid Base64 value throws IllegalArgumentException, which is caught below and
            // reported as an authentication failure.
            byte[] decoded = Base64.getDecoder()
                    .decode(authHeader.substring("Basic ".length()).trim());
            String userPass = new String(decoded, StandardCharsets.UTF_8);
            // Splitting at the first colon lets the password itself contain colons: "u:a:b" gives
            // user "u" and password "a:b".
            int colon = userPass.indexOf(':');
            if (colon < 0) {
                return false;
            }
            String user = userPass.substring(0, colon);
            String pass = userPass.substring(colon + 1);
            // Constant-time compare for both username and password.
            return MessageDigest.isEqual(
                    user.getBytes(StandardCharsets.UTF_8),
                    (config.authUsername() != null ? config.authUsername() : "")
                            .getBytes(StandardCharsets.UTF_8))
                    && MessageDigest.isEqual(
                    pass.getBytes(StandardCharsets.UTF_8),
                    (config.authPassword() != null ? config.authPassword() : "")
                            .getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            log.debug("Invalid Base64 in Basic auth header");
            return false;
        }
    }

    private boolean authenticateHmac(HttpExchange exchange, byte[] body) {
        String signature = exchange.getRequestHeaders().getFirst(config.hmacHeader());
        // A missing header fails at once; otherwise HmacValidator decides from the header value
        // and the raw body bytes.
        if (signature == null) {
            log.debug("Missing HMAC signature header: {}", config.hmacHeader());
            return false;
        }
        return hmacValidator.validate(signature, body);
    }

    private boolean authenticateApiKey(HttpExchange exchange) {
        // Header lookup by HttpExchange is case-insensitive, so the configured header name matches
        // in any case.
        String provided = exchange.getRequestHeaders().getFirst(config.apiKeyHeader());
        if (provided == null) {
            return false;
        }
        return MessageDigest.isEqual(
                provided.getBytes(StandardCharsets.UTF_8),
                (config.apiKey() != null ? config.apiKey() : "").getBytes(StandardCharsets.UTF_8));
    }

    private static String contentTypeOf(HttpExchange exchange) {
        String ct = exchange.getRequestHeaders().getFirst("Content-Type");
        // Falls back to a generic binary type when the producer sends no Content-Type.
        return ct != null ? ct : "application/octet-stream";
    }

    private static void sendResponse(HttpExchange exchange, int statusCode, String body)
            throws IOException {
        // The response length is taken from the encoded UTF-8 bytes, not the character count, so
        // non-ASCII text is not truncated.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A fixed length is declared before the body is written; closing the stream completes the
        // exchange.
        exchange.sendResponseHeaders(statusCode, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

}
