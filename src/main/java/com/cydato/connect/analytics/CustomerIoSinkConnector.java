package com.cydato.connect.analytics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Delivers Stream Flow events to Customer.io's Track API Batch endpoint
 * ({@code POST https://track.customer.io/api/v2/batch}).
 *
 * <p>Each record becomes an {@code event} item in the batch payload. The
 * {@code name} is fixed by configuration ({@code customerio.event.name}),
 * {@code identifiers.id} comes from the configured {@code customerio.id.field}
 * when present in the payload or falls back to the record key, and
 * {@code attributes} are the parsed source payload.
 *
 * <h2>Payload format</h2>
 *
 * <pre>{@code
 * {
 *   "batch": [
 *     {
 *       "type": "event",
 *       "name": "pulse_event",
 *       "identifiers": { "id": "user-42" },
 *       "timestamp": 1700000000,
 *       "attributes": { ...the record's JSON payload... }
 *     }
 *   ]
 * }
 * }</pre>
 *
 * <p>Note the unit for {@code timestamp}: the payload carries UNIX seconds,
 * while {@code SinkRecord#timestamp()} is millisecond epoch. The connector
 * converts and floors.
 *
 * <h2>Authentication</h2>
 *
 * <p>HTTP Basic with the workspace's site id + API key. The
 * {@code Authorization} header is built from configuration for every POST.
 *
 * <h2>Configuration</h2>
 *
 * <ul>
 *   <li>{@code customerio.site.id}            &mdash; required</li>
 *   <li>{@code customerio.api.key}            &mdash; required</li>
 *   <li>{@code customerio.endpoint}           &mdash; default
 *       {@code https://track.customer.io/api/v2/batch}</li>
 *   <li>{@code customerio.event.name}         &mdash; default {@code pulse_event}</li>
 *   <li>{@code customerio.id.field}           &mdash; payload field to lift
 *       into {@code identifiers.id}; falls back to the record key</li>
 *   <li>{@code customerio.batch.max}          &mdash; default 100 records per POST</li>
 *   <li>{@code customerio.retry.max}          &mdash; default 4 retries on 429/5xx</li>
 *   <li>{@code customerio.request.timeout.ms} &mdash; default 30s per attempt</li>
 * </ul>
 */
public final class CustomerIoSinkConnector extends AnalyticsEventSinkBase {

    /**
     * Shared across instances and threads. It is never reconfigured after construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String DEFAULT_ENDPOINT = "https://track.customer.io/api/v2/batch";

    public CustomerIoSinkConnector() {
        super();
    }

    public CustomerIoSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "customerio-sink"; }
    @Override protected String displayName()  { return "Customer.io"; }
    @Override protected String configPrefix() { return "customerio"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // Both credentials are checked at initialize(), since every POST needs them for the Basic
        // header.
        if (cfg.getString("customerio.site.id", "").isBlank()) {
            throw new IllegalArgumentException("customerio.site.id is required");
        }
        if (cfg.getString("customerio.api.key", "").isBlank()) {
            throw new IllegalArgumentException("customerio.api.key is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        return cfg.getString("customerio.endpoint", DEFAULT_ENDPOINT);
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // The header is rebuilt from config on every delivery. It is the Base64 of UTF-8
        // "siteId:apiKey", so site "a" and key "b" give "Basic YTpi".
        String siteId = cfg.getString("customerio.site.id", "");
        String apiKey = cfg.getString("customerio.api.key", "");
        String basic = Base64.getEncoder()
                .encodeToString((siteId + ":" + apiKey).getBytes(StandardCharsets.UTF_8));
        return Map.of("Authorization", "Basic " + basic);
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ConnectorConfig cfg = config();
        String eventName = cfg.getString("customerio.event.name", "pulse_event");
        // A null default means identifiers.id comes from the record key, or "anonymous" when the
        // key is blank.
        String idField   = cfg.getString("customerio.id.field", null);

        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode items = root.putArray("batch");
        for (SinkRecord r : batch) {
            // Parsed before the item is built so the id lookup reads the same node that is sent as
            // attributes.
            ObjectNode attributes = parseProperties(r);
            ObjectNode item = items.addObject();
            item.put("type", "event");
            item.put("name", eventName);
            item.putObject("identifiers").put("id", resolveId(attributes, idField, r));
            // Milliseconds to whole seconds by integer division, e.g. 1700000000999 becomes
            // 1700000000. Non-positive timestamps use the current time.
            long ms = r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis();
            item.put("timestamp", ms / 1000L);
            item.set("attributes", attributes);
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("customerio-sink: failed to serialise batch", e);
        }
    }

    /**
     * Always returns an ObjectNode. Parsed non-object JSON is kept as JSON under "value", e.g.
     * [1,2] becomes {"value":[1,2]}. Unparseable bytes become {"value": "<raw text>"}. Null or
     * empty input gives {}.
     */
    private ObjectNode parseProperties(SinkRecord r) {
        byte[] value = r.value();
        if (value == null || value.length == 0) return MAPPER.createObjectNode();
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
        // Reached only when readTree yields null without throwing.
        return MAPPER.createObjectNode();
    }

    private String resolveId(JsonNode props, String idField, SinkRecord r) {
        if (idField != null && !idField.isBlank()) {
            JsonNode f = props.get(idField);
            // asText() is "" for objects and arrays, so such ids fall through to the record key.
            if (f != null && !f.isNull() && !f.asText().isBlank()) return f.asText();
        }
        return (r.key() != null && !r.key().isBlank()) ? r.key() : "anonymous";
    }
}
