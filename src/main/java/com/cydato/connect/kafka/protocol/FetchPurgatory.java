package com.cydato.connect.kafka.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purgatory for deferred Fetch requests — event-driven waiting.
 *
 * <p>Deferred requests are completed when:
 * <ul>
 *   <li>Enough data arrives in the fetch buffer to meet {@code minBytes}</li>
 *   <li>The request times out ({@code maxWaitMs} elapses)</li>
 * </ul>
 *
 * <p>Timed-out Fetches return <b>any available bytes</b>: the buffer is
 * probed with {@code minBytes=1}.
 */
public class FetchPurgatory implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(FetchPurgatory.class);

    /**
     * A deferred Fetch request waiting for data.
     *
     * @param topic       the topic name
     * @param partition   the partition number
     * @param fetchOffset the offset the consumer wants to read from
     * @param maxBytes    the max bytes the consumer can receive
     * @param minBytes    minimum bytes the consumer wants to receive
     * @param deadlineMs  deadline after which the request is completed with whatever bytes are available
     * @param future      future to complete with the number of bytes written to dest
     * @param dest        destination buffer where event data will be written
     */
    public record DeferredFetch(
            String topic,
            int partition,
            long fetchOffset,
            int maxBytes,
            int minBytes,
            long deadlineMs,
            CompletableFuture<Integer> future,
            ByteBuffer dest) {}

    /** Composite key: partition identifier. Consumer group not needed — fetches are per-partition. */
    private record PartitionKey(String topic, int partition) {}

    private final Map<PartitionKey, List<DeferredFetch>> waiters = new ConcurrentHashMap<>();
    private final FetchBufferManager fetchBufferManager;
    private final ScheduledExecutorService reaper;
    private final long reaperIntervalMs;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final int maxDeferredRequests;
    /** Cached count of pending deferred Fetch requests for backpressure. */
    private volatile int deferredCount;
    private static final AtomicIntegerFieldUpdater<FetchPurgatory> DEFERRED_COUNT =
            AtomicIntegerFieldUpdater.newUpdater(FetchPurgatory.class, "deferredCount");
    /**
     * Create a fetch purgatory with the default reaper interval (200ms) and
     * maximum deferred requests (10,000).
     *
     * @param fetchBufferManager manager for the fetch buffers
     */
    public FetchPurgatory(FetchBufferManager fetchBufferManager) {
        // The defaults are a 200 ms reaper interval and 10,000 deferred requests.
        this(fetchBufferManager, 200, 10_000);
    }

    /**
     * Create a fetch purgatory with custom reaper interval and max deferred requests.
     *
     * @param fetchBufferManager     manager for the fetch buffers
     * @param reaperIntervalMs       interval between timeout scans
     * @param maxDeferredRequests    maximum number of concurrently deferred Fetch requests
     */
    public FetchPurgatory(FetchBufferManager fetchBufferManager, long reaperIntervalMs,
                          int maxDeferredRequests) {
        this.fetchBufferManager = fetchBufferManager;
        this.reaperIntervalMs = reaperIntervalMs;
        this.maxDeferredRequests = maxDeferredRequests;
        this.deferredCount = 0;
        // A daemon thread, so the reaper does not keep the JVM running.
        this.reaper = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "fetch-purgatory-reaper");
            t.setDaemon(true);
            return t;
        });
        // Timeouts are only noticed on a scan. A request can therefore wait up to maxWaitMs plus
        // one reaper interval.
        reaper.scheduleAtFixedRate(this::expireTimedOut, reaperIntervalMs, reaperIntervalMs,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Try to defer a Fetch request that currently can't be satisfied.
     *
     * @param topic       topic name
     * @param partition   partition number
     * @param fetchOffset the offset being fetched
     * @param maxBytes    maximum response size in bytes
     * @param minBytes    minimum response size threshold for early completion
     * @param maxWaitMs   maximum time to defer (timeout)
     * @param dest        destination buffer for the event data
     * @return a future that completes with actual bytes written, or null if the
     *         purgatory is closed or full.
     */
    public CompletableFuture<Integer> tryDefer(String topic, int partition,
                                                long fetchOffset, int maxBytes,
                                                int minBytes, int maxWaitMs,
                                                ByteBuffer dest) {
        // Null means nothing was deferred. The limit compares against a cached counter, so
        // concurrent callers can briefly go past it.
        if (closed.get() || deferredCount >= maxDeferredRequests) {
            return null;
        }

        // The deadline uses wall-clock time. For example, maxWaitMs=500 gives now+500, checked
        // later against the reaper's own currentTimeMillis.
        long deadlineMs = System.currentTimeMillis() + maxWaitMs;
        var future = new CompletableFuture<Integer>();

        var deferred = new DeferredFetch(topic, partition, fetchOffset,
                maxBytes, minBytes, deadlineMs, future, dest);

        var key = new PartitionKey(topic, partition);
        // CopyOnWriteArrayList lets arrival handling and the reaper iterate a snapshot while new
        // requests are added.
        waiters.compute(key, (k, v) -> {
            var list = v != null ? v : new CopyOnWriteArrayList<DeferredFetch>();
            list.add(deferred);
            return list;
        });
        DEFERRED_COUNT.incrementAndGet(this);

        log.debug("Deferred Fetch for {}/{} offset={} minBytes={} maxWaitMs={}",
                topic, partition, fetchOffset, minBytes, maxWaitMs);
        return future;
    }

    /**
     * Called when new data is appended to a fetch buffer. Completes matching deferred
     * Fetch requests for which the buffer read now yields data.
     *
     * @param topic       topic name
     * @param partition   partition number
     */
    public void onDataArrival(String topic, int partition) {
        if (closed.get()) return;

        var key = new PartitionKey(topic, partition);
        var pending = waiters.get(key);
        if (pending == null || pending.isEmpty()) return;

        var pfb = fetchBufferManager.get(topic, partition);
        if (pfb == null) return;

        // Try to complete each waiter by probing the buffer
        List<DeferredFetch> completed = new ArrayList<>();
        for (var df : pending) {
            // A future completed elsewhere, for example by the reaper, is just dropped from the
            // list here.
            if (df.future.isDone()) {
                completed.add(df);
                continue;
            }

            // The buffer is probed with the request's own minBytes, writing into its stored
            // destination. A result of 0 leaves the request waiting.
            synchronized (df) {
                if (df.future.isDone()) {
                    completed.add(df);
                    continue;
                }
                int written = pfb.read(df.fetchOffset, df.maxBytes, df.minBytes, 0, df.dest);
                if (written > 0 || written == -1) {
                    // Complete with the byte count (-1 is reported as 0).
                    df.future.complete(Math.max(written, 0));
                    completed.add(df);
                }
            }
            // Otherwise the request stays deferred.
        }

        if (!completed.isEmpty()) {
            // DeferredFetch is a record, so remove matches by component equality. Each
            // request's distinct future keeps separate requests apart.
            for (var df : completed) {
                if (pending.remove(df)) DEFERRED_COUNT.decrementAndGet(this);
            }
            if (pending.isEmpty()) {
                // The empty list is removed so idle partitions do not keep map entries.
                waiters.computeIfPresent(key, (k, v) -> v.isEmpty() ? null : v);
            }
        }
    }

    /** Called by the reaper to complete timed-out deferred requests. */
    void expireTimedOut() {
        long now = System.currentTimeMillis();
        int expired = 0;

        for (var entry : waiters.entrySet()) {
            var pending = entry.getValue();
            if (pending.isEmpty()) continue;

            // Collect timed-out waiters
            List<DeferredFetch> timedOut = new ArrayList<>();
            for (var df : pending) {
                if (df.future.isDone()) {
                    timedOut.add(df);
                    continue;
                }
                // Once past its deadline, a request completes even with zero bytes.
                if (now >= df.deadlineMs) {
                    synchronized (df) {
                        if (df.future.isDone()) {
                            timedOut.add(df);
                            continue;
                        }
                        // Timeout — return whatever bytes are available (maybe 0),
                        // probing the buffer with minBytes=1 into the stored destination.
                        var pfb = fetchBufferManager.get(df.topic, df.partition);
                        int written = 0;
                        if (pfb != null) {
                            // minBytes=1 here, so any available data is returned instead of waiting
                            // for the original threshold.
                            written = pfb.read(df.fetchOffset, df.maxBytes, 1, 0, df.dest);
                            // A negative read result is reported as 0 bytes.
                            if (written < 0) written = 0;
                        }
                        df.future.complete(written);
                    }
                    timedOut.add(df);
                    expired++;
                }
            }

            if (!timedOut.isEmpty()) {
                for (var df : timedOut) {
                    if (pending.remove(df)) DEFERRED_COUNT.decrementAndGet(this);
                }
                if (pending.isEmpty()) {
                    waiters.computeIfPresent(entry.getKey(), (k, v) -> v.isEmpty() ? null : v);
                }
            }
        }

        if (expired > 0) {
            log.debug("Expired {} deferred Fetch requests", expired);
        }
    }

    /** Returns the total number of pending deferred Fetch requests. */
    public int pendingCount() {
        return deferredCount;
    }

    /** Returns the configured reaper interval (ms). */
    public long reaperIntervalMs() {
        return reaperIntervalMs;
    }

    @Override
    public void close() {
        // compareAndSet ensures only the first close runs the shutdown.
        if (!closed.compareAndSet(false, true)) return;
        reaper.shutdown();
        try {
            // Waits up to 2 seconds for a running reaper scan before completing the remaining
            // futures itself.
            reaper.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Complete all pending futures with zero bytes so blocked callers unblock
        for (var pending : waiters.values()) {
            for (var df : pending) {
                if (!df.future.isDone()) {
                    df.future.complete(0);
                }
            }
        }
        waiters.clear();
        // The counter is reset so pendingCount reports 0 after close.
        deferredCount = 0;
        log.info("FetchPurgatory closed");
    }
}
