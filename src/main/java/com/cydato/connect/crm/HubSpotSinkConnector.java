package com.cydato.connect.crm;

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
 * Emits one batch per {@code tick()} via HubSpot's CRM v3 batch-create
 * endpoint {@code POST /crm/v3/objects/{object}/batch/create}.
 */
public final class HubSpotSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public HubSpotSinkConnector() {
        super();
    }

    /** Test seam - inject an HTTP factory. */
    public HubSpotSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "hubspot-sink"; }
    @Override protected String displayName()  { return "HubSpot"; }
    @Override protected String configPrefix() { return "hubspot"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // Only the token is required; hubspot.object defaults to "contacts".
        if (cfg.getString("hubspot.token", "").isBlank()) {
            throw new IllegalArgumentException("hubspot.token is required");
        }
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        // The object name is trimmed but not URL-encoded. For example, "deals" gives
        // ".../crm/v3/objects/deals/batch/create".
        String object = cfg.getString("hubspot.object", "contacts").trim();
        String base = cfg.getString("hubspot.url", "https://api.hubapi.com").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/crm/v3/objects/" + object + "/batch/create";
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        return Map.of("Authorization", "Bearer " + cfg.getString("hubspot.token", ""));
    }

    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        // Body shape: {"inputs":[{"properties":{...}}, ...]}, with one input per record in batch
        // order. An empty batch gives {"inputs":[]}.
        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode inputs = root.putArray("inputs");
        for (SinkRecord r : batch) {
            ObjectNode input = inputs.addObject();
            input.set("properties", toProperties(r));
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                "hubspot-sink: failed to serialise inputs", e);
        }
    }

    /**
     * Project one record onto HubSpot's {@code properties} map.
     *
     * <p>Mapping priority:
     * <ol>
     *   <li>If the record's value is itself an object, pass it through
     *       as {@code {"properties": <value>}}. The caller is
     *       responsible for naming HubSpot fields when using this
     *       path.</li>
     *   <li>Otherwise wrap the raw value as
     *       {@code {"properties": {"value": <bytes-as-utf8>}}}.</li>
     * </ol>
     */
    private JsonNode toProperties(SinkRecord r) {
        byte[] value = r.value();
        // Null and empty values skip parsing. Arrays, scalars and unparsable bytes also reach the
        // wrapper: "hello" gives {"value":"hello"} and "[1,2]" gives {"value":"[1,2]"}.
        if (value != null && value.length > 0) {
            try {
                JsonNode node = MAPPER.readTree(value);
                if (node != null && node.isObject()) return node;
            } catch (Exception ignored) {
                // fall through to the {value: ...} wrapper
            }
        }
        ObjectNode wrapper = MAPPER.createObjectNode();
        // A null value is sent as an empty string, not JSON null.
        wrapper.put("value", value == null
            ? ""
            : new String(value, StandardCharsets.UTF_8));
        return wrapper;
    }
}
