package com.cydato.connect.nativeproto;

import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The native protocol server as the program's start creates it, driven over a socket. */
class NativeProtocolServerTest {

    /**
     * The token the shared program is started with. Client.authed sends it as the first frame of
     * each connection.
     */
    static final String TOKEN = "native-secret";
    /**
     * Every frame header carries this value right after the length. The bad-frame test sends a
     * different one to see the connection dropped.
     */
    static final int MAGIC = 0x53464431;

    @TempDir static Path dir;
    static StreamFlowConnect app;

    @BeforeAll
    static void startProgram() throws Exception {
        // The redis-sink runs in kv mode under the "native:" key prefix, which the produce test
        // reads back.
        app = start(dir, Map.of("native.auth.token", TOKEN), """
                connectorId: redis-sink
                topic: native-orders
                redis.host: 127.0.0.1
                redis.mode: kv
                redis.key.prefix: "native:"
                """);
    }

    @AfterAll
    static void stopProgram() {
        app.close();
    }

    /**
     * Binds the native server to loopback on port 0, and tests read the real port back through
     * nativeServer().port(). The defaults are copied into a HashMap because Map.of is immutable,
     * and extra is applied after them so it can override either default.
     */
    static StreamFlowConnect start(Path dir, Map<String, String> extra, String... yamls) throws Exception {
        Map<String, String> props = new java.util.HashMap<>(Map.of("native.host", "127.0.0.1", "native.port", "0"));
        props.putAll(extra);
        return StreamFlowConnectTest.start(dir, props, yamls);
    }

    @Test
    void authenticatesWithTheTokenAndRefusesAWrongOne() throws Exception {
        // A correct token gets status 0, and a metadata request then succeeds on the same
        // connection, showing the session is usable after auth.
        try (Client c = Client.open(app)) {
            c.send(21, body(TOKEN));
            assertEquals(0, c.reply(22).getShort());
            c.send(23, body());
            c.reply(24);
        }
        // A wrong token gets status 58 in the auth reply, and then the server closes the
        // connection.
        try (Client c = Client.open(app)) {
            c.send(21, body("not-the-token"));
            assertEquals(58, c.reply(22).getShort());
            assertTrue(c.closedByServer());
        }
    }

    @Test
    void producedBatchReachesTheEngineAndASubscribedSink() throws Exception {
        // Created outside try-with-resources so that the finally block can shut it down even when
        // connecting fails.
        RedisClient redisClient = RedisClient.create("redis://127.0.0.1:6379");
        try (Client c = Client.authed(app)) {
            RedisCommands<String, String> redis = redisClient.connect().sync();
            // Removes keys left by earlier runs so the key count below starts from zero.
            redis.keys("native:*").forEach(redis::del);
            ByteBuffer ack = c.produce("native-orders", 1, 1, "{\"n\":1}", "{\"n\":2}");
            assertEquals(-1L, ack.getLong());
            assertEquals(2L, ack.getLong());
            // acks=0 gets no reply: the next reply is the list offsets one, counting all three events
            c.produce("native-orders", 1, 0, "{\"n\":3}");
            // Timestamp -1 asks for the latest offset. An answer of 3 shows the acks=0 event was
            // appended even though it got no reply.
            c.send(7, body("native-orders", 1, -1L));
            ByteBuffer offsets = c.reply(8);
            assertEquals(0, offsets.getShort());
            assertEquals(3L, offsets.getLong());

            // Sink delivery is asynchronous, so the test polls Redis for up to 10 s until three
            // keys exist.
            long deadline = System.currentTimeMillis() + 10_000;
            while (redis.keys("native:*").size() < 3 && System.currentTimeMillis() < deadline) Thread.sleep(50);
            // Keys read as prefix + topic:partition:offset, so offset 1 of partition 1 holds the
            // second event, {"n":2}.
            assertEquals("{\"n\":2}", redis.get("native:native-orders:1:1"));
            assertEquals(3, redis.keys("native:*").size());
        } finally {
            redisClient.shutdown();
        }
    }

    @Test
    void fetchesFromAPartitionByOffset() throws Exception {
        try (Client c = Client.authed(app)) {
            // The three events land in partition 2 at offsets 0, 1 and 2.
            c.produce("native-fetch", 2, 1, "a", "b", "c");
            // The fetch asks for partition 2 from offset 1. The trailing 10 exceeds what is left,
            // so only b and c come back.
            c.send(3, body("native-fetch", 2, 1L, 10));
            ByteBuffer r = c.reply(4);
            // The reply starts with the record count, then an i64 of 3, the offset after c. The
            // empty reply below carries the same 3.
            assertEquals(2, r.getInt());
            assertEquals(3L, r.getLong());
            // Each record is [offset i64][timestamp i64][key length i32, -1 for none][payload
            // length i32][payload].
            for (String expected : List.of("b", "c")) {
                long offset = r.getLong();
                r.getLong(); // timestamp
                assertEquals(-1, r.getInt()); // no key
                byte[] payload = new byte[r.getInt()];
                r.get(payload);
                assertEquals(expected, new String(payload, StandardCharsets.UTF_8));
                assertEquals(expected.equals("b") ? 1L : 2L, offset);
            }
            // past the end the raw read is empty and the fallback answers
            c.send(3, body("native-fetch", 2, 3L, 10));
            ByteBuffer empty = c.reply(4);
            assertEquals(0, empty.getInt());
            assertEquals(3L, empty.getLong());
        }
    }

    @Test
    void listsEarliestAndLatestOffsets() throws Exception {
        try (Client c = Client.authed(app)) {
            c.produce("native-list", 0, 1, "x", "y");
            // -2 gives the earliest offset (0) and -1 the latest (2, after y). A topic that was
            // never produced to answers 0 with status 0 rather than an error.
            assertEquals(0L, c.listOffsets("native-list", -2L));
            assertEquals(2L, c.listOffsets("native-list", -1L));
            assertEquals(0L, c.listOffsets("native-no-such-topic", -1L));
        }
    }

    @Test
    void commitsAndFetchesAGroupOffset() throws Exception {
        try (Client c = Client.authed(app)) {
            // Commits offset 7 for partition 3 of native-t in group native-g1.
            c.send(9, body("native-g1", "native-t", 3, 7L));
            assertEquals(0, c.reply(10).getShort());
            c.send(11, body("native-g1", "native-t", 3));
            ByteBuffer r = c.reply(12);
            assertEquals(0, r.getShort());
            assertEquals(7L, r.getLong());
            // Partition 0 was never committed, so the fetch returns -1 as the offset.
            c.send(11, body("native-g1", "native-t", 0));
            ByteBuffer none = c.reply(12);
            none.getShort();
            assertEquals(-1L, none.getLong());
        }
    }

    @Test
    void joinsSyncsHeartbeatsAndLeavesAGroup() throws Exception {
        try (Client c = Client.authed(app)) {
            c.produce("native-group", 0, 1, "x"); // the engine now knows the topic's 4 partitions
            // Join: group, an empty member id, client id, an i32 of 10_000 and the subscribed
            // topics. The server returns a member id that starts with the client id plus a dash.
            c.send(13, body("native-g2", "", "client-1", 10_000, List.of("native-group")));
            ByteBuffer join = c.reply(14);
            assertEquals(0, join.getShort());
            // The join reply is [status][generation i32][member id][leader id].
            int generation = join.getInt();
            String member = str(join);
            assertEquals(1, generation);
            assertTrue(member.startsWith("client-1-"));
            assertEquals(member, str(join)); // the only member leads

            // The sole member gets all 4 partitions, each as topic string plus partition int. The
            // order is not fixed, so the list is sorted before the comparison.
            c.send(15, body("native-g2", generation, member));
            ByteBuffer sync = c.reply(16);
            assertEquals(0, sync.getShort());
            assertEquals(4, sync.getInt());
            List<Integer> partitions = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                assertEquals("native-group", str(sync));
                partitions.add(sync.getInt());
            }
            assertEquals(List.of(0, 1, 2, 3), partitions.stream().sorted().toList());

            // A heartbeat (17) succeeds while the client is a member. After the leave (19), the
            // same heartbeat gets status 25.
            c.send(17, body("native-g2", generation, member));
            assertEquals(0, c.reply(18).getShort());
            c.send(19, body("native-g2", member));
            assertEquals(0, c.reply(20).getShort());
            c.send(17, body("native-g2", generation, member));
            assertEquals(25, c.reply(18).getShort()); // unknown member after leaving
        }
    }

    @Test
    void readsTheMetadata() throws Exception {
        try (Client c = Client.authed(app)) {
            // Metadata is [epoch i64][slot range count i32][node count i32], then host and port
            // for each node.
            c.send(23, body());
            ByteBuffer r = c.reply(24);
            assertEquals(0L, r.getLong()); // epoch
            assertEquals(0, r.getInt()); // no slot ranges: single node
            assertEquals(1, r.getInt());
            assertEquals("127.0.0.1", str(r));
            // This is the port the operating system assigned when the server bound port 0.
            assertEquals(app.nativeServer().port(), r.getInt());

            // A request pipelined with an acks=0 produce in one write still gets its reply.
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            // Client.frame builds bytes without sending them, so both frames go out in a single
            // write. The second is an acks=0 produce, so the metadata reply is the only one due.
            both.write(Client.frame(23, body()));
            both.write(Client.frame(1, body("native-pipe", -1, (byte) 0, 1, 1, body(System.currentTimeMillis(), 0, 0, 1), new byte[] {'x'})));
            c.out.write(both.toByteArray());
            assertEquals(0L, c.reply(24).getLong());
        }
    }

    @Test
    void servesOverTlsFromTheConfiguredKeystore(@TempDir Path tlsDir) throws Exception {
        String keystore = tlsDir.resolve("native.p12").toString();
        // keytool comes from the running JDK's java.home, so the test does not depend on PATH. It
        // writes an EC key pair with a self-signed certificate into a PKCS12 keystore.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "native", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "native-pass").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // This second program has TLS settings but no auth token, and it is closed at the end of
        // the try.
        try (StreamFlowConnect tlsApp = start(tlsDir, Map.of("native.tls.keystore", keystore,
                "native.tls.keystore.password", "native-pass"))) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The server's own keystore serves as the client's trust material, because its
            // self-signed certificate is the one the server presents.
            tmf.init(KeyStore.getInstance(new File(keystore), "native-pass".toCharArray()));
            SSLContext ssl = SSLContext.getInstance("TLS");
            // With null key managers the client presents no certificate; a null SecureRandom
            // selects the default source.
            ssl.init(null, tmf.getTrustManagers(), null);
            // The Client constructor takes any Socket, so the SSL socket carries the same framing
            // unchanged.
            try (Client c = new Client(ssl.getSocketFactory().createSocket("127.0.0.1", tlsApp.nativeServer().port()))) {
                c.send(23, body()); // no token configured: no auth frame needed
                assertEquals(0L, c.reply(24).getLong());
            }
        }
    }

    // ── the rules ──

    /** Bad magic, bad version, a frame too short for its header, an oversized frame: the connection is dropped. */
    @ParameterizedTest
    @ValueSource(strings = {"magic", "version", "short", "oversized"})
    void dropsTheConnectionOnABadFrameHeader(String fault) throws Exception {
        // The frame is built by hand: a 4-byte length prefix, 6 header bytes and a fetch body.
        // Only the fault named by the parameter is wrong.
        try (Client c = Client.authed(app)) {
            byte[] fetch = body("native-fetch", 0, 0L, 10);
            ByteBuffer frame = ByteBuffer.allocate(4 + 6 + fetch.length);
            // "short" declares 5, fewer than the 6 header bytes. "oversized" declares 268,435,457,
            // one byte above 256 MiB. Every other case declares the true 6 + body length.
            frame.putInt(switch (fault) {
                case "short" -> 5;
                case "oversized" -> 256 * 1024 * 1024 + 1;
                default -> 6 + fetch.length;
            });
            // "magic" sends a value other than MAGIC, and "version" sends 2 instead of 1.
            frame.putInt(fault.equals("magic") ? 0x53464432 : MAGIC).put((byte) (fault.equals("version") ? 2 : 1));
            frame.put((byte) 3).put(fetch);
            c.out.write(frame.array());
            c.out.flush();
            // In each case the server closes without replying; for the oversized length it closes
            // without waiting for the declared bytes.
            assertTrue(c.closedByServer());
        }
    }

    @Test
    void theFirstFrameMustBeAMatchingAuthRequest() throws Exception {
        try (Client c = Client.open(app)) {
            // A first frame that is not an auth request is refused like a wrong token: auth-reply
            // opcode 22, status 58, then the connection is closed.
            c.send(3, body(TOKEN)); // the token in a frame that is not an auth request
            assertEquals(58, c.reply(22).getShort());
            assertTrue(c.closedByServer());
        }
    }

    @Test
    void answersFaultyRequestsWithAnErrorFrameAndKeepsServing() throws Exception {
        try (Client c = Client.authed(app)) {
            // 0x63 is not an opcode the server handles. The reply is an error frame with status 1
            // and a message naming the opcode in hex, and the connection stays open.
            c.send(0x63, body());
            ByteBuffer err = c.reply(0x7F);
            assertEquals(1, err.getShort());
            assertEquals("unsupported opcode 0x63", str(err));
            // beyond the pooled batch, declared sizes are checked against the frame
            c.send(1, body("native-big", -1, (byte) 1, 20_000, 0));
            ByteBuffer tooBig = c.reply(0x7F);
            assertEquals(1, tooBig.getShort());
            assertEquals("produce header exceeds frame size", str(tooBig));
            assertEquals(0L, c.listOffsets("native-big", -1L));
        }
    }

    // ── test client ──

    /** A request body: String as u16-length UTF-8, Integer i32, Long i64, Byte i8, List of strings as [n:i32][str]*. */
    static byte[] body(Object... fields) throws IOException {
        // Writes big-endian through DataOutputStream. A byte[] is written raw with no length
        // prefix, so callers can pre-encode nested parts such as event headers. List elements are
        // encoded recursively, so each string keeps its u16 prefix. Any other type throws.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object f : fields) {
            switch (f) {
                case String s -> { byte[] b = s.getBytes(StandardCharsets.UTF_8); out.writeShort(b.length); out.write(b); }
                case Integer i -> out.writeInt(i);
                case Long l -> out.writeLong(l);
                case Byte b -> out.writeByte(b);
                case byte[] b -> out.write(b);
                case List<?> l -> { out.writeInt(l.size()); for (Object s : l) out.write(body(s)); }
                default -> throw new IllegalArgumentException(f.toString());
            }
        }
        return bytes.toByteArray();
    }

    static String str(ByteBuffer buf) {
        // Masking with 0xFFFF reads the length as unsigned, so lengths from 32768 to 65535 do not
        // turn negative.
        byte[] b = new byte[buf.getShort() & 0xFFFF];
        buf.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Wraps one socket. send and reply work strictly in turn, one request then its reply, except
     * where a test writes to out directly.
     */
    static final class Client implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            // A 5 s read timeout makes a missing reply fail the test instead of hanging.
            // closedByServer also relies on it to tell a silent open connection from a closed one.
            socket.setSoTimeout(5_000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        static Client open(StreamFlowConnect app) throws IOException {
            return new Client(new Socket("127.0.0.1", app.nativeServer().port()));
        }

        /**
         * When a token is configured, the auth request must be the first frame on every
         * connection.
         */
        static Client authed(StreamFlowConnect app) throws IOException {
            Client c = open(app);
            c.send(21, body(TOKEN));
            assertEquals(0, c.reply(22).getShort());
            return c;
        }

        void send(int opcode, byte[] body) throws IOException {
            out.write(frame(opcode, body));
            out.flush();
        }

        /**
         * The header takes 10 bytes: 4 for the length, 4 for MAGIC, 1 for version and 1 for
         * opcode. The length field is 6 + body because it excludes itself, so an empty body gives
         * a 10-byte array whose length field is 6.
         */
        static byte[] frame(int opcode, byte[] body) {
            return ByteBuffer.allocate(10 + body.length).putInt(6 + body.length).putInt(MAGIC).put((byte) 1)
                    .put((byte) opcode).put(body).array();
        }

        /** The next reply's body, after checking its header. */
        ByteBuffer reply(int opcode) throws IOException {
            // Reads the length, then exactly that many bytes. The buffer is left positioned at the
            // body after the header checks.
            ByteBuffer frame = ByteBuffer.wrap(in.readNBytes(in.readInt()));
            assertEquals(MAGIC, frame.getInt());
            assertEquals(1, frame.get());
            // The opcode byte is masked to read it as unsigned before it is compared.
            assertEquals(opcode, frame.get() & 0xFF);
            return frame;
        }

        /** Produces the payloads to one partition: header, then [ts][keyHash][partition][len] each, then the payloads. */
        ByteBuffer produce(String topic, int partition, int acks, String... payloads) throws IOException {
            // Event headers and payloads are collected apart because the produce body puts all
            // headers before all payloads.
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (String p : payloads) {
                byte[] b = p.getBytes(StandardCharsets.UTF_8);
                // Each event header is [timestamp i64][key hash i32 = 0][partition i32][payload
                // length i32].
                events.write(body(System.currentTimeMillis(), 0, partition, b.length));
                data.write(b);
            }
            // The produce body is topic, an i32 of -1, acks byte, event count, total payload
            // bytes, headers, then payloads. For example, two 7-byte payloads give a count of 2
            // and a size of 14.
            send(1, body(topic, -1, (byte) acks, payloads.length, data.size(), events.toByteArray(), data.toByteArray()));
            // With acks 0 no reply is read, so the next reply() call belongs to the next request.
            return acks == 0 ? null : reply(2);
        }

        long listOffsets(String topic, long timestamp) throws IOException {
            // Always queries partition 0 and expects status 0.
            send(7, body(topic, 0, timestamp));
            ByteBuffer r = reply(8);
            assertEquals(0, r.getShort());
            return r.getLong();
        }

        /**
         * End of stream, or any IOException other than a timeout, counts as closed. A read that
         * times out after 5 s means the connection is still open.
         */
        boolean closedByServer() {
            try {
                return in.read() == -1;
            } catch (IOException e) {
                return !(e instanceof java.net.SocketTimeoutException);
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
