package com.cydato.connect.transform;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renames topic names using regex pattern matching and replacement.
 * Uses {@link Pattern#matcher(CharSequence)} with {@link Matcher#appendReplacement(StringBuilder, String)}.
 *
 * <p>Initialized with a regex pattern and replacement string. Only records whose
 * topic matches the pattern are renamed; non-matching records pass through unchanged.</p>
 *
 * <p>Can operate on both source and sink records. Type-specific operations like
 * {@code withTopic()} are delegated to a {@link RecordAccessor}.</p>
 *
 * @param <R> the record type (SourceRecord or SinkRecord)
 */
public final class RenameTopicTransform<R> implements ConnectorTransform<R> {

    private static final Logger log = LoggerFactory.getLogger(RenameTopicTransform.class);

    /**
     * Both fields are null until configure is called, so configure must run before apply.
     */
    private Pattern pattern;
    private String replacement;
    private final RecordAccessor<R> accessor;

    /* ------------------------------------------------------------------ */
    /*  Accessor interface for type-safe record operations                 */
    /* ------------------------------------------------------------------ */

    private interface RecordAccessor<R> {
        String topic(R record);
        R withTopic(R record, String newTopic);
    }

    /* ------------------------------------------------------------------ */
    /*  Factory methods                                                    */
    /* ------------------------------------------------------------------ */

    /**
     * Create a topic rename transform for source records.
     *
     * @return a new RenameTopicTransform for {@link SourceRecord}
     */
    public static RenameTopicTransform<SourceRecord> forSource() {
        return new RenameTopicTransform<>(new RecordAccessor<>() {
            @Override
            public String topic(SourceRecord record) {
                return record.topic();
            }

            @Override
            public SourceRecord withTopic(SourceRecord record, String newTopic) {
                // Only the topic changes. Key, value, headers, source partition, source offset and
                // timestamp are carried over.
                return new SourceRecord(
                        newTopic,
                        record.key(),
                        record.value(),
                        record.headers(),
                        record.sourcePartition(),
                        record.sourceOffset(),
                        record.timestamp());
            }
        });
    }

    /**
     * Create a topic rename transform for sink records.
     *
     * @return a new RenameTopicTransform for {@link SinkRecord}
     */
    public static RenameTopicTransform<SinkRecord> forSink() {
        return new RenameTopicTransform<>(new RecordAccessor<>() {
            @Override
            public String topic(SinkRecord record) {
                return record.topic();
            }

            @Override
            public SinkRecord withTopic(SinkRecord record, String newTopic) {
                // Only the topic changes. Partition, key, value, headers, offset and timestamp are
                // carried over.
                return new SinkRecord(
                        newTopic,
                        record.partition(),
                        record.key(),
                        record.value(),
                        record.headers(),
                        record.offset(),
                        record.timestamp());
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /*  Constructor                                                        */
    /* ------------------------------------------------------------------ */

    private RenameTopicTransform(RecordAccessor<R> accessor) {
        this.accessor = accessor;
    }

    /* ------------------------------------------------------------------ */
    /*  ConnectorTransform implementation                                  */
    /* ------------------------------------------------------------------ */

    @Override
    public void configure(Map<String, Object> config) {
        Objects.requireNonNull(config, "config must not be null");

        Object patternValue = config.get("pattern");
        // Both keys are required, so a missing one fails at configure time. An invalid regex
        // throws PatternSyntaxException here as well.
        if (patternValue == null) {
            throw new IllegalArgumentException("RenameTopicTransform requires 'pattern' configuration");
        }
        this.pattern = Pattern.compile(patternValue.toString());

        Object replacementValue = config.get("replacement");
        if (replacementValue == null) {
            throw new IllegalArgumentException("RenameTopicTransform requires 'replacement' configuration");
        }
        // Matcher.appendReplacement reads $n as a group reference and treats a backslash as an escape. A
        // literal $ or \ must therefore be escaped.
        this.replacement = replacementValue.toString();

        log.debug("RenameTopicTransform configured: pattern='{}', replacement='{}'", pattern, replacement);
    }

    @Override
    public R apply(R record) {
        if (record == null) {
            return null;
        }

        String topic = accessor.topic(record);
        Matcher matcher = pattern.matcher(topic);

        // Only a full-topic match is renamed. For example, pattern "(.*)-raw" with replacement
        // "$1-clean" turns "orders-raw" into "orders-clean".
        if (matcher.matches()) {
            StringBuilder renamed = new StringBuilder();
            String newTopic = matcher.appendReplacement(renamed, replacement).appendTail(renamed).toString();
            // When the replacement gives back the same topic, the original instance is returned
            // without copying.
            if (!newTopic.equals(topic)) {
                log.trace("Renamed topic '{}' -> '{}'", topic, newTopic);
                return accessor.withTopic(record, newTopic);
            }
        }

        // Records that don't match keep their topic. This transform never drops a non-null record.
        return record;
    }

    @Override
    public void close() {
        // No resources to release
    }
}
