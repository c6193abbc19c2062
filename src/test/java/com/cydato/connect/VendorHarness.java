package com.cydato.connect;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.stubs.HttpStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Shared steps of the vendor sink tests: start the program, feed a topic, wait for delivery, check a request. */
public final class VendorHarness {

    /** The record timestamp the tests publish with: 2023-11-14T22:13:20.123Z. */
    public static final long TS = 1_700_000_000_123L;

    /** The record value the vendor tests publish. */
    public static final String VALUE = "{\"plan\":\"pro\",\"seats\":3}";

    private VendorHarness() {}

    /** Starts the program on one connector YAML: "connectorId: id", "topic: topic", then {@code keys} with %s = url. */
    public static StreamFlowConnect start(Path dir, String id, String topic, String keys, String url) throws Exception {
        return start(dir, "connectorId: " + id + "\ntopic: " + topic + "\n" + keys.formatted(url, url));
    }

    public static StreamFlowConnect start(Path dir, String... yamls) throws Exception {
        return StreamFlowConnectTest.start(dir, yamls);
    }

    /** Starts the sink on {@code topic} against a fresh stand-in, publishes one record and checks the request it sent. */
    public static void assertOneRecordReachesVendor(Path dir, String id, String topic, String keys, String path,
                                                    String credential, List<String> body) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir, id, topic, keys, vendor.url())) {
            publish(app, topic, "u1", VALUE, TS);
            awaitDelivered(app, id, 1);
            assertRequest(vendor, path, credential, body);
        }
    }

    public static void publish(StreamFlowConnect app, String topic, String key, String value, long ts) {
        app.bus().publish(StreamEvent.builder().topic(topic).key(key)
                .payload(value.getBytes(StandardCharsets.UTF_8)).timestampEpochMillis(ts).build()).join();
    }

    /** Hands {@code values.length} records keyed {@code keys[i]} to the sink task in one batch. */
    public static void deliver(StreamFlowConnect app, String id, List<String> keys, List<String> values) {
        app.runtime().deliverToSink(id, IntStream.range(0, values.size()).mapToObj(i -> new SinkRecord("direct", 0,
                keys.get(i), values.get(i).getBytes(StandardCharsets.UTF_8), Map.of(), i, TS + i)).toList());
    }

    /** Waits until the connector has delivered {@code n} records, each accepted by the vendor. */
    public static void awaitDelivered(StreamFlowConnect app, String id, long n) {
        await(() -> app.runtime().getMetricsSnapshot(id).map(s -> s.recordsConsumed() >= n).orElse(false),
                id + " delivered " + n + " record(s); task " + app.runtime().taskState(id).orElse(null));
        assertEquals(0, app.runtime().getMetricsSnapshot(id).orElseThrow().errors(), id + " errors");
    }

    public static void await(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Checks the one request the vendor got on {@code path}: {@code credential} is "Header: value" or
     * "?text" that the query must hold (or null), and the body must hold every snippet.
     */
    public static HttpStandIn.Request assertRequest(HttpStandIn vendor, String path, String credential, List<String> body) {
        List<HttpStandIn.Request> got = vendor.requests("POST", path);
        assertEquals(1, got.size(), "requests on " + path);
        HttpStandIn.Request req = got.get(0);
        if (credential != null && credential.startsWith("?")) {
            assertTrue(req.query().contains(credential.substring(1)), req.query());
        } else if (credential != null) {
            int colon = credential.indexOf(": ");
            assertEquals(credential.substring(colon + 2), req.header(credential.substring(0, colon)));
        }
        body.forEach(s -> assertTrue(req.bodyText().contains(s), s + " not in " + req.bodyText()));
        return req;
    }

    public static String basic(String userColonPassword) {
        return "Basic " + Base64.getEncoder().encodeToString(userColonPassword.getBytes(StandardCharsets.UTF_8));
    }
}
