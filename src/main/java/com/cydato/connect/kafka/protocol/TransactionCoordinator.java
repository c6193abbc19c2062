package com.cydato.connect.kafka.protocol;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Kafka transaction coordinator APIs.
 *
 * <p>Tracks transaction state for producers, stages offset commits until the
 * transaction ends, and manages producer fencing via epoch bumps.
 *
 * <p>Transaction lifecycle:
 * <ol>
 *   <li>InitProducerId → allocates producer ID + epoch</li>
 *   <li>AddPartitionsToTxn → registers partitions in transaction</li>
 *   <li>AddOffsetsToTxn → registers consumer groups</li>
 *   <li>TxnOffsetCommit → stages offset commits</li>
 *   <li>EndTxn → commits or aborts all staged operations</li>
 * </ol>
 *
 * <p>InitProducerId with an existing transactionalId increments the epoch,
 * fencing old producer instances.
 */
public class TransactionCoordinator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TransactionCoordinator.class);

    // ── Transaction state machine ──
    public enum TxnState {
        EMPTY,              // No active transaction
        ONGOING,            // Transaction in progress
        PREPARE_COMMIT,     // Committing
        COMPLETE_COMMIT,    // Committed
        PREPARE_ABORT,      // Aborting
        COMPLETE_ABORT,     // Aborted
        DEAD
    }

    // ── Per-transaction metadata ──

    static class TransactionMetadata {
        /**
         * Collections are changed only inside the coordinator's synchronized methods. The volatile
         * fields let unsynchronized queries read state and epoch.
         */
        final String transactionalId;
        final long producerId;
        volatile short producerEpoch;
        volatile TxnState state = TxnState.EMPTY;
        final Set<TopicPartition> partitions = new LinkedHashSet<>();
        final Set<String> consumerGroupIds = new LinkedHashSet<>();
        final Map<TopicPartition, Long> pendingOffsets = new LinkedHashMap<>();
        volatile long lastUpdateMs = System.currentTimeMillis();

        TransactionMetadata(String transactionalId, long producerId, short producerEpoch) {
            this.transactionalId = transactionalId;
            this.producerId = producerId;
            this.producerEpoch = producerEpoch;
        }
    }

    public record TopicPartition(String topic, int partition) {}

    public record InitResult(short errorCode, long producerId, short producerEpoch) {}

    public record AddPartitionsResult(short errorCode,
                                       Map<TopicPartition, Short> partitionErrors) {}

    public record EndTxnResult(short errorCode) {}

    public record TxnOffsetCommitResult(short errorCode,
                                         Map<TopicPartition, Short> partitionErrors) {}

    // ── Offset commit callback (provided by caller) ──

    @FunctionalInterface
    public interface OffsetCommitter {
        void commitOffset(String groupId, String topic, int partition, long offset);
    }

    // ── State ──
    private final AtomicLong nextProducerId = new AtomicLong(1000);
    private final ConcurrentHashMap<String, TransactionMetadata> transactions = new ConcurrentHashMap<>();
    /** Fast lookup: producerId → metadata */
    private final ConcurrentHashMap<Long, TransactionMetadata> producerIndex = new ConcurrentHashMap<>();
    /**
     * Volatile because the setters and readers are not synchronized.
     */
    private volatile OffsetCommitter offsetCommitter;
    private volatile long transactionTimeoutMs = 60_000;

    public void setOffsetCommitter(OffsetCommitter committer) {
        this.offsetCommitter = committer;
    }

    public void setTransactionTimeoutMs(long timeoutMs) {
        this.transactionTimeoutMs = timeoutMs;
    }

    // ── APIs ───────────────────────────────────────────────────────────────

    /**
     * InitProducerId.
     *
     * <p>If transactionalId is null or empty, allocates a new producer ID (idempotent producer).
     * If transactionalId is provided:
     * <ul>
     *   <li>New ID → allocate new producerId, epoch=0</li>
     *   <li>Existing ID → bump epoch (fence old producer), abort pending txn</li>
     * </ul>
     */
    public synchronized InitResult initProducerId(String transactionalId, int transactionTimeoutMs) {
        // This pid is not put in producerIndex. Transactional calls with it return -1, and
        // isCommittedOrNonTransactional treats it as unknown, so it returns true.
        if (transactionalId == null || transactionalId.isEmpty()) {
            // Idempotent producer — no transactionalId
            long pid = nextProducerId.getAndIncrement();
            return new InitResult((short) 0, pid, (short) 0);
        }

        TransactionMetadata existing = transactions.get(transactionalId);
        if (existing != null) {
            // Fence old producer by bumping epoch
            if (existing.state == TxnState.ONGOING) {
                // Abort pending transaction
                abortTransaction(existing);
            }
            // The producerId is kept and only the epoch changes. Requests still carrying the old
            // epoch now get 47.
            existing.producerEpoch++;
            // A transaction aborted here stays COMPLETE_ABORT, so its records count as aborted.
            if (existing.state != TxnState.COMPLETE_ABORT) existing.state = TxnState.EMPTY;
            existing.partitions.clear();
            existing.consumerGroupIds.clear();
            existing.pendingOffsets.clear();
            existing.lastUpdateMs = System.currentTimeMillis();
            // Clear sequence tracker for the used-to-be producer — new epoch starts fresh
            sequenceTracker.remove(existing.producerId);

            log.info("InitProducerId: fenced transactionalId='{}', producerId={}, newEpoch={}",
                    transactionalId, existing.producerId, existing.producerEpoch);
            return new InitResult((short) 0, existing.producerId, existing.producerEpoch);
        }

        // New transactional ID
        long pid = nextProducerId.getAndIncrement();
        TransactionMetadata meta = new TransactionMetadata(transactionalId, pid, (short) 0);
        transactions.put(transactionalId, meta);
        producerIndex.put(pid, meta);
        // Only a positive timeout from a new transactionalId is stored. It replaces the single
        // coordinator-wide value, not a per-transaction one.
        if (transactionTimeoutMs > 0) this.transactionTimeoutMs = transactionTimeoutMs;

        log.info("InitProducerId: new transactionalId='{}', producerId={}", transactionalId, pid);
        return new InitResult((short) 0, pid, (short) 0);
    }

    /**
     * AddPartitionsToTxn.
     *
     * <p>Validates producerId/epoch, transitions txn to ONGOING,
     * registers topic-partitions for this transaction.
     */
    public synchronized AddPartitionsResult addPartitionsToTxn(
            long producerId, short producerEpoch, List<TopicPartition> partitions) {
        TransactionMetadata meta = producerIndex.get(producerId);
        if (meta == null) {
            return new AddPartitionsResult((short) -1, Map.of());
        }
        // An epoch mismatch returns 47. -1 is kept for an unknown producer or a wrong state.
        if (meta.producerEpoch != producerEpoch) {
            return new AddPartitionsResult((short) 47, Map.of());
        }

        // Transition to ONGOING
        if (meta.state == TxnState.EMPTY || meta.state == TxnState.COMPLETE_COMMIT
                || meta.state == TxnState.COMPLETE_ABORT) {
            meta.state = TxnState.ONGOING;
        }
        if (meta.state != TxnState.ONGOING) {
            return new AddPartitionsResult((short) -1, Map.of());
        }

        Map<TopicPartition, Short> results = new LinkedHashMap<>();
        // Repeated partitions collapse in the set, but each is still reported with 0.
        for (TopicPartition tp : partitions) {
            meta.partitions.add(tp);
            results.put(tp, (short) 0);
        }
        meta.lastUpdateMs = System.currentTimeMillis();

        log.debug("AddPartitionsToTxn: producerId={}, {} partitions added, total={}",
                producerId, partitions.size(), meta.partitions.size());
        return new AddPartitionsResult((short) 0, results);
    }

    /**
     * AddOffsetsToTxn.
     *
     * <p>Registers a consumer group whose offsets will be committed
     * as part of this transaction.
     */
    public synchronized short addOffsetsToTxn(long producerId, short producerEpoch, String groupId) {
        TransactionMetadata meta = producerIndex.get(producerId);
        if (meta == null) return -1;
        if (meta.producerEpoch != producerEpoch) return 47;
        // Like AddPartitionsToTxn, this may be the first call of a transaction.
        if (meta.state == TxnState.EMPTY || meta.state == TxnState.COMPLETE_COMMIT
                || meta.state == TxnState.COMPLETE_ABORT) {
            meta.state = TxnState.ONGOING;
        }
        if (meta.state != TxnState.ONGOING) return -1;

        meta.consumerGroupIds.add(groupId);
        meta.lastUpdateMs = System.currentTimeMillis();
        return 0;
    }

    /**
     * TxnOffsetCommit.
     *
     * <p>Stages offset commits — they are NOT applied until EndTxn(commit) is called.
     */
    public synchronized TxnOffsetCommitResult txnOffsetCommit(
            long producerId, short producerEpoch, String groupId,
            Map<TopicPartition, Long> offsets) {
        TransactionMetadata meta = producerIndex.get(producerId);
        if (meta == null) return new TxnOffsetCommitResult((short) -1, Map.of());
        if (meta.producerEpoch != producerEpoch) return new TxnOffsetCommitResult((short) 47, Map.of());
        if (meta.state != TxnState.ONGOING) return new TxnOffsetCommitResult((short) -1, Map.of());

        Map<TopicPartition, Short> results = new LinkedHashMap<>();
        for (var entry : offsets.entrySet()) {
            // A later offset for the same partition replaces the staged one. groupId is only
            // logged here and does not key the staged offsets.
            meta.pendingOffsets.put(entry.getKey(), entry.getValue());
            results.put(entry.getKey(), (short) 0);
        }
        meta.lastUpdateMs = System.currentTimeMillis();

        log.debug("TxnOffsetCommit: producerId={}, group={}, {} offsets staged",
                producerId, groupId, offsets.size());
        return new TxnOffsetCommitResult((short) 0, results);
    }

    /**
     * EndTxn — commit or abort the transaction.
     *
     * <ul>
     *   <li>commit=true → apply all staged offset commits</li>
     *   <li>commit=false → discard all staged offsets</li>
     * </ul>
     */
    public synchronized EndTxnResult endTxn(long producerId, short producerEpoch, boolean committed) {
        TransactionMetadata meta = producerIndex.get(producerId);
        if (meta == null) return new EndTxnResult((short) -1);
        if (meta.producerEpoch != producerEpoch) return new EndTxnResult((short) 47);
        // EMPTY is accepted, so ending a transaction that added nothing still succeeds and moves
        // to COMPLETE_*.
        if (meta.state != TxnState.ONGOING && meta.state != TxnState.EMPTY) {
            return new EndTxnResult((short) -1);
        }

        if (committed) {
            commitTransaction(meta);
        } else {
            abortTransaction(meta);
        }
        return new EndTxnResult((short) 0);
    }

    // ── Internal ──

    private void commitTransaction(TransactionMetadata meta) {
        meta.state = TxnState.PREPARE_COMMIT;

        // Apply staged offsets
        OffsetCommitter committer = this.offsetCommitter;
        // With no committer set, staged offsets are dropped, yet the state still becomes
        // COMPLETE_COMMIT.
        if (committer != null && !meta.pendingOffsets.isEmpty()) {
            for (var entry : meta.pendingOffsets.entrySet()) {
                TopicPartition tp = entry.getKey();
                // Apply to the first (primary) registered group
                committer.commitOffset(meta.consumerGroupIds.isEmpty() ? "" :
                        meta.consumerGroupIds.iterator().next(),
                        tp.topic(), tp.partition(), entry.getValue());
            }
        }

        // This is reached only if every commitOffset call returned. If one throws, the state stays
        // PREPARE_COMMIT with the staged data intact.
        meta.state = TxnState.COMPLETE_COMMIT;
        meta.partitions.clear();
        meta.consumerGroupIds.clear();
        meta.pendingOffsets.clear();
        meta.lastUpdateMs = System.currentTimeMillis();

        log.info("Transaction COMMITTED: transactionalId='{}', producerId={}",
                meta.transactionalId, meta.producerId);
    }

    private void abortTransaction(TransactionMetadata meta) {
        // PREPARE_ABORT is replaced within the same call, so synchronized callers only ever
        // observe COMPLETE_ABORT.
        meta.state = TxnState.PREPARE_ABORT;
        meta.pendingOffsets.clear();
        meta.state = TxnState.COMPLETE_ABORT;
        meta.partitions.clear();
        meta.consumerGroupIds.clear();
        meta.lastUpdateMs = System.currentTimeMillis();

        log.info("Transaction ABORTED: transactionalId='{}', producerId={}",
                meta.transactionalId, meta.producerId);
    }

    /**
     * Returns null for unknown producers, including idempotent-only ids that were never indexed.
     */
    public TxnState getTransactionState(long producerId) {
        TransactionMetadata meta = producerIndex.get(producerId);
        return meta != null ? meta.state : null;
    }

    // ── Producer sequence number tracking ──────────────────────────────────
    // For idempotent producers: tracks the last sequence number per (producerId, partition).
    // Duplicate detection rejects batches where baseSequence <= lastSequence.
    // Sequence-gap detection rejects batches where baseSequence > lastSequence + 1
    // (out-of-order — the producer sent a batch without receiving an ack for the previous one).

    /** Per-producer per-partition sequence tracking. */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, Integer>> sequenceTracker
            = new ConcurrentHashMap<>();

    /**
     * Result of a sequence check for an incoming produce batch.
     */
    public enum SequenceCheckResult {
        /** Batch is new and in-order — proceed with append. */
        OK,
        /** Duplicate batch — baseSequence already seen. */
        DUPLICATE,
        /** Out-of-order sequence — baseSequence has a gap. */
        OUT_OF_ORDER
    }

    /**
     * Check and advance the sequence number for a producer+partition batch.
     *
     * @param producerId   producer identity (producerId > 0 means transactional/idempotent)
     * @param partition    target partition
     * @param baseSequence sequence number of the first record in the batch
     * @param recordCount  number of records in the batch
     * @return result code
     */
    public SequenceCheckResult checkAndAdvanceSequence(
            long producerId, int partition, int baseSequence, int recordCount) {
        // A non-positive producerId or a negative base skips tracking entirely, so nothing is
        // stored for these batches.
        if (producerId <= 0 || baseSequence < 0) {
            // Non-idempotent producer — no sequence checking
            return SequenceCheckResult.OK;
        }

        ConcurrentHashMap<Integer, Integer> partitionSeqs =
                sequenceTracker.computeIfAbsent(producerId, k -> new ConcurrentHashMap<>());

        Integer lastSeq = partitionSeqs.get(partition);
        if (lastSeq == null) {
            // First batch from this producer to this partition — accept any base sequence
            partitionSeqs.put(partition, baseSequence + recordCount - 1);
            return SequenceCheckResult.OK;
        }

        int expectedSeq = lastSeq + 1;
        // Sequence numbers wrap at INT_MAX
        if (expectedSeq < 0) expectedSeq = 0;

        if (baseSequence == expectedSeq) {
            // In-order — advance
            int newLastSeq = baseSequence + recordCount - 1;
            // Adding recordCount can overflow past Integer.MAX_VALUE. Storing MAX_VALUE instead
            // makes the next expected base 0.
            if (newLastSeq < 0) newLastSeq = Integer.MAX_VALUE; // wrap
            partitionSeqs.put(partition, newLastSeq);
            return SequenceCheckResult.OK;
        }

        // Compute difference handling wraparound
        int gap = lastSeq - baseSequence;
        // Treats baseSequence as already processed when it is up to 2^30 below lastSeq. For
        // example, lastSeq=99 and base=50 gives gap 49, so DUPLICATE. Base=105 gives gap -6, which
        // falls through to OUT_OF_ORDER.
        if (gap >= 0 && gap < (1 << 30)) {
            // baseSequence <= lastSeq — duplicate (already processed)
            return SequenceCheckResult.DUPLICATE;
        }

        // Wraparound case: lastSeq is near INT_MAX and baseSequence is 0
        if (baseSequence == 0 && lastSeq > Integer.MAX_VALUE - (1 << 20)) {
            // Valid wraparound — accept
            partitionSeqs.put(partition, recordCount - 1);
            return SequenceCheckResult.OK;
        }

        return SequenceCheckResult.OUT_OF_ORDER;
    }

    /**
     * Get the last acknowledged sequence for a producer+partition.
     *
     * @return last sequence, or -1 if producer has no history for this partition
     */
    public int getLastSequence(long producerId, int partition) {
        ConcurrentHashMap<Integer, Integer> partitionSeqs = sequenceTracker.get(producerId);
        if (partitionSeqs == null) return -1;
        Integer seq = partitionSeqs.get(partition);
        return seq != null ? seq : -1;
    }

    /**
     * Restore a producer's sequence tracking state, keeping the higher of the
     * known and the given last sequence.
     *
     * @param producerId   producer identity
     * @param partition    partition id
     * @param lastSequence last acked sequence
     */
    public void restoreSequence(long producerId, int partition, int lastSequence) {
        // Negative sequences and non-positive producer ids are ignored. merge with max means
        // restoring never lowers a sequence already advanced by live traffic.
        if (producerId <= 0 || lastSequence < 0) return;
        sequenceTracker.computeIfAbsent(producerId, k -> new ConcurrentHashMap<>())
                .merge(partition, lastSequence, Math::max);
    }

    /** Partitions whose sequence state has been rebuilt */
    private final Set<Integer> rebuiltPartitions = ConcurrentHashMap.newKeySet();

    /**
     * If sequence state for a partition has not yet been rebuilt,
     * rebuild it now by invoking the provided callback, which is expected
     * to call {@link #restoreSequence}.
     *
     * @param partition the partition to check/rebuild
     * @param rebuilder callback to rebuild the partition's sequence state
     * @return true if rebuild was performed (first call), false if already rebuilt
     */
    public boolean ensureSequenceRebuilt(int partition, IntConsumer rebuilder) {
        // Fast path that avoids a write on the common already-rebuilt case.
        if (rebuiltPartitions.contains(partition)) return false;
        // add() returns true for exactly one caller, so the rebuilder runs at most once per
        // partition. The partition is marked before the rebuild runs. A concurrent caller can get
        // false while the rebuild is still in progress, and if the rebuilder throws, the partition
        // is not retried.
        if (rebuiltPartitions.add(partition)) {
            rebuilder.accept(partition);
            return true;
        }
        return false;
    }

    // ── Queries ────────────────────────────────────────────────────────────

    private synchronized void abortExpiredTransactions() {
        long now = System.currentTimeMillis();
        for (TransactionMetadata meta : transactions.values()) {
            if (meta.state == TxnState.ONGOING && now - meta.lastUpdateMs > transactionTimeoutMs) {
                abortTransaction(meta);
            }
        }
    }

    public int activeTransactionCount() {
        abortExpiredTransactions();
        int count = 0;
        for (TransactionMetadata meta : transactions.values()) {
            if (meta.state == TxnState.ONGOING) count++;
        }
        return count;
    }

    public int registeredProducerCount() {
        return transactions.size();
    }

    /**
     * Check if a producer's transaction has been committed or is non-transactional.
     *
     * @param producerId the producer ID
     * @return true if the producer has no transaction in progress
     */
    public boolean isCommittedOrNonTransactional(long producerId) {
        if (producerId <= 0) return true; // non-idempotent, non-transactional
        TransactionMetadata meta = producerIndex.get(producerId);
        if (meta == null) return true; // unknown producer
        // PREPARE_* states count as still in progress, matching getOngoingProducerIds.
        return meta.state != TxnState.ONGOING
                && meta.state != TxnState.PREPARE_COMMIT
                && meta.state != TxnState.PREPARE_ABORT;
    }

    /**
     * Get producer IDs with ongoing (uncommitted) transactions.
     */
    public Set<Long> getOngoingProducerIds() {
        abortExpiredTransactions();
        Set<Long> result = new HashSet<>();
        for (TransactionMetadata meta : producerIndex.values()) {
            if (meta.state == TxnState.ONGOING
                    || meta.state == TxnState.PREPARE_COMMIT
                    || meta.state == TxnState.PREPARE_ABORT) {
                result.add(meta.producerId);
            }
        }
        return result;
    }

    /**
     * Get producer IDs with aborted transactions.
     */
    public Set<Long> getAbortedProducerIds() {
        Set<Long> result = new HashSet<>();
        for (TransactionMetadata meta : producerIndex.values()) {
            // COMPLETE_ABORT persists until the producer's next AddPartitionsToTxn or
            // AddOffsetsToTxn, so the id stays in this set until then.
            if (meta.state == TxnState.COMPLETE_ABORT) {
                result.add(meta.producerId);
            }
        }
        return result;
    }

    @Override
    public void close() {
        // Abort all ongoing transactions
        for (TransactionMetadata meta : transactions.values()) {
            if (meta.state == TxnState.ONGOING) {
                abortTransaction(meta);
            }
        }
        transactions.clear();
        producerIndex.clear();
    }
}
