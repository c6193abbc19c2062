package com.cydato.connect.bigquery;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SinkConnector} that delivers StreamFlow events to a Google BigQuery
 * destination table via the {@code tabledata.insertAll} API.
 *
 * <h2>Design highlights</h2>
 * <ul>
 *   <li><strong>Batch insertions.</strong> {@link #put(List)} chunks
 *       {@code records} into batches of at most {@code batch-size} rows and
 *       forwards each batch as a single {@code insertAll} call. A batch whose
 *       encoded body exceeds {@code max-bytes-per-insert} is split in half
 *       until it fits.</li>
 *   <li><strong>Exponential backoff on retryable statuses.</strong>
 *       Retryable and auth-failure responses, as well as I/O errors, are
 *       retried with exponential backoff up to {@code max-retries + 1}
 *       attempts. A {@code Retry-After} value is honoured, capped at the
 *       configured limit.</li>
 *   <li><strong>Per-row error reporting.</strong> An HTTP 2xx response can
 *       still contain per-row insert errors. We parse {@code insertErrors}
 *       and surface a warning for each failed row without failing the entire
 *       batch.</li>
 * </ul>
 *
 * <h2>Lifecycle</h2>
 * <ol>
 *   <li>{@link #initialize(ConnectorConfig)} — parses the config snapshot
 *       into {@link BigQueryConnectorConfig} and builds the row-JSON
 *       builder.</li>
 *   <li>{@link #start()} — obtains the client adapter from the adapter
 *       factory.</li>
 *   <li>{@link #put(List)} — encodes records and sends them to
 *       insertAll.</li>
 *   <li>{@link #stop()} / {@link #close()} — closes the adapter.</li>
 * </ol>
 */
public final class BigQuerySinkConnector implements SinkConnector {

    private static final Logger LOG = LoggerFactory.getLogger(BigQuerySinkConnector.class);

    /** Canonical connector identifier surfaced via {@link #connectorId()}. */
    private static final String CONNECTOR_ID = "bigquery-sink";

    /** Shared Jackson mapper for response parsing — thread-safe per Jackson docs. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Function<BigQueryConnectorConfig, BigQueryClientAdapter> adapterFactory;

    /** Parsed config — set on {@link #initialize}. */
    private volatile BigQueryConnectorConfig config;

    /** Adapter — allocated on {@link #start}, released on {@link #stop}. */
    private volatile BigQueryClientAdapter adapter;

    /** Row encoder — allocated on {@link #initialize}. */
    private volatile BigQueryRowJsonBuilder rowBuilder;

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed  = new AtomicBoolean(false);

    // Metrics counters.
    private final AtomicLong recordsSent = new AtomicLong(0L);
    private final AtomicLong recordsFailed = new AtomicLong(0L);
    private final AtomicLong insertRequests = new AtomicLong(0L);
    private final AtomicLong insertRetries = new AtomicLong(0L);
    private final AtomicLong perRowErrors = new AtomicLong(0L);

    /**
     * Starts STOPPED. initialize() moves it to INITIALIZING, and start() moves it to RUNNING or
     * FAILED.
     */
    private volatile ConnectorStatus currentStatus =
            ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    /** Production constructor — uses the default {@link java.net.http.HttpClient}-based adapter. */
    public BigQuerySinkConnector() {
        this(DefaultBigQueryClientAdapter::new);
    }

    /**
     * Accepts a custom adapter factory (typically a mock or a stub in tests).
     */
    public BigQuerySinkConnector(
            final Function<BigQueryConnectorConfig, BigQueryClientAdapter> adapterFactory) {
        // Null is rejected here so start() never has to cope with a missing factory.
        this.adapterFactory = Objects.requireNonNull(adapterFactory, "adapterFactory");
    }

    // ---- SinkConnector contract ----

    @Override
    public String connectorId() {
        return CONNECTOR_ID;
    }

    @Override
    public void initialize(final ConnectorConfig rawConfig) {
        Objects.requireNonNull(rawConfig, "config");
        if (closed.get()) {
            throw new IllegalStateException("Connector is closed and cannot be re-initialized");
        }

        // Re-initializing discards any running adapter. The connector then needs start() again,
        // because started is reset below.
        final BigQueryClientAdapter previous = this.adapter;
        if (previous != null) {
            LOG.debug("Re-initializing — closing previous adapter");
            safeClose(previous);
            this.adapter = null;
        }

        final BigQueryConnectorConfig parsed = BigQueryConnectorConfig.from(rawConfig);
        this.config = parsed;
        this.rowBuilder = new BigQueryRowJsonBuilder(parsed);
        this.initialized.set(true);
        this.started.set(false);

        this.currentStatus = ConnectorStatus.of(
                ConnectorStatus.State.INITIALIZING,
                "Initialized for " + parsed.tableReference());

        LOG.info("Initialized BigQuery sink — table={}, batchSize={}, maxRetries={}",
                parsed.tableReference(), parsed.batchSize(), parsed.maxRetries());
    }

    @Override
    public void start() {
        if (!initialized.get()) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        if (closed.get()) {
            throw new IllegalStateException("Connector is closed");
        }
        // compareAndSet lets only one concurrent caller proceed; later calls return without
        // building a second adapter.
        if (!started.compareAndSet(false, true)) {
            LOG.debug("start() called but connector already running — ignoring");
            return;
        }

        BigQueryClientAdapter newAdapter = null;
        try {
            newAdapter = adapterFactory.apply(this.config);
            if (newAdapter == null) {
                throw new IllegalStateException(
                        "Adapter factory returned null for " + this.config.tableReference());
            }
            this.adapter = newAdapter;
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");
            LOG.info("Started BigQuery sink connector targeting {}", this.config.tableReference());
        } catch (RuntimeException e) {
            if (newAdapter != null) {
                safeClose(newAdapter);
            }
            this.adapter = null;
            started.set(false);
            this.currentStatus = ConnectorStatus.of(
                    ConnectorStatus.State.FAILED, e.getMessage());
            throw e;
        }
    }

    @Override
    public void put(final List<SinkRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        if (!started.get()) {
            throw new IllegalStateException("Connector is not running");
        }

        // Fields are read once into locals so a concurrent stop() or re-initialize, which clears
        // or replaces them, cannot change them partway through this call.
        final BigQueryClientAdapter snapshot = this.adapter;
        final BigQueryRowJsonBuilder builder = this.rowBuilder;
        final BigQueryConnectorConfig cfg = this.config;
        if (snapshot == null || builder == null || cfg == null) {
            throw new IllegalStateException(
                    "Adapter not allocated — connector was stopped concurrently");
        }

        final int batchSize = cfg.batchSize();
        // Chunks are half-open ranges: with 250 records and batchSize 100 they are [0,100),
        // [100,200) and [200,250), delivered in that order.
        for (int offset = 0; offset < records.size(); offset += batchSize) {
            final int end = Math.min(offset + batchSize, records.size());
            // subList is a view over records, so the caller's list must not change until put()
            // returns.
            final List<SinkRecord> chunk = records.subList(offset, end);
            // A failing chunk throws out of the loop, leaving earlier chunks already delivered and
            // later ones unsent.
            deliverChunk(snapshot, builder, cfg, chunk);
        }
    }

    /**
     * Build a single insertAll request for {@code chunk}, splitting the
     * batch if the encoded body would exceed {@code max-bytes-per-insert}.
     */
    private void deliverChunk(
            final BigQueryClientAdapter snapshot,
            final BigQueryRowJsonBuilder builder,
            final BigQueryConnectorConfig cfg,
            final List<SinkRecord> chunk) {
        // Each split level re-encodes its half, so an oversized chunk is encoded once per level of
        // halving.
        final byte[] payload = builder.buildPayload(chunk);
        if (payload.length <= cfg.maxBytesPerInsert()) {
            sendWithRetry(snapshot, payload, chunk);
            return;
        }
        if (chunk.size() == 1) {
            // A single row exceeds the cap — we cannot split it. Count it as
            // failed and throw, naming the rejected row's offset.
            recordsFailed.incrementAndGet();
            throw new BigQuerySinkException(
                    "Single record exceeds BigQuery insertAll body cap of "
                            + cfg.maxBytesPerInsert() + " bytes (got "
                            + payload.length + " bytes for offset="
                            + chunk.get(0).offset() + ")");
        }
        // For 5 rows the halves are 2 and 3. The first half is fully delivered before the second,
        // which keeps record order.
        final int mid = chunk.size() / 2;
        deliverChunk(snapshot, builder, cfg, chunk.subList(0, mid));
        deliverChunk(snapshot, builder, cfg, chunk.subList(mid, chunk.size()));
    }

    @Override
    public void flush(final Map<String, SinkOffset> offsets) {
        // No-op — the connector sends synchronously inside put(), and a
        // terminal request failure already throws there.
    }

    /**
     * Always null: this connector keeps no per-partition offsets.
     */
    @Override
    public SinkOffset currentOffset(final String topic, final int partition) {
        return null;
    }

    @Override
    public void stop() {
        // Only a started connector is stopped. Repeated or concurrent calls return here once the
        // flag is cleared.
        if (!started.compareAndSet(true, false)) {
            LOG.debug("stop() called but connector not running — ignoring");
            return;
        }
        LOG.info("Stopping BigQuery sink connector (sent={}, failed={}, rowErrors={})",
                recordsSent.get(), recordsFailed.get(), perRowErrors.get());
        final BigQueryClientAdapter snapshot = this.adapter;
        // The field is cleared before closing so a put() that begins afterwards sees null and
        // reports the stop instead of using a closed adapter.
        this.adapter = null;
        safeClose(snapshot);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
    }

    @Override
    public void close() {
        // Setting closed first makes close() idempotent and makes later initialize() and start()
        // calls throw.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            stop();
        } catch (RuntimeException ex) {
            LOG.warn("Error during stop() in close(): {}", ex.getMessage());
        }
        // Closes an adapter that is still attached when stop() returned early or threw.
        final BigQueryClientAdapter snapshot = this.adapter;
        if (snapshot != null) {
            this.adapter = null;
            safeClose(snapshot);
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
                .name("BigQuery Sink Connector")
                .description("Delivers StreamFlow events to Google BigQuery via the "
                        + "tabledata.insertAll API")
                .version("0.6.0")
                .author("StreamFlow")
                .type(ConnectorType.SINK)
                .supportedFormats(List.of("json"))
                .build();
    }

    // ---- Visibility / metric accessors ----

    /** Total records accepted by BigQuery (post-batching, excluding per-row errors). */
    public long totalRecordsSent() {
        return recordsSent.get();
    }

    /** Total records that could not be delivered (terminal failures + per-row errors). */
    public long totalRecordsFailed() {
        return recordsFailed.get();
    }

    /** Total HTTP requests the connector issued (including retries). */
    public long totalInsertRequests() {
        return insertRequests.get();
    }

    /** Total retry attempts issued across all calls to {@link #put(List)}. */
    public long totalInsertRetries() {
        return insertRetries.get();
    }

    /** Total per-row insertErrors observed across all requests. */
    public long totalPerRowErrors() {
        return perRowErrors.get();
    }

    /** {@code true} iff the connector is in the STARTED, non-closed state. */
    public boolean isRunning() {
        return started.get() && !closed.get();
    }

    // ---- internals ----

    /**
     * POST the pre-built {@code payload} to BigQuery, retrying on
     * transient failures.
     */
    private void sendWithRetry(
            final BigQueryClientAdapter snapshot,
            final byte[] payload,
            final List<SinkRecord> records) {
        final BigQueryConnectorConfig cfg = this.config;
        final int maxRetries = cfg.maxRetries();
        // Backoff doubles after each retry, up to maxBackoffMs. With 500 ms, a 4000 ms cap and
        // maxRetries 5, the sleeps are 500, 1000, 2000, 4000 and 4000 ms over six attempts.
        long backoffMs = cfg.retryBackoff().toMillis();
        final long maxBackoffMs = cfg.maxRetryBackoff().toMillis();
        final long retryAfterCapMs = cfg.retryAfterCap().toMillis();
        int attempt = 0;
        BigQueryClientAdapter.InsertResponse last = null;
        Exception lastException = null;

        // Each pass is one attempt. The loop leaves only by returning on a 2xx or by throwing,
        // after at most maxRetries + 1 attempts.
        while (true) {
            insertRequests.incrementAndGet();
            try {
                final BigQueryClientAdapter.InsertResponse resp =
                        snapshot.insertAll(payload);
                last = resp;
                // Cleared so the exhaustion message reports the latest failure: a response rather
                // than an earlier I/O error.
                lastException = null;
                // A 2xx is never retried, even when some rows were rejected; those rows count as
                // failed.
                if (resp.isSuccess()) {
                    final int perRowFailures = classifyPerRowErrors(
                            resp.body(), records);
                    // With 100 rows and 3 insertErrors, 97 count as sent and 3 as failed. The > 0
                    // guard keeps recordsSent from shrinking if the error list has more entries
                    // than there are rows.
                    final int succeeded = records.size() - perRowFailures;
                    if (succeeded > 0) {
                        recordsSent.addAndGet(succeeded);
                    }
                    if (perRowFailures > 0) {
                        recordsFailed.addAndGet(perRowFailures);
                    }
                    return;
                }
                // Auth failures wait the plain backoff and ignore Retry-After. The default adapter
                // has already dropped its cached token, so the next attempt fetches a new one.
                if (resp.isAuthFailure()) {
                    if (attempt < maxRetries) {
                        LOG.warn("BigQuery returned HTTP {} (auth failure) — refreshing "
                                + "token, attempt {}/{}",
                                resp.statusCode(), attempt + 1, maxRetries + 1);
                        sleep(backoffMs);
                        backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
                        ++attempt;
                        insertRetries.incrementAndGet();
                        continue;
                    }
                } else if (resp.isRetryable()) {
                    if (attempt < maxRetries) {
                        final long retryAfter = resp.retryAfterMillis();
                        // Retry-After takes precedence over backoff but is capped: a 120000 ms
                        // header with a 30000 ms cap sleeps 30000 ms. backoffMs still doubles, so
                        // later retries without the header use the larger value.
                        final long delay = retryAfter > 0
                                ? Math.min(retryAfter, retryAfterCapMs)
                                : backoffMs;
                        LOG.warn("BigQuery insertAll returned HTTP {} (attempt {}/{}, "
                                + "sleeping {} ms{})",
                                resp.statusCode(), attempt + 1, maxRetries + 1,
                                delay,
                                retryAfter > 0 ? " — Retry-After honoured" : "");
                        sleep(delay);
                        backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
                        ++attempt;
                        insertRetries.incrementAndGet();
                        continue;
                    }
                } else {
                    // Terminal status: do not retry.
                    final String bodyPreview = previewBody(resp.body());
                    recordsFailed.addAndGet(records.size());
                    throw new BigQuerySinkException(
                            "BigQuery returned terminal HTTP " + resp.statusCode()
                                    + " for table " + cfg.tableReference()
                                    + " — refusing to retry. body=" + bodyPreview);
                }
            } catch (IOException ex) {
                // I/O errors, including the default adapter's "Adapter closed", follow the same
                // backoff schedule as retryable statuses.
                lastException = ex;
                if (attempt < maxRetries) {
                    LOG.warn("BigQuery insertAll failed (attempt {}/{}): {}",
                            attempt + 1, maxRetries + 1, ex.getMessage());
                    sleep(backoffMs);
                    backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
                    ++attempt;
                    insertRetries.incrementAndGet();
                    continue;
                }
            } catch (InterruptedException ex) {
                // Interruption is never retried. The flag is restored so the caller's thread still
                // sees it.
                Thread.currentThread().interrupt();
                recordsFailed.addAndGet(records.size());
                throw new BigQuerySinkException(
                        "Interrupted while sending to BigQuery", ex);
            }
            // All retries exhausted.
            recordsFailed.addAndGet(records.size());
            // Reached when an auth, retryable or I/O failure arrives with no retries left. A
            // pending exception is reported in preference to the last status.
            final String detail = lastException != null
                    ? "last exception: " + lastException.getClass().getSimpleName()
                            + ": " + lastException.getMessage()
                    : "last response HTTP "
                            + (last != null ? last.statusCode() : "<none>");
            throw new BigQuerySinkException(
                    "Failed to deliver to BigQuery after "
                            + (maxRetries + 1) + " attempts — " + detail,
                    lastException);
        }
    }

    /**
     * Walk the BigQuery per-row {@code insertErrors} array on the response
     * body, logging a warning per failed row and bumping
     * {@link #perRowErrors}.
     *
     * @return the number of rows that the BigQuery service rejected
     */
    private int classifyPerRowErrors(final byte[] body, final List<SinkRecord> records) {
        if (body == null || body.length == 0) {
            return 0;
        }
        try {
            final JsonNode root = MAPPER.readTree(body);
            final JsonNode errs = root.path("insertErrors");
            // A missing, non-array or empty insertErrors means every row was accepted.
            if (errs.isMissingNode() || !errs.isArray() || errs.isEmpty()) {
                return 0;
            }
            int count = 0;
            final Iterator<JsonNode> it = errs.elements();
            while (it.hasNext()) {
                final JsonNode err = it.next();
                // A missing index becomes -1. The error is still counted but is logged without
                // topic or offset.
                final int idx = err.path("index").asInt(-1);
                String reason = "";
                String message = "";
                final JsonNode reasons = err.path("errors");
                if (reasons.isArray() && reasons.size() > 0) {
                    final JsonNode first = reasons.get(0);
                    reason = first.path("reason").asText("");
                    message = first.path("message").asText("");
                }
                // Out-of-range indices are logged as unknown rather than thrown on.
                final SinkRecord rec = (idx >= 0 && idx < records.size())
                        ? records.get(idx) : null;
                LOG.warn("BigQuery per-row insert error idx={} topic={} offset={} reason={} message={}",
                        idx,
                        rec != null ? rec.topic() : "<unknown>",
                        rec != null ? rec.offset() : -1L,
                        reason, message);
                ++count;
                perRowErrors.incrementAndGet();
            }
            return count;
        } catch (IOException ex) {
            // Couldn't parse the body — don't fail the whole batch because
            // we can't introspect it.
            LOG.warn("Failed to parse BigQuery insertAll response: {}", ex.getMessage());
            // Returning 0 counts every row of this batch as sent.
            return 0;
        }
    }

    private static String previewBody(final byte[] body) {
        if (body == null || body.length == 0) {
            return "<empty>";
        }
        // The preview is capped at 512 bytes. A cut inside a multi-byte UTF-8 character decodes as
        // a replacement character.
        final int n = Math.min(body.length, 512);
        return new String(body, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * Runtime close errors are logged, not thrown, so stop(), close() and re-initialization go on
     * clearing state.
     */
    private void safeClose(final BigQueryClientAdapter a) {
        if (a == null) {
            return;
        }
        try {
            a.close();
        } catch (RuntimeException ex) {
            LOG.warn("Error closing BigQuery adapter: {}", ex.getMessage());
        }
    }

    /**
     * Interruption during the sleep restores the flag instead of throwing, so the retry loop
     * proceeds to its next attempt.
     */
    private static void sleep(final long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runtime exception raised when the connector cannot deliver a batch,
     * e.g. after exhausting retries, on a terminal response, or when a
     * single record exceeds the configured body cap.
     */
    public static final class BigQuerySinkException extends RuntimeException {

        public BigQuerySinkException(final String message) {
            super(message);
        }

        public BigQuerySinkException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /** Visible-for-testing accessor for the stored config. */
    BigQueryConnectorConfig configForTest() {
        return config;
    }

    /** Visible-for-testing accessor for the live adapter. */
    BigQueryClientAdapter adapterForTest() {
        return adapter;
    }

    /** Visible-for-testing accessor for the parsed row builder. */
    BigQueryRowJsonBuilder rowBuilderForTest() {
        return rowBuilder;
    }
}
