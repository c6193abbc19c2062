/*
 * Masks JSON field values by plain text search over the payload decoded as UTF-8, with no JSON
 * parsing. configure turns a comma list into field names, and apply replaces the first string
 * value of each field in turn. New bytes are encoded only when something changed; otherwise the
 * original payload passes through.
 */
package com.cydato.connect.source.sdk.transforms;

import com.cydato.connect.source.sdk.MessageTransform;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Message transform that masks JSON field values.
 * Replaces specified field values with a mask string.
 *
 * Config: fields=email,ssn  replacement=***
 */
public class MaskFieldsTransform implements MessageTransform {

    private List<String> fields;
    private String replacement;

    @Override
    public String type() {
        return "mask-fields";
    }

    @Override
    public void configure(Map<String, String> config) {
        String fieldsStr = config.getOrDefault("fields", "");
        // "email, ssn,," becomes [email, ssn]; an empty list makes apply pass every payload
        // through.
        this.fields = Arrays.stream(fieldsStr.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();
        this.replacement = config.getOrDefault("replacement", "***");
    }

    @Override
    public TransformResult apply(String key, byte[] payload, Map<String, String> headers) {
        if (payload == null || payload.length == 0 || fields.isEmpty()) {
            return TransformResult.passThrough(key, payload, headers);
        }

        String json = new String(payload, StandardCharsets.UTF_8);
        boolean modified = false;

        for (String field : fields) {
            // Plain text search for the first JSON string value: "field":"value" -> "field":"replacement"
            String pattern = "\"" + field + "\":\"";
            // Only the first occurrence is masked, and only with no whitespace around the colon.
            int idx = json.indexOf(pattern);
            if (idx >= 0) {
                int valueStart = idx + pattern.length();
                int valueEnd = valueStart;
                while (valueEnd < json.length() && json.charAt(valueEnd) != '"') {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // value.
                    valueEnd += json.charAt(valueEnd) == '\\' ? 2 : 1;
                }
                if (valueEnd >= json.length()) {
                    // No closing quote was found, so -1 makes the check below skip this field.
                    valueEnd = -1;
                }
                // An empty value ("") is left as is. For {"email":"x@y"}, valueStart is 10 and
                // valueEnd is 13, giving {"email":"***"}.
                if (valueEnd > valueStart) {
                    // Later fields search this already modified text, and the replacement is
                    // inserted verbatim.
                    json = json.substring(0, valueStart) + replacement + json.substring(valueEnd);
                    modified = true;
                }
            }
        }

        return modified
                ? TransformResult.of(key, json.getBytes(StandardCharsets.UTF_8), headers)
                : TransformResult.passThrough(key, payload, headers);
    }
}
