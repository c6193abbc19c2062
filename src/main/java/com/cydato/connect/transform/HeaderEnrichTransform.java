package com.cydato.connect.transform;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects static headers into records. If a header key already exists, behavior is
 * controlled by the {@code overwrite} configuration: when {@code true} (default)
 * existing headers are overwritten; when {@code false} existing headers are preserved.
 *
 * <p>Initialized with static key-value pairs. Can be initialized via configuration with
 * a {@code headers} map or individual {@code header.<key>} properties.</p>
 *
 * <p>Can operate on both source and sink records. Type-specific header and
 * reconstruction operations are delegated to a {@link RecordAccessor}.</p>
 *
 * @param <R> the record type (SourceRecord or SinkRecord)
 */
public final class HeaderEnrichTransform<R> implements ConnectorTransform<R> {

    private static final Logger log = LoggerFactory.getLogger(HeaderEnrichTransform.class);
    private static final String HEADER_PREFIX = "header.";

    /**
     * Empty until configure is called, so apply returns records unchanged before then.
     */
    private Map<String, String> staticHeaders = Map.of();
    /**
     * Defaults to true. Configure changes it only when an 'overwrite' key is present.
     */
    private boolean overwrite = true;
    private final RecordAccessor<R> accessor;

    /* ------------------------------------------------------------------ */
    /*  Accessor interface for type-safe record operations                 */
    /* ------------------------------------------------------------------ */

    private interface RecordAccessor<R> {
        Map<String, String> headers(R record);
        R withHeaders(R record, Map<String, String> newHeaders);
    }

    /* ------------------------------------------------------------------ */
    /*  Factory methods                                                    */
    /* ------------------------------------------------------------------ */

    /**
     * Create a header enrichment transform for source records.
     *
     * @return a new HeaderEnrichTransform for {@link SourceRecord}
     */
    public static HeaderEnrichTransform<SourceRecord> forSource() {
        return new HeaderEnrichTransform<>(new RecordAccessor<>() {
            @Override
            public Map<String, String> headers(SourceRecord record) {
                return record.headers();
            }

            @Override
            public SourceRecord withHeaders(SourceRecord record, Map<String, String> newHeaders) {
                // Every field except headers is carried over from the input record.
                return new SourceRecord(
                        record.topic(),
                        record.key(),
                        record.value(),
                        newHeaders,
                        record.sourcePartition(),
                        record.sourceOffset(),
                        record.timestamp());
            }
        });
    }

    /**
     * Create a header enrichment transform for sink records.
     *
     * @return a new HeaderEnrichTransform for {@link SinkRecord}
     */
    public static HeaderEnrichTransform<SinkRecord> forSink() {
        return new HeaderEnrichTransform<>(new RecordAccessor<>() {
            @Override
            public Map<String, String> headers(SinkRecord record) {
                return record.headers();
            }

            @Override
            public SinkRecord withHeaders(SinkRecord record, Map<String, String> newHeaders) {
                return new SinkRecord(
                        record.topic(),
                        record.partition(),
                        record.key(),
                        record.value(),
                        newHeaders,
                        record.offset(),
                        record.timestamp());
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /*  Constructor                                                        */
    /* ------------------------------------------------------------------ */

    private HeaderEnrichTransform(RecordAccessor<R> accessor) {
        this.accessor = accessor;
    }

    /* ------------------------------------------------------------------ */
    /*  ConnectorTransform implementation                                  */
    /* ------------------------------------------------------------------ */

    @Override
    public void configure(Map<String, Object> config) {
        Objects.requireNonNull(config, "config must not be null");

        // Build static headers from 'headers' key (map) or individual header.* keys
        Map<String, String> headers = new HashMap<>();

        // Try 'headers' key first
        Object headersValue = config.get("headers");
        if (headersValue instanceof Map<?, ?> headersMap) {
            // Keys are converted with toString, and null values become empty strings.
            headersMap.forEach((k, v) -> headers.put(k.toString(), v != null ? v.toString() : ""));
        }

        // Then collect individual header.<key> properties
        config.forEach((key, value) -> {
            // A bare "header." key is skipped, so no header with an empty name is ever added.
            if (key.startsWith(HEADER_PREFIX) && key.length() > HEADER_PREFIX.length()) {
                String headerKey = key.substring(HEADER_PREFIX.length());
                headers.put(headerKey, value != null ? value.toString() : "");
            }
        });

        // This replaces, and does not merge with, headers from any earlier configure call.
        this.staticHeaders = Collections.unmodifiableMap(headers);

        Object overwriteValue = config.get("overwrite");
        if (overwriteValue != null) {
            // Any value other than a case-insensitive "true" turns overwriting off.
            this.overwrite = Boolean.parseBoolean(overwriteValue.toString());
        }

        log.debug("HeaderEnrichTransform configured with {} static headers, overwrite={}",
                staticHeaders.size(), overwrite);
    }

    @Override
    public R apply(R record) {
        if (record == null || staticHeaders.isEmpty()) {
            return record;
        }

        Map<String, String> existingHeaders = accessor.headers(record);
        // The merge works on a copy, so the record's own header map is not changed here.
        Map<String, String> merged = new HashMap<>(existingHeaders);

        if (overwrite) {
            merged.putAll(staticHeaders);
        } else {
            // With overwrite=false, existing values always win, and only missing keys are added.
            staticHeaders.forEach(merged::putIfAbsent);
        }

        // Only create a new record if headers actually changed
        if (merged.equals(existingHeaders)) {
            // The original instance comes back when nothing changed. That happens when every
            // static header already exists with overwrite=false, or already holds the same value.
            return record;
        }

        // The merged map is a HashMap, so the original header order is not kept.
        return accessor.withHeaders(record, Collections.unmodifiableMap(merged));
    }

    @Override
    public void close() {
        // No resources to release
    }
}
