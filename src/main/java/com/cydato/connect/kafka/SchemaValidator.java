package com.cydato.connect.kafka;

/**
 * Validates Kafka records against their schemas.
 */
public interface SchemaValidator {

    /**
     * Validates a record's key and value against their registered schemas.
     *
     * @param topic the Kafka topic name
     * @param key   the record key bytes (may be null for keyless records)
     * @param value the record value bytes
     * @throws SchemaValidationException if the record fails validation
     */
    void validate(String topic, byte[] key, byte[] value) throws SchemaValidationException;
}
