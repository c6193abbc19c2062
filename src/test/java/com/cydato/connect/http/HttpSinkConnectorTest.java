/*
 * Tests HttpSinkConnector in two ways. Inside the running program, it forwards each record as a
 * request using the configured method, headers and content type, and repeats an attempt that fails
 * with a server error. Used directly, it waits for Retry-After before retrying a 429 and fails at
 * once on a 400. extractJsonString is checked as a JSON Pointer lookup that returns text, or null
 * when nothing usable is found.
 */
package com.cydato.connect.http;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.runtime.ConnectorTask;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.stubs.HttpStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.cydato.connect.http.HttpTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpSinkConnectorTest {

    @Test
    void forwardsEngineRecordsWithTheConfiguredMethodAndHeadersRetryingA5xx(@TempDir Path dir) throws Exception {
        try (HttpStandIn api = new HttpStandIn(0).requireHeader("Authorization", "Bearer s1").start();
             StreamFlowConnect app = HttpTestSupport.start(dir, """
                     connectorId: http-sink
                     topic: sink-in
                     http.sink.target.url: %s/ingest?fail=1
                     http.sink.method: PUT
                     http.sink.header.Authorization: Bearer s1
                     http.sink.header.X-Trace: t-1
                     http.content.type: text/plain
                     http.sink.retries: 2
                     """.formatted(api.url()))) {
            await(() -> app.runtime().taskState("http-sink").equals(Optional.of(ConnectorTask.State.RUNNING)));
            for (String v : List.of("a", "b")) {
                app.bus().publish(StreamEvent.builder().topic("sink-in").key(v).payload(v.getBytes(StandardCharsets.UTF_8)).build());
            }
            // Three requests are expected: record a fails once and is resent, then b succeeds on
            // its first attempt. The list check relies on a and b being published in that order.
            await(() -> api.requests("PUT", "/ingest").size() >= 3);
            List<HttpStandIn.Request> sent = api.requests("PUT", "/ingest");
            assertEquals(List.of("a", "a", "b"), sent.stream().map(HttpStandIn.Request::bodyText).toList());
            // Every attempt, the retry included, carries the configured X-Trace header and the
            // content type taken from http.content.type.
            assertTrue(sent.stream().allMatch(r -> "t-1".equals(r.header("X-Trace"))
                    && "text/plain".equals(r.header("Content-Type"))));
        }
    }

    /**
     * Builds and starts a sink outside the runtime with one retry allowed. Tests call put on it
     * directly and close it through try-with-resources.
     */
    static HttpSinkConnector sink(String url) {
        HttpSinkConnector sink = new HttpSinkConnector();
        sink.initialize(new ConnectorConfig("http-sink", Map.of("http.sink.target.url", url, "http.sink.retries", "1")));
        sink.start();
        return sink;
    }

    /**
     * A single record with a null key and the body x.
     */
    static List<SinkRecord> one() {
        return List.of(new SinkRecord("t", 0, null, "x".getBytes(StandardCharsets.UTF_8), Map.of(), 0, 0));
    }

    @Test
    void retryWaitsForRetryAfterButAClientErrorIsNotRetried() throws Exception {
        try (HttpStandIn api = new HttpStandIn(0).start();
             HttpSinkConnector slow = sink(api.url() + "/slow?fail=1&status=429&retry_after=1");
             HttpSinkConnector bad = sink(api.url() + "/bad?fail=1&status=400")) {
            // put returns only after the retry completes, so both requests can be inspected right
            // afterwards.
            slow.put(one());
            List<HttpStandIn.Request> sent = api.requests("POST", "/slow");
            assertEquals(2, sent.size());
            // The test expects a one-second Retry-After between the two attempts. The 950 ms
            // threshold instead of 1000 leaves slack for clock granularity.
            assertTrue(sent.get(1).receivedAtMs() - sent.get(0).receivedAtMs() >= 950);

            // A 400 makes put throw IllegalStateException, and only one request reaches /bad even
            // though one retry is allowed.
            assertThrows(IllegalStateException.class, () -> bad.put(one()));
            assertEquals(1, api.requests("POST", "/bad").size());
        }
    }

    @Test
    void extractJsonStringReadsTheTextAtAJsonPointer() {
        // In pointer segments, ~1 stands for / inside a key, as in RFC 6901, and a number indexes
        // an array.
        String json = "{\"meta\":{\"next\":\"c2\",\"n\":7,\"a/b\":\"slash\"},\"list\":[\"x\",{\"y\":true}],\"none\":null}";
        assertEquals("c2", HttpSinkConnector.extractJsonString(json, "/meta/next"));
        // Non-string scalars come back as their JSON text, and an object comes back as compact
        // JSON.
        assertEquals("7", HttpSinkConnector.extractJsonString(json, "/meta/n"));
        assertEquals("slash", HttpSinkConnector.extractJsonString(json, "/meta/a~1b"));
        assertEquals("true", HttpSinkConnector.extractJsonString(json, "/list/1/y"));
        assertEquals("{\"y\":true}", HttpSinkConnector.extractJsonString(json, "/list/1"));
        // Null is returned for a JSON null, a missing member, unparsable input, and a pointer that
        // does not start with /.
        assertNull(HttpSinkConnector.extractJsonString(json, "/none"));
        assertNull(HttpSinkConnector.extractJsonString(json, "/missing"));
        assertNull(HttpSinkConnector.extractJsonString("not json", "/meta"));
        assertNull(HttpSinkConnector.extractJsonString(json, "meta"));
    }
}
