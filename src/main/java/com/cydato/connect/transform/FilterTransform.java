package com.cydato.connect.transform;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters records based on topic name patterns (regex) and/or header matching.
 * Records that match the filter criteria are kept; non-matching records are dropped
 * by returning {@code null}.
 *
 * <p>Can operate on both source and sink records. Type-specific behavior (like topic
 * or header access) is delegated to a {@link RecordAccessor} and a {@link HeaderAccessor}.</p>
 *
 * <p>Configuration keys:</p>
 * <ul>
 *   <li>{@code topic.pattern} - regex pattern to match against the record's topic</li>
 *   <li>{@code header.key} - header name to check</li>
 *   <li>{@code header.value.pattern} - regex pattern to match against the header value</li>
 *   <li>{@code negate} - if {@code true}, logic is inverted: matching records are dropped</li>
 * </ul>
 *
 * @param <R> the record type (SourceRecord or SinkRecord)
 */
public final class FilterTransform<R> implements ConnectorTransform<R> {

    private static final Logger log = LoggerFactory.getLogger(FilterTransform.class);

    private Pattern topicPattern;
    private String headerKey;
    private Pattern headerValuePattern;
    private boolean negate;
    /**
     * Set once by the factory methods so the matching logic never depends on whether R is a
     * SourceRecord or a SinkRecord.
     */
    private final RecordAccessor<R> accessor;
    private final HeaderAccessor<R> headerAccessor;

    /* ------------------------------------------------------------------ */
    /*  Accessor interfaces for type-safe record access                    */
    /* ------------------------------------------------------------------ */

    @FunctionalInterface
    private interface RecordAccessor<R> {
        String topic(R record);
    }

    @FunctionalInterface
    private interface HeaderAccessor<R> {
        String headerValue(R record, String key);
    }

    /* ------------------------------------------------------------------ */
    /*  Factory methods                                                    */
    /* ------------------------------------------------------------------ */

    /**
     * Create a filter transform for source records.
     *
     * @return a new FilterTransform for {@link SourceRecord}
     */
    public static FilterTransform<SourceRecord> forSource() {
        // An absent header comes back as null, and matches() treats null as a failed match.
        return new FilterTransform<>(
                SourceRecord::topic,
                (record, key) -> record.headers().get(key));
    }

    /**
     * Create a filter transform for sink records.
     *
     * @return a new FilterTransform for {@link SinkRecord}
     */
    public static FilterTransform<SinkRecord> forSink() {
        return new FilterTransform<>(
                SinkRecord::topic,
                (record, key) -> record.headers().get(key));
    }

    /* ------------------------------------------------------------------ */
    /*  Constructor                                                        */
    /* ------------------------------------------------------------------ */

    private FilterTransform(RecordAccessor<R> accessor, HeaderAccessor<R> headerAccessor) {
        this.accessor = accessor;
        this.headerAccessor = headerAccessor;
    }

    /* ------------------------------------------------------------------ */
    /*  ConnectorTransform implementation                                  */
    /* ------------------------------------------------------------------ */

    @Override
    public void configure(Map<String, Object> config) {
        Objects.requireNonNull(config, "config must not be null");

        Object topicPatternValue = config.get("topic.pattern");
        // An absent key leaves the field as it was, so a repeated configure call keeps earlier
        // patterns. An invalid regex throws PatternSyntaxException here, at configure time, rather
        // than on each record.
        if (topicPatternValue != null) {
            this.topicPattern = Pattern.compile(topicPatternValue.toString());
            log.debug("Filter configured with topic pattern: {}", topicPattern);
        }

        Object headerKeyValue = config.get("header.key");
        if (headerKeyValue != null) {
            this.headerKey = headerKeyValue.toString();
            // The value pattern is read only when header.key is set, and on its own it has no
            // effect. Without it, the header only needs to be present.
            Object headerValuePatternValue = config.get("header.value.pattern");
            if (headerValuePatternValue != null) {
                this.headerValuePattern = Pattern.compile(headerValuePatternValue.toString());
            }
            log.debug("Filter configured with header key: {}, value pattern: {}", headerKey, headerValuePattern);
        }

        Object negateValue = config.get("negate");
        // Any value other than a case-insensitive "true", such as "yes" or "1", leaves negate
        // false.
        this.negate = negateValue != null && Boolean.parseBoolean(negateValue.toString());
    }

    @Override
    public R apply(R record) {
        if (record == null) {
            return null;
        }

        boolean matches = matches(record);
        // This is an XOR: matching records are kept normally, and non-matching ones are kept when
        // negated.
        boolean keep = negate != matches;

        if (keep) {
            return record;
        } else {
            log.trace("Filtered out record with topic: {}", accessor.topic(record));
            return null;
        }
    }

    @Override
    public void close() {
        // No resources to release
    }

    /* ------------------------------------------------------------------ */
    /*  Internal matching logic                                            */
    /* ------------------------------------------------------------------ */

    private boolean matches(R record) {
        // Check topic pattern
        if (topicPattern != null) {
            // Every configured criterion must hold. If none is configured, every record matches,
            // so negate=true drops everything.
            String topic = accessor.topic(record);
            // matches() needs the whole topic to match, not a substring. For example, "orders"
            // does not match "orders-v2".
            if (topic == null || !topicPattern.matcher(topic).matches()) {
                return false;
            }
        }

        // Check header
        if (headerKey != null) {
            String value = headerAccessor.headerValue(record, headerKey);
            // A record without the header fails the filter even when no value pattern is
            // configured.
            if (value == null) {
                return false;
            }
            if (headerValuePattern != null && !headerValuePattern.matcher(value).matches()) {
                return false;
            }
        }

        return true;
    }
}
