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
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * PostHog sink — forwards StreamFlow {@link SinkRecord}s to a PostHog
 * project's {@code /batch/} endpoint. The endpoint can also point at a
 * self-hosted instance via {@code posthog.endpoint}.
 *
 * <p>Body shape (PostHog batch API):
 * <pre>{@code
 * { "api_key": "phc_...",
 *   "batch": [
 *     { "event": "pulse_event",
 *       "properties": { ...record value..., "distinct_id": "user-42" },
 *       "timestamp": "<ISO-8601 instant>" },
 *     ...
 *   ] }
 * }</pre>
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li>{@code posthog.api.key} — required project API key</li>
 *   <li>{@code posthog.endpoint} — defaults to {@code https://app.posthog.com/batch/}</li>
 *   <li>{@code posthog.distinct.id.field} — optional JSON field to read
 *       {@code distinct_id} from on the value. Fallback chain: field →
 *       record key → literal {@code anonymous}.</li>
 *   <li>{@code posthog.event.name} — event name applied to each
 *       record (default {@code pulse_event}). The full record value is
 *       passed as event {@code properties}.</li>
 *   <li>{@code posthog.batch.max} — flush threshold</li>
 *   <li>{@code posthog.retry.max} — max re-attempts on transient failures</li>
 *   <li>{@code posthog.request.timeout.ms} — per-request timeout</li>
 * </ul>
 */
public final class PostHogSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String DEFAULT_ENDPOINT = "https://app.posthog.com/batch/";

    /** Default constructor — JDK {@code HttpClient}-backed adapter. */
    public PostHogSinkConnector() { super(); }

    /** Test/DI constructor — caller supplies the {@link HttpClientAdapter} factory. */
    public PostHogSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId() { return "posthog-sink"; }
    @Override protected String displayName() { return "PostHog"; }
    @Override protected String configPrefix() { return "posthog"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        if (cfg.getString("posthog.api.key", "").isBlank())
            throw new IllegalArgumentException("posthog.api.key is required");
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        return cfg.getString("posthog.endpoint", DEFAULT_ENDPOINT);
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // PostHog carries the api key in the body, not a header.
        return Map.of();
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ConnectorConfig cfg = config();
        String apiKey = cfg.getString("posthog.api.key", "");
        String eventName = cfg.getString("posthog.event.name", "pulse_event");
        // A null default means no field lookup, so distinct_id comes from the key or "anonymous".
        String idField = cfg.getString("posthog.distinct.id.field", null);

        ObjectNode root = MAPPER.createObjectNode();
        // The key travels in the body; authHeaders adds nothing.
        root.put("api_key", apiKey);
        // One element per record, in batch order. An empty batch gives an empty "batch" array.
        ArrayNode items = root.putArray("batch");

        for (SinkRecord r : batch) {
            // props is the record's own parsed object, so a "distinct_id" already in the value is
            // overwritten below.
            ObjectNode props = parseProperties(r);
            // Resolved before anything else is written to props, so the id reflects only the
            // record value.
            props.put("distinct_id", resolveId(props, idField, r));
            ObjectNode item = items.addObject();
            item.put("event", eventName);
            item.set("properties", props);
            // A timestamp of zero or below counts as missing, and the send time is used.
            // Instant.toString gives ISO-8601 in UTC.
            item.put("timestamp", Instant
                    .ofEpochMilli(r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis())
                    .toString());
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            // Unchecked, so the failure surfaces from the base class delivery call.
            throw new IllegalStateException("posthog-sink: failed to serialise batch", e);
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
