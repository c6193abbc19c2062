package com.cydato.connect.saas;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.PerEventAnalyticsSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * ClickUp sink: writes each event as a new task on a ClickUp list.
 *
 * <h3>Config</h3>
 * <ul>
 *   <li>{@code clickup.list} (required): the target ClickUp list id. The
 *       sink POSTs to {@code https://api.clickup.com/api/v2/list/{id}/task}.</li>
 *   <li>{@code clickup.url} (optional): API host, default {@code https://api.clickup.com}.</li>
 *   <li>{@code clickup.token} (required): ClickUp API token. Sent raw
 *       (no {@code Bearer} prefix).</li>
 *   <li>{@code clickup.name} (optional): fixed task name used when no name
 *       is resolved from the event. Default {@code "Pulse event"}.</li>
 *   <li>{@code clickup.name.field} (optional): if set, the task name is
 *       pulled from this top-level field of each event's JSON body. Takes
 *       precedence over {@code clickup.name}. If the field is missing or
 *       the body isn't JSON, falls back to {@code clickup.name}.</li>
 * </ul>
 *
 * Task body: {@code {"name": <resolved-name>, "description": <event body>}}.
 */
public final class ClickUpSinkConnector extends PerEventAnalyticsSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public ClickUpSinkConnector() { super(); }
    public ClickUpSinkConnector(Supplier<HttpClientAdapter> clientFactory) { super(clientFactory); }

    @Override protected String providerId()   { return "clickup-sink"; }
    @Override protected String displayName()  { return "ClickUp"; }
    @Override protected String configPrefix() { return "clickup"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // The token is checked first, so a config missing both reports the token.
        if (cfg.getString("clickup.token", "").isBlank()) {
            throw new IllegalArgumentException("clickup.token is required");
        }
        if (cfg.getString("clickup.list", "").isBlank()) {
            throw new IllegalArgumentException("clickup.list is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        // The list id is trimmed but not URL-encoded.
        String base = cfg.getString("clickup.url", "https://api.clickup.com").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/api/v2/list/" + cfg.getString("clickup.list", "").trim() + "/task";
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // ClickUp takes the raw token (no 'Bearer ' prefix).
        return Map.of("Authorization", cfg.getString("clickup.token", ""));
    }

    @Override
    protected String groupKey(SinkRecord record) {
        // Unique per topic, partition and offset (e.g. "orders-3-1500"), so each group holds
        // exactly one record and each event becomes one task.
        return record.topic() + "-" + record.partition() + "-" + record.offset();
    }

    @Override
    protected byte[] encodeGroup(String key, List<SinkRecord> group) {
        ConnectorConfig cfg = config();
        // Relies on groupKey uniqueness. Any further record in a group would be ignored.
        SinkRecord r = group.get(0); // 1 event per group (groupKey is unique)
        String body = r.value() == null ? "" : new String(r.value(), StandardCharsets.UTF_8);
        ObjectNode task = MAPPER.createObjectNode();
        // A set name field takes precedence; the fixed name applies only when it resolves nothing.
        task.put("name",        resolveName(body, cfg.getString("clickup.name.field", null), cfg.getString("clickup.name", "Pulse event")));
        task.put("description", body);
        try {
            return MAPPER.writeValueAsBytes(task);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("clickup-sink: failed to serialise task", e);
        }
    }

    /**
     * Any failure falls back, including a non-JSON body, an empty body or a body that is not an
     * object. A missing, null or blank field also falls back. Object and array values render as
     * blank text, so they fall back too. For example, with field "title", {"title":5} gives "5".
     */
    private String resolveName(String body, String field, String fallback) {
        if (field == null || field.isBlank()) return fallback;
        try {
            JsonNode v = MAPPER.readTree(body).get(field);
            if (v == null || v.isNull()) return fallback;
            String s = v.asText();
            return (s == null || s.isBlank()) ? fallback : s;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
