package com.cydato.connect.olap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.AnalyticsEventSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sink that writes events into a {@code ClickHouse} table over its HTTP
 * interface using the {@code JSONEachRow} format — one JSON object per line.
 *
 * <p>Configuration:
 * <ul>
 *   <li>{@code clickhouse.url} — ClickHouse HTTP endpoint, e.g.
 *       {@code http://localhost:8123}</li>
 *   <li>{@code clickhouse.table} — table name (db-qualified allowed)</li>
 *   <li>{@code clickhouse.user} — optional Basic-auth user</li>
 *   <li>{@code clickhouse.password} — optional Basic-auth password</li>
 * </ul>
 *
 * <p>Each {@link SinkRecord} payload is parsed as JSON when possible. If the
 * record value is already a JSON object it is used verbatim as the row;
 * otherwise we wrap the raw bytes under a single "value" field so the data is
 * preserved and the row is still valid JSON.
 */
public final class ClickHouseSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public ClickHouseSinkConnector() { super(); }

    public ClickHouseSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "clickhouse-sink"; }
    @Override protected String displayName()  { return "ClickHouse"; }
    @Override protected String configPrefix() { return "clickhouse"; }

    @Override
    protected void validateConfig(com.cydato.connect.config.ConnectorConfig cfg) {
        if (cfg.getString("clickhouse.url", "").isBlank()) {
            throw new IllegalArgumentException("clickhouse.url is required");
        }
        if (cfg.getString("clickhouse.table", "").isBlank()) {
            throw new IllegalArgumentException("clickhouse.table is required");
        }
    }

    @Override
    protected String endpoint(com.cydato.connect.config.ConnectorConfig cfg) {
        String base = cfg.getString("clickhouse.url", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String table = cfg.getString("clickhouse.table", "").trim();
        // The table name is placed into the statement exactly as configured, so a db-qualified
        // name like "db.events" works. The request body then carries only the rows.
        String query = "INSERT INTO " + table + " FORMAT JSONEachRow";
        // The whole INSERT statement is percent-encoded into the query parameter. Spaces become
        // "+", for example "INSERT+INTO+db.events+FORMAT+JSONEachRow".
        return base + "/?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    }

    @Override
    protected Map<String, String> authHeaders(com.cydato.connect.config.ConnectorConfig cfg) {
        Map<String, String> headers = new LinkedHashMap<>();
        String user = cfg.getString("clickhouse.user", "");
        // Basic auth is sent only when a user is set. The password may be empty, which encodes
        // "user:" into the token.
        if (!user.isBlank()) {
            String pwd = cfg.getString("clickhouse.password", "");
            String token = Base64.getEncoder().encodeToString(
                (user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + token);
        }
        return headers;
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Each row is followed by a newline, as JSONEachRow expects. An empty batch gives an
            // empty body.
            for (SinkRecord r : batch) {
                JsonNode row = toRow(r);
                out.write(MAPPER.writeValueAsBytes(row));
                out.write('\n');
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked because encodeBatch declares no checked
            // exceptions.
            throw new IllegalStateException("clickhouse-sink: failed to serialise rows", e);
        }
        return out.toByteArray();
    }

    /**
     * Try to interpret the record payload as a JSON object. If it parses,
     * return it untouched; otherwise wrap bytes as a {@code value} string
     * field so we always emit a valid JSONEachRow line.
     */
    private JsonNode toRow(SinkRecord r) {
        byte[] value = r.value();
        // A null or empty payload skips parsing and goes straight to the wrapper. Null becomes
        // {"value":""}, the same as an empty payload.
        if (value != null && value.length > 0) {
            try {
                JsonNode node = MAPPER.readTree(value);
                // Only JSON objects pass through as rows. Arrays, scalars and unparsable bytes are
                // wrapped, so a payload of 42 becomes {"value":"42"}.
                if (node != null && node.isObject()) return node;
            } catch (Exception ignored) {
                // fall through to wrap
            }
        }
        ObjectNode wrapper = MAPPER.createObjectNode();
        wrapper.put("value",
            value == null ? "" : new String(value, StandardCharsets.UTF_8));
        return wrapper;
    }
}
