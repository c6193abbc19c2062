package com.cydato.connect.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link RecordConverter} implementation using Jackson JSON.
 *
 * <p>Converts between {@link SourceRecord}/{@link SinkRecord} and
 * {@link StreamEvent}, passing payload bytes through unchanged. Also
 * offers helpers for translating between objects and JSON bytes
 * using a Jackson {@link ObjectMapper}.
 */
public final class JsonRecordConverter implements RecordConverter {

    private static final Logger log = LoggerFactory.getLogger(JsonRecordConverter.class);

    private static final String HEADER_SOURCE_TOPIC = "sf.source.topic";
    private static final String HEADER_EVENT_ID = "sf.event.id";
    private static final String HEADER_EVENT_TYPE = "sf.event.type";
    private static final String DEFAULT_EVENT_TYPE = "connect.record";

    /**
     * The anonymous subclass keeps the full generic type, so Jackson builds a Map<String, Object>
     * rather than a raw map.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE_REF =
            new TypeReference<>() {};

    private final ObjectMapper objectMapper;

    /**
     * Creates a converter using a default {@link ObjectMapper}.
     */
    public JsonRecordConverter() {
        this(new ObjectMapper());
    }

    /**
     * Creates a converter with the given {@link ObjectMapper}.
     *
     * @param objectMapper the Jackson ObjectMapper to use
     */
    public JsonRecordConverter(ObjectMapper objectMapper) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null");
    }

    @Override
    public StreamEvent toStreamEvent(SourceRecord record) {
        Objects.requireNonNull(record, "record must not be null");

        Map<String, String> headers = new HashMap<>(record.headers());
        // This overwrites any incoming header of the same name with the record's topic.
        headers.put(HEADER_SOURCE_TOPIC, record.topic());

        // The event type comes from the record's own headers and falls back to "connect.record"
        // when none is set.
        String eventType = headers.getOrDefault(HEADER_EVENT_TYPE, DEFAULT_EVENT_TYPE);

        byte[] payload = record.value();
        // A null value becomes an empty payload and skips JSON validation.
        if (payload == null) {
            payload = new byte[0];
        }

        // Non-empty payloads are checked for valid JSON; invalid ones pass through unchanged
        if (payload.length > 0) {
            validateJson(payload);
        }

        // A fresh random id is made on every call, so converting the same record twice yields two
        // different ids.
        return StreamEvent.builder()
                .id(UUID.randomUUID().toString())
                .topic(record.topic())
                .type(eventType)
                .key(record.key())
                .payload(payload)
                .headers(headers)
                .timestampEpochMillis(record.timestamp())
                .build();
    }

    @Override
    public SinkRecord toSinkRecord(StreamEvent event, String targetTopic, int partition) {
        Objects.requireNonNull(event, "event must not be null");
        Objects.requireNonNull(targetTopic, "targetTopic must not be null");

        Map<String, String> headers = new HashMap<>(event.getHeaders());
        // Id and type headers overwrite any headers already carrying these names.
        headers.put(HEADER_EVENT_ID, event.getId());
        headers.put(HEADER_EVENT_TYPE, event.getType());

        byte[] value = event.payloadDirect();

        return new SinkRecord(
                targetTopic,
                partition,
                event.getKey(),
                value,
                headers,
                event.getOffset(),
                event.getTimestampEpochMillis()
        );
    }

    @Override
    public SourceRecord toSourceRecord(StreamEvent event) {
        Objects.requireNonNull(event, "event must not be null");

        Map<String, String> headers = new HashMap<>(event.getHeaders());
        headers.put(HEADER_EVENT_ID, event.getId());
        headers.put(HEADER_EVENT_TYPE, event.getType());

        byte[] value = event.payloadDirect();

        // Map.of rejects null values, so a null topic, partition or offset throws
        // NullPointerException here.
        Map<String, Object> sourcePartition = Map.of(
                "topic", event.getTopic(),
                "partition", event.getPartition()
        );

        Map<String, Object> sourceOffset = Map.of(
                "offset", event.getOffset(),
                "timestamp", event.getTimestampEpochMillis()
        );

        return new SourceRecord(
                event.getTopic(),
                event.getKey(),
                value,
                headers,
                sourcePartition,
                sourceOffset,
                event.getTimestampEpochMillis()
        );
    }

    /**
     * Validates that the given bytes contain valid JSON.
     * Logs a warning if the payload is not valid JSON but does not fail.
     *
     * @param data the raw bytes to validate
     */
    private void validateJson(byte[] data) {
        try {
            objectMapper.readTree(data);
        } catch (IOException e) {
            log.warn("Payload is not valid JSON, passing through as raw bytes: {}", e.getMessage());
        }
    }

    /**
     * Converts an arbitrary object to JSON bytes.
     *
     * @param value the object to serialise
     * @return the JSON bytes
     * @throws ConversionException if serialisation fails
     */
    public byte[] toJsonBytes(Object value) {
        try {
            return objectMapper.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new ConversionException("Failed to serialize value to JSON", e);
        }
    }

    /**
     * Deserialises JSON bytes to a Map.
     *
     * @param data the JSON bytes
     * @return a Map of parsed values
     * @throws ConversionException if deserialisation fails
     */
    public Map<String, Object> fromJsonBytes(byte[] data) {
        try {
            // The JSON root must be an object. An array or scalar root fails and is wrapped in
            // ConversionException.
            return objectMapper.readValue(data, MAP_TYPE_REF);
        } catch (IOException e) {
            throw new ConversionException("Failed to deserialize JSON bytes", e);
        }
    }
}
