/*
 * Adds a fixed set of headers, taken from config keys that start with "header.", to each message.
 * configure strips the prefix and stores the pairs in insertion order, and apply lays them over a
 * copy of the incoming headers, so a configured header replaces an incoming one of the same name.
 */
package com.cydato.connect.source.sdk.transforms;

import com.cydato.connect.source.sdk.MessageTransform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Message transform that adds static headers to every message.
 *
 * Config: header.source=connector, header.env=prod
 */
public class HeaderEnrichTransformSdk implements MessageTransform {

    private final Map<String, String> headersToAdd = new LinkedHashMap<>();

    @Override
    public String type() {
        return "header-enrich";
    }

    @Override
    public void configure(Map<String, String> config) {
        for (Map.Entry<String, String> e : config.entrySet()) {
            if (e.getKey().startsWith("header.")) {
                // For example "header.env=prod" stores "env" → "prod"; repeated configure calls
                // add to the map rather than clearing it.
                headersToAdd.put(e.getKey().substring("header.".length()), e.getValue());
            }
        }
    }

    @Override
    public TransformResult apply(String key, byte[] payload, Map<String, String> headers) {
        // Copying first leaves the caller's map unchanged.
        Map<String, String> enriched = new LinkedHashMap<>(headers);
        enriched.putAll(headersToAdd);
        return TransformResult.of(key, payload, enriched);
    }
}
