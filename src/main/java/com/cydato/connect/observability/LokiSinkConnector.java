/*
 * Encodes a batch as a Loki push body holding one stream. The stream is labelled only with the job
 * setting, and its values are [nanosecond timestamp, line] pairs. Unlike the JSON-parsing sinks,
 * record values are not parsed: each is sent as its raw UTF-8 text. Only loki.url is required;
 * tenant and bearer-token headers are added only when set.
 */
package com.cydato.connect.observability;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.AnalyticsEventSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Grafana Loki log sink (push API).
 *
 * <p>Endpoint: {@code POST &lt;base&gt;/loki/api/v1/push}. Each batch becomes a
 * single stream labelled with {@code job=&lt;loki.job&gt;} (default
 * {@code pulse}); record values are appended as log lines timestamped in
 * nanoseconds. Setting {@code loki.tenant} adds the {@code X-Scope-OrgID}
 * header.
 */
public final class LokiSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PUSH_PATH = "/loki/api/v1/push";

    public LokiSinkConnector() {
        super();
    }

    public LokiSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()  { return "loki-sink"; }
    @Override protected String displayName() { return "Loki"; }
    @Override protected String configPrefix() { return "loki"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        if (cfg.getString("loki.url", "").isBlank()) {
            throw new IllegalArgumentException("loki.url is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        String base = cfg.getString("loki.url", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base.endsWith(PUSH_PATH) ? base : base + PUSH_PATH;
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // An insertion-ordered map that stays empty when neither a tenant nor a token is
        // configured.
        Map<String, String> headers = new LinkedHashMap<>();
        String tenant = cfg.getString("loki.tenant", "");
        if (!tenant.isBlank()) headers.put("X-Scope-OrgID", tenant);
        String token = cfg.getString("loki.token", "");
        if (!token.isBlank()) headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        String job = config().getString("loki.job", "pulse");

        ObjectNode stream = MAPPER.createObjectNode();
        ObjectNode labels = stream.putObject("stream");
        labels.put("job", job);

        ArrayNode values = stream.putArray("values");
        for (SinkRecord r : batch) {
            // Non-positive timestamps fall back to the current clock. Milliseconds are then scaled
            // to nanoseconds and sent as a decimal string, so 1500 ms gives "1500000000".
            long tsMs = r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis();
            String tsNs = Long.toString(tsMs * 1_000_000L);
            // A null value becomes an empty log line; bytes are decoded as UTF-8 without any JSON
            // parsing.
            String line = new String(r.value() == null ? new byte[0] : r.value(), StandardCharsets.UTF_8);
            ArrayNode tuple = values.addArray();
            tuple.add(tsNs);
            tuple.add(line);
        }

        ObjectNode root = MAPPER.createObjectNode();
        // The whole batch goes into a single stream under the top-level streams array.
        root.putArray("streams").add(stream);
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            // A serialisation failure is rethrown unchecked, wrapped with the provider id.
            throw new IllegalStateException("loki-sink: failed to serialise batch", e);
        }
    }
}
