/*
 * Tests the Elasticsearch sink two ways. End to end, a StreamFlowConnect app's sink talks HTTP to
 * a local server the test starts. In isolation, an ElasticsearchSinkConnector is built with a
 * factory that returns a FakeAdapter, which answers bulk calls from queued replies and keeps each
 * NDJSON body it gets. BulkResponseParser is also tested on its own for how it sorts item errors.
 * The helpers at the bottom start the app, read documents over HTTP, poll a condition for up to 10
 * seconds, and build records and all-success bulk replies.
 */
package com.cydato.connect.elasticsearch;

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

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElasticsearchSinkConnectorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void recordsFromAnEngineTopicAreIndexedAndARejectedDocumentReachesTheDlqTopic(@TempDir Path dir) throws Exception {
        // The expected Basic header is built from the same username and password as the yaml, and
        // the server is set up with it as a required header.
        String basic = "Basic " + Base64.getEncoder().encodeToString("elastic:s3cret".getBytes(StandardCharsets.UTF_8));
        try (HttpStandIn es = new HttpStandIn(0).requireHeader("Authorization", basic).start();
             StreamFlowConnect app = start(dir, """
                     connectorId: elasticsearch-sink
                     topic: es-orders
                     elasticsearch.url: %s/es
                     elasticsearch.index: "{topic}-{date}"
                     elasticsearch.id.field: order.id
                     elasticsearch.auth.mode: basic
                     elasticsearch.username: elastic
                     elasticsearch.password: s3cret
                     elasticsearch.dlq.enabled: true
                     """.formatted(es.url()))) {
            List<StreamEvent> dlq = new CopyOnWriteArrayList<>();
            // Subscribing to the __dlq topic for this connector id before publishing, so no
            // dead-lettered event is missed.
            app.bus().subscribe("__dlq.elasticsearch-sink", dlq::add);
            // o1 is sent twice so the second write replaces the first, and the JSON array is not
            // an object, so the server rejects it.
            for (String doc : List.of("{\"order\":{\"id\":\"o1\"},\"qty\":1}", "{\"order\":{\"id\":\"o2\"},\"qty\":5}",
                    "{\"order\":{\"id\":\"o1\"},\"qty\":2}", "[\"not\",\"an\",\"object\"]")) {
                app.bus().publish(StreamEvent.builder().topic("es-orders").key("k").payload(doc.getBytes(StandardCharsets.UTF_8)).build());
            }
            String index = "es-orders-" + LocalDate.now(ZoneOffset.UTC);
            // Waits until both outcomes are visible: a DLQ event exists and o1 has reached version
            // 2.
            await(() -> !dlq.isEmpty() && get(es, basic, "/es/" + index + "/_doc/o1").path("_version").asInt() == 2);

            JsonNode o1 = get(es, basic, "/es/" + index + "/_doc/o1");
            // qty is 2 because the later o1 document wins.
            assertEquals(2, o1.path("_source").path("qty").asInt());
            // Only o1 and o2 are indexed; the rejected array adds nothing.
            assertEquals(2, get(es, basic, "/es/" + index + "/_count").path("count").asInt());
            // The DLQ error header names the index, the HTTP status and the error type.
            String error = dlq.get(0).getHeaders().get("dlq.error.message");
            assertTrue(error.contains("index=" + index) && error.contains("status=400")
                    && error.contains("document_parsing_exception"), error);
            // The DLQ event carries the original payload bytes unchanged.
            assertEquals("[\"not\",\"an\",\"object\"]", new String(dlq.get(0).payloadDirect(), StandardCharsets.UTF_8));
            // Bulk bodies are sent with the NDJSON content type.
            assertTrue(es.requests("POST", "/es/_bulk").get(0).header("Content-Type").startsWith("application/x-ndjson"));
        }
    }

    @Test
    void bulkResponseParserSeparatesTransientFromTerminalItems() throws Exception {
        BulkResponseParser.ParsedBulkResponse parsed = BulkResponseParser.parse("""
                {"errors":true,"items":[
                 {"index":{"_id":"a","status":201,"result":"created"}},
                 {"index":{"_id":"b","status":400,"error":{"type":"mapper_parsing_exception","reason":"bad field"}}},
                 {"index":{"_id":"c","status":429,"error":{"type":"es_rejected_execution_exception","reason":"queue full"}}},
                 {"index":{"_id":"d","status":200,"result":"updated"}},
                 {"index":{"_id":"e","status":503,"error":{"type":"unavailable_shards_exception","reason":"no shard"}}}]}
                """.getBytes(StandardCharsets.UTF_8));

        // Only failed items are listed, each by its zero-based position in items (1, 2 and 4). The
        // flag is true for the 400 item and false for 429 and 503, which make hasTransientErrors
        // true.
        assertEquals(List.of(
                new BulkResponseParser.ItemError(1, 400, "mapper_parsing_exception", "bad field", true),
                new BulkResponseParser.ItemError(2, 429, "es_rejected_execution_exception", "queue full", false),
                new BulkResponseParser.ItemError(4, 503, "unavailable_shards_exception", "no shard", false)),
                parsed.itemErrors());
        assertTrue(parsed.hasTransientErrors());
        // A lone 409 counts as an error but not as a transient one.
        BulkResponseParser.ParsedBulkResponse terminalOnly = BulkResponseParser.parse(
                "{\"errors\":true,\"items\":[{\"index\":{\"status\":409,\"error\":{\"type\":\"version_conflict\"}}}]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(terminalOnly.hasErrors());
        assertFalse(terminalOnly.hasTransientErrors());
        // With errors false and a 201 item there is nothing to report.
        assertFalse(BulkResponseParser.parse("{\"errors\":false,\"items\":[{\"index\":{\"status\":201}}]}"
                .getBytes(StandardCharsets.UTF_8)).hasErrors());
    }

    /**
     * "none" stands for null. No id field sends no _id, and $key uses the record key. $offset
     * joins topic, partition and offset, so the record built below (partition 3, offset 42) gives
     * orders-3-42. A dotted path reads a nested JSON field, and a missing path sends no _id.
     */
    @ParameterizedTest
    @CsvSource(nullValues = "none", value = {
            "none,        none",
            "$key,        key-7",
            "$offset,     orders-3-42",
            "user.id,     u-9",
            "user.absent, none"})
    void documentIdFollowsTheIdField(String idField, String expectedId) throws Exception {
        FakeAdapter fake = new FakeAdapter();
        ElasticsearchSinkConnector sink = connector(fake, idField == null ? Map.of() : Map.of("elasticsearch.id.field", idField));
        fake.replies.add(ok(1));
        sink.put(List.of(record("{\"user\":{\"id\":\"u-9\"}}")));

        // The first NDJSON line of the bulk body is the action line holding the metadata.
        JsonNode action = MAPPER.readTree(fake.sent.get(0).split("\n")[0]).path("index");
        assertEquals(expectedId, action.has("_id") ? action.get("_id").asText() : null);
    }

    @Test
    void indexTemplateSubstitutesTopicAndUtcDate() throws Exception {
        FakeAdapter fake = new FakeAdapter();
        // {topic} becomes the record topic and {date} the current UTC date.
        ElasticsearchSinkConnector sink = connector(fake, Map.of("elasticsearch.index", "logs-{topic}-{date}"));
        fake.replies.add(ok(1));
        sink.put(List.of(record("{}")));

        assertEquals("logs-orders-" + LocalDate.now(ZoneOffset.UTC),
                MAPPER.readTree(fake.sent.get(0).split("\n")[0]).path("index").path("_index").asText());
    }

    @Test
    void transientItemsAreResentAloneUntilRetriesRunOutAndTerminalOnesCountAsFailedWithoutDlq() throws Exception {
        FakeAdapter fake = new FakeAdapter();
        // Two retries, and ids taken from the key, so resent lines can be picked out by their _id.
        ElasticsearchSinkConnector sink = connector(fake, Map.of("max.retries", 2, "elasticsearch.id.field", "$key"));
        List<String> dlq = new ArrayList<>();
        sink.setDeadLetterQueue((rec, index, status, type, reason) -> dlq.add(rec.key()));
        // First reply: a succeeds, b fails terminally with 400, c fails transiently with 429.
        fake.replies.add(new ElasticsearchClientAdapter.BulkResponse(200, """
                {"errors":true,"items":[{"index":{"status":201}},
                 {"index":{"status":400,"error":{"type":"mapper_parsing_exception","reason":"bad"}}},
                 {"index":{"status":429,"error":{"type":"es_rejected_execution_exception","reason":"busy"}}}]}
                """.getBytes(StandardCharsets.UTF_8), Map.of()));
        // The next two replies keep c rejected until the retries run out.
        String busy = "{\"errors\":true,\"items\":[{\"index\":{\"status\":429,\"error\":{\"type\":\"es_rejected_execution_exception\"}}}]}";
        fake.replies.add(new ElasticsearchClientAdapter.BulkResponse(200, busy.getBytes(StandardCharsets.UTF_8), Map.of()));
        fake.replies.add(new ElasticsearchClientAdapter.BulkResponse(200, busy.getBytes(StandardCharsets.UTF_8), Map.of()));

        List<SinkRecord> batch = List.of(record("a", "{}"), record("b", "{}"), record("c", "{}"));
        // With the transient item still failing after the last retry, put throws.
        assertThrows(ElasticsearchSinkConnector.ElasticsearchSinkException.class, () -> sink.put(batch));

        // Three bulk calls: the first send plus two retries, matching max.retries 2.
        assertEquals(3, fake.sent.size());
        // A retry body holds only c, as one action line and one source line.
        assertTrue(fake.sent.get(1).contains("\"_id\":\"c\"") && fake.sent.get(1).split("\n").length == 2, fake.sent.get(1));
        assertEquals(List.of(), dlq);
        // a counts as sent, while b and c count as failed.
        assertEquals(1, sink.totalRecordsSent());
        assertEquals(2, sink.totalRecordsFailed());
    }

    // ---- helpers ----

    private static StreamFlowConnect start(Path dir, String yaml) throws Exception {
        return StreamFlowConnectTest.start(dir, yaml);
    }

    /**
     * Opens a new HttpClient per call, sends a GET with the given Authorization header and parses
     * the body as JSON.
     */
    private static JsonNode get(HttpStandIn es, String auth, String path) throws Exception {
        try (HttpClient http = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(es.url() + path))
                    .header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString());
            return MAPPER.readTree(resp.body());
        }
    }

    /**
     * Checks every 50 ms until the condition holds or 10 s pass. The final call asserts, so a
     * timeout fails with a message.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(condition.call(), "condition not met within 10 s");
    }

    private static ElasticsearchSinkConnector connector(FakeAdapter fake, Map<String, Object> extra) {
        // The URL only completes the config, because the factory ignores it and returns the fake.
        // Backoff of 1 to 2 ms keeps retries fast.
        Map<String, Object> props = new HashMap<>(Map.of("elasticsearch.url", "http://127.0.0.1:1",
                "retry.backoff.ms", 1, "retry.backoff.max.ms", 2));
        props.putAll(extra);
        // initialize must come before start.
        ElasticsearchSinkConnector sink = new ElasticsearchSinkConnector(cfg -> fake);
        sink.initialize(new ConnectorConfig("elasticsearch-sink", props));
        sink.start();
        return sink;
    }

    private static SinkRecord record(String value) {
        // Partition 3, offset 42 and key key-7 feed the $offset and $key cases of the id test.
        return new SinkRecord("orders", 3, "key-7", value.getBytes(StandardCharsets.UTF_8), Map.of(), 42, 0);
    }

    private static SinkRecord record(String key, String value) {
        return new SinkRecord("orders", 0, key, value.getBytes(StandardCharsets.UTF_8), Map.of(), 0, 0);
    }

    private static ElasticsearchClientAdapter.BulkResponse ok(int items) {
        // Builds an items array of n successes by repeating an item with a trailing comma and then
        // stripping the last comma; ok(2), for example, gives two 201 items.
        return new ElasticsearchClientAdapter.BulkResponse(200, ("{\"errors\":false,\"items\":["
                + "{\"index\":{\"status\":201}},".repeat(items).replaceAll(",$", "") + "]}").getBytes(StandardCharsets.UTF_8), Map.of());
    }

    /** Answers bulk calls from a queue of replies and keeps every NDJSON body it was sent. */
    private static final class FakeAdapter implements ElasticsearchClientAdapter {
        /**
         * Replies are taken in order, and Deque.remove throws if a bulk call arrives with none
         * queued.
         */
        final Deque<BulkResponse> replies = new ArrayDeque<>();
        final List<String> sent = new ArrayList<>();

        @Override
        public BulkResponse bulk(byte[] ndjson) {
            sent.add(new String(ndjson, StandardCharsets.UTF_8));
            return replies.remove();
        }

        @Override
        public void close() {
        }
    }
}
