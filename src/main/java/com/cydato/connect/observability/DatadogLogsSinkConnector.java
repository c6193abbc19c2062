/*
 * Turns a batch of sink records into a JSON array of Datadog log entries, and supplies the
 * endpoint, API-key header and config check that the shared sink base calls for. Each record value
 * is parsed into a Jackson tree. JSON objects become entries directly, and other values are
 * wrapped under message. The same optional source, service, tags and hostname settings are then
 * stamped onto every entry.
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
 * Datadog log-intake sink.
 *
 * <p>Each record value is parsed as JSON. Objects are sent as log entries
 * verbatim; anything else becomes the {@code message} field of a new entry.
 * Configured source, service, tags and hostname are added to every entry,
 * and the batch is sent as a JSON-array body.
 */
public final class DatadogLogsSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_URL = "https://http-intake.logs.datadoghq.com/api/v2/logs";

    public DatadogLogsSinkConnector() {
        super();
    }

    public DatadogLogsSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()  { return "datadog-logs-sink"; }
    @Override protected String displayName() { return "Datadog Logs"; }
    @Override protected String configPrefix() { return "datadog.logs"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // An unset key reads as "" and a whitespace-only key is blank, so both are rejected.
        if (cfg.getString("datadog.logs.api.key", "").isBlank()) {
            throw new IllegalArgumentException("datadog.logs.api.key is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        // The configured URL is passed through as given, without trimming or path changes.
        return cfg.getString("datadog.logs.url", DEFAULT_URL);
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        return Map.of("DD-API-KEY", cfg.getString("datadog.logs.api.key", ""));
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ConnectorConfig cfg = config();
        // These four optional settings are read once per batch rather than per record; a null or
        // blank value means the field is left off every entry.
        String source   = cfg.getString("datadog.logs.source",   null);
        String service  = cfg.getString("datadog.logs.service",  null);
        String tags     = cfg.getString("datadog.logs.tags",     null);
        String hostname = cfg.getString("datadog.logs.hostname", null);

        ArrayNode arr = MAPPER.createArrayNode();
        for (SinkRecord r : batch) {
            JsonNode parsed = parse(r);
            ObjectNode entry;
            // A parsed object is reused as the entry itself, so the fields added below overwrite
            // any same-named keys the record already carried.
            if (parsed != null && parsed.isObject()) {
                entry = (ObjectNode) parsed;
            } else {
                entry = MAPPER.createObjectNode();
                // An array keeps its JSON text, so [1,2] gives "[1,2]". A scalar or text node
                // gives its plain text, so "hi" gives hi and JSON null gives "null". A null parse,
                // which only comes from a null or empty value, gives an empty message.
                entry.put("message", parsed != null
                        ? (parsed.isArray() ? parsed.toString() : parsed.asText())
                        : new String(r.value() == null ? new byte[0] : r.value(), StandardCharsets.UTF_8));
            }
            if (source   != null && !source.isBlank())   entry.put("ddsource", source);
            if (service  != null && !service.isBlank())  entry.put("service",  service);
            if (tags     != null && !tags.isBlank())     entry.put("ddtags",   tags);
            if (hostname != null && !hostname.isBlank()) entry.put("hostname", hostname);
            arr.add(entry);
        }
        try {
            // A serialisation failure is rethrown unchecked, wrapped with the provider id.
            return MAPPER.writeValueAsBytes(arr);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("datadog-logs-sink: failed to serialise batch", e);
        }
    }

    private JsonNode parse(SinkRecord r) {
        byte[] value = r.value();
        // Null and zero-length values yield null, which encodeBatch turns into an empty message.
        if (value == null || value.length == 0) return null;
        try {
            JsonNode node = MAPPER.readTree(value);
            if (node != null && !node.isMissingNode()) return node;
        } catch (Exception ignore) { /* fall through to text wrap */ }
        // Input Jackson rejects, such as hello world, or a missing-node result is wrapped as a
        // UTF-8 text node, so it lands verbatim in message.
        return MAPPER.getNodeFactory().textNode(new String(value, StandardCharsets.UTF_8));
    }
}
