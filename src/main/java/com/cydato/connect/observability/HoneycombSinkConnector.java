/*
 * Wraps each sink record in a Honeycomb batch-event envelope holding an ISO-8601 time and a data
 * object, and sends the batch as one JSON array. The endpoint is built from a base URL plus the
 * dataset, and the key goes in a team header. validateConfig requires both the key and the
 * dataset.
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
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Honeycomb batch-events sink. Each record is wrapped into the Honeycomb
 * batch-event shape:
 *
 * <pre>
 * { "time": "iso8601", "data": &lt;original record&gt; }
 * </pre>
 *
 * <p>Endpoint: {@code POST https://api.honeycomb.io/1/batch/&lt;DATASET&gt;}.
 */
public final class HoneycombSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_URL = "https://api.honeycomb.io";

    public HoneycombSinkConnector() {
        super();
    }

    public HoneycombSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()  { return "honeycomb-sink"; }
    @Override protected String displayName() { return "Honeycomb"; }
    @Override protected String configPrefix() { return "honeycomb"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        if (cfg.getString("honeycomb.api.key", "").isBlank()) {
            throw new IllegalArgumentException("honeycomb.api.key is required");
        }
        if (cfg.getString("honeycomb.dataset", "").isBlank()) {
            throw new IllegalArgumentException("honeycomb.dataset is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        String base = cfg.getString("honeycomb.url", DEFAULT_URL).trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String dataset = cfg.getString("honeycomb.dataset", "").trim();
        return base + "/1/batch/" + dataset;
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        return Map.of("X-Honeycomb-Team", cfg.getString("honeycomb.api.key", ""));
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ArrayNode arr = MAPPER.createArrayNode();
        for (SinkRecord r : batch) {
            ObjectNode envelope = MAPPER.createObjectNode();
            // A zero or negative timestamp is treated as missing and replaced by the current wall
            // clock, so every envelope carries a time.
            long tsMs = r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis();
            // Instant.toString renders UTC ISO-8601 text ending in Z, and prints fractional
            // seconds only when they are non-zero.
            envelope.put("time", Instant.ofEpochMilli(tsMs).toString());
            JsonNode parsed = parse(r);
            if (parsed != null && parsed.isObject()) {
                // An object value becomes data directly. Everything else is placed under
                // data.message, so data is always an object.
                envelope.set("data", parsed);
            } else {
                ObjectNode data = envelope.putObject("data");
                // Arrays keep their JSON text, and scalars and text nodes give their plain text. A
                // null or empty value gives an empty message.
                data.put("message", parsed != null
                        ? (parsed.isArray() ? parsed.toString() : parsed.asText())
                        : new String(r.value() == null ? new byte[0] : r.value(), StandardCharsets.UTF_8));
            }
            arr.add(envelope);
        }
        try {
            return MAPPER.writeValueAsBytes(arr);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("honeycomb-sink: failed to serialise batch", e);
        }
    }

    private JsonNode parse(SinkRecord r) {
        byte[] value = r.value();
        // Null or empty values return null and end up as an empty message. Input Jackson rejects,
        // or a missing-node result, is kept as its UTF-8 text.
        if (value == null || value.length == 0) return null;
        try {
            JsonNode node = MAPPER.readTree(value);
            if (node != null && !node.isMissingNode()) return node;
        } catch (Exception ignore) { /* fall through */ }
        return MAPPER.getNodeFactory().textNode(new String(value, StandardCharsets.UTF_8));
    }
}
