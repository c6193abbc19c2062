package com.cydato.connect.analytics;

import com.cydato.connect.StreamFlowConnect;
import com.cydato.stubs.HttpStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import static com.cydato.connect.VendorHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalyticsSinksTest {


    static Stream<Arguments> vendors() {
        return Stream.of(
                Arguments.of("amplitude-sink", "amplitude.api.key: k1\namplitude.endpoint: %s/2/httpapi", "/2/httpapi", null,
                        List.of("\"api_key\":\"k1\"", "\"event_type\":\"pulse_event\"", "\"user_id\":\"u1\"", "\"time\":" + TS, "\"seats\":3")),
                Arguments.of("segment-sink", "segment.write.key: wk\nsegment.endpoint: %s/v1/batch", "/v1/batch", "Authorization: " + basic("wk:"),
                        List.of("\"type\":\"track\"", "\"userId\":\"u1\"", "\"timestamp\":\"2023-11-14T22:13:20.123Z\"", "\"plan\":\"pro\"")),
                Arguments.of("mixpanel-sink", "mixpanel.token: tok\nmixpanel.endpoint: %s/import", "/import", "Authorization: " + basic("tok:"),
                        List.of("\"event\":\"pulse_event\"", "\"time\":" + TS, "\"distinct_id\":\"u1\"", "\"$insert_id\":\"an-mixpanel-sink-")),
                Arguments.of("posthog-sink", "posthog.api.key: phc\nposthog.endpoint: %s/batch/", "/batch/", null,
                        List.of("\"api_key\":\"phc\"", "\"distinct_id\":\"u1\"", "\"timestamp\":\"2023-11-14T22:13:20.123Z\"")),
                Arguments.of("customerio-sink", "customerio.site.id: site\ncustomerio.api.key: key\ncustomerio.endpoint: %s/api/v2/batch",
                        "/api/v2/batch", "Authorization: " + basic("site:key"),
                        List.of("\"type\":\"event\"", "\"identifiers\":{\"id\":\"u1\"}", "\"timestamp\":1700000000,", "\"attributes\":{\"plan\"")),
                Arguments.of("ga4-sink", "ga4.measurement.id: G-1\nga4.api.secret: s e\nga4.endpoint: %s/mp/collect", "/mp/collect",
                        "?measurement_id=G-1&api_secret=s+e", List.of("\"client_id\":\"u1\"", "\"name\":\"pulse_event\"", "\"params\":{\"plan\"")),
                Arguments.of("heap-sink", "heap.app.id: app9\nheap.endpoint: %s/api/track", "/api/track", null,
                        List.of("\"app_id\":\"app9\"", "\"identity\":\"u1\"", "\"timestamp\":\"2023-11-14T22:13:20.123Z\"")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("vendors")
    void recordOnTheTopicReachesTheVendor(String id, String keys, String path, String credential, List<String> body,
                                          @TempDir Path dir) throws Exception {
        assertOneRecordReachesVendor(dir, id, "an-" + id, keys, path, credential, body);
    }

    @ParameterizedTest(name = "{0} {1}")
    @CsvSource({"segment-sink, 429, segment.write.key: wk; segment.endpoint: %s/v1/batch",
                "heap-sink,    503, heap.app.id: a; heap.endpoint: %s/api/track"})
    void transientStatusIsRetriedAfterTheRetryAfterDelay(String id, int status, String keys, @TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir, id, "retry-" + id, keys.replace("; ", "\n") + "?fail=1&status=" + status + "&retry_after=1", vendor.url())) {
            publish(app, "retry-" + id, "u1", VALUE, TS);
            awaitDelivered(app, id, 1);
            List<HttpStandIn.Request> got = vendor.requests();
            assertEquals(2, got.size());
            assertTrue(got.get(1).receivedAtMs() - got.get(0).receivedAtMs() >= 1000, "waited Retry-After, not the 200 ms back-off");
            assertEquals(got.get(0).bodyText(), got.get(1).bodyText());
        }
    }

    @Test
    void ga4GroupsEventsPerClientWhileHeapSendsOneRequestPerRecord(@TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir,
                     "connectorId: ga4-sink\nga4.measurement.id: G\nga4.api.secret: s\nga4.endpoint: " + vendor.url() + "/mp/collect\n",
                     "connectorId: heap-sink\nheap.app.id: a\nheap.endpoint: " + vendor.url() + "/api/track\n")) {
            List<String> keys = List.of("u1", "u2", "u1", "u1", "u2");
            List<String> values = List.of("{\"n\":0}", "{\"n\":1}", "{\"n\":2}", "{\"n\":3}", "{\"n\":4}");
            deliver(app, "ga4-sink", keys, values);
            deliver(app, "heap-sink", keys, values);
            awaitDelivered(app, "ga4-sink", 5);
            awaitDelivered(app, "heap-sink", 5);
            List<String> ga4 = vendor.requests("POST", "/mp/collect").stream().map(HttpStandIn.Request::bodyText).toList();
            assertEquals(List.of(
                    "{\"client_id\":\"u1\",\"events\":[{\"name\":\"pulse_event\",\"params\":{\"n\":0}},{\"name\":\"pulse_event\",\"params\":{\"n\":2}},{\"name\":\"pulse_event\",\"params\":{\"n\":3}}]}",
                    "{\"client_id\":\"u2\",\"events\":[{\"name\":\"pulse_event\",\"params\":{\"n\":1}},{\"name\":\"pulse_event\",\"params\":{\"n\":4}}]}"), ga4);
            assertEquals(5, vendor.requests("POST", "/api/track").size());
        }
    }

    @Test
    void postHogSourceReadsBackWhatThePostHogSinkPostedAndMovesItsCursorForward(@TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir,
                     "connectorId: posthog-sink\ntopic: ph-in\nposthog.api.key: phc\nposthog.endpoint: " + vendor.url() + "/batch/\n",
                     "connectorId: posthog-source\nposthog.personal.api.key: pk\nposthog.topic: ph-out\nposthog.source.limit: 10\n"
                             + "poll.interval: PT0.05S\nposthog.source.endpoint: " + vendor.url() + "/api/event/\n")) {
            List<String> read = new CopyOnWriteArrayList<>();
            app.bus().subscribe("ph-out", e -> read.add(new String(e.payloadDirect(), StandardCharsets.UTF_8)));
            publish(app, "ph-in", "u1", "{\"step\":1}", TS);
            publish(app, "ph-in", "u2", "{\"step\":2}", TS + 1000);
            await(() -> read.size() >= 2, "two events read back");
            assertTrue(read.get(0).contains("\"step\":1") && read.get(1).contains("\"step\":2"), String.join("\n", read));
            assertEquals("2023-11-14T22:13:21.123000+00:00", cursor(app));

            publish(app, "ph-in", "u1", "{\"step\":3}", TS + 2000);
            await(() -> read.size() >= 3, "third event read back");
            assertEquals("2023-11-14T22:13:22.123000+00:00", cursor(app));
            assertTrue(read.get(2).contains("\"step\":3") && read.get(2).contains("\"distinct_id\":\"u1\""), read.toString());
            assertEquals(3, read.size());
            await(() -> vendor.requests("GET", "/api/event/").getLast().query().contains("after=2023-11-14T22%3A13%3A22.123000%2B00%3A00"),
                    "next poll asks for events after the new cursor");
        }
    }

    @Test
    void postHogSourceFollowsTheNextLinkWhenMoreEventsThanTheLimitArriveBetweenPolls(@TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir, "connectorId: posthog-source\nposthog.personal.api.key: pk\nposthog.topic: ph-many\n"
                     + "posthog.source.limit: 2\npoll.interval: PT0.05S\nposthog.source.endpoint: " + vendor.url() + "/api/event/\n")) {
            List<String> read = new CopyOnWriteArrayList<>();
            app.bus().subscribe("ph-many", e -> read.add(new String(e.payloadDirect(), StandardCharsets.UTF_8)));
            StringBuilder batch = new StringBuilder("{\"api_key\":\"phc\",\"batch\":[");
            for (int i = 1; i <= 5; i++) {
                batch.append(i > 1 ? "," : "").append("{\"event\":\"e").append(i)
                        .append("\",\"properties\":{\"distinct_id\":\"u\"},\"timestamp\":\"2023-11-14T22:13:2").append(i).append("Z\"}");
            }
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(vendor.url() + "/batch/"))
                    .POST(HttpRequest.BodyPublishers.ofString(batch + "]}")).build(), HttpResponse.BodyHandlers.discarding());
            await(() -> read.size() >= 5, "all five events read, oldest first");
            for (int i = 0; i < 5; i++) assertTrue(read.get(i).contains("\"event\":\"e" + (i + 1) + "\""), read.toString());
        }
    }

    private static Object cursor(StreamFlowConnect app) {
        return app.runtime().getOffsetStore().load("posthog-source", Map.of("connector", "posthog-source"))
                .map(o -> o.get("cursor")).orElse(null);
    }
}
