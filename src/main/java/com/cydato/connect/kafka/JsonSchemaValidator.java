package com.cydato.connect.kafka;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON schema validator that fetches schemas from a schema registry and validates
 * message payloads against them using basic structural validation.
 *
 * <p>This implementation fetches the latest schema for a topic from the registry's REST API,
 * then performs lightweight validation: checking required fields and basic type correctness.
 * It is not a full JSON Schema validator.</p>
 *
 * <p>Schemas are cached with a fixed TTL to avoid per-record HTTP calls to the
 * registry in the hot path.</p>
 */
public final class JsonSchemaValidator implements SchemaValidator {

    private static final Logger LOG = LoggerFactory.getLogger(JsonSchemaValidator.class);

    /** Cache size above which expired entries are purged. */
    private static final int MAX_CACHE_SIZE = 1000;

    /** Cache TTL in milliseconds: 5 minutes. */
    private static final long CACHE_TTL_MS = 300_000L;

    /** Connect and request timeout for schema registry calls. */
    private static final Duration REGISTRY_TIMEOUT = Duration.ofSeconds(10);

    private final ObjectMapper objectMapper;
    private final String schemaRegistryUrl;

    /** Cached schemas keyed by topic name. */
    private final ConcurrentHashMap<String, CachedSchema> schemaCache = new ConcurrentHashMap<>();

    private record CachedSchema(JsonNode schema, long cachedAtMs) {
        boolean isExpired() {
            // The comparison is strictly greater, so an entry exactly 300,000 ms (5 minutes) old
            // is still valid. Wall-clock jumps shorten or extend the lifetime.
            return System.currentTimeMillis() - cachedAtMs > CACHE_TTL_MS;
        }
    }

    /**
     * Creates a JSON schema validator with a default ObjectMapper and no schema registry (passthrough).
     */
    public JsonSchemaValidator() {
        this(new ObjectMapper(), null);
    }

    /**
     * Creates a JSON schema validator with a custom ObjectMapper and no schema registry.
     *
     * @param objectMapper the Jackson ObjectMapper
     */
    public JsonSchemaValidator(ObjectMapper objectMapper) {
        this(objectMapper, null);
    }

    /**
     * Creates a JSON schema validator with the specified configuration.
     *
     * @param objectMapper      the Jackson ObjectMapper
     * @param schemaRegistryUrl the schema registry REST API URL; if {@code null}, only JSON syntax is validated
     */
    public JsonSchemaValidator(ObjectMapper objectMapper, String schemaRegistryUrl) {
        this.objectMapper = objectMapper;
        this.schemaRegistryUrl = schemaRegistryUrl;
    }

    @Override
    public void validate(String topic, byte[] key, byte[] value) throws SchemaValidationException {
        // Null or empty values skip even the syntax check. The key is never inspected.
        if (value == null || value.length == 0) {
            return;
        }

        // Parse the JSON payload (always validates syntax)
        JsonNode parsed;
        try {
            parsed = objectMapper.readTree(value);
        } catch (Exception e) {
            throw new SchemaValidationException(
                "Invalid JSON payload for topic '%s': %s".formatted(topic, e.getMessage()), e);
        }

        // If no registry URL, basic JSON validation is sufficient
        if (schemaRegistryUrl == null) {
            // Without a registry, any syntactically valid JSON passes, including bare scalars and
            // arrays.
            return;
        }

        // Fetch schema from registry and validate structure
        validateAgainstSchema(topic, parsed);
    }

    /**
     * Validates the parsed JSON payload against a schema fetched from the registry.
     *
     * <p>Performs the following checks:</p>
     * <ol>
     *   <li>All required fields (from the schema's {@code "required"} array) are present</li>
     *   <li>Fields declared in {@code "properties"} match their declared {@code "type"}</li>
     * </ol>
     *
     * @param topic   the Kafka topic name
     * @param payload the parsed JSON payload
     * @throws SchemaValidationException if the payload violates the schema
     */
    private void validateAgainstSchema(String topic, JsonNode payload) throws SchemaValidationException {
        // Periodic cache eviction
        if (schemaCache.size() > MAX_CACHE_SIZE) {
            // This sweep only drops expired entries. While the cache stays above 1000 live topics,
            // every call repeats the full scan.
            schemaCache.entrySet().removeIf(e -> e.getValue().isExpired());
        }

        CachedSchema cached = schemaCache.get(topic);
        // An expired entry is dropped here and refetched on this call.
        if (cached != null && cached.isExpired()) {
            schemaCache.remove(topic);
            cached = null;
        }

        JsonNode schema;
        if (cached != null) {
            schema = cached.schema();
        } else {
            // Fetch and cache
            schema = fetchSchema(topic);
            // A null schema is cached too, whether from a 404 or a fetch failure. Such topics are
            // not retried for up to 5 minutes. Two threads missing at once may both fetch, and the
            // last put wins.
            schemaCache.put(topic, new CachedSchema(schema, System.currentTimeMillis()));
        }

        if (schema == null) {
            // No schema found in registry for this topic; allow through
            return;
        }

        JsonNode properties = schema.get("properties");
        JsonNode required = schema.get("required");

        // Check required fields
        if (required != null && required.isArray()) {
            for (JsonNode field : required) {
                String fieldName = field.asText();
                // has() is false on non-object payloads, so an array or scalar payload fails any
                // required field.
                if (!payload.has(fieldName)) {
                    throw new SchemaValidationException(
                        "Missing required field '%s' for topic '%s'".formatted(fieldName, topic));
                }
            }
        }

        // Check field types
        if (properties != null && properties.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fieldIterator = properties.fields();
            while (fieldIterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = fieldIterator.next();
                String fieldName = entry.getKey();
                JsonNode fieldSchema = entry.getValue();
                // Only top-level fields are checked. Nested objects are not descended into.
                JsonNode fieldValue = payload.get(fieldName);

                // Skip fields not present in payload (optional fields)
                if (fieldValue == null) {
                    continue;
                }

                // A field present as JSON null is checked against its type rather than skipped. A
                // type given as an array yields "" from asText and passes as an unknown type.
                String expectedType = fieldSchema.has("type") ? fieldSchema.get("type").asText() : null;
                if (expectedType != null && !isTypeMatch(fieldValue, expectedType)) {
                    throw new SchemaValidationException(
                        "Field '%s' in topic '%s' expected type '%s' but got '%s'"
                            .formatted(fieldName, topic, expectedType,
                                       fieldValue.getNodeType().toString().toLowerCase()));
                }
            }
        }
    }

    /**
     * Fetches the latest schema for a topic from the schema registry REST API.
     *
     * <p>The registry is expected to serve schemas at:
     * {@code GET {registryUrl}/subjects/{topic}-value/versions/latest}</p>
     *
     * @param topic the Kafka topic name
     * @return the parsed JSON schema node, or {@code null} if no schema is found
     */
    private JsonNode fetchSchema(String topic) {
        try {
            // The topic is inserted without URL encoding. Characters illegal in a URI make
            // URI.create throw, and that is handled below as "no schema".
            String subjectUrl = schemaRegistryUrl.endsWith("/")
                ? schemaRegistryUrl + "subjects/" + topic + "-value/versions/latest"
                : schemaRegistryUrl + "/subjects/" + topic + "-value/versions/latest";

            // A new client is built per fetch, but fetches only happen on cache misses.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(REGISTRY_TIMEOUT)
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(subjectUrl))
                    .timeout(REGISTRY_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            // This is a synchronous call that blocks the validating thread until the registry
            // answers or the timeout elapses.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 404) {
                LOG.debug("No schema found for topic '{}' at registry {}", topic, schemaRegistryUrl);
                return null;
            }

            if (response.statusCode() != 200) {
                LOG.warn("Schema registry returned status {} for topic '{}'", response.statusCode(), topic);
                return null;
            }

            JsonNode registryResponse = objectMapper.readTree(response.body());
            // The registry returns the schema as a string within a "schema" field
            String schemaStr = registryResponse.get("schema").asText();
            // A response without a "schema" field throws here and ends up as null via the catch.
            return objectMapper.readTree(schemaStr);

        } catch (Exception e) {
            LOG.warn("Failed to fetch schema for topic '{}' from registry {}: {}",
                     topic, schemaRegistryUrl, e.getMessage());
            // Every failure, including parse errors, is treated like a 404 and cached as no
            // schema.
            return null; // Fail open: if registry is unreachable, allow through
        }
    }

    /**
     * Checks if a JSON value matches a declared JSON Schema type.
     *
     * @param value        the parsed JSON value
     * @param expectedType the declared type from the schema ("string", "number", "integer", "boolean", "object", "array", "null")
     * @return {@code true} if the value matches the expected type
     */
    private boolean isTypeMatch(JsonNode value, String expectedType) {
        return switch (expectedType) {
            case "string" -> value.isTextual();
            // "number" also accepts integral values.
            case "number" -> value.isNumber();
            // Jackson parses 1.0 as a floating-point node, so it fails "integer".
            case "integer" -> value.isIntegralNumber();
            case "boolean" -> value.isBoolean();
            case "object" -> value.isObject();
            case "array" -> value.isArray();
            case "null" -> value.isNull();
            default -> true; // Unknown types pass through
        };
    }
}
