/*
 * Runs one parameterized case per observability sink, handing
 * VendorHarness.assertOneRecordReachesVendor the connector id, its config keys, the path the
 * vendor receives on, a credential header and the expected body fragments. The %s in each config
 * is filled in by the harness. Each case publishes on its own topic, "obs-" plus the id.
 */
package com.cydato.connect.observability;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static com.cydato.connect.VendorHarness.*;

class ObservabilitySinksTest {


    /**
     * Each case follows one layout: the %s holds the base URL, the path is where the request is
     * expected to land, and the credential is written as "Header: value". In honeycomb-sink the
     * dataset ends up in the path. The loki-sink body is given only as a leading fragment.
     */
    static Stream<Arguments> vendors() {
        return Stream.of(
                Arguments.of("datadog-logs-sink", "datadog.logs.api.key: dk\ndatadog.logs.url: %s/api/v2/logs\ndatadog.logs.source: app\n"
                        + "datadog.logs.service: svc\ndatadog.logs.tags: env:test", "/api/v2/logs", "DD-API-KEY: dk",
                        List.of("[{\"plan\":\"pro\",\"seats\":3,\"ddsource\":\"app\",\"service\":\"svc\",\"ddtags\":\"env:test\"}]")),
                Arguments.of("honeycomb-sink", "honeycomb.api.key: hk\nhoneycomb.dataset: ds\nhoneycomb.url: %s/", "/1/batch/ds",
                        "X-Honeycomb-Team: hk", List.of("[{\"time\":\"2023-11-14T22:13:20.123Z\",\"data\":" + VALUE + "}]")),
                Arguments.of("loki-sink", "loki.url: %s\nloki.tenant: t1\nloki.job: j", "/loki/api/v1/push", "X-Scope-OrgID: t1",
                        List.of("{\"streams\":[{\"stream\":{\"job\":\"j\"},\"values\":[[\"1700000000123000000\",\"{\\\"plan\\\"")),
                Arguments.of("newrelic-sink", "newrelic.url: %s/v1/accounts/42/events\nnewrelic.api.key: nk", "/v1/accounts/42/events",
                        "Api-Key: nk", List.of("[{\"plan\":\"pro\",\"seats\":3,\"eventType\":\"PulseEvent\"}]")),
                Arguments.of("splunk-hec-sink", "splunk.hec.url: %s/services/collector\nsplunk.hec.token: st\nsplunk.index: main",
                        "/services/collector/event", "Authorization: Splunk st", List.of("{\"event\":" + VALUE + ",\"time\":1.700000000123E9,\"index\":\"main\"}\n")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("vendors")
    void recordOnTheTopicReachesTheVendor(String id, String keys, String path, String credential, List<String> body,
                                          @TempDir Path dir) throws Exception {
        assertOneRecordReachesVendor(dir, id, "obs-" + id, keys, path, credential, body);
    }
}
