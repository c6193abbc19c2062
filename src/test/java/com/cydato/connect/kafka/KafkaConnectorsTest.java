/*
 * Runs the Kafka connectors end to end against the program's own Kafka server on a free port.
 * Records go in through real Kafka clients or the engine bus, and the tests check engine topics,
 * committed group offsets and connector state. start puts the bootstrap address into the YAMLs and
 * stores it for producer and consumer, so those must be called after start. Every started app and
 * client is added to open, and all are closed after each test in reverse order. await polls a
 * condition for up to 30 s, and engineEvents and engineValues read a topic back from every
 * partition of the bus.
 */
package com.cydato.connect.kafka;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.runtime.InMemoryOffsetStore;
import com.cydato.stubs.HttpStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Kafka connectors as the program's start builds them, against the program's own Kafka server. */
class KafkaConnectorsTest {

    @TempDir
    Path dir;
    /**
     * Holds everything a test opens, in opening order. closeAll walks it backwards, so clients
     * opened after the app are closed before it.
     */
    final List<AutoCloseable> open = new ArrayList<>();
    /**
     * Set by start. The producer, the consumer and the %s placeholders all read it.
     */
    String bootstrap;

    @AfterEach
    void closeAll() throws Exception {
        for (int i = open.size() - 1; i >= 0; i--) open.get(i).close();
    }

    /** Starts the program with its Kafka server on a free port; %s in a YAML is the bootstrap address. */
    StreamFlowConnect start(String... yamls) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so the
        // program's Kafka server can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        bootstrap = "127.0.0.1:" + port;
        StreamFlowConnect app = StreamFlowConnectTest.start(dir, Map.of("kafka.port", String.valueOf(port),
                        "kafka.host", "127.0.0.1", "kafka.advertised.host", "127.0.0.1"),
                Arrays.stream(yamls).map(y -> y.replace("%s", bootstrap)).toArray(String[]::new));
        open.add(app);
        return app;
    }

    KafkaProducer<String, String> producer() {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        p.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        p.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        KafkaProducer<String, String> producer = new KafkaProducer<>(p);
        open.add(producer);
        return producer;
    }

    KafkaConsumer<String, String> consumer(String group) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        p.put("group.id", group);
        // A group with no committed offsets starts reading at the beginning of each partition.
        p.put("auto.offset.reset", "earliest");
        p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p);
        open.add(consumer);
        return consumer;
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // After 30 s this throws an AssertionError naming what was awaited, which fails the
            // test instead of hanging it.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static List<StreamEvent> engineEvents(StreamFlowConnect app, String topic) {
        List<StreamEvent> events = new ArrayList<>();
        int partitions = app.bus().getTopicPartitions().getOrDefault(topic, 0);
        // Reads each partition from offset 0, at most 10,000 events per partition. A topic the bus
        // does not know gives an empty list.
        for (int p = 0; p < partitions; p++) events.addAll(app.bus().read(topic, p, 0, 10_000));
        return events;
    }

    static Set<String> engineValues(StreamFlowConnect app, String topic) {
        // Payloads are decoded as UTF-8 into a set, so duplicates collapse. Comparing with
        // values(...) therefore checks content, not count.
        return engineEvents(app, topic).stream()
                .map(e -> new String(e.payloadDirect(), StandardCharsets.UTF_8)).collect(Collectors.toSet());
    }

    static Set<String> values(int from, int to) {
        // The end is exclusive: values(0, 3) is {v0, v1, v2}, the same values the tests produce.
        return IntStream.range(from, to).mapToObj(i -> "v" + i).collect(Collectors.toSet());
    }

    @ParameterizedTest
    @ValueSource(strings = {"eager", "cooperative-sticky"})
    void sourceCopiesKafkaTopicIntoEngineTopicCommitsAndSurvivesARebalance(String strategy) throws Exception {
        // Names carry the strategy so the two parameterized runs keep their topics and groups
        // apart.
        String in = "src-in-" + strategy, out = "src-out-" + strategy, group = "src-group-" + strategy;
        // The uppercase placeholders are replaced after the text block is built. %s is left for
        // start to fill with the bootstrap address.
        String yaml = """
                connectorId: kafka-source
                kafka.bootstrap.servers: %s
                kafka.topics: IN
                kafka.topic.mappings: IN:OUT
                kafka.group.id: GROUP
                kafka.rebalance.strategy: STRATEGY
                kafka.poll.timeout.ms: 100
                """.replace("IN", in).replace("OUT", out).replace("GROUP", group).replace("STRATEGY", strategy);
        StreamFlowConnect app = start(yaml);
        KafkaProducer<String, String> producer = producer();
        for (int i = 0; i < 20; i++) producer.send(new ProducerRecord<>(in, "k" + i, "v" + i));
        producer.flush();
        await(() -> engineValues(app, out).equals(values(0, 20)), "the first records in " + out);

        // Offsets are committed to the group: a plain consumer of it reads the committed positions.
        KafkaConsumer<String, String> probe = consumer(group);
        Set<org.apache.kafka.common.TopicPartition> partitions = probe.partitionsFor(in).stream()
                .map(i -> new org.apache.kafka.common.TopicPartition(in, i.partition())).collect(Collectors.toSet());
        // committed() gives null for a partition with no commit, which counts as 0. A committed
        // offset is the next position to read, so the sum reaches 20 only when all 20 records are
        // committed. For example, partitions holding 12 and 8 records commit 12 and 8.
        await(() -> probe.committed(partitions).values().stream()
                .mapToLong(o -> o == null ? 0 : o.offset()).sum() == 20, "20 committed offsets");

        // A second member joins: partitions move from the connector to it.
        KafkaSourceConnector source = (KafkaSourceConnector) app.runtime().getRegistry().get("kafka-source").orElseThrow();
        // The second member is built by the same factory and joins the same group with the same
        // strategy. It has its own in-memory offset store and the id second, and its last argument
        // is null.
        DefaultKafkaConsumer second = KafkaClientFactory.consumer(Map.of(
                KafkaConnectorConfig.BOOTSTRAP_SERVERS, bootstrap, KafkaConnectorConfig.TOPICS, in,
                KafkaConnectorConfig.GROUP_ID, group, KafkaConnectorConfig.REBALANCE_STRATEGY, strategy),
                KafkaClientFactory.rebalanceStrategy(KafkaConnectorConfig.forSource(Map.of(
                        KafkaConnectorConfig.BOOTSTRAP_SERVERS, bootstrap, KafkaConnectorConfig.TOPICS, in,
                        KafkaConnectorConfig.REBALANCE_STRATEGY, strategy)), new InMemoryOffsetStore(), "second"),
                null);
        open.add(second);
        second.subscribe(List.of(in));
        Set<String> secondValues = new HashSet<>();
        await(() -> {
            // Polling drives the second member's group join. Records it receives along the way are
            // kept, because they count toward the no-loss check below.
            second.poll(Duration.ofMillis(100)).forEach(r -> secondValues.add(new String(r.value(), StandardCharsets.UTF_8)));
            // The rebalance counts as done once the second member owns something and the two
            // assignments together cover every input partition.
            return !second.currentAssignment().isEmpty()
                    && source.currentAssignment().size() + second.currentAssignment().size() == partitions.size();
        }, "the rebalance");
        assertFalse(source.currentAssignment().isEmpty());
        // No partition may be owned by both members at once.
        for (TopicPartition tp : second.currentAssignment().assignedPartitions()) {
            assertFalse(source.currentAssignment().owns(tp), tp + " owned twice");
        }

        // Nothing is lost or read twice across the rebalance: the second member starts at the
        // committed offsets, and the connector goes on with what it keeps.
        for (int i = 20; i < 60; i++) producer.send(new ProducerRecord<>(in, "k" + i, "v" + i));
        producer.flush();
        // Done when the engine topic and the second member's reads together hold exactly v0..v59.
        await(() -> {
            second.poll(Duration.ofMillis(100)).forEach(r -> secondValues.add(new String(r.value(), StandardCharsets.UTF_8)));
            Set<String> all = new HashSet<>(engineValues(app, out));
            all.addAll(secondValues);
            return all.equals(values(0, 60));
        }, "all records after the rebalance");
        // The second member must start at the committed offsets, so none of the first 20 records
        // may reach it.
        assertTrue(secondValues.stream().noneMatch(values(0, 20)::contains), "second member re-read " + secondValues);
        // It must also have read some of the new records, which shows it really took over
        // partitions.
        assertFalse(secondValues.isEmpty());

        // The second member leaves: the connector is given every partition again and reads on.
        second.close();
        // Closing the second member makes it leave the group. The connector must own every
        // partition again before new records are sent.
        await(() -> source.currentAssignment().size() == partitions.size(), "the connector to own every partition");
        for (int i = 60; i < 80; i++) producer.send(new ProducerRecord<>(in, "k" + i, "v" + i));
        producer.flush();
        // containsAll rather than equals: only the records produced after the member left are
        // checked here.
        await(() -> engineValues(app, out).containsAll(values(60, 80)), "the records after the member left");
    }

    @Test
    void sinkProducesEngineRecordsWithHeadersAndSendsSchemaRefusedOnesToTheDeadLetterTopic() throws Exception {
        try (HttpStandIn registry = new HttpStandIn(0).start()) {
            // A JSON schema requiring an integer id. It is registered under the destination topic
            // sink-out followed by -value.
            String schema = "{\"type\":\"object\",\"required\":[\"id\"],\"properties\":{\"id\":{\"type\":\"integer\"}}}";
            HttpResponse<String> registered = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create(registry.url() + "/subjects/sink-out-value/versions"))
                    .POST(HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(Map.of("schema", schema))))
                    .build(), HttpResponse.BodyHandlers.ofString());
            // Fails with the response body if the registry did not accept the schema.
            assertEquals(200, registered.statusCode(), registered.body());
            // Records on engine topic sink-in go to Kafka topic sink-out. With max retries at 0, a
            // refused record goes straight to sink-dlq.
            StreamFlowConnect app = start("""
                    connectorId: kafka-sink
                    topic: sink-in
                    kafka.bootstrap.servers: %s
                    kafka.topic.mappings: sink-in:sink-out
                    kafka.dlq.enabled: true
                    kafka.dlq.topic: sink-dlq
                    kafka.schema.validation.enabled: true
                    kafka.schema.registry.url: REGISTRY
                    kafka.send.timeout.ms: 5000
                    kafka.max.retries: 0
                    """.replace("REGISTRY", registry.url()));
            // join waits for each publish, so the good record is on sink-in before the bad one.
            app.bus().publish(StreamEvent.builder().topic("sink-in").key("good")
                    .payload("{\"id\":1}".getBytes(StandardCharsets.UTF_8)).build()).join();
            app.bus().publish(StreamEvent.builder().topic("sink-in").key("bad")
                    .payload("{\"name\":\"no id\"}".getBytes(StandardCharsets.UTF_8)).build()).join();

            // The Kafka server stores what it is sent in the engine: the records with their headers.
            await(() -> !engineEvents(app, "sink-out").isEmpty() && !engineEvents(app, "sink-dlq").isEmpty(),
                    "the good record in sink-out and the bad one in sink-dlq");
            // The good record keeps its payload and gains headers naming its engine topic and its
            // offset there. The offset is 0 because it was published first.
            StreamEvent good = engineEvents(app, "sink-out").getFirst();
            assertEquals("{\"id\":1}", new String(good.payloadDirect(), StandardCharsets.UTF_8));
            assertEquals("sink-in", good.getHeaders().get("streamflow.topic"));
            assertEquals("0", good.getHeaders().get("streamflow.offset"));

            // The dead-letter record keeps its key and carries the error class, the error message
            // and the intended destination topic as headers.
            StreamEvent dead = engineEvents(app, "sink-dlq").getFirst();
            assertEquals("bad", dead.getKey());
            assertEquals(SchemaValidationException.class.getName(), dead.getHeaders().get("dlq.error.class"));
            assertTrue(dead.getHeaders().get("dlq.error.message").contains("Missing required field 'id'"));
            assertEquals("sink-out", dead.getHeaders().get("dlq.original.topic"));
            assertEquals("sink-in", dead.getHeaders().get("streamflow.topic"));

            // The producer's health check sees one sent and one failed record.
            KafkaSinkConnector sink = (KafkaSinkConnector) app.runtime().getRegistry().get("kafka-sink").orElseThrow();
            // One failed send out of two is enough for the health check to report unhealthy with a
            // high failure rate message.
            assertFalse(sink.healthStatus().healthy());
            assertTrue(sink.healthStatus().message().startsWith("High failure rate"), sink.healthStatus().message());
            // The refused record never reached sink-out.
            assertEquals(1, engineEvents(app, "sink-out").size());
        }
    }


    @ParameterizedTest
    @CsvSource({"direct,false", "timestamp,true"})
    void bridgeFromAKafkaSourceYamlReplicatesATopicRecordingOffsetMappings(String mapping, boolean exactlyOnce) throws Exception {
        // Each row pairs an offset mapping strategy with exactly-once turned off or on.
        String in = "br-in-" + mapping, out = "br-out-" + mapping, group = "br-group-" + mapping;
        // A batch size of 3 makes the 10 records span several bridge batches. The transactional id
        // is set in both runs.
        StreamFlowConnect app = start("""
                connectorId: kafka-source
                kafka.bridge.enabled: true
                kafka.bootstrap.servers: %s
                kafka.topics: {in}
                kafka.topic.mappings: {in}:{out}
                kafka.group.id: {group}
                kafka.offset.mapping.strategy: {mapping}
                kafka.poll.timeout.ms: 100
                kafka.bridge.max.batch.size: 3
                kafka.exactly.once.enabled: {eos}
                kafka.transactional.id: br-tx-{mapping}
                """.replace("{in}", in).replace("{out}", out).replace("{group}", group)
                .replace("{mapping}", mapping).replace("{eos}", String.valueOf(exactlyOnce)));
        // With bridging enabled, the registry entry under the source connector's id is a bridge.
        KafkaClientFactory.Bridge bridge = (KafkaClientFactory.Bridge) app.runtime().getRegistry().get("kafka-source").orElseThrow();
        // The bridge's producer is transactional exactly when exactly-once is enabled.
        assertEquals(exactlyOnce, bridge.producer() instanceof TransactionalKafkaProducer);
        await(() -> bridge.status().state() == ConnectorStatus.State.RUNNING, "the bridge to run");

        KafkaProducer<String, String> producer = producer();
        // Timestamps start a minute back and step by 1 s: t0, t0+1000, ..., t0+9000. All lie
        // inside [t0, t0+10000), as checked below.
        long t0 = System.currentTimeMillis() - 60_000;
        // A null partition leaves the choice to the producer. Each record gets an explicit
        // timestamp.
        for (int i = 0; i < 10; i++) producer.send(new ProducerRecord<>(in, null, t0 + i * 1000, "k" + i, "v" + i));
        producer.flush();

        KafkaConsumer<String, String> probe = consumer(group);
        Set<org.apache.kafka.common.TopicPartition> partitions = probe.partitionsFor(in).stream()
                .map(i -> new org.apache.kafka.common.TopicPartition(in, i.partition())).collect(Collectors.toSet());
        // The 10 values in the engine and 10 committed records in the group must both be seen. A
        // null committed offset counts as 0.
        await(() -> engineValues(app, out).equals(values(0, 10)) && probe.committed(partitions).values().stream()
                .mapToLong(o -> o == null ? 0 : o.offset()).sum() == 10, "10 bridged records and their commits");
        // This count, on top of the set check, shows no record was bridged twice.
        assertEquals(10, engineEvents(app, out).size());
        assertEquals(10, bridge.coordinator().totalBridged());

        // Each source partition's last mapping is its last committed record, and maps into the
        // destination partition's offsets the bridge tracked.
        Map<TopicPartition, OffsetMappingStrategy.OffsetMapping> mappings = bridge.coordinator().offsetMappings();
        assertFalse(mappings.isEmpty());
        var committed = probe.committed(partitions);
        mappings.forEach((tp, m) -> {
            // A committed offset is the next one to read, so the last mapped source offset is one
            // below it. A partition with 4 records commits 4 and maps offset 3.
            assertEquals(committed.get(new org.apache.kafka.common.TopicPartition(tp.topic(), tp.partition())).offset() - 1,
                    m.sourceOffset(), tp.toString());
            assertTrue(m.timestampMs() >= t0 && m.timestampMs() < t0 + 10_000);
        });
        // Destination offsets are tracked only for the mapped output topic.
        assertTrue(bridge.coordinator().destTrackedOffsets().keySet().stream().allMatch(tp -> tp.topic().equals(out)));

        // The runtime stops the bridge with the program.
        closeAll();
        open.clear();
        assertFalse(bridge.coordinator().isRunning());
        assertEquals(ConnectorStatus.State.STOPPED, bridge.status().state());
    }

    @Test
    void interceptedStreamFlowProducerPublishesIntoTheEngineAndPassesTheHealthCheck() throws Exception {
        // No connector YAML: the program is started only so its bus can be the adapter's target.
        StreamFlowConnect app = start();
        List<String> acknowledged = new ArrayList<>();
        // Adds a tagged header to every record and rejects any record whose key is drop. Each
        // acknowledgement is logged as ok@offset, or as the error's simple class name when there
        // is no result.
        ProducerInterceptor tagOrDrop = new ProducerInterceptor() {
            @Override
            public boolean onSend(String topic, String key, byte[] value, Map<String, String> headers) {
                headers.put("tagged", "yes");
                return !"drop".equals(key);
            }

            @Override
            public void onAcknowledge(String topic, ProduceResult result, Throwable error) {
                acknowledged.add(result != null ? "ok@" + result.offset() : error.getClass().getSimpleName());
            }
        };
        // The intercepting producer wraps an adapter that publishes onto the program's bus.
        KafkaProducerAdapter producer = new InterceptingKafkaProducer(
                new StreamFlowProducerAdapter(app.bus()), List.of(tagOrDrop));

        // The assertion below expects the stored event to have both the caller's h header and the
        // interceptor's tagged header.
        ProduceResult result = producer.send("adapter-out", "keep", "a".getBytes(StandardCharsets.UTF_8), Map.of("h", "1")).join();
        // A rejected send does not throw. Its future has already completed exceptionally when send
        // returns.
        var dropped = producer.send("adapter-out", "drop", "b".getBytes(StandardCharsets.UTF_8), Map.of());
        assertTrue(dropped.isCompletedExceptionally());

        List<StreamEvent> events = engineEvents(app, "adapter-out");
        assertEquals(1, events.size());
        // The partition in the send result is the one the event landed on in the bus.
        assertEquals(result.partition(), events.getFirst().getPartition());
        assertEquals(Map.of("h", "1", "tagged", "yes"), events.getFirst().getHeaders());
        // Acknowledgements arrive in send order, including one for the rejected record carrying
        // the rejection exception.
        assertEquals(List.of("ok@" + result.offset(), "InterceptorRejectedException"), acknowledged);
        // The health check still reports healthy after one accepted send and one rejected send.
        assertTrue(new KafkaProducerHealthCheck().check(producer).healthy());
    }
}
