/*
 * Checks that each CRM sink connector, started through VendorHarness with its own yaml keys,
 * delivers a record published on its topic to an HTTP server the test runs. Each case checks the
 * request path, the credential and fragments of the body. The parameterized cases cover token and
 * key based vendors. The Salesforce case is separate: it first obtains an OAuth token and then
 * posts a composite call, with the token cached across records.
 */
package com.cydato.connect.crm;

import com.cydato.connect.StreamFlowConnect;
import com.cydato.stubs.HttpStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static com.cydato.connect.VendorHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrmSinksTest {


    /**
     * Each row gives the connector id, its yaml keys with %s for the server URL, the expected
     * path, the credential as a header line or query fragment, and expected body fragments.
     * Pipedrive's token "p t" must appear form-encoded as p+t. Zendesk takes its subject from the
     * plan field and embeds the whole value as escaped text in the comment body.
     */
    static Stream<Arguments> vendors() {
        return Stream.of(
                Arguments.of("hubspot-sink", "hubspot.token: ht\nhubspot.object: deals\nhubspot.url: %s/", "/crm/v3/objects/deals/batch/create",
                        "Authorization: Bearer ht", List.of("{\"inputs\":[{\"properties\":" + VALUE + "}]}")),
                Arguments.of("zendesk-sink", "zendesk.url: %s\nzendesk.email: a@b.c\nzendesk.token: zt\nzendesk.subject.field: plan",
                        "/api/v2/tickets/create_many.json", "Authorization: " + basic("a@b.c/token:zt"),
                        List.of("\"subject\":\"pro\"", "\"comment\":{\"body\":\"{\\\"plan\\\":\\\"pro\\\"")),
                Arguments.of("intercom-sink", "intercom.token: it\nintercom.url: %s", "/events", "Authorization: Bearer it",
                        List.of("\"event_name\":\"pulse_event\"", "\"created_at\":1700000000,", "\"user_id\":\"u1\"", "\"metadata\":" + VALUE)),
                Arguments.of("pipedrive-sink", "pipedrive.token: p t\npipedrive.url: %s\npipedrive.object: deals", "/v1/deals",
                        "?api_token=p+t", List.of(VALUE)),
                Arguments.of("freshdesk-sink", "freshdesk.url: %s\nfreshdesk.api.key: fk", "/api/v2/tickets", "Authorization: " + basic("fk:X"),
                        List.of("\"subject\":\"Pulse event\"", "\"email\":\"noreply@pulse.local\"", "\"priority\":1,\"status\":2")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("vendors")
    void recordOnTheTopicReachesTheVendor(String id, String keys, String path, String credential, List<String> body,
                                          @TempDir Path dir) throws Exception {
        // Each vendor reads its own topic, named "crm-" plus the connector id.
        assertOneRecordReachesVendor(dir, id, "crm-" + id, keys, path, credential, body);
    }

    @Test
    void salesforceGetsItsTokenThenPostsTheCompositeCallToTheReturnedInstance(@TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).oauthClient("cid", "sec").requireHeader("Authorization", null).start();
             StreamFlowConnect app = start(dir, "salesforce-sink", "crm-sf", """
                     salesforce.login.url: %s/
                     salesforce.client.id: cid
                     salesforce.client.secret: sec
                     salesforce.username: ann
                     salesforce.password: pw
                     salesforce.object: Contact
                     """, vendor.url())) {
            publish(app, "crm-sf", "u1", VALUE, TS);
            publish(app, "crm-sf", "u2", "plain text", TS);
            awaitDelivered(app, "salesforce-sink", 2);
            HttpStandIn.Request token = vendor.requests("POST", "/services/oauth2/token").get(0);
            assertEquals("password", token.formParams().get("grant_type"));
            assertEquals("ann", token.formParams().get("username"));
            // Two records but one token request: the token obtained for the first call is reused
            // for the second.
            assertEquals(1, vendor.requests("POST", "/services/oauth2/token").size(), "token cached");
            List<HttpStandIn.Request> calls = vendor.requests("POST", "/services/data/v60.0/composite/sobjects");
            // The bearer token is the one the server issued for the password grant.
            assertTrue(calls.get(0).header("Authorization").startsWith("Bearer at-password-"));
            // The bodies are concatenated because the two records may go out in one call or in
            // two.
            String all = calls.stream().map(HttpStandIn.Request::bodyText).reduce("", String::concat);
            // JSON objects are sent with an attributes entry naming the configured object type
            // added after their own fields.
            assertTrue(all.contains("{\"plan\":\"pro\",\"seats\":3,\"attributes\":{\"type\":\"Contact\"}}"), all);
            assertTrue(all.contains("{\"value\":\"plain text\",\"attributes\":{\"type\":\"Contact\"}}"), all);
        }
    }
}
