package com.cydato.connect.source.sdk.transforms;

import com.cydato.connect.source.sdk.MessageTransform;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Message transform that filters by payload text.
 * Keeps a message if its payload contains the {@code contains} text and does not
 * contain the {@code not.contains} text; {@code negate} inverts the decision.
 * Empty payloads always pass through.
 *
 * Config: contains=ORDER_CREATED, not.contains=TEST, negate=false
 */
public class FilterTransformSdk implements MessageTransform {

    /**
     * Null when the key is absent. A null pattern puts no condition on the payload.
     */
    private String containsText;
    private String notContainsText;
    private boolean negate;

    @Override
    public String type() {
        return "filter";
    }

    @Override
    public void configure(Map<String, String> config) {
        this.containsText = config.get("contains");
        this.notContainsText = config.get("not.contains");
        this.negate = "true".equalsIgnoreCase(config.get("negate"));
    }

    @Override
    public TransformResult apply(String key, byte[] payload, Map<String, String> headers) {
        // This runs before negate is applied, so null or empty payloads pass even when negate is
        // true.
        if (payload == null || payload.length == 0) {
            return TransformResult.passThrough(key, payload, headers);
        }

        String text = new String(payload, StandardCharsets.UTF_8);
        // If neither pattern is set, every non-empty payload matches, and negate=true then drops
        // all of them.
        boolean matches = true;

        if (containsText != null) {
            matches = text.contains(containsText);
        }
        if (notContainsText != null) {
            matches = matches && !text.contains(notContainsText);
        }

        boolean keep = negate ? !matches : matches;
        // A null result means the message is not kept.
        return keep ? TransformResult.passThrough(key, payload, headers) : null;
    }
}
