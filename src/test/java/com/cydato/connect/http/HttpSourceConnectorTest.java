package com.cydato.connect.http;

import com.cydato.common.event.StreamEvent;
import com.cydato.connect.StreamFlowConnect;
import com.cydato.connect.StreamFlowConnectTest;
import com.cydato.stubs.HttpStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.cydato.connect.http.HttpTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpSourceConnectorTest {

    /**
     * One JDK client is shared by all webhook and health requests in this class.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static String basic(String userPass) {
        return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Signs with the same secret as the hmac row's http.auth.hmac.secret, in the sha256=hex form
     * the signature header carries.
     */
    static String hmac(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("hs3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return "sha256=" + HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A null header name sends the POST without any credential, which the missing-credential 401
     * check relies on.
     */
    static HttpResponse<String> post(int port, String header, String value, String body) throws Exception {
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/hook"))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (header != null) rb.header(header, value);
        return HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Each row gives the auth type, extra YAML lines joined by a literal backslash-n, and the
     * header that carries the credential (empty for none). The oauth2 row expects the static
     * http.auth.token t0k to be accepted as the bearer credential.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "none    | ''                                                          | ",
            "bearer  | 'http.auth.token: t0k'                                      | Authorization",
            "basic   | 'http.auth.username: ann\nhttp.auth.password: pw'           | Authorization",
            "api_key | 'http.auth.api.key: k1'                                     | X-API-Key",
            "hmac    | 'http.auth.hmac.secret: hs3cret'                            | X-Signature-256",
            "oauth2  | 'http.auth.token: t0k\nhttp.auth.oauth.token.url: http://127.0.0.1:1/token\nhttp.auth.oauth.client.id: c\nhttp.auth.oauth.client.secret: s' | Authorization"})
    void webhookTurnsAnAuthenticatedPostIntoARecordAndRefusesAWrongCredential(
            String auth, String extra, String header, @TempDir Path dir) throws Exception {
        // The webhook server's bound port is not reported back, so a free port is chosen first and
        // written into the YAML.
        int port = HttpTestSupport.freePort();
        String topic = "hook-" + auth;
        String body = "{\"event\":\"" + auth + "\"}";
        // The credential each type should accept. For none it is null, which post sends as no
        // header at all.
        String good = switch (auth) {
            case "bearer", "oauth2" -> "Bearer t0k";
            case "basic" -> basic("ann:pw");
            case "api_key" -> "k1";
            case "hmac" -> hmac(body);
            default -> null;
        };
        // A near miss for each type: another token, password or key, or an HMAC over the body plus
        // a space. In each case only the credential differs from the accepted request.
        String bad = switch (auth) {
            case "bearer", "oauth2" -> "Bearer other";
            case "basic" -> basic("ann:nope");
            case "api_key" -> "k2";
            case "hmac" -> hmac(body + " ");
            default -> null;
        };
        // The CSV rows hold backslash-n as two characters. Replacing it puts each extra property
        // on its own YAML line.
        try (StreamFlowConnect app = HttpTestSupport.start(dir, """
                connectorId: http-source
                http.source.port: %d
                http.source.path: /hook
                http.topic: %s
                http.auth.type: %s
                %s
                """.formatted(port, topic, auth, extra.replace("\\n", "\n")))) {
            List<StreamEvent> events = new CopyOnWriteArrayList<>();
            app.bus().subscribe(topic, events::add);
            // Polls /health until the body reports UP. Connection errors while the server is still
            // starting count as not ready.
            await(() -> {
                try {
                    return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/health")).build(),
                            HttpResponse.BodyHandlers.ofString()).body().contains("\"UP\"");
                } catch (Exception notYet) {
                    return false;
                }
            });
            // The none type has no header to get wrong, so only the accepted POST is checked.
            if (header != null) {
                assertEquals(401, post(port, header, bad, body).statusCode());
                assertEquals(401, post(port, null, null, body).statusCode());
            }
            assertEquals(200, post(port, header, good, body).statusCode());
            await(() -> !events.isEmpty());
            // Exactly one event means the two refused POSTs produced no record.
            assertEquals(1, events.size());
            assertEquals(body, new String(events.get(0).payloadDirect(), StandardCharsets.UTF_8));
        }
    }

    static List<String> bodies(List<StreamEvent> events) {
        return events.stream().map(e -> new String(e.payloadDirect(), StandardCharsets.UTF_8)).toList();
    }

    @Test
    void pollModeSendsAnOAuth2ClientCredentialsTokenFetchedOnceAfterAFailedTokenRequest(@TempDir Path dir) throws Exception {
        // total=1 yields a one-item page. The token URL carries fail=1, so the connector must ask
        // for a token again on a later poll.
        try (HttpStandIn api = new HttpStandIn(0).requireHeader("Authorization", null).oauthClient("cid", "cs").start();
             StreamFlowConnect app = HttpTestSupport.start(dir, """
                     connectorId: http-source
                     http.source.mode: poll
                     http.source.url: %1$s/items?total=1
                     http.source.poll.interval.ms: 50
                     http.topic: poll-oauth
                     http.auth.type: oauth2
                     http.auth.oauth.token.url: %1$s/oauth/token?fail=1
                     http.auth.oauth.client.id: cid
                     http.auth.oauth.client.secret: cs
                     http.auth.oauth.scope: read
                     """.formatted(api.url()))) {
            List<StreamEvent> events = StreamFlowConnectTest.follow(app, "poll-oauth");
            // Three events show that polling continued after the failed token request.
            await(() -> events.size() >= 3);
            assertTrue(bodies(events).stream().allMatch(b -> b.equals("{\"items\":[{\"id\":1}],\"next_cursor\":null}")));
            // The first token request is answered 503; the next poll gets the token, then keeps it.
            List<HttpStandIn.Request> tokenRequests = api.requests("POST", "/oauth/token");
            // This count is taken after at least three polls, so a connector fetching a token on
            // every poll would exceed two.
            assertEquals(2, tokenRequests.size());
            // The second, successful request uses the client-credentials grant form parameters and
            // passes the configured scope.
            assertEquals("client_credentials", tokenRequests.get(1).formParams().get("grant_type"));
            assertEquals("read", tokenRequests.get(1).formParams().get("scope"));
        }
    }

    @Test
    void pollModeFollowsTheLinkHeaderToEveryPage(@TempDir Path dir) throws Exception {
        // total=5&limit=2 gives pages of 2, 2 and 1 items. A one-minute interval is longer than
        // await's ten seconds, so the first three events come from the pages of a single poll.
        try (HttpStandIn api = new HttpStandIn(0).start();
             StreamFlowConnect app = HttpTestSupport.start(dir, """
                     connectorId: http-source
                     http.source.mode: poll
                     http.source.url: %s/items?total=5&limit=2
                     http.source.pagination: link-header
                     http.source.poll.interval.ms: 60000
                     http.topic: poll-link
                     """.formatted(api.url()))) {
            List<StreamEvent> events = StreamFlowConnectTest.follow(app, "poll-link");
            await(() -> events.size() >= 3);
            // Each page is published as its own event, with the body unchanged and in page order.
            assertEquals(List.of("{\"items\":[{\"id\":1},{\"id\":2}],\"next_cursor\":\"c2\"}",
                    "{\"items\":[{\"id\":3},{\"id\":4}],\"next_cursor\":\"c4\"}",
                    "{\"items\":[{\"id\":5}],\"next_cursor\":null}"), bodies(events).subList(0, 3));
        }
    }

    @Test
    void pollModeSendsTheCursorFoundAtTheJsonPointer(@TempDir Path dir) throws Exception {
        // The next page is found by reading /next_cursor from each response body and sending it as
        // the cursor query parameter.
        try (HttpStandIn api = new HttpStandIn(0).start();
             StreamFlowConnect app = HttpTestSupport.start(dir, """
                     connectorId: http-source
                     http.source.mode: poll
                     http.source.url: %s/items?total=5&limit=2
                     http.source.pagination: cursor
                     http.source.cursor.param: cursor
                     http.source.cursor.json.pointer: /next_cursor
                     http.source.poll.interval.ms: 50
                     http.topic: poll-cursor
                     """.formatted(api.url()))) {
            List<StreamEvent> events = StreamFlowConnectTest.follow(app, "poll-cursor");
            await(() -> events.size() >= 3);
            assertEquals("{\"items\":[{\"id\":5}],\"next_cursor\":null}", bodies(events).get(2));
            // The first request carries no cursor. The next two append c2 and c4, the values read
            // from the preceding pages' bodies.
            assertEquals(List.of("total=5&limit=2", "total=5&limit=2&cursor=c2", "total=5&limit=2&cursor=c4"),
                    api.requests("GET", "/items").stream().limit(3).map(HttpStandIn.Request::query).toList());
        }
    }
}
