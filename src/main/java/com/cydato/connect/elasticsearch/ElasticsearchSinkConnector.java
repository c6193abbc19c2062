package com.cydato.connect.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete {@link SinkConnector} that delivers StreamFlow events to an
 * Elasticsearch cluster using the {@code _bulk} API.
 *
 * <h2>Responsibilities</h2>
 * <ul>
 *   <li>Owns an {@link ElasticsearchClientAdapter} instance created by the
 *       adapter factory passed to the constructor (by default
 *       {@link DefaultElasticsearchClientAdapter}).</li>
 *   <li>Turns a {@link List} of {@link SinkRecord} into an NDJSON bulk
 *       payload (action line + source line per record).</li>
 *   <li>Invokes the adapter's {@code bulk(byte[])}, parses the response,
 *       and handles partial failures by sending terminal failures to
 *       the DLQ &amp; retrying only the transient ones.</li>
 *   <li>Retries on IOException / retryable HTTP status with exponential
 *       backoff, respecting {@code Retry-After}.</li>
 * </ul>
 *
 * <h2>Lifecycle</h2>
 * <ol>
 *   <li>{@link #initialize(ConnectorConfig)} — interpret config; no
 *       client allocation.</li>
 *   <li>{@link #start()} — allocate the adapter via the factory.
 *       Transitions lifecycle to {@code RUNNING}.</li>
 *   <li>{@link #put(List)} — zero or more calls to deliver batches.</li>
 *   <li>{@link #flush(Map)} — no-op (bulk is flushed synchronously).</li>
 *   <li>{@link #stop()} — close the adapter; transition to {@code STOPPED}.</li>
 *   <li>{@link #close()} — idempotent final close.</li>
 * </ol>
 */
public final class ElasticsearchSinkConnector implements SinkConnector {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchSinkConnector.class);

    /** Connector id reported by {@link #connectorId()} and {@link #metadata()}. */
    private static final String CONNECTOR_ID = "elasticsearch-sink";

    /** Reusable mapper — thread-safe when configuration is not mutated. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Day-only date format used for the {date} token in index templates. */
    private static final DateTimeFormatter ISO_DATE =
            DateTimeFormatter.ISO_LOCAL_DATE;

    /** Factory that constructs the adapter — overridable for tests. */
    private final Function<ElasticsearchConnectorConfig, ElasticsearchClientAdapter> adapterFactory;

    /** Optional dead-letter queue for terminal failures. */
    private volatile ElasticsearchDeadLetterQueue dlq;

    // Lifecycle state
    private volatile ElasticsearchConnectorConfig config;
    private volatile ElasticsearchClientAdapter adapter;
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    // Stats
    private final AtomicLong recordsSent = new AtomicLong(0);
    private final AtomicLong recordsFailed = new AtomicLong(0);
    private final AtomicLong recordsToDlq = new AtomicLong(0);
    private final AtomicLong bulkRequests = new AtomicLong(0);
    private final AtomicLong bulkRetries = new AtomicLong(0);

    /**
     * A new connector reports STOPPED until initialize() sets INITIALIZING.
     */
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    /** Default-constructed connector uses the production ES adapter. */
    public ElasticsearchSinkConnector() {
        this(DefaultElasticsearchClientAdapter::new);
    }

    /**
     * Test seam: supply an explicit adapter factory.
     */
    public ElasticsearchSinkConnector(Function<ElasticsearchConnectorConfig, ElasticsearchClientAdapter> adapterFactory) {
        this.adapterFactory = Objects.requireNonNull(adapterFactory, "adapterFactory");
    }

    /** Optional DLQ wiring for terminal item failures. */
    public void setDeadLetterQueue(ElasticsearchDeadLetterQueue dlq) {
        this.dlq = dlq;
    }

    @Override
    public String connectorId() {
        return CONNECTOR_ID;
    }

    @Override
    public void initialize(ConnectorConfig rawConfig) {
        Objects.requireNonNull(rawConfig, "config");
        // Once closed, the connector cannot be initialized again.
        if (closed.get()) {
            throw new IllegalStateException("Connector is closed and cannot be re-initialized");
        }
        // Dispose any prior adapter (can happen if caller re-calls initialize
        // while the connector is running).
        ElasticsearchClientAdapter previous = this.adapter;
        if (previous != null) {
            LOG.debug("Re-initializing — closing previous adapter");
            // The old adapter was built from the previous config, so it is closed before that
            // config is replaced.
            safeClose(previous);
            adapter = null;
        }
        this.config = ElasticsearchConnectorConfig.from(rawConfig);
        this.initialized.set(true);
        // Re-initializing leaves the connector not started; put() throws until start() runs
        // against the new config.
        this.started.set(false);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
        LOG.info("Initialized Elasticsearch sink connector — url={}, index={}, batchSize={}, auth={}",
                config.url(), config.indexTemplate(), config.batchSize(), config.authMode());
    }

    @Override
    public void start() {
        if (!initialized.get()) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        if (closed.get()) {
            throw new IllegalStateException("Connector is closed");
        }
        // compareAndSet lets exactly one concurrent start() allocate an adapter; the others
        // return.
        if (!started.compareAndSet(false, true)) {
            LOG.debug("start() called but connector already running — ignoring");
            return;
        }
        ElasticsearchClientAdapter newAdapter = null;
        try {
            newAdapter = adapterFactory.apply(config);
            if (newAdapter == null) {
                throw new IllegalStateException("Adapter factory returned null for " + config.url());
            }
            this.adapter = newAdapter;
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");
            LOG.info("Started Elasticsearch sink connector targeting {}", config.url());
        } catch (RuntimeException e) {
            // Roll back so the connector does not leak partial state.
            if (newAdapter != null) {
                safeClose(newAdapter);
            }
            this.adapter = null;
            // Clearing started allows start() to be called again after a failure. initialized
            // stays true, so re-initializing is not required.
            started.set(false);
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, e.getMessage());
            throw e;
        }
    }

    @Override
    public void put(List<SinkRecord> records) {
        // Null or empty batches return before the running check, so they are a no-op even on a
        // stopped connector.
        if (records == null || records.isEmpty()) {
            return;
        }
        if (!started.get()) {
            throw new IllegalStateException("Connector is not running");
        }
        // Reads the volatile field once, so a concurrent stop() nulling it cannot cause a null
        // dereference partway through this call.
        final ElasticsearchClientAdapter snapshot = adapter;
        if (snapshot == null) {
            throw new IllegalStateException("Adapter not allocated — connector was stopped concurrently");
        }
        // The copy fixes the order and size of the batch, so changes to the caller's list cannot
        // shift the bulk item indices.
        List<SinkRecord> batch = new ArrayList<>(records);
        Payload payload = buildPayload(batch);
        boolean delivered = sendWithRetry(snapshot, payload, batch);
        if (delivered) {
            LOG.debug("Bulk delivered: total records={}", records.size());
        }
    }

    @Override
    public void flush(Map<String, SinkOffset> offsets) {
        // Bulk is flushed per put(); no buffered state to drain.
    }

    @Override
    public com.cydato.connect.sink.SinkOffset currentOffset(String topic, int partition) {
        return null;
    }

    @Override
    public void stop() {
        // Only a running connector is stopped; repeated calls log and return.
        if (!started.compareAndSet(true, false)) {
            LOG.debug("stop() called but connector not running — ignoring");
            return;
        }
        LOG.info("Stopping Elasticsearch sink connector (sent={}, failed={}, dlq={})",
                recordsSent.get(), recordsFailed.get(), recordsToDlq.get());
        final ElasticsearchClientAdapter snapshot = adapter;
        // The field is cleared before closing, so put() calls that arrive later see null and fail
        // fast.
        adapter = null;
        safeClose(snapshot);
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
    }

    @Override
    public void close() {
        // Only the first close() proceeds; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return; // already closed
        }
        try {
            stop();
        } catch (RuntimeException ex) {
            // A failing stop() is logged so close() still reaches the adapter release below and
            // closed stays set.
            LOG.warn("Error during stop() in close(): {}", ex.getMessage());
        }
        final ElasticsearchClientAdapter snapshot = adapter;
        if (snapshot != null) {
            adapter = null;
            safeClose(snapshot);
        }
    }

    @Override
    public com.cydato.connect.connector.ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public com.cydato.connect.connector.ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_ID)
                .name("Elasticsearch Sink Connector")
                .description("Delivers StreamFlow events to Elasticsearch via the Bulk API")
                .version("0.5.0")
                .author("StreamFlow")
                .type(ConnectorType.SINK)
                .supportedFormats(List.of("json"))
                .build();
    }

    public long totalRecordsSent() {
        return recordsSent.get();
    }

    public long totalRecordsFailed() {
        return recordsFailed.get();
    }

    public long totalRecordsToDlq() {
        return recordsToDlq.get();
    }

    public long totalBulkRequests() {
        return bulkRequests.get();
    }

    public long totalBulkRetries() {
        return bulkRetries.get();
    }

    public boolean isRunning() {
        // Reports false after close() even if started was never cleared.
        return started.get() && !closed.get();
    }

    // =========================================================
    //  Bulk payload construction
    // =========================================================

    /**
     * Builds the NDJSON bulk payload for a batch of records:
     * <pre>
     *   {"index":{"_index":"name","_id":"optional"}}\n
     *   { ... document ... }\n
     * </pre>
     * Each line is terminated by a newline; records with an empty or
     * missing value get an empty {@code {}} document line.
     */
    private Payload buildPayload(List<SinkRecord> records) {
        // 256 characters per record is only an initial capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(records.size() * 256);
        for (SinkRecord rec : records) {
            String index = resolveIndex(rec);
            String docId = resolveDocId(rec);
            sb.append("{\"index\":{\"_index\":\"").append(escapeJsonString(index)).append('"');
            if (docId != null) {
                sb.append(",\"_id\":\"").append(escapeJsonString(docId)).append('"');
            }
            sb.append("}}\n");
            // Source line: prefer the value bytes (the record payload).
            byte[] value = rec.value();
            if (value != null && value.length > 0) {
                // Compact to a single line if the input contains newlines;
                // if malformed, wrap it in a marker object so the line is
                // still valid NDJSON.
                String json = new String(value, StandardCharsets.UTF_8);
                appendCompactJson(sb, json);
            } else {
                sb.append("{}");
            }
            sb.append('\n');
        }
        return new Payload(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Resolves the target index name, substituting the {topic}/{date} tokens. */
    private String resolveIndex(SinkRecord rec) {
        String tpl = config.indexTemplate();
        // A template without '{' is used as-is and skips the clock read.
        if (tpl.indexOf('{') < 0) {
            return tpl; // fast path — no substitution needed
        }
        // A null topic becomes an empty string, so a template "{topic}-logs" resolves to "-logs".
        String topic = rec.topic() != null ? rec.topic() : "";
        // The clock is read in UTC each time an index is resolved, not taken from the record. A
        // batch built across midnight, a rebuilt retry payload or a later DLQ send can therefore
        // target a different daily index.
        String date = LocalDate.now(ZoneOffset.UTC).format(ISO_DATE);
        return tpl.replace("{topic}", topic).replace("{date}", date);
    }

    /**
     * Resolves the document id from every supported idField shape:
     * <ul>
     *   <li>{@code null} / blank — no explicit id; let ES auto-generate.</li>
     *   <li>{@code "$key"} — sink record key.</li>
     *   <li>{@code "$offset"} — derived from topic/partition/offset so
     *       every insert has a deterministic id.</li>
     *   <li>Anything else — a simple field-path into the JSON value
     *       (dots denote nested descent, e.g. {@code user.id}).</li>
     * </ul>
     */
    private String resolveDocId(SinkRecord rec) {
        String idField = config.idField();
        if (idField == null || idField.isBlank()) {
            return null;
        }
        if ("$key".equals(idField)) {
            return rec.key();
        }
        if ("$offset".equals(idField)) {
            // Topic "orders", partition 3, offset 42 gives "orders-3-42". A redelivered record
            // rewrites the same document instead of adding a duplicate.
            return rec.topic() + "-" + rec.partition() + "-" + rec.offset();
        }
        byte[] value = rec.value();
        if (value == null || value.length == 0) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(value);
            // "user.id" descends into user, then id. path() yields a missing node rather than null
            // for absent fields, so the check at the top of the loop stops the descent.
            for (String part : idField.split("\\.")) {
                if (node == null || node.isMissingNode() || node.isNull()) {
                    return null;
                }
                node = node.path(part);
            }
            if (node == null || node.isMissingNode() || node.isNull()) {
                return null;
            }
            // Scalar values come back as text, e.g. the number 42 becomes "42".
            return node.asText();
        } catch (IOException ex) {
            LOG.warn("Failed to extract idField '{}' from record: {}", idField, ex.getMessage());
            // An unparsable value yields no id, so Elasticsearch generates one rather than the
            // record failing here.
            return null;
        }
    }

    /**
     * Appends {@code json} to {@code sb} as a single NDJSON line. If the
     * input already lacks newlines it is appended verbatim; otherwise it
     * is parsed and re-serialised as a compact document.
     */
    private void appendCompactJson(StringBuilder sb, String json) {
        // Values without line breaks are appended unparsed, so their JSON is not validated here.
        if (json.indexOf('\n') < 0 && json.indexOf('\r') < 0) {
            sb.append(json);
            return;
        }
        try {
            JsonNode node = MAPPER.readTree(json);
            sb.append(MAPPER.writeValueAsString(node));
        } catch (IOException ex) {
            // Fall back to a wrapped representation so the line stays
            // valid NDJSON.
            sb.append("{\"_raw\":\"").append(escapeJsonString(json)).append("\"}");
        }
    }

    /** Escapes backslashes, quotes and control characters for JSON. */
    private static String escapeJsonString(String s) {
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    // =========================================================
    //  Bulk dispatch + retry
    // =========================================================

    /**
     * Sends the payload with exponential backoff, honouring Retry-After
     * when the adapter returns it.
     *
     * <p>On partial failure (successful HTTP response with item errors),
     * terminal items are routed to the DLQ by
     * {@link #handlePartialFailures} and the transient items are re-sent
     * in a new bulk. A non-retryable HTTP status fails the whole batch
     * with an {@link ElasticsearchSinkException}.</p>
     */
    private boolean sendWithRetry(ElasticsearchClientAdapter snapshot, Payload payload,
                                   List<SinkRecord> records) {
        int maxRetries = config.maxRetries();
        long backoffMs = config.retryBackoff().toMillis();
        long maxBackoffMs = config.maxRetryBackoff().toMillis();
        int attempt = 0;
        ElasticsearchClientAdapter.BulkResponse last = null;
        Exception lastException = null;
        List<SinkRecord> retryRecords = records;
        Payload retryPayload = payload;
        while (true) {
            // Every HTTP attempt is counted, including retries. For each call that reaches this
            // loop, bulkRequests grows by exactly one more than bulkRetries.
            bulkRequests.incrementAndGet();
            try {
                final var resp = snapshot.bulk(retryPayload.bytes);
                last = resp;
                lastException = null;
                if (resp.isSuccess()) {
                    BulkResponseParser.ParsedBulkResponse parsed = BulkResponseParser.parse(resp.body());
                    if (!parsed.hasErrors()) {
                        // Clean success — all items landed.
                        recordsSent.addAndGet(retryRecords.size());
                        return true;
                    }
                    // Partial failure — route terminal errors to DLQ, retry transient.
                    List<SinkRecord> nextBatch = handlePartialFailures(retryRecords, parsed);
                    // Every item error is subtracted here, terminal and transient alike. For
                    // example, 10 records with 2 terminal and 1 transient error add 7 to
                    // recordsSent; the transient record is counted only once a retry lands it.
                    int succeeded = retryRecords.size() - parsed.itemErrors().size();
                    recordsSent.addAndGet(succeeded);
                    // An empty nextBatch means every error was terminal and has already gone to
                    // the DLQ or been counted as failed. The call still reports delivery.
                    if (nextBatch.isEmpty() || !parsed.hasTransientErrors()) {
                        return true; // all handled — terminal only
                    }
                    // Retry just the transient items.
                    if (attempt >= maxRetries) {
                        recordsFailed.addAndGet(nextBatch.size());
                        throw new ElasticsearchSinkException(
                                "Bulk delivery exhausted retries with " + nextBatch.size() + " transient failures remaining");
                    }
                    retryRecords = nextBatch;
                    // Rebuilding from nextBatch renumbers the items from zero. This keeps the next
                    // response's itemIndex values aligned with retryRecords.
                    retryPayload = buildPayload(nextBatch);
                    sleep(backoffMs);
                    // The backoff doubles after each retry, capped at maxBackoffMs. With a 100 ms
                    // base and a 1000 ms cap the delays are 100, 200, 400, 800, 1000, 1000.
                    backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
                    attempt++;
                    bulkRetries.incrementAndGet();
                    continue;
                }
                // Non-success, non-retryable HTTP  → terminal failure of the whole batch.
                if (!resp.isRetryable()) {
                    String bodyPreview = previewBody(resp.body());
                    recordsFailed.addAndGet(retryRecords.size());
                    throw new ElasticsearchSinkException(
                            "Elasticsearch returned terminal HTTP " + resp.statusCode()
                                    + " — refusing to retry. body=" + bodyPreview);
                }
                // Retryable — sleep and retry.
                long retryAfter = resp.retryAfterMillis();
                // Total attempts are maxRetries + 1. With maxRetries = 3 there are four bulk calls
                // before the giveup below.
                if (attempt < maxRetries) {
                    // Retry-After replaces the computed delay for this attempt only. backoffMs
                    // still doubles below, so later attempts without the header continue the
                    // progression.
                    long delay = retryAfter > 0 ? retryAfter : backoffMs;
                    LOG.warn("Elasticsearch bulk returned HTTP {} (attempt {}/{}, sleeping {} ms{})",
                            resp.statusCode(), attempt + 1, maxRetries + 1, delay,
                            retryAfter > 0 ? " — Retry-After honoured" : "");
                    sleep(delay);
                    backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
                    attempt++;
                    bulkRetries.incrementAndGet();
                    continue;
                }
                // Fall through to unified giveup.
            } catch (IOException ex) {
                lastException = ex;
                if (attempt < maxRetries) {
                    LOG.warn("Elasticsearch bulk failed (attempt {}/{}): {}",
                            attempt + 1, maxRetries + 1, ex.getMessage());
                    sleep(backoffMs);
                    backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
                    attempt++;
                    bulkRetries.incrementAndGet();
                    continue;
                }
                // Fall through to unified giveup.
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers further up the stack can still observe
                // it.
                Thread.currentThread().interrupt();
                recordsFailed.addAndGet(retryRecords.size());
                throw new ElasticsearchSinkException("Interrupted while sending to Elasticsearch", ex);
            }
            // Unified giveup — fires only after IOException or retryable-HTTP exhausted maxRetries.
            recordsFailed.addAndGet(retryRecords.size());
            String detail = lastException != null
                    ? "last exception: " + lastException.getClass().getSimpleName()
                            + ": " + lastException.getMessage()
                    : "last response HTTP " + (last != null ? last.statusCode() : "<none>");
            throw new ElasticsearchSinkException(
                    "Failed to deliver bulk to Elasticsearch after " + (maxRetries + 1)
                            + " attempts — " + detail, lastException);
        }
    }

    /** Routes terminal item failures to DLQ (if enabled) and returns transient ones for retry. */
    private List<SinkRecord> handlePartialFailures(List<SinkRecord> records,
                                                    BulkResponseParser.ParsedBulkResponse parsed) {
        List<SinkRecord> toRetry = new ArrayList<>();
        for (BulkResponseParser.ItemError err : parsed.itemErrors()) {
            // itemIndex is a position in the list whose payload produced this response. Bulk items
            // map one to one, in order, onto the records used to build that payload, so it must
            // index retryRecords, not the caller's original batch.
            SinkRecord rec = records.get(err.itemIndex());
            if (err.terminal()) {
                // Records go to the DLQ only when a queue has been set and dlqEnabled is true in
                // the config. Otherwise they are logged and counted as failed.
                if (dlq != null && config.dlqEnabled()) {
                    try {
                        dlq.send(rec, resolveIndex(rec), err.status(), err.errorType(), err.reason());
                        recordsToDlq.incrementAndGet();
                    } catch (RuntimeException dlqEx) {
                        // A failed DLQ send counts the record as failed and does not stop
                        // processing of the remaining items.
                        LOG.error("DLQ send failed for record {}: {}", rec, dlqEx.getMessage());
                        recordsFailed.incrementAndGet();
                    }
                } else {
                    LOG.warn("Terminal bulk failure for record (topic={}, offset={}, status={}, type={}): {}",
                            rec.topic(), rec.offset(), err.status(), err.errorType(), err.reason());
                    recordsFailed.incrementAndGet();
                }
            } else {
                // Transient items are returned in response order, which is also their order in
                // records.
                toRetry.add(rec);
            }
        }
        return toRetry;
    }

    /** Produces a short, non-null preview of a response body for error messages. */
    private static String previewBody(byte[] body) {
        if (body == null || body.length == 0) {
            return "<empty>";
        }
        // At most 512 bytes are decoded. A cut inside a multi-byte UTF-8 character decodes as a
        // replacement character.
        int n = Math.min(body.length, 512);
        return new String(body, 0, n, StandardCharsets.UTF_8);
    }

    private void safeClose(ElasticsearchClientAdapter a) {
        if (a == null) {
            return;
        }
        try {
            a.close();
        } catch (RuntimeException ex) {
            LOG.warn("Error closing Elasticsearch adapter: {}", ex.getMessage());
        }
    }

    private static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and sets the flag again instead of throwing.
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    // -------- value holders --------

    private record Payload(byte[] bytes) {}

    /** Thrown when delivery exhausts every retry or hits a non-retryable failure. */
    public static final class ElasticsearchSinkException extends RuntimeException {
        public ElasticsearchSinkException(String message) {
            super(message);
        }

        public ElasticsearchSinkException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // -------- test seam --------

    /** Visible-for-testing accessor for the parsed configuration. */
    ElasticsearchConnectorConfig configForTest() {
        return config;
    }

    /** Visible-for-testing accessor for the allocated adapter. */
    ElasticsearchClientAdapter adapterForTest() {
        return adapter;
    }
}
