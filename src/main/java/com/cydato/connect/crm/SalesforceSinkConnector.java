package com.cydato.connect.crm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.analytics.AnalyticsEventSinkBase;
import com.cydato.connect.auth.OAuth2TokenProvider;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpClientAdapter;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Emits one batch of records per {@code tick()} via the Salesforce
 * SObject Collections endpoint ({@code POST /services/data/<api-version>/composite/sobjects}).
 *
 * <p>The instance URL is dynamic and only known after an OAuth2 token
 * round-trip. {@link #endpoint(ConnectorConfig)} therefore asks the
 * {@link OAuth2TokenProvider} for a token and reads the
 * {@code instance_url} field from its response.
 */
public final class SalesforceSinkConnector extends AnalyticsEventSinkBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Initialised in {@link #validateConfig}. */
    private volatile OAuth2TokenProvider tokenProvider;

    public SalesforceSinkConnector() {
        super();
    }

    /** Test seam - inject an HTTP factory. */
    public SalesforceSinkConnector(Supplier<HttpClientAdapter> clientFactory) {
        super(clientFactory);
    }

    @Override protected String providerId()   { return "salesforce-sink"; }
    @Override protected String displayName()  { return "Salesforce"; }
    @Override protected String configPrefix() { return "salesforce"; }

    @Override
    protected void validateConfig(ConnectorConfig cfg) {
        // Client id and secret are required for every grant type.
        require(cfg, "salesforce.client.id");
        require(cfg, "salesforce.client.secret");
        // The password grant needs both username and password. Either one alone falls through to
        // client credentials.
        boolean refresh = !cfg.getString("salesforce.refresh.token", "").isBlank();
        boolean password = !cfg.getString("salesforce.username", "").isBlank()
            && !cfg.getString("salesforce.password", "").isBlank();
        // Grant type: refresh token first, then password, else client credentials.
        tokenProvider = new OAuth2TokenProvider(
            tokenUrl(cfg),
            buildForm(cfg, refresh, password),
            cfg.getLong("salesforce.request.timeout.ms", 30_000L));
    }

    private static void require(ConnectorConfig cfg, String key) {
        if (cfg.getString(key, "").isBlank()) {
            throw new IllegalArgumentException(key + " is required");
        }
    }

    private static String tokenUrl(ConnectorConfig cfg) {
        String login = cfg.getString("salesforce.login.url", "https://login.salesforce.com").trim();
        while (login.endsWith("/")) login = login.substring(0, login.length() - 1);
        return login + "/services/oauth2/token";
    }

    private static Map<String, String> buildForm(ConnectorConfig cfg, boolean refresh, boolean password) {
        // Insertion order is kept: client_id, client_secret, grant_type, then the grant-specific
        // fields.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", cfg.getString("salesforce.client.id", ""));
        form.put("client_secret", cfg.getString("salesforce.client.secret", ""));
        // When a refresh token and a username/password are both configured, only the refresh token
        // is sent.
        if (refresh) {
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", cfg.getString("salesforce.refresh.token", ""));
        } else if (password) {
            form.put("grant_type", "password");
            form.put("username", cfg.getString("salesforce.username", ""));
            form.put("password", cfg.getString("salesforce.password", ""));
        } else {
            form.put("grant_type", "client_credentials");
        }
        return form;
    }

    @Override
    protected String endpoint(ConnectorConfig cfg) {
        // Fetch the token so the provider's response carries instance_url.
        tokenProvider.bearer(httpClient());
        // This must follow the bearer call above, so the field is read from a token response.
        String instance = tokenProvider.responseField("instance_url");
        // A missing instance_url fails the call instead of producing a host-less URL.
        if (instance == null || instance.isBlank()) {
            throw new IllegalStateException(
                "salesforce-sink: token response had no instance_url");
        }
        while (instance.endsWith("/")) instance = instance.substring(0, instance.length() - 1);
        String version = cfg.getString("salesforce.api.version", "v60.0");
        return instance + "/services/data/" + version + "/composite/sobjects";
    }

    @Override
    protected Map<String, String> authHeaders(ConnectorConfig cfg) {
        // Both this method and endpoint call bearer, so each request goes through the provider.
        return Map.of("Authorization", "Bearer " + tokenProvider.bearer(httpClient()));
    }

    /**
     * Build a Salesforce composite-collection request body. A record
     * whose {@code value} is a JSON object is sent as-is; any other
     * value is wrapped as a single {@code value} field. Each record is
     * tagged with the configured {@code salesforce.object} type.
     */
    @Override
    protected byte[] encodeBatch(List<SinkRecord> batch) {
        // Read on every batch; the default type is "Lead".
        String object = config().getString("salesforce.object", "Lead");
        ObjectNode root = MAPPER.createObjectNode();
        // With allOrNone false, Salesforce handles each record independently, so one rejected
        // record does not roll back the rest.
        root.put("allOrNone", false);
        ArrayNode records = root.putArray("records");
        for (SinkRecord r : batch) {
            ObjectNode rec = toRecord(r);
            // putObject replaces any "attributes" the payload already had, so the configured type
            // always wins.
            rec.putObject("attributes").put("type", object);
            records.add(rec);
        }
        try {
            return MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                "salesforce-sink: failed to serialise records", e);
        }
    }

    /**
     * Returns the parsed node itself, which encodeBatch then mutates.
     */
    private ObjectNode toRecord(SinkRecord r) {
        byte[] value = r.value();
        if (value != null && value.length > 0) {
            try {
                JsonNode node = MAPPER.readTree(value);
                if (node != null && node.isObject()) return (ObjectNode) node;
            } catch (Exception ignored) {
                // fall through
            }
        }
        ObjectNode wrapper = MAPPER.createObjectNode();
        // Non-object values are wrapped, and a null value becomes "".
        wrapper.put("value", value == null
            ? ""
            : new String(value, StandardCharsets.UTF_8));
        return wrapper;
    }
}
