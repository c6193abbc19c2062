package com.cydato.connect.saas;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.AnalyticsEventSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Airtable sink: writes each batch as one record-creation call
 * against {@code https://api.airtable.com/v0/{base}/{table}}.
 *
 * <h3>Config</h3>
 * <ul>
 *   <li>{@code airtable.base} (required): Airtable base id.</li>
 *   <li>{@code airtable.table} (required): table name. URL-encoded automatically.</li>
 *   <li>{@code airtable.token} (required): access token, sent as a Bearer token.</li>
 *   <li>{@code airtable.url} (optional): API host, default {@code https://api.airtable.com}.</li>
 * </ul>
 *
 * <h3>Record shape</h3>
 * <p>The body of each batch is:
 *
 * <pre>
 * {"records": [{"fields": { ...event JSON as fields... }}, ...]}
 * </pre>
 *
 * If the event value is not a JSON object, the record degrades to
 * {@code {"fields":{"value": "..."}}} rather than dropping.
 */
public final class AirtableSinkConnector extends AnalyticsEventSinkBase {

    /**
     * Shared by all instances; it is only used for parsing and serialising, never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public AirtableSinkConnector() { super(); }
    public AirtableSinkConnector(Supplier<HttpClientAdapter> clientFactory) { super(clientFactory); }

    @Override protected String providerId()   { return "airtable-sink"; }
    @Override protected String displayName()  { return "Airtable"; }
    @Override protected String configPrefix() { return "airtable"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        require(cfg, "airtable.token");
        require(cfg, "airtable.base");
        require(cfg, "airtable.table");
    }

    private static void require(ConnectorConfig cfg, String key) {
        // Blank counts as missing, so a whitespace-only value is rejected like an absent one.
        if (cfg.getString(key, "").isBlank()) {
            throw new IllegalArgumentException(key + " is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        String base  = cfg.getString("airtable.base",  "").trim();
        // Encoding keeps a table name with '/', '?' or '#' inside one path segment, a space as %20
        // (form encoding's '+' is a literal plus in a path). The base id is trimmed but not encoded.
        String table = URLEncoder.encode(cfg.getString("airtable.table", "").trim(), StandardCharsets.UTF_8)
                .replace("+", "%20");
        String url = cfg.getString("airtable.url", "https://api.airtable.com").trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url + "/v0/" + base + "/" + table;
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // The token is sent as configured, without trimming.
        return Map.of("Authorization", "Bearer " + cfg.getString("airtable.token", ""));
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode records = root.putArray("records");
        for (SinkRecord r : batch) {
            // One fields object per record, in batch order. An empty batch yields {"records":[]}.
            records.addObject().set("fields", toFields(r));
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("airtable-sink: failed to serialise records", e);
        }
    }

    /**
     * Only a JSON object body passes through as fields. Arrays, scalars, invalid JSON, empty and
     * null values are wrapped instead. For example, value 42 becomes {"value":"42"} and null
     * becomes {"value":""}.
     */
    private JsonNode toFields(SinkRecord r) {
        byte[] value = r.value();
        if (value != null && value.length > 0) {
            try {
                JsonNode node = MAPPER.readTree(value);
                // isObject rejects arrays, scalars and missing nodes, so they fall through to the
                // wrapper.
                if (node != null && node.isObject()) return node;
            } catch (Exception ignored) { /* fall through */ }
        }
        ObjectNode wrapper = MAPPER.createObjectNode();
        wrapper.put("value", value == null ? "" : new String(value, StandardCharsets.UTF_8));
        return wrapper;
    }
}
