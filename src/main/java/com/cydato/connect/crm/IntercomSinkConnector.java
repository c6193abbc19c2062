package com.cydato.connect.crm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.PerEventAnalyticsSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sends one Intercom event per record via {@code POST /events}.
 *
 * <p>Each event carries {@code event_name}, {@code created_at} (UNIX
 * epoch <em>seconds</em>), and a {@code user_id}. The record's JSON
 * object fields, if any, are forwarded as {@code metadata}.
 *
 * <p>The mapping from Pulse record to Intercom event is configurable:
 * <ul>
 *   <li>{@code intercom.event.name} - default ({@code "pulse_event"}).
 *       The whole record is sent under this single event name.</li>
 *   <li>{@code intercom.user.id.field} - optional. When set, the record's
 *       JSON payload is parsed and this field's value is used as
 *       {@code user_id}. Otherwise the record's {@code key} is used,
 *       or {@code "anonymous"} when the key is blank.</li>
 * </ul>
 */
public final class IntercomSinkConnector extends PerEventAnalyticsSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_URL = "https://api.intercom.io";

    public IntercomSinkConnector() {
        super();
    }

    /** Test seam - inject an HTTP factory. */
    public IntercomSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "intercom-sink"; }
    @Override protected String displayName()  { return "Intercom"; }
    @Override protected String configPrefix() { return "intercom"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        if (cfg.getString("intercom.token", "").isBlank()) {
            throw new IllegalArgumentException("intercom.token is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        String base = cfg.getString("intercom.url", DEFAULT_URL).trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/events";
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + cfg.getString("intercom.token", ""));
        // Defaults to "2.11" and can be overridden with intercom.version. The header is sent on
        // every request.
        headers.put("Intercom-Version", cfg.getString("intercom.version", "2.11"));
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    protected String groupKey(SinkRecord record) {
        // One event per record: the topic-partition-offset tuple is unique.
        return record.topic() + "-" + record.partition() + "-" + record.offset();
    }

    @Override
    protected byte[] encodeGroup(String key, List<SinkRecord> group) {
        ConnectorConfig cfg = config();
        String eventName = cfg.getString("intercom.event.name", "pulse_event");
        String userIdField = cfg.getString("intercom.user.id.field", null);
        // Only the first record is encoded; groupKey gives each record its own key.
        SinkRecord r = group.get(0);

        // parseProps never returns null, so the metadata check and resolveUserId need no null
        // guard.
        JsonNode props = parseProps(r);

        ObjectNode event = MAPPER.createObjectNode();
        event.put("event_name", eventName);
        // A timestamp of zero or below counts as missing and is replaced by the wall clock.
        // Milliseconds are truncated to seconds, so 1234567 ms gives 1234.
        long tsMs = r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis();
        event.put("created_at", tsMs / 1000L);
        event.put("user_id", resolveUserId(props, userIdField, r));
        // Metadata is omitted when the value was empty, not an object, or unparsable. Otherwise
        // the whole object is forwarded, including the user-id field.
        if (props.isObject() && props.size() > 0) {
            event.set("metadata", props);
        }

        try {
            return MAPPER.writeValueAsBytes(event);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                "intercom-sink: failed to serialise event", e);
        }
    }

    /**
     * Returns the parsed object, or a fresh empty object for any other input.
     */
    private JsonNode parseProps(SinkRecord r) {
        byte[] value = r.value();
        if (value != null && value.length > 0) {
            try {
                JsonNode node = MAPPER.readTree(value);
                if (node != null && node.isObject()) return node;
            } catch (Exception ignored) {
                // fall through to an empty object
            }
        }
        return MAPPER.createObjectNode();
    }

    /**
     * Tries the configured field, then the record key, then "anonymous". asText turns 42 into
     * "42"; a nested object yields "" and falls through.
     */
    private String resolveUserId(JsonNode props, String userIdField, SinkRecord r) {
        if (userIdField != null && !userIdField.isBlank()) {
            JsonNode field = props.get(userIdField);
            if (field != null && !field.isNull()) {
                String v = field.asText();
                if (v != null && !v.isBlank()) return v;
            }
        }
        // Fall back to the record key, then to a placeholder so we never
        // POST an empty user_id.
        if (r.key() != null && !r.key().isBlank()) return r.key();
        return "anonymous";
    }
}
