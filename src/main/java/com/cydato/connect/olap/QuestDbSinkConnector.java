/*
 * Plugs QuestDB into the analytics sink base. It requires url and table, and posts each batch to
 * the /write path with millisecond precision. It sends a Bearer header only when a token is set,
 * and builds the body with LineProtocol.encode, using the table name as the measurement.
 */
package com.cydato.connect.olap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.AnalyticsEventSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sink that writes events to QuestDB via its HTTP line-protocol endpoint at
 * {@code /write}.
 *
 * <p>Configuration:
 * <ul>
 *   <li>{@code questdb.url} — base URL, e.g. {@code http://localhost:9000}</li>
 *   <li>{@code questdb.token} — optional bearer token</li>
 *   <li>{@code questdb.table} — target table name</li>
 *   <li>{@code questdb.tags} — static tags passed to the line-protocol encoder</li>
 * </ul>
 */
public final class QuestDbSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public QuestDbSinkConnector() { super(); }

    public QuestDbSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "questdb-sink"; }
    @Override protected String displayName()  { return "QuestDB"; }
    @Override protected String configPrefix() { return "questdb"; }

    @Override
    protected void validateConfig(com.cydato.connect.config.ConnectorConfig cfg) {
        if (cfg.getString("questdb.url", "").isBlank()) {
            throw new IllegalArgumentException("questdb.url is required");
        }
        if (cfg.getString("questdb.table", "").isBlank()) {
            throw new IllegalArgumentException("questdb.table is required");
        }
    }

    @Override
    protected String endpoint(com.cydato.connect.config.ConnectorConfig cfg) {
        String base = cfg.getString("questdb.url", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // The table is not part of the URL and reaches QuestDB only as the measurement name inside
        // the encoded lines.
        return base + "/write?precision=ms";
    }

    @Override
    protected Map<String, String> authHeaders(com.cydato.connect.config.ConnectorConfig cfg) {
        Map<String, String> headers = new LinkedHashMap<>();
        String token = cfg.getString("questdb.token", "");
        // A blank or missing token sends no Authorization header at all, while Content-Type is
        // always set.
        if (!token.isBlank()) headers.put("Authorization", "Bearer " + token);
        headers.put("Content-Type", "text/plain; charset=utf-8");
        return headers;
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        var cfg = config();
        // A config that passed validateConfig has a non-blank table, so it never reaches the
        // "pulse" default here, and the tags default to empty.
        return LineProtocol.encode(
            cfg.getString("questdb.table", "pulse"),
            cfg.getString("questdb.tags", ""),
            batch,
            MAPPER);
    }
}
