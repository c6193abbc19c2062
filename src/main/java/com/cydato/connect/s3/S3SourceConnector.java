/*
 * Polls one S3 bucket prefix through an S3ClientAdapter built from the parsed config, turns each
 * qualifying object into a SourceRecord, and tracks progress with a (lastModified, key) cursor
 * plus an LRU of emitted keys. Calls must run in order: initialize, then start (which connects and
 * restores the cursor from the OffsetStore), then repeated poll and commit, then stop or close.
 * poll hands off to doPollOnce, which pages through listings and fetches bodies through a shared
 * retry helper with exponential backoff. It decodes each body per the configured codec and
 * publishes the new cursor and processed keys only at the end of a full pass. commit persists the
 * highest offset seen, and status reflects start, terminal failures and stop.
 */
package com.cydato.connect.s3;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdException;
import com.github.luben.zstd.ZstdInputStream;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.connector.ConnectorMetadata;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;
import com.cydato.connect.runtime.InMemoryOffsetStore;
import com.cydato.connect.runtime.OffsetStore;
import com.cydato.connect.source.SourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S3 {@link SourceConnector} — polls a bucket prefix and emits
 * each new object as a {@link SourceRecord}.
 *
 * <h3>Cursor model</h3>
 *
 * The connector keeps a cursor of {@code (lastModifiedEpochMs, lastKey)}
 * tuples. The cursor advances when an emitted object lies beyond it.
 * Listing uses the cursor's timestamp as a soft watermark: objects with
 * {@code lastModified > cursor.epochMs}, OR equal with
 * {@code key > cursor.key}, are eligible. Objects whose key hasn't been
 * seen yet but is older than the watermark are <em>ignored</em>.
 *
 * <h3>Processed-key LRU</h3>
 *
 * To protect against re-emission when {@code lastModified} ties, the
 * connector keeps a bounded LRU of emitted keys. Cache size is
 * configurable. When the cache is full the oldest key is evicted — at
 * worst this means a duplicate if the producer revisits an old key.
 *
 * <h3>Listing</h3>
 *
 * {@link #poll(Duration)} walks every listing page before returning.
 *
 * <h3>Error handling</h3>
 *
 * Transient failures are retried with exponential backoff up to the
 * configured maximum number of retries; if they persist the poll returns
 * the empty list and the next poll tries again. Terminal failures are
 * logged, stop the connector and surface via {@link #status()}.
 */
public class S3SourceConnector implements SourceConnector {

    private static final Logger LOG = LoggerFactory.getLogger(S3SourceConnector.class);

    private static final String CONNECTOR_NAME = "s3-source";
    private static final String PARTITION_KEY = "bucket";
    private static final String OFFSET_EPOCH_FIELD = "lastModifiedEpochMs";
    private static final String OFFSET_LAST_KEY_FIELD = "lastKey";
    /**
     * Upper bound for the doubling delay in retry; for example, a 20 000 ms delay doubles to 30
     * 000 ms, not 40 000 ms.
     */
    private static final long MAX_BACKOFF_MS = 30_000L;

    /**
     * Applied once per successful start call to the parsed config; the no-arg constructor supplies
     * DefaultS3ClientAdapter's constructor, and the other constructor lets callers inject any
     * adapter.
     */
    private final Function<S3ConnectorConfig, S3ClientAdapter> clientFactory;

    private volatile S3ConnectorConfig config;
    private volatile ConnectorConfig connectorConfig;
    private volatile S3ClientAdapter client;
    private volatile OffsetStore offsetStore;

    /**
     * running gates poll and commit and is also cleared by a terminal poll failure, while started
     * tracks the start/stop pairing, so a failed connector still needs stop to close its client.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private volatile ConnectorStatus currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, null);

    /** (lastModifiedEpochMs, lastKey) — the current cursor. */
    private volatile long cursorEpochMs = 0L;
    /**
     * Together with cursorEpochMs, written only by restoreCursor and at the end of a doPollOnce
     * pass with no transient GET failure; starting at epoch 0 makes every object with a positive
     * lastModified eligible on a fresh start.
     */
    private volatile String cursorKey = "";

    /** Bounded LRU of already-emitted keys (see Javadoc). */
    private LruKeySet processedKeys;

    /**
     * Running totals across all polls, reported by stop and the accessors; they are never reset,
     * even across restarts.
     */
    private final AtomicLong objectsEmitted = new AtomicLong(0);
    private final AtomicLong bytesEmitted = new AtomicLong(0);

    public S3SourceConnector() {
        this(DefaultS3ClientAdapter::new);
    }

    public S3SourceConnector(Function<S3ConnectorConfig, S3ClientAdapter> clientFactory) {
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
    }

    /** Optional offset store; an in-memory store is used when none is set. */
    public void setOffsetStore(OffsetStore offsetStore) {
        // start installs an InMemoryOffsetStore only if this is still null, and restoreCursor and
        // commit read the field directly, so a store set after start receives later commits.
        this.offsetStore = offsetStore;
    }

    @Override
    public String connectorId() {
        return CONNECTOR_NAME;
    }

    @Override
    public void initialize(ConnectorConfig config) {
        this.connectorConfig = Objects.requireNonNull(config, "config");

        // Values are stringified and nulls mapped to an empty string because Collectors.toMap
        // throws on null values.
        Map<String, String> rawProps = config.properties().entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    e -> e.getValue() != null ? e.getValue().toString() : ""));
        this.config = S3ConnectorConfig.forSource(rawProps);
        // The LRU is rebuilt on every initialize, so calling it again forgets which keys were
        // already emitted.
        this.processedKeys = new LruKeySet(this.config.processedCacheMax());
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.INITIALIZING, "Initialized");
    }

    @Override
    public void start() {
        if (config == null) {
            throw new IllegalStateException("Connector must be initialized before starting");
        }
        // getAndSet makes a second start fail even under concurrency; the catch resets the flag so
        // a failed start can be retried.
        if (started.getAndSet(true)) {
            throw new IllegalStateException("S3SourceConnector is already started");
        }
        if (offsetStore == null) {
            offsetStore = new InMemoryOffsetStore();
        }

        try {
            client = clientFactory.apply(config);
            client.connect();
            // The cursor is restored before running is set, so no poll can run against the initial
            // cursor.
            restoreCursor();
            running.set(true);
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.RUNNING, "Running");
            LOG.info("S3 source connector started: {}, cursor=(epochMs={}, key='{}')",
                    config, cursorEpochMs, cursorKey);
        } catch (Exception e) {
            started.set(false);
            currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, e.getMessage());
            LOG.error("Failed to start S3 source connector: {}", e.getMessage(), e);
            throw new IllegalStateException("Cannot initialise S3 client", e);
        }
    }

    @Override
    public List<SourceRecord> poll(Duration timeout) {
        // Polls before start, after stop, or after a terminal failure are no-ops.
        if (!running.get()) {
            return Collections.emptyList();
        }

        try {
            // The timeout argument is not consulted; the call lasts as long as one full paged pass
            // plus any retry sleeps.
            return doPollOnce();
        } catch (S3ClientAdapter.S3OperationException ex) {
            if (!ex.isTransient()) {
                LOG.error("S3 source: terminal failure ({} status={})",
                        ex.errorCode(), ex.httpStatus(), ex);
                // Only running is cleared, so started stays true and a later stop still closes the
                // client.
                running.set(false);
                currentStatus = ConnectorStatus.of(ConnectorStatus.State.FAILED, ex.getMessage());
                return Collections.emptyList();
            }
            // Transient already retried — log and return nothing; next poll tries again.
            LOG.warn("S3 source: transient poll failure (retrying next cycle): {}",
                    ex.getMessage());
            return Collections.emptyList();
        }
    }

    /** Single-pass listing that covers one full "tick" of work. */
    List<SourceRecord> doPollOnce() {
        // If a non-transient error escapes this method, everything collected here is dropped,
        // because poll then returns an empty list.
        List<SourceRecord> emitted = new ArrayList<>();
        String continuationToken = null;
        int pages = 0;
        // Progress is tracked in locals during the pass, while isAheadOfCursor keeps comparing
        // against the fields, so every object is judged against the cursor as it stood when the
        // pass began.
        long localCursorEpoch = cursorEpochMs;
        String localCursorKey = cursorKey;
        List<String> doneKeys = new ArrayList<>();
        boolean getFailed = false;

        do {
            S3ClientAdapter.ListPage page = listWithRetry(
                    config.keyPrefix(), config.listPageSize(), continuationToken);
            pages++;

            for (S3ClientAdapter.S3ObjectSummary o : page.objects()) {
                String key = o.key();
                if (key.endsWith("/")) {
                    // Ignore directory markers.
                    continue;
                }
                if (!matchesSuffix(key)) {
                    continue;
                }
                // The cursor alone would re-admit keys emitted in a pass whose cursor was not
                // published; the LRU stops those from being fetched again.
                if (processedKeys.contains(key)) {
                    continue;
                }
                if (!isAheadOfCursor(o.lastModifiedEpochMillis(), key)) {
                    continue;
                }

                try {
                    byte[] raw = getWithRetry(key);
                    byte[] decoded;
                    try {
                        decoded = decodeBody(raw);
                    } catch (RuntimeException corrupt) {
                        LOG.error("S3 source: cannot decode key={} (skipping): {}",
                                key, corrupt.getMessage());
                        // A body that fails to decode is marked processed so it is not fetched on
                        // every poll, but it never moves the cursor.
                        doneKeys.add(key);
                        continue;
                    }
                    SourceRecord record = toSourceRecord(key, decoded, o.lastModifiedEpochMillis());
                    emitted.add(record);
                    doneKeys.add(key);
                    objectsEmitted.incrementAndGet();
                    bytesEmitted.addAndGet(decoded.length);

                    // Advance the local cursor to (this object's mtime, key).
                    if (o.lastModifiedEpochMillis() > localCursorEpoch
                            || (o.lastModifiedEpochMillis() == localCursorEpoch
                                && key.compareTo(localCursorKey) > 0)) {
                        // Example: with a local cursor of (1000, "a/2"), an object at (1000,
                        // "a/3") advances it, while (1000, "a/1") or (900, "z") do not.
                        localCursorEpoch = o.lastModifiedEpochMillis();
                        localCursorKey = key;
                    }
                } catch (S3ClientAdapter.S3OperationException failure) {
                    // A non-transient GET error propagates to poll, which marks the connector
                    // FAILED; neither the LRU nor the cursor is updated for this pass.
                    if (!failure.isTransient()) throw failure;
                    // A single transient GET failure keeps the whole pass from publishing its
                    // cursor, so the failed object stays ahead of the cursor and is tried again on
                    // the next poll.
                    getFailed = true;
                    LOG.warn("S3 source: transient GET failure for key={}: {}",
                            key, failure.getMessage());
                }
            }

            continuationToken = page.nextContinuationToken();
        } while (continuationToken != null);

        // Keys are recorded even when getFailed is set, so objects emitted in this pass are not
        // emitted again when the unpublished cursor lets them through.
        doneKeys.forEach(processedKeys::add);
        if (!getFailed) {
            cursorEpochMs = localCursorEpoch;
            cursorKey = localCursorKey;
        }

        if (!emitted.isEmpty()) {
            LOG.debug("S3 source: polled {} pages, emitted {} records, cursor=(epochMs={}, key='{}')",
                    pages, emitted.size(), cursorEpochMs, cursorKey);
        }
        return emitted;
    }

    private boolean matchesSuffix(String key) {
        String s = config.suffixFilter();
        // A null or empty suffix disables filtering.
        return s == null || s.isEmpty() || key.endsWith(s);
    }

    /**
     * Example: with the cursor at (1000, "b"), an object at (1000, "c") is eligible, while (1000,
     * "a") and (999, "z") are not.
     */
    private boolean isAheadOfCursor(long lastModified, String key) {
        if (lastModified > cursorEpochMs) return true;
        if (lastModified < cursorEpochMs) return false;
        return key.compareTo(cursorKey) > 0;
    }

    @Override
    public void commit(List<SourceOffset> offsets) {
        // The in-memory cursor is not changed here; commit only writes the store.
        if (!running.get() || offsets == null || offsets.isEmpty()) return;
        long maxEpoch = cursorEpochMs;
        String maxKey = cursorKey;
        for (SourceOffset off : offsets) {
            Object epoch = off.offset().get(OFFSET_EPOCH_FIELD);
            Object k = off.offset().get(OFFSET_LAST_KEY_FIELD);
            // Entries without a numeric epoch are ignored, and a non-String key is compared as an
            // empty key.
            if (epoch instanceof Number n) {
                long e = n.longValue();
                String s = (k instanceof String str) ? str : "";
                if (e > maxEpoch || (e == maxEpoch && s.compareTo(maxKey) > 0)) {
                    maxEpoch = e;
                    maxKey = s;
                }
            }
        }
        // The save happens even when no offset beats the cursor, and in that case it writes the
        // current cursor.
        Map<String, Object> partition = Map.of(PARTITION_KEY, config.bucket());
        Map<String, Object> off = new HashMap<>();
        off.put(OFFSET_EPOCH_FIELD, maxEpoch);
        off.put(OFFSET_LAST_KEY_FIELD, maxKey);
        try {
            offsetStore.save(connectorId(), partition, off);
        } catch (Exception ex) {
            // A failed save is only logged; the next commit writes the maximum again.
            LOG.warn("S3 source: offsetStore.save failed: {}", ex.getMessage());
        }
    }

    @Override
    public SourceOffset currentOffset() {
        // Built from the fields, so this reflects only passes that published their cursor; before
        // initialize, config is null and this throws.
        return new SourceOffset(
            Map.of(PARTITION_KEY, config.bucket()),
            Map.of(OFFSET_EPOCH_FIELD, cursorEpochMs, OFFSET_LAST_KEY_FIELD, cursorKey));
    }

    @Override
    public ConnectorStatus status() {
        return currentStatus;
    }

    @Override
    public com.cydato.connect.connector.ConnectorMetadata metadata() {
        return com.cydato.connect.connector.ConnectorMetadata.builder()
            .connectorId(CONNECTOR_NAME)
            .name("S3 Source Connector")
            .description("Polls an S3 bucket prefix and emits each new object as a SourceRecord")
            .version("0.7.0")
            .author("StreamFlow")
            .type(ConnectorType.SOURCE)
            .supportedFormats(List.of("json", "binary"))
            .build();
    }

    @Override
    public void stop() {
        // getAndSet makes repeated stop or close calls return immediately after the first.
        if (!started.getAndSet(false)) return;
        LOG.info("Stopping S3 source connector (emitted={}, bytes={})",
                objectsEmitted.get(), bytesEmitted.get());
        running.set(false);
        if (client != null) {
            try {
                client.close();
            } catch (Exception ex) {
                LOG.warn("S3 source: error closing client: {}", ex.getMessage());
            }
            client = null;
        }
        currentStatus = ConnectorStatus.of(ConnectorStatus.State.STOPPED, "Stopped");
    }

    @Override
    public void close() {
        stop();
    }

    // ── Accessors ───────────────────────────────────────────────────────

    public boolean isRunning() { return running.get(); }
    public long objectsEmitted() { return objectsEmitted.get(); }
    public long bytesEmitted() { return bytesEmitted.get(); }
    public long cursorEpochMs() { return cursorEpochMs; }
    public String cursorKey() { return cursorKey; }
    public int processedCacheSize() { return processedKeys == null ? 0 : processedKeys.size(); }

    // ── S3 call helpers with retry ──────────────────────────────────────

    private S3ClientAdapter.ListPage listWithRetry(String prefix, int pageSize, String token) {
        // On a retry the continuation token is passed unchanged, so the same page is requested
        // again.
        return retry(() -> client.listObjects(prefix, pageSize, token), "listObjects");
    }

    private byte[] getWithRetry(String key) {
        return retry(() -> client.getObject(key), "getObject");
    }

    /** Generic retry with exponential backoff on transient S3 errors. */
    private <T> T retry(java.util.function.Supplier<T> op, String desc) {
        int attempt = 0;
        // Example: with a 500 ms backoff and maxRetries of 3, there are up to four attempts, with
        // sleeps of 500, 1000 and 2000 ms, and then the last transient exception is thrown.
        long backoff = config.retryBackoff().toMillis();
        S3ClientAdapter.S3OperationException lastEx = null;
        while (attempt <= config.maxRetries()) {
            try {
                return op.get();
            } catch (S3ClientAdapter.S3OperationException ex) {
                lastEx = ex;
                // Non-transient errors skip the remaining attempts and propagate at once.
                if (!ex.isTransient()) throw ex;
                LOG.warn("S3 source {} retry {}/{}: {}",
                        desc, attempt + 1, config.maxRetries() + 1, ex.getMessage());
                attempt++;
                if (attempt <= config.maxRetries()) {
                    sleep(backoff);
                    backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
                }
            }
        }
        // lastEx is null only when maxRetries is negative and no attempt runs; the synthesized
        // exception is marked transient.
        throw (lastEx != null) ? lastEx
            : new S3ClientAdapter.S3OperationException(
                desc + " exhausted retries", "RetryExhausted", -1, true, null);
    }

    /**
     * Decodes an S3 object body according to the configured compression
     * codec. Returns the original bytes for any other codec value.
     */
    private byte[] decodeBody(byte[] raw) {
        // The codec name must match exactly; any other value returns the raw bytes unchanged.
        return switch (config.compression()) {
            case "none" -> raw;
            case "gzip" -> gunzip(raw);
            case "zstd" -> {
                // Use the content size from the frame header when it is known.
                long size;
                try {
                    // getFrameContentSize reads only the frame header, and a ZstdException is
                    // treated like an unknown size.
                    size = Zstd.getFrameContentSize(raw);
                } catch (ZstdException unknown) {
                    size = -1;
                }
                // A zero, negative or oversized header value falls through to streaming; for
                // example, a header declaring 4096 bytes allocates exactly 4096 bytes.
                if (size > 0 && size < Integer.MAX_VALUE) {
                    byte[] out = new byte[(int) size];
                    long actual = Zstd.decompress(out, raw);
                    if (Zstd.isError(actual)) {
                        throw new RuntimeException("zstd decompression failed: "
                                + Zstd.getErrorName(actual));
                    }
                    yield out;
                }
                // Size unknown: decompress as a stream.
                yield unzstd(raw);
            }
            default -> raw;
        };
    }

    private static byte[] unzstd(byte[] raw) {
        // The stream grows its output as needed, which handles frames that do not record their
        // content size.
        try (ZstdInputStream zin = new ZstdInputStream(new ByteArrayInputStream(raw))) {
            return zin.readAllBytes();
        } catch (IOException ioe) {
            throw new RuntimeException("zstd decompression failed", ioe);
        }
    }

    /**
     * The output buffer starts at twice the compressed length only as a sizing hint, and it grows
     * as needed.
     */
    private static byte[] gunzip(byte[] raw) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(raw));
             ByteArrayOutputStream bos = new ByteArrayOutputStream(raw.length * 2)) {
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = gz.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (IOException ioe) {
            throw new RuntimeException("gzip decompression failed", ioe);
        }
    }

    /**
     * The record timestamp falls back to the current wall-clock time when lastModified is 0.
     */
    private SourceRecord toSourceRecord(String key, byte[] value, long lastModified) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("s3.bucket", config.bucket());
        headers.put("s3.key", key);
        headers.put("s3.last-modified", Long.toString(lastModified));
        // This is the decoded length, not the stored object size.
        headers.put("s3.size", Long.toString(value.length));
        if (!"none".equals(config.compression())) {
            headers.put("s3.compression", config.compression());
        }

        Map<String, Object> partition = Map.of(PARTITION_KEY, config.bucket());
        // Each record carries its own (lastModified, key) as its offset, which commit later
        // compares to find the maximum.
        Map<String, Object> offset = Map.of(
                OFFSET_EPOCH_FIELD, lastModified,
                OFFSET_LAST_KEY_FIELD, key);
        return new SourceRecord(
            config.bucket(),
            key,
            value,
            headers,
            partition,
            offset,
            lastModified == 0L ? System.currentTimeMillis() : lastModified);
    }

    /**
     * Fields of the wrong type are skipped one by one, and any exception leaves the cursor at its
     * current values.
     */
    private void restoreCursor() {
        try {
            Optional<Map<String, Object>> saved = offsetStore.load(
                    connectorId(), Map.of(PARTITION_KEY, config.bucket()));
            if (saved.isPresent()) {
                Object epoch = saved.get().get(OFFSET_EPOCH_FIELD);
                Object key = saved.get().get(OFFSET_LAST_KEY_FIELD);
                if (epoch instanceof Number n) cursorEpochMs = n.longValue();
                if (key instanceof String s) cursorKey = s;
                LOG.info("S3 source: restored cursor (epochMs={}, key='{}')",
                        cursorEpochMs, cursorKey);
            }
        } catch (Exception ex) {
            LOG.warn("S3 source: cursor restore failed (starting at zero): {}",
                    ex.getMessage());
        }
    }

    private static void sleep(long ms) {
        try {
            // On interrupt the flag is restored and the method returns early, so later sleeps in
            // the same retry loop return at once.
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Thread-safe bounded LRU of String keys, guarded by synchronising
     * every access to the underlying access-ordered {@link LinkedHashMap}.
     */
    static final class LruKeySet {

        private final LinkedHashMap<String, Boolean> map;
        private final int capacity;

        LruKeySet(int capacity) {
            this.capacity = capacity;
            // The third argument selects access order, and the initial table is capped at 1024
            // entries so large capacities are not preallocated; a negative capacity makes the
            // LinkedHashMap constructor throw.
            this.map = new LinkedHashMap<>(Math.min(capacity, 1024), 0.75f, true) {
                private static final long serialVersionUID = 1L;
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Evicts after each put once the size exceeds capacity; with capacity 0 the
                    // entry just added is removed, so the set stays empty.
                    return size() > LruKeySet.this.capacity;
                }
            };
        }

        synchronized boolean contains(String key) {
            // get is used rather than containsKey, so a lookup also refreshes recency; stored
            // values are always TRUE, so null means absent.
            return map.get(key) != null;
        }

        synchronized void add(String key) {
            map.put(key, Boolean.TRUE);
        }

        synchronized int size() {
            return map.size();
        }

        synchronized int capacity() {
            return capacity;
        }
    }
}
