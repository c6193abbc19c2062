package com.cydato.connect.cdc;

import java.util.Map;

/**
 * One row-level change observed by a CDC engine.
 *
 * @param operation  Whether the change is an insert, update, delete, or snapshot read
 * @param database   Source database name (e.g. {@code orders_db})
 * @param schema     Source schema; may be null or empty
 * @param table      Source table name
 * @param before     Row values before the change (or empty for inserts/snapshots)
 * @param after      Row values after the change (or empty for deletes)
 * @param key        Subset of columns identifying the row (typically the primary key)
 * @param source     Source info, including the cursor position
 * @param timestampMs Best-effort event timestamp in unix-millis
 */
public record ChangeEvent(
        Operation operation,
        String database,
        String schema,
        String table,
        Map<String, Object> before,
        Map<String, Object> after,
        Map<String, Object> key,
        SourceInfo source,
        long timestampMs
) {

    /**
     * Each code is written as "op" in payloads and as the cdc.op header.
     */
    public enum Operation {
        INSERT("c"),
        UPDATE("u"),
        DELETE("d"),
        SNAPSHOT("r");

        private final String code;
        Operation(String code) { this.code = code; }
        public String code() { return code; }
    }

    public record SourceInfo(
            String connector,
            String server,
            String position,
            String txId,
            long sourceTimestampMs
    ) {}

    public String qualifiedTable() {
        // For example, schema "public" and table "orders" give "public.orders"; a null or empty
        // schema gives just "orders".
        return (schema == null || schema.isEmpty()) ? table : schema + "." + table;
    }

    /** Returns the position string used to advance the cursor for this event. */
    public String cursorValue() {
        // Null when the event carries no source info.
        return source != null ? source.position() : null;
    }

    /** Build the payload map for downstream serialization. */
    public Map<String, Object> toPayloadMap() {
        // Map.of rejects null values, so source, its connector and its server must be non-null;
        // before/after fall back to empty maps and position to "". The key order in the result is
        // unspecified.
        return Map.of(
                "op", operation.code(),
                "before", before != null ? before : Map.of(),
                "after", after != null ? after : Map.of(),
                "source", Map.of(
                        "connector", source.connector(),
                        "server", source.server(),
                        "table", qualifiedTable(),
                        "position", source.position() != null ? source.position() : "",
                        "ts_ms", source.sourceTimestampMs()
                ),
                "ts_ms", timestampMs
        );
    }
}
