package com.cydato.connect.source.sdk;

import java.util.Map;

/**
 * Inline message transform in a source connector's pipeline.
 * <p>
 * Transforms are applied sequentially between the connector's
 * {@code poll()} output and the EventCollector write.
 * <p>
 * Each transform receives the raw key + payload + headers and can:
 * <ul>
 *   <li>Pass through unchanged</li>
 *   <li>Modify the payload (e.g., mask a field, convert format)</li>
 *   <li>Modify headers (e.g., add enrichment metadata)</li>
 *   <li>Drop the record (return null)</li>
 * </ul>
 * <p>
 * Configuration (in {@code connect-source.properties}):
 * <pre>
 * source.events.transforms = mask, enrich
 * source.events.transforms.mask.type = mask-fields
 * source.events.transforms.mask.fields = password, ssn
 * source.events.transforms.enrich.type = header-enrich
 * source.events.transforms.enrich.header.source = kafka-connect
 * </pre>
 */
public interface MessageTransform extends AutoCloseable {

    /**
     * Short type identifier (e.g., "mask-fields", "filter", "header-enrich").
     * Used in {@code transforms.<name>.type=<type>} configuration.
     */
    String type();

    /**
     * Configure this transform from source-config properties.
     * Keys are stripped of the {@code transforms.<name>.} prefix.
     */
    void configure(Map<String, String> config);

    /**
     * Transform a record. Returns the (possibly modified) record,
     * or null to drop the record entirely.
     *
     * @param key     routing key
     * @param payload raw bytes
     * @param headers mutable map of headers — modify in place
     * @return transform result with potentially modified key/payload/headers, or null to drop
     */
    TransformResult apply(String key, byte[] payload, Map<String, String> headers);

    /**
     * No-op by default, so stateless transforms need not override it. TransformChain.close calls
     * it on every transform and ignores anything thrown.
     */
    @Override
    default void close() {}

    /**
     * The output of a transform. Carries the (possibly modified) key, payload,
     * and headers. Null means the record should be dropped.
     */
    record TransformResult(String key, byte[] payload, Map<String, String> headers) {
        /**
         * of and passThrough build identical records; the name only shows intent at the call site.
         * The payload array and header map are held by reference, not copied, so later changes by
         * the caller show through the result.
         */
        public static TransformResult of(String key, byte[] payload, Map<String, String> headers) {
            return new TransformResult(key, payload, headers);
        }

        /** Pass through unchanged. */
        public static TransformResult passThrough(String key, byte[] payload, Map<String, String> headers) {
            return new TransformResult(key, payload, headers);
        }
    }
}
