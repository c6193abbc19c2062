package com.cydato.common.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One event on the engine. Partition and offset are -1 until the engine has stored it.
 */
public final class StreamEvent {

    private final String id;
    private final String topic;
    private final String type;
    private final String key;
    private final byte[] payload;
    private final Map<String, String> headers;
    private final long timestampEpochMillis;
    private final int partition;
    private final long offset;

    private StreamEvent(String id, String topic, String type, String key, byte[] payload,
                        Map<String, String> headers, long timestampEpochMillis, int partition, long offset) {
        this.id = id;
        this.topic = topic;
        this.type = type;
        this.key = key;
        this.payload = payload;
        this.headers = headers;
        this.timestampEpochMillis = timestampEpochMillis;
        this.partition = partition;
        this.offset = offset;
    }

    public static Builder builder() { return new Builder(); }

    /** The same event as stored by the engine at the given partition and offset. */
    public StreamEvent withPosition(int partition, long offset) {
        return new StreamEvent(id, topic, type, key, payload, headers, timestampEpochMillis, partition, offset);
    }

    public String getId() { return id; }
    public String getTopic() { return topic; }
    public String getType() { return type; }
    public String getKey() { return key; }
    public int getPartition() { return partition; }
    public long getOffset() { return offset; }
    public Map<String, String> getHeaders() { return headers; }
    public long getTimestampEpochMillis() { return timestampEpochMillis; }

    /** The payload array itself, not a copy. */
    public byte[] payloadDirect() { return payload; }

    public static final class Builder {
        private String id;
        private String topic;
        private String type;
        private String key;
        private byte[] payload = new byte[0];
        private final Map<String, String> headers = new LinkedHashMap<>();
        private long timestampEpochMillis = -1;

        public Builder id(String id) { this.id = id; return this; }
        public Builder topic(String topic) { this.topic = topic; return this; }
        public Builder type(String type) { this.type = type; return this; }
        public Builder key(String key) { this.key = key; return this; }

        /** Copies the given bytes. */
        public Builder payload(byte[] payload) { this.payload = payload != null ? payload.clone() : new byte[0]; return this; }

        /** Takes the given array without copying it. */
        public Builder payloadDirect(byte[] payload) { this.payload = payload != null ? payload : new byte[0]; return this; }

        public Builder headers(Map<String, String> headers) { if (headers != null) this.headers.putAll(headers); return this; }
        public Builder header(String name, String value) { headers.put(name, value); return this; }
        public Builder timestampEpochMillis(long timestampEpochMillis) { this.timestampEpochMillis = timestampEpochMillis; return this; }

        public StreamEvent build() {
            if (topic == null || topic.isEmpty()) throw new IllegalArgumentException("topic must be set");
            return new StreamEvent(id != null ? id : UUID.randomUUID().toString(), topic, type, key, payload,
                    Collections.unmodifiableMap(new LinkedHashMap<>(headers)),
                    timestampEpochMillis >= 0 ? timestampEpochMillis : System.currentTimeMillis(), -1, -1L);
        }
    }
}
