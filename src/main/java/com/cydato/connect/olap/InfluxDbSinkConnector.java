/*
 * Plugs InfluxDB into the analytics sink base by overriding its hooks. It supplies a fixed id,
 * name and config prefix, and rejects configs missing url, token, org or bucket. It builds a write
 * URL from those keys, adds token and content-type headers, and makes the request body with
 * LineProtocol.encode. Every hook reads the same influxdb.* keys, so renaming a key means changing
 * both the validation and the method that uses it.
 */
package com.cydato.connect.olap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.AnalyticsEventSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sink that writes events to InfluxDB via the {@code /api/v2/write} HTTP
 * endpoint using the line protocol.
 *
 * <p>Configuration:
 * <ul>
 *   <li>{@code influxdb.url} — base URL, e.g. {@code http://localhost:8086}</li>
 *   <li>{@code influxdb.token} — Influx auth token</li>
 *   <li>{@code influxdb.org} — organisation name or id</li>
 *   <li>{@code influxdb.bucket} — target bucket</li>
 *   <li>{@code influxdb.measurement} — default measurement name (default
 *       {@code "pulse"})</li>
 *   <li>{@code influxdb.tags} — static tags passed to the line-protocol encoder</li>
 * </ul>
 */
public final class InfluxDbSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public InfluxDbSinkConnector() { super(); }

    public InfluxDbSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "influxdb-sink"; }
    @Override protected String displayName()  { return "InfluxDB"; }
    @Override protected String configPrefix() { return "influxdb"; }

    @Override
    protected void validateConfig(com.cydato.connect.config.ConnectorConfig cfg) {
        requireNonBlank(cfg, "influxdb.url");
        requireNonBlank(cfg, "influxdb.token");
        requireNonBlank(cfg, "influxdb.org");
        requireNonBlank(cfg, "influxdb.bucket");
    }

    /**
     * A missing key is read as the "" default, so it fails the same way as an empty one, and a
     * whitespace-only value also fails because isBlank is used.
     */
    private static void requireNonBlank(
            com.cydato.connect.config.ConnectorConfig cfg, String key) {
        if (cfg.getString(key, "").isBlank()) {
            throw new IllegalArgumentException(key + " is required");
        }
    }

    @Override
    protected String endpoint(com.cydato.connect.config.ConnectorConfig cfg) {
        String base = cfg.getString("influxdb.url", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // Org and bucket go into the query string, so they are form-encoded, and an org of "my
        // org" is sent as "my+org".
        String org    = URLEncoder.encode(cfg.getString("influxdb.org", ""),    StandardCharsets.UTF_8);
        String bucket = URLEncoder.encode(cfg.getString("influxdb.bucket", ""), StandardCharsets.UTF_8);
        return base + "/api/v2/write?org=" + org + "&bucket=" + bucket + "&precision=ms";
    }

    @Override
    protected Map<String, String> authHeaders(com.cydato.connect.config.ConnectorConfig cfg) {
        Map<String, String> headers = new LinkedHashMap<>();
        // The token is sent unchanged after the "Token " scheme, and validateConfig is the only
        // place that requires it to be non-blank.
        headers.put("Authorization", "Token " + cfg.getString("influxdb.token", ""));
        headers.put("Content-Type", "text/plain; charset=utf-8");
        return headers;
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        var cfg = config();
        // The measurement falls back to "pulse" and the tags to empty when they are unset, and
        // both are read from config() on every batch rather than cached.
        return LineProtocol.encode(
            cfg.getString("influxdb.measurement", "pulse"),
            cfg.getString("influxdb.tags", ""),
            batch,
            MAPPER);
    }
}
