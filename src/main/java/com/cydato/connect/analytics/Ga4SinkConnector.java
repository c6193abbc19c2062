package com.cydato.connect.analytics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Delivers Stream Flow events to Google Analytics 4 via the Measurement
 * Protocol ({@code POST https://www.google-analytics.com/mp/collect}).
 *
 * <p>Each record becomes an event in the {@code events} array of a
 * Measurement Protocol POST, grouped by {@code client_id}. The event
 * {@code name} comes from configuration ({@code ga4.event.name}, default
 * {@code pulse_event}).
 *
 * <h2>Payload format</h2>
 *
 * <pre>{@code
 * {
 *   "client_id": "user-42",
 *   "events": [
 *     {
 *       "name":   "pulse_event",
 *       "params": { ...the record's JSON payload... }
 *     }
 *   ]
 * }
 * }</pre>
 *
 * <p>The connector passes {@code measurement_id} + {@code api_secret}
 * via the URL query string. Both are required and URL-encoded at
 * {@link #endpoint} time.
 *
 * <h2>Configuration</h2>
 *
 * <ul>
 *   <li>{@code ga4.measurement.id}    &mdash; required ({@code G-XXXX}).</li>
 *   <li>{@code ga4.api.secret}        &mdash; required (Measurement Protocol secret).</li>
 *   <li>{@code ga4.endpoint}          &mdash; default
 *       {@code https://www.google-analytics.com/mp/collect}.</li>
 *   <li>{@code ga4.event.name}        &mdash; default {@code pulse_event}.</li>
 *   <li>{@code ga4.client.id.field}   &mdash; payload field to lift into
 *       {@code client_id}; falls back to the record key, then {@code pulse}.</li>
 * </ul>
 */
public final class Ga4SinkConnector extends PerEventAnalyticsSinkBase {

    /**
     * Shared across instances and threads, and never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String DEFAULT_ENDPOINT = "https://www.google-analytics.com/mp/collect";

    public Ga4SinkConnector() {
        super();
    }

    public Ga4SinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "ga4-sink"; }
    @Override protected String displayName()  { return "Google Analytics 4"; }
    @Override protected String configPrefix() { return "ga4"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // Both values are required because endpoint() puts them in every request URL.
        if (cfg.getString("ga4.measurement.id", "").isBlank()) {
            throw new IllegalArgumentException("ga4.measurement.id is required");
        }
        if (cfg.getString("ga4.api.secret", "").isBlank()) {
            throw new IllegalArgumentException("ga4.api.secret is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        String base = cfg.getString("ga4.endpoint", DEFAULT_ENDPOINT);
        // Values are form-encoded, so a secret of "a b" is sent as "a+b".
        String id     = URLEncoder.encode(cfg.getString("ga4.measurement.id", ""), StandardCharsets.UTF_8);
        String secret = URLEncoder.encode(cfg.getString("ga4.api.secret", ""),     StandardCharsets.UTF_8);
        // Appends with "&" when the configured endpoint already has a query string, so the
        // existing parameters are kept.
        String sep = base.contains("?") ? "&" : "?";
        return base + sep + "measurement_id=" + id + "&api_secret=" + secret;
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // Measurement Protocol rides on URL params; nothing in headers.
        return Map.of();
    }

    /**
     * Resolution order: the configured payload field if its text is non-blank, then a non-blank
     * record key, then "pulse".
     */
    @Override
    protected String groupKey(SinkRecord record) {
        String idField = config().getString("ga4.client.id.field", null);
        if (idField != null && !idField.isBlank()) {
            // The payload is parsed here and again in encodeGroup, so each record is parsed twice
            // when a field is configured.
            JsonNode props = parseProperties(record);
            JsonNode f = props.get(idField);
            // asText() is "" for object and array values, so those fall through to the key.
            if (f != null && !f.isNull() && !f.asText().isBlank()) return f.asText();
        }
        return (record.key() != null && !record.key().isBlank()) ? record.key() : "pulse";
    }

    @Override
    protected byte[] encodeGroup(String clientId, List<SinkRecord> group) {
        // Every event in the group gets the same configured name. The name is read from config on
        // each call.
        String eventName = config().getString("ga4.event.name", "pulse_event");
        ObjectNode root = MAPPER.createObjectNode();
        root.put("client_id", clientId);
        ArrayNode events = root.putArray("events");
        for (SinkRecord r : group) {
            ObjectNode event = events.addObject();
            event.put("name", eventName);
            event.set("params", parseProperties(r));
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("ga4-sink: failed to serialise events", e);
        }
    }

    /**
     * Always returns an ObjectNode. Non-object JSON is wrapped as JSON under "value", unparseable
     * bytes as a string under "value", and a null or empty value gives {}.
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
        return MAPPER.createObjectNode();
    }
}
