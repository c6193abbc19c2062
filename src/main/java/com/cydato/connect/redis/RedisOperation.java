/*
 * Describes one Redis write: its kind, target key, optional hash field, payload bytes, optional
 * TTL and stream fields. Instances come only from the static factories, one per Kind. Each factory
 * passes null for the parts its kind does not use. The constructor replaces a null value with an
 * empty array and null stream fields with an empty map, and copies both, so later changes by the
 * caller do not reach the operation. field and ttl may stay null.
 */
package com.cydato.connect.redis;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Transport-neutral representation of a single Redis write operation.
 *
 * <p>Value invariants:</p>
 * <ul>
 *   <li>{@code value} is defensively cloned on construction.</li>
 *   <li>{@code streamFields} is non-null; empty for non-stream kinds.</li>
 * </ul>
 */
public final class RedisOperation {

    /**
     * Each constant has exactly one factory below that creates it.
     */
    public enum Kind { SET, XADD, RPUSH, HSET, PUBLISH }

    private final Kind                     kind;
    private final String                   key;
    private final String                   field;
    private final byte[]                   value;
    private final Duration                 ttl;
    private final Map<String, String>      streamFields;

    private RedisOperation(Kind kind,
                           String key,
                           String field,
                           byte[] value,
                           Duration ttl,
                           Map<String, String> streamFields) {
        this.kind         = Objects.requireNonNull(kind, "kind");
        this.key          = Objects.requireNonNull(key,  "key");
        this.field        = field;
        // Copying here means a caller who reuses its buffer cannot change this payload. XADD gets
        // a zero-length array, so valueLength is 0.
        this.value        = value != null ? value.clone() : new byte[0];
        this.ttl          = ttl;
        // Map.copyOf throws NullPointerException when any key or value is null.
        this.streamFields = streamFields != null ? Map.copyOf(streamFields) : Map.of();
    }

    // ─── Factories ──────────────────────────────────────────────────────────────

    public static RedisOperation set(String key, byte[] value, Duration ttl) {
        return new RedisOperation(Kind.SET, key, null, value, ttl, null);
    }

    public static RedisOperation xadd(String stream, Map<String, String> fields) {
        return new RedisOperation(Kind.XADD, stream, null, null, null, fields);
    }

    public static RedisOperation rpush(String list, byte[] value) {
        return new RedisOperation(Kind.RPUSH, list, null, value, null, null);
    }

    public static RedisOperation hset(String key, String field, byte[] value, Duration ttl) {
        return new RedisOperation(Kind.HSET, key, field, value, ttl, null);
    }

    public static RedisOperation publish(String channel, byte[] value) {
        return new RedisOperation(Kind.PUBLISH, channel, null, value, null, null);
    }

    // ─── Accessors ──────────────────────────────────────────────────────────────

    public Kind   kind()   { return kind; }
    public String key()    { return key; }
    public String field()  { return field; }

    /** Defensive copy. */
    public byte[] value()  { return value.clone(); }
    public int    valueLength() { return value.length; }

    public Duration ttl()  { return ttl; }

    /** Immutable view; never null. */
    public Map<String, String> streamFields() { return streamFields; }

    /** Direct access (no clone). */
    public byte[] rawValue() { return value; }

    @Override
    public String toString() {
        // Logs the payload length, not its bytes, and leaves out stream fields.
        return "RedisOperation{kind=%s, key='%s', field=%s, valueLen=%d, ttl=%s}"
                .formatted(kind, key, field, value.length, ttl);
    }

    /** Returns a new mutable, insertion-ordered map. */
    public static Map<String,String> orderedFieldMap() { return new LinkedHashMap<>(); }
}
