/*
 * Tests DefaultMqttClientAdapter against a broker on the local default port: connect, subscribe,
 * publish at QoS 0 and 1, unsubscribe, a second subscribe while the reader thread runs, keep-alive
 * during silence, and packets whose remaining length needs one, two or three bytes. Received
 * messages pass through the subscription callback into a blocking queue that next drains, waiting
 * up to 10 s for each one. The ordering assertions therefore rely on the broker delivering one
 * client's messages in order.
 */
package com.cydato.connect.mqtt;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The project's own MQTT 3.1.1 client against Mosquitto 127.0.0.1:1883. */
class DefaultMqttClientAdapterTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh nanoTime-based id,
     * used both as client id and as topic prefix.
     */
    final String id = "mqtt_" + System.nanoTime();

    /**
     * Built with forSink even where the client subscribes, since these tests use the adapter
     * alone.
     */
    static MqttConnectorConfig config(String url, String clientId, Map<String, String> extra) {
        Map<String, String> props = new HashMap<>(extra);
        props.put("mqtt.broker.url", url);
        props.put("mqtt.client.id", clientId);
        return MqttConnectorConfig.forSink(props);
    }

    static MqttMessage next(BlockingQueue<MqttMessage> received) throws InterruptedException {
        // A null after 10 s becomes the "no message" assertion failure rather than a null further
        // down.
        MqttMessage m = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(m, "no message");
        return m;
    }

    static String body(MqttMessage m) {
        return new String(m.payload(), StandardCharsets.UTF_8);
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void connectsSubscribesPublishesAtQos0And1ReceivesAndUnsubscribes() throws Exception {
        String a = id + "/a", b = id + "/b";
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
        try (DefaultMqttClientAdapter client = new DefaultMqttClientAdapter()) {
            // a username without a password
            client.connect(config("tcp://127.0.0.1:1883", id, Map.of("mqtt.username", "mqtt_user")));
            assertTrue(client.isConnected());
            client.subscribe(List.of(a, b), 1, received::add);

            SinkRecord record = new SinkRecord("orders", 0, "k", bytes("zero"),
                    Map.of("mqtt.qos", "0", "mqtt.prop.unit", "C"), 5, 1_000L);
            MqttMessage out = MqttRecordConverter.toMqttMessage(record, a, 1, false);
            assertEquals(0, out.qos());
            assertEquals(Map.of("unit", "C"), out.properties());
            client.publish(out);
            client.publish(MqttMessage.of(a, bytes("one"), 1));

            MqttMessage atMostOnce = next(received);
            assertEquals("zero", body(atMostOnce));
            assertEquals(0, atMostOnce.qos());
            MqttMessage atLeastOnce = next(received);
            assertEquals("one", body(atLeastOnce));
            assertEquals(1, atLeastOnce.qos());
            // A QoS 1 message carries a nonzero packet id.
            assertTrue(atLeastOnce.messageId() > 0);
            SourceRecord in = MqttRecordConverter.toSourceRecord(atLeastOnce, "mqtt_in");
            assertEquals("mqtt_in", in.topic());
            assertEquals(a, in.key());
            // toSourceRecord keys the record by the MQTT topic and copies qos, retained, topic and
            // message id into the headers.
            assertEquals(Map.of("mqtt.qos", "1", "mqtt.retained", "false", "mqtt.topic", a,
                    "mqtt.message.id", String.valueOf(atLeastOnce.messageId())), in.headers());

            client.unsubscribe(List.of(a));
            client.publish(MqttMessage.of(a, bytes("gone"), 0));
            client.publish(MqttMessage.of(b, bytes("last"), 0));
            // the broker handles one client's packets in order: "gone" would have come first
            assertEquals("last", body(next(received)));
            // a second subscribe while the reader thread runs
            assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> client.subscribe(List.of(id + "/c"), 1, received::add));
            client.publish(MqttMessage.of(id + "/c", bytes("third"), 1));
            assertEquals("third", body(next(received)));
            client.disconnect();
            assertFalse(client.isConnected());
        }
    }

    @Test
    void subscribesAfterAQos1PublishAndStaysConnectedThroughIdleKeepAliveIntervals() throws Exception {
        String topic = id + "/idle";
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
        try (DefaultMqttClientAdapter client = new DefaultMqttClientAdapter()) {
            client.connect(config("tcp://127.0.0.1:1883", id, Map.of("mqtt.keep.alive.seconds", "1")));
            // its PUBACK comes before the SUBACK
            client.publish(MqttMessage.of(id + "/elsewhere", bytes("x"), 1));
            client.subscribe(List.of(topic), 1, received::add);
            // three keep-alive intervals of silence; the broker drops a client silent for one and a half
            Thread.sleep(3_500);
            assertTrue(client.isConnected());
            client.publish(MqttMessage.of(topic, bytes("after"), 1));
            assertEquals("after", body(next(received)));
        }
    }

    @Test
    void remainingLengthOfOneTwoAndThreeBytesRoundTrips() throws Exception {
        String topic = id + "/len";
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
        try (DefaultMqttClientAdapter client = new DefaultMqttClientAdapter()) {
            client.connect(config("tcp://127.0.0.1:1883", id, Map.of()));
            client.subscribe(List.of(topic), 0, received::add);
            // remaining length = 2 + topic + payload: under 128, under 16384, and above
            for (int size : new int[]{50, 200, 20_000}) {
                byte[] payload = new byte[size];
                // Bytes cycle through i modulo 256, so a shifted or truncated payload fails the
                // comparison.
                for (int i = 0; i < size; i++) payload[i] = (byte) i;
                client.publish(MqttMessage.of(topic, payload, 0));
                assertArrayEquals(payload, next(received).payload(), "payload of " + size);
            }
        }
    }
}
