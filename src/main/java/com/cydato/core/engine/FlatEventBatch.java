package com.cydato.core.engine;

import java.util.Arrays;

/**
 * A reusable batch of events laid out flat: one payload buffer and per-event arrays of
 * timestamp, key hash, partition, payload offset and length. Grows when an add does not fit.
 */
public final class FlatEventBatch {

    private long[] timestamps;
    private int[] keyHashes;
    private int[] partitions;
    private int[] payloadOffsets;
    private int[] payloadLengths;
    private byte[] payloadBuffer;
    private int size;
    private int payloadEnd;

    public FlatEventBatch(int maxEvents, int payloadBytes) {
        int events = Math.max(maxEvents, 1);
        timestamps = new long[events];
        keyHashes = new int[events];
        partitions = new int[events];
        payloadOffsets = new int[events];
        payloadLengths = new int[events];
        payloadBuffer = new byte[Math.max(payloadBytes, 1)];
    }

    public void add(long timestamp, int keyHash, int partition, byte[] payload) {
        int len = payload != null ? payload.length : 0;
        if (size == timestamps.length) {
            int n = size * 2;
            timestamps = Arrays.copyOf(timestamps, n);
            keyHashes = Arrays.copyOf(keyHashes, n);
            partitions = Arrays.copyOf(partitions, n);
            payloadOffsets = Arrays.copyOf(payloadOffsets, n);
            payloadLengths = Arrays.copyOf(payloadLengths, n);
        }
        if (payloadEnd + len > payloadBuffer.length) {
            payloadBuffer = Arrays.copyOf(payloadBuffer, Math.max(payloadBuffer.length * 2, payloadEnd + len));
        }
        if (len > 0) System.arraycopy(payload, 0, payloadBuffer, payloadEnd, len);
        timestamps[size] = timestamp;
        keyHashes[size] = keyHash;
        partitions[size] = partition;
        payloadOffsets[size] = payloadEnd;
        payloadLengths[size] = len;
        payloadEnd += len;
        size++;
    }

    public int size() { return size; }

    public void reset() {
        size = 0;
        payloadEnd = 0;
    }

    /** An independent copy holding just this batch's events. */
    public FlatEventBatch snapshot() {
        FlatEventBatch copy = new FlatEventBatch(size, payloadEnd);
        for (int i = 0; i < size; i++) {
            copy.add(timestamps[i], keyHashes[i], partitions[i],
                    Arrays.copyOfRange(payloadBuffer, payloadOffsets[i], payloadOffsets[i] + payloadLengths[i]));
        }
        return copy;
    }

    public byte[] payloadBuffer() { return payloadBuffer; }
    public int payloadOffset(int i) { return payloadOffsets[i]; }
    public int payloadLength(int i) { return payloadLengths[i]; }
    public long timestamp(int i) { return timestamps[i]; }
    public int keyHash(int i) { return keyHashes[i]; }
    public int partition(int i) { return partitions[i]; }
}
