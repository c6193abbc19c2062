package com.cydato.connect.kafka;

/**
 * No-op schema validator that skips all validation.
 */
public final class NoOpSchemaValidator implements SchemaValidator {

    /** Shared instance. */
    public static final NoOpSchemaValidator INSTANCE = new NoOpSchemaValidator();

    /**
     * Accepts every record, including a null key or value, and never throws.
     */
    @Override
    public void validate(String topic, byte[] key, byte[] value) {
        // No-op: skip all validation
    }
}
