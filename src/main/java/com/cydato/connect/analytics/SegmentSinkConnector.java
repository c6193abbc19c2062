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
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Segment sink connector — POSTs records to Segment's HTTP tracking API
 * ({@code /v1/batch}) under a {@code track} call.
 *
 * <h3>Configuration</h3>
 *
 * <table>
 *   <caption>Recognised {@code segment.*} keys</caption>
 *   <thead>
 *     <tr><th>Key</th><th>Required</th><th>Default</th><th>Purpose</th></tr>
 *   </thead>
 *   <tbody>
 *     <tr><td>{@code segment.write.key}</td><td>yes</td><td>—</td>
 *         <td>Basic-auth username on {@code /v1/batch}. Password is empty.</td></tr>
 *     <tr><td>{@code segment.endpoint}</td><td>no</td>
 *         <td>{@code https://api.segment.io/v1/batch}</td>
 *         <td>Endpoint override.</td></tr>
 *     <tr><td>{@code segment.event.name}</td><td>no</td><td>{@code pulse_event}</td>
 *         <td>The Segment {@code event} name every record is logged under.</td></tr>
 *     <tr><td>{@code segment.user.id.field}</td><td>no</td><td>—</td>
 *         <td>Property on the source event carrying the Segment userId. When
 *         unset, the record key is used; if the key is also missing the literal
 *         string {@code "anonymous"} is used.</td></tr>
 *   </tbody>
 * </table>
 *
 * <p>All HTTP traffic flows through {@link HttpClientAdapter}.
 *
 * <p>Authentication is HTTP Basic with the write key as the username and an
 * empty password.
 */
public final class SegmentSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_ENDPOINT = "https://api.segment.io/v1/batch";

    public SegmentSinkConnector() { super(); }

    public SegmentSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId() { return "segment-sink"; }
    @Override protected String displayName() { return "Segment"; }
    @Override protected String configPrefix() { return "segment"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // Only presence is checked; the key is sent as given.
        String writeKey = cfg.getString("segment.write.key", "");
        if (writeKey == null || writeKey.isBlank()) {
            throw new IllegalArgumentException("segment.write.key is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        return cfg.getString("segment.endpoint", DEFAULT_ENDPOINT);
    }

    /**
     * Returns the HTTP Basic {@code Authorization} header (write-key as the
     * username, empty password).
     */
    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        String writeKey = cfg.getString("segment.write.key", "");
        // The username and an empty password are joined by a colon. For example, the key abc
        // becomes abc: and encodes to YWJjOg==.
        String token = Base64.getEncoder().encodeToString((writeKey + ":").getBytes(StandardCharsets.UTF_8));
        return Map.of("Authorization", "Basic " + token);
    }

    /**
     * Builds the Segment {@code /v1/batch} envelope. Each record becomes one
     * {@code track} call whose {@code userId} defaults to the source record's
     * key (overridable via {@code segment.user.id.field}).
     */
    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ConnectorConfig cfg = config();
        String eventName = cfg.getString("segment.event.name", "pulse_event");
        // A null default means a record's userId comes from its key unless a field name is
        // configured.
        String userIdField = cfg.getString("segment.user.id.field", null);

        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode items = root.putArray("batch");
        for (SinkRecord r : batch) {
            ObjectNode item = items.addObject();
            item.put("type", "track");
            item.put("event", eventName);
            JsonNode properties = parseProperties(r);
            item.set("properties", properties);
            String userId = resolveUserId(properties, userIdField, r);
            item.put("userId", userId);
            // A zero or negative record timestamp is replaced with the send time.
            Instant ts = Instant.ofEpochMilli(r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis());
            item.put("timestamp", ts.toString());
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            // A serialisation failure fails the whole batch instead of dropping single records.
            throw new IllegalStateException("segment-sink: failed to serialise batch", e);
        }
    }

    private JsonNode parseProperties(SinkRecord r) {
        byte[] value = r.value();
        // A null or empty value becomes an empty properties object.
        if (value == null || value.length == 0) return MAPPER.createObjectNode();
        try {
            JsonNode node = MAPPER.readTree(value);
            if (node != null && node.isObject()) return node;
        } catch (Exception ignored) {
            // Non-JSON values fall through to a wrapped object.
        }
        // Non-object or non-JSON values are wrapped under "value".
        ObjectNode wrapper = MAPPER.createObjectNode();
        // The raw bytes are stored as text. For example, a value of [1,2] becomes
        // {"value":"[1,2]"}.
        wrapper.put("value", new String(value, StandardCharsets.UTF_8));
        return wrapper;
    }

    private String resolveUserId(JsonNode properties, String userIdField, SinkRecord r) {
        if (userIdField != null && !userIdField.isBlank()) {
            JsonNode field = properties.get(userIdField);
            // A JSON null is skipped. Objects and arrays give empty text and so also fall through
            // to the record key.
            if (field != null && !field.isNull()) {
                String v = field.asText();
                if (v != null && !v.isBlank()) return v;
            }
        }
        if (r.key() != null && !r.key().isBlank()) return r.key();
        return "anonymous";
    }
}
