package com.cydato.connect.s3;

import com.adobe.testing.s3mock.S3MockApplication;
import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** S3 sink and source against S3Mock (com.adobe.testing:s3mock), started here on ephemeral ports. */
class S3ConnectorTest {

    static S3MockApplication server;
    static S3Client s3;
    static String endpoint;

    @BeforeAll
    static void startServer(@TempDir Path root) {
        server = S3MockApplication.start(new HashMap<>(Map.of(
                S3MockApplication.PROP_HTTP_PORT, 0,
                S3MockApplication.PROP_HTTPS_PORT, 0,
                "com.adobe.testing.s3mock.store.root", root.toString(),
                "com.adobe.testing.s3mock.store.initial-buckets", "sink,source,round-gzip,round-zstd")));
        endpoint = "http://127.0.0.1:" + server.getHttpPort();
        s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("k", "s"))).build();
    }

    @AfterAll
    static void stopServer() {
        s3.close();
        server.stop();
    }

    static String s3Yaml(String connectorId, String bucket, String extra) {
        return """
                connectorId: %s
                s3.region: us-east-1
                s3.bucket: %s
                s3.endpoint.override: %s
                s3.path.style.access: "true"
                s3.credentials.provider: static
                s3.access.key.id: k
                s3.secret.access.key: s
                s3.max.retries: 0
                """.formatted(connectorId, bucket, endpoint) + extra;
    }

    static StreamFlowConnect start(Path dir, String... yamls) throws Exception {
        return StreamFlowConnectTest.start(dir, yamls);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    static List<S3Object> objects(String bucket) {
        return s3.listObjectsV2Paginator(b -> b.bucket(bucket)).contents().stream().toList();
    }

    static byte[] gunzip(byte[] gz) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            return in.readAllBytes();
        }
    }

    @Test
    void sinkWritesEngineRecordsAsCompressedObjectsWithMetadataAndMultipartAboveThreshold(@TempDir Path dir) throws Exception {
        try (StreamFlowConnect app = start(dir, s3Yaml("s3-sink", "sink", """
                topic: s3-orders
                s3.key.prefix: out
                s3.key.format: "{topic}/p{partition}-{offset}.json.gz"
                s3.compression: gzip
                s3.multipart.threshold.bytes: 2000
                """))) {
            byte[] big = new byte[20_000];
            new java.util.Random(7).nextBytes(big);
            app.bus().publish(StreamEvent.builder().topic("s3-orders").key("o-1")
                    .payload("{\"id\":1}".getBytes(StandardCharsets.UTF_8)).timestampEpochMillis(1_700_000_000_000L).build());
            app.bus().publish(StreamEvent.builder().topic("s3-orders").key("o-2").payload(big).build());
            await(() -> objects("sink").size() == 2);

            Map<byte[], HeadObjectResponse> byBody = new HashMap<>();
            for (S3Object o : objects("sink")) {
                assertTrue(o.key().matches("out/s3-orders/p\\d-0\\.json\\.gz"), o.key());
                byBody.put(gunzip(s3.getObjectAsBytes(b -> b.bucket("sink").key(o.key())).asByteArray()),
                        s3.headObject(b -> b.bucket("sink").key(o.key())));
            }
            HeadObjectResponse small = byBody.entrySet().stream()
                    .filter(e -> new String(e.getKey(), StandardCharsets.UTF_8).equals("{\"id\":1}"))
                    .findFirst().orElseThrow().getValue();
            assertEquals("s3-orders", small.metadata().get("source-topic"));
            assertEquals("o-1", small.metadata().get("source-key"));
            assertEquals("1700000000000", small.metadata().get("source-timestamp"));
            assertTrue(!small.eTag().contains("-"), "a small object is a single PUT");
            HeadObjectResponse large = byBody.entrySet().stream().filter(e -> e.getKey().length == big.length)
                    .peek(e -> assertArrayEquals(big, e.getKey())).findFirst().orElseThrow().getValue();
            assertTrue(large.eTag().contains("-1"), "above the threshold the object is a multipart upload: " + large.eTag());
        }
    }

    @Test
    void sourceReadsEveryListedPageIntoTheEngineAndMovesItsCursorPastThem(@TempDir Path dir) throws Exception {
        for (int i = 0; i < 5; i++) {
            String key = "in/obj-" + i + ".json";
            s3.putObject(b -> b.bucket("source").key(key), RequestBody.fromString("{\"n\":" + i + "}"));
        }
        s3.putObject(b -> b.bucket("source").key("in/skip.txt"), RequestBody.fromString("not json"));
        try (StreamFlowConnect app = start(dir, s3Yaml("s3-source", "source", """
                s3.key.prefix: in/
                s3.list.page.size: 2
                s3.suffix.filter: .json
                s3.poll.interval.ms: 100
                """))) {
            List<StreamEvent> events = StreamFlowConnectTest.follow(app, "source");
            Supplier<List<String>> seen = () -> events.stream()
                    .map(e -> e.getKey() + "=" + new String(e.payloadDirect(), StandardCharsets.UTF_8)).toList();
            await(() -> seen.get().size() >= 5);
            for (int i = 0; i < 5; i++) assertTrue(seen.get().contains("in/obj-" + i + ".json={\"n\":" + i + "}"), seen.get().toString());

            s3.putObject(b -> b.bucket("source").key("in/obj-5.json"), RequestBody.fromString("{\"n\":5}"));
            await(() -> seen.get().size() >= 6);
            assertEquals("in/obj-5.json={\"n\":5}", seen.get().get(5), "objects behind the cursor are not read again: " + seen.get());
        }
    }

    @Test
    void keyFormatFillsTheRecordTokensAndJoinsThePrefixWithOneSlash() {
        SinkRecord r = new SinkRecord("or\u0001ders", 2, "k", new byte[0], Map.of(), 41L, 1_700_000_000_123L);
        assertEquals("or_ders/2023/11/14/22/13/20/2-41-1700000000123",
                S3SinkConnector.resolveKey("{topic}/{yyyy}/{MM}/{dd}/{HH}/{mm}/{ss}/{partition}-{offset}-{epochMs}", "", r));
        assertEquals("logs/2-41", S3SinkConnector.resolveKey("{partition}-{offset}", "logs", r));
        assertEquals("logs/2-41", S3SinkConnector.resolveKey("/{partition}-{offset}", "logs/", r));
        assertEquals("logs/2-41", S3SinkConnector.resolveKey("/{partition}-{offset}", "logs", r));
        assertTrue(S3SinkConnector.resolveKey("{uuid}", "", r).matches("[0-9a-f-]{36}"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"gzip", "zstd"})
    void objectsCompressedByTheSinkAreDecodedByTheSource(String codec) throws Exception {
        String bucket = "round-" + codec;
        Map<String, Object> props = new HashMap<>(Map.of(
                "s3.region", "us-east-1", "s3.bucket", bucket, "s3.endpoint.override", endpoint,
                "s3.path.style.access", "true", "s3.credentials.provider", "static",
                "s3.access.key.id", "k", "s3.secret.access.key", "s", "s3.compression", codec,
                "s3.key.format", "{topic}/{offset}.bin"));
        byte[] value = "a value that repeats, a value that repeats, a value that repeats".repeat(50).getBytes(StandardCharsets.UTF_8);
        S3SinkConnector sink = new S3SinkConnector();
        sink.initialize(new ConnectorConfig("s3-sink", props));
        sink.start();
        sink.put(List.of(new SinkRecord("t", 0, "k", value, Map.of(), 3L, 1L)));
        sink.flush(Map.of());
        sink.stop();
        byte[] stored = s3.getObjectAsBytes(b -> b.bucket(bucket).key("t/3.bin")).asByteArray();
        assertTrue(stored.length < value.length, codec + " compresses the body");
        if (codec.equals("zstd")) {   // a streamed frame carries no content size
            java.io.ByteArrayOutputStream streamed = new java.io.ByteArrayOutputStream();
            try (var z = new com.github.luben.zstd.ZstdOutputStream(streamed)) {
                z.write(value);
            }
            s3.putObject(b -> b.bucket(bucket).key("t/4.bin"), RequestBody.fromBytes(streamed.toByteArray()));
        }

        S3SourceConnector source = new S3SourceConnector();
        source.initialize(new ConnectorConfig("s3-source", props));
        source.start();
        List<SourceRecord> read = new ArrayList<>(source.poll(Duration.ofMillis(100)));
        source.stop();
        assertEquals(codec.equals("zstd") ? 2 : 1, read.size());
        for (SourceRecord r : read) assertArrayEquals(value, r.value());
        assertEquals(codec, read.get(0).headers().get("s3.compression"));
    }
}
