package com.cydato.connect.kafka;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Converts between Kafka records and StreamFlow {@link SourceRecord} / {@link SinkRecord}.
 */
public final class KafkaRecordConverter {

    /** Header key carrying the original StreamFlow topic name in Kafka record headers. */
    public static final String HEADER_STREAMFLOW_TOPIC = "streamflow.topic";
    /** Header key carrying the original partition number. */
    public static final String HEADER_STREAMFLOW_PARTITION = "streamflow.partition";
    /** Header key carrying the original offset. */
    public static final String HEADER_STREAMFLOW_OFFSET = "streamflow.offset";
    /** Offset key for source Kafka topic name. */
    public static final String OFFSET_KAFKA_TOPIC = "kafka.topic";
    /** Offset key for source Kafka partition number. */
    public static final String OFFSET_KAFKA_PARTITION = "kafka.partition";
    /** Offset key for source Kafka offset. */
    public static final String OFFSET_KAFKA_OFFSET = "kafka.offset";

    private KafkaRecordConverter() {
        // utility class
    }

    /**
     * Converts a Kafka record into a StreamFlow {@link SourceRecord}.
     *
     * @param record      Kafka record to convert
     * @param targetTopic StreamFlow topic to assign (after mapping)
     * @return source record
     */
    public static SourceRecord toSourceRecord(KafkaRecord record, String targetTopic) {
        Objects.requireNonNull(targetTopic, "targetTopic must not be null");

        // The offset carries topic, partition and offset, while the partition map carries only
        // topic and partition. This lets the partition map identify the stream and the offset mark
        // the position within it. The partition is stored as an Integer and the offset as a Long.
        Map<String, Object> sourceOffset = new HashMap<>();
        sourceOffset.put(OFFSET_KAFKA_TOPIC, record.topic());
        sourceOffset.put(OFFSET_KAFKA_PARTITION, record.partition());
        sourceOffset.put(OFFSET_KAFKA_OFFSET, record.offset());

        Map<String, Object> sourcePartition = new HashMap<>();
        sourcePartition.put(OFFSET_KAFKA_TOPIC, record.topic());
        sourcePartition.put(OFFSET_KAFKA_PARTITION, record.partition());

        return new SourceRecord(
                targetTopic,
                record.key(),
                record.value(),
                record.headers(),
                sourcePartition,
                sourceOffset,
                record.timestamp()
        );
    }

    /**
     * Converts a StreamFlow {@link SinkRecord} into a Kafka-produceable record descriptor.
     *
     * <p>Preserves original StreamFlow topic, partition, and offset as headers.</p>
     *
     * @param record      StreamFlow sink record
     * @param targetTopic Kafka topic to produce to
     * @return Kafka record representation
     */
    public static KafkaRecord toKafkaRecord(SinkRecord record, String targetTopic) {
        Objects.requireNonNull(targetTopic, "targetTopic must not be null");

        // The StreamFlow headers are written after the copy, so they overwrite any same-named
        // headers on the incoming record. The record's own header map is not modified.
        Map<String, String> headers = new HashMap<>(record.headers());
        headers.put(HEADER_STREAMFLOW_TOPIC, record.topic());
        headers.put(HEADER_STREAMFLOW_PARTITION, String.valueOf(record.partition()));
        headers.put(HEADER_STREAMFLOW_OFFSET, String.valueOf(record.offset()));

        // -1 for both partition and offset marks that nothing has been assigned yet to this
        // outgoing record.
        return new KafkaRecord(
                targetTopic,
                -1,
                -1L,
                record.key(),
                record.value(),
                headers,
                record.timestamp()
        );
    }

    /**
     * Extracts the Kafka topic-partition from a source record's offset information.
     *
     * @param sourceOffset the source offset map
     * @return the TopicPartition, or null if not a Kafka offset
     */
    public static TopicPartition extractTopicPartition(Map<String, Object> sourceOffset) {
        Object topic = sourceOffset.get(OFFSET_KAFKA_TOPIC);
        Object partition = sourceOffset.get(OFFSET_KAFKA_PARTITION);
        // Any Number is accepted, so a partition stored as a Long still resolves. A missing or
        // non-numeric entry, or a non-string topic, gives null.
        if (topic instanceof String t && partition instanceof Number p) {
            return new TopicPartition(t, p.intValue());
        }
        return null;
    }

    /**
     * Extracts the Kafka offset from a source record's offset information.
     *
     * @param sourceOffset the source offset map
     * @return the offset, or -1 if not found
     */
    public static long extractKafkaOffset(Map<String, Object> sourceOffset) {
        Object offset = sourceOffset.get(OFFSET_KAFKA_OFFSET);
        // -1 is used as the not-found result because Kafka offsets are never negative. A non-Long
        // Number is widened, e.g. an Integer 42 becomes 42L.
        if (offset instanceof Long l) return l;
        if (offset instanceof Number n) return n.longValue();
        return -1L;
    }
}
