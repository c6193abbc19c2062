/*
 * Serialises a batch for the Splunk HTTP Event Collector as newline-delimited JSON envelopes, one
 * per record, rather than as a single array. Each envelope holds the parsed record value as event,
 * a time in epoch seconds, and the optional sourcetype, source, index and host settings. The
 * endpoint is normalised from the configured URL, and the token is sent in a Splunk-scheme
 * Authorization header.
 */
package com.cydato.connect.observability;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.AnalyticsEventSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Splunk HTTP Event Collector (HEC) sink.
 *
 * <p>{@code splunk.hec.url} may target either the base HEC URL
 * ({@code https://host:8088}), the collector path
 * ({@code https://host:8088/services/collector}), or the event endpoint
 * directly. The connector normalises whichever form the operator provides
 * to {@code /services/collector/event}.
 *
 * <p>Authentication uses the {@code Authorization: Splunk &lt;token&gt;} header.
 */
public final class SplunkHecSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String COLLECTOR_PATH = "/services/collector/event";

    public SplunkHecSinkConnector() {
        super();
    }

    public SplunkHecSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()  { return "splunk-hec-sink"; }
    @Override protected String displayName() { return "Splunk HEC"; }
    @Override protected String configPrefix() { return "splunk"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        if (cfg.getString("splunk.hec.url", "").isBlank()) {
            throw new IllegalArgumentException("splunk.hec.url is required");
        }
        if (cfg.getString("splunk.hec.token", "").isBlank()) {
            throw new IllegalArgumentException("splunk.hec.token is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        String base = cfg.getString("splunk.hec.url", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.endsWith(COLLECTOR_PATH)) return base;
        if (base.endsWith("/services/collector")) return base + "/event";
        return base + COLLECTOR_PATH;
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        return Map.of("Authorization", "Splunk " + cfg.getString("splunk.hec.token", ""));
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ConnectorConfig cfg = config();
        String sourcetype = cfg.getString("splunk.sourcetype", null);
        String source     = cfg.getString("splunk.source",     null);
        String index      = cfg.getString("splunk.index",      null);
        String host       = cfg.getString("splunk.host",       null);

        // Envelopes are concatenated as raw bytes, so an empty batch yields an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (SinkRecord r : batch) {
                ObjectNode envelope = MAPPER.createObjectNode();
                // The parsed node is kept at whatever JSON type it has, so a number or array stays
                // structured instead of being wrapped in a message field.
                envelope.set("event", parseEvent(r));
                long tsMs = r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis();
                // Milliseconds become fractional seconds, so 1234 ms gives 1.234. A non-positive
                // timestamp is replaced by the current clock first.
                envelope.put("time", tsMs / 1000.0d);
                if (sourcetype != null && !sourcetype.isBlank()) envelope.put("sourcetype", sourcetype);
                if (source     != null && !source.isBlank())     envelope.put("source", source);
                if (index      != null && !index.isBlank())      envelope.put("index",  index);
                if (host       != null && !host.isBlank())       envelope.put("host",   host);
                out.write(MAPPER.writeValueAsBytes(envelope));
                // Every envelope, including the last, is followed by a newline.
                out.write('\n');
            }
        } catch (IOException e) {
            // JsonProcessingException is an IOException, and OutputStream.write(byte[]) declares
            // IOException, so this single catch covers both and rethrows unchecked.
            throw new IllegalStateException("splunk-hec-sink: failed to serialise HEC batch", e);
        }
        return out.toByteArray();
    }

    private JsonNode parseEvent(SinkRecord r) {
        byte[] value = r.value();
        // A null or empty value becomes an empty-string event rather than null, so every envelope
        // has an event field.
        if (value == null || value.length == 0) {
            return MAPPER.getNodeFactory().textNode("");
        }
        try {
            JsonNode node = MAPPER.readTree(value);
            if (node != null && !node.isMissingNode()) return node;
        } catch (Exception ignore) { /* fall through to text wrap */ }
        // Text Jackson rejects, or a missing-node result, is sent as a UTF-8 string event.
        return MAPPER.getNodeFactory().textNode(new String(value, StandardCharsets.UTF_8));
    }
}
