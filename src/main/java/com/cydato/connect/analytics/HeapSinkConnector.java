package com.cydato.connect.analytics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Heap connector — sends each record to Heap's HTTP intake API.
 *
 * <p>Each record is sent in its own request, so batching buys nothing
 * (see {@link PerEventAnalyticsSinkBase} for the grouping model).
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li>{@code heap.app.id} — required per-project app id</li>
 *   <li>{@code heap.endpoint} — defaults to {@code https://heapanalytics.com/api/track}</li>
 *   <li>{@code heap.identity.field} — optional JSON field name carrying the
 *       identity string on the value. Falls back to the record key,
 *       then the literal {@code anonymous}.</li>
 *   <li>{@code heap.event.name} — name on each Heap event
 *       (default {@code pulse_event})</li>
 *   <li>{@code heap.retry.max} — max re-attempts on transient failures</li>
 *   <li>{@code heap.request.timeout.ms} — per-request timeout (default 30s)</li>
 * </ul>
 */
public final class HeapSinkConnector extends PerEventAnalyticsSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String DEFAULT_ENDPOINT = "https://heapanalytics.com/api/track";

    /** Default constructor — JDK {@code HttpClient}-backed adapter. */
    public HeapSinkConnector() { super(); }

    /** Test/DI constructor — caller supplies the {@link HttpClientAdapter} factory. */
    public HeapSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId() { return "heap-sink"; }
    @Override protected String displayName() { return "Heap"; }
    @Override protected String configPrefix() { return "heap"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        if (cfg.getString("heap.app.id", "").isBlank())
            throw new IllegalArgumentException("heap.app.id is required");
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        return cfg.getString("heap.endpoint", DEFAULT_ENDPOINT);
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // No auth header — the app-id in the body identifies the project.
        return Map.of();
    }

    /** Heap has no batch endpoint; group key is unique per record ⇒ one record per group. */
    @Override
    protected String groupKey(SinkRecord record) {
        // The key is unique per record, so every group holds exactly one record. encodeGroup
        // relies on this by reading only index 0.
        return record.topic() + "-" + record.partition() + "-" + record.offset();
    }

    @Override
    protected byte[] encodeGroup(String key, List<SinkRecord> group) {
        ConnectorConfig cfg = config();
        // The base class only passes non-empty groups, so index 0 always exists. It is the group's
        // single record.
        SinkRecord r = group.get(0);
        ObjectNode props = parseProperties(r);

        ObjectNode root = MAPPER.createObjectNode();
        // This was checked non-blank in validateConfig during initialize, so the empty default is
        // not expected here.
        root.put("app_id", cfg.getString("heap.app.id", ""));
        // Identity is resolved from the parsed value before props is attached to the event.
        root.put("identity", resolveIdentity(cfg, props, r));
        root.put("event", cfg.getString("heap.event.name", "pulse_event"));
        root.set("properties", props);
        // A timestamp of zero or below counts as missing, and the send time is used.
        // Instant.toString gives ISO-8601 in UTC.
        root.put("timestamp", Instant
                .ofEpochMilli(r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis())
                .toString());
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            // Unchecked, so the failure propagates out of put/flush through the base class
            // delivery.
            throw new IllegalStateException("heap-sink: failed to serialise event", e);
        }
    }

    /**
     * Order: configured field, then non-blank record key, then "anonymous". A null field or blank
     * text falls through. Objects and arrays also fall through, because Jackson's asText returns
     * "" for container nodes.
     */
    private String resolveIdentity(ConnectorConfig cfg, JsonNode props, SinkRecord r) {
        String idField = cfg.getString("heap.identity.field", null);
        if (idField != null && !idField.isBlank()) {
            JsonNode f = props.get(idField);
            if (f != null && !f.isNull() && !f.asText().isBlank()) return f.asText();
        }
        return r.key() != null && !r.key().isBlank() ? r.key() : "anonymous";
    }

    /**
     * A JSON object is returned as-is. Scalars and arrays are wrapped under "value". Bytes that
     * fail to parse are wrapped as a UTF-8 string. A null or empty value gives an empty object.
     */
    private ObjectNode parseProperties(SinkRecord r) {
        byte[] value = r.value();
        if (value != null && value.length > 0) {
            try {
                JsonNode node = MAPPER.readTree(value);
                if (node != null && node.isObject()) return (ObjectNode) node;
                if (node != null) {
                    ObjectNode w = MAPPER.createObjectNode();
                    w.set("value", node);
                    return w;
                }
            } catch (Exception notJson) {
                ObjectNode w = MAPPER.createObjectNode();
                w.put("value", new String(value, StandardCharsets.UTF_8));
                return w;
            }
        }
        return MAPPER.createObjectNode();
    }
}
