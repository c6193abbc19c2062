/*
 * Buffers incoming sink records and writes each one as its own object through an S3ClientAdapter,
 * building the object key from a token template, compressing the value and attaching source
 * metadata. The lifecycle runs initialize, then start, then any number of put and flush calls,
 * then stop or close; start fails before initialize, and put fails unless the connector is
 * running. Records pile up in a shared buffer until the batch size is reached or flush is called,
 * and then they are written one at a time. Each successful write advances the per topic-partition
 * offset map and the object and byte counters. Transient put errors are retried with doubling
 * backoff.
 */
package com.cydato.connect.s3;

import com.github.luben.zstd.Zstd;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.sink.SinkConnector;
import com.cydato.connect.sink.SinkOffset;
import com.cydato.connect.sink.SinkRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built-in sink that writes StreamFlow records to AWS S3 (or any S3-compatible
 * object store), one object per record.
 *
 * <p>Format-agnostic: the record value is treated as opaque bytes after
 * optional gzip / zstd compression.
 *
 * <h3>Key format tokens</h3>
 * Configurable via {@link S3ConnectorConfig#forSink(Map)}:
 * <ul>
 *   <li>{@code {topic}} — record topic (control characters replaced by {@code _})</li>
 *   <li>{@code {uuid}} — random per-record UUID</li>
 *   <li>{@code {partition}} — record partition</li>
 *   <li>{@code {offset}} — record offset</li>
 *   <li>{@code {timestamp}}, {@code {epochMs}} — record timestamp (epoch ms)</li>
 *   <li>{@code {yyyy}}, {@code {MM}}, {@code {dd}}, {@code {HH}}, {@code {mm}}, {@code {ss}}
 *       — derived from record timestamp in UTC</li>
 * </ul>
 *
 * <h3>Multipart upload</h3>
 * Encoded bodies at or above the configured multipart threshold are uploaded via
 * {@link S3ClientAdapter#putObjectMultipart} with the configured part size.
 *
 * <h3>Retry strategy</h3>
 * On transient errors the connector retries with exponential backoff (capped at
 * {@code MAX_BACKOFF_MS}) up to the configured number of retries. Non-transient
 * errors propagate immediately.
 */
public class S3SinkConnector implements SinkConnector {

    private static final Logger LOG = LoggerFactory.getLogger(S3SinkConnector.class);
    private static final String CONNECTOR_NAME = "s3-sink";
    /**
     * Upper bound for the doubling backoff in doPutWithRetry; a configured start of 20000 ms gives
     * sleeps of 20000 and then 30000 ms, never 40000.
     */
    private static final long MAX_BACKOFF_MS = 30_000L;

    /**
     * Called once per successful start call; the adapter it returns is kept in client until stop
     * closes it and sets it to null.
     */
    private final Function<S3ConnectorConfig, S3ClientAdapter> clientFactory;
    /**
     * Stays null until initialize runs, and start uses that null to reject an uninitialised
     * connector.
     */
    private volatile S3ConnectorConfig config;
    private volatile ConnectorConfig connectorConfig;
    private volatile S3ClientAdapter client;

    /**
     * running gates put, while started guards the start and stop transitions; stop clears running
     * first, so new puts are rejected while the final flush still runs.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    /**
     * The list is synchronized for single calls, but the check-then-act sequences in put, flush
     * and flushBuffer also lock on it explicitly.
     */
    private final List<SinkRecord> buffer = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong objectsWritten = new AtomicLong(0L);
    private final AtomicLong bytesWritten = new AtomicLong(0L);
    private final AtomicLong recordsFailed = new AtomicLong(0L);
    private final AtomicLong recordsDlq = new AtomicLong(0L);
    /**
     * Keys have the form "topic:partition", for example "orders:3", and map to the offset of the
     * last record written successfully; stop clears the map.
     */
    private final Map<String, Long> topicOffsets = new ConcurrentHashMap<>();

    /** Convenience constructor — uses {@link DefaultS3ClientAdapter}. */
    public S3SinkConnector() {
        this(DefaultS3ClientAdapter::new);
    }

    /** Factory is invoked on {@link #start()}. */
    public S3SinkConnector(Function<S3ConnectorConfig, S3ClientAdapter> clientFactory) {
        // A null factory fails here, not later during start.
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    @Override
    public String connectorId() {
        return CONNECTOR_NAME;
    }

    @Override
    public void initialize(ConnectorConfig config) {
        this.connectorConfig = Objects.requireNonNull(config, "config");
        // Null property values become empty strings, because Collectors.toMap throws on null
        // values.
        Map<String, String> rawProps = config.properties().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue() != null ? e.getValue().toString() : ""));
        this.config = S3ConnectorConfig.forSink(rawProps);
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
    }

    @Override
    public void start() {
        if (this.config == null) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        // getAndSet makes a second start fail while the first is still in effect.
        if (this.started.getAndSet(true)) {
            throw new IllegalStateException("S3SinkConnector is already started");
        }

        try {
            // A fresh adapter is created and connected on every start; if either step throws,
            // started is reset so start can be tried again.
            this.client = clientFactory.apply(this.config);
            this.client.connect();
            this.running.set(true);
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");
            LOG.info("S3 sink connector started: {}", this.config);
        } catch (Exception e) {
            this.started.set(false);
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, e.getMessage());
            LOG.error("Failed to start S3 sink connector: {}", e.getMessage(), e);
            throw new IllegalStateException("Cannot initialise S3 client", e);
        }
    }

    @Override
    public void put(List<SinkRecord> records) {
        if (!this.running.get()) {
            throw new IllegalStateException("S3SinkConnector is not running");
        }
        // Null or empty input is a no-op, but only after the running check.
        if (records == null || records.isEmpty()) {
            return;
        }
        // The whole buffer is written while the lock is held, so other put and flush callers wait
        // for the S3 writes; with a batch size of 100, 80 buffered and 30 added, all 110 are
        // written, not just 100.
        synchronized (buffer) {
            buffer.addAll(records);
            if (buffer.size() >= config.batchSize()) {
                flushBuffer();
            }
        }
    }

    @Override
    public void flush(Map<String, SinkOffset> offsets) {
        synchronized (buffer) {
            if (!buffer.isEmpty()) {
                flushBuffer();
            }
        }
    }

    @Override
    public SinkOffset currentOffset(String topic, int partition) {
        // Returns null for a topic-partition with no successful write since the connector last
        // stopped.
        Long off = topicOffsets.get(topic + ":" + partition);
        return off != null ? new SinkOffset(topic, partition, off) : null;
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public ConnectorMetadata metadata() {
        return ConnectorMetadata.builder()
                .connectorId(CONNECTOR_NAME)
                .name("S3 Sink Connector")
                .description("Writes StreamFlow events to AWS S3 (or any S3-compatible object store)")
                .version("0.7.0")
                .author("StreamFlow")
                .type(ConnectorType.SINK)
                .supportedFormats(List.of("json", "binary"))
                .build();
    }

    @Override
    public void stop() {
        // Only the first stop after a successful start does any work.
        if (!this.started.getAndSet(false)) {
            // Idempotent: already stopped or never started
            return;
        }
        LOG.info("Stopping S3 sink connector (objects={}, bytes={}, failed={}, dlq={})",
                objectsWritten.get(), bytesWritten.get(), recordsFailed.get(), recordsDlq.get());
        this.running.set(false);

        Exception flushFailure = null;
        try {
            // flush does not check running, so the buffer can still be written after running was
            // cleared above.
            flush(Map.of());
        } catch (Exception e) {
            flushFailure = e;
            LOG.error("S3 sink: flush during stop() failed: {}", e.getMessage(), e);
        }

        if (this.client != null) {
            try {
                // Close errors are only logged, so they do not hide a flush failure.
                this.client.close();
            } catch (Exception e) {
                LOG.warn("S3 sink: error closing client: {}", e.getMessage());
            }
            this.client = null;
        }
        // Whatever remains buffered or tracked is dropped, so a restart begins with an empty
        // buffer and no offsets.
        buffer.clear();
        topicOffsets.clear();
        if (flushFailure != null) {
            // The status is still STOPPED on this path; the exception then reports the flush
            // failure to the caller.
            this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED,
                    "Stopped; final flush failed: " + flushFailure.getMessage());
            throw new IllegalStateException("Final flush during stop failed; buffered records were not written", flushFailure);
        }
        this.currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
    }

    @Override
    public void close() {
        stop();
    }

    // ---- State accessors ----

    public boolean isRunning() { return running.get(); }
    public long objectsWritten() { return objectsWritten.get(); }
    public long bytesWritten() { return bytesWritten.get(); }
    public long recordsFailed() { return recordsFailed.get(); }
    public long recordsDlq() { return recordsDlq.get(); }

    // ================= internals =================

    private void flushBuffer() {
        List<SinkRecord> batch;
        // The batch is copied and the buffer cleared under the lock, so records added during the
        // writes land in the next batch.
        synchronized (buffer) {
            if (buffer.isEmpty()) return;
            batch = new ArrayList<>(buffer);
            buffer.clear();
        }
        for (SinkRecord record : batch) {
            try {
                writeRecord(record);
                // The offset is recorded only after writeRecord returns, so a failed record never
                // advances its topic-partition.
                topicOffsets.put(record.topic() + ":" + record.partition(), record.offset());
            } catch (S3ClientAdapter.S3OperationException ex) {
                // A transient error reaching this point has already used up the retries in
                // doPutWithRetry. Both branches count the record as failed and rethrow, which
                // stops the rest of the batch from being written.
                recordsFailed.incrementAndGet();
                if (ex.isTransient()) {
                    LOG.warn("S3 sink: transient failure on {}: {}", record, ex.getMessage());
                    throw ex;
                }
                LOG.error("S3 sink: terminal failure ({} status={}) — aborting flush",
                        ex.errorCode(), ex.httpStatus(), ex);
                throw ex;
            }
        }
    }

    /** Encode + put a single record and update the write stats. */
    private void writeRecord(SinkRecord record) {
        String key = resolveKey(config.keyFormat(), config.keyPrefix(), record);
        byte[] body = encodeBody(record.value());
        Map<String, String> metadata = buildMetadata(record);

        // The stats are updated only on success, and bytesWritten takes the adapter's reported
        // size, not body.length.
        S3ClientAdapter.PutResult result = doPutWithRetry(key, body, metadata);
        objectsWritten.incrementAndGet();
        bytesWritten.addAndGet(result.bytesWritten());

        LOG.debug("S3 sink: wrote s3://{}/{} ({} bytes, etag={})",
                config.bucket(), key, result.bytesWritten(), result.etag());
    }

    private S3ClientAdapter.PutResult doPutWithRetry(
            String key, byte[] body, Map<String, String> metadata) {
        // Allows maxRetries + 1 attempts; with a 1000 ms backoff and maxRetries 3 there are up to
        // 4 attempts and sleeps of 1000, 2000 and 4000 ms, with no sleep after the last attempt.
        int attempt = 0;
        long backoffMs = config.retryBackoff().toMillis();
        S3ClientAdapter.S3OperationException lastEx = null;

        while (attempt <= config.maxRetries()) {
            try {
                // The threshold is checked against the encoded, possibly compressed, body, not the
                // raw record value.
                if (body.length >= config.multipartThresholdBytes()) {
                    return client.putObjectMultipart(key, body, metadata, config.multipartPartSizeBytes());
                }
                return client.putObject(key, body, metadata);
            } catch (S3ClientAdapter.S3OperationException ex) {
                lastEx = ex;
                // Non-transient errors skip retrying and go straight to flushBuffer.
                if (!ex.isTransient()) {
                    throw ex;
                }
                LOG.warn("S3 sink retry {}/{}: {}", attempt + 1, config.maxRetries() + 1, ex.getMessage());
                attempt++;
                if (attempt <= config.maxRetries()) {
                    sleep(backoffMs);
                    backoffMs = Math.min(backoffMs * 2L, MAX_BACKOFF_MS);
                }
            }
        }

        // lastEx can only be null if the loop never ran, which happens when maxRetries is
        // negative.
        throw lastEx != null
                ? lastEx
                : new S3ClientAdapter.S3OperationException(
                        "putObject exhausted retries", "RetryExhausted", -1, true, null);
    }

    private byte[] encodeBody(byte[] raw) {
        // A null value becomes a zero-length body and skips compression, even when gzip or zstd is
        // configured.
        if (raw == null) return new byte[0];
        // Matching is exact, so any other string, such as "GZIP" or "none", leaves the bytes
        // unchanged.
        return switch (config.compression()) {
            case "gzip" -> gzip(raw);
            case "zstd" -> Zstd.compress(raw);
            default -> raw; // no compression
        };
    }

    private static byte[] gzip(byte[] raw) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(raw.length);
             GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(raw);
            // finish writes the gzip trailer before toByteArray; the streams are only closed after
            // the return value has been taken, so without finish the output would be incomplete.
            gz.finish();
            return bos.toByteArray();
        } catch (IOException ioe) {
            throw new RuntimeException("gzip compression failed", ioe);
        }
    }

    private static Map<String, String> buildMetadata(SinkRecord record) {
        Map<String, String> meta = new HashMap<>();
        meta.put("source-topic", record.topic());
        meta.put("source-partition", Integer.toString(record.partition()));
        meta.put("source-offset", Long.toString(record.offset()));
        meta.put("source-timestamp", Long.toString(record.timestamp()));
        if (record.key() != null && !record.key().isEmpty()) {
            // Every character outside printable ASCII is replaced with an underscore, including
            // non-ASCII letters; "a\tb" becomes "a_b".
            meta.put("source-key", record.key().replaceAll("[^\\x20-\\x7E]", "_"));
        }
        return meta;
    }

    /**
     * Resolve the S3 object key for a record. Substitutes topic / uuid /
     * timestamp tokens and prepends the configured prefix.
     */
    static String resolveKey(String format, String prefix, SinkRecord record) {
        // A timestamp of 0 uses the wall clock for the date tokens only; {timestamp} and {epochMs}
        // still print 0.
        ZonedDateTime ts = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(record.timestamp() == 0
                        ? System.currentTimeMillis() : record.timestamp()),
                ZoneOffset.UTC);

        // String.replace substitutes every occurrence, so repeated {uuid} tokens in one key all
        // get the same UUID, and a template with no tokens yields the same key for every record.
        String resolved = format
                .replace("{topic}", sanitize(record.topic()))
                .replace("{uuid}", UUID.randomUUID().toString())
                .replace("{partition}", Integer.toString(record.partition()))
                .replace("{offset}", Long.toString(record.offset()))
                .replace("{timestamp}", Long.toString(record.timestamp()))
                .replace("{epochMs}", Long.toString(record.timestamp()))
                .replace("{yyyy}", String.format("%04d", ts.getYear()))
                .replace("{MM}", String.format("%02d", ts.getMonthValue()))
                .replace("{dd}", String.format("%02d", ts.getDayOfMonth()))
                .replace("{HH}", String.format("%02d", ts.getHour()))
                .replace("{mm}", String.format("%02d", ts.getMinute()))
                .replace("{ss}", String.format("%02d", ts.getSecond()));

        if (prefix != null && !prefix.isEmpty()) {
            // Joins with exactly one slash in the common cases: "logs" with "a/b" and "logs/" with
            // "/a/b" both give "logs/a/b", while "logs" with "/a/b" keeps the key's own slash.
            if (!prefix.endsWith("/") && !resolved.startsWith("/")) {
                return prefix + "/" + resolved;
            }
            return prefix + (prefix.endsWith("/") && resolved.startsWith("/") ? resolved.substring(1) : resolved);
        }
        return resolved;
    }

    private static String sanitize(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Only C0 control characters and DEL are replaced; slashes and non-ASCII characters
            // pass through into the key.
            sb.append((c < 0x20 || c == 0x7F) ? '_' : c);
        }
        return sb.toString();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored and the method returns early, so the retry loop goes
            // on to its next attempt without the full wait.
            Thread.currentThread().interrupt();
        }
    }
}
