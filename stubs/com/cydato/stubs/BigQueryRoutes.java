/*
 * BigQuery routes of the HTTP stand-in (HttpStandIn): they stand in for Google's OAuth2 token
 * endpoint (the service-account JWT bearer grant) and BigQuery's tabledata.insertAll, which cannot
 * be reached here. Put {stand-in url}/bigquery/token as the credentials' token_uri and the stand-in
 * url as bigquery.api.base. Both routes skip the stand-in's requireHeader(...) check: they do their
 * own.
 *
 *   POST /bigquery/token       form grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer and
 *                              assertion=<JWT>; the JWT must be RS256, its signature must verify with
 *                              the public key given to trust(...), its aud must be this URL and its
 *                              exp in the future -> {"access_token","token_type","expires_in"};
 *                              else 400 invalid_grant.
 *   POST /bigquery/v2/projects/{p}/datasets/{d}/tables/{t}/insertAll
 *                              needs "Authorization: Bearer <token from the route above>" (else 401;
 *                              revokeTokens() forgets every issued token). Rows are stored per table;
 *                              a row whose insertId was already stored is not stored again; a row
 *                              whose "json" is not a JSON object is rejected and reported in
 *                              insertErrors (reason "invalid") by its index in the request.
 */
package com.cydato.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BigQueryRoutes {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PREFIX = "/bigquery/v2/projects/";

    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JsonNode>> tables = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> insertIds = new ConcurrentHashMap<>();
    private volatile PublicKey trustedKey;

    void install(HttpStandIn standIn) {
        standIn.route("POST /bigquery/token", this::token, true);
        standIn.route("POST " + PREFIX + "*", this::insertAll, true);
    }

    /** The token route accepts JWTs signed by the private half of this key. */
    public BigQueryRoutes trust(PublicKey key) {
        trustedKey = key;
        return this;
    }

    /** Forgets every issued access token, so insertAll answers 401 until a new one is fetched. */
    public void revokeTokens() {
        issuedTokens.clear();
    }

    /** Rows stored in {@code project:dataset.table}, in arrival order. */
    public List<JsonNode> rows(String tableReference) {
        return List.copyOf(tables.getOrDefault(tableReference, List.of()));
    }

    private HttpStandIn.Reply token(HttpStandIn.Request req) throws Exception {
        Map<String, String> form = req.formParams();
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            return HttpStandIn.Reply.json(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        if (jwt.length != 3 || trustedKey == null) return invalidGrant("malformed assertion or no trusted key");
        Base64.Decoder b64 = Base64.getUrlDecoder();
        JsonNode header = MAPPER.readTree(b64.decode(jwt[0]));
        JsonNode claims = MAPPER.readTree(b64.decode(jwt[1]));
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(trustedKey);
        rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!"RS256".equals(header.path("alg").asText()) || !rs256.verify(b64.decode(jwt[2]))) {
            return invalidGrant("Invalid JWT Signature.");
        }
        if (!(req.base() + req.path()).equals(claims.path("aud").asText())) return invalidGrant("Invalid JWT audience.");
        if (claims.path("exp").asLong(0) <= System.currentTimeMillis() / 1000) return invalidGrant("Invalid JWT: token expired.");
        if (claims.path("iss").asText("").isEmpty()) return invalidGrant("Invalid JWT: no issuer.");
        String token = "ya29." + UUID.randomUUID();
        issuedTokens.add(token);
        return HttpStandIn.Reply.json(200, MAPPER.createObjectNode().put("access_token", token)
                .put("token_type", "Bearer").put("expires_in", 3599).toString());
    }

    private HttpStandIn.Reply insertAll(HttpStandIn.Request req) throws Exception {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !issuedTokens.contains(auth.substring(7))) {
            return HttpStandIn.Reply.json(401, "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\","
                    + "\"message\":\"Request had invalid authentication credentials.\"}}");
        }
        // {p}/datasets/{d}/tables/{t}/insertAll
        String[] p = req.path().substring(PREFIX.length()).split("/");
        if (p.length != 6 || !p[1].equals("datasets") || !p[3].equals("tables") || !p[5].equals("insertAll")) {
            return HttpStandIn.Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"Not found: " + req.path() + "\"}}");
        }
        String table = p[0] + ":" + p[2] + "." + p[4];
        JsonNode rows = MAPPER.readTree(req.body()).path("rows");
        ObjectNode reply = MAPPER.createObjectNode().put("kind", "bigquery#tableDataInsertAllResponse");
        ArrayNode errors = MAPPER.createArrayNode();
        List<JsonNode> stored = tables.computeIfAbsent(table, k -> new ArrayList<>());
        Set<String> seen = insertIds.computeIfAbsent(table, k -> ConcurrentHashMap.newKeySet());
        synchronized (stored) {
            for (int i = 0; i < rows.size(); i++) {
                JsonNode row = rows.get(i);
                if (!row.path("json").isObject()) {
                    ObjectNode err = errors.addObject().put("index", i);
                    err.putArray("errors").addObject().put("reason", "invalid").put("location", "json")
                            .put("message", "Row " + i + " is not a JSON object");
                    continue;
                }
                String insertId = row.path("insertId").asText("");
                if (insertId.isEmpty() || seen.add(insertId)) stored.add(row.get("json"));
            }
        }
        if (!errors.isEmpty()) reply.set("insertErrors", errors);
        return HttpStandIn.Reply.json(200, reply.toString());
    }

    private static HttpStandIn.Reply invalidGrant(String description) {
        return HttpStandIn.Reply.json(400, MAPPER.createObjectNode().put("error", "invalid_grant")
                .put("error_description", description).toString());
    }
}
