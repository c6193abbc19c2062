/*
 * Runs the AMQP client adapter two ways. Against a live broker, it declares an exchange and
 * queues, publishes through the record converter, and consumes with ack, nack-with-requeue and
 * nack-without-requeue. Against a scripted loopback socket, it plays the broker's half of the
 * handshake and captures each method frame the client writes. The live test relies on prefetch 1
 * to check redelivery order step by step. The socket test compares frames byte for byte, so it
 * fixes the client's wire encoding as well as its behaviour.
 */
package com.cydato.connect.amqp;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The project's own AMQP 0-9-1 client against RabbitMQ 127.0.0.1:5672 (guest/guest). */
class DefaultAmqpClientAdapterTest {

    /**
     * The nanoTime suffix gives each test instance distinct exchange and queue names, so a run
     * does not meet bindings or messages left on the broker by an earlier one.
     */
    final String id = "amqp_" + System.nanoTime();

    /**
     * Sets only host, port and queue; the socket test passes its ephemeral port here instead of
     * the broker's.
     */
    static AmqpConnectorConfig config(int port, String queue) {
        return AmqpConnectorConfig.forSource(Map.of("amqp.host", "127.0.0.1", "amqp.port", String.valueOf(port),
                "amqp.queue", queue));
    }

    /**
     * A ten-second timeout fails with "no delivery" rather than handing null to the assertions
     * that follow.
     */
    static AmqpMessage next(BlockingQueue<AmqpMessage> deliveries) throws InterruptedException {
        AmqpMessage m = deliveries.poll(10, TimeUnit.SECONDS);
        assertNotNull(m, "no delivery");
        return m;
    }

    static String body(AmqpMessage m) {
        return new String(m.payload(), StandardCharsets.UTF_8);
    }

    @Test
    void declaresBindsPublishesAndConsumesWithAckAndNack() throws Exception {
        String exchange = id + "_ex", queue = id + "_q";
        BlockingQueue<AmqpMessage> deliveries = new LinkedBlockingQueue<>();
        try (DefaultAmqpClientAdapter client = new DefaultAmqpClientAdapter()) {
            client.connect(config(5672, queue));
            assertTrue(client.isConnected());
            client.declareExchange(exchange, "direct", false, true);
            client.declareQueue(queue, false, false, true);
            client.bindQueue(queue, exchange, "eu");
            // one unacknowledged delivery at a time: each delivery below shows the previous ack/nack took effect
            client.setPrefetchCount(1);
            String tag = client.consume(queue, false, deliveries::add);
            // once consuming, the reader thread reads the broker's replies as well
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                client.declareQueue(queue + "2", false, false, true);
                client.bindQueue(queue + "2", exchange, "eu");
            });

            SinkRecord record = new SinkRecord("orders", 0, "k", "order-1".getBytes(StandardCharsets.UTF_8),
                    Map.of("amqp.content.type", "application/json", "amqp.header.x-id", "7", "other", "x"), 42, 1_000L);
            // The record's "amqp.content.type" header overrides the octet-stream default. Only
            // "amqp.header." entries become message headers, with that prefix removed, so "other"
            // is dropped and "x-id" survives.
            AmqpMessage out = AmqpRecordConverter.toAmqpMessage(record, exchange, "eu", 2, "application/octet-stream");
            assertEquals("application/json", out.contentType());
            assertEquals(Map.of("x-id", "7"), out.headers());
            client.publish(out, false);
            client.publish(AmqpMessage.of(exchange, "eu", "order-2".getBytes(StandardCharsets.UTF_8)), false);

            AmqpMessage first = next(deliveries);
            assertEquals("order-1", body(first));
            assertFalse(first.redelivered());
            // the properties travel with the message: the record's second, its content type and header
            assertEquals("application/json", first.contentType());
            assertEquals(Map.of("x-id", "7"), first.headers());
            assertEquals(1_000L, first.timestamp());
            // Requeues order-1; the assertions below rely on it coming back, flagged as
            // redelivered, before order-2 is delivered.
            client.nack(first.deliveryTag(), false, true);

            AmqpMessage again = next(deliveries);
            assertEquals("order-1", body(again));
            assertTrue(again.redelivered());
            client.ack(again.deliveryTag(), false);
            // The source record takes its key from the routing key, and extractDeliveryTag reads
            // the delivery tag back out of its source offset.
            SourceRecord in = AmqpRecordConverter.toSourceRecord(again, "amqp_in", queue);
            assertEquals("amqp_in", in.topic());
            assertEquals("eu", in.key());
            assertArrayEquals("order-1".getBytes(StandardCharsets.UTF_8), in.value());
            assertEquals(exchange, in.headers().get("amqp.exchange"));
            assertEquals("true", in.headers().get("amqp.redelivered"));
            assertEquals(again.deliveryTag(), AmqpRecordConverter.extractDeliveryTag(in.sourceOffset()));

            AmqpMessage second = next(deliveries);
            assertEquals("order-2", body(second));
            client.nack(second.deliveryTag(), false, false);

            // the dropped message does not come back: the next delivery is a new one
            client.publish(AmqpMessage.of(exchange, "eu", "order-3".getBytes(StandardCharsets.UTF_8)), false);
            AmqpMessage third = next(deliveries);
            assertEquals("order-3", body(third));
            assertFalse(third.redelivered());
            client.ack(third.deliveryTag(), false);

            // a body over the 128 KB frame size travels in several body frames each way
            byte[] large = new byte[300_000];
            java.util.Arrays.fill(large, (byte) 'x');
            client.publish(AmqpMessage.of(exchange, "eu", large), false);
            AmqpMessage big = next(deliveries);
            assertArrayEquals(large, big.payload());
            client.ack(big.deliveryTag(), false);
            // The try-with-resources close still runs after this disconnect, so closing an already
            // disconnected client must not fail.
            client.cancelConsumer(tag);
            client.disconnect();
            assertFalse(client.isConnected());
        }
    }

    @Test
    void handshakeAndCloseFramesAreWellFormed() throws Exception {
        try (ServerSocket broker = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // plays the broker's side of the handshake and records every method frame the client sends
            CompletableFuture<List<byte[]>> sent = CompletableFuture.supplyAsync(() -> {
                List<byte[]> frames = new ArrayList<>();
                try (Socket s = broker.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    in.readNBytes(8); // protocol header
                    // Each reply is a method frame on channel m[0] whose 4-byte payload holds only
                    // a class id and a method id, with no arguments, followed by the 0xCE
                    // frame-end byte.
                    for (int[] m : new int[][]{{0, 10, 10}, {0, 10, 30}, {0, 10, 41}, {1, 20, 11}}) {
                        out.write(new byte[]{1, 0, (byte) m[0], 0, 0, 0, 4, 0, (byte) m[1], 0, (byte) m[2], (byte) 0xCE});
                    }
                    out.flush();
                    // Frames are read as type byte, unsigned short channel, int length, payload
                    // and the asserted end byte. The loop stops only when the client closes its
                    // socket and read returns -1, so sent.get waits for disconnect to finish.
                    int type;
                    while ((type = in.read()) != -1) {
                        int channel = in.readUnsignedShort();
                        byte[] payload = in.readNBytes(in.readInt());
                        assertEquals(0xCE, in.readUnsignedByte());
                        // Only method frames (type 1) are kept. The stored copy begins with the
                        // channel's low byte, which is enough for the channels 0 and 1 seen here.
                        if (type == 1) {
                            byte[] frame = new byte[payload.length + 1];
                            frame[0] = (byte) channel;
                            System.arraycopy(payload, 0, frame, 1, payload.length);
                            frames.add(frame);
                        }
                    }
                } catch (Exception e) {
                    // Wrapping the checked exception lets the lambda serve as a Supplier; the
                    // failure then reaches sent.get as an ExecutionException.
                    throw new IllegalStateException(e);
                }
                return frames;
            });
            DefaultAmqpClientAdapter client = new DefaultAmqpClientAdapter();
            client.connect(config(broker.getLocalPort(), "q"));
            client.disconnect();
            List<byte[]> frames = sent.get(10, TimeUnit.SECONDS);
            assertEquals(6, frames.size()); // StartOk, TuneOk, Open, Channel.Open, Channel.Close, Connection.Close
            // channel, class, method, then the arguments
            assertArrayEquals(bytes(0, 0, 10, 0, 31, 0, 1, 0, 2, 0, 0, 0, 60), frames.get(1), "TuneOk: channel-max 1");
            assertArrayEquals(bytes(1, 0, 20, 0, 10, 0), frames.get(3), "Channel.Open: one empty short string");
            assertArrayEquals(bytes(1, 0, 20, 0, 40, 0, 200, 0, 0, 0, 0, 0), frames.get(4), "Channel.Close 200");
            assertArrayEquals(bytes(0, 0, 10, 0, 50, 0, 200, 0, 0, 0, 0, 0), frames.get(5), "Connection.Close 200");
        }
    }

    /**
     * Casts each int so unsigned values read plainly: 200 becomes (byte) -56, the single byte 0xC8
     * on the wire.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
