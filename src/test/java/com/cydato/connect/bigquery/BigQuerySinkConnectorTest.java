package com.cydato.connect.bigquery;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.stubs.HttpStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BigQuerySinkConnectorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void recordsFromAnEngineTopicAreStreamedIntoTheTableWithAServiceAccountToken(@TempDir Path dir) throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        try (HttpStandIn google = new HttpStandIn(0).start()) {
            google.bigQuery.trust(key.getPublic());
            Path credentials = dir.resolve("sa.json");
            Files.writeString(credentials, MAPPER.createObjectNode().put("type", "service_account")
                    .put("client_email", "sink@proj.iam.gserviceaccount.com")
                    .put("private_key", "-----BEGIN PRIVATE KEY-----\n"
                            + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n")
                    .put("token_uri", google.url() + "/bigquery/token").toString());
            try (StreamFlowConnect app = start(dir, """
                    connectorId: bigquery-sink
                    topic: bq-events
                    bigquery.project: proj
                    bigquery.dataset: ds
                    bigquery.table: events
                    bigquery.credentials.path: %s
                    bigquery.api.base: %s
                    bigquery.insert.id.field: id
                    retry.backoff.ms: 10
                    """.formatted(credentials, google.url()))) {
                publish(app, "{\"id\":\"e1\",\"n\":1}", "{\"id\":\"e1\",\"n\":1}", "42", "{\"id\":\"e2\",\"n\":2}");
                await(() -> google.bigQuery.rows("proj:ds.events").size() == 2);
                assertEquals(1, google.requests("POST", "/bigquery/token").size());

                google.bigQuery.revokeTokens();
                publish(app, "{\"id\":\"e3\",\"n\":3}");
                await(() -> google.bigQuery.rows("proj:ds.events").size() == 3);
            }
            assertEquals(List.of(1, 2, 3), google.bigQuery.rows("proj:ds.events").stream().map(r -> r.path("n").asInt()).toList());
            assertEquals(2, google.requests("POST", "/bigquery/token").size());
            assertTrue(google.requests("POST", "/bigquery/v2/").stream()
                    .anyMatch(r -> r.path().equals("/bigquery/v2/projects/proj/datasets/ds/tables/events/insertAll")
                            && r.bodyText().contains("\"json\":42")));
        }
    }

    @Test
    void aBatchOverTheByteCapIsHalvedUntilEachRequestFits() {
        FakeAdapter fake = new FakeAdapter();
        BigQuerySinkConnector sink = connector(fake, Map.of("bigquery.max.bytes.per.insert", 250));
        List<SinkRecord> records = new ArrayList<>();
        for (int i = 0; i < 5; i++) records.add(record(i, "{\"pad\":\"" + "x".repeat(40) + "\"}"));
        for (int i = 0; i < 5; i++) fake.replies.add(new BigQueryClientAdapter.InsertResponse(200, "{}".getBytes(), Map.of()));

        sink.put(records);

        assertTrue(fake.sent.size() > 1 && fake.sent.stream().allMatch(b -> b.length() <= 250), fake.sent.toString());
        List<String> ids = fake.sent.stream().flatMap(b -> readRows(b).stream()).map(r -> r.path("insertId").asText()).toList();
        assertEquals(List.of("t-0-0", "t-0-1", "t-0-2", "t-0-3", "t-0-4"), ids);
        assertEquals(5, sink.totalRecordsSent());
        assertThrows(BigQuerySinkConnector.BigQuerySinkException.class,
                () -> sink.put(List.of(record(9, "{\"pad\":\"" + "x".repeat(300) + "\"}"))));
    }

    @ParameterizedTest
    @CsvSource({
            "401, 2, 1, 0",  // token refused: retried with a new token
            "503, 2, 1, 0",  // transient: retried
            "429, 2, 1, 0",
            "400, 1, 0, 1",  // terminal: not retried
            "403, 1, 0, 1"})
    void failedStatusesAreRetriedOnlyWhenTransientOrAnAuthFailure(int status, int calls, long sent, long failed) {
        FakeAdapter fake = new FakeAdapter();
        BigQuerySinkConnector sink = connector(fake, Map.of());
        fake.replies.add(new BigQueryClientAdapter.InsertResponse(status, "{}".getBytes(), Map.of()));
        fake.replies.add(new BigQueryClientAdapter.InsertResponse(200, "{}".getBytes(), Map.of()));

        try {
            sink.put(List.of(record(0, "{}")));
        } catch (BigQuerySinkConnector.BigQuerySinkException expected) {
            // a terminal status fails the batch
        }

        assertEquals(calls, fake.sent.size());
        assertEquals(sent, sink.totalRecordsSent());
        assertEquals(failed, sink.totalRecordsFailed());
    }

    // ---- helpers ----

    private static StreamFlowConnect start(Path dir, String yaml) throws Exception {
        return StreamFlowConnectTest.start(dir, yaml);
    }

    private static void publish(StreamFlowConnect app, String... values) {
        for (String v : values) {
            app.bus().publish(StreamEvent.builder().topic("bq-events").payload(v.getBytes(StandardCharsets.UTF_8)).build());
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(condition.call(), "condition not met within 10 s");
    }

    private static List<JsonNode> readRows(String body) {
        try {
            List<JsonNode> rows = new ArrayList<>();
            MAPPER.readTree(body).path("rows").forEach(rows::add);
            return rows;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static BigQuerySinkConnector connector(FakeAdapter fake, Map<String, Object> extra) {
        Map<String, Object> props = new HashMap<>(Map.of("bigquery.project", "p", "bigquery.dataset", "d",
                "bigquery.table", "t", "retry.backoff.ms", 1,
                "bigquery.credentials.json", "{\"client_email\":\"a@b\",\"private_key\":\"unused\"}"));
        props.putAll(extra);
        BigQuerySinkConnector sink = new BigQuerySinkConnector(cfg -> fake);
        sink.initialize(new ConnectorConfig("bigquery-sink", props));
        sink.start();
        return sink;
    }

    private static SinkRecord record(long offset, String value) {
        return new SinkRecord("t", 0, null, value.getBytes(StandardCharsets.UTF_8), Map.of(), offset, 0);
    }

    /** Answers insertAll calls from a queue of replies and keeps every body it was sent. */
    private static final class FakeAdapter implements BigQueryClientAdapter {
        final Deque<InsertResponse> replies = new ArrayDeque<>();
        final List<String> sent = new ArrayList<>();

        @Override
        public InsertResponse insertAll(byte[] payload) {
            sent.add(new String(payload, StandardCharsets.UTF_8));
            return replies.remove();
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void close() {
        }
    }
}
