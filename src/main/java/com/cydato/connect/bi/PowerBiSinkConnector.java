package com.cydato.connect.bi;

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
 * Power BI push-dataset sink — encodes each batch as a JSON array of rows for
 * the Power BI push URL.
 *
 * <p>Config:</p>
 * <ul>
 *   <li>{@code powerbi.push.url} — push URL (required).</li>
 * </ul>
 *
 * <p>Record values that are not JSON objects are wrapped as
 * {@code {"value": "<string>"}} rows.</p>
 */
public final class PowerBiSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public PowerBiSinkConnector() { super(); }
    public PowerBiSinkConnector(Supplier<HttpClientAdapter> clientFactory) { super(clientFactory); }

    @Override protected String providerId() { return "powerbi-sink"; }
    @Override protected String displayName() { return "Power BI"; }
    @Override protected String configPrefix() { return "powerbi"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // A missing key and a blank value are both rejected.
        if (cfg.getString("powerbi.push.url", "").isBlank()) {
            throw new IllegalArgumentException("powerbi.push.url is required");
        }
    }

    @Override protected String endpoint(ConnectorConfig cfg) {
        return cfg.getString("powerbi.push.url", "");
    }

    /**
     * The request goes to the push URL with no auth header added.
     */
    @Override protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // No extra auth header.
        return Map.of();
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ArrayNode rows = MAPPER.createArrayNode();
        for (SinkRecord r : batch) {
            // One row per record, in batch order. An empty batch encodes as [].
            rows.add(parseRow(r));
        }
        try {
            return MAPPER.writeValueAsBytes(rows);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("powerbi-sink: failed to serialise rows", e);
        }
    }

    /**
     * Parse the record value as a JSON object; otherwise fall back to
     * {@code {"value": "<utf8 string>"}}.
     */
    private JsonNode parseRow(SinkRecord r) {
        byte[] value = r.value();
        // A null or empty value becomes the row {"value": ""}.
        if (value != null && value.length > 0) {
            try {
                JsonNode node = MAPPER.readTree(value);
                // Valid JSON that is not an object, such as an array or a number, falls through to
                // the wrapper too, as does unparseable input.
                if (node != null && node.isObject()) return node;
            } catch (Exception ignore) {
                // fall through
            }
        }
        ObjectNode wrapper = MAPPER.createObjectNode();
        wrapper.put("value", value == null ? "" : new String(value, StandardCharsets.UTF_8));
        return wrapper;
    }
}
