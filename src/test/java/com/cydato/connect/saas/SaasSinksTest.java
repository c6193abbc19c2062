package com.cydato.connect.saas;

import com.cydato.connect.StreamFlowConnect;
import com.cydato.stubs.HttpStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static com.cydato.connect.VendorHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SaasSinksTest {


    static Stream<Arguments> vendors() {
        return Stream.of(
                Arguments.of("airtable-sink", "airtable.token: at\nairtable.base: appX\nairtable.table: My Table\nairtable.url: %s",
                        "/v0/appX/My Table", "Authorization: Bearer at", List.of("{\"records\":[{\"fields\":" + VALUE + "}]}")),
                Arguments.of("clickup-sink", "clickup.token: pk_1\nclickup.list: 901\nclickup.name.field: plan\nclickup.url: %s/",
                        "/api/v2/list/901/task", "Authorization: pk_1", List.of("{\"name\":\"pro\",\"description\":\"{\\\"plan\\\"")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("vendors")
    void recordOnTheTopicReachesTheVendor(String id, String keys, String path, String credential, List<String> body,
                                          @TempDir Path dir) throws Exception {
        assertOneRecordReachesVendor(dir, id, "saas-" + id, keys, path, credential, body);
    }

    @Test
    void batchSizeKeepsEachAirtableCallWithinItsTenRecordLimit(@TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir, "connectorId: airtable-sink\nbatch.size: 10\nairtable.token: at\n"
                     + "airtable.base: b\nairtable.table: t\nairtable.url: " + vendor.url() + "\n")) {
            deliver(app, "airtable-sink", Collections.nCopies(25, "k"), IntStream.range(0, 25).mapToObj(i -> "{\"n\":" + i + "}").toList());
            awaitDelivered(app, "airtable-sink", 25);
            assertEquals(List.of(10, 10, 5), vendor.requests("POST", "/v0/b/t").stream()
                    .map(r -> r.bodyText().split("\"fields\"").length - 1).toList());
        }
    }
}
