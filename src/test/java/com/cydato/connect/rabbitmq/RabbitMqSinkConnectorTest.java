/*
 * Runs the rabbitmq-sink connector inside the program against RabbitMQ on 127.0.0.1. Its output is
 * read back through a separate client connection and channel opened once for the class. A nanoTime
 * id per test prefixes every topic, exchange and queue, so runs sharing the broker do not collide.
 * Queues expire a minute after last use, and the exchanges used are auto-delete. awaitMessage
 * consumes what it finds, because basicGet auto-acks.
 */
package com.cydato.connect.rabbitmq;

import com.cydato.common.event.EventPublisher.EventMetadata;
import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The RabbitMQ sink as the program runs it, read back from queues on RabbitMQ 127.0.0.1:5672. */
class RabbitMqSinkConnectorTest {

    /**
     * Shared by all tests; the channel declares, binds and reads.
     */
    static Connection amqp;
    static Channel ch;
    /**
     * JUnit makes a new instance per test method by default, so each test gets its own id.
     */
    final String id = "rabbit_" + System.nanoTime();

    @BeforeAll
    static void connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        amqp = factory.newConnection();
        ch = amqp.createChannel();
    }

    @AfterAll
    static void close() throws Exception {
        // Closing the connection also closes the channel opened on it.
        amqp.close();
    }

    static StreamFlowConnect start(Path dir, String yaml) throws Exception {
        // Every program runs the sink against the local broker, and the caller's YAML adds the
        // topic and routing settings.
        return StreamFlowConnectTest.start(dir, "connectorId: rabbitmq-sink\nrabbitmq.host: 127.0.0.1\n" + yaml);
    }

    /** A queue that the broker removes a minute after its last use. */
    static String queue(String name) throws Exception {
        // The queue is non-durable, non-exclusive and not auto-delete; x-expires is 60_000 ms.
        ch.queueDeclare(name, false, false, false, Map.of("x-expires", 60_000));
        return name;
    }

    static EventMetadata send(StreamFlowConnect app, String topic, String key, Map<String, String> headers) {
        // join blocks until the bus has assigned a partition and offset, which the message-id
        // check needs.
        return app.bus().publish(StreamEvent.builder().topic(topic).key(key).headers(headers)
                .payload("order-1".getBytes(StandardCharsets.UTF_8)).build()).join();
    }

    /** Polls the queues until one holds a message; returns the queue's name and the message. */
    static Map.Entry<String, GetResponse> awaitMessage(String... queues) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            for (String q : queues) {
                // With auto-ack the message is removed as it is read; null means the queue is
                // empty.
                GetResponse r = ch.basicGet(q, true);
                if (r != null) return Map.entry(q, r);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message in " + List.of(queues));
    }

    static RabbitMqSinkConnector sink(StreamFlowConnect app) {
        // Looks the running connector up by id to read its counters; it fails if no connector is
        // registered under that id.
        return (RabbitMqSinkConnector) app.runtime().getRegistry().get("rabbitmq-sink").orElseThrow();
    }

    @Test
    void publishesConfirmedMessagesToTheExchangeItDeclares(@TempDir Path dir) throws Exception {
        String exchange = id + "_ex";
        try (StreamFlowConnect app = start(dir, """
                topic: %s_orders
                rabbitmq.exchange: %s
                rabbitmq.exchange.declare: true
                rabbitmq.exchange.auto.delete: true
                rabbitmq.routing.key.field: key
                """.formatted(id, exchange))) {
            String q = queue(id + "_q");
            // The exchange is bound only after the program starts, because the sink declares it on
            // start and binding to a missing exchange fails.
            ch.queueBind(q, exchange, "eu");
            EventMetadata m = send(app, id + "_orders", "eu", Map.of("src", "test"));
            GetResponse r = awaitMessage(q).getValue();
            assertEquals("order-1", new String(r.getBody(), StandardCharsets.UTF_8));
            assertEquals(exchange, r.getEnvelope().getExchange());
            assertEquals("eu", r.getEnvelope().getRoutingKey());
            // The message id is topic:partition:offset. Delivery mode 2 marks the message
            // persistent, and the event headers are copied into the AMQP headers.
            assertEquals(id + "_orders:" + m.partition() + ":" + m.offset(), r.getProps().getMessageId());
            assertEquals(2, r.getProps().getDeliveryMode());
            assertEquals("test", r.getProps().getHeaders().get("src").toString());
            assertEquals(1, sink(app).recordsSent());
        }
    }

    /**
     * Each row gives a setting and the suffix of the queue that should receive the message.
     * header:c-none names a header the event lacks, so the routing key falls back to the topic,
     * and {id} is replaced with the test id.
     */
    @ParameterizedTest
    @CsvSource({
            "rabbitmq.routing.key.field: topic,          topic",
            "rabbitmq.routing.key.field: key,            key",
            "rabbitmq.routing.key.field: header:x-rk,    hdr",
            "rabbitmq.routing.key.field: header:c-none,  topic",
            "rabbitmq.routing.key: {id}_fixed,           fixed"})
    void routingKeyFollowsTheConfiguredSource(String setting, String expected, @TempDir Path dir) throws Exception {
        // the default exchange routes by queue name, so the queue that receives names the routing key
        String[] queues = {queue(id + "_topic"), queue(id + "_key"), queue(id + "_hdr"), queue(id + "_fixed")};
        try (StreamFlowConnect app = start(dir, "topic: " + id + "_topic\n" + setting.replace("{id}", id) + "\n")) {
            // Topic, key and header each name a different queue, so the queue that receives the
            // message shows which one became the routing key.
            send(app, id + "_topic", id + "_key", Map.of("x-rk", id + "_hdr"));
            assertEquals(id + "_" + expected, awaitMessage(queues).getKey());
        }
        // Once the one message is taken all four queues must be empty, proving exactly one copy
        // was routed.
        for (String q : queues) assertNull(ch.basicGet(q, true), q);
    }

    @Test
    void aChannelTheBrokerClosedIsReplacedForTheNextPublish() throws Exception {
        String q = queue(id + "_after");
        try (DefaultRabbitMqClientAdapter client = new DefaultRabbitMqClientAdapter()) {
            // With a pool of one channel, the second publish succeeds only if the closed channel
            // was replaced.
            client.connect(RabbitMqConnectorConfig.forSink(Map.of("rabbitmq.host", "127.0.0.1", "rabbitmq.channel.pool.size", "1")));
            byte[] body = "order-1".getBytes(StandardCharsets.UTF_8);
            // the broker closes the channel: no such exchange
            assertThrows(RuntimeException.class, () -> client.publish(new RabbitMqMessage(id + "_missing", "", body, null, 2, Map.of(), null)));
            // The default exchange "" routes by queue name, so this message goes straight to q.
            client.publish(new RabbitMqMessage("", q, body, null, 2, Map.of(), null));
            assertEquals(q, awaitMessage(q).getKey());
        }
    }

    @Test
    void unroutableMandatoryMessageGoesToTheDeadLetterExchange(@TempDir Path dir) throws Exception {
        String dlx = id + "_dlx";
        // A non-durable, auto-delete fanout exchange. Fanout ignores the routing key, so the bound
        // queue receives every dead letter.
        ch.exchangeDeclare(dlx, "fanout", false, true, null);
        String dead = queue(id + "_dead");
        ch.queueBind(dead, dlx, "");
        try (StreamFlowConnect app = start(dir, """
                topic: %s_nowhere
                rabbitmq.mandatory: true
                rabbitmq.dlx.exchange: %s
                """.formatted(id, dlx))) {
            // No queue matches the routing key, so the mandatory publish is returned by the
            // broker. The sink then sends it to the dead-letter exchange with its routing key
            // kept.
            send(app, id + "_nowhere", "k", Map.of());
            GetResponse r = awaitMessage(dead).getValue();
            assertNotNull(r);
            assertEquals("order-1", new String(r.getBody(), StandardCharsets.UTF_8));
            assertEquals(id + "_nowhere", r.getEnvelope().getRoutingKey());
            // The returned-message counter shows the broker's return reached the sink.
            assertEquals(1, sink(app).returnedCount());
        }
    }
}
