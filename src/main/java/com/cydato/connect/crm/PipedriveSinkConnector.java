package com.cydato.connect.crm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.PerEventAnalyticsSinkBase;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sends one Pipedrive entity per record to {@code /v1/<object>} using
 * the API-token-as-query auth scheme.
 *
 * <p>Pipedrive's API auth differs from every other CRM here: the
 * token rides the URL query string ({@code api_token=<token>}), not
 * an {@code Authorization} header. To fit that into
 * {@link PerEventAnalyticsSinkBase} we override
 * {@link #endpoint(ConnectorConfig)} to fold the token into
 * the URL and return an empty auth-headers map - the assembled URL
 * carries the credential. The token is URL-encoded so values
 * containing reserved characters round-trip correctly.
 */
public final class PipedriveSinkConnector extends PerEventAnalyticsSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public PipedriveSinkConnector() {
        super();
    }

    /** Test seam - inject an HTTP factory. */
    public PipedriveSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "pipedrive-sink"; }
    @Override protected String displayName()  { return "Pipedrive"; }
    @Override protected String configPrefix() { return "pipedrive"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // Only the token is required; the URL and object have defaults.
        if (cfg.getString("pipedrive.token", "").isBlank()) {
            throw new IllegalArgumentException("pipedrive.token is required");
        }
    }

    /**
     * Build the per-object URL with the API token fused into the
     * query string. The token is URL-encoded before concatenation.
     */
    @Override
    protected String endpoint(ConnectorConfig cfg) {
        // Trailing slashes are stripped so the path join has a single slash.
        String base = cfg.getString("pipedrive.url", "https://api.pipedrive.com").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // The object name is trimmed but not encoded. The default "notes" gives
        // ".../v1/notes?api_token=...".
        String object = cfg.getString("pipedrive.object", "notes").trim();
        // Form encoding: space becomes "+" and reserved characters are percent-escaped, so "a b+c"
        // becomes "a+b%2Bc".
        String token = URLEncoder.encode(
            cfg.getString("pipedrive.token", ""),
            StandardCharsets.UTF_8);
        // The returned string carries the credential itself, because authHeaders adds none.
        return base + "/v1/" + object + "?api_token=" + token;
    }

    /**
     * Intentionally empty - Pipedrive embeds the API token in the
     * URL, not in an {@code Authorization} header.
     */
    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        return Map.of();
    }

    @Override
    protected String groupKey(SinkRecord record) {
        // Each record is its own POST.
        return record.topic() + "-" + record.partition() + "-" + record.offset();
    }

    @Override
    protected byte[] encodeGroup(String key, List<SinkRecord> group) {
        // Only the first record is used; each record has its own group key.
        SinkRecord r = group.get(0);
        byte[] value = r.value();
        JsonNode body = null;
        // A JSON object is posted unchanged. Anything else becomes {"content": text}, so "call
        // back" gives {"content":"call back"} and null gives {"content":""}.
        if (value != null && value.length > 0) {
            try {
                JsonNode node = MAPPER.readTree(value);
                if (node != null && node.isObject()) body = node;
            } catch (Exception ignored) {
                // fall through
            }
        }
        if (body == null) {
            ObjectNode wrapper = MAPPER.createObjectNode();
            wrapper.put("content", value == null
                ? ""
                : new String(value, StandardCharsets.UTF_8));
            body = wrapper;
        }
        try {
            return MAPPER.writeValueAsBytes(body);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                "pipedrive-sink: failed to serialise body", e);
        }
    }
}
