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
 * Mixpanel sink. POSTs a JSON-array batch to Mixpanel's {@code /import}
 * endpoint with HTTP Basic auth where the project token is the username
 * (password blank).
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li>{@code mixpanel.token} — required project token</li>
 *   <li>{@code mixpanel.endpoint} — defaults to {@code https://api.mixpanel.com/import}</li>
 *   <li>{@code mixpanel.distinct.id.field} — optional JSON field to read
 *       {@code distinct_id} from on the value. Falls back to the
 *       record key, then the literal {@code anonymous}.</li>
 *   <li>{@code mixpanel.event.name} — event name applied to each
 *       record (default {@code pulse_event}). The full record value is
 *       passed as event {@code properties}.</li>
 *   <li>{@code mixpanel.batch.max} — flush threshold</li>
 *   <li>{@code mixpanel.retry.max} — max re-attempts on transient failures</li>
 *   <li>{@code mixpanel.request.timeout.ms} — per-request timeout</li>
 * </ul>
 */
public final class MixpanelSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String DEFAULT_ENDPOINT = "https://api.mixpanel.com/import";

    /** Default constructor — JDK {@code HttpClient}-backed adapter. */
    public MixpanelSinkConnector() { super(); }

    /** Test/DI constructor — caller supplies the {@link HttpClientAdapter} factory. */
    public MixpanelSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId() { return "mixpanel-sink"; }
    @Override protected String displayName() { return "Mixpanel"; }
    @Override protected String configPrefix() { return "mixpanel"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        if (cfg.getString("mixpanel.token", "").isBlank())
            throw new IllegalArgumentException("mixpanel.token is required");
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        return cfg.getString("mixpanel.endpoint", DEFAULT_ENDPOINT);
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        String token = cfg.getString("mixpanel.token", "");
        // The token is the username with an empty password. For example, token "abc" encodes
        // "abc:" as "YWJjOg==".
        String basic = Base64.getEncoder().encodeToString(
                (token + ":").getBytes(StandardCharsets.UTF_8));
        return Map.of("Authorization", "Basic " + basic);
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ConnectorConfig cfg = config();
        String eventName = cfg.getString("mixpanel.event.name", "pulse_event");
        // A null default means no field lookup, so distinct_id comes from the key or "anonymous".
        String idField = cfg.getString("mixpanel.distinct.id.field", null);

        // A JSON array with one element per record, in batch order. An empty batch serialises as
        // "[]".
        ArrayNode root = MAPPER.createArrayNode();
        for (SinkRecord r : batch) {
            // props is the record's own parsed object. The keys written below overwrite same-named
            // keys from the record value.
            ObjectNode props = parseProperties(r);
            // 'time' is the record timestamp in epoch milliseconds.
            props.put("time", r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis());
            // This runs after "time" is written, so an id field named "time" resolves to that
            // timestamp.
            props.put("distinct_id", resolveId(props, idField, r));
            // topic/partition/offset gives a stable insert id for deduplication.
            props.put("$insert_id", r.topic() + "-" + r.partition() + "-" + r.offset());

            ObjectNode event = root.addObject();
            event.put("event", eventName);
            event.set("properties", props);
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            // Unchecked, so the failure surfaces from the base class delivery call.
            throw new IllegalStateException("mixpanel-sink: failed to serialise batch", e);
        }
    }

    /**
     * A JSON object is returned as-is. Scalars and arrays are wrapped under "value". Unparseable
     * bytes are wrapped as a UTF-8 string. A null or empty value gives an empty object.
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

    /**
     * Order: configured field, then non-blank key, then "anonymous". Nulls, blank text and
     * container nodes (asText gives "") fall through.
     */
    private String resolveId(JsonNode props, String idField, SinkRecord r) {
        if (idField != null && !idField.isBlank()) {
            JsonNode f = props.get(idField);
            if (f != null && !f.isNull() && !f.asText().isBlank()) return f.asText();
        }
        return r.key() != null && !r.key().isBlank() ? r.key() : "anonymous";
    }
}
