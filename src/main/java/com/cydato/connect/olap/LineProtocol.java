package com.cydato.connect.olap;

import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Encodes sink records as line protocol (InfluxDB, QuestDB): one line per record,
 * {@code measurement[,tag=v...] field=value[,...] timestamp}, each ending in a newline.
 *
 * <p>The timestamp is the record's in epoch milliseconds (both sinks send {@code precision=ms});
 * zero or below is replaced by the current time. A JSON-object value gives one field per member:
 * integers as {@code 42i}, other numbers as floats, booleans as {@code true}/{@code false},
 * strings quoted, nested objects and arrays as their JSON text; null members are left out. Any
 * other value, or an object without a member to write, becomes the string field {@code value}.
 * The static tags come as {@code "k=v,k2=v2"}; blank entries are skipped.
 */
final class LineProtocol {

    private LineProtocol() {}

    static byte[] encode(String measurement, String tags, List<SinkRecord> records, ObjectMapper mapper) {
        StringBuilder prefix = new StringBuilder(escape(measurement, ", "));
        for (String tag : (tags == null ? "" : tags).split(",")) {
            int eq = tag.indexOf('=');
            if (eq <= 0 || eq == tag.length() - 1) continue;
            prefix.append(',').append(escape(tag.substring(0, eq).trim(), ",= "))
                  .append('=').append(escape(tag.substring(eq + 1).trim(), ",= "));
        }
        StringBuilder out = new StringBuilder();
        for (SinkRecord r : records) {
            StringBuilder fields = new StringBuilder();
            String raw = r.value() == null ? "" : new String(r.value(), StandardCharsets.UTF_8);
            JsonNode node = null;
            try {
                node = raw.isEmpty() ? null : mapper.readTree(raw);
            } catch (Exception notJson) {
                // written as the value field below
            }
            if (node != null && node.isObject()) {
                node.fields().forEachRemaining(e -> {
                    if (e.getValue().isNull()) return;
                    fields.append(fields.isEmpty() ? "" : ",").append(escape(e.getKey(), ",= "))
                          .append('=').append(fieldValue(e.getValue()));
                });
            }
            if (fields.isEmpty()) fields.append("value=").append(quote(raw));
            out.append(prefix).append(' ').append(fields).append(' ')
               .append(r.timestamp() > 0 ? r.timestamp() : System.currentTimeMillis()).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String fieldValue(JsonNode v) {
        if (v.isIntegralNumber()) return v.asText() + "i";
        if (v.isNumber()) return v.decimalValue().toPlainString();
        if (v.isBoolean()) return v.asText();
        return quote(v.isTextual() ? v.asText() : v.toString());
    }

    /** A string field value: a backslash before each double quote, backslash and line break. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || c == '\n' || c == '\r') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** A backslash before each of {@code special}; line breaks become spaces. */
    private static String escape(String s, String special) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.replace('\n', ' ').replace('\r', ' ').toCharArray()) {
            if (special.indexOf(c) >= 0) sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }
}
