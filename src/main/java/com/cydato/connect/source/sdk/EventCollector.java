package com.cydato.connect.source.sdk;

import java.util.Map;

/**
 * Handed to {@link SourceConnectorPlugin#start(EventCollector)}.
 * <p>
 * A connector calls {@link #collect} from whatever thread it runs on.
 * The collector handles partition assignment, batching and downstream
 * delivery internally.
 * <p>
 * If a {@link MessageTransform} chain is configured, events pass through
 * the chain before writing. Dropped events (null from a transform) are
 * counted but not stored or emitted downstream.
 */
public interface EventCollector {

    /**
     * Collect a record. Called by the plugin from its polling thread.
     *
     * @param key     routing/grouping key (may be null → partition chosen by thread)
     * @param payload raw bytes of the record
     */
    void collect(String key, byte[] payload);

    /**
     * Collect a record with source metadata headers.
     *
     * @param key     routing/grouping key
     * @param payload raw bytes
     * @param headers optional source-specific headers
     */
    void collect(String key, byte[] payload, java.util.Map<String, String> headers);

    /**
     * Collect with an explicit partition override.
     *
     * @param key       routing key
     * @param payload   raw bytes
     * @param partition target partition (0-based)
     * @param timestamp event timestamp in epoch millis
     */
    void collect(String key, byte[] payload, int partition, long timestamp);

    /**
     * Flush any buffered records immediately.
     * Normally the collector auto-flushes when a batch is full;
     * call this when the connector needs ordering guarantees.
     */
    void flush();

    /** Total records collected since this connector started. */
    long totalCollected();
}
