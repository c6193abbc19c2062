package com.cydato.connect.auth;

import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.http.JdkHttpClientAdapter;
import com.cydato.stubs.HttpStandIn;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The client-credentials grant and token caching run from the program's start in HttpSourceConnectorTest. */
class OAuth2TokenProviderTest {

    static Map<String, String> form(String... kv) {
        Map<String, String> form = new LinkedHashMap<>(Map.of("client_id", "cid", "client_secret", "cs"));
        for (int i = 0; i < kv.length; i += 2) form.put(kv[i], kv[i + 1]);
        return form;
    }

    @Test
    void passwordGrantThenRefreshGrantSendingTheNewestRefreshTokenOnExpiry() throws Exception {
        // a 1 s lifetime is inside the provider's expiry skew, so every bearer() call refreshes
        try (HttpStandIn api = new HttpStandIn(0).oauthClient("cid", "cs").tokenTtlSeconds(1).start();
             HttpClientAdapter client = new JdkHttpClientAdapter(HttpClient.newHttpClient(), 5_000)) {
            String url = api.url() + "/oauth/token";
            OAuth2TokenProvider password = new OAuth2TokenProvider(url,
                    form("grant_type", "password", "username", "ann", "password", "pw"), 5_000);
            String first = password.bearer(client);
            assertNotEquals(first, password.bearer(client));
            assertEquals(api.url(), password.responseField("instance_url"));

            OAuth2TokenProvider refresh = new OAuth2TokenProvider(url,
                    form("grant_type", "refresh_token", "refresh_token", password.responseField("refresh_token")), 5_000);
            refresh.bearer(client);
            refresh.bearer(client); // the stand-in accepts each refresh token once
            List<String> sent = api.requests("POST", "/oauth/token").stream()
                    .map(r -> r.formParams().get("refresh_token")).skip(2).toList();
            assertEquals(List.of("rt-2", "rt-3"), sent);

            OAuth2TokenProvider wrongClient = new OAuth2TokenProvider(url,
                    Map.of("grant_type", "client_credentials", "client_id", "cid", "client_secret", "no"), 5_000);
            assertThrows(IllegalStateException.class, () -> wrongClient.bearer(client));
        }
    }
}
