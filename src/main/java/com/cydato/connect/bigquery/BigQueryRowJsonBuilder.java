/*
 * Serialises a batch of sink records into one insertAll request body as UTF-8 bytes, following the
 * settings in a BigQueryConnectorConfig. buildPayload writes the optional request flags, then
 * calls appendRow for each record. Each row gets an insertId from resolveInsertId and a json value
 * that is copied verbatim, re-serialised compactly, or rebuilt with an injected timestamp. Values
 * that cannot be parsed are wrapped under _raw rather than dropped, so every input record yields
 * exactly one row, in the same order. The only shared state is the static ObjectMapper and the
 * config.
 */
package com.cydato.connect.bigquery;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.connect.sink.SinkRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

/**
 * Translates a list of {@link SinkRecord}s into a BigQuery {@code tabledata.insertAll} request body.
 *
 * <p>Request shape:</p>
 * <pre>
 * {
 *   "skipInvalidRows":      true,          // optional
 *   "ignoreUnknownValues":  true,          // optional
 *   "templateSuffix":       "...",         // optional
 *   "rows": [
 *     { "insertId": "id-1", "json": { ...row data as a JSON object... } },
 *     ...
 *   ]
 * }
 * </pre>
 *
 * <p>SinkRecord values are already JSON bytes. When no timestamp injection is configured,
 * well-formed single-line object or array values are appended as-is; other values are parsed and
 * re-serialised compactly.</p>
 */
final class BigQueryRowJsonBuilder {

    /** Shared, thread-safe ObjectMapper. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final BigQueryConnectorConfig config;

    BigQueryRowJsonBuilder(BigQueryConnectorConfig config) {
        this.config = config;
    }

    /** Builds the full JSON request body as UTF-8 bytes. */
    byte[] buildPayload(List<SinkRecord> records) {
        // The capacity estimate only presizes the buffer; the output is the same whatever it
        // returns.
        StringBuilder sb = new StringBuilder(estimateInitialCapacity(records));
        sb.append('{');
        if (config.skipInvalidRows()) {
            // Each optional flag is written with a trailing comma, which is valid because rows
            // always follows; an empty record list yields just the flags and an empty rows array.
            sb.append("\"skipInvalidRows\":true,");
        }
        if (config.ignoreUnknownValues()) {
            sb.append("\"ignoreUnknownValues\":true,");
        }
        String suffix = config.templateSuffix();
        // A blank suffix is left out entirely, the same as null.
        if (suffix != null && !suffix.isBlank()) {
            sb.append("\"templateSuffix\":\"").append(escapeJsonString(suffix)).append("\",");
        }
        sb.append("\"rows\":[");

        for (int i = 0; i < records.size(); i++) {
            if (i > 0) sb.append(',');
            appendRow(sb, records.get(i));
        }

        sb.append("]}");
        // Encoded once at the end; for non-ASCII text the byte count exceeds the char count.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Appends a single row element. An empty or missing value is written as {@code {}}.
     */
    void appendRow(StringBuilder sb, SinkRecord rec) {
        // Example: topic orders, partition 3, offset 17 with no insert id field starts the row as
        // {"insertId":"orders-3-17","json": and the closing brace at the end finishes this row
        // object.
        sb.append("{\"insertId\":\"")
          .append(escapeJsonString(resolveInsertId(rec)))
          .append("\",\"json\":");

        byte[] value = rec.value();
        if (value == null || value.length == 0) {
            sb.append("{}");
        } else {
            String timestampField = config.timestampField();
            String rawJson = new String(value, StandardCharsets.UTF_8);
            // Without a timestamp field the value may be copied verbatim; with one it is always
            // parsed so the field can be added.
            if (timestampField == null || timestampField.isBlank()) {
                appendCompactJson(sb, rawJson, rec);
            } else {
                appendJsonWithTimestamp(sb, rawJson, rec, timestampField);
            }
        }

        sb.append('}');
    }

    /** Resolve {@code insertId} per the configured strategy. */
    String resolveInsertId(SinkRecord rec) {
        // Strategies: unset uses topic-partition-offset, $key uses the record key, $offset forces
        // the default, and anything else is a dotted path into the value. Every failure, including
        // empty text, falls back to the default, which always contains dashes, so the result is
        // never empty.
        String field = config.insertIdField();
        if (field == null || field.isBlank()) {
            return defaultInsertId(rec);
        }
        if ("$key".equals(field)) {
            String k = rec.key();
            return (k != null && !k.isEmpty()) ? k : defaultInsertId(rec);
        }
        if ("$offset".equals(field)) {
            return defaultInsertId(rec);
        }
        byte[] value = rec.value();
        if (value == null || value.length == 0) {
            return defaultInsertId(rec);
        }
        try {
            JsonNode node = MAPPER.readTree(value);
            // Example: field order.id on {"order":{"id":42}} walks to 42 and returns "42" via
            // asText; if order is absent, path yields a missing node and the default is used.
            for (String part : field.split("\\.")) {
                if (node == null || node.isMissingNode() || node.isNull()) return defaultInsertId(rec);
                node = node.path(part);
            }
            if (node == null || node.isMissingNode() || node.isNull()) return defaultInsertId(rec);
            String asText = node.asText();
            // asText on an object or array node gives an empty string, so a path that ends at a
            // container also falls back to the default.
            return (asText == null || asText.isEmpty()) ? defaultInsertId(rec) : asText;
        } catch (IOException ex) {
            // Non-JSON payload — fall back to the default composite insertId.
            return defaultInsertId(rec);
        }
    }

    private static String defaultInsertId(SinkRecord rec) {
        return rec.topic() + "-" + rec.partition() + "-" + rec.offset();
    }

    /**
     * Emit the row's json payload. Well-formed single-line object or array values are appended as-is;
     * anything else is parsed and written back compactly.
     */
    private void appendCompactJson(StringBuilder sb, String rawJson, SinkRecord rec) {
        // The fast path needs no CR or LF, a leading { or [ with no whitespace before it, and a
        // full parse that rejects trailing tokens. For example {"a":1} is copied as-is, while a
        // value spread over several lines is parsed and rewritten on one line.
        if (isSingleLineJson(rawJson) && (rawJson.startsWith("{") || rawJson.startsWith("["))
                && isValidJson(rawJson)) {
            sb.append(rawJson);
            return;
        }
        try {
            // Scalars such as 42 or a quoted string also land here and are written back as the
            // same scalar.
            JsonNode node = MAPPER.readTree(rawJson);
            sb.append(MAPPER.writeValueAsString(node));
        } catch (IOException ex) {
            // Unparseable content is wrapped as an escaped string in {"_raw": ...}
            // together with the topic and offset.
            sb.append("{\"_raw\":\"")
                    .append(escapeJsonString(rawJson))
                    .append("\",\"_topic\":\"").append(escapeJsonString(rec.topic()))
                    .append("\",\"_offset\":").append(rec.offset())
                    .append('}');
        }
    }

    private void appendJsonWithTimestamp(StringBuilder sb, String rawJson, SinkRecord rec, String tsField) {
        try {
            // An object gets the timestamp put directly into it, replacing any field of that name;
            // an array or scalar is first nested as {"_raw": value} so the field has an object to
            // sit in.
            ObjectNode node = MAPPER.readTree(rawJson) instanceof ObjectNode on
                    ? on
                    : (ObjectNode) MAPPER.createObjectNode().set("_raw", MAPPER.readTree(rawJson));
            // rec.timestamp() is read as epoch milliseconds and printed in ISO-8601 UTC with a
            // trailing Z.
            String iso = Instant.ofEpochMilli(rec.timestamp()).toString();
            node.put(tsField, iso);
            sb.append(MAPPER.writeValueAsString(node));
        } catch (IOException ex) {
            // Unparseable content is wrapped as an escaped string in {"_raw": ...}
            // alongside the timestamp field.
            sb.append("{\"_raw\":\"").append(escapeJsonString(rawJson))
                    .append("\",\"").append(escapeJsonString(tsField)).append("\":")
                    .append('"').append(Instant.ofEpochMilli(rec.timestamp())).append('"')
                    .append('}');
        }
    }

    private static boolean isValidJson(String s) {
        try {
            // FAIL_ON_TRAILING_TOKENS makes input such as {}{} invalid, so only a single complete
            // value passes.
            MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(s);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static boolean isSingleLineJson(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r') return false;
        }
        return true;
    }

    /**
     * Example: two records with 100-byte values give 64 + 180 + 180 = 424; a null value counts as
     * 4.
     */
    private static int estimateInitialCapacity(List<SinkRecord> records) {
        int sum = 64;
        for (SinkRecord r : records) {
            sum += 80 + (r.value() != null ? r.value().length : 4);
        }
        return sum;
    }

    /** Escape for JSON string literal (quotes, backslash, control chars). */
    static String escapeJsonString(String s) {
        // null becomes an empty string, so a null topic or suffix still produces a well-formed
        // literal.
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"'  -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.toString();
    }
}
