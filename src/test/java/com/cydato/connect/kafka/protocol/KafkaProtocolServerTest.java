/*
 * Drives the stock Kafka producer and consumer clients against the Kafka protocol listener of a
 * running program. The tests cover metadata, produce under each compression and acks level,
 * idempotence, offset listing, group commits, transactions, records flowing to and from
 * connectors, and SASL login. Each test calls start first, because it picks the port and sets the
 * bootstrap address that the producer and consumer helpers read when they build a client. Every
 * program, client and server goes into the open list and is closed after the test. Results are
 * checked both through the Kafka clients and directly on app.bus().
 */
package com.cydato.connect.kafka.protocol;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Stock Kafka clients (kafka-clients) against the Kafka protocol server the program starts. */
class KafkaProtocolServerTest {

    @TempDir
    Path dir;
    /**
     * Resources in creation order; closeAll walks the list backwards. A test that closes something
     * itself must remove it, or it would be closed a second time.
     */
    private final List<AutoCloseable> open = new ArrayList<>();
    /**
     * Read by producer and consumer when they build a client, so a client targets whichever
     * address was set last; the SASL test overwrites it to point at its own server.
     */
    private String bootstrap;

    @AfterEach
    void closeAll() throws Exception {
        // Clients first, so they leave before the server closes their connections.
        for (int i = open.size() - 1; i >= 0; i--) open.get(i).close();
    }

    /**
     * Binding port 0 lets the operating system pick the port; the socket is closed before
     * returning, so the port is only unused at that moment, not reserved.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the program with kafka.port set and the given connector YAMLs. */
    private StreamFlowConnect start(String... yamls) throws Exception {
        int port = freePort();
        // Host and advertised host are both loopback, so the addresses the server hands out in
        // metadata lead clients back to the listener they bootstrapped from.
        StreamFlowConnect app = StreamFlowConnectTest.start(dir, Map.of("kafka.port", String.valueOf(port),
                "kafka.host", "127.0.0.1", "kafka.advertised.host", "127.0.0.1"), yamls);
        open.add(app);
        bootstrap = "127.0.0.1:" + port;
        return app;
    }

    /**
     * Short request and API timeouts of 5 s and 8 s make a broken reply fail the test within
     * seconds instead of stalling it.
     */
    private static Properties common(String bootstrap) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        p.put("request.timeout.ms", "5000");
        p.put("default.api.timeout.ms", "8000");
        return p;
    }

    /**
     * The extra map is applied last, so a test can override any setting here, such as acks or
     * compression. The 8 s block and delivery limits bound every send().get().
     */
    private KafkaProducer<String, String> producer(Map<String, String> extra) {
        Properties p = common(bootstrap);
        p.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        p.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        p.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, "8000");
        p.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, "8000");
        p.putAll(extra);
        var producer = new KafkaProducer<String, String>(p);
        open.add(producer);
        return producer;
    }

    /**
     * A null group leaves group.id unset, which is enough for assign, metadata and offset queries.
     * Earliest reset lets a new group see records produced before it subscribed, and with auto
     * commit off only commitSync or a transaction sets offsets.
     */
    private KafkaConsumer<String, String> consumer(String group) {
        Properties p = common(bootstrap);
        p.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        p.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        p.put(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, "100");
        p.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        p.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        if (group != null) p.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        var consumer = new KafkaConsumer<String, String>(p);
        open.add(consumer);
        return consumer;
    }

    /** Polls until n records arrived or 10 s passed. */
    private static List<ConsumerRecord<String, String>> poll(KafkaConsumer<String, String> consumer, int n) {
        List<ConsumerRecord<String, String>> got = new ArrayList<>();
        // The loop can end with fewer than n records when the deadline passes, or with more if one
        // poll brings extra, so callers assert the size.
        long deadline = System.currentTimeMillis() + 10_000;
        while (got.size() < n && System.currentTimeMillis() < deadline) {
            consumer.poll(Duration.ofMillis(100)).forEach(got::add);
        }
        return got;
    }

    /**
     * An 8 character random suffix keeps topics, and the Redis keys and table names derived from
     * them, distinct between tests and runs.
     */
    private static String topic() {
        return "kt-" + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void metadataListsEngineTopicsWithTheirPartitions() throws Exception {
        StreamFlowConnect app = start();
        String topic = topic();
        // Publishes straight to the engine bus, bypassing Kafka, so the topic exists only on the
        // engine side; join waits until the publish completes.
        app.bus().publish(StreamEvent.builder().topic(topic).payload("{}".getBytes()).build()).join();

        var consumer = consumer(null);
        assertTrue(consumer.listTopics().containsKey(topic));
        assertEquals(4, consumer.partitionsFor(topic).size()); // engine.partitions default

        // The program stops while the consumer keeps its connection open.
        open.remove(app);
        // Closing on another thread with a 10 s limit turns a shutdown that hangs on the live
        // client connection into a TimeoutException. The app is removed from open first so
        // closeAll does not close it again.
        CompletableFuture.runAsync(app::close).get(10, TimeUnit.SECONDS);
    }

    @ParameterizedTest
    @CsvSource({"none, 0", "gzip, 1", "zstd, all"})
    void producedBatchesReachTheEngine(String compression, String acks) throws Exception {
        StreamFlowConnect app = start();
        String topic = topic();
        var producer = producer(Map.of(ProducerConfig.COMPRESSION_TYPE_CONFIG, compression,
                ProducerConfig.ACKS_CONFIG, acks));
        for (int i = 0; i < 5; i++) {
            // Partition 0 is fixed and each send is awaited, so the five offsets run 0 to 4 in
            // order.
            var meta = producer.send(new ProducerRecord<>(topic, 0, null, "{\"n\":" + i + "}")).get();
            if (!acks.equals("0")) assertEquals(i, meta.offset());
        }
        long deadline = System.currentTimeMillis() + 5_000;
        while (app.bus().read(topic, 0, 0, 10).size() < 5 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        var events = app.bus().read(topic, 0, 0, 10);
        assertEquals(5, events.size());
        assertEquals("{\"n\":4}", new String(events.get(4).payloadDirect(), StandardCharsets.UTF_8));
    }

    @Test
    void idempotentProducerGetsAnIdAndEachRecordIsStoredOnce() throws Exception {
        StreamFlowConnect app = start();
        String topic = topic();
        // Idempotence requires acks all.
        var producer = producer(Map.of(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "true", ProducerConfig.ACKS_CONFIG, "all"));
        for (int i = 0; i < 3; i++) producer.send(new ProducerRecord<>(topic, 0, "k" + i, "v" + i));
        // flush waits for all three sends to complete, so the bus is read right away without
        // polling.
        producer.flush();
        var events = app.bus().read(topic, 0, 0, 10);
        assertEquals(List.of("k0", "k1", "k2"), events.stream().map(StreamEvent::getKey).toList());
        // Records that arrive over Kafka get the event type "kafka".
        assertTrue(events.stream().allMatch(e -> "kafka".equals(e.getType())));
    }

    @Test
    void consumerReadsAPartitionFromAnOffsetAndListsItsOffsets() throws Exception {
        start();
        String topic = topic();
        var producer = producer(Map.of());
        // Awaiting each send keeps r0, r1 and r2 at offsets 0, 1 and 2.
        for (int i = 0; i < 3; i++) producer.send(new ProducerRecord<>(topic, 0, null, "r" + i)).get();

        var consumer = consumer(null);
        TopicPartition tp = new TopicPartition(topic, 0);
        // assign bypasses group coordination, which is why this consumer needs no group.
        consumer.assign(List.of(tp));
        assertEquals(0L, consumer.beginningOffsets(List.of(tp)).get(tp));
        // The end offset is the next offset to be written: three records at 0 to 2 give 3.
        assertEquals(3L, consumer.endOffsets(List.of(tp)).get(tp));
        // Seeking to 1 skips r0, so exactly two records are expected.
        consumer.seek(tp, 1);
        var records = poll(consumer, 2);
        assertEquals(List.of("r1", "r2"), records.stream().map(ConsumerRecord::value).toList());
        assertEquals(2L, records.get(1).offset());
    }

    @Test
    void consumerGroupCommitsAndResumesFromTheCommittedOffset() throws Exception {
        start();
        String topic = topic();
        String group = "g-" + topic;
        var producer = producer(Map.of());
        // i % 4 sends one record to each of the four partitions, each at offset 0.
        for (int i = 0; i < 4; i++) producer.send(new ProducerRecord<>(topic, i % 4, null, "a" + i)).get();

        var first = consumer(group);
        first.subscribe(List.of(topic));
        assertEquals(4, poll(first, 4).size());
        // commitSync commits the next offset to read, so each of the four partitions ends with a
        // committed offset of 1.
        first.commitSync();
        first.close(); // LeaveGroup
        open.remove(first);

        // "b" lands on partition 0 at offset 1. The second consumer resumes from the committed
        // offsets, so "b" is the only record it receives.
        producer.send(new ProducerRecord<>(topic, 0, null, "b")).get();
        var second = consumer(group);
        second.subscribe(List.of(topic));
        var records = poll(second, 1);
        assertEquals(List.of("b"), records.stream().map(ConsumerRecord::value).toList());
        // Partition 1 held one record at offset 0, so its committed offset is 1.
        assertEquals(1L, second.committed(java.util.Set.of(new TopicPartition(topic, 1))).get(new TopicPartition(topic, 1)).offset());
    }

    @Test
    void transactionCommitsItsRecordsAndGroupOffsets() throws Exception {
        StreamFlowConnect app = start();
        String topic = topic();
        String group = "tx-" + topic;
        // The transactional id is derived from the topic, so it is unique to this test run.
        var producer = producer(Map.of(ProducerConfig.TRANSACTIONAL_ID_CONFIG, "txn-" + topic));
        producer.initTransactions();
        producer.beginTransaction();
        producer.send(new ProducerRecord<>(topic, 0, null, "t1"));
        // Offset 7 is not tied to any record. The check below only confirms that the committed
        // transaction stores the value unchanged for the group.
        producer.sendOffsetsToTransaction(Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(7)),
                new ConsumerGroupMetadata(group));
        producer.commitTransaction();

        // commitTransaction returns only once the commit is complete, so the record is read
        // without waiting.
        assertEquals(1, app.bus().read(topic, 0, 0, 10).size());
        // This consumer uses the transaction's group only to query its committed offset; it never
        // subscribes.
        var consumer = consumer(group);
        TopicPartition tp = new TopicPartition(topic, 0);
        assertEquals(7L, consumer.committed(java.util.Set.of(tp)).get(tp).offset());
    }

    @Test
    void recordsProducedOverKafkaReachASinkConnector() throws Exception {
        String topic = topic();
        // Requires a Redis server on the local default port. Its shutdown is registered before
        // start, so it is closed after the program.
        RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
        open.add(client::shutdown);
        RedisCommands<String, String> redis = client.connect().sync();
        // A Redis sink on the test topic in key-value mode. The keys are prefixed with the topic,
        // so keys(topic + ":*") finds only this test's data.
        start("""
                connectorId: redis-sink
                topic: %s
                redis.host: 127.0.0.1
                redis.mode: kv
                redis.key.prefix: "%s:"
                """.formatted(topic, topic));
        producer(Map.of()).send(new ProducerRecord<>(topic, 0, "k", "{\"item\":\"kafka\"}")).get();
        long deadline = System.currentTimeMillis() + 10_000;
        while (redis.keys(topic + ":*").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        var keys = redis.keys(topic + ":*");
        assertEquals(1, keys.size());
        assertTrue(redis.get(keys.getFirst()).contains("kafka"));
        // Removes the keys so the shared Redis keeps nothing from the test.
        redis.del(keys.toArray(String[]::new));
    }

    @Test
    void recordsOfASourceConnectorAreConsumedOverKafka() throws Exception {
        // The table name doubles as the source connector's topic, as jdbc.topic is set to it
        // below.
        String table = "kafka_src_" + UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null);
             Statement st = db.createStatement()) {
            // The table is created before the program starts, so the connector finds it at
            // startup; the finally block drops it even when an assertion fails.
            st.execute("CREATE TABLE " + table + " (id SERIAL PRIMARY KEY, item TEXT)");
            try {
                // Incrementing mode on the id column with a 100 ms poll interval.
                start("""
                        connectorId: jdbc-source
                        jdbc.url: jdbc:postgresql://127.0.0.1:5432/test
                        jdbc.username: postgres
                        jdbc.topic: %s
                        jdbc.source.table: %s
                        jdbc.source.mode: INCREMENTING
                        jdbc.source.incrementing.column: id
                        jdbc.source.poll.interval.ms: 100
                        """.formatted(table, table));
                // The row is inserted after the connector starts, so it reaches the consumer only
                // through the connector's polling.
                st.execute("INSERT INTO " + table + " (item) VALUES ('pear')");
                var consumer = consumer("g-" + table);
                consumer.subscribe(List.of(table));
                var records = poll(consumer, 1);
                assertEquals(1, records.size());
                assertTrue(records.getFirst().value().contains("pear"));
            } finally {
                st.execute("DROP TABLE " + table);
            }
        }
    }

    @ParameterizedTest
    @CsvSource({"PLAIN, org.apache.kafka.common.security.plain.PlainLoginModule",
            "SCRAM-SHA-256, org.apache.kafka.common.security.scram.ScramLoginModule"})
    void saslLoginThroughHandshakeAndAuthenticate(String mechanism, String module) throws Exception {
        // The program supplies only its bus. A second server with SASL credentials publishes to
        // and reads from that same bus, so records sent through it show up in app.bus().
        StreamFlowConnect app = start();
        int port = freePort();
        var server = KafkaProtocolServer.builder().eventPublisher(app.bus()).eventReader(app.bus())
                .host("127.0.0.1").port(port).saslCredentials(Map.of("alice", "secret")).build();
        server.start();
        open.add(server);
        // Points the next producers at the SASL server instead of the program's own listener.
        bootstrap = "127.0.0.1:" + port;
        String topic = topic();
        // The password is left as a placeholder, so the same JAAS line serves both the accepted
        // and the refused login.
        String jaas = module + " required username=\"alice\" password=\"%s\";";
        producer(Map.of("security.protocol", "SASL_PLAINTEXT", "sasl.mechanism", mechanism,
                "sasl.jaas.config", jaas.formatted("secret"))).send(new ProducerRecord<>(topic, 0, null, "in")).get();
        assertEquals(1, app.bus().read(topic, 0, 0, 10).size());

        var refused = producer(Map.of("security.protocol", "SASL_PLAINTEXT", "sasl.mechanism", mechanism,
                "sasl.jaas.config", jaas.formatted("wrong")));
        var e = assertThrows(Exception.class, () -> refused.send(new ProducerRecord<>(topic, 0, null, "x")).get());
        // The failure may surface directly or wrapped in the ExecutionException from get(), hence
        // both checks.
        assertTrue(e instanceof SaslAuthenticationException || e.getCause() instanceof SaslAuthenticationException, e.toString());
    }
}
