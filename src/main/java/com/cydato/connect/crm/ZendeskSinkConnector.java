/*
 * Builds one bulk ticket-creation request for each batch of records. validateConfig requires a
 * non-blank URL, email and token. endpoint and authHeaders derive the request target and Basic
 * credential from those same settings. encodeBatch reads the subject settings once per batch and
 * turns every record into a ticket, calling resolveSubject to choose each ticket's subject from
 * that record's own body.
 */
package com.cydato.connect.crm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.AnalyticsEventSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sends one batch of Zendesk tickets per {@code tick()} via the
 * bulk-create endpoint {@code POST /api/v2/tickets/create_many.json}.
 *
 * <p>Each record's payload becomes the ticket's {@code comment.body}.
 * The ticket {@code subject} comes from the record JSON's field named
 * by {@code zendesk.subject.field} when that is set and present,
 * falling back to {@code zendesk.subject} (defaulting to
 * {@code "Pulse event"}).
 *
 * <p>Auth uses the documented {@code <email>/token:<api-token>}
 * Basic-auth scheme.
 */
public final class ZendeskSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public ZendeskSinkConnector() {
        super();
    }

    /** Test seam - inject an HTTP factory. */
    public ZendeskSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "zendesk-sink"; }
    @Override protected String displayName()  { return "Zendesk"; }
    @Override protected String configPrefix() { return "zendesk"; }

    /**
     * All three keys must be present and non-blank, or configuration fails with the missing key
     * named.
     */
    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        requireNonBlank(cfg, "zendesk.url");
        requireNonBlank(cfg, "zendesk.email");
        requireNonBlank(cfg, "zendesk.token");
    }

    private static void requireNonBlank(ConnectorConfig cfg, String key) {
        if (cfg.getString(key, "").isBlank()) {
            throw new IllegalArgumentException(key + " is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        // Trailing slashes are stripped so the path joins with exactly one slash.
        String base = cfg.getString("zendesk.url", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/api/v2/tickets/create_many.json";
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // Email E and token T give the credential "E/token:T", which is then Base64-encoded for
        // the Basic header.
        String creds = cfg.getString("zendesk.email", "")
            + "/token:"
            + cfg.getString("zendesk.token", "");
        String token = Base64.getEncoder()
            .encodeToString(creds.getBytes(StandardCharsets.UTF_8));
        return Map.of("Authorization", "Basic " + token);
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ConnectorConfig cfg = config();
        // Read once per batch, so every ticket in the batch shares the same fallback subject and
        // subject field.
        String subject = cfg.getString("zendesk.subject", "Pulse event");
        String subjectField = cfg.getString("zendesk.subject.field", null);

        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode tickets = root.putArray("tickets");

        for (SinkRecord r : batch) {
            // A null value becomes an empty body, so the ticket still gets an empty comment and
            // the fallback subject.
            String body = r.value() == null
                ? ""
                : new String(r.value(), StandardCharsets.UTF_8);
            ObjectNode ticket = tickets.addObject();
            // The subject is resolved per record, so tickets in one batch can carry different
            // subjects.
            ticket.put("subject", resolveSubject(body, subjectField, subject));
            // The comment body is the raw text, sent unchanged even when it is not JSON.
            ticket.putObject("comment").put("body", body);
        }

        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                "zendesk-sink: failed to serialise tickets", e);
        }
    }

    private String resolveSubject(String body, String subjectField, String fallback) {
        // With no field configured, the body is never parsed.
        if (subjectField == null || subjectField.isBlank()) return fallback;
        try {
            // An empty or non-JSON body reaches the fallback, either through the null checks or
            // through the catch.
            JsonNode node = MAPPER.readTree(body);
            JsonNode field = node.get(subjectField);
            if (field == null || field.isNull()) return fallback;
            String v = field.asText();
            // Object and array values give "" from asText and so fall back, while a number such as
            // 7 becomes "7".
            return (v == null || v.isBlank()) ? fallback : v;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
