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
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Delivers Stream Flow events to Amplitude's HTTP V2 track API
 * ({@code POST https://api2.amplitude.com/2/httpapi}).
 *
 * <p>Each record becomes an entry in the {@code events} array of a single
 * batched POST, with {@code event_type} fixed by configuration and
 * {@code user_id} resolved from the configured
 * {@code amplitude.user.id.field} when present in the payload, falling back
 * to the record key. {@code event_properties} are the parsed payload.
 *
 * <h2>Payload format</h2>
 *
 * <pre>{@code
 * {
 *   "api_key": "<amplitude.api.key>",
 *   "events": [
 *     {
 *       "event_type": "pulse_event",
 *       "user_id":    "user-42",
 *       "time":       1700000000000,
 *       "event_properties": { ...the record's JSON payload... }
 *     }
 *   ]
 * }
 * }</pre>
 *
 * <p>{@code api_key} goes in the body; no auth header is sent.
 *
 * <h2>Configuration</h2>
 *
 * <ul>
 *   <li>{@code amplitude.api.key}           &mdash; required</li>
 *   <li>{@code amplitude.endpoint}          &mdash; default
 *       {@code https://api2.amplitude.com/2/httpapi}</li>
 *   <li>{@code amplitude.event.type}        &mdash; default {@code pulse_event}</li>
 *   <li>{@code amplitude.user.id.field}     &mdash; payload field to lift
 *       into {@code user_id}; falls back to the record key</li>
 *   <li>{@code amplitude.batch.max}         &mdash; default 100 records per POST</li>
 *   <li>{@code amplitude.retry.max}         &mdash; default 4 retries on 429/5xx</li>
 *   <li>{@code amplitude.request.timeout.ms}&mdash; default 30s per attempt</li>
 * </ul>
 */
public final class AmplitudeSinkConnector extends AnalyticsEventSinkBase {

    /**
     * One mapper is shared by every instance and thread; Jackson mappers are thread-safe once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String DEFAULT_ENDPOINT = "https://api2.amplitude.com/2/httpapi";

    public AmplitudeSinkConnector() {
        super();
    }

    public AmplitudeSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "amplitude-sink"; }
    @Override protected String displayName()  { return "Amplitude"; }
    @Override protected String configPrefix() { return "amplitude"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        String apiKey = cfg.getString("amplitude.api.key", "");
        // Runs from initialize(), so a blank key fails at setup rather than on the first POST.
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("amplitude.api.key is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        return cfg.getString("amplitude.endpoint", DEFAULT_ENDPOINT);
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // Amplitude's HTTP V2 API carries api_key in the body, not a header.
        return Map.of();
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ConnectorConfig cfg = config();
        String apiKey      = cfg.getString("amplitude.api.key", "");
        String eventType   = cfg.getString("amplitude.event.type", "pulse_event");
        // A null default means no payload lookup, so the user id comes from the record key, or
        // "anonymous" when the key is blank.
        String userIdField = cfg.getString("amplitude.user.id.field", null);

        ObjectNode root = MAPPER.createObjectNode();
        root.put("api_key", apiKey);
        ArrayNode events = root.putArray("events");
        for (SinkRecord r : batch) {
            ObjectNode event = events.addObject();
            event.put("event_type",  eventType);
            // Parse the payload first so the user-id lookup reads the same node that is sent as
            // event_properties.
            JsonNode props = parseProperties(r);
            event.set("event_properties", props);
            event.put("user_id", resolveUserId(props, userIdField, r));
            // Time is in epoch milliseconds, e.g. 1700000000000. A zero or negative record
            // timestamp is replaced with the current wall-clock time.
            event.put("time", r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis());
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("amplitude-sink: failed to serialise batch", e);
        }
    }

    /**
     * Always returns a JSON object. A null or empty value gives {}. Non-object JSON such as 42 or
     * [1] and unparseable bytes both become {"value": "<raw text>"}, so a number survives only as
     * a string.
     */
    private JsonNode parseProperties(SinkRecord r) {
        byte[] value = r.value();
        if (value == null || value.length == 0) {
            return MAPPER.createObjectNode();
        }
        try {
            JsonNode node = MAPPER.readTree(value);
            if (node != null && node.isObject()) return node;
        } catch (Exception ignored) {
            // Fall through to wrapping the raw payload under a well-known key.
        }
        ObjectNode wrapper = MAPPER.createObjectNode();
        wrapper.put("value", new String(value, StandardCharsets.UTF_8));
        return wrapper;
    }

    /**
     * Resolution order: the configured field if its text is non-blank, then a non-blank record
     * key, then "anonymous". asText() on an object or array field gives "", so such a field falls
     * through to the key.
     */
    private String resolveUserId(JsonNode props, String userIdField, SinkRecord r) {
        if (userIdField != null && !userIdField.isBlank()) {
            JsonNode field = props.get(userIdField);
            if (field != null && !field.isNull()) {
                String v = field.asText();
                if (v != null && !v.isBlank()) return v;
            }
        }
        if (r.key() != null && !r.key().isBlank()) return r.key();
        return "anonymous";
    }
}
