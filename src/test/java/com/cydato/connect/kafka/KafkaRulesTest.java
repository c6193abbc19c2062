package com.cydato.connect.kafka;

import com.cydato.connect.runtime.InMemoryOffsetStore;
import com.cydato.stubs.HttpStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the Kafka connectors rest on: offset mapping, producer retries, rebalance offsets, schema checks, transactions. */
class KafkaRulesTest {

    static final TopicPartition SRC = new TopicPartition("src", 0);
    static final TopicPartition DST = new TopicPartition("dst", 1);

    @Test
    void directMappingTranslatesExactOffsetsBothWaysAndEvictsTheLowest() {
        DirectOffsetMapping mapping = new DirectOffsetMapping(Map.of("src", "dst"), 4);
        // Five mappings: source offsets 0 to 4 onto destination offsets 100 to 104, with
        // timestamps 1000 to 1004.
        for (long o = 0; o < 5; o++) mapping.recordMapping(SRC, o, DST, 100 + o, 1000 + o);

        assertEquals(Optional.of(103L), mapping.toDestinationOffset(SRC, 3));
        assertEquals(Optional.of(3L), mapping.toSourceOffset(DST, 103));
        // 5 entries exceed the bound of 4: the lowest offset is evicted on both sides.
        assertEquals(Optional.empty(), mapping.toDestinationOffset(SRC, 0));
        assertEquals(Optional.empty(), mapping.toSourceOffset(DST, 100));
        // The topic is renamed through the map while the partition number stays, even for
        // partition 7, which has no recorded offsets.
        assertEquals(Optional.of(new TopicPartition("dst", 7)), mapping.mapPartition(new TopicPartition("src", 7)));
        // currentMappings keeps the latest entry per source partition, here offset 4.
        assertEquals(4L, mapping.currentMappings().get(SRC).sourceOffset());
    }

    @Test
    void timestampMappingResolvesOffsetsThroughTheNearestEarlierTimestamp() {
        TimestampBasedOffsetMapping mapping = new TimestampBasedOffsetMapping(Map.of(), 100,
                new InMemoryOffsetTranslationStore());
        mapping.recordMapping(SRC, 5, DST, 40, 1000);
        mapping.recordMapping(SRC, 9, DST, 42, 2000);

        assertEquals(Optional.of(42L), mapping.toDestinationOffset(SRC, 9));
        assertEquals(Optional.of(40L), mapping.toDestinationOffset(SRC, 7)); // between: the earlier one
        assertEquals(Optional.empty(), mapping.toDestinationOffset(SRC, 4)); // before every entry
        assertEquals(Optional.of(9L), mapping.toSourceOffset(DST, 42));
        // Destination 41 lies between entries 40 and 42, so the earlier entry, 40, resolves back
        // to source 5, just as source 7 resolved forward to 40.
        assertEquals(Optional.of(5L), mapping.toSourceOffset(DST, 41));
    }

    /** A delegate that fails its first sends with the given error, then acknowledges. */
    static final class FlakyDelegate implements DefaultKafkaProducer.KafkaProducerDelegate {
        /**
         * Counts every attempt, failed or not. A successful send reports this count as its offset,
         * so success on the third attempt returns offset 3.
         */
        final AtomicInteger sends = new AtomicInteger();
        /**
         * One nanoTime per attempt, so the gaps can be checked against the backoff.
         */
        final List<Long> sendTimes = new ArrayList<>();
        final int failures;
        final RuntimeException error;

        FlakyDelegate(int failures, RuntimeException error) {
            this.failures = failures;
            this.error = error;
        }

        /**
         * Serialises attempts, so the plain ArrayList of send times and the counter change
         * together.
         */
        @Override
        public synchronized CompletableFuture<ProduceResult> send(String topic, String key, byte[] value, Map<String, String> headers) {
            sendTimes.add(System.nanoTime());
            return sends.incrementAndGet() <= failures ? CompletableFuture.failedFuture(error)
                    : CompletableFuture.completedFuture(new ProduceResult(topic, 0, sends.get(), 0));
        }

        @Override public void flush() { }
        @Override public void close() { }
    }

    /** A dead-letter queue that keeps what it is sent. */
    static final class RecordingDlq implements DeadLetterQueue {
        final List<Throwable> errors = new ArrayList<>();

        @Override
        public CompletableFuture<Void> send(String topic, String key, byte[] value, Map<String, String> headers, Throwable error) {
            errors.add(error);
            return CompletableFuture.completedFuture(null);
        }

        @Override public long totalDlqRecords() { return errors.size(); }
        @Override public void close() { }
    }

    static DefaultKafkaProducer producer(FlakyDelegate delegate, RecordingDlq dlq) {
        // At most two retries, with 150 ms between attempts.
        ProducerRetryPolicy policy = ProducerRetryPolicy.fromConfig(KafkaConnectorConfig.forSink(Map.of(
                KafkaConnectorConfig.BOOTSTRAP_SERVERS, "127.0.0.1:1",
                KafkaConnectorConfig.MAX_RETRIES, "2", KafkaConnectorConfig.RETRY_BACKOFF_MS, "150")));
        return new DefaultKafkaProducer(null, delegate, policy, null, dlq);
    }

    @Test
    void producerRetriesTransientFailuresAfterTheBackoffThenGivesUpToTheDlq() {
        FlakyDelegate recovering = new FlakyDelegate(2, new RuntimeException("leader not available"));
        RecordingDlq dlq = new RecordingDlq();
        DefaultKafkaProducer producer = producer(recovering, dlq);
        assertEquals(3, producer.send("t", "k", new byte[1], Map.of()).join().offset());
        // Both gaps, attempt 0 to 1 and attempt 1 to 2, must be at least 150 ms (150_000_000 ns).
        for (int i = 1; i < 3; i++) {
            assertTrue(recovering.sendTimes.get(i) - recovering.sendTimes.get(i - 1) >= 150_000_000L, "backoff " + i);
        }
        // Three sends mean two retries; the first send is not counted.
        assertEquals(2, producer.totalRetries());

        FlakyDelegate failing = new FlakyDelegate(9, new RuntimeException("network down"));
        // Nine scripted failures outlast the two retries. join wraps the last error in a
        // CompletionException, and that same error instance is the one the DLQ received.
        CompletionException e = assertThrows(CompletionException.class,
                () -> producer(failing, dlq).send("t", "k", new byte[1], Map.of()).join());
        assertEquals("network down", e.getCause().getMessage());
        assertEquals(3, failing.sends.get()); // the first send and two retries
        // All three producers here share this DLQ, so its error list grows across the cases.
        assertEquals(List.of(e.getCause()), dlq.errors);

        // A serialization error is final: no retry, straight to the DLQ.
        FlakyDelegate unserializable = new FlakyDelegate(9, new RuntimeException("Can't serialize value"));
        // This delegate differs from the failing one only in its message text, so the producer
        // tells a final error from a transient one by that text.
        assertThrows(CompletionException.class, () -> producer(unserializable, dlq).send("t", "k", new byte[1], Map.of()).join());
        assertEquals(1, unserializable.sends.get());
        assertEquals(2, dlq.errors.size());
    }

    @Test
    void rebalanceStrategiesCommitPastTheLastRecordAndSeekToTheStoredNext() {
        // Both strategies use this store, so what one commits under group "c" the other can read
        // back.
        InMemoryOffsetStore store = new InMemoryOffsetStore();
        TopicPartition a = new TopicPartition("orders", 0), b = new TopicPartition("orders", 1);
        EagerRebalanceStrategy eager = new EagerRebalanceStrategy(store, "c");

        // Only tracked partitions are committed, each one past its last record.
        assertEquals(Map.of(a, 42L), eager.onRevoke(List.of(a, b), Map.of(a, 41L)));
        assertEquals("org.apache.kafka.clients.consumer.RangeAssignor", eager.assignorClassName());
        // Eager seeks every assigned partition that has a stored offset.
        PartitionAssignment holdingA = new PartitionAssignment(Set.of(a, b), 2, Map.of(a, 41L), java.time.Instant.now());
        assertEquals(Map.of(a, 42L), eager.onAssign(List.of(a, b), holdingA));

        // Cooperative keeps the position of a partition it still tracks and seeks the others.
        CooperativeStickyRebalanceStrategy sticky = new CooperativeStickyRebalanceStrategy(store, "c");
        // Revoking b with last record 7 commits 8 under group "c".
        assertEquals(Map.of(b, 8L), sticky.onRevoke(List.of(b), Map.of(b, 7L)));
        // holdingA already tracks a, so a keeps its position. b is untracked, and its 8 can only
        // come from the revoke above.
        assertEquals(Map.of(b, 8L), sticky.onAssign(List.of(a, b), holdingA));
        // Group "other" has nothing stored, so an empty assignment yields no seeks.
        assertEquals(Map.of(), new CooperativeStickyRebalanceStrategy(store, "other").onAssign(List.of(a, b),
                PartitionAssignment.empty()));
    }

    @Test
    void jsonSchemaValidatorChecksRequiredAndTypedPropertiesFromTheRegistry() throws Exception {
        try (HttpStandIn registry = new HttpStandIn(0).start()) {
            String schema = "{\"type\":\"object\",\"required\":[\"id\"],"
                    + "\"properties\":{\"id\":{\"type\":\"integer\"},\"name\":{\"type\":\"string\"}}}";
            // Registers the schema under subject "users-value" as a string field of a JSON body.
            // The validator later finds it for topic "users", so the subject is the topic plus
            // "-value".
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(registry.url() + "/subjects/users-value/versions"))
                    .POST(HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(Map.of("schema", schema))))
                    .build(), HttpResponse.BodyHandlers.discarding());
            SchemaValidator validator = KafkaClientFactory.schemaValidator(KafkaConnectorConfig.forSink(Map.of(
                    KafkaConnectorConfig.BOOTSTRAP_SERVERS, "127.0.0.1:1",
                    KafkaConnectorConfig.SCHEMA_VALIDATION_ENABLED, "true",
                    KafkaConnectorConfig.SCHEMA_REGISTRY_URL, registry.url())));

            // A property the schema does not list is accepted.
            validator.validate("users", null, json("{\"id\":1,\"name\":\"ann\",\"extra\":true}"));
            assertTrue(assertThrows(SchemaValidationException.class, () -> validator.validate("users", null,
                    json("{\"name\":\"ann\"}"))).getMessage().contains("Missing required field 'id'"));
            assertTrue(assertThrows(SchemaValidationException.class, () -> validator.validate("users", null,
                    json("{\"id\":1.5}"))).getMessage().contains("expected type 'integer'"));
            assertTrue(assertThrows(SchemaValidationException.class, () -> validator.validate("users", null,
                    json("{\"id\":1,\"name\":7}"))).getMessage().contains("expected type 'string'"));
            assertThrows(SchemaValidationException.class, () -> validator.validate("users", null, json("{not json")));
            validator.validate("no-subject", null, json("{\"anything\":1}")); // no schema: only syntax
        }
    }

    static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A transactional delegate whose first begin and every commit fail. */
    static final class TxDelegate implements TransactionalKafkaProducer.TransactionalDelegate {
        final List<String> calls = new ArrayList<>();

        @Override public void initTransactions() { calls.add("init"); }
        /**
         * "init" is recorded once before the first begin, so calls.size() == 2 only on that first
         * begin; later begins see a longer list and succeed.
         */
        @Override public void beginTransaction() {
            calls.add("begin");
            if (calls.size() == 2) throw new IllegalStateException("coordinator unavailable");
        }
        @Override public void commitTransaction() {
            calls.add("commit");
            throw new IllegalStateException("commit timed out");
        }
        @Override public void abortTransaction() { calls.add("abort"); }
        @Override public void sendOffsetsToTransaction(Map<TopicPartition, Long> offsets, String group) { calls.add("offsets"); }
        @Override public CompletableFuture<ProduceResult> send(String t, String k, byte[] v, Map<String, String> h) {
            return CompletableFuture.completedFuture(null);
        }
        @Override public void flush() { }
        @Override public void close() { }
    }

    @Test
    void aFailedBeginAllowsTheNextAndAFailedCommitIsAborted() {
        TxDelegate delegate = new TxDelegate();
        TransactionalKafkaProducer producer = new TransactionalKafkaProducer(delegate);
        assertThrows(IllegalStateException.class, producer::beginTransaction);
        producer.beginTransaction();
        assertThrows(IllegalStateException.class, producer::commitTransaction);
        // The failed commit leaves the producer in a transaction, so the caller still has to
        // abort.
        assertTrue(producer.isInTransaction());
        producer.abortTransaction();
        // No abort follows the failed begin, and the one abort comes from the explicit call, so
        // neither failure aborted on its own.
        assertEquals(List.of("init", "begin", "begin", "commit", "abort"), delegate.calls);
    }

    /** A consumer of {@code src-0}, offsets 0 to 3, that seeks. */
    static final class ListConsumer implements KafkaConsumerAdapter {
        /**
         * Next offset to hand out; poll and seek change it under the instance lock.
         */
        long position;

        @Override public void subscribe(List<String> topics) { }
        @Override public synchronized List<KafkaRecord> poll(Duration timeout) {
            List<KafkaRecord> records = new ArrayList<>();
            // Hands out every offset from position up to 3 in one poll; the bridge's maxBatchSize
            // of 2 splits them.
            for (; position < 4; position++) records.add(new KafkaRecord("src", 0, position, null, new byte[1], Map.of(), 0));
            // Once drained, it waits out the timeout as a real poll would, so the bridge loop does
            // not spin.
            if (records.isEmpty()) LockSupport.parkNanos(timeout.toNanos());
            return records;
        }
        @Override public void commitSync(Map<TopicPartition, Long> offsets) { }
        /**
         * Seeking back is what replays a rewound batch.
         */
        @Override public synchronized void seek(TopicPartition partition, long offset) { position = offset; }
        @Override public void seekToBeginning(List<TopicPartition> partitions) { }
        @Override public void close() { }
    }

    /** A producer, plain or transactional, whose first send or first commit fails; it keeps what it delivered. */
    static final class FirstFailingProducer implements KafkaProducerAdapter, TransactionalKafkaProducer.TransactionalDelegate {
        /**
         * Being a set, it counts a re-sent offset once, so the test checks that nothing is lost,
         * not that nothing repeats.
         */
        final Set<String> delivered = ConcurrentHashMap.newKeySet();
        final List<String> pending = new ArrayList<>();
        final boolean transactional;
        /**
         * Counts sends in plain mode and commits in transactional mode; only the first of either
         * fails.
         */
        int attempts;

        FirstFailingProducer(boolean transactional) {
            this.transactional = transactional;
        }

        @Override public CompletableFuture<ProduceResult> send(String t, String k, byte[] v, Map<String, String> h) {
            // In transactional mode the && stops before attempts++, so sends leave the counter
            // alone. Offsets come from the "streamflow.offset" header the bridge attaches.
            if (!transactional && attempts++ == 0) return CompletableFuture.failedFuture(new RuntimeException("broker down"));
            (transactional ? pending : delivered).add(h.get("streamflow.offset"));
            return CompletableFuture.completedFuture(new ProduceResult(t, 0, 0, 0));
        }
        /**
         * The first commit throws with its records still pending. An abort clears them, so they
         * reach delivered only when sent again.
         */
        @Override public void commitTransaction() {
            if (attempts++ == 0) throw new IllegalStateException("commit timed out");
            delivered.addAll(pending);
            pending.clear();
        }
        @Override public void abortTransaction() { pending.clear(); }
        @Override public void initTransactions() { }
        @Override public void beginTransaction() { }
        @Override public void sendOffsetsToTransaction(Map<TopicPartition, Long> offsets, String group) { }
        @Override public void flush() { }
        @Override public void close() { }
    }

    @Test
    void aFailedBridgeBatchIsRewoundAndBridgedAgainBeforeTheBatchAfterIt() throws Exception {
        for (boolean transactional : new boolean[] {false, true}) {
            FirstFailingProducer target = new FirstFailingProducer(transactional);
            KafkaBridgeCoordinator bridge = KafkaBridgeCoordinator.builder().consumer(new ListConsumer())
                    .producer(transactional ? new TransactionalKafkaProducer(target) : target)
                    .rebalanceStrategy(new EagerRebalanceStrategy(new InMemoryOffsetStore(), "b"))
                    .offsetMapping(new DirectOffsetMapping()).maxBatchSize(2).consumerGroupId("g")
                    .pollTimeout(Duration.ofMillis(20)).build();
            // start blocks, so it runs on its own thread until stop is called.
            Thread loop = new Thread(() -> bridge.start(List.of("src")));
            loop.start();
            // Offset 3 tracked means the last batch went through; stop and join end the loop
            // before the set is read.
            KafkaConnectorsTest.await(() -> bridge.sourceTrackedOffsets().getOrDefault(SRC, -1L) == 3, "the last batch");
            bridge.stop();
            loop.join();
            // Batch 0-1 fails; without the rewind batch 2-3 commits past it and 0 is never delivered.
            assertEquals(Set.of("0", "1", "2", "3"), target.delivered, "transactional " + transactional);
        }
    }
}
