package com.cydato.connect.kafka.protocol;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FetchBufferAppender;
import com.cydato.core.engine.FlatEventBatch;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages a pool of per-partition fetch buffers.
 *
 * <p>Buffers are keyed purely by {@code (topic, partition)} — not by consumer
 * group. When multiple consumers fetch from the same partition, they all read
 * from the same shared buffer.
 *
 * <p>The manager lazily creates buffers on first access and populates them
 * when records are appended.
 *
 * <h3>Memory model:</h3>
 * <ul>
 *   <li>Default: unbounded buffer count ({@code maxBuffers = Integer.MAX_VALUE}).
 *       {@link #get}/{@link #getOrCreate} do no LRU bookkeeping in this mode.</li>
 *   <li>With a total-byte cap: buffer count cap derived from
 *       {@code maxTotalBytes / bufferSize}. When exceeded, LRU eviction
 *       kicks in: each {@link #get}/{@link #getOrCreate} touches the buffer's
 *       access timestamp, and the least-recently-touched buffer is evicted on
 *       insert. Eviction is O(n), runs only when over the cap, and is
 *       guarded by a single CAS so only one pass runs at a time.</li>
 * </ul>
 */
public class FetchBufferManager implements FetchBufferAppender {

    /** Per-partition key (topic + partition). */
    record TopicPartition(String topic, int partition) {}

    private final ConcurrentHashMap<TopicPartition, PartitionFetchBuffer> buffers =
            new ConcurrentHashMap<>();
    private final int bufferSize;
    private final int maxBuffers;
    /** Whether to maintain the per-buffer timestamps that drive LRU eviction. */
    private final boolean lruEnabled;
    /** Single-flag guard so only one eviction pass runs at a time under churn. */
    private final AtomicBoolean evicting = new AtomicBoolean(false);

    /** Default buffer size: 4 MiB per partition. */
    private static final int DEFAULT_BUFFER_SIZE = 4 * 1024 * 1024;

    /** Sentinel: no total-byte cap → no LRU, unbounded buffer count. */
    public static final long DEFAULT_MAX_TOTAL_BYTES = 0L;

    /** Optional fetch purgatory — notified on data arrival for deferred Fetch requests. */
    private volatile FetchPurgatory fetchPurgatory;

    public FetchBufferManager() {
        this(DEFAULT_BUFFER_SIZE);
    }

    /**
     * @param bufferSize bytes per per-partition buffer
     */
    public FetchBufferManager(int bufferSize) {
        this(bufferSize, DEFAULT_MAX_TOTAL_BYTES);
    }

    /**
     * @param bufferSize  bytes per per-partition buffer
     * @param maxTotalBytes cap on the total bytes held across all buffers; {@code 0}
     *                      disables the cap. When
     *                      {@code maxTotalBytes % bufferSize != 0} the count cap
     *                      is the floor of the division.
     */
    public FetchBufferManager(int bufferSize, long maxTotalBytes) {
        // A zero or negative size falls back to 4 MiB.
        this.bufferSize = bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE;
        if (maxTotalBytes <= 0L) {
            // Unbounded: no LRU bookkeeping, no timestamp writes.
            this.maxBuffers = Integer.MAX_VALUE;
            this.lruEnabled = false;
        } else {
            // Derived buffer-count cap, clamped to int range.
            long count = Math.max(1L, maxTotalBytes / this.bufferSize);
            this.maxBuffers = (int) Math.min(Integer.MAX_VALUE, count);
            // A count that reaches Integer.MAX_VALUE is treated like the unbounded mode, with no
            // LRU bookkeeping.
            this.lruEnabled = this.maxBuffers != Integer.MAX_VALUE;
        }
    }

    /**
     * Set the {@link FetchPurgatory} so that data-arrival events trigger
     * completion of deferred Fetch requests.
     */
    public void setFetchPurgatory(FetchPurgatory purgatory) {
        this.fetchPurgatory = purgatory;
    }

    /**
     * Get the fetch buffer for a topic-partition, creating it if needed.
     */
    public PartitionFetchBuffer getOrCreate(String topic, int partition) {
        var key = new TopicPartition(topic, partition);
        // In unbounded mode buffers are never evicted, so no access times are written.
        if (!lruEnabled) {
            // No timestamp write, no eviction.
            return buffers.computeIfAbsent(key,
                    k -> new PartitionFetchBuffer(bufferSize, topic + ":" + partition));
        }
        // LRU-enabled path: touch the timestamp on every hit.
        var existing = buffers.get(key);
        // A hit returns without computeIfAbsent and without an eviction check.
        if (existing != null) {
            existing.touch();
            return existing;
        }
        var buf = buffers.computeIfAbsent(key,
                k -> new PartitionFetchBuffer(bufferSize, topic + ":" + partition));
        // The new buffer is touched before eviction so it carries the latest access time, and the
        // scan picks an older buffer.
        buf.touch();
        evictIfOverBudget();
        return buf;
    }

    /**
     * Get the fetch buffer for a topic-partition without creating it.
     *
     * @return the buffer, or null if absent
     */
    public PartitionFetchBuffer get(String topic, int partition) {
        var buf = buffers.get(new TopicPartition(topic, partition));
        // In LRU mode a read counts as an access just like getOrCreate.
        if (lruEnabled && buf != null) buf.touch();
        return buf;
    }

    /**
     * Evict least-recently-used buffers until the map size is ≤ {@link #maxBuffers}.
     * Guarded by an atomic CAS so two concurrent inserters never both run a full scan.
     */
    private void evictIfOverBudget() {
        // The size is checked before the CAS, so inserts under the cap do no atomic write.
        if (buffers.size() <= maxBuffers) return;
        // If another thread is already evicting, this one returns. The running pass re-checks the
        // size on every loop.
        if (!evicting.compareAndSet(false, true)) return;
        try {
            // Each loop is a full O(n) scan that removes a single buffer.
            while (buffers.size() > maxBuffers) {
                TopicPartition oldestKey = null;
                long oldestTs = Long.MAX_VALUE;
                for (var e : buffers.entrySet()) {
                    long ts = e.getValue().lastAccessNanos();
                    if (ts < oldestTs) {
                        oldestTs = ts;
                        oldestKey = e.getKey();
                    }
                }
                // Only null if the map was emptied concurrently during the scan.
                if (oldestKey == null) break;
                // Removal only drops the map entry. Threads holding the buffer can keep using it,
                // and the next getOrCreate creates a fresh, empty one.
                buffers.remove(oldestKey);
            }
        } finally {
            // The flag is released even if the scan throws, so later inserts can still evict.
            evicting.set(false);
        }
    }

    /** Max buffer count under current config (unbounded = {@link Integer#MAX_VALUE}). */
    public int maxBuffers() { return maxBuffers; }

    /** All buffered partitions (live view — not protected from concurrent eviction). */
    public Collection<PartitionFetchBuffer> allBuffers() {
        return buffers.values();
    }

    /**
     * Append a batch of serialized events to the buffer.
     *
     * <p>Passes the {@link FlatEventBatch}'s contiguous payload buffer together
     * with per-event offset, length and timestamp arrays.
     *
     * @param topic      topic name
     * @param partition  partition number
     * @param baseOffset base offset of the batch
     * @param batch      columnar batch from the engine
     */
    public void appendBatch(String topic, int partition, long baseOffset,
                            FlatEventBatch batch) {
        var buf = getOrCreate(topic, partition);
        int size = batch.size();
        byte[] payloadBuffer = batch.payloadBuffer();
        // Build thin index arrays directly.
        int[] payloadOffsets = new int[size];
        int[] payloadLengths = new int[size];
        long[] timestamps = new long[size];
        for (int i = 0; i < size; i++) {
            payloadOffsets[i] = batch.payloadOffset(i);
            payloadLengths[i] = batch.payloadLength(i);
            timestamps[i] = batch.timestamp(i);
        }
        buf.appendBatch(baseOffset, payloadBuffer, payloadOffsets, payloadLengths, timestamps, size);
        // Waiters are woken after the append, so a re-scan sees the new data. The purgatory is
        // then notified for this partition only.
        signalDataArrived();
        notifyPurgatory(topic, partition);
    }

    /**
     * Append a list of {@link StreamEvent}s with their absolute offsets.
     */
    public void appendEvents(String topic, int partition,
                             List<Long> offsets,
                             List<StreamEvent> events) {
        var buf = getOrCreate(topic, partition);
        for (int i = 0; i < events.size(); i++) {
            var event = events.get(i);
            // offsets and events are parallel lists, so offsets needs at least events.size()
            // elements.
            long offset = offsets.get(i);
            // A null key stays null rather than becoming an empty array.
            byte[] key = event.getKey() != null
                    ? event.getKey().getBytes(StandardCharsets.UTF_8)
                    : null;
            byte[] value = event.payloadDirect();
            long timestamp = event.getTimestampEpochMillis();
            buf.append(offset, key, value, timestamp);
        }
        signalDataArrived();
        notifyPurgatory(topic, partition);
    }

    /**
     * Notify the {@link FetchPurgatory} that new data has arrived for a
     * partition so it can complete deferred Fetch requests.
     */
    private void notifyPurgatory(String topic, int partition) {
        var p = fetchPurgatory;
        if (p != null) {
            p.onDataArrival(topic, partition);
        }
    }

    /* ═══════════ Event-driven blocking (data-arrival notification) ═══════════ */

    private final ReentrantLock dataLock = new ReentrantLock();
    private final Condition dataArrived = dataLock.newCondition();
    private volatile boolean closed = false;

    /**
     * Block the calling thread until <em>any</em> buffer in this manager has
     * new data, or until {@code maxWaitMs} elapses.
     *
     * <p>The condition is signalled on every append to any buffer; callers
     * should re-scan the buffers after being woken.
     *
     * @param maxWaitMs maximum time to block (0 = return immediately)
     * @return true if notified before timeout, false if timed out (or closed)
     */
    public boolean awaitAnyAppend(long maxWaitMs) {
        // A wait of zero or less, or a closed manager, returns false without taking the lock.
        if (maxWaitMs <= 0 || closed) return false;
        dataLock.lock();
        try {
            long remaining = TimeUnit.MILLISECONDS.toNanos(maxWaitMs);
            // Returns true on the first wake, whether signalled or spurious. Callers re-scan
            // either way.
            while (remaining > 0 && !closed) {
                remaining = dataArrived.awaitNanos(remaining);
                // awaitNanos returns zero or less once the wait has used up its time.
                if (remaining <= 0) break;
                // Woken before the timeout. Return so caller can re-scan.
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            dataLock.unlock();
        }
    }

    /** Called by {@link #appendBatch} / {@link #appendEvents} to signal waiters. */
    private void signalDataArrived() {
        // After close, appends signal nobody; close has already woken every waiter.
        if (closed) return;
        dataLock.lock();
        try {
            // Wake all waiting threads.
            dataArrived.signalAll();
        } finally {
            dataLock.unlock();
        }
    }

    /** Signal all waiters to wake up and exit (used during shutdown). */
    public void close() {
        // closed is set first so later awaitAnyAppend calls return false at once. The signal below
        // wakes threads already waiting.
        closed = true;
        dataLock.lock();
        try {
            dataArrived.signalAll();
        } finally {
            dataLock.unlock();
        }
    }
}
