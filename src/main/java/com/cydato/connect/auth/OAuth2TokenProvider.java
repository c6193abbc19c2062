package com.cydato.connect.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.http.HttpClientAdapter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Small OAuth2 token client with in-process caching and refresh.
 *
 * <p>Fetches a token from {@code tokenUrl} using a POST form built from the given
 * form fields. Caches the token and its expiry so subsequent bearer lookups don't
 * hit the auth server every time. Re-fetches on the first request after the
 * token has expired (minus a small skew).</p>
 *
 * <p>A {@code refresh_token} form field seeds the refresh token; refresh tokens
 * returned by the token endpoint replace it.</p>
 */
public final class OAuth2TokenProvider {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Milliseconds subtracted from the expiry so the token is refreshed just before the deadline. */
    private static final long EXPIRY_SKEW_MS = 30_000;

    private final String tokenUrl;
    private final Map<String, String> formFields;
    private final long requestTimeoutMs;

    private final Object lock = new Object();
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile long expiresAtMs;
    private volatile Map<String, Object> lastResponse = Map.of();

    public OAuth2TokenProvider(String tokenUrl, Map<String, String> formFields, long requestTimeoutMs) {
        this.tokenUrl = Objects.requireNonNull(tokenUrl, "tokenUrl");
        // Copied so that later changes to the caller's map do not alter the requests sent.
        this.formFields = new LinkedHashMap<>(Objects.requireNonNull(formFields, "formFields"));
        // Timeouts below one second are raised to it; 200 becomes 1000 ms.
        this.requestTimeoutMs = Math.max(1_000, requestTimeoutMs);
        if (formFields.containsKey("refresh_token")) {
            this.refreshToken = formFields.get("refresh_token");
        }
    }

    /** Returns a non-null Bearer token, fetching/refreshing as needed. */
    public String bearer(HttpClientAdapter client) {
        long now = System.currentTimeMillis();
        // Fast path without the lock: the fields are volatile, so a token published by another
        // thread is seen here. With expires_in 3600, a token is reused until 3570 s after it was
        // fetched.
        if (accessToken != null && now < expiresAtMs - EXPIRY_SKEW_MS) {
            return accessToken;
        }
        synchronized (lock) {
            // Re-check inside the lock — another thread may have already refreshed.
            now = System.currentTimeMillis();
            if (accessToken != null && now < expiresAtMs - EXPIRY_SKEW_MS) {
                return accessToken;
            }
            // fetch throws on any failure, so the return below only runs once a non-blank token
            // has been stored.
            fetch(client);
            return accessToken;
        }
    }

    /** Returns a field of the most recent token-endpoint JSON response as a string, or null if absent. */
    public String responseField(String name) {
        Object v = lastResponse.get(name);
        return v == null ? null : String.valueOf(v);
    }

    private void fetch(HttpClientAdapter client) {
        // Works on a copy so formFields keeps its seeded refresh_token while each request sends
        // the newest one.
        Map<String, String> form = new LinkedHashMap<>(formFields);
        // For the refresh_token grant, send the most recent refresh token.
        if (refreshToken != null && "refresh_token".equals(form.get("grant_type"))) {
            form.put("refresh_token", refreshToken);
        }
        byte[] body = urlEncode(form).getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = Map.of(
            "Content-Type", "application/x-www-form-urlencoded",
            "Accept", "application/json");
        try {
            HttpClientAdapter.HttpClientResponse resp = client.send(new HttpClientAdapter.HttpClientRequest(
                tokenUrl, "POST", headers, body, requestTimeoutMs));
            int sc = resp.statusCode();
            if (sc < 200 || sc >= 300) {
                throw new IllegalStateException("OAuth2 token request failed: HTTP " + sc
                    + " from " + tokenUrl);
            }
            parse(resp.body());
        } catch (HttpClientAdapter.HttpClientException e) {
            throw new IllegalStateException("OAuth2 token request transport error to " + tokenUrl, e);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted during OAuth2 token request", e);
        }
    }

    private void parse(byte[] responseBody) {
        try {
            JsonNode node = MAPPER.readTree(responseBody);
            JsonNode at = node.get("access_token");
            // A missing or blank access_token throws before any cached field changes, so the
            // previous token stays in place.
            if (at == null || at.asText().isBlank()) {
                throw new IllegalStateException("OAuth2 token response had no access_token");
            }
            this.accessToken = at.asText();
            JsonNode rt = node.get("refresh_token");
            if (rt != null && !rt.asText().isBlank()) {
                this.refreshToken = rt.asText();
            }
            // A missing or non-numeric expires_in falls back to 3600 seconds.
            long expiresInSec = node.has("expires_in") ? node.get("expires_in").asLong(3600) : 3600L;
            this.expiresAtMs = System.currentTimeMillis() + (expiresInSec * 1000L);
            this.lastResponse = MAPPER.convertValue(node, Map.class);
        } catch (IllegalStateException e) {
            // Rethrown as is so the message above is not wrapped by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("failed to parse OAuth2 token response", e);
        }
    }

    private static String urlEncode(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // A null value drops the whole pair, key included.
            if (e.getValue() == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
              .append('=')
              .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
