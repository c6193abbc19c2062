/*
 * Tests the Redis sink end to end: each test starts the program from a connector YAML through
 * StreamFlowConnectTest.start, publishes events onto the engine topic through the app's bus, then
 * polls a local Redis until the expected key, stream, list, hash or channel message appears. The
 * static client, connection and command set are opened once before all tests and shared by them.
 * Every Redis name is built from the instance's prefix, and the tests delete what they wrote
 * before finishing. The last test puts a TCP forwarder between the sink and Redis and cuts it
 * after start to drive the retry and circuit-breaker counters.
 */
package com.cydato.connect.redis;

import com.cydato.common.event.EventPublisher.EventMetadata;
import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;
import io.lettuce.core.RedisClient;
import io.lettuce.core.StreamMessage;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Redis sink as the program runs it: connector YAML, engine topic, records read back from Redis 127.0.0.1:6379. */
class RedisSinkConnectorTest {

    static RedisClient client;
    static StatefulRedisConnection<String, String> conn;
    static RedisCommands<String, String> redis;
    /**
     * Taken from System.nanoTime when the instance is built, so keys from this run do not meet
     * leftovers from earlier runs; it is passed to the sink as redis.key.prefix and every expected
     * key starts with it.
     */
    final String prefix = "redis_" + System.nanoTime() + ":";

    @BeforeAll
    static void connect() {
        // Needs a Redis server on 6379; if none is listening, connect throws here and every test
        // fails in setup.
        client = RedisClient.create("redis://127.0.0.1:6379");
        conn = client.connect();
        redis = conn.sync();
    }

    @AfterAll
    static void shutdown() {
        // Only the client is shut; conn is not closed separately.
        client.shutdown();
    }

    static StreamFlowConnect start(Path dir, String yaml) throws Exception {
        return StreamFlowConnectTest.start(dir, yaml);
    }

    StreamFlowConnect startSink(Path dir, String mode, String extra) throws Exception {
        return start(dir.resolve(mode + extra.hashCode()), """
                connectorId: redis-sink
                topic: redis_%s
                redis.host: 127.0.0.1
                redis.mode: %s
                redis.key.prefix: "%s"
                %s
                """.formatted(mode, mode, prefix, extra));
    }

    /**
     * Joining the publish future returns the partition and offset the engine assigned, which the
     * kv and hash tests need to work out the Redis key or field. The "src" header shows up again
     * in stream mode as field "h.src".
     */
    static EventMetadata send(StreamFlowConnect app, String mode, String key, String value) {
        return app.bus().publish(StreamEvent.builder().topic("redis_" + mode).key(key)
                .payload(value.getBytes(StandardCharsets.UTF_8)).header("src", "test").build()).join();
    }

    /**
     * Checks every 50 ms for up to 10 s; the final assert evaluates the condition once more, so it
     * fails with "timed out" only if the condition is still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test
    void kvModeKeysEachRecordByTopicPartitionOffsetWithAndWithoutTtl(@TempDir Path dir) throws Exception {
        // Two rounds: no TTL line, then a 60 s TTL. Adding ttl.length() to the value tells the
        // rounds apart: "v-kv0" and "v-kv21".
        for (String ttl : List.of("", "redis.ttl.seconds: 60")) {
            try (StreamFlowConnect app = startSink(dir, "kv", ttl)) {
                EventMetadata m = send(app, "kv", "k1", "v-kv" + ttl.length());
                // In kv mode the key is prefix + topic + ":" + partition + ":" + offset; for
                // partition 0 and offset 0 that gives prefix + "redis_kv:0:0".
                String key = prefix + "redis_kv:" + m.partition() + ":" + m.offset();
                await(() -> redis.exists(key) == 1);
                assertEquals("v-kv" + ttl.length(), redis.get(key));
                long expiry = redis.ttl(key);
                // Redis reports -1 for a key with no expiry, so the first round expects -1 and the
                // second expects a value from 1 to 60.
                assertTrue(ttl.isEmpty() ? expiry == -1 : expiry > 0 && expiry <= 60, "ttl " + expiry);
                // A fresh app may give the next record the same partition and offset, so deleting
                // the key keeps the second round's exists check from passing on the first round's
                // value.
                redis.del(key);
            }
        }
    }

    @Test
    void streamModeAddsOneEntryPerRecordWithPositionAndHeaderFields(@TempDir Path dir) throws Exception {
        String stream = prefix + "redis_stream";
        try (StreamFlowConnect app = startSink(dir, "stream", "")) {
            EventMetadata m = send(app, "stream", "k1", "v-stream");
            await(() -> redis.xlen(stream) == 1);
            // Since xlen was 1, entry 0 is the only entry.
            List<StreamMessage<String, String>> entries = redis.xrange(stream, io.lettuce.core.Range.create("-", "+"));
            Map<String, String> body = entries.get(0).getBody();
            assertEquals("v-stream", body.get("payload"));
            assertEquals("k1", body.get("key"));
            assertEquals("redis_stream", body.get("topic"));
            assertEquals(String.valueOf(m.partition()), body.get("partition"));
            assertEquals(String.valueOf(m.offset()), body.get("offset"));
            assertEquals("test", body.get("h.src"));
        } finally {
            redis.del(stream);
        }
    }

    @Test
    void listModeAppendsToOneListPerTopicInOrder(@TempDir Path dir) throws Exception {
        String list = prefix + "redis_list";
        try (StreamFlowConnect app = startSink(dir, "list", "")) {
            send(app, "list", "a", "first");
            send(app, "list", "b", "second");
            await(() -> redis.llen(list) == 2);
            // lrange 0 to -1 reads the whole list, and the order shows records are appended in
            // publish order.
            assertEquals(List.of("first", "second"), redis.lrange(list, 0, -1));
        } finally {
            redis.del(list);
        }
    }

    @Test
    void hashModeFieldsByRecordKeyOrPartitionOffsetAndExpiresTheHash(@TempDir Path dir) throws Exception {
        String hash = prefix + "redis_hash";
        // The TTL setting here applies to the whole hash, not to single fields.
        try (StreamFlowConnect app = startSink(dir, "hash", "redis.ttl.seconds: 60")) {
            send(app, "hash", "k1", "keyed");
            // A null key makes the field partition:offset; if the engine put this record at
            // partition 0, offset 1, the field would be "0:1".
            EventMetadata keyless = send(app, "hash", null, "keyless");
            await(() -> redis.hlen(hash) == 2);
            assertEquals(Map.of("k1", "keyed", keyless.partition() + ":" + keyless.offset(), "keyless"),
                    redis.hgetall(hash));
            long expiry = redis.ttl(hash);
            assertTrue(expiry > 0 && expiry <= 60, "ttl " + expiry);
        } finally {
            redis.del(hash);
        }
    }

    @Test
    void pubsubModePublishesToTheTopicChannel(@TempDir Path dir) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The subscription is made before the sink starts, because Redis does not keep pub/sub
        // messages for late subscribers, so an earlier publish would be lost.
        try (StatefulRedisPubSubConnection<String, String> sub = client.connectPubSub()) {
            sub.addListener(new RedisPubSubAdapter<>() {
                @Override
                public void message(String channel, String message) {
                    // The listener runs on a Lettuce thread, and the queue hands the message over
                    // to the test thread.
                    received.add(channel + "=" + message);
                }
            });
            sub.sync().subscribe(prefix + "redis_pubsub");
            try (StreamFlowConnect app = startSink(dir, "pubsub", "")) {
                send(app, "pubsub", "k1", "hello");
                // poll returns null after 10 s, so a missing message fails this equality.
                assertEquals(prefix + "redis_pubsub=hello", received.poll(10, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void refusedConnectionIsRetriedThenOpensTheCircuitBreaker(@TempDir Path dir) throws Exception {
        // The sink must connect at start, so it starts through a forwarder to Redis that is then
        // shut: from then on every reconnect to that port is refused.
        List<Socket> sockets = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port, with a backlog of 50, bound to loopback only.
        ServerSocket forwarder = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each accepted connection gets its own connection to Redis and two pipes, one per
        // direction. The loop ends when accept throws after forwarder.close.
        Thread.ofVirtual().start(() -> {
            try {
                while (true) {
                    Socket in = forwarder.accept();
                    Socket out = new Socket("127.0.0.1", 6379);
                    // The sockets are kept so the test can cut the live links after the sink has
                    // connected.
                    sockets.addAll(List.of(in, out));
                    pipe(in, out);
                    pipe(out, in);
                }
            } catch (Exception closed) {
                // forwarder shut
            }
        });
        // No redis.mode is given, so the sink runs in its default mode. max.retries of 20 leaves
        // the task room for the six failures awaited below.
        try (StreamFlowConnect app = start(dir, """
                connectorId: redis-sink
                topic: redis_refused
                redis.host: 127.0.0.1
                redis.port: %d
                redis.key.prefix: "%s"
                redis.max.retries: 1
                redis.retry.backoff.ms: 10
                max.retries: 20
                """.formatted(forwarder.getLocalPort(), prefix))) {
            // Closing the listener makes new connects to its port fail. Closing the recorded
            // sockets cuts the sink's open link, so its next write must reconnect and is refused.
            forwarder.close();
            for (Socket s : sockets) s.close();
            // The cast reaches the sink's counters: failures, retryAttempts and recordsSent.
            RedisSinkConnector sink = (RedisSinkConnector) app.runtime().getRegistry().get("redis-sink").orElseThrow();
            app.bus().publish(StreamEvent.builder().topic("redis_refused").key("k")
                    .payload("lost".getBytes(StandardCharsets.UTF_8)).build()).join();
            await(() -> sink.failures() >= 6);
            // five batches were tried twice each; the sixth was refused by the open breaker untried
            assertEquals(5, sink.retryAttempts());
            assertEquals(0, sink.recordsSent());
            // Nothing under this run's prefix reached Redis.
            assertTrue(redis.keys(prefix + "*").isEmpty());
        }
    }

    /**
     * Copies bytes until either side closes, on its own virtual thread; closing a socket ends
     * transferTo with an exception that is swallowed.
     */
    private static void pipe(Socket from, Socket to) {
        Thread.ofVirtual().start(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                in.transferTo(out);
            } catch (Exception closed) {
                // either side closed
            }
        });
    }
}
