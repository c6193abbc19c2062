/*
 * Turns each sink record into one Freshdesk ticket, sent as its own request. validateConfig
 * requires a non-blank URL and API key. endpoint and authHeaders build the request target and
 * Basic credential from that same config. groupKey gives every record a unique key, so encodeGroup
 * only ever reads the first record of a group. tryParse parses the record's value once, and
 * resolve picks the subject and email from it, falling back to configured values.
 */
package com.cydato.connect.crm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.PerEventAnalyticsSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sends one Freshdesk ticket per event via {@code POST /api/v2/tickets}.
 *
 * <p>Auth is HTTP Basic with the API key as the username and the
 * literal string {@code X} as the password - Freshdesk's documented
 * convention for API-key auth.
 *
 * <p>{@link PerEventAnalyticsSinkBase} subclass. The
 * {@link #endpoint(ConnectorConfig)} is derived from {@code freshdesk.url}.
 */
public final class FreshdeskSinkConnector extends PerEventAnalyticsSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Requester email used when neither the configured JSON field nor freshdesk.email yields a
     * value.
     */
    private static final String DEFAULT_REQUESTER = "noreply@pulse.local";

    public FreshdeskSinkConnector() {
        super();
    }

    /** Test seam - inject an HTTP factory. */
    public FreshdeskSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "freshdesk-sink"; }
    @Override protected String displayName()  { return "Freshdesk"; }
    @Override protected String configPrefix() { return "freshdesk"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // An absent key reads as "" and so fails the same way as a blank value.
        if (cfg.getString("freshdesk.url", "").isBlank()) {
            throw new IllegalArgumentException("freshdesk.url is required");
        }
        if (cfg.getString("freshdesk.api.key", "").isBlank()) {
            throw new IllegalArgumentException("freshdesk.api.key is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        // Trailing slashes are stripped so the path joins with exactly one slash; a base ending in
        // "//" loses both.
        String base = cfg.getString("freshdesk.url", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/api/v2/tickets";
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // The API key is the Basic username and "X" the password, so key K encodes "K:X" in
        // Base64.
        String creds = cfg.getString("freshdesk.api.key", "") + ":X";
        String token = Base64.getEncoder()
            .encodeToString(creds.getBytes(StandardCharsets.UTF_8));
        return Map.of("Authorization", "Basic " + token);
    }

    @Override
    protected String groupKey(SinkRecord record) {
        // Topic "orders", partition 3, offset 42 gives "orders-3-42", so no two records share a
        // group.
        return record.topic() + "-" + record.partition() + "-" + record.offset();
    }

    @Override
    protected byte[] encodeGroup(String key, List<SinkRecord> group) {
        ConnectorConfig cfg = config();
        SinkRecord r = group.get(0);
        // A null value becomes an empty body, which yields no usable field, so subject and email
        // take their fallbacks.
        String body = r.value() == null ? "" : new String(r.value(), StandardCharsets.UTF_8);
        JsonNode parsed = tryParse(body);

        ObjectNode ticket = MAPPER.createObjectNode();
        ticket.put("subject",     resolve(parsed,
            cfg.getString("freshdesk.subject.field", null),
            cfg.getString("freshdesk.subject", "Pulse event")));
        // The description is the raw body text, sent unchanged even when it is not JSON.
        ticket.put("description", body);
        ticket.put("email",       resolve(parsed,
            cfg.getString("freshdesk.email.field", null),
            cfg.getString("freshdesk.email", DEFAULT_REQUESTER)));
        // Priority and status are configured integers passed through as given, with defaults 1 and
        // 2.
        ticket.put("priority",    cfg.getInt("freshdesk.priority", 1));
        ticket.put("status",      cfg.getInt("freshdesk.status", 2));

        try {
            return MAPPER.writeValueAsBytes(ticket);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                "freshdesk-sink: failed to serialise ticket", e);
        }
    }

    /**
     * Any parse failure returns null, which makes resolve return its fallback.
     */
    private static JsonNode tryParse(String body) {
        try { return MAPPER.readTree(body); }
        catch (Exception notJson) { return null; }
    }

    /**
     * With field "email", {"email":"  "} falls back because the value is blank, {"email":5} gives
     * "5", and an object or array value gives "" and so also falls back.
     */
    private static String resolve(JsonNode parsed, String field, String fallback) {
        if (field == null || field.isBlank() || parsed == null) return fallback;
        JsonNode v = parsed.get(field);
        if (v == null || v.isNull()) return fallback;
        String s = v.asText();
        return (s == null || s.isBlank()) ? fallback : s;
    }
}
