package com.cydato.connect.kafka;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka producer with Kafka transaction support for exactly-once semantics.
 *
 * <h3>Transaction lifecycle:</h3>
 * <ol>
 *   <li>{@link #beginTransaction()} — start a new Kafka transaction</li>
 *   <li>{@link #send(String, String, byte[], java.util.Map)} — produce records within the transaction</li>
 *   <li>{@link #sendOffsetsToTransaction(java.util.Map, String)} — add consumer offsets to the same transaction</li>
 *   <li>{@link #commitTransaction()} — atomically commit both producer records and consumer offsets</li>
 *   <li>On failure: {@link #abortTransaction()} — atomically abort both</li>
 * </ol>
 */
public class TransactionalKafkaProducer implements KafkaProducerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionalKafkaProducer.class);

    private final TransactionalDelegate delegate;
    private final AtomicBoolean inTransaction = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Create a transactional Kafka producer.
     *
     * @param delegate the transactional Kafka producer delegate
     */
    public TransactionalKafkaProducer(TransactionalDelegate delegate) {
        // Transactions are initialised once, here, before any begin. If that call throws,
        // construction fails.
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        delegate.initTransactions();
        LOG.info("Transactional producer initialized");
    }

    /**
     * Begin a new Kafka transaction.
     *
     * @throws IllegalStateException if a transaction is already in progress
     */
    public void beginTransaction() {
        // compareAndSet makes begin exclusive: one caller wins, and every other concurrent or
        // repeated begin gets IllegalStateException. A failed delegate begin clears the flag again.
        if (inTransaction.compareAndSet(false, true)) {
            try {
                delegate.beginTransaction();
            } catch (RuntimeException e) {
                inTransaction.set(false);
                throw e;
            }
            LOG.debug("Transaction begun");
        } else {
            throw new IllegalStateException("Transaction already in progress");
        }
    }

    /**
     * Commit the current transaction, atomically committing
     * all produced records and any pending offset commits.
     *
     * @throws IllegalStateException if no transaction is in progress
     */
    public void commitTransaction() {
        // The flag is cleared only after the delegate commits. If the delegate commit throws, the
        // transaction is still open and abortTransaction aborts it.
        if (inTransaction.get()) {
            delegate.commitTransaction();
            inTransaction.set(false);
            LOG.debug("Transaction committed");
        } else {
            throw new IllegalStateException("No transaction in progress");
        }
    }

    /**
     * Abort the current transaction, rolling back all
     * produced records and pending offset commits.
     *
     * <p>This is a no-op if no transaction is in progress.
     */
    public void abortTransaction() {
        // With no open transaction this only logs. That lets close and error paths call it
        // unconditionally.
        if (inTransaction.compareAndSet(true, false)) {
            delegate.abortTransaction();
            LOG.debug("Transaction aborted");
        } else {
            LOG.debug("No transaction to abort");
        }
    }

    /**
     * Send consumer offsets to the current transaction, making the consumer
     * offset commits part of the same transaction as the producer records.
     *
     * @param offsetsToCommit Map of TopicPartition to consumed offset
     * @param consumerGroupId Consumer group ID for the offset commits
     * @throws IllegalStateException if no transaction is in progress
     */
    public void sendOffsetsToTransaction(Map<com.cydato.connect.kafka.TopicPartition, Long> offsetsToCommit,
                                          String consumerGroupId) {
        // Offsets can only join an open transaction. The flag is read, not held, during the
        // delegate call.
        if (!inTransaction.get()) {
            throw new IllegalStateException("No transaction in progress");
        }
        delegate.sendOffsetsToTransaction(offsetsToCommit, consumerGroupId);
    }

    /**
     * @return {@code true} if a transaction is currently in progress
     */
    public boolean isInTransaction() {
        return inTransaction.get();
    }

    @Override
    public CompletableFuture<ProduceResult> send(String topic, String key, byte[] value,
                                                  Map<String, String> headers) {
        // Once closed, send returns an already-failed future instead of throwing. It does not
        // check whether a transaction is open.
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Producer is closed"));
        }
        // Records are sent within the transaction context
        return delegate.send(topic, key, value, headers);
    }

    @Override
    public void flush() {
        // After close this does nothing.
        if (!closed.get()) {
            delegate.flush();
        }
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent; only the first caller runs the shutdown steps.
        if (!closed.compareAndSet(false, true)) {
            return; // already closed
        }
        // Abort any in-progress transaction first
        if (inTransaction.get()) {
            try {
                abortTransaction();
                LOG.info("Aborted in-progress transaction during close");
            } catch (Exception e) {
                LOG.warn("Failed to abort transaction during close: {}", e.getMessage());
            }
        }
        try {
            delegate.flush();
        } catch (Exception e) {
            LOG.warn("Error flushing during close: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            LOG.warn("Error closing delegate: {}", e.getMessage());
        }
    }

    /**
     * Extended delegate with transactional support.
     */
    public interface TransactionalDelegate extends DefaultKafkaProducer.KafkaProducerDelegate {

        /** Initialize transactions (once per producer lifecycle). */
        void initTransactions();

        /** Begin a new transaction. */
        void beginTransaction();

        /** Commit the current transaction. */
        void commitTransaction();

        /** Abort the current transaction. */
        void abortTransaction();

        /**
         * Send consumer offsets to the current transaction for exactly-once processing.
         *
         * @param offsets         consumer offsets to commit
         * @param consumerGroupId consumer group ID
         */
        void sendOffsetsToTransaction(Map<com.cydato.connect.kafka.TopicPartition, Long> offsets,
                                       String consumerGroupId);
    }
}
