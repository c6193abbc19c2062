/*
 * Turns a batch into a JSON array of New Relic events and posts it to the operator-supplied URL
 * with an Api-Key header. Each event is tagged with the configured event type. Record values that
 * parse to JSON objects are used as the event itself, and anything else is wrapped under message.
 * validateConfig requires both the URL and the key.
 */
package com.cydato.connect.observability;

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
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * New Relic event sink.
 *
 * <p>Endpoint: a fully-formed URL provided by the operator in
 * {@code newrelic.url}. Every event gets the configured {@code eventType}.
 */
public final class NewRelicSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public NewRelicSinkConnector() {
        super();
    }

    public NewRelicSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()  { return "newrelic-sink"; }
    @Override protected String displayName() { return "New Relic"; }
    @Override protected String configPrefix() { return "newrelic"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        if (cfg.getString("newrelic.url", "").isBlank()) {
            throw new IllegalArgumentException("newrelic.url is required");
        }
        if (cfg.getString("newrelic.api.key", "").isBlank()) {
            throw new IllegalArgumentException("newrelic.api.key is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        // The URL is used verbatim, with no trimming or path appended, so the configured value has
        // to be the complete target.
        return cfg.getString("newrelic.url", "");
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        return Map.of("Api-Key", cfg.getString("newrelic.api.key", ""));
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        // Read once per batch and applied to every event; PulseEvent is the fallback passed to
        // getString.
        String eventType = config().getString("newrelic.event.type", "PulseEvent");
        ArrayNode arr = MAPPER.createArrayNode();
        for (SinkRecord r : batch) {
            JsonNode parsed = parse(r);
            ObjectNode event;
            if (parsed != null && parsed.isObject()) {
                event = (ObjectNode) parsed;
            } else {
                event = MAPPER.createObjectNode();
                // Objects were handled above, so isContainerNode only matches arrays here: [1,2]
                // becomes the text "[1,2]". Scalars give their plain text, and a null or empty
                // value gives an empty message.
                event.put("message", parsed != null
                        ? (parsed.isContainerNode() ? parsed.toString() : parsed.asText())
                        : new String(r.value() == null ? new byte[0] : r.value(), StandardCharsets.UTF_8));
            }
            // Written last, so it overwrites any eventType field the record's own JSON object
            // carried.
            event.put("eventType", eventType);
            arr.add(event);
        }
        try {
            return MAPPER.writeValueAsBytes(arr);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("newrelic-sink: failed to serialise batch", e);
        }
    }

    private JsonNode parse(SinkRecord r) {
        byte[] value = r.value();
        // Null or empty values return null. Text Jackson cannot parse, or a missing-node result,
        // is kept as a UTF-8 text node.
        if (value == null || value.length == 0) return null;
        try {
            JsonNode node = MAPPER.readTree(value);
            if (node != null && !node.isMissingNode()) return node;
        } catch (Exception ignore) { /* fall through */ }
        return MAPPER.getNodeFactory().textNode(new String(value, StandardCharsets.UTF_8));
    }
}
