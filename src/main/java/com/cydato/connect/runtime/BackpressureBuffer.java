package com.cydato.connect.runtime;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded blocking buffer with backpressure semantics.
 *
 * <p>When the buffer reaches capacity, {@link #put} blocks the producing thread
 * until space becomes available. This natural flow control prevents unbounded
 * memory growth when the downstream consumer cannot keep up with
 * the data production rate.
 *
 * <p>Thread-safe for a single producer and single consumer. Multiple producers
 * are supported but will contend on the internal lock.
 *
 * @param <T> the type of elements held in this buffer
 */
public final class BackpressureBuffer<T> {

    private static final Logger log = LoggerFactory.getLogger(BackpressureBuffer.class);

    /** Threshold percentage above which backpressure warnings are emitted. */
    private static final float BACKPRESSURE_THRESHOLD = 0.80f;

    private final BlockingQueue<T> queue;
    private final int capacity;
    private final AtomicLong offered = new AtomicLong();
    private final AtomicLong taken = new AtomicLong();
    private final AtomicLong blocked = new AtomicLong();

    /**
     * Creates a backpressure buffer with the specified maximum capacity.
     *
     * @param capacity the maximum number of elements the buffer can hold; must be at least 1
     * @throws IllegalArgumentException if capacity is less than 1
     */
    public BackpressureBuffer(int capacity) {
        // Capacity 0 would make an ArrayBlockingQueue that can never accept an element, so it is
        // rejected before any field is set.
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be >= 1, got: " + capacity);
        }
        this.capacity = capacity;
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * Puts an element into the buffer, blocking if the buffer is full.
     *
     * <p>This method is the backpressure mechanism: when the downstream consumer
     * cannot keep up, the producing thread is naturally throttled by blocking here.
     *
     * @param item the element to add; must not be null
     * @throws InterruptedException if interrupted while waiting for space
     * @throws NullPointerException if item is null
     */
    public void put(T item) throws InterruptedException {
        Objects.requireNonNull(item, "item must not be null");
        // The non-blocking offer is tried first so that only puts that find the buffer full are
        // counted in blocked and can log a warning.
        if (!queue.offer(item)) {
            // Buffer is full – block until space is available
            blocked.incrementAndGet();
            if (log.isWarnEnabled() && isBackpressured()) {
                log.warn("Backpressure buffer full ({}/{}), blocking producer until space is available",
                        queue.size(), capacity);
            }
            // If this throws InterruptedException, blocked has already been bumped but offered is
            // not, so the two counters can differ by interrupted puts.
            queue.put(item);
        }
        // This runs after the element is visible to consumers, so totalTaken can briefly be ahead
        // of totalOffered.
        offered.incrementAndGet();
    }

    /**
     * Takes an element from the buffer, blocking if the buffer is empty.
     *
     * @return the next element
     * @throws InterruptedException if interrupted while waiting for an element
     */
    public T take() throws InterruptedException {
        T item = queue.take();
        taken.incrementAndGet();
        return item;
    }

    /**
     * Polls for an element with a timeout.
     *
     * @param timeout the maximum duration to wait
     * @return the next element, or null if the timeout elapsed
     * @throws InterruptedException if interrupted while waiting
     */
    public T poll(Duration timeout) throws InterruptedException {
        Objects.requireNonNull(timeout, "timeout must not be null");
        // toMillis truncates, so a timeout under one millisecond becomes 0 and the poll returns at
        // once. Zero or negative timeouts also return without waiting.
        T item = queue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        if (item != null) {
            taken.incrementAndGet();
        }
        return item;
    }

    /**
     * Returns the current number of elements in the buffer.
     *
     * @return buffer size
     */
    public int size() {
        return queue.size();
    }

    /**
     * Returns the maximum capacity of this buffer.
     *
     * @return capacity
     */
    public int capacity() {
        return capacity;
    }

    /**
     * Returns the utilization percentage of this buffer.
     *
     * @return utilization as a value between 0.0 and 100.0
     */
    public float utilizationPct() {
        // For example, 8 elements in a capacity of 10 gives 80.0.
        return (queue.size() / (float) capacity) * 100f;
    }

    /**
     * Returns whether the buffer is currently in a backpressured state,
     * defined as having more than {@value #BACKPRESSURE_THRESHOLD} of its capacity filled.
     *
     * @return true if the buffer utilization exceeds the backpressure threshold
     */
    public boolean isBackpressured() {
        // This is a strict comparison. With capacity 10 the limit is 8.0, so 8 elements is not
        // backpressured and 9 is. With capacity 1 the limit is 0.8, so one element is enough.
        return queue.size() > (capacity * BACKPRESSURE_THRESHOLD);
    }

    /**
     * Returns the total number of elements ever offered to this buffer.
     *
     * @return total offered count
     */
    public long totalOffered() {
        return offered.get();
    }

    /**
     * Returns the total number of elements ever taken from this buffer.
     *
     * @return total taken count
     */
    public long totalTaken() {
        return taken.get();
    }

    /**
     * Returns the number of times producers were blocked due to the buffer being full.
     *
     * @return blocked count
     */
    public long blockedCount() {
        return blocked.get();
    }
}
