package com.cydato.connect.source.sdk;

import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.engine.ShardRouter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete {@link EventCollector} that bridges source connector output
 * to the Shard Engine via {@link ShardRouter}.
 * <p>
 * Records are batched into {@link FlatEventBatch}es and flushed when a
 * batch is nearly full or on an explicit {@link #flush()}.
 */
public final class SourceIngestionBridge implements EventCollector {

    private static final Logger log = LoggerFactory.getLogger(SourceIngestionBridge.class);

    /**
     * Each thread that calls collect lazily gets its own batch: up to 16,384 records and an 8 MiB
     * payload buffer. Memory grows by about 8 MiB per collecting thread.
     */
    private static final int DEFAULT_BATCH_CAPACITY   = 16_384;
    private static final int DEFAULT_PAYLOAD_BUFFER    = 8 * 1024 * 1024;

    private final ShardRouter router;
    private final String topic;
    private final int numPartitions;
    private final int batchCapacity;
    private final int payloadBufferSize;

    private final LongAdder totalCollected = new LongAdder();
    private final LongAdder totalDropped = new LongAdder();

    /** Optional inline transform chain (empty = pass-through). */
    private volatile TransformChain transformChain = TransformChain.empty();

    // Thread-local batches for lock-free collection
    private final ThreadLocal<FlatEventBatch> batchPool;

    public SourceIngestionBridge(ShardRouter router, String topic, int numPartitions) {
        this(router, topic, numPartitions, DEFAULT_BATCH_CAPACITY, DEFAULT_PAYLOAD_BUFFER);
    }

    public SourceIngestionBridge(ShardRouter router, String topic, int numPartitions,
                                  int batchCapacity, int payloadBufferSize) {
        this.router = Objects.requireNonNull(router, "router");
        this.topic = Objects.requireNonNull(topic, "topic");
        this.numPartitions = numPartitions > 0 ? numPartitions : 4;
        this.batchCapacity = batchCapacity > 0 ? batchCapacity : DEFAULT_BATCH_CAPACITY;
        this.payloadBufferSize = payloadBufferSize > 0 ? payloadBufferSize : DEFAULT_PAYLOAD_BUFFER;
        this.batchPool = ThreadLocal.withInitial(() -> new FlatEventBatch(this.batchCapacity, this.payloadBufferSize));
    }

    @Override
    public void collect(String key, byte[] payload) {
        collect(key, payload, computePartition(key), System.currentTimeMillis());
    }

    /**
     * Headers are discarded here, and transforms do not receive them either.
     */
    @Override
    public void collect(String key, byte[] payload, Map<String, String> headers) {
        // Headers are not written to the flat buffer.
        collect(key, payload, computePartition(key), System.currentTimeMillis());
    }

    /** Set an inline transform chain. Null = pass-through. */
    public void setTransformChain(TransformChain chain) {
        transformChain = chain != null ? chain : TransformChain.empty();
    }

    /** Number of records dropped by transforms. */
    public long totalDropped() { return totalDropped.sum(); }

    @Override
    public void collect(String key, byte[] payload, int partition, long timestamp) {
        // A null payload becomes an empty array, so neither transforms nor the batch ever see
        // null.
        if (payload == null) payload = new byte[0];

        // Apply inline transform chain (if configured)
        if (!transformChain.isEmpty()) {
            // Transforms get a fresh empty header map. Header changes they make are dropped after
            // this call.
            var result = transformChain.apply(key, payload, new LinkedHashMap<>());
            if (result == null) {
                totalDropped.increment();
                return;
            }
            key = result.key();
            payload = result.payload();
        }

        // Get this thread's batch, add the event
        FlatEventBatch batch = batchPool.get();

        int keyHash = key != null ? key.hashCode() : 0;
        // Explicit partitions wrap: 5 with 4 partitions goes to 1. A negative value routes by key,
        // as in the two-argument collect.
        int safePartition = (partition >= 0) ? (partition % numPartitions) : computePartition(key);

        batch.add(timestamp, keyHash, safePartition, payload);
        totalCollected.increment();

        // Auto-flush when batch is getting full
        if (batch.size() >= batchCapacity - 1) {
            flushBatch(batch, safePartition);
        }
    }

    @Override
    public void flush() {
        // Drains only the calling thread's batch and passes partition 0.
        FlatEventBatch batch = batchPool.get();
        if (batch.size() > 0) {
            flushBatch(batch, 0);
        }
    }

    @Override
    public long totalCollected() {
        return totalCollected.sum();
    }

    /** Access the destination topic. */
    public String topic() { return topic; }

    /** Access the number of partitions. */
    public int numPartitions() { return numPartitions; }

    // === Private ===

    private void flushBatch(FlatEventBatch batch, int partition) {
        try {
            router.ingestFlatBatch(batch, topic, partition);
        } catch (Exception e) {
            log.error("Failed to ingest batch of {} events to topic '{}': {}",
                    batch.size(), topic, e.getMessage(), e);
            // The caller learns that these records were not delivered and can read them again.
            throw e;
        } finally {
            // The batch is reset even after a failed ingest. Its records stay counted in
            // totalCollected.
            batch.reset();
        }
    }

    private int computePartition(String key) {
        if (key == null || key.isEmpty()) {
            // Spread keyless records by thread ID as a cheap approximation
            return (int) (Thread.currentThread().threadId() % numPartitions);
        }
        // The remainder lies in (-n, n), so abs keeps it in range. For example, hash -7 with n = 4
        // gives -3, then 3.
        return Math.abs(key.hashCode() % numPartitions);
    }
}
