/*
 * Exercises HttpMultiStepSinkConnector, where each record drives a chain of HTTP steps against an
 * HttpStandIn server. Responses are captured into variables that later steps use in their URL and
 * body templates. The first test runs the connector inside the program started from YAML and
 * covers captures, per-step retries, base64 bodies and resuming after a failed step. The second
 * builds the connector directly to check how templates resolve, and that an unresolved variable
 * aborts the put before any request is sent.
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
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpMultiStepSinkConnectorTest {

    @Test
    void runsTheStepsPerRecordWithCapturesRetriesAndResumesFromTheCheckpoint(@TempDir Path dir) throws Exception {
        try (HttpStandIn api = new HttpStandIn(0).requireHeader("Authorization", "Bearer ms").start();
             StreamFlowConnect app = HttpTestSupport.start(dir, """
                     connectorId: http-multistep-sink
                     topic: ms-in
                     http.multistep.auth.type: bearer
                     http.multistep.auth.token: ms
                     http.multistep.max.retries: 1
                     http.multistep.retry.backoff.ms: 20
                     http.multistep.idempotency.key: "order-${orderId}"
                     http.multistep.steps:
                       - name: publish
                         url: "%1$s/resources"
                         body: '{"title":"${title}"}'
                         capture: {uploadUrl: "body:uploadUrl", location: "header:LOCATION", created: status}
                         expectStatus: 201
                       - name: upload
                         method: put
                         url: "${uploadUrl}?fail=1&status=429"
                         bodyFromField: data
                         bodyEncoding: base64
                       - name: article
                         url: "%1$s/resources?fail=2"
                         body: '{"resource":"${location}","status":${created}}'
                         capture: {publicUrl: publicUrl}
                     """.formatted(api.url()))) {
            // The publish step captures uploadUrl from the response body, the Location header
            // (looked up as LOCATION) and the status code. The upload step PUTs the record's data
            // field to the captured URL. The article step posts the captured location and status.
            await(() -> app.runtime().taskState("http-multistep-sink").equals(Optional.of(ConnectorTask.State.RUNNING)));
            app.bus().publish(StreamEvent.builder().topic("ms-in").payload(
                    "{\"orderId\":7,\"title\":\"hi\",\"data\":\"AAEC/w==\"}".getBytes(StandardCharsets.UTF_8)).build());
            // article: one attempt and one retry fail (503), the runtime's second put resumes at it
            await(() -> api.requests("POST", "/resources").size() == 4);

            List<HttpStandIn.Request> posts = api.requests("POST", "/resources");
            assertEquals("{\"title\":\"hi\"}", posts.get(0).bodyText());
            List<HttpStandIn.Request> puts = api.requests("PUT", "/resources/");
            // Two PUTs: the first upload is answered 429 and retried once, as max.retries is 1.
            // The resumed put does not upload again, because its checkpoint is already past that
            // step.
            assertEquals(2, puts.size(), "429 retried once");
            // The successful PUT carries the bytes the base64 field decodes to, not the base64
            // text itself.
            assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, puts.get(1).body());
            String location = api.url() + "/resources/r1";
            // The captured uploadUrl points at /resources/r1. The query string comes from the
            // step's URL template, not from the capture.
            assertEquals("/resources/r1", puts.get(0).path());
            // All three article POSTs carry the same body. ${created} is substituted as the bare
            // number 201 because the template leaves it unquoted.
            assertTrue(posts.subList(1, 4).stream().allMatch(r -> "fail=2".equals(r.query())
                    && r.bodyText().equals("{\"resource\":\"" + location + "\",\"status\":201}")));
        }
    }

    @Test
    void templatesResolveDotPathsLiterallyAndAnUnresolvedVariableSendsNothing() throws Exception {
        try (HttpStandIn api = new HttpStandIn(0).start()) {
            // Used without the runtime: after initialize, put is called directly and sends its
            // requests synchronously.
            HttpMultiStepSinkConnector sink = new HttpMultiStepSinkConnector();
            // ${item.tags.1} walks the payload JSON by dot path, and a numeric part indexes an
            // array. Spaces inside ${ } are tolerated. _key and _topic come from the record, not
            // the payload.
            sink.initialize(new ConnectorConfig("http-multistep-sink", Map.of(HttpMultiStepSinkConnector.STEPS, List.of(
                    Map.of("url", api.url() + "/echo/${item.tags.1}", "body", "v=${ item.tags.0 }|${_key}|${_topic}")))));
            sink.put(List.of(record("{\"item\":{\"tags\":[\"a$1\",\"b\"]}}")));
            HttpStandIn.Request sent = api.requests().get(0);
            assertEquals("/echo/b", sent.path());
            // The value a$1 is inserted literally, so a $ in a substituted value is not read as a
            // replacement-group reference.
            assertEquals("v=a$1|k|t", sent.bodyText());

            // With no item.tags in the payload, the variable cannot be resolved, so put throws.
            // The request count staying at 1 shows that nothing was sent.
            assertThrows(IllegalStateException.class, () -> sink.put(List.of(record("{\"item\":{}}"))));
            assertEquals(1, api.requests().size());
            sink.close();
        }
    }

    /**
     * Topic t and key k match the _topic and _key expected in the body above. The remaining fields
     * are fixed.
     */
    static SinkRecord record(String json) {
        return new SinkRecord("t", 0, "k", json.getBytes(StandardCharsets.UTF_8), Map.of(), 0, 0);
    }
}
