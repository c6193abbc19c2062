package com.cydato.connect.kafka.protocol;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-buffers Kafka-encoded messages for a single topic-partition.
 *
 * <h3>Design</h3>
 * <p>Messages are serialized into Kafka wire format (message format v1) as
 * they arrive and cached here, so a later Fetch request can be served by
 * copying the already-encoded bytes into the response buffer.
 *
 * <h3>Circular byte buffer</h3>
 * <p>All serialized messages are stored contiguously in a single heap
 * byte array with a circular write pointer, avoiding per-message
 * {@code byte[]} allocations.
 *
 * <h3>Index</h3>
 * <p>A compact index of {@code (kafkaOffset, bufPos, frameSize)} tuples allows
 * O(log n) offset lookup. The index is a fixed-size circular array. Old entries
 * are evicted as new ones arrive.
 *
 * <h3>Thread safety</h3>
 * <p>All state changes are protected by a {@link ReentrantLock}; readers wait
 * for new data on a {@link Condition} signalled by the append paths. The
 * final byte copy of {@link #read} runs outside the lock and is validated
 * against eviction afterwards.
 */
public class PartitionFetchBuffer {

    /** Default capacity: 4 MiB per partition. */
    public static final int DEFAULT_CAPACITY = 4 * 1024 * 1024;

    // ---- Circular buffer storage ----
    private final byte[] data;
    /**
     * Never below 1024 bytes. Every stored frame is at most this size, so a circular copy wraps at
     * most once.
     */
    private final int capacity;
    /** Write position in the circular buffer. */
    private int writePos;
    /** Number of valid bytes in the buffer. */
    private int dataSize;
    /** Offset of the oldest record still held in the buffer. */
    private volatile long startOffset;
    /** Exclusive end offset of the records held in the buffer. */
    private long endOffset;

    /**
     * Size of a record frame with null key and empty value. Layout:
     * [8B offset][4B size][4B crc32][1B magic][1B attrs][8B ts][4B keyLen][key][4B valueLen][value]
     */
    private static final int MIN_FRAME_SIZE = 34;

    /**
     * Index: parallel arrays instead of HashMap for cache-friendly access.
     * Maximum records = data capacity / MIN_FRAME_SIZE (at least 64).
     */
    private final long[] indexOffsets;
    /**
     * Physical start of each frame in data. Logical order runs oldest to newest from slot
     * (indexWritePos - indexSize) mod indexCapacity.
     */
    private final int[] indexPositions;
    private final int[] indexFrameSizes;
    private final int indexCapacity;
    private int indexWritePos;
    private int indexSize;

    // ---- Synchronization ----
    private final ReentrantLock lock = new ReentrantLock();
    /** Signalled whenever new records are appended. */
    private final Condition dataAvailable = lock.newCondition();

    // ---- Scratch state for serialization ----
    /** Reusable CRC32 calculator, used under the lock. */
    private final CRC32 crc32 = new CRC32();
    /** Reusable scratch buffer for encoding frames under the lock. */
    private byte[] encodeBuf = new byte[4096];

    private static final Logger log = LoggerFactory.getLogger(PartitionFetchBuffer.class);

    /**
     * Partition label (typically {@code "topic/partitionIndex"}) so
     * diagnostic logs can correlate to a specific partition. Buffers created
     * without a label use {@code "?"}.
     */
    private final String label;

    /**
     * Sequence-gap diagnostic: count of {@link #appendBatch} calls where the
     * batch's {@code baseOffset} doesn't match the buffer's non-zero
     * {@code endOffset}. Zero in steady state. Non-zero means one of:
     * <ul>
     *   <li>JUMP — the batch starts past {@code endOffset}; the range
     *       {@code [endOffset, baseOffset)} is missing from this buffer.</li>
     *   <li>REGRESS — the batch starts BEHIND {@code endOffset}.</li>
     * </ul>
     */
    private long fetchGapCount = 0L;

    /**
     * Timestamp of the last {@link #fetchGapCount} WARN log. Rate-limits
     * diagnostic logging to once per 200 ms per buffer. The gap count is
     * incremented on every gap regardless.
     */
    private long fetchGapWarnLastMs = 0L;

    /** Read the current {@link #fetchGapCount}. Test helper. */
    long fetchGapCountForTest() { return fetchGapCount; }

    /**
     * Creates a PartitionFetchBuffer with the default capacity and no
     * diagnostic label (label renders as {@code ?} in WARN logs).
     */
    public PartitionFetchBuffer() {
        this(DEFAULT_CAPACITY, "?");
    }

    /** {@link System#nanoTime()} of the last {@link #touch()} (or of construction). */
    private volatile long lastAccessNanos = System.nanoTime();

    /**
     * Creates a PartitionFetchBuffer with no diagnostic label.
     * @param capacity maximum bytes of encoded record storage
     */
    public PartitionFetchBuffer(int capacity) {
        this(capacity, "?");
    }

    /**
     * Creates a PartitionFetchBuffer with the specified capacity and a
     * diagnostic label — typically {@code "topic/partitionIndex"}. The label
     * appears in WARN logs emitted by {@link #appendBatch} when the
     * sequence-gap diagnostic fires.
     *
     * @param capacity maximum bytes of encoded record storage (at least 1024)
     * @param label partition identifier for log correlation
     */
    public PartitionFetchBuffer(int capacity, String label) {
        this.label = label;
        this.capacity = Math.max(capacity, 1024);
        this.data = new byte[this.capacity];
        this.writePos = 0;
        this.dataSize = 0;
        this.startOffset = 0;
        this.endOffset = 0;

        // One slot per smallest possible frame. The default 4 MiB gives 4 194 304 / 34 = 123 361
        // slots, and a 1024-byte buffer gives 30, which is raised to 64.
        int maxRecords = Math.max(this.capacity / MIN_FRAME_SIZE, 64);
        this.indexCapacity = maxRecords;
        this.indexOffsets = new long[maxRecords];
        this.indexPositions = new int[maxRecords];
        this.indexFrameSizes = new int[maxRecords];
        this.indexWritePos = 0;
        this.indexSize = 0;
    }

    /** Updates the access timestamp. */
    void touch() { lastAccessNanos = System.nanoTime(); }

    /** Returns the last access timestamp set by {@link #touch()}. */
    long lastAccessNanos() { return lastAccessNanos; }

    /** Returns the buffer capacity in bytes. */
    int capacityBytes() { return capacity; }

    /**
     * Appends a single record to the circular buffer.
     *
     * <p>Encodes the record in Kafka wire format into the pre-allocated data
     * buffer and updates the index. Old entries are evicted if the buffer is
     * full; records larger than the whole buffer are dropped.
     *
     * @param kafkaOffset the Kafka offset of the record
     * @param key the key bytes, or {@code null}
     * @param value the value bytes, or {@code null}
     * @param timestampMs epoch millis timestamp
     */
    public void append(long kafkaOffset, byte[] key, byte[] value, long timestampMs) {
        int keyLen = key != null ? key.length : 0;
        int valueLen = value != null ? value.length : 0;
        int frameSize = computeFrameSize(keyLen, valueLen);

        // Checked before locking, so an oversized record never triggers eviction.
        if (frameSize > capacity) {
            // Record too large for this buffer — skip.
            return;
        }

        lock.lock();
        try {
            appendUnderLock(kafkaOffset, key, 0, keyLen,
                    value, 0, valueLen, timestampMs, frameSize);
            // signalAll because several readers may be waiting on different offsets.
            dataAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends a single record where the value bytes live at a sub-range of
     * a larger shared buffer.
     *
     * <p>Identical semantics to {@link #append(long, byte[], byte[], long)}
     * but the value is read directly from {@code valueBuf[valueOff, valueOff+valueLen)}
     * — no intermediate {@code byte[]} allocation. The key is always
     * {@code null} on this path.
     *
     * @param kafkaOffset Kafka offset of the record
     * @param valueBuf shared buffer holding the record's value bytes
     * @param valueOff byte offset of the record's value in {@code valueBuf}
     * @param valueLen byte length of the record's value
     * @param timestampMs epoch millis timestamp
     */
    public void append(long kafkaOffset, byte[] valueBuf, int valueOff, int valueLen,
                       long timestampMs) {
        int frameSize = computeFrameSize(0, valueLen);

        if (frameSize > capacity) {
            return;
        }

        lock.lock();
        try {
            appendUnderLock(kafkaOffset, null, 0, 0, valueBuf, valueOff, valueLen,
                    timestampMs, frameSize);
            dataAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Batch append — accepts pre-extracted parallel arrays. One call handles
     * the whole batch under a single lock acquisition and a single
     * {@code dataAvailable.signalAll()}.
     *
     * <p>Each value is the byte range
     * {@code buf[valueOffsets[i] .. valueOffsets[i]+valueLengths[i])} —
     * all offsets point into the same {@code buf}. Keys are always null.
     *
     * <p>All records land in batch-index order at CONSECUTIVE offsets
     * starting at {@code baseOffset}. Empty values ({@code valueLen = 0})
     * are published as Kafka tombstones ({@code Length=-1}) — no bytes copied.
     * Records larger than the whole buffer are skipped.
     *
     * @param baseOffset offset of the first record in the batch
     * @param buf shared buffer backing every {@code valueOffsets[i]}
     * @param valueOffsets per-record absolute offset into {@code buf}
     * @param valueLengths per-record byte length (0 = tombstone)
     * @param timestamps per-record epoch millis
     * @param batchSize how many entries of each array are populated
     */
    public void appendBatch(long baseOffset, byte[] buf,
                            int[] valueOffsets, int[] valueLengths,
                            long[] timestamps, int batchSize) {
        // An empty batch neither runs the gap check nor wakes readers.
        if (batchSize == 0) return;

        // Sequence-gap diagnostic: any baseOffset != endOffset (once the
        // buffer holds data) means a range was SKIPPED or REGRESSED.
        // Logging is rate-limited to once per 200ms; the count still
        // increments on every gap.
        lock.lock();
        try {
            // An endOffset of 0 means nothing has been appended, so the first batch is never
            // counted as a gap. With endOffset 100, a baseOffset of 105 logs JUMP skipped=5, and
            // 98 logs REGRESS overlap=2.
            if (endOffset > 0 && baseOffset != endOffset) {
                long gap = baseOffset - endOffset;
                fetchGapCount++;
                long now = System.currentTimeMillis();
                if (now - fetchGapWarnLastMs >= 200L) {
                    fetchGapWarnLastMs = now;
                    // One-line summary, no stack trace.
                    log.warn("FETCHBUF-GAP {} {} baseOffset={} endOffset={} ({}={}) batchSize={} [total {}]",
                            label,
                            gap > 0 ? "JUMP" : "REGRESS",
                            baseOffset, endOffset,
                            gap > 0 ? "skipped" : "overlap",
                            Math.abs(gap), batchSize, fetchGapCount);
                }
                // Fall through — the records of this batch are still written.
            }

            for (int i = 0; i < batchSize; i++) {
                int valueLen = valueLengths[i];
                // Empty value = Kafka tombstone (Length=-1). No value bytes copied.
                boolean isTombstone = valueLen == 0;
                int wireValueLen = isTombstone ? 0 : valueLen;

                // 14 = magic 1 + attrs 1 + timestamp 8 + key length 4, with no key bytes. A
                // 100-byte value gives body 118, message 122 and frame 134.
                int messageBodySize = 14 + 0 + 4 + wireValueLen;    // magic+attrs+ts+keyLen(-1)+valLen
                int messageSize = 4 + messageBodySize;               // crc + body
                int frameSize = 8 + 4 + messageSize;                 // offset + frameLen + message

                // A skipped record leaves offset baseOffset + i absent, and planContiguousCopy
                // stops at that hole.
                if (frameSize > capacity) continue;

                while (dataSize + frameSize > capacity) {
                    evictOldest();
                }

                int bufPos = writePos;

                if (encodeBuf.length < frameSize) {
                    // Grows to the next power of two at or above frameSize: 5000 becomes 8192, and
                    // 8192 stays 8192.
                    encodeBuf = new byte[Integer.highestOneBit(frameSize - 1) << 1];
                }
                byte[] header = encodeBuf;
                long recordOffset = baseOffset + i;
                // Big-endian, matching the default byte order of the ByteBuffer used by
                // appendUnderLock.
                header[0] = (byte) (recordOffset >>> 56);
                header[1] = (byte) (recordOffset >>> 48);
                header[2] = (byte) (recordOffset >>> 40);
                header[3] = (byte) (recordOffset >>> 32);
                header[4] = (byte) (recordOffset >>> 24);
                header[5] = (byte) (recordOffset >>> 16);
                header[6] = (byte) (recordOffset >>> 8);
                header[7] = (byte) recordOffset;
                header[8] = (byte) (messageSize >>> 24);
                header[9] = (byte) (messageSize >>> 16);
                header[10] = (byte) (messageSize >>> 8);
                header[11] = (byte) messageSize;
                // Bytes 12-15 are left for the CRC, which is filled in once it is computed below.
                header[16] = 1; // magic
                header[17] = 0; // attrs
                long ts = timestamps[i];
                header[18] = (byte) (ts >>> 56);
                header[19] = (byte) (ts >>> 48);
                header[20] = (byte) (ts >>> 40);
                header[21] = (byte) (ts >>> 32);
                header[22] = (byte) (ts >>> 24);
                header[23] = (byte) (ts >>> 16);
                header[24] = (byte) (ts >>> 8);
                header[25] = (byte) ts;
                // keyLen = -1
                header[26] = (byte) 0xFF;
                header[27] = (byte) 0xFF;
                header[28] = (byte) 0xFF;
                header[29] = (byte) 0xFF;
                // Only a zero length is written as -1. The 34-byte header has the same layout for
                // tombstones and values.
                int encodedValueLen = isTombstone ? -1 : valueLen;
                header[30] = (byte) (encodedValueLen >>> 24);
                header[31] = (byte) (encodedValueLen >>> 16);
                header[32] = (byte) (encodedValueLen >>> 8);
                header[33] = (byte) encodedValueLen;

                int headerBodyLen = 18; // magic+attrs+ts+keyLen(4) + valueLen(4)
                crc32.reset();
                // Bytes 16..33 are the message body up to the value. The value follows directly in
                // the CRC input, just as it does on the wire.
                crc32.update(header, 16, headerBodyLen);
                if (!isTombstone) {
                    crc32.update(buf, valueOffsets[i], valueLen);
                }
                int crc = (int) crc32.getValue();
                header[12] = (byte) (crc >>> 24);
                header[13] = (byte) (crc >>> 16);
                header[14] = (byte) (crc >>> 8);
                header[15] = (byte) crc;

                // Only the fixed header passes through the scratch buffer. Value bytes go straight
                // from buf into the ring.
                copyToCircular(header, 0, MIN_FRAME_SIZE);
                if (!isTombstone) {
                    copyToCircular(buf, valueOffsets[i], valueLen);
                }

                if (indexSize == 0) startOffset = recordOffset;
                indexOffsets[indexWritePos] = recordOffset;
                indexPositions[indexWritePos] = bufPos;
                indexFrameSizes[indexWritePos] = frameSize;
                indexWritePos = (indexWritePos + 1) % indexCapacity;
                if (indexSize < indexCapacity) indexSize++;

                dataSize += frameSize;
                // Math.max keeps endOffset from moving back when a batch regresses.
                endOffset = Math.max(endOffset, recordOffset + 1);
            }
            dataAvailable.signalAll(); // batched: one wake for the whole batch
        } finally {
            lock.unlock();
        }
    }

    private void appendUnderLock(long kafkaOffset,
                                 byte[] key, int keyOff, int keyLen,
                                 byte[] value, int valueOff, int valueLen,
                                 long timestampMs, int frameSize) {
        // Evict oldest entries to make room.
        while (dataSize + frameSize > capacity) {
            // Evicts whole frames, oldest first, until this frame fits.
            evictOldest();
        }

        int bufPos = writePos;

        // Encode into scratch buffer first, then copy into circular buf.
        // (This avoids wrapping-around encoding complexity for ByteBuffer.)
        if (encodeBuf.length < frameSize) {
            encodeBuf = new byte[Integer.highestOneBit(frameSize - 1) << 1];
        }
        int messageBodySize = 14 + keyLen + 4 + valueLen; // magic+attrs+ts+keyLen+key+valLen+val
        int messageSize = 4 + messageBodySize;             // crc + body
        // Wraps only the first frameSize bytes. ByteBuffer defaults to big-endian.
        ByteBuffer frame = ByteBuffer.wrap(encodeBuf, 0, frameSize);

        // Record header: offset (8), size (4).
        frame.putLong(kafkaOffset);
        frame.putInt(messageSize);

        // CRC placeholder, computed after the rest of the frame is written.
        int crcPos = frame.position();
        frame.putInt(0);

        // Attributes: magic (1), attrs (1), timestamp (8).
        frame.put((byte) 1); // magic v1
        frame.put((byte) 0); // attributes
        frame.putLong(timestampMs);

        // Key: -1 for a null key, 0 for an empty key.
        if (keyLen > 0) {
            frame.putInt(keyLen);
            frame.put(key, keyOff, keyLen);
        } else {
            // A null key writes -1, and an empty non-null key writes 0.
            frame.putInt(key == null ? -1 : 0);
        }

        // Value.
        if (value == null) {
            // A null value writes -1. Unlike appendBatch, an empty non-null value is written as
            // length 0, not as a tombstone.
            frame.putInt(-1); // null value
        } else {
            frame.putInt(valueLen);
            frame.put(value, valueOff, valueLen);
        }

        // Compute CRC over magic, attrs, timestamp, key-length, key, value-length, value.
        crc32.reset();
        // Starts right after the CRC field (byte 16) and covers exactly messageBodySize bytes.
        crc32.update(encodeBuf, crcPos + 4, messageBodySize);
        int crc = (int) crc32.getValue();
        // Absolute put, so the position is not moved.
        frame.putInt(crcPos, crc);

        // Copy frame into circular buffer.
        copyToCircular(encodeBuf, 0, frameSize);

        // Index entry.
        if (indexSize == 0) startOffset = kafkaOffset;
        indexOffsets[indexWritePos] = kafkaOffset;
        indexPositions[indexWritePos] = bufPos;
        indexFrameSizes[indexWritePos] = frameSize;
        indexWritePos = (indexWritePos + 1) % indexCapacity;
        if (indexSize < indexCapacity) indexSize++;

        dataSize += frameSize;
        endOffset = Math.max(endOffset, kafkaOffset + 1);
    }

    private static int computeFrameSize(int keyLen, int valueLen) {
        // A null key and an empty value give 18 + 4 + 12 = 34, which is MIN_FRAME_SIZE.
        int messageBodySize = 14 + keyLen + 4 + valueLen; // magic+attrs+ts+keyLen+key+valLen+val
        int messageSize = 4 + messageBodySize;             // crc + body
        return 8 + 4 + messageSize;                        // offset + frame + message
    }

    /**
     * Blocking read. Copies a contiguous run of encoded records starting at
     * {@code fetchOffset} into {@code dest}. Returns {@code -1} if the
     * requested offset is out of range (earlier than the buffer's start, or
     * evicted while waiting or copying), or {@code 0} if no record is
     * available, the call timed out or nothing fits.
     *
     * @param fetchOffset the Kafka offset to fetch from
     * @param maxBytes max bytes to read before returning
     * @param minBytes min bytes to accumulate before returning
     * @param maxWaitMs maximum milliseconds to block; 0 = non-blocking
     * @param dest buffer to copy encoded records into (position advanced)
     * @return bytes copied (may be 0 on timeout, -1 on out-of-range)
     */
    public int read(long fetchOffset, int maxBytes, int minBytes, int maxWaitMs, ByteBuffer dest) {
        // Packed (bufPos, totalBytes) from planContiguousCopy, carried out of the lock.
        long plan;
        lock.lock();
        try {
            if (fetchOffset < startOffset) {
                return -1; // Out of range — already evicted
            }

            // If no data at this offset yet, wait for new data.
            if (fetchOffset >= endOffset) {
                // A maxWaitMs of zero or less never blocks.
                if (maxWaitMs <= 0) return 0;

                long deadline = System.currentTimeMillis() + maxWaitMs;
                while (fetchOffset >= endOffset) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) return 0;
                    try {
                        dataAvailable.await(remaining, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for the caller.
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                    // Appends made while waiting may have evicted the requested offset.
                    if (fetchOffset < startOffset) {
                        return -1;
                    }
                }
            }

            // Wait for minBytes if we don't have enough yet.
            if (!hasMinBytes(fetchOffset, minBytes) && maxWaitMs > 0) {
                long deadline = System.currentTimeMillis() + maxWaitMs;
                while (!hasMinBytes(fetchOffset, minBytes)) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) break;
                    try {
                        dataAvailable.await(remaining, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    // Re-check offset is still valid.
                    if (fetchOffset < startOffset) {
                        return -1;
                    }
                }
            }

            // Plan the copy: find a contiguous index run. Bulk copy via
            // two chunks (wrap-at-capacity possible).
            plan = planContiguousCopy(fetchOffset, maxBytes, dest.remaining());
        } finally {
            lock.unlock();
        }

        if (plan < 0) return 0;
        // The high 32 bits are the ring position and the low 32 the length. Position 4096 with 300
        // bytes unpacks from (4096 << 32) | 300.
        int bufPos = (int) (plan >>> 32);
        int totalBytes = (int) plan;
        if (totalBytes <= 0) return 0;

        int destPosBefore = dest.position();
        // The copy runs without the lock, so appends can overwrite these ring bytes in the
        // meantime.
        copyFromCircular(bufPos, totalBytes, dest);

        // startOffset is volatile, so this unlocked read sees evictions made during the copy.
        if (startOffset > fetchOffset) {
            // An append arrived between planContiguousCopy and the copy and
            // evicted part of the range we just copied. Drop the partial copy
            // and report out-of-range.
            dest.position(destPosBefore);
            return -1;
        }
        return totalBytes;
    }

    /**
     * Packs (bufPos, totalBytes) of a contiguous run of records into a long.
     *
     * @param fetchOffset starting Kafka offset
     * @param maxBytes max bytes to copy (the first record is always taken if it fits {@code dest})
     * @param destRemaining space left in the destination buffer
     * @return packed plan or -1L if no record at fetchOffset
     */
    private long planContiguousCopy(long fetchOffset, int maxBytes, int destRemaining) {
        if (indexSize == 0 || fetchOffset >= endOffset) return -1L;
        if (fetchOffset < startOffset) return -1L;

        int idx = findIndexForOffset(fetchOffset);
        if (idx < 0) return -1L;

        int firstBufPos = -1;
        int totalBytes = 0;

        int pos = idx;
        int count = 0;
        long expectedOffset = fetchOffset;

        while (count < indexSize && totalBytes < maxBytes) {
            long recordOffset = indexOffsets[pos];

            // Skip entries below fetchOffset until the first record is
            // accepted; after that, the sequential check owns correctness.
            if (firstBufPos < 0 && recordOffset < fetchOffset) {
                pos = (pos + 1) % indexCapacity;
                count++;
                continue;
            }

            // Stops at the first missing offset, so a reply never spans a gap.
            if (recordOffset != expectedOffset) break; // sequential-read guard
            int frameSize = indexFrameSizes[pos];

            // The totalBytes > 0 guard lets the first record through even when it alone exceeds
            // maxBytes, provided it fits in dest.
            if (totalBytes > 0 && (totalBytes + frameSize) > maxBytes) break;
            if (destRemaining - totalBytes < frameSize) break;

            if (firstBufPos < 0) firstBufPos = indexPositions[pos];
            totalBytes += frameSize;
            expectedOffset = recordOffset + 1;

            pos = (pos + 1) % indexCapacity;
            count++;
            // indexWritePos is one past the newest entry, so reaching it means the index is
            // exhausted.
            if (pos == indexWritePos) break;
        }

        if (firstBufPos < 0 || totalBytes == 0) return -1L;
        // The mask keeps the low half from sign-extending into the position bits.
        return ((long) firstBufPos << 32) | (totalBytes & 0xFFFFFFFFL);
    }

    /**
     * Non-blocking check: does this buffer contain data at the given offset?
     * Same as {@link #contains(long)}.
     */
    public boolean hasDataAt(long fetchOffset) {
        return contains(fetchOffset);
    }

    /**
     * True iff {@code startOffset <= offset < endOffset}, read under the
     * buffer's lock.
     */
    public boolean contains(long offset) {
        lock.lock();
        try {
            return offset >= startOffset && offset < endOffset;
        } finally {
            lock.unlock();
        }
    }

    public long startOffset() {
        lock.lock();
        try {
            return startOffset;
        } finally {
            lock.unlock();
        }
    }

    public long endOffset() {
        lock.lock();
        try {
            return endOffset;
        } finally {
            lock.unlock();
        }
    }

    public int dataSize() {
        lock.lock();
        try {
            return dataSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the oldest indexed record and advances {@link #startOffset}.
     * Its bytes are reclaimed by later circular writes.
     */
    private void evictOldest() {
        if (indexSize == 0) return;
        // Physical slot of the oldest entry. Capacity 64, write position 3 and size 10 give (3 -
        // 10 + 64) % 64 = 57.
        int oldestIdx = (indexWritePos - indexSize + indexCapacity) % indexCapacity;
        int frameSize = indexFrameSizes[oldestIdx];
        dataSize -= frameSize;
        indexSize--;
        if (indexSize > 0) {
            int nextOldest = (oldestIdx + 1) % indexCapacity;
            startOffset = indexOffsets[nextOldest];
        } else {
            // Once the buffer is empty, startOffset catches up with endOffset, so any earlier
            // fetch gets -1.
            startOffset = endOffset;
        }
    }

    /** Total frame bytes held at or after {@code fetchOffset}. */
    private int availableBytes(long fetchOffset) {
        if (indexSize == 0 || fetchOffset >= endOffset) return 0;
        if (fetchOffset < startOffset) return 0;

        int idx = findIndexForOffset(fetchOffset);
        if (idx < 0) return 0;

        int total = 0;
        int pos = idx;
        int count = 0;
        // Counts every held frame at or above fetchOffset, whether contiguous or not.
        while (count < indexSize) {
            if (indexOffsets[pos] >= fetchOffset) {
                total += indexFrameSizes[pos];
            }
            pos = (pos + 1) % indexCapacity;
            count++;
            if (pos == indexWritePos) break;
        }
        return total;
    }

    /** True iff at least {@code minBytes} of frames are held at or after {@code fetchOffset}. */
    private boolean hasMinBytes(long fetchOffset, int minBytes) {
        if (indexSize == 0 || fetchOffset >= endOffset) return false;
        if (fetchOffset < startOffset) return false;

        int idx = findIndexForOffset(fetchOffset);
        if (idx < 0) return false;

        int total = 0;
        int pos = idx;
        int count = 0;
        while (count < indexSize) {
            if (indexOffsets[pos] >= fetchOffset) {
                total += indexFrameSizes[pos];
                // Returns as soon as the threshold is met instead of summing the rest.
                if (total >= minBytes) return true;
            }
            pos = (pos + 1) % indexCapacity;
            count++;
            if (pos == indexWritePos) break;
        }
        return total >= minBytes;
    }

    /**
     * Binary search over the circular index for the first entry whose offset
     * is {@code >= targetOffset}.
     *
     * @return physical index position, or -1 if none
     */
    private int findIndexForOffset(long targetOffset) {
        // The binary search relies on offsets ascending from the oldest entry to the newest.
        if (indexSize == 0) return -1;
        int oldestIdx = (indexWritePos - indexSize + indexCapacity) % indexCapacity;
        int lo = 0;
        int hi = indexSize - 1;
        int result = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // Logical position mid maps to a physical slot by adding the oldest slot, modulo
            // capacity.
            int physIdx = (oldestIdx + mid) % indexCapacity;
            long midOffset = indexOffsets[physIdx];
            if (midOffset >= targetOffset) {
                result = physIdx;
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }
        return result;
    }

    private void copyToCircular(byte[] src, int srcOff, int len) {
        // Callers keep len within capacity, so this wraps at most once. With capacity 1024,
        // writePos 1000 and len 50, it writes 24 bytes at the end and 26 at the start, leaving
        // writePos at 26.
        int firstChunk = Math.min(len, capacity - writePos);
        System.arraycopy(src, srcOff, data, writePos, firstChunk);
        if (firstChunk < len) {
            System.arraycopy(src, srcOff + firstChunk, data, 0, len - firstChunk);
        }
        writePos = (writePos + len) % capacity;
    }

    private void copyFromCircular(int bufPos, int len, ByteBuffer dest) {
        // Same split as copyToCircular, but no write position is moved.
        int firstChunk = Math.min(len, capacity - bufPos);
        dest.put(data, bufPos, firstChunk);
        if (firstChunk < len) {
            dest.put(data, 0, len - firstChunk);
        }
    }
}
